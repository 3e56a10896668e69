/*
 * Searches records by a multi-valued item, matching each record's id list against a selected id
 * set under OR, AND, NONE or EMPTY rules. find sends small OR selections to a DAO query and large
 * ones to a work-table query when a transaction allows it; everything else goes to the superclass
 * search. prepareSqlAndBindsForQueryRunner keeps oversized selections out of the SQL so that
 * matches can apply them in Java. Subclasses supply the DAO, type and data table name.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.fenritia.hibiki.smartcab.doclistcache.ListWorkTable;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.dao.ListDataDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.collections.CollectionUtils;

/**
 * 複数値を持つフォーム項目に対する条件検索クラス
 */
public abstract class ListDataFinder extends SubsetDataFinder {
	
	/**
	 * getDAO
	 * @return 
	 */
	protected abstract ListDataDAO getDAO();

	/**
	 * find
	 * @param account
	 * @param db
	 * @param fromRecId
	 * @param toRecId
	 * @param delFlag
	 * @return 
	 * @throws SmartCabinetException
	 */
	@Override
	@SuppressWarnings("unchecked")
	public FormItemFinderResult find(Account account, final DatabaseSession db, Long fromRecId, Long toRecId, final DelFlag delFlag) throws SmartCabinetException {
		// The specialised paths apply only when no order is set and a selection exists; every
		// other case uses the superclass search.
		if (order == null && selected != null) {
			if ("OR".equals(getMethod())) {
				
				// Up to getMaxSelected ids go straight into the DAO's OR query. With a maximum of
				// 100, 100 ids go direct and 101 try the work-table path.
				if (selected.size() <= getMaxSelected()) {
					return getDAO().createFormItemFinder_OR(getItemId(), getDefId(), this.getSmartCabinet(), selected, delFlag).find(account, db, fromRecId, toRecId, delFlag); 
				}
				
				// 選択数が多い場合は、可能であればワークテーブルを使用する
	
				if (!ListWorkTable.isAvailable()) {
					log.info ("it would be good to have the list work table here :" + selected.size());
					return super.find(account, db, fromRecId, toRecId, delFlag);
				}
	
				// The work table needs an open transaction, so an auto-commit connection falls
				// back to the superclass search. The exception is created only to put a stack
				// trace in the log.
				if (db.getAutoCommit()) {
					log.info ("cannot use the list work table, because the connection is in auto-commit-mode :" + selected.size(), new IllegalStateException("need a database transaction"));
					return super.find(account, db, fromRecId, toRecId, delFlag);
				}
	
				// A failure falls back to the generic find.
				try {
					
					// The selected ids are stored under a new list id that the work-table finder
					// uses. Any exception, here or during that search, is logged and the
					// superclass search runs instead.
					int listId = ListWorkTable.newList(db, selected);
					return getDAO().createFormItemFinder_OR_WorkTable(getItemId(), getDefId(), this.getSmartCabinet(), selected, listId, delFlag).find(account, db, fromRecId, toRecId, delFlag); 
					
				} catch (Exception e) {
					log.error("failed to find using work table", e);
					return super.find(account, db, fromRecId, toRecId, delFlag);
				}
				
			} else {
				return super.find(account, db, fromRecId, toRecId, delFlag);
			}
		} else {
			return super.find(account, db, fromRecId, toRecId, delFlag);
		}
	}
	
	/**
	 * prepareSqlAndBindsForQueryRunner
	 * @param sqlbuf
	 * @param binds
	 * @param fromRecId
	 * @param toRecId
	 * @param delFlag
	 */
	@Override
	protected final void prepareSqlAndBindsForQueryRunner(StringBuilder sqlbuf, List<Object> binds, Long fromRecId, Long toRecId, final DelFlag delFlag) {
		Collection<Long> s = selected;
		// Example: with a maximum of 100 and 250 selected ids, the DAO receives an empty list. The
		// SQL is then not narrowed by the selection, and matches applies all 250 ids afterwards.
		if (s != null && s.size() > getMaxSelected()) {
			// これはこの後のJavaのフィルタのときにselectedを使うためのコード。
			// SQLには使用しない
			log.info ("ignoring long selected list for SQL, filtering in Java: " + s.size());
			s = new ArrayList<Long>();
		}
		
		getDAO().prepareSqlAndBindsForQueryRunner(sqlbuf, binds, getSmartCabinet(), getItemId(), getDefId(), s, fromRecId, toRecId, delFlag);
	}
	
	/**
	 * getType
	 * @return 
	 */
	protected abstract int getType();

	/**
	 * getDataTableName
	 * @return 
	 */
	protected abstract String getDataTableName();
	
	/**
	 * matches
	 * @param db
	 * @param record
	 * @param account
	 * @return 
	 * @throws SmartCabinetException
	 */
	@Override
	public boolean matches(DatabaseSession db, final DataRecord record, Account account) throws SmartCabinetException {
		final FormItemData data = record.getData(getItemId());
		final String method = getMethod();
		if (data instanceof ListData) {
			final List<Long> members = ((ListData)data).getDataList();
			if (members == null || members.isEmpty()) {
				//フォーム項目は空である。
				//したがって該当するのは、"EMPTY" もしくは "NONE" の場合のみ
				if ("EMPTY".equals(method) || "NONE".equals(method)) {
					return true;
				} else {
					return false;
				}
			}
	
			// OR needs at least one shared id, AND needs every selected id to be present, and NONE
			// needs no shared id. For example, members 1,2 against selected 2,3 match OR but fail
			// AND and NONE.
			if ("OR".equals(method)) {
				return CollectionUtils.containsAny(selected, members); 
			}
			if ("AND".equals(method)) {
				return members.containsAll(selected);
			}
			if ("NONE".equals(method)) {
				return !CollectionUtils.containsAny(selected, members);
			}
		}
		// Data that is not a ListData never matches, and neither does any other method, such as
		// EMPTY, when the list is non-empty.
		return false;
	}
	
	/**
	 * setSelectedList
	 * @param list
	 */
	public void setSelectedList(List<? extends Number> list) {
		// Clears before merging, so only the given ids remain; a null list leaves the selection
		// empty.
		selected.clear();
		mergeSelectedList(list);
	}

	/**
	 * mergeSelectedList
	 * @param list
	 */
	public void mergeSelectedList(List<? extends Number> list) {

		if (list == null) {
			return;
		}
		
		for (Object id : list) {
			setSelected((Number)id);
		}
	}
	
	/**
	 * setEmptyList
	 */
	public void setEmptyList() {
		// With the ids cleared and the method set to EMPTY, matches accepts only records whose
		// list is null or empty.
		selected.clear();
		setMethod("EMPTY");
	}
}
