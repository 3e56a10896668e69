/*
 * Resolves the accounts that fill a workflow role from a SmartDB document and its binder, and
 * checks a process definition to see whether the role can be resolved there. The Role entry point
 * toAccountList(WorkflowContext) finds the current activity's target record and hands it to the
 * abstract toAccountList(BinderRecord). Each nested subclass implements that method by reading one
 * account list from the record's binder or, for REG_ACCOUNT, from the loaded document. The two
 * START_ variants instead use the start document configured on the process definition. Runtime
 * failures are reported through context.error and become an empty AccountList instead of an
 * exception.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.hibiki.workflow.role.Role;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

import org.apache.commons.lang.StringUtils;

/**
 * プロセスで使用するドキュメントの担当者を決めるもの。
 * 
 */
public abstract class TargetDocumentRole implements Role {

    /**
     * Role resolved to the administrators of the binder that holds the target record.
     */
    public static class BINDER_ADMIN extends TargetDocumentRole {

        @Override
        AccountList toAccountList(BinderRecord r) throws BinderException {
            return getBinder(r).getAdminList();
        }

    }

    /**
     * Same binder lookup as BINDER_ADMIN, but reading the binder's document-manager list;
     * FORM_DESIGNER below reads the form-designer list instead.
     */
    public static class DOCUMENT_MANAGER extends TargetDocumentRole {

        @Override
        AccountList toAccountList(BinderRecord r) throws BinderException, RoleException {
            return getBinder(r).getDocumentManagerList();
        }
    }

    public static class FORM_DESIGNER extends TargetDocumentRole {

        @Override
        AccountList toAccountList(BinderRecord r) throws BinderException, RoleException {
            return getBinder(r).getFormDesignerList();
        }
    }

    /**
     * Role resolved to the single account that registered the target record, so the returned list
     * always holds exactly one entry.
     */
    public static class REG_ACCOUNT extends TargetDocumentRole {

        @Override
        AccountList toAccountList(BinderRecord r) throws Exception {
            // Loads the full document because the registering account is read from it; a failure
            // here propagates to the caller, which turns it into an empty list.
            SmartdbUtil.ExtDocument d = new SmartdbUtil(null).loadDocument(getBinder(r), r.getRecordId());

            AccountList al = new AccountList();
            al.add(d.getRecord().getRegAccount());

            return al;
        }
    }

    /**
     * Role resolved from the process's start-document binder instead of the current activity's
     * target record, so it does not depend on the activity being a document task.
     */
    public static class START_BINDER_ADMIN extends TargetDocumentRole {

        @Override
        final AccountList toAccountList(BinderRecord r) throws Exception {
            // implemented specially in toAccountList(WorkflowContext)
            throw new UnsupportedOperationException();
        }

        @Override
        public AccountList toAccountList(WorkflowContext context) {
            WfProcessDefinitionSmartDB sdb = context.getStartedProcess().getProcessDefinition()
                    .getBinderInfo();
            // Both conditions must hold; without a start binder it logs an error and yields an
            // empty list, like the base class does for a missing record.
            if (sdb != null && sdb.usesStartBinder()) {
                Binder b = sdb.getBinder();
                return b.getAdminList();
            }
            context.error("cannot determine start document role " + getName()
                    + ": no start document");
            return new AccountList();
        }

        @Override
        public void validate(WorkflowDefinitionContext context, Validator validator,
                String propertyName) {
            WfProcessDefinitionSmartDB sdb = context.getProcessDefinitionFacade().getBinderInfo();
            // Replaces the base check: instead of a document-task target pVar it requires the
            // process definition to use a start binder.
            if (sdb == null || !sdb.usesStartBinder()) {
                validator.putError(propertyName, "error.invalidRoleForActivity.missingStartBinder",
                        "Wf", getName());
            }
        }
    }

    /**
     * Inherits the start-binder validation from START_BINDER_ADMIN but returns the account that
     * registered the start document.
     */
    public static class START_REG_ACCOUNT extends START_BINDER_ADMIN {

