package jp.co.fenritia.hibiki.smartdb.api;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.TypeException;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.UsageException;

/**
 * Authority class for binder permissions.
 */
public interface BinderAuthority {

    /**
     * Set account by ID.
     *
     * @param accountId
     * @return the BinderAuthority object
     */
    public BinderAuthority setAccountId(int accountId);

    /**
     * Set account.
     *
     * @param account
     * @return the BinderAuthority object
     */
    public BinderAuthority setAccount(Account account);

    /**
     * Set parent cabinet by ID.
     *
     * @param cabinetId
     * @return the BinderAuthority object
     * @throws jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException
     * @throws jp.co.fenritia.hibiki.smartdb.api.exceptions.TypeException
     */
    public BinderAuthority setParentCabinetId(long cabinetId)
            throws NotFoundException, TypeException;

    /**
     * Set binder by ID.
     *
     * @param binderId
     * @return the BinderAuthority object
     * @throws jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException
     */
    public BinderAuthority setBinderId(long binderId) throws NotFoundException;

    /**
     * Set binder by key.
     *
     * @param binderKey
     * @return the BinderAuthority object
     * @throws jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException
     */
    public BinderAuthority setBinderKey(String binderKey)
            throws NotFoundException;

    /**
     * Set binder.
     *
     * @param binder
     * @return the BinderAuthority object
     */
    public BinderAuthority setBinder(APIBinder binder);

    /**
     * Check if creation is allowed.
     *
     * @return true when creation is allowed. Otherwise, false.
     * @throws
     * jp.co.fenritia.hibiki.smartdb.api.exceptions.UsageException
     */
    public boolean isCreatable() throws UsageException;

    /**
     * Check if viewing is allowed.
     *
     * @return true when viewing is allowed. Otherwise, false.
     * @throws
     * jp.co.fenritia.hibiki.smartdb.api.exceptions.UsageException
     */
    public boolean isViewable() throws UsageException;

    /**
     * Check if editing is allowed.
     *
     * @return true when editing is allowed. Otherwise, false.
     * @throws
     * jp.co.fenritia.hibiki.smartdb.api.exceptions.UsageException
     */
    public boolean isEditable() throws UsageException;

    /**
     * Check if deletion is allowed.
     *
     * @return true when deletion is allowed. Otherwise, false.
     * @throws
     * jp.co.fenritia.hibiki.smartdb.api.exceptions.UsageException
     */
    public boolean isDeletable() throws UsageException;
}
