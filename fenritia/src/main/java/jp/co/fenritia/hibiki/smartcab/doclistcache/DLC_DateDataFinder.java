/*
 * Searches a date field by range against the document list cache table. Sorted searches and fields
 * without a cache column go to the inherited DateDataFinder. Otherwise a SELECT of db_id and
 * record_id is built, with column < rangeMax as the upper bound and column >= the adjusted
 * rangeMin as the lower bound, and it is handed to DLC_FinderResult. That class runs the query and
 * keeps the WHERE part for later combination.
 */
package jp.co.fenritia.hibiki.smartcab.doclistcache;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.DateDataFinder;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * 日時の範囲のみを指定する従来の日時フィールドに対する対応。
 *
 */
public class DLC_DateDataFinder extends DateDataFinder {

	@Override
	public FormItemFinderResult find(Account account, DatabaseSession db,
			Long fromRecId, Long toRecId, DelFlag delFlag)
			throws SmartCabinetException {
		if (order != null) {
			//ソート順付き抽出は、従来どおり
			return super.find(account, db, fromRecId, toRecId, delFlag);
		}
		SmartCabinet sc = getSmartCabinet();
		String column = DocumentListCache.getDocTableColumnNameForSearch(db, sc, getItemId());
		if (column == null) {
			return super.find(account, db, fromRecId, toRecId, delFlag);
		} else {
			long dbId = sc.getId();
			String tablename = DocumentListCache.getDocTableName(sc);
			StringBuilder sql = new StringBuilder(200);
			sql.append("select ").append(dbId).append(" as db_id,");
			sql.append("record_id from ").append(tablename).append(" where ");
			// prefixLength marks where the WHERE body starts, so sql.substring(prefixLength)
			// yields only the conditions, e.g. " 1=1  AND col < ? ", which DLC_FinderResult can
			// merge with other conditions.
			int prefixLength = sql.length();
			// 1=1 lets each optional bound start with AND whether or not another bound comes
			// before it; with neither bound, every row of the table is selected.
			sql.append(" 1=1 ");
			// The order of the binds follows the placeholder order: rangeMax first, then rangeMin.
			List<Object> binds = new ArrayList<Object>(2);
			if (rangeMax != null) {
				sql.append(" AND ").append(column).append(" < ? ");
				binds.add(rangeMax);
			}
			if (rangeMin != null) {
				sql.append(" AND ").append(column).append(" >= ? ");
				// The lower bound passes through DateItem.adjustMinSearchRange before it is bound,
				// while the upper bound is bound as given.
				binds.add(DateItem.adjustMinSearchRange(rangeMin));
			}
			if (order != null) {
				sql.append(" ORDER BY ").append(column);
				if (!order) { //昇順
					sql.append(", UPD_DATE DESC");
				} else { //降順
					sql.append(" DESC, UPD_DATE DESC");
				}
			}
			return new DLC_FinderResult(sql.substring(prefixLength), sql.toString(), binds.toArray(),
					db,	fromRecId, toRecId, dbId, tablename, delFlag);
		}
	}

}
