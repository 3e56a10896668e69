/*
 * Drives the Struts screens that create, show, edit and check the basic information of a workflow
 * process definition. The edit, view and update functions take the definition facade from the
 * session under the form's transaction id (view in history mode loads it from the database
 * instead), check the account's authority, copy the facade into the form, and put category,
 * mail-type and file-item data on the request for the page. The doCreate and update functions
 * rebuild the role account lists from raw request parameters and write the form back into a
 * facade. doCreate then saves that facade as a drafted revision, while update stores it back in
 * the session. One static check, validateInput, serves all of these, and validateBasicInfo runs it
 * against an existing facade by copying the facade into a fresh form.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.process.ProcessCategory;
import jp.co.fenritia.hibiki.workflow.process.ProcessCategoryManager;
import jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualSmartDB;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.hibiki.workflow.util.HtmlTool;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.brd.binder.FilterCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.message.impl.MessageUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * ワークフロー基本情報に関する処理を行なうAction群です。
 */
public class ProcessBasicInfoAction extends HibikiDispatchAction {

  /**
   * Runs the parent's pre-dispatch step first, then puts the HtmlTool helper on the request so the
   * page rendered by the dispatched function can use it.
   */
  @Override
  protected void beforeDispatch(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response, String func) {
    super.beforeDispatch(mapping, form, request, response, func);
    
    HtmlTool.setToRequest(request);
  }
  
  /**
   * Returns edit as the default function name, so this default path also needs a definition held
   * in the session and fails with invalidSession when none is found.
   */
  public String defaultFunctionName() {
    return "edit";
  }

  /**
   * 処理定義の基本情報編集画面のActionです。編集画面が表示されます。
   */
  public ActionForward edit(
      ActionMapping mapping,
      ActionForm _form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
    
    ProcessBasicInfoForm form = (ProcessBasicInfoForm) _form;
    
    // セッション（定義を保持している）からの読み込み
    Session session = SessionValidator.getSession(request);
    // The transaction id on the form picks which definition in the session this request works on,
    // so two definitions can be edited at once under different ids.
    SessionUtil sessionUtil = new SessionUtil(session, form.getTransactionId());
    // The id exposed to the page is read back from SessionUtil, not copied from the form, so the
    // page carries whatever id SessionUtil uses into the next request.
    request.setAttribute("transactionId", sessionUtil.getTransactionId());
    WfProcessDefinitionFacade facade = sessionUtil.loadFromSession();
    
    // A null facade means no definition is held under this transaction id, for example after the
    // session entry was dropped, and this is reported as an invalid session.
    if (facade == null) {
      throw new ActionErrorException("error.invalidSession", "Wf");
    }
    
    // Edit rights are checked before anything is copied into the form or put on the request, so a
    // denied user sees none of the definition's data.
    if (!ProcessAuthorityManager.canEditDefinition(facade, SessionValidator.getAccount(request))) {
      throw new ActionErrorException("process.error.definition.accessDenied.edit", "Wf");
    }
    
    form.setMode("edit");
    request.setAttribute("process", facade);
    
    // The copy must come before validateInput, because validation reads the form. The copy also
    // turns on showBinderInfo when smart DB settings exist, and that flag decides the binder
    // checks and the fileItems lookup below.
    copyProcessDefinitionToForm(facade, form);
    
    // 入力項目のエラーチェック
    ActionMessages validateMessages = validateInput(facade, form);
    // Validation errors are only shown as messages here; the edit page is still displayed so the
    // user can correct the stored values.
    if(validateMessages != null && !validateMessages.isEmpty()) {
      ActionMessages messages = getActionMessages(request);
      messages.add(validateMessages);
      saveMessages(request, messages);
    }
    
    // カテゴリの選択に使うデータを取得
    request.setAttribute("selectedCategory", facade.getCategoryId());
    // loadTree(null) loads the whole category tree for the picker, while selectedCategory is the
    // raw category id; view puts a readable path string under the same name instead.
    request.setAttribute("rootCategory", ProcessCategoryManager.loadTree(null));
    request.setAttribute("enableCategory", ProcessCategoryManager.enableCategory());

    // メールの選択に使うデータを取得
    request.setAttribute("validMessageTypes", ProcessUtil.getProcessValidMessageTypeStrings());
    
    // スマートDBが有効なら追加情報も取得
    if(form.isShowBinderInfo()) {
      // fileItems is only looked up when showBinderInfo was set by the copy above, so definitions
      // without smart DB settings skip this lookup.
      request.setAttribute("fileItems", ProcessUtil.getFileItems(facade));
    }
    
    return mapping.findForward("edit");
  }

