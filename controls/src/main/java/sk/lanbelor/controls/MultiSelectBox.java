/*
 * A JavaFX control that lets the user tick several values in a popup checkbox list and shows the
 * ticked ones as comma-separated text. Three lists share the state. mItems holds the offered
 * values, mListItems wraps each value in an Item with its own checkbox property, and
 * mSelectedItems holds the ticked values. Ticking a cell flips an Item's property, whose listener
 * edits mSelectedItems; that edit rebuilds the text and brings the Item checkboxes back in line.
 * Replacing the offered values rebuilds the Items and clears the selection. The box is invalid,
 * and gets a red shadow, when nothing is selected, it is not nullable and it is not disabled.
 */
package sk.lanbelor.controls;

import java.io.IOException;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Popup;

public class MultiSelectBox<T> extends HBox {
	@FXML
	private TextField mText;
	
	@FXML
	private Button mBtnExpand;
	
	private final ListProperty<T> mItems;
	private final ListProperty<T> mSelectedItems;
	private final ListProperty<Item> mListItems;
	
	private final ListView<Item> mListView;
	
	private final DoubleProperty mExpandedHeight = new SimpleDoubleProperty(200);
	private final BooleanProperty mValid = new SimpleBooleanProperty(true);
	
	private final BooleanProperty mNullable;
	private final NullCheckBinding mNullCheckBinding;
	private final BooleanProperty mReversed;
	
	private Popup mPopup;
	private Effect mInvalidEffect = new DropShadow(BlurType.GAUSSIAN, Color.RED, 6, 0, 0, 0);
	
	/**
	 * Rebuilds every Item from scratch whenever the offered values change, so all earlier checkbox
	 * states are dropped along with the old selection.
	 */
	private InvalidationListener mItemsInvalidatedListener = new InvalidationListener() {
		@Override
		public void invalidated(Observable observable) {
			mSelectedItems.clear();
			mListItems.clear();
			mItems.forEach(value -> mListItems.add(new Item(value)));
		}
	};
	
	/**
	 * Runs after each selection change and is the only place the text is written. The items
	 * listener is detached for the duration because appending an unknown selected value to mItems
	 * would otherwise fire it and wipe the selection being processed.
	 */
	private InvalidationListener mSelectedItemsInvalidatedListener = new InvalidationListener() {
		@Override
		public void invalidated(Observable observable) {
			mItems.removeListener(mItemsInvalidatedListener);
			
			mText.setText("");
			
			mSelectedItems.forEach(item -> {
				if (!mItems.contains(item)) {
					// A selected value that is not offered is appended, together with an already
					// ticked Item. For example, setting the selection to [X] when X is not offered
					// adds X to mItems and to the list.
					mItems.add(item);
					mListItems.add(new Item(item, true));
				}
				else {
					// Known values are ticked through setSelectedBlocked so that the Item listener
					// does not add the value to mSelectedItems a second time.
					Item i = findListItemByValue(item);
					if (i != null && !i.isSelected())
						i.setSelectedBlocked(true);
				}
				
				// Appends in selection order. For example, selecting A and then B gives "A, B";
				// values implementing ShortName contribute their short form.
				String text = mText.getText();
				if (!text.isEmpty())
					text += ", ";
				mText.setText(text + (item instanceof ShortName ? ((ShortName)item).toShortString() : item.toString()));
			});
			
			// Unticks Items whose value has left mSelectedItems; the Item listener then calls
			// remove, which finds nothing and changes nothing.
			mListItems.forEach(item -> {
				if (item.isSelected() && !mSelectedItems.contains(item.value))
					item.setSelected(false);
			});
			
			mItems.addListener(mItemsInvalidatedListener);
		}
	};
	
	public MultiSelectBox() {
		this(true);
	}
	
