/*
 * Builds the REST `Item` beans for a document and for a binder's form definition. For record data,
 * `getItems` clones each item of a `View`, keeping all of them or only the one matching a handle.
 * `setItemData` then fills each clone from an `APIItemDataMap`, choosing by item type which lists
 * (values, formatted values, attaches, accounts, choices, links, categories or list-type rows) are
 * set. For form metadata, `getItemMap` walks the layout grid of an `APIFormDefn` and pairs each
 * placed item with its `FormItem` from `getRawItemMap`. The `make*Attribute` helpers then copy
 * type-specific settings and defaults, some of which depend on the request's time zone and
 * account.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.api.smartdb.SmartDocument;
import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.v1.bean.Account;
import jp.co.fenritia.hibiki.rest.v1.bean.Attach;
import jp.co.fenritia.hibiki.rest.v1.bean.Category;
import jp.co.fenritia.hibiki.rest.v1.bean.Choice;
import jp.co.fenritia.hibiki.rest.v1.bean.Document;
import jp.co.fenritia.hibiki.rest.v1.bean.Item;
import jp.co.fenritia.hibiki.rest.v1.bean.Link;
import jp.co.fenritia.hibiki.rest.v1.bean.ListTypeRow;
import jp.co.fenritia.hibiki.rest.v1.bean.View;
import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.APIBlockDefn;
import jp.co.fenritia.hibiki.smartdb.api.APICellDefn;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.APIFormDefn;
import jp.co.fenritia.hibiki.smartdb.api.APIItemDataMap;
import jp.co.fenritia.hibiki.smartdb.api.APIItemDefn;
import jp.co.fenritia.hibiki.smartdb.api.BinderManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException;
import jp.co.fenritia.hibiki.smartdb.api.items.FileAttachment;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.api.items.Option;
import jp.co.fenritia.hibiki.smartdb.api.items.UrlLink;
import jp.co.fenritia.hibiki.smartdb.category.CategoryItem;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.cab.DocLinkItem;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.CounterItem;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.DesignImageItem;
import jp.co.fenritia.insuite.smartcab.impl.DesignLinkItem;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.ImageItem;
import jp.co.fenritia.insuite.smartcab.impl.LinkItem;
import jp.co.fenritia.insuite.smartcab.impl.LongTextItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectItem;
import jp.co.fenritia.insuite.smartcab.impl.TextItem;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless holder of static helpers; the only shared state is the logger.
 */
public class ItemUtil {

    /**
     * Written to only when one item inside a list-type row cannot be read, so a failing cell is
     * skipped rather than failing the whole document.
     */
    private static final Log log = LogFactory.getLog(ItemUtil.class);

    /**
     * Returns every item of the view filled with this document's data, because it passes no
     * handle.
     */
    public static List<Item> selectItems(View view, Document document) throws Exception {
        return getItems(view, document);
    }

    /**
     * Same lookup as `getItem`, but a missing or ambiguous match becomes an HTTP 404 error instead
     * of null.
     */
    public static Item selectItem(View view, Document document, String item_id) throws Exception {
        Item item = ItemUtil.getItem(view, document, item_id);
        // `getItem` also yields null when the handle matches more than one item, so that case also
        // reports not found.
        if (item == null) {
            throw new RestErrorException(404, "Not found item id " + item_id);
        }
        return item;
    }

    /**
     * A null handle disables the filter in the private overload, so all view items are returned in
     * view order.
     */
    public static List<Item> getItems(View view, Document document) throws Exception {
        return getItems(view, document, null);
    }

    /**
     * Returns the match only when exactly one item was selected. Zero or several matches give
     * null, e.g. when one item's key equals another item's numeric id.
     */
    public static Item getItem(View view, Document document, String item_id) throws Exception {
        List<Item> result = getItems(view, document, item_id);
        // An empty `item_id` selects every item, so this returns a value only when the view holds
        // a single item.
        return (result.size() == 1) ? result.get(0) : null;
    }

