package jp.or.fennerex.efdb;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

public class ErrorMessage {

	/**
	 * Shows the text as header, the throwable's message as content and its stack trace as
	 * expandable content. A null throwable shows the text alone. Called off the FX thread, the
	 * alert is posted to that thread and the caller does not wait for it.
	 */
	public static void show(Window owner, String text, Throwable throwable, boolean showAndWait) {
		if(!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> show(owner, text, throwable, showAndWait));
			return;
		}
		Alert alert = new Alert(AlertType.ERROR);
		alert.setTitle(Config.APP_TITLE);
		alert.setHeaderText(text);
		if(owner != null) {
			alert.initOwner(owner);
		}
		if(throwable != null) {
			alert.setContentText(throwable.getMessage());
			StringWriter trace = new StringWriter();
			throwable.printStackTrace(new PrintWriter(trace));
			TextArea traceArea = new TextArea(trace.toString());
			traceArea.setEditable(false);
			alert.getDialogPane().setExpandableContent(traceArea);
		}
		if(showAndWait) {
			alert.showAndWait();
		} else {
			alert.show();
		}
	}

	public static void show(Window owner, String text, Throwable throwable) {
		show(owner, text, throwable, true);
	}

	public static void show(String text, Throwable throwable) {
		show(null, text, throwable);
	}

	public static void show(String text) {
		show(null, text, null);
	}

}
