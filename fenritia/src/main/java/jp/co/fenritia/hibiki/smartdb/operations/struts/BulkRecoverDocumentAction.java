/*
 * Runs a bulk recovery of binder records in a background thread and lets the browser poll its
 * progress until a result page can be shown. bulkRecoverChecked works on the record ids chosen on
 * the form, after an optional button hook splits them. bulkRecoverAll works on the record set
 * built by the inherited list action. Both issue a transaction id, put data in the session, start
 * a BulkRecoverThread and hand off to bulkDeleting. The worker builds a TaskProgressController
 * that bulkDeleting and the two result actions find by TASKNAME_RECOVER_COMMIT and the transaction
 * id; the form's context decides which result action reads the controller's okList and ngList.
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
 * 一括復旧を担うAction
 */
public class BulkRecoverDocumentAction extends BinderBulkOperationAction{

  final static String TASKNAME_RECOVER_CHECK = "bulkOperation.recover.check";
  /**
   * The worker builds its controller under this name, and bulkDeleting and both result actions
   * look it up under the same name, so all of these must agree.
   */
  final static String TASKNAME_RECOVER_COMMIT = "bulkOperation.recover.commit";

  /** 選択したレコードに対する復旧実行。*/
  public final static String CONTEXT_BULK_RECOVER_CHECKED = "bulkRecoverChecked";
  /** すべてのレコードに対する復旧実行。*/
  public final static String CONTEXT_BULK_RECOVER_ALL = "bulkRecoverAll";


  /**
   * オペレーションの種類から、binderにアクセスするためのAccessModeを取得します。
   *
   * @param binder binder
   * @param view TableView
   * @param request httpRequest
   * @return accessMode
   */
  protected int getRecordAccessMode(Binder binder, TableView view,
      HttpServletRequest request) {
    // Returns 2 for every binder, view and request; none of the parameters is read.
    return 2;
  }

