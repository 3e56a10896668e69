/*
 * Deletes many documents of one binder at once, either the ids checked in the document list or
 * every record the list query returns. Each entry action checks bulk authority and the binder
 * lock, builds the target, issues a transaction id and starts a BulkDeleteThread, which creates a
 * TaskProgressController keyed by TASKNAME_DELETE_COMMIT and that id, runs the BulkDeleteUtil
 * commit and writes audit records. The request thread waits until that task can be found, then
 * bulkDeleting shows a progress bar or, at status 2 or 3, the result action for the form's
 * context. Result actions read okList, ngList and counters stored on the task, plus hook-point NG
 * data kept in the session under the transaction id.
 */
package jp.co.fenritia.hibiki.smartdb.operations.struts;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Longs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationButton;
import jp.co.fenritia.hibiki.smartdb.documentlist.ColumnPropertiesTool;
import jp.co.fenritia.hibiki.smartdb.documentlist.form.DocumentListForm_TreeSupport;
import jp.co.fenritia.hibiki.smartdb.documentlist.form.DocumentSelectorForm;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageUtils;
import jp.co.fenritia.hibiki.smartdb.lookfeel.ViewDisplayTool;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkOperationUtil;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.TargetDataRecordSet;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.ItemStyleService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.helper.TableRowFormatter;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TaskProgressController;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * ドキュメント一括削除の実装。
 * BulkOperationUtil、BinderBulkOperationUtilと深い依存性あり。
 */
public class BulkDeleteDocumentAction extends BinderBulkOperationAction {
	
	// 一括削除確認処理タスク
	static final String TASKNAME_DELETE_CHECK = "bulkOperation.delete.check";
	
	// 一括削除実行処理タスク
	static final String TASKNAME_DELETE_COMMIT = "bulkOperation.delete.commit";
	
	/**
	 * Context value for the checked-ids path; the worker compares the form's context with it to
	 * pick the result URL, and the literal "bulkDeleteChecked" used elsewhere must stay equal to
	 * it.
	 */
	public static final String CONTEXT_BULK_DELETE_CHECKED = "bulkDeleteChecked";
	
	/**
	 * Context value for the delete-everything path, used the same way as the checked-ids constant.
	 */
	public static final String CONTEXT_BULK_DELETE_ALL = "bulkDeleteAll";

	/**
	 * 本アクションで使用するアクセスモードを応答します。
	 * 
	 * @param binder
	 * @param view
	 * @param request 
	 */
	@Override
	protected int getRecordAccessMode(Binder binder, final TableView view, final HttpServletRequest request) {
		// The arguments are ignored; every call yields 4.
		return 4;
	}
	
