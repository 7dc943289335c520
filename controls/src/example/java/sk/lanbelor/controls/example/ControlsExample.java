/*
 * Puts each control of the library into one window, all built with nullable off, and shows it by
 * starting the JavaFX toolkit with Platform.startup, so no Application subclass is needed. A
 * two-column GridPane pairs a caption in column 0 with a control in the same row of column 1, so
 * the two addColumn lists must stay in the same order. A label bound to the date-time picker and
 * the duration input shows their values live.
 */
package sk.lanbelor.controls.example;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import sk.lanbelor.controls.DateTimePicker;
import sk.lanbelor.controls.DurationInput;
import sk.lanbelor.controls.LabeledProgressIndicator;
import sk.lanbelor.controls.MultiSelectBox;
import sk.lanbelor.controls.ValidatedComboBox;
import sk.lanbelor.controls.ValidatedDatePicker;
import sk.lanbelor.controls.ValidatedPasswordField;
import sk.lanbelor.controls.ValidatedTextField;
import sk.lanbelor.controls.ValidatedTextField.FieldType;

/**
 * Example: every control of the library in one window, none of them nullable, so an empty one
 * shows the red shadow. Run with: mvn -f controls -Pexample compile javafx:run
 */
public class ControlsExample {

	public static void main(String[] args) {
		Platform.startup(() -> {
			// The -1 is the max length that the tests show cutting editor text; in the tests, -1
			// leaves text uncut. The false makes an empty selection invalid.
			ValidatedComboBox<String> combo = new ValidatedComboBox<>(-1, false);
			combo.getItems().addAll("CO2", "CH4", "N2O");
			MultiSelectBox<String> multi = new MultiSelectBox<>(false);
			multi.setItems(FXCollections.observableArrayList("Energy", "IPPU", "Agriculture", "Waste"));
			DateTimePicker dateTime = new DateTimePicker(false);
			DurationInput duration = new DurationInput(false);
			Label value = new Label();
			// asString formats with String.format, so while either value is null the label reads
			// like "null, null min". The concat binding refreshes whenever the picker's value or
			// the duration's minutes change.
			value.textProperty().bind(dateTime.valueProperty().asString("%s, ")
					.concat(duration.minutesProperty().asString("%s min")));
			LabeledProgressIndicator progress = new LabeledProgressIndicator();
			progress.setText("Loading...");

			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			grid.setPadding(new Insets(10));
			ColumnConstraints labels = new ColumnConstraints();
			// USE_PREF_SIZE as the minimum keeps the captions from being squeezed below their text
			// width when the window is narrowed.
			labels.setMinWidth(Region.USE_PREF_SIZE);
			grid.getColumnConstraints().add(labels);
			grid.addColumn(0, new Label("UINT text field"), new Label("Password"),
					new Label("Combo box"), new Label("Date picker"), new Label("Multi select"),
					new Label("Date and time"), new Label("Duration"), new Label("Value"), new Label("Progress"));
			// The mask .* accepts any text, the min length is 1, the max length is 5 and nullable
			// is false, so the empty field starts invalid.
			grid.addColumn(1, new ValidatedTextField(FieldType.UINT, ".*", 1, 5, false),
					new ValidatedPasswordField(".*", 4, 12, false), combo, new ValidatedDatePicker(null, false),
					multi, dateTime, duration, value, progress);

			Stage stage = new Stage();
			stage.setTitle("sk.lanbelor.controls");
			stage.setScene(new Scene(grid));
			stage.show();
		});
	}
}
