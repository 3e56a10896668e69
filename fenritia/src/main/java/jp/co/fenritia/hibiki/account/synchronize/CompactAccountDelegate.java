/*
 * Adapts a CompactAccount to AbstractAccount, so the account ordering defined there can be applied
 * to compact records. Each getter reads the wrapped object at call time, so later changes to it
 * are visible. Only id, name, reading, permit flag, primary parent, sort order, status and type
 * are available, plus a constant root account. Methods that need the account tree, administrators,
 * projects or visibility throw UnsupportedOperationException, so the wrapper only suits code that
 * reads those plain values.
 */
package jp.co.fenritia.hibiki.account.synchronize;

import java.util.Set;

import jp.co.fenritia.insuite.common.account.AbstractAccount;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

public class CompactAccountDelegate extends AbstractAccount {
	
	/**
	 * The wrapped record, held by reference and never replaced.
	 */
	private final CompactAccount delegate;
	
	public CompactAccountDelegate(CompactAccount compactAccount) {
		delegate = compactAccount;
	}
	
	@Override
	public int getId() {
		return delegate.getId();
	}
	
	@Override
	public String getName() {
		return delegate.getName();
	}
	
	/**
	 * The phonetic reading, read through CompactAccount's package-private getter, which this class
	 * can reach because both are in the same package.
	 */
	public String getPhoneticName() {
		return delegate.getPhonetic();
	}
	
	public int getPermitFlag() {
		return delegate.getPermitFlag();
	}
	
	@Override
	public int getPrimaryAssignedAccount() {
		// The primary parent id stored in CompactAccount.
		return delegate.getPrimary();
	}
	
	public int getSortOrder() {
		return delegate.getSortOrder();
	}
	
	@Override
	public int getStatus() {
		return delegate.getStatus();
	}
	
	@Override
	public int getType() {
		return delegate.getType();
	}
	
	/*
	 * unsupported operations
	 */
	
	@Override
	public AccountList getSubordinateAccountList(int depth) throws Exception {
		// Hierarchy lookups fail when called instead of returning empty lists, since the compact
		// record holds no links to other accounts.
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}

	@Override
	public AccountList getSubordinateGroupAccountList(int depth) throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}

	@Override
	public AccountList getSubordinateUserAccountList(int depth) throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}

	public AccountList getAllSubordinateUserAccountList() throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	
	@Override
	public AccountList getSuperordinateAccountList(int depth) throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	
	@Override
	public AccountList getAssignedAccountList() throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	
	/**
	 * Returns the same value for every wrapped account, equal to Acct.INSUITE_ROOT_GID; the
	 * wrapped record is not consulted.
	 */
	@Override
	public int getRootAccount() throws Exception {
		// return Group_RootAccount
		return 2_000_000;
	}
	
	public AccountList getSuperior(Account.SuperiorType type) {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	
	public AccountList getSuperior() {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	
	@Override
	public boolean isSystemAdministrator() throws Exception {
		// Administrator checks throw as well, so any code path that calls them cannot run on this
		// wrapper.
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	
	public AccountList getMyAdministrators() throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	
	public AccountList getAdministratableAccountList() throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	
	public boolean hasSubordinateGroupAccount() throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	
	@Override
	public Set<Integer> getSuperordinateAccounts(int bottomLimit) throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	
	public Set<Integer> getSubordinateAccounts(int depth) throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	
	@Override
	public Set<Integer> getSubordinateGroupAccounts(int depth) throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	
	public Set<Integer> getSubordinateUserAccounts(int depth) throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	
	@Override
	public boolean canSeeSubordinate(Account user) throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	
	@Override
	public boolean isInvisible() {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	
	public AccountList getAssignedProject() throws Exception {
		throw new UnsupportedOperationException("Method invocation not supported in delegate");
	}
	
}