  public ActionForward view(ActionMapping mapping, ActionForm _form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    ProcessBasicInfoForm form = (ProcessBasicInfoForm) _form;
    WfProcessDefinitionFacade facade = null;
    
    // An empty mode falls back to view; the only other mode handled differently is history.
    if(StringUtils.isEmpty(form.getMode())) {
      form.setMode("view");
    }
    
    // In history mode the definition is read from the database by processId, and no transactionId
    // is put on the request, because no session copy is involved.
    if(StringUtils.equals(form.getMode(), "history")) {
      // リビジョン参照の場合はDBから読み込み
      facade = ProcessUtil.loadProcessFacade(form.getProcessId());
    } else {
      // セッションからの読み込み
      Session session = SessionValidator.getSession(request);
      SessionUtil sessionUtil = new SessionUtil(session, form.getTransactionId());
      request.setAttribute("transactionId", sessionUtil.getTransactionId());
      facade = sessionUtil.loadFromSession();
    }

    if (facade == null) {
      throw new ActionErrorException("error.invalidSession", "Wf");
    }

    Account user = SessionValidator.getAccount(request);
    // Viewing needs only view rights, which is a weaker check than the edit rights required by
    // edit and update.
    if(!ProcessAuthorityManager.canViewDefinition(facade, user)) {
      throw new ActionErrorException("process.error.definition.accessDenied.edit", "Wf");
    }

    request.setAttribute("process", facade);
    
    copyProcessDefinitionToForm(facade, form);
    
    // 所属カテゴリのパスを取得
    request.setAttribute("selectedCategory", getCategoryPath(facade));
    
    request.setAttribute("enableCategory", ProcessCategoryManager.enableCategory());

    // メールの選択に使うデータを取得
    request.setAttribute("validMessageTypes", ProcessUtil.getProcessValidMessageTypeStrings());
    
    if(form.isShowBinderInfo()) {
      request.setAttribute("fileItems", ProcessUtil.getFileItems(facade));
    }
    return mapping.findForward("view");
  }
  
  /**
   * Builds the breadcrumb text for the definition's category. For example, a category Sales whose
   * parent is Dept, which has no parent, gives titles [Sales, Dept], and the reversed loop yields
   * " >Dept >Sales". When the id is zero or negative, or the category is not in the viewable map,
   * the result is ">" followed by the top-category title, without the leading space.
   */
  private String getCategoryPath(WfProcessDefinitionFacade facade) {
    // カテゴリが見つからない場合はトップを表示する
    String path = "";
    long categoryId = facade.getCategoryId();
    ProcessCategory selected = null;
    if(categoryId > 0) {
      ProcessCategory root = ProcessCategoryManager.loadTree(null);
      // Only categories in the viewable map are found, so a category missing from that map falls
      // back to the top title just like a missing id.
      selected = root.getViewableMap().get(categoryId);
    }
    if(selected != null) {
      List<String> titles = new ArrayList<String>();
      getCategoryPath(selected, titles);
      // The titles are collected leaf-first, so walking the list backwards prints them from the
      // root down to the selected category.
      for(int i = titles.size() - 1; i >= 0; i--) {
        path += " >" + titles.get(i);
      }
    } else {
      HibikiMessageTool messages = new HibikiMessageTool();
      path = ">" + messages.get("process.category.top.title", "Wf");
    }
    return path;
  }
  
  /**
   * Appends the title of this category and then recurses into its parent, which produces a
   * leaf-to-root list that ends at the first category with no parent.
   */
  private void getCategoryPath(ProcessCategory selected, List<String> list) {
    list.add(selected.getTitle());
    if(selected.getParent() != null) {
      getCategoryPath(selected.getParent(), list);
    }
  }
  
