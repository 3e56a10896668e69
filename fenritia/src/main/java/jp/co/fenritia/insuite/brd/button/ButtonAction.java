/*
 * Runs an action button for a Struts request. It first verifies the session, then takes a button
 * already stored in the request, or builds one from the form's binder, item and record ids. It
 * then calls the button's service method. If service returns null, a follow-up page is chosen from
 * the display mode. Any non-null path is forwarded through the servlet context, and the loaded
 * binder is cached in the request so later lookups skip reloading.
 */
package jp.co.fenritia.insuite.brd.button;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action.DocumentAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.button.ButtonForm.DisplayMode;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Controller that executes ActionButtons.
 */
@Deprecated
public class ButtonAction extends Action {

    private static final Log log = LogFactory.getLog(ButtonAction.class);

    @Override
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws Exception {

        // handle session
        final Session session = SessionValidator.verifySession(request);
        // Without a valid session, the user is sent to the forward that startLiaison names, and
        // the button never runs.
        if (session == null) {
            return mapping.findForward(SessionValidator.startLiaison(request));
        }
        // current user
        final Account user = SessionValidator.getAccount(request);
        this.setLocale(request, session.getLocale());
        request.setAttribute("actionForm", form);

        ButtonForm f = (ButtonForm) form;
        // A button prepared earlier in the same request under this key is reused as is; only when
        // none is present is one built from the form's ids.
        ActionButton ab = (ActionButton) request.getAttribute(ActionButton.class.toString());
        if (ab == null) {
            long bid = f.getBinderId();
            // An unset binder id arrives as 0, so zero or negative ids report a missing binder
            // rather than attempting a load.
            if (bid <= 0) {
                throw new ActionErrorException("Document.message.noBinder", "BRD");
            }
            Binder binder = loadBinder(f.getBinderId(), user, request);
            SmartCabinet cab = binder.getSmartCabinet();
            SmartForm smartForm = cab.getForm();
            FormItem item = smartForm.findItem(f.getItemId());
            if (!(item instanceof ActionButtonItem)) {
                throw new IllegalArgumentException("not an action button item");
            }
            DataRecord record = null;
            // A record id of 0 or less leaves record null, which later selects the insert URL in
            // edit mode.
            if (f.getRecordId() > 0) {
                record = cab.getDatabase().get(f.getRecordId(), user, null);
            }
            ActionButtonItem abi = (ActionButtonItem) item;
            ab = abi.createController(binder, record, f.getDisplayMode());
            // createController returns null when the class named by the item's link title cannot
            // be instantiated, so that case is turned into an exception here.
            if (ab == null) {
                throw new IllegalArgumentException("action button controller could not be created");
            }
        }
        // Binder and record are read from the button, because a reused button carries its own and
        // the locals above may never have been set.
        DataRecord record = ab.getDataRecord();
        Binder binder = ab.getBinder();

        // service rejects a hidden or unclickable button with ActionErrorException and stores the
        // button and its record as request attributes before returning.
        String result = ab.service(request, response);
        // Defaults: view with a record goes to the view URL, edit with a record to update, edit
        // without one to insert with record id 0. Design, list, or view without a record keep
        // null, so nothing is forwarded.
        if (result == null) {
            if ((ab.getMode() == DisplayMode.view) && (record != null)) {
                result = "/" + DocumentAction.makeURL(DisplayMode.view.name(), binder.getId(), record.getRecordId());
            }
            else if (ab.getMode() == DisplayMode.edit) {
                if (record != null) {
                    result = "/" + DocumentAction.makeURL("update", binder.getId(), record.getRecordId());
                }
                else {
                    result = "/" + DocumentAction.makeURL("insert", binder.getId(), 0L);
                }
            }
        }
        if (result != null) {
            RequestDispatcher rd = this.getServlet().getServletContext().getRequestDispatcher(result);
            rd.forward(request, response);
        }
        // Returning null tells Struts no forward is needed, since the response was already
        // forwarded or left to the button.
        return null;
    }

    /**
     * A BinderException and a missing binder both map to the same noBinder error; only a found
     * binder reaches the access check.
     */
    private Binder loadBinder(long id, Account account) {
        Binder binder = null;
        try {
            binder = BRD.getBinderFactory().loadBinder(id);
        }
        catch (BinderException e) {
            log.error("failed to load binder " + id, e);
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        if (binder == null) {
            if (log.isDebugEnabled()) {
                log.debug("Binder is not found (binderId=" + id);
            }
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        BinderAuthorityChecker checker = binder.getAuthorityChecker(account);
        // A user who cannot see the binder gets accessDenied instead of noBinder.
        if (!checker.isVisible()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
        return binder;
    }

    /**
     * Once a binder is stored under "binder", it is returned for any id, without reloading or
     * repeating the access check.
     */
    protected Binder loadBinder(long id, Account account, HttpServletRequest request) {
        Binder binder = (Binder) request.getAttribute("binder");
        if (binder != null) {
            return binder;
        }
        binder = this.loadBinder(id, account);
        request.setAttribute("binder", binder);
        return binder;
    }

    /**
     * This matches the attribute name under which ActionButton.service stores the completed
     * button.
     */
    public static final String REQ_COMPLETED_ACTION_BUTTON = "completedActionButton";

}
