/*
 * Holds the account, time, type and freshness flag of one lock as values fixed at construction,
 * which the SmartLock getters return unchanged. Nothing in the class changes them later. One
 * constructor takes an account object directly; the other takes an account id and resolves it
 * first.
 */
package jp.co.fenritia.hibiki.smartdb.api.service;

import java.util.Date;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.api.smartdb.SmartLock;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;

public class SmartLockImpl implements SmartLock {
    
    private Account lockAccount;
    
    private Date lockTime;
    
    private SmartLock.LockType lockType;
    
    /**
     * Passed in by the caller and only read back through isFresh.
     */
    private boolean fresh;
    
    public SmartLockImpl(Account lockAccount, Date lockTime, LockType lockType, boolean fresh) {
        this.lockAccount = lockAccount;
        this.lockTime = lockTime;
        this.lockType = lockType;
        this.fresh = fresh;
    }
    
    /**
     * The account is looked up once, here, through SmartdbAPI.getAccount, so every later
     * getLockAccount call returns that same lookup result.
     */
    public SmartLockImpl(int accountId, Date lockTime, LockType lockType, boolean fresh) {
        this.lockAccount = SmartdbAPI.getAccount(accountId);
        this.lockTime = lockTime;
        this.lockType = lockType;
        this.fresh = fresh;
    }
    
    /* (non-Javadoc)
     * @see jp.co.fenritia.hibiki.api.smartdb.SmartLock#getLockAccount()
     */
    @Override
    public Account getLockAccount() {
        return lockAccount;
    }

    /* (non-Javadoc)
     * @see jp.co.fenritia.hibiki.api.smartdb.SmartLock#getLockTime()
     */
    @Override
    public Date getLockTime() {
        return lockTime;
    }

    /* (non-Javadoc)
     * @see jp.co.fenritia.hibiki.api.smartdb.SmartLock#getLockType()
     */
    @Override
    public LockType getLockType() {
        return lockType;
    }

    /* (non-Javadoc)
     * @see jp.co.fenritia.hibiki.api.smartdb.SmartLock#isFresh()
     */
    @Override
    public boolean isFresh() {
        return fresh;
    }
    
}
