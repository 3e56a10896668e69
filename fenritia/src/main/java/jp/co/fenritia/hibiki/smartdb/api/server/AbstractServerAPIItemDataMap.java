/*
 * Reads and writes the values of one record's form items, looking each item up by numeric id or by
 * string key and converting between internal data holders and API value types such as Option,
 * FileAttachment, Account, SmartDocument and APIBinder. Subclasses supply the item id list and,
 * through getData, the live holder for each item; every accessor checks that holder's runtime
 * class, throws IllegalArgumentException or NotFoundException on a mismatch, and then reads or
 * changes the holder in place. Item definitions come from the two maps set by initItemMap, which
 * must be called after construction and before any lookup. getDataObject and setDataObject
 * dispatch on the item's type descriptor, and setDefaultData walks every item to fill in its
 * defined default.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import com.google.common.collect.ImmutableMap;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.api.smartdb.SmartDocument;
import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.APIItemDataMap;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException;
import jp.co.fenritia.hibiki.smartdb.api.items.Category;
import jp.co.fenritia.hibiki.smartdb.api.items.FileAttachment;
import jp.co.fenritia.hibiki.smartdb.api.items.Option;
import jp.co.fenritia.hibiki.smartdb.api.items.UrlLink;
import jp.co.fenritia.hibiki.smartdb.api.service.DataConverter;
import jp.co.fenritia.hibiki.smartdb.api.service.LazyLoadingDocument;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.api.service.items.FileAttachmentImpl;
import jp.co.fenritia.hibiki.smartdb.api.service.items.OptionImpl;
import jp.co.fenritia.hibiki.smartdb.api.service.items.UrlLinkImpl;
import jp.co.fenritia.hibiki.smartdb.item.binderlink.BinderLinkData;
import jp.co.fenritia.hibiki.smartdb.item.binderlink.BinderLinkData.BinderLink;
import jp.co.fenritia.insuite.brd.DataRecordSelectorData;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.cab.DocLinkData;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.CheckBoxItem;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.DateData;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData.FileEntry;
import jp.co.fenritia.insuite.smartcab.impl.FileUploadData;
import jp.co.fenritia.insuite.smartcab.impl.ImageData;
import jp.co.fenritia.insuite.smartcab.impl.LinkData;
import jp.co.fenritia.insuite.smartcab.impl.LinkData.LinkEntry;
import jp.co.fenritia.insuite.smartcab.impl.LinkItem;
import jp.co.fenritia.insuite.smartcab.impl.LongTextItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.RichTextData;
import jp.co.fenritia.insuite.smartcab.impl.RichTextItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectInputItem;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.smartcab.impl.TextItem;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeableLabelData;
import jp.co.fenritia.insuite.system.file.FileDAO;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 各項目のデータを保持するAbstract FormItemData管理クラス。
 */
@SuppressWarnings("nls")
public abstract class AbstractServerAPIItemDataMap implements APIItemDataMap {

  /**
   * Shared by all instances; each rejected call logs an error here before throwing.
   */
  private static Log log = LogFactory.getLog(AbstractServerAPIItemDataMap.class);

  /**
   * Fixed at construction and only handed back by getBinderId; item lookups do not use it.
   */
  private final long binderId;

  /**
   * Item definitions keyed by item id; null until initItemMap runs, so getItem and setDefaultData
   * fail before then.
   */
  private ImmutableMap<Integer, FormItem> itemMap;

  /**
   * Maps a non-numeric item key (handle) to its item id; getItemId consults it only when the key
   * is not all digits.
   */
  private ImmutableMap<String, Integer> keyItemMap;

  /**
   * Passed into every LazyLoadingDocument this class creates, so linked documents load through the
   * same manager as the owning record.
   */
  private final DocumentManager man;

  /**
   * Stores only the manager and binder id; the item maps stay unset until the caller follows up
   * with initItemMap.
   */
  public AbstractServerAPIItemDataMap(DocumentManager man, long binderId)
      throws BinderException {
    this.man = man;
    this.binderId = binderId;
  }

  public long getBinderId() {
    return binderId;
  }

  protected DocumentManager getDocManager() {
    return man;
  }

  /**
   * Package-private, so only classes in this package install the definitions; both maps are
   * replaced together and, being immutable, need no defensive copy.
   */
  void initItemMap(ImmutableMap<Integer, FormItem> itemMap,
      ImmutableMap<String, Integer> keyItemMap) throws BinderException {
    this.itemMap = itemMap;
    this.keyItemMap = keyItemMap;
  }

  ImmutableMap<Integer, FormItem> getItemMap() {
    return this.itemMap;
  }

  ImmutableMap<String, Integer> getKeyItemMap() {
    return this.keyItemMap;
  }

  /**
   * A key made only of digits is parsed directly without checking that such an item exists, e.g.
   * "12" gives 12 even if no item 12 is defined; anything else, including "-1" or "", is looked up
   * in keyItemMap and may yield null. A digit string too large for an int, e.g. "99999999999",
   * makes Integer.valueOf throw NumberFormatException.
   */
  public Integer getItemId(String key) {
    return (StringUtils.isNotEmpty(key) && StringUtils.isNumeric(key)) ? Integer.valueOf(key) : keyItemMap.get(key);
  }

  /**
   * Every String-key overload in this class resolves through here, so an unknown handle becomes
   * NotFoundException; a numeric key always passes, and a missing item only shows up later in
   * getData or getItem.
   */
  public Integer getStrictItemId(String key) throws NotFoundException {
    Integer itemId = getItemId(key);
    if (itemId == null) {
      log.error("no such item for key \"" + key + "\"");
      throw new NotFoundException();
    }
    return itemId;
  }

  /**
   * @see jp.co.fenritia.hibiki.smartdb.api.APIItemDataMap#getItemType(java.lang.Integer)
   */
  public String getItemType(Integer itemId) {
    // Returns null for an id with no definition, which getDataObject treats as an unsupported type
    // and maps to a null result.
    FormItem item = getItem(itemId);
    return (item != null) ? item.getTypeDescriptor() : null;
  }

  public String getItemType(String key) {
    // Uses the lenient lookup, so an unknown key is not reported here but ends in a null item
    // lookup.
    return this.getItemType(this.getItemId(key));
  }

  /**
   * @see jp.co.fenritia.hibiki.smartdb.api.APIItemDataMap#getItemKey(java.lang.Integer)
   */
  public String getItemKey(Integer itemId) {
    // Returns the item's handle, the same string keyItemMap maps back to this id.
    FormItem item = getItem(itemId);
    return (item != null) ? item.getHandle() : null;
  }

  /**
   * Null when the id has no definition; callers that need a definition check for this themselves.
   */
  public FormItem getItem(Integer itemId) {
    return itemMap.get(itemId);
  }

  /**
   * @see jp.co.fenritia.hibiki.smartdb.api.APIItemDataMap#getItemIdList()
   */
  public abstract List<Integer> getItemIdList();

  /**
   * Returns the live holder for an item; the setters below change that object in place and never
   * store it back, so writes are visible only through the holder the subclass keeps. Callers pass
   * Integer ids, so a null id fails with NullPointerException while unboxing.
   */
  protected abstract FormItemData getData(int itemId);

