/*
 * Reads, writes, searches and sorts the values of list-type form items, where each value is an
 * ordered list of long ids. The storeInline flag picks one of two layouts. Inline items keep one
 * item-table row per id, with INDX 1..n and the id in PARAM3. Other items keep a single version-0
 * row whose PARAM3 is a list id pointing either at rows of dataTableName or at a versioned XML
 * file under the application data directory. Loading turns either layout back into a ListData,
 * saving writes a new version, and the SQL builders union both layouts into DB_ID, RECORD_ID,
 * MYVAL rows for finders and sorters.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import com.google.common.collect.Lists;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.hibiki.smartcab.doclistcache.ListWorkTable;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.ListData;
import jp.co.fenritia.insuite.smartcab.impl.RawDataRecord;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.SubsetDataSorter;
import jp.co.fenritia.insuite.smartcab.impl.finder.SortHelper;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlFormItemFinder;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ListDataに対応
 */
public class ListDataDAO extends AbstractFormItemDataDAO {
    private static final Log log = LogFactory.getLog(ListDataDAO.class);

    /**
     * Item data type; getType returns it and the save and bulk paths write it into the rows they
     * create.
     */
    private final int type;
    /**
     * Table holding one row per list member (LIST_ID, OWNER_ID, SORT); it is read only when
     * getLegacyTableName finds it exists, but inserts always target it.
     */
    private final String dataTableName;
    /**
     * Sequence key that yields a fresh list id for every non-inline save and bulk insert.
     */
    private final String sequenceKey;
    /**
     * True selects the one-row-per-id layout; false selects the list-id reference layout with its
     * separate list table or XML file.
     */
    private final boolean storeInline;
    protected SortHelper sortHelper;

    /**
     * Root element and attribute names that loadListData checks in a stored list XML file;
     * ELM_LIST also serves as the file name prefix.
     */
    private static final String ELM_LIST = "list";
    private static final String ATTR_LIST_ID = "list-id";
    private static final String ATTR_VERSION = "version";

    private static final String ELM_ITEM = "item";
    private static final String ATTR_OWNER_ID = "owner-id";

    /**
     * Cached existence check for dataTableName; null means not checked yet.
     */
    private Boolean hasLegacyTable;

    /**
     * Sorters created by an instance built here get a null SortHelper.
     */
    protected ListDataDAO(int type, String dataTableName, String sequenceKey, boolean inline) {
        this(type, dataTableName, sequenceKey, inline, null);
    }

    public ListDataDAO(int type, String dataTableName, String sequenceKey, boolean inline, SortHelper manager) {
        this.type = type;
        this.dataTableName = dataTableName;
        this.sequenceKey = sequenceKey;
        this.storeInline = inline;
        this.sortHelper = manager;
    }

    public int getType() {
        return type;
    }

    /**
     * Produces the form parseString accepts, e.g. ids 12 and 7 give "[12][7]" and an empty list
     * gives "".
     */
    public String toString(FormItem formItem, FormItemData data, Account account) {
        ListData target = (ListData)data;
        StringBuilder sb = new StringBuilder();
        for (Long id : target.getDataList()) {
            sb.append("[").append(id).append("]");
        }
        return sb.toString();
    }

    /**
     * Parsing happens before clear, so a malformed value throws and leaves the existing data
     * untouched.
     */
    public void fromString(FormItem formItem, FormItemData data, Account account, String value) {
        ListData d = (ListData)data;
        long[] ids = parseString(formItem, value);
        d.clear();
        for (long id : ids)
            d.add(new Long(id));
    }

    /**
     * Inline items read every choice row of the item; other items read only the single version-0
     * row and then follow its list id.
     */
    public void load(ListData target, QueryRunner q, SmartDatabaseImpl db, Account loadAccount) throws Exception {
        if (storeInline) {
            loadFromInlineData(q, target, loadChoices(q, db, (AbstractFormItemData)target));
        }
        else {
            load(q, target, loadRow(q, db, (AbstractFormItemData)target));
        }
    }

    /**
     * Entries are rows already fetched by the caller; null leaves target unchanged, and the
     * non-inline path uses only the first entry.
     */
    public void set(ListData target, QueryRunner q, List<FormItemTableRowWithIndex> entries) throws Exception {
        if (entries == null) return;

        if (storeInline) {
            loadFromInlineData(q, target, entries);
        }
        else {
            load(q, target, entries.get(0));
        }
    }

