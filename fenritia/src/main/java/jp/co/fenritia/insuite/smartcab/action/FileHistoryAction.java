/*
 * Serves a file-upload item's stored file for download, or lists its version history. execute
 * checks the session and cabinet id, then confirms the file belongs to a record the user may view.
 * That check is skipped for "tmp", which reads the user's own session uploads. The action then
 * selects a version: "history" forwards a de-duplicated list, "version" picks a past version,
 * "tmp" the edited buffered version, and anything else the current one. The chosen version's path
 * and original name go into a TargetFile request attribute for the "download" forward.
 */
package jp.co.fenritia.insuite.smartcab.action;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.downloader.TargetFile;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.uploader.TemporaryFile;
import jp.co.fenritia.insuite.common.uploader.UploadUtils;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.form.FileHistoryForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.FileUploadData;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * ファイルの履歴を出力する。
 */
public class FileHistoryAction extends Action {

	/**
	 * ロガー
	 */
	private static Log log = LogFactory.getLog(FileHistoryAction.class);

	/**
	 * (non-Javadoc)
	 *
	 * @param  mapping   Mapping
	 * @param  argForm   ActionForm
	 * @param  request   HttpServletRequest
	 * @param  response  HttpServletResponse
	 * @return           ActionForward
	 * @throws Exception
	 */
	public ActionForward execute(ActionMapping mapping,
			ActionForm argForm,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception
	{
		/** セッションの取得 **/
		Session session = SessionValidator.verifySession(request);
		// With no valid session the request is sent to the liaison forward instead of being
		// processed.
		if (session == null) {
			return mapping.findForward(SessionValidator.startLiaison(request));
		}

		request.setAttribute("bundle", "ERM");

		Account account = SessionValidator.getRequestAccount();

		/** パラメータの取得・型変換 **/
		FileHistoryForm actionForm = (FileHistoryForm)argForm;
		request.setAttribute("actionForm", actionForm);
		ActionErrors errors = new ActionErrors();
		String action = actionForm.getAction();
		String target = actionForm.getTarget();
		long   paramId = actionForm.getId();
		long   cabinetId = actionForm.getCabinetId();
		SmartCabinet cabinet = null;

		/************************/
		/*** パラメータチェック ***/
		/************************/

		/** スマートキャビネットの存在チェック **/
		if (cabinetId > 0) {
			// A positive id must load a cabinet. An id of 0 leaves cabinet null, and a negative id
			// is rejected below.
			cabinet = CAB.getInstance().getSmartCabinetManager().getCabinetFactory().loadCabinet(cabinetId);
			if (cabinet == null) {
				throw new ActionErrorException("smartcab.item.FileUpload.message.noFile", "CAB");
			}
		} else if (cabinetId != 0) {
			throw new ActionErrorException("smartcab.item.FileUpload.message.noFile", "CAB");
		}

		// エラーがあった場合はエラー表示
		saveErrors(request, errors);

		/** 閲覧できる文書のファイルかのチェック(編集中のファイルは自分のセッションのもの) **/
		if (action == null || !action.equals("tmp")) {
			// When no cabinet was given, row stays null and the check below throws access denied,
			// so every action except "tmp" needs a cabinet.
			Object[] row = null;
			if (cabinet != null) {
				DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
				try {
					// Finds the record and item holding this file: FILE-type rows of the cabinet's
					// table whose PARAM3 is the file id. ArrayHandler returns only the first row,
					// and the session is closed even if the query throws.
					row = new DatabaseSessionQueryRunner(db).query("SELECT RECORD_ID, ITEM_ID FROM " + cabinet.getDatabase().getTableName()
							+ " WHERE DB_ID=? AND DATA_TYPE=? AND PARAM3=?", new ArrayHandler(), cabinetId, FormItemData.FILE, paramId);
				} finally {
					db.close();
				}
			}
			// row[0] is the record id and row[1] the item id. Both go, with the binder mapped from
			// the cabinet id, to the authority check.
			if (row == null || row.length == 0 || !CABHelper.verifyAuthorityAndAdjustFilterRecordData(BRD.getBinderDAO().getBinderIdFromDbId(cabinetId),
					((Number) row[0]).longValue(), ((Number) row[1]).intValue(), true, null)) {
				throw new ActionErrorException("Error.message.accessDenied", "BRD");
			}
		}

		FileUploadData.Version version = null;
		// The data is built from the request's file id for every action.
		FileUploadData data = new FileUploadData(paramId);

		/******************/
		/*** 履歴の表示 ***/
		/******************/
		if (action != null && action.equals("history")) {

			request.setAttribute("versionList", purgeDupVersions(data));
			request.setAttribute("data", data);

			return mapping.findForward("history");
		}

		/****************************/
		/*** 過去版ファイルのダウンロード ***/
		/****************************/
		if (action != null && action.equals("version")) {

			// An unknown version number leaves version null, which is reported as a missing file
			// below.
			version = data.getVersion(actionForm.getVersion());

		/**********************************/
		/*** 編集中のファイルのダウンロード ***/
		/**********************************/
		} else if (action != null && action.equals("tmp")) {

			// 編集中データ取得
			List<TemporaryFile> fileList = new UploadUtils(session, target).getTemporaryFiles();

			// 編集したファイルを取得して、更新前のファイルを差替え
			for (int i = 0; i < fileList.size(); i++) {
				TemporaryFile tmpFile = fileList.get(i);

				// Only the temporary file with the requested id replaces the stored file. If
				// several match, the last one set wins.
				if (tmpFile.getId() == paramId) {
					data.setFile(tmpFile.getId(),
							tmpFile.getAbsoluteFilename(),
							tmpFile.getClientFilename(),
							"no",
							account);
				}
			}

			version = data.getBufferedVersion();

		/*** 最新のデータ ***/
		} else {

			version = data.getCurrentVersion();

		}

		/** ファイルが存在しないならエラー **/
		if (version == null) {
			throw new ActionErrorException("smartcab.item.FileUpload.message.noFile", "CAB");
		}

		/******************************/
		/*** ファイルのダウンロード ***/
		/******************************/
		String filename = Application.getHibikiApplication().getDataDirectory() + "/" + version.getStoreFileId();
		// The stored id is first resolved under the data directory. If no file exists there, the
		// bare id is used as the path.
		File f = new File(filename);
		if (!f.exists()) {
			filename = version.getStoreFileId(); // for compatible
		}

		// 必要な情報をrequestに積む
		String orgFilename = version.getOriginalFilename();

		TargetFile targetFile = new TargetFile();
		targetFile.setRepositoryFileId(filename);
		targetFile.setOriginalFilename(orgFilename);

		request.setAttribute("targetFile", targetFile);
		// Marks the response as a binary stream for the download view.
		request.setAttribute("isOctetStream", new Boolean(true));

		return mapping.findForward("download");
	}

	/**
	 * 履歴リストから重複したファイルをパージするメソッド.
	 *
	 * @param  data  data
	 * @return       履歴リスト
	 */
	private List<FileUploadData.Version> purgeDupVersions(FileUploadData data) {
		// Timing is measured only when trace logging is on. The finally block then logs the
		// elapsed milliseconds even if the loop throws.
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}

		try {
			List<FileUploadData.Version> purged = new ArrayList<FileUploadData.Version>();
			HashSet<FileUploadData.Version> addedFiles = new HashSet<FileUploadData.Version>();
			List<FileUploadData.Version> versionList = data.getList();
			// Walking from last to first keeps, among versions equal by Version's equals and
			// hashCode, the one nearest the end of the list, and it reverses the order. Example:
			// [A, B, A2] with A2 equal to A yields [A2, B].
			for (int i = (versionList.size() - 1); i >= 0; i--) {
				FileUploadData.Version v = versionList.get(i);

				if (log.isTraceEnabled()) {
					log.trace(v.toString() + " has hashCode=" + v.hashCode());
				}

				if (!addedFiles.contains(v)) {
					purged.add(v);
					addedFiles.add(v);
				}
			}
			return purged;
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#purgeDupVersions() took " + new Long(System.currentTimeMillis() - beginTime).toString() + "[ms]");
			}
		}
	}
}
