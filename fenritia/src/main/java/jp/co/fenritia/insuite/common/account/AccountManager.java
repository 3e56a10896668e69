/*
 * Declares the lookups behind accounts: by id, by login id, or by login id and password; keyword
 * and name searches under a parent account; the root account ids; a factory for account lists; and
 * batch reads of extra user and group values, each returned as a map from account id to a string
 * array for a locale and a set of indices.
 */
package jp.co.fenritia.insuite.common.account;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Looks up accounts and their attributes.
 */
public interface AccountManager {

	Account getAccountInstance(int accountId) throws SQLException;

	Account findByLoginId(String loginId) throws SQLException;

	/**
	 * @return the account when the password is right, otherwise null
	 */
	Account verifyPassword(String loginId, String password) throws SQLException;

	/**
	 * The offset and limit arguments page the result, so a caller that wants every match must
	 * repeat the call with growing offsets.
	 */
	AccountList find(int parentId, String[] keywords, int depth, int matchMode, List<Integer> status, List<Integer> types,
			int offset, int limit) throws Exception;

	AccountList findByName(String[] names, int parentId, int type, int matchMode) throws Exception;

	/**
	 * Returns plain ids rather than accounts; callers resolve each one through getAccountInstance.
	 */
	int[] getRootAccounts() throws SQLException;

	AccountList createAccountList();

	boolean isRobot(Account account);

	String getInfoUrl(int accountId);

	Map<Integer, String[]> getUserInfoInfo(Collection<Integer> ids, Locale locale, int[] indices) throws SQLException;

	Map<Integer, String[]> getUserInfoProf(Collection<Integer> ids, Locale locale, int[] indices) throws SQLException;

	Map<Integer, String[]> getGroupExtText(Collection<Integer> ids, Locale locale, int[] indices) throws SQLException;

	Map<Integer, String[]> getGroupExtOpt(Collection<Integer> ids, Locale locale, int[] indices) throws SQLException;

	Map<Integer, String[]> getGroupExtCheck(Collection<Integer> ids, Locale locale, int[] indices) throws SQLException;

	Map<Integer, String[]> getGroupExtTextarea(Collection<Integer> ids, Locale locale, int[] indices) throws SQLException;
}