    /**
     * handle には項目IDと項目キーのどちらも指定できる。空の場合は全項目を返す。
     * @param view
     * @param document
     * @param handle (item id or itemKey)
     */
    private static List<Item> getItems(View view, Document document, String handle) throws Exception {

        // Read once and shared by every item, since each item's data comes from the same record.
        APIDocument apidocument = document._getAPIDocument();

        List<Item> items = new ArrayList<Item>();

        // Iterates the view's item definitions, so items not in the view are never returned, even
        // if the record has data for them.
        for (Item sourceItem : view._getItems()) {
            // Handle "5" matches an item whose key is "5" or whose numeric id is 5; a null or
            // empty handle keeps every item.
            if (!StringUtils.isEmpty(handle)
                    && !handle.equals(sourceItem.getKey())
                    && !handle.equals(sourceItem.getId() + "")){
                continue;
            }

            // view の中の item をクローンして、データ取得しセットする
            Item item = new Item(sourceItem);
            // Added before filling; if `setItemData` throws, the exception leaves the method and
            // the partial list is discarded.
            items.add(item);

            // The clone, not the view's own item, receives the data, so the view definition is
            // reused unchanged across documents.
            setItemData(item, apidocument);
        }
        return items;
    }

    /**
     * The document serves both as the data map and as record context, so this entry point reads
     * top-level items. Rows of list-type items go through the private overload with their own row
     * map.
     */
    public static Item setItemData(Item item, APIDocument apidocument) throws Exception {

        return setItemData(item, apidocument, apidocument);
    }

