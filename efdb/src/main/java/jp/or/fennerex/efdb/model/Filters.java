/*
 * Holds the choices offered on the search form and the criteria a search is built from. A static
 * block fills two read-only lists from the search-scene bundle: the searchable fields, each a key
 * with a localized label and optional help text, and the comparison operators. Each instance
 * gathers one search: guideline edition, IPCC category, fuels, carbon pools, gases, parameter
 * types and text filters. The category and the fuel and pool setters together keep unsupported
 * lists empty.
 */
package jp.or.fennerex.efdb.model;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import jp.or.fennerex.efdb.managers.LocalizationManager;

public class Filters {
  
  /**
   * Filled once in the static block below and wrapped read-only. CriteriaBox uses these lists as
   * combo box items and finds the ID field here by its key.
   */
  public static ObservableList<Field> FIELDS;
  public static ObservableList<Operator> OPERATORS;
  
  /**
   * EMPTY and NOT_EMPTY are declared, but OPERATORS offers only CONTAINS and EQUALS.
   */
  public enum CompareOperator {EQUALS, CONTAINS, EMPTY, NOT_EMPTY};
  
  public static class Field {
    /**
     * The key travels in a Filter and the name is shown in the combo box. When info is not null,
     * it becomes the value box's tooltip and prompt.
     */
    String key;
    String name;
    String info;
    
    Field(String key, String name, String info) {
      this.key = key;
      this.name = name;
      this.info = info;
    }
    
    Field(String key, String name) {
      this(key, name, null);
    }
    
    @Override
    public String toString() {
      return name;
    }
  }
  
  public static class Operator {
    CompareOperator value;
    String name;
    
    Operator(CompareOperator value, String name) {
      this.value = value;
      this.name = name;
    }
    
    @Override
    public String toString() {
      return name;
    }
  }
  
  /**
   * One criterion row: the field key (null when none was picked), the operator and the raw text
   * typed.
   */
  public static class Filter {
    String field;
    CompareOperator operator;
    String value;
    
    Filter(String field, CompareOperator operator, String value) {
      this.field = field;
      this.operator = operator;
      this.value = value;
    }
  }
  
  static {
    // Resource bundle (language)
    ResourceBundle locMan = LocalizationManager.getInstance().getBundle(LocalizationManager.Bundles.SCENE_SEARCH);
    
    // List order is the order shown in the field combo box. The ID entry has a fixed label rather
    // than a bundle string.
    ObservableList<Field> fieldList = FXCollections.observableArrayList(
        new Field("any", locMan.getString("ef.any_field")),
        new Field("ef_id_view", "EF ID"),
        new Field("ef_desc", locMan.getString("ef.ef_desc"), locMan.getString("ef.ef_desc_info")),
        
        new Field("prop_tech", locMan.getString("ef.prop_tech"), locMan.getString("ef.prop_tech_info")),
        new Field("prop_param", locMan.getString("ef.prop_param"), locMan.getString("ef.prop_param_info")),
        new Field("prop_regional", locMan.getString("ef.prop_regional"), locMan.getString("ef.prop_regional_info")),
        new Field("prop_control", locMan.getString("ef.prop_control"), locMan.getString("ef.prop_control_info")),
        new Field("prop_other", locMan.getString("ef.prop_other")),
        
        new Field("ef_value", locMan.getString("ef.ef_value")),
        new Field("ef_equation", locMan.getString("ef.ef_equation")),
        new Field("ipcc_sheet", locMan.getString("ef.ipcc_sheet")),
        
        new Field("source_data", locMan.getString("ef.source_data"), locMan.getString("ef.source_data_info")),
        new Field("tref_fullref", locMan.getString("ef.tref_fullref")),
        new Field("tref_abstract", locMan.getString("ef.tref_abstract")),
        new Field("data_quality", locMan.getString("ef.data_quality")),
        new Field("dq_ref", locMan.getString("ef.dq_ref")),
        new Field("dq_other_info", locMan.getString("ef.dq_other_info")),
        
        new Field("comments_provider", locMan.getString("ef.comments_provider")),
        new Field("comments_others", locMan.getString("ef.comments_others")),
        new Field("submit_name", locMan.getString("ef.submit_name"))
        );
    
    FIELDS = FXCollections.unmodifiableObservableList(fieldList);
    
    // CONTAINS must stay first and EQUALS second, because CriteriaBox selects these by index 0 and
    // 1.
    ObservableList<Operator> opList = FXCollections.observableArrayList(
        new Operator(CompareOperator.CONTAINS, locMan.getString("operator.contains")),
        new Operator(CompareOperator.EQUALS, locMan.getString("operator.equals"))
        );
    OPERATORS = FXCollections.unmodifiableObservableList(opList);    
  }

  private String mGuidelines;
  private IpccCategory mIpccCategory;
  
  private final List<Fuel> mFuels = new ArrayList<>();
  private final List<CPool> mCpools = new ArrayList<>();
  private final List<Gas> mGases = new ArrayList<>();
  private final List<ParameterType> mParameterTypes = new ArrayList<>(); 
  private final List<Filter> mFilters = new ArrayList<>();

  public String getGuidelines() { return mGuidelines; }
  
  /**
   * Compared as exact strings, so any other value, null included, makes both checks false.
   */
  public boolean is1996() { return "1996".equals(mGuidelines); }

  public boolean is2006() { return "2006".equals(mGuidelines); }

  public void setGuidelines(String guidelines) {
    mGuidelines = guidelines;
  } 
  
  public IpccCategory getIpccCategory() { return mIpccCategory; }
  
  /**
   * Expects a non-null category, since hasFuels is called on it at once. Only the fuels are
   * cleared when the new category has none; carbon pools chosen earlier are kept.
   */
  public void setIpccCategory(IpccCategory category) {
    mIpccCategory = category;

    if (!mIpccCategory.hasFuels()) {
      mFuels.clear();
    }
  }
  
  public List<Fuel> getFuels() { return mFuels; }
  
  /**
   * The elements are copied into the held list. With no category set yet, every fuel is accepted,
   * so setting the category first lets it filter.
   */
  public void setFuels(List<Fuel> list) { 
    mFuels.clear();
    
    if (mIpccCategory == null || mIpccCategory.hasFuels()) {
      mFuels.addAll(list); 
    }
  }    
  
  public List<CPool> getCpools() { return mCpools; }
  
  public void setCpools(List<CPool> list) { 
    mCpools.clear();
    
    if (mIpccCategory == null || mIpccCategory.hasCpools()) {
      mCpools.addAll(list);
    }
  }
  
  public List<Gas> getGases() { return mGases; }
  
  public void setGases(List<Gas> list) { 
    mGases.clear();
    mGases.addAll(list); 
  } 
  
  public List<ParameterType> getParameterTypes() { return mParameterTypes; }
  
  public void setParameterTypes(List<ParameterType> list) { 
    mParameterTypes.clear();
    mParameterTypes.addAll(list); 
  }
  
  public List<Filter> getFilters() { return mFilters; }
  
  public void setFilters(List<Filter> list) { 
    mFilters.clear();
    mFilters.addAll(list); 
  }
}
