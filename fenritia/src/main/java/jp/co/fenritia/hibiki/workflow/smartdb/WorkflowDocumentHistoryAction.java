/*
 * Struts action that shows a database record as it stood at a point in a workflow's history.
 * historyView finds that point from either an activity id or an executing row id in the form. It
 * fetches the record version for that date, hides the title, header and action parts, and puts the
 * process, activity and tools on the request before rendering. The overridden view rewrites the
 * read restriction of each simple layout block on a cloned binder, following WorkflowPermissions,
 * before the parent view runs. printSimpleView carries the history date from a request parameter
 * into the print page.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.insuite.history.AccountHistoryTool;
import jp.co.fenritia.hibiki.smartdb.history.DocumentHistoryAction;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.BinderImpl;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.brd.form.ViewPartsBean;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordVersion;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractBlock;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.hibernate.Session;

public class WorkflowDocumentHistoryAction extends DocumentHistoryAction {
    private static final Log log = LogFactory.getLog(WorkflowDocumentHistoryAction.class);

    /**
     * Expects the form to be a WorkflowDocumentForm. When the row or activity cannot be found, a
     * warning is logged and the plain simpleView is returned instead.
     */
    public ActionForward historyView(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ActionMessages actionMessages = new ActionMessages();
        WorkflowDocumentForm actionForm = (WorkflowDocumentForm) form;
        new WfStartedProcessManager();
        Session session = Workflow.getThreadLocalHibernateSession(); 
        WfStartedExecutingRow row = null;
        WfStartedActivity activity = null;
        WfStartedProcess process = null;
        ProcessTool processTool = new ProcessTool(); 
        DataRecordVersion version = null;
        String trueDocUpdateDate = null;
        // An activity id of zero selects the executing-row path: the row's execution date becomes
        // the history point and the row is also passed to the template. Otherwise the activity's
        // start date is used, and row stays null.
        if (actionForm.getActivityId()==0) {
            row = (WfStartedExecutingRow)session.get(WfStartedExecutingRow.class, actionForm.getExecutingRowId());
            if (row == null) {
                log.warn("could not find or row ,row #"+actionForm.getExecutingRowId());
                return super.simpleView(mapping, form, request, response);
            }
            activity = row.getStartedActivity();
            process = activity==null?null:activity.getStartedProcess();
            // The version is chosen by date, so the page shows the record's contents as of the
            // row's execution.
            version = processTool.getRecordVersionFromDate(actionForm.getBinderId(),actionForm.getRecordId(),row.getExecDate());
            trueDocUpdateDate = row.getExecDate();
        } else {
            activity = (WfStartedActivity)session.get(WfStartedActivity.class, actionForm.getActivityId());
            if (activity == null) {
                log.warn("could not find or activity ,activity #"+actionForm.getActivityId());
                return super.simpleView(mapping, form, request, response);
            }
            process = activity==null?null:activity.getStartedProcess();
            version = processTool.getRecordVersionFromDate(actionForm.getBinderId(),actionForm.getRecordId(),activity.getStartDate());
            trueDocUpdateDate = activity.getStartDate();
        }
        ViewPartsBean parts = actionForm.getParts();
        
        
        // Swaps in the workflow top template and hides the title, common document header and
        // action parts of the normal document page.
        request.setAttribute("topCustomTemplate", "/template/workflow/smartdb/view_top.vm");
        parts.setVisible("title", Boolean.FALSE);
        parts.setVisible("documentCommonHeader", Boolean.FALSE);
        parts.setVisible("action", Boolean.FALSE);
        
        request.setAttribute("recordVersion",version);
        request.setAttribute("processDef",process.getProcessDefinition());
        request.setAttribute("process", process);
        request.setAttribute("activityDef", activity.getActivityDefinition());
        request.setAttribute("activity", activity);
        request.setAttribute("row", row);
        request.setAttribute("processTool", new ProcessTool());
        request.setAttribute("historyTool", new AccountHistoryTool(SessionValidator.getRequestSession()));
        request.setAttribute("showHistory", true);
        // printSimpleView reads a request parameter of the same name to restore this date on the
        // print page.
        request.setAttribute("trueDocUpdateDate",trueDocUpdateDate);
        // The super call goes straight to the parent class's view and skips this class's view
        // override.
        ActionForward forward = super.view(mapping, actionForm, request, response, actionMessages);
        return forward;
    }
    
    /**
     * Marks the form as a print page and puts the same tools as historyView on the request. The
     * history date is set only when the parameter is neither null nor empty, since
     * StringUtils.isEmpty treats both alike.
     */
    @Override
    public ActionForward printSimpleView(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        DocumentForm actionForm = (DocumentForm)form;
        actionForm.setPrintPage(true);
        request.setAttribute("processTool", new ProcessTool());
        request.setAttribute("historyTool", new AccountHistoryTool(SessionValidator.getRequestSession()));
        String updateDate = request.getParameter("trueDocUpdateDate");
        if (!StringUtils.isEmpty(updateDate)) {
            request.setAttribute("trueDocUpdateDate",updateDate);
        }
        
        return simpleView(mapping, form, request, response);
    }
    
    /**
     * Loads the record for the session account, then adjusts block visibility on a cloned binder
     * before the parent view renders.
     */
    @Override
    public ActionForward view(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response,
            ActionMessages actionMessages) throws Exception {
        DocumentForm actionForm = (DocumentForm)form;
        Account account = SessionValidator.getRequestAccount();
        Binder binder = getBinder(actionForm, request, account);
        SmartCabinet cabinet = binder.getSmartCabinet();
        DataRecord record = cabinet.getDatabase().get(actionForm.getRecordId(), account,null);
        adjustLayoutBlockReadPermissions(request, record, account, binder);
        return super.view(mapping, actionForm, request, response, actionMessages);
    }
  
    /**
     * Only SimpleLayoutBlock entries are changed. A block the workflow lets the user display has
     * its view restriction and viewable condition cleared. Any other block is restricted, with an
     * empty viewable group list. The WorkflowPermissions object is closed in finally even when a
     * check throws.
     */
    private void adjustLayoutBlockReadPermissions(HttpServletRequest request,
            DataRecord record, Account account,Binder binder) throws Exception {
        SmartForm form = getWorkingCopySmartForm(request,binder);
        WorkflowPermissions wfp  = new WorkflowPermissions(binder,account);
        try {
        for (FormBlock block : form.getBlockList().getList()) {
            if (block instanceof SimpleLayoutBlock) {
                AbstractBlock blk = (AbstractBlock) block;
                if (wfp.canDisplayBlock(block,record)) {
                    blk.setRestrictViewFlag(false);
                    blk.setViewableConditionFilter(null, false, null);
                } else {
                    blk.setRestrictViewFlag(true);
                    blk.setViewableGroups("");
                }
            }
        }
        } finally {
            wfp.close();
        }
    }

    /**
     * Clones the binder and resets the clone's cabinet before asking the clone for one, so the
     * form the caller edits comes from the clone. The clone is stored as the request's binder
     * attribute, so later rendering works with this copy.
     */
    private SmartForm getWorkingCopySmartForm(HttpServletRequest request,Binder binder) throws CloneNotSupportedException, BinderException {
        BinderImpl nBinder = ((BinderImpl)binder).clone();
        nBinder.setSmartCabinet(null);
        request.setAttribute("binder",nBinder);
        SmartCabinet cabinet = nBinder.getSmartCabinet();
        return cabinet.getForm(true);
    }
    
    
}
