/*
 * Carries one row of the list of processes a user has started: the process instance, its current
 * activity, the accounts waiting on that activity, and the document binder and record ids both at
 * start and while the activity runs. It holds no logic. Each setter stores its argument as given
 * and each getter returns the stored value, so the code that fills a row decides every format and
 * default. Primitive fields read 0 or false until set, and boxed fields read null.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * 申請したプロセスの一覧の1行：プロセスと、その現在のアクティビティ。
 */
public class WfStartedProcessAndActivity {

	/** プロセスインスタンスID */
	private long processInstanceId;

	/** プロセス定義ID */
	private long processDefId;

	/** プロセス番号 */
	private long processNumber;

	/** プロセスのステータス（StartedProcessStatus の名前） */
	private String status;

	/** プロセスインスタンス名 */
	private String processInstanceName;

	/** プロセス定義名 */
	private String processDefinitionName;

	/** 申請者のアカウントID */
	private long starterId;

	/** 開始日時 */
	private String processInstanceStartDate;

	/** 終了日時 */
	private String processInstanceEndDate;

	/** 現在のアクティビティインスタンスID（無ければ null） */
	private Long activityInstanceId;

	/** アクティビティの種類（個別アクティビティのクラス名） */
	private String activityType;

	/** アクティビティ名 */
	private String activityInstanceName;

	/** アクティビティ開始日時 */
	private String activityInstanceStartDate;

	/** 親プロセスのID（無ければ 0） */
	private long iparentProcessId;

	/** 担当行ごとの待ち本務者 */
	private List<Account[]> principals;

	/** 担当行ごとの待ち代行者 */
	private List<Account[]> proxies;

	/** ログインユーザがアクティビティを操作できるか */
	private boolean operationAuthority;

	/** 申請時の文書のバインダーID */
	private Long binderIdWhenPrcStart;

	/** 申請時の文書のレコードID */
	private Long recordIdWhenPrcStart;

	/** 実行中アクティビティの文書のバインダーID */
	private Long binderIdWhenActvExec;

	/** 実行中アクティビティの文書のレコードID */
	private Long recordIdWhenActvExec;

	/**
	 * Primitive, so an unset row reads 0 rather than null.
	 */
	public long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public long getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(long processDefId) {
		this.processDefId = processDefId;
	}

	public long getProcessNumber() {
		return processNumber;
	}

	public void setProcessNumber(long processNumber) {
		this.processNumber = processNumber;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Any string is stored; nothing here checks it against the status names.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public String getProcessInstanceName() {
		return processInstanceName;
	}

	public void setProcessInstanceName(String processInstanceName) {
		this.processInstanceName = processInstanceName;
	}

	public String getProcessDefinitionName() {
		return processDefinitionName;
	}

	public void setProcessDefinitionName(String processDefinitionName) {
		this.processDefinitionName = processDefinitionName;
	}

	/**
	 * Only the id is kept, not an Account object.
	 */
	public long getStarterId() {
		return starterId;
	}

	public void setStarterId(long starterId) {
		this.starterId = starterId;
	}

	public String getProcessInstanceStartDate() {
		return processInstanceStartDate;
	}

	/**
	 * The date is kept as text, so this bean neither parses nor checks its format; the same holds
	 * for the end date and the activity start date.
	 */
	public void setProcessInstanceStartDate(String processInstanceStartDate) {
		this.processInstanceStartDate = processInstanceStartDate;
	}

	public String getProcessInstanceEndDate() {
		return processInstanceEndDate;
	}

	public void setProcessInstanceEndDate(String processInstanceEndDate) {
		this.processInstanceEndDate = processInstanceEndDate;
	}

	/**
	 * Boxed so that a row with no current activity can return null; unboxing that into a long
	 * throws NullPointerException.
	 */
	public Long getActivityInstanceId() {
		return activityInstanceId;
	}

	public void setActivityInstanceId(Long activityInstanceId) {
		this.activityInstanceId = activityInstanceId;
	}

	public String getActivityType() {
		return activityType;
	}

	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	public String getActivityInstanceName() {
		return activityInstanceName;
	}

	public void setActivityInstanceName(String activityInstanceName) {
		this.activityInstanceName = activityInstanceName;
	}

	public String getActivityInstanceStartDate() {
		return activityInstanceStartDate;
	}

	public void setActivityInstanceStartDate(String activityInstanceStartDate) {
		this.activityInstanceStartDate = activityInstanceStartDate;
	}

	/**
	 * Returns the stored id unchanged, so callers must test for 0 before treating the process as a
	 * child.
	 */
	public long getIparentProcessId() {
		return iparentProcessId;
	}

	public void setIparentProcessId(long iparentProcessId) {
		this.iparentProcessId = iparentProcessId;
	}

	public List<Account[]> getPrincipals() {
		return principals;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list or to its arrays
	 * show through getPrincipals; each array holds the accounts of one assignee row.
	 */
	public void setPrincipals(List<Account[]> principals) {
		this.principals = principals;
	}

	public List<Account[]> getProxies() {
		return proxies;
	}

	/**
	 * Uses the same reference handling as setPrincipals; nothing here checks that proxies and
	 * principals have the same number of rows.
	 */
	public void setProxies(List<Account[]> proxies) {
		this.proxies = proxies;
	}

	/**
	 * Reads false until set, so a row that nobody marked grants no operation.
	 */
	public boolean isOperationAuthority() {
		return operationAuthority;
	}

	public void setOperationAuthority(boolean operationAuthority) {
		this.operationAuthority = operationAuthority;
	}

	/**
	 * The two ids at start and the two while the activity runs are independent boxed values. Any
	 * of them can be null, so unboxing needs a null check.
	 */
	public Long getBinderIdWhenPrcStart() {
		return binderIdWhenPrcStart;
	}

	public void setBinderIdWhenPrcStart(Long binderIdWhenPrcStart) {
		this.binderIdWhenPrcStart = binderIdWhenPrcStart;
	}

	public Long getRecordIdWhenPrcStart() {
		return recordIdWhenPrcStart;
	}

	public void setRecordIdWhenPrcStart(Long recordIdWhenPrcStart) {
		this.recordIdWhenPrcStart = recordIdWhenPrcStart;
	}

	public Long getBinderIdWhenActvExec() {
		return binderIdWhenActvExec;
	}

	public void setBinderIdWhenActvExec(Long binderIdWhenActvExec) {
		this.binderIdWhenActvExec = binderIdWhenActvExec;
	}

	public Long getRecordIdWhenActvExec() {
		return recordIdWhenActvExec;
	}

	public void setRecordIdWhenActvExec(Long recordIdWhenActvExec) {
		this.recordIdWhenActvExec = recordIdWhenActvExec;
	}
}
