/*
 * Keeps a file upload form item's value in the HTTP session between requests, under a key built
 * from the database id and the transaction id. The same key names the UploadUtils temporary-file
 * area, so the data and its uploads stay together. parseHttpFormParameters rebuilds the
 * FileUploadData from that session entry and applies uploads and remove or commit events.
 * catchDatabaseEvent fills the same entry when a record is loaded and copies the stored file back
 * in as a temporary upload. The item has no settings of its own, cannot be sorted or searched, and
 * always validates.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.io.InputStream;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.uploader.TemporaryFile;
import jp.co.fenritia.insuite.common.uploader.UploadUtils;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderWorker;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.action.SessionHandlerBean;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.system.file.FileDAO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileUploadItem extends AbstractFormItem implements
		SetToSessionHandler.SetToSessionHandlerListener2 {

	private static Log log = LogFactory.getLog(FileUploadItem.class);

	public static final String TYPE_DESCRIPTOR = "FileUpload";

	public FileUploadItem() {
	}

	public static FileUploadItem createInstance() {
		return new FileUploadItem();
	}

	public static FileUploadItem createInstance(SmartForm form,
			FormBlock block, Element itemElement) {
		FileUploadItem _item = new FileUploadItem();
		_item.setCommonProperties(form, block, itemElement);
		return _item;
	}

	protected Element marshalizeItem(Document dom) throws Exception {
		Element itemElement = super.createItemElement(dom);

		return itemElement;
	}

	public void setProperties(HttpFormParameters param, SmartForm form,
			boolean isFirstTime) {
	}

	public boolean isValid(ActionMessages messages) {
		return true;
	}

	/**
	 * Builds the item data for the database from the HTTP form parameters.
	 */
	public AbstractFormItemData parseHttpFormParameters(
			HttpFormParameters param, SmartDatabase database, boolean isFirstTime)
			throws Exception {
		Session session = SessionValidator.getRequestSession();
		Account account = SessionValidator.getRequestAccount();
		
		long dbid = (database != null) ? database.getId() : 0;
		String strValue = getTransactionHtmlFormName(dbid,
				SetToSessionHandler.getParamTransactionId(param));

		FileUploadData data = null;
		UploadUtils uploadUtils = new UploadUtils(session, strValue);
		boolean update = false;
		try {
			// On the first request, any data and temporary files left under this key by an earlier
			// edit are dropped, and an empty data object is returned.
			if (isFirstTime) {
				data = (FileUploadData) createNewDataObject(database);
				
				// drop data and temporary files left in the session
				if (session != null) {
					session.removeAttribute(strValue);
					uploadUtils.clearTemporaryFiles();
				}
			} else {
				// Later requests reuse the data saved in the session and reset its valid flag and
				// error messages, so results of the previous request do not carry over.
				data = (FileUploadData) session
						.getAttribute(strValue);
				if (data == null) {
					data = (FileUploadData) createNewDataObject(database);
				} else {
					data.setValidFlag(true);
					data.errorMessageClear();
				}
				
				List<TemporaryFile> tmpFiles = uploadUtils
						.getTemporaryFiles();
				
				String selectorEvent = param.getSelector().getEvent();
				String selectorName = param.getSelector().getName();
				// Selector events count only when they target this item's key, and a remove or
				// commit event is the only way update becomes true.
				if (selectorName != null && selectorName.length() >0 && selectorName.equals(strValue)) {
					if (selectorEvent.equals("remove")) {
						if (tmpFiles != null && tmpFiles.size() > 0) {
							uploadUtils.clearTemporaryFiles();
							tmpFiles.clear();
						}
						// Removing an uploaded but unsaved file falls back to the stored version
						// when there is one; any other current file is removed outright.
						if ("temporary".equals(data.getCurrentFileType())) {
							FileUploadData.Version currentVer = data.getCurrentVersion();
							if (currentVer == null) {
								data.removeCurrentFileData();
							}
							else {
								data.setCurrentFileData("version", currentVer);
							}
						}
						else {
							data.removeCurrentFileData();
						}
						update = true;
					}
					else if (selectorEvent.equals("commit")) {
						update = true;
					}
				}
				
				
				// An empty list clears the temporary file. Otherwise the first temporary file
				// becomes the current file, and a rejected file marks the data invalid without
				// stopping the request.
				if (tmpFiles != null) {
					if (tmpFiles.size() == 0) {
						data.setCurrentFileData("temporary", null);
					}
					else {
						TemporaryFile target = tmpFiles.get(0);
						if (!data.setCurrentFileData("temporary",
								target.getId(), target.getAbsoluteFilename(), target.getClientFilename(), account)) {
							data.setValidFlag(false);
						}
						
						// only the first temporary file is kept
						for (int i=0; i < tmpFiles.size(); i++) {
							TemporaryFile removeTarget = tmpFiles.get(i);
							if (!target.equals(removeTarget)) {
								uploadUtils.removeTemporaryFile(removeTarget.getId());
							}
						}
					}
				}
				
				// At commit time, a mandatory item (flag 1) with no current file records a
				// required-input error on the data.
				if (isCommitTime(param)) {
					// required input check
					if (getMustInputFlag() == 1 && data.getCurrentFileDataSize() < 1) {
						data.checkMustInputError();
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and rethrown to the caller.
			log.error(e.getMessage(), e);
			throw e;
		}
		// Only a remove or commit event marks the data dirty and writes it back under the same
		// session key.
		if (update) {
			if (data != null) {
				data.setDirtyFlag(true);
			}
			session.setAttribute(strValue, data);
		}

		return data;
	}

	public String getTypeDescriptor() {
		return TYPE_DESCRIPTOR;
	}

	/**
	 * The signature combines the database id (0 when absent), the new object's record id, this
	 * item's id and its definition id.
	 */
	public AbstractFormItemData createNewDataObject(SmartDatabase database) {
		FileUploadData data = new FileUploadData();
		data.setSignature((database != null) ? database.getId() : 0, data
				.getRecordId(), getId(), getDefId());
		return data;
	}

	public boolean isSortable() {
		return false;
	}

	public boolean isSearchable() {
		return false;
	}

	protected Class<? extends FormItemFinderWorker> getFinderWorkerClass() {
		return null;
	}

	public boolean isFullWidthHtml() {
		return true;
	}

	/**
	 * Runs when a record is loaded into a transaction: the record's data is stored under the
	 * transaction key, and the upload area is reset to hold only the current version's stored
	 * file, added under its stored file id.
	 */
	public void catchDatabaseEvent(SessionHandlerBean info, FormItemData data)
			throws SmartFormException {
		Session session = SessionValidator.getRequestSession();
		FileUploadData fileUploadData = (FileUploadData) data;
		String name = getTransactionHtmlFormName(fileUploadData
				.getDatabaseId(), info.getTransactionId());
		try {
			session.setAttribute(name, fileUploadData);

			UploadUtils uploadUtils = new UploadUtils(session, name);
			uploadUtils.clearTemporaryFiles();
			
			if (fileUploadData != null) {
				FileUploadData.Version v = fileUploadData.getCurrentVersion();
				if (v != null) {
					String fileId = v.getStoreFileId();
					// The stream is closed by try-with-resources once putTemporaryFile returns or
					// fails.
					try (InputStream input = FileDAO.getInstance().openInputStream(fileId)) {
						uploadUtils.putTemporaryFile(input, fileId, v.getOriginalFilename(), v.getFileSize(), false, null);
					}
				}
			}
		} catch (Exception e) {
			// Failures are only logged, so the caller carries on with whatever part of the session
			// setup completed.
			log.error(e.getMessage(), e);
		}
	}

	public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block,
			int newItemId) {
		AbstractFormItem _item = (AbstractFormItem) super.createFormItem(
				form, block);
		return _item;
	}
	
	/**
	 * Returns null when this transaction holds no session data for the item; otherwise it parses
	 * the parameters as a follow-up request, never as the first one.
	 */
	public FormItemData parseHttpFormParametersForInsert(HttpFormParameters param, SmartDatabase database) throws Exception {
		Session session = SessionValidator.getRequestSession();
		
		long dbid = (database != null) ? database.getId() : 0;
		String strValue = getTransactionHtmlFormName(dbid,SetToSessionHandler.getParamTransactionId(param));

		FormItemData data = (FormItemData) session.getAttribute(strValue);
		if (data == null) {
			return null;
		}
		
		return parseHttpFormParameters(param, database, false);
	}
}
