/*
 * Checks, without changing anything, whether each record of a target set can be reindexed, and
 * sorts the record ids into a list that passed and a map of failures. run opens one database
 * session, loads each record as the given account and hands it to BulkReindexUtil. An
 * ActionErrorException marks only that record as failed, while any other exception aborts the
 * whole check. Progress and both result collections go through an optional TaskProgressController,
 * which must be set before run for it to be used.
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
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TaskProgressController;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DataRecord一括操作 索引更新チェック用。
 */
public class DataRecordBulkReindexCheck implements TaskProgressController.ProgressControllable {

    private TaskProgressController controller;
    private final TargetDataRecordSet target;
    /**
     * Null until run starts; getOk and getNg return fresh empty collections until then.
     */
    private List<Long> ok;
    /**
     * Keyed by record id in a TreeMap, so getNgIdList returns the failed ids in ascending order.
     */
    private Map<Long, Throwable> ng;
    private final Account delUser;
    private final Binder binder;

    /** ロガー. */
    private final Log log = LogFactory.getLog(this.getClass());

    public DataRecordBulkReindexCheck(Binder binder,
            TargetDataRecordSet target,
            Account delUser) throws Exception {
        this.binder = binder;
        this.target = target;
        this.delUser = delUser;
    }

    public void run() {
        Set<Long> recordIds = target.getRecordIds();
        if (controller != null) {
            controller.start(recordIds.size());
        }

        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            ok = Lists.newArrayList();
            ng = new TreeMap<Long, Throwable>();

            for (Long recordId : recordIds) {
                try {
                    SmartDatabase smartDatabase = binder.getSmartCabinet().getDatabase();
                    DataRecord dr = smartDatabase.get(db, recordId, delUser, null);
                    BulkReindexUtil.checkDocumentReindexable(db, binder, dr, delUser);
                    ok.add(recordId);
                } catch (Exception e) {
                    if (e instanceof ActionErrorException) {
                        ng.put(recordId, e);
                    } else {
                        if (controller != null) {
                            controller.abort(e);
                        }
                        log.error(e.getMessage(), e);
                        return;
                    }
                }
                if (controller != null) {
                    // Counts both outcomes, e.g. 3 passed and 1 failed gives 4 completed steps.
                    controller.setCompletedSteps(ok.size() + ng.size());
                }
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }

        if (controller != null) {
            // The cast relies on getOk returning an ArrayList, which is Serializable.
            controller.setAttribute("okList", (Serializable) getOk());
            controller.setAttribute("ngList", (Serializable) ng);
            controller.complete();
        }

    }

    @Override
    public void setController(TaskProgressController controller) {
        this.controller = controller;
    }

    public List<Long> getNgIdList() {
        return Lists.newArrayList(getNg().keySet());
    }

    public Map<Long, Throwable> getNg() {
        return ng == null ? new TreeMap<Long, Throwable>() : ng;
    }

    public Throwable getError(Long recordId) {
        return ng.get(recordId);
    }

    public List<Long> getOk() {
        return ok == null ? new ArrayList<Long>() : ok;
    }
}
