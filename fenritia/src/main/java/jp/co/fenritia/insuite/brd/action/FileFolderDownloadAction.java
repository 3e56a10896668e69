/*
 * Serves file-folder items of binder records: one-file download, JSON checks of existence,
 * permission and total size, and a zip of all of an item's files. Each entry point reads ids from
 * FileFolderDownloadForm and turns a missing binder id into one through the cabinet id. The
 * download, size and zip entry points refuse with an access-denied ActionErrorException when
 * CABHelper.verifyAuthorityAndAdjustFilterRecordData fails. download either forwards to "download"
 * with request attributes, redirects so the URL carries a filename, or streams a PDF itself. The
 * other methods write the response directly and return null, so no page forward follows.
 */
package jp.co.fenritia.insuite.brd.action;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.lookfeel.MetaBlockUtil;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.downloader.TargetFile;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.form.FileFolderDownloadForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.pdf.ChangeViewerPreferences;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.ZipCreator;

import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class FileFolderDownloadAction extends HibikiDispatchAction {

    /**
     * Candidate encodings for zip entry names; zipDownloadItemAttachFile picks one per request
     * from the User-Agent and locale.
     */
    private static final Charset UTF8 =  Charset.forName("UTF-8");
    private static final Charset ShiftJIS = Charset.forName("MS932");

    private static final Charset GB2312 = Charset.forName("GB2312");

    /**
     * ロガー
     */
    private static final Log log = LogFactory.getLog(FileFolderDownloadAction.class);

    /** ファイルフォルダのファイルを一件ダウンロードする */
    public ActionForward download(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        FileFolderDownloadForm actionForm = (FileFolderDownloadForm) form;
        Account account = SessionValidator.getRequestAccount();

        // A binder id of zero or less means only a cabinet id was sent; the resolved id is written
        // back to the form so later readers of actionForm see it.
        long binderId = actionForm.getBinderId();
        if (binderId <= 0) {
            long cabinetId = actionForm.getCabinetId();
            binderId = BRD.getBinderDAO().getBinderIdFromDbId(cabinetId);
            actionForm.setBinderId(binderId);
        }

        long recordId = actionForm.getRecordId();
        int itemId = actionForm.getItemId();

        // Permission is checked before any file lookup, so a denied caller learns nothing about
        // whether the file exists.
        boolean canDownload = CABHelper.verifyAuthorityAndAdjustFilterRecordData(binderId, recordId, itemId, true, request.getParameter("target"));
        if(!canDownload){
            log.info(String.format("FileFloder data download denied. binderId %d, recordId %d, itemId %d, account %s",
                    binderId, recordId, itemId, account));
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }

        request.setAttribute("actionForm", actionForm);
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "fileDownload", "BRD");

        // Picks one entry by member, index, version and the "at" value; null means no such file
        // and is reported as fileNotFound.
        FileFolderData.FileEntry dt = CABHelper.getFileFolderSingleData(
                binderId, recordId, itemId, actionForm.getMemberId(),
                actionForm.getIdx(), actionForm.getVer(), actionForm.getAt());

        if(dt==null){
            throw new ActionErrorException("smartcab.item.FileFolder.message.fileNotFound", "CAB");
        }

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, dt.getOriginalFilename(), "BRD");

		// The descriptor carries only the display name and repository id and is published as the
		// "targetFile" request attribute for whatever handles the "download" forward.
		TargetFile targetFile = new TargetFile();
		targetFile.setOriginalFilename(dt.getOriginalFilename());
		targetFile.setRepositoryFileId(dt.getRepositoryFileId());



        request.setAttribute("targetFile", targetFile);

		// In an iframe with no filename the request is redirected to itself with a generated
		// filename. On that second pass a PDF is streamed here and null is returned. Any other
		// extension falls through to the forward without the octet-stream flag or the target audit
		// value.
		if (actionForm.isIframe()) {
			if ((actionForm.getFilename() == null) || (actionForm.getFilename().length() == 0)
				) {
			return setRedirectUrl(actionForm, dt.getFileExtension(), response);
			} else if (StringUtils.equalsIgnoreCase("pdf", dt.getFileExtension())) {
				// The PDF is written before the target audit value is set, so a failure while
				// writing leaves no target recorded.
				final ActionForward sendNonToolbarPDF = sendNoToolbarPDF(mapping, request, response, dt.getRepositoryFileId());
				AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, dt.getRepositoryFileId(), "BRD");
				 return sendNonToolbarPDF;
			}
		} else {

            // Outside an iframe the file is always marked as an octet stream for the forward.
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, dt.getRepositoryFileId(), "BRD");
			request.setAttribute("isOctetStream", Boolean.TRUE);
		}

		return mapping.findForward("download");
	}

	/**
	 * 対象のファイルが存在するかどうかをチェックする。
	 * バインダ、キャビネット、文書、部品、ファイルがすべて存在する場合にtrueを返す。
	 */
	private boolean isFileExist(FileFolderDownloadForm form, HttpServletRequest request) throws Exception{
		 Account account = SessionValidator.getRequestAccount();
		 // Kept as a Long so that a cabinet id with no binder shows up as null and returns false
		 // instead of failing.
		 Long binderId = form.getBinderId();
		 if (binderId <= 0) {
	        long cabinetId = form.getCabinetId();
	        binderId = BRD.getBinderDAO().getBinderIdFromDbId(cabinetId);
			if (binderId == null) {
	             log.warn("対象のバインダ（キャビネットID:" + form.getCabinetId() + "）が存在しません。");
				return false;
			}
		 }

		 long recordId = form.getRecordId();
		 int itemId = form.getItemId();

		 Binder binder = BinderService.singleton.findById(binderId);
		 if (binder == null) {
			 log.warn("対象のバインダ（バインダID:" + binderId+ "）が存在しません。");
			 return false;
		 }
		 SmartCabinet smartCabinet = binder.getSmartCabinet();
		 if (smartCabinet == null) {
			 log.warn("対象のキャビネット（バインダID:" + binderId+ "）が存在しません。");
			 return false;
		 }

		 // The record is read as the requesting account; a null result, whether absent or not
		 // readable, returns false.
		 DataRecord record = smartCabinet.getDatabase().get(recordId, account, null);
		 if (record == null) {
			 log.warn("対象の文書（文書ID:" + recordId+ "）が存在しません。");
			 return false;
		 }
		 FormItem item = smartCabinet.getForm().findItem(itemId);
		 if (item == null|| item instanceof NullItem) {
			 log.warn("対象の部品（部品ID:" + itemId+ "）が存在しません。");
			 return false;
		 }

		 FormItemData data = record.getData(item.getId());
		 // instanceof also rejects null data and items of any other type.
		 if (!(data instanceof FileFolderData)) {
			 return false;
		 }

		 FileFolderData itemData = (FileFolderData) data;
		 FileFolderData.FileEntry fileEntry = null;
		 List<FileFolderData.FileEntry> tmpFileEntries = itemData.getFileList();
		 // Matches the entry's own index, not its list position, against idx; the first match
		 // wins.
		 for (int i = 0; i < tmpFileEntries.size(); i++){
			 FileFolderData.FileEntry tmpFileEntry = itemData.getFileList().get(i);
			 if(tmpFileEntry.getIndex() == form.getIdx()){
				 fileEntry = tmpFileEntry;
				 break;
			 }
		 }
		 if (fileEntry==null) {
			 log.warn("Download file is not found: " + form.toString());
			 return false;
		 }
		 return true;
	}

	/**
	 * ファイルの存在とダウンロード権限をJSONで返す
	 */
	public ActionForward checkPermissionForDownload(ActionMapping mapping,ActionForm actionForm,
	   HttpServletRequest request,HttpServletResponse response) throws Exception {
		FileFolderDownloadForm form = (FileFolderDownloadForm) actionForm;
		// The writer is opened before the checks; "canDownload" is only added when the file
		// exists, so a missing file yields just {"existence":false}.
		Writer writer = new OutputStreamWriter(response.getOutputStream(), "UTF8");
		JSONObject result = new JSONObject();

		boolean isExist = this.isFileExist(form, request);
		result.put("existence", isExist);

		try {
			if(isExist) {
				long binderId = form.getBinderId();
				if (binderId <= 0) {
			        long cabinetId = form.getCabinetId();
			        binderId = BRD.getBinderDAO().getBinderIdFromDbId(cabinetId);
					form.setBinderId(binderId);
				}

				long recordId = form.getRecordId();
				int itemId = form.getItemId();
				result.put("canDownload" , CABHelper.verifyAuthorityAndAdjustFilterRecordData(binderId, recordId, itemId, true, request.getParameter("target")));
			}
		} catch (Exception e) {
			log.error("Has error when check permission for download file.", e);
			// Rethrown after logging so the framework's error handling runs; nothing has been
			// written to the response yet.
			throw e;
		}

		writer.write(result.toString());
		writer.flush();

		// ページ遷移なし
		return null;
	}

    /**
     * Names download as the default dispatch target.
     */
    public String defaultFunctionName() {
        return "download";
    }

	/**
	 * ChangeViewerPreferencesによるダウンロード
	 */
	private ActionForward sendNoToolbarPDF(ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, String repositoryFileId) throws Exception {
		// The content type must be set before the body is written; the try block closes the
		// buffered stream, which flushes the last bytes.
		response.setContentType("application/pdf");

		try (OutputStream out = new BufferedOutputStream(response.getOutputStream())) {
			ChangeViewerPreferences cvp = new ChangeViewerPreferences(repositoryFileId);
			cvp.write(out);
		}
		return null;
	}

	/*
	 * ファイル名付きのダウンロードURLへリダイレクトする
	 */
	protected ActionForward setRedirectUrl(FileFolderDownloadForm actionForm, String fileExt, HttpServletResponse response)
			throws IOException, Exception {
		// With cabinetId 5, recordId 10, itemId 3, defId 2, idx 0 and extension pdf this builds
		// CABFileFolderDownload.do?cabinetId=5&recordId=10&itemId=3&defId=2&idx=0&iframe=true&filename=<millis>.pdf.
		// The binder id is not carried, so the next pass resolves it from cabinetId.
		StringBuilder url = new StringBuilder();
		url.append("CABFileFolderDownload.do");
		url.append("?");
		url.append("cabinetId=");
		url.append(actionForm.getCabinetId());
		url.append("&");
		url.append("recordId=");
		url.append(actionForm.getRecordId());
		url.append("&");
		url.append("itemId=");
		url.append(actionForm.getItemId());
		url.append("&");
		url.append("defId=");
		url.append(actionForm.getDefId());
		url.append("&");
		url.append("idx=");
		url.append(actionForm.getIdx());
		url.append("&");
		url.append("iframe=");
		url.append(actionForm.isIframe());
		url.append("&");
		url.append("filename=");
		// The current time gives a non-empty filename, so the repeated request skips this redirect
		// and its URL ends in the real extension.
		url.append(System.currentTimeMillis());
		url.append(".");
		url.append(fileExt);

		ResponseWrapper.sendAbsoluteRedirect(response, url.toString());

		return null;
	}

	public ActionForward checkItemFileSize(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception {
		FileFolderDownloadForm actionForm = (FileFolderDownloadForm) form;
        Account account = SessionValidator.getRequestAccount();
        int itemId = actionForm.getItemId();
		long recordId = actionForm.getRecordId();

		long binderId = actionForm.getBinderId();
        long memberId = actionForm.getMemberId();

        // バインダの取得
		Binder binder = BRD.getBinderFactory().loadBinder(binderId);
		SmartCabinet cabinet = binder.getSmartCabinet();

		 // A null target is passed here, unlike download, which forwards the request's "target"
		 // parameter.
		 boolean canDownload = CABHelper.verifyAuthorityAndAdjustFilterRecordData(binderId, recordId, itemId, true, null);
		 if(!canDownload){
			 log.info(String.format("FileFloder data download denied. binderId %d, recordId %d, itemId %d, account %s",
		                binderId, recordId, itemId, account));
		     throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}


		long filefolerItemFileSize = 0;

		// 対象のファイルフォルダ部品
		FileFolderData currentItemData;
		try {
			// The cast assumes the item holds file-folder data; a failure in the fetch or the cast
			// is logged and rethrown.
			currentItemData = (FileFolderData)CABHelper.getSingleItemData(binderId, recordId, itemId, memberId, 0 , 0l);
			filefolerItemFileSize = this.getFileFolderItemFileSize(currentItemData);
		} catch (Exception e) {
			log.error("can not get the filefolderItem", e);
			throw e;
		}

		// The limit comes from the form's meta block; an empty value falls back to "1G" before
		// parsing.
		String maxTotalI18N = MetaBlockUtil.getDownloadAttachFilesMaxSize(cabinet.getForm().findMetaBlock());
		if(StringUtils.isEmpty(maxTotalI18N)){
			maxTotalI18N = "1G";
		}
		long maxTotalSize = StringUtil.parseHumanReadableCapacity(maxTotalI18N, 'K');

		JSONObject result = new JSONObject();
		// A total equal to the limit still counts as OK; only a larger one gives NG.
		if(filefolerItemFileSize <= maxTotalSize){
			result.put("status", "OK");
		}else{
			result.put("status", "NG");
		}

		response.setContentType("application/json");
		Writer writer = null;
		// A write failure is only logged; finally still closes the writer.
		try {
			writer = new OutputStreamWriter(response.getOutputStream(), "UTF8");
			writer.write(result.toString());
			writer.flush();
		} catch (Exception e) {
			// 例外はログ出力のみで処理を終える
			log.error(e);
			return null;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}

		//何にも遷移しない
		return null;
	}

	public ActionForward zipDownloadItemAttachFile(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response)
	            throws Exception {
		FileFolderDownloadForm actionForm = (FileFolderDownloadForm) form;
	    int itemId = actionForm.getItemId();

	    long binderId =  actionForm.getBinderId();
	    long recordId =  actionForm.getRecordId();
	    long memberId =  actionForm.getMemberId();
	    Account account = SessionValidator.getRequestAccount();

	    // Checked before the binder is loaded or any file is read.
	    boolean canDownload = CABHelper.verifyAuthorityAndAdjustFilterRecordData(binderId, recordId, itemId, true, null);
	    if(!canDownload){
	        log.info(String.format("FileFloder data download denied. binderId %d, recordId %d, itemId %d, account %s",
	                binderId, recordId, itemId, account));
	        throw new ActionErrorException("Error.message.accessDenied", "BRD");
	    }

	    // バインダの取得
		Binder binder = BRD.getBinderFactory().loadBinder(binderId);
		SmartCabinet cabinet = binder.getSmartCabinet();

		// 対象の部品
		FormItem formItem = (FormItem) cabinet.getForm().getItemMap().get(itemId);

		// Zip名前
		String zipName = this.getItemZipName(request, formItem);

		// 対象のファイルフォルダ部品
		FileFolderData currentItemData;
		List<FileFolderData.FileEntry> flist = new ArrayList<FileFolderData.FileEntry>();
		try {
			currentItemData = (FileFolderData)CABHelper.getSingleItemData(binderId, recordId, itemId, memberId, 0 , 0l);
			flist = currentItemData.getRawFileList();
		} catch (Exception e) {
			log.error("can not get the filefolderItem", e);
			throw e;
		}


		List<File> files = new ArrayList<File>();
		Session boundRequestSession = SessionValidator.getRequestSession();
		// Each repository file is copied into this per-session folder before being added to the
		// archive.
		File tmpDir = new File(boundRequestSession.getTemporaryDirname(), "filefolderItem-attachFiles");
		String tmpPath = tmpDir.getAbsolutePath();

		// Zip作成
		response.setContentType("application/octet-stream");

		// Headers must be set before any zip bytes reach the output stream.
		jp.co.fenritia.insuite.common.action.FileDownloadAction.setupFileDownloadResponseHeader(request,
				response, zipName);

		String userAgent = request.getHeader("User-Agent");

		// A Windows User-Agent with a language containing "zh" gets GB2312, any other Windows one
		// gets MS932, and a missing or non-Windows agent gets UTF-8. For example, Windows with
		// locale ja uses MS932.
		String charsetName;
		if (userAgent != null && userAgent.contains("Windows")) {
			String lang = request.getLocale().getLanguage();
			if (lang.contains("zh")) {
				charsetName = GB2312.name();
			} else {
				charsetName = ShiftJIS.name();
			}
		}else {
			charsetName = UTF8.name();
		}

		// Closing the ZipCreator in try-with-resources completes the archive on the response
		// stream.
		try (ZipCreator zipper = new ZipCreator(response.getOutputStream(),
				charsetName, null)){

			for (FileFolderData.FileEntry file:flist) {
				// Each name is reduced to a file directly inside the temp folder before copying.
				files.add(resolveInDirectory(new File(tmpPath), file.getOriginalFilename()));
				InputStream repositoryFileInputStream = FileDAO.getInstance().openInputStream(file.getRepositoryFileId());
				FileUtil.copyFileFromInputStream(repositoryFileInputStream,
					files.get(files.size() - 1));
				zipper.addFile(files.get(files.size() - 1));
			}
		} finally {
			// The temp copies are removed even when zipping throws.
			for (File file : files) {
				FileUtils.deleteQuietly(file);
			}
		}

		return null;
	}


	/**
	 * 指定ディレクトリ直下のファイルを返す
	 */
	private static File resolveInDirectory(File dir, String name) throws IOException {
		// getName keeps only the last path segment, so "a/../b.txt" becomes "b.txt". The canonical
		// parent check then rejects names such as "..", whose target resolves outside dir, by
		// throwing IOException.
		File target = new File(dir, new File(name).getName());
		File canonicalDir = dir.getCanonicalFile();
		File canonicalTarget = target.getCanonicalFile();
		if (!canonicalDir.equals(canonicalTarget.getParentFile())) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	public long getFileFolderItemFileSize(FileFolderData fileFolderData){
		// Adds getFileSize over the raw list; a null or empty list gives 0. Sizes 100 and 250 give
		// 350.
		long filefolerItemFileSize = 0;
		List<FileFolderData.FileEntry> flist = fileFolderData.getRawFileList();
		if(CollectionUtils.isNotEmpty(flist)){
		    for (FileFolderData.FileEntry file : flist) {
		    	filefolerItemFileSize += file.getFileSize();
		    }
		}
		return filefolerItemFileSize;
	}


	/**
	 * ファイルフォルダ部品のZIPファイル名を返す
	 */
	public String getItemZipName(HttpServletRequest request, FormItem formItem){
		// The request must carry a rowId parameter; the literal string "null" means no row.
		String itemId = request.getParameter("itemId");
		String rowId = request.getParameter("rowId");
		String handle = formItem.getHandle();
		String zipName = "";
		// The handle is preferred over the item id: handle "docs" with rowId "3" gives docs_3.zip,
		// and no handle with itemId 7 and rowId "null" gives 7.zip.
		if(rowId.equals("null")){
			 zipName = handle != null ?  handle + ".zip" : itemId + ".zip";
		}else{
			zipName = handle != null ?  handle + "_" + rowId+ ".zip" : itemId + "_" + rowId+ ".zip";
		}
		return zipName;
	}

}
