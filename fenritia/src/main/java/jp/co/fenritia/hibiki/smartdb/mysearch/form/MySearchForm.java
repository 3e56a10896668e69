/*
 * Form bean for the my-search action, carrying the search type, binder id, criteria id, view id, a
 * string map of criteria details and an array of criteria data ids between the request and the
 * action.
 */
package jp.co.fenritia.hibiki.smartdb.mysearch.form;

import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.insuite.brd.form._BRDActionForm;

/**
 * マイサーチアクションで使用する FormBean
 * 
 */
public class MySearchForm extends _BRDActionForm {

  private static final long serialVersionUID = 1L;

  /**
   * マイサーチタイプ
   */
  private String mySearchType = null;

  /**
   * 対象のバインダー
   */
  private long binderId = 0;

  /**
   * マイサーチ条件ID
   */
  private long criteriaId = -1;

  /**
   * 表示ID
   */
  private int viewId = 0;
  
  /**
   * マイサーチ条件の詳細
   */
  private Map<String, String> criteriaDetails = new HashMap<String, String>();

  /**
   * 全条件データIDの配列
   */
  private String[] allCriteriaDataIdArray = null;

  public void setMySearchType(String mySearchType) {
    this.mySearchType = mySearchType;
  }

  public String getMySearchType() {
    return mySearchType;
  }

  public void setBinderId(long binderId) {
    this.binderId = binderId;
  }

  public long getBinderId() {
    return binderId;
  }

  public void setCriteriaId(long criteriaId) {
    this.criteriaId = criteriaId;
  }

  /**
   * Returns -1 until a value is set, while binderId and viewId start at 0.
   */
  public long getCriteriaId() {
    return criteriaId;
  }

  /**
   * Adds one entry to criteriaDetails; a repeated key replaces the earlier value.
   */
  public void setCriteriaDetail(String key, String value) {
    this.criteriaDetails.put(key, value);
  }

  /**
   * Returns the form's own map, so changes made by the caller change the form.
   */
  public Map<String, String> getCriteriaDetails() {
    return criteriaDetails;
  }

  public void setAllCriteriaDataIdArray(String[] allCriteriaDataIdArray) {
    this.allCriteriaDataIdArray = allCriteriaDataIdArray;
  }

  public String[] getAllCriteriaDataIdArray() {
    return allCriteriaDataIdArray;
  }

  public int getViewId() {
    return viewId;
  }
  
  public void setViewId(int viewId) {
    this.viewId = viewId;
  }
}
