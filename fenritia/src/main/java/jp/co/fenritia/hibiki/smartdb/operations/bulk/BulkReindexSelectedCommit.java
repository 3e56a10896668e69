/*
 * Rebuilds the full-text index for a selected set of record ids as a background task. run opens
 * one database session for the whole pass. For each id it loads the record as the acting account
 * and checks with BulkReindexUtil that it may be reindexed. It then asks FullTextSearchExecutor
 * for an UPDATE index when isLuxorService is true. Each id ends in ok or in the ng map with its
 * cause. The optional controller, set through setController before run, is advanced after every id
 * and finally given both results.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.co.fenritia.hibiki.smartdb.operations.struts.BulkReindexUtil;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TaskProgressController;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 選択した文書の一括再インデックス.
 */
public class BulkReindexSelectedCommit implements TaskProgressController.ProgressControllable {
    
    private final Binder binder;
    private TaskProgressController controller;
    private final TargetDataRecordSet target;
    private final Account delUser;
    
    private List<Long> ok;
    /**
     * Failed ids mapped to their cause, kept in ascending id order by the TreeMap.
     */
    private Map<Long, Throwable> ng;
    
    /**
     * Creates a BulkReindexSelectedCommit.
     * @param binder
     * @param target
     * @param delUser
     */
    public BulkReindexSelectedCommit(Binder binder,
                                     TargetDataRecordSet target,
                                     Account delUser) {
        super();
        this.binder = binder;
        this.target = target;
        this.delUser = delUser;
    }
    
    private final Log log = LogFactory.getLog(getClass());
    
    public void run() {
        
        final Set<Long> recordIds = this.target.getRecordIds();
        
        if (this.controller != null) {
            // Total steps equal the number of distinct selected ids; each id advances the count
            // exactly once.
            this.controller.start(recordIds.size());
        }
        
        DatabaseSession db = null;
        try {
            // This one session serves every load and index call and is closed in finally; no
            // transaction is begun here.
            db = Application.getHibikiApplication().getDatabaseSession();
            
            // 結果集計用
            this.ng = new TreeMap<Long, Throwable>();
            this.ok = new ArrayList<Long>();
            
            final SmartDatabase smartDatabase = this.binder.getSmartCabinet().getDatabase();
            
            for (Long recordId: recordIds) {
                
                // The record is loaded outside the inner try blocks, so a failure here aborts the
                // whole task rather than marking only this id ng.
                final DataRecord dr = smartDatabase.get(db, recordId.longValue(), this.delUser, null);
                
                boolean isOK = true;
                
                // An ActionErrorException from the check marks only this id as failed; any other
                // exception is rethrown and abandons the remaining ids.
                try {
                    BulkReindexUtil.checkDocumentReindexable(db, this.binder, dr, this.delUser);
                } catch (Exception e) {
                    if (e instanceof ActionErrorException) {
                        this.ng.put(recordId, e);
                        isOK = false;
                    } else {
                        throw e;
                    }
                }
                // Indexing errors of any kind are recorded for this id and do not stop the loop.
                if (isOK) {
                    try {
                        // When isLuxorService is false no index call is made, but the id still
                        // counts as ok.
                        if (FullTextSearchExecutor.getInstance().isLuxorService()) {
                            FullTextSearchExecutor.IndexParameter param =
                                new FullTextSearchExecutor.IndexParameter(DataRecord.class.getSimpleName(),
                                                                          FullTextSearchExecutor.Option.UPDATE,
                                                                          dr.getDbId(),
                                                                          dr.getRecordId());
                            FullTextSearchExecutor.getInstance().index(db, param);
                        }
                        this.ok.add(recordId);
                    } catch (Exception e) {
                        this.ng.put(recordId, e);
                    }
                }
                // Example: with 4 ids where one fails the check and one fails indexing, the step
                // count reaches 4 after the last id, with 2 ok and 2 ng.
                updateProgress();
            }
        } catch (Exception e) {
            // After an abort no result attributes are set; ids handled before the failure remain
            // in ok and ng.
            if (this.controller != null) {
                this.controller.abort(e);
            }
            this.log.error(e.getMessage(), e);
            return;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        
        if (this.controller != null) {
            this.controller.setAttribute("okList", (Serializable) getOk());
            // ngList carries the id-to-cause map, not the plain id list that getNg returns.
            this.controller.setAttribute("ngList", (Serializable) this.ng);
            this.controller.complete();
        }
    }
    
    private void updateProgress() {
        if (this.controller != null) {
            int count =
                (this.ok == null ? 0 : this.ok.size()) + (this.ng == null ? 0 : this.ng.size());
            this.controller.setCompletedSteps(count);
        }
    }
    
    @Override
    public void setController(final TaskProgressController controller) {
        this.controller = controller;
    }
    
    /**
     * ok.
     * @return ok
     */
    public List<Long> getOk() {
        // Returns the live list after run, or a new empty list before it.
        return this.ok == null ? new ArrayList<Long>() : this.ok;
    }
    
    /**
     * ng.
     * @return ng
     */
    public List<Long> getNg() {
        // Returns a new list of the failed ids in ascending order, without their causes.
        return this.ng == null ? new ArrayList<Long>() : Lists.newArrayList(this.ng.keySet());
    }
}