    /**
     * `apiItemDataMap` supplies the values, and for list rows it is the row's map. `apidocument`
     * always supplies the owning record, which `Attach` and the log message need. Returns the same
     * `item` it mutated.
     */
    private static Item setItemData(Item item,
                            APIItemDataMap apiItemDataMap,
                            APIDocument apidocument) throws Exception {

        // The numeric id is the key for every typed getter below. The string-keyed getters receive
        // it as `id + ""`, e.g. "12".
        int id = item.getIdInteger();
        switch (item.getItemType()) {
        // The list is attached before filling, so an item with no image still reports an empty
        // list rather than none.
        case Image: {

            List<Attach> images = new ArrayList<Attach>();
            item.setAttaches(images);
            Attach attach = new Attach(apidocument, apiItemDataMap.getImage(id), id);
            // An `Attach` is always built, but only one whose id is non-null counts as an image;
            // otherwise the list stays empty.
            if (attach.getId() != null) {
                images.add(attach);
            }

            break;
        }
        case FileFolder: {

            List<Attach> attaches = new ArrayList<Attach>();
            item.setAttaches(attaches);
            // Zero-based position of each file within this item, passed to `Attach` alongside the
            // item id.
            int index = 0;
            for (FileAttachment file : apiItemDataMap.getFileList(id)) {
                attaches.add(new Attach(apidocument, file, id, index++));
            }
            break;
        }
        // AccountList and AccountChoice are read identically here; they differ only in the form
        // metadata built by `getItemMap`.
        case AccountList: {
            item.setAccounts(Account.convert(apiItemDataMap.getAccountList(id)));
            break;
        }
        case AccountChoice: {
            item.setAccounts(Account.convert(apiItemDataMap.getAccountList(id)));
            break;
        }
        // All three choice kinds read the selected options through `getMultiChoice`, giving a list
        // even for single-choice radio or select items.
        case CheckBox:
        case Radio:
        case Select: {
            List<Choice> checks = new ArrayList<Choice>();
            item.setChecks(checks);
            for (Option o : apiItemDataMap.getMultiChoice(id)) {
                checks.add(new Choice(o));
            }
            break;
        }
        // One `Link` bean per stored URL, in stored order.
        case Link: {
            List<Link> links = new ArrayList<Link>();
            item.setLinks(links);
            for (UrlLink l : apiItemDataMap.getLinkList(id)) {
                links.add(new Link(l));
            }
            break;
        }
        case Category: {
            List<Category> categories = new ArrayList<Category>();
            item.setCategories(categories);
            jp.co.fenritia.hibiki.smartdb.api.items.Category c = apiItemDataMap.getCategory(id);
            // At most one category is stored; none leaves an empty list.
            if (c != null) {
                categories.add(new Category(c));
            }
            break;
        }
        case BinderLink: {
            List<String> binderIds = new ArrayList<String>();
            List<String> binderTitles = new ArrayList<String>();

            item.setValues(binderIds);
            item.setFormattedValues(binderTitles);

            // At most one linked binder. Its id goes to values and its name to formatted values at
            // the same index, so the two lists stay aligned.
            APIBinder apiBinder = apiItemDataMap.getLinkedBinder(id);
            if (apiBinder != null) {
                binderIds.add(String.valueOf(apiBinder.getId()));
                binderTitles.add(apiBinder.getName());
            }
            break;
        }
        // Values and formatted values are filled in parallel, one entry per linked document.
        case DocLink: {
            List<String> doclinks = new ArrayList<String>();
            List<String> docTitles = new ArrayList<String>();

            item.setValues(doclinks);
            item.setFormattedValues(docTitles);

            // Binder names are resolved through the standalone API, apart from the record being
            // read.
            BinderManager binderManager = SmartdbAPI.getStandaloneSmartdbAPI().getBinderManager();
            // Cache for this call only, so a binder referenced by several links is loaded once.
            Map<Long, String> binderNameMap = Maps.newHashMap();
            for (SmartDocument doclink : apiItemDataMap.getLinkedDocumentList(id)) {
                long binderId = doclink.getBinderId();
                // Raw value combines binder and record, e.g. binder 12, record 34 gives "12-34".
                doclinks.add(binderId + "-" + doclink.getRecordId());

                String binderName = binderNameMap.get(doclink.getBinderId());
                if (binderName == null) {
                    APIBinder binder = binderManager.loadBinder(binderId);
                    // A binder that loads as null is cached as "", so it is not looked up again
                    // and its links show as "#34".
                    binderName =  binder == null ? "" : binder.getName();
                    binderNameMap.put(binderId, binderName);
                }
                // Display form, e.g. a binder named "Orders" and record 34 give "Orders#34".
                docTitles.add(String.format("%s#%d", binderName, doclink.getRecordId()));
            }
            break;
        }
        // At most one linked record, again as parallel id and title lists.
        case DataRecordSelector: {
            List<String> recordIds = new ArrayList<String>();
            List<String> recordTitles = new ArrayList<String>();

            item.setValues(recordIds);
            item.setFormattedValues(recordTitles);

            SmartDocument doclink = apiItemDataMap.getLinkedDocument(id);
            // A record id of zero or less counts as no selection and leaves both lists empty.
            if (doclink.getRecordId() > 0) {
                recordIds.add(String.valueOf(doclink.getRecordId()));
                // If reading the title throws a `NullPointerException`, the id is kept but no
                // title is added, so the lists differ in length.
                try {
                    recordTitles.add(doclink.getTitle() == null ? "" : doclink.getTitle());
                } catch (NullPointerException e) {
                    // NOP
                }
            }
            break;
        }
        // These types expose both the stored value and its display string. Index 0 of
        // `formattedValues` and `valueList` belong together.
        case Date:
        case Number:
        case DynaChangeableLabel: {
            List<String> valueList = new ArrayList<String>();
            List<String> formattedValues = Lists.newArrayList();

            item.setValues(valueList);
            item.setFormattedValues(formattedValues);

            formattedValues.add(apiItemDataMap.getItemDataDisplayString(id + ""));
            valueList.add(apiItemDataMap.getItemData(id + ""));
            break;
        }
        case ListType: {
            // The item's block id selects the rows. The cast requires the top-level document, so
            // this branch expects to be reached from the public `setItemData`, not from within a
            // row.
            List<APIItemDataMap> listOfItemRowValues = ((APIDocument) apiItemDataMap).getListOfItemRowValues(String.valueOf(item.getBlockId()));
            // Each row map becomes a `ListTypeRow` holding sub-items filled by recursion into this
            // same method with the row's map and the outer document.
            List<ListTypeRow> transformed = Lists.transform(listOfItemRowValues, new Function<APIItemDataMap, ListTypeRow>() {
                @Override
                public ListTypeRow apply(APIItemDataMap dataMap) {
                    ListTypeRow row = new ListTypeRow();
                    // Both ids are read by reflection and are null when the row map has no such
                    // accessors.
                    row.setMemberId(getMemberId(dataMap));
                    row.setCabinetId(getListRowDummyCabinetId(dataMap));
                    // The raw-list cast is needed because `getItemIdList` is not typed as
                    // `List<Integer>`. A non-Integer element would fail only at unboxing and be
                    // caught below.
                    for (int itemId : (List<Integer>) (List) dataMap.getItemIdList()) {
                        try {
                            // Ids without a type are skipped silently. An unknown type name makes
                            // `ItemTypes.valueOf` throw, which the catch logs and skips.
                            String itemType = dataMap.getItemType(itemId);
                            if (itemType == null) {
                                continue;
                            }
                            Item itemInRow = new Item();
                            itemInRow.setId(itemId);
                            itemInRow.setKey(dataMap.getItemKey(itemId));
                            itemInRow.setItemType(ItemTypes.valueOf(itemType));
                            // The row map supplies the cell's data while the outer document still
                            // identifies binder and record for attachments.
                            setItemData(itemInRow, dataMap, apidocument);
                            row.getItems().add(itemInRow);
                        } catch (Exception e) {
                            log.info(String.format("Fail to get list type item data. Binder id: %d, Record id: %d, Item id: %d.", apidocument.getBinderId(), apidocument.getRecordId(), itemId));
                        }
                    }
                    return row;
                }
            });
            // `Lists.transform` returns a lazy view that would rerun `apply` on every access.
            // Copying evaluates each row exactly once here, so per-cell errors surface now.
            List<ListTypeRow> listTypeRows = Lists.newArrayList(transformed);
            item.setListTypeRows(listTypeRows);
            break;
        }
        // Any other type stores just the raw value as a one-element list, with no formatted value.
        default: {
            List<String> values = new ArrayList<String>();
            item.setValues(values);
            values.add(apiItemDataMap.getItemData(id + ""));
            break;
        }
        }
        // Returning the argument allows chained use; the caller's object is already updated.
        return item;

    }

