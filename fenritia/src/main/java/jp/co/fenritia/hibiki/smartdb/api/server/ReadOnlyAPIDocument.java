/*
 * Presents another APIDocument as a read-only view. Each getter passes its arguments unchanged to
 * the wrapped document and returns that document's result as is. Each setter, adder, clear and
 * update method throws UnsupportedOperationException with the message "read-only" and never
 * touches the wrapped document. The wrapped document is the only state. It sits in a final field
 * and is never swapped, so each read shows whatever that document holds at the moment of the call,
 * including changes other code makes through it. Lists, arrays, binders and sub-form documents
 * come back as the wrapped document supplies them.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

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
 * Getters and setters come in pairs: one takes an Integer item id, the other a String key. This
 * class only forwards the argument, so the wrapped document decides how the item is found and what
 * happens when no item matches.
 */
public class ReadOnlyAPIDocument implements APIDocument {
	/**
	 * Target of every read. The constructor does not check it for null. With a null delegate, the
	 * first getter call throws NullPointerException, while setters still throw
	 * UnsupportedOperationException because they never read this field.
	 */
	private final APIDocument delegate;

	/**
	 * The body only stores the reference. Because BinderException is declared in the signature,
	 * any code that calls this constructor must still catch it or declare it.
	 */
	public ReadOnlyAPIDocument(APIDocument delegate) throws BinderException  {
		this.delegate = delegate;
	}

	/**
	 * Hands back whatever Account the wrapped document returns for this id. Any exception it
	 * throws reaches the caller unchanged, because the method declares Exception.
	 */
	@Override
	public Account getAccount(Integer itemId) throws Exception {
		return delegate.getAccount(itemId);
	}

	@Override
	public Account getAccount(String key) throws Exception {
		return delegate.getAccount(key);
	}

	@Override
	public int[] getAccountIds(Integer itemId) throws Exception {
		// Returns the wrapped document's array without copying it. This wrapper does not stop
		// anyone writing into its elements.
		return delegate.getAccountIds(itemId);
	}

	@Override
	public int[] getAccountIds(String key) throws Exception {
		return delegate.getAccountIds(key);
	}

	@Override
	public List<Account> getAccountList(Integer itemId) throws Exception {
		// Returns the list the wrapped document produces. Whether it can be modified depends on
		// that document, not on this view.
		return delegate.getAccountList(itemId);
	}

	@Override
	public List<Account> getAccountList(String key) throws Exception {
		return delegate.getAccountList(key);
	}

	/**
	 * Needs no throws clause, so the wrapped document's method must declare none either. The same
	 * holds for the other record-level getters below.
	 */
	@Override
	public long getBinderId() {
		return delegate.getBinderId();
	}

	@Override
	public Category getCategory(Integer itemId) throws Exception {
		return delegate.getCategory(itemId);
	}

	@Override
	public Category getCategory(String key) throws Exception {
		return delegate.getCategory(key);
	}

	@Override
	public Option getChoice(Integer itemId) throws Exception {
		return delegate.getChoice(itemId);
	}

	@Override
	public Option getChoice(String key) throws Exception {
		return delegate.getChoice(key);
	}

	@Override
	public Date getDate(Integer itemId) throws Exception {
		return delegate.getDate(itemId);
	}

	@Override
	public Date getDate(String key) throws Exception {
		return delegate.getDate(key);
	}

	/**
	 * Reads are forwarded even for items whose data can change dynamically. The update step for
	 * that data, updateDynaItems, is blocked further down.
	 */
	@Override
	public String getDynaChangeableGenericData(Integer itemId) throws Exception {
		return delegate.getDynaChangeableGenericData(itemId);
	}

	@Override
	public String getDynaChangeableGenericData(String key) throws Exception {
		return delegate.getDynaChangeableGenericData(key);
	}

	@Override
	public FileAttachment getFile(Integer itemId) throws Exception {
		return delegate.getFile(itemId);
	}

	@Override
	public FileAttachment getFile(String key) throws Exception {
		return delegate.getFile(key);
	}

	@Override
	public List<FileAttachment> getFileList(Integer itemId) throws Exception {
		return delegate.getFileList(itemId);
	}

	@Override
	public List<FileAttachment> getFileList(String key) throws Exception {
		return delegate.getFileList(key);
	}

	@Override
	public FileAttachment getImage(Integer itemId) throws Exception {
		return delegate.getImage(itemId);
	}

	@Override
	public FileAttachment getImage(String key) throws Exception {
		return delegate.getImage(key);
	}

	/**
	 * The item handle goes to the wrapped document as is. This method and the display-string
	 * variant declare no checked exception.
	 */
	@Override
	public String getItemData(String itemHandle) {
		return delegate.getItemData(itemHandle);
	}

