/*
 * Creates, loads, deletes and purges binders. Creation and loading take no database session, while
 * delete and purge run inside the caller's DatabaseSession on behalf of an account.
 */
package jp.co.fenritia.insuite.brd.binder;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public interface BinderFactory {
    public Binder createNewBinder(Account account) throws BinderException;
    
    public Binder createNewBinder(String types, Account account) throws BinderException;
    
    public Binder loadBinder(long sid) throws BinderException;
    
    public void deleteBinder(DatabaseSession session, Binder binder, Account owner) throws BinderException;
    
    public void purgeBinder(DatabaseSession session, Binder binder, Account owner) throws BinderException;

}
