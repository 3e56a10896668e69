/*
 * Finds records whose registering, last-updating or deleting account is in a selected account
 * list, with the column chosen by field. It does this in three ways: find builds SQL for a
 * SqlFormItemFinder, matches tests one record in memory, and setQueryCondition adds the filter to
 * a DocumentQueryCondition. setSelectedAccountList must be called first. Sorting is rejected.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.ArrayList;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlFormItemFinder;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

/**
 * 登録者・更新者・削除者のアカウントでレコードを検索する FormItemFinderWorker の実装クラス。
 *
 */
public class RegAccountDataFinder extends FormItemFinderWorkerImpl {
	/**
	 * Stays null until set. find treats null or empty as "no matches", matches returns false for
	 * null, and setQueryCondition assumes it is non-null.
	 */
	protected AccountList selectedAccountList;
	private final SmartDatabase database;
	/**
	 * One of the three *_ACCOUNT constants. It is passed to WhereinClipper with the ids, so it
	 * must name a column of the queried table.
	 */
	protected String field;

	public static final String UPD_ACCOUNT = "UPD_ACCOUNT";
	public static final String REG_ACCOUNT = "REG_ACCOUNT";
	public static final String DEL_ACCOUNT = "DEL_ACCOUNT";

	public RegAccountDataFinder(SmartCabinet cabinet, String fieldName) {
		setSmartCabinet(cabinet);
		this.database = cabinet.getDatabase();
		this.field = fieldName;
	}

	public FormItemFinderResult find(Account account, DatabaseSession db, Long fromRecId, Long toRecId, DelFlag delFlag) throws SmartCabinetException {

		StringBuilder sqlbuf = new StringBuilder();
		ArrayList<Object> binds = new ArrayList<Object>();

		sqlbuf.append("SELECT DB_ID,RECORD_ID FROM ");
		// A SmartDatabaseImpl is queried through its record table with no version filter. Any
		// other database uses its main table restricted to VER=0.
		if (this.database instanceof SmartDatabaseImpl) {
			sqlbuf.append(((SmartDatabaseImpl) this.database).getRecordTableName());
			sqlbuf.append(" WHERE ");
		} else {
			sqlbuf.append(this.database.getTableName());
			sqlbuf.append(" WHERE VER=0 AND ");
		}

		sqlbuf.append(" DEL_FLAG=");
		// Only DelFlag.DELETED selects deleted rows (1); any other value, including null, selects
		// live rows (0).
		sqlbuf.append((delFlag == DelFlag.DELETED) ? 1 : 0);

		// An empty selection returns an empty record set without touching the database, and the
		// partly built SQL is discarded.
		if (selectedAccountList == null || selectedAccountList.isEmpty()) {
			return new DataRecordSetImpl();
		}

		sqlbuf.append(" AND ");

		// The delete account lives in a separate delete table, so it is matched through a
		// RECORD_ID subquery. This branch casts to SmartDatabaseImpl and throws ClassCastException
		// for any other database.
		if (DEL_ACCOUNT.equals(this.field)) {
			sqlbuf.append("RECORD_ID IN ( SELECT RECORD_ID FROM ");
			sqlbuf.append(((SmartDatabaseImpl) this.database).getDelTableName());
			sqlbuf.append(" WHERE ");
		}

		String whereinSql = WhereinClipper.singleton.makeSQL(this.selectedAccountList.getIdList(), this.field);
		sqlbuf.append(whereinSql);

		if (DEL_ACCOUNT.equals(this.field)) {
			sqlbuf.append(")");
		}

		// Both bounds are inclusive, and binds are added in placeholder order. For example, from
		// 10 and to 20 give "RECORD_ID<=? AND RECORD_ID>=?" with binds [20, 10].
		if (toRecId != null) {
			sqlbuf.append(" AND RECORD_ID<=?");
			binds.add(toRecId);
		}
		if (fromRecId != null) {
			sqlbuf.append(" AND RECORD_ID>=?");
			binds.add(fromRecId);
		}

		SqlFormItemFinder finder = new SqlFormItemFinder(sqlbuf.toString(), binds.toArray());
		return finder.find(account, db, fromRecId, toRecId, delFlag);
	}

	public boolean matches(DatabaseSession db, DataRecord record, Account account) throws SmartCabinetException {

		if (this.selectedAccountList == null) {
			return false;
		}

		Integer mid;
		// Any field that is not DEL_ACCOUNT or REG_ACCOUNT falls back to the last-update account,
		// unlike setQueryCondition, which throws for unknown fields.
		if (DEL_ACCOUNT.equals(this.field)) {
			mid = record.getDelAccountId();
		} else if (REG_ACCOUNT.equals(this.field)) {
			mid = record.getRegAccountId();
		} else {
			mid = record.getLastUpdAccountId();
		}

		return this.selectedAccountList.contains(mid);
	}

	public void setSortOrder(boolean order) {
		throw new UnsupportedOperationException("sorting is not supported");
	}

	public void setSelectedAccountList(AccountList selectedAccountList) {
		this.selectedAccountList = selectedAccountList;
	}

	public void setQueryCondition(DocumentQueryCondition cond) {
		if (UPD_ACCOUNT.equals(this.field)) {
			cond.withLastUpdAccountId(this.selectedAccountList.getIdList());

		} else if (REG_ACCOUNT.equals(this.field)) {
			cond.withRegAccountId(this.selectedAccountList.getIdList());

		} else if (DEL_ACCOUNT.equals(this.field)) {
			cond.withDelAccountId(this.selectedAccountList.getIdList());

		} else {
			// An unknown field fails here instead of silently adding no filter.
			throw new RuntimeException("Unsupported ACCOUNT field search condition: " + field);
		}
	}
}
