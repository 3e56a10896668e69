/*
 * Base implementation of MySearchSettings that keeps every property in a plain field: type,
 * binder, owner, JSON parameters, edit flag, and update and registration stamps. References start
 * as null and numbers as 0 until set.
 */
package jp.co.fenritia.hibiki.smartdb.mysearch.impl;

import java.util.Date;

import jp.co.fenritia.hibiki.smartdb.mysearch.MySearchSettings;
import jp.co.fenritia.hibiki.smartdb.mysearch.MySearchSettingsDAO;

import net.sf.json.JSONObject;

/**
 * マイサーチ設定の抽象クラス
 * 
 */
public abstract class AbstractMySearchSettings implements MySearchSettings {

  private MySearchSettingsType type = null;

  private long binderId = 0;

  private int ownerId = 0;

  private JSONObject settingParams = null;

  private boolean editFlag = false;

  private Date updDate = null;

  private int updAccountId = 0;

  private Date regDate = null;

  private int regAccountId = 0;

  @Override
  public MySearchSettingsDAO getDAO() {
    // Builds a new MySearchSettingsDAOImpl on every call; no DAO is kept on the object.
    return new MySearchSettingsDAOImpl();
  }

  @Override
  public MySearchSettingsType getType() {
    return type;
  }

  @Override
  public void setType(MySearchSettingsType type) {
    this.type = type;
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

  /**
   * Returns null until setSettingParams has been called.
   */
  @Override
  public JSONObject getSettingParams(){
    return settingParams;
  }

  @Override
  public void setSettingParams(JSONObject settingParams) {
    // Keeps the caller's JSONObject itself, so later changes to it show through this object.
    this.settingParams = settingParams;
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

}
