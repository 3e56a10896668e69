package jp.co.fenritia.insuite.common.session;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.io.FileUtils;

/**
 * A signed-in user's session: attributes kept between requests, the user's locale and time zone,
 * a CSRF token and a directory for temporary files (base directory/session id/tmp).
 */
public class Session {

	private final String sessionId;

	private int owner;

	private transient Account ownerAccount;

	private final String baseDirectory;

	private Locale locale;

	private TimeZone timeZone;

	private final String csrfToken = UUID.randomUUID().toString().replace("-", "");

	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	private final ReentrantLock lock = new ReentrantLock();

	private volatile long lastAccessTime = System.currentTimeMillis();

	private static final Map<String, Session> fakeSessions = new ConcurrentHashMap<String, Session>();

	Session(Account account, String baseDirectory) {
		this(account, baseDirectory, UUID.randomUUID().toString().replace("-", ""));
	}

	private Session(Account account, String baseDirectory, String sessionId) {
		this.sessionId = sessionId;
		this.owner = account.getId();
		this.ownerAccount = account;
		this.baseDirectory = baseDirectory;
		this.locale = account.getLocale();
		this.timeZone = account.getTimeZone();
	}

	/**
	 * The session of an account that signs in with every request (e.g. basic authentication), not
	 * kept by the session manager: one per account and base directory, its id the account id, so
	 * that its attributes and temporary files (e.g. staged REST uploads) outlive the request.
	 */
	public static Session createFakeSession(Account account, String baseDirectory) {
		Session session = fakeSessions.computeIfAbsent(baseDirectory + "/" + account.getId(),
				k -> new Session(account, baseDirectory, String.valueOf(account.getId())));
		session.ownerAccount = account;
		return session;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getOwner() {
		return owner;
	}

	public void setOwner(int owner) {
		this.owner = owner;
		this.ownerAccount = null;
	}

	/**
	 * @return the owner account, or null when it no longer exists
	 */
	public Account getOwnerAccount() {
		if (ownerAccount == null && owner != 0) {
			try {
				ownerAccount = Application.getHibikiApplication().getAccountManager().getAccountInstance(owner);
			} catch (java.sql.SQLException e) {
				throw new IllegalStateException("failed to load account " + owner, e);
			}
		}
		return ownerAccount;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	long getLastAccessTime() {
		return lastAccessTime;
	}

	void touch() {
		lastAccessTime = System.currentTimeMillis();
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		setAttribute(name, value, true);
	}

	/**
	 * @param lock take the session lock while setting; false when the caller holds it already
	 */
	public void setAttribute(String name, Object value, boolean lock) {
		if (lock) {
			lock();
		}
		try {
			if (value == null) {
				attributes.remove(name);
			} else {
				attributes.put(name, value);
			}
		} finally {
			if (lock) {
				unlock();
			}
		}
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}

	/**
	 * @return the session's temporary directory, created when missing
	 */
	public String getTemporaryDirname() {
		File dir = new File(baseDirectory, sessionId + "/tmp");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public File getTemporaryFile(String name) {
		return new File(getTemporaryDirname(), name);
	}

	public String getCSRFToken() {
		return csrfToken;
	}

	/**
	 * @return the URL with the CSRF token as parameter csrfToken
	 */
	public String addCSRFToken(String url) {
		return url + (url.contains("?") ? "&" : "?") + "csrfToken=" + csrfToken;
	}

	/**
	 * CSRF tokens are checked unless system.session.csrf.enable is false.
	 */
	public boolean isHibikiCSRFEnabled() {
		return Application.getHibikiApplication().getSystemDefault().defaultBoolean("system.session.csrf.enable", true);
	}

	/**
	 * Ends the session: it leaves the session manager, its files are removed and it has no owner
	 * any more.
	 */
	public void delete() {
		Application.getHibikiApplication().getSessionManager().removeSession(this);
		fakeSessions.remove(baseDirectory + "/" + sessionId, this);
		attributes.clear();
		try {
			FileUtils.deleteDirectory(new File(baseDirectory, sessionId));
		} catch (IOException e) {
			org.apache.commons.logging.LogFactory.getLog(Session.class).warn("failed to delete the files of session " + sessionId, e);
		}
		setOwner(0);
	}
}