	@Override
	public String getItemDataDisplayString(String itemHandle) {
		return delegate.getItemDataDisplayString(itemHandle);
	}

	/**
	 * Looks up an item id by title through the wrapped document. This class adds no handling for a
	 * title that is missing or repeated.
	 */
	@Override
	public Integer getItemId(String title) {
		return delegate.getItemId(title);
	}

	@Override
	public List<Integer> getItemIdList() {
		// Returns the wrapped document's list of item ids without copying it.
		return delegate.getItemIdList();
	}

	@Override
	public String getItemKey(Integer itemId) {
		return delegate.getItemKey(itemId);
	}

	@Override
	public String getItemType(Integer itemId) {
		return delegate.getItemType(itemId);
	}

	@Override
	public String getItemType(String itemKey) {
		return delegate.getItemType(itemKey);
	}

	@Override
	public Account getLastUpdAccount() {
		return delegate.getLastUpdAccount();
	}

	@Override
	public Date getLastUpdDate() {
		return delegate.getLastUpdDate();
	}

	/**
	 * Returns the linked document that the wrapped document produces. It is not wrapped in a
	 * read-only view, so changes made through it are not stopped here.
	 */
	@Override
	public SmartDocument getLinkedDocument(Integer itemId) throws Exception {
		return delegate.getLinkedDocument(itemId);
	}

	@Override
	public SmartDocument getLinkedDocument(String key) throws Exception {
		return delegate.getLinkedDocument(key);
	}

	@Override
	public List<SmartDocument> getLinkedDocumentList(Integer itemId)
			throws Exception {
		return delegate.getLinkedDocumentList(itemId);
	}

	@Override
	public List<SmartDocument> getLinkedDocumentList(String key)
			throws Exception {
		return delegate.getLinkedDocumentList(key);
	}

	@Override
	public String getLinkTitle(Integer itemId) throws Exception {
		return delegate.getLinkTitle(itemId);
	}

	/**
	 * Although the parameter is named itemId, it is a String, and it is forwarded to the String
	 * overload of the wrapped document.
	 */
	@Override
	public String getLinkTitle(String itemId) throws Exception {
		return delegate.getLinkTitle(itemId);
	}

	@Override
	public String getLinkUrl(Integer itemId) throws Exception {
		return delegate.getLinkUrl(itemId);
	}

	@Override
	public String getLinkUrl(String itemId) throws Exception {
		return delegate.getLinkUrl(itemId);
	}

	@Override
	public List<Option> getMultiChoice(Integer itemId) throws Exception {
		return delegate.getMultiChoice(itemId);
	}

	@Override
	public List<Option> getMultiChoice(String key) throws Exception {
		return delegate.getMultiChoice(key);
	}

	@Override
	public Number getNumber(Integer itemId) throws Exception {
		return delegate.getNumber(itemId);
	}

	@Override
	public Number getNumber(String key) throws Exception {
		return delegate.getNumber(key);
	}

	@Override
	public String getPlainText(Integer itemId) throws Exception {
		return delegate.getPlainText(itemId);
	}

	@Override
	public String getPlainText(String key) throws Exception {
		return delegate.getPlainText(key);
	}

	/**
	 * Record identity and the registration and deletion metadata below come straight from the
	 * wrapped document on every call. Nothing is cached here.
	 */
	@Override
	public long getRecordId() {
		return delegate.getRecordId();
	}

	@Override
	public Account getRegAccount() {
		return delegate.getRegAccount();
	}

	@Override
	public Date getRegDate() {
		return delegate.getRegDate();
	}

	@Override
	public Account getDelAccount() {
		return delegate.getDelAccount();
	}

	@Override
	public Date getDelDate() {
		return delegate.getDelDate();
	}

	@Override
	public String getText(Integer itemId) throws Exception {
		return delegate.getText(itemId);
	}

	@Override
	public String getText(String key) throws Exception {
		return delegate.getText(key);
	}

	@Override
	public String getTitle() {
		return delegate.getTitle();
	}

	@Override
	public boolean isDeleted() {
		// Reports the wrapped document's deletion flag. Reads still work on a deleted document,
		// because this class does not check the flag.
		return delegate.isDeleted();
	}

