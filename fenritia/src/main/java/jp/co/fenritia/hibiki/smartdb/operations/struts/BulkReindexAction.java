/*
 * Runs a bulk reindex of a binder's documents on a background thread, either for the record ids
 * the user checked or for every record a list query returns, while the request thread shows a
 * progress page. Each entry method loads the binder, checks bulk-operation authority and the
 * binder lock, issues a transaction id, stores shared values in the session, starts a
 * BulkReindexThread and then hands off to bulkDeleting. The worker registers a
 * TaskProgressController under that transaction id, runs the reindex utility and writes audit
 * records; on any exception it sets a session failure flag. bulkDeleting polls until the
 * controller exists and, once its status is 2 or 3, dispatches to the result method that matches
 * the form's context; that method reads okList and ngList from the controller.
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
 * The log, binderService, loadBinder, getBinder, list, getActiveView and noViewError members used
 * below are not declared here, so they come from BinderBulkOperationAction or its ancestors.
 */
public class BulkReindexAction extends BinderBulkOperationAction {

	static final String TASKNAME_REINDEX_CHECK = "bulkOperation.reindex.check";
	/**
	 * The worker creates its controller under this name, and bulkDeleting and both result methods
	 * look it up under the same name plus the transaction id, so all of them must use this
	 * constant.
	 */
	static final String TASKNAME_REINDEX_COMMIT = "bulkOperation.reindex.commit";

	/**
	 * Stored on the form as its context; the worker, bulkDeleting and the URL builder branch on it
	 * to pick the commit call and the result page.
	 */
	public static final String CONTEXT_BULK_REINDEX_CHECKED = "bulkReindexChecked";
	public static final String CONTEXT_BULK_REINDEX_ALL = "bulkReindexAll";

	@Override
	protected int getRecordAccessMode(Binder binder, TableView view,
			HttpServletRequest request) {
		// Returns 3 whatever binder, view or request is passed.
		return 3;
	}

