/*
 * Holds the input of a process's basic settings form: category and process ids, title, memo, mail
 * flag, the five account lists for rights, message summary template settings, and a nested bean
 * that describes a linked binder. Most members store and return a field unchanged. getMessageType
 * and getHideMessageSummaryTemplate derive a value when nothing was set. The binder settings live
 * in a BinderInfoBean that the form creates up front and can replace through setBinderInfo or
 * resetBinderInfo. isEmpty on that bean tells callers whether any binder is linked at all.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import java.util.Map;

import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.brd.binder.FilterCondition;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.form.HibikiActionForm;

import org.apache.commons.lang.StringUtils;

public class ProcessBasicInfoForm extends HibikiActionForm {
	
	private static final long serialVersionUID = 1L;
	
	private long processCategory; // プロセスカテゴリID
	private int number;           // リクエスト番号
	/**
	 * Starts false, so the binder section is off until setShowBinderInfo(true) is called.
	 */
	private boolean showBinderInfo = false;// バインダー情報を表示するか
	private String[] messageType;// メッセージの種類
	private String messageSummaryTemplate;// メッセージ概要生成テンプレート
	/**
	 * Kept as a string, not a boolean; when it is null or empty, getHideMessageSummaryTemplate
	 * derives "true" or "false" from messageSummaryTemplate instead.
	 */
	private String hideMessageSummaryTemplate;// メッセージ概要生成テンプレート ユーザ補助編集は不可
	private String[] attachmentWideItemIds;// 添付ファイル対象項目
	private String title;         // プロセス用途
	private String transactionId; // トランザクション ID
	private AccountList viewerList;       // プロセス閲覧権
	private AccountList adminList;// プロセス管理者(プロセス閲覧、閲覧権+プロセス定義更新など)
	private AccountList instanceAdminList;// プロセスインスタンス管理者(プロセス実行操作、更新の権利)
	private AccountList starterList;// プロセス実行権
	private AccountList extraList;  // 拡張閲覧権
	private String memo;           // 説明
	private boolean sendMail;     // メールを送るかどうか
	private String phoneticTitle; // プロセス名称 フリガナ 検索用
	private String mode;          // 「edit」のとき、既存プロセスの編集を示す
	private long processId;       // 「edit」のとき、プロセスIDを保持する
	
	
	/**
	 * @return messageType
	 */
	public String[] getMessageType() {
		// Gives a new empty array in place of null so callers can loop over the result without a
		// null check; a non-null array is returned by reference, so changes to it reach this
		// form's field.
		return messageType == null ? new String[0] : messageType;
	}
	
	/**
	 * @param messageType セットする messageType
	 */
	public void setMessageType(String[] messageType) {
		this.messageType = messageType;
	}
	
	/**
	 * バインダー情報を表示するか
	 * @return showBinderInfo を戻します。
	 */
	public boolean isShowBinderInfo() {
		return showBinderInfo;
	}
	
	/**
	 * @param showBinderInfo showBinderInfo を設定。
	 */
	public void setShowBinderInfo(boolean showBinderInfo) {
		this.showBinderInfo = showBinderInfo;
	}
	
	public int getNumber() {
		return number;
	}
	
	public void setNumber(int number) {
		this.number = number;
	}
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTransactionId() {
		return transactionId;
	}
	
	public void setTransactionId(String t) {
		this.transactionId = t;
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
	public void setAdminList(AccountList modifierList) {
		this.adminList = modifierList;
	}
	
	public AccountList getInstanceAdminList() {
		return instanceAdminList;
	}
	
	public void setInstanceAdminList(AccountList executerList) {
		this.instanceAdminList = executerList;
	}
	
	/**
	 * @return starterList
	 */
	public AccountList getStarterList() {
		return starterList;
	}
	
	/**
	 * @param starterList セットする starterList
	 */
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
	
	public String getMode() {
		return mode;
	}
	
	public void setMode(String mode) {
		this.mode = mode;
	}
	
	public long getProcessId() {
		return processId;
	}
	
	public void setProcessId(long processId) {
		this.processId = processId;
	}
	
	/**
	 * Public as well as reachable through its getter and setter; it starts as a new bean, so
	 * getBinderInfo returns null only after setBinderInfo(null).
	 */
	public BinderInfoBean binderInfo = new BinderInfoBean();
	
	public BinderInfoBean getBinderInfo() {
		return binderInfo;
	}
	
	public void resetBinderInfo() {
		// Replaces the bean instead of clearing its fields, so every field goes back to its
		// default and the new start condition gets the constructor's operator setting again.
		binderInfo = new BinderInfoBean();
	}
	
	public void setBinderInfo(BinderInfoBean linkBinder) {
		this.binderInfo = linkBinder;
	}
	
	/**
	 * プロセスカテゴリIDを設定します。
	 * @param processCategory プロセスカテゴリID.
	 */
	public void setProcessCategory(long processCategory) {
		this.processCategory = processCategory;
	}
	
	/**
	 * プロセスカテゴリIDを取得します。
	 * @return processCategory プロセスカテゴリID.
	 */
	public long getProcessCategory() {
		return processCategory;
	}
	
	/**
	 * メッセージ概要生成テンプレート
	 * @return messageSummaryTemplate
	 */
	public String getMessageSummaryTemplate() {
		return messageSummaryTemplate;
	}
	
	/**
	 * メッセージ概要生成テンプレート
	 * @param messageSummaryTemplate
	 */
	public void setMessageSummaryTemplate(String messageSummaryTemplate) {
		this.messageSummaryTemplate = messageSummaryTemplate;
	}
	
	/**
	 * メッセージ概要生成テンプレート編集不可
	 * hideMessageSummaryTemplateが「未指定」のときは、messageSummaryTemplateが「空」の場合true、そうでなければfalse
	 * @return hideMessageSummaryTemplate
	 */
	public String getHideMessageSummaryTemplate() {
		// Example: with this field null or empty and messageSummaryTemplate null, the result is
		// "true"; with the template "abc" it is "false"; once this field holds any non-empty text,
		// such as "false", that text is returned whatever the template holds.
		if (StringUtils.isEmpty(hideMessageSummaryTemplate)) {
			return String.valueOf(StringUtils.isEmpty(messageSummaryTemplate));
		}
		return hideMessageSummaryTemplate;
	}
	
	/**
	 * メッセージ概要生成テンプレート編集不可
	 * @param hideMessageSummaryTemplate
	 */
	public void setHideMessageSummaryTemplate(String hideMessageSummaryTemplate) {
		this.hideMessageSummaryTemplate = hideMessageSummaryTemplate;
	}
	
	/**
	 * 添付ファイル格納フォーム
	 * @return attachmentWideItemIds
	 */
	public String[] getAttachmentWideItemId() {
		// Unlike getMessageType, this returns null when nothing was set.
		return attachmentWideItemIds;
	}
	
	/**
	 * 添付ファイル格納フォーム
	 * @param attachmentWideItemIds
	 */
	public void setAttachmentWideItemId(String[] attachmentWideItemIds) {
		this.attachmentWideItemIds = attachmentWideItemIds;
	}
	
	/**
	 * プロセス関連ツールを取得します。
	 * @return ProcessTool
	 */
	public ProcessTool getProcessTool() {
		// Builds a new ProcessTool on each call; the form keeps no instance of it.
		return new ProcessTool();
	}
	
	/**
	 * プロセスに連携されるバインダー情報を保持する。
	 */
	public static class BinderInfoBean {
		
		// 連携される対象のバインダー変数名
		private String targetPVarName;
		// 連携される対象のバインダーID
		private Long binderId = null;
		// コメント項目のアイテムID
		private Integer commentItemId = null;
		// タイトル項目アイテムID
		private Integer titleItemId = null;
		// 優先度フィールドのアイテムID
		private Integer priorityItemId = null;
		// プロセスと優先度の同期を取る
		private boolean synchronizePriority;
		// バインダーとプロセスとの優先度の対応
		private Map<Integer, Integer> priorityMapping;
		// 期限フィルドのアイテムID
		private Integer dateLimitItemId = null;
		// プロセスと期限の同期を取る
		private boolean synchronizeDateLimit;
		// 開始確認のモード
		private String startConfirmationWaitMode = null;
		private boolean restartable;
		private boolean processTitleUpdate;
		/**
		 * Null until setSelectedFilter is called, and getSelectedFilter returns that null as is.
		 */
		private int[] selectedFilter = null;
		
		/** プロセス開始を行うバインダデータ条件を使用する */
		private boolean useStartCondition = false;
		
		/**
		 * プロセス開始を行うバインダデータ条件
		 * いわゆる（汎用）フィルタ条件と同等のものとする
		 */
		private FilterCondition startCondition = new FilterCondition();
		
		/**
		 * プロセス開始通知メッセージ
		 */
		private String startMessage;
		
		/**
		 * Each new bean sets operator 1 on its own start condition; resetBinderInfo depends on
		 * this step to give a fresh bean the same starting condition.
		 */
		public BinderInfoBean() {
			startCondition.setFilterOperator(1);
		}
		
		/**
		 * @return プロセス開始を行うバインダデータ条件を使用する
		 */
		public boolean isUseStartCondition() {
			return useStartCondition;
		}
		
		/**
		 * @param useStartCondition セットする useStartCondition
		 */
		public void setUseStartCondition(boolean useStartCondition) {
			this.useStartCondition = useStartCondition;
		}
		
		public int[] getSelectedFilter() {
			return selectedFilter;
		}
		
		public void setSelectedFilter(int[] selectedFilter) {
			this.selectedFilter = selectedFilter;
		}
		
		public boolean isRestartable() {
			return restartable;
		}
		
		public void setRestartable(boolean restartable) {
			this.restartable = restartable;
		}
		
		public String getTargetPVarName() {
			return targetPVarName;
		}
		
		public void setTargetPVarName(String name) {
			this.targetPVarName = name;
		}
		
		public Integer getCommentItemId() {
			return commentItemId;
		}
		
		public void setCommentItemId(Integer commentItemId) {
			this.commentItemId = commentItemId;
		}
		
		public Integer getTitleItemId() {
			return titleItemId;
		}
		
		public void setTitleItemId(Integer titleItemId) {
			this.titleItemId = titleItemId;
		}
		
		public Long getBinderId() {
			return binderId;
		}
		
		public void setBinderId(Long binderId) {
			this.binderId = binderId;
		}
		
		/**
		 * @return Returns the isEmpty.
		 */
		public boolean isEmpty() {
			// バインダーが未設定
			if ((binderId == null || binderId == 0) && StringUtils.isEmpty(targetPVarName)) {
				// True only when neither binder id nor variable name is given: binderId null or 0
				// with targetPVarName null or empty gives true, while binderId 5, or a non-empty
				// name with binderId null, gives false.
				return true;
			}
			return false;
		}
		
		/**
		 * @return startConfirmationWaitMode
		 */
		public String getStartConfirmationWaitMode() {
			return startConfirmationWaitMode;
		}
		
		/**
		 * @param startConfirmationWaitMode セットする startConfirmationWaitMode
		 */
		public void setStartConfirmationWaitMode(String startConfirmationWaitMode) {
			this.startConfirmationWaitMode = startConfirmationWaitMode;
		}
		
		/**
		 * @return Returns the subject update.
		 */
		public boolean isProcessTitleUpdate() {
			return processTitleUpdate;
		}
		
		/**
		 * @param subjectUpdate The subject update to set.
		 */
		public void setProcessTitleUpdate(boolean subjectUpdate) {
			this.processTitleUpdate = subjectUpdate;
		}
		
		/**
		 * プロセス開始を行うバインダデータ条件を取得する
		 * @return startCondition
		 */
		public FilterCondition getStartCondition() {
			return startCondition;
		}
		
		/**
		 * プロセス開始を行うバインダデータ条件を設定する
		 * @param startCondition セットする startCondition
		 */
		public void setStartCondition(FilterCondition startCondition) {
			// The given condition is stored as it is; the constructor's operator setting is not
			// applied to it.
			this.startCondition = startCondition;
		}
		
		/**
		 * プロセス開始を行うバインダデータに連携されるメッセージを取得する
		 * @return startMessage
		 */
		public String getStartMessage() {
			return startMessage;
		}
		
		/**
		 * プロセス開始を行うバインダデータに連携されるメッセージを設定する
		 * @param startMessage セットする startMessage
		 */
		public void setStartMessage(String startMessage) {
			this.startMessage = startMessage;
		}
		
		/**
		 * @return 期限フィルドのアイテムID
		 */
		public Integer getDateLimitItemId() {
			return dateLimitItemId;
		}
		
		/**
		 * 期限フィルドのアイテムIDをセットします。
		 * @param dateLimitItemId
		 */
		public void setDateLimitItemId(Integer dateLimitItemId) {
			this.dateLimitItemId = dateLimitItemId;
		}
		
		/**
		 * @return プロセスと期限の同期を取る
		 */
		public boolean isSynchronizeDateLimit() {
			return synchronizeDateLimit;
		}
		
		/**
		 * プロセスと期限の同期を取る
		 * @param synchronizeDateLimit
		 */
		public void setSynchronizeDateLimit(boolean synchronizeDateLimit) {
			this.synchronizeDateLimit = synchronizeDateLimit;
		}
		
		/**
		 * @return プロセスと優先度の同期を取る
		 */
		public boolean isSynchronizePriority() {
			return synchronizePriority;
		}
		
		/**
		 * プロセスと優先度の同期を取る
		 * @param synchronizePriority
		 */
		public void setSynchronizePriority(boolean synchronizePriority) {
			this.synchronizePriority = synchronizePriority;
		}
		
		/**
		 * @return 優先度フィールドのアイテムID
		 */
		public Integer getPriorityItemId() {
			return priorityItemId;
		}
		
		/**
		 * 優先度フィールドのアイテムIDをセットします。
		 * @param priorityItemId
		 */
		public void setPriorityItemId(Integer priorityItemId) {
			this.priorityItemId = priorityItemId;
		}
		
		/**
		 * @return バインダーとプロセスとの優先度の対応を返します。
		 */
		public Map<Integer, Integer> getPriorityMapping() {
			// Returns the stored map by reference, or null if setPriorityMapping was never called.
			return priorityMapping;
		}
		
		/**
		 * バインダーとプロセスの優先度を対応させる
		 * @param priorityMapping
		 */
		public void setPriorityMapping(Map<Integer, Integer> priorityMapping) {
			this.priorityMapping = priorityMapping;
		}
	}
}
