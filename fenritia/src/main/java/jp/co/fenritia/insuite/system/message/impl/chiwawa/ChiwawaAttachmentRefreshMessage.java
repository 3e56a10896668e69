/*
 * A queued job that, when run, posts itself as JSON to the Chiwawa path /attachments/refresh.
 * users and groups stay null, and so are left out of the JSON, unless
 * enqueueAttachmentRefreshMessage is given recipients.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import java.util.Set;

/**
 * 送信済み添付 (タスク) の完了を Chiwawa に知らせ、表示を更新させる。
 */
public class ChiwawaAttachmentRefreshMessage implements Runnable {

	private final String attachmentId;
	/** true なら attachmentId を前方一致のグループとして、その添付すべてを更新する */
	private boolean byEventGroupId;
	private String executedButton;
	private String executedActionClass;
	private Set<String> users;
	private Set<String> groups;

	public ChiwawaAttachmentRefreshMessage(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public void setByEventGroupId(boolean byEventGroupId) {
		this.byEventGroupId = byEventGroupId;
	}

	/** 実行されたボタンの名前と実行種別 */
	public void setExecution(String buttonName, String actionClass) {
		this.executedButton = buttonName;
		this.executedActionClass = actionClass;
	}

	/**
	 * Package-private; enqueueAttachmentRefreshMessage fills it with the keys that collectKeys
	 * gathers.
	 */
	void setRecipients(Set<String> users, Set<String> groups) {
		this.users = users;
		this.groups = groups;
	}

	@Override
	public void run() {
		// post logs a failure instead of throwing it.
		ChiwawaMessageUtil.post("/attachments/refresh", this);
	}
}
