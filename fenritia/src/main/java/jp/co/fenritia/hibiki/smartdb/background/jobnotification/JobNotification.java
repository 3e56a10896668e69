/*
 * A serializable bean that holds one background job's notification state: a last-updated time, a
 * popup flag and an integer job type. A new instance starts with zero, false and zero.
 * JobNotificationChecker fills in the popup flag from the job type after the service has loaded
 * the other values.
 */
package jp.co.fenritia.hibiki.smartdb.background.jobnotification;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JobNotification implements Serializable {
	private static final long serialVersionUID = -5881698617339448537L;
	static final Log log = LogFactory.getLog(JobNotification.class);

	private long lastUpdated;
	private boolean isNotify;

	private int jobType;

    public JobNotification(){
	}

    public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

    /**
     * The field name is isNotify, but the bean getter is isNotify() and the setter is setNotify.
     */
    public boolean isNotify() {
		return isNotify;
	}

	public void setNotify(boolean isNotify) {
		this.isNotify = isNotify;
	}

	public void setJobType(int jobType) {
		this.jobType=jobType;
	}

	public int getJobType() {
		return this.jobType;
	}

}
