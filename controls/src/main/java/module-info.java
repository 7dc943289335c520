/**
 * Exports the controls package, opens it to FXML reflection and passes JavaFX controls on to
 * modules that require it.
 */
module sk.lanbelor.controls {
    requires javafx.fxml;
    requires transitive javafx.controls;
	requires javafx.graphics;	
	requires java.base;

    exports sk.lanbelor.controls;
    opens sk.lanbelor.controls to javafx.fxml;
}
