/*
 * Holds a task ID together with a date, and provides a Guava Ordering that sorts such tasks by
 * date.
 */
package jp.co.fenritia.hibiki.workflow.message;

import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.Date;

public class ChiwawaTask {
	private final String taskId;
	private final Date date;

	public ChiwawaTask(final String taskId, final Date date) {
		this.taskId = taskId;
		this.date = date;
	}

	public String getTaskId() {
		return taskId;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * Sorts in ascending date order, oldest first. A task with a null date makes Date.compareTo
	 * throw a NullPointerException.
	 */
	public static final Ordering<ChiwawaTask> ordering = Ordering.from(new Comparator<ChiwawaTask>() {
		@Override
		public int compare(final ChiwawaTask o1,final ChiwawaTask o2) {
			return o1.getDate().compareTo(o2.getDate());
		}});
}