  /**
   * Maps the type descriptor to the matching typed getter, e.g. "Text", "LongText", "RichText",
   * "SelectInput" and "Counter" all come back as String, "CheckBox" as List<Option>, "Radio" and
   * "Select" as a single Option. A null or unrecognized type yields null rather than an error,
   * while a holder of the wrong class still makes the chosen getter throw.
   */
  public Object getDataObject(Integer itemId) throws Exception {
    String type = this.getItemType(itemId);
    Object obj;
    if ("Text".equals(type)) {
      obj = this.getText(itemId);
    } else
    if ("Number".equals(type)) {
      obj = this.getNumber(itemId);
    } else
    if ("LongText".equals(type)) {
      obj = this.getText(itemId);
    } else
    if ("RichText".equals(type)) {
      obj = this.getText(itemId);
    } else
    if ("CheckBox".equals(type)) {
      obj = this.getMultiChoice(itemId);
    } else
    if ("Radio".equals(type)) {
      obj = this.getChoice(itemId);
    } else
    if ("Select".equals(type)) {
      obj = this.getChoice(itemId);
    } else
    if ("SelectInput".equals(type)) {
      obj = this.getText(itemId);
    } else
    if ("Date".equals(type)) {
      obj = this.getDate(itemId);
    } else
    if ("FileFolder".equals(type)) {
      obj = this.getFileList(itemId);
    } else
    if ("Image".equals(type)) {
      obj = this.getImage(itemId);
    } else
    if ("AccountList".equals(type)) {
      obj = this.getAccountList(itemId);
    } else
    if ("AccountChoice".equals(type)) {
      obj = this.getAccount(itemId);
    } else
    if ("Link".equals(type)) {
      obj = this.getLinkList(itemId);
    } else
    if ("DocLink".equals(type)) {
      obj = this.getLinkedDocumentList(itemId);
    } else
    if ("Counter".equals(type)) {
      obj = this.getText(itemId);
    } else
    if ("DataRecordSelector".equals(type)) {
      obj = this.getLinkedDocument(itemId);
    } else
    if ("DynaChangeableLabel".equals(type)) {
      // The holder's runtime class decides the result: TextData gives a String, anything else goes
      // through getNumber, which throws unless the holder is NumberData or DataRecordSelectorData.
      obj = (this.getData(itemId) instanceof TextData)
        ? this.getText(itemId)
        : this.getNumber(itemId)
      ;
    } else
    if ("Category".equals(type)) {
      obj = this.getCategory(itemId);
    } else
    if ("FileUpload".equals(type)) {
      obj = this.getFile(itemId);
    } else
    if ("BinderLink".equals(type)) {
      obj = this.getLinkedBinder(itemId);
    } else
    {
      obj = null;
    }
    return obj;
  }

  /**
   * Counterpart of getDataObject: each cast matches the type that getDataObject returns for the
   * same descriptor, so a value read there can be written back here. A value of the wrong class
   * fails with ClassCastException, and an unrecognized type is only logged as a warning and
   * ignored.
   */
  protected void setDataObject(Integer itemId, Object data) throws Exception {
    String type = this.getItemType(itemId);
    if ("Text".equals(type)) {
      this.setText(itemId, (String)data);
    } else
    if ("Number".equals(type)) {
      this.setNumber(itemId, (Number)data);
    } else
    if ("LongText".equals(type)) {
      this.setText(itemId, (String)data);
    } else
    if ("RichText".equals(type)) {
      this.setText(itemId, (String)data);
    } else
    if ("CheckBox".equals(type)) {
      // The generic cast is unchecked; a list holding something other than Option fails only when
      // setMultiChoice reads each element.
      this.setMultiChoice(itemId, (List<Option>)data);
    } else
    if ("Radio".equals(type)) {
      this.setChoice(itemId, (Option)data);
    } else
    if ("Select".equals(type)) {
      this.setChoice(itemId, (Option)data);
    } else
    if ("SelectInput".equals(type)) {
      this.setText(itemId, (String)data);
    } else
    if ("Date".equals(type)) {
      this.setDate(itemId, (Date)data);
    } else
    if ("FileFolder".equals(type)) {
      this.setFileList(itemId, (List<FileAttachment>)data);
    } else
    if ("Image".equals(type)) {
      this.setImage(itemId, (FileAttachment)data);
    } else
    if ("AccountList".equals(type)) {
      this.setAccountList(itemId, (List<Account>)data);
    } else
    if ("AccountChoice".equals(type)) {
      this.setAccount(itemId, (Account)data);
    } else
    if ("Link".equals(type)) {
      this.setLinkList(itemId, (List<UrlLink>)data);
    } else
    if ("DocLink".equals(type)) {
      this.setLinkedDocumentList(itemId, (List<SmartDocument>)data);
    } else
    if ("Counter".equals(type)) {
      this.setText(itemId, (String)data);
    } else
    if ("DataRecordSelector".equals(type)) {
      this.setLinkedDocument(itemId, (SmartDocument)data);
    } else
    if ("DynaChangeableLabel".equals(type)) {
      // Here the value's own class decides, unlike getDataObject which looks at the holder; any
      // value that is neither a Number nor a String fails the String cast.
      if (data instanceof Number) {
        this.setNumber(itemId, (Number)data);
      } else {
        this.setText(itemId, (String)data);
      }
    } else
    if ("Category".equals(type)) {
      this.setCategory(itemId, (Category)data);
    } else
    if ("FileUpload".equals(type)) {
      this.setFile(itemId, (FileAttachment)data);
    } else
    if ("BinderLink".equals(type)) {
      this.setLinkedBinder(itemId, (APIBinder)data);
    } else
    {
      log.warn("Encountered unsupported data type: " + type);
    }
  }

  /**
   * Requires both a definition and a holder derived from AbstractFormItemData, since clear and
   * setDirtyFlag are called on that class.
   */
  public void clear(Integer itemId) {
    FormItem item = getItem(itemId);
    if (item == null) {
      log.error("no such item " + itemId);
      throw new IllegalArgumentException();
    }
    FormItemData data = getData(itemId);
    if (!(data instanceof AbstractFormItemData)) {
      log.error("no such item " + itemId);
      throw new IllegalArgumentException();
    }
    // Evaluated before clear() because it reads the content that clear() removes; afterwards the
    // flag is raised only when content was present, e.g. a RichText holding "<p>a</p>" is marked
    // changed while an already empty one is left as clear() leaves it.
    boolean isRequireDirtyFlag = requireDirtyFlag(data, itemId);
    ((AbstractFormItemData)data).clear();
    if (isRequireDirtyFlag) {
      ((AbstractFormItemData)data).setDirtyFlag(isRequireDirtyFlag);
    }
  }

  /**
   * Only RichText with non-empty text, FileFolder with at least one file and Image with a
   * repository file id return true; every other type returns false. The casts assume the holder
   * class matches the type descriptor.
   */
  private boolean requireDirtyFlag(FormItemData data, int itemId) {
    String type = this.getItemType(itemId);
    boolean requireDirtyFlag = false;
    if (type.equals("RichText")) {
      requireDirtyFlag = (StringUtils.isNotEmpty(((TextData)data).getValue()));
    } else
    if (type.equals("FileFolder")) {
      List<FileFolderData.FileEntry> files = ((FileFolderData)(data)).getFileList();
      requireDirtyFlag = (files != null) && !files.isEmpty();
    } else
    if ("Image".equals(type)) {
      requireDirtyFlag = (((ImageData)data).getRepositoryFileId() != null);
    }
    return requireDirtyFlag;
  }

  public void clear(String key) throws Exception {
    this.clear(getStrictItemId(key));
  }

  /**
   * Only the first stored id is used, e.g. ids [5, 7] give account 5; an empty or missing list
   * gives null. An id that does not resolve also gives null and is logged only when it is
   * positive.
   */
  public Account getAccount(Integer itemId) {
    FormItemData data = getData(itemId);
    if (!(data instanceof AccountListData)) {
      log.error("no such AccountChoice item " + itemId);
      throw new IllegalArgumentException();
    }
    // May be null, which is handled the same as an empty list.
    AccountList list = ((AccountListData)data).getAccountDataList();
    Account account;
    if ((list != null) && !list.isEmpty()) {
      account = SmartdbAPI.getAccount(list.getId(0));
      if (account == null && list.getId(0) > 0) {
        log.error("Invalid Account item data : " + itemId + ", accountId=" + list.getId(0));
      }
    } else {
      account = null;
    }
    return account;
  }

  public Account getAccount(String key) throws Exception {
    return this.getAccount(this.getStrictItemId(key));
  }

  /**
   * The list is always emptied first, so a null account leaves the item with no account; a
   * non-null one leaves exactly one id.
   */
  public void setAccount(Integer itemId, Account account) {
    FormItemData data = getData(itemId);
    if (!(data instanceof AccountListData)) {
      log.error("no such AccountChoice/AccountSelect item " + itemId);
      throw new IllegalArgumentException();
    }
    ((AccountListData)data).clear();
    if (account != null) {
      ((AccountListData)data).add(Long.valueOf(account.getId()));
    }
  }

