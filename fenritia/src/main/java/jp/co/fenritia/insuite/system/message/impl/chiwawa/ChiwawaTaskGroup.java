/*
 * One labelled, coloured group of task IDs in a summary attachment. taskIds stays null, and out of
 * the JSON, until it is set.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import java.util.List;

/**
 * サマリー通知でまとめて表示するタスクの組。
 */
public class ChiwawaTaskGroup {

	private String label;
	private String color;
	private List<String> taskIds;

	public void setLabel(String label) {
		this.label = label;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setTaskIds(List<String> taskIds) {
		this.taskIds = taskIds;
	}
}
