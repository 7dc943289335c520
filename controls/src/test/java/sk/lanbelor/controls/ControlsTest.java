/*
 * Drives every control of the library through a TestFX robot in one window, as a user would. Each
 * control is built on the FX thread by show and added to the VBox that start creates. Direct state
 * changes go through robot.interact, so they run on the FX thread and settle before the assertions
 * read them. The tests check key filtering and length cuts, the rules under which each control
 * reports valid, and that an invalid control carries its invalid effect.
 */
package sk.lanbelor.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

@ExtendWith(ApplicationExtension.class)
class ControlsTest {

	/**
	 * ApplicationExtension calls start for each test, so each test adds its controls to a new
	 * root.
	 */
	private VBox mRoot;

	@Start
	void start(Stage stage) {
		mRoot = new VBox(8);
		stage.setScene(new Scene(mRoot, 500, 400));
		stage.show();
	}

	/** Builds a control on the FX thread and shows it in the test window. */
	private <T extends Node> T show(FxRobot robot, Callable<T> maker) throws Exception {
		// asyncFx runs the constructor on the FX thread, and get blocks until it is done,
		// rethrowing a failure wrapped in an ExecutionException.
		T node = WaitForAsyncUtils.asyncFx(maker).get();
		// interact adds the node on the FX thread and waits for pending FX events, so the node is
		// shown before the robot clicks on it.
		robot.interact(() -> mRoot.getChildren().add(node));
		return node;
	}

	private void retype(FxRobot robot, TextField field, String text) {
		// Ctrl+A selects the current text, so the written text replaces it instead of being
		// inserted at the caret.
		robot.clickOn(field).push(KeyCode.CONTROL, KeyCode.A).write(text);
	}

	@Test
	void typedTextIsFilteredByFieldTypeAndCutAtMaxLength(FxRobot robot) throws Exception {
		// The two -1 values turn off both the min and the max length, so only the field type
		// filters.
		ValidatedTextField uint = show(robot, () -> new ValidatedTextField(ValidatedTextField.FieldType.UINT, ".*", -1, -1, true));
		ValidatedTextField integer = show(robot, () -> new ValidatedTextField(ValidatedTextField.FieldType.INT, ".*", -1, -1, true));
		ValidatedTextField decimal = show(robot, () -> new ValidatedTextField(ValidatedTextField.FieldType.DECIMAL, ".*", -1, -1, true));
		ValidatedTextField pointFirst = show(robot, () -> new ValidatedTextField(ValidatedTextField.FieldType.DECIMAL, ".*", -1, -1, true));
		ValidatedTextField text = show(robot, () -> new ValidatedTextField(".*", -1, 4, true));
		// The last argument is the initial text; abcdef is kept even though it exceeds the max of
		// 4, but the appended g is refused.
		ValidatedTextField tooLong = show(robot, () -> new ValidatedTextField(ValidatedTextField.FieldType.DEFAULT, ".*", -1, 4, true, "abcdef"));
		ValidatedPasswordField password = show(robot, () -> new ValidatedPasswordField(".*", -1, 4, true));

		robot.clickOn(uint).write("1a-2");
		robot.clickOn(integer).write("-5-x3");
		robot.clickOn(decimal).write("-1.5.x2");
		robot.clickOn(pointFirst).write(".5");
		robot.clickOn(text).write("abcdef");
		robot.clickOn(tooLong).push(KeyCode.END).write("g");
		robot.clickOn(password).write("secret");

		assertEquals("12", uint.getText());
		assertEquals("-53", integer.getText());
		assertEquals("-1.52", decimal.getText());
		assertEquals(".5", pointFirst.getText());
		assertEquals("abcd", text.getText());
		assertEquals("abcdef", tooLong.getText());
		assertEquals("secr", password.getText());

		// a key typed before the digits is filtered too
		robot.clickOn(uint).push(KeyCode.HOME).write("a");
		// A 5 typed before the minus would make 5-53, which INT refuses, so the text stays -53.
		robot.clickOn(integer).push(KeyCode.HOME).write("5");
		assertEquals("12", uint.getText());
		assertEquals("-53", integer.getText());
	}

