/*
 * Handles the administrator screen for sanction process templates: listing, adding a blank row,
 * uploading template XML, saving, and downloading a template's stored XML. Every dispatched method
 * first passes beforeDispatch, which requires a sanction administrator. manage goes to common,
 * which picks a step by the form's action: the row, upload and update actions rebuild the rows
 * from request parameters named after each item id, and update also flags unchanged rows, saves
 * through SanctionRouteProcessManager and reloads. Any other action just loads the stored
 * templates, and the rows reach the view as tmpItemList with the "tmp_main" forward.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.sanction.authority.SanctionAuthorityManager;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionPrcTltSettings;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.hibiki.workflow.util.WfXmlUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.FileDownloadAction;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;
import org.apache.struts.util.MessageResources;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SanctionProcessTemplateAction extends HibikiDispatchAction {

	private static final String ACTION_NAME_MANAGE = "manage";

	/**
	 * Request attribute holding a Boolean; downloadFile reads it, with null counted as false.
	 */
	public static final String IS_OCTET_STREAM = "isOctetStream";
	private static final String FILEDOWNLOAD_OCTET_TYPE = "application/octet-stream";

	protected static final String REQUEST_NO_AUTHORITY_CHECK = "noAuthorityCheck";

	/**
	 * The session account must be a sanction administrator, or an ActionErrorException with the
	 * HBK no-permission message is thrown. If the role lookup throws, the outcome falls back to
	 * whether the noAuthorityCheck attribute was present on the request.
	 */
	@Override
	protected void beforeDispatch(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response, String methodName) {
		super.beforeDispatch(mapping, actionForm, request, response, methodName);
		Account account = SessionValidator.getAccount(request);
		boolean check = request.getAttribute(REQUEST_NO_AUTHORITY_CHECK) != null;
		try {
			check = SanctionAuthorityManager.isSanctionAdministrator(account);
		} catch (RoleException e) {
			log.error(e);
		}
		if (!check) {
			throw new ActionErrorException("error.message.noPermissionToAccess", "HBK");
		}
	}

	public String defaultFunctionName() {
		return ACTION_NAME_MANAGE;
	}

	public ActionForward manage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "sanTemplateInit", "SAN");

		SanctionProcessTemplateForm actionForm = (SanctionProcessTemplateForm) form;
		return common(mapping, actionForm, request, response);
	}

	private ActionForward common(ActionMapping mapping, SanctionProcessTemplateForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SanctionRouteProcessManager manager = Sanction.getInstance().getSanctionRouteProcessManager();
		ActionMessages messages = getActionMessages(request);
		try {

			// Any view but the edit view resets the scroll position to -1.
			if (!SanctionProcessTemplateForm.VIEW_EDIT.equals(actionForm.getView())) {
				actionForm.setScrollPosition(-1);
			}

			List<SanctionPrcTltSettings> tmpItemList = new ArrayList<SanctionPrcTltSettings>();

			// The blank row takes its id from emptyItemId, update flag 1 and empty XML and memo,
			// and is appended after the rows read from the request; nothing is saved.
			if (SanctionProcessTemplateForm.ACTION_APPEND_ROW.equals(actionForm.getAction())) {
				tmpItemList = parseTmpItemFromRequest(actionForm, request, messages);

				SanctionPrcTltSettings emptyItem = new SanctionPrcTltSettings();
				emptyItem.setSettingsId(actionForm.getEmptyItemId());
				emptyItem.setUpdFlg(1);
				emptyItem.setProcessXmlData("");
				emptyItem.setMemo("");
				tmpItemList.add(emptyItem);

			} else if (SanctionProcessTemplateForm.ACTION_UPLOAD.equals(actionForm.getAction())) {
				// Upload only re-reads the rows so the page shows the new file; nothing is saved.
				tmpItemList = parseTmpItemFromRequest(actionForm, request, messages);
			} else if (SanctionProcessTemplateForm.ACTION_UPDATE.equals(actionForm.getAction())) {
				tmpItemList = parseTmpItemFromRequest(actionForm, request, messages);

				// Must run before the save so rows matching storage are flagged 0.
				makeTmpItemList(tmpItemList, manager);
				int updateResult = manager.saveSanctionProcTltSettings(tmpItemList);
				actionForm.setUpdateResult(updateResult);
				actionForm.setView(SanctionProcessTemplateForm.VIEW_VIEW);
				// The list is reloaded from storage, so the page shows what was saved rather than
				// the submitted values.
				tmpItemList = manager.getSanctionPrcTltSettings();
			} else {
				tmpItemList = manager.getSanctionPrcTltSettings();
			}

			request.setAttribute("tmpItemList", tmpItemList);
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "SAN");
		} catch (SanctionException e) {
			e.setObjectType("template");
			e.setOperationType(3);
			messages.add("get_tmp_err", new ActionMessage(e.getMsgToView()));
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "SAN");
		}

		return mapping.findForward("tmp_main");
	}

	/**
	 * For each submitted row, finds the stored row with the same id and sets the flag to 0 when
	 * equals reports a match. Rows with id 0 or flag 1 or 2 are skipped, and a row whose id is not
	 * stored or that differs keeps its flag. For example a submitted row with id 7 and flag 3 that
	 * equals stored row 7 becomes flag 0.
	 */
	private void makeTmpItemList(List<SanctionPrcTltSettings> tmpItemList, SanctionRouteProcessManager manager) throws Exception {

		List<SanctionPrcTltSettings> tmpList = manager.getSanctionPrcTltSettings();

		for (SanctionPrcTltSettings template : tmpItemList) {
			if (template.getSettingsId() == 0 || template.getUpdFlg() == 1 || template.getUpdFlg() == 2) {
				continue;
			}
			for (SanctionPrcTltSettings settings : tmpList) {
				if (template.getSettingsId() == settings.getSettingsId()) {
					if (template.equals(settings)) {
						template.setUpdFlg(0);
						break;
					}
				}
			}
		}
	}

	/**
	 * Sends the stored XML of the template named by the itemId parameter as a download called
	 * fileName. Empty or missing XML logs a warning and forwards to error; otherwise the method
	 * returns null after writing.
	 */
	public ActionForward downloadFile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        boolean isOctetStream = false;
		ActionMessages messages = getActionMessages(request);

		String idStr = request.getParameter("itemId");
		String fileName = request.getParameter("fileName");
		long tmpId = SanctionPrcTltSettings.idStr2id(idStr);
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "sanRouteHieList", "SAN");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(tmpId), "SAN");
		try {
			SanctionRouteProcessManager manager = Sanction.getInstance().getSanctionRouteProcessManager();
			String fileData = manager.getSanctionPrcTltSettingsXml(tmpId);
			if (StringUtils.isEmpty(fileData)) {
				log.warn(fileName + " is not found.");
				return mapping.findForward("error");
			}
			Boolean isOctetStreamAttr = (Boolean) request.getAttribute(IS_OCTET_STREAM);
			if (isOctetStreamAttr == null) {
				isOctetStreamAttr = Boolean.FALSE;
			}
			isOctetStream = isOctetStreamAttr.booleanValue();

			// The type is fixed to octet-stream, so the check below sets isOctetStream to true
			// whatever the attribute held, and the binary transfer header is sent.
			String ct = FILEDOWNLOAD_OCTET_TYPE;
			if (!isOctetStream && ct.equalsIgnoreCase(FILEDOWNLOAD_OCTET_TYPE)) {
				isOctetStream = true;
			}
			response.setContentType(ct);

			// byte length in the same (default) encoding that IOUtils.write uses below
			long contentLength = fileData.getBytes().length;
			response.setContentLength((int) contentLength);
			if (isOctetStream) {
				response.setHeader("Content-Transfer-Encoding", "binary");
			}

			OutputStream out;
			try {
				out = new BufferedOutputStream(response.getOutputStream());
				// Download headers are set before any byte is written, since headers added once
				// the response is committed are ignored.
				FileDownloadAction.setupFileDownloadResponseHeader(request, response, fileName);
				IOUtils.write(fileData, out);
				out.flush();
				out.close();
			} catch (IOException e) {
				SanctionException se = new SanctionException(-14);
				throw se;
			}

		} catch (SanctionException se) {
			messages.add("create_file_err", new ActionMessage(se.getMessage()));
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, se, "SAN");
		}
		return null;
	}

	/**
	 * Builds one row per id in the form's itemId array from request values suffixed with that id:
	 * item_updFlg_, item_tmpName_, item_memo_, file_data_, file_name_ and the uploadFile_
	 * multipart element. Id 0 gets the default template name, the file name "-" when nothing is
	 * uploaded, and the default memo text from BRD_Sanction. Upload read and parse errors are
	 * added to messages under file_ plus the id instead of being thrown.
	 */
	private List<SanctionPrcTltSettings> parseTmpItemFromRequest(SanctionProcessTemplateForm actionForm, HttpServletRequest request, ActionMessages messages) {
		MessageResources resources = new HibikiMessageTool().getMessageResources("BRD_Sanction");
		Locale locale = SessionValidator.getRequestLocale();

		List<SanctionPrcTltSettings> tmpItemList = new ArrayList<SanctionPrcTltSettings>();

		String[] itemIds = actionForm.getItemId();
		for (int i = 0; i < itemIds.length; i++) {
			SanctionPrcTltSettings tmpItem = new SanctionPrcTltSettings();
			String idStr = itemIds[i];

			long id = SanctionPrcTltSettings.idStr2id(idStr);
			tmpItem.setSettingsId(id);

			String defaultTmp = request.getParameter("defaultTmp");
			// Marks as default the row whose id string equals the defaultTmp parameter.
			if (defaultTmp.equals(idStr)) {
				tmpItem.setDefaultTemplate(true);
			}

			String updFlg = request.getParameter("item_updFlg_" + idStr);

			// Parsed as a decimal int; a non-numeric value throws NumberFormatException out of
			// this method.
			tmpItem.setUpdFlg(Integer.parseInt(updFlg));

			if (request.getParameter("item_tmpName_" + idStr) != null) {
				tmpItem.setTemplateName(request.getParameter("item_tmpName_" + idStr));
			} else if (id == 0) {
				tmpItem.setTemplateName(resources.getMessage(locale, "Template.defaultTemplateName"));
			}

			FormFile uploadFile = (FormFile) actionForm.getMultipartRequestHandler().getFileElements().get("uploadFile_" + idStr);

			if (uploadFile != null && !StringUtils.isEmpty(uploadFile.getFileName())) {
				try {
					String xml = IOUtils.toString(uploadFile.getInputStream(), "UTF-8");
					if (StringUtils.isNotBlank(xml)) {
						// Parsed only to reject malformed XML; a SAXException comes back as
						// IllegalArgumentException and reaches the RuntimeException branch, which
						// clears the row's XML.
						checkTemplateXml(WfXmlUtil.toInputStream(xml));
					}

					// Removes carriage returns and line feeds only where a space follows them.
					xml = xml.replaceAll("\r ", "");
					xml = xml.replaceAll("\n ", "");

					tmpItem.setProcessXmlData(xml);
					tmpItem.setFileName(uploadFile.getFileName());
				} catch (FileNotFoundException e) {
					SanctionException se = new SanctionException(-16, e);
					log.error("read template file error.", se);

					messages.add("file_" + idStr, new HibikiActionMessage("Error.message.SanctionRoute.templatefile", "BRD_Sanction"));
				} catch (IOException e) {
					SanctionException se = new SanctionException(-16, e);
					log.error("read template file error.", se);

					messages.add("file_" + idStr, new HibikiActionMessage("Error.message.SanctionRoute.templatefile", "BRD_Sanction"));
				} catch (RuntimeException e) {
					new SanctionException(-16, e);
					log.error("invalid template file.");

					messages.add("file_" + idStr, new HibikiActionMessage("process.message.errorImportFile", "Wf"));
					tmpItem.setProcessXmlData("");

				}
				// The upload is destroyed after the try whichever of the handled outcomes
				// occurred.
				uploadFile.destroy();
			} else if (id != 0) {
				// With no new upload, an existing row keeps the XML and file name echoed back by
				// the page, with <br/> tags stripped from the XML.
				if (request.getParameter("file_data_" + idStr) != null) {
					String fileData = request.getParameter("file_data_" + idStr);
					fileData = fileData.replace("<br/>", "");
					tmpItem.setProcessXmlData(fileData);
				}
				if (request.getParameter("file_name_" + idStr) != null) {
					tmpItem.setFileName(request.getParameter("file_name_" + idStr));
				}
			} else if (id == 0) {
				tmpItem.setFileName("-");
			}
			if (id != 0) {
				String memo = request.getParameter("item_memo_" + idStr);
				// An empty memo leaves the row's memo unset.
				if (!memo.isEmpty()) {
					tmpItem.setMemo(memo);
				}
			} else {
				tmpItem.setMemo(resources.getMessage(locale, "Template.defaultFileName"));
			}

			tmpItemList.add(tmpItem);
		}

		return tmpItemList;
	}

	/**
	 * Parses the stream with a plain SAX handler only to test well-formedness, with external
	 * general and parameter entities and external DTD loading turned off so the parser fetches
	 * none of them. Parser setup failure becomes IllegalStateException and a parse error
	 * IllegalArgumentException; the stream is closed in every case.
	 */
	private static void checkTemplateXml(InputStream in) throws IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.newSAXParser().parse(in, new DefaultHandler());
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		} catch (SAXException e) {
			throw new IllegalArgumentException(e);
		} finally {
			in.close();
		}
	}

}
