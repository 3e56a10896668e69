package jp.co.fenritia.hibiki.smartdb.api;

import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.api.smartdb.SmartDocument;
import jp.co.fenritia.hibiki.smartdb.api.items.Category;
import jp.co.fenritia.hibiki.smartdb.api.items.FileAttachment;
import jp.co.fenritia.hibiki.smartdb.api.items.Option;
import jp.co.fenritia.hibiki.smartdb.api.items.UrlLink;

public interface APIItemDataMap {
    /** Translate from a key to an ID */
    Integer getItemId(String itemKey);

    /** Get the item type of the item specified by the given ID. */
    String getItemType(Integer itemId);

    /** Get the item type of the item specified by the given key. */
    String getItemType(String itemKey);

    /** Get the item key of the item specified by the given ID. */
    String getItemKey(Integer itemId);

    /** Get all IDs of all items on this document. */
    List<Integer> getItemIdList();

    /** Get an account value by ID */
    Account getAccount(Integer id) throws Exception;

    /** Get an account value by key */
    Account getAccount(String key) throws Exception;

    /** Set an account value by ID */
    void setAccount(Integer itemId, Account account) throws Exception;

    /** Set an account value by key */
    void setAccount(String itemKey, Account account) throws Exception;

    /** Get an account list value by ID */
    List<Account> getAccountList(Integer id) throws Exception;

    /** Get an account list value by key */
    List<Account> getAccountList(String key) throws Exception;

    /** Set an account list value by ID */
    void setAccountList(Integer itemId, List<Account> accounts) throws Exception;

    /** Set an account list value by key */
    void setAccountList(String itemKey, List<Account> accounts) throws Exception;

    /** Get an account item's value as an array of account IDs. */
    int[] getAccountIds(Integer itemId) throws Exception;

    /** Get an account item's value as an array of account IDs. */
    int[] getAccountIds(String itemKey) throws Exception;

    /** Set an account item's value from an array of account IDs. */
    void setAccountIds(Integer itemId, int[] accountIds) throws Exception;

    /** Set an account item's value from an array of account IDs. */
    void setAccountIds(String itemKey, int[] accountIds) throws Exception;

    /** Add a single account ID to the value of an account list item. */
    void addAccountId(Integer itemId, Integer accountId) throws Exception;

    /** Add a single account ID to the value of an account list item. */
    void addAccountId(String itemKey, Integer accountId) throws Exception;

    /** Clear the value of an item */
    void clear(Integer itemId) throws Exception;

    /** Clear the value of an item by key */
    void clear(String itemKey) throws Exception;

    /** Get an category value by ID */
    Category getCategory(Integer id) throws Exception;

    /** Get an category value by key */
    Category getCategory(String key) throws Exception;

    /** Set an category value by ID */
    void setCategory(Integer itemId, Category category) throws Exception;

    /** Set an category value by key */
    void setCategory(String itemKey, Category category) throws Exception;

    /** Set an category value by category ID */
    void setCategory(Integer itemId, Long catId) throws Exception;

    /** Set an category value by item key and category ID */
    void setCategory(String itemKey, Long catId) throws Exception;

    /** Get a choice value by ID */
    Option getChoice(Integer id) throws Exception;

    /** Get a choice value by key */
    Option getChoice(String key) throws Exception;

    /** Set a choice value by ID */
    void setChoice(Integer itemId, Option option) throws Exception;

    /** Set a choice value by item key */
    void setChoice(String itemKey, Option option) throws Exception;

    /** Set a choice value by ID */
    void setChoice(Integer itemId, Integer optionId) throws Exception;

    /** Set a choice value by item key */
    void setChoice(String itemKey, Integer optionId) throws Exception;

    /** Add a choice by option ID */
    void addChoice(Integer itemId, Integer optionId) throws Exception;

    /** Add a choice by key and option ID */
    void addChoice(String itemKey, Integer optionId) throws Exception;

    /** Get a date value */
    Date getDate(Integer id) throws Exception;

    /** Get a date value */
    Date getDate(String key) throws Exception;

    /** Set a date value */
    void setDate(Integer id, Date date) throws Exception;

    /** Set a date value */
    void setDate(String key, Date date) throws Exception;

    /** Access the linked document for the given item ID. */
    public SmartDocument getLinkedDocument(Integer itemId) throws Exception;

    /** Access the linked document for the given item key. */
    public SmartDocument getLinkedDocument(String itemKey) throws Exception;

    /** Set the linked document for the given item ID. */
    public void setLinkedDocument(Integer itemId, SmartDocument doc) throws Exception;

    /** Set the linked document for the given item key. */
    public void setLinkedDocument(String itemKey, SmartDocument doc) throws Exception;

    /** Set a linked document value by item ID */
    void setLinkedDocument(Integer itemId, Long targetBinderId, Long targetDocId) throws Exception;