	public ActionForward bulkReindexChecked(ActionMapping mapping,
	        ActionForm form,
	        HttpServletRequest request,
	        HttpServletResponse response)
	throws Exception {

	    log.debug(String.format("========== %s start ==========", CONTEXT_BULK_REINDEX_CHECKED));
	    BulkEditForm actionForm = (BulkEditForm) form;
	    actionForm.setContext(CONTEXT_BULK_REINDEX_CHECKED);
	    // バインダをロード
	    Account account = SessionValidator.getAccount(request);
	    Binder binder = loadBinder(actionForm.getBinderId(), account, request);
	    // Authority is checked before the lock check, so a caller without bulk authority never
	    // reaches the lock error page.
	    BulkOperationUtil.checkBulkOperationAuthority(binder, actionForm.getViewId());
	    //binderロックのチェック
	    BinderAuthorityCheckerImpl bac = (BinderAuthorityCheckerImpl) binder.getAuthorityChecker(account);
	    PickupBinder binderLock = bac.getBinderLock();
	    // A non-null lock means the binder is locked; the error details go into the request and no
	    // thread is started.
	    if (binderLock != null) {
	        //binderロック状態の場合エラーを設定しエラーページに遷移
	        BinderBulkOperationUtil.setBinderLockErrorInfoToRequest(binderLock, request);
	        return mapping.findForward("confirmError");
	    }
	    // パラメータカスタム処理
	    Map<String, String> customParamMap = setCustomParams(actionForm);

	    // 対象データ件数をフォームに設定する
	    actionForm.setTargetSize(actionForm.getRecordIdList().size());

	    // 一括編集前処理
	    List<Long> okRecordIdList = actionForm.getRecordIdList();
	    List<Long> ngRecordIdList = new ArrayList<Long>();
	    Map<Long, String> ngListMessageMap = new HashMap<Long, String>();

	    //親子フックポイント用処理
	    APIBulkOperationButton button = BulkOperationUtil.findBulkOperationButton(actionForm.getBinderId(), actionForm.getBulkOperationButtonId(),
	            SessionValidator.getAccount(request));
	    // The hook gets the candidate ids together with empty NG containers and may move records
	    // into the NG list with a message; these containers are later handed to the result page
	    // through the session.
	    if (button != null) {
	    	button.beforeBulkOperationCommit(actionForm.getBinderId(), actionForm.getViewId(), 
	    			okRecordIdList, ngRecordIdList, ngListMessageMap, customParamMap);
	    }
	    // 対象レコードがなければエラー
	    if(okRecordIdList == null || okRecordIdList.isEmpty()) {
	    	throw new ActionErrorException("bulkOperation.reindex.error.noDocument", "BRD_Operations");
	    }
	    
	    // 再インデックス化スレッド開始
		Date startTime = null;
		// A supplied transactionStartTime is parsed as a millisecond count with Long.valueOf; a
		// non-numeric value throws NumberFormatException before any thread starts.
		if(request.getParameter("transactionStartTime") != null){
	    	startTime = new Date(Long.valueOf(request.getParameter("transactionStartTime")));
	    } else {
	    	startTime = new Date();
	    }
		// Only the ids still in the OK list after the hook are added to the target set the worker
		// reindexes.
		TargetDataRecordSet target = new TargetDataRecordSet(binder.getId(), startTime);
	    for (long recordId: okRecordIdList) {
	    	target.addRecordId(recordId);
	    }
	    // Set as a request attribute only on this first request; the result page falls back to the
	    // recordSize parameter on later requests.
	    request.setAttribute("recordSize", actionForm.getTargetSize());
	    // セッション情報を引き継ぐ
	    String transactionId = SetToSessionHandler.issueTransactionId();
	    actionForm.setTransactionId(transactionId);
	    Session session = SessionValidator.verifySession(request);
	    // Keys carry the transaction id so that two runs in one session keep separate hook
	    // results; bulkReindexCheckedResult copies them back into its request under the same keys.
	    session.setAttribute("Hookpoint_NGRecordIds" + transactionId, ngRecordIdList);
	    session.setAttribute("Hookpoint_NGMessages" + transactionId, ngListMessageMap);
	    // The worker reads this value to fill the audit record's where field, because it has no
	    // request of its own.
	    session.setAttribute("RemoteAddress", request.getRemoteAddr());
	    // 再インデックス化スレッド
	    BulkReindexThread thread = new BulkReindexThread(binder, account, actionForm, target, session);
	    new Thread(thread, "bulkReindexCheckedThread" + binder.getId()).start();
	    // The short pause gives the worker a head start on creating its progress controller;
	    // bulkDeleting keeps sleeping and calling itself until the controller can be found under
	    // this transaction id or the worker has recorded a failure.
	    Thread.sleep(100L);
	    return bulkDeleting(mapping, actionForm, request, response);
	}
	
	/**
	 * Exactly one of target and targetAll is set, depending on the constructor used; run picks the
	 * matching one by the form's context, so the context and constructor must agree.
	 */
	private static class BulkReindexThread implements Runnable {
	    private final Binder binder;
	    private final Account account;
	    private final BulkEditForm actionForm;
	    private TargetDataRecordSet target;
	    private DataRecordSet targetAll;
	    private final Session session;

	    /**
	     * CheckedとAllそれぞれのためのコンストラクタ
	     *
	     */
	    public BulkReindexThread(Binder binder, Account account, BulkEditForm actionForm, TargetDataRecordSet target, Session session) {
	        this.binder = binder;
	        this.account = account;
	        this.actionForm = actionForm;
	        this.target = target;
	        this.session = session;
	    }
	    public BulkReindexThread(Binder binder, Account account, BulkEditForm actionForm, DataRecordSet targetAll, Session session) {
	        this.binder = binder;
	        this.account = account;
	        this.actionForm = actionForm;
	        this.targetAll = targetAll;
	        this.session = session;
	    }

