/*
 * Contract for loading many records in one run. A run is started by beginLoad, or by beginLoadTest
 * for a test run. Rows are fed through loadRecord, then commit or rollback is called, followed by
 * close. Problems are read back as BulkLoadError objects through hasErrors and getErrors, and the
 * ids of loaded records are available afterwards. AbstractDecorator passes every call to a wrapped
 * loader, so a subclass overrides only what it changes.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import java.io.Flushable;
import java.io.IOException;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;

public interface BulkLoader {
    
    public void beginLoad(Account updateAccount, int[] itemIds, int expectedNumberOfRows) 
        throws Exception;
    
    public void beginLoadTest(Account updateAccount, int[] itemIds) 
        throws Exception;

    /**
     * Takes one row of column values and returns a boolean result for that row.
     */
    public boolean loadRecord(Object[] params);
    
    public void commit() throws Exception;    
    
    public void rollback();

    public void close();

    public boolean hasErrors();
    
    public List<BulkLoadError> getErrors();

    public List<Long> getImportedRecords();
    
    public long getLastImportedRecord();
    
    public void enableFormItemValidation(boolean on);

    
    /**
     * Base decorator that forwards each call to the wrapped loader and records which begin method
     * started the run.
     */
    public abstract static class AbstractDecorator implements BulkLoader, Flushable {
        
        protected BulkLoader wrapped;

        private boolean isTest; //beginLoadTest()で開始した時はtrue
        
        public BulkLoader getWrrapedLoader() {
            return wrapped;
        }
        
        protected boolean isLoadTest() {
            return isTest;
        }
        
        protected AbstractDecorator(BulkLoader wrapped) {
            this.wrapped = wrapped;
        }
        
        /**
         * The test flag is reset here so a decorator can be reused for a normal run after a test
         * run.
         */
        public void beginLoad(Account updateAccount, int[] itemIds, int expectedNumberOfRows) throws Exception {
            this.isTest = false;
            wrapped.beginLoad(updateAccount, itemIds, expectedNumberOfRows);
        }
        
        public void beginLoadTest(Account updateAccount, int[] itemIds) throws Exception {
            this.isTest = true;
            wrapped.beginLoadTest(updateAccount, itemIds);
        }
        
        public void close() {
            wrapped.close();
        }
        
        public void commit() throws Exception {
            wrapped.commit();
        }
        
        public void enableFormItemValidation(boolean on) {
            wrapped.enableFormItemValidation(on);
        }
        
        public List<BulkLoadError> getErrors() {
            return wrapped.getErrors();
        }
        
        public List<Long> getImportedRecords() {
            return wrapped.getImportedRecords();
        }
        
        public long getLastImportedRecord() {
            return wrapped.getLastImportedRecord();
        }
        
        public boolean hasErrors() {
            return wrapped.hasErrors();
        }
        
        public boolean loadRecord(Object[] data) {
            return wrapped.loadRecord(data);
        }
        
        public void rollback() {
            wrapped.rollback();
        }
        
        /**
         * Flushing is forwarded only when the wrapped loader is itself Flushable, and is otherwise
         * a no-op.
         */
        public void flush() throws IOException {
            if (wrapped instanceof Flushable) {
                ((Flushable)wrapped).flush();
            }
        }
    }
    
}