  public void setAccount(String key, Account account) throws Exception {
    this.setAccount(getStrictItemId(key), account);
  }

  /**
   * Returns null when the holder has no account list, but an empty list when it has one with no
   * ids. Ids that SmartdbAPI cannot resolve are logged and dropped, so the result can be shorter
   * than the stored id list.
   */
  public List<Account> getAccountList(Integer itemId) {
    FormItemData data = getData(itemId);
    if (!(data instanceof AccountListData)) {
      log.error("no such AccountList item " + itemId);
      throw new IllegalArgumentException();
    }
    AccountList alist = ((AccountListData)data).getAccountDataList();
    if (alist == null) {
      return null;
    }

    List<Account> list = new ArrayList<Account>();
    if (alist != null) {
      for (Integer accountId : alist.getIdList()) {
        Account account = SmartdbAPI.getAccount(accountId);
        if (account == null) {
          log.error("Invalid AccountList item data, itemId=" + itemId + ", accountId=" + accountId);
        } else {
          list.add(account);
        }
      }
    }
    return list;
  }

  public List<Account> getAccountList(String key) throws Exception {
    return this.getAccountList(getStrictItemId(key));
  }

  /**
   * Replaces the stored accounts with the converted list; whatever the converter makes of a null
   * list becomes the new content.
   */
  public void setAccountList(Integer itemId, List<Account> accountList) {
    FormItemData data = getData(itemId);
    if (!(data instanceof AccountListData)) {
      log.error("no such AccountList item " + itemId);
      throw new IllegalArgumentException();
    }
    ((AccountListData)data).clear();
    ((AccountListData)data).setDataList(DataConverter.convertToAccountList(accountList));
  }

  /**
   * Same as setAccountList except that a null list leaves the current accounts untouched instead
   * of being passed to the converter.
   */
  public void copyAccountList(Integer itemId, List<Account> accountList) {
    FormItemData data = getData(itemId);
    if (!(data instanceof AccountListData)) {
      log.error("no such AccountList item " + itemId);
      throw new IllegalArgumentException();
    }
    if (accountList == null) {
      return;
    }
    ((AccountListData)data).clear();
    ((AccountListData)data).setDataList(DataConverter.convertToAccountList(accountList));
  }


  public void setAccountList(String key, List<Account> accountList) throws Exception {
    this.setAccountList(this.getStrictItemId(key), accountList);
  }

  /**
   * Appends without clearing, so repeated calls build up a list; the int id is widened to Long for
   * storage. setDefaultData relies on this to add login user or group ids.
   */
  public void addAccountId(Integer itemId, Integer accountId) {
    FormItemData data = getData(itemId);
    if (!(data instanceof AccountListData)) {
      log.error("no such AccountList item " + itemId);
      throw new IllegalArgumentException();
    }
    if (accountId == null) {
      log.error("invalid accountId parameter on addAccountId " + itemId);
      throw new IllegalArgumentException();
    }
    ((AccountListData)data).add(Long.valueOf(accountId.intValue()));
  }

  public void addAccountId(String key, Integer accountId) throws Exception {
    addAccountId(getStrictItemId(key), accountId);
  }

  /**
   * Returns null, not an empty array, when there are no ids. toPrimitive unboxes each Integer, so
   * a null id inside the list would fail with NullPointerException.
   */
  public int[] getAccountIds(Integer itemId) {
    FormItemData data = getData(itemId);
    if (!(data instanceof AccountListData)) {
      log.error("no such AccountList item " + itemId);
      throw new IllegalArgumentException();
    }
    AccountList list = ((AccountListData)data).getAccountDataList();
    if ((list != null) && !list.isEmpty()) {
      List<Integer> ids = list.getIdList();
      return ArrayUtils.toPrimitive(ids.toArray(new Integer[ids.size()]));
    } else {
      return null;
    }
  }

  public int[] getAccountIds(String key) throws Exception {
    return this.getAccountIds(this.getStrictItemId(key));
  }

  /**
   * Builds a fresh AccountList from the raw int ids and installs it as the whole content; no
   * account resolution or check is done here.
   */
  public void setAccountIds(Integer itemId, int[] ids) throws Exception {
    FormItemData data = getData(itemId);
    if (!(data instanceof AccountListData)) {
      log.error("no such AccountList item " + itemId);
      throw new IllegalArgumentException();
    }
    ((AccountListData)data).setDataList(new AccountList(ids));
  }

  public void setAccountIds(String key, int[] ids) throws Exception {
    this.setAccountIds(this.getStrictItemId(key), ids);
  }

  /**
   * Checks only that a holder exists, not its class; ServerService decides how the holder maps to
   * a Category.
   */
  public Category getCategory(Integer itemId) throws Exception {
    FormItemData data = getData(itemId);
    if (data == null) {
      log.error("no such Category item " + itemId);
      throw new IllegalArgumentException();
    }
    return ServerService.getCategory(data);
  }

  public Category getCategory(String key) throws Exception {
    return getCategory(getStrictItemId(key));
  }

  /**
   * A null category is passed on as a null id, and ServerService decides what that means.
   */
  public void setCategory(Integer itemId, Category category) throws Exception {
    this.setCategory(itemId, ((category != null) ? category.getId() : null));
  }

  public void setCategory(String key, Category category) throws Exception {
    this.setCategory(getStrictItemId(key), category);
  }

  /**
   * Resolves the id to a Category first and then lets ServerService write it into the holder, so
   * any failure in either call propagates as an Exception.
   */
  @Override
  public void setCategory(Integer itemId, Long categoryId) throws Exception {
    FormItemData data =  getData(itemId);
    if (data == null) {
      log.error("no such item " + itemId);
      throw new IllegalArgumentException();
    }

    Category category = ServerService.getCategory(categoryId);
    ServerService.setCategory(data, category);
  }

  public void setCategory(String key, Long categoryId) throws Exception {
    this.setCategory(getStrictItemId(key), categoryId);
  }

  /**
   * Takes the first entry of the selected map and builds an Option from its name and id. If
   * several options are selected, which one is returned depends on that map's iteration order;
   * with none selected the result is null.
   */
  public Option getChoice(Integer itemId) throws Exception {
    FormItemData data = getData(itemId);
    if (!(data instanceof ChoiceData)) {
      log.error("no such Choice item " + itemId);
      throw new IllegalArgumentException();
    }
    Option option = null;
    Map<Long, String> m = ((ChoiceData)data).getSelectedMap();
    if (!m.isEmpty()) {
      Entry<Long, String> entry = m.entrySet().iterator().next();
      option = new OptionImpl(entry.getValue(), entry.getKey().intValue());
    }
    return option;
  }

  public Option getChoice(String key) throws Exception {
    return this.getChoice(getStrictItemId(key));
  }

  /**
   * Needs both a ChoiceData holder and a ChoiceItem definition, since allowed values come from the
   * definition. The selection is cleared before the value is checked, so an unknown value throws
   * and leaves the item with nothing selected; a null option just clears it.
   */
  public void setChoice(Integer itemId, Option option) throws Exception {
    FormItemData data = getData(itemId);
    if (!(data instanceof ChoiceData)) {
      log.error("no such Choice item " + itemId);
      throw new IllegalArgumentException();
    }
    FormItem item = getItem(itemId);
    if (!(item instanceof ChoiceItem)) {
      log.error("no such Choice item " + itemId);
      throw new IllegalArgumentException();
    }
    ((ChoiceData)data).clear();
    if (option != null) {
      this.setChoiceValue((ChoiceItem)item, (ChoiceData)data, option.getValue());
    }
  }

  /**
   * The value must be an option defined on the item, e.g. value 3 on an item whose options are 1
   * and 2 is rejected.
   */
  private void setChoiceValue(ChoiceItem item, ChoiceData data, Integer value) {
    Choice choice = item.getOption(value);
    if (choice == null) {
      log.error("no such value " + value + " in Choice item " + item.getId());
      throw new IllegalArgumentException();
    }
    data.setChecked(choice);
  }

  public void setChoice(String key, Option choice) throws Exception {
    setChoice(getStrictItemId(key), choice);
  }

