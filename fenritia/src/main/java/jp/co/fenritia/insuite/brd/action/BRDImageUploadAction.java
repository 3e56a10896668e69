/*
 * Struts image-upload action that checks permission before any dispatched method runs. The form's
 * target, split on underscores, gives the cabinet id (after its first character is dropped) and
 * the item id. The cabinet id maps to a binder, whose cabinet and form locate the item. A positive
 * record id is checked as an edit of an existing document, and any other id as the creation of a
 * new one. A denial or a failed lookup ends the request with an access-denied
 * ActionErrorException.
 */
package jp.co.fenritia.insuite.brd.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartcab.struts.ImageUploadForm;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.UploadUtils;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class BRDImageUploadAction extends jp.co.fenritia.hibiki.smartcab.struts.ImageUploadAction{
	private static final Log log = LogFactory.getLog(BRDImageUploadAction.class);


	/**
	 * 処理を実行する前に、
	 * 権限チェックを行う。
	 */
	@Override
	protected void beforeDispatch(ActionMapping mapping, ActionForm _actionForm,
			HttpServletRequest request, HttpServletResponse response, String methodName) {
		// Runs before the base dispatch, so a thrown ActionErrorException stops the upload method
		// from running.
		checkAuthority((ImageUploadForm)_actionForm);

		super.beforeDispatch(mapping, _actionForm, request, response, methodName);
	}

	@Override
	protected UploadUtils getUploadUtils(Session session, String target) {
		// Each call builds a new UploadUtils for the given session and target.
		return new UploadUtils(session,target);
	}

	private void checkAuthority(ImageUploadForm form) {
		Account account = SessionValidator.getRequestAccount();
		String target = form.getTarget();
		if (StringUtils.isBlank(target)) {
			log.info("Target file is null.");
			throw new ActionErrorException("Error.message.fileNotFound", "BRD");
		}
		// For example, the target "x12_3" gives cabinet id 12 and item id 3; a target with no
		// underscore skips every check below.
		String[] splitedTarget = target.split("_");

		if (splitedTarget.length < 2) return;

		// A non-numeric part throws NumberFormatException here, outside the try block, so it is
		// not turned into an access-denied error.
		long cabinetId = Long.valueOf(splitedTarget[0].substring(1));
		int itemId = Integer.valueOf(splitedTarget[1]);

		long binderId = BRD.getBinderDAO().getBinderIdFromDbId(cabinetId);
		long recordId = form.getRecordId();

		try {
			Binder binder = BinderService.singleton.findById(binderId);
			SmartCabinet cabinet = binder.getSmartCabinet();
			FormItem item = cabinet.getForm().findItem(itemId);
			if (recordId > 0) {
				// Normal Image
				DataRecord record = cabinet.getDatabase().get(recordId, account, null);
				// Editing requires permission on this item within this document; the target is
				// passed along with the binder, record and item.
				boolean canEditItem = CABHelper.verifyAuthorityAndAdjustFilterRecordData(binder, record, item, false, target);
				if (!canEditItem) {
					log.info(String.format("Image data %s denied when edit a document. binderId %d, dbId %d, recordId %d, itemId %d, account %s",
							form.getFunc(), binderId, cabinetId, recordId, itemId, account.toString()));
					throw new ActionErrorException("Error.message.accessDenied","BRD");
				}
			} else {
				//create
				boolean documentCreatable = binder.getAuthorityChecker(account)
						.isDocumentCreatable();
				// Creation requires both binder-level document creation rights and creation rights
				// on the item itself.
				if (!documentCreatable || !item.canCreateIt(account, cabinet)) {
					log.info(String.format("Image data %s denied when creat a new document. binderId %d, dbId %d, itemId %d, account %s",
							form.getFunc(), binderId, cabinetId, itemId, account.toString()));
					throw new ActionErrorException("Error.message.accessDenied","BRD");
				}
			}
		} catch (ActionErrorException e) {
			// Rethrown as is, so the specific denial above is not replaced by the generic branch
			// below.
			throw e;
		} catch (Exception e) {
			// Any other failure, such as a missing binder, cabinet or item throwing while looked
			// up, is logged and also denies access.
			log.info(String.format("failed to check Image data %s authority. binderId %d, dbId %d, recordId %d, itemId %d, account %s",
					form.getFunc(), binderId, cabinetId, recordId, itemId, account.toString()));
			throw new ActionErrorException("Error.message.accessDenied","BRD");
		}

	}
}