  /**
   * 選択されたレコードを復旧します。<br>
   * 選択チェックボックスでチェックがついたレコードを復旧します。 対象は OKListと NGListに振り分けられます。
   *
   * @param mapping mapping
   * @param form actionForm
   * @param request httpRequest
   * @param response httpResponse
   * @return actionForward
   * @throws Exception Exception
   */
  public ActionForward bulkRecoverChecked(ActionMapping mapping,
      ActionForm form, HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    log.debug(String.format("========== %s start ==========",
        CONTEXT_BULK_RECOVER_CHECKED));
    // The worker thread and bulkDeleting choose the checked branch by reading this context from
    // the same form object, so it is set first.
    BulkEditForm actionForm = (BulkEditForm) form;
    actionForm.setContext(CONTEXT_BULK_RECOVER_CHECKED);
    Account account = SessionValidator.getAccount(request);
    Binder binder = loadBinder(actionForm.getBinderId(), account, request);
    // 一括操作権限チェック
    BulkOperationUtil.checkBulkOperationAuthority(binder,
        actionForm.getViewId());
    BinderAuthorityCheckerImpl bac = (BinderAuthorityCheckerImpl) binder
        .getAuthorityChecker(account);

    // When the binder has a lock, lock details go into the request and the flow stops at
    // confirmError before any thread is started.
    PickupBinder binderLock = bac.getBinderLock();
    if (binderLock != null) {
      BinderBulkOperationUtil.setBinderLockErrorInfoToRequest(binderLock,
          request);
      return mapping.findForward("confirmError");
    }

    // ビネットに定義したパラメータの設定
    Map<String, String> customParamMap = setCustomParams(actionForm);

    // The target size is taken from the form's list before the hook runs, so it counts every
    // chosen id, including any the hook later moves to the NG list.
    actionForm.setTargetSize(actionForm.getRecordIdList().size());

    // BtnHookpointのメソッド呼び出し（メソッド:beforeBulkOperationCommit)
    List<Long> okRecordIdList = actionForm.getRecordIdList();
    // These start empty; the hook may fill them with rejected ids and their messages, and they are
    // kept in the session for the result page.
    List<Long> ngRecordIdList = new ArrayList<Long>();
    Map<Long, String> ngListMessageMap = new HashMap<Long, String>();
    // ActionForm.bulkOperationButtonIdからオペレーションを取得。
    APIBulkOperationButton button = BulkOperationUtil
        .findBulkOperationButton(actionForm.getBinderId(), actionForm
            .getBulkOperationButtonId(), SessionValidator.getAccount(request));
    // With no matching button, the OK list stays the form's list and both NG collections stay
    // empty.
    if (button != null) {
      button.beforeBulkOperationCommit(actionForm.getBinderId(), actionForm
          .getViewId(), okRecordIdList, ngRecordIdList, ngListMessageMap,
          customParamMap);
    }

    // When no ids remain (null or empty list), control skips to the noDocument error at the end of
    // the method.
    if (okRecordIdList != null && !okRecordIdList.isEmpty()) {
      Date startTime = null;
      // The parameter is read as epoch milliseconds with Long.valueOf, so a non-numeric value
      // throws NumberFormatException; for example "1000" gives a Date one second after the epoch.
      // When the parameter is absent, the current time is used.
      if (request.getParameter("transactionStartTime") != null) {
        startTime = new Date(Long.valueOf(
            request.getParameter("transactionStartTime"))
            .longValue());
      } else {
        startTime = new Date();
      }
      // The target carries the binder id, the start time and every remaining OK id, added one by
      // one.
      TargetDataRecordSet target = new TargetDataRecordSet(binder.getId(),
          startTime);
      for (Long l : okRecordIdList) {
        long recordId = l.longValue();
        target.addRecordId(recordId);
      }
      request.setAttribute("recordSize",
          actionForm.getTargetSize());

      // trunsaction id 発行
      String transactionId = SetToSessionHandler.issueTransactionId();
      actionForm.setTransactionId(transactionId);
      // セッション退避
      Session session = SessionValidator.verifySession(request);

      // The keys end with the transaction id, so two operations in one session keep separate
      // entries; for transaction id T the key is "Hookpoint_NGRecordIds" followed by T, and
      // bulkRecoverCheckedResult reads the same keys.
      session.setAttribute("Hookpoint_NGRecordIds" + transactionId,
          ngRecordIdList);
      session.setAttribute("Hookpoint_NGMessages" + transactionId,
          ngListMessageMap);
      // The worker thread has no request, so the client address is kept in the session for the
      // audit entry's "where" field.
      session.setAttribute("RemoteAddress", request.getRemoteAddr());

      // Passing a TargetDataRecordSet selects the constructor that fills target; run then takes
      // the checked branch because of the context set above.
      BulkRecoverThread thread = new BulkRecoverThread(binder, account,
          actionForm, target, session);
      new Thread(thread, "bulkRecoverCheckedThread" + binder.getId()).start();
      // TaskProgressController の作成待ち
      Thread.sleep(100);

      // Control goes straight to the polling action, which waits again if the controller is not
      // there yet.
      return bulkDeleting(mapping, actionForm, request, response);
    }
    // Reached only when no OK ids remain after the hook.
    throw new ActionErrorException("bulkOperation.recover.error.noDocument",
        "BRD_Operations");

  }