	    // 再インデックス化処理
	    public void run() {
	    	AuditBean auditBean = new AuditBean();
	    	// Holds the commit result; element 0 is treated as the ids reindexed successfully.
	    	List<Long>[] resultant = null;
	        try {
				// Copies session and account into thread-local storage so service calls on this
				// thread see the caller; the finally block clears them.
				SessionValidator.copyThreadLocalValues(session, account);
				String transactionId = actionForm.getTransactionId();
				StringBuilder url = new StringBuilder();
				// 元画面遷移先
				if(CONTEXT_BULK_REINDEX_CHECKED.equals(actionForm.getContext())) {
					url.append("BRDBulkReindex.do?func=bulkReindexCheckedResult");
				} else if(CONTEXT_BULK_REINDEX_ALL.equals(actionForm.getContext())) {
					url.append("BRDBulkReindex.do?func=bulkReindexAllResult");
				}
				url.append("&binderId=" + actionForm.getBinderId());
				url.append("&viewId=" + actionForm.getViewId());
				url.append("&transactionId=" + transactionId);
				url.append("&recordSize=" + actionForm.getTargetSize());
	            url.append("&bulkOperationButtonId=" + actionForm.getBulkOperationButtonId());
				//carrier値の設定
	            try {
		            if (actionForm.getCarrier() != null) {
		                // Only the carrier value is URL-encoded as UTF-8; the ids and counts above
		                // are appended raw.
		                url.append("&carrier=" + URLEncoder.encode(actionForm.getCarrier(), "UTF8"));
		            }
	            } catch (UnsupportedEncodingException e) {
	            	throw new RuntimeException("UTF8 unsupported?", e);
	            }
				//カスタムパラメタ値を設定
                url.append(actionForm.getCustomParams());
				// プログレスバーコントローラ
				TaskProgressController controller = new  TaskProgressController(TASKNAME_REINDEX_COMMIT, "BRD_Operations", url.toString(), session);
				// Setting the transaction id lets bulkDeleting's getTask lookup find this
				// controller; until it is set, the polling loop keeps waiting.
				controller.setTransactionId(transactionId);
				// 監査ログ
	            auditBean.setWhen(new Date());
	            auditBean.setWhere((String) session.getAttribute("RemoteAddress"));
	            auditBean.setWho(account);
	            auditBean.setModule("BRD");
	            auditBean.setOperation("bulkDocReindex");
	            auditBean.setObjective(String.valueOf(actionForm.getBinderId()));
	            auditBean.setView(String.valueOf(actionForm.getViewId()));
				// 再インデックス化
				if(CONTEXT_BULK_REINDEX_CHECKED.equals(actionForm.getContext())) {
					resultant = BulkReindexUtil.bulkReindexCheckedCommit(binder, account, target, controller);
					log.debug(String.format("========== %s finished ==========", CONTEXT_BULK_REINDEX_CHECKED));
				} else if(CONTEXT_BULK_REINDEX_ALL.equals(actionForm.getContext())) {
					resultant = BulkReindexUtil.bulkReindexAllCommit(binder, account, targetAll, controller);
					log.debug(String.format("========== %s finished ==========", CONTEXT_BULK_REINDEX_ALL));
				}
				// 監査ログ
	            if (controller.getStatus() == 2) {
		            auditBean.setTargets(Longs.toArray(resultant[0]));
		            auditBean.setResult(AuditBean.OperationResult.OK);
	                AuditUtil.logWithoutReq(auditBean);
	            } else if (controller.getStatus() == 3){
	                //ステータスが中断なら
	            	auditBean.setResult(AuditBean.OperationResult.NG);
	            	auditBean.setException(controller.getAbortException());
	                AuditUtil.logWithoutReq(auditBean);
	                if (!resultant[0].isEmpty()) {
	                    auditBean.setTargets(Longs.toArray(resultant[0]));
	                    auditBean.setResult(AuditBean.OperationResult.OK);
	                    AuditUtil.logWithoutReq(auditBean);
	                }
	                throw controller.getAbortException();
	            }
	        } catch(Exception e) {
	        	// Failures are not propagated; the session flag is the only signal the polling
	        	// request can see, and it is checked only while no controller is found.
	        	log.error(e.getMessage(), e);
	        	session.setAttribute("BulkReindexFailed" + actionForm.getTransactionId(), Boolean.TRUE);
	            return;
			} finally {
				// Runs on success and on failure, undoing the copy made at the start of run.
				SessionValidator.clearThreadLocalValues();
			}
	    }
	}

