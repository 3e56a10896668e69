/*
 * Implements a named read/write lock whose state is kept in one row of TBL_HBK_LOCK, so that
 * separate database connections from a Quartz ConnectionProvider share it. The entry points lock,
 * tryLock, update and unlock lead to beginRead, beginWrite, endRead and endWrite. Each of these
 * reads the row through getInfo with SELECT ... FOR UPDATE, inserting a default row when none
 * exists. It then changes the counters in an Info and writes them back through setInfo, which
 * deletes the row once nobody is reading, waiting or writing. Every write commits and so releases
 * the row lock, while waiting paths roll back, close, sleep and reconnect. A row whose LAST_UPDATE
 * is older than timeout is read as empty, so a holder that keeps the lock longer than that needs
 * update to refresh it.
 */
package jp.co.fenritia.hibiki.quartz.embedded;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jp.co.fenritia.insuite.system.HbkTables;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.utils.ConnectionProvider;

/**
 * One instance holds either the read side or the write side of the lock called name, chosen at
 * construction, and unlock releases whichever side that is.
 */
class ReadWriteLockImpl {

    private static Log log = LogFactory.getLog(ReadWriteLockImpl.class);

    /**
     * Value of the key column in TBL_HBK_LOCK, so instances built with the same name share one row
     * and one lock state.
     */
    private String name;

    /**
     * Chooses beginRead/endRead when true and beginWrite/endWrite when false, and also picks the
     * word "read" or "write" in log and exception messages.
     */
    private boolean readOnly = false;

    /**
     * 排他ロックのタイムアウト時間。 ミリ秒設定
     */
    private long timeout = 180000;

    /**
     * Pause between getInfo attempts when inserting the default row fails.
     */
    private final long wait = 100; // ms

    /**
     * Upper bound on attempts in the retry loops of unlock and update; on success each loop breaks
     * after its first pass.
     */
    private final long limit = 1000 * 1; // ちょっと短いかも

    /**
     * Source of a fresh connection for every database round trip; no connection is kept between
     * calls.
     */
    private final ConnectionProvider connPro;

    /**
     * Time the lock was obtained, set only when trace logging is on and used by unlock to report
     * how long the lock was kept.
     */
    private long locked;

    /**
     * lockTimeOut is in seconds and replaces the default timeout, for example 180 gives 180000 ms.
     */
    ReadWriteLockImpl(ConnectionProvider connPro, String name, boolean readOnly, int lockTimeOut) {
        this.connPro = connPro;
        setReadOnly(readOnly);
        setName(name);

        // ミリ秒に変換
        this.timeout = lockTimeOut * 1000;
    }

    /**
     * In-memory copy of one TBL_HBK_LOCK row; TRUE and FALSE serve as 1/0 flags, and FALSE also
     * serves as the zero starting value of the counters.
     */
    private class Info {
        static final int TRUE = 1;
        static final int FALSE = 0;
        Info(String key) {
            this.key = key;
        }

        String key = "";
        int readingReaders = FALSE;
        int waitingWriters = FALSE;
        /**
         * A fresh row prefers writers, so readers wait while any writer is queued until a reader
         * releases or a writer finishes.
         */
        int preferWriter = TRUE;
        int writing = FALSE;
        /**
         * Count of completed writes; beginWrite compares it against each writer's queue position
         * to serve writers in arrival order.
         */
        int finishedWriters = FALSE;
    }

    private void setName(String key) {
        this.name = key;
    }

    private void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    void lock() {
        try {
            // In blocking mode lock returns false only when the wait sleep is interrupted. This
            // method then restores the interrupt flag and throws without holding the lock.
            if (!lock(false)) {
                Thread.currentThread().interrupt();
                String rw = (this.readOnly ? "read" : "write");
                throw new RuntimeException("Interrupted while waiting for " + rw + " lock on " + this.name);
            }
        } catch (SQLException e) {
            String rw = (this.readOnly ? "read" : "write");
            throw new RuntimeException("Failed to obtain " + rw + " lock on " + this.name, e);
        }
    }

