/*
 * A text field that filters each edit by maximum length and by field type, and publishes a valid
 * flag from a regular-expression mask, a minimum length, the nullable flag and an optional extra
 * validator. The constructor loads an FXML layout, creates the rules and bindings, calls init()
 * once for the filter and effect listeners, then bind() to bind valid. Refused edits are undone by
 * restoring the previous text; validation only reports and never changes the text.
 */
package sk.lanbelor.controls;

import java.io.IOException;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextField;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.paint.Color;

/**
 * Text field with built-in filtering
 */
public class ValidatedTextField extends TextField {

	/**
	 * Picks the filter for each edit: DEFAULT filters by length only, INT allows digits after an
	 * optional leading minus, UINT digits only, DECIMAL what Double.parseDouble accepts or a
	 * partial start.
	 */
	public enum FieldType {
		DEFAULT, INT, UINT, DECIMAL
	}

	private final StringProperty mMask;
	private final IntegerProperty mMinLength;
	private final IntegerProperty mMaxLength;
	private final BooleanProperty mNullable;
	private final ObjectProperty<FieldType> mFieldType;
	private final BooleanProperty mValid = new SimpleBooleanProperty(true);
	private final BooleanBinding mMaskCheckBinding;
	private final BooleanBinding mMinLengthBinding;
	/**
	 * Not final because setAdditionalValidator() replaces it; it is held by reference, so later
	 * changes to the given property update valid at once.
	 */
	private BooleanProperty mAdditionalValidator;
	/**
	 * Set while the filter puts the previous text back, so that text is not filtered again: it
	 * may itself be refused (initial text, or a maximum length lowered later).
	 */
	private boolean mReverting;
	private Effect mInvalidEffect = new DropShadow(BlurType.GAUSSIAN,
			Color.RED, 6, 0, 0, 0);

	public ValidatedTextField() {
		this(".*", -1, -1, true);
	}

	public ValidatedTextField(String mask, int minLength, int maxLength,
			boolean nullable) {
		this(FieldType.DEFAULT, mask, minLength, maxLength, nullable);
	}

	public ValidatedTextField(FieldType type, String mask, int minLength,
			int maxLength, boolean nullable) {
		this(type, mask, minLength, maxLength, nullable, null);
	}

	public ValidatedTextField(FieldType type, String mask, int minLength,
			int maxLength, boolean nullable, String string) {
		// The initial text is set before any listener exists, so it is neither cut nor filtered,
		// though the bindings still judge it.
		super(string);

		FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource(
				"ValidatedTextField.fxml"));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
		try {
			fxmlLoader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		mMask = new SimpleStringProperty(mask);
		mMinLength = new SimpleIntegerProperty(minLength);
		mMaxLength = new SimpleIntegerProperty(maxLength);
		mNullable = new SimpleBooleanProperty(nullable);
		mFieldType = new SimpleObjectProperty<>(type);
		mMaskCheckBinding = new MaskCheckBinding();
		mMinLengthBinding = new MinLengthBinding();
		// A constant true, so until a validator is given, valid depends only on the mask, the
		// minimum length and the disabled state.
		mAdditionalValidator = new SimpleBooleanProperty(true);
		init();
		bind();
	}

	public ReadOnlyObjectProperty<FieldType> fieldTypeProperty() {
		return mFieldType;
	}

	public ReadOnlyBooleanProperty validProperty() {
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

	public FieldType getFieldType() {
		return mFieldType.get();
	}

	public void setFieldType(FieldType type) {
		mFieldType.set(type);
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

	public void setInvalidEffect(Effect effect) {
		this.mInvalidEffect = effect;
	}

	/**
	 * Null restores the constant true validator; rebinding builds a new and() chain over the same
	 * mask and length bindings.
	 */
	public void setAdditionalValidator(BooleanProperty validator) {
		if (validator == null) {
			mAdditionalValidator = new SimpleBooleanProperty(true);
		} else {
			mAdditionalValidator = validator;
		}
		bind();
	}

	private void init() {// Part for filtering
		textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> ov,
					String t, String t1) {
				if (mReverting) {
					return;
				}
				// The length cut runs first, so an overlong edit is undone without a type test; -1
				// turns the cut off. Null or empty new text skips the type filter.
				final int maxLength = mMaxLength.get();
				if ((maxLength != -1) && (textProperty().get() != null)
						&& (textProperty().get().length() > maxLength)) {
					mReverting = true;
					setText(t);
					mReverting = false;
				} else if (mFieldType.get() != FieldType.DEFAULT
						&& t1 != null && !t1.isEmpty()) {
					// For INT and UINT every character of the new text is tested, so pasted or
					// inserted text is filtered as typed text is.
					boolean isOk = true;
					if (mFieldType.get() == FieldType.UINT) {
						isOk = t1.chars().allMatch(Character::isDigit);
					} else if (mFieldType.get() == FieldType.INT) {
						// A minus sign is accepted only as the first character, so "-" and then
						// "-5" can be typed.
						isOk = t1.substring(t1.charAt(0) == '-' ? 1 : 0).chars().allMatch(Character::isDigit);
					} else if (mFieldType.get() == FieldType.DECIMAL) {
						try {
							// DECIMAL parses the whole text. "1.", ".5" and "1e5" pass.
							Double.parseDouble(t1);
						} catch (NumberFormatException e) {
							// "-", "." and "-." start a number, so they can be typed.
							isOk = t1.matches("-?\\.?");
						}
					}
					// The previous text is put back unchecked, so it may fail the current type if
					// the type was changed after that text was entered.
					if (!isOk) {
						mReverting = true;
						setText(t);
						mReverting = false;
					}
				}
			}
		});

		mValid.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> ov,
					Boolean t, Boolean t1) {
				if (t ^ t1) {
					setEffect(t1 ? null : mInvalidEffect);
				}
			}
		});
	}

	// Part for validation
	private void bind() {
		// Drops the old chain so that the new one, which holds the current mAdditionalValidator,
		// takes its place.
		if (mValid.isBound()) {
			mValid.unbind();
		}
		// A disabled field reads as valid whatever its text; otherwise the mask, the minimum
		// length and the extra validator must all be true.
		mValid.bind(disabledProperty().or(
				mMaskCheckBinding.and(mMinLengthBinding).and(
						mAdditionalValidator)));
	}

	/**
	 * A whole-text regex match, recomputed on text, mask or nullable changes. For example, mask
	 * "-?\d+" accepts "-12" but not "-", which the INT filter lets through while typing, so that
	 * text shows as invalid.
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
	 * Minimum 3 rejects "12" and accepts "123"; -1 or 0 accept empty text, and null text falls
	 * back to nullable.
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