	/**
	 * The FXML is loaded with this control as root and controller before any property is built, so
	 * mText is injected before the listener below uses it. A load failure is rethrown unchecked.
	 */
	public MultiSelectBox(boolean nullable) {
		FXMLLoader loader = new FXMLLoader(getClass().getResource("MultiSelectBox.fxml"));
		loader.setRoot(this);
		loader.setController(this);
		
		try {
			loader.load();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		mItems = new SimpleListProperty<T>(FXCollections.observableArrayList());
		mItems.addListener(mItemsInvalidatedListener);
		
		mSelectedItems = new SimpleListProperty<T>(FXCollections.observableArrayList());
		mSelectedItems.addListener(mSelectedItemsInvalidatedListener);
		mListItems = new SimpleListProperty<Item>(FXCollections.observableArrayList());
		
		mListView = new ListView<>();
		mListView.setCellFactory(listView -> {
			CheckBoxListCell<Item> cell = new CheckBoxListCell<>();
			
			// Binds each cell's checkbox to its Item's property, so clicking the box runs the Item
			// listener; a double click on the cell toggles the same property.
			cell.setSelectedStateCallback(item -> item.selectedProperty);
			cell.setOnMouseClicked(event -> {
				if (event.getClickCount() == 2 && cell.getItem() != null)
					cell.getItem().setSelected(!cell.getItem().isSelected());
			});
			
			return cell;
		});
		// Keeps the popup list no wider than this control and no taller than mExpandedHeight,
		// which defaults to 200.
		mListView.maxWidthProperty().bind(widthProperty());
		mListView.maxHeightProperty().bind(mExpandedHeight);
		mListView.setFocusTraversable(false);
		mListView.itemsProperty().bind(mListItems);
		
		mText.setOnMouseClicked(event -> {
			if (mPopup != null && mPopup.isShowing())
				mPopup.hide();
		});
		
		mNullable = new SimpleBooleanProperty(nullable);
		mNullCheckBinding = new NullCheckBinding();
		// Valid when disabled or when the null check passes.
		mValid.bind(disabledProperty().or(mNullCheckBinding));
		
		effectProperty().bind(Bindings.when(mValid).then(new SimpleObjectProperty<Effect>(null)).otherwise(mInvalidEffect));
		
		mReversed = new SimpleBooleanProperty(false);
		// moves the last child to the front on every change
		mReversed.addListener((observable, oldValue, newValue) -> {
			Node node = getChildren().remove(getChildren().size() - 1);
			getChildren().add(0, node);
		});
	}
	
	/**
	 * Linear search by equals; the first match wins if values repeat, and null means no match.
	 */
	private Item findListItemByValue(T value) {
		for (Item item : mListItems) {
			if (item.value != null && item.value.equals(value))
				return item;
		}
		
		return null;
	}
	
	/**
	 * Wraps one offered value with a checkbox state; the listener on that state writes user ticks
	 * back into mSelectedItems.
	 */
	private class Item {
		T value;
		BooleanProperty selectedProperty;
		
		boolean isSelected() { return selectedProperty.get(); }
		void setSelected(boolean selected) { selectedProperty.set(selected); }
		
		// changes the state without updating mSelectedItems
		private void setSelectedBlocked(boolean selected) {
			selectedProperty.removeListener(changeListener);
			setSelected(selected);
			selectedProperty.addListener(changeListener);
		}
		
		Item(T val) { this(val, false); }
		/**
		 * The listener is attached only after the initial state is set, so creating a ticked Item
		 * does not add its value to mSelectedItems.
		 */
		Item(T val, boolean selected) {
			selectedProperty = new SimpleBooleanProperty(false);
			value = val;
			setSelected(selected);
			selectedProperty.addListener(changeListener);
		}
		
		ChangeListener<Boolean> changeListener = new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldVal, Boolean newVal) {
				// Acts only on a real flip.
				if (oldVal ^ newVal) {
					if (newVal)
						mSelectedItems.add(value);
					else
						mSelectedItems.remove(value);
				}
			}
		};
		
