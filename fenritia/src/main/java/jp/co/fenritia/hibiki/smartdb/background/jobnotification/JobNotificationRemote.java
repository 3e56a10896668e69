/*
 * A remote entry point, reached through a DWR web context, that returns the current user's job
 * notifications. It returns null when there is no web context, no verified session, no account for
 * the request, or when any exception is thrown. Otherwise it delegates to a new
 * JobNotificationChecker.
 */
package jp.co.fenritia.hibiki.smartdb.background.jobnotification;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import uk.ltd.getahead.dwr.WebContext;
import uk.ltd.getahead.dwr.WebContextFactory;

public class JobNotificationRemote {
	private static Log log = LogFactory.getLog(JobNotificationRemote.class);

    public JobNotificationResult getNotifications() {
		WebContext context = WebContextFactory.get();
		if (context == null) {
			return null;
		}
		try {
    	// Both checks read the same servlet request, and a verified session alone is not enough:
    	// an account must also be resolved before any notifications are loaded.
    	Session session = SessionValidator.verifySession(context.getHttpServletRequest());
    	if (session == null) {
    		return null;
    	}
    	Account user = SessionValidator.getAccount(context.getHttpServletRequest());
    	if (user == null) {
    		return null;
    	}
        JobNotificationChecker checker = new JobNotificationChecker();
        JobNotificationResult result = checker.getNotifications(user);
	    	return result;
	} catch (Exception e) {
		// An exception is logged at info level and falls through to the null return, so the caller
		// gets the same value as for an unauthenticated call.
		log.info("failed to get notifications",e);
	}
	return null;
    }
}