  /**
   * Same ordering as the Option overload: cleared first, then validated, so an invalid value
   * leaves no selection.
   */
  public void setChoice(Integer itemId, Integer value) throws Exception {
    FormItemData data = getData(itemId);
    if (!(data instanceof ChoiceData)) {
      log.error("no such Choice item " + itemId);
      throw new IllegalArgumentException();
    }
    FormItem item = getItem(itemId);
    if (!(item instanceof ChoiceItem)) {
      log.error("no such Choice item " + itemId);
      throw new IllegalArgumentException();
    }
    ((ChoiceData)data).clear();
    this.setChoiceValue((ChoiceItem)item, (ChoiceData)data, value);
  }

  public void setChoice(String key, Integer value) throws Exception {
    setChoice(getStrictItemId(key), value);
  }

  /**
   * Unlike setChoice this does not clear, so each call adds one more checked option; the value is
   * validated before anything changes.
   */
  public void addChoice(Integer itemId, Integer value) throws Exception {
    FormItemData data = getData(itemId);
    if (!(data instanceof ChoiceData)) {
      log.error("no such Choice item " + itemId);
      throw new IllegalArgumentException();
    }
    FormItem item = getItem(itemId);
    if (!(item instanceof ChoiceItem)) {
      log.error("no such Choice item " + itemId);
      throw new IllegalArgumentException();
    }
    Choice choice = ((ChoiceItem)item).getOption(value);
    if (choice == null) {
      log.error("no such value " + value + " in Choice item " + itemId);
      throw new IllegalArgumentException();
    }
    ((ChoiceData)data).setChecked(choice);
  }

  public void addChoice(String key, Integer value) throws Exception {
    addChoice(getStrictItemId(key), value);
  }

  /**
   * Returns whatever Date the holder stores, including null when the item is empty.
   */
  public Date getDate(Integer itemId) throws Exception {
    FormItemData data = getData(itemId);
    if (!(data instanceof DateData)) {
      log.error("no such Date item " + itemId);
      throw new IllegalArgumentException();
    }
    return ((DateData)data).getDateValue();
  }

  public Date getDate(String key) throws Exception {
    return this.getDate(this.getStrictItemId(key));
  }

  /**
   * A null date is passed straight to the holder.
   */
  public void setDate(Integer itemId, Date date) throws Exception {
    FormItemData data = getData(itemId);
    if (!(data instanceof DateData)) {
      log.error("no such Date item " + itemId);
      throw new IllegalArgumentException();
    }
    ((DateData)data).setDateValue(date);
  }

  public void setDate(String key, Date date) throws Exception {
    setDate(this.getStrictItemId(key), date);
  }

  /**
   * Works for two holder kinds. For DocLink the first link is used and an empty list gives null,
   * but a link without a record id throws NotFoundException. For DataRecordSelector the binder
   * comes from the item definition and the record from the stored value, and an empty value throws
   * NotFoundException instead of returning null. The returned document is lazy and is not loaded
   * here.
   */
  public SmartDocument getLinkedDocument(Integer itemId) throws Exception {
    FormItemData data = getData(itemId);
    SmartDocument doc;
    if (data instanceof DocLinkData) {
      List<DocLinkData.DocLink> links = ((DocLinkData)data).getDocLinkList();
      if ((links != null) && !links.isEmpty()) {
        Long binderId = links.get(0).getBinderId();
        Long recordId = links.get(0).getRecordId();
        if (recordId != null) {
          doc = new LazyLoadingDocument(man, binderId, recordId);
        } else {
          throw new NotFoundException();
        }
      } else {
        doc = null;
      }
    } else

    if (data instanceof DataRecordSelectorData) {
      FormItem item = getItem(itemId);
      if (item != null && item instanceof DataRecordSelectorItem) {
        Long binderId = ((DataRecordSelectorItem)item).getBinderId();
        Long value = ((DataRecordSelectorData)data).getValue();
        Long recordId = (value != null) ? value : null;
        if (recordId != null) {
          doc = new LazyLoadingDocument(man, binderId, recordId);
        } else {
          throw new NotFoundException();
        }
      } else {
        log.error("no such DataRecordSelector item " + itemId);
        throw new IllegalArgumentException();
      }
    } else {
      log.error("no such DocLink/DataRecordSelector item " + itemId);
      throw new IllegalArgumentException();
    }

    return doc;
  }

  public SmartDocument getLinkedDocument(String key) throws Exception {
    return getLinkedDocument(getStrictItemId(key));
  }

  /**
   * A null document leaves the current link unchanged rather than clearing it; otherwise the
   * binder and record ids are taken from the document.
   */
  public void setLinkedDocument(Integer itemId, SmartDocument linkedDocument)
      throws Exception {
    FormItemData data = getData(itemId);
    if (!(data instanceof DocLinkData) && !(data instanceof DataRecordSelectorData)) {
      log.error("no such DataRecordSelector/DocLink item " + itemId);
      throw new IllegalArgumentException();
    }
    if (linkedDocument != null) {
      setLinkedDocumentValue(this.getItem(itemId), data, linkedDocument.getBinderId(),
          linkedDocument.getRecordId());
    }
  }

  public void setLinkedDocument(String key, SmartDocument linkedDocument)
      throws Exception {
    setLinkedDocument(getStrictItemId(key), linkedDocument);
  }

  /**
   * Type check only; the per-kind rules, including the binder check for selectors, live in
   * setLinkedDocumentValue.
   */
  public void setLinkedDocument(Integer itemId, Long binderId, Long recordId)
      throws Exception {
    FormItemData data = getData(itemId);
    if (!(data instanceof DocLinkData) && !(data instanceof DataRecordSelectorData)) {
      log.error("no such DataRecordSelector/DocLink item " + itemId);
      throw new IllegalArgumentException();
    }
    setLinkedDocumentValue(this.getItem(itemId), data, binderId, recordId);
  }

  public void setLinkedDocument(String key, String binderKey, Long recordId)
      throws Exception {
    setLinkedDocument(getStrictItemId(key), binderKey, recordId);
  }

  /**
   * A null binder key becomes binder id 0; for a DataRecordSelector whose definition names a
   * binder, that 0 does not match and is rejected.
   */
  public void setLinkedDocument(Integer itemId, String binderKey, Long recordId)
      throws Exception {
    if (binderKey == null) {
      this.setLinkedDocument(itemId, Long.valueOf(0), recordId);
    } else {
      long binderId = ServerService.findBinderIdByKey(binderKey);
      setLinkedDocument(itemId, Long.valueOf(binderId), recordId);
    }
  }

  /**
   * A DocLink holder is reduced to exactly one link. A DataRecordSelector stores only the record
   * id, so the binder id must equal the one in the item definition, e.g. defined 10 and assigned
   * 11 throws, while a definition with no binder accepts any.
   */
  private void setLinkedDocumentValue(FormItem item, FormItemData data, Long binderId,
      Long recordId) {
    if (data instanceof DocLinkData) {
      ((DocLinkData)data).clear();
      ((DocLinkData)data).addDocLink(binderId, recordId);
    } else
    if (data instanceof DataRecordSelectorData) {
      if (item == null || !(item instanceof DataRecordSelectorItem)) {
        log.error("no such DataRecordSelector item " + item.getId());
        throw new IllegalArgumentException();
      }
      Long defBinderId = ((DataRecordSelectorItem)item).getBinderId();
      if ((defBinderId != null) && (binderId.longValue() != defBinderId.longValue())) {
        log.error("assigned binderId " + binderId + " does not equal to defined binderId " + defBinderId + " for DataRecordSelector item " + item.getId());
        throw new IllegalArgumentException();
      }
      ((DataRecordSelectorData)data).setValue(recordId);
    }
  }

  public void setLinkedDocument(String key, Long binderId, Long recordId)
      throws Exception {
    setLinkedDocument(getStrictItemId(key), binderId, recordId);
  }

