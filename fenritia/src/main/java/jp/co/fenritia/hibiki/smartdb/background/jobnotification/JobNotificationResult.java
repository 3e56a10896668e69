/*
 * A serializable holder for a list of JobNotification objects. The list is created only on the
 * first add, so getNotifications returns null until something is added or a list is set.
 */
package jp.co.fenritia.hibiki.smartdb.background.jobnotification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JobNotificationResult implements Serializable{
	private static final long serialVersionUID = 1L;

	private List<JobNotification> notifications;

    public JobNotificationResult(){
	}

    /**
     * Reports 0 while the list has not been created, which lets callers size the result without a
     * null check.
     */
    public int getSize(){
    	if(notifications==null) return 0;
    	return notifications.size();
    }

    /**
     * Copies each entry of another result through the single-item add. A null argument or an empty
     * one changes nothing and does not create the list.
     */
    public void add(JobNotificationResult more) {
    	if(more == null || more.getSize() == 0) return;
		for(JobNotification n : more.notifications) {
			add(n);
		}
	}

    public void add(JobNotification n) {
    	if(notifications==null) {
    		notifications = new ArrayList<JobNotification>();
    	}
		notifications.add(n);
	}

	public List<JobNotification> getNotifications() {
		return notifications;
	}

	public void setNotifications(List<JobNotification> notifications) {
		this.notifications = notifications;
	}

}