  /**
   * すべてのレコードを復旧します。
   *
   * @param mapping mapping
   * @param _actionForm actionForm
   * @param request httpRequest
   * @param response httpResponse
   * @return actionForward
   * @throws Exception exception
   */
  public ActionForward bulkRecoverAll(ActionMapping mapping,
      ActionForm _actionForm, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    log.debug(String.format("========== %s start ==========",
        CONTEXT_BULK_RECOVER_ALL));
    BulkEditForm actionForm = (BulkEditForm) _actionForm;
    actionForm.setContext(CONTEXT_BULK_RECOVER_ALL);
    // The account is taken from the request-scoped thread-local rather than from the request, and
    // the binder is fetched with getBinder instead of loadBinder.
    Account viewer = SessionValidator.getRequestAccount();
    Binder binder = getBinder(actionForm.getBinderId(), request);
    // 一括操作権限チェック
    BulkOperationUtil.checkBulkOperationAuthority(binder,
        actionForm.getViewId());

    BinderAuthorityCheckerImpl bac = (BinderAuthorityCheckerImpl) binder
        .getAuthorityChecker(viewer);

    // This path also requires bulk operation to be enabled on the binder's authority checker; the
    // checked path does not test this.
    if (!bac.isBulkOperationEnabled()) {
      throw new ActionErrorException("Error.message.accessDenied",
          "BRD");
    }

    PickupBinder binderLock = bac.getBinderLock();
    if (binderLock != null) {
      BinderBulkOperationUtil.setBinderLockErrorInfoToRequest(binderLock,
          request);
      return mapping.findForward("confirmError");
    }

    // ドキュメントリストを取得
    request.setAttribute("NEED_ALL_RECORDS", true);
    // list runs after the NEED_ALL_RECORDS flag is set on the request and leaves its output in the
    // recordSet attribute, which is read right after.
    super.list(mapping, actionForm, request, response);
    setCurrentTreeInfo(request, (DocumentListForm_TreeSupport) _actionForm);
    DataRecordSet recordSet = (DataRecordSet) request.getAttribute("recordSet");

    // 復旧処理に値を設定
    actionForm.setBulkOperationButtonId(request.getParameter("buttonId"));
    // trunsaction id 発行
    String transactionId = SetToSessionHandler.issueTransactionId();
    // The button id comes from the buttonId request parameter. This path stores no hook lists and
    // does not set the target size, so the worker URL's recordSize carries whatever the form
    // already holds.
    actionForm.setTransactionId(transactionId);
    // セッション退避
    Session session = SessionValidator.verifySession(request);
    session.setAttribute("RemoteAddress", request.getRemoteAddr());
    // Passing a DataRecordSet selects the constructor that fills targetAll; run takes the all
    // branch from the context.
    BulkRecoverThread thread = new BulkRecoverThread(binder, viewer, actionForm,
        recordSet, session);
    new Thread(thread, "bulkReindexAllThread" + binder.getId()).start();
    // TaskProgressController の作成待ち
    Thread.sleep(100);

    // The same polling action as the checked path is used; it tells the two apart by the form's
    // context.
    return bulkDeleting(mapping, actionForm, request, response);
  }

  /**
   * 復旧処理を別スレッドで実行します。
   *
   * 2種類あるので内部で分岐。
   */
  private static class BulkRecoverThread implements Runnable {
    private final Binder binder;
    private final Account account;
    private final BulkEditForm actionForm;
    /**
     * Only one of target and targetAll is set, depending on the constructor used; the other stays
     * null. run picks one by the form's context, not by which field is non-null.
     */
    private TargetDataRecordSet target;
    private DataRecordSet targetAll;
    /**
     * The session lets the worker copy thread-local values and build its progress controller
     * without a request.
     */
    private final Session session;


    public BulkRecoverThread(Binder binder, Account account,
        BulkEditForm actionForm, TargetDataRecordSet target, Session session) {
      this.binder = binder;
      this.account = account;
      this.actionForm = actionForm;
      this.target = target;
      this.session = session;
    }

    public BulkRecoverThread(Binder binder, Account account,
        BulkEditForm actionForm, DataRecordSet targetAll, Session session) {
      this.binder = binder;
      this.account = account;
      this.actionForm = actionForm;
      this.targetAll = targetAll;
      this.session = session;
    }