  /**
   * Returns null when the holder has no link list; otherwise one lazy document per link, in stored
   * order, without loading them.
   */
  public List<SmartDocument> getLinkedDocumentList(Integer itemId)
      throws Exception {
    FormItemData data = this.getData(itemId);
    if (!(data instanceof DocLinkData)) {
      log.error("no such DocLink item " + itemId);
      throw new IllegalArgumentException();
    }
    List<SmartDocument> list = null;
    List<DocLinkData.DocLink> links = ((DocLinkData)data).getDocLinkList();
    if (links != null) {
      list = new ArrayList<SmartDocument>();
      for (DocLinkData.DocLink link : links) {
        SmartDocument doc = ServerService.getLazyLoadingDocument(man, link
            .getBinderId(), link.getRecordId());
        list.add(doc);
      }
    }
    return list;
  }

  public List<SmartDocument> getLinkedDocumentList(String key)
      throws Exception {
    return getLinkedDocumentList(this.getStrictItemId(key));
  }

  /**
   * A null list is rejected, null elements are skipped, and an empty list leaves the item with no
   * links.
   */
  public void setLinkedDocumentList(Integer itemId, List<SmartDocument> docList)
      throws Exception {
    FormItemData data = this.getData(itemId);
    if (!(data instanceof DocLinkData)) {
      log.error("no such DocLink item " + itemId);
      throw new IllegalArgumentException();
    }
    if (docList == null) {
      log.error("Invalid null List<Record> parameter on setRecordList " + itemId);
      throw new IllegalArgumentException();
    }
    ((DocLinkData)data).clear();
    for (SmartDocument doc : docList) {
      if (doc != null) {
        ((DocLinkData)data).addDocLink(doc.getBinderId(), doc.getRecordId());
      }
    }
  }

  public void setLinkedDocumentList(String key, List<SmartDocument> docList)
      throws Exception {
    setLinkedDocumentList(getStrictItemId(key), docList);
  }

  /**
   * Appends one link without clearing; a wrong holder class is reported as NotFoundException here
   * rather than IllegalArgumentException.
   */
  public void addLinkedDocument(Integer itemId, Long binderId, Long recordId)
      throws NotFoundException {
    FormItemData data = getData(itemId);
    if (!(data instanceof DocLinkData)) {
      log.error("no such DocLink item " + itemId);
      throw new NotFoundException();
    }
    ((DocLinkData)data).addDocLink(binderId, recordId);
  }

  /**
   * Any failure while resolving the binder key is logged and turned into NotFoundException before
   * the link is added.
   */
  public void addLinkedDocument(Integer itemId, String binderKey, Long recordId)
      throws NotFoundException {
    Long binderId;
    try {
      binderId = ServerService.findBinderIdByKey(binderKey);
    } catch (Exception e) {
      log.error("no such binder[" + binderKey + "]");
      throw new NotFoundException();
    }
    this.addLinkedDocument(itemId, binderId, recordId);
  }

  public void addLinkedDocument(String key, Long binderId, Long recordId)
      throws Exception {
    addLinkedDocument(this.getStrictItemId(key), binderId, recordId);
  }

  /**
   * Resolves the binder key before the item key, so a bad binder key is reported even when the
   * item key is also unknown.
   */
  public void addLinkedDocument(String key, String binderKey, Long recordId)
      throws Exception {
    Long binderId;
    try {
      binderId = ServerService.findBinderIdByKey(binderKey);
    } catch (Exception e) {
      log.error("no such binder[" + binderKey + "]");
      throw new NotFoundException();
    }
    this.addLinkedDocument(key, binderId, recordId);
  }

  /**
   * A FileUpload item yields its current version when it has a stored file id. A FileFolder yields
   * only its first entry, or null when that entry has no repository id or the folder is empty. Any
   * other holder is rejected.
   */
  public FileAttachment getFile(Integer itemId) throws Exception {
    FormItemData data = getData(itemId);
    FileAttachment file;
    if (data instanceof FileUploadData) {
      FileUploadData.Version entry = ((FileUploadData) data).getCurrentFileData();
      if ((entry != null) && (entry.getStoreFileId() != null)) {
        file = new FileAttachmentImpl(entry.getOriginalFilename(), entry.getStoreFileId());
      } else {
        file = null;
      }
    } else
    if (data instanceof FileFolderData) {
      List<FileEntry> list = ((FileFolderData) data).getFileList();
      if ((list != null) && !list.isEmpty()) {
        FileEntry entry = list.get(0);
        if (entry.getRepositoryFileId() == null) {
          file = null;
        } else {
          file = new FileAttachmentImpl(entry.getOriginalFilename(), entry.getRepositoryFileId());
        }
      } else {
        file = null;
      }
    } else {
      log.error("no such FileUpload/FileUpload item " + itemId);
      throw new IllegalArgumentException();
    }
    return file;
  }

  public FileAttachment getFile(String key) throws Exception {
    return this.getFile(this.getStrictItemId(key));
  }

  /**
   * Only FileFolder items are accepted, and the attachment must be a FileAttachmentImpl because
   * its file id is read directly. The folder is cleared before the existence check, so a missing
   * file throws with the folder already emptied. A null file id leaves the folder empty, and the
   * dirty flag is set in every case that gets past the checks.
   */
  public void setFile(Integer itemId, FileAttachment file) throws Exception {
    FormItemData data = this.getData(itemId);
    if (data instanceof FileUploadData) {
      log.error("setFile for FileUpload item " + itemId + " is unsupported");
      throw new IllegalArgumentException();
    }
    if (!(data instanceof FileFolderData)) {
      log.error("no such FileFolder item " + itemId);
      throw new IllegalArgumentException();
    }
    if (file == null) {
      log.error("Invalid null parameter on setFile(Integer, FileAttachment) for item " + itemId);
      throw new IllegalArgumentException();
    }
    if (!(file instanceof FileAttachmentImpl)) {
      log.error("Not Server mode FileAttachment on setFile(Integer, FileAttachement) for item " + itemId);
      throw new IllegalArgumentException();
    }
    ((FileFolderData)data).clear();
    String fileId = ((FileAttachmentImpl)file).getFileId();
    if (fileId != null) {
      if (!FileDAO.getInstance().exists(fileId)) {
        log.error("File does not exist on setFile() for item " + itemId);
        throw new IllegalArgumentException();
      }
      FileEntry entry = new FileEntry();
      entry.setOriginalFilename(file.getName());
      entry.setRepositoryFileId(fileId);
      entry.setFileSize(file.getSize());
      ((FileFolderData)data).addFile(entry);
    }
    ((FileFolderData)data).setDirtyFlag(true);
  }

  public void setFile(String key, FileAttachment file) throws Exception {
    this.setFile(getStrictItemId(key), file);
  }

  /**
   * Wraps the name and path in a FileAttachmentImpl so the same checks as setFile(Integer,
   * FileAttachment) apply.
   */
  public void setFile(Integer itemId, String name, String path) throws Exception {
    FileAttachmentImpl file = new FileAttachmentImpl(name, path);
    this.setFile(itemId, file);
  }

  public void setFile(String key, String name, String path) throws Exception {
    this.setFile(getStrictItemId(key), name, path);
  }

  /**
   * Carries each entry's stored index into the result; an empty folder gives an empty list.
   */
  public List<FileAttachment> getFileList(Integer itemId)
  throws Exception {
    FormItemData data = getData(itemId);
    if (!(data instanceof FileFolderData)) {
      log.error("no such FileFolder item " + itemId);
      throw new IllegalArgumentException();
    }
    List<FileAttachment> list = new ArrayList<FileAttachment>();
    for (FileEntry entry : ((FileFolderData)data).getFileList()) {
      String name = entry.getOriginalFilename();
      String path = entry.getRepositoryFileId();
      int index = entry.getIndex();
      list.add(new FileAttachmentImpl(name, path, index));
    }
    return list;
  }

  public List<FileAttachment> getFileList(String key)
      throws Exception {
    return this.getFileList(this.getStrictItemId(key));
  }

