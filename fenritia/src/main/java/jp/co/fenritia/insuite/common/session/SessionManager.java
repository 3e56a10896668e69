package jp.co.fenritia.insuite.common.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps the sessions of the signed-in users. The browser holds the session id in the cookie
 * {@link #COOKIE_NAME}; sessions idle longer than system.session.timeout minutes (default 60)
 * end.
 */
public class SessionManager {

	public static final String COOKIE_NAME = "HIBIKI_SESSION";

	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	private String getBaseDirectory() {
		return Application.getHibikiApplication().getDataDirectory() + "/rest/session";
	}

	public Session createSession(Account account) {
		Session session = new Session(account, getBaseDirectory());
		sessions.put(session.getSessionId(), session);
		return session;
	}

	void removeSession(Session session) {
		sessions.remove(session.getSessionId());
	}

	/**
	 * @return the session, or null when there is none with the id
	 * @throws SessionException when the session has timed out
	 */
	public Session getSession(String sessionId) throws SessionException {
		Session session = sessionId != null ? sessions.get(sessionId) : null;
		if (session == null) {
			return null;
		}
		long timeout = Application.getHibikiApplication().getSystemDefault().defaultLong("system.session.timeout", 60) * 60000L;
		if (System.currentTimeMillis() - session.getLastAccessTime() > timeout) {
			session.delete();
			throw new SessionException(SessionException.TIMEOUT, "session " + sessionId + " timed out");
		}
		session.touch();
		return session;
	}

	/**
	 * The session id sent by the browser (cookie, or the parameter of the same name).
	 */
	public String getRequestSessionId(HttpServletRequest request) {
		if (request.getCookies() != null) {
			for (Cookie c : request.getCookies()) {
				if (COOKIE_NAME.equals(c.getName())) {
					return c.getValue();
				}
			}
		}
		return request.getParameter(COOKIE_NAME);
	}

	/**
	 * The request's session when the account owns it, otherwise a new session of the account; the
	 * session cookie is set.
	 *
	 * @return null when no account is given
	 */
	public Session loadOrCreateDefaultSession(HttpServletRequest request, Account account, HttpServletResponse response)
			throws SessionException {
		if (account == null) {
			return null;
		}
		Session session = getSession(getRequestSessionId(request));
		if (session == null || session.getOwner() != account.getId()) {
			session = createSession(account);
		}
		setCookie(session, request, response);
		SessionValidator.setGlobalAttributes(request, session);
		return session;
	}

	/**
	 * Sets the session cookie on the response; the cookie is also left in the request attribute
	 * HIBIKI_SET_COOKIE.
	 */
	public void setCookie(Session session, HttpServletRequest request, HttpServletResponse response) {
		Cookie cookie = new Cookie(COOKIE_NAME, session.getSessionId());
		cookie.setPath(StringUtils.defaultIfEmpty(request.getContextPath(), "/"));
		cookie.setHttpOnly(true);
		cookie.setSecure(request.isSecure());
		response.addCookie(cookie);
		request.setAttribute("HIBIKI_SET_COOKIE", cookie);
	}
}
