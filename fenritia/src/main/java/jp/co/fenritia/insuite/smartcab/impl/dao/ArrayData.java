/*
 * Base for form item data held as a list of values, with all loading, saving and row setting
 * handed to the ArrayDataDAO singleton. Each of _load, _save and set wraps the given
 * DatabaseSession in a new DatabaseSessionQueryRunner before calling the DAO. Subclasses supply
 * the list through getArrayData and setArrayData and convert it to and from text.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

/**
 *
 * @param <ArrayDataT>
 *            I am used if docMinimize == true, or no member table used.
 */
public abstract class ArrayData<ArrayDataT> extends AbstractFormItemData {
	private static final long serialVersionUID = 2356992416141344037L;
	/**
	 * One DAO instance is shared by every ArrayData object, and getDAO returns it.
	 */
	private static final ArrayDataDAO dao = ArrayDataDAO.singleton;

	protected abstract void setArrayData(ArrayList<ArrayDataT> arrayData, FormItem item);

	/** Be careful to use me. */
	protected abstract List<ArrayDataT> getArrayData(FormItem formItem);

	@Override
	public FormItemDataDAO getDAO() {
		return dao;
	}

	@Override
	protected void _load(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem,
			Account loadAccount) throws Exception {
		dao.load(this, formItem, new DatabaseSessionQueryRunner(db), database, loadAccount);
	}

	@Override
	protected boolean _save(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem,
			Account updAccount, Date updDate) throws Exception {
		return dao.save(this, new DatabaseSessionQueryRunner(db), database, formItem, updAccount, updDate);
	}

	protected abstract String toString(FormItem formItem, Account loadAccount);

	protected abstract void fromString(FormItem formItem, Account loadAccount, String s)
			throws Exception;

	@Override
	public void set(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem, List<AbstractFormItemDataDAO.FormItemTableRowWithIndex> list)
			throws Exception {
		// A null list leaves the data untouched. Each row is cast to ArrayDataDAO.MemberTableRow,
		// so rows of any other type throw ClassCastException.
		if (list == null) return;
		List<ArrayDataDAO.MemberTableRow> rowList = new ArrayList<ArrayDataDAO.MemberTableRow>();
		for (AbstractFormItemDataDAO.FormItemTableRowWithIndex row : list) {
			rowList.add((ArrayDataDAO.MemberTableRow) row);
		}
		dao.set(this, formItem, new DatabaseSessionQueryRunner(db), rowList);
	}
}
