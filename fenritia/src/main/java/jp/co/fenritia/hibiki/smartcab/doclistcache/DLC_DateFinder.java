/*
 * Runs the list screen's date search against the document data table when the cabinet has one, and
 * falls back to the inherited DateFinder otherwise. It builds a range condition, field < rangeMax
 * and field >= rangeMin, and wraps it in a DLC_FinderResult. Any search with a sort order ends in
 * the inherited search. setQueryCondition sends the lock-date field to a lock-date range on the
 * DocumentQueryCondition.
 */
package jp.co.fenritia.hibiki.smartcab.doclistcache;

import java.util.ArrayList;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.DateFinder;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * 一覧画面の「日時」検索において、書類データ表による抽出に変更する。
 *
 */
public class DLC_DateFinder extends DateFinder {

	/** ロック日時のフィールド名 */
	public static final String LOCK_DATE = "LOCK_DATE";

	public DLC_DateFinder(SmartCabinet smartCabinet, String fieldName) {
		super(smartCabinet, fieldName);
	}

	@Override
	public FormItemFinderResult find(Account account, DatabaseSession db,
			Long fromRecId, Long toRecId, DelFlag delFlag)
			throws SmartCabinetException {
		SmartCabinet sc = getSmartCabinet();
		String tablename = DocumentListCache.getDocTableNameForSearch(db, sc);
		if (tablename == null) {
			//書類データ表がない場合は、従来どおりの抽出
			return super.find(account, db, fromRecId, toRecId, delFlag);
		}

		//抽出条件組み立て
		ArrayList<Object> binds = new ArrayList<Object>();
		StringBuilder sqlbuf = new StringBuilder();
		sqlbuf.append("SELECT " + sc.getId() + " AS DB_ID,RECORD_ID FROM ");
		sqlbuf.append(tablename);
		sqlbuf.append(" where ");
		// The WHERE body after this offset becomes the inline SQL. With both bounds it reads " 1=1
		// AND field<?  AND field>=? " with binds [rangeMax, rangeMin]. Here this.field is used
		// directly as the column name, whereas DLC_DateDataFinder looks up a cache column.
		int prefixLength = sqlbuf.length();
		sqlbuf.append(" 1=1 ");
		if (this.rangeMax != null) {
			sqlbuf.append(" AND ");
			sqlbuf.append(this.field);
			//日時の比較では、指定値に満たない(<)もの、とする
			sqlbuf.append("<? ");
			binds.add(this.rangeMax);
		}
		if (this.rangeMin != null) {
			sqlbuf.append(" AND ");
			sqlbuf.append(this.field);
			sqlbuf.append(">=? ");
			// rangeMin is bound as given here, with no DateItem adjustment.
			binds.add(this.rangeMin);
		}

		if (this.order != null) {
			if (!this.order) { //昇順
				sqlbuf.append(" ORDER BY ");
				sqlbuf.append(this.field);
				sqlbuf.append(", UPD_DATE DESC");

			} else { //降順
				sqlbuf.append(" ORDER BY ");
				sqlbuf.append(this.field);
				sqlbuf.append(" DESC, UPD_DATE DESC");
			}
			//ソート順付き抽出は、従来どおり
			return super.find(account, db, fromRecId, toRecId, delFlag);
		}

		// Only unsorted searches reach this point.
		return new DLC_FinderResult(sqlbuf.substring(prefixLength), sqlbuf.toString(), binds.toArray(), db, fromRecId, toRecId, sc.getId(), tablename, delFlag);
	}

	/**
	 * ロック日時のフィールドの場合は、ロック日時の範囲を条件に設定する
	 */
	@Override
	public void setQueryCondition(DocumentQueryCondition cond) {
		if (LOCK_DATE.equals(field)) {
			// For the lock-date field, the inherited from and to values become a lock-date range;
			// every other field goes through the inherited condition setup.
			cond.withLockDateRange(from, to);
		} else {
			super.setQueryCondition(cond);
		}

	}


}
