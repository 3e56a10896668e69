/*
 * Hook for work that accompanies bulk deletion, purging of documents and recovery of records. Each
 * call receives the open session, the target database, the ids involved and the acting account.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import java.util.Collection;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public interface BulkDeleteExtension {
    
    public void deleteRecords(DatabaseSession s, SmartDatabase db, 
                              Collection<Long> recordIds, Account account);

    public void purgeDocument(DatabaseSession s, SmartDatabase db, 
                              Collection<Long> docIds, Account account);

    public void recoverRecords(DatabaseSession s, SmartDatabase db, 
                               Collection<Long> recordIds, Account account);
    
}