    /**
     * Builds the result URL, creates the progress controller, runs the commit that matches the
     * context, then writes audit entries based on the controller's final status; any exception is
     * only logged.
     */
    public void run() {
      AuditBean auditBean = new AuditBean();

      List<Long>[] resultant = null;
      try {
        // The session and account are copied into this new thread's thread-locals so that code
        // relying on them works outside the request; they are cleared in the finally block.
        SessionValidator.copyThreadLocalValues(session, account);
        String transactionId = actionForm.getTransactionId();
        StringBuilder url = new StringBuilder();
        if (CONTEXT_BULK_RECOVER_CHECKED.equals(actionForm.getContext())) {
          url.append("BRDBulkRecover.do?func=bulkRecoverCheckedResult");
        } else if (CONTEXT_BULK_RECOVER_ALL.equals(actionForm.getContext())) {
          url.append("BRDBulkRecover.do?func=bulkRecoverAllResult");
        }
        // For binderId 10 and viewId 3 in the checked context, the URL so far reads
        // "BRDBulkRecover.do?func=bulkRecoverCheckedResult&binderId=10&viewId=3".
        url.append("&binderId=" + actionForm.getBinderId());
        url.append("&viewId=" + actionForm.getViewId());
        url.append("&transactionId=" + transactionId);
        url.append("&recordSize=" + actionForm.getTargetSize());
        url.append(
            "&bulkOperationButtonId=" + actionForm.getBulkOperationButtonId());
        try {
          // Only the carrier is URL-encoded, as UTF-8; the other values, and the custom params
          // appended next, go in as they are.
          if (actionForm.getCarrier() != null) {
            url.append("&carrier=" + URLEncoder
                .encode(actionForm.getCarrier(), "UTF8"));
          }
        } catch (UnsupportedEncodingException e) {
          throw new RuntimeException("UTF8 unsupported?", e);
        }
        // ビネットに定義したパラメータも渡す。
        url.append(actionForm.getCustomParams());

        // The controller gets the task name, the message bundle name, the result URL and the
        // session; the transaction id set next is the second key the pollers use to find it.
        TaskProgressController controller = new TaskProgressController(
            TASKNAME_RECOVER_COMMIT, "BRD_Operations",
            url.toString(), session);
        controller.setTransactionId(transactionId);

        // ロギング用に操作オブジェクトを設定
        auditBean.setWhen(new Date());
        // Read from the session because the request that stored it is not available in this
        // thread.
        auditBean.setWhere((String) session.getAttribute("RemoteAddress"));
        auditBean.setWho(account);
        auditBean.setModule("BRD");
        auditBean.setOperation("bulkDocRecover");
        auditBean.setObjective(String.valueOf(actionForm.getBinderId()));
        auditBean.setView(String.valueOf((actionForm.getViewId())));

        // 復旧実行
        if (CONTEXT_BULK_RECOVER_CHECKED.equals(actionForm.getContext())) {
          // Each commit returns an array of lists; element 0 holds the recovered record ids, which
          // become the audit targets.
          resultant = BulkRecoverUtil
              .bulkRecoverCheckedCommit(binder, account, target, controller);
          log.debug(String.format("========== %s finished ==========",
              CONTEXT_BULK_RECOVER_CHECKED));
        } else if (CONTEXT_BULK_RECOVER_ALL.equals(actionForm.getContext())) {
          resultant = BulkRecoverUtil
              .bulkRecoverAllCommit(binder, account, targetAll, controller);
          log.debug(String.format("========== %s finished ==========",
              CONTEXT_BULK_RECOVER_ALL));
        }
        // On status 2, a single OK audit entry lists the recovered ids.
        if (controller.getStatus() == 2) {
          // 成功した場合の処理
          auditBean.setTargets(Longs.toArray(resultant[0]));
          auditBean.setResult(AuditBean.OperationResult.OK);
          AuditUtil.logWithoutReq(auditBean);

        } else if (controller.getStatus() == 3) {

          // On status 3, an NG entry with the abort exception is logged first. If some ids were
          // still recovered, the same bean is switched to OK with those targets and logged again,
          // so a partial run gives two entries.
          auditBean.setResult(AuditBean.OperationResult.NG);
          auditBean.setException(controller.getAbortException());
          AuditUtil.logWithoutReq(auditBean);

          if (!resultant[0].isEmpty()) {

            // 一部の対象を復旧出来た場合、「その結果」を監査ログに吐く

            auditBean.setTargets(Longs.toArray(resultant[0]));
            auditBean.setResult(AuditBean.OperationResult.OK);
            AuditUtil.logWithoutReq(auditBean);

          }

          // Rethrowing leaves the try; the handler below logs only the message.
          throw controller.getAbortException();
        }

      } catch (Exception e) {
        // Only the message is logged, so the user learns of a failure through the controller's
        // status, not through this catch.
        log.error(e.getMessage());
      } finally {
        // Runs on every path, so the values copied at the start never outlive the task.
        SessionValidator.clearThreadLocalValues();
      }
    }
  }

