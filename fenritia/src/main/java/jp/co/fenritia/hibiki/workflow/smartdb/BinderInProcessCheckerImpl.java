/*
 * Hooks into data-record locking so a record bound to a running workflow process cannot be locked.
 * canLock asks LinkTables with the binder ID and record ID and returns the negated result; on
 * SQLException it logs a warning and refuses the lock. beforeLock and afterUnlock do nothing, and
 * canUnlock always allows unlocking.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.sql.SQLException;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.DataRecordLockExtension;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;

import org.apache.commons.logging.LogFactory;

/**
 * ドキュメント内編集のユーザレベルでのインポート処理の排他制御<br>
 *
 * <ul>
 * <li>ロック後はそのまま
 * <li>ロックを試みる時に、実行中処理と結び付いていたらエラー
 * </ul>
 *
 */
public class BinderInProcessCheckerImpl implements DataRecordLockExtension {

	private boolean isInProcessChecker(Binder binder, DataRecord record) throws SQLException {
		return LinkTables.isInRunningProcess(binder.getId(), record.getRecordId());
	}

	@Override
	public void afterUnlock(Account user, Binder binder, DataRecord dataRecord) {
	}

	@Override
	public void beforeLock(Account user, Binder binder, DataRecord dataRecord) throws ActionErrorException {
	}

	@Override
	public boolean canLock(Account user, Binder binder, DataRecord dataRecord) {
		try {
			return !this.isInProcessChecker(binder, dataRecord);
		} catch (SQLException e) {
			LogFactory.getLog(this.getClass()).warn("failed to check if record is in process " + dataRecord, e);
			// A database error refuses the lock, so a record whose process state is unknown stays
			// unlocked.
			return false;
		}
	}

	@Override
	public boolean canUnlock(Account user, Binder binder, DataRecord dataRecord) {
		return true;
	}

}
