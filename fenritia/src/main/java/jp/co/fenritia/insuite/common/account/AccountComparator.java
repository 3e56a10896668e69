package jp.co.fenritia.insuite.common.account;

import java.text.Collator;

import jp.co.fenritia.hibiki.account.synchronize.Acct;

/**
 * Compares one pair of accounts step by step: {@link #from} takes the pair and decides at once
 * when it can (same object, nulls); each compareX then returns a negative number when account1
 * comes first.
 */
public class AccountComparator {

	protected Account account1;

	protected Account account2;

	/** Display order of the types: organization, grade, project, user, then the others. */
	private static final int[] TYPE_ORDER = { 5, 3, 0, 2, 1, 6, 6, 7, 6, 4 };

	public Integer from(Account account1, Account account2) {
		this.account1 = account1;
		this.account2 = account2;
		if (account1 == account2) {
			return 0;
		} else if (account1 == null) {
			return 1;
		} else if (account2 == null) {
			return -1;
		}
		return null;
	}

	public int compareRoot() {
		return Boolean.compare(!isRoot(account1), !isRoot(account2));
	}

	private static boolean isRoot(Account a) {
		try {
			return a.getId() == a.getRootAccount();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Valid accounts (active, restricted, super user) come before disabled and deleted ones.
	 */
	public int compareStatus() {
		return Boolean.compare(account1.getStatus() >= Acct.STATUS_DISABLED, account2.getStatus() >= Acct.STATUS_DISABLED);
	}

	public int compareType() {
		return Integer.compare(typeOrder(account1.getType()), typeOrder(account2.getType()));
	}

	private static int typeOrder(int type) {
		return type >= 0 && type < TYPE_ORDER.length ? TYPE_ORDER[type] : TYPE_ORDER.length;
	}

	public int compareSortOrder() {
		return Integer.compare(account1.getSortOrder(), account2.getSortOrder());
	}

	public int comparePhoneticName() {
		return compareText(account1.getPhoneticName(), account2.getPhoneticName());
	}

	public int compareName() {
		return compareText(account1.getName(), account2.getName());
	}

	public int compareId() {
		return Integer.compare(account1.getId(), account2.getId());
	}

	/**
	 * Empty text sorts last; other text in the order of the platform collator.
	 */
	private static int compareText(String s1, String s2) {
		boolean e1 = s1 == null || s1.isEmpty();
		boolean e2 = s2 == null || s2.isEmpty();
		if (e1 || e2) {
			return Boolean.compare(e1, e2);
		}
		return Collator.getInstance().compare(s1, s2);
	}
}
