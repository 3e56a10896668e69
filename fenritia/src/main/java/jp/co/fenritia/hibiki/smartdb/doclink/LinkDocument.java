/*
 * Stands in for a document node that carries only a binder ID and a record ID. Both values are
 * fixed at construction and returned unchanged by getBinderId and getRecordId, and isDeleted
 * always answers true. Every other APIDocument member, whether it reads, writes, clears or updates
 * item data, throws UnsupportedOperationException without touching either field. The object
 * therefore holds no item values, no audit data and no state beyond the two IDs. A caller can rely
 * only on the identity pair and the deleted flag, and any item access ends in an unchecked
 * exception, even where the signature declares only Exception or nothing.
 */
package jp.co.fenritia.hibiki.smartdb.doclink;

import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.api.smartdb.SmartDocument;
import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.APIItemDataMap;
import jp.co.fenritia.hibiki.smartdb.api.items.Category;
import jp.co.fenritia.hibiki.smartdb.api.items.FileAttachment;
import jp.co.fenritia.hibiki.smartdb.api.items.Option;
import jp.co.fenritia.hibiki.smartdb.api.items.UrlLink;
import jp.co.fenritia.insuite.brd.binder.BinderException;

/**
 * ノード用のダミードキュメントです。
 * 常に削除状態として扱われ、バインダIDとレコードIDの取得以外の動作は実装しません。
 */
public class LinkDocument implements APIDocument {

    /**
     * The binder and record IDs are final and have no setter, so an instance keeps the pair it was
     * built with for its whole life. The class holds no other state.
     */
    private final long binderId;
    private final long recordId;

    /**
     * Stores the arguments as they come, with no range or existence check. For example, new
     * LinkDocument(3L, 42L) yields binder ID 3 and record ID 42, and zero or negative values are
     * kept just the same. The docId parameter becomes the value returned by getRecordId.
     */
    public LinkDocument(long binderId, long docId) throws BinderException {

        this.binderId = binderId;
        this.recordId = docId;
    }

    @Override
    public long getBinderId() {
        return binderId;
    }

    @Override
    public long getRecordId() {
        return recordId;
    }

    /**
     * The flag is a constant and does not depend on either ID, so instances with any IDs all
     * report deleted. Code that checks this flag before reading items never reaches the throwing
     * accessors below.
     */
    @Override
    public boolean isDeleted() {
        // 常に削除状態のフラグを出す
        return true;
    }


    /**
     * Adding an account by index is refused. The call throws UnsupportedOperationException, an
     * unchecked exception, so nothing is added and both IDs stay as they were. The same holds for
     * each add method in this class, whatever the form of the item key.
     */
    @Override
    public void addAccountId(Integer blockId, Integer index) throws Exception {

        throw new UnsupportedOperationException();
    }

