/*
 * Bulk-loads list-type form data into two tables through one JDBC connection held as a single
 * transaction. The constructor prepares an eight-parameter insert for the member table and a
 * fourteen-parameter insert for the main table, and binds the main-table columns that stay fixed
 * for the whole load. setRecordId, setMemberId, setItemIdAndType and setParams bind values;
 * doInsert queues a member row from what is bound, and finishRecord queues a main row.
 * executeBatch flushes the queues, and commit or rollback ends the load and releases the
 * connection. When the DAO supplies extended callbacks, a nested wrapper delegates every call and
 * hands them the same connection.
 */
package jp.co.fenritia.hibiki.smartdb.csv;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateUtil;

public class ListTypeBulkLoaderCallbacks
        implements AbstractFormItemDataDAO.MemberTableBulkLoaderCallbacks {

    /**
     * Shared by both statements and cleared once commit, close or rollback has released it; commit
     * checks it to return early.
     */
    private Connection conn;
    /**
     * Member-table insert: parameters 1 to 8 take the member id, record id, item id, type, row,
     * blob, clob and number.
     */
    private PreparedStatement sql;
    /**
     * Main-table insert: parameter 1 takes the database id, 2 the record id, 3 the container item
     * id, 5 and 9 values from the member id, and 10 to 13 the account id and update date.
     */
    private PreparedStatement sql_d;
    /**
     * Serialized once at construction, so every row of the load carries the same update date.
     */
    private String updateDate;
    private Account updateAccount;
    private SmartDatabaseImpl targetDatabase;
    /**
     * Last record id set; getRecordId returns it and executeBatch reads it to decide whether to
     * flush.
     */
    private long recId;
    private long memberId;
    // Unused in the current implementation
    @SuppressWarnings("unused")
    private int recordIdBatchSize;
    @SuppressWarnings("unused")
    private long recordIdsObtainedUntil = -1;

    /**
     * Opens its own connection for the load and owns it.
     */
    protected ListTypeBulkLoaderCallbacks(SmartDatabaseImpl target,
            int containerItemId,
            Account updateAccount,
            int recordIdBatchSize)
            throws Exception {
        this(target, containerItemId, null, updateAccount, recordIdBatchSize,
                null);
    }

    /**
     * Runs on the caller's connection, which must have auto-commit off.
     */
    protected ListTypeBulkLoaderCallbacks(SmartDatabaseImpl target,
            int containerItemId,
            Account updateAccount,
            int recordIdBatchSize,
            Connection connection)
            throws Exception {
        this(target, containerItemId, null, updateAccount, recordIdBatchSize,
                connection);
    }

    private ListTypeBulkLoaderCallbacks(SmartDatabaseImpl target,
            int containerItemId,
            String tableName,
            Account updateAccount,
            int recordIdBatchSize,
            Connection connection)
                    throws Exception {
        targetDatabase = target;
        // A size below 1 is raised to 1, so 0 or -5 becomes 1.
        if (recordIdBatchSize < 1) {
            recordIdBatchSize = 1;
        }
        this.recordIdBatchSize = recordIdBatchSize;

        this.updateDate = DateUtil.serializeDate(new Date());
        this.updateAccount = updateAccount;

        // A connection opened here is owned by this object. A supplied one must already have
        // auto-commit off so that the whole load commits or rolls back as one transaction. Commit,
        // close and rollback close either kind.
        try {
            if (connection == null) {
                conn = Application.getHibikiApplication().getDBConnection();
                conn.setAutoCommit(false);
            } else {
                conn = connection;
                if (conn.getAutoCommit()) {
                    throw new SQLException(
                            "The connection must not be in auto-commit mode");
                }
            }

            // Both inserts list no columns, so the placeholders must follow the table's column order:
            // eight for the member table and fourteen for the main table.
            sql = conn.prepareStatement("insert into " + targetDatabase.getMemberTableName()
                    + " values (?,?,?,?,?,?,?,?)");
            sql_d = conn.prepareStatement("insert into " + targetDatabase.getTableName()
                    + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?) ");
            // values shared by every data row
            sql_d.setInt(3, containerItemId);
            // JDBC keeps a bound parameter until it is set again, so these constants go into every
            // row that finishRecord queues.
            sql_d.setInt(4, 22);
            sql_d.setInt(6, 0);
            sql_d.setInt(10, updateAccount.getId());
            sql_d.setString(11, this.updateDate);
            sql_d.setInt(12, updateAccount.getId());
            sql_d.setString(13, this.updateDate);
            sql_d.setInt(14, 0);

            // Main-table parameter 1 takes the database id only when a target is given.
            if (targetDatabase != null) {
                setDbId(targetDatabase.getId());
            }
        } catch (Exception e) {
            // On failure, a connection opened here is closed along with the statements, while a
            // supplied connection stays open for its owner. The exception is rethrown either way.
            if (connection == null) {
                close();
            } else {
                closeBatch();
            }
            throw e;
        }
    }

    @Override
    public void setItemIdAndType(int item_id, int type) throws SQLException {
        // Member-table parameters 3 and 4 persist, so later doInsert calls reuse them until this
        // is called again.
        sql.setInt(3, item_id);
        sql.setInt(4, type);
    }

    @Override
    public void setRecordId(long record_id) throws Exception {
        // The record id goes into parameter 2 of both inserts and is kept in recId.
        recId = record_id;
        sql.setLong(2, record_id);

        sql_d.setLong(2, record_id);
    }

    @Override
    public long startNewRecord() throws Exception {
        return 0;
    }

    @Override
    public void doInsert() throws SQLException {
        // Queues one member row from the parameters currently bound; nothing reaches the database
        // until executeBatch or commit.
        sql.addBatch();
    }

    @Override
    public long getRecordId() {
        return recId;
    }

    @Override
    public long getMemberId() {
        return memberId;
    }

    @Override
    public SmartDatabaseImpl getSmartDatabase() {
        return targetDatabase;
    }

    @Override
    public void setParams(Integer row, String blob,
            String clob, Number number) throws SQLException {
        // A null blob or clob is stored as the literal text "NULL", the same marker the main-table
        // row uses in its columns 7 and 8.
        if (blob == null) {
            blob = "NULL";
        }
        if (clob == null) {
            clob = "NULL";
        }
        // A null number or row falls back to AbstractFormItemDataDAO.zero.
        if (number == null) {
            number = AbstractFormItemDataDAO.zero;
        }
        if (row == null) {
            row = AbstractFormItemDataDAO.zero;
        }
        sql.setInt(5, row);
        sql.setString(6, blob);
        sql.setString(7, clob);
        // A BigDecimal is bound as is to keep its fraction. Any other Number goes through
        // longValue, so a Double of 2.7 is stored as 2.
        if (number instanceof BigDecimal) {
            BigDecimal bd = (BigDecimal) number;
            sql.setBigDecimal(8, bd);
        } else {
            sql.setLong(8, number.longValue());
        }
    }

    @Override
    public void setParams(int row, String blob, String clob, long numberL)
            throws SQLException {
        // Blob and clob get the same NULL marker as the other overload. Row and number are
        // primitives here, so there is no zero fallback and the long is bound directly.
        if (blob == null) {
            blob = "NULL";
        }
        if (clob == null) {
            clob = "NULL";
        }
        sql.setInt(5, row);
        sql.setString(6, blob);
        sql.setString(7, clob);
        sql.setLong(8, numberL);
    }

    @Override
    public void close() {
        // The statements close first, then the connection if it is still open, with failures
        // ignored. Clearing conn makes a later commit return at once.
        closeBatch();
        if (conn != null) {
            try {
                if (!conn.isClosed()) {
                    this.conn.close();
                }
            } catch (Exception ignored) {
            }
            conn = null;
        }
    }

    /**
     * Closes and clears both statements, skipping any already null and ignoring errors from close.
     */
    private void closeBatch() {
        if (this.sql != null) {
            try {
                this.sql.close();
            } catch (Exception e) {
            }
            this.sql = null;
        }
        if (this.sql_d != null) {
            try {
                this.sql_d.close();
            } catch (Exception e) {
            }
            this.sql_d = null;
        }
    }

    @Override
    public void commit() throws SQLException {
        // Safe to call again after a commit, close or rollback, since each of those clears conn.
        if (this.conn == null) {
            return;
        }
        // Batches are flushed and the statements closed before the commit. The finally block
        // closes the connection even when the commit fails, so the object cannot be reused after
        // this.
        try {
            if (this.sql != null) {
                // The member batch runs before the main batch.
                this.sql.executeBatch();
            }
            if (this.sql_d != null) {
                this.sql_d.executeBatch();
            }
            this.closeBatch();
            if (this.conn != null) {
                conn.commit();
            }
        } finally {
            try {
                this.conn.close();
            } catch (Exception ignored) {
            }
            this.conn = null;
            this.sql = null;
            this.sql_d = null;
        }
    }

    @Override
    public AbstractFormItemDataDAO.InternalBulkLoaderCallbacks createWrapperForExtendedBulkLoaderCallbacks(
            FormItemDataDAO dao) throws SQLException {
        AbstractFormItemDataDAO.ExtendedBulkLoaderCallbacks extendedOrNull = dao
                .getExtendedBulkLoaderCallbacks();
        // Without extended callbacks this object serves directly. Otherwise it is wrapped once,
        // and the wrapper refuses a second wrap.
        if (extendedOrNull == null) {
            return this;
        } else {
            return new ExtendedBulkLoaderCallbacksWrapper(this, extendedOrNull);
        }
    }

    @Override
    public void executeBatch() throws SQLException {
        // Both queues are flushed unless recId modulo 100 is 99. After setRecordId(199) nothing is
        // sent, and after setRecordId(200) both batches run. Rows left queued go out at the next
        // flush or at commit.
        if ((this.sql != null) && ((recId % 100) != 99)) {
            this.sql.executeBatch();
        }
        if ((this.sql_d != null) && ((recId % 100) != 99)) {
            this.sql_d.executeBatch();
        }
    }

    @Override
    public void finishRecord() throws SQLException {
        // Queues one main-table row from the bound record and member values; it does nothing once
        // the statements have been closed.
        if (this.sql_d != null) {
            sql_d.addBatch();
        }
    }

    @Override
    public Connection junit_getInternalConnection() {
        return null;
    }

    @Override
    public void rollback() {
        // Each statement is closed before the pending work is rolled back and the connection
        // closed. Each step ignores its own failure, so the later steps still run.
        if (this.sql != null) {
            try {
                this.sql.close();
                this.sql = null;
            } catch (Exception ignored) {
            }
        }
        if (this.sql_d != null) {
            try {
                this.sql_d.close();
                this.sql_d = null;
            } catch (Exception ignored) {
            }
        }
        if (this.conn != null) {
            try {
                this.conn.rollback();
                this.conn.close();
                this.conn = null;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Delegates every callback to the wrapped loader and adds only the lifecycle of the extended
     * callbacks.
     */
    private static class ExtendedBulkLoaderCallbacksWrapper
            implements AbstractFormItemDataDAO.MemberTableBulkLoaderCallbacks {
        private AbstractFormItemDataDAO.MemberTableBulkLoaderCallbacks member;
        private AbstractFormItemDataDAO.ExtendedBulkLoaderCallbacks extended;

        private ExtendedBulkLoaderCallbacksWrapper(
                ListTypeBulkLoaderCallbacks member,
                AbstractFormItemDataDAO.ExtendedBulkLoaderCallbacks extended) throws SQLException {
            this.member = member;
            this.extended = extended;
            // The extended callbacks get the same connection, so their writes share this load's
            // transaction.
            extended.initialize(member.conn, member.updateAccount,
                    member.updateDate);
        }

        @Override
        public void commit() throws SQLException {
            // The extended callbacks are closed before the member commit runs, which also closes
            // the shared connection.
            this.extended.close();
            this.member.commit();
        }

        @Override
        public AbstractFormItemDataDAO.InternalBulkLoaderCallbacks createWrapperForExtendedBulkLoaderCallbacks(
                FormItemDataDAO dao) {
            throw new UnsupportedOperationException("cannot wrap again");
        }

        @Override
        public void doInsert() throws SQLException {
            this.member.doInsert();
        }

        @Override
        public void finishRecord() throws SQLException {
            this.member.finishRecord();
        }

        @Override
        public AbstractFormItemDataDAO.ExtendedBulkLoaderCallbacks getExtendedBulkLoaderCallbacks() {
            // Unlike the outer class, which returns null, this returns the extended callbacks the
            // wrapper was built with.
            return this.extended;
        }

        @Override
        public Connection junit_getInternalConnection() {
            return this.member.junit_getInternalConnection();
        }

        @Override
        public void executeBatch() throws SQLException {
            this.member.executeBatch();
        }

        @Override
        public void rollback() {
            // As in commit, the extended callbacks close before the member's statements and
            // connection are released.
            this.extended.close();
            this.member.rollback();
        }

        @Override
        public void setItemIdAndType(int itemId, int type) throws SQLException {
            this.member.setItemIdAndType(itemId, type);
        }

        @Override
        public void setParams(Integer aInt, String blob,
                String clob, Number numberL) throws SQLException {
            this.member.setParams(aInt, blob, clob, numberL);
        }

        @Override
        public void setParams(int rowId, String blob,
                String clob, long numberL) throws SQLException {
            this.member.setParams(rowId, blob, clob, numberL);
        }

        @Override
        public long startNewRecord() throws Exception {
            return this.member.startNewRecord();
        }

        @Override
        public void setRecordId(long recordId) throws Exception {
            this.member.setRecordId(recordId);
        }

        @Override
        public void setDbId(long recordId) throws Exception {
            this.member.setDbId(recordId);
        }

        @Override
        public SmartDatabaseImpl getSmartDatabase() {
            return this.member.getSmartDatabase();
        }

        @Override
        public long getRecordId() {
            return this.member.getRecordId();
        }

        @Override
        public Account getLoadAccount() {
            return this.member.getLoadAccount();
        }

        @Override
        public void close() {
            // Here the member closes first, the reverse of the order used by commit and rollback.
            this.member.close();
            this.extended.close();
        }

        @Override
        public void setMemberId(long memberId) throws Exception {
            this.member.setMemberId(memberId);
        }

        @Override
        public long getMemberId() {
            return this.member.getMemberId();
        }
    }

    @Override
    public void setMemberId(long memberId) throws Exception {
        // Binds member-table parameter 1 and main-table parameters 5, 7, 8 and 9. The cast applies
        // before the subtraction, so member id 5 puts 4 in parameter 5 and 5 in parameter 9, while
        // 7 and 8 get the NULL marker.
        this.memberId = memberId;
        sql.setLong(1, memberId);
        sql_d.setInt(5, (int) memberId - 1);
        sql_d.setString(7, "NULL");
        sql_d.setString(8, "NULL");
        sql_d.setLong(9, memberId);
    }

    @Override
    public void setDbId(long dbId) throws Exception {
        // Main-table parameter 1; the constructor calls this with the target database id.
        sql_d.setLong(1, dbId);
    }

    @Override
    public AbstractFormItemDataDAO.ExtendedBulkLoaderCallbacks getExtendedBulkLoaderCallbacks() {
        return null;
    }

    @Override
    public Account getLoadAccount() {
        // The account given at construction, whose id is also bound into main-table parameters 10
        // and 12.
        return this.updateAccount;
    }
}