    /**
     * Non-blocking attempt: returns false when the lock is held, and also when any exception
     * occurs, which is logged at info level instead of thrown.
     */
    boolean tryLock() {
        try {
            return lock(true);
        } catch (Exception e) {
            String rw = (this.readOnly ? "read" : "write");
            log.info("Failed to obtain " + rw + " lock on " + this.name, e);
            return false;
        }
    }

    /**
     * Shared by lock and tryLock; nowait makes beginRead/beginWrite return false on the first
     * conflict instead of sleeping and polling.
     */
    private boolean lock(boolean nowait) throws SQLException {
        boolean result = false;
        long start = System.currentTimeMillis();
        if (this.readOnly)
            result = beginRead(nowait);
        else
            result = beginWrite(nowait);

        // The timestamp in locked is only recorded here, so the "kept for" figure in unlock is
        // meaningful only when trace logging was on at lock time.
        if (log.isTraceEnabled()) {
            this.locked = System.currentTimeMillis();
            long taken = this.locked - start;
            String rw = (this.readOnly ? "read" : "write");
            if (result)
                log.trace("obtained " + rw + " lock " + this.name + " after " + taken
                        + " ms");
            else
                log.trace("failed to " + rw + " lock " + this.name
                        + " after " + taken + " ms");
        }
        return result;
    }

    /**
     * Must follow a successful lock on the same instance; it opens its own connection and releases
     * the side chosen by readOnly.
     */
    void unlock() throws InterruptedException, SQLException {
        Connection conn = null;
        long start = System.currentTimeMillis();
        for (int count = 0; count < this.limit; count++) {
            try {
                // 接続
                conn = getConnection();
                // アンロック実施
                if (this.readOnly)
                    endRead(conn);
                else
                    endWrite(conn);
                break;
            } catch (SQLException e) {
                // isSerializeError returns false for every exception, so the first SQLException
                // ends the loop with a "database too busy" SQLException.
                if (isSerializeError(e, conn)) {
                    // スレッド間競合

                    // 接続クローズ
                    conn = safeClose(conn);

                    // 再試行
                    continue;
                }
                // 再試行失敗

                // 異常送出
                throw new SQLException("database too busy to get lock on "
                                + this.name);
            } finally {
                // 接続クローズ
                conn = safeClose(conn);
            }
        }

        if (log.isTraceEnabled()) {
            long taken = System.currentTimeMillis() - start;
            String rw = (this.readOnly ? "read" : "write");
            log.trace("unlocked " + rw + " lock " + this.name + " after " + taken
                    + " ms, kept for " + (start - this.locked) + " ms");
        }
    }

    /**
     * 排他ロックの永続化を継続する。
     *
     * @throws InterruptedException
     * @throws SQLException
     *
     */
    void update() throws InterruptedException, SQLException {
        // Refreshes LAST_UPDATE on the row without changing the counters, so select_db does not
        // treat a long-held lock as expired and reset it.
        Connection conn = null;

        // アクセス試行
        for (int count = 0; count < this.limit; count++) {
            try {
                // 接続
                conn = getConnection();

                // ロックのアップデート
                Info info = getInfo(conn, this.name, this.timeout);
                update_db(conn, info, true);
                break;
            } catch (SQLException e) {
                if (isSerializeError(e, conn)) {
                    // スレッド間競合

                    // 接続クローズ
                    conn = safeClose(conn);

                    // 再試行
                    continue;
                }
                // 再試行失敗

                // 異常送出
                throw new SQLException("database too busy to get lock on "
                                + this.name);
            } finally {
                // 接続クローズ
                conn = safeClose(conn);
            }
        }
    }