    /**
     * String-keyed overloads behave exactly like their Integer-keyed pairs. The key is never
     * looked at, so a null or unknown key gives the same exception rather than a lookup failure.
     */
    public void addAccountId(String blockKey, Integer index) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addChoice(Integer blockId, Integer index) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void addChoice(String blockKey, Integer index) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void addFile(Integer blockId, FileAttachment file) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void addFile(String blockKey, FileAttachment file) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addFile(Integer blockId, String fileName, String dirPath) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void addFile(String blockKey, String fileName, String dirPath) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addLink(Integer blockId, String title, String urlStr) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void addLink(String blockKey, String title, String urlStr) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addLinkedDocument(Integer blockId, Long binderRId, Long docRId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void addLinkedDocument(String blockKey, Long binderRId, Long docRId) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Clearing an item is refused as well, so there is no way to empty a value on this document.
     * The argument, including null, is ignored.
     */
    @Override
    public void clear(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void clear(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Each item getter in this run, through getText, throws instead of returning null or an empty
     * value. A caller cannot tell a missing item from an empty one on this class; it only gets the
     * exception.
     */
    @Override
    public Account getAccount(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Account getAccount(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * No empty array is returned for account IDs. A caller that expects int[0] for an empty item
     * gets the exception instead.
     */
    @Override
    public int[] getAccountIds(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public int[] getAccountIds(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * List-valued getters, here and below, never yield an empty list. Code that loops over the
     * result fails at the call itself, before any iteration.
     */
    @Override
    public List<Account> getAccountList(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Account> getAccountList(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Category getCategory(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Category getCategory(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Option getChoice(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Option getChoice(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Date getDate(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Date getDate(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Generic item data is unavailable in both key forms. No data is read and the key is not used.
     */
    @Override
    public String getDynaChangeableGenericData(Integer itemKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDynaChangeableGenericData(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public FileAttachment getFile(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public FileAttachment getFile(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<FileAttachment> getFileList(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<FileAttachment> getFileList(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public FileAttachment getImage(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public FileAttachment getImage(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Item metadata lookups declare no checked exception, yet they still throw the unchecked
     * UnsupportedOperationException. Without a try block, the exception propagates to the caller.
     */
    @Override
    public Integer getItemId(String blockKey) {
        throw new UnsupportedOperationException();
    }

    /**
     * There is no item ID list, not even an empty one, so the items of this node cannot be
     * enumerated.
     */
    @Override
    public List<Integer> getItemIdList() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getItemKey(Integer blockId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getItemType(Integer blockId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getItemType(String blockKey) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<UrlLink> getLinkList(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<UrlLink> getLinkList(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getLinkTitle(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getLinkTitle(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getLinkUrl(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getLinkUrl(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * A linked document cannot be read from this node in either key form, so no link starting here
     * can be resolved through this object.
     */
    @Override
    public SmartDocument getLinkedDocument(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public SmartDocument getLinkedDocument(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<SmartDocument> getLinkedDocumentList(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<SmartDocument> getLinkedDocumentList(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Option> getMultiChoice(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Option> getMultiChoice(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Number getNumber(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Number getNumber(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPlainText(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPlainText(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Sub form binders and sub form data are unavailable through both String and Integer keys. The
     * key value is never inspected.
     */
    @Override
    public APIBinder getSubFormBinder(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public APIBinder getSubFormBinder(Integer blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public APIDocument getSubFormData(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public APIDocument getSubFormData(Integer blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getText(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getText(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * The setters from here through setText reject every value, so the document cannot be written
     * through this class and the IDs stay unchanged. A null value gives the same exception as a
     * real one.
     */
    @Override
    public void setAccount(Integer blockId, Account account) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setAccount(String blockKey, Account account) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAccountIds(Integer blockId, int[] accountIds) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setAccountIds(String blockKey, int[] accountIds) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAccountList(Integer blockId, List<Account> accountList) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setAccountList(String blockKey, List<Account> accountList) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCategory(Integer blockId, Category category) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setCategory(String blockKey, Category category) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Setting a category by its record ID is refused just like setting a Category object. The ID
     * is never looked up.
     */
    @Override
    public void setCategory(Integer blockId, Long categoryRId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setCategory(String blockKey, Long categoryRId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setChoice(Integer blockId, Option choice) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setChoice(String blockKey, Option choice) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Choosing an option by index is refused without any range check, so an out-of-range index
     * gives the same exception as a valid one.
     */
    @Override
    public void setChoice(Integer blockId, Integer index) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setChoice(String blockKey, Integer index) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDate(Integer blockId, Date value) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setDate(String blockKey, Date value) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * The file and image setters, whether given an attachment or a file name and directory path,
     * use neither argument. The call throws before any path is read.
     */
    public void setFile(Integer blockId, FileAttachment file) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setFile(String blockKey, FileAttachment file) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setFile(Integer blockId, String fileName, String dirPath) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setFile(String blockKey, String fileName, String dirPath) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setFileList(Integer blockId, List<FileAttachment> fileList) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setFileList(String blockKey, List<FileAttachment> fileList) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setImage(Integer blockId, FileAttachment file) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setImage(String blockKey, FileAttachment file) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setImage(Integer blockId, String fileName, String dirPath) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setImage(String blockKey, String fileName, String dirPath) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * The link setters take a title and a URL string but never parse the URL, so a malformed URL
     * gives the same exception as a valid one.
     */
    public void setLink(Integer blockId, String title, String urlStr) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setLink(String blockKey, String title, String urlStr) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLinkList(Integer blockId, List<UrlLink> linkList) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setLinkList(String blockKey, List<UrlLink> linkList) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLinkedDocument(Integer blockId, SmartDocument doc) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setLinkedDocument(String blockKey, SmartDocument doc) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Linking by binder and document record IDs is refused. Neither ID is compared with this
     * node's own binderId or recordId.
     */
    public void setLinkedDocument(Integer blockId, Long binderRId, Long docRId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setLinkedDocument(String blockKey, Long binderRId, Long docRId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLinkedDocumentList(Integer blockId, List<SmartDocument> documentList) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setLinkedDocumentList(String blockKey, List<SmartDocument> documentList) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setMultiChoice(Integer blockId, List<Option> choiceList) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setMultiChoice(String blockKey, List<Option> choiceList) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * The array form of multi choice is refused like the list form. An empty or null array changes
     * nothing and gets the same exception.
     */
    @Override
    public void setMultiChoice(Integer blockId, Integer[] values) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setMultiChoice(String blockKey, Integer[] values) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNumber(Integer blockId, Number number) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setNumber(String blockKey, Number number) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * The sub form binder setters throw whether given a binder object or a long record ID. An rId
     * of zero is treated no differently from any other value.
     */
    public void setSubFormBinder(String blockKey, APIBinder binder) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setSubFormBinder(String blockKey, long rId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setSubFormBinder(Integer blockKey, APIBinder binder) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setSubFormBinder(Integer blockKey, long rId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setText(Integer blockId, String str) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setText(String blockKey, String str) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Dynamic items are never updated and no boolean result is produced. The call throws rather
     * than returning false.
     */
    @Override
    public boolean updateDynaItems() throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Raw item data and its display string are not available by item ID. These calls declare no
     * checked exception but throw the unchecked one.
     */
    @Override
    public String getItemData(String itemId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getItemDataDisplayString(String itemId) {
        throw new UnsupportedOperationException();
    }

    /**
     * The audit getters for last update, registration and deletion all throw. Although isDeleted
     * returns true, no deletion account or date can be read.
     */
    @Override
    public Account getLastUpdAccount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Date getLastUpdDate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Account getRegAccount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Date getRegDate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Account getDelAccount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Date getDelDate() {
        throw new UnsupportedOperationException();
    }

    /**
     * This node has no title. A call to getTitle receives the exception rather than an empty
     * string.
     */
    @Override
    public String getTitle() {
        throw new UnsupportedOperationException();
    }

    /**
     * Both generic list readers, with or without a Class argument, throw before any element type
     * is used, so the type parameter T has no effect.
     */
    public <T> List<T> getListOfItemValues(String listKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    public <T> List<T> getListOfItemValues(Class<T> T, String listKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Writing list rows is refused. The list argument is neither read nor stored.
     */
    @Override
    public void setListOfItemRowValues(String listKey, List<APIItemDataMap> listItem) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Setting a sub form binder by category ID string throws in both key forms, like the binder
     * and rId variants above.
     */
    public void setSubFormBinder(String blockKey, String categoryId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setSubFormBinder(Integer blockKey, String categoryId) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Linking by category ID and document record ID is refused in both key forms.
     */
    @Override
    public void setLinkedDocument(Integer blockId, String categoryId, Long docRId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setLinkedDocument(String blockKey, String categoryId, Long docRId) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Linked binders can be neither read nor set in any overload, including the record ID and
     * category ID forms further down.
     */
    @Override
    public APIBinder getLinkedBinder(Integer blockId) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public APIBinder getLinkedBinder(String blockKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLinkedBinder(Integer blockId, APIBinder binder) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setLinkedBinder(String blockKey, APIBinder binder) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLinkedBinder(Integer blockId, Long rId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setLinkedBinder(String blockKey, Long rId) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Row reads throw whether the whole list or a start-to-end slice is requested. Start and end
     * are not range-checked, so start 5 with end 2 gives the same exception as a valid range.
     */
    @Override
    public List<APIItemDataMap> getListOfItemRowValues(String listKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<APIItemDataMap> getListOfItemRowValues(String listKey, int start, int end) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Column reads by header string throw before the header or the class argument is used.
     */
    @Override
    public <T> List<T> getListOfItemColumnValue(Class<T> T, String listKey, String headString) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * No default row map is built. The call throws instead of returning a new APIItemDataMap.
     */
    public APIItemDataMap createDefaultItemRowValues(String listKey) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * The String-keyed setSubFormData declares no checked exception, unlike its Integer-keyed
     * pair, but both throw the same unchecked exception.
     */
    public void setSubFormData(String listKey, APIDocument listItem) {
        throw new UnsupportedOperationException();
    }

    public void setSubFormData(Integer itemKey, APIDocument listItem) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Adding a linked document by category ID is refused, like the earlier form that takes binder
     * and document record IDs.
     */
    @Override
    public void addLinkedDocument(Integer blockId, String categoryId, Long docRId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void addLinkedDocument(String blockKey, String categoryId, Long docRId) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * The linked binder setters by category ID throw in both key forms. Only the two ID getters
     * and isDeleted return normally in this class.
     */
    public void setLinkedBinder(Integer blockId, String categoryId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setLinkedBinder(String blockKey, String categoryId) throws Exception {
        throw new UnsupportedOperationException();
    }

}
