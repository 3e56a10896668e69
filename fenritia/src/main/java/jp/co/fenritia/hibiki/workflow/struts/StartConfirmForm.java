/*
 * Carries the input of the process start confirmation screen: the process number, the instance to
 * restart or join, the title, comment, priority and deadline, and the number of activities to take
 * when joining. Each setter stores its value as posted.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

/**
 * プロセス申請確認画面：フォーム
 */
public class StartConfirmForm extends HibikiActionForm {

	private static final long serialVersionUID = 1L;

	/** プロセス番号 */
	private int number;

	/** 再申請・待ち合わせのプロセスインスタンスID（0 は無し） */
	private long processId;

	/** 件名 */
	private String title;

	/** コメント */
	private String comment;

	/** 優先度（ProcessPriority の値、既定は NORMAL） */
	private int priority = 5;

	/** 期限（yyyy/MM/dd） */
	private String dateLimit;

	/** 待ち合わせで取得するアクティビティの数 */
	private int count;

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public long getProcessId() {
		return processId;
	}

	/**
	 * Primitive, so an unposted value reads 0, which is the same as no instance.
	 */
	public void setProcessId(long processId) {
		this.processId = processId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * Starts at 5; any int is stored, with no range check.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getDateLimit() {
		return dateLimit;
	}

	public void setDateLimit(String dateLimit) {
		this.dateLimit = dateLimit;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