    /*
     *
     * 一括処理ステータス画面表示アクション
     *
     */
    public ActionForward bulkDeleting(ActionMapping mapping,
            ActionForm _actionForm,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        // Each poll reloads the binder and repeats the authority check, because this method is
        // re-entered on every status request.
        Session session = SessionValidator.verifySession(request);
        BulkEditForm actionForm = (BulkEditForm) _actionForm;
	    // バインダをロード
	    Binder binder = loadBinder(actionForm.getBinderId(), SessionValidator.getRequestAccount(), request);
	    BulkOperationUtil.checkBulkOperationAuthority(binder, actionForm.getViewId());

	    String transactionId = actionForm.getTransactionId();
        // A null controller means the worker has not registered yet, so this waits and polls
        // again, unless the worker has recorded a failure.
        TaskProgressController con = TaskProgressController.getTask(session, TASKNAME_REINDEX_COMMIT, transactionId);
        // Each retry sleeps 100 ms and calls this method again on the same request thread, so the
        // wait lasts until the worker either registers its controller or sets the failure flag.
        if (con == null) {
            if (session.getAttribute("BulkReindexFailed" + transactionId) != null) {
                throw new ActionErrorException("error.message.exception", "HBK");
            }
            // スレッド起動が確認できないので、ステータス表示に戻す
            Thread.sleep(100L);
            return bulkDeleting(mapping, actionForm, request, response);
        }
        // Status 2 or 3 sends the request to the result method for its context; a context matching
        // neither constant falls through to the progress page.
        if(con.getStatus() == 2 ||
                con.getStatus() == 3){
        	if(CONTEXT_BULK_REINDEX_CHECKED.equals(actionForm.getContext())) {
        		return bulkReindexCheckedResult(mapping,_actionForm,request,response);
        	} else if(CONTEXT_BULK_REINDEX_ALL.equals(actionForm.getContext())) {
        		return bulkReindexAllResult(mapping,_actionForm,request,response);
        	}
        }
        // The progress page polls again through checkStatus and gets one step out of one.
        request.setAttribute("taskProgress", con);
        request.setAttribute("step", 1);
        request.setAttribute("numSteps", 1);
        request.setAttribute("url", "BRDBulkReindex.do?func=checkStatus");
        return mapping.findForward("taskProgressBar");
    }

