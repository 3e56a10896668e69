package jp.co.fenritia.hibiki.api.common.account;

import jp.co.fenritia.insuite.common.account.AccountComparator;

/**
 * Compares accounts in a fixed chain: null and early results from from first, then root, status,
 * type, sort order, phonetic name, name and id. The first nonzero step wins.
 */
public class StandardAccountComparator {

    /**
     * Holds the pair from the last from call, so one instance compares one pair at a time and from
     * must run before the compareX methods.
     */
    private Account account1;
    private Account account2;

    AccountComparator comparator = new AccountComparator();

    /**
     * account instance 比較済み？
     * @param account1 アカウント1
     * @param account2 アカウント2
     * @return 0 account1 と account2 同じアカウント（どちらも null の場合を含む）;
     *          それ以上比較してはならない
     *         1 account1 は null、account2 は null ではない
     *         -1 account2 は null、account1 は null ではない
     *         それ以外 account1 と account2 はnullではなく違うアカウント;
     *          内部の比較器の判定結果（null なら比較を続ける）
     */
    public Integer from(Account account1, Account account2) {
    	this.account1 = account1;
    	this.account2 = account2;

    	Integer result = null;
    	// Checked first so that two nulls, or an account against itself, give 0 before the null
    	// rules apply. A null account sorts after any non-null one.
    	if (account1 == account2) {
    		result = 0;
    	} else if (account1 == null) {
    		result = 1;
    	} else if (account2 == null) {
    		result = -1;
    	}

    	// When the result is decided here, the inner comparator is not called for this pair.
    	if (result != null) {
    		return result;
    	}

    	// May return null, which tells compare to go on with the chain below.
    	return comparator.from(account1.getAdaptee(),
    			account2.getAdaptee());
    }

    /**
     * root account 比較？
     * @return 0 なら存在しない; root account は存在しない account1 と account2
     *        <0 account1 比較結果は小さい（より上に表示されるアカウント）
     *        >0 account2 比較結果より大きい (account より下位のアカウントに表示される)
     */
    public int compareRoot() {
    	// Takes no pair. compare calls it only after from has been called for the current pair.
    	return comparator.compareRoot();
    }

    /**
     * status ( ライセンス他） 比較？
     * @return 0, status のレベルは同じ
     *        >0, account2 有効
     *        <0, account1 有効
     */
    public int compareStatus() {
    	return comparator.compareStatus();
    }

    /**
     * type 比較
     * <p>コメント：typeの登録順は組織図の表示順（アルファベット順ではない）を参照してください
     * @return 0, type は一緒
     *         >0, account2 が先にある
     *         <0, account1 が先にある
     */
    public int compareType() {
    	return comparator.compareType();
    }

    /**
     * sort order 比較
     * @return 0, 同じ  >0, account2 は account1よりさきにある
     *         <0, account1 は account2 より前にある
     */
    public int compareSortOrder() {
    	return comparator.compareSortOrder();
    }

    /**
     * phonetic name 比較 (used sort when language is japanese)
     * @return 0, 一緒 >0, account2 より後ろにある <0, account1 より後ろにある
     */
    public int comparePhoneticName() {
    	return comparator.comparePhoneticName();
    }

    /**
     * 通常の名前比較
     * @return 0, account1 と account2 と同じ名前; >0, account2 より後ろにある; <0, account1 より後ろにある
     */
    public int compareName() {
    	return comparator.compareName();
    }

    /**
     * アカウントID比較
     * @return 0, account1 と account2 と同じID;
     * >0, account1 と account2 は違うID;
     * <0, account1 and account2 は違うID;
     */
    public int compareId() {
    	return comparator.compareId();
    }

    public Account getAccount1() {
    	return account1;
    }

    public Account getAccount2() {
    	return account2;
    }

