/*
 * Guards a ledger record against concurrent edits in two ways. For an optimistic check,
 * setDocTimeStamp stores the record's last-update date in the session under a key built from the
 * transaction id, and a later checkLock compares it with the record's current date. For a
 * pessimistic guard, recordLock takes a lock from the application lock manager for one binder and
 * record and keeps it in a field until recordUnLock releases it, so lock and unlock must be called
 * on the same instance.
 */
package jp.co.fenritia.insuite.brd.service;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * レコードでのロック処理を行います。
 */
public class LockDocument {

	private final HttpServletRequest req;
	private final String transactionId;
	private final Session session;
	/**
	 * Holds the lock from the latest recordLock call. It stays null when none was taken or
	 * acquisition failed, which makes recordUnLock a no-op.
	 */
	private ReadWriteLock lock = null;
	
	/**
     * 排他制御用タイムスタンプを格納するセッション属性名の接頭辞(後ろにトランザクションIDが付く)
     */
	public static final String DATE_FOR_EXCLUSIVE = "dateForExclusive_";
	
	/**
     * ロガーオブジェクト
     */
    private static Log log = LogFactory.getLog(LockDocument.class);
    
	/**
	 * コンストラクタ
	 * 
	 * @param request
	 * @param transactionId アプリケーションレイヤーでの排他制御によるトランザクションID
	 */
	public LockDocument(HttpServletRequest request, String transactionId) {
		this.req = request;
		this.transactionId = transactionId;
		// The session is taken from SessionValidator, not from the request, and is captured once
		// at construction.
		this.session = SessionValidator.getRequestSession();
	}

	/**
	 * セッションにドキュメントのタイムスタンプを管理する
	 * @param record 台帳のレコード
	 */
	public void setDocTimeStamp(DataRecord record) {
		if (record == null) throw new IllegalArgumentException("record is null");
		// With transactionId T1 the attribute name is dateForExclusive_T1, so each transaction
		// keeps its own stamp in the same session.
		session.setAttribute(DATE_FOR_EXCLUSIVE + transactionId, record.getLastUpdDate());
	}

	/**
	 * セッションとドキュメントのタイムスタンプを比較する
	 * @param record 台帳のレコード
	 * @return 結果フラグ
	 */
	public boolean checkLock(DataRecord record) {
		// A null or empty transaction id disables the check, so it always passes.
		if (StringUtils.isEmpty(transactionId)) return true;

		try {
			Date zikoDate = (Date) session.getAttribute(DATE_FOR_EXCLUSIVE + transactionId);
			Date laterDate = record.getLastUpdDate();

			// A missing stamp, as when setDocTimeStamp was never called for this transaction,
			// counts as a conflict.
			if (zikoDate == null || laterDate == null) return false;

			int ret = zikoDate.compareTo(laterDate);
			// Date.compareTo compares milliseconds, so any update saved after the stamp was taken
			// gives false.
			return ret == 0;
		} catch (Exception e) {
			// A null record or a non-Date session attribute ends up here and yields false after
			// logging.
			log.error(null, e);
		}
		return false;
	}

	/**
	 * 文書データを再取得しタイムスタンプを比較する
	 * @param binderId
	 * @param record
	 * @return
	 */
	public boolean checkLock(long binderId, DataRecord record) {
		Boolean ret = false;
		if (StringUtils.isEmpty(transactionId)) return true;

		try {
			// Reloads the binder and re-reads the record by id, so the comparison uses the stored
			// state rather than the caller's possibly stale copy.
			final Binder binder = BRD.getBinderFactory().loadBinder(binderId);
			final SmartDatabaseImpl db = (SmartDatabaseImpl) binder.getSmartCabinet().getDatabase();
			final Account account = SessionValidator.getRequestAccount();
			final DataRecord lazyFreshRecord = db.getLazyLoadingRecord(record.getRecordId(), account, false);
			if (lazyFreshRecord != null) {
				ret = checkLock(lazyFreshRecord);
			} else {
				ret = false;
			}
		} catch (Exception e) {
			log.error(null, e);
		}

		return ret;
	}

	/**
	 * ドキュメントロックチェックをスキップする印を入れる。
	 */
	public void noLock() {
		req.setAttribute("docLockSkip", Boolean.TRUE);
	}

	/**
	 * 文書のレコードロックを駆けます。
	 * @param binderId ロックするバインダーID
	 * @param docId ロックするレコードID
	 */
	public void recordLock(long binderId, long docId) {
		lock = Application.getHibikiApplication()
			.getLockManager().getLock(createKey(binderId, docId));
		try {
			lock.lock();
		} catch (InterruptedException e) {
			// Clearing the field and restoring the interrupt flag before rethrowing leaves a later
			// recordUnLock with nothing to release.
			lock = null;
			log.error(null, e);
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * 文書のレコードロックを駆けます。
	 * 指定時間内にでロックを取得できない場合ロック失敗となる。
	 * @param binderId ロックするバインダーID
	 * @param recordId ロックするレコードID
	 * @param timeoutSec ロック取得タイムアウト(秒)
	 * @return ロック結果(true:成功, false:失敗)
	 */
	public boolean recordLock(long binderId, long recordId, long timeoutSec) {
		lock = Application.getHibikiApplication()
			.getLockManager().getLock(createKey(binderId, recordId), false, timeoutSec);
		boolean ret = false;
		try {
			ret = lock.tryLock();
			// On timeout the field is cleared so a following recordUnLock releases nothing.
			if (!ret) {
				lock = null;
				log.error("failed recordLock binderId:" + binderId 
						+ " recordId:" + recordId);
			}
		} catch (InterruptedException e) {
			lock = null;
			log.error(null, e);
		}
		return ret;
	}

	/**
	 * 文書のレコードロックを解除します。
	 */
	public void recordUnLock() {
		try {
			if (lock != null) {
				lock.unlock();
			}
		} catch (InterruptedException e) {
			log.warn(null, e);
		}
	}

	/**
	 * 文書のレコードロックのキーを生成します。
	 *
	 * @param binderId
	 * @param recordId
	 * @return
	 */
	private String createKey(long binderId, long recordId) {
		// With binderId 12 and recordId 345 the key is BINDER-12_RECORD-345. Both recordLock
		// overloads build their key here.
		StringBuffer key = new StringBuffer();

		key.append("BINDER");
		key.append("-");
		key.append(String.valueOf(binderId));

		key.append("_");

		key.append("RECORD");
		key.append("-");
		key.append(String.valueOf(recordId));

		return key.toString();
	}
}