    /*
     *
     * 一括処理結果画面表示アクション
     *
     */
    public ActionForward bulkReindexCheckedResult(ActionMapping mapping,
            ActionForm _actionForm,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        BulkEditForm actionForm = (BulkEditForm) _actionForm;
        // バインダをロード
        Account account = SessionValidator.getAccount(request);
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
	    SmartCabinet cabinet = binder.getSmartCabinet();
	    BulkOperationUtil.checkBulkOperationAuthority(binder, actionForm.getViewId());
        LinkageUtils.setLinkageListToRequst(request, binder);

        // プログレスバー
        Session session = SessionValidator.getRequestSession();
	    String transactionId = actionForm.getTransactionId();
	    TaskProgressController con = TaskProgressController.getTask(session, TASKNAME_REINDEX_COMMIT, transactionId);
        // Status 3 turns the worker's abort exception into an action error before any result lists
        // are built.
        if (con.getStatus() == 3) {
	          //abort ステータスの場合
			ActionErrorException.fire(con.getAbortException());
        }

        List<DataRecord> bulkReindexOkList = new ArrayList<DataRecord>();
        List<DataRecord> bulkReindexNgList = new ArrayList<DataRecord>();
        // Any status other than 2 or 3 means the worker is still running, so the progress page is
        // shown again.
        if(con.getStatus() != 3
                && con.getStatus() != 2){
			//abort ステータス、complete ステータスでない場合はローディング画面表示
            request.setAttribute("taskProgress", con);
            request.setAttribute("step", 1);
            request.setAttribute("numSteps", 1);
            request.setAttribute("url", "BRDBulkReindex.do?func=checkStatus");
            return mapping.findForward("taskProgressBar");
        }
	     // In this path the ngList attribute maps each failed record id to the Throwable that made
	     // it fail.
	     @SuppressWarnings("unchecked")
		 Map<Long, Throwable> ngMap = (Map<Long, Throwable>) con.getAttribute("ngList");
	     // NGリストが取得できない場合はエラー
	     if (ngMap == null) {
	    	 log.error("TaskProgressController is invalid: "
	    			 + con.getName() + " " + con.getStatus() + "\n"
	    			 + con.getAttribute("okList"),
	    			 new IllegalStateException("missing ng-list"));
	         throw new ActionErrorException("error.message.exception", "HBK");
	     }
         @SuppressWarnings("unchecked")
		 List<Long> okList = (List<Long>) con.getAttribute("okList");
	     // OK ids are loaded as DataRecords for the view so the result table can render them.
	     bulkReindexOkList.addAll(BinderBulkOperationUtil.loadDataRecordList(okList, cabinet, actionForm.getViewId()));
	     // 再インデックス化結果一覧に変数を設定
	     request.setAttribute("OKList", bulkReindexOkList);
	     // Failed records are loaded from the map's keys; their errors stay in ngMap for the page.
	     bulkReindexNgList.addAll(BinderBulkOperationUtil.loadDataRecordList(ngMap.keySet(), cabinet, true));
	     // 再インデックス化結果一覧に変数を設定
	     request.setAttribute("NGList", bulkReindexNgList);
	     // エラーレコード情報を設定
	     List<Map<Long, Throwable>> ngMapList = new ArrayList<Map<Long, Throwable>>();
	     // The page expects a list of maps, so the single map is wrapped in a one-element list.
	     ngMapList.add(ngMap);
	     request.setAttribute("NGMapList", ngMapList);
	     //親子フック処理用パラメータ
	     request.setAttribute("Hookpoint_NGRecordIds" + transactionId, session.getAttribute("Hookpoint_NGRecordIds" + transactionId));
	     request.setAttribute("Hookpoint_NGMessages" + transactionId, session.getAttribute("Hookpoint_NGMessages" + transactionId));
	     // 拡張ポイント：一括処理後処理
	     extensionCheckBulkOperationResult(actionForm, account, request);
	     // On the first request bulkReindexChecked has already set the attribute; on later
	     // requests it comes from the recordSize parameter the worker put in the result URL.
	     if (request.getAttribute("recordSize") == null) {
	    	 request.setAttribute("recordSize", request.getParameter("recordSize"));
	     }
	    TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
	     //一覧表示リストにデータを設定
	     TableViewImpl view = (TableViewImpl)tvf.load(cabinet, actionForm.getViewId());

         // Columns are filtered twice: first by the service's visibility predicate for this
         // account, then by filterInvisibleColumns.
         Predicate<TableViewColumn> visibility = binderService.getVisibleTableViewColumnsPredicate(binder, account,
                 false, true, null);

         List<TableViewColumn> columnList = view.getColumnList();
         Iterables.removeIf(columnList, Predicates.not(visibility));
         columnList = filterInvisibleColumns(binder, columnList);

	     request.setAttribute("tableView", columnList);
	     request.setAttribute("displayTool", new ViewDisplayTool(binder, view));
	     TableRowFormatter trf = BinderService.singleton.getInstance(binder, TableRowFormatter.class);
	     request.setAttribute("formatTableRow", trf);
	     Configuration defaultXML = Application.getHibikiApplication().getSystemDefault();
	     request.setAttribute("formatColumn" , new ColumnPropertiesTool(view, binder, SessionValidator.getAccount(request), defaultXML,
	         !defaultXML.getBoolean("brd.editview.per-column-settings", true)));
	     request.setAttribute("selectorForm", new DocumentSelectorForm());
	     request.setAttribute("noBulkFire", true);
	     request.setAttribute("isBackground", false);
		 //一覧表示用パラメータ
		 request.setAttribute("carrier", actionForm.getCarrier());
	     TableView currentView = getActiveView(request, binder, actionForm.getViewId());
	     // Without an active view the page cannot render, so the no-view error page is shown
	     // instead.
	     if (currentView == null) {
	    	 return noViewError(mapping, actionForm, request, response);
	     }
	     request.setAttribute("currentView", currentView);
	     // OK records come first, then NG records; this combined list feeds the hierarchy and
	     // item-style steps below.
	     List<DataRecord> recordList = new ArrayList<DataRecord>();
	     if(bulkReindexOkList != null) {
	    	 recordList.addAll(bulkReindexOkList);
	     }
	     if(bulkReindexNgList != null) {
	    	 recordList.addAll(bulkReindexNgList);
	     }
	     // 「一括処理」のラベル名
         request.setAttribute("operationLabel", BulkOperationUtil.getBulkOperationButtonLabel(actionForm.getBulkOperationButtonId(), binder, account));
	     // 階層文書と項目スタイルを設定
	     DatabaseSession db = null;
	     try {
	    	 db = Application.getHibikiApplication().getDatabaseSession();
	    	 BinderService.singleton.setHierarchyDocsToDocumentList(db, recordList, binder, view);
	    	 ExtensionPointTool tool = new ExtensionPointTool();
			 tool.init(null);
	    	 List<String> displayItemIds = new ArrayList<String>();
	    	 // Only CUSTOM_DATA columns contribute form-item ids, so item styles are requested
	    	 // just for custom data columns.
	    	 for(TableViewColumn column: view.getColumnList()) {
	    		 if(column.getType() == TableViewColumn.CUSTOM_DATA) {
	    			 displayItemIds.add(String.valueOf(column.getFormItem().getId()));
	    		 }
	    	 }
	    	 // Every ItemStyleService extension found is called in turn, and each may add its own
	    	 // attributes to the request.
	    	 for(ItemStyleService service: tool.getInstances(ItemStyleService.class)) {
	    		 service.setItemStyleToRequest(request, db, cabinet, session, recordList, account, displayItemIds);
	    	 }
	     } finally {
                 // The session is closed in finally, so it is released even if a hierarchy or
                 // item-style call throws.
                 if(db != null) {
                     db.close();
                 }
             }
	     return mapping.findForward("bulkReindexResult");
    }

