/*
 * Builds a horizontal box from the class's FXML resource, with this object as both root and
 * controller, then passes the label's text and font properties straight through, so binding or
 * setting them acts on the label itself.
 */
package sk.lanbelor.controls;

import java.io.IOException;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;

public class LabeledProgressIndicator extends HBox {
	
	@FXML
	private ProgressIndicator	mProgressIndicator;
	@FXML
	private Label				mLabel;

	public LabeledProgressIndicator() {
		FXMLLoader loader = new FXMLLoader(getClass().getResource("LabeledProgressIndicator.fxml"));
		loader.setRoot(this);
		loader.setController(this);
		// An IOException while loading is rethrown unchecked, so construction fails instead of
		// leaving the injected fields unset.
		try {
			loader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public StringProperty textProperty() { return mLabel.textProperty(); }
	public String getText() { return mLabel.getText(); }
	public void setText(String label) { mLabel.setText(label); }
	
	public ObjectProperty<Font> fontProperty() { return mLabel.fontProperty(); }
	public Font getFont() { return mLabel.getFont(); }
	public void setFont(Font font) { mLabel.setFont(font); }
	
	public Label getLabelNode() { return mLabel; }

}
