/*
 * Shows JavaFX alerts titled with the application name, and yes/no confirmation dialogs that can
 * carry extra buttons. The shorter overloads supply a null owner, the INFORMATION type or blocking
 * display, then delegate to the full versions.
 */
package jp.or.fennerex.efdb;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

public class InfoMessage {

	/**
	 * When blocking, returns the button the user pressed; otherwise returns null at once, since
	 * the dialog has no result yet.
	 */
	public static ButtonType show(Window owner, String text, AlertType alertType, boolean showAndWait) {
		Alert alert = new Alert(alertType);
		alert.setTitle(Config.APP_TITLE);
		alert.setHeaderText(text);
		// With a null owner the alert is attached to no window.
		if(owner != null) {
			alert.initOwner(owner);
		}
		if(showAndWait) {
			alert.showAndWait();
			return alert.getResult();
		} else {
			alert.show();
			return null;
		}
	}

	public static ButtonType show(Window owner, String text, AlertType alertType) {
		return show(owner, text, alertType, true);
	}

	public static ButtonType show(String text, AlertType alertType) {
		return show(null, text, alertType);
	}

	public static ButtonType show(String text) {
		return show(null, text, AlertType.INFORMATION);
	}

	public static ButtonType confirm(Window owner, String text, ButtonType... optionButtons) {
		Alert alert = new Alert(AlertType.CONFIRMATION);
		// Replaces the default button set so the dialog offers YES and NO, followed by any
		// optionButtons in the order given.
		alert.getButtonTypes().clear();
		alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
		alert.setTitle(Config.APP_TITLE);
		alert.setHeaderText(text);
		if(owner != null) {
			alert.initOwner(owner);
		}
		for(ButtonType b : optionButtons) {
			alert.getDialogPane().getButtonTypes().add(b);
		}
		alert.showAndWait();
		return alert.getResult();
	}
	
	public static ButtonType confirm(Window owner, String text) {
		return confirm(owner, text, new ButtonType[] {});
	}
	
	public static ButtonType confirm(String text, ButtonType... optionButtons) {
		return confirm(null, text, optionButtons);
	}

	public static ButtonType confirm(String text) {
		return confirm(null, text, new ButtonType[] {});
	}

}