    /**
     * Loads the binder's form items keyed by item id. The map is meant as the second argument of
     * `getItemMap`.
     */
    public static Map<Integer, FormItem> getRawItemMap(APIBinder apibinder) throws Exception {
        Binder rowBinder = BRD.getBinderFactory().loadBinder(apibinder.getId());
        SmartCabinet cabinet = rowBinder.getSmartCabinet();
        Map<Integer, FormItem> itemMap = cabinet.getForm().getItemMap();
        return itemMap;
    }

    /**
     * Uses the binder's current form definition; `itemMap` must come from the same binder, e.g.
     * via `getRawItemMap`.
     */
    public static Map<Integer, Item> getItemMap(APIBinder apibinder, Map<Integer, FormItem> itemMap) throws Exception {
        return getItemMap(apibinder.getForm(), itemMap);
    }

    /**
     * Keys are item ids. Only items placed in a layout cell appear, each with base data from
     * `APIItemDefn` and type-specific extras from its `FormItem`.
     */
    public static Map<Integer, Item> getItemMap(APIFormDefn form, Map<Integer, FormItem> itemMap) throws Exception {

        Map<Integer, Item> result = new HashMap<Integer, Item>();

        // Blocks are scanned row by row, then column by column; an item placed in several cells
        // ends up keyed once, holding the last cell's item.
        for (APIBlockDefn block : form.getLayoutBlocks()) {

            for (int row = 0; row < block.getRows(); row++) {
                for (int col = 0; col < block.getCols(); col++) {

                    APICellDefn cell = block.getCell(row, col);
                    if (cell == null) {
                        continue;
                    }

                    APIItemDefn apiItem = cell.getItem();
                    // An id of 0 marks a cell without a real form item.
                    if (apiItem == null || apiItem.getId() == 0) {
                        // form定義上存在しない項目は、該当項目をとばす。
                        continue;
                    }
                    // Precondition: `itemMap` holds an entry for every placed id, and its class
                    // matches the API type used for each cast below.
                    FormItem formItem = itemMap.get(apiItem.getId());
                    Item item = new Item(apiItem);
                    // Every item gets its editable flag, whatever its type.
                    item.setEditable(((AbstractFormItem) formItem).isAllowEdit());
                    // Types without a case here, such as attachments, keep only the base
                    // attributes and the editable flag.
                    switch (apiItem.getType()) {
                    case Image:
                        makeImageAttribute(item, (ImageItem)formItem);
                        break;
                    case AccountList:
                        makeAccountListAttribute(item, (AccountListItem)formItem);
                        break;
                    case AccountChoice:
                        AccountChoiceItem acItem = (AccountChoiceItem)formItem;
                        item.setAccountChoices(getAccountChoiceList(acItem));
                        item.setDefaultValue(getAccounChoiceDefaultValue(acItem));
                        break;
                    case CheckBox:
                    case Radio:
                    case Select:
                    case SelectInput:
                        makeChoiceAttribute(item, (ChoiceItem)formItem);
                        break;
                    case Link:
                        makeLinkAttribute(item, (LinkItem)formItem);
                        break;
                    case Category:
                        makeCategoryAttribute(item, (CategoryItem)formItem);
                        break;
                    case DocLink:
                        makeDocLinkAttribute(item, (DocLinkItem)formItem);
                        break;
                    case DataRecordSelector:
                        makeDataRecordSelectorAttribute(item, (DataRecordSelectorItem)formItem);
                        break;
                    case Date:
                        makeDateAttribute(item, (DateItem)formItem);
                        break;
                    case Number:
                        makeNumberAttribute(item, (NumberItem)formItem);
                        break;
                    case DynaChangeableLabel:
                        makeDynaChangeableLabelAttribute(item, (DynaChangeableLabelItem)formItem);
                        break;
                    case Text:
                        TextItem textItem = (TextItem)formItem;
                        item.setDefaultValue(textItem.getDefaultValue());
                        item.setSize(textItem.getSize());
                        break;
                    case LongText:
                        LongTextItem longTextItem = (LongTextItem)formItem;
                        item.setDefaultValue(longTextItem.getDefaultValue());
                        break;
                    case DesignLink:
                        makeDesignLinkAttribute(item, (DesignLinkItem)formItem);
                        break;
                    case DesignImage:
                        makeDesignImageAttribute(item, (DesignImageItem)formItem);
                        break;
                    case Counter:
                        makeCounterAttribute(item, (CounterItem)formItem);
                        break;
                    default:
                        break;
                    }
                    // Put after the switch so each item carries its type-specific attributes when
                    // stored.
                    result.put(apiItem.getId(), item);
                }
            }
        }
        return result;
    }