    /** Set a linked document value by item ID */
    void setLinkedDocument(Integer itemId, String targetBinderKey, Long targetDocId) throws Exception;

    /** Set a linked document value by item key */
    void setLinkedDocument(String itemKey, Long targetBinderId, Long targetDocId) throws Exception;

    /** Set a linked document value by item key */
    void setLinkedDocument(String itemKey, String targetBinderKey, Long targetDocId) throws Exception;

    /** Access the linked document list for the given item ID. */
    public List<SmartDocument> getLinkedDocumentList(Integer itemId) throws Exception;

    /** Access the linked document list for the given item key. */
    public List<SmartDocument> getLinkedDocumentList(String itemKey) throws Exception;

    /** Set the linked document list for the given item ID. */
    public void setLinkedDocumentList(Integer itemId, List<SmartDocument> docs) throws Exception;

    /** Set the linked document list for the given item key. */
    public void setLinkedDocumentList(String itemKey, List<SmartDocument> docs) throws Exception;

    /** Add a linked document by item ID */
    void addLinkedDocument(Integer itemId, Long targetBinderId, Long targetDocId) throws Exception;

    /** Add a linked document by item ID */
    void addLinkedDocument(Integer itemId, String targetBinderKey, Long targetDocId) throws Exception;

    /** Add a linked document by item key */
    void addLinkedDocument(String itemKey, Long targetBinderId, Long targetDocId) throws Exception;

    /** Add a linked document by item key */
    void addLinkedDocument(String itemKey, String targetBinderKey, Long targetDocId) throws Exception;

    /** Get a file value by ID */
    FileAttachment getFile(Integer id) throws Exception;

    /** Get a file value */
    FileAttachment getFile(String key) throws Exception;

    /** Set a file value by ID */
    void setFile(Integer itemId, FileAttachment file) throws Exception;

    /** Set a file value */
    void setFile(String itemKey, FileAttachment file) throws Exception;

    /** Set a file value by ID */
    void setFile(Integer itemId, String fileName, String path) throws Exception;

    /** Set a file value */
    void setFile(String itemKey, String fileName, String path) throws Exception;

    /** Get a file list value by ID */
    List<FileAttachment> getFileList(Integer id) throws Exception;

    /** Get a file list value */
    List<FileAttachment> getFileList(String key) throws Exception;

    /** Set a file list value by ID */
    void setFileList(Integer itemId, List<FileAttachment> files)
            throws Exception;

    /** Set a file list value */
    void setFileList(String itemKey, List<FileAttachment> files)
            throws Exception;

    /** Add a file by ID */
    void addFile(Integer itemId, FileAttachment file) throws Exception;

    /** Add a file value */
    void addFile(String itemKey, FileAttachment file) throws Exception;

    /** Add a file value by item ID */
    void addFile(Integer itemId, String fileName, String file) throws Exception;

    /** Add a file value */
    void addFile(String itemKey, String fileName, String file) throws Exception;

    /** Get an image value by ID */
    FileAttachment getImage(Integer id) throws Exception;

    /** Get an image value */
    FileAttachment getImage(String key) throws Exception;

    /** Set an image value by ID */
    void setImage(Integer itemId, FileAttachment image) throws Exception;

    /** Set an image value */
    void setImage(String itemKey, FileAttachment image) throws Exception;

    /** Set an image value by ID */
    void setImage(Integer itemId, String fileName, String file)
            throws Exception;

    /** Set an image value */
    void setImage(String itemKey, String fileName, String file) throws Exception;

    /** Set a link value by item ID */
    void setLink(Integer itemId, String title, String url) throws Exception;

    /** Set a link value by item key */
    void setLink(String itemKey, String title, String url) throws Exception;

    /** Get the title of a link item by ID */
    String getLinkTitle(Integer itemId) throws Exception;

    /** Get the title of a link item by key */
    String getLinkTitle(String itemKey) throws Exception;

    /** Get the URL of a link item by ID */
    String getLinkUrl(Integer itemId) throws Exception;

    /** Get the URL of a link item by key */
    String getLinkUrl(String itemKey) throws Exception;

    /** Add a link value by item ID */
    void addLink(Integer itemId, String title, String url) throws Exception;

    /** Add a link value by item key */
    void addLink(String itemKey, String title, String url) throws Exception;

    /** Set the value of a link list item by ID */
    void setLinkList(Integer itemId, List<UrlLink> links) throws Exception;

    /** Set a link list value by item key */
    void setLinkList(String itemKey, List<UrlLink> links) throws Exception;

    /** Get a link list value by ID */
    List<UrlLink> getLinkList(Integer id) throws Exception;

    /** Get a link list value by key */
    List<UrlLink> getLinkList(String key) throws Exception;

