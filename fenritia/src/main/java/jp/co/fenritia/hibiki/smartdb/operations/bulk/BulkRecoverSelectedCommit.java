/*
 * Restores a chosen set of records as a background task that reports to an optional
 * TaskProgressController. run checks each record id from the target against the recovering
 * account's binder authority and collects refused ids with their error. It then restores every
 * permitted id together in one database transaction. Progress is the count of succeeded plus
 * failed ids, so the controller advances once per refused record and then jumps by the whole
 * batch. setController must be called before run for any progress or result to reach the
 * controller; getOk and getNg read the results afterwards.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.co.fenritia.hibiki.smartdb.operations.struts.BulkRecoverUtil;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TaskProgressController;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 選択した文書の復元.
 */
public class BulkRecoverSelectedCommit implements TaskProgressController.ProgressControllable {
    
    private final Binder binder;
    private TaskProgressController controller;
    private final TargetDataRecordSet target;
    private final Account recoverUser;
    
    /**
     * Ids restored by the last run; null until run starts, which is why the getters and
     * updateProgress check for null.
     */
    private List<Long> ok;
    /**
     * Failed ids mapped to their cause; the TreeMap keeps keys in ascending id order and is
     * Serializable, so it can be handed to the controller directly.
     */
    private Map<Long, Throwable> ng;
    
    /**
     * Creates a BulkRecoverSelectedCommit.
     * @param binder
     * @param target
     * @param recoverUser
     */
    public BulkRecoverSelectedCommit(Binder binder,
                                     TargetDataRecordSet target,
                                     Account recoverUser) {
        super();
        this.binder = binder;
        this.target = target;
        this.recoverUser = recoverUser;
    }
    
    /**
     * Field initializers run before the constructor body, so the logger exists before run is ever
     * called despite being declared here.
     */
    private final Log log = LogFactory.getLog(getClass());
    
    public void run() {
        
        final Set<Long> recordIds = this.target.getRecordIds();
        
        if (this.controller != null) {
            // The total is the number of selected ids, which equals the final ok plus ng count
            // when the run ends normally, since each id lands in exactly one of them.
            this.controller.start(recordIds.size());
        }
        
        try {
            this.ng = new TreeMap<Long, Throwable>();
            this.ok = new ArrayList<Long>();
            
            final SmartDatabaseImpl database =
                (SmartDatabaseImpl) this.binder.getSmartCabinet().getDatabase();
            
            final BinderAuthorityChecker bac =
                this.binder.getAuthorityChecker(this.recoverUser);
            
            final List<Long> targetRecordIds = Lists.newArrayList();
            for (Long recordId: recordIds) {
                try {
                    // A false result records an access-denied error for the id and moves on to the
                    // next one.
                    if (BulkRecoverUtil.canRecover(bac, database, this.recoverUser, recordId)) {
                        targetRecordIds.add(recordId);
                    } else {
                        this.ng.put(recordId, new ActionErrorException("Error.message.accessDenied", "BRD"));
                        updateProgress();
                    }
                } catch (Exception e) {
                    // Only ActionErrorException is treated as a per-id failure; any other
                    // exception leaves the loop and aborts the whole task before anything is
                    // restored.
                    if (e instanceof ActionErrorException) {
                        this.ng.put(recordId, e);
                        updateProgress();
                    } else {
                        throw e;
                    }
                }
            }
            // Skipped when every id was refused. Example: of five ids with two refused, progress
            // reads 2 after the loop and 5 after the recover call.
            if (!targetRecordIds.isEmpty()) {
                // 復元可能な文書を1つのトランザクションでまとめて復元する
                try (final DatabaseSession db =
                         Application.getHibikiApplication().getDatabaseSession()) {
                    // All ids are restored in one transaction; if recover throws, commit is not
                    // reached, the session is closed by try-with-resources and the outer catch
                    // aborts the task.
                    db.beginTransaction();
                    
                    database.recover(db, targetRecordIds, this.recoverUser);
                    
                    // ok is filled only after recover returns, so no id is reported as restored
                    // when the batch call fails.
                    this.ok.addAll(targetRecordIds);
                    updateProgress();
                    
                    db.commit();
                }
            }
        } catch (Exception e) {
            // On abort no result attributes are set and complete is not called.
            if (this.controller != null) {
                this.controller.abort(e);
            }
            this.log.error(e.getMessage(), e);
            return;
        }
        
        
        if (this.controller != null) {
            // okList is the id list, while ngList is the id-to-cause map rather than the plain id
            // list that getNg returns.
            this.controller.setAttribute("okList", (Serializable) getOk());
            this.controller.setAttribute("ngList", (Serializable) this.ng);
            this.controller.complete();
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
        // Before run this returns a fresh empty list; afterwards it returns the live list itself.
        return this.ok == null ? new ArrayList<Long>() : this.ok;
    }
    
    /**
     * ng.
     * @return ng
     */
    public List<Long> getNg() {
        // Copies the failed ids, in ascending order, into a new list; the causes are not included.
        return this.ng == null ? new ArrayList<Long>() : Lists.newArrayList(this.ng.keySet());
    }
    
    private void updateProgress() {
        if (this.controller != null) {
            // Completed steps equal the ids decided so far, whether they succeeded or failed.
            int count = 
                (this.ok == null ? 0 : this.ok.size()) + (this.ng == null ? 0 : this.ng.size());
            this.controller.setCompletedSteps(count);
        }
    }
}
