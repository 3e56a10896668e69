package jp.co.fenritia.insuite.common.session;

import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;

/**
 * Checks the session of a request and keeps the request, its session and account for the
 * running thread (request attributes and thread-local values, which AddOnFilter clears when the
 * request ends).
 */
public class SessionValidator {

	private static final String ATTR_SESSION = Session.class.getName();

	private static final String ATTR_ACCOUNT = Account.class.getName();

	/** Request attribute holding the URL to return to after signing in. */
	public static final String ATTR_RETURN_URL = "returnUrl";

	private static final ThreadLocal<HttpServletRequest> requestContext = new ThreadLocal<HttpServletRequest>();

	private static final ThreadLocal<Session> requestSession = new ThreadLocal<Session>();

	private static final ThreadLocal<Account> requestAccount = new ThreadLocal<Account>();

	private static final ThreadLocal<Locale> apiLocale = new ThreadLocal<Locale>();

	private static final ThreadLocal<TimeZone> apiTimeZone = new ThreadLocal<TimeZone>();

	/**
	 * @return the session of the request, or null when the request has none
	 * @throws SessionException when the session timed out or its owner is no longer valid
	 */
	public static Session verifySession(HttpServletRequest request) throws SessionException {
		Session session = getSession(request);
		if (session != null) {
			return session;
		}
		SessionManager sm = Application.getHibikiApplication().getSessionManager();
		session = sm.getSession(sm.getRequestSessionId(request));
		if (session == null) {
			return null;
		}
		Account owner = session.getOwnerAccount();
		if (owner == null || owner.getStatus() == Acct.STATUS_DISABLED || owner.getStatus() == Acct.STATUS_DELETED) {
			session.delete();
			throw new SessionException(SessionException.INVALID_OWNER, "the owner of the session is no longer valid");
		}
		setGlobalAttributes(request, session);
		return session;
	}

	/**
	 * Signs in with the HTTP basic authentication header and gives a session for this request.
	 *
	 * @return null when the header is missing or wrong
	 */
	public static Session verifyBasicAuth(HttpServletRequest request) throws Exception {
		Account account = RestSessionFilter.verifyAccountFromBasicAuth(request);
		if (account == null) {
			return null;
		}
		Session session = Session.createFakeSession(account, Application.getHibikiApplication().getDataDirectory() + "/session");
		setGlobalAttributes(request, session);
		return session;
	}

	/**
	 * Makes the session and its owner those of the request and of the running thread.
	 */
	public static void setGlobalAttributes(HttpServletRequest request, Session session) {
		Account account = session.getOwnerAccount();
		request.setAttribute(ATTR_SESSION, session);
		request.setAttribute(ATTR_ACCOUNT, account);
		requestContext.set(request);
		requestSession.set(session);
		requestAccount.set(account);
	}

	/**
	 * Keeps the URL of the request to come back to and names the forward to the sign-in page.
	 */
	public static String startLiaison(HttpServletRequest request) {
		String query = request.getQueryString();
		request.setAttribute(ATTR_RETURN_URL, request.getRequestURI() + (query != null ? "?" + query : ""));
		return "liaison";
	}

	public static Session createDefaultSession(Account account) {
		return Application.getHibikiApplication().getSessionManager().createSession(account);
	}

	public static Session getSession(HttpServletRequest request) {
		return (Session) request.getAttribute(ATTR_SESSION);
	}

	public static Account getAccount(HttpServletRequest request) {
		Account account = (Account) request.getAttribute(ATTR_ACCOUNT);
		if (account == null) {
			// Not verified yet: the request's own session decides, not the values of the thread.
			try {
				Session session = verifySession(request);
				account = session != null ? session.getOwnerAccount() : null;
			} catch (SessionException e) {
				// a timed-out or invalid session has no account
			}
		}
		return account;
	}

	public static HttpServletRequest getRequestContext() {
		return requestContext.get();
	}

	public static Session getRequestSession() {
		return requestSession.get();
	}

	public static Account getRequestAccount() {
		return requestAccount.get();
	}

	public static void setRequestAccount(Account account) {
		requestAccount.set(account);
	}

	public static void setApiLocale(Locale locale) {
		apiLocale.set(locale);
	}

	public static void setApiTimeZone(TimeZone timeZone) {
		apiTimeZone.set(timeZone);
	}

	/**
	 * The locale set through the API, else that of the session, of the account, of the system.
	 */
	public static Locale getRequestLocale() {
		Session session = requestSession.get();
		Account account = requestAccount.get();
		Locale locale = apiLocale.get();
		if (locale == null && session != null) {
			locale = session.getLocale();
		}
		if (locale == null && account != null) {
			locale = account.getLocale();
		}
		return locale != null ? locale : Application.getHibikiApplication().getSystemLocale();
	}

	public static TimeZone getRequestTimeZone() {
		Session session = requestSession.get();
		Account account = requestAccount.get();
		TimeZone tz = apiTimeZone.get();
		if (tz == null && session != null) {
			tz = session.getTimeZone();
		}
		if (tz == null && account != null) {
			tz = account.getTimeZone();
		}
		return tz != null ? tz : Application.getHibikiApplication().getSystemTimeZone();
	}

	/**
	 * For work started by a request on another thread.
	 */
	public static void copyThreadLocalValues(Session session, Account account) {
		requestSession.set(session);
		requestAccount.set(account);
	}

	public static void clearThreadLocalValues() {
		requestContext.remove();
		requestSession.remove();
		requestAccount.remove();
		apiLocale.remove();
		apiTimeZone.remove();
	}
}
