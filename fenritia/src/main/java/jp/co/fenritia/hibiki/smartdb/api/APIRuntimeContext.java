/*
 * Holds the user account, locale and timezone of one API session in fields, while other values go
 * in as map entries; the three fields are not entries, so get and put never reach them.
 */
package jp.co.fenritia.hibiki.smartdb.api;

import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.fenritia.hibiki.api.common.account.Account;

/**
 * Session user, locale and timezone of one SmartdbAPI, plus free key/value entries.
 */
public class APIRuntimeContext extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * These three stay null until their setters are called.
	 */
	private Account user;
	private Locale locale;
	private TimeZone timezone;

	public Account getUser() {
		return user;
	}

	public void setUser(Account user) {
		this.user = user;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public TimeZone getTimezone() {
		return timezone;
	}

	public void setTimezone(TimeZone timezone) {
		this.timezone = timezone;
	}
}