		@Override
		public String toString() {
			return value.toString();
		}
	}
	
	public ListProperty<T> itemsProperty() {
		return mItems;
	}
	
	public ObservableList<T> getItems() {
		return mItems.get();
	}
	
	/**
	 * Copies the given values into the existing list; clear and addAll each fire the items
	 * listener, so the selection is always cleared.
	 */
	public void setItems(ObservableList<T> items) {
		mItems.clear();
		mItems.addAll(items);
	}
	
	/**
	 * Empties the offered values, and through the items listener the selection as well.
	 */
	public void clear() {
		mItems.clear();
	}
	
	public ListProperty<T> selectedItemsProperty() {
		return mSelectedItems;
	}
	
	public ObservableList<T> getSelectedItems() {
		return mSelectedItems.get();
	}
	
	public boolean isSelected(T value) {
		Item item = findListItemByValue(value);
		// Values that are not offered report false.
		return item == null ? false : item.isSelected();
	}
	
	/**
	 * Values that are not offered are ignored. A change goes through the Item listener, so
	 * mSelectedItems and the text follow.
	 */
	public void setSelected(T value, boolean selected) {
		Item item = findListItemByValue(value);
		if (item != null)
			item.setSelected(selected);
	}
	
	public DoubleProperty expandedHeightProperty() { return mExpandedHeight; }
	public double getExpandedHeight() { return mExpandedHeight.get(); }
	public void setExpandedHeight(double height) { mExpandedHeight.set(height); }
	
	public ReadOnlyBooleanProperty validProperty() { return mValid; }
	public ReadOnlyBooleanProperty nullableProperty() { return mNullable; }
	
	public boolean isValid() { return mValid.get(); }
	public boolean getNullable() { return mNullable.get(); }
	public void setNullable(boolean nullable) { mNullable.set(nullable); }
	
	public ReadOnlyBooleanProperty reversedProperty() { return mReversed; }
	public boolean getReversed() { return mReversed.get(); }
	public void setReversed(boolean reverse) { mReversed.set(reverse); }
	
	public void setTooltip(Tooltip v) {
		mText.setTooltip(v);
	}
	
	@FXML
	private void onBtnExpandClick(ActionEvent event) {
		// The popup is built on the first click and reused afterwards.
		if (mPopup == null) {
			mPopup = new Popup();
			mPopup.setAutoHide(true);
			mPopup.setHideOnEscape(true);
			mPopup.setAutoFix(true);
			mPopup.getContent().add(mListView);
		}
		
		if (mPopup.isShowing()) {
			mPopup.hide();
		}
		else {
			// The popup opens below the control in screen coordinates. The bounds include the red
			// shadow of radius 6 while the control is invalid, and the offset takes those 6 px
			// back. For example, minX 100 and maxY 50 while invalid give (106, 44).
			final Bounds bounds = this.localToScreen(this.getBoundsInLocal());
			
			double x = bounds.getMinX() + (isValid() ? 0 : 6);
			double y = bounds.getMaxY() - (isValid() ? 0 : 6);
			
			mPopup.show(this, x, y);
		}
	}
	
	@Override
	public void finalize() throws Throwable {
		mItems.removeListener(mItemsInvalidatedListener);
		mSelectedItems.removeListener(mSelectedItemsInvalidatedListener);
		
		super.finalize();
	}
	
	/**
	 * Recomputed whenever the selection list or the nullable flag changes; it is false only when
	 * the selection is null or empty and the box is not nullable.
	 */
	private class NullCheckBinding extends BooleanBinding {
		private NullCheckBinding() {
			super.bind(selectedItemsProperty(), mNullable);
		}
	
		@Override
		protected boolean computeValue() {
			if ((getSelectedItems() == null || getSelectedItems().size() <= 0) && !getNullable())
				return false;
			return true;
		}
	}
	
	/**
	 * Values implementing this show toShortString in the text instead of toString.
	 */
	public interface ShortName {
		String toShortString();
	}
}
