/*
 * Bulk-loads form item values record by record through callbacks from AbstractFormItemDataDAO,
 * recording each failed record instead of stopping the load. beginLoad or beginLoadTest must be
 * called first: both roll back any pending load and reset the error list, the imported-record list
 * and the record counter that loadItemData then fills. Each record is validated by its item when
 * the item is an AbstractFormItem, then written by the DAO's bulkInsert through a per-record
 * wrapper around the basic callbacks. commit flushes the batched callbacks and commits the shared
 * connection, while rollback and close discard the basic callbacks and leave the session open.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FormItemLoader implements BulkLoader {


    SmartDatabaseImpl target;
    private ArrayList<BulkLoadError> errors;
    private ArrayList<Long> importedRecords;
    private int recordNo;
    private AbstractFormItemDataDAO.InternalBulkLoaderCallbacks basicCallbacks;
    private final Map<Long,AbstractFormItemDataDAO.InternalBulkLoaderCallbacks> definedItemCallbacks = new HashMap<Long,AbstractFormItemDataDAO.InternalBulkLoaderCallbacks>();
    private static final Log log = LogFactory.getLog(FormItemLoader.class);
    private final Connection conn;
    private Account updateAccount;

    public FormItemLoader(SmartDatabaseImpl database, DatabaseSession db) {
        target = database;
        // conn is null when no session is given; beginLoad rejects that case, and beginLoadTest
        // does not use the connection.
        conn = db != null ? db.getConnection() : null;
    }

    private void initializeLoad(Account updateAccount, AbstractFormItemDataDAO.InternalBulkLoaderCallbacks basicCallbacks) throws Exception {
        // Any batch left by an earlier unfinished load is discarded before the state is reset, so
        // a new load never commits rows from a previous one.
        rollback();
        this.basicCallbacks = basicCallbacks;
        errors = new ArrayList<BulkLoadError>();
        importedRecords = new ArrayList<Long>();
        recordNo = 0;
        this.updateAccount = updateAccount;
    }

    @Override
    public void enableFormItemValidation(boolean on) {
        // does nothing
    }

    @Override
    public void beginLoad(Account updateAccount, int[] itemIds, int expectedNumberOfRows) throws Exception {
        // This check runs before initializeLoad, so a failed begin leaves the earlier load state
        // untouched.
        if (conn == null) throw new SQLException("connection is null!");

        initializeLoad(updateAccount,
                new AbstractFormItemDataDAO.BasicBulkLoaderCallbacks(target, updateAccount, expectedNumberOfRows, conn));
    }

    @Override
    public void beginLoadTest(Account updateAccount, int[] itemIds) throws Exception {
        // Uses NullBulkLoaderCallbacks and passes no connection, so it works even when the loader
        // was built without a session.
        initializeLoad(updateAccount,
                new AbstractFormItemDataDAO.NullBulkLoaderCallbacks(target,updateAccount));
    }

    @Override
    public boolean loadRecord(Object[] data) {
        // The array holds db id, record id, FormItem, DAO and serialized value in that order; a
        // wrong element type throws ClassCastException here, outside loadItemData's catch, so it
        // reaches the caller.
        return loadItemData(
                LongSet.convertToLong(data[0]),
                LongSet.convertToLong(data[1]),
                (FormItem) data[2],
                (FormItemDataDAO) data[3],
                data[4]
        );
    }

    public boolean loadItemData(long dbId, long recordId, FormItem item, FormItemDataDAO dao, Object serializedForm) {
        // The counter is raised for every attempt, failed ones included, so it is the 1-based
        // position used in log lines and errors; the third call is always record 3.
        recordNo++;
        try {
            // Items with a positive defId are rejected; the exception is caught below and recorded
            // as an error for this record.
            if (item.getDefId() > 0) {
                throw new UnsupportedOperationException(
                        "Defined Items not supported by SmartDB, defId = " + item.getDefId());
            } else {
                AbstractFormItemDataDAO.InternalBulkLoaderCallbacks call = basicCallbacks.createWrapperForExtendedBulkLoaderCallbacks(dao);
                call.setRecordId(recordId);
                call.setItemIdAndType(item.getId(), dao.getType());
                call.setDbId(dbId);
                if (item instanceof AbstractFormItem) {
                    ActionErrorException error = null;
                    try {
                        error = ((AbstractFormItem)item).validateForBulkLoad(serializedForm);
                    } catch (Exception e) {
                        log.info("error validating import data "+serializedForm, e);
                        throw new ActionErrorException("BulkLoadError.exception", "CAB")
                                .setAsCauseFor(e);
                    }
                    if (error != null)
                        throw error.setAsCauseFor(new IllegalArgumentException("the value "+serializedForm+" is not a valid data."));
                }
                dao.bulkInsert(call, item, serializedForm);
                call.finishRecord();
                // Reached only after insert and finishRecord succeed, so importedRecords lists
                // only loaded records, in load order.
                importedRecords.add(recordId);
                return true;
            }
        } catch (Exception e) {

            Throwable t = e.getCause();
            // A failure whose cause is an ActionErrorException is logged at warn and any other at
            // error; in both cases the record is added to errors and false is returned, so the
            // caller can go on loading.
            if (t!=null && t instanceof ActionErrorException)
                log.warn("failed to bulk-load record "+recordNo, e);
            else
                log.error("failed to bulk-load record "+recordNo, e);
            errors.add(new BulkLoadError(null, e, recordNo, -1, new Object[]{recordId, item, dao, serializedForm}));
            return false;
        }
    }

    @Override
    public void commit() throws Exception {
        // Order is: flush the basic batch, flush each defined-item batch, commit the connection,
        // then close the defined-item callbacks. Clearing basicCallbacks afterwards makes a later
        // rollback or close a no-op.
        if (basicCallbacks!=null)
            basicCallbacks.executeBatch();
        for (AbstractFormItemDataDAO.InternalBulkLoaderCallbacks element : definedItemCallbacks.values()) {
            element.executeBatch();
        }
        conn.commit();
        for (AbstractFormItemDataDAO.InternalBulkLoaderCallbacks element : definedItemCallbacks.values()) {
            element.close();
        }
        basicCallbacks = null;
    }

    @Override
    public void rollback() {
        if (basicCallbacks!=null)
            basicCallbacks.rollback();
        // Clearing the field makes repeated calls, such as close after rollback, harmless.
        basicCallbacks = null;
    }

    // the DatabaseSession is not closed here
    @Override
    public void close() {
        rollback();
    }

    @Override
    public boolean hasErrors() {
        // errors is only created by a begin call, so this needs beginLoad or beginLoadTest to have
        // run.
        return !errors.isEmpty();
    }

    @Override
    public List<BulkLoadError> getErrors() {
        // Returns the live list rather than a copy.
        return errors;
    }

    @Override
    public List<Long> getImportedRecords() {
        return importedRecords;
    }

    @Override
    public long getLastImportedRecord() {
        // Returns 0 when no load has started or no record has loaded yet.
        if (importedRecords != null && !importedRecords.isEmpty())
            return importedRecords.get(importedRecords.size() - 1);
        else
            return 0;
    }
}
