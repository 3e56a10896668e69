/*
 * Finds records by the accounts held in account-list fields, taking the wanted accounts from an
 * AccountList as id lists and resolving stored ids to Account objects for sorting. Document search
 * asks for records matching one of the selected ids, after turning them from long to int.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryConverter;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.dao.ListDataDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public class AccountListDataFinder extends ListDataFinder {

	/**
	 * The value equals the DAO's legacy table name, so the finder and the DAO read the same table.
	 */
	static final String LEGACY_TABLE_NAME = "TBL_ERM_DATA_ACCOUNT";

	@Override
	protected int getType() {
		return FormItemData.ACCOUNT_LIST;
	}

	@Override
	protected String getDataTableName() {
		return LEGACY_TABLE_NAME;
	}

	@Override
	protected Comparable getComparable(Long id, DatabaseSession db) throws Exception {
		return Application.getHibikiApplication().getAccountManager().getAccountInstance(id.intValue());
	}

	/**
	 * 抽出条件(selected)にマッチするアカウントが登録されているレコードを抽出の対象とします。
	 * @param selectedAccountList 抽出の対象とするアカウントのリスト
	 * @deprecated use {@link #setSelectedList(AccountList selectedList)}
	 */
	@Deprecated
	public void setSelectedAccountList(AccountList selectedAccountList) {
		// A null list is ignored and any earlier selection stays in place.
		if (selectedAccountList != null) {
			setSelectedList((List) selectedAccountList.getIdList());
		}
	}

	/**
	 * 抽出条件(selected)にマッチするアカウントが登録されているレコードを抽出の対象とします。
	 * @param selectedAccountList 抽出の対象とするアカウントのリスト
	 */
	public void setSelectedList(AccountList selectedAccountList) {
		if (selectedAccountList != null) {
			setSelectedList((List) selectedAccountList.getIdList());
		}
	}

	public void mergeSelectedList(AccountList selectedAccountList) {
		if (selectedAccountList != null) {
			// Unlike setSelectedList, this adds the given account ids to the current selection
			// instead of replacing it.
			mergeSelectedList((List) selectedAccountList.getIdList());
		}
	}

	@Override
	protected ListDataDAO getDAO() {
		return new AccountListData.DAO();
	}

	@Override
	public void setQueryCondition(DocumentQueryCondition cond) {
		// MatchMode.ONE is passed with the selected ids, narrowed to int, keyed by this item's id.
		cond.withAccountIds(
			String.valueOf(getItemId()), MatchMode.ONE, DocumentQueryConverter.longToInt(getSelected()));
	}
}
