/*
 * Builds the read-only print view of one process definition. It loads the definition either by
 * process id (mode "history") or through SessionUtil, which checks the HTTP session first and then
 * the database. It refuses the request when no definition is found or the account may not view it.
 * It then copies the definition's roles, notification and binder settings into ProcessPrintForm.
 * Finally it puts the definition, view tools, category path and document-task participant data on
 * the request and forwards to "print". The form's incoming mode must be read before print
 * overwrites it with "view".
 */
package jp.co.fenritia.hibiki.workflow.struts;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.process.ProcessCategory;
import jp.co.fenritia.hibiki.workflow.process.ProcessCategoryManager;
import jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualSmartDB;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.hibiki.workflow.role.RoleManager;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask;
import jp.co.fenritia.hibiki.workflow.util.HtmlRoleAccountPicker;
import jp.co.fenritia.hibiki.workflow.util.HtmlTool;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.velocity.ActivityTool;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.message.impl.MessageType;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * 印刷ページ
 *
 */
public class ProcessPrintAction extends HibikiDispatchAction {
  /** トランザクションID */
  private final static String TRANSACTION_ID = "transactionId";

  /** 定義の一時保存データ名 */
  private final static String PROCESS = "process";

  /** テンプレート内で使用するツール */
  private final static String PROCESS_TOOL = "processTool";

  /** 第1試行のメソッド名 */
  public String defaultFunctionName() {
    // Matches the name of the print method below, so the two must be renamed together.
    return "print";
  }

  /**
   * Picks the load path from the form's incoming mode. "history" loads by processId alone. Any
   * other mode, including null, goes through SessionUtil using the definition number and revision
   * status string, so a definition already held under this transaction id is reused.
   */
  private WfProcessDefinitionFacade loadProcessFacade(final SessionUtil sessionUtil, final ProcessPrintForm form) throws Exception {
    WfProcessDefinitionFacade facade;

    // StringUtils.equals is null-safe, so a missing mode parameter simply falls through to the
    // session/database path.
    if (StringUtils.equals(form.getMode(), "history")) {
      facade = ProcessUtil.loadProcessFacade(form.getProcessId());
    } else {
      // An unrecognised revisionStatus string becomes null. That only raises
      // "error.noProcessDefinition" when nothing is cached in the session for this transaction id;
      // a cached definition is still returned.
      facade = sessionUtil.loadProcessFacade(form.getNumber(), form.getRevisionStatus());
    }

    return facade;
  }