    /**
     * Prefix and suffix text shown around the counter value.
     */
    private static void makeCounterAttribute(Item data, CounterItem item) {
        data.setLeadingString(item.getLeadingString());
        data.setTrailingString(item.getTrailingString());
    }

    private static void makeDynaChangeableLabelAttribute(Item data,
            DynaChangeableLabelItem item) {
        // Data type code 2 maps to "text"; any other code maps to "number".
        data.setDataType(item.getDataType() == 2 ? "text" : "number");
    }

    private static void makeDesignImageAttribute(Item data,
            DesignImageItem item) {
        data.setWidth(item.getWidth());
        data.setHeight(item.getHeight());

        // The image URL is exposed as a one-element values list only when set; otherwise values
        // stay untouched.
        if (item.getUrl() != null) {
            List<String> urls = Lists.newArrayList();
            urls.add(item.getUrl());
            data.setValues(urls);
        }
        // Target opened by the image, which may be null.
        data.setLinkUrl(item.getLink());
    }

    /**
     * Display size and whether scaling keeps proportions.
     */
    private static void makeImageAttribute(Item data, ImageItem item) {
        data.setPreserveAspect(item.isPreserveAspect());
        data.setWidth(item.getWidth());
        data.setHeight(item.getHeight());
    }


    private static void makeLinkAttribute(Item data, LinkItem item) {
        data.setLinkStyle(item.getLinkStyle());
        // The flag is a string, "1" for multi-input and "0" for single.
        data.setMultiSelectFlag(item.isMultiInput() ? "1" : "0");
        data.setLinkColumns(item.getColumns());
    }

