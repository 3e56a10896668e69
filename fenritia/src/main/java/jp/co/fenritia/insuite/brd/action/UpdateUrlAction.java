/*
 * Puts binder permission checks in front of the inherited URL-item edit and commit steps. Both
 * overrides run checkAuthority first, and they call the parent action only when it returns without
 * throwing. The check reads the form's target to find the cabinet and form item, then maps the
 * cabinet id to its binder. It applies the per-record item rule for an existing record and the
 * document-creation rules for a new one.
 */
package jp.co.fenritia.insuite.brd.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.form.UpdateUrlForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateUrlAction extends jp.co.fenritia.insuite.smartcab.action.UpdateUrlAction {

    private static Log log = LogFactory.getLog(UpdateUrlAction.class);

    public UpdateUrlAction() {
        super();
    }

    @Override
    public ActionForward edit(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // A failed check throws ActionErrorException before the parent edit runs, so the denied
        // account gets the access-denied error instead of the edit screen.
        checkAuthority((UpdateUrlForm)form);
        return super.edit(mapping, form, request, response);
    }

    @Override
    public ActionForward commit(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        checkAuthority((UpdateUrlForm)form);
        return super.commit(mapping, form, request, response);
    }

    private void checkAuthority(UpdateUrlForm form) throws Exception {
        Account account = SessionValidator.getRequestAccount();

        String target = form.getTarget();
        // The target is read as one leading character, the cabinet id, an underscore and the item
        // id; x12_3 gives cabinetId 12 and itemId 3. A target without an underscore, or with parts
        // that are not numbers, throws here rather than reaching the denial branch.
        long cabinetId = Long.valueOf(target.split("_")[0].substring(1));
        int itemId = Integer.valueOf(target.split("_")[1]);
        long binderId = BRD.getBinderDAO().getBinderIdFromDbId(cabinetId);
        long recordId = form.getRecordId();

        Binder binder = BinderService.singleton.findById(binderId);
        SmartCabinet cabinet = binder.getSmartCabinet();
        FormItem item = cabinet.getForm().findItem(itemId);

        // A positive recordId means an existing document: the record is loaded for this account
        // and the binder's item rule decides. Zero or a negative id is handled as creating a new
        // document.
        if(recordId > 0) {
            DataRecord record = cabinet.getDatabase().get(recordId, account, null);
            boolean canEditItem = CABHelper.verifyAuthorityAndAdjustFilterRecordData(binder, record, item, false, target);
            if (!canEditItem) {
                log.info(String.format("Update url denied when edit a document. binderId %d, dbId %d, recordId %d, itemId %d, account %s", binderId, cabinetId, recordId, itemId, account.toString()));
                throw new ActionErrorException("Error.message.accessDenied", "BRD");
            }
        } else {
            boolean documentCreatable = binder.getAuthorityChecker(account).isDocumentCreatable();
            // Creating needs both binder-level document creation and the item's own create
            // permission; if either is missing, access is denied.
            if (!documentCreatable || !item.canCreateIt(account, cabinet)) {
                log.info(String.format("Update url denied when creat a new document. binderId %d, dbId %d, itemId %d, account %s", binderId, cabinetId, itemId, account.toString()));
                throw new ActionErrorException("Error.message.accessDenied", "BRD");
            }
        }
    }
}