  /**
   * 一括復旧処理中のステータス出力/結果画面への遷移。
   *
   * @param mapping mapping
   * @param _actionForm actionForm
   * @param request httpRequest
   * @param response httpResponse
   * @return actionForward
   * @throws Exception exception
   */
  public ActionForward bulkDeleting(ActionMapping mapping,
      ActionForm _actionForm, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    Session session = SessionValidator.verifySession(request);
    BulkEditForm actionForm = (BulkEditForm) _actionForm;

    // Authority is checked again on every poll, because each poll is a new request carrying only
    // the form's ids.
    Binder binder = loadBinder(actionForm.getBinderId(),
        SessionValidator.getRequestAccount(), request);
    BulkOperationUtil.checkBulkOperationAuthority(binder,
        actionForm.getViewId());

    String transactionId = actionForm.getTransactionId();

    TaskProgressController con = TaskProgressController.getTask(session,
        TASKNAME_RECOVER_COMMIT, transactionId);
    // When the worker has not created the controller yet, the method sleeps 100 ms and calls
    // itself with the same arguments, repeating until the controller is found.
    if (con == null) {
      // TaskProgressController 生成待ち
      Thread.sleep(100);
      return bulkDeleting(mapping, actionForm, request, response);
    }

    // TaskProgressControllerが完了/失敗のときの結果画面Actionをチェック
    if (con.getStatus() == 2
        || con.getStatus() == 3) {
      // Once status is 2 or 3, the context picks the result action. A context matching neither
      // falls through to the progress bar.
      if (CONTEXT_BULK_RECOVER_CHECKED.equals(actionForm.getContext())) {
        return bulkRecoverCheckedResult(mapping, _actionForm, request,
            response);
      } else if (CONTEXT_BULK_RECOVER_ALL.equals(actionForm.getContext())) {
        return bulkRecoverAllResult(mapping, _actionForm, request, response);
      }
    }
    // While the task runs, the progress bar gets one step of one, and the page's url points to
    // checkStatus for the next poll.
    request.setAttribute("taskProgress", con);
    request.setAttribute("step", Integer.valueOf(1));
    request.setAttribute("numSteps", Integer.valueOf(1));
    request.setAttribute("url", "BRDBulkRecover.do?func=checkStatus");
    return mapping.findForward("taskProgressBar");
  }