	@Test
	void textFieldIsValidOnlyWhenMaskMinLengthNullableAndValidatorAllHold(FxRobot robot) throws Exception {
		// The mask allows only upper-case letters, the min length is 2 and nullable is false, so
		// the empty field is invalid from the start.
		ValidatedTextField field = show(robot, () -> new ValidatedTextField("[A-Z]*", 2, -1, false));
		assertFalse(field.isValid());
		assertSame(field.getInvalidEffect(), field.getEffect());

		robot.clickOn(field).write("AB");
		assertTrue(field.isValid());
		assertNull(field.getEffect());
		// A lower-case c breaks the [A-Z]* mask although the length still passes.
		robot.write("c");
		assertFalse(field.isValid());

		// Null text counts as invalid only while the field is not nullable.
		robot.interact(() -> field.setText(null));
		assertFalse(field.isValid());
		robot.interact(() -> field.setNullable(true));
		assertTrue(field.isValid());

		SimpleBooleanProperty extra = new SimpleBooleanProperty(false);
		// The additional validator's value must also be true; clearing it to null drops it, so
		// setting extra to false afterwards has no effect.
		robot.interact(() -> field.setAdditionalValidator(extra));
		assertFalse(field.isValid());
		robot.interact(() -> extra.set(true));
		assertTrue(field.isValid());
		robot.interact(() -> {
			field.setAdditionalValidator(null);
			extra.set(false);
		});
		assertTrue(field.isValid());
		robot.interact(() -> {
			field.setText("x");
			// x is shorter than the min length of 2, yet the disabled field reports valid.
			field.setDisable(true);
		});
		assertTrue(field.isValid());
	}

	@Test
	void passwordFieldIsValidOnlyWhenMaskMinLengthAndNullableHold(FxRobot robot) throws Exception {
		// The length 3 of abc is below the min of 4, abc1 passes, and the - that follows breaks
		// the [a-z0-9]* mask.
		ValidatedPasswordField field = show(robot, () -> new ValidatedPasswordField("[a-z0-9]*", 4, -1, false));
		robot.clickOn(field).write("abc");
		assertFalse(field.isValid());
		robot.write("1");
		assertTrue(field.isValid());
		robot.write("-");
		assertFalse(field.isValid());
		assertSame(field.getInvalidEffect(), field.getEffect());

		robot.interact(() -> field.setText(null));
		assertFalse(field.isValid());
		robot.interact(() -> field.setNullable(true));
		assertTrue(field.isValid());
	}

	@Test
	void comboBoxNeedsSelectionUnlessNullableAndCutsEditorTextAtMaxLength(FxRobot robot) throws Exception {
		ValidatedComboBox<String> combo = show(robot, () -> {
			// The 4 is the editor's max length: N2O-x is cut to N2O-, and the dash is kept because
			// only the length is limited.
			ValidatedComboBox<String> c = new ValidatedComboBox<>(4, false);
			c.getItems().addAll("CO2", "CH4");
			return c;
		});
		assertFalse(combo.isValid());
		robot.interact(() -> combo.getSelectionModel().select("CH4"));
		assertTrue(combo.isValid());
		robot.interact(() -> combo.getSelectionModel().clearSelection());
		assertFalse(combo.isValid());
		assertSame(combo.getInvalidEffect(), combo.getEffect());
		robot.interact(() -> combo.setNullable(true));
		assertTrue(combo.isValid());

		robot.interact(() -> combo.setEditable(true));
		robot.clickOn(combo.getEditor()).write("N2O-x");
		assertEquals("N2O-", combo.getEditor().getText());
	}

	@Test
	void datePickerNeedsDateUnlessNullableAndObeysAdditionalValidator(FxRobot robot) throws Exception {
		// The date picker's state is read through validProperty.
		ValidatedDatePicker picker = show(robot, () -> new ValidatedDatePicker(null, false));
		assertFalse(picker.validProperty().get());
		assertSame(picker.getInvalidEffect(), picker.getEffect());
		robot.interact(() -> picker.setValue(LocalDate.of(2020, 1, 1)));
		assertTrue(picker.validProperty().get());
		assertNull(picker.getEffect());

		SimpleBooleanProperty extra = new SimpleBooleanProperty(false);
		robot.interact(() -> picker.setAdditionalValidator(extra));
		assertFalse(picker.validProperty().get());
		// Dropping the false validator makes the picker valid again, because the date is still
		// set.
		robot.interact(() -> picker.setAdditionalValidator(null));
		assertTrue(picker.validProperty().get());

		robot.interact(() -> picker.setValue(null));
		assertFalse(picker.validProperty().get());
		robot.interact(() -> picker.setNullable(true));
		assertTrue(picker.validProperty().get());
	}

	/**
	 * toShortString gives the text shown in the box's field (CH4), and toString the row text in
	 * the popup list (Methane).
	 */
	private record Gas(String name, String abbr) implements MultiSelectBox.ShortName {
		@Override public String toShortString() { return abbr; }
		@Override public String toString() { return name; }
	}

