/*
 * Filters records by one of the record table's own date columns, chosen by field (UPD_DATE,
 * REG_DATE or DEL_DATE), rather than by form item data. find builds a complete SELECT of DB_ID and
 * RECORD_ID over the record table, limited by delete flag and record id range; for DEL_DATE the
 * date conditions move into a subquery on the deletion table. Unordered queries go to a
 * SqlFormItemFinder and ordered ones run directly. matches checks the same from/to bounds against
 * a loaded record, and setQueryCondition maps field to the matching document-query range.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlFormItemFinder;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.QueryRunner;

/**
 * 日付絞込みクラス
 *
 */
public class DateFinder extends AbstractDateFinder {
	/**
	 * The cabinet's database, read once at construction; find casts it to SmartDatabaseImpl to get
	 * table names.
	 */
	private final SmartDatabase database;

	/**
	 * 更新日
	 */
	public static final String UPD_DATE = "UPD_DATE";

	/**
	 * 登録日
	 */
	public static final String REG_DATE = "REG_DATE";

	/**
	 * 削除日
	 */
	public static final String DEL_DATE = "DEL_DATE";

	/**
	 * Column name, appended into the SQL as is and also compared against the three constants.
	 */
	protected String field;

	public DateFinder(SmartCabinet cab, String field) {
		setSmartCabinet(cab);
		this.database = cab.getDatabase();
		this.field = field;
	}

	@Override
	public FormItemFinderResult find(
		Account account, DatabaseSession db, Long fromRecordId, Long toRecordId, DelFlag delFlag
	)
		throws SmartCabinetException {
		try {
			//SQL組立
			ArrayList<Object> binds = new ArrayList<Object>();
			StringBuilder sqlbuf = new StringBuilder();

			sqlbuf.append("SELECT DB_ID,RECORD_ID FROM ");
			sqlbuf.append(
				((SmartDatabaseImpl) database).getRecordTableName());
			sqlbuf.append(" WHERE DEL_FLAG=");
			// DELETED selects DEL_FLAG=1; any other flag, null included, selects 0.
			sqlbuf.append(delFlag == DelFlag.DELETED ? 1 : 0);

			//レコードIDの範囲で絞り込む
			if (fromRecordId != null) {
				sqlbuf.append(" AND RECORD_ID >= ? ");
				binds.add(fromRecordId);
			}
			if (toRecordId != null) {
				sqlbuf.append(" AND RECORD_ID <= ? ");
				binds.add(toRecordId);
			}

			// 削除済の場合、削除テーブルを参照する
			if (DEL_DATE.equals(field)) {
				sqlbuf.append(" AND RECORD_ID IN (");
				sqlbuf.append("SELECT RECORD_ID FROM ");
				sqlbuf.append(
					((SmartDatabaseImpl) database).getDelTableName());
				sqlbuf.append(" WHERE 1=1");
			}

			// Upper bound exclusive, lower inclusive; unlike DateDataFinder, rangeMin is bound
			// unchanged.
			if(rangeMax != null){
				sqlbuf.append(" AND ");
				sqlbuf.append(field);
				sqlbuf.append("<? ");
				binds.add(rangeMax);
			}
			if(rangeMin != null){
				sqlbuf.append(" AND ");
				sqlbuf.append(field);
				sqlbuf.append(">=? ");
				binds.add(rangeMin);
			}
			//値が文字列"null","NULL"である場合、検索対象から除外
			sqlbuf.append(" AND ");
			sqlbuf.append(field);
			sqlbuf.append("!='null'  AND ");
			sqlbuf.append(field);
			sqlbuf.append("!='NULL' ");

			if (DEL_DATE.equals(field)) {
				sqlbuf.append(")");
			}

			// Without a sort order the built SQL and binds are handed to SqlFormItemFinder along
			// with the record id range.
			if (order == null) {
				SqlFormItemFinder finder = new SqlFormItemFinder(
					sqlbuf.toString(), binds.toArray());
				return finder.find(
					account, db, fromRecordId, toRecordId, delFlag);
			}

			// Ascending for false, descending for true, ties newest UPD_DATE first.
			if (!order) {
				sqlbuf.append(" ORDER BY ");
				sqlbuf.append(field);
				sqlbuf.append(", UPD_DATE DESC");
			} else {
				sqlbuf.append(" ORDER BY ");
				sqlbuf.append(field);
				sqlbuf.append(" DESC, UPD_DATE DESC");
			}

			QueryRunner q = new DatabaseSessionQueryRunner(db);

			return find(q, sqlbuf.toString(), binds.toArray());

		} catch (SQLException e) {
			throw new SmartCabinetException(e);
		}

	}

	@Override
	public boolean matches(
		DatabaseSession db, DataRecord record, Account account
	)
		throws SmartCabinetException {
		Date value = null;
		// An item id of zero or less means the date comes from the record itself; a field matching
		// none of the constants leaves value null, which never matches.
		if (getItemId() <= 0) {
			if (REG_DATE.equals(field)) {
				value = record.getRegDate();
			}
			if (UPD_DATE.equals(field)) {
				value = record.getLastUpdDate();
			}
			if (DEL_DATE.equals(field)) {
				value = record.getDelDate();
			}
		} else {
			FormItemData data = record.getData(getItemId());
			if (data instanceof DateData) {
				value = ((DateData) data).getDateValue();
			}
		}
		if (value == null) {
			return false;
		}

		// Same from <= value < to test as DateDataFinder.matches, with null bounds unchecked.
		if (to != null) {
			if (to.compareTo(value) < 1) {
				return false;
			}
		}
		if (from != null) {
			if (from.compareTo(value) == 1) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void setQueryCondition(DocumentQueryCondition cond) {
		// Any field other than the three constants throws a RuntimeException.
		if (REG_DATE.equals(field)) {
			cond.withRegDateRange(from, to);
		} else if (UPD_DATE.equals(field)) {
			cond.withLastUpdDateRange(from, to);
		} else if (DEL_DATE.equals(field)) {
			cond.withDelDateRange(from, to);
		} else {
			throw new RuntimeException("Unsupported DATE field search condition: " + field);
		}
	}
}
