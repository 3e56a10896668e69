package jp.co.fenritia.hibiki.workflow.absenceproxy;

import java.io.Serializable;

import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.utils.StringUtil;

/**
 * 代理設定情報 DB定義
 */
public class WfAbsenceProxyDefinition implements Serializable {

	/** シリアライズバージョン */
	private static final long serialVersionUID = 1L;

	/** エンティティのテーブル名を定義します。 */
	public static final String ENTITY_TABLENAME = "TBL_WF_DEF_PROXY";

	/** シーケンス代理設定情報 */
	public static final String SEQ_PROXY_NO = "wf_proxy_no";

	/** action INSERT */
	public static final int ACTION_INSERT = 1;

	/** action DELETE */
	public static final int ACTION_DEL = 2;

	/** action UPDATE */
	public static final int ACTION_UPDATE = 3;

	/** action 何もしない */
	public static final int NO_ACTION = 0;

	/** 状態：有効 */
	public static final int STATUS_VALID = 1;

	/** 状態：無効 */
	public static final int STATUS_INVALID = 0;


	/** カラム情報 代理設定情報連番	*/
	private long proxyId = 0L;

	/** カラム情報 代理アカウントＩＤ	*/
	private int mid = 0;

	/** カラム情報 代理開始時刻	*/
	private String startDate = "";

	/** カラム情報 代理終了時刻 */
	private String endDate = "";

	/** カラム情報 有効状態 */
	private int validFlg = 0;

	/** カラム情報 人：更新アカウントＩＤ	*/
	private int updMid = 0;

	/** カラム情報 更新時分	*/
	private String updDate = null;

	/** カラム情報 人：登録アカウントＩＤ	*/
	private int regMid = 0;

	/** カラム情報 登録時分 */
	private String regDate = null;

	/** 更新区分 */
	private int updFlg = 0;


// ----------------------------------------------------------
// Static method
// ----------------------------------------------------------

	/**
	 * テーブル定義を戻します。
	 * @return テーブル定義
	 */
	public static TableDefinition getTableDefinition() {
		// PROXY_ID NUMBER(18) matches the 18-digit upper bound in isValid. Dates are stored as
		// 19-character text. Only PROXY_START and PROXY_END allow null.
		TableDefinition def = new TableDefinition(WfAbsenceProxyDefinition.ENTITY_TABLENAME);
		def.addColumn("PROXY_ID", "NUMBER(18)", false);			// 代理設定情報連番
		def.addColumn("MID", "NUMBER(10)", false);				// 代理アカウントＩＤ
		def.addColumn("PROXY_START", "VARCHAR2(19)", true);		// 代理開始時刻
		def.addColumn("PROXY_END", "VARCHAR2(19)", true);		// 代理終了時刻
		def.addColumn("VALID_FLAG", "NUMBER(1)", false);		// 有効状態
		def.addColumn("UPD_ACCOUNT", "NUMBER(10)", false);		// 人：更新アカウントＩＤ
		def.addColumn("UPD_DATE", "VARCHAR2(19)", false);		// 更新時分
		def.addColumn("REG_ACCOUNT", "NUMBER(10)", false);		// 人：登録アカウントＩＤ
		def.addColumn("REG_DATE", "VARCHAR2(19)", false);		// 登録時分
		def.setPrimaryKey("PROXY_ID");
		return def;
	}


// ----------------------------------------------------------
// Public method
// ----------------------------------------------------------

	/**
	 * @return proxyId
	 */
	public long getProxyId() {
		return proxyId;
	}

	/**
	 * @param proxyId セットする proxyId
	 */
	public void setProxyId(long proxyId) {
		this.proxyId = proxyId;
	}

	/**
	 * @return mid
	 */
	public int getMid() {
		return mid;
	}


	/**
	 * @param mid セットする mid
	 */
	public void setMid(int mid) {
		this.mid = mid;
	}


	/**
	 * @return startDate
	 */
	public String getStartDate() {
		return startDate;
	}

	/**
	 * @param startDate セットする startDate
	 */
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	/**
	 * @return endDate
	 */
	public String getEndDate() {
		return endDate;
	}

	/**
	 * @param endDate セットする endDate
	 */
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	/**
	 * @return validFlg
	 */
	public int getValidFlg() {
		return validFlg;
	}


	/**
	 * @param validFlg セットする validFlg
	 */
	public void setValidFlg(int validFlg) {
		this.validFlg = validFlg;
	}

	/**
	 * @return updMid
	 */
	public int getUpdMid() {
		return updMid;
	}

	/**
	 * @param updMid セットする updMid
	 */
	public void setUpdMid(int updMid) {
		this.updMid = updMid;
	}

	/**
	 * @return updDate
	 */
	public String getUpdDate() {
		return updDate;
	}


	/**
	 * @param updDate セットする updDate
	 */
	public void setUpdDate(String updDate) {
		this.updDate = updDate;
	}


	/**
	 * @return regMid
	 */
	public int getRegMid() {
		return regMid;
	}


	/**
	 * @param regMid セットする regMid
	 */
	public void setRegMid(int regMid) {
		this.regMid = regMid;
	}

	/**
	 * @return regDate
	 */
	public String getRegDate() {
		return regDate;
	}


	/**
	 * @param regDate セットする regDate
	 */
	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}

	/**
	 * @return updFlg
	 */
	public int getUpdateFlg() {
		return updFlg;
	}


	/**
	 * @param updFlg セットする updFlg
	 */
	public void setUpdateFlg(int updFlg) {
		this.updFlg = updFlg;
	}

	/**
	 * 妥当性検証
	 */
	public boolean isValid() {

		// proxy_id
		if (this.getUpdateFlg() != WfAbsenceProxyDefinition.ACTION_INSERT &&
				(proxyId < 1 || proxyId > 999999999999999999L) ) {
			// Any action other than ACTION_INSERT needs an id between 1 and 999999999999999999,
			// the largest 18-digit value. An insert skips this check, so it may carry the default
			// 0.
			return false;
		}
		// mid
		if (this.mid < 1000000) {
			// MID must be at least 1000000; for example, 999999 fails and 1000000 passes.
			return false;
		}
		// startDate
		if (this.startDate != null && StringUtil.getUtf8Length(this.startDate) != 19) {
			// The start must be null or exactly 19 UTF-8 bytes. The default "" fails here, and a
			// multibyte character counts as several bytes.
			return false;
		}
		// endDate
		if (this.endDate != null && StringUtil.getUtf8Length(this.endDate) != 19) {
			// Same rule for the end: null or exactly 19 UTF-8 bytes, so the default "" fails.
			return false;
		}

		// validFlag
		if(this.validFlg != WfAbsenceProxyDefinition.STATUS_INVALID &&
				this.validFlg != WfAbsenceProxyDefinition.STATUS_VALID) {
			// Only STATUS_INVALID (0) and STATUS_VALID (1) pass, which fits VALID_FLAG NUMBER(1).
			return false;
		}

		// The update and registration fields are not checked here, and updFlg matters only for
		// deciding whether the id range check applies.
		return true;
	}
}
