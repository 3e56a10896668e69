package jp.co.fenritia.insuite.system.lock;

import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands out the database locks of TBL_HBK_LOCK.
 */
public class LockManager {

	private static final Log log = LogFactory.getLog(LockManager.class);

	static final String TABLE = "TBL_HBK_LOCK";

	/** The key column of TBL_HBK_LOCK. */
	public static final String KEY_COLUMN = "LOCK_KEY";

	/** A lock not renewed for this long is cleared (seconds). */
	public static final long DEFAULT_TIMEOUT = 180;

	private volatile boolean tableChecked;

	private void requireTable() {
		if (tableChecked) {
			return;
		}
		synchronized (this) {
			if (!tableChecked) {
				TableDefinition tbl = new TableDefinition(TABLE);
				tbl.addColumn(KEY_COLUMN, "VARCHAR2(480)", false);
				tbl.addColumn("READING_READERS", "NUMBER(10)", false, 0);
				tbl.addColumn("WAITING_WRITERS", "NUMBER(10)", false, 0);
				tbl.addColumn("PREFER_WRITER", "NUMBER(1)", false, 1);
				tbl.addColumn("FINISHED_WRITERS", "NUMBER(10)", false, 0);
				tbl.addColumn("WRITING", "NUMBER(1)", false, 0);
				tbl.addColumn("LAST_UPDATE", "NUMBER(18)", false, 0);
				tbl.setPrimaryKey(KEY_COLUMN);
				try {
					TableUtils.requireTable(tbl);
				} catch (Exception e) {
					throw new IllegalStateException("failed to create " + TABLE, e);
				}
				tableChecked = true;
			}
		}
	}

	/**
	 * @return an exclusive lock of the name, expiring after {@link #DEFAULT_TIMEOUT} seconds
	 *         without renewal
	 */
	public ReadWriteLock getLock(String name) {
		return getLock(name, false, DEFAULT_TIMEOUT);
	}

	/**
	 * @param readOnly a shared lock instead of an exclusive one
	 * @param timeoutSeconds how long the lock lasts without renewal
	 */
	public ReadWriteLock getLock(String name, boolean readOnly, long timeoutSeconds) {
		requireTable();
		return new ReadWriteLock(name, readOnly, timeoutSeconds);
	}

	/**
	 * Gives back the lock; a null lock or a failure is only logged.
	 */
	public static void unlock(Lock lock) {
		if (lock == null) {
			return;
		}
		try {
			lock.unlock();
		} catch (Exception e) {
			log.error("failed to unlock", e);
		}
	}
}
