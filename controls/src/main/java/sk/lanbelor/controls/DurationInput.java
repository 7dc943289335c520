package sk.lanbelor.controls;

import java.io.IOException;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextField;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * Hours and minutes fields edited as one total number of minutes. Hours are limited to 0-99, so
 * typed input tops out at 99*60+59 = 5999.
 */
public class DurationInput extends HBox {

	@FXML
	protected TextField mTxtHour;
	@FXML
	protected TextField mTxtMinute;

	private final BooleanProperty			mNullable;
	private final ObjectProperty<Integer>	mMinutes;

	private final ValidationBinding			mValidation;

	private BooleanBinding					mAdditionalValidator;

	/**
	 * Set while mMinutes writes to the fields, so the text listeners do not feed that write back
	 * into recalculateMinutes.
	 */
	private boolean							mTextChangeListenersBlocked;

	private Effect mInvalidEffect = new DropShadow(BlurType.GAUSSIAN, Color.RED, 6, 0, 0, 0);

	public DurationInput() {
		this(true);
	}
	public DurationInput(boolean nullable) {
		FXMLLoader loader = new FXMLLoader(getClass().getResource("DurationInput.fxml"));
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		mNullable = new SimpleBooleanProperty(nullable);
		mMinutes = new SimpleObjectProperty<>();
		// The default additional validator is always true.
		mAdditionalValidator = new SimpleBooleanProperty(false).not();
		mValidation = new ValidationBinding();

		init();
	}

	public BooleanBinding validProperty() { return mValidation; }
	public boolean isValid() { return mValidation.get(); }

	public void setAdditionalValidator(BooleanBinding binding) {
		// Unbinding first drops the old validator as a dependency. Rebinding then makes validation
		// track the new one.
		mValidation.unbind();
		mAdditionalValidator = binding;
		mValidation.bind();
		// Nothing it depends on has changed, so it is invalidated to read the new validator now.
		mValidation.invalidate();
	}

	public ReadOnlyBooleanProperty nullableProperty() { return mNullable; }
	public boolean getNullable() { return mNullable.get(); }
	public void setNullable(boolean nullable) { mNullable.set(nullable); }

	/**
	 * Complete time in minutes property of this DurationInput
	 * @return selected time in minutes property
	 */
	public ObjectProperty<Integer> minutesProperty() { return mMinutes; }
	/**
	 * Complete time in minutes value of this DurationInput
	 * @return selected time in minutes 
	 */
	public Integer getMinutes() { return mMinutes.get(); }
	/**
	 * Complete time in minutes value of this DurationInput
	 * @param minutes selected time in minutes 
	 */
	public void setMinutes(Integer minutes) { mMinutes.set(minutes); }

	private void init() {
		mValidation.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(oldValue ^ newValue) {
					setEffect(newValue ? null : mInvalidEffect);
				}
			}
		});
		// The first state is drawn here, as there is no change for it.
		setEffect(mValidation.get() ? null : mInvalidEffect);
		mTxtHour.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldVal, String newVal) {
				if(mTextChangeListenersBlocked) return;
				// Text longer than two characters that is all zeros, or an invalid hour, is
				// reverted. That re-fires this listener with the old text. Only accepted text
				// updates mMinutes.
				if(newVal != null && newVal.length() > 2
						&& newVal.replace("0", "").length() == 0) mTxtHour.setText(oldVal);
				else if(!isHourStrValid(newVal)) mTxtHour.setText(oldVal);
				else recalculateMinutes();
			}
		});
		mTxtMinute.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldVal, String newVal) {
				if(mTextChangeListenersBlocked) return;
				if(newVal != null && newVal.length() > 2
						&& newVal.replace("0", "").length() == 0) mTxtMinute.setText(oldVal);
				else if(!isMinuteStrValid(newVal)) mTxtMinute.setText(oldVal);
				else recalculateMinutes();
			}
		});
		mMinutes.addListener(new ChangeListener<Integer>() {
			@Override
			public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
				// The flag must be cleared again below, or the fields would stop updating
				// mMinutes.
				mTextChangeListenersBlocked = true;
				if(newValue == null) {
					mTxtHour.setText(null);
					mTxtMinute.setText(null);
				} else {
					// For example 135 gives "02" and "15". From 6000 up the hour part has three
					// digits and is written without the range check, because the text listeners
					// are blocked.
					String h = String.format("%02d", newValue / 60);
					String m = String.format("%02d", newValue % 60);
					// Unchanged text is not rewritten, so no text change event is fired for it.
					if(!h.equals(mTxtHour.getText())) mTxtHour.setText(h);
					if(!m.equals(mTxtMinute.getText())) mTxtMinute.setText(m);
				}
				mTextChangeListenersBlocked = false;
			}
		});
	}

	private void recalculateMinutes() {
		// Both fields empty means no duration.
		if((mTxtHour.getText() == null || mTxtHour.getText().isEmpty())
				&& (mTxtMinute.getText() == null || mTxtMinute.getText().isEmpty())) {
			setMinutes(null);
			return;
		}
		int h = 0;
		int m = 0;
		// An empty or null field parses as 0, so hour "1" with an empty minute gives 60.
		try { h = Integer.parseUnsignedInt(mTxtHour.getText());
		} catch(NumberFormatException e) {}
		try { m = Integer.parseUnsignedInt(mTxtMinute.getText());
		} catch(NumberFormatException e) {}
		int minutes =  (h * 60) + m;
		// Set only on change, so identical totals fire no event.
		if(getMinutes() == null || getMinutes().intValue() != minutes) setMinutes(minutes);
	}

	/**
	 * Check if hour string is in valid format.<br>
	 * Hour string value must be less than 100
	 * @param hourStr Hour string to test
	 * @return true if hour string is empty or in valid format
	 */
	private boolean isHourStrValid(String hourStr) {
		if(hourStr != null && !hourStr.isEmpty()) {
			try {
				int hour = Integer.parseUnsignedInt(hourStr);
				// The < 0 check covers unsigned values that wrap to negative ints.
				if(hour < 0 || hour >= 100) return false;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Check if minute string is in valid format.<br>
	 * Minute string value must be less than 60
	 * @param minuteStr Minute string to test
	 * @return true if minute string is empty or in valid format
	 */
	private boolean isMinuteStrValid(String minuteStr) {
		if(minuteStr != null && !minuteStr.isEmpty()) {
			try {
				int minute = Integer.parseUnsignedInt(minuteStr);
				if(minute < 0 || minute >= 60) return false;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Validation binding for this control. Control is valid when entered value
	 * is not null(or null and nullable property is true) and plus optional
	 * additional validator validates true.
	 *
	 */
	private class ValidationBinding extends BooleanBinding {

		private ValidationBinding() {
			bind();
		}

		private void bind() {
			super.bind(minutesProperty(), mNullable, mAdditionalValidator, disabledProperty());
		}
		private void unbind() { super.unbind(minutesProperty(), mNullable, mAdditionalValidator, disabledProperty()); }

		@Override
		protected boolean computeValue() {
			if(isDisabled()) return true;
			// Read as (no value and not nullable) or validator false. Either one makes the control
			// invalid.
			if (getMinutes() == null && !mNullable.get() || !mAdditionalValidator.get()) return false;
			return true;
		}

	}

}
