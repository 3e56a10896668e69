/*
 * Gives one account access to binders and their document records: finding a binder with a
 * visibility check, loading, creating and saving records, and reading or writing typed item values
 * by item id or handle through the inner ExtDocument. The account given to the constructor is the
 * shared state: loads, updates, master-reference lookups and formula evaluation all run with it,
 * and creating or saving throws IllegalStateException when it is null. A caller usually gets a
 * Binder from getBinder, gets an ExtDocument from loadDocument or newDocument, changes its values,
 * may call updateDynaItems to recompute calculated items, and then saves with an updateRecord
 * overload. The static helpers sort form items by type descriptor, mode and auto-calculation flags
 * to decide whether they may be searched, sorted, aggregated or used in trees, history or
 * triggers. Other static helpers find the message types and data filters a binder may use.
 */
package jp.co.fenritia.insuite.brd.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.graph.FormItemGraph;
import jp.co.fenritia.hibiki.smartdb.graph.FormItemGraphException;
import jp.co.fenritia.hibiki.smartdb.master.InterfaceItemWrapper;
import jp.co.fenritia.hibiki.smartdb.master.MasterReferItemWrapper;
import jp.co.fenritia.hibiki.smartdb.master.MasterView;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.DataRecordSelectorData;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.DataRecordSource;
import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.helper.StringBeanWithFilter;
import jp.co.fenritia.insuite.smartcab.impl.AbstractBlock;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.ContainerItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DateData;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.SmartFormImpl;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;
import jp.co.fenritia.insuite.smartcab.impl.dyna.LookupException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.message.impl.MessageUtil;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.htmlparser.Parser;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.util.ParserException;

/**
 * An instance is not tied to one binder and can serve several. Every ExtDocument it creates reads
 * loadAccount from this instance instead of keeping its own reference.
 */
public class SmartdbUtil {

    private static final Log log = LogFactory.getLog(SmartdbUtil.class);

    /**
     * The account used for every load, permission check and update. It may be null: getBinder then
     * skips the visibility check, loads pass a null account, and newDocument and updateRecord
     * throw IllegalStateException.
     */
    private Account loadAccount = null;

    /**
     * Create a new SmartDbUtil which will do a loding data with a specified user account information.
     *
     * @param account the account for data loading and update
     */
    public SmartdbUtil(Account account) {
        // The account is stored as given, with no validation. A null account gives an instance
        // that can only read, because the methods that create or save documents reject it.
        loadAccount = account;
    }

    /**
     * Get Binder by binder id. The method will check the load permission and throw ActionErrorException if a such binder does not exist or the loading user have not the permission to load the binder.
     *
     * @param binderId binder id
     * @return the binder
     * @deprecated use getBinder(long)
     */
    @Deprecated
    public Binder getBinder(Integer binderId) {
        // A null id returns null here, while the long overload raises the noBinder error for a
        // binder it cannot find. Any other value is unboxed and passed on, so loading and
        // permission checks follow the long overload.
        if (binderId == null) return null;
        return this.getBinder(binderId.longValue());
    }

    /**
     * Get Binder by binder id. The method will check the load permission and throw ActionErrorException if a such binder does not exist or the loading user have not the permission to load the binder.
     *
     * @param binderId binder id
     * @return the binder
     */
    public Binder getBinder(long binderId) {
        Binder binder;
        try {
            // A BinderException from the factory and a null result both end in the same noBinder
            // ActionErrorException. Callers can tell a load failure from a missing binder only
            // through the error log.
            binder = BRD.getBinderFactory().loadBinder(binderId);
        } catch (BinderException e) {
            log.error("failed to load binder " + binderId, e);
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }

        if (binder == null) {
            log.debug("Binder is not found (binderId=" + binderId);
            throw new ActionErrorException("Document.message.noBinder","BRD");
        }

        // The visibility check runs only when an account was supplied, so with a null account any
        // binder that loads is returned. A visible binder need not allow document creation;
        // newDocument checks that separately.
        if (loadAccount != null) {
            BinderAuthorityChecker checker = binder.getAuthorityChecker(loadAccount);
            if (!checker.isVisible()) {
                throw new ActionErrorException("Error.message.accessDenied", "BRD");
            }
        }

        return binder;
    }

    /**
     * get a SmartForm of a binder
     *
     * @param binder binder object
     * @return SmartForm
    */
    public SmartForm getSmartForm(Binder binder){
        try {
            // A BinderException while reaching the cabinet or form is logged with the binder id
            // and becomes the noForm ActionErrorException. A null form is returned as it is,
            // whereas newDocument rejects a null form.
            return binder.getSmartCabinet().getForm();
        } catch (BinderException e) {
            log.error("failed to get SmartForm " + binder.getId(), e);
            throw new ActionErrorException("Document.message.noForm", "BRD");
        }
    }

    /**
     * Search across binders. Not implemented; always returns null.
     *
     * @param binders extended binders for searching.
     * @param viewIds the view record set will be get, set null to get data from no view.
     * @param pageNo the page number of the result set which start from 0
     * @param pageSize the page size of the result set
     * @return null
     */
    public DataRecordSet findAcrossBinder(Binder[] binders, int[] viewIds, int pageNo, int pageSize) {
        return null;
    }

    /**
     * Load a document from database.
     *
     * @param binder binder object
     * @param recordId record id of the document to load
     * @return the input document
     * @throws Exception if some exception occur
    */
    public ExtDocument loadDocument(Binder binder, long recordId) throws Exception {

        // Asks only for active records: DelFlag.ACTIVE makes the next overload pass includeDeleted
        // as false, with basic info and with no item-id restriction.
        return loadDocument(binder, recordId, DelFlag.ACTIVE);
    }

    /**
     * Load a document from database.
     *
     * @param binder binder object
     * @param recordId record id
     * @return the input document
     * @throws Exception if some exception occur
    */
    public ExtDocument loadDocument(Binder binder, long recordId, DelFlag delFlag) throws Exception {
        // Only DelFlag.DELETED turns includeDeleted on; ACTIVE, null or any other flag gives
        // false. For example, DELETED asks for the record even if it was deleted, while ACTIVE
        // does not. Basic info is always requested and itemIds is null, so every item's data is
        // loaded.
        return loadDocument(binder, recordId, DelFlag.DELETED.equals(delFlag), true, null);
    }