	/**
	 * ドキュメント一覧から選択した行のみ一括削除を実行を行います。
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception 
	 */
	public ActionForward bulkDeleteChecked(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
		log.debug("========== bulkDeleteChecked start ==========");
			
		BulkEditForm actionForm = (BulkEditForm) form;
		// The context travels with the form into the worker thread and bulkDeleting, which branch
		// on it to choose the commit method, the result URL and the result page.
		actionForm.setContext("bulkDeleteChecked");
		Account account = SessionValidator.getAccount(request);
		
		Binder binder = loadBinder(actionForm.getBinderId(), account, request);
		BulkOperationUtil.checkBulkOperationAuthority(binder, actionForm.getViewId());
		
		BinderAuthorityCheckerImpl bac = (BinderAuthorityCheckerImpl)binder.getAuthorityChecker(account);
		PickupBinder binderLock = bac.getBinderLock();
		// A non-null binder lock ends the request on the confirmError page before any thread is
		// started or record touched.
		if(binderLock != null){
			// Binderロック時エラー
			BinderBulkOperationUtil.setBinderLockErrorInfoToRequest(binderLock, request);
			return mapping.findForward("confirmError");
		}
		
		// parameter格納Map取得
		Map<String, String> customParamMap = setCustomParams(actionForm);
		
		// 対象ドキュメント一覧を取得
		actionForm.setTargetSize(actionForm.getRecordIdList().size());
		// The target size was recorded just above, before the button hook runs, so recordSize
		// counts every id the request sent rather than those finally deleted.
		List<Long> okRecordIdList = actionForm.getRecordIdList();
		List<Long> ngRecordIdList = new ArrayList<Long>();
		Map<Long, String> ngListMessageMap = new HashMap<Long, String>();
		
		// When a bulk operation button is found, its hook gets the ok list, an empty NG list, an
		// empty message map and the custom parameters; whatever ends up in the NG list and map is
		// stored in the session below for the result page.
		APIBulkOperationButton button = BulkOperationUtil.findBulkOperationButton(
				actionForm.getBinderId(), 
				actionForm.getBulkOperationButtonId(), 
				SessionValidator.getAccount(request));
		if (button != null) {
			button.beforeBulkOperationCommit(actionForm.getBinderId(), 
					actionForm.getViewId(), 
					okRecordIdList,
					ngRecordIdList,
					ngListMessageMap,
					customParamMap);
		}

		// The check comes after the hook, so a hook that leaves no ids ends the request with the
		// noDocument error.
		if(okRecordIdList == null || okRecordIdList.isEmpty()){
			throw new ActionErrorException("bulkOperation.delete.error.noDocument", "BRD_Operations");
		}

		// 実行

		Date startTime = null;
		// The parameter is read as milliseconds since the epoch; a non-numeric value makes
		// Long.valueOf throw NumberFormatException, and without the parameter the current time is
		// used.
		if (request.getParameter("transactionStartTime") != null) {
			startTime = new Date(Long.valueOf(request.getParameter("transactionStartTime")).longValue());
		} else {
			startTime = new Date();
		}
		// The target set carries the binder id and start time, and each remaining ok id is added
		// to it.
		TargetDataRecordSet target = new TargetDataRecordSet(binder.getId(), startTime);
		for (long recordId : okRecordIdList) {
			target.addRecordId(recordId);
		}

		request.setAttribute("recordSize", actionForm.getTargetSize());
		
		// This id ties together the session keys below, the task lookup in waitForTask and
		// bulkDeleting, and the result URL the worker builds.
		String transactionId = SetToSessionHandler.issueTransactionId();
		actionForm.setTransactionId(transactionId);
		
		Session session = SessionValidator.verifySession(request);

		// The NG keys carry the transaction id so two bulk operations in one session keep separate
		// data; RemoteAddress has no suffix and is read by the worker for the audit "where", since
		// the worker has no request.
		session.setAttribute("Hookpoint_NGRecordIds" + transactionId, ngRecordIdList);
		session.setAttribute("Hookpoint_NGMessages" + transactionId, ngListMessageMap);
		session.setAttribute("RemoteAddress", request.getRemoteAddr());
		
		// The session is handed to the worker because the request is not available in the new
		// thread.
		BulkDeleteThread thread = new BulkDeleteThread(binder, account, actionForm, target, session);
		Thread worker = new Thread(thread, "BulkDeleteCheckedThread" + binder.getId());
		worker.start();
		
		// After a short pause the request blocks until the worker has created its task or died;
		// bulkDeleting then shows progress or the result.
		Thread.sleep(100);
		waitForTask(worker, session, transactionId);
		return bulkDeleting(mapping, actionForm, request, response);
	}
	
	/**
	 * 一括削除の実行処理を別スレッドで担う。
	 */
	private static class BulkDeleteThread implements Runnable {
		/** binder */
		private final Binder binder;
		
		/** account */
		private final Account account;
		
		/** actionForm */
		private final BulkEditForm actionForm;

		/** 一括削除対象行 */
		private TargetDataRecordSet target;
		
		/** 全ドキュメント */
		private DataRecordSet targetAll;
		
		/** セッション */
		private final Session session;
		
		/**
		 * 一括削除対象のみで処理する場合のコンストラクタ
		 * @param binder
		 * @param account
		 * @param actionForm
		 * @param target
		 * @param session
		 */
		public BulkDeleteThread(Binder binder, Account account, BulkEditForm actionForm, TargetDataRecordSet target, Session session) {
			// Only target is set here and targetAll stays null, so run must see the checked
			// context to use this instance.
			this.binder = binder;
			this.account = account;
			this.actionForm = actionForm;
			this.target = target;
			this.session = session;
		}
		
