/*
 * Looks up accounts through the AccountManager taken from the hibiki Application and wraps them as
 * Account objects. getCache builds a new instance and fetches the manager on each call, so this
 * class keeps no accounts between calls. getAccount never returns null, substituting placeholder
 * accounts for missing ids and failures, while getAccountByLoginId returns null when nothing
 * matches. getAccountExtAttributes checks indices against Account's ExtAttrInfo ranges and then
 * sends one bulk query to the manager chosen by ExtType.
 */
package jp.co.fenritia.hibiki.api.common.account;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.hibiki.api.common.HbkApiIncorrectUseException;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.system.Application;

/**
 * アカウントキャッシュクラス。
 * 
 * AccountManagerを用いてアカウントを取得するクラス。
 */
public class HbkAccountCache {
	/**
	 * Set once in the constructor; every lookup on this instance goes through it.
	 */
	private AccountManager accountManager = null;

	private HbkAccountCache() {
		this.accountManager = Application.getHibikiApplication().getAccountManager();
	}
	
	/**
	 * ファクトリーメソッド
	 * アカウントキャッシュを返す。
	 * 
	 * @return アカウントキャッシュ
	 */
	public static HbkAccountCache getCache() {
		// A fresh instance per call, so callers may keep one instance or call this again.
		return new HbkAccountCache();
	}

	/**
	 * アカウントIDからアカウントを取得する。
	 * 
	 * @param id アカウントID
	 * @return アカウント
	 */
	public Account getAccount(int id) {
		// Any exception, including HbkApiIncorrectUseException from an unknown type or status
		// code, becomes an error account carrying the requested id.
		try {
			jp.co.fenritia.insuite.common.account.Account adaptee = accountManager.getAccountInstance(id);
			if (adaptee == null) {
				//	見つからない場合はnullではなく、非存在アカウントを返す。
				return Account.createNonexistentAccount(id);
			}
			Account adapter = new Account(adaptee);
			return adapter;
		} catch (Exception e) {
			return Account.createErrorAccount(id, e);
		}
	}

	/**
	 * ログインIDからアカウントを取得する。
	 * 該当するアカウントが見つからない場合はnull。
	 * 
	 * @param loginId ログインID
	 * @return アカウント
	 */
	public Account getAccountByLoginId(String loginId) {
		// Returns null when nothing matches; a failed lookup throws an unchecked exception instead.
		try {
			jp.co.fenritia.insuite.common.account.Account adaptee = accountManager.findByLoginId(loginId);
			if (adaptee == null) {
				return null;
			}
			Account adapter = new Account(adaptee);
			return adapter;
		} catch (Exception e) {
			throw new IllegalStateException("Account lookup by login id failed.", e);
		}
	}
	
	/**
	 * 各種ユーザ・グループ属性を一括して取得する。
	 * 
	 * @param gids アカウントIDのコレクション。nullまたは空の場合はnullを返す。
	 * @param locale ユーザのlocale。
	 * @param extType 取得する拡張属性の種別。
	 * @param indices 取得する属性値の番号。
	 * @return ユーザ・グループ属性値のマップ。
	 * @throws SQLException 属性値の取得に失敗した場合。
	 * @throws HbkApiIncorrectUseException indicesの値が範囲外の場合。
	 */
	public Map<Integer, String[]> getAccountExtAttributes(Collection<Integer> gids, Locale locale, Account.ExtType extType, int[] indices) throws SQLException {
		// Null or empty gids return null rather than an empty map.
		if ((gids == null) || gids.isEmpty()) {
			return null;
		}

		Account.ExtAttrInfo extAttrInfo = Account.getExtAttrInfo(extType);
		// Each index is checked before any query runs; USER_INFO with indices 1 and 11 throws on
		// 11, and a null indices array throws NullPointerException.
		for (Integer index: indices) {
			if ((index < extAttrInfo.min) || (extAttrInfo.max < index)) {
				throw new HbkApiIncorrectUseException("err.Account.ExtNumIsOutOfRange", "HbkApiCom", extType.toString(), Integer.toString(index), Integer.toString(extAttrInfo.min), Integer.toString(extAttrInfo.max));
			}
		}

		Map<Integer, String[]> result;
		switch (extType) {
			case USER_INFO:    result = accountManager.getUserInfoInfo(gids, locale, indices); break;
			case USER_PROF:    result = this.accountManager.getUserInfoProf(gids, locale, indices); break;
			case GROUP_TEXT:   result = this.accountManager.getGroupExtText(gids, locale, indices); break;
			case GROUP_PULLDOWN: result = this.accountManager.getGroupExtOpt(gids, locale, indices); break;
			case GROUP_CHECKBOX:  result = this.accountManager.getGroupExtCheck(gids, locale, indices); break;
			case GROUP_TEXTBOX:  result = this.accountManager.getGroupExtTextarea(gids, locale, indices); break;
			default: throw new IllegalArgumentException("This ExtType(" + extType + ") is unknown!");
		}

		return result;
	}
}