    private static void makeCategoryAttribute(Item data, CategoryItem item) {
        Category category = null;
        // Only `NotFoundException` is absorbed, leaving the classification null. Other exceptions
        // pass through unchecked.
        try {
            category = CategoryUtil.selectCategory(item.getClassificationId());
        } catch (NotFoundException e) {
            // カテゴリマスタが取得できない場合は null のまま
        }
        data.setClassification(category);

    }

    /**
     * Copies the static link's style, title, type and URL unchanged.
     */
    private static void makeDesignLinkAttribute(Item data,
            DesignLinkItem item) {
        data.setLinkStyle(item.getLinkStyle());
        data.setLinkTitle(item.getLinkTitle());
        data.setLinkType(item.getLinkType());
        data.setLinkUrl(item.getLinkUrl());
    }

    /**
     * Sets the selectable choices and the default selection, the latter as comma-separated choice
     * ids.
     */
    private static void makeChoiceAttribute(Item data, ChoiceItem item) {

        List<Choice> choices = new ArrayList<Choice>();
        List<Integer> ids = new ArrayList<Integer>();
        // Only select items can have a blank option; others, and selects without one, leave the
        // flag unset rather than "0".
        if (item instanceof SelectItem && ((SelectItem) item).isHaveBlankOption()) {
            data.setHasBlankOption("1");
        }
        // Option order is preserved in the output.
        for (jp.co.fenritia.insuite.smartcab.impl.Choice c : item.getOptionMapList()) {

            // 無効化されている選択肢は不要
            if (c.isDisabled()) {
                continue;
            }

            choices.add(new Choice(c));
            // Disabled choices are skipped before this check, so a disabled default never appears
            // in the defaults.
            if (c.isDefaultFlag()) {
                ids.add(c.getId());
            }
        }
        data.setChoices(choices);
        // Defaults with ids 3 and 7 give "3,7"; no defaults give an empty string.
        data.setDefaultValue(StringUtils.join(ids, ","));
    }

