/*
 * Intercepts the document operations of DocumentAction for smartdb records that are linked to a
 * workflow process. Each overridden operation first calls the private forward helper with the
 * request's DocumentForm. When LinkTables reports a link for the form's binder id and record id,
 * the request is forwarded to /WfDocument.do and the operation returns null. Otherwise the
 * inherited DocumentAction method runs with the same arguments. A failed link check falls back to
 * the inherited behaviour, while a failed forward of a linked record is rethrown.
 */
package jp.co.fenritia.hibiki.smartdb.struts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.platform.entity.Dispatcher;
import jp.co.fenritia.hibiki.workflow.smartdb.LinkTables;
import jp.co.fenritia.insuite.brd.action.DocumentAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * workflowの処理とリンクされたデータへのアクセスは/WfDocument.doに引き継ぐ
 */
public class DispatchingDocumentAction extends DocumentAction implements Dispatcher<DataRecord,DocumentAction> {
    /**
     * Shared by all instances; records both link-check failures and forwarding failures.
     */
    protected static Log log = LogFactory.getLog(DispatchingDocumentAction.class);

    /**
     * Returning null tells Struts the response is already handled, so no ActionForward is followed
     * after the workflow action has written it.
     */
    @Override
    public ActionForward view(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response, ActionMessages actionMessages)
            throws Exception {

        // 処理を割当済み
        if (forward(request, response, _actionForm))
            return null;

        // Reached only when the record is not linked to a workflow process or the link check failed.
        // The normal DocumentAction handling then runs.
        return super.view(mapping, _actionForm, request, response, actionMessages);
    }

    /**
     * Same pattern as view: a linked record never reaches the inherited doUpdate logic.
     */
    @Override
    public ActionForward doUpdate(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response, ActionMessages actionMessages) throws Exception {

        // 処理を割当済み
        if (forward(request, response, _actionForm))
            return null;

        return super.doUpdate(mapping, _actionForm, request, response, actionMessages);
    }

    /**
     * update is intercepted as well as doUpdate, so neither entry point reaches DocumentAction for
     * a linked record.
     */
    @Override
    public ActionForward update(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response, ActionMessages actionMessages)
            throws Exception {

        // 処理を割当済み
        if (forward(request, response, _actionForm))
            return null;

        return super.update(mapping, _actionForm, request, response, actionMessages);
    }

    /**
     * itemControl is routed the same way, with the same null return after a forward.
     */
    @Override
    public ActionForward itemControl(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response, ActionMessages actionMessages)
            throws Exception {

        // 処理を割当済み
        if (forward(request, response, _actionForm))
            return null;

        return super.itemControl(mapping, _actionForm, request, response, actionMessages);
    }

    /**
     * The delete overloads take no ActionMessages, but the check is the same; a linked record is
     * handed to /WfDocument.do and super.delete is not called.
     */
    @Override
    public ActionForward delete(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // 処理を割当済み
        if (forward(request, response, _actionForm))
            return null;

        return super.delete(mapping, _actionForm, request, response);
    }

    /**
     * As with delete, the inherited doDelete runs only for unlinked records or after a failed link
     * check.
     */
    @Override
    public ActionForward doDelete(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // 処理を割当済み
        if (forward(request, response, _actionForm))
            return null;

        return super.doDelete(mapping, _actionForm, request, response);
    }

    private Binder _getBinder(DocumentForm actionForm, HttpServletRequest request, Account account)
            throws BinderException {
        Binder binder = (Binder)request.getAttribute("binder");
        if (binder != null)
            return binder;
        if (actionForm.getBinderId() == 0){
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        binder = new BinderDAO().findById(actionForm.getBinderId());
        if (binder == null || binder.getType() == Binder.TYPE_CABINET){
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        return binder;
    }

    /**
     * workflowの処理とリンクされていれば、処理させる
     * @param req
     * @param res
     * @param _actionForm
     * @return true(処理済み)/false(かかわってないので自力で処理しろ)
     * @throws BinderException
     */
    private boolean forward(HttpServletRequest req, HttpServletResponse res,
            ActionForm _actionForm) throws BinderException {
        // Assumes every action mapped to this class uses a DocumentForm; any other form type makes
        // this cast throw before the try block.
        DocumentForm actionForm = (DocumentForm)_actionForm;
        // Set only after the link check succeeds, so the catch block can tell a failed check from
        // a failed forward.
        boolean linked = false;
        try {
            // The record is identified only by the form's binder id and record id; with no link
            // the method returns false and the caller carries on as DocumentAction.
            if (!LinkTables.isLinkedToProcess(actionForm.getBinderId(),
                    actionForm.getRecordId()))
                return false;
            linked = true;
            // The same request and response objects are passed on, so /WfDocument.do sees the
            // original parameters and attributes.
            req.getRequestDispatcher(
                    "/WfDocument.do"
            ).forward(req, res);
            return true;
        } catch (Exception e) {
            // A failure in the link check is logged and returned as false. The
            // caller then falls back to the DocumentAction behaviour. A failure while
            // dispatching a linked record is logged and rethrown.
            log.error(String.format(
                "failed to dispatch /WfDocument.do for %d %d",
                actionForm.getBinderId(), actionForm.getRecordId()),
                e);
            // Wrapped because the method declares only BinderException. Rethrowing instead of
            // returning false keeps the caller from running the inherited handling on a response
            // that the forward may already have begun.
            if (linked)
                throw new RuntimeException(e);
            return false;
        }
    }

    /**
     * Information display for a linked record is likewise left to /WfDocument.do.
     */
    @Override
    public ActionForward showInfo(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // 処理を割当済み
        if (forward(request, response, _actionForm))
            return null;

        return super.showInfo(mapping, _actionForm, request, response);
    }

    /**
     * checkout and checkin are intercepted too, so DocumentAction itself never checks a linked
     * record out or in.
     */
    @Override
    public ActionForward checkout(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // 処理を割当済み
        if (forward(request, response, _actionForm))
            return null;

        return super.checkout(mapping, _actionForm, request, response);
    }

    @Override
    public ActionForward checkin(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // 処理を割当済み
        if (forward(request, response, _actionForm))
            return null;

        return super.checkin(mapping, _actionForm, request, response);
    }

}
