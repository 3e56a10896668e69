/*
 * Searches documents by a set of selected accounts, using the document list cache table and its
 * List table instead of the inherited lookup. find resolves the cache column for the item. It
 * falls back to super.find when that column is unknown, when nothing was selected or when a sort
 * order is set, and it returns an empty result for an empty selection. Selections up to
 * getMaxSelected() go to a subquery search. Larger ones use the list work table, but only when
 * that table is available and the connection is inside a transaction.
 */
package jp.co.fenritia.hibiki.smartcab.doclistcache;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.AccountListDataFinder;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * 書類一覧キャッシュ表とListテーブルを用いて、選択されたアカウントで検索するAccountListDataFinder<br/>
 * 選択数が上限を超える場合は、一時表を使ってJOINする。
 * 
 */
public class DLC_AccountListDataFinder extends AccountListDataFinder {

	@Override
	public FormItemFinderResult find(Account account, DatabaseSession db,
			Long fromRecId, Long toRecId, DelFlag delFlag)
			throws SmartCabinetException {
		////////////////////////////
		// 大元のフィールド名を取得
		SmartCabinet sc = getSmartCabinet();
		String column = DocumentListCache.getDocTableColumnNameForSearch(db, sc, getItemId());

		// A null selected means the user made no choice at all, unlike an empty set, which is
		// handled below as a search that matches nothing.
		if (column == null || selected == null || order != null)
			//独自キャッシュ表から情報がとれないときは、
			//従来どおりのメソッドでまかなう（ユーザ選択データなしまたはソート順つき抽出）
			return super.find(account, db, fromRecId, toRecId, delFlag);
		if (selected.isEmpty())
			//ユーザ選択データが空の場合は検索結果は∅
			return new DataRecordSetImpl();


		//JOINによる検索
		if (selected.size() > getMaxSelected()) {
			// This check and the auto-commit check run only for oversized selections, so small
			// selections never need a transaction.
			if (! ListWorkTable.isAvailable()) {
				//一時表が使えない場合は、かわりにsuperを使う
				log.info("it would be good to have the list work table here :" + selected.size());
				return super.find(account, db, fromRecId, toRecId, delFlag);
			}

			//オートコミットのコネクションでは一時表を使えないため、ログを出してsuperを使う
			if (db.getAutoCommit()) {
				// The IllegalStateException is only passed to the log to record a stack trace; it
				// is not thrown, and the search continues through super.
				log.info("cannot use the list work table, because the connection is in auto-commit-mode :" + selected.size(),
						new IllegalStateException("need a database transaction"));
				return super.find(account, db, fromRecId, toRecId, delFlag);
			}
		}
		String listTableName = DocumentListCache.getDocTableListTableNameForSearch(db, sc, getItemId());
		// This is the same threshold as above: if getMaxSelected() returned 1000, 1000 selected
		// accounts would use the subquery and 1001 would use the temporary-table join.
		if (selected.size() <= getMaxSelected()) {
			//ユーザ選択データが上限以下の場合はサブクエリ抽出
			return DocumentListCache.findFewListMembers(sc, column, listTableName, selected, account, db, fromRecId, toRecId, false, delFlag);
		} else {
			//上限を超える場合は一時表を使ってJOIN
			return DocumentListCache.findManyListMembers(log, sc, column, listTableName, selected, account, db, fromRecId, toRecId, delFlag);
		}
	}

}
