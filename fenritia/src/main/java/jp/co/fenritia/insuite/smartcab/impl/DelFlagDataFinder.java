/*
 * Condition on a record's deletion state that has no SQL form: find returns null, matches tests
 * the record in memory, and setQueryCondition passes the flag to a document query. Sorting is
 * refused.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * 削除フラグの絞込みクラス
 * この条件では対応するクエリを作成せず、find() は null を返す。
 *
 */
public class DelFlagDataFinder extends FormItemFinderWorkerImpl {
	/**
	 * Record table name from SmartDatabaseImpl when available; otherwise, or if that gives null,
	 * the database's getTableName.
	 */
	private String recordTableName;

	private final DelFlag delFlag;

	public DelFlagDataFinder(SmartCabinet cabinet, DelFlag delFlag) {
		setSmartCabinet(cabinet);
		this.delFlag = delFlag;
		SmartDatabase db = cabinet.getDatabase();
		this.recordTableName = null;
		if (db instanceof SmartDatabaseImpl) {
			recordTableName = ((SmartDatabaseImpl) db).getRecordTableName();
		}
		if (recordTableName == null) {
			recordTableName = db.getTableName();
		}
	}

	@Override
	public FormItemFinderResult find(
		Account account, DatabaseSession dbs, Long fromRecordId, Long toRecordId, DelFlag delFlag
	)
		throws SmartCabinetException {
			// The delFlag argument is ignored; in-memory filtering uses the flag given to the
			// constructor.
			return null;
	}

	@Override
	public boolean matches(
		DatabaseSession db, DataRecord record, Account account
	)
		throws SmartCabinetException {
		// ACTIVE keeps records that are not deleted, DELETED keeps deleted ones, and any other
		// flag matches every record.
		switch (delFlag) {
		case ACTIVE:
			return !record.isDeleted();
		case DELETED:
			return record.isDeleted();
		default:
			return true;
		}
	}

	@Override
	public void setSortOrder(boolean order) {
		throw new UnsupportedOperationException("sorting is not supported");
	}

	@Override
	public void setQueryCondition(DocumentQueryCondition cond) {
		cond.withDelFlag(delFlag);
	}

	public DelFlag getDelFlag() {
		return delFlag;
	}
}