    private static void makeDateAttribute(Item data, DateItem item) {
        // Mode-specific patterns override this date-only default; an unlisted mode keeps it.
        String displayMode = "yyyy-MM-dd";
        if (item.getDisplayMode() == DateItem.MODE_YM) {
            displayMode = "yyyy-MM";
        } else if (item.getDisplayMode() == DateItem.MODE_YMDHMS) {
            displayMode = "yyyy-MM-dd HH:mm";
        } else if (item.getDisplayMode() == DateItem.MODE_TIME) {
            displayMode = "HH:mm";
        }
        data.setDisplayMode(displayMode);
        data.setMaxYear(item.getMaxYearInt());
        data.setMinYear(item.getMinYearInt());

        Date defaultDate = null;
        // Only the current-time and custom default types yield a date; any other type sets no
        // default value.
        if (item.getDefaultType() == DateItem.DEFAULT_CURRENT) {
            defaultDate = new Date();
        } else if (item.getDefaultType() == DateItem.DEFAULT_CUSTOM) {
            defaultDate = item.getDefaultDate();
        }
        // The serialized date is cut to the length of the pattern chosen above: 16 characters for
        // date-time, 10 for date, 7 for year-month, and 11 to 16 for time only.
        if (defaultDate != null) {
            String str = DateUtil.serializeDate(defaultDate, SessionValidator.getRequestTimeZone());
            // The request time zone is applied first, so "current" defaults reflect the caller's
            // local date and time.
            if (item.getDisplayMode() == DateItem.MODE_YMDHMS) {
                str = str.substring(0, 16);
            }
            else if (item.getDisplayMode() == DateItem.MODE_YMD) {
                str = str.substring(0, 10);
            }
            else if (item.getDisplayMode() == DateItem.MODE_YM) {
                str = str.substring(0, 7);
            }
            else if (item.getDisplayMode() == DateItem.MODE_TIME) {
                // A mode outside these four keeps the full serialized string.
                str = str.substring(11, 16);
            }
            data.setDefaultValue(str);
        }
    }

    /**
     * Default account setting 0 means no default and returns null.
     */
    private static String getAccounChoiceDefaultValue(AccountChoiceItem item) throws Exception {
        String result = null;

        if (item.getDefaultAccount() != 0) {
            // Setting 1 resolves to the id of the account making this request.
            if (item.getDefaultAccount() == 1) {
                result = String.valueOf(SessionValidator.getRequestAccount().getId());
            }
            else if (item.getDefaultAccount() == 3) {
                result = String.valueOf(item.getDefaultAccount());
            }
            else {
                // Any other setting is returned as its own number, e.g. 3 gives "3".
                result = String.valueOf(item.getDefaultAccount());
            }
        }
        return result;
    }

    /**
     * Copies numeric bounds, units, alignment and size; the default is set only when one exists.
     */
    private static void makeNumberAttribute(Item data, NumberItem item) throws Exception {

        if (item.getDefaultValue() != null) {
            // `toPlainString` avoids exponent notation, e.g. a value of 1E+3 is written as "1000".
            data.setDefaultValue(item.getDefaultValue().toPlainString());
        }
        data.setUnitLeft(item.getUnitStringLeft());
        data.setUnitRight(item.getUnitStringRight());
        data.setMax(item.getMaxValue());
        data.setMin(item.getMinValue());
        data.setHalign(item.getHalign());
        data.setSize(item.getSize());
    }

    private static void makeAccountListAttribute(Item data, AccountListItem item) throws Exception {
        List<Account> result = new ArrayList<Account>();
        // Setting 0 or any value other than 1, 2 or 3 leaves an empty list, so default accounts
        // are always set, never null.
        if (item.getDefaultAccount() != 0) {
            if (item.getDefaultAccount() == 1) {
                Account account = new Account(SessionValidator.getRequestAccount());
                result.add(account);

            } else if (item.getDefaultAccount() == 2) {

                // Setting 2 uses the configured account list; a null list also gives an empty
                // result.
                if (item.getDefaultAccounts() != null) {
                    for (jp.co.fenritia.insuite.common.account.Account c : item.getDefaultAccounts().getObjectList()) {
                        Account account = new Account(c);
                        result.add(account);
                    }
                }

            } else if (item.getDefaultAccount() == 3) {
                // Setting 3 uses the primary assigned account of the requesting account.
                Account account = new Account(SessionValidator.getRequestAccount().getPrimaryAssignedAccount());
                result.add(account);

            }
        }

        data.setDefaultAccounts(result);

        data.setSelectType(String.valueOf(item.getSelectType()));
        data.setMultiSelectFlag(String.valueOf(item.getMultiSelect()));

        data.setDisplayType(item.getDisplay());

        // Chooser type codes are mapped to names, and unknown codes are dropped. A null array
        // leaves the chooser type unset.
        String[] types = item.getChooserType();
        if (types != null) {
            List<String> r = new ArrayList<String>();
            for (String type : types) {
                if ("1".equals(type)) {
                    r.add("select-button");
                }
                else if ("2".equals(type)) {
                    r.add("increment-search-icon");
                }
                else if ("3".equals(type)) {
                    r.add("increment-search-box");
                }
            }
            // Codes {"1","3"} give "select-button,increment-search-box".
            data.setChooserType(StringUtils.join(r, ","));
        }
    }

