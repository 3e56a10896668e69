/*
 * Holds one account's fields, which the DAOs in this package set directly, and answers relation
 * questions by asking its manager for an id list under a string key and wrapping the ids in an
 * AccountList. Keys follow a pattern: "sup-<depth>-<1|2>" for groups above, "sub-<depth>" for
 * members below, and fixed keys for projects, administrators and administered groups. Attributes
 * are loaded on first request and reloaded after expireCachedbject. The manager and the load flag
 * are transient, so after deserialization the account finds its manager through the application
 * and reads its attributes again.
 */
package jp.co.fenritia.insuite.common.account.insuite;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.insuite.common.account.AbstractAccount;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplicationImpl;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

/**
 * An account row of the account tables. Relations (groups above, members below, superiors) are
 * asked from the account manager that loaded it.
 */
public class InsuiteAccount extends AbstractAccount {

	private static final long serialVersionUID = 1L;

	/**
	 * Null after deserialization; getManager then looks it up again.
	 */
	private transient InsuiteAccountManager manager;

	/**
	 * expireCachedbject resets this, so the next getAttribute reads the tables again.
	 */
	private transient boolean attributesLoaded;

	/**
	 * Package-private; the DAOs write these fields directly, without setters.
	 */
	int id;
	int type;
	int status;
	int primary;
	int sortOrder;
	int permitFlag;
	String loginId;
	String password;
	String email;
	String name;
	String kana;
	String description;
	Locale locale;
	TimeZone timeZone;
	/**
	 * Keyed by lower-case language code; only non-empty values are stored.
	 */
	final Map<String, String> names = new TreeMap<String, String>();
	final Map<String, String> descriptions = new TreeMap<String, String>();

	InsuiteAccount(InsuiteAccountManager manager) {
		this.manager = manager;
	}

