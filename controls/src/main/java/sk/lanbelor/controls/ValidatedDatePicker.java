/*
 * A DatePicker that marks itself invalid with a red shadow when it has no date and is not
 * nullable, or when an extra boolean validator is false. A disabled picker always counts as valid.
 * bind rebuilds the validity binding each time the extra validator is replaced, and a listener on
 * mValid swaps the effect on each flip.
 */
package sk.lanbelor.controls;

import java.io.IOException;
import java.time.LocalDate;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.DatePicker;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.paint.Color;

public class ValidatedDatePicker extends DatePicker {
	private final BooleanProperty mNullable;
	private final NullCheckBinding mNullCheckBinding;
	private BooleanProperty mAdditionalValidator;
	private final BooleanProperty mValid;
	private Effect mInvalidEffect;
	
	public ValidatedDatePicker() {
		this(null);
	}
	
	public ValidatedDatePicker(LocalDate ld) {
		this(ld, true);
	}
	
	public ValidatedDatePicker(LocalDate ld, boolean nullable) {
		super(ld);
		
		mValid = new SimpleBooleanProperty(true);
		mInvalidEffect = new DropShadow(BlurType.GAUSSIAN, Color.RED, 6, 0, 0, 0);
		
		FXMLLoader loader = new FXMLLoader(getClass().getResource("ValidatedDatePicker.fxml"));
		loader.setRoot(this);
		loader.setController(this);
		
		try {
			loader.load();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		mNullable = new SimpleBooleanProperty(nullable);
		mNullCheckBinding = new NullCheckBinding();
		// The default validator is always true, so at first only the null check matters.
		mAdditionalValidator = new SimpleBooleanProperty(true);
		
		init();
		bind();
	}
	
	public ReadOnlyBooleanProperty validProperty() { return mValid; }
	public ReadOnlyBooleanProperty nullableProperty() { return mNullable; }
	
	public boolean isValid() { return mValid.get(); }
	public boolean getNullable() { return mNullable.get(); }
	public void setNullable(boolean nullable) { mNullable.set(nullable); }
	
	public Effect getInvalidEffect() { return mInvalidEffect; }
	public void setInvalidEffect(Effect effect) { mInvalidEffect = effect; }
	
	/**
	 * The given property is bound to as it is; passing null restores the always-true validator.
	 * Rebinding recomputes validity at once.
	 */
	public void setAdditionalValidator(BooleanProperty validator) {
		if (validator == null)
			mAdditionalValidator = new SimpleBooleanProperty(true);
		else
			mAdditionalValidator = validator;
		
		bind();
	}
	
	private void bind() {
		// Drops the binding to the previous validator before binding to the new one.
		if (mValid.isBound())
			mValid.unbind();
		
		// valid = disabled OR (date check AND validator).
		mValid.bind(disabledProperty().or(mNullCheckBinding.and(mAdditionalValidator)));
	}
	
	private void init() {
		// Added before the first bind so that an initial false result already applies the effect.
		mValid.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldVal, Boolean newVal) {
				if (oldVal ^ newVal) {
					ValidatedDatePicker.this.setEffect(newVal ? null : mInvalidEffect);
				}
			}
		});
	}
	
	private class NullCheckBinding extends BooleanBinding {
		private NullCheckBinding() {
			// Recomputed whenever the date or the nullable flag changes.
			super.bind(valueProperty(), mNullable);
		}
		
		@Override
		protected boolean computeValue() {
			if (ValidatedDatePicker.this.getValue() == null && !mNullable.get())
				return false;
			return true;
		}
	}
}
