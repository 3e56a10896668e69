package jp.co.fenritia.insuite.common.session;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.system.Application;

/**
 * Single sign-on with the groupware (system.session.insuite-sso): the sign-in service leaves the
 * groupware's cookie in the session attribute {@link #PENDING_COOKIE}, and the next response
 * hands it to the browser.
 */
public class InsuiteSSO {

	public static final String PENDING_COOKIE = InsuiteSSO.class.getName() + ".pendingCookie";

	public static boolean isInsuiteSSO() {
		return Application.getHibikiApplication().getSystemDefault().defaultBoolean("system.session.insuite-sso", false);
	}

	public static void setPendingCookieToResponse(Session session, HttpServletRequest request, HttpServletResponse response) {
		Object cookie = session.getAttribute(PENDING_COOKIE);
		if (cookie instanceof Cookie) {
			response.addCookie((Cookie) cookie);
			session.removeAttribute(PENDING_COOKIE);
		}
	}
}
