/*
 * Authorizes and prepares the download of a design image item's stored file. execute resolves the
 * binder from the form, either directly or through the cabinet id. It then walks binder, cabinet,
 * database, form and item, failing with a BRD error message at the first missing link. Next it
 * checks record access for an existing document or the create right for a new one. On success it
 * picks the file with getTargetFile, stores it and the form as request attributes and forwards to
 * the download view.
 */
package jp.co.fenritia.insuite.brd.action;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.downloader.TargetFile;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.form.DesignImageDownloadForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.DesignImageItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DesignImageDownloadAction extends Action {

	private static final Log log = LogFactory.getLog(DesignImageDownloadAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm baseForm,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// A missing session answers 404 instead of redirecting to a page.
		Session session = SessionValidator.verifySession(request);
		if(session == null){
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}

		DesignImageDownloadForm actionForm = (DesignImageDownloadForm) baseForm;
		Account account = SessionValidator.getRequestAccount();
		String action = actionForm.getAction();
		int itemId = actionForm.getItemId();
		long recordId = actionForm.getRecordId();

		Binder binder = getBinder(actionForm);
		if (binder == null) {
			throw new ActionErrorException("Error.message.noCabinetnoBinder", "BRD");
		}
		SmartCabinet cabinet = binder.getSmartCabinet();
		if (cabinet == null) {
			throw new ActionErrorException("Error.message.noCabinetnoBinder", "BRD");
		}
		SmartDatabase smartDatabase = cabinet.getDatabase();
		if (smartDatabase == null) {
			throw new ActionErrorException("Error.message.noCabinetnoBinder", "BRD");
		}
		SmartForm form = cabinet.getForm();
		if (form == null) {
			throw new ActionErrorException("Document.message.noForm", "BRD");
		}
		FormItem item = form.findItem(itemId);
		// Only DesignImageItem items can be served; any other item type is reported as missing.
		if (item == null || !(item instanceof DesignImageItem)) {
			throw new ActionErrorException("Document.message.noItem", "BRD");
		}

		// existing document: check access to the record; new document: check the create right
		if (recordId > 0) {
			final DataRecord record = smartDatabase.get(recordId, account, null, null, true);
			if (record == null) {
				throw new ActionErrorException("Document.message.noDocument", "BRD");
			}
			// Passes whether the action equals view as a flag; the helper's boolean answer alone
			// decides access.
			boolean allowed = CABHelper.verifyAuthorityAndAdjustFilterRecordData(binder, record, item, "view".equals(action), null);
			if (!allowed) {
				log.info(String.format("DesignImage data download denied when edit a document. binderId %d, recordId %d, itemId %d, account %s",
						binder.getId(), recordId, itemId, account));
				throw new ActionErrorException("Error.message.accessDenied", "BRD");
			}
		} else {
			boolean documentCreatable = binder.getAuthorityChecker(account).isDocumentCreatable();
			if (!documentCreatable || !item.canCreateIt(account, cabinet)) {
				log.info(String.format("DesignImage data download denied when creat a new document. binderId %d, dbId %d, itemId %d, account %s",
						binder.getId(), binder.getSmartCabinet().getId(), itemId, account.toString()));
				throw new ActionErrorException("Error.message.accessDenied", "BRD");
			}
		}

		// The file is resolved from the form's base directory and the item, not from the record,
		// so both branches serve the same stored item file.
		TargetFile targetFile = getTargetFile(item, form.getBaseDirectory());
		request.setAttribute("actionForm", actionForm);
		request.setAttribute("targetFile", targetFile);
		// isOctetStream is set to FALSE for the download view to read.
		request.setAttribute("isOctetStream", Boolean.FALSE);
		
		return mapping.findForward("download");
	}

	/**
	 * Builds the path base as baseDir + /i + item id, e.g. item 7 gives baseDir/i7.img and
	 * baseDir/i7.dat. The .img file is used when it exists and is named after the id with .png.
	 * Otherwise the .dat path is used with the client filename from the item's data, without
	 * checking that file. A non-DesignImageItem returns an empty TargetFile.
	 */
	private TargetFile getTargetFile(FormItem formItem, String baseDir) {
		TargetFile targetFile = new TargetFile();
		if (formItem != null && formItem instanceof DesignImageItem) {
			DesignImageItem item = (DesignImageItem)formItem;
			String base = baseDir + "/i" + item.getId();
			File datFile = new File(base + ".dat");
			File imgFile = new File(base + ".img");
			// prefer the rendered image, fall back to the uploaded data file
			if (imgFile != null && imgFile.exists()) {
				targetFile.setRepositoryFileId(imgFile.getAbsolutePath());
				targetFile.setOriginalFilename(String.valueOf(item.getId()) + ".png");
			} else {
				DesignImageItem.DesignImageData imageData = item.getData();
				targetFile.setRepositoryFileId(datFile.getAbsolutePath());
				targetFile.setOriginalFilename(imageData.getClientFilename());
			}
		}
		return targetFile;
	}

	/**
	 * Uses the form's binderId when it is non-zero; otherwise it maps the cabinet id to a binder
	 * id through the binder DAO, and both being zero fails. An ActionErrorException is rethrown
	 * unchanged. Any other exception during lookup is logged and turned into the same
	 * noCabinetnoBinder error.
	 */
	private Binder getBinder(DesignImageDownloadForm form) {
		long binderId = 0;
		long cabinetId = 0;
		try {
			binderId = form.getBinderId();
			if (binderId == 0) {
				cabinetId = form.getCabinetId();
				if (cabinetId == 0) {
					log.info(String.format("DesignImage data not found for binderId=%d, cabinetId=%d", binderId, cabinetId));
					throw new ActionErrorException("Error.message.noCabinetnoBinder", "BRD");
				}
				binderId = BRD.getBinderDAO().getBinderIdFromDbId(cabinetId);
			}
			return BinderService.singleton.findById(binderId);
		} catch (ActionErrorException e) {
			throw e;
		} catch (Exception e) {
			log.info(String.format("DesignImage data not found for binderId=%d, dbId=%d", binderId, cabinetId));
			throw new ActionErrorException("Error.message.noCabinetnoBinder", "BRD");
		}
	}

}
