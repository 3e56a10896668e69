/*
 * Holds one user or group account read for synchronization: id, type, status, login, sort order,
 * names, descriptions, contact details, locale and time zone. The setters for type and status
 * reject codes outside fixed sets. The string setters trim values or fall back to system defaults.
 * Localized names and descriptions live in maps keyed by lower-case language code; the Locale
 * overloads of setName and setDescription fill them, and the matching getters read them back.
 * Ordering wraps both sides in InsuiteAcctDelegate and defers to AbstractAccount.compareTo, while
 * equality and hashing use only the account id.
 */
package jp.co.fenritia.hibiki.account.synchronize;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import jp.co.fenritia.insuite.common.account.AbstractAccount;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * ユーザーグループ情報が格納されるエンティティクラス.
 *
 */
public class InsuiteAcct implements Acct, Comparable<InsuiteAcct>{

	/**
	 * Resolved once by getSystemLocale and then shared by every instance; nothing in this class
	 * resets it.
	 */
	private static Locale systemLocale;
	private int accountId;		// account id

	private int accountType = 0;
	private int status = 0;
	private String loginId;
	private String password;

	/**
	 * Stays 99 until setSortOrder is called; negative values are stored as 0 there.
	 */
	private int sortOrder = 99;
	/**
	 * Keyed by the lower-case language from getLocaleLang, e.g. "ja", "en" or "zh", so each
	 * language holds at most one name.
	 */
	private final Map<String, String> i18nNameMap = new TreeMap<String, String>();
	private String name;				// NAME (japanese)
	private String kana;				// KANA (same as Japanese)
	private String description;
	private final Map<String, String> i18nDescMap = new TreeMap<String, String>();

	private String email;
	private Locale locale;
	private TimeZone timeZone;

	private int primaryAcct = 0;
	private int permitFlag = 0;

	/**
	 * accountId Get Method
	 * .
	 */
	@Override
	public int getAccountId() {
		return accountId;
	}

	/**
	 * accountId Set Method.
	 * 
	 * @param accountId
	 */
	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	@Override
	public int getType() {
		return accountType;
	}