    /** Get a multichoice value by ID */
    List<Option> getMultiChoice(Integer id) throws Exception;

    /** Get a multichoice value by key */
    List<Option> getMultiChoice(String key) throws Exception;

    /** Set a multichoice value by ID */
    void setMultiChoice(Integer itemId, List<Option> options) throws Exception;

    /** Set a multichoice value by key */
    void setMultiChoice(String itemKey, List<Option> options) throws Exception;

    /** Set a multichoice value by choice IDs */
    void setMultiChoice(Integer itemId, Integer[] ids) throws Exception;

    /** Set a multichoice value by key and choice IDs */
    void setMultiChoice(String itemKey, Integer[] ids) throws Exception;

    /** Get a number value by ID */
    Number getNumber(Integer id) throws Exception;

    /** Get a number value by key */
    Number getNumber(String key) throws Exception;

    /** Set a number value by ID */
    void setNumber(Integer itemId, Number number) throws Exception;

    /** Set a number value by key */
    void setNumber(String itemKey, Number number) throws Exception;

    /** Get a text value by ID */
    String getText(Integer itemId) throws Exception;

    /** Get a text value by key */
    String getText(String itemKey) throws Exception;

    /** Set a text value by ID */
    void setText(Integer itemId, String text) throws Exception;

    /** Set a text value by key */
    void setText(String itemKey, String text) throws Exception;

    /** Get a text value by ID and convert it to plain text (without HTML markup) */
    String getPlainText(Integer id) throws Exception;

    /** Get a text value by key and convert it to plain text (without HTML markup) */
    String getPlainText(String key) throws Exception;

    /** Get a linked binder value by ID */
    APIBinder getLinkedBinder(Integer id) throws Exception;

    /** Get a linked binder value by key */
    APIBinder getLinkedBinder(String key) throws Exception;

    /** Set a linked binder value by ID */
    void setLinkedBinder(Integer itemId, APIBinder binder) throws Exception;

    /** Set a linked binder value by key */
    void setLinkedBinder(String itemKey, APIBinder binder) throws Exception;

    /** Set a linked binder value by item ID */
    void setLinkedBinder(Integer itemId, Long targetBinderId) throws Exception;

    /** Set a linked binder value by item ID */
    void setLinkedBinder(Integer itemId, String targetBinderKey)
            throws Exception;

    /** Set a linked binder value by item key */
    void setLinkedBinder(String itemKey, Long targetBinderId) throws Exception;

    /** Set a linked binder value by item key */
    void setLinkedBinder(String itemKey, String targetBinderKey)
            throws Exception;

    /** Get a dyna changeable generic data value by ID */
    String getDynaChangeableGenericData(Integer id) throws Exception;

    /** Get a dyna changeable generic data value by key */
    String getDynaChangeableGenericData(String key) throws Exception;

    /** Get a sub-form data by item key. */
    APIDocument getSubFormData(String key) throws Exception;

    /** Set a sub-form data by item key. */
    void setSubFormData(String key, APIDocument doc) throws Exception;

    /** Set a sub-form data by ID. */
    void setSubFormData(Integer itemId, APIDocument doc) throws Exception;

    /** Get a sub-form data by ID. */
    APIDocument getSubFormData(Integer itemId) throws Exception;

    /** Get a sub-form binder by item key. */
    APIBinder getSubFormBinder(String itemKey) throws Exception;

    /** Get a sub-form binder by item ID. */
    APIBinder getSubFormBinder(Integer itemID) throws Exception;

    /** Set a sub-form binder by item key. */
    void setSubFormBinder(String itemKey, APIBinder binder) throws Exception;

    /** Set a sub-form binder by item key. */
    void setSubFormBinder(String itemKey, long binderId)
            throws Exception;

    /** Set a sub-form binder by item key. */
    void setSubFormBinder(String itemKey, String binderKey)
            throws Exception;

    /** Set a sub-form binder by item ID. */
    void setSubFormBinder(Integer itemId, APIBinder binder) throws Exception;

    /** Set a sub-form binder by item ID. */
    void setSubFormBinder(Integer itemId, long binderId)
            throws Exception;

    /** Set a sub-form binder by item ID. */
    void setSubFormBinder(Integer itemId, String binderKey)
            throws Exception;

    /**
     * Set the dynamic generic data items with the appropriate values. All items
     * of this document must have been initialized. This method returns true if
     * any dynamic items were updated, false otherwise.
     */
    boolean updateDynaItems() throws Exception;

    /**
     * Get item data in an internal format (e.g. comma separated strings) by key. Experts only: These are low-level
     * techniques. Please be sure that you know what you are doing.
     * @param key
     * @return String format of item data
     */
    public String getItemData(String key);

    /**
     * Get item data as a display string by key.
     * @param key
     * @return Display string of item data
     */
    public String getItemDataDisplayString(String key);
}
