package jp.co.fenritia.hibiki.workflow.struts;

import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.insuite.common.form.HibikiActionForm;
import jp.co.fenritia.insuite.common.form.PageBean;

/**
 * Form holding the selected activity, arc and focus element, the edit mode and a page of process
 * definitions. index, activityId, activityFrom, activityTo, arrowId, focusId and processId are
 * primitives and read 0 when never set, so 0 cannot be told apart from an absent value.
 */
public class ProcessForm extends HibikiActionForm {
	private static final long serialVersionUID = 1L;
	
	// リクエスト番号
	private int number;
	private String submitSession;
	// 決裁依頼（ドラフト）申請ボタン
	private String submitDraft;
	// 決裁依頼（決裁）ボタン
	private String submitCommit;
	// トランザクション ID
	private String transactionId;
	// ルート ID
	private int index;
	// 選択されたアクティビティのID
	private long activityId;
	// 選択されたアクティビティのfromID
	private long activityFrom;
	// 選択されたアクティビティのtoID
	private long activityTo;
	// 選択されたアークID
	private long arrowId;
	// フォーカス属性
	private String focus;
	// フォーカス要素ID
	private long focusId;
	// 「edit」のとき、既存プロセスの編集を示す
	private String mode;
	
	// 版の状態
	private String revisionStatus;
	
	// 実行中のプロセスID
	private long processId;
	
	public int getNumber() {
		return number;
	}
	
	public void setNumber(int number) {
		this.number = number;
	}
	
	/**
	 * @return submitSession
	 */
	public String getSubmitSession() {
		return submitSession;
	}
	
	/**
	 * @param submit セットする submitSession
	 */
	public void setSubmitSession(String submit) {
		this.submitSession = submit;
	}
	
	/**
	 * @return submitDraft
	 */
	public String getSubmitDraft() {
		return submitDraft;
	}
	
	/**
	 * @param submit セットする submitDraft
	 */
	public void setSubmitDraft(String submit) {
		this.submitDraft = submit;
	}
	
	/**
	 * @return submitCommit
	 */
	public String getSubmitCommit() {
		return submitCommit;
	}
	
	/**
	 * @param submitCommit セットする submitCommit
	 */
	public void setSubmitCommit(String submitCommit) {
		this.submitCommit = submitCommit;
	}
	
	public String getTransactionId() {
		return transactionId;
	}
	
	public void setTransactionId(String t) {
		this.transactionId = t;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	/**
	 * @return activityId
	 */
	public long getActivityId() {
		return activityId;
	}
	
	/**
	 * @param activityId セットする activityId
	 */
	public void setActivityId(long activityId) {
		this.activityId = activityId;
	}
	
	/**
	 * @return activityFrom
	 */
	public long getActivityFrom() {
		return activityFrom;
	}
	
	/**
	 * @param activityFrom セットする activityFrom
	 */
	public void setActivityFrom(long activityFrom) {
		this.activityFrom = activityFrom;
	}
	
	/**
	 * @return activityTo
	 */
	public long getActivityTo() {
		return activityTo;
	}
	
	/**
	 * @param activityTo セットする activityTo
	 */
	public void setActivityTo(long activityTo) {
		this.activityTo = activityTo;
	}
	
	/**
	 * @return arrowId
	 */
	public long getArrowId() {
		return arrowId;
	}
	
	/**
	 * @param arrowId セットする arrowId
	 */
	public void setArrowId(long arrowId) {
		this.arrowId = arrowId;
	}
	
	/**
	 * @return focus
	 */
	public String getFocus() {
		return focus;
	}
	
	/**
	 * @param focus セットする focus
	 */
	public void setFocus(String focus) {
		this.focus = focus;
	}
	
	public long getFocusId() {
		return focusId;
	}
	
	public void setFocusId(long focusId) {
		this.focusId = focusId;
	}
	
	/**
	 * @return mode
	 */
	public String getMode() {
		return this.mode;
	}
	
	/**
	 * @param mode セットする mode
	 */
	public void setMode(String mode) {
		this.mode = mode;
	}
	
	/**
	 * @return revisionStatus
	 */
	public String getRevisionStatus() {
		return revisionStatus;
	}
	
	/**
	 * @param revisionStatus セットする revisionStatus
	 */
	public void setRevisionStatus(String revisionStatus) {
		this.revisionStatus = revisionStatus;
	}
	
	/**
	 * @return processId
	 */
	public long getProcessId() {
		return processId;
	}
	
	/**
	 * @param processId セットする processId
	 */
	public void setProcessId(long processId) {
		this.processId = processId;
	}
	
	/** ページ */
	private final PageBean<WfProcessDefinition> page = new PageBean<WfProcessDefinition>();
	
	/**
	 * ページを取得します。
	 * @return ページ
	 */
	public PageBean<WfProcessDefinition> getPage() {
		// Always returns the same instance. The field is final and has no setter, so paging state
		// is changed on this object and never replaced.
		return page;
	}
}
