/*
 * Exposes the workflow-aware checker through the WorkflowDocumentAuthorityChecker interface by
 * forwarding the binder, record, account and base rules to a fresh factory.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.WorkflowDocumentAuthorityChecker;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;

public class WorkflowDocumentAuthorityCheckerImp implements
        WorkflowDocumentAuthorityChecker {

    /**
     * Returns null when no process is linked to the record. A new factory is built on each call,
     * so no state is kept between calls.
     */
    public DocumentAuthorityChecker getDocumentAuthorityChecker(Binder binder,
            DataRecord dataRecord, Account checkTarget,
            DocumentAuthorityChecker rules) throws BinderException {
        return new WorkflowDocumentAuthorityCheckerFactory().getDocumentAuthorityChecker(binder,dataRecord,checkTarget,rules);
    }

}
