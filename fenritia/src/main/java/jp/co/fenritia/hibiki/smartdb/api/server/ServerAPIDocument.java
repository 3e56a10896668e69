/*
 * Wraps one data record of a binder as an API document. The constructors either build immutable
 * id-to-item and handle-to-id maps from the binder's outer form items, or take them from another
 * document, and hand them to initItemMap. Item values are read through getData, which delegates to
 * the record; string views go through each item's data DAO. Subform data is a Callable that yields
 * a nested record, which is wrapped in a new document. Container rows are read and written by
 * reflection on the class named in listTypeProxyClassName.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.APIItemDataMap;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.items.Category;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.ContainerItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.DateData;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cloneable with a shallow clone, so a copy shares the same dataRecord reference and inherited
 * fields with the original.
 */
public class ServerAPIDocument extends AbstractServerAPIItemDataMap implements APIDocument, Cloneable {
    private final Log log = LogFactory.getLog(ServerAPIDocument.class);
    private final DataRecord dataRecord;

    /**
     * Looked up by Class.forName on each list-row call, and a fresh instance is created every
     * time. It is package-private, so code in this package can point the three list methods at
     * another class.
     */
    String listTypeProxyClassName = "jp.co.fenritia.insuite.smartcab.impl.ListTypeDataManager";


    /**
     * Resolves the binder through ServerService and delegates; any BinderException from the lookup
     * propagates to the caller.
     */
    public ServerAPIDocument(DocumentManager man, long binderId, DataRecord record) throws BinderException {
        this(man, ServerService.getBinder(binderId), record);
    }

    public ServerAPIDocument(DocumentManager man, Binder binder, DataRecord record) throws BinderException {
        super(man, binder.getId());
        this.dataRecord = record;
        // Only outer items are mapped. An item with a null or empty handle stays reachable by id
        // but not by key. If two items share a handle or an id, the later one overwrites the
        // earlier in these HashMaps.
        List<FormItem> itemList = ServerService.getOuterItemList(binder);
        Map<Integer, FormItem> itemMap = new HashMap<Integer, FormItem>();
        Map<String, Integer> keyItemMap = new HashMap<String, Integer>();
        for (FormItem item : itemList) {
            itemMap.put(item.getId(), item);
            String key = item.getHandle();
            if (StringUtils.isNotEmpty(key)) {
                keyItemMap.put(key, item.getId());
            }
        }
        // The maps are snapshotted into ImmutableMaps, which reject null keys and values.
        this.initItemMap(ImmutableMap.copyOf(itemMap), ImmutableMap.copyOf(keyItemMap));
    }

    /**
     * Takes the item maps from itemSchema instead of loading the form, so no form lookup happens.
     * binderId alone sets the owning binder.
     */
    public ServerAPIDocument(DocumentManager man, long binderId, DataRecord record, ServerAPIDocument itemSchema) throws BinderException {
        super(man, binderId);
        this.dataRecord = record;
        this.initItemMap(itemSchema.getItemMap(), itemSchema.getKeyItemMap());
    }

    public DataRecord getDataRecord() {
        return this.dataRecord;
    }

    public long getRecordId() {
        return this.dataRecord.getRecordId();
    }

    /**
     * Casts the record to DataRecordImpl; any other DataRecord type throws ClassCastException
     * here.
     */
    protected void setRecordId(long recordId) {
        DataRecordImpl record = (DataRecordImpl) getDataRecord();
        record.setRecordId(recordId);
    }

    /**
     * Each call looks the account up again through SmartdbAPI by the record's stored id; nothing
     * is cached here.
     */
    public Account getRegAccount() {
        return SmartdbAPI.getAccount(this.dataRecord.getRegAccountId());
    }

    public Date getRegDate() {
        return this.dataRecord.getRegDate();
    }

    @Override
    public String getTitle() {
        try {
            SmartdbAPI api;
            // Picks the standalone or server API by application mode. The loaded binder is then
            // cast to ServerAPIBinder to reach its form, and the title is built from that form and
            // this record.
            if (Application.getHibikiApplication().isStandAlone()) {
                api = SmartdbAPI.getStandaloneSmartdbAPI();
            } else {
                api = SmartdbAPI.getServerSmartdbAPI();
            }
            APIBinder binder = api.getBinderManager().loadBinder(this.getBinderId());
            return BinderService.singleton.getDocumentTitle(
                    ((ServerAPIBinder) binder).getAdaptee().getSmartCabinet().getForm(),
                    this.getDataRecord());
        } catch (Exception e) {
            // Every failure in the block, including title building, surfaces as this same
            // message with the original cause attached.
            throw new RuntimeException("failed to get title for binder[" + this.getBinderId() + "]", e);
        }
    }