	/**
	 * From here on, each mutating method throws before doing any work. A call therefore cannot
	 * leave the wrapped document half-written, whatever the arguments are, including null.
	 */
	@Override
	public void addAccountId(Integer itemId, Integer accountId) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void addAccountId(String name, Integer id) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public void addChoice(Integer itemId, Integer value) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void addChoice(String key, Integer value) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	/**
	 * Both the attachment-object form and the name-and-path form of file adding are refused. The
	 * path is never read here.
	 */
	public void addFile(Integer itemId, FileAttachment file) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void addFile(String name, FileAttachment file) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public void addFile(Integer itemId, String name, String path)
			throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void addFile(String key, String name, String path) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public void addLinkedDocument(Integer itemId, Long binderId, Long recordId)
			throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void addLinkedDocument(String key, Long binderId, Long recordId)
			throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	/**
	 * Clearing an item counts as a change and is refused. A caller cannot empty an item through
	 * this view.
	 */
	@Override
	public void clear(Integer itemId) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void clear(String key) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public void setAccount(Integer itemId, Account account) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setAccount(String key, Account account) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	/**
	 * The id array is never inspected. The call throws even for a null or empty array.
	 */
	@Override
	public void setAccountIds(Integer itemId, int ids[]) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setAccountIds(String key, int ids[]) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public void setAccountList(Integer itemId, List<Account> accountList)
			throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setAccountList(String key, List<Account> accountList)
			throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public void setCategory(Integer itemId, Category category) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setCategory(String key, Category category) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public void setCategory(Integer itemId, Long categoryId) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setCategory(String key, Long categoryId) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public void setChoice(Integer itemId, Option choice) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setChoice(String key, Option choice) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public void setChoice(Integer itemId, Integer value) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setChoice(String key, Integer value) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public void setDate(Integer itemId, Date date) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setDate(String key, Date date) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	/**
	 * Each setFile, setImage and setLink overload throws, whether it receives an object or
	 * separate name and path strings.
	 */
	public void setFile(Integer itemId, FileAttachment file) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setFile(String name, FileAttachment file) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setFile(Integer itemId, String name, String path)
			throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setFile(String key, String name, String path) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public void setFileList(Integer itemId, List<FileAttachment> fileList)
			throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setFileList(String name, List<FileAttachment> fileList)
			throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public void setImage(Integer itemId, FileAttachment file) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setImage(String name, FileAttachment file) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public void setImage(Integer itemId, String name, String path)
			throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setImage(String key, String name, String path) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setLink(Integer itemId, String title, String url)
			throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setLink(String key, String title, String url) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public void setLinkedDocument(Integer itemId, SmartDocument linkDoc)
			throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setLinkedDocument(String name, SmartDocument linkDoc)
			throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	/**
	 * The binder-id and record-id form of linking is refused before either Long is looked at.
	 */
	public void setLinkedDocument(Integer itemId, Long binderId, Long recordId)
			throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setLinkedDocument(String key, Long binderId, Long recordId)
			throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public void setLinkedDocumentList(Integer itemId,
			List<SmartDocument> linkDocList) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setLinkedDocumentList(String name,
			List<SmartDocument> linkDocList) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public void setMultiChoice(Integer itemId, List<Option> choices)
			throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setMultiChoice(String key, List<Option> choices) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	/**
	 * The array form of setting multiple choices is blocked, just like the List form above.
	 */
	@Override
	public void setMultiChoice(Integer itemId, Integer values[]) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setMultiChoice(String key, Integer values[]) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public void setNumber(Integer itemId, Number value) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setNumber(String key, Number value) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public void setText(Integer itemId, String text) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setText(String key, String text) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	/**
	 * Declared to return a boolean, but it always throws, so a caller never receives either result
	 * value.
	 */
	@Override
	public boolean updateDynaItems() throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	/**
	 * Returns the wrapped document's sub-form binder without a read-only wrapper. This class
	 * leaves anything done through that binder unchecked.
	 */
	@Override
	public APIBinder getSubFormBinder(String key) throws Exception {
		return delegate.getSubFormBinder(key);
	}

	@Override
	public APIBinder getSubFormBinder(Integer itemId) throws Exception {
		return delegate.getSubFormBinder(itemId);
	}

	/**
	 * Returns the wrapped document's sub-form document itself, not a ReadOnlyAPIDocument around
	 * it. Setters called on the result act on that sub-form directly.
	 */
	@Override
	public APIDocument getSubFormData(String blockName) throws Exception {
		return delegate.getSubFormData(blockName);
	}

	@Override
	public APIDocument getSubFormData(Integer blockId) throws Exception {
		return delegate.getSubFormData(blockId);
	}

	public void setSubFormBinder(String name, APIBinder binder) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setSubFormBinder(String key, long binderId) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setSubFormBinder(Integer itemId, APIBinder binder)
			throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	/**
	 * Every setSubFormBinder overload is refused here, whether it receives an APIBinder, a numeric
	 * id or a binder key. Reading the binder stays available above.
	 */
	public void setSubFormBinder(Integer itemId, long blockId) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	/**
	 * Replacing the row list under a key is refused, while reading the list stays available below.
	 */
	@Override
	public void setListOfItemRowValues(final String interpKey,
			final List<APIItemDataMap> l) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public List<APIItemDataMap> getListOfItemRowValues(String interpKey) throws Exception {
		return delegate.getListOfItemRowValues(interpKey);
	}

