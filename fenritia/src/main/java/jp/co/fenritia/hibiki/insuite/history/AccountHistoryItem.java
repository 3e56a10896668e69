package jp.co.fenritia.hibiki.insuite.history;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * An account as shown at some date: either from its history rows (one per language) or, without
 * history, the account as it is now.
 */
public class AccountHistoryItem {
	private final int id;
	private final int type;
	private final int status;
	private final int primaryAssignedAccount;
	private final int sortOrder;
	private final String lang;
	private final String name;
	/** The current account, when no history is used. */
	private Account account;
	/** History rows by language. */
	private final Map<String, AccountHistoryRecord> records = new HashMap<String, AccountHistoryRecord>();

	public AccountHistoryItem(Account account) throws Exception {
		this.account = account;
		id = account.getId();
		type = account.getType();
		status = account.getStatus();
		primaryAssignedAccount = account.getPrimaryAssignedAccount();
		sortOrder = account.getSortOrder();
		lang = (account.getLocale() != null) ? account.getLocale().getLanguage() : null;
		name = account.getName();
	}

	/**
	 * @param list the rows of one account and date, not empty
	 */
	AccountHistoryItem(List<AccountHistoryRecord> list) {
		AccountHistoryRecord main = list.get(0);
		for (AccountHistoryRecord r : list) {
			records.put(r.getLang(), r);
			if (r.getLangFlag() == 1) {
				main = r;
			}
		}
		id = main.getAccountId();
		type = main.getAccountType();
		status = main.getAccountStatus();
		primaryAssignedAccount = main.getPrimaryAssignedAccount();
		sortOrder = main.getSortOrder();
		lang = main.getLang();
		name = main.getName();
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public int getStatus() {
		return status;
	}

	public int getPrimaryAssignedAccount() {
		return primaryAssignedAccount;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	/** The language of the account itself. */
	public String getLang() {
		return lang;
	}

	public String getName() {
		return name;
	}

	/** The name in the given language, or the account's own name if that language has none. */
	public String getName(Locale locale) {
		if (account != null) {
			return account.getName(locale);
		}
		AccountHistoryRecord r = records.get(locale.getLanguage().toLowerCase());
		return (r != null) ? r.getName() : name;
	}

	public String getPhoneticName(Locale locale) {
		if (account != null) {
			return account.getPhoneticName(locale);
		}
		AccountHistoryRecord r = records.get(locale.getLanguage().toLowerCase());
		return (r != null) ? r.getPhoneticName() : null;
	}
}