    /**
     * 再インデックス化(All)
     *
     */
    public ActionForward bulkReindexAll(ActionMapping mapping,
            ActionForm _actionForm,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        log.debug(String.format("========== %s start ==========", CONTEXT_BULK_REINDEX_ALL));
        BulkEditForm actionForm = (BulkEditForm) _actionForm;
        actionForm.setContext(CONTEXT_BULK_REINDEX_ALL);
        // バインダをロード
        Account viewer = SessionValidator.getRequestAccount();
        // Unlike the checked path, the binder comes from getBinder and the account from the
        // request account.
        Binder binder = getBinder(actionForm.getBinderId(), request);
	    BulkOperationUtil.checkBulkOperationAuthority(binder, actionForm.getViewId());
	    BinderAuthorityCheckerImpl bac = (BinderAuthorityCheckerImpl) binder.getAuthorityChecker (viewer);
	    //一括リインデックス化の権限チェック
	    if (!bac.isBulkOperationEnabled()) {
	        throw new ActionErrorException("Error.message.accessDenied", "BRD");
	    }
	    //binderロックのチェック
	    PickupBinder binderLock = bac.getBinderLock();
	    if (binderLock != null) {
	        //binderロック状態の場合エラーを設定しエラーページに遷移
	        BinderBulkOperationUtil.setBinderLockErrorInfoToRequest(binderLock, request);
	        return mapping.findForward("confirmError");
	    }

        // The flag is set before super.list runs, and the recordSet attribute it leaves in the
        // request is taken as the full set to reindex.
        request.setAttribute("NEED_ALL_RECORDS", true);
        super.list(mapping, actionForm, request, response);
        setCurrentTreeInfo(request, (DocumentListForm_TreeSupport)_actionForm);
        // list() が設定したレコードセットを取得
        DataRecordSet recordSet = (DataRecordSet) request.getAttribute("recordSet");
        // Copied onto the form because the worker's result URL and the result page's label both
        // read the button id from it.
        actionForm.setBulkOperationButtonId(request.getParameter("buttonId"));

        String transactionId = SetToSessionHandler.issueTransactionId();
        actionForm.setTransactionId(transactionId);

	    // セッション情報を引き継ぐ
	    Session session = SessionValidator.verifySession(request);
	    session.setAttribute("RemoteAddress", request.getRemoteAddr());
	    // 再インデックス化スレッド
	    BulkReindexThread thread = new BulkReindexThread(binder, viewer, actionForm, recordSet, session);
	    new Thread(thread, "bulkReindexAllThread" + binder.getId()).start();
	    // Same 100 ms head start as the checked path before polling begins.
	    Thread.sleep(100L);

        return bulkDeleting(mapping, actionForm, request, response);
    }

