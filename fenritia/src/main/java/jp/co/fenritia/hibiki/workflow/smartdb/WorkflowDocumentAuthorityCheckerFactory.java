/*
 * Decides what a user may do with a database record while a workflow process is linked to it.
 * getDocumentAuthorityChecker looks up the newest process linked to the binder and record and
 * returns null when there is none. Otherwise it wraps the base checker, passed in as smartDbRules,
 * in a workflow-aware checker. That checker forwards lock, print and view questions to the base
 * checker, and answers edit, bulk and lock questions from the process status, the user's document
 * tasks and a link-table permission lookup. Steps that need Hibernate open their own session from
 * Workflow and close it in a finally block.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

class WorkflowDocumentAuthorityCheckerFactory {

    /**
     * Logger named after the inner checker class, so warnings from the edit check are logged under
     * that name.
     */
    static final Log log = LogFactory.getLog(WorkflowDocumentAuthorityChecker.class);

    static class WorkflowDocumentAuthorityChecker implements
            DocumentAuthorityChecker {

        WorkflowDocumentAuthorityChecker(Binder binder,
                DataRecord record,Account checkTarget,DocumentAuthorityChecker smartDbRules,
                WfStartedProcess process) {
            super();
            this.binder = binder;
            this.checkTarget = checkTarget;
            this.record = record;
            this.smartDbRules = smartDbRules;
            this.process = process;
        }
        private final DocumentAuthorityChecker smartDbRules;
        private final DataRecord record;
        private final WfStartedProcess process;
        private final Binder binder;
        private final Account checkTarget;

        public List<Integer> getACL(int forAccessMode) { return null; }
        public Account getLockAccount() { return smartDbRules.getLockAccount(); }
        public Date getLockDate() { return smartDbRules.getLockDate(); }
        /**
         * Bulk operations need both the base rules and the workflow edit check. The base check
         * runs first, so the workflow check, which may open a session, is skipped when the base
         * rules already refuse.
         */
        public boolean isBulkOperatable() {
            if (!smartDbRules.isBulkOperatable()) {
                return false;
            }
            return isEditableIfNotLocked();
        }
        /**
         * Deletion is decided by ProcessDocumentUtil from the account, binder, record id and
         * process id; the base rules are not consulted.
         */
        public boolean isDeletable() {
            return ProcessDocumentUtil.isDocumentDeletable(checkTarget, binder,record.getRecordId(),process.getId());
        }
        /**
         * The lock is checked only after the workflow edit check passes, so a locked record is
         * never editable here, even when a task grants edit rights.
         */
        public boolean isEditable() {
            if (!isEditableIfNotLocked()) {
                return false;
            }
            return !isLocked();
        }
        /**
         * Three stages decide the answer. While the process is WORKING, the user's document tasks
         * on this record are scanned in order: the first task whose external document is read-only
         * gives false, and the first task where the user has an executing standpoint gives true.
         * If no task decides, a linked activity with document permissions gives true. Otherwise
         * only a FINISHED process falls back to the base rules, and any other status gives false.
         */
        public boolean isEditableIfNotLocked() {
            if (process.getStatus() == WfStartedProcess.StartedProcessStatus.WORKING) {
                Session session = Workflow.getSession();
                try {
                    List<WfStartedActivity> iact = WorkflowPermissions.getPrincipalDocumentTask(record.getRecordId(),session,binder,checkTarget);
                    for (WfStartedActivity ia : iact) {
                        WfIndividualActivity ind = ia.getActivityDefinition().getIndividualActivity();
                        if (ind instanceof WfActivity_DocumentTask) {
                            WfActivity_DocumentTask task = (WfActivity_DocumentTask)ind;
                            // The facade tells whether the task's document is internal; it is
                            // loaded again for each document task in the list.
                            WfProcessDefinitionFacade facade = (new WfProcessDefinitionManager()).loadFacade(process.getProcessDefinition());
                            // A read-only external document blocks editing outright, even if a
                            // later task in the list would have allowed it.
                            if ((!task.isInternalDocument(facade)) && task.externalDocumentIsReadOnly(ia)) {
                                return false;
                            } else if (!ExecutingStandpoint.getExecutingStandpointList(ia,checkTarget).isEmpty()) {
                                return true;
                            }  
                        }
                    }
                } finally {
                    // Runs on the early returns from the loop as well.
                    session.close();
                }
            }
            try {
                Long permId = LinkTables.getActivityIdWithDocumentPermissions(binder.getId(),record.getRecordId());
                if (permId!=null) {
                    return true;
                }
                if (process.getStatus()!=WfStartedProcess.StartedProcessStatus.FINISHED) {
                    return false;
                }
                return smartDbRules.isEditableIfNotLocked();
            } catch (Exception e) {
                log.warn("failed to check non-principal permissions for "+record.getRecordId(),e);
                if (process.getStatus()!=WfStartedProcess.StartedProcessStatus.FINISHED) {
                    return false;
                }
                return smartDbRules.isEditableIfNotLocked();
            }
        }

        /**
         * Locking is refused while the process is WORKING; every other status defers to the base
         * rules.
         */
        public boolean isLockable() {
            if (process.getStatus()==WfStartedProcess.StartedProcessStatus.WORKING) {
                return false;
            }
            return smartDbRules.isLockable();
        }
        public boolean isLocked() { return smartDbRules.isLocked(); }
        public boolean isPrintable() { return smartDbRules.isPrintable(); }
        public boolean isUnLockable() { return smartDbRules.isUnLockable(); }
        public boolean isUnLocked() { return smartDbRules.isUnLocked(); }
        public boolean isViewable() { return smartDbRules.isViewable(); }
    }

    /**
     * Returns null without opening a session when the link table holds no process for this binder
     * and record; otherwise loads the started process by the id found there.
     */
    WfStartedProcess getMostRecentProcess(Binder binder, DataRecord dataRecord) throws SQLException {
        Long pid = LinkTables.getNewestLinkedProcessId(binder.getId(),dataRecord.getRecordId());
        if (pid == null) {
            return null;
        }
        Session session = Workflow.getSession();
        try {
            return (new WfStartedProcessManager()).getStartedProcessInfo(session,pid);
        } finally {
            session.close();
        }
    }

    /**
     * A null result means the record has no linked process. A SQLException from the lookup is
     * rethrown unchecked, with the record in the message.
     */
    DocumentAuthorityChecker getDocumentAuthorityChecker(Binder binder,
             DataRecord dataRecord, Account checkTarget,
            DocumentAuthorityChecker smartDbRules) {
        try {
            WfStartedProcess process  = getMostRecentProcess(binder, dataRecord);
            if (process == null) return null;
            return new WorkflowDocumentAuthorityChecker(binder, dataRecord, checkTarget,smartDbRules,process);
        } catch (SQLException e) {
            throw new RuntimeException("failed to check workflow permissions for "+dataRecord,e);
        }
    }
}
