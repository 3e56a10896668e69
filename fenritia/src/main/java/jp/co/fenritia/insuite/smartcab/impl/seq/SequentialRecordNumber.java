/*
 * Hands out numbers from counters held as rows of TBL_CAB_SEQ_NUMBER, matched by cabinet id,
 * sequence name and unit. getNextValueBatch opens its own "hibikiseq" session and transaction, and
 * getNextValues locks the row with SELECT ... FOR UPDATE, adds the requested amount to CUR_NUM and
 * writes it back, so concurrent callers wait on the row until commit. Rows are not created here on
 * demand: a missing row yields -1, so insertRecord must have added it first.
 * checkSequentialNumberTable creates the table and its CUR_UNIT index at most once per class
 * loader, caching the outcome in a static flag.
 */
package jp.co.fenritia.insuite.smartcab.impl.seq;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.Lock;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DbString;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages sequential numbers per cabinet, sequence name and unit, stored in
 * the table TBL_CAB_SEQ_NUMBER.
 */

public class SequentialRecordNumber {
    private static Log log = LogFactory.getLog(SequentialRecordNumber.class);

    /**
     * Null until checkSequentialNumberTable has run; read and written only inside its synchronized
     * block.
     */
    private static Boolean hasSequentialNumberTable = null;

    /**
     * Gets the next single value; see getNextValueBatch().
     * 
     * @param dbId
     * @param seqName
     * @param curUnit
     * @return the next value
     */
    public static long getNextValue(final long dbId, final String seqName, final String curUnit) {
        // Same results as the batch call with amount 1: the new value, -1 when no row matches, or
        // 0 when the transaction failed early.
        return getNextValueBatch(dbId, seqName, curUnit, 1);
    }

