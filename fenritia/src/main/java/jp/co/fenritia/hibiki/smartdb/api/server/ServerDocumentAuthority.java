/*
 * Answers whether an account may bulk-operate on, create, delete, edit or view documents in a
 * binder. Each check first builds a binder authority checker from the current binder and account.
 * The document checks then derive a document checker from that binder checker and the document's
 * data record. Bulk operation and creation need only the binder, while delete, edit and view also
 * need a document. Targets may be given as objects or loaded by id or key, and setRecordId needs
 * the binder to be set first.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.BinderManager;
import jp.co.fenritia.hibiki.smartdb.api.DocumentAuthority;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.UsageException;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link DocumentAuthority} implementation.
 *
 * @see ServerBinderAuthority
 */
public class ServerDocumentAuthority implements DocumentAuthority {

    private static final Log log = LogFactory.getLog(ServerDocumentAuthority.class);

    /**
     * bman resolves binders for setBinderId and setBinderKey; dman loads documents for
     * setRecordId.
     */
    private BinderManager bman;
    private DocumentManager dman;

    /**
     * Given in the constructor and replaceable through setAccount or setAccountId; every check
     * converts it to the underlying account.
     */
    private Account account;
    private APIBinder binder;
    private APIDocument document;

    /**
     * Create a new instance of {@link DocumentAuthority}.
     *
     * @param binderManager
     * @param documentManager
     * @param account
     */
    public ServerDocumentAuthority(BinderManager binderManager, DocumentManager documentManager, Account account) {
        this.bman = binderManager;
        this.dman = documentManager;
        this.account = account;
    }

    public boolean isBulkOperatable() throws UsageException {
        // Needs only binder; document may still be null here.
        BinderAuthorityChecker bac = getBinderAuthorityAdaptee();
        return bac.isBulkOperationEnabled();
    }

    @Override
    public boolean isCreatable() throws UsageException {
        BinderAuthorityChecker bac = getBinderAuthorityAdaptee();
        return bac.isDocumentCreatable();
    }

    @Override
    public boolean isDeletable() throws UsageException {
        BinderAuthorityChecker bac = getBinderAuthorityAdaptee();
        // Both checkers are rebuilt on each call, so the answer follows the binder, document and
        // account set at that moment.
        DocumentAuthorityChecker dac = getDocumentAuthorityAdaptee(bac);

        return dac.isDeletable();
    }

    @Override
    public boolean isEditable() throws UsageException {
        BinderAuthorityChecker bac = getBinderAuthorityAdaptee();
        DocumentAuthorityChecker dac = getDocumentAuthorityAdaptee(bac);

        return dac.isEditable();
    }

    @Override
    public boolean isViewable() throws UsageException {
        BinderAuthorityChecker bac = getBinderAuthorityAdaptee();
        DocumentAuthorityChecker dac = getDocumentAuthorityAdaptee(bac);

        return dac.isViewable();
    }

    @Override
    public DocumentAuthority setAccount(Account account) {
        this.account = account;
        return this;
    }

    /**
     * Set an account by its id.
     *
     * @param accountId
     * @return this
     */
    public DocumentAuthority setAccountId(int accountId) {
        this.account = SmartdbAPI.getAccount(accountId);
        return this;
    }

    public DocumentAuthority setBinder(APIBinder binder) {
        this.binder = binder;
        return this;
    }

    /**
     * Set the id of the binder to which the document belongs.
     *
     * @param binderId
     * @return this
     */
    @Override
    public DocumentAuthority setBinderId(long binderId) throws NotFoundException {
        // Skips the lookup when a binder with this id is already set. The current document is left
        // as it is, so reset it with setRecordId or setDocument when switching binders.
        if (binder != null && binder.getId() == binderId) {
            // nothing to do
            return this;
        }

        try {
            binder = bman.loadBinder(binderId);
            // A null result is thrown and caught just below, so a missing binder and a lookup
            // error both leave as a NotFoundException wrapping the cause; after a null result,
            // binder is null.
            if (binder == null) {
                log.warn("binder[" + binderId + "] not found");
                throw new NotFoundException();
            }
        } catch (Exception e) {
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
    public DocumentAuthority setBinderKey(String binderKey) throws NotFoundException {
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

    @Override
    public DocumentAuthority setDocument(APIDocument document) {
        this.document = document;
        return this;
    }

    /**
     * Set the id of the document.
     * Pass 0 to make a document null.
     *
     * @param recordId
     * @return this
     */
    public DocumentAuthority setRecordId(long recordId) throws NotFoundException, UsageException {
        // Id 0 clears the document, so later delete, edit or view checks throw UsageException
        // until a document is set again.
        if (recordId == 0) {
            if (document != null) {
                document = null;
            }
        } else {
            // The document is looked up inside binder, so the binder must be set first; otherwise
            // a UsageException is thrown and document is left unchanged.
            if (binder == null) {
                log.warn("recordId must be set after the binder be set");
                throw new UsageException();
            }

            try {
                // A null result is turned into an exception, so a missing record and a load error
                // both end as the same NotFoundException, logged with both ids; no cause is
                // attached.
                document = dman.loadDocument(binder.getId(), recordId);
                if (document == null) {
                    // TODO: remove if underlying implementation will throw an exception on error
                    throw new Exception();
                }
            } catch (Exception e) {
                log.warn("document[" + recordId + "] does not exist in binder[" + binder.getId() + "]");
                throw new NotFoundException();
            }
        }

        return this;
    }

    private BinderAuthorityChecker getBinderAuthorityAdaptee() throws UsageException {
        if (binder == null) {
            throw new UsageException("isCreatable() called while binder is null");
        }

        try {
            // The cast requires a ServerAPIBinder. Any failure in the cast, the account conversion
            // or the checker lookup becomes UsageException.
            return ((ServerAPIBinder) binder).getAdaptee().getAuthorityChecker(
            	ServerService.getInsuiteAccount(this.account)
                /* obtain insuite account object from the API account object */
            );
        } catch (Exception e) {
            throw new UsageException("isCreatable() called while user is null");
        }
    }

    private DocumentAuthorityChecker getDocumentAuthorityAdaptee(BinderAuthorityChecker bac) throws UsageException {
        if (document == null) {
            throw new UsageException("isDeletable() called while document is null");
        }

        try {
            // The cast requires a ServerAPIDocument. Only BinderException is turned into
            // UsageException; other exceptions reach the caller unchanged.
            return bac.getDocumentAuthorityChecker(
                    ((ServerAPIDocument) document).getDataRecord()
            );
        } catch (BinderException e) {
            throw new UsageException("isDeletable() called while SmartCabinet is null?");
        }
    }
}