    /**
     * A reader may proceed when no writer holds the lock and either writers are not preferred or
     * none are waiting; it then adds itself to readingReaders.
     */
    private boolean beginRead(boolean nowait) throws SQLException {
        Connection conn = null;
        try {
            conn = getConnection();

            Info info = null;
            while (conn != null) {
                info = getInfo(conn, this.name, this.timeout);

                if (info.writing != Info.TRUE
                        && (info.preferWriter != Info.TRUE || info.waitingWriters <= 0))
                    break;
                // The finally block closes the connection, which rolls back and releases the row
                // lock taken by getInfo.
                if (nowait)
                    return false; // TRY

                // Rolling back before sleeping releases the FOR UPDATE row lock, so the holder can
                // unlock while this reader waits.
                conn = safeClose(safeRollback(conn));

                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    // Returns false without touching the row, because a waiting reader never
                    // records itself in it.
                    return false;
                }

                conn = getConnection();
            }

            // Writing through setInfo commits the new reader count and releases the row lock.
            info.readingReaders++;
            setInfo(conn, info);
            return true;
        } finally {
            safeClose(conn);
        }
    }

    /**
     * Writers queue by ticket: each takes a position and proceeds only when no writer or reader is
     * active and all writers ahead of it have finished.
     */
    private boolean beginWrite(boolean nowait) throws SQLException {
        Connection conn = null;
        try {
            conn = getConnection();

            Info info = getInfo(conn, this.name, this.timeout);
            // Ticket taken before counting itself, for example finishedWriters 3 and
            // waitingWriters 1 give order 4, so this writer waits until finishedWriters reaches 4.
            int order = info.finishedWriters + info.waitingWriters;
            info.waitingWriters++;
            while (conn != null) {
                // waitingWriters is at least 1 here because it includes this writer, so in
                // practice the order <= finishedWriters test decides; a first writer on an empty
                // row gets order 0 and passes at once.
                if (info.writing != Info.TRUE && info.readingReaders <= 0
                        && (info.waitingWriters <= 0 || order <= info.finishedWriters))
                    break;
                // The in-memory waitingWriters increment is not yet stored, and the rollback in
                // safeClose discards any uncommitted change.
                if (nowait)
                    return false; // TRY

                //ロックテーブルのアップデート
                update_db(conn, info, false);

                // update_db has already committed the queued count without touching LAST_UPDATE,
                // so other instances can see this writer waiting.
                conn = safeClose(conn);

                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    // On interrupt it reconnects to take itself off the waiting count before
                    // reporting failure, so queued writers behind it are not left blocked.
                    conn = getConnection();
                    info = getInfo(conn, this.name, this.timeout);
                    if (0 < info.waitingWriters)
                        info.waitingWriters--;
                    setInfo(conn, info);
                    return false;
                }

                conn = getConnection();
                info = getInfo(conn, this.name, this.timeout);
            }
            // Leaves the queue and marks the row as written; finishedWriters is advanced later by
            // endWrite.
            if (0 < info.waitingWriters)
                info.waitingWriters--;
            info.writing = Info.TRUE;
            setInfo(conn, info);
            return true;
        } finally {
            safeClose(conn);
        }
    }

    /**
     * Decrementing only above zero keeps the count from going negative if the row was reset by
     * timeout while the lock was held.
     */
    private void endRead(Connection conn) throws SQLException {
        Info info = getInfo(conn, this.name, this.timeout);
        if (0 < info.readingReaders)
            info.readingReaders--;
        // After a reader leaves, writers are preferred again, so new readers yield to any queued
        // writer.
        info.preferWriter = Info.TRUE;
        setInfo(conn, info);
    }

    private void endWrite(Connection conn) throws SQLException {
        Info info = getInfo(conn, this.name, this.timeout);
        info.writing = Info.FALSE;
        // After a write, readers are preferred so that waiting readers get a turn before the next
        // writer.
        info.preferWriter = Info.FALSE;
        info.finishedWriters++;
        setInfo(conn, info);
    }

    /**
     * Returns the row locked FOR UPDATE on conn, inserting a default row first when none exists,
     * and throws after 10 attempts without a row.
     */
    private Info getInfo(Connection conn, String key, long timeout) throws SQLException {
        final int max_count = 10;
        int count = 0;
        Info info = null;
        while (info == null && count++ < max_count) {
            info = select_db(conn, key, timeout);
            if (info == null) {
                try {
                    // A failed insert, for example because another connection inserted the same
                    // key at that moment, is ignored and the select is tried again after a short
                    // sleep.
                    insert_db(conn, new Info(key));
                } catch (SQLException e) {
                    try {
                        Thread.sleep(this.wait);
                    } catch (InterruptedException e1) {
                        // Restores the interrupt flag and keeps retrying, because this method can
                        // only report failure by exception.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        // Reached only when all 10 attempts found no row.
        if (info == null) {
            throw new SQLException("database too busy to get lock on "
                            + this.name);
        }
        return info;
    }

    /**
     * Deletes the row when no one reads, waits or writes, so an idle lock leaves no row behind;
     * otherwise it updates the row and stamps LAST_UPDATE.
     */
    private void setInfo(Connection conn, Info info) throws SQLException {
        if (info.readingReaders == 0 && info.waitingWriters == 0
                && info.writing == 0) {
            delete_db(conn, info);
        } else {
            update_db(conn, info, true);
        }
    }

    /**
     * Returns null when the key has no row, and the FOR UPDATE clause keeps the row locked until
     * conn commits or rolls back.
     */
    private Info select_db(Connection conn, String key, long timeout) throws SQLException {
        final String KEY_NAME = HbkTables.getTblHbkLockColumnKeyName(conn);

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT READING_READERS, WAITING_WRITERS, PREFER_WRITER, FINISHED_WRITERS, WRITING, LAST_UPDATE ");
        sql.append("FROM TBL_HBK_LOCK ");
        sql.append("WHERE " + KEY_NAME + " = ? ");
        sql.append("FOR UPDATE");

        PreparedStatement st = null;
        ResultSet rset = null;

        try {
            st = conn.prepareStatement(sql.toString());
            st.setString(1, key);

            try {
                rset = st.executeQuery();
                if (rset.next()) {
                    Info info = new Info(key);
                    info.readingReaders = rset.getInt("READING_READERS");
                    info.waitingWriters = rset.getInt("WAITING_WRITERS");
                    info.preferWriter = rset.getInt("PREFER_WRITER");
                    info.finishedWriters = rset.getInt("FINISHED_WRITERS");
                    info.writing = rset.getInt("WRITING");
                    long lastupdate = rset.getLong("LAST_UPDATE");
                    // 最終更新日よりタイムアウト時間が経過した場合は強制的にロックをクリーンアップ。
                    if (timeout < (System.currentTimeMillis() - lastupdate)) {
                        // Replaces the values read with defaults of zero counts and preferWriter
                        // TRUE, keeping only the key, which frees a lock whose holder stopped
                        // refreshing it.
                        info = new Info(info.key);
                    }
                    return info;
                }

                return null;
            } finally {
                rset = safeClose(rset);
            }

        } catch (SQLException e) {
            conn = safeRollback(conn);
            log.error(null, e);
            throw e;
        } finally {
            st = safeClose(st);
        }
    }

    /**
     * Writes a row with current LAST_UPDATE and commits; a failure is rolled back and rethrown to
     * getInfo.
     */
    private void insert_db(Connection conn, Info info) throws SQLException {
        final String KEY_NAME = HbkTables.getTblHbkLockColumnKeyName(conn);

        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO TBL_HBK_LOCK ");
        sql.append("(" + KEY_NAME + ", READING_READERS, WAITING_WRITERS, PREFER_WRITER, FINISHED_WRITERS, WRITING, LAST_UPDATE) ");
        sql.append("VALUES ");
        sql.append("(?, ?, ? ,?, ?, ?, ?)");

        PreparedStatement st = null;

        try {
            st = conn.prepareStatement(sql.toString());
            int index = 1;
            st.setString(index++, info.key);
            st.setInt(index++, info.readingReaders);
            st.setInt(index++, info.waitingWriters);
            st.setInt(index++, info.preferWriter);
            st.setInt(index++, info.finishedWriters);
            st.setInt(index++, info.writing);
            st.setLong(index++, System.currentTimeMillis());
            st.executeUpdate();
            conn.commit();

        } catch (SQLException e) {
            conn = safeRollback(conn);
            throw e;
        } finally {
            st = safeClose(st);
        }
    }

    /**
     * modifyLastUpdate false lets beginWrite store its waiting count without extending the life of
     * a lock held by someone else.
     */
    private void update_db(Connection conn, Info info, boolean modifyLastUpdate) throws SQLException {
        final String KEY_NAME = HbkTables.getTblHbkLockColumnKeyName(conn);

        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE TBL_HBK_LOCK ");
        sql.append("SET  ");
        if (modifyLastUpdate) {
            sql.append("LAST_UPDATE = ?, ");
        }
        sql.append("READING_READERS = ?, ");
        sql.append("WAITING_WRITERS = ?, ");
        sql.append("PREFER_WRITER = ?, ");
        sql.append("FINISHED_WRITERS = ?, ");
        sql.append("WRITING = ? ");
        sql.append("WHERE " + KEY_NAME + " = ? ");
        PreparedStatement st = null;

        try {
            st = conn.prepareStatement(sql.toString());
            int index = 1;
            if (modifyLastUpdate) {
                st.setLong(index++, System.currentTimeMillis());
            }
            st.setInt(index++, info.readingReaders);
            st.setInt(index++, info.waitingWriters);
            st.setInt(index++, info.preferWriter);
            st.setInt(index++, info.finishedWriters);
            st.setInt(index++, info.writing);
            st.setString(index++, info.key);
            st.executeUpdate();
            // The commit both stores the values and releases the row lock taken by select_db.
            conn.commit();

        } catch (SQLException e) {
            conn = safeRollback(conn);
            log.error(null, e);
            throw e;
        } finally {
            st = safeClose(st);
        }
    }

    /**
     * Removes the row and commits; the next getInfo for this key inserts a fresh default row.
     */
    private void delete_db(Connection conn, Info info) throws SQLException {
        final String KEY_NAME = HbkTables.getTblHbkLockColumnKeyName(conn);

        PreparedStatement st = null;

        try {
            st = conn.prepareStatement("DELETE FROM TBL_HBK_LOCK WHERE " + KEY_NAME + " = ? ");
            int index = 1;
            st.setString(index++, info.key);
            st.executeUpdate();
            conn.commit();

        } catch (SQLException e) {
            conn = safeRollback(conn);
            log.error(null, e);
            throw e;
        } finally {
            st = safeClose(st);
        }
    }

    private Connection getConnection() throws SQLException {
        Connection conn = this.connPro.getConnection();
        // Auto-commit is turned off so the FOR UPDATE row lock lasts across the select and the
        // later update, insert or delete.
        conn.setAutoCommit(false);
        return conn;
    }

    private boolean isSerializeError(SQLException e, Connection conn) {
        boolean isSerializeError = false;
        return isSerializeError;
    }

    /**
     * Returns conn unchanged so callers can chain it, for example safeClose(safeRollback(conn)).
     */
    private Connection safeRollback(Connection conn) {
        if (conn != null) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                log.error(null, e);
            }
        }
        return conn;
    }

    /**
     * Each safeClose returns null when the close succeeds and the original object when it fails,
     * so callers reassign the result and a later finally does not close it twice.
     */
    private ResultSet safeClose(ResultSet rset) {
        if (rset != null) {
            try {
                rset.close();
                rset = null;
            } catch (SQLException e) {
                log.error(null, e);
            }
        }
        return rset;
    }

    private PreparedStatement safeClose(PreparedStatement st) {
        if (st != null) {
            try {
                st.close();
                st = null;
            } catch (SQLException e) {
                log.error(null, e);
            }
        }
        return st;
    }

    private Connection safeClose(Connection conn) {
        if (conn != null) {
            // Rolling back first discards any uncommitted change and releases the row lock before
            // the connection goes back to the provider.
            safeRollback(conn);
            try {
                conn.close();
                conn = null;
            } catch (SQLException e) {
                log.error(null, e);
            }
        }
        return conn;
    }
}