    /**
     * 2つのアカウントの大きさを比較する
     * このメソッドは相反するので注意が必要です
     *   アカウントの組み合わせ毎 x と y :compare(x, y) == -compare(y, x) ;
     *   アカウントの組み合わせ毎 x, y, z : ((compare(x, y)>0) && (compare(y, z)>0)) implies
     *   compare(x, z)>0;
     *   アカウントの組み合わせ毎 x, y, : compare(x, y)==0 implies that
     *   compare(x, z)==compare(y, z) がすべての z;
     * @param account1 アカウントの一つ目
     * @param account2 アカウントの2つ目
     * @return 0 account1 と account2 は同じ; >0, account1 は account2 より大きい;
     *        <0, account1 は account2 より小さい
     */
    public int compare(Account account1, Account account2) {
    	// A non-null result from from ends the comparison, e.g. 1 when only account1 is null.
    	// Otherwise each step below runs only when all earlier steps tied.
    	Integer decidedResult = from(account1, account2);
    	if (decidedResult != null) {
    		return decidedResult;
    	}

    	int result = compareRoot();
    	if (result != 0) {
    		return result;
    	}

    	result = compareStatus();
    	if (result != 0) {
    		return result;
    	}

    	result = compareType();
    	if (result != 0) {
    		return result;
    	}

    	// Example: two accounts equal in root, status and type but with different sort orders are
    	// ordered by sort order, and their names are never compared.
    	result = compareSortOrder();
    	if (result != 0) {
    		return result;
    	}

    	result = comparePhoneticName();
    	if (result != 0) {
    		return result;
    	}

    	result = compareName();
    	if (result != 0) {
    		return result;
    	}

    	result = compareId();
    	if (result != 0) {
    		return result;
    	}

    	// Reached only when every step ties.
    	return 0;
    }

    /**
     * StandardAccountComparator -> AccountComparator
     *
     * @param apiAccountComparator StandardAccountComparator
     * @return AccountComparator
     */
    public static AccountComparator convertAccountComparator(final StandardAccountComparator apiAccountComparator) {
        // Adapts this comparator to the AccountComparator type. Every call is forwarded to
        // apiAccountComparator, so the adapter shares its stored pair.
        AccountComparator ac = new AccountComparator() {

            @Override
            public Integer from(jp.co.fenritia.insuite.common.account.Account account1, jp.co.fenritia.insuite.common.account.Account account2) {
                // Each call wraps both accounts in new Account objects.
                return apiAccountComparator.from(new Account(account1), new Account(account2));
            }

            @Override
            public int compareRoot() {
                return apiAccountComparator.compareRoot();
            }

            @Override
            public int compareStatus() {
                return apiAccountComparator.compareStatus();
            }

            @Override
            public int compareType() {
                return apiAccountComparator.compareType();
            }

            @Override
            public int compareSortOrder() {
                return apiAccountComparator.compareSortOrder();
            }

            @Override
            public int comparePhoneticName() {
                return apiAccountComparator.comparePhoneticName();
            }

            @Override
            public int compareName() {
                return apiAccountComparator.compareName();
            }

            @Override
            public int compareId() {
                return apiAccountComparator.compareId();

            }

            public jp.co.fenritia.insuite.common.account.Account getAccount1() {
                jp.co.fenritia.hibiki.api.common.account.Account account1 = apiAccountComparator.getAccount1();
                // Maps back to the wrapped account; null stays null.
                return account1 != null ? account1.getAdaptee() : null;
            }

            public jp.co.fenritia.insuite.common.account.Account getAccount2() {
                jp.co.fenritia.hibiki.api.common.account.Account account2 = apiAccountComparator.getAccount2();
                return account2 != null ? account2.getAdaptee() : null;
            }

            public int compare(jp.co.fenritia.insuite.common.account.Account account1, jp.co.fenritia.insuite.common.account.Account account2) {
                // Repeats the chain of StandardAccountComparator.compare, so keep both orders the
                // same.
                Integer decidedResult = from(account1, account2);
                if (decidedResult != null) {
                    return decidedResult;
                }

                int result = compareRoot();
                if (result != 0) {
                    return result;
                }

                result = compareStatus();
                if (result != 0) {
                    return result;
                }

                result = compareType();
                if (result != 0) {
                    return result;
                }

                result = compareSortOrder();
                if (result != 0) {
                    return result;
                }

                result = comparePhoneticName();
                if (result != 0) {
                    return result;
                }

                result = compareName();
                if (result != 0) {
                    return result;
                }

                result = compareId();
                if (result != 0) {
                    return result;
                }

                return 0;
            }
        };
        return ac;
    }
}
