/*
 * Adapts an InsuiteAcct to AbstractAccount so that the comparison defined there can order
 * synchronization entities. The identity and ordering getters forward to the wrapped account,
 * using its sort-oriented name and phonetic values. The hierarchy, assignment and administration
 * queries throw UnsupportedOperationException, because the delegate holds only the one wrapped
 * account. InsuiteAcct.compareTo creates a fresh pair of delegates on each call.
 */
package jp.co.fenritia.hibiki.account.synchronize;

import java.util.Set;

import jp.co.fenritia.insuite.common.account.AbstractAccount;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 *
 * InsuiteAcct を AbstractAccount として比較するための委譲クラス。
 *
 */
public class InsuiteAcctDelegate extends AbstractAccount {

	/**
	 * Stored by reference, so each getter reflects the wrapped account's current values.
	 */
	private final InsuiteAcct delegate;

	/**
	 * コンストラクタ
	 */
	public InsuiteAcctDelegate(InsuiteAcct compactAccount) {
		this.delegate = compactAccount;
	}

	/**
	 * アカウントIDの取得
	 */
	@Override
	public int getId() {
		return this.delegate.getAccountId();
	}

	/**
	 * アカウント名の取得
	 */
	@Override
	public String getName() {
		// Returns the sort name rather than InsuiteAcct.getName: the localized name for the system
		// locale, else the base name, else "". It is therefore never null.
		return this.delegate.getNameForSort();
	}

	/**
	 * ユーザーの音声読みの取得
	 */
	public String getPhoneticName() {
		// Kana comes first on a Japanese system locale and name first otherwise; the result is
		// never null.
		return this.delegate.getPhoneticForSort();
	}

	/**
	 * パーミッションフラグの取得
	 */
	public int getPermitFlag() {
		return this.delegate.getPermitFlag();
	}

	/**
	 * 優先所属情報の取得
	 */
	@Override
	public int getPrimaryAssignedAccount() {
		// Forwards the stored parent id, which InsuiteAcctDAO fills from PRIMARY_GID for users and
		// from PARENT for groups.
		return this.delegate.getPrimaryParentId();
	}

	/**
	 * 同一階層での並び順の取得
	 */
	public int getSortOrder() {
		return this.delegate.getSortOrder();
	}

	/**
	 * ステータス情報の取得
	 */
	@Override
	public int getStatus() {
		return this.delegate.getStatus();
	}

	/**
	 * アカウントタイプの取得
	 */
	@Override
	public int getType() {
		return this.delegate.getType();
	}

	/**
	 * 指定した深さの配下アカウントを取得.
	 */
	@Override
	public AccountList getSubordinateAccountList(int depth) throws Exception {
		// Lookups of related accounts cannot be answered from a single wrapped entity, so this
		// method and the other query methods below throw.
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	/**
	 * 指定した深さの配下グループを取得.
	 */
	@Override
	public AccountList getSubordinateGroupAccountList(int depth) throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	/**
	 * 指定した深さの配下ユーザーを取得.
	 */
	@Override
	public AccountList getSubordinateUserAccountList(int depth) throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	public AccountList getAllSubordinateUserAccountList() throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}

	/**
	 * 指定した深さの上位アカウントを取得.
	 */
	@Override
	public AccountList getSuperordinateAccountList(int depth) throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	/**
	 * 割り当てアカウントリストを取得する。
	 */
	@Override
	public AccountList getAssignedAccountList() throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	/**
	 * オージナルアカウントを取得する。
	 */
	@Override
	public int getRootAccount() throws Exception {
		// Returns the same fixed value as InsuiteAcct.getRootAccount, with no lookup.
		return 2000000;
	}
	/**
	 * 該当タイプの上位アカウントを取得する。
	 * .
	 */
	public AccountList getSuperior(Account.SuperiorType type) {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	/**
	 * 上位アカウントを取得する。
	 * .
	 */
	public AccountList getSuperior() {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	@Override
	public boolean isSystemAdministrator() throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	/**
	 * 自分の管理者権限を取得する。
	 */
	public AccountList getMyAdministrators() throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	public AccountList getAdministratableAccountList() throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	/**
	 * 配下のグループ項目があるかどうかを取得する。
	 */
	public boolean hasSubordinateGroupAccount() throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	/**
	 * 上位の項目を取得する。
	 */
	@Override
	public Set<Integer> getSuperordinateAccounts(final int max) throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	/**
	 * 下位項目を取得する。
	 */
	public Set<Integer> getSubordinateAccounts(final int max) throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	/**
	 * 下位グループを取得する。
	 */
	@Override
	public Set<Integer> getSubordinateGroupAccounts(final int max) throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	/**
	 * 下位ユーザを取得する。
	 */
	public Set<Integer> getSubordinateUserAccounts(final int max) throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}

	/**
	 * 見れるかどうかを確認。
	 */
	@Override
	public boolean canSeeSubordinate(Account user2) throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	/**
	 * 不可視判定.
	 * .
	 */
	@Override
	public boolean isInvisible() {
		// Throws even though the wrapped InsuiteAcct answers isInvisible itself from its reserved
		// id ranges.
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	public AccountList getAssignedProject() throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}

}
