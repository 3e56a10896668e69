/*
 * Adds a permission check to the inherited file-folder upload action for load, add, commit,
 * download and remove, and supplies the brd UploadUtils. Each override calls checkAuthority first
 * and hands the same arguments to the superclass only if it returns. checkAuthority takes the
 * cabinet and item ids from the form's target string. An existing record is checked for edit
 * rights. A new one needs both the binder's document-creation right and the item's own creation
 * right. Any failure throws ActionErrorException before the superclass runs.
 */
package jp.co.fenritia.insuite.brd.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartcab.struts.FileFolderUploadForm;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.UploadUtils;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Upload an file.
 *
 *
 */
public class FileFolderUploadAction extends jp.co.fenritia.hibiki.smartcab.struts.FileFolderUploadAction {
    /**
     * ロガー
     */
    private static final Log log = LogFactory.getLog(FileFolderUploadAction.class);

    /**
     * Returns an instance of {@link UploadUtils}.
     */
    @Override
    protected UploadUtils getUploadUtils(Session session, String target) {
        // Replaces the superclass's helper with the brd UploadUtils, built from the same session
        // and target.
        return new jp.co.fenritia.insuite.brd.service.UploadUtils(session, target);
    }

    @Override
    public ActionForward load(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // The check comes first so the superclass never runs for a request that fails it.
        checkAuthority((FileFolderUploadForm) form);

		return super.load(mapping, form, request, response);
	}

    @Override
    public ActionForward add(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        checkAuthority((FileFolderUploadForm) form);

        return super.add(mapping, form, request, response);
    }

    @Override
    public ActionForward commit(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        checkAuthority((FileFolderUploadForm) form);

        return super.commit(mapping, form, request, response);
    }

    @Override
    public ActionForward download(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        checkAuthority((FileFolderUploadForm) form);

        return super.download(mapping, form, request, response);
    }

    @Override
    public ActionForward remove(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        checkAuthority((FileFolderUploadForm) form);

        return super.remove(mapping, form, request, response);
    }

    private void checkAuthority(FileFolderUploadForm form) throws Exception {
        Account account = SessionValidator.getRequestAccount();
        String target = form.getTarget();
        // A blank target is reported as fileNotFound, since the ids below are parsed from it.
        if (StringUtils.isBlank(target)) {
            log.info("Target file is null.");
            throw new ActionErrorException("Error.message.fileNotFound", "BRD");
        }

        long binderId = form.getBinderId();
        // The part before the first "_", minus its first character, is the cabinet id, and the
        // next part is the item id. "x12_5" gives cabinet 12 and item 5. Non-numeric parts throw
        // NumberFormatException, and a target without "_" fails when the item id is read.
        if(binderId <= 0){
            long cabinetId = Long.valueOf(target.split("_")[0].substring(1));
            binderId = BRD.getBinderDAO().getBinderIdFromDbId(cabinetId);
        }
        // The item id always comes from the target, even when the form already holds a binder id.
        int itemId = Integer.valueOf(target.split("_")[1]);

        long recordId = form.getRecordId();
        // A positive record id means an existing document, checked with the false flag and the
        // target; otherwise the upload is for a document not yet created.
        if (recordId > 0) {
            // Check can modify the record or not
            boolean canEditItem = CABHelper.verifyAuthorityAndAdjustFilterRecordData(binderId, recordId,
                    itemId, false, target);
            if (!canEditItem) {
                log.info(String.format("FileFolder data %s denied when edit a document. binderId %d, recordId %d, itemId %d, account %s",
                        form.getFunc(), binderId, recordId, itemId, account.toString()));
                throw new ActionErrorException("Error.message.accessDenied", "BRD");
            }
        } else {
            // Check can create the record or not.
            Binder binder = BinderService.singleton.findById(binderId);
            FormItem item = binder.getSmartCabinet().getForm().findItem(itemId);
            // A missing item is reported as noItem, not access-denied.
            if (item == null || item instanceof NullItem) {
                log.warn("対象の部品（部品ID:" + itemId + "）が存在しません。");
                throw new ActionErrorException("Document.message.noItem", "BRD");
            }

            BinderAuthorityChecker binderAuthChecker = binder.getAuthorityChecker(account);
            boolean documentCreatable = binderAuthChecker.isDocumentCreatable();
            // Both the binder-level creation right and the item's own creation right are needed.
            if(!documentCreatable || !item.canCreateIt(account, binder.getSmartCabinet())){
                log.info(String.format("FileFolder data %s denied when creat a new document. binderId %d, itemId %d, account %s",
                        form.getFunc(), binderId, itemId, account.toString()));
                throw new ActionErrorException("Error.message.accessDenied", "BRD");
            }
        }
    }

}
