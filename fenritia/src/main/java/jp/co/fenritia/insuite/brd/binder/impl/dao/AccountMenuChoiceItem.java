package jp.co.fenritia.insuite.brd.binder.impl.dao;

import java.sql.Date;

/**
 * BrdAccountMenuChoice用Javabean
 */
public class AccountMenuChoiceItem {
	/** 項目ID */
	private int itemId;
	/** アカウントタイプ */
	private int account_type;
	/** アカウントID */
	private int account_id;
	/** 登録日 */
	private Date regDate;
	/** 登録アカウント */
	private int regAccount;
	/** 更新日 */
	private Date updDate;
	/** 更新アカウント */
	private int updAccount;

	/**
	 * @return itemId を戻す。
	 */
	public int getItemId() {
		return itemId;
	}

	/**
	 * @param itemId itemId を設定。
	 */
	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	
	/**
	 * @return account_type を戻す。
	 */
	public int getAccount_type() {
		// The getter keeps the underscore, so JavaBeans introspection sees the property as
		// account_type, not accountType.
		return account_type;
	}
	/**
	 * @param account_type account_type を設定。
	 */
	public void setAccount_type(int account_type) {
		this.account_type = account_type;
	}
	/**
	 * @return account_id を戻す。
	 */
	public int getAccount_id() {
		return account_id;
	}
	/**
	 * @param account_id account_id を設定。
	 */
	public void setAccount_id(int account_id) {
		// The field names differ in style from itemId and regDate; any mapping by property name
		// must use these exact names.
		this.account_id = account_id;
	}


	/**
	 * @return regDate を戻す。
	 */
	public Date getRegDate() {
		// Returns the stored Date object itself, so changing it changes this bean.
		return regDate;
	}

	/**
	 * @param regDate regDate を設定。
	 */
	public void setRegDate(Date regDate) {
		// Stores the given Date reference as is.
		this.regDate = regDate;
	}

	/**
	 * @return regAccount を戻す。
	 */
	public int getRegAccount() {
		return regAccount;
	}

	/**
	 * @param regAccount regAccount を設定。
	 */
	public void setRegAccount(int regAccount) {
		this.regAccount = regAccount;
	}

	/**
	 * @return updDate を戻す。
	 */
	public Date getUpdDate() {
		return updDate;
	}

	/**
	 * @param updDate updDate を設定。
	 */
	public void setUpdDate(Date updDate) {
		this.updDate = updDate;
	}

	/**
	 * @return updAccount を戻す。
	 */
	public int getUpdAccount() {
		return updAccount;
	}

	/**
	 * @param updAccount updAccount を設定。
	 */
	public void setUpdAccount(int updAccount) {
		this.updAccount = updAccount;
	}
}