		/**
		 * 検索条件の全てのドキュメントで処理する場合のコンストラクタ
		 * @param binder
		 * @param account
		 * @param actionForm
		 * @param targetAll
		 * @param session
		 */
		public BulkDeleteThread(Binder binder, Account account, BulkEditForm actionForm, DataRecordSet targetAll, Session session) {
			// Only targetAll is set here and target stays null, so run must see the all context to
			// use this instance.
			this.binder = binder;
			this.account = account;
			this.actionForm = actionForm;
			this.targetAll = targetAll;
			this.session = session;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			
			// The audit bean is filled step by step and may be logged twice on failure, once as NG
			// and once as OK for the part that succeeded.
			AuditBean auditBean = new AuditBean();
			
			// r holds the lists the commit returns; r[0] is used as the ids to record as deleted
			// in the audit log.
			List<Long>[] r = null;
			try {
				
				// Copies the session and account into thread-local values so code running in the
				// worker sees this user; the finally block clears them even when run fails.
				SessionValidator.copyThreadLocalValues(session, account);
				
				String transactionId = actionForm.getTransactionId();
				
				// The URL names the result action for the context and carries binder, view,
				// transaction id, record size, button id and carrier, so a later request can
				// rebuild the form.
				StringBuilder url = new StringBuilder();
				if(BulkDeleteDocumentAction.CONTEXT_BULK_DELETE_CHECKED.equals(actionForm.getContext())){
					url.append("BRDBulkDeleteDocument.do?func=bulkDeleteCheckedResult");
				}else if(BulkDeleteDocumentAction.CONTEXT_BULK_DELETE_ALL.equals(actionForm.getContext())){
					url.append("BRDBulkDeleteDocument.do?func=bulkDeleteAllResult");
				}
		        url.append("&binderId=" + actionForm.getBinderId());
		        url.append("&viewId=" + actionForm.getViewId());
		        url.append("&transactionId=" + transactionId);
		        url.append("&recordSize=" + actionForm.getTargetSize());
		        url.append("&bulkOperationButtonId=" + actionForm.getBulkOperationButtonId());			
				try {
					// UTF8 is an encoding name Java supports, so the catch only wraps the checked
					// exception.
					url.append("&carrier=" + URLEncoder.encode(actionForm.getCarrier(), "UTF8"));
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException("UTF8 unsupported?", e);
				}
		        // ユーザパラメータを追加
				url.append(actionForm.getCustomParams());
				
				// bulkDeleting and the result actions find this controller by
				// TASKNAME_DELETE_COMMIT and this transaction id, so both values must match what
				// the request thread uses.
				TaskProgressController controller = new TaskProgressController(BulkDeleteDocumentAction.TASKNAME_DELETE_COMMIT, "BRD_Operations", url.toString(), session);
				controller.setTransactionId(transactionId);

				// 監査情報記録
				auditBean.setWhen(new Date());
				// The address was stored in the session by the entry action because the request
				// cannot be reached from this thread.
				auditBean.setWhere((String) session.getAttribute("RemoteAddress"));
				auditBean.setWho(account);
				auditBean.setModule("BRD");
				auditBean.setOperation("bulkDocDelete");
				auditBean.setObjective(String.valueOf(actionForm.getBinderId()));
				auditBean.setView(String.valueOf(actionForm.getViewId()));

				// 一括削除を実行
				if("bulkDeleteChecked".equals(actionForm.getContext())){
					r = BulkDeleteUtil.bulkDeleteCheckedCommit(binder, account, target, controller);
					log.debug(String.format("========== %s finished ==========", BulkDeleteDocumentAction.CONTEXT_BULK_DELETE_CHECKED));
				}else if("bulkDeleteAll".equals(actionForm.getContext())){
					r = BulkDeleteUtil.bulkDeleteAllCommit(binder, account, targetAll, controller);
					log.debug(String.format("========== %s finished ==========", BulkDeleteDocumentAction.CONTEXT_BULK_DELETE_ALL));
				}

				// Status 2 is the success path: the ids in r[0] become the audit targets with an
				// OK result.
				if(controller.getStatus() == 2){
					
					// 成功時監査ログ出力
					auditBean.setTargets(Longs.toArray(r[0]));
					auditBean.setResult(AuditBean.OperationResult.OK);
					AuditUtil.logWithoutReq(auditBean);					
					
				}else if(controller.getStatus() == 3){
					
					// 失敗時監査ログ出力
					auditBean.setResult(AuditBean.OperationResult.NG);
					auditBean.setException(controller.getAbortException());
					AuditUtil.logWithoutReq(auditBean);
					// 失敗でも成功した分があったなら監査ログ出力
					if(!r[0].isEmpty()){
						auditBean.setTargets(Longs.toArray(r[0]));
						auditBean.setResult(AuditBean.OperationResult.OK);
						AuditUtil.logWithoutReq(auditBean);						
					}
					// The rethrown abort exception is caught just below and only logged; the user
					// learns of the failure through the task's status and abort exception, which
					// the result actions read.
					throw controller.getAbortException();
				}
				
			} catch (Exception e) {
				log.error(e.getMessage());
			} finally {
				// ThreadLocalClearは必ず行う
				SessionValidator.clearThreadLocalValues();
			}
		}

	}
	
