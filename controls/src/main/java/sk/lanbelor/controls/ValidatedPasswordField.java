/*
 * A password field that undoes edits longer than a maximum length and publishes a valid flag built
 * from a regular-expression mask, a minimum length and whether null text is allowed. The
 * constructor loads an FXML layout with the field as root and controller, creates the rule
 * properties and both checking bindings, and then wires them in bind(). Valid is bound to disabled
 * OR (mask AND minimum length), and a listener puts a red glow on the field whenever valid turns
 * false.
 */
package sk.lanbelor.controls;

import java.io.IOException;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.PasswordField;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.paint.Color;

/**
 * Text field with built-in filtering
 */
public class ValidatedPasswordField extends PasswordField {

	private final StringProperty mMask;
	private final IntegerProperty mMinLength;
	private final IntegerProperty mMaxLength;
	private final BooleanProperty mNullable;
	/**
	 * Starts true and is bound in bind(), so a disabled field always reads as valid whatever its
	 * text.
	 */
	private final BooleanProperty mValid = new SimpleBooleanProperty(true);
	private final BooleanBinding mMaskCheckBinding;
	private final BooleanBinding mMinLengthBinding;
	/**
	 * Set while the previous text is put back, so that text is not cut again: it may itself be
	 * too long when the maximum length was lowered.
	 */
	private boolean mReverting;
	/**
	 * A red Gaussian drop shadow of radius 6 with no spread and no offset, so it draws as a glow
	 * around the field.
	 */
	private Effect mInvalidEffect = new DropShadow(BlurType.GAUSSIAN,
			Color.RED, 6, 0, 0, 0);

	public ValidatedPasswordField() {
		// A minimum and maximum of -1 switch both length rules off, so only the mask ".*" decides
		// validity.
		this(".*", -1, -1, true);
	}

	public ValidatedPasswordField(String mask, int minLength, int maxLength,
			boolean nullable) {
		super();

		FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource(
				"ValidatedTextField.fxml"));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
		try {
			fxmlLoader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// Order matters: the binding constructors read mMask, mMinLength and mNullable, so these
		// must exist first, and bind() needs both bindings.
		mMask = new SimpleStringProperty(mask);
		mMinLength = new SimpleIntegerProperty(minLength);
		mMaxLength = new SimpleIntegerProperty(maxLength);
		mNullable = new SimpleBooleanProperty(nullable);
		mMaskCheckBinding = new MaskCheckBinding();
		mMinLengthBinding = new MinLengthBinding();
		bind();
	}

	public BooleanProperty validProperty() {
		return mValid;
	}

	public ReadOnlyStringProperty maskProperty() {
		return mMask;
	}

	public ReadOnlyIntegerProperty minLengthProperty() {
		return mMinLength;
	}

	public ReadOnlyIntegerProperty maxLengthProperty() {
		return mMaxLength;
	}

	public ReadOnlyBooleanProperty nullableProperty() {
		return mNullable;
	}

	public boolean isValid() {
		return mValid.get();
	}

	public String getMask() {
		return mMask.get();
	}

	public void setMask(String mask) {
		mMask.set(mask);
	}

	public int getMinLength() {
		return mMinLength.get();
	}

	public void setMinLength(int minLength) {
		mMinLength.set(minLength);
	}

	public int getMaxLength() {
		return mMaxLength.get();
	}

	public void setMaxLength(int maxLength) {
		mMaxLength.set(maxLength);
	}

	public boolean getNullable() {
		return mNullable.get();
	}

	public void setNullable(boolean nullable) {
		mNullable.set(nullable);
	}

	public Effect getInvalidEffect() {
		return mInvalidEffect;
	}

	/**
	 * Only read when valid turns false, so an effect set while the field is already invalid
	 * appears after the next change to invalid.
	 */
	public void setInvalidEffect(Effect effect) {
		this.mInvalidEffect = effect;
	}

	private void bind() {
		textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> ov,
					String t, String t1) {
				// A maxLength of -1 means no upper limit. An edit that makes the text longer is
				// undone by restoring the previous text t, which is not checked again. For
				// example, with maxLength 8, pasting to reach 10 characters leaves the old text.
				if (!mReverting && (mMaxLength.get() != -1)
						&& (textProperty().get() != null)
						&& (textProperty().get().length() > mMaxLength.get())) {
					mReverting = true;
					setText(t);
					mReverting = false;
				}
			}
		});

		mValid.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> ov,
					Boolean t, Boolean t1) {
				// XOR is true only on a real change; turning valid sets the effect to null, which
				// removes any effect on the field and not just the glow.
				if (t ^ t1) {
					setEffect(t1 ? null : mInvalidEffect);
				}
			}
		});
		// Example: mask "\d+", minimum 4 and text "12a" give false and show the glow, unless the
		// field is disabled.
		mValid.bind(disabledProperty().or(
				mMaskCheckBinding.and(mMinLengthBinding)));
	}

	/**
	 * Recomputed when the text, mask or nullable flag changes. String.matches needs the whole text
	 * to match, so mask "[a-z]+" rejects "abc1"; null text is valid only when nullable.
	 */
	private class MaskCheckBinding extends BooleanBinding {

		private MaskCheckBinding() {
			super.bind(textProperty(), mMask, mNullable);
		}

		@Override
		protected boolean computeValue() {
			if (textProperty().get() != null) {
				return textProperty().get().matches(mMask.get());
			} else {
				return nullableProperty().get();
			}
		}
	}

	/**
	 * Minimum 4 accepts "abcd" and rejects "abc"; a minimum of -1 or 0 passes even empty text, and
	 * null text again falls back to nullable.
	 */
	private class MinLengthBinding extends BooleanBinding {

		private MinLengthBinding() {
			super.bind(textProperty(), mMinLength, mNullable);
		}

		@Override
		protected boolean computeValue() {
			if (textProperty().get() != null) {
				if (textProperty().get().length() >= mMinLength.get()) {
					return true;
				} else {
					return false;
				}
			} else {
				return nullableProperty().get();
			}
		}
	}
}
