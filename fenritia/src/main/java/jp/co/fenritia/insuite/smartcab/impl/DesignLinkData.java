/*
 * Form item data with no stored value: saving reports success without writing anything, and
 * loading, clearing and setting from table rows leave the object unchanged.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public class DesignLinkData extends AbstractFormItemData {
	private static final long serialVersionUID = 8617765911677538905L;

	@Override
	protected boolean _save(DatabaseSession db, SmartDatabaseImpl database,
			FormItem formItem, Account updAccount, Date updDate)
			throws Exception {
			// Returns true with no database access, so callers see a successful save.
			return true;
	}

	@Override
	protected void _load(DatabaseSession db, SmartDatabaseImpl database,
			FormItem formItem, Account loadAccount) throws Exception {
	}

	@Override
	public void clear() {
	}

	@Override
	public void set(DatabaseSession db, SmartDatabaseImpl database,
			FormItem innerItem, List<AbstractFormItemDataDAO.FormItemTableRowWithIndex> list)
			throws Exception {
	}
}
