package sk.lanbelor.controls;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.Locale;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

/**
 * Composite control: a date picker plus two-digit hour and minute fields, combined into one
 * LocalDateTime value. The value is only complete when all three are filled.
 */
public class DateTimePicker extends HBox {

	@FXML
	protected DatePicker mDate;
	@FXML
	protected TextField mTxtHour;
	@FXML
	protected TextField mTxtMinute;

	private final BooleanProperty	mNullable;
	private final HourBinding		mHour;
	private final MinuteBinding		mMinute;
	private final ObjectBinding<LocalDateTime>	mValueBinding;
	private final ObjectProperty<LocalDateTime>	mValue;

	private final ValidationBinding			mValidation;
	private final BooleanProperty			mAllowPastTime;
	private final FloatProperty				mDisabledOpacity;

	private BooleanBinding					mAdditionalValidator;

	private class ValueBinding extends ObjectBinding<LocalDateTime> {

		private ValueBinding() {
			// Recomputed whenever the date, the parsed hour or the parsed minute changes.
			super.bind(mDate.valueProperty(), mHour, mMinute);
		}

		@Override
		protected LocalDateTime computeValue() {
			// The value is null without a date, or when hour and minute are both empty. A single
			// empty field counts as 0, so date plus hour "09" with an empty minute gives 09:00.
			// The validation binding still rejects that partial entry.
			if(mDate.getValue() == null
					|| (mHour.get() == null && mMinute.get() == null)) return null;
			int h = mHour.get() == null ? 0 : mHour.get();
			int m = mMinute.get() == null ? 0 : mMinute.get();
			LocalTime lt = LocalTime.of(h, m);
			return LocalDateTime.of(mDate.getValue(), lt);
		}
	}
	private class MinuteBinding extends ObjectBinding<Integer> {

		private MinuteBinding() {
			// Not bound to the text: the text listener in init() invalidates it once the text is
			// accepted, so a refused key is never read.
		}

		@Override
		protected Integer computeValue() {
			String val = mTxtMinute.getText();
			// Yields null for empty or out-of-range text, so the value binding only ever sees
			// 0-59.
			return val != null && !val.isEmpty()
					&& isMinuteStrValid(val) ? Integer.parseUnsignedInt(val) : null;
		}
	}
	private class HourBinding extends ObjectBinding<Integer> {

		private HourBinding() {
			// Invalidated by the text listener in init(), as MinuteBinding is.
		}

		@Override
		protected Integer computeValue() {
			String val = mTxtHour.getText();
			return val != null && !val.isEmpty()
					&& isHourStrValid(val) ? Integer.parseUnsignedInt(val) : null;
		}
	}

	private Effect mInvalidEffect = new DropShadow(BlurType.GAUSSIAN, Color.RED, 6, 0, 0, 0);

	public DateTimePicker() {
		this(true);
	}
	public DateTimePicker(boolean nullable) {
		// The FXML must be loaded first. It injects mDate, mTxtHour and mTxtMinute, and the
		// bindings created below dereference them in their constructors.
		FXMLLoader loader = new FXMLLoader(getClass().getResource("DateTimePicker.fxml"));
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		mNullable = new SimpleBooleanProperty(nullable);
		// Hour and minute must exist before ValueBinding binds to them. mAdditionalValidator must
		// exist before ValidationBinding binds to it.
		mHour = new HourBinding();
		mMinute = new MinuteBinding();
		mValue = new SimpleObjectProperty<>();
		mValueBinding = new ValueBinding();
		mAllowPastTime = new SimpleBooleanProperty(true);
		// The default additional validator is always true.
		mAdditionalValidator = new SimpleBooleanProperty(false).not();
		mValidation = new ValidationBinding();
		mDisabledOpacity = new SimpleFloatProperty(0.5f);

		init();
	}