	InsuiteAccountManager getManager() {
		if (manager == null) {
			manager = ((HibikiApplicationImpl) Application.getHibikiApplication()).findInsuiteAccountManager();
		}
		return manager;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public int getStatus() {
		return status;
	}

	public int getPermitFlag() {
		return permitFlag;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getName(Locale locale) {
		// Falls back to the base name when the language has no name; for example Locale.US looks
		// up "en".
		return StringUtils.defaultIfEmpty(names.get(lang(locale)), name);
	}

	@Override
	public String getPhoneticName() {
		return StringUtils.defaultIfEmpty(kana, name);
	}

	@Override
	public String getPhoneticName(Locale locale) {
		// Only Japanese, or a null locale, which lang reads as "ja", uses the kana; any other
		// language gets the localized name.
		return Locale.JAPANESE.getLanguage().equals(lang(locale)) ? getPhoneticName() : getName(locale);
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getDescription(Locale locale) {
		return StringUtils.defaultIfEmpty(descriptions.get(lang(locale)), description);
	}

	private static String lang(Locale locale) {
		// A null locale counts as Japanese.
		return locale != null ? locale.getLanguage().toLowerCase() : "ja";
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public String getLoginId() {
		return loginId;
	}

	@Override
	public Locale getLocale() {
		return locale != null ? locale : super.getLocale();
	}

	@Override
	public TimeZone getTimeZone() {
		return timeZone != null ? timeZone : super.getTimeZone();
	}

	@Override
	public int getSortOrder() {
		return sortOrder;
	}

	@Override
	public int getPrimaryAssignedAccount() {
		return primary;
	}

	@Override
	public int getRootAccount() {
		return Acct.INSUITE_ROOT_GID;
	}

	@Override
	public boolean isInvisible() {
		return Acct.reservedMidRange.contains(id) || Acct.reservedGidRange.contains(id);
	}

	@Override
	public boolean isSystemAdministrator() {
		return id == Acct.INSUITE_SYS_ADMIN_MID || status == Acct.STATUS_SUPERUSER;
	}

	/**
	 * The account tables keep the MD5 digest (hex) of the password.
	 */
	@Override
	public boolean verifyPassword(String password) {
		// Only user accounts with a stored digest that are neither disabled nor deleted can match;
		// the hex comparison ignores case.
		return type == Acct.TYPE_USER && this.password != null && password != null && status != Acct.STATUS_DISABLED
				&& status != Acct.STATUS_DELETED && this.password.equalsIgnoreCase(DigestUtils.md5Hex(password));
	}

	/**
	 * Members of an open group are seen by everybody; those of a restricted group only by the
	 * members of the group and of the groups above or below it.
	 */
	@Override
	public boolean canSeeSubordinate(Account user) throws Exception {
		// Open groups, a null user and system administrators need no membership check.
		if (permitFlag != Acct.PERMIT_RESTRICTED || user == null || user.isSystemAdministrator()) {
			return true;
		}
		Set<Integer> userGroups = user.getSuperordinateAccounts(0);
		// Depth 0 asks for every level, so the user may be in this group anywhere above, share a
		// group above with it, or be a member anywhere below it.
		return userGroups.contains(id) || getSuperordinateAccounts(0).stream().anyMatch(userGroups::contains)
				|| getSubordinateAccounts(0).contains(user.getId());
	}

	@Override
	public boolean hasSubordinateGroupAccount() throws Exception {
		// Depth 1, so only direct child groups are checked.
		return !getSubordinateGroupAccounts(1).isEmpty();
	}

	@Override
	public AccountList getAssignedAccountList() throws Exception {
		// "sup-1-2" asks for the direct groups, enabled ones only; the variant below with "-1"
		// keeps disabled groups.
		return getManager().createAccountList(getManager().getList("sup-1-2", this));
	}

	@Override
	public AccountList getAssignedAccountListWithDisabledAccount() throws Exception {
		return getManager().createAccountList(getManager().getList("sup-1-1", this));
	}

	@Override
	public AccountList getAssignedProject() throws Exception {
		return getManager().createAccountList(getManager().getList("asnpj", this));
	}

	@Override
	public AccountList getSuperordinateAccountList(int depth) throws Exception {
		// For example depth 0 gives "sup-0-2", every group above at any level, while depth 1 gives
		// the direct ones only.
		return getManager().createAccountList(getManager().getList("sup-" + depth + "-2", this));
	}

	@Override
	public AccountList getSuperordinateAccountListWithDisabledAccount(int depth) throws Exception {
		return getManager().createAccountList(getManager().getList("sup-" + depth + "-1", this));
	}

	@Override
	public Set<Integer> getSuperordinateAccounts(int depth) throws Exception {
		return getSuperordinateAccountList(depth).getIdSet();
	}

	@Override
	public AccountList getSubordinateAccountList(int depth) throws Exception {
		return getManager().createAccountList(getManager().getList("sub-" + depth, this));
	}

	@Override
	public AccountList getSubordinateGroupAccountList(int depth) throws Exception {
		return getSubordinateAccountList(depth).filteredList(Acct.TYPE_GROUP);
	}

	@Override
	public AccountList getSubordinateUserAccountList(int depth) throws Exception {
		return getSubordinateAccountList(depth).filteredList(Acct.TYPE_USER);
	}

	@Override
	public AccountList getAllSubordinateUserAccountList() throws Exception {
		return getSubordinateUserAccountList(0);
	}

	@Override
	public Set<Integer> getSubordinateAccounts(int depth) throws Exception {
		return getSubordinateAccountList(depth).getIdSet();
	}

	@Override
	public Set<Integer> getSubordinateGroupAccounts(int depth) throws Exception {
		return getSubordinateGroupAccountList(depth).getIdSet();
	}

	@Override
	public Set<Integer> getSubordinateUserAccounts(int depth) throws Exception {
		return getSubordinateUserAccountList(depth).getIdSet();
	}

	@Override
	public AccountList getMyAdministrators() throws Exception {
		return getManager().createAccountList(getManager().getList("myadm", this));
	}

	@Override
	public AccountList getAdministratableAccountList() throws Exception {
		return getManager().createAccountList(getManager().getList("admin", this));
	}

	@Override
	public AccountList getSuperior(SuperiorType type) {
		return getManager().getSuperior(type, id);
	}

	@Override
	public AccountList getSuperior() {
		// The principal superiors come first, and the proxies are merged into that list.
		AccountList list = getSuperior(SuperiorType.PRINCIPAL);
		list.merge(getSuperior(SuperiorType.PROXY));
		return list;
	}

	@Override
	public void expireCachedbject() {
		super.expireCachedbject();
		attributesLoaded = false;
	}

	/**
	 * Entries of the user information (IS_MEMBER_INFO) or group extension (IS_GROUP_EXT) tables,
	 * read when first asked.
	 */
	@Override
	public Object getAttribute(String name) throws Exception {
		// Locked on the attribute map, so two threads cannot both load and add the attributes.
		synchronized (attributes) {
			if (!attributesLoaded) {
				attributes.putAll(getManager().getDao().loadAttributes(this));
				attributesLoaded = true;
			}
			// The exact name is tried first, then its lower-case form, because loadAttributes
			// stores column labels in lower case.
			return attributes.containsKey(name) ? attributes.get(name) : attributes.get(name.toLowerCase());
		}
	}
}