    /**
     * Rebuilds the list from inline rows. The list is cleared first, so null or empty entries
     * yield an empty list.
     */
    private void loadFromInlineData(QueryRunner q, ListData target, List<FormItemTableRowWithIndex> entries) throws Exception {
        List<Long> data = target.getDataList();
        data.clear();
        if (entries == null || entries.isEmpty()) return;
        // A lone entry with index -1 is the stored marker for an empty value, so nothing is added.
        if (entries.size() == 1 && entries.get(0).idx == -1) return;

        boolean firstTime = true;
        for (FormItemTableRowWithIndex choice : entries) {
            if (firstTime) {
                setCommonFields(target, choice);
                firstTime = false;
                // An index-0 first row is a list-id reference rather than a member, so the whole
                // value comes from that list and the remaining entries are ignored.
                if (choice.idx == 0) {
                    load(q, target, choice);
                    return;
                }
            }

            // Every entry, including the first, contributes its PARAM3 as one id, in the order the
            // entries were given.
            data.add(Long.valueOf(choice.param3.longValue()));
        }
    }


    /**
     * A null row leaves the data unchanged; otherwise PARAM3 of the row is the list id to expand.
     */
    protected void load(QueryRunner q, FormItemData data, FormItemTableRow row) throws Exception {
        ListData target = (ListData)data;
        if (row != null) {
            setCommonFields(target, row);
            loadListData(q, row.param3, target);
        }
    }

    /**
     * Loads the item for many records at once. Inline items use one query for all records, and
     * other items fall back to per-record loading.
     */
    public void load(Collection records, QueryRunner q, FormItem formItem, Account loadAccount) {
        if (storeInline) {
            Iterator iter = records.iterator();
            if (!iter.hasNext()) return;

            SmartDatabaseImpl database = ((DataRecordImpl)iter.next()).getDatabase();
            // Blank data objects line up with records by position; the pairing loop below relies
            // on that order.
            List<AbstractFormItemData> blankDataObjects = makeBlankDataObjects(records, formItem);
            try {
                Hashtable rows = null;
                // Items bound to a definition (defId > 0) read from a per-definition table whose
                // name ends with the defId; others use the database's own item table.
                if (formItem.getDefId() > 0) {
                    String tableName = "TBL_CAB_DEFITEM_DATA_" + formItem.getDefId();
                    rows = loadChoicesDefItem(q, tableName, blankDataObjects);
                } else {
                    rows = loadChoices(q, database.getTableName(), blankDataObjects);
                }
                iter = blankDataObjects.iterator();
                while (iter.hasNext()) {
                    Object o = iter.next();
                    if (! (o instanceof FormItemData)) continue;
                    ListData element = (ListData)o;
                    // Rows are grouped per data object. A missing group gives null, which
                    // loadFromInlineData turns into an empty list.
                    loadFromInlineData(q, element, (List)rows.get(element));
                }
                int i = 0;
                iter = records.iterator();
                while (iter.hasNext()) {
                    DataRecordImpl element = (DataRecordImpl)iter.next();
                    AbstractFormItemData itemData = blankDataObjects.get(i++);
                    // Definition-bound data gets a signature with record id 1 and the defId as
                    // item id.
                    if (formItem.getDefId() > 0) {
                        long dbId = itemData.getDatabaseId();
                        long recordId = 1L;
                        int itemId = itemData.getDefId();
                        int defId = itemData.getDefId();
                        itemData.setSignature(dbId, recordId, itemId, defId);
                    }
                    element.putData(itemData);
                }
            }
            catch (Exception e) {
                // Failures are logged and not rethrown, so records may be left without data for
                // this item.
                log.error("failed to Collection-load " + formItem.getTypeDescriptor(), e);
            }
        }
        else {
            simpleCollectionLoad(records, q, formItem, loadAccount);
        }
    }

    /**
     * Builds a path relative to the item's base directory, e.g. prefix "list", ext "xml", dbId 12,
     * itemId 3, version 2 give "/list_12_3_2.xml".
     */
    private String getStoreFilenameWithoutRecordId(String prefix, String ext, long dbId, int itemId, int verNum) {
        StringBuilder buf = new StringBuilder();
        buf.append("/").append(prefix).append("_").append(dbId).append("_").append(itemId).append("_")
           .append(verNum).append(".").append(ext);
        return buf.toString();
    }

