package jp.co.fenritia.insuite.system.lock;

import java.sql.SQLException;

import jp.co.fenritia.insuite.system.rdb.ConnectionPool;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A lock kept as a row of TBL_HBK_LOCK: any number of readers, or one writer. A writer lock is
 * taken unless {@link #readLock()} is called before locking. A row not renewed within the
 * timeout is taken to be left behind by a dead holder and is cleared.
 */
public class ReadWriteLock implements Lock {

	private static final Log log = LogFactory.getLog(ReadWriteLock.class);

	private static final long POLL_MILLIS = 500;
	private static final int MAX_TRIES = 10;

	private final String name;
	private final long timeoutMillis;
	private boolean readOnly;
	private boolean held;

	ReadWriteLock(String name, boolean readOnly, long timeoutSeconds) {
		this.name = name;
		this.readOnly = readOnly;
		this.timeoutMillis = timeoutSeconds * 1000L;
	}

	public String getName() {
		return name;
	}

	/** Makes this a shared lock. */
	public void readLock() {
		readOnly = true;
	}

	/** Makes this an exclusive lock. */
	public void writeLock() {
		readOnly = false;
	}

	public void lock() throws InterruptedException {
		while (!tryLock()) {
			Thread.sleep(POLL_MILLIS);
		}
	}

	public boolean tryLock() throws InterruptedException {
		if (!held) {
			try {
				held = change(true);
			} catch (SQLException e) {
				throw new IllegalStateException("failed to lock " + name, e);
			}
		}
		return held;
	}

	public void unlock() throws InterruptedException {
		if (held) {
			try {
				change(false);
			} catch (SQLException e) {
				throw new IllegalStateException("failed to unlock " + name, e);
			}
			held = false;
		}
	}

	public void update() throws InterruptedException {
		try {
			new DatabaseSessionQueryRunner().update("UPDATE " + LockManager.TABLE + " SET LAST_UPDATE=? WHERE "
					+ LockManager.KEY_COLUMN + "=?", System.currentTimeMillis(), name);
		} catch (SQLException e) {
			throw new IllegalStateException("failed to renew lock " + name, e);
		}
	}

	/**
	 * Takes or gives back this lock in one transaction on the lock row.
	 * 
	 * @return false when the lock is taken by others
	 */
	private boolean change(boolean acquire) throws SQLException {
		for (int tries = 1;; tries++) {
			try (DatabaseSession db = new DatabaseSession(ConnectionPool.DEFAULT)) {
				db.beginTransaction();
				DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
				String select = "SELECT READING_READERS, WRITING, LAST_UPDATE FROM " + LockManager.TABLE + " WHERE "
						+ LockManager.KEY_COLUMN + "=? FOR UPDATE";
				Object[] row = q.query(select, new ArrayHandler(), name);
				long now = System.currentTimeMillis();
				if (row == null || row.length == 0) {
					q.update("INSERT INTO " + LockManager.TABLE + " (" + LockManager.KEY_COLUMN
							+ ", READING_READERS, WAITING_WRITERS, PREFER_WRITER, FINISHED_WRITERS, WRITING, LAST_UPDATE)"
							+ " VALUES (?,0,0,1,0,0,?)", name, now);
					row = new Object[] { 0, 0, now };
				}
				int readers = ((Number) row[0]).intValue();
				int writing = ((Number) row[1]).intValue();
				if (now - ((Number) row[2]).longValue() > timeoutMillis) {
					readers = 0;
					writing = 0;
				}
				if (acquire) {
					if (writing != 0 || (!readOnly && readers > 0)) {
						return false;
					}
					if (readOnly) {
						readers++;
					} else {
						writing = 1;
					}
				} else if (readOnly) {
					readers = Math.max(0, readers - 1);
				} else {
					writing = 0;
				}
				q.update("UPDATE " + LockManager.TABLE + " SET READING_READERS=?, WRITING=?, LAST_UPDATE=? WHERE "
						+ LockManager.KEY_COLUMN + "=?", readers, writing, now, name);
				db.commit();
				return true;
			} catch (SQLException e) {
				// two nodes creating the same row, or a deadlock between them: try again
				if (tries >= MAX_TRIES || !(DatabaseSessionJDBC.isUniqueConstraintViolatedError(e)
						|| "40001".equals(e.getSQLState()) || e.getErrorCode() == 1213)) {
					throw e;
				}
				log.debug("retrying lock " + name, e);
			}
		}
	}
}