  /**
   * Null list or null elements are skipped and the folder is still marked changed, so a null list
   * empties it. Each element is cast to FileAttachmentImpl, and entries are added without the
   * FileDAO existence check that setFile and addFile make.
   */
  public void setFileList(Integer itemId, List<FileAttachment> fileList)
      throws Exception {
    FormItemData data = this.getData(itemId);
    if (!(data instanceof FileFolderData)) {
      log.error("no such FileFolder item " + itemId);
      throw new IllegalArgumentException();
    }
    ((FileFolderData)data).clear();
    if (fileList != null) {
      for (FileAttachment file : fileList) {
        if (file != null) {
          FileEntry entry = new FileEntry();
          entry.setOriginalFilename(file.getName());
          entry.setRepositoryFileId(((FileAttachmentImpl)file).getFileId());
          entry.setFileSize(file.getSize());
          ((FileFolderData)data).addFile(entry);
        }
      }
    }
    ((FileFolderData)data).setDirtyFlag(true);
  }

  public void setFileList(String key, List<FileAttachment> fileList)
      throws Exception {
    this.setFileList(this.getStrictItemId(key), fileList);
  }

  /**
   * Appends one entry after checking that the file exists; an attachment with a null file id is
   * silently ignored and the dirty flag is not set. A non-FileAttachmentImpl argument fails the
   * cast.
   */
  public void addFile(Integer itemId, FileAttachment file) throws Exception {
    FormItemData data = this.getData(itemId);
    if (!(data instanceof FileFolderData)) {
      log.error("no such FileFolder item " + itemId);
      throw new IllegalArgumentException();
    }
    String fileId = ((FileAttachmentImpl)file).getFileId();
    if (fileId != null) {
      if (!FileDAO.getInstance().exists(fileId)) {
        log.error(String.format("File %s does not exist on addFile() for item %d", fileId, itemId));
        throw new IllegalArgumentException();
      }
      FileEntry entry = new FileEntry();
      entry.setOriginalFilename(file.getName());
      entry.setRepositoryFileId(fileId);
      entry.setFileSize(file.getSize());
      ((FileFolderData)data).addFile(entry);
      ((FileFolderData)data).setDirtyFlag(true);
    }
  }

  public void addFile(String key, FileAttachment file) throws Exception {
    this.addFile(this.getStrictItemId(key), file);
  }

  public void addFile(Integer itemId, String name, String fileId) throws Exception {
    this.addFile(itemId, new FileAttachmentImpl(name, fileId));
  }

  public void addFile(String key, String name, String fileId) throws Exception {
    this.addFile(this.getStrictItemId(key), name, fileId);
  }

  /**
   * Null when no repository file is stored; otherwise the client file name and repository id are
   * wrapped in an attachment.
   */
  public FileAttachment getImage(Integer itemId)
      throws Exception {
    FormItemData data = getData(itemId);
    if (!(data instanceof ImageData)) {
      log.error("no such Image item " + itemId);
      throw new IllegalArgumentException();
    }
    ImageData image = (ImageData)data;
    String fileId = image.getRepositoryFileId();
    return (fileId != null)
      ? new FileAttachmentImpl(image.getClientFilename(), fileId)
      : null;
  }

  public FileAttachment getImage(String key) throws Exception {
    return this.getImage(this.getStrictItemId(key));
  }

  /**
   * A null file clears the item through clear, which marks it changed only if an image was stored.
   * For a non-null file the existence check runs before any field changes, so a missing file
   * leaves the image as it was.
   */
  public void setImage(Integer itemId, FileAttachment file)
      throws Exception {
    FormItemData data = this.getData(itemId);
    if (!(data instanceof ImageData)) {
      log.error("no such Image item " + itemId);
      throw new IllegalArgumentException();
    }
    ImageData image = (ImageData)data;
    if (file == null) {
      clear(itemId);
      return;
    }
    String fileId = ((FileAttachmentImpl)file).getFileId();
    if (!FileDAO.getInstance().exists(fileId)) {
        log.error(String.format("File %s does not exist on setImage() for item %d", fileId, itemId));
        throw new IllegalArgumentException();
    }
    image.setRepositoryFileId(fileId);
    image.setClientFilename(file.getName());
    image.setFileSize(file.getSize());
    ((ImageData)data).setDirtyFlag(true);
  }

  public void setImage(String key, FileAttachment file)
      throws Exception {
    this.setImage(this.getStrictItemId(key), file);
  }

  public void setImage(Integer itemId, String name, String fileId)
      throws Exception {
    FileAttachment file = new FileAttachmentImpl(name, fileId);
    this.setImage(itemId, file);
  }

  public void setImage(String key, String name, String fileId)
      throws Exception {
    this.setImage(this.getStrictItemId(key), name, fileId);
  }

  /**
   * Overwrites the holder's single title and URL fields; the entry list used by addLink and
   * setLinkList is not touched here.
   */
  public void setLink(Integer itemId, String name, String url)
      throws Exception {
    FormItemData data = this.getData(itemId);
    if (!(data instanceof LinkData)) {
      log.error("no such Link item " + itemId);
      throw new IllegalArgumentException();
    }
    ((LinkData)data).setLinkTitle(name);
    ((LinkData)data).setLinkUrl(url);
  }

  public void setLink(String key, String title, String url) throws Exception {
    this.setLink(this.getStrictItemId(key), title, url);
  }

  public String getLinkTitle(Integer itemId) throws Exception {
    FormItemData data =  this.getData(itemId);
    if (!(data instanceof LinkData)) {
      log.error("no such Link item " + itemId);
      throw new IllegalArgumentException();
    }
    return ((LinkData)data).getLinkTitle();
  }

  public String getLinkTitle(String key) throws Exception {
    return this.getLinkTitle(this.getStrictItemId(key));
  }

  public String getLinkUrl(Integer itemId) throws Exception {
    FormItemData data = this.getData(itemId);
    if (!(data instanceof LinkData)) {
      log.error("no such Link item " + itemId);
      throw new IllegalArgumentException();
    }
    return ((LinkData)data).getLinkUrl();
  }

  public String getLinkUrl(String key) throws Exception {
    return this.getLinkUrl(this.getStrictItemId(key));
  }

  /**
   * New entries get index size + 1, so indexes are 1-based, e.g. with two links already stored the
   * new one gets index 3.
   */
  public void addLink(Integer itemId, String linkTitle, String linkUrl) throws Exception {
    FormItemData data = this.getData(itemId);
    if (!(data instanceof LinkData)) {
      log.error("no such Link item " + itemId);
      throw new IllegalArgumentException();
    }
    LinkData linkData = (LinkData)data;
    LinkData.LinkEntry entry = new LinkEntry(linkTitle, linkUrl, linkData.getLinkList().size() + 1);
    linkData.addLink(entry);
  }

  public void addLink(String key, String linkTitle, String linkUrl) throws Exception {
    this.addLink(this.getStrictItemId(key), linkTitle, linkUrl);
  }

  /**
   * Copies each stored entry with its title, URL and index; an empty holder gives an empty list.
   */
  public List<UrlLink> getLinkList(Integer itemId) throws Exception {
    FormItemData data = this.getData(itemId);
    if (!(data instanceof LinkData)) {
      log.error("no such Link item " + itemId);
      throw new IllegalArgumentException();
    }
    List<UrlLink> result = new ArrayList<UrlLink>();
    for (LinkEntry entry : ((LinkData)data).getLinkList()) {
      UrlLink link = new UrlLinkImpl(entry.getLinkTitle(), entry.getLinkUrl(),
          entry.getIndex());
      result.add(link);
    }
    return result;
  }

  public List<UrlLink> getLinkList(String key) throws Exception {
    return this.getLinkList(this.getStrictItemId(key));
  }

  /**
   * A null list is rejected; otherwise the entries are replaced and keep the indexes the caller
   * supplied, without renumbering.
   */
  public void setLinkList(Integer itemId, List<UrlLink> linkList) throws Exception {
    FormItemData data = this.getData(itemId);
    if (!(data instanceof LinkData)) {
      log.error("no such Link item " + itemId);
      throw new IllegalArgumentException();
    }
    if (linkList == null) {
      log.error("Invalid null List<UrlLink> parameter on setLinkList " + itemId);
      throw new IllegalArgumentException();
    }
    ((LinkData)data).clear();
    for (UrlLink link : linkList) {
      LinkEntry entry = new LinkEntry(link.getLinkTitle(), link.getLinkUrl(),
          link.getIndex());
      ((LinkData)data).addLink(entry);
    }
  }

  public void setLinkList(
      String key, List<UrlLink> linkList) throws Exception {
    this.setLinkList(this.getStrictItemId(key), linkList);
  }

