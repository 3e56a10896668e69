/*
 * Handles checkbox searches whose method is AND or OR by querying the document list cache table.
 * Any other method, an unknown cache column or a null selection falls back to the inherited
 * ChoiceDataFinder search, and an empty selection yields an empty result.
 */
package jp.co.fenritia.hibiki.smartcab.doclistcache;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceDataFinder;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * メソッド AND/ORでの複数選択による検索
 *
 */
public class DLC_CheckboxDataFinder extends ChoiceDataFinder {

	@Override
	public FormItemFinderResult find(Account account, DatabaseSession db,
			Long fromRecId, Long toRecId, DelFlag delFlag)
			throws SmartCabinetException {
		///////////
		//AND/OR以外のデータ取得メソッドの場合は、ここでは処理できない
		String meth = getMethod();
		// The constant is on the left of equals, so a null method also falls back instead of
		// throwing.
		if (! "AND".equals(meth) && ! "OR".equals(meth)) {
			return super.find(account, db, fromRecId, toRecId, delFlag);
		}

		SmartCabinet sc = getSmartCabinet();
		String column = DocumentListCache.getDocTableColumnNameForSearch(db, sc, getItemId());
		if (column == null || selected == null) {
			//独自キャッシュ表から情報がとれないときやユーザ選択データがなければ、従来どおりの抽出とする
			return super.find(account, db, fromRecId, toRecId, delFlag);
		}
		if (selected.isEmpty()) {
			//ユーザ選択データがないときは抽出結果∅と判断
			return new DataRecordSetImpl();
		}


		String listTableName = DocumentListCache.getDocTableListTableNameForSearch(db, sc, getItemId());
		// The flag is true only for AND and false for OR. Unlike DLC_AccountListDataFinder there
		// is no getMaxSelected() check here, so every selection size goes through
		// findFewListMembers.
		return DocumentListCache.findFewListMembers(sc, column, listTableName, selected, account, db, fromRecId, toRecId, "AND".equals(meth), delFlag);
	}

}