	/**
	 * 処理スレッドがタスクを登録するか、終了するまで待ちます。
	 */
	private static void waitForTask(Thread worker, Session session, String transactionId) throws Exception {
		// Polls every 100 ms until the task exists or the worker has ended; the second lookup then
		// catches a worker that died before creating its controller, such as one that failed while
		// building the URL, and reports a generic error.
		while (TaskProgressController.getTask(session, TASKNAME_DELETE_COMMIT, transactionId) == null && worker.isAlive()) {
			Thread.sleep(100);
		}
		if (TaskProgressController.getTask(session, TASKNAME_DELETE_COMMIT, transactionId) == null) {
			throw new ActionErrorException("error.message.exception", "HBK");
		}
	}
	
	/**
	 * 実行中画面を表示します。
	 * @param mapping
	 * @param _actionForm
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward bulkDeleting(
			ActionMapping mapping,
			final ActionForm _actionForm,
			final HttpServletRequest request,
			final HttpServletResponse response)
	throws Exception {
		
		Session session = SessionValidator.verifySession(request);
		
		final BulkEditForm actionForm = (BulkEditForm) _actionForm;
		// The account comes from the request thread-local, and authority is checked again because
		// this method can also be reached on its own request.
		Binder binder = loadBinder(actionForm.getBinderId(), SessionValidator.getRequestAccount(), request);
		BulkOperationUtil.checkBulkOperationAuthority(binder, actionForm.getViewId());

		String transactionId = actionForm.getTransactionId();
		TaskProgressController con = TaskProgressController.getTask(session, BulkDeleteDocumentAction.TASKNAME_DELETE_COMMIT, transactionId);
		// While the task is not yet found, the method sleeps 100 ms and calls itself again until
		// it appears.
		if(con == null){
			// タスクがまだ登録されていないため、少し待って再試行する
			Thread.sleep(100);
			return bulkDeleting(mapping, actionForm, request, response);
		}
		
		// Only statuses 2 and 3 lead to a result page; any other status, or a context that is
		// neither value, falls through to the progress bar.
		if(con.getStatus() == 2 || con.getStatus() == 3){
			if("bulkDeleteChecked".equals(actionForm.getContext())){
				return bulkDeleteCheckedResult(mapping, _actionForm, request, response);
			}else if("bulkDeleteAll".equals(actionForm.getContext())){
				return bulkDeleteAllResult(mapping, _actionForm, request, response);
			}			
		}
		// The progress page gets the task, a single step and the checkStatus URL to poll.
		request.setAttribute("taskProgress", con);
		request.setAttribute("step", 1);
		request.setAttribute("numSteps", 1);
		request.setAttribute("url", "BRDBulkDeleteDocument.do?func=checkStatus");
		return mapping.findForward("taskProgressBar");			
	}
	
	/**
	 * ドキュメント一覧から選択した行のみ一括削除を実行の結果を表示します
	 * 
	 * @param mapping
	 * @param _actionForm
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public ActionForward bulkDeleteCheckedResult(
			final ActionMapping mapping,
			final ActionForm _actionForm,
			final HttpServletRequest request,
			final HttpServletResponse response)
	throws Exception {
		
		final BulkEditForm actionForm = (BulkEditForm) _actionForm;
		Account account = SessionValidator.getAccount(request);	
		Binder binder = loadBinder(actionForm.getBinderId(), account, request);
		SmartCabinet cabinet = binder.getSmartCabinet();

		BulkOperationUtil.checkBulkOperationAuthority(binder, actionForm.getViewId());
		
		// リンケージ一覧をリクエストにセット
		LinkageUtils.setLinkageListToRequst(request, binder);
		
		// リクエストのSessionを取得
		Session session = SessionValidator.getRequestSession();

		String transactionId = actionForm.getTransactionId();
		TaskProgressController con = TaskProgressController.getTask(session, BulkDeleteDocumentAction.TASKNAME_DELETE_COMMIT, transactionId);
		// At status 3 the task's abort exception is raised as an action error, so the user sees
		// the error rather than a result list.
		if(con.getStatus() == 3){
			ActionErrorException.fire(con.getAbortException());
		}
		
		// 表示用周辺オブジェクトを準備
		
		// 選択データレコードをセット
		List<DataRecord> bulkDeleteOkList = new ArrayList<DataRecord>();
		List<DataRecord> bulkDeleteNgList = new ArrayList<DataRecord>();
		
		if(con.getStatus() == 2 || con.getStatus() == 3){
			
			// NG分だけ先に用意
			Map<Long, Throwable> ngMap = (Map<Long, Throwable>)con.getAttribute("ngList");
			// この結果はTaskProgressController自身が保持していなければならない
			if (ngMap == null) {
				// The task must hold an ngList map by now; when it doesn't, the task name, status
				// and okList are logged with an IllegalStateException and the user gets a generic
				// error.
				log.error("TaskProgressController is invalid: " + con.getName() + " " + con.getStatus() + "\n" + con.getAttribute("okList"),
						new IllegalStateException("missing ng-list"));
				throw new ActionErrorException("error.message.exception", "HBK");
			}
			
			List<Long> okList = (List<Long>)con.getAttribute("okList");
			
			// One null is added per deleted id, so OKList carries only a count; deleted records
			// are not reloaded.
			for(long recordId: okList){
				bulkDeleteOkList.add(null);
			}
			request.setAttribute("OKList", bulkDeleteOkList);
			
			// Only the records that failed are loaded from the cabinet, using the keys of the
			// id-to-error map.
			bulkDeleteNgList.addAll(BinderBulkOperationUtil.loadDataRecordList(ngMap.keySet(), cabinet, true));

			request.setAttribute("NGList", bulkDeleteNgList);
			
			// NGMapList用意
			List<Map<Long, Throwable>> ngMapList = new ArrayList<Map<Long, Throwable>>();
			// The single map is wrapped in a one-element list to fill the NGMapList attribute.
			ngMapList.add(ngMap);
			request.setAttribute("NGMapList", ngMapList);
			
			// Hook-point NG ids and messages move from the session to the request under the same
			// transaction-suffixed keys before the extension check reads them.
			request.setAttribute("Hookpoint_NGRecordIds" + transactionId, session.getAttribute("Hookpoint_NGRecordIds" + transactionId));
			request.setAttribute("Hookpoint_NGMessages" + transactionId, session.getAttribute("Hookpoint_NGMessages" + transactionId));
			extensionCheckBulkOperationResult(actionForm, account, request);
			
		}else{
			// A task that is still running sends the user back to the progress bar.
			request.setAttribute("taskProgress", con);
			request.setAttribute("step", 1);
			request.setAttribute("numSteps", 1);
			request.setAttribute("url", "BRDBulkDeleteDocument.do?func=checkStatus");
			return mapping.findForward("taskProgressBar");
		}
		
		request.setAttribute("isBulkDelete", true); // 一括削除で処理された結果
		// On a later request recordSize is not an attribute, so it is taken from the URL parameter
		// the worker added.
		if(request.getAttribute("recordSize") == null){
			request.setAttribute("recordSize", request.getParameter("recordSize"));
		}
		
		// 表示用テーブル
		TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
		TableViewImpl view = (TableViewImpl) tvf.load(cabinet, actionForm.getViewId());
		// Columns failing the binder's visibility predicate are removed from the view's column
		// list, and filterInvisibleColumns then filters what remains.
		Predicate<TableViewColumn> visibility = binderService.getVisibleTableViewColumnsPredicate(binder, account, false, true, null);
		List<TableViewColumn> columnList = view.getColumnList();
		Iterables.removeIf(columnList, Predicates.not(visibility));
		
		columnList = filterInvisibleColumns(binder, columnList);
		
		request.setAttribute("tableView", columnList);
		
		// 表示用ツール
		request.setAttribute("displayTool", new ViewDisplayTool(binder, view));			
		TableRowFormatter trf = BinderService.singleton.getInstance(binder, TableRowFormatter.class);
		request.setAttribute("formatTableRow", trf);
		Configuration defaultXML = Application.getHibikiApplication().getSystemDefault();
		request.setAttribute("formatColumn", 
				new ColumnPropertiesTool(
						view, 
						binder,
						SessionValidator.getAccount(request),
						defaultXML,
						!defaultXML.getBoolean("brd.editview.per-column-settings", true)));
		request.setAttribute("selectorForm", new DocumentSelectorForm());
		request.setAttribute("noBulkFire", true);
		request.setAttribute("isBackground", false);
		request.setAttribute("carrier", actionForm.getCarrier());
		request.setAttribute("operationLabel", BulkOperationUtil.getBulkOperationButtonLabel(actionForm.getBulkOperationButtonId(), binder, account));

		// The database session serves the hierarchy and item-style steps and is closed in finally
		// even when one of them throws.
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			BinderService.singleton.setHierarchyDocsToDocumentList(db, bulkDeleteNgList, binder, view);
			ExtensionPointTool tool = new ExtensionPointTool();
			tool.init(null);
			// Only CUSTOM_DATA columns contribute their form item ids to the list given to the
			// style services.
			List<String> displayItemIds = new ArrayList<String>();
			// フォーム項目の列（型1）だけを対象項目とする
			for(TableViewColumn column : view.getColumnList()){
				if(column.getType() == TableViewColumn.CUSTOM_DATA)
					displayItemIds.add(String.valueOf(column.getFormItem().getId()));
			}
			// Each ItemStyleService extension found by the tool sets item styles for the NG
			// records on the request.
			for (ItemStyleService service : tool.getInstances(ItemStyleService.class)) {
				service.setItemStyleToRequest(request, db, cabinet, session, bulkDeleteNgList, account, displayItemIds);
			}
		} finally {
			if (db != null) {
				db.close();
			}
		}
		
		return mapping.findForward("bulkDeleteResult");
	}
	
	/**
	 * 全選択された場合、全件に対して削除を行う
	 * 
	 * @param mapping
	 * @param _actionForm
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public ActionForward bulkDeleteAll(
		ActionMapping mapping,
		ActionForm _actionForm,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
		
		log.debug("========== bulkDeleteAll start ==========");
		
		BulkEditForm actionForm = (BulkEditForm) _actionForm;
		actionForm.setContext("bulkDeleteAll");
		// The viewer comes from the request thread-local and the binder from getBinder, unlike the
		// checked-ids entry.
		Account viewer = SessionValidator.getRequestAccount();
		Binder binder = getBinder(actionForm.getBinderId(), request);
		BulkOperationUtil.checkBulkOperationAuthority(binder, actionForm.getViewId());
		
		// 処理不能条件: アクセス権 > Binderロック
		BinderAuthorityCheckerImpl bac = (BinderAuthorityCheckerImpl)binder.getAuthorityChecker(viewer);
		// Access is checked before the lock, so a user without bulk rights gets accessDenied even
		// on a locked binder.
		if (!bac.isBulkOperationEnabled()) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
		PickupBinder binderLock = bac.getBinderLock();
		if(binderLock != null){
			// Binderロック時エラー
			BinderBulkOperationUtil.setBinderLockErrorInfoToRequest(binderLock, request);
			return mapping.findForward("confirmError");
		}
		
		// 対象ドキュメント一覧を取得
		request.setAttribute("NEED_ALL_RECORDS", true);
		// The parent's list action runs with NEED_ALL_RECORDS set, and the recordSet attribute it
		// leaves on the request becomes the delete target.
		super.list(mapping, actionForm, request, response);
		setCurrentTreeInfo(request, (DocumentListForm_TreeSupport) _actionForm);

		DataRecordSet recordSet = (DataRecordSet) request.getAttribute("recordSet");
		
		// The button id is taken from the buttonId request parameter and overwrites the form's
		// value.
		actionForm.setBulkOperationButtonId(request.getParameter("buttonId"));
		
		String transactionId = SetToSessionHandler.issueTransactionId();
		actionForm.setTransactionId(transactionId);
		
		Session session = SessionValidator.verifySession(request);
		// Unlike the checked-ids path, no button hook runs here and no hook-point NG data is
		// stored; only the address for the audit log.
		session.setAttribute("RemoteAddress", request.getRemoteAddr());

		// The record set constructor leaves target null, which matches the all context set above.
		BulkDeleteThread thread = new BulkDeleteThread(binder, viewer, actionForm, recordSet, session);
		Thread worker = new Thread(thread, "BulkDeleteAllThread" + binder.getId());
		worker.start();
		
		Thread.sleep(100);
		waitForTask(worker, session, transactionId);
		return bulkDeleting(mapping, actionForm, request, response);
	}
	
	/**
	 * 全選択された場合、全件に対して削除を行う結果を返す
	 * 
	 * @param mapping
	 * @param _actionForm
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public ActionForward bulkDeleteAllResult(
			final ActionMapping mapping,
			final ActionForm _actionForm,
			final HttpServletRequest request,
			final HttpServletResponse response)
	throws Exception {
		
		final BulkEditForm actionForm = (BulkEditForm) _actionForm;
		Account account = SessionValidator.getAccount(request);	
		Binder binder = loadBinder(actionForm.getBinderId(), account, request);
		BulkOperationUtil.checkBulkOperationAuthority(binder, actionForm.getViewId());
		
		// リクエストのSessionを取得
		Session session = SessionValidator.getRequestSession();

		String transactionId = actionForm.getTransactionId();
		TaskProgressController con = TaskProgressController.getTask(session, BulkDeleteDocumentAction.TASKNAME_DELETE_COMMIT, transactionId);
		// As in the checked result, a status-3 task surfaces its abort exception as an action
		// error.
		if(con.getStatus() == 3){
			ActionErrorException.fire(con.getAbortException());
		}
		
		List<Long> okList = (List<Long>)con.getAttribute("okList");
		List<Long> ngList = (List<Long>)con.getAttribute("ngList");
		
		// The counts come from the task's lists; with 8 ok and 2 ng ids, totalCount is 10.
		request.setAttribute("okCount", okList.size());
		request.setAttribute("ngCount", ngList.size());
		request.setAttribute("totalCount", okList.size() + ngList.size());
		request.setAttribute("operationLabel", BulkOperationUtil.getBulkOperationButtonLabel(actionForm.getBulkOperationButtonId(), binder, account));
		
		// Reasons are listed only when something failed: a positive ngCount_process adds message
		// 1, a positive ngCount_others adds messages 2 to 4, and both together give four reasons.
		if (ngList.size() > 0) {
			List<String> ngReasons = new ArrayList<String>(2);
			HibikiMessageTool msgTool = new HibikiMessageTool(SessionValidator.getRequestLocale());
			Integer ngCount_process = (Integer) con.getAttribute("ngCount_process");
			Integer ngCount_others = (Integer) con.getAttribute("ngCount_others");
			if (ngCount_process != null && ngCount_process > 0) {
				ngReasons.add(msgTool.get("bulkDelete.deleteAll.result.ng.message.1", "BRD_Operations"));
			}
			if (ngCount_others != null && ngCount_others > 0) {
				ngReasons.add(msgTool.get("bulkDelete.deleteAll.result.ng.message.2", "BRD_Operations"));
				ngReasons.add(msgTool.get("bulkDelete.deleteAll.result.ng.message.3", "BRD_Operations"));
				ngReasons.add(msgTool.get("bulkDelete.deleteAll.result.ng.message.4", "BRD_Operations"));
			}
			request.setAttribute("ngReasons", ngReasons);
		}
		
		// The carrier is passed back so the result page can carry it on.
		request.setAttribute("carrier", actionForm.getCarrier());
		
		return mapping.findForward("bulkDeleteAllResult");
	}
}