	@Override
	public void addLink(Integer itemId, String linkTitle, String linkUrl)
			throws Exception {
		throw new UnsupportedOperationException("read-only");	
	}

	public void addLink(String key, String linkTitle, String linkUrl) throws Exception {
		throw new UnsupportedOperationException("read-only");	
	}

	/**
	 * Reads the link list through the wrapped document. Adding and replacing links are blocked in
	 * the neighbouring methods.
	 */
	@Override
	public List<UrlLink> getLinkList(Integer itemId) throws Exception {
		return delegate.getLinkList(itemId);
	}

	@Override
	public List<UrlLink> getLinkList(String key) throws Exception {
		return delegate.getLinkList(key);
	}

	@Override
	public void setLinkList(Integer itemId, List<UrlLink> linkList)
			throws Exception {
		throw new UnsupportedOperationException("read-only");	
	}

	public void setLinkList(String key, List<UrlLink> linkList) throws Exception {
		throw new UnsupportedOperationException("read-only");	
	}

	public void setSubFormBinder(String key, String binderKey) throws Exception {
		throw new UnsupportedOperationException("read-only");	
	}

	public void setSubFormBinder(Integer itemId, String binderKey) throws Exception {
		throw new UnsupportedOperationException("read-only");	
	}

	@Override
	public void setLinkedDocument(Integer itemId, String binderKey, Long recordId)
			throws Exception {
		throw new UnsupportedOperationException("read-only");	
	}

	public void setLinkedDocument(String key, String binderKey, Long recordId)
			throws Exception {
		throw new UnsupportedOperationException("read-only");	
	}

	/**
	 * Returns the linked binder that the wrapped document produces, without a read-only wrapper,
	 * just like getSubFormBinder.
	 */
	@Override
	public APIBinder getLinkedBinder(Integer itemId) throws Exception {
		return delegate.getLinkedBinder(itemId);
	}

	@Override
	public APIBinder getLinkedBinder(String key) throws Exception {
		return delegate.getLinkedBinder(key);
	}

	@Override
	public void setLinkedBinder(Integer itemId, APIBinder linkedBinder)
			throws Exception {
		throw new UnsupportedOperationException("read-only");	
	}

	public void setLinkedBinder(String key, APIBinder binder) throws Exception {
		throw new UnsupportedOperationException("read-only");	
	}

	@Override
	public void setLinkedBinder(Integer itemId, Long binderId) throws Exception {
		throw new UnsupportedOperationException("read-only");	
	}

	public void setLinkedBinder(String key, Long binderId) throws Exception {
		throw new UnsupportedOperationException("read-only");	
	}
	
	/**
	 * The page number and row count go to the wrapped document unchecked. For example, a request
	 * for page 2 with 10 rows reaches it as exactly (listKey, 2, 10), and negative or zero values
	 * are not rejected here.
	 */
	@Override
	public List<APIItemDataMap> getListOfItemRowValues(String listKey,
			int pageNo, int rowCnt) throws Exception {
		return delegate.getListOfItemRowValues(listKey, pageNo, rowCnt);
	}

	/**
	 * The type argument is passed on, so the wrapped document alone decides how each column value
	 * becomes a T, and what happens if a value cannot be converted.
	 */
	@Override
	public <T> List<T> getListOfItemColumnValue(Class<T> type, String listKey, String itemKey) throws Exception {
		return delegate.getListOfItemColumnValue(type, listKey, itemKey);
	}

	/**
	 * Throws even though the method name suggests it only creates a row. No default row can be
	 * obtained through this view.
	 */
	public APIItemDataMap createDefaultItemRowValues(String listKey)
			throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	/**
	 * Unlike its Integer sibling, this overload declares no checked exception, but it still throws
	 * the unchecked UnsupportedOperationException.
	 */
	public void setSubFormData(String blockName, APIDocument subAPIDocOfRows) {
		throw new UnsupportedOperationException("read-only");
	}

	public void setSubFormData(Integer blockId, APIDocument subAPIDocOfRows) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	/**
	 * Adding a linked document by binder key is refused, just like the binder-id forms above.
	 */
	@Override
	public void addLinkedDocument(Integer itemId, String binderKey, Long recordId) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void addLinkedDocument(String itemKey, String binderKey, Long recordId) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	/**
	 * The binder-key forms of setLinkedBinder are blocked too, so every way of setting a linked
	 * binder throws.
	 */
	public void setLinkedBinder(Integer itemId, String binderKey) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

	public void setLinkedBinder(String itemKey, String binderKey) throws Exception {
		throw new UnsupportedOperationException("read-only");
	}

}
