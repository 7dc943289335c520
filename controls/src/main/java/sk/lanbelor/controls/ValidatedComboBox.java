/*
 * A ComboBox that marks itself invalid with a red shadow when nothing is selected and it is not
 * nullable, and that rejects editor text longer than a maximum length. Validity is the null-check
 * binding ORed with the disabled state. A listener on mValid swaps the effect on each flip. An
 * editor listener restores the previous text whenever the new text is too long, but only while the
 * box is editable.
 */
package sk.lanbelor.controls;

import java.io.IOException;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.paint.Color;

public class ValidatedComboBox<T> extends ComboBox<T> {
	private final BooleanProperty mValid;
	private final BooleanProperty mNullable;
	private final IntegerProperty mMaxLength;
	private final NullCheckBinding mNullCheckBinding;
	private Effect mInvalidEffect;
	/**
	 * Set while the previous editor text is put back, so that text is not cut again: it may itself
	 * be too long when the maximum length was lowered.
	 */
	private boolean mReverting;
	
	public ValidatedComboBox() {
		// Unlimited length and nullable.
		this(-1, true);
	}
	
	public ValidatedComboBox(int maxLength, boolean nullable) {
		mValid = new SimpleBooleanProperty(true);
		mInvalidEffect = new DropShadow(BlurType.GAUSSIAN, Color.RED, 6, 0, 0, 0);
		
		FXMLLoader loader = new FXMLLoader(getClass().getResource("ValidatedComboBox.fxml"));
		loader.setRoot(this);
		loader.setController(this);
		
		try {
			loader.load();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		// mNullable must exist before NullCheckBinding, whose constructor binds to it.
		mNullable = new SimpleBooleanProperty(nullable);
		mNullCheckBinding = new NullCheckBinding();
		mMaxLength = new SimpleIntegerProperty(maxLength);
		
		init();
		bind();
	}
	
	public ReadOnlyBooleanProperty validProperty() { return mValid; }
	public ReadOnlyBooleanProperty nullableProperty() { return mNullable; }
	public ReadOnlyIntegerProperty maxLengthProperty() { return mMaxLength; }
	
	public boolean isValid() { return mValid.get(); }
	public boolean getNullable() { return mNullable.get(); }
	public void setNullable(boolean nullable) { mNullable.set(nullable); }
	
	public int getMaxLength() { return mMaxLength.get(); }
	public void setMaxLength(int maxLength) { mMaxLength.set(maxLength); }
	
	public Effect getInvalidEffect() { return mInvalidEffect; }
	/**
	 * A new effect is stored only; it is applied at the next change of validity.
	 */
	public void setInvalidEffect(Effect effect) { mInvalidEffect = effect; }
	
	private void init() {
		// reverts edits that exceed the maximum length (-1 means unlimited)
		getEditor().textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldVal, String newVal) {
				// Example with a maximum of 3: typing "d" after "abc" yields "abcd", which is
				// longer than 3, so "abc" is put back.
				if (!mReverting && ValidatedComboBox.this.isEditable() &&
						mMaxLength.get() != -1 && 
						getEditor().textProperty().get() != null &&
						getEditor().textProperty().get().length() > mMaxLength.get()) {
					// Restoring oldVal re-enters this listener, which lets it pass.
					mReverting = true;
					getEditor().setText(oldVal);
					mReverting = false;
				}
			}
		});
	}
	
	private void bind() {
		// The listener is added before the binding so that, if the first bound value is false (not
		// nullable and nothing selected), the flip from the initial true already applies the
		// effect.
		mValid.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldVal, Boolean newVal) {
				if (oldVal ^ newVal) {
					ValidatedComboBox.this.setEffect(newVal ? null : mInvalidEffect);
				}
			}
		});
		mValid.bind(disabledProperty().or(mNullCheckBinding));
	}
	
	private class NullCheckBinding extends BooleanBinding {
		private NullCheckBinding() {
			super.bind(getSelectionModel().selectedItemProperty(), mNullable);
		}
	
		@Override
		protected boolean computeValue() {
			// Invalid only when nothing is selected and nulls are not allowed.
			if (getSelectionModel().getSelectedItem() == null && !mNullable.get())
				return false;
			return true;
		}
	}
}