  //----------------------------------------------------------
//               印刷ページ表示
  //----------------------------------------------------------
  public ActionForward print(final ActionMapping mapping, final ActionForm form,
          final HttpServletRequest request, final HttpServletResponse response) throws Exception {
    ProcessPrintForm printForm = (ProcessPrintForm) form;
    Session session = SessionValidator.getSession(request);

    // セッション初期化
    SessionUtil sessionUtil = new SessionUtil(session, printForm.getTransactionId());
    // The id may have been generated just above when the form carried none. Exposing it lets the
    // page send it back so later requests reach the same session entry.
    request.setAttribute(TRANSACTION_ID, sessionUtil.getTransactionId());

    // ツール設定
    HtmlTool.setToRequest(request);

    // 一時保存されている定義を読み出す
    WfProcessDefinitionFacade process = loadProcessFacade(sessionUtil, printForm);
    // Checked before the authority test, because canViewDefinition needs a loaded definition.
    if (process == null) {
      throw new ActionErrorException("error.noProcessDefinition", "Wf");
    }

    // チェック
    if (!ProcessAuthorityManager.canViewDefinition(process, SessionValidator.getAccount(request))) {
      // 見る権限がない
      throw new ActionErrorException("process.error.definition.accessDenied.view", "Wf");
    }

    // プロセス定義編集画面（readonly）
    printForm.setMode("view");
    // 印刷ページ
    printForm.setDoPrint(true);
    // These flags are set only after loading, so the incoming mode has already chosen the load
    // path. From here the view always sees mode "view" with both print flags on.
    printForm.setPrintPage(true);

    // Formへコピー
    copyProcessDefinitionToForm(process, printForm);

    // 適用
    request.setAttribute(PROCESS, process);
    request.setAttribute(PROCESS_TOOL, new ProcessTool(session));
    // アクティビティツール
    request.setAttribute("activityTool", new ActivityTool(session));

    // ロール・アカウントピッカー
    request.setAttribute("rolePicker", new HtmlRoleAccountPicker());
    request.setAttribute("roleManager", new RoleManager());

    // プロセス関連の使用可能文字列
    request.setAttribute("validMessageTypes", ProcessUtil.getProcessValidMessageTypeStrings());

    // This flag is only meaningful because copyProcessDefinitionToForm ran above. It is true only
    // when start-binder settings were copied and the binder bean is not empty.
    if(printForm.isShowBinderInfo()) {
      // プロセス定義のイベント情報(binder情報)
      request.setAttribute("fileItems", ProcessUtil.getFileItems(process));
    }

    // アクティビティ定義アクション
    ActivityDefinitionAction action = new ActivityDefinitionAction();

    // 文書タスクの参加者・代理人を設定する
    List<WfActivityDefinition> as = process.getActivityUnmodifiableList();
    // Each activity of the definition is examined once, in list order.
    for (WfActivityDefinition a : as) {
      // Only document-task activities get participant and proxy data; other activity types are
      // skipped.
      if (a.getIndividualActivity() instanceof WfActivity_DocumentTask) {
        // The activity is fetched again by its id from the facade rather than passing the list
        // element, so the action receives the facade's own activity object.
        action.setParticipateAndProxy(request, process, process.getActivity(a.getId()));
      }
    }

    // アクションメッセージを設定する
    ActionMessages actionMessages = getActionMessages(request);
    // ダミーメッセージを追加する
    actionMessages.add("dummy", new ActionMessage("ActionMessage"));
    // The dummy entry guarantees the message collection handed to the form holds at least one
    // message.
    printForm.setMessages(actionMessages);

    // 親カテゴリパスを取得
    request.setAttribute("selectedCategory", getCategoryPath(process));
    // The view receives both the path string and whether categories are enabled, so it can decide
    // itself whether to show the path.
    request.setAttribute("enableCategory", ProcessCategoryManager.enableCategory());
    // アクティビティ定義アクション
    request.setAttribute("activityDefinitionAction", new ActivityDefinitionAction());
    return  mapping.findForward("print");
  }

  /**
   * 親カテゴリパスを取得
   *
   * @param process 表示するプロセス定義
   * @return カテゴリのパス
   */
  private String getCategoryPath(WfProcessDefinitionFacade process) {
    // Builds a breadcrumb string. For a category C under B under A, the titles are gathered as [C,
    // B, A] and read backwards, giving " >A >B >C". With no usable category the result is ">"
    // followed by the top-title message.
    String path = "";
    long categoryId = process.getCategoryId();
    ProcessCategory selectedCategory = null;
    // Ids of zero or below skip the tree load entirely and fall through to the top-title text.
    if(categoryId > 0){
      ProcessCategory rootCategory = ProcessCategoryManager.loadTree(null);
      selectedCategory = rootCategory.getViewableMap().get(categoryId);
    }
    // A null here also covers a positive id that is absent from the viewable map, so an unviewable
    // category shows as top level.
    if(selectedCategory != null){
      List<String> categoryTitle = new ArrayList<String>();
      getCategoryPath(selectedCategory, categoryTitle);
      // Walking from the last index back to zero turns the leaf-first list into root-first order.
      for(int i=categoryTitle.size()-1; i>=0; i--){
        path += " >" + categoryTitle.get(i);
      }
    } else {
    	HibikiMessageTool messageTool = new HibikiMessageTool();
      path = ">" + messageTool.get("process.category.top.title", "Wf");
    }
    return path;
  }

  /**
   * 親カテゴリパスを取得
   *
   * @param selectedCategory カテゴリを表示する
   * @param categoryTitle カテゴリパスの収集に使用するリスト
   */
  private void getCategoryPath(ProcessCategory selectedCategory, List<String> categoryTitle) {
    // The current title is added before recursing, so the list ends up leaf first. The walk stops
    // at the first category whose parent is null, and the recursion depth equals the category's
    // depth.
    categoryTitle.add(selectedCategory.getTitle());
    if(selectedCategory.getParent() != null){
      getCategoryPath(selectedCategory.getParent(), categoryTitle);
    }
  }