	@Test
	void multiSelectBoxShowsSelectionAndNeedsOneUnlessNullable(FxRobot robot) throws Exception {
		Gas methane = new Gas("Methane", "CH4");
		MultiSelectBox<Object> box = show(robot, () -> {
			MultiSelectBox<Object> b = new MultiSelectBox<>(false);
			b.setItems(FXCollections.observableArrayList("Energy", methane, "Waste"));
			return b;
		});
		// The inner text field is found by its style class, to read what the box shows.
		TextField text = robot.from(box).lookup(".text-field").query();
		assertFalse(box.isValid());
		assertNotNull(box.getEffect());

		// a double click on a row of the popup list ticks it
		robot.clickOn(robot.from(box).lookup(".button").queryButton());
		// The text follows the order of ticking, not the order of the items: Waste is ticked
		// before Methane, so it reads "Waste, CH4".
		robot.doubleClickOn("Waste").doubleClickOn("Methane");
		assertEquals("Waste, CH4", text.getText());
		assertEquals(List.of("Waste", methane), box.getSelectedItems());
		assertTrue(box.isValid());
		assertNull(box.getEffect());

		// a value not among the items joins them, ticked
		robot.interact(() -> {
			// Editing the selected list directly updates the ticks and the text; Agriculture, not
			// among the items, is added to them ticked.
			box.getSelectedItems().remove("Waste");
			box.getSelectedItems().add("Agriculture");
		});
		assertEquals("CH4, Agriculture", text.getText());
		assertFalse(box.isSelected("Waste"));
		assertTrue(box.isSelected("Agriculture"));

		// new items drop the selection
		robot.interact(() -> box.setItems(FXCollections.observableArrayList("IPPU")));
		// setItems clears the selection, so the box is empty and invalid again until nullable is
		// set.
		assertEquals("", text.getText());
		assertFalse(box.isValid());
		robot.interact(() -> box.setNullable(true));
		assertTrue(box.isValid());

		// Reversed puts the button first; turning it back off restores the text field at index 0.
		robot.interact(() -> box.setReversed(true));
		assertInstanceOf(Button.class, box.getChildren().get(0));
		robot.interact(() -> box.setReversed(false));
		assertSame(text, box.getChildren().get(0));
	}

	@Test
	void dateTimePickerValueNeedsDateHourAndMinute(FxRobot robot) throws Exception {
		// The no-argument picker is valid while empty, and its hour field is not editable until a
		// date is set.
		DateTimePicker picker = show(robot, () -> new DateTimePicker());
		assertTrue(picker.isValid());
		assertFalse(picker.mTxtHour.isEditable());

		robot.interact(() -> picker.setDate(LocalDate.of(2030, 5, 6)));
		// A date without hour and minute gives a null value, which the picker reports as invalid.
		assertNull(picker.getValue());
		assertFalse(picker.isValid());
		assertSame(picker.getInvalidEffect(), picker.getEffect());

		// Typing the hour fills the empty minute with 00; minute 45 then completes the value as
		// 2030-05-06T09:45.
		robot.clickOn(picker.mTxtHour).write("9");
		assertEquals("00", picker.mTxtMinute.getText());
		retype(robot, picker.mTxtMinute, "45");
		assertEquals(LocalDateTime.of(2030, 5, 6, 9, 45), picker.getValue());
		assertTrue(picker.isValid());

		// setValue splits the value into the date and zero-padded hour and minute texts: 7:05
		// shows as 07 and 05.
		robot.interact(() -> picker.setValue(LocalDateTime.of(2031, 1, 2, 7, 5)));
		assertEquals("07", picker.mTxtHour.getText());
		assertEquals("05", picker.mTxtMinute.getText());
		assertEquals(LocalDate.of(2031, 1, 2), picker.mDate.getValue());

		// A constant false validator makes even a complete value invalid.
		robot.interact(() -> picker.setAdditionalValidator(Bindings.createBooleanBinding(() -> false)));
		assertFalse(picker.isValid());
		assertSame(picker.getInvalidEffect(), picker.getEffect());
	}

	@Test
	void dateTimePickerFieldsTakeTheDisabledOpacityWhileDisabled(FxRobot robot) throws Exception {
		DateTimePicker picker = show(robot, () -> new DateTimePicker());
		robot.interact(() -> {
			picker.setDisable(true);
			picker.applyCss();
		});
		assertEquals(0.5, picker.mTxtHour.getOpacity(), 0.01);
		robot.interact(() -> {
			picker.setDisabledOpacity(0.3f);
			picker.setDisable(false);
			picker.applyCss();
		});
		assertEquals(1.0, picker.mTxtMinute.getOpacity(), 0.01);
	}

	@Test
	void refusedHourOrMinuteKeyLeavesTextAndValue(FxRobot robot) throws Exception {
		// Over 09, the keys 2 and 5 may end on hour 2 or leave 9, and the check accepts either. It
		// rules out 0 and requires the hour text to equal the value's hour in two digits.
		DateTimePicker picker = show(robot, () -> new DateTimePicker());
		robot.interact(() -> picker.setValue(LocalDateTime.of(2026, 12, 24, 9, 30)));
		retype(robot, picker.mTxtHour, "25");
		LocalDateTime value = picker.getValue();
		assertNotEquals(LocalDateTime.of(2026, 12, 24, 0, 30), value);
		assertTrue(value.getHour() == 2 || value.getHour() == 9, value.toString());
		assertEquals(String.format("%02d", value.getHour()), picker.mTxtHour.getText());
		assertTrue(picker.isValid());

		// The x is refused, and the lone 7 is shown padded as 07.
		retype(robot, picker.mTxtMinute, "7x");
		assertEquals("07", picker.mTxtMinute.getText());
		assertEquals(7, picker.getValue().getMinute());
	}

