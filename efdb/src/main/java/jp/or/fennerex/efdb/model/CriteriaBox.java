/*
 * Builds one row of the search form, left to right: an AND label, a field chooser, an operator
 * chooser, a value box, an enable check box and a remove button. Each edit to the field, operator,
 * value or enabled state is reported through onCriteriaBoxChanged, and the remove button through
 * onCriteriaBoxRemove, so the owner can recheck validity and rebuild the query. Unticking the
 * check box hides the label and disables the three inputs. getFilter packs the current selections
 * into a Filters.Filter.
 */
package jp.or.fennerex.efdb.model;

import java.util.ResourceBundle;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.Duration;

import jp.or.fennerex.efdb.managers.LocalizationManager;
import jp.or.fennerex.efdb.managers.SettingsManager;

import org.controlsfx.control.PopOver;

import sk.lanbelor.controls.ValidatedComboBox;
import sk.lanbelor.controls.ValidatedTextField;

public class CriteriaBox extends HBox {
  
  public interface CriteriaBoxActionListener {
    void onCriteriaBoxRemove(CriteriaBox source);
    void onCriteriaBoxChanged();
  }  

  private Label mLblConditionOp;
  
  private ValidatedComboBox<Filters.Field> mCbxField;
  private ValidatedComboBox<Filters.Operator> mCbxOperator;
  private ValidatedTextField mTxtValue;
  private Button mBtnRemove;
  private CriteriaBoxActionListener mListener;
  private CheckBox mChkEnabled;

  
  public CriteriaBox(CriteriaBoxActionListener listener) {
    mListener = listener;
    ResourceBundle locMan = LocalizationManager.getInstance().getBundle(LocalizationManager.Bundles.SCENE_SEARCH);

    // Criteria Enabled 
    mChkEnabled = new CheckBox();
    mChkEnabled.setSelected(true);
    mChkEnabled.selectedProperty().addListener((observable, oldValue, newValue) -> {
      // The XOR is true only when the flag really flipped, so the owner hears only of genuine
      // toggles.
      if (oldValue ^ newValue) {
        listener.onCriteriaBoxChanged();
      }
    });
    HBox.setHgrow(mChkEnabled, Priority.NEVER);

    // [AND] Label
    mLblConditionOp = new Label(locMan.getString("operator.and"));
    mLblConditionOp.setAlignment(Pos.CENTER_RIGHT);
    mLblConditionOp.setStyle("-fx-font-weight: bold;");
    mLblConditionOp.visibleProperty().bind(mChkEnabled.selectedProperty());
    HBox.setHgrow(mLblConditionOp, Priority.ALWAYS);
    
    // Field Combo Box
    mCbxField = new ValidatedComboBox<>();
    mCbxField.setItems(Filters.FIELDS);
    mCbxField.setNullable(false);
    // Reads mTxtValue, which is assigned further down in this constructor, so this listener must
    // not fire before that point.
    mCbxField.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
      ValidatedTextField.FieldType oldFieldType = mTxtValue.getFieldType();
      mTxtValue.setTooltip(null);
      mTxtValue.setPromptText(null);
      
      if (newValue != null) {
        if ("ef_id_view".equals(newValue.key)) {
          // The ID field takes only unsigned integers. Index 1 of Filters.OPERATORS is EQUALS
          // (CONTAINS is 0), and the binding further down then keeps the operator box disabled on
          // that choice.
          mTxtValue.setFieldType(ValidatedTextField.FieldType.UINT);
          
          // Automatic set operator = EQUAL
          mCbxOperator.getSelectionModel().select(1);
        } else { 
          mTxtValue.setFieldType(ValidatedTextField.FieldType.DEFAULT);
        }
        
        // Fields with help text show it as a tooltip and also as the prompt, with line breaks
        // turned into spaces. Fields without it keep both cleared from above.
        if (newValue.info != null) {
          Tooltip toolTip = new Tooltip(newValue.info);
          toolTip.setShowDelay(Duration.millis(500));
          toolTip.setShowDuration(Duration.seconds(10));
          mTxtValue.setTooltip(toolTip);
          mTxtValue.setPromptText(newValue.info.replace("\n", " "));          
        }  
      } 
      
      // Clear text if FieldType changed
      if (oldFieldType != mTxtValue.getFieldType()) {
        // Switching between UINT and DEFAULT drops the old text, since words typed for a
        // description would not fit the ID field. Moving between two DEFAULT fields keeps the
        // text.
        mTxtValue.setText(null);
      }
      
      listener.onCriteriaBoxChanged();
    });
    mCbxField.disableProperty().bind(mChkEnabled.selectedProperty().not());
    HBox.setHgrow(mCbxField, Priority.NEVER);
    
    // Operator Combo Box
    mCbxOperator = new ValidatedComboBox<>();
    mCbxOperator.setItems(Filters.OPERATORS);
    // Starting at index 0 (CONTAINS) keeps a selection present, which getOperator depends on.
    mCbxOperator.getSelectionModel().select(0);
    mCbxOperator.setNullable(false);
    mCbxOperator.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
      listener.onCriteriaBoxChanged();
    });
    
    // Disabled when the ID field is chosen or the row is switched off. The ID entry is looked up
    // in Filters.FIELDS by its key, so get(0) needs an "ef_id_view" entry to exist there.
    mCbxOperator.disableProperty().bind(mCbxField.getSelectionModel().selectedItemProperty()
        .isEqualTo(Filters.FIELDS.filtered((f) -> f.key.equals("ef_id_view")).get(0)).or(mChkEnabled.selectedProperty().not()));
    HBox.setHgrow(mCbxOperator, Priority.NEVER);
    
    // Value Text Box
    mTxtValue = new ValidatedTextField();
    mTxtValue.setNullable(false);
    // Together with setNullable(false), an empty value counts as invalid, and that feeds
    // isValidProperty.
    mTxtValue.setMinLength(1);
    mTxtValue.textProperty().addListener((observable, oldValue, newValue) -> {
      listener.onCriteriaBoxChanged();
    });
    mTxtValue.disableProperty().bind(mChkEnabled.selectedProperty().not());
    HBox.setHgrow(mTxtValue, Priority.ALWAYS);
    
    // Remove Button
    mBtnRemove = new Button();
    Image img = new Image(this.getClass().getResourceAsStream("/images/clear_red.png"));
    ImageView iv = new ImageView(img);
    iv.setSmooth(true);
    iv.setFitHeight(18);
    iv.setFitWidth(18);
    mBtnRemove.setGraphic(iv);
    mBtnRemove.setOnAction(event -> onRemove(event));
    HBox.setHgrow(mBtnRemove, Priority.NEVER);
    
    setSpacing(6);
    setAlignment(Pos.CENTER_LEFT);
    getChildren().addAll(mLblConditionOp, mCbxField, mCbxOperator, mTxtValue, mChkEnabled, mBtnRemove);
  }
  
  /**
   * Releases any width bindings on the AND label, which outside code can reach through
   * getConditionOpLabel, before handing the row to the listener to be taken out.
   */
  private void onRemove(ActionEvent e) {
    // UNBIND
    mLblConditionOp.minWidthProperty().unbind();
    mLblConditionOp.maxWidthProperty().unbind();
    
    mListener.onCriteriaBoxRemove(this);
  }
  
  /**
   * Attaches guide popovers to the field, operator and value controls. The third argument of each
   * is the settings key that keeps the guide's confirmation.
   */
  public void enablePopOverGuide() {
    // Popup guide
    ResourceBundle locMan = LocalizationManager.getInstance().getBundle(LocalizationManager.Bundles.SCENE_SEARCH);
    PopOverGuide.create(mCbxField, 
        locMan.getString("criteria.field.popup.guide"),
        SettingsManager.Keys.CRITERIA_FIELD_POPUP_CONFIRMED, PopOver.ArrowLocation.BOTTOM_CENTER);
    PopOverGuide.create(mCbxOperator, 
        locMan.getString("criteria.operator.popup.guide"), 
        SettingsManager.Keys.CRITERIA_OPERATOR_POPUP_CONFIRMED, PopOver.ArrowLocation.BOTTOM_CENTER);
    PopOverGuide.create(mTxtValue, 
        locMan.getString("criteria.value.popup.guide"), 
        SettingsManager.Keys.CRITERIA_VALUE_POPUP_CONFIRMED, PopOver.ArrowLocation.BOTTOM_CENTER);
  }
  
  public Label getConditionOpLabel() { return mLblConditionOp; }
  
  public ReadOnlyBooleanProperty isEnabledProperty() { return mChkEnabled.selectedProperty(); }
  
  public boolean isEnabled() { return isEnabledProperty().get(); }
  
  /**
   * A new binding is built on each call. It is true only when the field, the value and the
   * operator all pass their own checks.
   */
  public BooleanBinding isValidProperty() {
    return mCbxField.validProperty().and(mTxtValue.validProperty())
        .and(mCbxOperator.validProperty());        
  }
  
  public boolean isValid() { return isValidProperty().get(); }
  
  /**
   * Null when no field is selected.
   */
  public String getFieldKey() {
    Filters.Field f = mCbxField.getSelectionModel().getSelectedItem();
    return f == null ? null : f.key;
  }
  
  public Filters.CompareOperator getOperator() { return mCbxOperator.getSelectionModel().getSelectedItem().value; }  
  
  public String getValue() { return mTxtValue.getText(); } 

  /**
   * Takes the current selections as they are, without checking isValid or isEnabled first, so
   * callers decide which rows count.
   */
  public Filters.Filter getFilter() {
    return new Filters.Filter(getFieldKey(), getOperator(), getValue());
  }
}
