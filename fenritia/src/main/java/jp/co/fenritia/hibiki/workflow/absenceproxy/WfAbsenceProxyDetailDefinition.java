/*
 * Holds one row of the proxy detail table, which links a proxy header to one proxy account
 * together with its register and update stamps. getTableDefinition describes the table's columns
 * and key, and isValid checks a row before it is written. updFlg is not a column; the manager sets
 * it to one of the ACTION values so that each row is inserted or deleted on save.
 */
package jp.co.fenritia.hibiki.workflow.absenceproxy;

import java.io.Serializable;

import jp.co.fenritia.insuite.system.rdb.TableDefinition;

public class WfAbsenceProxyDetailDefinition implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final String ENTITY_TABLENAME = "TBL_WF_DEF_PROXY_DETAIL";

  /**
   * Actions that may be put in updFlg. The manager in this package uses only ACTION_INSERT and
   * ACTION_DEL.
   */
  public static final int ACTION_INSERT = 1;

  public static final int ACTION_DEL = 2;

  public static final int ACTION_UPDATE = 3;

  public static final int NO_ACTION = 0;

  /**
   * Name of the sequence kept with the detail-number constants.
   */
  public static final String SEQ_PROXY_DETAIL_NO = "wf_proxy_detail_no";

  /**
   * 明細ID.
   */
  private long detailId = 0;

  /**
   * 代理ID.
   */
  private long proxyId = 0;

  /**
   * 代理者ID.
   */
  private int pMid = 0;

  /**
   * 更新者ID.
   */
  private int updMid = 0;

  /**
   * 更新日時.
   */
  private String updDate = null;

  /**
   * 登録者ID.
   */
  private int regMid = 0;

  /**
   * 登録日時.
   */
  private String regDate = null;

  /**
   * Action for this row. It stays NO_ACTION (0) until a setter changes it and is never written to
   * the table.
   */
  private int updFlg = 0;

  /**
   * Seven non-null columns keyed by DETAIL_ID; the dates are 19-character strings, and updFlg has
   * no column.
   */
  public static TableDefinition getTableDefinition() {
    TableDefinition def = new TableDefinition(ENTITY_TABLENAME);

    def.addColumn("DETAIL_ID", "NUMBER(18)", false);
    def.addColumn("PROXY_ID", "NUMBER(18)", false);
    def.addColumn("PROXY_MID", "NUMBER(10)", false);
    def.addColumn("UPD_ACCOUNT", "NUMBER(10)", false);
    def.addColumn("UPD_DATE", "VARCHAR2(19)", false);
    def.addColumn("REG_ACCOUNT", "NUMBER(10)", false);
    def.addColumn("REG_DATE", "VARCHAR2(19)", false);

    def.setPrimaryKey("DETAIL_ID");

    return def;
  }

  /**
   * 明細IDのゲッター.
   *
   * @return 明細ID
   */
  public long getDetailId() {
    return detailId;
  }

  /**
   * 明細ID.のセッター.
   *
   * @param detailId 明細ID
   */
  public void setDetailId(long detailId) {
    this.detailId = detailId;
  }

  /**
   * 代理IDのゲッター.
   *
   * @return 代理ID
   */
  public long getProxyId() {
    return proxyId;
  }

  /**
   * 代理ID.のセッター.
   *
   * @param proxyId 代理ID
   */
  public void setProxyId(long proxyId) {
    this.proxyId = proxyId;
  }

  /**
   * 代理者IDのゲッター.
   *
   * @return 代理者ID
   */
  public int getPMid() {
    return pMid;
  }

  /**
   * 代理者ID.のセッター.
   *
   * @param mid 代理者ID
   */
  public void setPMid(int mid) {
    this.pMid = mid;
  }

  /**
   * 更新区分.のゲッター.
   *
   * @return 更新区分
   */
  public int getUpdateFlg() {
    return updFlg;
  }

  /**
   * 更新区分.のセッター.<br>
   * Save時に使う部分となり、テーブルは対象ではない。
   *
   * @param updFlg 更新区分
   */
  public void setUpdateFlg(int updFlg) {
    this.updFlg = updFlg;
  }

  /**
   * 更新者ID.のゲッター.
   *
   * @return 更新者ID
   */
  public int getUpdMid() {
    return updMid;
  }

  /**
   * 更新者ID.のセッター.
   *
   * @param updMid 更新者ID
   */
  public void setUpdMid(int updMid) {
    this.updMid = updMid;
  }

  /**
   * 更新日時.のゲッター.
   *
   * @return 更新日時
   */
  public String getUpdDate() {
    return updDate;
  }

  /**
   * 更新日時.のセッター.
   *
   * @param updDate 更新日時
   */
  public void setUpdDate(String updDate) {
    this.updDate = updDate;
  }

  /**
   * 登録者ID.のゲッター.
   *
   * @return 登録者ID
   */
  public int getRegMid() {
    return regMid;
  }

  /**
   * 登録者ID.のセッター.
   *
   * @param regMid 登録者ID
   */
  public void setRegMid(int regMid) {
    this.regMid = regMid;
  }

  /**
   * 登録日時.のゲッター.
   *
   * @return 登録日時
   */
  public String getRegDate() {
    return regDate;
  }

  /**
   * 登録日時.のセッター.
   *
   * @param regDate 登録日時
   */
  public void setRegDate(String regDate) {
    this.regDate = regDate;
  }

  /**
   * データの入力チェックを行います。
   *
   * @return 入力チェックOKの場合はtrue、NGの場合false。
   */
  public boolean isValid() {
    // Rows that are not inserts must carry real ids, each between 1 and the largest 18-digit
    // number, which matches the NUMBER(18) columns. A new row has no id yet, so this check is
    // skipped for it.
    if (getUpdateFlg() != ACTION_INSERT) {
      // 新規以外の場合、明細ID必須
      if (detailId < 1L || detailId > 999999999999999999L) {
        return false;
      }
      if (proxyId < 1L || proxyId > 999999999999999999L) {
        return false;
      }
    }

    // 代理人の登録は必須
    if (pMid < 1000000) {
      // Every row, including an insert, needs a proxy account id of at least 1000000.
      return false;
    }
    return true;
  }

}
