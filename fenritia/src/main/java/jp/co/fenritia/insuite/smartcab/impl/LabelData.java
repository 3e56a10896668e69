/*
 * Holds the value of a label item, which has nothing to store. Loading, setting and clearing do
 * nothing, and saving writes nothing and returns false, so only the type code sets it apart from
 * other item data.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public class LabelData extends AbstractFormItemData {

	private static final long serialVersionUID = 8696724679343111797L;

	/**
	 * Constructor
	 *
	 */
	public LabelData() {
		super();
	}

	/**
	 * Returns TYPE property.
	 *
	 */
	public int getType() {
		return LABEL;
	}

	@Override
	protected void _load(DatabaseSession db, SmartDatabaseImpl database,
			FormItem formItem, Account loadAccount) throws Exception {
	}

	@Override
	protected boolean _save(DatabaseSession db, SmartDatabaseImpl database,
			FormItem formItem, Account updAccount,
			Date updDate) throws Exception {
		// False is returned on every call, since there is no value to write.
		return false;
	}

	@Override
	public void clear() {
	}

	@Override
	public void set(DatabaseSession db, SmartDatabaseImpl database,
			FormItem formItem, List<AbstractFormItemDataDAO.FormItemTableRowWithIndex> itemRows)
			throws Exception {
	}

}