	/**
	 * accountType Set Method
	 * .
	 */
	public void setType(int type) {
		// Accepted type codes are 0 to 4, 7 and 9. Any other code throws and leaves the previous
		// type unchanged. Every code the DAO passes falls in this set.
		switch (type) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 7:
		case 9:
			accountType = type;
			break;
		default:
			throw new IllegalArgumentException("specified type value(" + String.valueOf(type) + ") is not allowed.");
		}
	}

	@Override
	public int getStatus() {
		return status;
	}

	/**
	 * status Set Method
	 * .
	 */
	public void setStatus(int status) {
		// Accepted status codes are 0, 1, 5, 8 and 9. For example, setStatus(3) throws
		// IllegalArgumentException and the old status is kept.
		switch (status) {
		case 0:
		case 1:
		case 5:
		case 8:
		case 9:
			this.status = status;
			break;
		default:
			throw new IllegalArgumentException("specified status value(" + String.valueOf(status) + ") is not allowed.");
		}
	}

	@Override
	public String getLoginId() {
		return loginId;
	}

	/**
	 * loginId Set Method
	 * .
	 */
	public void setLoginId(String loginId) {
		this.loginId = StringUtil.wtrim(loginId);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public int getSortOrder() {
		return sortOrder;
	}

	/**
	 * sortOrder Set Method
	 * .
	 */
	public void setSortOrder(int sortOrder) {
		// 負の場合は0で塗り替える
		if(sortOrder >= 0) {
			this.sortOrder = sortOrder;
		} else {
			this.sortOrder = 0;
		}
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * name Set Method
	 * Japanese name as default.
	 */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getKana() {
		return kana;
	}

	/**
	 * phonetic Set Method
	 * .
	 */
	public void setKana(String kana) {
		this.kana = kana;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * description Set Method
	 * .
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	protected String getLocaleLang(Locale locale) {
		// A null locale maps to "ja", so getName(null) reads the same entry as
		// getName(Locale.JAPAN).
		return (locale != null)? locale.getLanguage().toLowerCase() : "ja";
	}

	@Override
	public String getName(final Locale locale) {
		return i18nNameMap.get(getLocaleLang(locale));
	}

	/**
	 * localized name Set Method
	 * .
	 */
	public void setName(final Locale locale, final String name) {
		// Null or empty input is ignored, so an earlier value for that language survives; the DAO
		// relies on this when ALPHA or a translation is blank.
		if (StringUtils.isEmpty(name)) {
			return;
		}
		final String lang = getLocaleLang(locale);
		i18nNameMap.put(lang, StringUtil.wtrim(name));
	}

	@Override
	public String getDescription(final Locale locale) {
		return i18nDescMap.get(getLocaleLang(locale));
	}

	/**
	 * localized description Set Method
	 * .
	 */
	public void setDescription(final Locale locale, final String description) {
		if (StringUtils.isEmpty(description)) {
			return;
		}
		final String lang = getLocaleLang(locale);
		i18nDescMap.put(lang, StringUtil.wtrim(description));
	}

	@Override
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = StringUtil.wtrim(email);
	}

	@Override
	public Locale getLocale() {
		// The fallback is read from the application on every call and is never stored in the
		// field.
		return (locale != null)? locale : Application.getHibikiApplication().getSystemLocale();
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * locale is string type
	 * .
	 */
	public void setLocale(String langCode) {
		// The exact codes ja, en and zh map to JAPAN, US and CHINA. Other codes are lower-cased
		// and split on underscore: "fr" gives Locale("fr") and "pt_BR" gives Locale("pt", "br").
		// Three or more parts fall back to the system locale.
		String ll = ((langCode != null)? langCode.toLowerCase() : "");
		if("ja".equals(ll)) {
			this.locale = Locale.JAPAN;
			return;
		}
		if("en".equals(ll)) {
			this.locale = Locale.US;
			return;
		}
		if("zh".equals(ll)) {
			this.locale = Locale.CHINA;
			return;
		}
		String[] tok = ll.split("_");	// xx_XX
		if(tok.length == 1) {
			this.locale = new Locale(ll);
		} else if(tok.length == 2) {
			this.locale = new Locale(tok[0], tok[1]);
		} else {
			this.locale = Application.getHibikiApplication().getSystemLocale();	// Default
		}
	}

	@Override
	public TimeZone getTimeZone() {
		return (timeZone != null)? timeZone : Application.getHibikiApplication().getSystemTimeZone();
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * timezone is string type
	 * .
	 */
	public void setTimeZone(String strTz) {
		TimeZone tz = null;
		if(strTz != null && strTz.length() > 0) {
			// A bare offset such as "+9" or "-05:30" becomes "GMT+9" or "GMT-05:30" so that
			// TimeZone.getTimeZone can parse it, while names like "Asia/Tokyo" pass through
			// unchanged. Because getTimeZone returns GMT for unknown IDs, tz stays null only for
			// null or empty input.
			if(strTz.matches("^[+-][0-9]{1,2}(:?[0-9]{1,2})?$")) {
				strTz = "GMT" + strTz;
			}
			tz = TimeZone.getTimeZone(strTz);
		}
		this.timeZone = ((tz != null)? tz : Application.getHibikiApplication().getSystemTimeZone());
	}

	@Override
	public int getPrimaryParentId() {
		return primaryAcct;
	}

	/**
	 * primaryAcct Set Method
	 * .
	 */
	public void setPrimaryAssignedAccount(int id) {
		primaryAcct = id;
	}

	@Override
	public int compareTo(InsuiteAcct other) {
		// The ordering rules come from AbstractAccount; the delegates feed it sort-oriented values
		// such as getNameForSort and getPhoneticForSort.
		AbstractAccount thisAccount = new InsuiteAcctDelegate(this);
		AbstractAccount thatAccount = new InsuiteAcctDelegate(other);
		return thisAccount.compareTo(thatAccount);
	}

	/**
	 * getPhoneticForSort
	 * 
	 */
	String getPhoneticForSort() {
		// With a Japanese system locale, kana comes first and name is the fallback; otherwise name
		// comes first and kana is the fallback. If both are null the result is "".
		if(this.getSystemLocale().equals(Locale.JAPAN)) {
			return StringUtils.defaultString(this.kana, StringUtils.defaultString(this.name));
		} else {
			return StringUtils.defaultString(this.name, StringUtils.defaultString(this.kana));
		}
	}

	/**
	 * getPhonetic
	 * 
	 */
	String getPhonetic(final Locale locale) {
		return (locale.equals(Locale.JAPAN))? this.kana : this.name;
	}

	/**
	 * getNameForSort
	 * 
	 */
	String getNameForSort() {
		// Returns the localized name for the system locale, else the base name, else "". For
		// example, on an en_US system with no "en" entry, the base name is returned.
		return StringUtils.defaultString(getName(this.getSystemLocale()), StringUtils.defaultString(this.name));
	}

	/**
	 * getRootAccount
	 */
	public int getRootAccount(){
		return 2000000;
	}

	@Override
	public boolean isInvisible() {
		// True when the id falls in either of the reserved ranges declared on Acct.
		return (
				Acct.reservedMidRange.contains(this.accountId)
				|| Acct.reservedGidRange.contains(this.accountId)
				);
	}

	/**
	 * getter of Group permitFlag.
	 * 
	 * @return
	 */
	public int getPermitFlag() {
		return permitFlag;
	}

	/**
	 * setter of Group permitFlag.
	 * 
	 * @param permitFlag
	 */
	protected void setPermitFlag(int permitFlag) {
		this.permitFlag = permitFlag;
	}

	@Override
	public boolean equals(Object obj) {
		// Any Acct with the same id is equal, whatever its class; hashCode returns that id, which
		// keeps the two consistent.
		if(obj instanceof Acct) {
			int aid1 = getAccountId();
			Acct a = (Acct)obj;
			int aid2 = a.getAccountId();
			return ((aid1 == aid2));
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getAccountId();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Renders, for example, "[1001] {taro}", or just "[1001] " when the login id is null.
		sb.append("[" + getAccountId() + "] ");
		sb.append( (getLoginId() == null)? "" : "{" + getLoginId() + "}");

		return sb.toString();
	}

	/**
	 * システムデフォルトのLocaleオブジェクトを参照
	 * 
	 * @return
	 */
	private Locale getSystemLocale() {
		// The first resolved value is cached in the static field, so later changes to the
		// system.locale property are not seen.
		if (systemLocale != null) {
			return systemLocale;
		}

		Locale _locale = null;

		try {
			String strLocale = System.getProperty("system.locale");
			if (strLocale != null) {
				// Expects a value like "ja_JP". A value without an underscore makes toks[1] throw,
				// and the catch then uses the JVM default locale.
				String[] toks = strLocale.split("_");
				_locale = new Locale(toks[0], toks[1]);
			} else {
				_locale = Application.getHibikiApplication().getSystemLocale();
			}
		} catch (Exception e) {
			// If the locale can NOT be obtained, it assumes that
			// a system locale is default platform locale.
			_locale = Locale.getDefault();
		}

		systemLocale = _locale;
		return systemLocale;
	}
	
}