    private static void makeDocLinkAttribute(Item data, DocLinkItem item) {
        // A maximum of exactly 1 means single selection ("0"); any other maximum is treated as
        // multi-select ("1").
        data.setMultiSelectFlag(item.getMaxSelect() == 1 ? "0" : "1");
        data.setTargetBinderId(item.getBinderId());
        data.setTargetViewId(item.getViewId());
    }

    /**
     * Points at the binder and view the selector picks records from.
     */
    private static void makeDataRecordSelectorAttribute(Item data, DataRecordSelectorItem item) {
        data.setTargetBinderId(item.getBinderId());
        data.setTargetViewId(item.getViewId());
        data.setDisplayDocLinkAtEdit(item.isDispLinkAtEdit());
    }

    /**
     * Lists every selectable account, in the order `getExtractedSelectableAccounts` gives them.
     */
    private static List<Account> getAccountChoiceList(AccountChoiceItem item) {
        int defaultAccount = item.getDefaultAccount();
        List<Account> result = new ArrayList<Account>();
        for (jp.co.fenritia.insuite.common.account.Account c : item.getExtractedSelectableAccounts().getObjectList()) {
            Account account = new Account(c);
            // An account is flagged as default when its numeric id equals the item's
            // default-account value.
            account.setDefault(defaultAccount == account.getIdInteger());
            result.add(account);
        }
        return result;
    }

    /**
     * dataMap の getEntity().getMemberId() をリフレクションで取得する。取得できない場合は null。
     * @param dataMap
     */
    static Long getMemberId(APIItemDataMap dataMap) {
        try {
            // `getMethod` finds only public methods of the runtime class, including inherited
            // ones, so implementations without them fall to the null return.
            Method getEntity = dataMap.getClass().getMethod("getEntity");
            Object result = getEntity.invoke(dataMap);
            // Looked up on the entity's runtime class, since the declared return type of
            // `getEntity` is unknown here.
            Method getMemberId = result.getClass().getMethod("getMemberId");
            Long memberId = (Long)getMemberId.invoke(result);

            return memberId;
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            // Reflection failures give null, and the row's member id is then left null.
            return null;
        }
    }

    /**
     * dataMap の getEntity().getDatabaseId() をリフレクションで取得する。取得できない場合は null。
     * @param dataMap
     */
    static Long getListRowDummyCabinetId(APIItemDataMap dataMap) {
        try {
            Method getEntity = dataMap.getClass().getMethod("getEntity");
            Object result = getEntity.invoke(dataMap);
            // Despite the local name, the value read is the entity's database id, which becomes
            // the row's cabinet id.
            Method getListRowDummyCabinetId = result.getClass().getMethod("getDatabaseId");
            Long cabinetId = (Long)getListRowDummyCabinetId.invoke(result);

            return cabinetId;
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            // As with the member id, a failed lookup leaves the row's cabinet id null instead of
            // failing the row.
            return null;
        }
    }

}