  /**
   * 一括復旧の結果(OK/NG)表示
   *
   * @param mapping mapping
   * @param _actionForm actionForm
   * @param request httpRequest
   * @param response httpResponse
   * @return actionForward
   * @throws Exception exception
   */
  public ActionForward bulkRecoverCheckedResult(ActionMapping mapping,
      ActionForm _actionForm, HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    BulkEditForm actionForm = (BulkEditForm) _actionForm;
    Account account = SessionValidator.getAccount(request);
    Binder binder = loadBinder(actionForm.getBinderId(), account, request);
    // The cabinet is used below to load the NG records and the table view.
    SmartCabinet cabinet = binder.getSmartCabinet();

    // ビネット 一括復旧権限チェック
    BulkOperationUtil.checkBulkOperationAuthority(binder,
        actionForm.getViewId());
    // セッションからスレッド処理中のコントローラを取得
    Session session = SessionValidator.getRequestSession();
    String transactionId = actionForm.getTransactionId();
    TaskProgressController con = TaskProgressController.getTask(session,
        TASKNAME_RECOVER_COMMIT, transactionId);

    // スレッド処理において例外がでていた場合の処理
    if (con.getStatus() == 3) {
      // A status 3 run hands the abort exception to ActionErrorException.fire before any result
      // lists are built.
      ActionErrorException.fire(con.getAbortException());
    }
    List<DataRecord> bulkRecoverOkList = new ArrayList<DataRecord>();
    List<DataRecord> bulkRecoverNgList = new ArrayList<DataRecord>();
    // 処理が終了していなければ進捗画面に戻る
    if (con.getStatus() == 3
        || con.getStatus() == 2) {
      // ng一覧
      Map<Long, Throwable> ngMap = (Map<Long, Throwable>) con
          .getAttribute("ngList");
      // A finished controller without an ngList attribute is logged with its name, status and
      // okList, and the user gets the generic error.
      if (ngMap == null) {
        log.error(
            "TaskProgressController is invalid: " + con.getName() + " "
                + con.getStatus() + "\n"
                + con.getAttribute("okList"),
            new IllegalStateException("missing ng-list"));

        throw new ActionErrorException("error.message.exception",
            "HBK");
      }
      // ok一覧。件数分だけ設定する。

      List<Long> okList = (List<Long>) con.getAttribute("okList");
      // Only the count of recovered records is kept: for three OK ids the list holds three null
      // entries. Only NG records are loaded from the cabinet.
      for (Long recordId : okList) {
        bulkRecoverOkList.add(null);
      }
      request.setAttribute("OKList", bulkRecoverOkList);

      bulkRecoverNgList.addAll(BinderBulkOperationUtil.loadDataRecordList(
          ngMap.keySet(), cabinet, true));
      request.setAttribute("NGList", bulkRecoverNgList);
      // The single NG map is wrapped in a one-element list under NGMapList.
      List<Map<Long, Throwable>> ngMapList = new ArrayList<Map<Long, Throwable>>();
      ngMapList.add(ngMap);

      request.setAttribute("NGMapList", ngMapList);

      // The hook's rejected ids and messages stored by bulkRecoverChecked are copied from the
      // session into the request under the same transaction-keyed names.
      request.setAttribute("Hookpoint_NGRecordIds" + transactionId,
          session.getAttribute("Hookpoint_NGRecordIds" + transactionId));
      request.setAttribute("Hookpoint_NGMessages" + transactionId,
          session.getAttribute("Hookpoint_NGMessages" + transactionId));
      // 拡張による一括操作結果のチェック
      extensionCheckBulkOperationResult(actionForm, account, request);

      // リクエストデータの設定
      // ヘルパー判別
      request.setAttribute("isBulkRecover",
          Boolean.valueOf(true));
      // When this request did not set recordSize, the recordSize parameter carried by the worker's
      // result URL is used.
      if (request.getAttribute("recordSize") == null) {
        request.setAttribute("recordSize",
            request.getParameter("recordSize"));

      }

      // table構築に必要な属性の設定
      TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
      // The columns are filtered twice, first by the visibility predicate and then by
      // filterInvisibleColumns, before they go to the page.
      TableViewImpl view = (TableViewImpl) tvf.load(cabinet,
          actionForm.getViewId());
      Predicate<TableViewColumn> visibility = binderService
          .getVisibleTableViewColumnsPredicate(binder, account,
              false, true, null);
      List<TableViewColumn> columnList = view.getColumnList();
      Iterables.removeIf(columnList, Predicates.not(visibility));
      columnList = filterInvisibleColumns(binder, columnList);
      request.setAttribute("tableView", columnList);
      request.setAttribute("displayTool", new ViewDisplayTool(binder,
          view));
      TableRowFormatter trf = BinderService.singleton
          .getInstance(binder, TableRowFormatter.class);
      request.setAttribute("formatTableRow", trf);
      Configuration defaultXML = Application.getHibikiApplication()
          .getSystemDefault();
      // The last argument is the negation of brd.editview.per-column-settings, which defaults to
      // true, so it is false when the setting is absent.
      request.setAttribute("formatColumn", new ColumnPropertiesTool(view, binder,
          SessionValidator.getAccount(request), defaultXML,
          !(defaultXML.getBoolean("brd.editview.per-column-settings", true))));
      request.setAttribute("selectorForm", new DocumentSelectorForm());

      // These flags hide bulk operation buttons on the result page and mark it as not a background
      // view.
      request.setAttribute("noBulkFire", Boolean.valueOf(true)); // 一括操作のボタンは出さない。
      request.setAttribute("isBackground", false);
      request.setAttribute("carrier", actionForm.getCarrier());
      request.setAttribute("operationLabel",
          BulkOperationUtil.getBulkOperationButtonLabel(
              actionForm.getBulkOperationButtonId(), binder, account));
      // ポップアップ表示用に閲覧データの関連文書添付フラグ、関連文書名を設定
      DatabaseSession db = null;
      try {
        // The database session is closed in the finally block even when a service fails.
        db = Application.getHibikiApplication().getDatabaseSession();
        BinderService.singleton.setHierarchyDocsToDocumentList(db,
            bulkRecoverNgList, binder, view);
        ExtensionPointTool tool = new ExtensionPointTool();
        tool.init(null);

        List<String> displayItemIds = new ArrayList<String>();
        // The form item ids of the view's CUSTOM_DATA columns are collected so each style service
        // styles only those items.
        for (TableViewColumn column : view.getColumnList()) {

          if (column.getType() == TableViewColumn.CUSTOM_DATA) {
            displayItemIds.add(String.valueOf(column.getFormItem().getId()));
          }

        }
        // Every ItemStyleService the extension tool returns gets the NG records and the collected
        // item ids.
        for (ItemStyleService service : tool
            .getInstances(ItemStyleService.class)) {
          service.setItemStyleToRequest(request, db, cabinet, session,
              bulkRecoverNgList, account, displayItemIds);
        }
      } finally {
        if (db != null) {
          db.close();
        }
      }

      return mapping.findForward("bulkRecoverResult");
    }
    // Reached when the status is neither 2 nor 3; the page goes back to the progress bar.
    request.setAttribute("taskProgress", con);
    request.setAttribute("step", Integer.valueOf(1));
    request.setAttribute("numSteps", Integer.valueOf(1));
    request.setAttribute("url", "BRDBulkRecover.do?func=checkStatus");
    return mapping.findForward("taskProgressBar");
  }