    public Account getLastUpdAccount() {
        return SmartdbAPI.getAccount(this.dataRecord.getLastUpdAccountId());
    }

    public Date getLastUpdDate() {
        return this.dataRecord.getLastUpdDate();
    }

    public Account getDelAccount() {
        return SmartdbAPI.getAccount(this.dataRecord.getDelAccountId());
    }

    public Date getDelDate() {
        return this.dataRecord.getDelDate();
    }

    // shallow copy
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            log.error("Failed on clone() for " + this.getClass().getSimpleName(), e);
            // Returns null on CloneNotSupportedException, after logging it, so callers of clone
            // must handle null.
            return null;
        }
    }

    /**
     * Copies the record's ids, drops zero and negative ids, then sorts ascending. Example: [5, -1,
     * 3, 0] becomes [3, 5]. The result is a new list, so callers may change it freely.
     */
    public List<Integer> getItemIdList() {
        List<Integer> list = new ArrayList<Integer>(dataRecord.getItemIdList());
        CollectionUtils.filter(list, new Predicate() {
            public boolean evaluate(Object obj) {
                return ((Integer) obj).intValue() > 0;
            }
        });
        Collections.sort(list, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1.compareTo(o2);
            }
        });
        return list;
    }

    @Override
    protected FormItemData getData(int itemId) {
        return dataRecord.getData(itemId);
    }

    /**
     * Only DataRecordImpl can answer. IllegalAccessError is an Error, so catch (Exception) blocks
     * further up will not trap it.
     */
    protected boolean isDataLoaded(int itemId) {
        if (this.dataRecord instanceof DataRecordImpl) {
            return ((DataRecordImpl) this.dataRecord).isDataLoaded(itemId);
        }
        throw new IllegalAccessError("Unsuppotted method invocation isDataLoaded(int)"
                + " for DataRecord typed " + this.dataRecord.getClass());
    }

    /**
     * Three checks run in order and stop at the first mismatch: ids only in the other document,
     * ids only in this one, then differing values for shared ids. Example: this has [1, 2] and the
     * other has [1, 2, 3], so the first check finds [3] and returns false.
     */
    public boolean equalsOnData(APIDocument object) throws Exception {
        if (object != null && (object instanceof ServerAPIDocument)) {
            List<Integer> lessIdList = getLessThanItemIdList((ServerAPIDocument) object);
            if (!lessIdList.isEmpty()) {
                return false;
            }
            List<Integer> moreIdList = getMoreThanItemIdList((ServerAPIDocument) object);
            if (!moreIdList.isEmpty()) {
                return false;
            }
            List<Integer> diffIdList = getDiffItemIdList((ServerAPIDocument) object);
            if (!diffIdList.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ids the other document has that this one lacks; both lists are already filtered to positive
     * ids.
     */
    private List<Integer> getLessThanItemIdList(ServerAPIDocument doc) throws Exception {
        return (List<Integer>) CollectionUtils.subtract(doc.getItemIdList(), getItemIdList());
    }

    private List<Integer> getMoreThanItemIdList(ServerAPIDocument doc) throws Exception {
        return (List<Integer>) CollectionUtils.subtract(getItemIdList(), doc.getItemIdList());
    }

    /**
     * Compares each shared item's data object field by field through reflection; any non-zero
     * result marks that id as different.
     */
    private List<Integer> getDiffItemIdList(ServerAPIDocument doc) throws Exception {
        List<Integer> diffIdList = new ArrayList<Integer>();
        List<Integer> itemIdList = (List<Integer>) CollectionUtils.intersection(getItemIdList(),
                doc.getItemIdList());
        for (Integer itemId : itemIdList) {
            Object v1 = getDataObject(itemId);
            Object v2 = doc.getDataObject(itemId);
            if (CompareToBuilder.reflectionCompare(v1, v2) != 0) {
                diffIdList.add(itemId);
            }
        }
        return diffIdList;
    }

    /**
     * Returns null for an unknown key, an item with no DAO, or any exception, and logs the first
     * and last cases. The value is rendered by the DAO's toString as the root account, converted
     * to an insuite account.
     */
    public String getItemData(String key) {
        try {
            Integer itemId = getItemId(key);
            if (itemId == null) {
                this.log.error("no such FormItem " + key);
                return null;
            }
            FormItem item = getItem(itemId);
            FormItemDataDAO dao = ((DataRecordImpl) this.dataRecord).getDataDAO(item);
            if (dao == null) {
                return null;
            }
            Account user = SmartdbAPI.getRootAccount();
            return dao.toString(item, getData(itemId), ServerService.getInsuiteAccount(user));
        } catch (Exception e) {
            this.log.error("failed to get item data " + key, e);
        }
        return null;
    }

    /**
     * Type-specific branches build a readable string; any item type not matched below falls
     * through to the DAO's toString. Any exception in the block yields null, with nothing logged.
     */
    public String getItemDataDisplayString(String key) {
        try {
            Integer itemId = getItemId(key);
            if (itemId == null) {
                this.log.error("no such FormItem " + key);
                return null;
            }
            FormItem item = getItem(itemId);
            FormItemDataDAO dao = ((DataRecordImpl) this.dataRecord).getDataDAO(item);
            if (dao == null) {
                return null;
            }

            Account user = SmartdbAPI.getRootAccount();
            // Category is matched by its type descriptor, ignoring case, not by class. A missing
            // category gives an empty string.
            if ("Category".equalsIgnoreCase(item.getTypeDescriptor())) {
                FormItemData categoryData = (FormItemData) getData(itemId);
                Category category = ServerService.getCategory(categoryData);
                return category != null ? category.getName() : "";
            } else if (item instanceof AccountChoiceItem) {
                return this.getAccount(itemId).getName();
            } else if (item instanceof AccountListItem) {
                // Account names are joined by one space, so accounts named A and B give "A B". A
                // null list gives "".
                List<Account> accounts = this.getAccountList(itemId);
                return accounts != null ? Joiner.on(' ').join(FluentIterable.from(accounts).transform(new Function<Account, String>() {
                    public String apply(Account input) {
                        return input.getName();
                    }
                })) : "";
            } else if (item instanceof DateItem) {
                DateData dateData = (DateData) this.getData(itemId);
                return dateData != null ?
                        dateData.format(((DateItem) item).getDisplayFormat().getFormat()) : "";
            } else if (item instanceof NumberItem) {
                NumberData numberData = (NumberData) getData(itemId);
                // Unit strings wrap the formatted number, with null units treated as "". Example:
                // formatNumber gives "1,200" and the right unit is "kg", so the result is
                // "1,200kg". Empty data gives "".
                if(numberData != null && !numberData.isEmpty()) {
                    NumberItem numberItem = (NumberItem)item;
                    String left = StringUtils.defaultString(numberItem.getUnitStringLeft());
                    String right = StringUtils.defaultString(numberItem.getUnitStringRight());
                    return String.format("%s%s%s", left, numberItem.formatNumber(numberData.getValue()), right);
                }
                return "";
            } else if (item instanceof DynaChangeableLabelItem){
                DynaChangeableLabelItem dynaItem = (DynaChangeableLabelItem)item;
                // Only data type 1 is formatted as a number here; other data types fall through to
                // the DAO string below.
                if(dynaItem.getDataType() == 1){
                    NumberData numberData = (NumberData) getData(itemId);
                    if(numberData != null && !numberData.isEmpty()) {
                        return dynaItem.formatNumber(numberData.getValue());
                    }
                    return "";
                }
            }

            return dao.toString(item, getData(itemId), ServerService.getInsuiteAccount(user));
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Uses the account of the current request. Without one, it falls back to the system
     * administrator converted to an insuite account. It then loads this record into SmartdbUtil
     * with the binder and returns the result of updateDynaItems.
     */
    public boolean updateDynaItems() throws Exception {
        jp.co.fenritia.insuite.common.account.Account user =
                jp.co.fenritia.insuite.common.session.SessionValidator.getRequestAccount();
        if (user == null) {
            user = ServerService.getInsuiteAccount(SmartdbAPI.getSysAdminAccount());
        }

        return new SmartdbUtil(user)
                .loadDocument(ServerService.getBinder(getBinderId()), this.dataRecord)
                .updateDynaItems();
    }

    // コンテナアイテムのID取得。内部利用メソッド
    private Integer getContainerItemId(String key) throws BinderException {
        // Only a block that is a ContainerItem yields an id; any other block, or none, yields
        // null.
        FormBlock block = ServerService.getForm(this.getBinderId()).findBlock(key);

        if (block instanceof ContainerItem) {
            return ((ContainerItem) block).getContainerItem().getId();
        } else {
            return null;
        }
    }

    // Binderの科目から、SubFormデータのアイテムIDの取得
    @SuppressWarnings("unchecked")
    private Integer getSubFormItemId(String key) throws BinderException {
        // The key is tried as an item key first. A SubForm item returns its id. Any other item
        // type is logged and throws IllegalArgumentException. An unknown key falls back to a block
        // lookup below.
        Integer id = getItemId(key);

        if(id != null){
            FormItem check = getItem(id);
            if(check != null){
                if("SubForm".equals(check.getTypeDescriptor())){
                    return id;
                }else{
                    this.log.error("no such SubForm item " + key);
                    throw new IllegalArgumentException();
                }
            }

        }

        // For a SubForm block, the first form item stands for the subform. A block with no form
        // items would throw IndexOutOfBoundsException.
        FormBlock block = ServerService.getForm(this.getBinderId()).findBlock(key);
        if(block != null && "SubForm".equals(block.getTypeDescriptor())){
            return block.getFormItems().get(0).getId();
        }else{
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Integer getSubFormItemId(Integer blockId) throws BinderException {
        // Scans every block for a SimpleLayoutBlock with this id and a SubForm type. blockId is
        // unboxed, so null throws NullPointerException.
        List<FormBlock> bl = ServerService.getForm(getBinderId()).getBlockList().getList();
        for (FormBlock b : bl) {
            if ((b instanceof SimpleLayoutBlock) && (b.getId() == blockId.intValue())
                    && "SubForm".equals(b.getTypeDescriptor())) {
                return ((FormItem) b.getFormItems().get(0)).getId();
            }

        }
        return null;
    }

    public APIBinder getSubFormBinder(String key) throws Exception {
        // A null item id passes through to getSubFormDataByItemId, which returns null.
        return getSubFormBinderByItemId(getSubFormItemId(key));
    }

    public APIBinder getSubFormBinder(Integer blockId) throws Exception {
        Integer subformItemId = getSubFormItemId(blockId);
        if (subformItemId == null) {
            return null;
        }
        return getSubFormBinderByItemId(subformItemId);
    }

    /**
     * The binder comes from the nested document's binder id. When the subform holds no record, the
     * result is null even if the item itself exists.
     */
    private APIBinder getSubFormBinderByItemId(Integer subformItemId)
            throws Exception, BinderException {
        APIDocument doc = getSubFormDataByItemId(subformItemId);
        if (doc == null) {
            return null;
        }
        return new ServerAPIBinder(ServerService.getBinder(doc.getBinderId()));
    }

    public APIDocument getSubFormData(String key) throws Exception {
        return getSubFormDataByItemId(getSubFormItemId(key));
    }

    public APIDocument getSubFormData(Integer blockId) throws Exception {
        Integer subformItemId = getSubFormItemId(blockId);
        return getSubFormDataByItemId(subformItemId);
    }

    @SuppressWarnings("unchecked")
    private APIDocument getSubFormDataByItemId(Integer subformItemId)
            throws Exception, BinderException {
        if (subformItemId == null) {
            return null;
        }
        // The subform's item data is cast to a Callable. call() produces the nested record, and a
        // null Callable or a null record both give null.
        Callable<DataRecord> subFormData =
                (Callable<DataRecord>) getData(subformItemId.intValue());
        if (subFormData == null) {
            return null;
        }
        DataRecord r = (DataRecord) subFormData.call();
        if (r == null) {
            return null;
        }
        // The binder id is found from the nested record's database id. The full constructor then
        // loads that binder's own outer items.
        return new ServerAPIDocument(this.getDocManager(),
                new BinderDAO().getBinderIdFromDbId(r.getDbId()).longValue(), r);
    }

    public void setSubFormData(String key, APIDocument subDoc) throws Exception {
        Integer subformItemId = getSubFormItemId(key);
        if (subformItemId == null) {
            throw new IllegalArgumentException("Subform blockKey is not available!");
        }
        setSubFormData(subDoc, subformItemId);
    }

    public void setSubFormData(Integer blockId, APIDocument subDoc) throws Exception {
        if (blockId == null) {
            throw new IllegalArgumentException("Subform blockId is not available!");
        }
        if (subDoc == null) {
            throw new IllegalArgumentException("Sub Document must not null!");
        }
        Integer subformItemId = getSubFormItemId(blockId);
        if (subformItemId == null) {
            throw new IllegalArgumentException("Subform blockId is not available!");
        }
        setSubFormData(subDoc, subformItemId);
    }

    private void setSubFormData(APIDocument subDoc, Integer subformItemId) throws Exception {
        // Stores the given APIDocument object itself as the generic value of the subform item's
        // data.
        AbstractFormItemData d = (AbstractFormItemData) this.dataRecord.getData(subformItemId);
        d.setGenericValue(subDoc);
    }


    public void setSubFormBinder(String key, APIBinder binder) throws Exception {
        // A null binder maps to id 0, which setSubFormBinderByItemId treats as a clear.
        setSubFormBinder(key, binder != null ? binder.getId() : 0);
    }

    public void setSubFormBinder(String key, long binderId) throws Exception {
        Integer subformItemId = getSubFormItemId(key);
        if (subformItemId == null) {
            throw new IllegalArgumentException("Subform blockKey is not available!");
        }
        setSubFormBinderByItemId(subformItemId, binderId);
    }

    public void setSubFormBinder(Integer blockId, APIBinder binder) throws Exception {
        setSubFormBinder(blockId, binder != null ? binder.getId() : 0);
    }

    /**
     * A null binderKey clears the subform binder. Otherwise the key is resolved through the server
     * API in every mode, unlike getTitle.
     */
    public void setSubFormBinder(String key, String binderKey) throws Exception {
        if (binderKey == null) {
            setSubFormBinder(key, (APIBinder) null);
        } else {
            setSubFormBinder(key, SmartdbAPI.getServerSmartdbAPI().getBinderManager()
                    .findBinderIdByKey(binderKey));
        }
    }
    
    public void setSubFormBinder(Integer blockId, String binderKey) throws Exception {
        if (binderKey == null) {
            setSubFormBinder(blockId, (APIBinder) null);
        } else {
            setSubFormBinder(blockId, SmartdbAPI.getServerSmartdbAPI().getBinderManager()
                    .findBinderIdByKey(binderKey));
        }
    }

    public void setSubFormBinder(Integer blockId, long binderId) throws Exception {
        Integer subformItemId = getSubFormItemId(blockId);
        if (subformItemId == null) {
            throw new IllegalArgumentException("Subform blockId is not available!");
        }
        setSubFormBinderByItemId(subformItemId, binderId);
    }

    private void setSubFormBinderByItemId(int subformItemId, long binderId)
            throws Exception {
        AbstractFormItemData itemData = (AbstractFormItemData) getData(subformItemId);
        // Id 0 clears the item data. Any other id is formatted as "<id>-0" (42 becomes "42-0") and
        // parsed by the item's DAO with the request account.
        if (binderId == 0L) {
            itemData.clear();
        } else {
            itemData.getDAO().fromString(getItem(subformItemId), itemData,
                    SessionValidator.getRequestAccount(), binderId + "-0");
        }
    }

    // 不定行のアイテム(コンテナアイテム)を行単位で取得
    public List<APIItemDataMap> getListOfItemRowValues(String listKey) throws Exception {
        // getContainerItemId returns null for a key that is not a container, and unboxing it to
        // int throws NullPointerException.
        return getListOfItemRowValues(getContainerItemId(listKey));

    }

    // 不定行のアイテム(コンテナアイテム)を行単位で取得
    public List<APIItemDataMap> getListOfItemRowValues(int containerId) throws Exception {
        FormItem listItem = getItem(containerId);
        FormItemData listData = this.dataRecord.getData(listItem);
        // The container item's block id selects the rows. getListTypeDataRows is invoked on a
        // fresh instance; any reflection or invocation failure is logged, and null is returned.
        int blockId = ((AbstractFormItem) listItem).getBlock().getId();
        List<APIItemDataMap> result = null;
        try {
            Class<?> clazz = Class.forName(this.listTypeProxyClassName);
            Method method = clazz.getMethod("getListTypeDataRows", new Class[] {DocumentManager.class, long.class, int.class, AbstractFormItemData.class});
            result = (List<APIItemDataMap>) method.invoke(clazz.newInstance(), this.getDocManager(), this.getBinderId(), Integer.valueOf(blockId), listData);
        } catch (Exception e) {
            this.log.error("faild to add item row to list.", e);
        }
        return result;
    }

    // 不定行のアイテム(コンテナアイテム)を行単位で指定した範囲で取得
    public List<APIItemDataMap> getListOfItemRowValues(String listKey, int from, int to) throws Exception {
        List<APIItemDataMap> fullList = this.getListOfItemRowValues(listKey);
        // Returns null for an inverted or out-of-range span. Otherwise it returns a subList view
        // backed by the full list. Example: with 5 rows, from 1 and to 3 give rows 1 and 2.
        if ((from > to) || (from < 0) || (to > fullList.size())) {
            return null;
        }
        return fullList.subList(from, to);

    }

    // 不定行のアイテム(コンテナアイテム)から、任意の列を一括で取得
    public <T> List<T> getListOfItemColumnValue(Class<T> c, String listKey, final String itemKey)
            throws Exception
    {
        FormBlock block = ServerService.getForm(this.getBinderId()).findBlock(listKey);
        FormItem item = (FormItem) CollectionUtils.find(block.getFormItems(), new Predicate() {
            public boolean evaluate(Object object) {
                FormItem innerItem = (FormItem) object;
                // A key starting with a digit is parsed as an item id ("12" matches id 12); any
                // other key matches a handle. An empty key throws StringIndexOutOfBoundsException,
                // and a key like "1a" throws NumberFormatException.
                if (Character.isDigit(itemKey.charAt(0))) {
                    return innerItem.getId() == Integer.valueOf(itemKey).intValue();
                }
                return itemKey.equals(innerItem.getHandle());
            }
        });

        if (item == null) {
            return null;
        }
        List<T> result = new ArrayList<T>();
        List<APIItemDataMap> dataMapList = getListOfItemRowValues(listKey);
        // Each row's value is cast to c. A mismatch is logged and becomes
        // IllegalArgumentException. A null value passes the cast and is added as null.
        for (APIItemDataMap dataMap : dataMapList) {
            AbstractServerAPIItemDataMap _dataMap = (AbstractServerAPIItemDataMap) dataMap;
            Object object = _dataMap.getDataObject(item.getId());
            try {
                result.add(c.cast(object));
            } catch (ClassCastException e) {
                this.log.error("data type not capable " + c);
                throw new IllegalArgumentException();
            }
        }
        return result;
    }

    // 不定行のアイテム(コンテナアイテム)に行の作成
    public APIItemDataMap createDefaultItemRowValues(String listKey) throws Exception {
        FormItem listItem = getItem(getContainerItemId(listKey));
        FormItemData listData = this.dataRecord.getData(listItem);
        int blockId = ((AbstractFormItem) listItem).getBlock().getId();
        APIItemDataMap result = null;
        try {
            Class<?> clazz = Class.forName(this.listTypeProxyClassName);
            // The new row is created by reflection with the binder's database passed in; a failure
            // is logged and null returned.
            Method method = clazz.getMethod("createListTypeDataRow", new Class[] {DocumentManager.class, long.class, int.class, AbstractFormItemData.class, AbstractFormItem.class, SmartDatabase.class});
            result = (APIItemDataMap) method.invoke(clazz.newInstance(), this.getDocManager(), this.getBinderId(), Integer.valueOf(blockId), listData, (FormItem) listItem, ServerService.getDatabase(this.getBinderId()));
        } catch (Exception e) {
            this.log.error("faild to add item row to list.", e);
        }
        return result;
    }

    // 配列を指定して、不定行のアイテム(コンテナアイテム)に行を設定する。
    public void setListOfItemRowValues(String interpKey, List<APIItemDataMap> l) throws Exception {
        FormItem listItem = getItem(getContainerItemId(interpKey));
        FormItemData listData = this.dataRecord.getData(listItem);
        try {
            Class<?> clazz = Class.forName(this.listTypeProxyClassName);
            Method method = clazz.getMethod("setListTypeDataRows", new Class[] {AbstractFormItemData.class, List.class});
            // Replaces the container's rows through the proxy class. Failures are logged only, so
            // the caller gets no error.
            method.invoke(clazz.newInstance(), listData, l);
        } catch (Exception e) {
            this.log.error("faild to add item row to list.", e);
        }
    }

    public void loadItemsData(Set<Integer> itemIds) throws Exception {
        // Wraps this one record in a set so the bulk loader can fill the requested items with the
        // request account.
        DataRecordSetImpl set = new DataRecordSetImpl();
        set.add(getDataRecord());

        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            set.bulkLoadItemData(set, itemIds, SessionValidator.getRequestAccount(), db);
        } finally {
            // The database session is closed even when the bulk load throws.
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    public boolean isDeleted() {
        return this.dataRecord.isDeleted();
    }

}
