/*
 * Handles the reuse (copy) button: it reads the source record chosen by the form's record id and
 * version, runs the normal insert flow to get a new-record form, and merges the reusable item
 * values from the source into that new record. SettingFileAccesser sorts the form's items into
 * reused and non-reused ids, and DataProcesser holds the source record, the new record and the
 * merged result. The order of calls matters: the settings are loaded before the processor uses
 * them, the insert runs before the new record is read from the request attribute "formData", and
 * the merge runs before the session is updated. The merged record then replaces "formData" and
 * drives the display-control data before the request is forwarded to "buttonReuse".
 */
package jp.co.fenritia.hibiki.smartdb.button.reuse;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.api.service.DocumentActionHookPointsWrapper;
import jp.co.fenritia.insuite.brd.action.DocumentAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordVersion;
import jp.co.fenritia.insuite.smartcab.DatabaseEventHandler;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.DataRecordDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * 複写してプロパティ情報の確認・変更が可能の処理を実装したクラス
 */
public class ButtonReuseAction extends DocumentAction{
	/**
	 * Convenience entry point that starts with an empty message list.
	 */
	public ActionForward buttonReuse(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		return this.buttonReuse(mapping, form, request, response, new ActionMessages());
	}
	
	public ActionForward buttonReuse(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response, ActionMessages actionMessages) throws Exception {
		// The form must be a DocumentForm, or the cast throws ClassCastException.
		DocumentForm actionForm = (DocumentForm) form;
		// binderIdからbinderを取得する
		Binder binder = BinderService.singleton.findById(actionForm.getBinderId());
		// This session is used only at the end, when the dynamic messages are stored.
		Session session = SessionValidator.getRequestSession();
		//各クラスのインスタンスを取得する
		SettingFileAccesser settingFileAccesser = new SettingFileAccesser();
		DataProcesser dataProcesser = new DataProcesser();
		DocumentAction documentAction = new DocumentAction();
		//設定ファイルの情報を取得する
		settingFileAccesser.loadSettingFile(binder);
		// loadSettingFile creates the key sets that makeReuseData and updateSessionData iterate,
		// so it must run before either of them.
		dataProcesser.setSettingFileAccesser(settingFileAccesser);
		//リクエストから元の記録のデータを読み込む
		DataRecord data = getCopyFromData(actionForm, request, response, null, false, false);
		//実際にセットアップ更新データ
		dataProcesser.setUpdateData((DataRecordImpl)data);
		//最初の入力画面にする
		actionForm.setItemId(0);
		//元のinsertActionのメソッドに便乗して実装する、この時一度セッションデータを更新する
		
		documentAction.insert(mapping, form, request, response,actionMessages);
		//アカウント情報を取得
		Account account = SessionValidator.getRequestAccount();
		// フックポイントを起動する
		DocumentActionHookPointsWrapper hp = new DocumentActionHookPointsWrapper(request, response, account, binder);
		// Reads the record that the insert step left in the request as "formData" and passes it to
		// the hook with the source record, before any source values are merged into it.
		hp.beforeReuse((DataRecordImpl)request.getAttribute("formData"), data, "genericValidationErrors");
		//リクエストから取得した現データをバインドオブジェクトにセットする
		dataProcesser.setInsertData((DataRecordImpl)request.getAttribute("formData"));
		//複写データを作成する
		dataProcesser.makeReuseData(binder);
		//セッションオブジェクトを更新する
		String transcationId = actionForm.getTransactionId();
		// This must follow makeReuseData, because it reads the merged record.
		dataProcesser.updateSessionData(transcationId, binder, request, actionMessages);
		
		// trimToEmpty turns a missing parameter into an empty string, so the attribute is never
		// set to null.
		String processId = StringUtils.trimToEmpty(request.getParameter("processId"));
		request.setAttribute("processInstanceIdForReuse", processId);
		//リクエストにsetしたデータを更新する
		request.setAttribute("formData", dataProcesser.getReuseData());
		setItemControlBlockListMapToRequest(request, null, binder.getSmartCabinet(), SessionValidator.getRequestSession(),
				dataProcesser.getReuseData(), account);
		getItemValueControlData(request, null, binder.getSmartCabinet(), SessionValidator.getRequestSession(),
				dataProcesser.getReuseData(), account, (Map) request.getAttribute("displayControlMap"));
		//recordidをセットをして0にする
		actionForm.setRecordId(0);
		// Stores the dynamic messages for the merged record in the session captured at the start.
		setDyanMessageToSession(dataProcesser.getReuseData(), binder, actionForm, session, request);
		//処理終了
		return mapping.findForward("buttonReuse");
	}
	/**
	 * 複写データを読み込む
	 * @param form
	 * @param request
	 * @param response
	 * @param databaseEventHandler
	 * @param incrementView
	 * @param containDeleted
	 * @return DataRecord
	 * @throws Exception
	 */
	private DataRecord getCopyFromData(DocumentForm form,
            HttpServletRequest request, HttpServletResponse response,
            DatabaseEventHandler databaseEventHandler,
            boolean incrementView, boolean containDeleted)
            throws Exception {
    	// ドキュメント情報を取得 //
    	// セッションからユーザ情報を取得 //
    	Account account = SessionValidator.getAccount(request);
    	// SmartCabinetを取得 //
		Binder binder = getBinder(form, request, account);
		// The binder is looked up again here from the form and account, not taken from the caller.
		SmartCabinet sc = binder.getSmartCabinet();
		SmartDatabase database = sc.getDatabase();
		// レコードIDを使って、データをDataRecordで取得 //
	   
		DataRecordVersion dataRecordVersion = null;
		int version = form.getVersion();
		// Versions are numbered from 1. For example, version 3 reads list index 2; if the list has
		// only 2 entries, or version is 0, null is passed and no version is selected.
		if (version > 0) {
			List list = database.getVersionMap(form.getRecordId());
			if (list != null && list.size() >= version) {
				dataRecordVersion = (DataRecordVersion) list.get(version - 1);
			}
		}
		DataRecord data = null;
		DatabaseSession db = null;
		long recId = form.getRecordId();
		try{
			db = Application.getHibikiApplication().getDatabaseSession();
			// The two flags passed here are both false for the copy, so the view count is not
			// raised and deleted records are not requested.
			data =  database.get(db, recId, account, databaseEventHandler, dataRecordVersion, containDeleted);
			// A missing record stops the copy with the BRD "noDocument" message.
			if (data == null) {
				throw new ActionErrorException("Document.message.noDocument", "BRD");
			}
			// 閲覧数カウントを増やす //
			if (incrementView && recId > 0) {
				 // The view is counted only when it was asked for and the record id is positive.
				 DataRecordDAO.singleton.clockRecordView(new DatabaseSessionQueryRunner(db), new Long(database.getId()), new Long(data.getRecordId()));
			 }
		} finally {
			// The database session is closed even when the record is missing and the error above
			// is thrown.
			if (db != null) {
				db.close();
			}
		}
		// 文書閲覧権限のチェックをする
		DocumentAuthorityChecker checker = getDocumentAuthorityChecker(request, binder, data, account);
		// A null checker means no viewing check is made; otherwise a record the account may not
		// view ends the action with an access-denied error.
		if (checker != null
				&& ! checker.isViewable()) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
		return data;
    }
	
}
