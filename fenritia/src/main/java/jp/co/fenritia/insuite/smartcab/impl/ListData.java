/*
 * Holds the value of a multi-valued form item as an ordered list of Long ids. Loading, saving and
 * row mapping are handed to the DAO supplied by the subclass. Each persistence method wraps the
 * session in a DatabaseSessionQueryRunner and casts getDAO(), so a subclass must return a
 * ListDataDAO or these calls fail with ClassCastException.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.CacheableFormItemData;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.ListDataDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

/**
 * ある複数値を持つフォーム項目に対する入力データ
 */
public abstract class ListData
		extends AbstractFormItemData
		implements CacheableFormItemData {

	/**
	 * A LinkedList keeps insertion order and allows the same id to appear twice.
	 */
	private List<Long> dataList = new LinkedList<Long>();

	/**
	 * Replaces the target's ids rather than appending to them, then copies the base-class state.
	 */
	protected void copy(ListData copyTo) {
		copyTo.dataList.clear();
		copyTo.dataList.addAll(this.dataList);
		super.copy(copyTo);
	}
	
	@Override
	public void clear() {
		dataList.clear();
	}
	
	public List<Long> getDataList() {
		return dataList;
	}
	
	public void add(final Long id) {
		dataList.add(id);
	}
	
	protected void remove(final Long id) {
		// Because the argument is a Long, this calls List.remove(Object): it removes the first
		// equal id, not the element at that index. An absent id changes nothing.
		dataList.remove(id);
	}
	
	@Override
	protected void _load(final DatabaseSession db, final SmartDatabaseImpl database, FormItem formItem, final Account loadAccount) throws Exception {
		((ListDataDAO)getDAO()).load(this, new DatabaseSessionQueryRunner(db), database, loadAccount);
	}
	@Override
	protected boolean _save(final DatabaseSession db, final SmartDatabaseImpl database, FormItem formItem, final Account updAccount, final Date updDate) throws Exception {
		return ((ListDataDAO)getDAO()).save(this, new DatabaseSessionQueryRunner(db), database, formItem, updAccount, updDate);
	}
	
	@Override
	public abstract FormItemDataDAO getDAO();
	
	@Override
	public void set(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem, List<AbstractFormItemDataDAO.FormItemTableRowWithIndex> list) throws Exception {
		((ListDataDAO)getDAO()).set(this, new DatabaseSessionQueryRunner(db), list);
	}
}
