/*
 * Base for HTML helper tools that sets up a message tool, a string formatter, a locale and the
 * current account from a session. With a session, the locale comes from it and the account is
 * looked up by the session owner id. Without one, the default locale is used and the account is
 * null.
 */
package jp.co.fenritia.hibiki.toolbox.html;

import java.util.Locale;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

public class BasicTool {
	protected HibikiMessageTool text;
	protected StringFormatter formatter;
	protected Account user;
	protected Session session;
	protected Locale locale;

	public BasicTool(Session session) {
		this.session = session;
		formatter = new StringFormatter();
		if (this.session != null) {
			locale = this.session.getLocale();
			text = new HibikiMessageTool(locale);
			user = getAccountInstance(this.session.getOwner());
		} else {
			locale = Locale.getDefault();
			text = new HibikiMessageTool(locale);
			user = null;
		}
	}

	public static Account getAccountInstance(int accountId) {
		Account account = null;
		try {
			account = Application.getHibikiApplication().getAccountManager().getAccountInstance(accountId);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		return account;
	}

}
