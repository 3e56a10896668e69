/*
 * Keeps the state of one saved search criteria behind the MySearchCriteria interface: its type,
 * id, binder and owner ids, name, description, sort order, availability, search parameters as
 * JSON, three action flags, and registration and update stamps. Each setter stores its value as
 * given and each getter returns it unchanged, with no checks or copies. Persistence goes through
 * the DAO that getDAO hands out, and ordering goes through compareTo on the sort order alone.
 */
package jp.co.fenritia.hibiki.smartdb.mysearch.impl;

import java.util.Date;

import jp.co.fenritia.hibiki.smartdb.mysearch.MySearchCriteria;
import jp.co.fenritia.hibiki.smartdb.mysearch.MySearchCriteriaDAO;

import net.sf.json.JSONObject;

/**
 * マイ検索条件の抽象クラス。Criteria sort by their sort order.
 */
public abstract class AbstractMySearchCriteria implements MySearchCriteria {

  /**
   * Null until setType is called; nothing in this class fills it in.
   */
  private MySearchCriteriaType type = null;

  /**
   * Fields start at 0, null or false, so a new criteria reads as unset until its setters run.
   */
  private long id = 0;

  private long binderId = 0;

  private int ownerId = 0;

  private String name = null;

  private String desc = null;

  private int sortOrder = 0;

  private boolean available = false;

  /**
   * Held by reference: getSearchParams returns this same JSONObject, so a caller that changes it
   * also changes this criteria.
   */
  private JSONObject searchParams = null;

  private boolean editFlag = false;

  private boolean sortFlag = false;

  private boolean deleteFlag = false;

  /**
   * Each stamp pairs a Date with an account id, and the setters keep them apart, so setting one
   * never touches the other.
   */
  private Date updDate = null;

  private int updAccountId = 0;

  private Date regDate = null;

  private int regAccountId = 0;

  /**
   * Every call builds a new MySearchCriteriaDAOImpl.
   */
  @Override
  public MySearchCriteriaDAO getDAO() {
    return new MySearchCriteriaDAOImpl();
  }

  @Override
  public MySearchCriteriaType getType() {
    return type;
  }

  @Override
  public void setType(MySearchCriteriaType type) {
    this.type = type;
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public void setId(long id) {
    this.id = id;
  }

  @Override
  public long getBinderId() {
    return binderId;
  }

  @Override
  public void setBinderId(long binderId) {
    this.binderId = binderId;
  }

  @Override
  public int getOwnerId() {
    return ownerId;
  }

  @Override
  public void setOwnerId(int ownerId) {
    this.ownerId = ownerId;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getDesc() {
    return desc;
  }

  @Override
  public void setDesc(String desc) {
    this.desc = desc;
  }

  @Override
  public int getSortOrder() {
    return sortOrder;
  }

  @Override
  public void setSortOrder(int sortOrder) {
    this.sortOrder = sortOrder;
  }

  @Override
  public boolean isAvailable() {
    return available;
  }

  @Override
  public void setAvailable(boolean available) {
    this.available = available;
  }

  @Override
  public JSONObject getSearchParams() {
    return searchParams;
  }

  @Override
  public void setSearchParams(JSONObject searchParams) {
    this.searchParams = searchParams;
  }

  @Override
  public boolean isEditFlag() {
    return editFlag;
  }

  @Override
  public void setEditFlag(boolean editFlag) {
    this.editFlag = editFlag;
  }

  @Override
  public boolean isSortFlag() {
    return sortFlag;
  }

  @Override
  public void setSortFlag(boolean sortFlag) {
    this.sortFlag = sortFlag;
  }

  @Override
  public boolean isDeleteFlag() {
    return deleteFlag;
  }

  @Override
  public void setDeleteFlag(boolean deleteFlag) {
    this.deleteFlag = deleteFlag;
  }

  @Override
  public Date getUpdDate() {
    return updDate;
  }

  @Override
  public void setUpdDate(Date updDate) {
    this.updDate = updDate;
  }

  @Override
  public int getUpdAccountId() {
    return updAccountId;
  }

  @Override
  public void setUpdAccountId(int updAccountId) {
    this.updAccountId = updAccountId;
  }

  @Override
  public Date getRegDate() {
    return regDate;
  }

  @Override
  public void setRegDate(Date regDate) {
    this.regDate = regDate;
  }

  @Override
  public int getRegAccountId() {
    return regAccountId;
  }

  @Override
  public void setRegAccountId(int regAccountId) {
    this.regAccountId = regAccountId;
  }

  @Override
  public int compareTo(MySearchCriteria other) {
    // Integer.compare returns -1, 0 or 1 without subtracting, so sort orders near the int limits
    // cannot overflow; for example, sortOrder 3 against 7 gives -1. Two criteria with the same
    // sort order compare as 0 even when their ids differ, so a sorted set keeps only one of them.
    return Integer.compare(sortOrder, other.getSortOrder());
  }
}