    /**
     * 再インデックス化(All)結果
     *
     */
    public ActionForward bulkReindexAllResult(ActionMapping mapping,
            ActionForm _actionForm,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        BulkEditForm actionForm = (BulkEditForm) _actionForm;
        // バインダをロード
        Account account = SessionValidator.getAccount(request);
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
	    BulkOperationUtil.checkBulkOperationAuthority(binder, actionForm.getViewId());
        LinkageUtils.setLinkageListToRequst(request, binder);

        // プログレスバー
        Session session = SessionValidator.getRequestSession();
	    String transactionId = actionForm.getTransactionId();

	    TaskProgressController con;
	      con = TaskProgressController.getTask(session, TASKNAME_REINDEX_COMMIT, transactionId);
	    // Status 3 raises the abort exception as an action error; otherwise the counts below are
	    // read.
	    if (con.getStatus() == 3) {
	      //abort ステータスの場合
	      ActionErrorException.fire(con.getAbortException());
	    }
        // Here both attributes are read as id lists and only their sizes are used; for example, 8
        // OK and 2 NG give a totalCount of 10.
        @SuppressWarnings("unchecked")
		List<Long> okList = (List<Long>) con.getAttribute("okList");
        @SuppressWarnings("unchecked")
		List<Long> ngList = (List<Long>) con.getAttribute("ngList");
        request.setAttribute("okCount", okList.size());
        request.setAttribute("ngCount", ngList.size());
        request.setAttribute("totalCount", okList.size() + ngList.size());
        //「一括処理」のラベル名
        request.setAttribute("operationLabel", BulkOperationUtil.getBulkOperationButtonLabel(actionForm.getBulkOperationButtonId(), binder, account));

        //失敗の理由表示
        if (ngList.size() > 0) {
            List<String> ngReasons = new ArrayList<String>(2);
    		HibikiMessageTool msgTool = new HibikiMessageTool(SessionValidator.getRequestLocale());
    		ngReasons.add(msgTool.get("bulkDelete.deleteAll.result.ng.message.2", "BRD_Operations"));
            ngReasons.add(msgTool.get("bulkDelete.deleteAll.result.ng.message.4", "BRD_Operations"));
            request.setAttribute("ngReasons", ngReasons);
        }
        //for「一括処理結果」画面
        request.setAttribute("carrier", actionForm.getCarrier());
        // Carrier is passed on so the result page can link back to the list it came from.
        return mapping.findForward("bulkReindexAllResult");
    }
}