	@Test
	void controlsThatStartInvalidShowTheInvalidEffect(FxRobot robot) throws Exception {
		// Each control shows its invalid effect right after construction, before any input; the
		// duration input is only checked for having some effect.
		ValidatedPasswordField password = show(robot, () -> new ValidatedPasswordField(".*", 4, -1, false));
		ValidatedComboBox<String> combo = show(robot, () -> new ValidatedComboBox<>(-1, false));
		DateTimePicker picker = show(robot, () -> new DateTimePicker(false));
		DurationInput duration = show(robot, () -> new DurationInput(false));
		assertSame(password.getInvalidEffect(), password.getEffect());
		assertSame(combo.getInvalidEffect(), combo.getEffect());
		assertSame(picker.getInvalidEffect(), picker.getEffect());
		assertNotNull(duration.getEffect());

		// ab is still below the min of 4, so the effect stays.
		robot.clickOn(password).write("ab");
		assertFalse(password.isValid());
		assertSame(password.getInvalidEffect(), password.getEffect());
	}

	@Test
	void dateTimePickerRefusesPastTimeWhenNotAllowed(FxRobot robot) throws Exception {
		// With past time not allowed, two hours ago is invalid and a day ahead is valid. Null is
		// invalid because the picker was built with nullable off.
		DateTimePicker picker = show(robot, () -> new DateTimePicker(false));
		robot.interact(() -> {
			picker.setAllowPastTime(false);
			picker.setValue(LocalDateTime.now().minusHours(2));
		});
		assertFalse(picker.isValid());
		robot.interact(() -> picker.setValue(LocalDateTime.now().plusDays(1)));
		assertTrue(picker.isValid());
		robot.interact(() -> picker.setValue(null));
		assertFalse(picker.isValid());
	}

	@Test
	void durationInputConvertsHoursAndMinutesWithinTheirLimits(FxRobot robot) throws Exception {
		// Hour 1 and minute 30 give 1 × 60 + 30 = 90 minutes; setMinutes(135) shows 02 and 15.
		DurationInput duration = show(robot, () -> new DurationInput(false));
		robot.clickOn(duration.mTxtHour).write("1");
		retype(robot, duration.mTxtMinute, "30");
		assertEquals(90, duration.getMinutes());
		assertTrue(duration.isValid());

		robot.interact(() -> duration.setMinutes(135));
		assertEquals("02", duration.mTxtHour.getText());
		assertEquals("15", duration.mTxtMinute.getText());

		// The third digit of 100 is refused, so the hour is 10. For the minute, the 0 that would
		// make 60 is refused, so it is 06, and the total is 10 × 60 + 6 = 606.
		retype(robot, duration.mTxtHour, "100");
		assertEquals("10", duration.mTxtHour.getText());
		retype(robot, duration.mTxtMinute, "60");
		assertEquals("06", duration.mTxtMinute.getText());
		assertEquals(606, duration.getMinutes());

		// The binding depends on minutesProperty, so it is re-evaluated on each change: 606 and
		// 600 fail the limit of 120, and 120 passes.
		robot.interact(() -> duration.setAdditionalValidator(Bindings.createBooleanBinding(
				() -> duration.getMinutes() != null && duration.getMinutes() <= 120, duration.minutesProperty())));
		assertFalse(duration.isValid());
		robot.interact(() -> duration.setMinutes(600));
		assertFalse(duration.isValid());
		robot.interact(() -> duration.setMinutes(120));
		assertTrue(duration.isValid());
		// An extra 0 typed into 00 is refused.
		robot.clickOn(duration.mTxtMinute).write("0");
		assertEquals("00", duration.mTxtMinute.getText());

		// Null minutes clear the hour text to null, and the input, built not nullable, turns
		// invalid and shows an effect.
		robot.interact(() -> duration.setMinutes(null));
		assertNull(duration.mTxtHour.getText());
		assertFalse(duration.isValid());
		assertNotNull(duration.getEffect());
	}

	@Test
	void progressIndicatorShowsItsText(FxRobot robot) throws Exception {
		// The text is read from the inner node with style class label.
		LabeledProgressIndicator progress = show(robot, LabeledProgressIndicator::new);
		robot.interact(() -> progress.setText("Connecting"));
		assertEquals("Connecting", robot.from(progress).lookup(".label").queryAs(Label.class).getText());
	}
}