  /**
   * 処理定義の新規作成画面のActionです。編集画面が表示されます。
   */
  public ActionForward create(
      ActionMapping mapping,
      ActionForm _form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {

    ProcessBasicInfoForm form = (ProcessBasicInfoForm) _form;
    
    // 定義権限がないとこの画面にはこれない
    Account user = SessionValidator.getAccount(request);
    // Only an account allowed to define processes can open the creation screen; the same check is
    // repeated in doCreate, because that function can be posted directly.
    if (!ProcessAuthorityManager.canDefineProcess(user)) {
      throw new ActionErrorException("process.error.definition.accessDenied.create", "Wf");
    }
    
    // The creating user's id becomes the starting member of every role, and this single
    // AccountList instance is set on all five role lists.
    AccountList defaultAccountList = new AccountList(String.valueOf(user.getId()));
    form.setViewerList(defaultAccountList);
    form.setAdminList(defaultAccountList);
    form.setInstanceAdminList(defaultAccountList);
    form.setStarterList(defaultAccountList);
    form.setExtraList(defaultAccountList);
    form.setMode("edit");
    Set<String> messageTypes = MessageUtil.getDefaultMessageTypeStrings();
    // The default mail types start out checked; their set is turned into the String array the form
    // field holds.
    form.setMessageType(messageTypes.toArray(new String[messageTypes.size()]));

    // カテゴリの選択に使うデータを取得
    request.setAttribute("rootCategory", ProcessCategoryManager.loadTree(null));
    // With nothing saved yet, the selected category comes from whatever processCategory the form
    // already holds.
    request.setAttribute("selectedCategory", form.getProcessCategory());
    request.setAttribute("enableCategory", ProcessCategoryManager.enableCategory());

    // メールの選択に使うデータを取得
    request.setAttribute("validMessageTypes", ProcessUtil.getProcessValidMessageTypeStrings());

    return mapping.findForward("create");
  }

  /**
   * フォームに入力された値をWfProcessDefinitionFacadeインスタンスに反映します。
   */
  private void copyFormToProcessDefinition(ProcessBasicInfoForm form, WfProcessDefinitionFacade process) {
    // Each form list is stored under its role: viewers, admins, instance admins, starters, and
    // extras as extra instance viewers.
    process.setAccountList(ProcessDefinitionRole.VIEWER, form.getViewerList());
    process.setAccountList(ProcessDefinitionRole.ADMIN, form.getAdminList());
    process.setAccountList(ProcessDefinitionRole.INSTANCE_ADMIN, form.getInstanceAdminList());
    process.setAccountList(ProcessDefinitionRole.STARTER, form.getStarterList());
    process.setAccountList(ProcessDefinitionRole.INSTANCE_EXTRA_VIEWER, form.getExtraList());
    process.setMemo(form.getMemo());
    process.setSendMessage(form.isSendMail());
    process.setTitle(form.getTitle());
    process.setPhoneticTitle(form.getPhoneticTitle());

    // カテゴリ
    process.setCategoryId(form.getProcessCategory());

    // メールの使用設定
    Set<MessageType> messageTypes = Sets.newHashSet();
    // Each submitted code is converted by MessageType.fromCode, and the set drops duplicate codes
    // before the result replaces the definition's mail types.
    for (String mesageType : form.getMessageType()) {
      messageTypes.add(MessageType.fromCode(mesageType));
    }
    process.setMessageTypes(messageTypes);

    // メールテンプレートの設定
    process.setMessageSummaryTemplate(form.getMessageSummaryTemplate());

    // 添付ファイルの設定
    process.setAttachmentWideItemIds(form.getAttachmentWideItemId());

    // スマートDB用のBinderInfoの取得・設定
    WfProcessDefinitionSmartDB binderInfo = process.getBinderInfo();
    // A definition without smart DB settings gets a new holder here, so the individual smart DB
    // fields below always have a place to be written.
    if(binderInfo == null) {
      binderInfo = new WfProcessDefinitionSmartDB();
      process.setBinderInfo(binderInfo);
    }

    WfIndividualSmartDB instance = binderInfo.getIndividualSmartDB();
    instance.setBinderId(form.binderInfo.getBinderId());
    instance.setTargetPVarName(form.binderInfo.getTargetPVarName());
    instance.setTitleItemId(form.binderInfo.getTitleItemId());
    instance.setCommentItemId(form.binderInfo.getCommentItemId());
    instance.setStartConfirmationWaitMode(form.binderInfo.getStartConfirmationWaitMode());
    instance.setRestartable(form.binderInfo.isRestartable());
    instance.setProcessTitleUpdate(form.binderInfo.isProcessTitleUpdate());

    instance.setDateLimitItemId(form.binderInfo.getDateLimitItemId());
    instance.setSynchronizeDateLimit(form.binderInfo.isSynchronizeDateLimit());
    instance.setPriorityItemId(form.binderInfo.getPriorityItemId());
    instance.setSynchronizePriority(form.binderInfo.isSynchronizePriority());
    
    // オプションと優先度のマッピング
    HttpServletRequest req = SessionValidator.getRequestContext();
    Enumeration<String> pnames = req.getParameterNames();
    Map<Integer, Integer> mapping = Maps.newHashMap();
    while(pnames.hasMoreElements()) {
      String pname = pnames.nextElement();
      if(pname.startsWith("priorityMapping_")) {
        String optionId = pname.split("_")[1];
        String priorityId= req.getParameter(pname);
        mapping.put(Integer.parseInt(optionId), Integer.parseInt(priorityId));
      }
    }
    instance.setPriorityMapping(mapping);
    // The same map is also put back on the form, so a page shown again after validation errors
    // keeps the submitted mapping.
    form.binderInfo.setPriorityMapping(mapping);

    boolean isUseStartCondition = form.binderInfo.isUseStartCondition();
    instance.setUseStartCondition(isUseStartCondition);
    // When the start condition is used, the form's condition is stored with the selected filter
    // id. Otherwise a new condition with filter operator 1 and a null start message replaces
    // whatever was stored before.
    if(isUseStartCondition) {
      FilterCondition condition = form.binderInfo.getStartCondition();
      condition.setFilterId(form.binderInfo.getSelectedFilter());
      instance.setStartCondition(condition);
      instance.setStartMessage(form.binderInfo.getStartMessage());
    } else {
      FilterCondition condition = new FilterCondition();
      condition.setFilterOperator(1);
      instance.setStartCondition(condition);
      instance.setStartMessage(null);
    }
  }

  /**
   * WfProcessDefinitionFacadeインスタンスの値をフォームにコピーします。<br>
   */
  private static void copyProcessDefinitionToForm(WfProcessDefinitionFacade process, ProcessBasicInfoForm form) {
    // This method is static so that validateBasicInfo can fill a form without an action instance.
    // It is the reverse of copyFormToProcessDefinition for the same fields.
    form.setViewerList(process.getAccountList(ProcessDefinitionRole.VIEWER));
    form.setAdminList(process.getAccountList(ProcessDefinitionRole.ADMIN));
    form.setInstanceAdminList(process.getAccountList(ProcessDefinitionRole.INSTANCE_ADMIN));
    form.setStarterList(process.getAccountList(ProcessDefinitionRole.STARTER));
    form.setExtraList(process.getAccountList(ProcessDefinitionRole.INSTANCE_EXTRA_VIEWER));
    form.setMemo(process.getMemo());
    form.setSendMail(process.isSendMessage());
    form.setTitle(process.getTitle());
    form.setPhoneticTitle(process.getPhoneticTitle());

    // メールの使用設定のロード
    form.setMessageType(FluentIterable.from(process.getMessageTypes()).transform(new Function<MessageType, String>() {

      @Override
      public String apply(MessageType input) {
        return input.toString();
      }

    }).toArray(String.class));

    // メールテンプレートの設定
    form.setMessageSummaryTemplate(process.getMessageSummaryTemplate());

    // 添付ファイルのロード
    form.setAttachmentWideItemId(process.getAttachmentWideItemIds());

    WfProcessDefinitionSmartDB binderInfo = process.getBinderInfo();
    // Smart DB values are copied only when both the holder and its individual settings exist;
    // otherwise resetBinderInfo clears any binder values left on the form.
    if(binderInfo != null && binderInfo.getIndividualSmartDB() != null) {
      // スマートDB設定をロード

      WfIndividualSmartDB instance = binderInfo.getIndividualSmartDB();

      form.binderInfo.setBinderId(instance.getBinderId());
      form.binderInfo.setCommentItemId(instance.getCommentItemId());
      form.binderInfo.setTargetPVarName(instance.getTargetPVarName());
      form.binderInfo.setTitleItemId(instance.getTitleItemId());
      form.binderInfo.setStartConfirmationWaitMode(instance.getStartConfirmationWaitMode());
      form.binderInfo.setRestartable(instance.isRestartable());
      form.binderInfo.setProcessTitleUpdate(instance.isProcessTitleUpdate());

      boolean useStartCondition = instance.isUseStartCondition();
      form.binderInfo.setUseStartCondition(useStartCondition);
      // The condition and message are copied only when the start condition is used, so otherwise
      // the form keeps its own values for them.
      if(useStartCondition) {
        form.binderInfo.setStartCondition(instance.getStartCondition());
        form.binderInfo.setStartMessage(instance.getStartMessage());
      }

      // 優先度
      form.binderInfo.setPriorityItemId(instance.getPriorityItemId());
      form.binderInfo.setPriorityMapping(instance.getPriorityMapping());

      // 同期設定
      form.binderInfo.setSynchronizePriority(instance.isSynchronizePriority());
      form.binderInfo.setSynchronizeDateLimit(instance.isSynchronizeDateLimit());
      form.binderInfo.setDateLimitItemId(instance.getDateLimitItemId());

      // showBinderInfo is only ever set to true here and never set back to false, so an empty
      // binder section leaves the flag as the form already had it.
      if(!form.binderInfo.isEmpty()) {
        // スマートDBに値が設定されているときのみ有効化
        form.setShowBinderInfo(true);
      }
    } else {
      form.resetBinderInfo();
    }
  }

  public ActionForward doCreate(
      ActionMapping mapping,
      ActionForm _form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {

    String forward;

    ProcessBasicInfoForm form = (ProcessBasicInfoForm) _form;
    ActionMessages messages = this.getActionMessages(request);

    // 監査ログに機能情報設定
    AuditUtil.setAuditValueToRequest( request, AuditConfig.AuditField.operation, "procDefInsert", "Wf");

    // 定義権限がないとこの画面にはこれない
    Account user = SessionValidator.getAccount(request);
    if (!ProcessAuthorityManager.canDefineProcess(user)) {
      throw new ActionErrorException("process.error.definition.accessDenied.create", "Wf");
    }

    // The role lists are rebuilt from the raw request parameters before validation, so the admin,
    // instance admin and starter checks see the submitted accounts.
    reformActionForm(form, request);

    // 入力項目のエラーチェック
    ActionMessages validateMessages = validateInput(null, form);
    if(validateMessages != null && !validateMessages.isEmpty()) {
      messages.add(validateMessages);
      saveMessages(request, messages);
      // On errors, the create page is shown again in edit mode with the same category and mail
      // data that create provides.
      form.setMode("edit");

      // カテゴリの選択に使うデータを取得
      request.setAttribute("selectedCategory", form.getProcessCategory());
      request.setAttribute("rootCategory", ProcessCategoryManager.loadTree(null));
      request.setAttribute("enableCategory", ProcessCategoryManager.enableCategory());

      // メールの選択に使うデータを取得
      request.setAttribute("validMessageTypes", ProcessUtil.getProcessValidMessageTypeStrings());

      forward = "create";
    } else {
      // 新しいリビジョンとして保存
      WfProcessDefinitionManager man = new WfProcessDefinitionManager();
      // A definition object and its facade are obtained from the manager and then filled from the
      // form before they are saved.
      WfProcessDefinition def = man.createLatestRevisionCopy(-1);
      WfProcessDefinitionFacade process = man.loadFacade(def);

      copyFormToProcessDefinition(form, process);

      // The definition number and revision are read after saving, when both are known, and are
      // then used for the form and the audit fields.
      man.saveAsDraftedRevision(process, user);

      // 画面フォワード
      form.setNumber(process.getNumber());
      form.setMode("view");

      // 監査ログに定義ID設定
      AuditUtil.setAuditValueToRequest( request, AuditConfig.AuditField.objective, String.valueOf(process.getNumber()), "Wf");
      // 監査ログにリビジョン設定
      AuditUtil.setAuditValueToRequest( request, AuditConfig.AuditField.revision, String.valueOf(process.getRevision()), "Wf");
      // 監査ログに処理結果設定
      AuditUtil.setAuditValueToRequest( request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "Wf");

      messages.add("receiptForCreate", new ActionMessage("process.create.message.successful"));

      // The created page shows the category as a breadcrumb path, just as view does, rather than
      // as an id for the picker.
      request.setAttribute("selectedCategory", getCategoryPath(process));

      request.setAttribute("enableCategory", ProcessCategoryManager.enableCategory());

      // メールの選択に使うデータを取得
      request.setAttribute("validMessageTypes", ProcessUtil.getProcessValidMessageTypeStrings());

      forward = "created";
    }
    return mapping.findForward(forward);
  }

  /**
   * 編集中の状態にする
   */
  public ActionForward update(
      ActionMapping mapping,
      ActionForm _form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {

    // セッション（定義を保持している）から値を取得する
    ProcessBasicInfoForm form = (ProcessBasicInfoForm) _form;
    Session session = SessionValidator.getSession(request);
    SessionUtil sessionUtil = new SessionUtil(session, form.getTransactionId());
    request.setAttribute("transactionId", sessionUtil.getTransactionId());
    WfProcessDefinitionFacade process = sessionUtil.loadFromSession();

    if (process == null) {
      throw new ActionErrorException("error.invalidSession", "Wf");
    }

    if (!ProcessAuthorityManager.canEditDefinition(process, SessionValidator.getAccount(request))) {
      throw new ActionErrorException("process.error.definition.accessDenied.edit", "Wf");
    }

    String forward;
    ActionMessages messages = this.getActionMessages(request);
    // The form is written into the session copy before validation runs, so invalid input is still
    // kept in the session. Any later screen working under this transaction id sees the edited
    // values.
    reformActionForm(form, request);
    // formから実際の処理定義情報にデータを保持する
    copyFormToProcessDefinition(form, process);
    sessionUtil.setToSession(process);

    // 入力項目のエラーチェック
    ActionMessages validateMessages = validateInput(process, form);
    if(validateMessages != null && !validateMessages.isEmpty()) {
      messages.add(validateMessages);
      saveMessages(request, messages);
    } else {
      Account user = SessionValidator.getAccount(request);
      // On success the view right is checked again after the roles may have changed, and
      // refreshProcess asks the page to reload the definition.
      if(!ProcessAuthorityManager.canViewDefinition(process, user)) {
        throw new ActionErrorException("process.error.definition.accessDenied.edit", "Wf");
      }

      request.setAttribute("refreshProcess", true);
    }
    // update always returns to the edit page, whether validation passed or failed.
    form.setMode("edit");
    request.setAttribute("process", process);

    // カテゴリの選択に使うデータを取得
    request.setAttribute("selectedCategory", process.getCategoryId());
    request.setAttribute("rootCategory", ProcessCategoryManager.loadTree(null));
    request.setAttribute("enableCategory", ProcessCategoryManager.enableCategory());

    // メールの選択に使うデータを取得
    request.setAttribute("validMessageTypes", ProcessUtil.getProcessValidMessageTypeStrings());

    // スマートDBが有効なら追加情報も取得
    if(form.isShowBinderInfo()) {
      request.setAttribute("fileItems", ProcessUtil.getFileItems(process));
    }
    forward = "edit";

    return mapping.findForward(forward);
  }

  /**
   * StringUtils.join returns null for a missing parameter, so a role whose field was not posted
   * keeps the list already on the form. Posting viewers=3 and viewers=7 gives "3,7", and an empty
   * array gives an empty string and so an empty list.
   */
  private void reformActionForm(ProcessBasicInfoForm form, HttpServletRequest request) {
    String str;
    char separator = ',';
    str = StringUtils.join(request.getParameterValues("viewers"), separator);
    if(str != null) {
      form.setViewerList(new AccountList(str));
    }
    str = StringUtils.join(request.getParameterValues("admins"), separator);
    if(str != null) {
      form.setAdminList(new AccountList(str));
    }
    str = StringUtils.join(request.getParameterValues("instanceAdmins"), separator);
    if(str != null) {
      form.setInstanceAdminList(new AccountList(str));
    }
    str = StringUtils.join(request.getParameterValues("starters"), separator);
    if(str != null) {
      form.setStarterList(new AccountList(str));
    }
    str = StringUtils.join(request.getParameterValues("extras"), separator);
    if(str != null) {
      form.setExtraList(new AccountList(str));
    }
  }

  /**
   * 基本情報がすべて入力されていればエラーなし
   */
  public static ActionMessages validateBasicInfo(WfProcessDefinitionFacade fac) {
    // Copying into a fresh form lets a stored definition be checked with the same rules as user
    // input; the binder checks run only if the copy turned showBinderInfo on.
    ProcessBasicInfoForm form = new ProcessBasicInfoForm();
    copyProcessDefinitionToForm(fac, form);
    return validateInput(fac, form);
  }

  /**
   * 入力内容のエラーをチェックします。
   * @return ActionMessages エラーが無ければ空
   */
  private static ActionMessages validateInput(WfProcessDefinitionFacade fac, ProcessBasicInfoForm form) {
    // Every rule adds its own message under the field's key rather than stopping at the first
    // failure, so one call reports all problems together.
    ActionMessages messages = new ActionMessages();

    // タイトルは必須
    String title = form.getTitle();
    // The title must have 1 to 80 characters, counted with String.length, so a character outside
    // the Basic Multilingual Plane counts as two.
    if(title == null || title.length() == 0) {
      messages.add("title", new ActionMessage("process.validate.message.noTitle"));
    } else {
      // 長さのチェック
      if(title.length() > 80) {
        messages.add("title", new ActionMessage("jp.co.fenritia.hibiki.workflow.util.Validator.StringProperty.checkLength", 80, title.length()));
      }
    }

    // よみは必須
    String phoneticTitle = form.getPhoneticTitle();
    // The phonetic title has the same rule as the title, from 1 to 80 characters.
    if(phoneticTitle == null || phoneticTitle.length() == 0) {
      messages.add("phoneticTitle", new ActionMessage("process.validate.message.noPhoneticTitle"));
    } else {
      // 長さのチェック
      if(phoneticTitle.length() > 80) {
        messages.add("phoneticTitle", new ActionMessage("jp.co.fenritia.hibiki.workflow.util.Validator.StringProperty.checkLength", 80, phoneticTitle.length()));
      }
    }

    // 説明文の長さのチェック
    String memo = form.getMemo();
    // The memo limit counts UTF-8 bytes, not characters, so 700 Japanese characters of 3 bytes
    // each give 2100 bytes and are rejected.
    if(StringUtil.getUtf8Length(memo) > 2000) {
      messages.add("memo", new ActionMessage("Error.message.stringTooLong"));
    }

    // 管理者は１人以上必須
    AccountList list = form.getAdminList();
    // Admins, instance admins and starters each need at least one account, while viewers and
    // extras may be empty.
    if(list == null || list.isEmpty()) {
      messages.add("adminList", new ActionMessage("process.validate.message.emptyAdminList"));
    }

    // インスタンス管理者は１人以上必須
    list = form.getInstanceAdminList();
    if(list == null || list.isEmpty()) {
      messages.add("instanceAdminList", new ActionMessage("process.validate.message.emptyInstanceAdminList"));
    }

    // 起票者は１人以上必須
    list = form.getStarterList();
    if(list == null || list.isEmpty()) {
      messages.add("starterList", new ActionMessage("process.validate.message.emptyStarterList"));
    }

    // The smart DB fields are only checked when that section is shown; a null facade marks
    // creation, and a non-null facade marks editing.
    if(form.isShowBinderInfo()) {
      if(fac == null) {
        // 新規作成
        if(StringUtils.isEmpty(form.getBinderInfo().getTargetPVarName())) {
          messages.add("targetPVarName", new ActionMessage("process.validate.message.noTargetPVarname"));
        }

        Integer titleId = form.getBinderInfo().getTitleItemId();
        // A null title item id and an id of 0 are both treated as no title item chosen.
        if(titleId == null || titleId.intValue() == 0) {
          messages.add("binderTitle", new ActionMessage("process.validate.message.noTitleItem"));
        }
      } else {
        // 編集
        WfProcessDefinitionSmartDB binderInfo = fac.getBinderInfo();
        // The binder settings' own validate runs only when a binder id is set, and any errors it
        // finds are appended to the same messages.
        if(binderInfo != null && binderInfo.getBinderId() != null) {    
          Validator validator = new Validator();
          binderInfo.validate(new WorkflowDefinitionContext(fac, null), validator);
          if(validator.hasError()) {
            validator.appendMessagesTo(messages);
          }
        }
      }
    }
    // At least one mail type is required for every function except doCreate.
    if(!"doCreate".equals(form.getFunc())) {
      String[] messageType = form.getMessageType();
      if(messageType == null || messageType.length == 0) {
        messages.add("messageType", new ActionMessage("process.validate.message.emptyMessageType"));
      }
    }
    // The result is never null; callers treat an empty result as valid input.
    return messages;
  }
}
