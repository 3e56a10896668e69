package jp.co.fenritia.insuite.system;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.fenritia.insuite.common.session.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Progress of a long task that a user started, for the progress bar that polls it. The task
 * reports start(steps), setCompletedSteps(n) and then complete() or abort(e); attributes carry its
 * results to the result page. Controllers are kept for their owner's account, found by id or by
 * task name and transaction id, and dropped an hour after they ended.
 * <p>
 * Status: 0 created, 1 running, 2 completed, 3 aborted.
 */
public class TaskProgressController implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(TaskProgressController.class);

	private static final long KEEP_MILLIS = 60L * 60L * 1000L;

	private static final Map<String, TaskProgressController> tasks = new ConcurrentHashMap<String, TaskProgressController>();

	/**
	 * A task that a controller runs on a thread of its own.
	 */
	public interface ProgressControllable extends Runnable {
		void setController(TaskProgressController controller);
	}

	private final String id = UUID.randomUUID().toString();
	private final String name;
	private final String bundle;
	private final String url;
	private final int owner;
	private volatile String transactionId;
	private volatile int status = 0;
	private volatile int numberOfSteps = 0;
	private volatile int completedSteps = 0;
	private volatile long startTime;
	private volatile long endTime;
	private volatile Exception abortException;
	private final Map<String, Serializable> attributes = new ConcurrentHashMap<String, Serializable>();

	/**
	 * A controller for a task the caller runs.
	 *
	 * @param name the task name
	 * @param bundle the message bundle of the progress page's texts
	 * @param url the page shown when the task has ended
	 * @param session the session of the user who started the task
	 */
	public TaskProgressController(String name, String bundle, String url, Session session) {
		this.name = name;
		this.bundle = bundle;
		this.url = url;
		this.owner = session.getOwner();
		long now = System.currentTimeMillis();
		for (Iterator<TaskProgressController> i = tasks.values().iterator(); i.hasNext();) {
			TaskProgressController t = i.next();
			if (t.status >= 2 && now - t.endTime > KEEP_MILLIS) {
				i.remove();
			}
		}
		tasks.put(id, this);
	}

	/**
	 * A controller that runs the task on a new thread.
	 */
	public TaskProgressController(final ProgressControllable task, String name, String bundle, String url, Session session) {
		this(name, bundle, url, session);
		task.setController(this);
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (RuntimeException e) {
					log.error("task " + TaskProgressController.this.name + " failed", e);
					abort(e);
				}
			}
		}, name);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * @return the user's controller of that id, or null
	 */
	public static TaskProgressController getTask(Session session, String taskId) {
		TaskProgressController t = taskId == null ? null : tasks.get(taskId);
		return t != null && t.owner == session.getOwner() ? t : null;
	}

	/**
	 * @return the user's controller of the task name and transaction id, or null
	 */
	public static TaskProgressController getTask(Session session, String name, String transactionId) {
		for (TaskProgressController t : tasks.values()) {
			if (t.owner == session.getOwner() && t.name.equals(name) && transactionId != null
					&& transactionId.equals(t.transactionId)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * @return the user's controller of the task name that has not ended, or null
	 */
	public static TaskProgressController getRunningTask(Session session, String name) {
		for (TaskProgressController t : tasks.values()) {
			if (t.owner == session.getOwner() && t.name.equals(name) && t.status < 2) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Forgets the controller once its result has been shown to its owner.
	 */
	public void destroy(Session session) {
		if (owner == session.getOwner()) {
			tasks.remove(id);
		}
	}

	public void start(int numberOfSteps) {
		this.numberOfSteps = numberOfSteps;
		this.completedSteps = 0;
		this.startTime = System.currentTimeMillis();
		this.status = 1;
	}

	public void setCompletedSteps(int completedSteps) {
		this.completedSteps = completedSteps;
	}

	public void complete() {
		completedSteps = numberOfSteps;
		endTime = System.currentTimeMillis();
		status = 2;
	}

	public void abort() {
		abort(null);
	}

	public void abort(Exception e) {
		abortException = e;
		endTime = System.currentTimeMillis();
		status = 3;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getBundle() {
		return bundle;
	}

	public String getUrl() {
		return url;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public int getStatus() {
		return status;
	}

	public int getNumberOfSteps() {
		return numberOfSteps;
	}

	public int getCompletedSteps() {
		return completedSteps;
	}

	/**
	 * @return the time left at the rate so far, or -1 before the first step is done
	 */
	public long getEstimatedRemainingMillis() {
		if (status != 1 || completedSteps <= 0) {
			return status >= 2 ? 0 : -1;
		}
		long elapsed = System.currentTimeMillis() - startTime;
		return elapsed * (numberOfSteps - completedSteps) / completedSteps;
	}

	public Exception getAbortException() {
		return abortException;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Serializable value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}
}