  /**
   * 一括復旧の結果(OK件数,NG件数)表示
   */
  public ActionForward bulkRecoverAllResult(ActionMapping mapping,
      ActionForm _actionForm, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    BulkEditForm actionForm = (BulkEditForm) _actionForm;
    Account account = SessionValidator.getAccount(request);
    Binder binder = loadBinder(actionForm.getBinderId(), account, request);
    // ビネットからの一括復旧権限チェック
    BulkOperationUtil.checkBulkOperationAuthority(binder,
        actionForm.getViewId());
    // セッションからスレッド処理中のコントローラを取得
    Session session = SessionValidator.getRequestSession();
    String transactionId = actionForm.getTransactionId();
    TaskProgressController con = TaskProgressController.getTask(session,
        TASKNAME_RECOVER_COMMIT, transactionId);
    // As in the checked result, a status 3 run passes its abort exception to
    // ActionErrorException.fire.
    if (con.getStatus() == 3) {
      // コントローラから例外を取得
      ActionErrorException.fire(con.getAbortException());
    }
    // Both attributes are read as lists and only their sizes are shown; for 8 OK and 2 NG ids the
    // counts are 8, 2 and a total of 10.
    List<Long> okList = (List<Long>) con.getAttribute("okList");
    List<Long> ngList = (List<Long>) con.getAttribute("ngList");
    request.setAttribute("okCount", Integer.valueOf(okList.size()));
    request.setAttribute("ngCount", Integer.valueOf(ngList.size()));
    request.setAttribute("totalCount",
        Integer.valueOf(okList.size() + ngList.size()));
    request.setAttribute("operationLabel",
        BulkOperationUtil.getBulkOperationButtonLabel(
            actionForm.getBulkOperationButtonId(), binder, account));
    // When anything failed, two fixed localized messages are shown as reasons, not a reason per
    // record.
    if (ngList.size() > 0) {
      List<String> ngReasons = new ArrayList<String>(2);
      HibikiMessageTool msgTool = new HibikiMessageTool(
          SessionValidator.getRequestLocale());
      ngReasons
          .add(msgTool.get("bulkDelete.deleteAll.result.ng.message.2",
              "BRD_Operations"));
      ngReasons
          .add(msgTool.get("bulkDelete.deleteAll.result.ng.message.4",
              "BRD_Operations"));
      request.setAttribute("ngReasons", ngReasons);
    }
    request.setAttribute("carrier", actionForm.getCarrier());

    return mapping.findForward("bulkRecoverAllResult");
  }

}