    /**
     * Load a document from database.
     *
     * @param binder binder object
     * @param recordId record id of the document to load
     * @param includeDeleted whether deleted records are included
     * @param withBasicInfo if true then retrieves basic info with the result
     * @param itemIds if not empty then retrieves only item data specified by the argument, otherwise retrieves all data
     * @return the input document
     * @throws Exception if some exception occur
     */
    public ExtDocument loadDocument(Binder binder, long recordId, boolean includeDeleted, boolean withBasicInfo, Set<Integer> itemIds) throws Exception {

        // The session is opened only for this read and closed by try-with-resources when the
        // method returns, so the returned ExtDocument holds no database session. The two null
        // arguments and the true before itemIds are passed to SmartDatabase.get unchanged.
        try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
            SmartCabinet cab = binder.getSmartCabinet();
            SmartDatabase database = cab.getDatabase();
            DataRecord record = database.get(db, recordId, loadAccount, null, null, includeDeleted, withBasicInfo, true, itemIds);
            return new ExtDocument(binder, record);
        }
    }

    /**
     * Load a document from a DataRecord object.
     *
     * @param binder binder object
     * @param record data record object
     * @return the input document
     * @throws Exception if some exception occur
    */
    public ExtDocument loadDocument(Binder binder, DataRecord record) throws Exception {

        // No database access and no permission check. The given record is only wrapped, so the
        // caller must already have loaded it with a suitable account.
        return new ExtDocument(binder, record);
    }

    /**
     * Create a new ExtDocument object in the binder.
     *
     * @param binder binder object
     * @return the input document
     * @throws Exception if some exception occur
     */
    public ExtDocument newDocument(Binder binder, boolean checkPermission) throws Exception {

        // The checks run in a fixed order and the first one that fails decides the error: binder,
        // account, create permission (when requested), cabinet, then form. The account check comes
        // before the permission check because the checker is built from the account.
        if (binder == null) {
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }

        if (loadAccount == null) {
            throw new IllegalStateException("you must assign a user account to SmartDbUtil to create a new document.");
        }

        // With checkPermission false the document is built for any account that was set, and
        // isDocumentCreatable is skipped. Visibility is not checked on this path either.
        if (checkPermission) {
            // check the authority
            BinderAuthorityChecker bac = binder.getAuthorityChecker(loadAccount);
            if (!bac.isDocumentCreatable()) {
                throw new ActionErrorException("Error.message.accessDenied", "BRD");
            }
        }

        SmartCabinet cabinet = binder.getSmartCabinet();
        if (cabinet == null) {
            throw new ActionErrorException("Cabinet.message.noCabinet", "BRD");
        }

        SmartForm smartForm = cabinet.getForm();
        if (smartForm == null) {
            throw new ActionErrorException("Document.message.noForm", "BRD");
        }

        DataRecord record = null;
        try {
            // The record is parsed from parameters created with no request, for the loading
            // account. clearDocumentInit sits in the finally block so the state set by
            // setDocumentInit is reset even when parsing throws.
            ReferenceUtil.setDocumentInit();
            record = smartForm.parseHttpFormParameters(loadAccount, HttpFormParameters.create(null, loadAccount), cabinet, 0L, Integer.MAX_VALUE, true);
        } finally {
            ReferenceUtil.clearDocumentInit();
        }
        ExtDocument extdocument = new ExtDocument(binder, record);

        return extdocument;
    }

     /**
     * Update a document.
     *
     * @param binder binder object
     * @param doc document object
     * @param updateFullTextSearchIndex update full text search index or not
     * @throws Exception if some exception occur
     */
    public void updateRecord(Binder binder, ExtDocument doc, boolean updateFullTextSearchIndex) throws Exception {
        // Saves in a new transaction with history updated and a null item-id set passed to the
        // database update.
        updateRecord(binder, doc, updateFullTextSearchIndex, true, (Set)null);
    }

     /**
     * Update a document in its own transaction.
     *
     * @param binder binder object
     * @param doc document object
     * @param updateFullTextSearchIndex update full text search index or not
     * @throws Exception if some exception occur
     */
    public void updateRecord(Binder binder, ExtDocument doc, boolean updateFullTextSearchIndex, boolean updateHistory, Set<Integer> itemIds) throws Exception {

        // This overload owns the whole transaction: it begins, runs the session-based update, and
        // commits. Any exception rolls back and is rethrown unchanged, and the session is closed
        // in every case. Callers that already hold a transaction should use the DatabaseSession
        // overloads, because this one always opens its own session.
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            db.beginTransaction();
            updateRecord(db, binder, doc, updateFullTextSearchIndex, updateHistory, itemIds);
            db.commit();
        } catch (Exception e) {
            db.rollback();
            throw e;
        } finally {
            db.close();
        }
    }


    /**
     * Update a document.
     *
     * @param binder binder object
     * @param doc document object
     * @throws Exception if some exception occur
    */
    public void updateRecord(Binder binder, ExtDocument doc) throws Exception {

        // Shorthand that also updates the full-text search index and, through the three-argument
        // overload, runs in its own transaction.
        updateRecord(binder, doc, true);
    }

    public void updateRecord(DatabaseSession db, Binder binder, ExtDocument doc, boolean updateFullTextSearchIndex) throws Exception {

        // Runs inside the caller's session and never begins, commits or rolls back, so the caller
        // decides when the change becomes permanent. History is updated and the item-id set is
        // null.
        if (loadAccount == null) {
            throw new IllegalStateException("you must assign a user account to SmartDbUtil to run an update.");
        }

        binder.getSmartCabinet().getDatabase().update(db, doc.getRecord(), loadAccount, updateFullTextSearchIndex, true, null);
    }

    public void updateRecord(DatabaseSession db, Binder binder, ExtDocument doc, boolean updateFullTextSearchIndex,
            boolean updateHistory, Set<Integer> itemIds) throws Exception {

        if (loadAccount == null) {
            throw new IllegalStateException("you must assign a user account to SmartDbUtil to run an update.");
        }

        // Same as the four-argument session overload, but the caller can turn history off and
        // choose the item ids passed to SmartDatabase.update. The account check still comes first,
        // so nothing is written without an account.
        binder.getSmartCabinet().getDatabase().update(db, doc.getRecord(), loadAccount, updateFullTextSearchIndex, updateHistory, itemIds);
    }


    public void updateRecord(DatabaseSession db, Binder binder, ExtDocument doc) throws Exception {

        // Defaults: full-text index and history are both updated, the item-id set is null, and the
        // caller's session is used.
        updateRecord(db, binder, doc, true, true, null);
    }

    /**
     * Get form item by handle
     *
     * @param binder binder
     * @param handle item handle
     * @return form item
     * @throws Exception if some exception occur
    */
    public FormItem getFormItem(Binder binder, String handle) throws Exception {

        // Returns whatever findItem gives for the handle. ExtDocument.getDataByHandle makes the
        // same lookup and treats a null result as an unknown handle.
        SmartForm form = binder.getSmartCabinet().getForm();
        return form.findItem(handle);
    }

    /**
     * get form item by id
     *
     * @param binder binder
     * @param iid item id
     * @return form item
     * @throws Exception if some exception occur
    */
    public FormItem getFormItem(Binder binder, Integer iid) throws Exception {

        // Looks the item up by its numeric id instead of its handle. The Integer is passed as it
        // is, so a null id goes straight to findItem.
        SmartForm form = binder.getSmartCabinet().getForm();
        return form.findItem(iid);
    }

    /**
     * Extract plain text from html. Returns the html itself if it cannot be parsed.
     *
     * @param html html text
     * @return plain text
     */
    public String getTextFromHtml(String html) {
        try {
            // setLinks and setCollapse are options of the htmlparser string visitor. The filter is
            // given a pattern that matches strings starting with <? and ending with />, for
            // example <?xml-stylesheet href="a"/>.
            StringBeanWithFilter sb = new StringBeanWithFilter();
            sb.setLinks(true);
            sb.setCollapse(true);
            sb.setFilterPattern("^<\\?.*\\/>$");
            Parser htmlParser = new Parser(new Lexer(html));
            htmlParser.visitAllNodesWith(sb);
            // Entities are decoded after the text is collected, so &lt;b&gt; in the source comes
            // back as the literal <b>. defaultString turns a null result into an empty string.
            String text = StringEscapeUtils.unescapeHtml(sb.getStrings());
            return StringUtils.defaultString(text);
        } catch (ParserException e) {
            // When parsing fails, the input is returned unchanged with its markup, and the whole
            // html goes to the warning log.
            log.warn("failed to get text from html " + html, e);
            return html;
        }
    }

    /**
     * An extended SmartCabient.Document. All methods with handle can be used instead of iid version.
     */
    public class ExtDocument {
        /**
         * The binder supplies the form used for handle and choice lookups, and the record holds
         * the values. Both are set once by the private constructor, so only code in SmartdbUtil,
         * through loadDocument and newDocument, can create documents.
         */
        private Binder _binder = null;
        private DataRecord _record = null;

        /**
         * returns a DataRecord object
         * @return DataRecord object
         */
        public DataRecord getRecord() {
            // Returns the held record, so changes made through the setters are what updateRecord
            // later saves, since updateRecord reads the record through this getter.
            return _record;
        }

        private ExtDocument(Binder binder, DataRecord record) {
            _binder = binder;
            _record = record;
        }

        private FormItemData getDataByHandle(String handle) throws BinderException {
            // An unknown handle is logged and gives null. The handle-based getters turn that null
            // into a null result, while the setters and number getters expect the handle to exist.
            FormItem item = _binder.getSmartCabinet().getForm().findItem(handle);
            if (item == null) {
                log.error("no item with handle " + handle);
                return null;
            }

            return _record.getData(item);
        }

        public void setText(Integer iid, String text) throws Exception {

            // The cast expects the item to hold TextData. Any other data type raises
            // ClassCastException before a value changes.
            TextData data = (TextData) _record.getData(iid);
            data.setValue(text);
        }

        public void setText(String handle, String text) throws Exception {
            TextData data = (TextData) getDataByHandle(handle);
            data.setValue(text);
        }

        public String getText(Integer iid) throws Exception {

            // When the record has no data for the id the result is null; otherwise getValue's
            // result is returned as it is.
            TextData t = (TextData) _record.getData(iid);
            if( t==null )
                return null;
            return t.getValue();
        }

        public String getText(String handle) throws Exception {
            TextData t = (TextData) getDataByHandle(handle);
            if( t==null )
                return null;
            return t.getValue();
        }

        public void setAccount(Integer iid, Account user) throws Exception {

            // Replaces instead of appending: the old account list is cleared and a new list
            // holding only this user is set. For example, a field listing two accounts ends up
            // with just the one given.
            AccountListData account = (AccountListData) _record.getData(iid);
            setAccount(account, user);
        }

        public void setAccount(String handle, Account user) throws Exception {
            AccountListData account = (AccountListData) getDataByHandle(handle);
            setAccount(account, user);
        }

        /**
         * Same replacement as the Account overload, but the single entry is added from the int mid
         * through AccountList.add(mid, true).
         */
        public void setAccount(Integer iid, int mid) throws Exception {

            AccountListData account = (AccountListData) _record.getData(iid);
            setAccount(account, mid);
        }

        public void setAccount(String handle, int mid) throws Exception {
            AccountListData account = (AccountListData) getDataByHandle(handle);
            setAccount(account, mid);
        }

        private void setAccount(AccountListData account, Account user) {
            // clear runs first, then a new one-entry list is set, so after the call the data holds
            // exactly one account.
            account.clear();
            AccountList newAccount = new AccountList();
            newAccount.add(user);
            account.setDataList(newAccount);
        }

        private void setAccount(AccountListData account, int mid) {
            account.clear();
            AccountList newAccount = new AccountList();
            newAccount.add(mid, true);
            account.setDataList(newAccount);
        }

        public AccountList getAccountList(Integer iid) throws Exception {

            // Gives null when the record has no such data; otherwise returns what
            // getAccountDataList provides.
            AccountListData account = (AccountListData) _record.getData(iid);
            if (account == null) {
                return null;
            }
            return account.getAccountDataList();
        }

        public AccountList getAccountList(String handle) throws Exception {
            AccountListData account = (AccountListData) getDataByHandle(handle);
            if (account == null) {
                return null;
            }
            return account.getAccountDataList();
        }

        public void setDate(Integer iid, Date date) throws Exception {

            // Expects DateData to exist for the item. The Date is handed to setDateValue as given.
            DateData data = (DateData) _record.getData(iid);
            data.setDateValue(date);
        }

        public void setDate(String handle, Date date) throws Exception {
            DateData data = (DateData) getDataByHandle(handle);
            data.setDateValue(date);
        }

        public Date getDate(Integer iid) throws Exception {

            // When the record has no data for the id the result is null; otherwise getDateValue's
            // result is returned.
            DateData t = (DateData) _record.getData(iid);
            if( t==null )
                return null;
            return t.getDateValue();
        }

        public Date getDate(String handle) throws Exception {
            DateData t = (DateData) getDataByHandle(handle);
            if( t==null )
                return null;
            return t.getDateValue();
        }

        public void setNumber(Integer iid, long value) throws Exception {

            NumberData data = (NumberData) _record.getData(iid);
            data.setValue(value);
        }

        public void setNumber(String handle, long value) throws Exception {
            NumberData data = (NumberData) getDataByHandle(handle);
            data.setValue(value);
        }

        public long getNumber(Integer iid) throws Exception {

            // The number getters have no null guard. The item must exist with NumberData whose
            // value is set, because getValue() is turned into a primitive. Use getNumberDoubleData
            // when the value may have a fraction, since longValue gives an integer.
            NumberData t = (NumberData) _record.getData(iid);
            return t.getValue().longValue();
        }

        public long getNumber(String handle) throws Exception {
            NumberData t = (NumberData) getDataByHandle(handle);
            return t.getValue().longValue();
        }

        /**
         * Handle-only variant that reads the value as a double. It has the same precondition: the
         * NumberData must exist and hold a value.
         */
        public double getNumberDoubleData(String handle) throws Exception {
            NumberData t = (NumberData) getDataByHandle(handle);
            return t.getValue().doubleValue();
        }

        /**
         * The item comes from the form and the data from the record, both by the same id. The item
         * supplies the valid options and the data stores the checked one.
         */
        public void setChoiceData(Integer iid, Integer id) throws Exception {
            SmartForm form = _binder.getSmartCabinet().getForm();
            ChoiceItem item = (ChoiceItem) form.findItem(iid);
            ChoiceData data = (ChoiceData) _record.getData(iid);
            setChoiceData(item, data, id);
        }

        public void setChoiceData(String handle, Integer id) throws Exception {
            SmartForm form = _binder.getSmartCabinet().getForm();
            ChoiceItem item = (ChoiceItem) form.findItem(handle);
            ChoiceData data = (ChoiceData) getDataByHandle(handle);
            setChoiceData(item, data, id);
        }

        private void setChoiceData(ChoiceItem item, ChoiceData data, Integer id) throws Exception {
            // Validation comes first: an id that getOption does not know throws
            // IllegalArgumentException before clear, so the old selection stays. A valid id
            // replaces any earlier selection with exactly one checked choice.
            Choice choice = item.getOption(id);
            if (choice == null) {
                throw new IllegalArgumentException(id + " is not a valid choice for this item");
            }
            data.clear();
            data.setChecked(choice);
        }

        public int getChoiceData(Integer iid) throws Exception {
            ChoiceData data = (ChoiceData) _record.getData(iid);
            return getChoiceData(data);
        }

        public int getChoiceData(String handle) throws Exception {
            ChoiceData data = (ChoiceData) getDataByHandle(handle);
            return getChoiceData(data);
        }

        private int getChoiceData(ChoiceData data) throws Exception {
            Map<Long, String> m = data.getSelectedMap();
            // Nothing selected gives -1, which callers must tell apart from a real choice id.
            if (m.isEmpty()) {
                return -1;
            }
            // Returns the first key of the selected map; for example, a map {7=Red} gives 7. With
            // several selections, the one returned depends on the map's iteration order. The Long
            // key is narrowed with intValue.
            return ((Number)m.keySet().iterator().next()).intValue();
        }

        public void setMultiChoiceData(Integer iid, Integer[] ids) throws Exception {
            SmartForm form = _binder.getSmartCabinet().getForm();
            ChoiceItem item = (ChoiceItem) form.findItem(iid);
            ChoiceData data = (ChoiceData) _record.getData(iid);
            setMultiChoiceData(item, data, ids);
        }

        public void setMultiChoiceData(String handle, Integer[] ids) throws Exception {
            SmartForm form = _binder.getSmartCabinet().getForm();
            ChoiceItem item = (ChoiceItem) form.findItem(handle);
            ChoiceData data = (ChoiceData) getDataByHandle(handle);
            setMultiChoiceData(item, data, ids);
        }

        private void setMultiChoiceData(ChoiceItem item, ChoiceData data, Integer[] ids) throws Exception {
            // clear runs before the loop, so the ids fully replace the old selection, and an empty
            // array leaves nothing checked. Each id is checked when it is reached. For example,
            // with ids {1, 99} where 99 is unknown, choice 1 is checked, then
            // IllegalArgumentException is thrown after the old selection is already gone.
            data.clear();
            for (Integer id : ids) {
                Choice choice = item.getOption(id);
                if (choice == null) {
                    throw new IllegalArgumentException(id + " is not a valid choice for this item");
                }
                data.setChecked(choice);
            }
        }

        public int[] getMultiChoiceData(Integer iid) throws Exception {
            ChoiceData data = (ChoiceData) _record.getData(iid);
            return getMultiChoiceData(data);
        }

        public int[] getMultiChoiceData(String handle) throws Exception {
            ChoiceData data = (ChoiceData) getDataByHandle(handle);
            return getMultiChoiceData(data);
        }

        private int[] getMultiChoiceData(ChoiceData data) throws Exception {
            Map<Long, String> m = data.getSelectedMap();
            // Returns null, not an empty array, when nothing is selected. Otherwise it returns one
            // int per selected key in the map's iteration order; for example, keys {3, 8} give [3,
            // 8].
            if (m.isEmpty()) {
                return null;
            }
            int[] values = new int[ m.keySet().size() ];
            int i = 0;
            // i advances in the for header together with the iterator, so values fills from index
            // 0 to size-1 in step with the keys.
            for (Iterator<Long> it = m.keySet().iterator(); it.hasNext(); i++) {
                values[i] = ((Number) it.next()).intValue();
            }
            return values;
        }

        public String[] getFileFolderData(Integer iid) throws Exception {
            FileFolderData data = (FileFolderData) _record.getData(iid);
            return getFileFolderData(data);
        }

        public String[] getFileFolderData(String handle) throws Exception {
            FileFolderData data = (FileFolderData) getDataByHandle(handle);
            return getFileFolderData(data);
        }

        private String[] getFileFolderData(FileFolderData data) throws Exception {
            // Only original filenames are returned, one per entry and in list order. An empty list
            // gives an empty array, not null. For example, two attached files a.pdf and b.png give
            // [a.pdf, b.png].
            List<FileFolderData.FileEntry> list = data.getFileList();
            String[] values = new String[list.size()];
            int i = 0;
            for (Iterator<FileFolderData.FileEntry> it = list.iterator(); it.hasNext(); i++) {
                values[i] = it.next().getOriginalFilename();
            }
            return values;
        }

        /* 動的に変更可能なアイテムの数式を評価し、結果を文字列で返す */
        public String evaluateDynaChangeExpressionAsString(String expression) throws BinderException {

            // Builds a label item from this binder's form, sets the expression on it, and
            // evaluates it against this record's current values.
            SmartCabinet cabinet = _binder.getSmartCabinet();
            SmartForm form = cabinet.getForm();

            DynaChangeableLabelItem dyna = DynaChangeableLabelItem.createInstance(form, null);
            dyna.setExpression(expression, form);

            // Data type 2 and a disallowed edit configure the temporary item before evaluation.
            // DynaChangeHandler.parseAsString then turns the result into a string.
            dyna.setDataType(2);
            dyna.setAllowEdit(false);

            DataRecordImpl dataRecord = (DataRecordImpl)_record;
            // 同一セッション内の更新情報を格納するMap
            HashMap<FormItem, Object> currentValueMap = new HashMap<FormItem, Object>();
            HashMap<FormItem, Object> lookupValueMap = new HashMap<FormItem, Object>();

            // 基礎テーブルから参照値を取得する為に、外側の通常アイテムのみ対象とする
            Map<Integer, FormItem> itemMap = form.getItemMap();
            // Each outer simple item that has data adds up to two entries: its generic value in
            // currentValueMap when it is a DynaChangeableTriggerItem, and its raw data in
            // lookupValueMap when it is a DataRecordSource. Items in list-type or sub-form blocks
            // are skipped, so the expression sees only outer values.
            for (Iterator<FormItem> itAllItems = itemMap.values().iterator(); itAllItems.hasNext();) {
                FormItem item = itAllItems.next();

                if (!isOuterSimpleItem(item)) {
                    continue;
                }

                FormItemData data = dataRecord.getData(item.getId());
                if (item != null && data != null) {
                    if (item instanceof DynaChangeableTriggerItem) {
                        currentValueMap.put(item, ((DynaChangeableTriggerItem)item).genericValueOf(data));
                    }
                    if (item instanceof DataRecordSource) {
                        lookupValueMap.put(item, data);
                    }
                }
            }

            // A request account already on the session wins. loadAccount is used only when none is
            // set, and the same choice is made again below when evaluating.
            if ( SessionValidator.getRequestAccount()!= null) {
                // 動的に変更可能アイテムに必要なパラメータを保持
                DynaChangeHandler.setDynaParams(cabinet, dataRecord, SessionValidator.getRequestAccount());
            }else{
                // 動的に変更可能アイテムに必要なパラメータを保持
                DynaChangeHandler.setDynaParams(cabinet, dataRecord, loadAccount);
            }
            String s;
            try {
                // With a request account already present, this branch returns straight from inside
                // the try but still passes through the outer finally that clears the parameters.
                if (SessionValidator.getRequestAccount()!= null){
                    // 数式を計算して実行
                    return DynaChangeHandler.parseAsString(dyna.getDynamicChangeResult(cabinet, _record.getRecordId(), null, currentValueMap, lookupValueMap, new HashMap<FormItem, Object>(), true));
                }else{
                    // With no request account, loadAccount is installed only for this evaluation.
                    // The inner finally calls clearThreadLocalValues so it is removed even when
                    // evaluation throws.
                    SessionValidator.setRequestAccount(loadAccount);
                    try {
                        // 数式を計算して実行
                        s = DynaChangeHandler.parseAsString(dyna.getDynamicChangeResult(cabinet, _record.getRecordId(), null, currentValueMap, lookupValueMap, new HashMap<FormItem, Object>(), true));
                    } finally {
                        SessionValidator.clearThreadLocalValues();
                    }
                }
            } catch (Throwable t) {
                // Any Throwable, errors included, is wrapped in a BinderException naming the
                // expression, binder and record id. clearParams in the finally runs on success and
                // on failure.
                throw new BinderException("failed to evaluate expression " + expression + " for "+_binder+" record: " + _record.getRecordId(), t);
            } finally {
                DynaChangeHandler.clearParams();
            }
            return s;
        }

        public boolean updateDynaItems() throws BinderException {

            // マスター参照アイテムを再読み込み
            refreshMasterReferItems();

            // Master-reference values are refreshed before anything else, so the calculations
            // below read the referenced records' current values.
            SmartCabinet targetCabinet = _binder.getSmartCabinet();
            SmartForm form = targetCabinet.getForm();
            DataRecordImpl dataRecord = (DataRecordImpl)_record;
            long recordId = dataRecord.getRecordId();

            // itemMap is the outer item map from CABHelper. The list built next collects
            // auto-calculate items inside list-type blocks and is used only to decide whether the
            // recalculation section runs.
            Map<Integer, FormItem> itemMap = CABHelper.getOuterItemMap(form);
            ArrayList<FormItem> listDynaChangeableItemList = new ArrayList<FormItem>();
            for (FormBlock block : form.getBlockList().getList()) {
                if (isListTypeBlock(block)) {
                    for (FormItem item : block.getFormItems()) {

                        /* 計算アイテムのうち現設定で再計算（参照値更新）する計算アイテム
                         */
                        if (ReferenceUtil.isAutoCalculateItem(item)) {
                            listDynaChangeableItemList.add(item);
                        }
                    }
                }
            }
            // 同一セッション内の更新情報を格納するMap
            HashMap<FormItem, Object> currentValueMap = new HashMap<FormItem, Object>();
            HashMap<FormItem, Object> lookupValueMap = new HashMap<FormItem, Object>();

            // 基礎テーブルから参照値を取得する為に、外側の通常アイテムのみ対象とする
            boolean update = false;
            // Built the same way as in evaluateDynaChangeExpressionAsString. The list-block
            // recalculation and the outer-item loop below receive these same two maps.
            for (Iterator<FormItem> itAllItems = itemMap.values().iterator(); itAllItems.hasNext();) {
                FormItem item = itAllItems.next();
                if (!isOuterSimpleItem(item)) {
                    continue;
                }

                FormItemData data = dataRecord.getData(item.getId());
                if (data != null) {
                    if (item instanceof DynaChangeableTriggerItem) {
                        currentValueMap.put(item, ((DynaChangeableTriggerItem)item).genericValueOf(data));
                    }
                    if (item instanceof DataRecordSource) {
                        lookupValueMap.put(item, data);
                    }
                }
            }

            // 全て の 計算項目、動的データ挿入アイテム を 計算し、DataRecord にセット
            // 依存関係のグラフから計算順を求め、循環参照しているアイテムは計算対象から除外する
            List<FormItem> calculateSortList;

            try {
                // getSubGraphByEndVertices(null) gives the graph that the calculation works on.
                // When it has cycles, deleteCyclicItems removes the items on them and each removed
                // item is logged; the looped-reference message is attached only at trace level.
                // The remaining graph gives calculateSortList, the order used for the outer items.
                FormItemGraph graph = targetCabinet.getGraph();
                FormItemGraph calTargetGraph = graph.getSubGraphByEndVertices(null);

                if(calTargetGraph.detectCycles()){
                    List<FormItem> deleteTargetItems = calTargetGraph.deleteCyclicItems();
                    for (FormItem item : deleteTargetItems) {
                        if (log.isTraceEnabled()) {
                            log.trace("failed to update dyna form item " + item, new ActionErrorException("smartcab.item.DynaChangeableLabel.message.itemRefLooped", "CAB"));
                        } else {
                            log.info("failed to update dyna form item " + item);
                        }
                    }
                }
                calculateSortList = calTargetGraph.getCalculateOrderList();
            } catch (FormItemGraphException e1) {
                // A graph failure stops everything and returns false, because update is still
                // false here. Master-reference values refreshed above stay in the record.
                log.error("Fail to update the dynamically changeable items.", e1);
                return update;
            }


            // When both the ordered outer list and the list-block auto-calculate list are empty,
            // nothing is recalculated, no session state is touched, and update stays false.
            if (!calculateSortList.isEmpty() || !listDynaChangeableItemList.isEmpty()) {
                boolean resetSession = false;
                // resetSession records whether this call installs the request account, so the
                // finally below clears only what this call set. Without loadAccount, the account
                // with the fixed id 1000000 is loaded; if that lookup throws, the error is logged
                // and the request account stays null.
                if (SessionValidator.getRequestAccount() == null) {
                    resetSession = true;
                }
                if (resetSession) {
                    if (loadAccount != null) {
                        SessionValidator.setRequestAccount(loadAccount);
                    } else {
                        // アカウントが指定されていない場合はシステムアカウントを設定する
                        try {
                            Account sysAccount = Application.getHibikiApplication().getAccountManager().getAccountInstance(1000000);
                            SessionValidator.setRequestAccount(sysAccount);
                        } catch (Exception e) {
                            log.error(e);
                        }
                    }
                }
                try {
                    // 動的に変更可能アイテムに必要なパラメータを保持
                    DynaChangeHandler.setDynaParams(targetCabinet, dataRecord, SessionValidator.getRequestAccount());

                    // 繰返しセクション内も含めて変更アイテムが存在する場合は、再計算実施
                    for (FormBlock block : form.getBlockList().getList()) {
                        if (!isListTypeBlock(block)) {
                            continue;
                        }

                        ContainerItem cItem = (ContainerItem) block;

                        /* 計算アイテムのうち現設定で再計算（参照値更新）する計算アイテム／自動計算アイテム
                         */
                        List<FormItem> targetItems = Lists.newArrayList();
                        for (FormItem item : ((AbstractBlock)block).getFormItems()) {
                            if (ReferenceUtil.isAutoCalculateItem(item)) {
                                targetItems.add(item);
                            }
                        }


                        // A list block marks the record as updated as soon as it has any
                        // auto-calculate item, whether or not the recalculated values differ.
                        if (!targetItems.isEmpty()) {
                            update = true;
                        }
                        try {
                            cItem.calculateDynaChangeableItems(false,
                                                               SessionValidator.getRequestAccount(),
                                                               null,
                                                               targetCabinet,
                                                               recordId,
                                                               null,
                                                               dataRecord,
                                                               currentValueMap,
                                                               lookupValueMap,
                                                               true,
                                                               true,
                                                               targetItems);
                        } catch (Exception e) {
                            // A failure in one block is logged at info and the loop goes on to the
                            // next block.
                            log.info("failed to update dyna form item " + cItem);
                        }
                    }

                    /* 計算アイテムのうち現設定で再計算（参照値更新）する計算アイテム／自動計算アイテム
                     */
                    Map<FormItem, Object> resultMap = new HashMap<FormItem, Object>();
                    // Outer items are computed in calculateSortList order, and every
                    // getDynamicChangeResult call in this loop receives the same resultMap.
                    for (FormItem temp : calculateSortList) {

                        AbstractFormItem item = (AbstractFormItem)temp;

                        // Items in the order that sit inside list-type or sub-form blocks are
                        // skipped here, because list blocks were processed in the loop above. The
                        // cast to DynaChangeableItem expects each remaining item to be calculable.
                        if (item != null && isOuterSimpleItem(item)) {
                            AbstractFormItemData data = null;
                            try {
                                data = (AbstractFormItemData)((DynaChangeableItem) item).getDynamicChangeResult(targetCabinet,
                                                                                                               recordId,
                                                                                                               null,
                                                                                                               currentValueMap,
                                                                                                               lookupValueMap,
                                                                                                               resultMap,
                                                                                                               true);
                                if (data != null) {
                                    // The signature ties the new data to this cabinet, record and
                                    // item before the comparison. An equal result is skipped, so
                                    // the outer loop sets update only when a stored value actually
                                    // changes.
                                    data.setSignature(targetCabinet.getId(), recordId, item.getId(), item.getDefId());
                                    Object oldData = dataRecord.getData(item);
                                    if (data.equals(oldData)) {
                                        // 入力値に更新無し
                                        continue;
                                    } else {
                                        dataRecord.putData(data);
                                        update = true;
                                    }
                                }
                            } catch (Throwable e) {
                                // An ActionErrorException is logged at info, or at trace with its
                                // stack, and the item is skipped. Any other Throwable is logged at
                                // warn, with the error code added for a LookupException. Either
                                // way the item keeps its old value and the loop goes on.
                                if (e instanceof ActionErrorException) {
                                    if (log.isTraceEnabled()) {
                                        log.trace("failed to update dyna form item " + item, e);
                                    } else {
                                        log.info("failed to update dyna form item " + item);
                                    }
                                    continue;
                                }
                                log.warn("failed to update dyna form item " + item + (e instanceof LookupException ? ", errorCode: " + ((LookupException)e).getErrorCode() : ""));
                            }
                        }
                    }
                } finally {
                    // Cleanup order: the request account is cleared only when this call installed
                    // it, then the dyna parameters are always cleared, even after an exception.
                    if (resetSession) {
                        SessionValidator.clearThreadLocalValues();
                    }
                    // 動的に変更可能アイテムに必要なパラメータを破棄
                    DynaChangeHandler.clearParams();
                }
            }
            // true means the record changed in memory or a list block was recalculated. This
            // method calls no updateRecord, so the caller still has to save.
            return update;
        }

        public void refreshMasterReferItems() throws BinderException {

            SmartCabinet cabinet = _binder.getSmartCabinet();
            SmartForm form = cabinet.getForm();

            // マスターへの参照をキャッシュ
            Map<String, DataRecord> recordCache = Maps.newHashMap();

            // マスター参照アイテムを更新
            for (FormItem item : form.getItemList()) {
                // Only items with mode 2 are rebuilt. Each one gets a fresh, cleared data object
                // that is put into the record whether or not a value was found, so an item whose
                // selector is empty or zero ends up cleared.
                if (item.getMode() == 2) {
                    DataRecordImpl record = (DataRecordImpl)_record;
                    AbstractFormItemData newData = (AbstractFormItemData)item.createNewDataObject(cabinet.getDatabase());
                    newData.clear();
                    MasterReferItemWrapper wrapper = MasterReferItemWrapper.instance(item);
                    if (wrapper.isValid()) {
                        InterfaceItemWrapper intfItem = wrapper.getReferTargetItem();
                        DataRecordSelectorItem buttonItem = wrapper.getReferButtonItem();

                        DataRecordSelectorData buttonData = (DataRecordSelectorData) _record.getData(buttonItem);
                        // A selector value of zero or less counts as no selection. A positive
                        // value is the id of the record to read in the target binder.
                        if (buttonData!=null && buttonData.getValue()>0) {

                            Binder targetBinder = intfItem.getBinder();
                            long targetRecordId = buttonData.getValue();
                            // The cache key is the binder id and the record id joined by an
                            // underscore; for example, binder 12 and record 345 give 12_345. Items
                            // that point at the same record reuse one load within this call. A
                            // null load result is stored too, but it is fetched again, because
                            // only a non-null hit skips the get.
                            DataRecord targetRecord = recordCache.get(targetBinder.getId() + "_" + targetRecordId);
                            try {
                                if (targetRecord == null){
                                    targetRecord = targetBinder.getSmartCabinet().getDatabase().get(targetRecordId, loadAccount, null);
                                    recordCache.put(targetBinder.getId() + "_" + targetRecordId, targetRecord);
                                }
                                if (targetRecord != null){
                                    AbstractFormItemData refData = (AbstractFormItemData) targetRecord.getData(intfItem.getItem());
                                    if(refData != null){
                                        FormItemDataDAO dao = newData.getDAO();
                                        // The value is copied through its string form: the DAO
                                        // renders the referenced item's data as a string with the
                                        // target item, then parses that string into newData with
                                        // this item.
                                        dao.fromString(item, newData, loadAccount, dao.toString(intfItem.getItem(), refData, loadAccount));
                                    }
                                }
                            } catch (Exception e) {
                                // A failure while loading or converting is logged at warn and
                                // leaves newData cleared.
                                log.warn("failed to set master refer item value."+e.getMessage());
                            }
                        }
                    }
                    try {
                        // A putData failure is logged and ignored, so one item cannot stop the
                        // rest from refreshing.
                        record.putData(newData);
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
            }
        }
    }

    public static boolean isListTypeItem(FormItem item) {
        // Null-safe: a null item is not list-type. The descriptor must match exactly, case
        // included.
        return item != null && "ListType".equals(item.getTypeDescriptor());
    }

    public static boolean isListTypeBlock(FormBlock block) {
        // Compares a block descriptor, which is a different string from the item descriptor used
        // by isListTypeItem.
        return block != null && "ListTypeLayoutBlock".equals(block.getTypeDescriptor());
    }

    public static boolean isSubFormItem(FormItem item) {
        // Items and blocks use the same SubForm descriptor, checked by this method and
        // isSubFormBlock.
        return item != null && "SubForm".equals(item.getTypeDescriptor());
    }

    public static boolean isSubFormBlock(FormBlock block) {
        return block != null && "SubForm".equals(block.getTypeDescriptor());
    }

    public static boolean isOuterSimpleItem(FormItem item) {
        // 通常アイテム（繰り返しセクション、サブフォームではない）をチェック
        AbstractFormItem absItem = (AbstractFormItem)item;
        // Expects a non-null AbstractFormItem; the cast fails for other FormItem types. An item is
        // outer and simple only when it is not a list-type or sub-form item itself and does not
        // sit in a list-type or sub-form block.
        if (isListTypeItem(item) || isSubFormItem(item)
            || isListTypeBlock(absItem.getBlock()) || isSubFormBlock(absItem.getBlock())) {

            return false;
        }
        return true;
    }

    /* 動的に変更可能なアイテムの数式をチェック
     * return: ActionMessage 問題なければnullが返される
     */
    public ActionMessage checkDynaChangeExpression(Binder binder, String expression) throws BinderException {
        // A null binder and a null cabinet give the same noBinder error. The expression is only
        // parsed on a label item built from the form: no record values are read and no session
        // state is set, unlike evaluateDynaChangeExpressionAsString.
        if (binder == null) {
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        SmartCabinet cabinet = binder.getSmartCabinet();
        if (cabinet == null) {
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        SmartForm form = cabinet.getForm();
        DynaChangeableLabelItem dyna = DynaChangeableLabelItem.createInstance(form, null);
        dyna.setExpression(expression, form);
        return dyna.getParseError();
    }

    /**
     * 項目／アイテムで検索可能か どうかをチェック
     * マスター参照アイテム も検索可能か するかチェック
     * return: true: 検索可能、false: 検索不可
     */
    public static boolean isSearchableItem(FormItem item) {
        // Null counts as searchable. Otherwise an item is excluded when it has mode 2 and its
        // MasterReferItemWrapper says it is not searchable, or when it is a realtime
        // auto-calculate item. For example, a mode 0 item with no realtime calculation returns
        // true.
        if (item != null && ((item.getMode() == 2 &&
                             !MasterReferItemWrapper.instance(item).isSearchable()) ||
            ReferenceUtil.isRealtimeAutoCalculateItem(item))) {

            return false;
        }
        return true;
    }

    /**
     * 項目／アイテムでソート可能か どうかをチェック
     * マスター参照アイテム でソートが可能か チェック
     * return: true: ソート可能、false: ソート不可
     */
    public static boolean isSortableItem(FormItem item) {
        if (item != null) {
            // For mode 1, the binder is found from the form's XML file. The item is sortable only
            // if it is the form item matching the master view's primary item key, compared by id.
            // Any other mode 1 item, or any exception (which is logged), falls through and is
            // rejected below by the mode check.
            if (item.getMode() == 1) {
                Binder binder = getBinderByFormItem((AbstractFormItem)item);
                if (binder != null) {
                    try {
                        MasterView masterView = binder.getMasterSuperView();
                        SmartForm from = binder.getSmartCabinet().getForm();
                        FormItem mainItem = from.findItemByMasterItemKey(masterView.getMasterPrimaryItemKey());
                        // MainItem以外はソート不可
                        if (mainItem != null && mainItem.getId() == item.getId()) {
                            return true;
                        }
                    } catch (Exception e) {
                        log.warn("failed to check sortable." + e.getMessage());
                    }
                }
            }

            // Item 9002 is handed to isDocTitleSortable with the binder found from the form file.
            // Any other item with a non-zero mode, or any realtime auto-calculate item, is not
            // sortable; null and plain items are sortable.
            if (item.getId() == 9002) { // 文書タイトル
                Binder binder = getBinderByFormItem((AbstractFormItem)item);
                return isDocTitleSortable(binder);
            } else if (item.getMode() != 0 ||
                ReferenceUtil.isRealtimeAutoCalculateItem(item)) {

                return false;
            }
        }
        return true;
    }

    /**
     * 文書タイトル のソートが可能 かチェック
     */
    public static boolean isDocTitleSortable(Binder binder) {
        if (binder != null) {
            try {
                // BinderService supplies the form's title item. When it is null or is item 9002
                // itself, the title is sortable. Otherwise the answer comes from isSortableItem on
                // the title item, which cannot call back here because that item's id is not 9002.
                SmartFormImpl  from = (SmartFormImpl)binder.getSmartCabinet().getForm();
                FormItem titleItem = BinderService.singleton.getTitleItem(from);
                if (titleItem == null || titleItem.getId() == 9002) {
                    return true;
                }
                return isSortableItem(titleItem);
            } catch (BinderException e) {
                // A BinderException is logged and the method falls back to true, the same result
                // as for a null binder.
                log.warn("failed to check docTitleSortable." + e.getMessage());
            }
        }
        return true;
    }

    /**
     * 項目／アイテムで集計に使用可能か どうかをチェック
     * return: true: 使用可能、false: 使用不可
     */
    public static boolean isAggregatableItem(FormItem item) {
        // Only realtime auto-calculate items are excluded; null and every other item, whatever its
        // mode, can be aggregated.
        if (item != null && ReferenceUtil.isRealtimeAutoCalculateItem(item)) {
            return false;
        }
        return true;
    }

    /**
     * 項目／アイテムでツリーに使用可能か どうかをチェック
     * return: true: 使用可能、false: 使用不可
     */
    public static boolean isTreeUsableItem(FormItem item) {
        // Tree use follows exactly the searchable rule, including the mode 2 master-reference
        // limit.
        return isSearchableItem(item);
    }

    /**
     * 項目／アイテムで履歴部分文書抽出に使用可能か どうかをチェック
     * return: true: 使用可能、false: 使用不可
     */
    public static boolean isHistoryUsableItem(FormItem item) {
        // Only mode 0 items that are not realtime auto-calculated qualify, and null passes;
        // isTriggerUsableItem applies the same rule.
        if (item != null && (item.getMode() != 0 || ReferenceUtil.isRealtimeAutoCalculateItem(item))) {
            return false;
        }
        return true;
    }

    /**
     * 項目／アイテムでトリガーに使用可能か どうかをチェック
     * return: true: 使用可能、false: 使用不可
     */
    public static boolean isTriggerUsableItem(FormItem item) {
        // Same condition as for history use: any non-zero mode or realtime auto-calculation
        // rejects the item.
        if (item != null && (item.getMode() != 0 || ReferenceUtil.isRealtimeAutoCalculateItem(item))) {
            return false;
        }
        return true;
    }

    /**
     * 項目／アイテムが通常項目か どうかをチェック
     * return: true: 通常項目、false: 通常項目以外
     */
    public static boolean isNormalModeItem(SmartDatabase db, int itemId) {
        // The item id must exist on the cabinet's form, because findItem's result is used without
        // a null check. Only mode 0 counts as normal.
        SmartForm form = db.getCabinet().getForm();
        FormItem item = form.findItem(itemId);
        return item.getMode() == 0;
    }

    /**
     * フォーム定義ファイルからBinderを特定
     * return: フォーム定義ファイルに対応するBinder、特定できない場合は null
     */
    public static Binder getBinderByFormItem(AbstractFormItem item) {
      // The binder id comes from the form's XML file name, and only if that file exists on disk
      // after CABHelper makes the path absolute. For input-layout.xml it is the parent folder's
      // name, e.g. .../57/input-layout.xml gives 57. For a name like .brd_form_45.xml every
      // non-digit is removed, leaving 45.
      String binderId = null;
      SmartForm form = item.getForm();
      if (form != null && form.getXmlFilename() != null) {
          String xmlFileName = form.getXmlFilename();
          String absoluteXmlFileName = CABHelper.getAbsoluteDataFilename(xmlFileName);

          File file = new File(absoluteXmlFileName);
          if (file.exists()) {
              String lastName = file.getName();
              if (lastName.equals("input-layout.xml")) {
                  binderId = file.getParentFile().getName();
              } else if (lastName.matches(".brd_form_\\d+.xml")) {
                  binderId = Pattern.compile("[^0-9]").matcher(lastName).replaceAll("");
              }
          }
      }

        if (!StringUtils.isEmpty(binderId)) {
            // A non-empty id is parsed with Long.parseLong and looked up through the binder DAO.
            // An unmatched name, a missing file or a form without an XML file name returns null.
            return BRD.getBinderDAO().findById(Long.parseLong(binderId));
        }

      return null;
    }

    /**
     * SmartDB内のファイルの保存先を使用するかどうかを取得する。
     *
     * @param binder
     * @return true:SmartDB内の保存先を使用する場合
     */
    public static boolean isUseSmartDBLocalFileStore(Binder binder) {
        // Exact string comparison against the constant, so a null store type gives false.
        return "SmartDBLocal".equals(binder.getFileStoreType());
    }

    /**
     * SmartDB内のファイルの保存先を使用するかどうかを取得する。
     *
     * @param db
     * @return true:SmartDB内の保存先を使用する場合
     */
    public static boolean isUseSmartDBLocalFileStore(SmartDatabase db) {
        // Expects the SmartDatabaseImpl implementation, whose binder supplies the store type.
        SmartDatabaseImpl impl = (SmartDatabaseImpl)db;
        return isUseSmartDBLocalFileStore(impl.getBinder());
    }

    /**
     * 編集可能な自動計算アイテムが含まれている場合trueを返す
     *
     * @param form
     * @return true 編集可能な自動計算アイテムありの場合
     */
    public static boolean containsEditableAutoCalculateItem(SmartForm form) {
        // A null form gives false. Otherwise the scan stops at the first item that ReferenceUtil
        // reports as an editable auto-calculate item, and each item is cast to AbstractFormItem
        // along the way.
        if (form != null) {
            for (FormItem item : form.getItemList()) {

                AbstractFormItem _item = (AbstractFormItem)item;
                if (ReferenceUtil.isEditabeAutoCalculateItem(_item)) {

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Binderが使用可能なメッセージタイプを取得します
     *
     * @return Binderが使用可能なメッセージタイプのSet
     */
    public static Set<MessageType> getBinderValidMessageTypes() {
        // Starts from a Guava copy of the valid message types, keeping their order. The removals
        // below change only this copy, not the set MessageUtil returned.
        LinkedHashSet<MessageType> types = Sets.newLinkedHashSet(MessageUtil.getValidMessageTypes());

        // ChiwawaとHTTPの利用が有効になっていなければタイプを消す
        Configuration sysDefault = Application.getHibikiApplication().getSystemDefault();
        // Each optional type is removed unless its own flag in the system defaults is true; false
        // is the default value passed for each flag.
        if (!sysDefault.defaultBoolean("brd.binder.notify.message-methods.chiwawa.enable", false)) {
            types.remove(MessageType.CHIWAWA);
        }
        if (!sysDefault.defaultBoolean("brd.binder.notify.message-methods.url-call.enable", false)) {
            types.remove(MessageType.HTTP);
        }

        // BRD通知方法の利用が無効の場合はMAILのみ有効にする
        if(!sysDefault.defaultBoolean("brd.binder.notify.message-methods.enable", false)){
            types.clear();
            types.add(MessageType.MAIL);
        }

        return types;
    }

    /**
     * Binderのデフォルトメッセージタイプを取得します
     *
     * @return Binderのデフォルトメッセージタイプのセット
     */
    public static Set<MessageType> getBinderDefaultMessageTypes() {

        LinkedHashSet<MessageType> types = Sets.newLinkedHashSet(MessageUtil.getDefaultMessageTypes());
        // The defaults are intersected with the binder's valid types, keeping the defaults' order.
        // For example, defaults {HTTP, MAIL} with HTTP disabled give {MAIL}.
        types.retainAll(getBinderValidMessageTypes());

        return types;
    }

    /**
     * 削除種別レコード用を除いたデータフィルタを取得。
     *
     * @param cabinet キャビネット
     * @return データフィルタオブジェクトのマップ（ID、データフィルタ）
     * @throws SmartCabinetException
     */
    public static Map<Integer, DataFilter> getFiltersMapWithoutDelTypeRecord(SmartCabinet cabinet) throws SmartCabinetException {
        // The LinkedHashMap keeps the factory's filter order. If two filters share an id, the
        // later one replaces the earlier value but keeps the earlier position.
        Map<Integer, DataFilter> result = new LinkedHashMap<Integer, DataFilter>();
        List<? extends DataFilter> filterList = cabinet.getManager().getDataFilterFactory().getFiltersWithoutDelTypeRecord(cabinet);
        for (DataFilter filter : filterList) {
            result.put(filter.getId(), filter);
        }
        return result;
    }
}
