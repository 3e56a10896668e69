/*
 * Rebuilds the full-text index entry of every record in a DataRecordSet as a background task. run
 * opens one database session for the whole pass and walks the records in iteration order. For each
 * record it asks FullTextSearchExecutor to update the index when isLuxorService is true, then
 * files the record id as ok or ng. The controller, if set through setController before run, is
 * started with the set size, advanced after every record, and finally given okList and ngList.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TaskProgressController;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 全件一括検索インデックス再作成.
 *
 */
public class BulkReindexAllCommit implements TaskProgressController.ProgressControllable {

    private final Binder binder;
    private TaskProgressController controller;
    private final DataRecordSet target;
    private final Account delUser;

    private List<Long> ok;
    /**
     * Failures keep only the record id; the exception that caused them is not kept.
     */
    private List<Long> ng;

    private static final int BATCH_COUNT = 1000;

    /**
     * Creates a BulkReindexAllCommit.
     *
     * @param binder
     * @param target
     * @param delUser
     */
    public BulkReindexAllCommit(Binder binder, DataRecordSet target, Account delUser) {
        super();
        this.binder = binder;
        this.target = target;
        this.delUser = delUser;
    }

    private final Log log = LogFactory.getLog(getClass());

    public void run() {

        if (this.controller != null) {
            // Because each record lands in exactly one of ok or ng, the final step count equals
            // this total.
            this.controller.start(this.target.size());
        }

        DatabaseSession db = null;
        try {
            // Failing to get the session or to iterate the set aborts the whole task; the finally
            // block closes the session on every path that opened one.
            db = Application.getHibikiApplication().getDatabaseSession();

            // 結果集計用
            this.ng = Lists.newArrayList();
            this.ok = Lists.newArrayList();

            for (DataRecord dr: this.target) {
                try {
                    // When isLuxorService is false, nothing is indexed, yet the record still
                    // counts as ok.
                    if (FullTextSearchExecutor.getInstance().isLuxorService()) {
                        // The request names the record type by its simple class name, DataRecord,
                        // with the UPDATE option and the record's database and record ids.
                        FullTextSearchExecutor.IndexParameter param =
                            new FullTextSearchExecutor.IndexParameter(DataRecord.class.getSimpleName(),
                                                                      FullTextSearchExecutor.Option.UPDATE,
                                                                      dr.getDbId(),
                                                                      dr.getRecordId());
                        FullTextSearchExecutor.getInstance().index(db, param);
                    }
                    this.ok.add(dr.getRecordId());
                } catch (Exception e) {
                    this.ng.add(dr.getRecordId());
                }
                // Example: after 3 ok records and 1 ng record, the controller shows 4 completed
                // steps.
                updateProgress();
            }
        } catch (Exception e) {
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

        // Reached only when the loop ran to its end; both lists go to the controller as they are.
        if (this.controller != null) {
            this.controller.setAttribute("okList", (Serializable) getOk());
            this.controller.setAttribute("ngList", (Serializable) getNg());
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
        // Same as getOk: the live list after run, a new empty list before it.
        return this.ng == null ? new ArrayList<Long>() : this.ng;
    }

}