  /**
   * Fills the form from the definition for the print view. It sets five role account lists, the
   * basic fields and notification settings. Start-binder fields are copied only when binder info
   * is in use; otherwise the bean is reset and showBinderInfo is forced to false.
   */
  private void copyProcessDefinitionToForm(WfProcessDefinitionFacade process, ProcessPrintForm form) {
    form.setViewerList(process.getAccountList(ProcessDefinitionRole.VIEWER));
    form.setAdminList(process.getAccountList(ProcessDefinitionRole.ADMIN));
    form.setInstanceAdminList(process.getAccountList(ProcessDefinitionRole.INSTANCE_ADMIN));
    form.setStarterList(process.getAccountList(ProcessDefinitionRole.STARTER));
    form.setExtraList(process.getAccountList(ProcessDefinitionRole.INSTANCE_EXTRA_VIEWER));

    form.setMemo(process.getMemo());
    form.setSendMail(process.isSendMessage());
    form.setTitle(process.getTitle());
    form.setPhoneticTitle(process.getPhoneticTitle());
    // Each MessageType is converted with toString into a String array. An empty message-type
    // collection gives an empty array.
    form.setMessageType(
        FluentIterable.from(process.getMessageTypes()).transform(new Function<MessageType, String>() {
          public String apply(final MessageType input) {
            return input.toString();
          }
        }).toArray(String.class));
    form.setMessageSummaryTemplate(process.getMessageSummaryTemplate());
    form.setAttachmentWideItemId(process.getAttachmentWideItemIds());

    final WfProcessDefinitionSmartDB binderInfo = process.getBinderInfo();
	// All three conditions must hold: binder info exists, it has an individual SmartDB part, and
	// it uses the start binder. Otherwise the else branch clears any binder data already on the
	// form.
	if (binderInfo != null && binderInfo.getIndividualSmartDB() != null && binderInfo.usesStartBinder()) {
      // binder情報バインド
      final WfIndividualSmartDB instance = binderInfo.getIndividualSmartDB();
      form.binderInfo.setBinderId(instance.getBinderId());
      form.binderInfo.setCommentItemId(instance.getCommentItemId());
      form.binderInfo.setTargetPVarName(instance.getTargetPVarName());
      form.binderInfo.setTitleItemId(instance.getTitleItemId());
      form.binderInfo.setStartConfirmationWaitMode(instance.getStartConfirmationWaitMode());
      form.binderInfo.setRestartable(instance.isRestartable());
      form.binderInfo.setProcessTitleUpdate(instance.isProcessTitleUpdate());
      form.binderInfo.setPriorityItemId(instance.getPriorityItemId());
      form.binderInfo.setPriorityMapping(instance.getPriorityMapping());
      form.binderInfo.setSynchronizePriority(instance.isSynchronizePriority());
      form.binderInfo.setDateLimitItemId(instance.getDateLimitItemId());
      form.binderInfo.setSynchronizeDateLimit(instance.isSynchronizeDateLimit());
      form.binderInfo.setUseStartCondition(instance.isUseStartCondition());
      // Start condition and start message are copied only when start conditions are enabled, so
      // with the flag off those bean fields keep their earlier values.
      if(instance.isUseStartCondition()) {
        form.binderInfo.setStartCondition(instance.getStartCondition());
        form.binderInfo.setStartMessage(instance.getStartMessage());
      }

      // 表示情報のチェック
      if (!form.binderInfo.isEmpty()) {
        // When the bean reports empty, the flag is not touched and keeps its previous value, which
        // is false on a new form.
        form.setShowBinderInfo(true);
      }
    } else {
      // binder情報初期化
      form.resetBinderInfo();
      // The bean is replaced with a fresh instance before the flag is cleared, so no start-binder
      // values from an earlier bind reach the view.
      form.setShowBinderInfo(false);
    }
  }
}
