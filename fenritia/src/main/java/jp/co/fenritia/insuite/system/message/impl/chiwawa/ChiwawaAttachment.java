/*
 * Holds one attachment of a Chiwawa message. ChiwawaMessageUtil's mapper writes its fields, not
 * its getters, as JSON and leaves out null ones, so each field name is a JSON key.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chiwawa メッセージの添付 (タスク 1 件分の表示)。
 */
public class ChiwawaAttachment {

	private String attachmentId;
	private String title;
	private String text;
	private List<ChiwawaAction> actions = new ArrayList<ChiwawaAction>();
	private List<ChiwawaFileAttachment> files = new ArrayList<ChiwawaFileAttachment>();
	private ChiwawaFileAttachment.ChiwawaErrorKey errorKey;
	private Map<String, String> properties = new LinkedHashMap<String, String>();
	/**
	 * priority and dueDate are boxed so they stay null until set, and the mapper then leaves them
	 * out of the JSON.
	 */
	private Integer priority;
	private String priorityLabel;
	private Long dueDate;

	/**
	 * Returns this so that creating an attachment and setting its ID fit in one expression, as in
	 * createSimpleMessageAndEnqueue.
	 */
	public ChiwawaAttachment setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
		return this;
	}

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void addAction(ChiwawaAction action) {
		actions.add(action);
	}

	public void addFile(ChiwawaFileAttachment file) {
		files.add(file);
	}

	public void setErrorKey(ChiwawaFileAttachment.ChiwawaErrorKey errorKey) {
		this.errorKey = errorKey;
	}

	/**
	 * The LinkedHashMap keeps properties in the order they were added. Setting a name again
	 * replaces its value but keeps its first position.
	 */
	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setPriorityLabel(String priorityLabel) {
		this.priorityLabel = priorityLabel;
	}

	/** 期限 (エポックミリ秒) */
	public void setDueDate(long dueDate) {
		this.dueDate = dueDate;
	}
}
