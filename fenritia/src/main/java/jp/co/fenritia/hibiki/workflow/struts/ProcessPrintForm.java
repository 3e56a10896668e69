/*
 * Struts form bean for the process-definition print page. Request parameters (number,
 * revisionStatus, mode, processId, transactionId) tell ProcessPrintAction which definition to
 * load. The action then writes the definition's role lists, basic fields, message types and binder
 * settings back here for the view to read. Most members are plain accessors. The binder bean is
 * also reachable as a public field, and ProcessPrintAction writes that field directly.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.util.ExecutingTypeUtil;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.form.HibikiActionForm;

import org.apache.struts.action.ActionMessages;

/**
 * プロセス定義：印刷ページ
 */
public class ProcessPrintForm extends HibikiActionForm {
  private static final long serialVersionUID = 1803132131735690686L;

  /** エラーメッセージ表示用 */
  private ActionMessages messages;

  /** プロセス定義の定義番号 */
  private int number;

  /** 保存時に使用するトランザクションID */
  private String transactionId;

  /** 編集モード */
  private String mode;

  /** プロセス定義のリビジョンステータス */
  private String revisionStatus;

  /** プロセスID(履歴表示用) */
  private long processId;

  /** 標準入力画面での表示可否 */
  private boolean showBinderInfo = false;

  /**
   * Starts false. ProcessPrintAction sets it true only when non-empty start-binder information was
   * copied, and print reads it to decide whether file items go on the request.
   */
  public boolean isShowBinderInfo() {
    return showBinderInfo;
  }

  public void setShowBinderInfo(boolean showBinderInfo) {
    this.showBinderInfo = showBinderInfo;
  }

  /** binder連携情報 */
  public ProcessBasicInfoForm.BinderInfoBean binderInfo = new ProcessBasicInfoForm.BinderInfoBean();

  /** プロセス定義：プロセス名 */
  private String title;
  /** プロセス定義：閲覧者 */
  private AccountList viewerList;
  /** プロセス定義：編集者 */
  private AccountList adminList;
  /** プロセス定義：インスタンス編集者 */
  private AccountList instanceAdminList;
  /** プロセス定義：スターター */
  private AccountList starterList;
  /** プロセス定義：インスタンス追加閲覧者 */
  private AccountList extraList;
  /** プロセス定義：メモ */
  private String memo;
  /** プロセス定義：通知 */
  private boolean sendMail;
  /** プロセス定義：フリガナ */
  private String phoneticTitle;

  /** アクティビティID。アクティビティの編集時に使う */
  private long activityId;
  /** 種類 */
  private String type;
  /** 連番。ロール、アカウント、閲覧者の一覧の編集時に行選択位置に使う */
  private int index;

  /** 個別情報。アクティビティの編集時に使う */
  private WfIndividualActivity individualData;

  /** アクティビティの分岐条件拒否オプション */
  private String option;
  /** アクティビティの分岐条件拒否オプションのパラメータ */
  private String optionParam;

  /** ヘッダの基本情報用 */
  private boolean hideBasic;
  /** ヘッダの個別情報用 */
  private boolean hideIndividual;
  /** ヘッダのイベント用 */
  private boolean hideEvent;
  /** 通知するメッセージタイプ */
  private String[] messageType;
  /** 添付ファイル（広域スマートデータベースの項目） */
  private String[] attachmentWideItemIds;
  /** 登録メッセージの要約 */
  private String messageSummaryTemplate;

  /**
   * Returns the same object as the public binderInfo field, so changes made through either are
   * shared.
   */
  public ProcessBasicInfoForm.BinderInfoBean getBinderInfo() {
    return binderInfo;
  }

  /**
   * Replaces the bean with a new instance rather than clearing fields, so earlier references to
   * the old bean are left as they were.
   */
  public void resetBinderInfo(){
    this.binderInfo = new ProcessBasicInfoForm.BinderInfoBean();
  }

