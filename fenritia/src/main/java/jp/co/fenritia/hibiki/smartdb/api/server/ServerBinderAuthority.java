/*
 * Answers whether an account may create, delete, edit or view a binder by asking the underlying
 * binder's authority checker. Callers first set the account and the target: the binder for delete,
 * edit and view, and the parent for create. The parent starts as the root binder. Targets can be
 * given as objects, ids or keys, and ids and keys are loaded through the BinderManager. Each check
 * builds a new checker from the current binder or parent and the account, so setters may be called
 * again between checks to reuse one instance.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.BinderAuthority;
import jp.co.fenritia.hibiki.smartdb.api.BinderManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.TypeException;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.UsageException;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link BinderAuthority} implementation.
 *
 * @see ServerDocumentAuthority
 */
public class ServerBinderAuthority implements BinderAuthority {

    private static final Log log = LogFactory.getLog(ServerBinderAuthority.class);

    /**
     * Loads binders for setBinderId, setBinderKey and setParentCabinetId; it is supplied once, in
     * the constructor.
     */
    private BinderManager bman;

    /**
     * Parent binder checked by the creatable method; the root binder by default.
     */
    private APIBinder parent = new ServerAPIBinder(RootBinder.singleton);
    private APIBinder binder;
    /**
     * While false, setParentCabinetId accepts only a cabinet as parent and rejects a plain binder
     * with TypeException.
     */
    private boolean allowBinderAsParent = false;
    private Account account;

    /**
     * Create a new instance of {@link BinderAuthority}.
     *
     * @param binderManager {@link BinderManager}
     */
    public ServerBinderAuthority(BinderManager binderManager) {
        this.bman = binderManager;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCreatable() throws UsageException {
        // Creation is judged on whether the parent allows children; the binder field is not
        // consulted here.
        BinderAuthorityChecker bac = getBinderAuthorityAdaptee(parent);
        return bac.isChildCreatable();
    }

    public boolean isDeletable() throws UsageException {
        // Delete, edit and view are judged on binder, so setBinder, setBinderId or setBinderKey
        // must run first or a UsageException follows.
        BinderAuthorityChecker bac = getBinderAuthorityAdaptee(binder);
        return bac.isDeletable();
    }

    public boolean isEditable() throws UsageException {
        BinderAuthorityChecker bac = getBinderAuthorityAdaptee(binder);
        return bac.isEditable();
    }

    @Override
    public boolean isViewable() throws UsageException {
        BinderAuthorityChecker bac = getBinderAuthorityAdaptee(binder);
        return bac.isVisible();
    }

    @Override
    public BinderAuthority setAccount(Account account) {
        this.account = account;
        return this;
    }

    /**
     * Set an account by its id.
     *
     * @param accountId
     * @return this
     */
    public BinderAuthority setAccountId(int accountId) {
        this.account = SmartdbAPI.getAccount(accountId);
        return this;
    }

    @Override
    public BinderAuthority setBinder(APIBinder binder) {
        this.binder = binder;
        return this;
    }

    /**
     * Set id of the binder to be processed.
     *
     * @param binderId
     * @return this
     * @throws NotFoundException
     */
    public BinderAuthority setBinderId(long binderId) throws NotFoundException {
        // Skips the reload when a binder with the same id is already set, so repeated calls with
        // one id do no lookup.
        if (binder != null && binder.getId() == binderId) {
            // nothing to do
            return this;
        }

        try {
            binder = bman.loadBinder(binderId);
            if (binder == null) {
                log.warn("binder[" + binderId + "] not found");
                throw new NotFoundException();
            }
        } catch (Exception e) {
            // Clears binder on any failure, including the not-found case thrown just above, so
            // later checks raise UsageException instead of judging an earlier binder; the caught
            // exception becomes the cause.
            binder = null;
            throw new NotFoundException(e);
        }

        return this;
    }

    /**
     * Set binder by binder key.
     *
     * @param binderKey
     * @return this
     * @throws NotFoundException
     */
    public BinderAuthority setBinderKey(String binderKey) throws NotFoundException {
        try {
            // Resolves the key to an id and reuses setBinderId; any failure, a NotFoundException
            // from setBinderId included, is wrapped in a new NotFoundException.
            long binderId = bman.findBinderIdByKey(binderKey);
            this.setBinderId(binderId);
        } catch (Exception e) {
            throw new NotFoundException(e);
        }

        return this;
    }

    /**
     * Set id of parent cabinet.
     *
     * @param parentId
     * @return this
     */
    public BinderAuthority setParentCabinetId(long parentId) throws NotFoundException, TypeException {
        if (parent != null && parent.getId() == parentId) {
            // nothing to do
            return this;
        }

        boolean isCabinet = false;

        // check existence of parent
        try {
            // Id 0 selects the root binder, the same as the default parent, and any other id is
            // loaded. If loading returns null, parent stays null, so isCreatable throws
            // UsageException until a valid parent is set.
            parent = (parentId != 0) ? bman.loadBinder(parentId) : new ServerAPIBinder(RootBinder.singleton);
            if (parent == null) {
                log.warn("cabinet[" + parentId + "] not found");
                throw new NotFoundException();
            }

            isCabinet = parent.isCabinet();
        } catch (Exception e) {
            throw new NotFoundException(e);
        }

        // binder as parent
        if (!allowBinderAsParent) {
            // check type of the parent
            if (!isCabinet) {
                log.warn("expected cabinet, got binder[" + parentId + "]");
                // Clears parent before throwing, so a rejected binder is never used by
                // isCreatable.
                parent = null;
                throw new TypeException();
            }
        }

        return this;
    }

    private BinderAuthorityChecker getBinderAuthorityAdaptee(APIBinder binder) throws UsageException {
        if (binder == null) {
            throw new UsageException("isAccessible() called while binder/parent is null");
        }

        try {
            // The cast requires a ServerAPIBinder. Any exception from the cast, the account
            // conversion or the checker lookup is reported as UsageException.
            return ((ServerAPIBinder) binder).getAdaptee().getAuthorityChecker(
            	ServerService.getInsuiteAccount(account)
                /* obtain insuite account object from the API account object */
            );
        } catch (Exception e) {
            throw new UsageException("isAccessible() called while user is null");
        }
    }
}