    /**
     * XMLファイルから選択リストの値を生成．
     */
    private void loadListData(QueryRunner q, Number listId, ListData target) throws Exception {
        // The data version is read before clear so the file for that version can still be located.
        int ver = target.getDataVersion();
        target.clear();

        // List id 0 means no list was stored, so the value stays empty.
        if (listId.intValue() == 0) {
            return;
        } else if (ver == 0) {
            target.getDataList().addAll(loadListData(q, listId));
            return;
        }

        // The full path is the application data directory, the item's base directory, then the
        // versioned file name.
        String storeFilename = getStoreFilenameWithoutRecordId(ELM_LIST,
                "xml", target.getDatabaseId(), target.getItemId(), ver);
        
        StringBuilder absoluteFilename = new StringBuilder();
        absoluteFilename.append(Application.getHibikiApplication().getDataDirectory()).append("/")
            .append(target.getBaseDirectory()).append(storeFilename);
        File f = new File(absoluteFilename.toString());

        if (!f.exists()) {
            // ファイルが無い場合は旧データTBLから読み込み
            target.getDataList().addAll(loadListData(q, listId));
            return;
        }

        // A null document or a root element other than "list" leaves the target empty without an
        // error.
        Document dom = XmlTools.parse(f.getAbsolutePath(), true);
        if (dom != null) {
            Element rootElement = dom.getDocumentElement();
            if (ELM_LIST.equals(rootElement.getNodeName())) {
                String strListId = rootElement.getAttribute(ATTR_LIST_ID);      // list-id
                String strVersion = rootElement.getAttribute(ATTR_VERSION);     // version

                // A mismatch between file and row throws. A missing attribute reads as an empty
                // string, and parsing that throws NumberFormatException.
                if (Long.parseLong(strListId) != listId.longValue()) {
                    throw new SmartCabinetException("list-id is not match");
                }
                if (Integer.parseInt(strVersion) != ver) {
                    throw new SmartCabinetException("version is not match");
                }

                // Only direct child "item" elements count, in document order, each adding its
                // owner-id as one id; text and other elements are skipped.
                NodeList nodeList = rootElement.getChildNodes();
                for (int i = 0 ; i < nodeList.getLength() ; i++) {
                    Node node = nodeList.item(i);
                    if (Node.ELEMENT_NODE == node.getNodeType()) {
                        if (ELM_ITEM.equals(node.getNodeName())) {
                            Element itemElement = (Element) node;
                            target.add(new Long(itemElement.getAttribute(ATTR_OWNER_ID)));  // owner-id
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the members of a version-0 list from dataTableName, ordered by SORT.
     */
    private List<Long> loadListData(QueryRunner q, Number listId) {
        String tableName = getLegacyTableName();
        // Without the table there is nothing to read, so an empty list is returned.
        if (tableName == null) return new ArrayList();

        StringBuilder sqlbuf = new StringBuilder();
        sqlbuf.append("SELECT OWNER_ID, SORT FROM ").append(dataTableName).append(" WHERE LIST_ID=? AND VER=0");
        sqlbuf.append(" ORDER BY SORT");
        try {
            // A SQLException is logged and turned into an empty list, so callers cannot tell a
            // failed read from an empty list.
            return (List)q.query(sqlbuf.toString(), ImprovedScalarListHandler.longListHandler, new Object[]{listId});
        } catch(SQLException e) {
            log.error(e.getMessage());
            return new ArrayList();
        }
    }

    /**
     * Returns true when a new version was written and false when the stored value already matched.
     * For a non-empty, non-inline list, the order is: read the current version-0 row, compare,
     * allocate a list id, move the old rows, insert the members, then insert the new version-0
     * row.
     */
    public boolean save(ListData target, DatabaseSessionQueryRunner q, SmartDatabaseImpl database,
        FormItem formItem, Account updAccount, Date updDate) throws Exception {
        DAProf prof = CABHelper.startLastProfChild(SessionValidator.getRequestContext(), "ListDataDAO.save");

        // Update info is set first because insListData and the version-0 row take the account and
        // date from the target.
        target.setUpdInfo(updAccount, updDate);

        if (storeInline) {
            DAProf child = CABHelper.startProfChild(prof, "itemId:"+target.getItemId()+" saveInline");
            boolean inserted = saveInline(target, q, database, formItem, updAccount, updDate);
            CABHelper.finishProf(child);
            CABHelper.finishProf(prof);
            return inserted;
        }

        List<Long> dataList = target.getDataList();
        // An empty list stores no members, only a null version-0 row.
        if (dataList == null || dataList.size() == 0) {
            DAProf child = CABHelper.startProfChild(prof, "itemId:"+target.getItemId()+" insertVer0NullRow");
            boolean inserted = insertVer0NullRow(q, database, target);
            CABHelper.finishProf(child);
            CABHelper.finishProf(prof);
            return inserted;
        }

        String tableName = getTableName(database, target);
        DAProf child = CABHelper.startProfChild(prof, "itemId:"+target.getItemId()+" lockVer0Row");
        FormItemTableRow ver0 = lockVer0Row(q, tableName, target);
        CABHelper.finishProf(child);

        // List.equals compares element by element in order, so [3,5] against stored [5,3] counts
        // as a change. Only the table-stored members of the old list are compared.
        if (ver0 != null) {
            List<Long> old = loadListData(q, ver0.param3);
            if (dataList.equals(old)) {
                CABHelper.finishProf(prof);
                return false;
            }
        }

        // Each change gets a new list id; rows of the previous list are not rewritten.
        long listId = Application.getHibikiApplication().
            getNextSequentialNumber(sequenceKey);
        child = CABHelper.startProfChild(prof, "itemId:"+target.getItemId()+" getUpdatedVer0Row");
        // The new version-0 row is derived from the row read above before that row is moved, with
        // PARAM3 set to the new list id.
        FormItemTableRow updated = getUpdatedVer0Row(ver0, target.getUpdDate(), target.getUpdAccountId(), null,
                                                     null, new BigDecimal(listId));
        CABHelper.finishProf(child);

        if (ver0 != null) {
            child = CABHelper.startProfChild(prof, "itemId:"+target.getItemId()+" moveVer0Rows");
            moveVer0Rows(q, tableName, target);
            CABHelper.finishProf(child);
        }

        child = CABHelper.startProfChild(prof, "itemId:"+target.getItemId()+" insListData");
        // Members are inserted before the version-0 row that references their list id.
        insListData(q, listId, target);
        CABHelper.finishProf(child);

        child = CABHelper.startProfChild(prof, "itemId:"+target.getItemId()+" insertVer0Row");
        insertVer0Row(q, tableName,
            new Long(target.getDatabaseId()), new Long(target.getRecordId()),
            new Integer(target.getItemId()), new Integer(getType()), zero, updated);
        CABHelper.finishProf(child);

        CABHelper.finishProf(prof);
        return true;
    }

    /**
     * Inline save. Within a record update context, the value is staged into the new raw record and
     * no SQL runs here. Otherwise the version-0 choice rows are replaced.
     */
    private boolean saveInline(ListData target, DatabaseSessionQueryRunner q, SmartDatabaseImpl db,
        FormItem formItem, Account updAccount, Date updDate) throws Exception {

        SmartDatabaseImpl.UpdateContext updateContext = db.getUpdateContext(target.getRecordId());
        if (updateContext != null) {
            return contributeNewDataToRawRecord(updateContext, target);
        } else {
            String tableName = getTableName(db, target);
            List<FormItemTableRowWithIndex> ver0 = lockVer0Choices(q, tableName, target);
            List<FormItemTableRowWithIndex> news = new ArrayList();
            List<Long> data = target.getDataList();
            // Indices start at 1 because INDX 0 marks a list-id reference row, which the loaders
            // and the SQL builders treat differently.
            for (int i = 0; i < data.size(); i++) {
                addChoiceToList(news, i+1, null, null, new BigDecimal(data.get(i).toString()));
            }

            // A null result means nothing changed, so no rows are moved or inserted.
            List<FormItemTableRowWithIndex> updated = getUpdatedVer0Choices(ver0, updDate, updAccount.getId(), news);
            if (updated == null) return false;

            // Old version-0 rows are moved only if some existed, and before the new ones are
            // inserted.
            if (ver0 != null)
                moveVer0Rows(q, tableName, target);

            insertVer0Choices(q, tableName,
                new Long(target.getDatabaseId()), new Long(target.getRecordId()),
                new Integer(target.getItemId()), new Integer(getType()), updated);
            return true;
        }
    }

    /**
     * Compares against the item's value in the record's previous state, where a missing record or
     * item counts as empty. Only a changed value is put into the new raw record, under the item
     * id.
     */
    private boolean contributeNewDataToRawRecord(SmartDatabaseImpl.UpdateContext context, ListData data) {
        DataRecord oldRecord = context.oldDataRecord;
        ListData oldData = oldRecord == null ? null : (ListData) oldRecord.getData(data.getItemId());
        List<Long> oldValue = oldData == null ? null : oldData.getDataList();
        if (isSameValue(oldValue, data.getDataList())) {
            return false;
        }

        RawDataRecord.RawItemData rawData = convertValueToRawData(data.getItemId(), data.getDataList());
        RawDataRecord newRawRecord = context.newRawRecord;
        newRawRecord.put(data.getItemId(), rawData);
        return true;
    }

    /**
     * Null and empty lists are equal to each other; otherwise both lists must have the same size
     * and equal elements in the same order. For example, [3,5] vs [3,5] is true, while [3,5] vs
     * [5,3] or [3] vs [3,5] is false.
     */
    private boolean isSameValue(List<Long> oldListValue, List<Long> newListValue) {
        if (CollectionUtils.isEmpty(oldListValue) && CollectionUtils.isEmpty(newListValue)) {
            return true;
        } else if (!CollectionUtils.isEmpty(oldListValue) && !CollectionUtils.isEmpty(newListValue) && oldListValue.size() == newListValue.size()) {
            for (int index = 0; index < oldListValue.size(); index++) {
                Long l1 = oldListValue.get(index);
                Long l2 = newListValue.get(index);
                if (new CompareToBuilder().append(l1, l2).toComparison() != 0) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * An empty list becomes a single null-choice entry; otherwise each id becomes an entry with
     * index 1..n in list order and the id in PARAM3.
     */
    private RawDataRecord.RawItemData convertValueToRawData(int itemId, List<Long> data) {
        List<RawDataRecord.RawParams> rawList = Lists.newArrayList();
        if (CollectionUtils.isEmpty(data)) {
            RawDataRecord.RawParams params = new RawDataRecord.RawParams(NULL_CHOICE.idx, 99);
            params.setParam3(NULL_CHOICE.param3);
            params.setDataType(getType());
            rawList.add(params);
        } else {
            int index = 0;
            for (Long d : data) {
                index++;
                RawDataRecord.RawParams params = new RawDataRecord.RawParams(index, getType());
                params.setParam3(BigDecimal.valueOf(d));
                rawList.add(params);
            }
        }
        return new RawDataRecord.RawItemData(itemId, rawList);
    }

    /**
     * リストデータのテーブルに追記します。
     */
    private void insListData(DatabaseSessionQueryRunner q, long listId, ListData target) throws SQLException {
        StringBuilder sqlbuf = new StringBuilder();
        sqlbuf.append("INSERT INTO ").append(dataTableName);
        sqlbuf.append("(LIST_ID,OWNER_ID,SORT,VER,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG)");
        sqlbuf.append(" VALUES(?,?,?,?,?,?,?,?,0)");

        List<Long> data = target.getDataList();
        Object[][] binds = new Object[data.size()][8];
        Long listid = listId;
        Integer upd = new Integer(target.getUpdAccountId());
        String strUpdDate = DateUtil.serializeDate(target.getUpdDate());
        int i = 0;
        for (Iterator it = data.iterator(); it.hasNext(); ) {
            Long id = (Long)it.next();
            binds[i][0] = listid;
            binds[i][1] = id;
            binds[i][2] = new Integer(i+1);
            binds[i][3] = zero;
            binds[i][4] = upd;
            binds[i][5] = strUpdDate;
            binds[i][6] = upd;
            binds[i][7] = strUpdDate;
            ++i;
        }
        q.batch(sqlbuf.toString(), binds);
    }

    /**
     * Splits on ']' and takes the digits after each '[', e.g. "[5][7]" gives {5, 7}. Text before a
     * '[' is ignored, null gives an empty array, and non-numeric digits throw
     * NumberFormatException.
     */
    protected long[] parseString(FormItem formItem, String s) {
        if (s == null) return new long[0];

        String[] sp = StringUtils.split(s, ']');
        long[] ids = new long[sp.length];
        for (int i = 0; i < sp.length; i++) {
            int idx = sp[i].indexOf('[');
            // A piece with no '[' (as in "5]"), or one ending in '[' (as in "[]"), is rejected
            // with a validation error.
            if (idx == -1 || idx == sp[i].length()-1) {
                throw new ActionErrorException("smartcab.error.item.all.validation", "CAB").
                    setAsCauseFor(new IllegalArgumentException("could not parse " + s));
            }

            ids[i] = Long.parseLong(sp[i].substring(idx + 1));
        }
        return ids;
    }

    /**
     * A null serialized form inserts nothing. Inline items insert one row per id with index i+1.
     * Other items first store the members under a new list id, then insert one index-0 row that
     * carries that id.
     */
    public void bulkInsert(BulkLoaderCallbacks loader, FormItem formItem,
        Object serializedForm) throws Exception {

        if (serializedForm == null) return;

        String s = serializedForm.toString();
        long[] ids = parseString(formItem, s);
        if (storeInline) {
            for (int i = 0; i < ids.length; i++) {
                loader.setParams(i+1, null, null, ids[i]);
                loader.doInsert();
            }
        }
        else {
            ListDataBulkLoaderCallbacks lbc = (ListDataBulkLoaderCallbacks) loader.getExtendedBulkLoaderCallbacks();
            // With no extended callbacks available, no row is inserted for the record.
            if (lbc != null) {
                long id = lbc.insCurrentListData(ids);
                loader.setParams(0, null, null, id);
                loader.doInsert();
            }
        }
    }

    /**
     * Only non-inline items need callbacks, because only they write to the separate list table.
     */
    public ExtendedBulkLoaderCallbacks getExtendedBulkLoaderCallbacks() {
        if (storeInline) return null;

        return new ListDataBulkLoaderCallbacks();
    }

    /**
     * Writes list members during bulk loading through a single prepared statement. initialize must
     * run before insCurrentListData, which otherwise has no statement to use.
     */
    class ListDataBulkLoaderCallbacks implements ExtendedBulkLoaderCallbacks {
        private PreparedStatement sql;

        public void initialize(Connection conn, Account updateAccount, String updateDate)
            throws SQLException {

            StringBuilder sqlbuf = new StringBuilder();
            sqlbuf.append("INSERT INTO ").append(dataTableName);
            sqlbuf.append("(LIST_ID,OWNER_ID,SORT,VER,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG)");
            sqlbuf.append(" VALUES(?,?,?,?,?,?,?,?,0)");

            sql = conn.prepareStatement(sqlbuf.toString());
            // Version, account and date parameters are bound once here. JDBC keeps parameter
            // values between executions, so each member insert only rebinds positions 1 to 3.
            sql.setInt(4, 0);
            sql.setInt(5, updateAccount.getId());
            sql.setString(6, updateDate);
            sql.setInt(7, updateAccount.getId());
            sql.setString(8, updateDate);
        }

        public void close() {
            if (sql != null) {
                // Errors while closing are ignored so that cleanup never throws.
                try { sql.close(); } catch (Exception e) { }
            }
        }

        /**
         * Allocates a new list id and inserts one row per id, executed individually. For example,
         * ids {8,3} become rows (L,8,1) and (L,3,2), where L is the returned list id.
         */
        public long insCurrentListData(long[] ids) throws Exception {
            long listId = Application.getHibikiApplication().
                getNextSequentialNumber(sequenceKey);

            sql.setLong(1, listId);
            for (int i = 0; i < ids.length; i++) {
                sql.setLong(2, ids[i]);
                sql.setInt(3, i+1);
                sql.executeUpdate();
            }

            return listId;
        }
    }

    /**
     * Finds records whose list shares any id with selected. The SQL yields distinct DB_ID,
     * RECORD_ID pairs whose MYVAL is in selected, and matches repeats that test in memory on a
     * loaded record.
     */
    public SqlFormItemFinder createFormItemFinder_OR(final int itemId, int defId, SmartCabinet cabinet,
        final Set<Long> selected, DelFlag delFlag) {

        List<Object> binds = new ArrayList();
        StringBuilder sqlbuf = OR_sql(itemId, defId, cabinet, binds, delFlag);
        sqlbuf.append(" WHERE ");
        WhereinClipper.singleton.makeSQL(selected, "MYVAL", sqlbuf, binds);
        sqlbuf.append(") C");

        return new SqlFormItemFinder(sqlbuf.toString(), binds.toArray()) {
            public boolean matches(DatabaseSession db, DataRecord record, Account account) throws SmartCabinetException {
                if (record == null) return false;

                FormItemData data = record.getData(itemId);
                if (data instanceof ListData) {
                    List<Long> members = ((ListData)data).getDataList();
                    // For example, selected {4,9} and a record list [1,9] intersect in {9}, so the
                    // record matches; data of another type never matches.
                    return CollectionUtils.isNotEmpty(CollectionUtils.intersection(selected, members));
                } else {
                    return false;
                }
            }
        };
    }

    /** ワークテーブル利用 */
    public SqlFormItemFinder createFormItemFinder_OR_WorkTable(final int itemId, int defId, SmartCabinet cabinet,
        final Set<Long> selected, int listId, DelFlag delFlag) {

        List<Object> binds = new ArrayList();
        StringBuilder sqlbuf = OR_sql(itemId, defId, cabinet, binds, delFlag);
        sqlbuf.append(" WHERE ");
        ListWorkTable.makeSQL(listId, "MYVAL", sqlbuf, binds);
        sqlbuf.append(") C");

        return new SqlFormItemFinder(sqlbuf.toString(), binds.toArray()) {
            public boolean matches(DatabaseSession db, DataRecord record, Account account) throws SmartCabinetException {
                if (record == null) return false;

                FormItemData data = record.getData(itemId);
                if (data instanceof ListData) {
                    List<Long> members = ((ListData)data).getDataList();
                    return CollectionUtils.isNotEmpty(CollectionUtils.intersection(selected, members));
                } else {
                    return false;
                }
            }
        };
    }


    /**
     * The existence check runs once per instance and its result is cached. A failed check is
     * cached as absent and not retried, so the legacy data stays hidden from this instance.
     */
    protected String getLegacyTableName() {
        if (hasLegacyTable == null) {
            try {
                hasLegacyTable = TableUtils.tableExists(dataTableName)
                    ? Boolean.TRUE : Boolean.FALSE;
            }
            catch (Exception e) {
                log.error("failed to check for legacy table " + dataTableName);
                hasLegacyTable = Boolean.FALSE;
            }
        }

        if (!hasLegacyTable.booleanValue()) return null;
        return dataTableName;
    }

    /** 旧データTBLとデータTBLの双方からデータを取得するSQLを組み立てる */
    public void prepareSqlAndBindsForQueryRunner(StringBuilder sqlbuf, List<Object> binds, SmartCabinet cabinet,
            int itemId, int defId, Collection<Long> selected, Long fromRecId, Long toRecId, DelFlag delFlag) {
        sqlbuf.append(getSql(fromRecId, toRecId, getTableName(cabinet, defId),
                getLegacyTableName(), cabinet.getId(), itemId, defId, binds, selected, null, delFlag));
    }

    /**
     * Sorts records by their list members. The item id filter is passed only for items without a
     * definition; definition-bound items pass 0.
     */
    public DataRecordSorter createSorter(AbstractFormItem item, SmartCabinet cabinet, boolean order, DelFlag delFlag) {
        ArrayList<Object> binds = new ArrayList();
        String sql = getSql(null, null, getTableName(cabinet, item.getDefId()),
                                        getLegacyTableName(),
                                        cabinet.getId(),
                                        item.getDefId() == 0 ? item.getId() : 0, item.getDefId(), binds, null, null, delFlag);

        SubsetDataSorter sorter = getSubsetDataSorter(sql, binds
                .toArray(), order);
        sorter.setItemId(item.getId());
        return sorter;
    }

    protected SubsetDataSorter getSubsetDataSorter(String sql, Object[] binds, boolean order) {
        return new SubsetDataSorter(sql, binds, order, sortHelper);
    }

    /**
     * Builds a union of two sources, each returning DB_ID, RECORD_ID and one member as MYVAL. Bind
     * values are appended in the same order as their placeholders: legacy part, then item-table
     * part, then the selected filter.
     */
    private String getSql(Long fromRecId, Long toRecId, String tablename, String legacyTableName, long dbId, int itemId, int defId,
        List<Object> binds, Collection selected, DataRecordSet toBeSorted, DelFlag delFlag) {

        if (tablename == null)
            throw new IllegalArgumentException("missing table name for account list data");
        // An empty record set yields null instead of SQL, so no query is built for it.
        if (toBeSorted != null && toBeSorted.size() == 0)
            return null;

        StringBuilder sqlbuf = new StringBuilder();

        sqlbuf.append("SELECT DB_ID, RECORD_ID, MYVAL FROM (");
        // Legacy part: version-0 index-0 rows of the item table joined on PARAM3 = LIST_ID, giving
        // one output row per list member. Deleted rows are chosen only when delFlag is DELETED.
        if (legacyTableName != null) {
            // 旧データTBLから取得するSQL
            sqlbuf.append("SELECT A.DB_ID, A.RECORD_ID,  B.OWNER_ID AS MYVAL FROM ").append(tablename)
                .append(" A, ").append(legacyTableName).append(" B");
            sqlbuf.append(" WHERE A.VER=0 AND A.DEL_FLAG=").append(delFlag == DelFlag.DELETED ? 1 : 0);
            if (itemId > 0) {
                sqlbuf.append(" AND A.ITEM_ID=?");
                binds.add(new Integer(itemId));
            }
            if (fromRecId != null) {
                sqlbuf.append(" AND A.RECORD_ID >= ? ");
                binds.add(fromRecId);
            }
            if (toRecId != null) {
                sqlbuf.append(" AND A.RECORD_ID <= ? ");
                binds.add(toRecId);
            }
            sqlbuf.append(" AND A.PARAM3=B.LIST_ID AND A.INDX = 0 ");
            sqlbuf.append(" UNION ALL ");
        }

        // Without a definition, DB_ID is the literal database id written into the SQL; with one,
        // it comes from the table.
        if (defId == 0) {
            sqlbuf.append("SELECT "+dbId+" AS DB_ID, RECORD_ID, PARAM3 AS MYVAL FROM ");
        } else {
            sqlbuf.append("SELECT DB_ID, RECORD_ID, PARAM3 AS MYVAL FROM ");
        }
        // データTBLから取得するSQL
        sqlbuf.append(tablename).append(" WHERE VER=0 AND DEL_FLAG=").append(delFlag == DelFlag.DELETED ? 1 : 0);
        if (defId == 0) {
            sqlbuf.append(" AND ITEM_ID=?");
            binds.add(Integer.valueOf(itemId));
        }
        if (fromRecId != null) {
            sqlbuf.append(" AND RECORD_ID >= ? ");
            binds.add(fromRecId);
        }
        if (toRecId != null) {
            sqlbuf.append(" AND RECORD_ID <= ? ");
            binds.add(toRecId);
        }
        // INDX > 0 keeps only inline member rows and leaves out index-0 list-id rows, whose
        // members the legacy part already expands.
        sqlbuf.append(" AND INDX > 0 ");
        if (toBeSorted != null) {
            sqlbuf.append(" AND ");
            // When every record has record id 1, the filter is on DB_ID; otherwise it is on
            // RECORD_ID. For example, records (db 5, rec 1) and (db 6, rec 1) give a filter on
            // DB_ID with values 5 and 6.
            boolean isSales = true;
            for(DataRecord dr : toBeSorted) {
                if(dr.getRecordId() != 1L) {
                    isSales = false;
                    break;
                }
            }
            if(isSales)
                WhereinClipper.singleton.makeSQL(getDbIdCollection(toBeSorted), "DB_ID", sqlbuf, binds);
            else
                WhereinClipper.singleton.makeSQL(getRecordIdCollection(toBeSorted), "RECORD_ID", sqlbuf, binds);
        }
        sqlbuf.append(") A");

        // The selected filter applies to the combined rows, so both sources are matched on their
        // member ids.
        if (selected != null && selected.size() > 0) {
            sqlbuf.append(" WHERE ");
            WhereinClipper.singleton.makeSQL(selected, "MYVAL", sqlbuf, binds);
        }

        // Rows come out grouped per record with members in ascending id order; definition-bound
        // items are grouped per database first.
        if (defId == 0) {
            sqlbuf.append(" ORDER BY RECORD_ID, MYVAL");
        } else {
            sqlbuf.append(" ORDER BY DB_ID, RECORD_ID, MYVAL");
        }

        return sqlbuf.toString();
    }

    /**
     * Collects database ids, one per record and in record order, including duplicates.
     */
    private Collection<Long> getDbIdCollection(DataRecordSet toBeSorted) {
        List<Long> result = new ArrayList(toBeSorted.size());
        for(DataRecord dr : toBeSorted) {
            result.add(dr.getDbId());
        }
        return result;
    }

    /**
     * Collects record ids, one per record and in record order.
     */
    private Collection<Long> getRecordIdCollection(DataRecordSet toBeSorted) {
        List<Long> result = new ArrayList(toBeSorted.size());
        for(DataRecord dr : toBeSorted) {
            result.add(dr.getRecordId());
        }
        return result;
    }

    /**
     * Leaves two parentheses open but closes only the inner one. Callers append a WHERE condition
     * on MYVAL and ") C" to close the DISTINCT wrapper.
     */
    private StringBuilder OR_sql(int itemId, int defId, SmartCabinet cabinet, List<Object> binds, DelFlag delFlag) {
        StringBuilder sqlbuf = new StringBuilder();
        sqlbuf.append("SELECT DISTINCT DB_ID,RECORD_ID FROM (");

        sqlbuf.append("SELECT DB_ID, RECORD_ID, MYVAL FROM (");
        String tableName = getTableName(cabinet, defId);
        String legacyTableName = getLegacyTableName();
        if (legacyTableName != null) {
            // The legacy part takes DB_ID from the literal cabinet id when there is no definition.
            if (defId == 0) {
                sqlbuf.append("SELECT " + cabinet.getId() + " AS DB_ID, A.RECORD_ID,"
                        + " B.OWNER_ID AS MYVAL FROM ");
            } else {
                sqlbuf.append("SELECT A.DB_ID, A.RECORD_ID, B.OWNER_ID AS MYVAL FROM ");
            }
            // 旧データTBLから
            sqlbuf.append(tableName).append(" A, " + legacyTableName + " B");
            sqlbuf.append(" WHERE A.VER=0 AND A.DEL_FLAG=").append(delFlag == DelFlag.DELETED ? 1 : 0);
            if (itemId > 0) {
                sqlbuf.append(" AND ITEM_ID=?");
                binds.add(Integer.valueOf(itemId));
            }
            sqlbuf.append(" AND A.PARAM3=B.LIST_ID AND A.INDX = 0 ");
            sqlbuf.append(" UNION ALL ");
        }

        if (defId == 0) {
            sqlbuf.append("SELECT " + cabinet.getId() + " AS DB_ID, RECORD_ID, PARAM3 AS MYVAL FROM ");
        } else {
            sqlbuf.append("SELECT DB_ID, RECORD_ID, PARAM3 AS MYVAL FROM ");
        }
        // データTBLから
        sqlbuf.append(tableName).append(" WHERE VER=0 AND DEL_FLAG=").append(delFlag == DelFlag.DELETED ? 1 : 0);
        // An item id of 0 or less adds no item filter, so rows of every item in the table are
        // included.
        if (itemId > 0) {
            sqlbuf.append(" AND ITEM_ID=?");
            binds.add(Integer.valueOf(itemId));
        }
        // The INDX > 0 filter is added only when the legacy part is present.
        if (legacyTableName != null) {
            sqlbuf.append(" AND INDX > 0");
        }
        sqlbuf.append(") A ");

        return sqlbuf;
    }
}