  /**
   * Walks the item's options in the option map's order and keeps those present in the selected
   * map, e.g. options 1 to 5 with 2 and 5 selected give [2, 5]. Selected ids missing from the
   * option map are not returned.
   */
  public List<Option> getMultiChoice(Integer itemId) throws Exception {
    FormItemData data = this.getData(itemId);
    if (!(data instanceof ChoiceData)) {
      log.error("no such Checkbox item " + itemId);
      throw new IllegalArgumentException();
    }
    List<Option> list = new ArrayList<Option>();
    Map<Integer, Choice> optionMap = ((ChoiceData)data).getOptionMap();
    Map<Long, String> m = ((ChoiceData)data).getSelectedMap();
    if (m.isEmpty()) {
      return list;
    }
    for (Choice choice : optionMap.values()) {
      // The selected map is keyed by Long while option ids are ints, hence the conversion before
      // lookup.
      if (m.get(Long.valueOf(choice.getId())) != null) {
        list.add(new OptionImpl(choice.getName(), Integer.valueOf(choice.getId())));
      }
    }
    return list;
  }

  public List<Option> getMultiChoice(String key) throws Exception {
    return this.getMultiChoice(this.getStrictItemId(key));
  }

  /**
   * Every option is validated against the CheckBox definition before anything changes, so an
   * unknown value throws and leaves the current selection intact. A null list, or one holding only
   * nulls, clears all selections.
   */
  public void setMultiChoice(Integer itemId, List<Option> options) throws Exception {
    FormItemData data = this.getData(itemId);
    if (!(data instanceof ChoiceData)) {
      log.error("no such CheckBox item " + itemId);
      throw new IllegalArgumentException();
    }
    FormItem item = getItem(itemId);
    if (!(item instanceof CheckBoxItem)) {
      log.error("no such CheckBox item " + itemId);
      throw new IllegalArgumentException();
    }
    List<Choice> choices = new ArrayList<Choice>();
    if (options != null) {
      for (Option option : options) {
        if (option != null) {
          Choice choice = ((CheckBoxItem)item).getOption(option.getValue());
          if (choice == null) {
            log.error("no such value " + option.getValue() + " in CheckBox item " + itemId);
            throw new IllegalArgumentException();
          }
          choices.add(choice);
        }
      }
    }
    ((ChoiceData)data).clear();
    for (Choice choice : choices) {
      ((ChoiceData)data).setChecked(choice);
    }
  }

  public void setMultiChoice(
      String key, List<Option> choices) throws Exception {
    this.setMultiChoice(this.getStrictItemId(key), choices);
  }


  /**
   * Same validate-then-replace order as the Option list overload; a null array clears all
   * selections.
   */
  public void setMultiChoice(Integer itemId, Integer[] values) throws Exception {
    FormItemData data = this.getData(itemId);
    if (!(data instanceof ChoiceData)) {
      log.error("no such CheckBox item " + itemId);
      throw new IllegalArgumentException();
    }
    FormItem item = getItem(itemId);
    if (!(item instanceof CheckBoxItem)) {
      log.error("no such CheckBox item " + itemId);
      throw new IllegalArgumentException();
    }
    List<Choice> choices = new ArrayList<Choice>();
    if (values != null) {
      for (Integer value : values) {
        Choice choice = ((CheckBoxItem)item).getOption(value);
        if (choice == null) {
          log.error("no such value " + value + " in CheckBox item " + itemId);
          throw new IllegalArgumentException();
        }
        choices.add(choice);
      }
    }
    ((ChoiceData)data).clear();
    for (Choice choice : choices) {
      ((ChoiceData)data).setChecked(choice);
    }
  }


  public void setMultiChoice(String key, Integer[] values) throws Exception {
    this.setMultiChoice(this.getStrictItemId(key), values);
  }


  /**
   * A DataRecordSelector holder returns its stored record id as the number.
   */
  public Number getNumber(Integer itemId) throws Exception {
    FormItemData data =  this.getData(itemId);
    Number number;
    if (data instanceof NumberData) {
      number = ((NumberData)data).getValue();
    } else
    if (data instanceof DataRecordSelectorData) {
      number = ((DataRecordSelectorData)data).getValue();
    } else {
      log.error("no such Number item " + itemId);
      throw new IllegalArgumentException();
    }
    return number;
  }

  public Number getNumber(String key) throws Exception {
    return this.getNumber(this.getStrictItemId(key));
  }

  /**
   * Number holders store the value as a BigDecimal; a DataRecordSelector stores it via longValue,
   * so a fractional value such as 3.9 becomes 3. A null value is passed on in both cases.
   */
  public void setNumber(Integer itemId, Number value) throws Exception {
    FormItemData data = this.getData(itemId);
    if (data instanceof NumberData) {
      ((NumberData)data).setValue(DataConverter.convertToBigDecimal(value));
    } else
    if (data instanceof DataRecordSelectorData) {
      ((DataRecordSelectorData)data).setValue(value == null ? null : Long.valueOf(value.longValue()));
    } else {
      log.error("no such Number item " + itemId);
      throw new IllegalArgumentException();
    }
  }

  public void setNumber(String key, Number value) throws Exception {
    this.setNumber(this.getStrictItemId(key), value);
  }

  /**
   * Serves every holder that is TextData, including the text-like types listed in getDataObject.
   */
  public String getText(Integer itemId) throws Exception {
    FormItemData data = this.getData(itemId);
    if (!(data instanceof TextData)) {
      log.error("no such Text item " + itemId);
      throw new IllegalArgumentException();
    }
    return ((TextData)data).getValue();
  }

  public String getText(String key) throws Exception {
    return this.getText(this.getStrictItemId(key));
  }

  /**
   * Marks the item changed on every call, even when the new text equals the old.
   */
  public void setText(Integer itemId, String text) throws Exception {
    FormItemData data = this.getData(itemId);
    if (!(data instanceof TextData)) {
      log.error("no such Text item " + itemId);
      throw new IllegalArgumentException();
    }
    ((TextData)data).setValue(text);
    ((TextData)data).setDirtyFlag(true);
  }

  public void setText(String key, String text) throws Exception {
    this.setText(this.getStrictItemId(key), text);
  }

  /**
   * Only RichText holders qualify; the holder derives the plain text from its HTML.
   */
  public String getPlainText(Integer itemId) throws Exception {
    FormItemData data = this.getData(itemId);
    if (!(data instanceof RichTextData)) {
      log.error("no such RichText item " + itemId);
      throw new IllegalArgumentException();
    }
    return ((RichTextData)data).getTextFromHtml();
  }

  public String getPlainText(String key) throws Exception {
    return this.getPlainText(this.getStrictItemId(key));
  }

  /**
   * Uses only the first binder link; if ServerService finds no binder for that id the result is
   * null, as it is for an empty link list.
   */
  @Override
  public APIBinder getLinkedBinder(Integer itemId) throws Exception {
    FormItemData data = this.getData(itemId);
    APIBinder binder;
    if (data instanceof BinderLinkData) {
      List<BinderLink> links = ((BinderLinkData)data).getBinderLinkList();
      if ((links != null) && !links.isEmpty()) {
        Long binderId = links.get(0).getBinderId();
        Binder b = ServerService.getBinder(binderId.longValue());
        binder = (b != null) ? new ServerAPIBinder(b) : null;
      } else {
        binder = null;
      }
    }  else {
      log.error("no such BinderLink item " + itemId);
      throw new IllegalArgumentException();
    }
    return binder;
  }

  public APIBinder getLinkedBinder(String key) throws Exception {
    return this.getLinkedBinder(this.getStrictItemId(key));
  }

  /**
   * A null binder is passed on as a null id, which empties the item.
   */
  public void setLinkedBinder(Integer itemId, APIBinder binder) throws Exception {
    this.setLinkedBinder(itemId, (binder != null) ? Long.valueOf(binder.getId()) : null);
  }