        @Override
        public AccountList toAccountList(WorkflowContext context) {
            WfProcessDefinitionSmartDB sdb = context.getStartedProcess().getProcessDefinition()
                    .getBinderInfo();
            if (sdb != null && sdb.usesStartBinder()) {
                String pVar = sdb.getIndividualSmartDB().getTargetPVarName();
                // The start document's record reference is read from the process variable named in
                // the SmartDB settings, cast to String and given to BinderRecord.
                BinderRecord r = new BinderRecord((String) context.getPVarValue(pVar));
                try {
                    // Reuses REG_ACCOUNT's record lookup directly, so its exceptions must be
                    // caught and mapped to an empty list here.
                    return new REG_ACCOUNT().toAccountList(r);
                } catch (Exception e) {
                    context.error("could not establish role " + getClass().getName(), e);
                    return new AccountList();
                }
            }
            context.error("cannot determine start document role " + getName()
                    + ": no start document");
            return new AccountList();
        }
    }

    /**
     * Returns the target record only when the current activity is a document task; for any other
     * activity type it returns null, which toAccountList(WorkflowContext) reports as a missing
     * record.
     */
    BinderRecord getTargetPVar(WorkflowContext context) {

        WfStartedActivity act = context.getStartedActivity();
        WfIndividualActivity iact = act.getActivityDefinition().getIndividualActivity();

        if (iact instanceof WfActivity_DocumentTask) {
            WfActivity_DocumentTask dt = (WfActivity_DocumentTask) iact;
            return dt.getTargetRecord(context);
        }

        return null;
    }

    /**
     * Fetches the binder by the record's binder id; shared by the record-based subclasses.
     */
    Binder getBinder(BinderRecord r) throws BinderException {
        long binderId = r.getBinderId();
        return ServerService.getBinder(binderId);
    }

    /**
     * Implemented by each subclass to pick accounts from a resolved record; it may throw, because
     * the context-based caller catches every exception.
     */
    abstract AccountList toAccountList(BinderRecord r) throws Exception;

    /*
     * (非 Javadoc)
     * 
     * @see
     * jp.co.fenritia.hibiki.workflow.role.Role#toAccountList(jp.co.fenritia
     * .hibiki.workflow.WorkflowContext)
     */
    @Override
    public AccountList toAccountList(WorkflowContext context) {
        BinderRecord r = getTargetPVar(context);
        if (r == null) {
            context.error("could not establish role " + getClass().getName()
                    + ", missing target data record");
            return new AccountList();
        }
        // Any exception from the subclass lookup, checked or unchecked, is logged with its cause
        // and replaced by an empty list.
        try {
            return toAccountList(r);
        } catch (Exception e) {
            context.error("could not establish role " + getClass().getName(), e);
            return new AccountList();
        }
    }

    /**
     * Localized display name used in error messages, looked up by the concrete class's fully
     * qualified name in the Wf message bundle.
     */
    String getName() {
        return new HibikiMessageTool().get(getClass().getName(), "Wf");
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * jp.co.fenritia.hibiki.workflow.role.Role#validate(jp.co.fenritia.hibiki
     * .workflow.WorkflowDefinitionContext,
     * jp.co.fenritia.hibiki.workflow.util.Validator, java.lang.String)
     */
    @Override
    public void validate(WorkflowDefinitionContext context, Validator validator,
            String propertyName) {
        // The role is valid only on a document-task activity whose target pVar name is not blank;
        // a blank or whitespace-only name fails the same way as a different activity type.
        WfIndividualActivity iact = context.getActivityDefinition().getIndividualActivity();
        if (iact instanceof WfActivity_DocumentTask) {
            WfActivity_DocumentTask dt = (WfActivity_DocumentTask) iact;
            if (StringUtils.isNotBlank(dt.getTargetPVarName())) {
                return; // ok
            }
        }

        validator.putError(propertyName, "error.invalidRoleForActivity.missingTargetDocument",
                "Wf", getName());
    }
}
