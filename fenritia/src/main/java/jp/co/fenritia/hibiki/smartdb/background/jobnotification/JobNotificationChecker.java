/*
 * Loads the account's job notifications from JobService by account ID, then sets each
 * notification's popup flag by asking the service whether its job type gives a popup.
 */
package jp.co.fenritia.hibiki.smartdb.background.jobnotification;

import jp.co.fenritia.hibiki.smartdb.background.service.JobService;
import jp.co.fenritia.insuite.common.account.Account;

public class JobNotificationChecker {
	private static JobService service = new JobService();

	public JobNotificationResult getNotifications(Account account){
		JobNotificationResult result = null;

		result = service.getLastUpdatedDate(account.getId());
		// A result with no list is returned unchanged, while an empty list only skips the loop;
		// both cases reach the caller the same way.
		if(result.getNotifications() == null){
			return result;
		}

		for(JobNotification notification : result.getNotifications()){
			notification.setNotify(service.isPopupNotification(notification.getJobType()));
		}

		return result;
	}
}
