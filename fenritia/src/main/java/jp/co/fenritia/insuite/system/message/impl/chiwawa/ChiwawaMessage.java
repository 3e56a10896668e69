/*
 * A message that is filled through setters, queued on SimpleMessageQueue, and posted as JSON to
 * /messages when run. Null fields are left out of the JSON.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Chiwawa へ送るメッセージ。SimpleMessageQueue から送信される。
 */
public class ChiwawaMessage implements Runnable {

	private String eventId;
	private String text;
	private ChiwawaMessageFrom from;
	private Set<String> users;
	private Set<String> groups;
	/**
	 * Primitive booleans are always written, as false unless set, so a receiver never sees them
	 * missing.
	 */
	private boolean toTaskList;
	private boolean notificationSound;
	private List<ChiwawaAttachment> attachments = new ArrayList<ChiwawaAttachment>();

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setFrom(ChiwawaMessageFrom from) {
		this.from = from;
	}

	/** 宛先ユーザの外部キー */
	public void setUsers(Set<String> users) {
		this.users = users;
	}

	/** 宛先グループの外部キー */
	public void setGroups(Set<String> groups) {
		this.groups = groups;
	}

	/** true ならタスク一覧にも載せる */
	public void setToTaskList(boolean toTaskList) {
		this.toTaskList = toTaskList;
	}

	public void setNotificationSound(boolean notificationSound) {
		this.notificationSound = notificationSound;
	}

	public void addAttachment(ChiwawaAttachment attachment) {
		attachments.add(attachment);
	}

	/**
	 * Returns the live list, not a copy, so a caller can change the attachments before the message
	 * is sent.
	 */
	public List<ChiwawaAttachment> getAttachments() {
		return attachments;
	}

	@Override
	public void run() {
		ChiwawaMessageUtil.post("/messages", this);
	}
}