  /**
   * Always clears first, so a null id leaves no binder link and a non-null one leaves exactly one.
   */
  public void setLinkedBinder(Integer itemId, Long binderId) throws NotFoundException {
    FormItemData data = this.getData(itemId);
    if (!(data instanceof BinderLinkData)) {
      log.error("no such BinderLink item " + itemId);
      throw new NotFoundException();
    }
    ((BinderLinkData)data).clear();
    if (binderId != null) {
      ((BinderLinkData)data).addBinderLink(binderId);
    }
  }

  /**
   * The try block also covers the inner setLinkedBinder call, so a wrong item type is logged with
   * the binder message before NotFoundException is rethrown.
   */
  public void setLinkedBinder(Integer itemId, String binderKey) throws NotFoundException {
    try {
      this.setLinkedBinder(itemId, ServerService.findBinderIdByKey(binderKey));
    } catch (Exception e) {
      log.error("no such binder[" + binderKey + "]");
      throw new NotFoundException();
    }

  }

  /**
   * getStrictItemId already throws NotFoundException, which keeps this overload within its
   * declared exception.
   */
  public void setLinkedBinder(String key, Long binderId) throws NotFoundException {
    this.setLinkedBinder(this.getStrictItemId(key), binderId);
  }

  /**
   * Resolves the binder key first, turning any resolution failure into NotFoundException, then
   * delegates to the Long overload.
   */
  public void setLinkedBinder(String key, String binderKey) throws NotFoundException {
    Long binderId;
    try {
      binderId = ServerService.findBinderIdByKey(binderKey);
    } catch (Exception e) {
      log.error("no such binder[" + binderKey + "]");
      throw new NotFoundException();
    }
    this.setLinkedBinder(key, binderId);
  }

  public void setLinkedBinder(String key, APIBinder binder) throws Exception {
    this.setLinkedBinder(this.getStrictItemId(key), (binder != null) ? Long.valueOf(binder.getId()) : null);
  }

  /**
   * Needs both a DynaChangeableLabelData holder and a DynaChangeableLabelItem definition. The
   * "value" bean property is read by reflection and cast to String, so a non-String value fails
   * with ClassCastException; each reflective failure is logged and rethrown unchanged.
   */
  public String getDynaChangeableGenericData(Integer itemId) throws Exception {
    FormItemData data  = this.getData(itemId);
    FormItem item = this.getItem(itemId);
    if (!(data instanceof DynaChangeableLabelData) ||
        !(item instanceof DynaChangeableLabelItem)) {
      log.error("no such DynaChangeable item " + itemId);
      throw new IllegalArgumentException();
    }
    try {
      return (String)BeanUtils.getSimpleProperty(data, "value");
    } catch (IllegalAccessException e) {
      log.error("no genericValue property on item: " + itemId);
      throw e;
    } catch (InvocationTargetException e) {
      log.error("no genericValue property on item: " + itemId);
      throw e;
    } catch (NoSuchMethodException e) {
      log.error("no genericValue property on item: " + itemId);
      throw e;
    }

  }

  public String getDynaChangeableGenericData(String key) throws Exception {
    return this.getDynaChangeableGenericData(this.getStrictItemId(key));
  }

  /**
   * Fills every defined item, in the item map's iteration order, with the default from its
   * definition, using the typed setters above so the same checks apply. The user supplies ids for
   * login-user and group defaults; when it is null those ids become 0.
   */
  protected void setDefaultData(Account user) throws Exception {
    Iterator<Integer> iterator = this.itemMap.keySet().iterator();

    while (iterator.hasNext()) {
      int itemId = iterator.next();
      FormItem item = this.itemMap.get(itemId);
      String type = item.getTypeDescriptor();
      if ("Text".equals(type)) {
        this.setText(itemId, ((TextItem)item).getDefaultValue());
      } else
      if ("Number".equals(type)) {
        setNumber(itemId, ((NumberItem)item).getDefaultValue());
      } else
      if ("LongText".equals(type)) {
        this.setText(itemId, ((LongTextItem)item).getDefaultValue());
      } else
      if ("RichText".equals(type)) {
        this.setText(itemId, ((RichTextItem)item).getDefaultValue());
      } else {
        // Each enabled option flagged as default is added in turn through addChoice, which does
        // not clear, so several defaults each get checked.
        if ("CheckBox".equals(type) || "Radio".equals(type) || "Select".equals(type)) {
          List<jp.co.fenritia.insuite.smartcab.impl.Choice> list =
            ((ChoiceItem)item).getOptionMapList()
          ;
          if (list != null) {
            for (jp.co.fenritia.insuite.smartcab.impl.Choice c : list) {
              if (!c.isDisabled() && c.isDefaultFlag()) {
                this.addChoice(itemId, c.getId());
              }
            }
          }
        } else
        if ("SelectInput".equals(type)) {
          // setText is called for every enabled default option, so when several are flagged the
          // last one in the list wins.
          List<jp.co.fenritia.insuite.smartcab.impl.Choice> list =
            ((SelectInputItem)item).getOptionMapList()
          ;
          if (list != null) {
            for (jp.co.fenritia.insuite.smartcab.impl.Choice c : list) {
              if (!c.isDisabled() && c.isDefaultFlag()) {
                this.setText(itemId, c.getName());
              }
            }
          }
        } else
        if ("Date".equals(type)) {
          // Only the current-date and custom-date default kinds set a value; any other kind leaves
          // the date untouched.
          switch (((DateItem)item).getDefaultType()) {
            case DateItem.DEFAULT_CURRENT: // 現在日付
              this.setDate(itemId, new Date());
              break;
            case DateItem.DEFAULT_CUSTOM: // 指定日付
              this.setDate(itemId, ((DateItem)item).getDefaultDate());
              break;
            default:
          }
        } else
        if ("FileFolder".equals(type)) {
          // do nothing
        } else
        if ("Image".equals(type)) {
          // do nothing
        } else
        if ("AccountList".equals(type)) {
          // Code 1 adds the login user, 2 copies the accounts named in the definition, 3 adds the
          // user's primary group. With no user, codes 1 and 3 still add id 0, because addAccountId
          // does not reject 0.
          int accountId = ((AccountListItem)item).getDefaultAccount();
          if (accountId == 1) { // ログインユーザ
            accountId = (user != null) ? user.getId() : 0;
            this.addAccountId(itemId, accountId);
          } else

          if (accountId == 2) { // 指定ユーザ
            AccountList list = ((AccountListItem)item).getDefaultAccounts();
            List<Account> accountlist = DataConverter.convertToAPIAccountList(list);
            this.setAccountList(itemId, accountlist);
          } else

          if (accountId == 3) { // 所属グループ
            accountId = (user != null) ? user.getPrimaryGroupId() : 0;
            this.addAccountId(itemId, accountId);
          }

        } else {
          if ("AccountChoice".equals(type)) {
            // Uses the same codes 1 and 3 as AccountList, but only a positive id is added, so a
            // missing user leaves the item empty.
            int accountId = ((AccountChoiceItem)item).getDefaultAccount();
            if (accountId == 1) { // ログインユーザ
              accountId = (user != null) ? user.getId() : 0;
            } else
            if (accountId == 3) { // 所属グループ
              accountId = (user != null) ? user.getPrimaryGroupId() : 0;
            }
            if (accountId > 0) {
              this.addAccountId(itemId, accountId);
            }
          } else
          if ("Link".equals(type)) {
            // A default link is added only when the definition has a title; the URL may still be
            // null.
            String title = ((LinkItem)item).getLinkTitle();
            if (title != null) {
              String url = ((LinkItem)item).getLinkUrl();
              this.addLink(itemId, title, url);
            }
          } else
          if (    "DocLink".equals(type)
              ||  "Counter".equals(type)
              ||  "DataRecordSelector".equals(type)
              ||  "DynaChangeableLabel".equals(type)
              ||  "CommentArea".equals(type)) {
            // do nothing
          } else
          if ("Category".equals(type)) {
            // Any failure while reading or applying the default category is ignored, so the item
            // stays unset and the rest of the defaults still run.
            try {
              Category category = ServerService.getCategoryClassificationIdFromFormItem(item);
              if (category != null) {
                this.setCategory(itemId, category);
              }
            } catch (Exception e) {
              // do nothing
            }
          } else
          if ("FileUpload".equals(type)) {
            // do nothing
          }
        }
      }
    }
  }
}