    /**
     * Starts a transaction with its own local DatabaseSession and delegates the task of getting the next value to
     * getNextValues(). <br>
     * 
     * @param dbId
     *            the cabinet id
     * @param seqName
     *            the sequence name
     * @param curUnit
     *            the current unit
     * @param amount
     *            the amount of values to reserve
     * @return the new value, or 0 if an error occurred
     */
    public static long getNextValueBatch(final long dbId, final String seqName, final String curUnit,
                                         final int amount) {
        // Stays 0 if anything fails before getNextValues returns, which is the error value callers
        // then receive.
        long nextValue = 0;
        DatabaseSession db = null;
        try {
            // Its own session and transaction: the row lock taken in getNextValues is held only
            // until the commit below.
            db = Application.getHibikiApplication().getDatabaseSession("hibikiseq");
            db.beginTransaction();
            nextValue = getNextValues(db, dbId, seqName, curUnit, amount);
            db.commit();
        } catch (final Exception exception) {
            if (db != null) {
                db.rollback();
            }
            // Exceptions are not rethrown; after the rollback the caller only sees the returned
            // value.
            return nextValue;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return nextValue;
    }

    /**
     * Increments CUR_NUM of the matching row in TBL_CAB_SEQ_NUMBER by the given amount and returns the new value.
     * Must be run inside a transaction.
     * 
     * @param db
     * @param dbId
     * @param dbString
     * @param curUnit
     * @param amount
     * @return the new value, or -1 if there is no matching row
     */
    private static long getNextValues(final DatabaseSession db, final long dbId, final String dbString,
                                      final String curUnit, final int amount) throws SQLException {
        long beginTime = 0;
        if (log.isTraceEnabled()) {
            beginTime = System.currentTimeMillis();
        }
        try {
            long nextVal = 0;
            // Name and unit go through DbString.convert, the same conversion insertRecord applies,
            // so the bound values match the stored ones.
            final String seqName = DbString.convert(dbString);
            final String nrmCurUnit = DbString.convert(curUnit);
            PreparedStatement st = null;
            ResultSet rset = null;
            boolean hasRecord = false;

            try {
                // FOR UPDATE locks the matching row until the transaction ends, so two callers
                // cannot both read the same CUR_NUM and store the same result.
                final String sql =
                        "SELECT CUR_NUM FROM TBL_CAB_SEQ_NUMBER"
                                + " WHERE DB_ID=?" + " AND SEQ_NAME=?" + " AND CUR_UNIT=?" + " FOR UPDATE"; // Synchronize
                // with
                // other
                // writing
                // threads

                st = db.getConnection().prepareStatement(sql);
                int idx = 1;
                st.setLong(idx++, dbId);
                st.setString(idx++, seqName);
                st.setString(idx++, nrmCurUnit);
                rset = st.executeQuery();

                // Only the first row is read; if nothing matches, hasRecord stays false and no
                // update is issued.
                if (rset.next()) {
                    hasRecord = true;
                    nextVal = rset.getLong(1);
                }
            } finally {
                if (st != null) {
                    st.close();
                }
            }

            if (!hasRecord) {
                // No counter row for this cabinet, name and unit: nothing is written and -1 goes
                // back through getNextValueBatch unchanged.
                return -1;
            }

            final String sql =
                    "UPDATE TBL_CAB_SEQ_NUMBER" + " SET CUR_NUM=?"
                            + " WHERE DB_ID=?" + " AND SEQ_NAME=?" + " AND CUR_UNIT=?";

            // Example: CUR_NUM 41 with amount 5 stores and returns 46, the last of the five values
            // 42 to 46; with amount 1 the result is 42.
            nextVal += amount;
            try {
                st = db.getConnection().prepareStatement(sql);
                int idx = 1;
                st.setLong(idx++, nextVal);
                st.setLong(idx++, dbId);
                st.setString(idx++, seqName);
                st.setString(idx++, nrmCurUnit);
                st.executeUpdate();
            } finally {
                if (st != null) {
                    st.close();
                }
            }

            return nextVal;
        } finally {
            if (log.isTraceEnabled()) {
                // beginTime was set only when tracing was enabled on entry, so the elapsed time is
                // meaningful only in that case.
                log.trace("#getNextValue() took " + new Long(System.currentTimeMillis() - beginTime).toString() + "[ms]");
            }
        }
    }

    /**
     * Inserts a new row into TBL_CAB_SEQ_NUMBER using its own DatabaseSession.
     * 
     * @param dbId
     * @param seqName
     * @param curUnit
     * @param curNum
     * @throws DAOException
     * @throws SQLException
     */
    public static void insertRecord(final long dbId, final String seqName, final String curUnit,
        final long curNum)
                    throws DAOException, SQLException {
        DatabaseSession db = null;
        try {
            // The default session is used and no transaction is begun here, unlike
            // getNextValueBatch.
            db = Application.getHibikiApplication().getDatabaseSession();
            insertRecord(db, dbId, seqName, curUnit, curNum);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private static void insertRecord(final DatabaseSession db, final long dbId, final String seqName,
        final String curUnit,
        final long curNum) throws DAOException, SQLException {
        final String sql =
                "INSERT INTO TBL_CAB_SEQ_NUMBER("
                        + "DB_ID,SEQ_NAME,CUR_UNIT,CUR_NUM,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE) VALUES(?,?,?,?,?,?,?,?) ";
        final Account account = SessionValidator.getRequestAccount();
        // UPD_DATE and REG_DATE both receive this one serialized timestamp.
        final String now = DateUtil.serializeDate(new Date());

        PreparedStatement st = null;
        try {
            st = db.getConnection().prepareStatement(sql);
            int idx = 1;
            st.setLong(idx++, dbId);
            st.setString(idx++, DbString.convert(seqName));
            st.setString(idx++, DbString.convert(curUnit));
            st.setLong(idx++, curNum);
            // the request account may be null; 0 is used then
            st.setInt(idx++, (account != null) ? account.getId() : 0);
            st.setString(idx++, now);
            st.setInt(idx++, (account != null) ? account.getId() : 0);
            st.setString(idx++, now);
            st.executeUpdate();
        } finally {
            if (st != null) {
                st.close();
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("Insert TBL_CAB_SEQ_NUMBER record.");
        }
    }

    /**
     * Checks whether TBL_CAB_SEQ_NUMBER exists and creates it if not. The result is cached.
     * 
     * @throws Exception
     */
    public static boolean checkSequentialNumberTable() throws Exception {
        // Class-level synchronization lets one thread at a time check or create the table; once
        // the flag is set, later calls return it without touching the database.
        synchronized (SequentialRecordNumber.class) {
            if (hasSequentialNumberTable != null) {
                return hasSequentialNumberTable.booleanValue();
            }

            // Both branches set the flag to true; a failed create throws out of this method and
            // leaves the flag null, so the next call tries again.
            if (_checkSequentialNumberTable()) {
                hasSequentialNumberTable = new Boolean(true);
            } else {
                createSequentialNumberTable();
                hasSequentialNumberTable = new Boolean(true);
            }
            return hasSequentialNumberTable == null ? false : hasSequentialNumberTable.booleanValue();
        }
    }

    /**
     * Creates TBL_CAB_SEQ_NUMBER and its index under a lock, unless the table already exists.
     */
    private static void createSequentialNumberTable() throws Exception {
        // The application lock named after the table guards creation in addition to the
        // class-level synchronization of the caller.
        final Lock lock = Application.getHibikiApplication().getLockManager().getLock("TBL_CAB_SEQ_NUMBER");
        try {
            lock.lock();
            // Checked again after acquiring the lock, since another holder of the lock may have
            // created the table after the first check.
            if (_checkSequentialNumberTable()) {
                return;
            }
            DatabaseSession db = null;
            try {
                PreparedStatement st = null;
                db = Application.getHibikiApplication().getDatabaseSession();

                // Column types are requested from the session by these type names rather than
                // written into the SQL directly.
                final String n18 = db.getTypeString("NUMBER(18)");
                final String n10 = db.getTypeString("NUMBER(10)");
                final String n5 = db.getTypeString("NUMBER(5)");
                final String vc120 = db.getTypeString("VARCHAR2(120)");
                final String vc19 = db.getTypeString("VARCHAR2(19)");

                StringBuilder sqlbuf = new StringBuilder();
                sqlbuf.append("CREATE TABLE TBL_CAB_SEQ_NUMBER (");
                sqlbuf.append("DB_ID " + n18 + " NOT NULL,"); // 1, PK
                sqlbuf.append("SEQ_NAME " + vc120 + " NOT NULL,"); // 2, PK
                sqlbuf.append("CUR_UNIT " + vc120 + " NOT NULL,"); // 3
                sqlbuf.append("CUR_NUM " + n18 + " DEFAULT 0 NOT NULL,"); // 4
                sqlbuf.append("UPD_ACCOUNT " + n10 + " NOT NULL,"); // 5
                sqlbuf.append("UPD_DATE " + vc19 + " NOT NULL,"); // 6
                sqlbuf.append("REG_ACCOUNT " + n10 + " NOT NULL,"); // 7
                sqlbuf.append("REG_DATE " + vc19 + " NOT NULL,"); // 8
                sqlbuf.append("DEL_FLAG " + n5 + " DEFAULT 0 NOT NULL,"); // 9
                sqlbuf.append("PRIMARY KEY (DB_ID, SEQ_NAME)");
                sqlbuf.append(")");
                st = db.getConnection().prepareStatement(sqlbuf.toString());
                try {
                    st.executeUpdate();
                } finally {
                    st.close();
                    st = null;
                }

                // index on CUR_UNIT
                sqlbuf = new StringBuilder();
                sqlbuf.append("CREATE INDEX IDX_CAB_SEQ_NUMBER_1 ON TBL_CAB_SEQ_NUMBER (");
                sqlbuf.append("CUR_UNIT"); // 1
                sqlbuf.append(")");
                st = db.getConnection().prepareStatement(sqlbuf.toString());
                try {
                    st.executeUpdate();
                } finally {
                    st.close();
                    st = null;
                }
            } finally {
                if (db != null) {
                    db.close();
                }
            }

            if (log.isTraceEnabled()) {
                log.trace("Create TBL_CAB_SEQ_NUMBER table.");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns true if TBL_CAB_SEQ_NUMBER can be queried, false on an SQL error.
     */
    private static boolean _checkSequentialNumberTable() {
        DatabaseSession db = null;
        boolean exists;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();

            // Only whether the query runs matters; its result set is never read.
            final String sql = "SELECT DB_ID FROM TBL_CAB_SEQ_NUMBER WHERE DB_ID=0";

            PreparedStatement st = null;
            ResultSet rset = null;
            try {
                st = db.getConnection().prepareStatement(sql);
                rset = st.executeQuery();
                // Reached only when the query executed, so an existing table reports true whether
                // or not it holds rows.
                exists = true;
            } finally {
                if (rset != null) {
                    rset.close();
                }
                if (st != null) {
                    st.close();
                }
            }

        } catch (final SQLException e) {
            // Every SQLException is read as a missing table, which leads
            // checkSequentialNumberTable to attempt the create.
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return exists;
    }

}