  public void setBinderInfo(ProcessBasicInfoForm.BinderInfoBean binderInfo) {
    this.binderInfo = binderInfo;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public AccountList getViewerList() {
    return viewerList;
  }

  public void setViewerList(AccountList viewerList) {
    this.viewerList = viewerList;
  }

  public AccountList getAdminList() {
    return adminList;
  }

  public void setAdminList(AccountList adminList) {
    this.adminList = adminList;
  }

  public AccountList getInstanceAdminList() {
    return instanceAdminList;
  }

  public void setInstanceAdminList(AccountList instanceAdminList) {
    this.instanceAdminList = instanceAdminList;
  }

  public AccountList getStarterList() {
    return starterList;
  }

  public void setStarterList(AccountList starterList) {
    this.starterList = starterList;
  }

  public AccountList getExtraList() {
    return extraList;
  }

  public void setExtraList(AccountList extraList) {
    this.extraList = extraList;
  }

  public String getMemo() {
    return memo;
  }

  public void setMemo(String memo) {
    this.memo = memo;
  }

  public boolean isSendMail() {
    return sendMail;
  }

  public void setSendMail(boolean sendMail) {
    this.sendMail = sendMail;
  }

  public String getPhoneticTitle() {
    return phoneticTitle;
  }

  public void setPhoneticTitle(String phoneticTitle) {
    this.phoneticTitle = phoneticTitle;
  }

  public long getActivityId() {
    return activityId;
  }

  public void setActivityId(long activityId) {
    this.activityId = activityId;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getOption() {
    return option;
  }

  public void setOption(String option) {
    this.option = option;
  }

  public WfIndividualActivity getIndividualData() {
    return individualData;
  }

  public void setIndividualData(WfIndividualActivity idata) {
    this.individualData = idata;
  }

  public ExecutingTypeUtil getExecutingTypeUtil() {
    return ExecutingTypeUtil.getInstance();
  }

  public String getOptionParam() {
    return optionParam;
  }

  public void setOptionParam(String optionParam) {
    this.optionParam = optionParam;
  }

  public boolean isHideBasic() {
    return hideBasic;
  }

  public void setHideBasic(boolean hideBasic) {
    this.hideBasic = hideBasic;
  }

  public boolean isHideEvent() {
    return hideEvent;
  }

  public void setHideEvent(boolean hideEvent) {
    this.hideEvent = hideEvent;
  }

  public boolean isHideIndividual() {
    return hideIndividual;
  }

  public void setHideIndividual(boolean hideIndividual) {
    this.hideIndividual = hideIndividual;
  }

  /**
   * Set by ProcessPrintAction to the request's action messages, which then include at least the
   * dummy entry it adds.
   */
  public ActionMessages getMessages() {
    return messages;
  }

  public void setMessages(ActionMessages messages) {
    this.messages = messages;
  }

  /**
   * Definition number. It is used only when the mode is not "history", and only reaches the
   * database when nothing is cached for the transaction id.
   */
  public int getNumber() {
    return number;
  }

  public void setNumber(int number) {
    this.number = number;
  }

  /**
   * May arrive blank. SessionUtil then generates a random id, and the action publishes that id on
   * the request.
   */
  public String getTransactionId() {
    return transactionId;
  }

  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }

  /**
   * Read first to choose the load path ("history" or not), then overwritten with "view" by
   * ProcessPrintAction.
   */
  public String getMode() {
    return mode;
  }

  public void setMode(String mode) {
    this.mode = mode;
  }

  /**
   * Kept as a string and converted by SessionUtil.convertToRevisionStatus, which must match an
   * enum constant name exactly; any other value becomes null.
   */
  public String getRevisionStatus() {
    return revisionStatus;
  }

  public void setRevisionStatus(String revisionStatus) {
    this.revisionStatus = revisionStatus;
  }

  /**
   * Used only in "history" mode, where it alone selects the definition.
   */
  public long getProcessId() {
    return processId;
  }

  public void setProcessId(long processId) {
    this.processId = processId;
  }
  
  /**
   * A null array is never handed out; callers get a new empty array instead, so they can iterate
   * without a null check.
   */
  public String[] getMessageType() {
    return (messageType == null) ? new String[0] : messageType;
  }

  public void setMessageType(String[] messageType) {
    this.messageType = messageType;
  }

  /**
   * Unlike getMessageType, this returns the stored array as is, which can be null.
   */
  public String[] getAttachmentWideItemId() {
    return attachmentWideItemIds;
  }

  public void setAttachmentWideItemId(String[] attachmentWideItemIds) {
    this.attachmentWideItemIds = attachmentWideItemIds;
  }

  public String getMessageSummaryTemplate() {
    return messageSummaryTemplate;
  }

  public void setMessageSummaryTemplate(String messageSummaryTemplate) {
    this.messageSummaryTemplate = messageSummaryTemplate;
  }

  /**
   * Each call creates a new ProcessTool with the no-argument constructor, unlike the session-bound
   * ProcessTool that ProcessPrintAction puts on the request.
   */
  public ProcessTool getProcessTool(){
	  return new ProcessTool();
  }
}