	private void init() {

		//** Validation **//
		mValidation.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// The effect is only swapped on a real true/false change. Keeping this listener
				// also makes the binding evaluate eagerly.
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
				// Because && binds tighter than ||, the text is reverted when it is longer than
				// two characters and all zeros (e.g. "000"), or when it is not a valid hour.
				// Reverting fires this listener again with the old, valid text. Only accepted text
				// reaches the hour binding.
				if(newVal != null && newVal.length() > 2
						&& newVal.replace("0", "").length() == 0 || !isHourStrValid(newVal)) mTxtHour.setText(oldVal);
				else mHour.invalidate();
			}
		});
		mTxtMinute.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldVal, String newVal) {
				if(newVal != null && newVal.length() > 2
						&& newVal.replace("0", "").length() == 0 || !isMinuteStrValid(newVal)) mTxtMinute.setText(oldVal);
				else mMinute.invalidate();
			}
		});
		mDate.getEditor().focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldVal, Boolean newVal) {
				// Acts only when the editor loses focus, i.e. on a true-to-false change.
				if(!oldVal || newVal) return;
				String val = mDate.getEditor().getText();
				if(val != null && !val.isEmpty()) {
					try {
						// Commits typed text using the default locale's short date format.
						LocalDate dt = LocalDate.parse(val, DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
						if(!dt.equals(mDate.getValue())) mDate.setValue(dt);
					} catch (DateTimeParseException e) {
						// Unparsable text is replaced by the current date, or cleared when there
						// is none.
						mDate.getEditor().setText(mDate.getValue() == null ? null : mDate.getValue().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));
					}
				} else mDate.setValue(null);
			}
		});
		mValueBinding.addListener(new ChangeListener<LocalDateTime>() {
			@Override
			public void changed(ObservableValue<? extends LocalDateTime> observable, LocalDateTime oldVal, LocalDateTime newVal) {
				// A bound property cannot be set, so while mValue is bound, edits in the fields
				// are not pushed into it.
				if(!mValue.isBound()) setValue(newVal);
			}
		});
		mValue.addListener(new ChangeListener<LocalDateTime>() {
			@Override
			public void changed(ObservableValue<? extends LocalDateTime> observable, LocalDateTime oldVal, LocalDateTime newVal) {
				mDate.setValue(newVal == null ? null : newVal.toLocalDate());
				// Two digits, e.g. hour 7 becomes "07".
				mTxtHour.setText(newVal == null ? null : String.format("%02d", newVal.getHour()));
				mTxtMinute.setText(newVal == null ? null : String.format("%02d", newVal.getMinute()));
			}
		});
		mDate.setDayCellFactory(new Callback<DatePicker, DateCell>() {
			@Override
			public DateCell call(DatePicker dtPicker) {
				return new DateCell() {
					@Override
					public void updateItem(LocalDate item, boolean empty) {
						super.updateItem(item, empty);
						// When past time is not allowed, days before today are tinted and cannot
						// be picked.
						if(!getAllowPastTime()) {
							if(item.isBefore(LocalDate.now())) {
								setStyle("-fx-background-color: #ffc2c2;");
								setDisable(true);
							}
						}
					}
				};
			}
		});
		ChangeListener<Object> disabledStyle = new ChangeListener<Object>() {
			@Override
			public void changed(ObservableValue<? extends Object> observable, Object oldVal, Object newVal) {
				// The style is applied when the control is disabled, or when the opacity changes
				// while it is, and taken off when it is enabled again.
				// Locale.US keeps a decimal point, so 0.5 becomes "-fx-opacity: 0.5;" even where
				// the default locale uses a comma.
				String css = isDisabled() ? String.format(Locale.US, "-fx-opacity: %.1f;", getDisabledOpacity()) : "";
				mDate.setStyle(css);
				mDate.getEditor().setStyle(css);
				mTxtHour.setStyle(css);
				mTxtMinute.setStyle(css);
			}
		};
		mDisabledOpacity.addListener(disabledStyle);
		disabledProperty().addListener(disabledStyle);

		//** Bindings **//
		mDate.editableProperty().bind(allowPastTimeProperty());
		// Hour and minute stay read-only until a date is chosen.
		mTxtHour.editableProperty().bind(mDate.valueProperty().isNotNull());
		mTxtMinute.editableProperty().bind(mDate.valueProperty().isNotNull());
	}

	/**
	 * Validation binding for this control. Control is valid when entered value
	 * is not null(or null and nullable property is true) and plus optional
	 * additional validator validates true.
	 *
	 * @return boolean binding indicating valid state
	 */
	public BooleanBinding validProperty() { return mValidation; }

	/**
	 * Indicates if control is currently in valid state. Control is valid when
	 * entered value is not null(or null and nullable property is true) and plus 
	 * optional additional validator validates true.
	 *
	 * @return boolean indicating valid state
	 */
	public boolean isValid() { return mValidation.get(); }

	/**
	 * Effect used to indicate invalid value inserted by changing this control
	 * look.
	 *
	 * @return effect used to indicate invalid value inserted
	 */
	public Effect getInvalidEffect() { return mInvalidEffect; }
	/**
	 * Effect used to indicate invalid value inserted by changing this control
	 * look.
	 *
	 * @param effect effect used to indicate invalid value inserted
	 */
	public void setInvalidEffect(Effect effect) { mInvalidEffect = effect; }

	/**
	 * Additional validation rule for this control.
	 *
	 * @param binding validation rule
	 */
	public void setAdditionalValidator(BooleanBinding binding) {
		// Unbinding first drops the old validator as a dependency. Rebinding then makes validation
		// track the new one.
		mValidation.unbind();
		mAdditionalValidator = binding;
		mValidation.bind();
		// Nothing it depends on has changed, so it is invalidated to read the new validator now.
		mValidation.invalidate();
	}

	/**
	 * Specifies if this DateTimePicker can have null value.<br>
	 * In addition to that, note that if atleast one(date, hour or minute) is not null, all three must be non null to form valid and non null value.
	 * @return nullability property
	 */
	public ReadOnlyBooleanProperty nullableProperty() { return mNullable; }
	/**
	 * Specifies if this DateTimePicker can have null value.<br>
	 * In addition to that, note that if atleast one(date, hour or minute) is not null, all three must be non null to form valid and non null value.
	 * @return nullability value
	 */
	public boolean getNullable() { return mNullable.get(); }
	/**
	 * Sets if this DateTimePicker can have null value.<br>
	 * In addition to that, note that if atleast one(date, hour or minute) is not null, all three must be non null to form valid and non null value.
	 * @param nullable nullability value
	 */
	public void setNullable(boolean nullable) { mNullable.set(nullable); }

	/**
	 * Complete date time value property of this DateTimePicker
	 * @return selected date time value property
	 */
	public ObjectProperty<LocalDateTime> valueProperty() { return mValue; }
	/**
	 * Complete date time value property of this DateTimePicker
	 * @return selected date time value
	 */
	public LocalDateTime getValue() { return mValue.get(); }
	/**
	 * Complete date time value property of this DateTimePicker
	 * @param value selected date time value
	 */
	public void setValue(LocalDateTime value) { mValue.set(value); }

	/**
	 * Specifies walue to indicate whether past time is allowed to be selected using this DateTimePicker
	 * @return allow past time property
	 */
	public BooleanProperty allowPastTimeProperty() { return mAllowPastTime; }
	/**
	 * Specifies walue to indicate whether past time is allowed to be selected using this DateTimePicker
	 * @return true if past time is allowed to be selected using this DateTimePicker
	 */
	public boolean getAllowPastTime() { return mAllowPastTime.get(); }
	/**
	 * Specifies walue to indicate whether past time is allowed to be selected using this DateTimePicker
	 * @param allow true if past time is allowed to be selected using this DateTimePicker
	 */
	public void setAllowPastTime(boolean allow) { mAllowPastTime.set(allow); }

	/**
	 * Sets only date and makes sure other times are uneffected(except for y,m,d) of course
	 * @param dt only date to be set
	 */
	public void setDate(LocalDate dt) { mDate.setValue(dt); }
	/**
	 * Sets only hour and makes sure other times are uneffected
	 * @param hour only hour to be set
	 */
	public void setHour(int hour) { mTxtHour.setText(String.format("%02d", hour)); }
	/**
	 * Sets only minute and makes sure other times are uneffected
	 * @param minute only minute to be set
	 */
	public void setMinute(int minute) { mTxtMinute.setText(String.format("%02d", minute)); }

	/**
	 * Control opacity used during disabled state.
	 * @return opacity used in disabled state
	 */
	public FloatProperty disabledOpacityProperty() { return mDisabledOpacity; }
	/**
	 * Control opacity used during disabled state.
	 * @return opacity used in disabled state
	 */
	public float getDisabledOpacity() { return mDisabledOpacity.get(); }
	/**
	 * Control opacity used during disabled state.
	 * @param opacity opacity used in disabled state
	 */
	public void setDisabledOpacity(float opacity) { mDisabledOpacity.set(opacity); }

	/**
	 * Validation binding for this control. Control is valid when entered value
	 * is not null(or null and nullable property is true) and plus optional
	 * additional validator validates true.
	 *
	 */
	private class ValidationBinding extends BooleanBinding {

		/**
		 * Rules: a disabled control is always valid. All fields empty is valid only if nullable
		 * and the additional validator holds. Any partial entry is invalid. When past time is not
		 * allowed, a value before now is invalid, with "now" read only when the binding
		 * recomputes.
		 */
		private ValidationBinding() {
			bind();
		}

		private void bind() {
			super.bind(	mDate.valueProperty(), mHour, mMinute,
						mNullable, mAllowPastTime, mAdditionalValidator, disabledProperty());
						}
		private void unbind() {
			super.unbind(	mDate.valueProperty(), mHour, mMinute,
							mNullable, mAllowPastTime, mAdditionalValidator, disabledProperty());
		}

		@Override
		protected boolean computeValue() {
			if(isDisabled()) return true;
			if (mDate.getValue() == null && mHour.get() == null && mMinute.get() == null) {
				if(!mNullable.get() || !mAdditionalValidator.get()) return false;
			} else {
				if(!mAdditionalValidator.get()
						|| mDate.getValue() == null
						|| mHour.get() == null
						|| mMinute.get() == null
						|| mValue.get() == null
						|| (!getAllowPastTime() && mValue.get().isBefore(LocalDateTime.now()))) return false;
			}
			return true;
		}

	}
	
	/**
	 * Check if hour string is in valid format.<br>
	 * Hour string value must be less than 24
	 * @param hourStr Hour string to test
	 * @return true if hour string is empty or in valid format
	 */
	private boolean isHourStrValid(String hourStr) {
		if(hourStr != null && !hourStr.isEmpty()) {
			try {
				int hour = Integer.parseUnsignedInt(hourStr);
				// parseUnsignedInt returns negative ints for 2147483648 to 4294967295 (e.g.
				// "4294967295" gives -1), so the < 0 check is needed. Longer numbers and a minus
				// sign throw.
				if(hour < 0 || hour >= 24) return false;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		// Null or empty text is accepted so a field can be cleared.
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
				// The < 0 check covers unsigned values that wrap to negative ints.
				if(minute < 0 || minute >= 60) return false;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return true;
	}
}
