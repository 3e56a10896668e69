/*
 * An attachment that adds task groups to the fields of ChiwawaAttachment. The constructor sets the
 * ID, and the groups keep the order in which they are added.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import java.util.ArrayList;
import java.util.List;

/**
 * タスクのサマリー通知の添付。
 */
public class ChiwawaTaskSummaryAttachment extends ChiwawaAttachment {

	private List<ChiwawaTaskGroup> taskGroups = new ArrayList<ChiwawaTaskGroup>();

	public ChiwawaTaskSummaryAttachment(String attachmentId) {
		setAttachmentId(attachmentId);
	}

	public void addTaskGroup(ChiwawaTaskGroup group) {
		taskGroups.add(group);
	}
}
