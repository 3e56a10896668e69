/*
 * Reads, saves, parses, prints and searches the selected options of a choice form item, where each
 * selected option is stored as its own row keyed by INDX and only rows with VER=0 and the matching
 * DEL_FLAG count as current. Loading turns these rows into a ChoiceData selection map of index to
 * label, either for one data object or in one pass for a whole collection of records. Saving
 * compares the map with the locked current rows and, only when something differs, moves the old
 * rows aside and inserts the new set. Text input is split on newlines and checked against the
 * item's options before it reaches either the data object or the bulk loader. The finder and
 * sorter builders produce SQL against the same table for OR, AND and index-ordered searches, with
 * in-memory match checks that follow the same rules.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.RadioItem;
import jp.co.fenritia.insuite.smartcab.impl.RawDataRecord;
import jp.co.fenritia.insuite.smartcab.impl.SelectItem;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlDataRecordSorter;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlFormItemFinder;
import jp.co.fenritia.insuite.system.rdb.BeanCollectorHandler;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChoiceDataDAO extends AbstractFormItemDataDAO {
    private static final Log log = LogFactory.getLog(ChoiceDataDAO.class);
    
    /**
     * Shared instance; the private constructor below keeps this the only one.
     */
    public static final ChoiceDataDAO singleton = new ChoiceDataDAO();
    private ChoiceDataDAO() {
    }
    
    public void load(
            ChoiceData target, ChoiceItem item, QueryRunner q,
            SmartDatabaseImpl db, Account loadAccount) throws SQLException {
        
        // Clearing first means a record with no stored rows ends up with an empty selection
        // instead of keeping values from an earlier load.
        target.clear();
        List<FormItemTableRowWithIndex> choices = loadChoices(q, db, target);
        loadFromChoices(target, item, choices);
    }
    
    /**
     * Same as load, but with rows the caller has already fetched, so no query is run here.
     */
    public void set(ChoiceData target, ChoiceItem item, QueryRunner q, List<FormItemTableRowWithIndex> choices) {
        target.clear();
        loadFromChoices(target, item, choices);
    }
    
    private void loadFromChoices(
            ChoiceData target, ChoiceItem item,
            List<FormItemTableRowWithIndex> choices) {
        
        // With no rows the target keeps whatever state the caller left; both callers clear it
        // beforehand.
        if (choices == null) {
            return;
        }
        
        boolean firstTime = true;
        target.getSelectedMap().clear();
        for (FormItemTableRowWithIndex choice: choices) {
            // 本体の選択項目フィールドにデータを読み込む
            if (firstTime) {
                // Fields shared by all rows of one item value are taken from the first row only,
                // as they are expected to be the same on every row.
                setCommonFields(target, choice);
                firstTime = false;
            }
            String label = choice.param1;        // 選択項目のラベル名はパラメータ1にあるが、チェック項目の定義が存在する場合はその名前を使う
            if (item != null) {
                // The item's current option name takes precedence over the label stored in the
                // row, so renamed options show their new name; the stored label is used only when
                // no option exists for that index.
                Choice c = item.getOption(new Integer(choice.idx));
                if (c != null) {
                    label = c.getName();
                }
            }
            target.setChecked(choice.idx, label);
        }
    }
    
    /**
     * Fills the given records with choice data for one form item using a single query for all of
     * them; the records must be DataRecordImpl instances.
     */
    public void load(
            Collection<? extends DataRecord> records, QueryRunner q,
            FormItem formItem, Account loadAccount) {
        Iterator<? extends DataRecord> iter = records.iterator();
        if (!iter.hasNext()) {
            return;
        }
        // The database is taken from the first record, so all records are expected to belong to
        // the same database.
        SmartDatabaseImpl database = ((DataRecordImpl) iter.next()).getDatabase();
        // One blank data object is made per record, in the records' iteration order; the second
        // loop below relies on that order to pair them by position.
        List<AbstractFormItemData> blankDataObjects = makeBlankDataObjects(
                (Collection<DataRecordImpl>) records, formItem);
        try {
            Hashtable<Object, Object> rows;
            // A positive def id means the values live in the shared definition-item table named
            // from that id rather than in the database's own table.
            if (formItem.getDefId() > 0) {
                String tableName = "TBL_CAB_DEFITEM_DATA_" + formItem.getDefId();
                rows = loadChoicesDefItem(q, tableName, blankDataObjects);
            } else {
                rows = loadChoices(q, database.getTableName(), blankDataObjects);
            }
            for (Object o: blankDataObjects) {
                if (!(o instanceof FormItemData)) {
                    continue;
                }
                ChoiceData element = (ChoiceData) o;
                // The rows map is keyed by the data object itself; an object with no rows gets
                // null and stays blank.
                loadFromChoices(element, (ChoiceItem) formItem, (List) rows.get(element));
            }
            int i = 0;
            for (iter = records.iterator(); iter.hasNext();) {
                DataRecordImpl element = (DataRecordImpl) iter.next();
                AbstractFormItemData itemData = blankDataObjects.get(i++);
                // For definition items the signature is rebuilt from the data object's database id
                // and def id, with the def id used for both the item and the def argument and the
                // record id set to 1.
                if (formItem.getDefId() > 0) {
                    long dbId = itemData.getDatabaseId();
                    long recordId = 1L;
                    int itemId = itemData.getDefId();
                    int defId = itemData.getDefId();
                    itemData.setSignature(dbId, recordId, itemId, defId);
                }
                element.putData(itemData);
            }
        } catch (Exception e) {
            log.error("failed to Collection-load " + formItem.getTypeDescriptor(), e);
        }
    }
    
    public boolean save(ChoiceData target, DatabaseSessionQueryRunner q, SmartDatabaseImpl db, FormItem formItem, Account updAccount, Date updDate) throws SQLException {
        DAProf prof = CABHelper.startLastProfChild(SessionValidator.getRequestContext(), "ChoiceDataDAO.save");
        // The update account and date are set before any early return, so they are recorded even
        // when nothing is written.
        target.setUpdInfo(updAccount, updDate);
        
        // コンテキストがある場合は旧データとの比較のみを行う
        SmartDatabaseImpl.UpdateContext updateContext = db.getUpdateContext(target.getRecordId());
        // Within a batched update only the new raw record is filled in; no rows are locked or
        // written here.
        if (updateContext != null) {
            boolean saved = contributeNewDataToRawRecord(updateContext, target);
            CABHelper.finishProf(prof);
            return saved;
        }
        String tableName = getTableName(db, target);
        
        // VERが0である最新のチェック項目リストを抽出する
        DAProf child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " lockVer0Choices");
        // Locks the current VER=0 rows for this item so that the comparison and the rewrite below
        // see a consistent state.
        List<FormItemTableRowWithIndex> ver0 = lockVer0Choices(q, tableName, target);
        CABHelper.finishProf(child);
        
        // 変更されたチェック項目リストを抽出する
        List<FormItemTableRowWithIndex> news = new ArrayList<FormItemTableRowWithIndex>();
        Map<Long, String> selectedMap = target.getSelectedMap();

        boolean hasChanged = false;
        // A different count is enough to save: for example, two stored rows against three selected
        // entries.
        if (selectedMap.size() != ver0.size()) {
            hasChanged = true;
        } else {
            // With equal counts each stored row must have an entry at the same index and with the
            // same label; stored indexes {1:"A",2:"B"} against selected {1:"A",3:"C"} fail at
            // index 2.
            for (FormItemTableRowWithIndex f : ver0) {
                String param1 = selectedMap.get((long)f.idx);
                if (param1 == null) {  // 個数は一致しても選択された内容が変わっている場合もあり、必ずしも後者だけではないが、いずれにしてもチェックが変更されているので保存する
                    hasChanged = true;
                    break;
                } else if (!param1.equals(f.param1)) { // チェック項目は変化ないが、INDXに対応したチェックのラベルが変わっている場合は再DBに保存
                    hasChanged = true;
                    break;
                }
            }
        }
        if (! hasChanged) {
            CABHelper.finishProf(prof);
            return false;
        }

        // Every selected entry becomes a candidate row carrying its index and label, with the
        // other parameters left null.
        for (Long id : selectedMap.keySet()) {
            String param1 = selectedMap.get(id);
            addChoiceToList(news, (int)(long)id, param1, null, null);
        }
        
        // 変更されたチェック項目リストと最新のチェック項目リストの間に差異がなければ保存をしない
        child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " getUpdatedVer0Choices");
        // A null result means the candidates bring nothing new relative to the current rows, so
        // the method returns false without writing.
        List<FormItemTableRowWithIndex> updated = getUpdatedVer0Choices(ver0, updDate, updAccount.getId(), news);
        CABHelper.finishProf(child);
        if (updated == null) {
            CABHelper.finishProf(prof);
            return false;
        }
        
        // 最新のチェック項目を選んでいたレコードは古いデータとする
        if (ver0 != null) {
            child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " moveVer0Rows");
            // The previous current rows are moved out of VER=0 before the new ones go in, so a
            // search by VER=0 finds only the new set.
            moveVer0Rows(q, tableName, target);
            CABHelper.finishProf(child);
        }
        
        // 変更後のチェック項目を新しい行として保存する
        child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " insertVer0Choices");
        insertVer0Choices(q, tableName, new Long(target.getDatabaseId()), new Long(target.getRecordId()), new Integer(target.getItemId()), new Integer(getType()), updated);
        CABHelper.finishProf(child);
        
        CABHelper.finishProf(prof);
        return true;
    }
    
    /**
     * Writes the new selection into the batched raw record only when it differs from the value in
     * the old record; returns whether anything was written.
     */
    private boolean contributeNewDataToRawRecord(SmartDatabaseImpl.UpdateContext context, ChoiceData data) {
        DataRecord oldRecord = context.oldDataRecord;
        // When there is no old record, or it has no data for this item, the old value is null and
        // counts as empty.
        ChoiceData oldData = (oldRecord == null) ? null : (ChoiceData)oldRecord.getData(data.getItemId());
        Map<Long, String> oldValue = (oldData == null) ? null : oldData.getSelectedMap();
        if (isSameValue(oldValue, data.getSelectedMap())) {  // 変更されていない場合、保存しない
            return false;
        }
        RawDataRecord.RawItemData rawData = convertValueToRawData(data.getItemId(), data.getSelectedMap());
        RawDataRecord newRawRecord = context.newRawRecord;
        newRawRecord.put(data.getItemId(), rawData);
        return true;
    }
    
    /**
     * Empty and null maps count as equal; otherwise the sizes must match and every key must carry
     * the same label in both, compared null-safely. For example {1:"A"} and {1:"a"} differ.
     */
    private boolean isSameValue(Map<Long, String> oldValue, Map<Long, String> newValue) {
        if (MapUtils.isEmpty(newValue) && MapUtils.isEmpty(oldValue)) {
            return true;
        } else if (MapUtils.isEmpty(newValue) || MapUtils.isEmpty(oldValue) || newValue.size() != oldValue.size()) {
            return false;
        }
        for (Map.Entry<Long, String> entry: newValue.entrySet()) {
            Long idx = (Long) entry.getKey();
            if (!StringUtils.equals(entry.getValue(), oldValue.get(idx))) {
                return false;
            }
        }
        return true;
    }
    
    private RawDataRecord.RawItemData convertValueToRawData(int itemId, Map<Long, String> value) {
        List<RawDataRecord.RawParams> rawList = Lists.newArrayList();
        // An empty selection is still written as a single row built from NULL_CHOICE, so the raw
        // record gets a row for this item rather than none.
        if (MapUtils.isEmpty(value)) {
            RawDataRecord.RawParams params = new RawDataRecord.RawParams(NULL_CHOICE.idx, 99);
            params.setParam3(NULL_CHOICE.param3);
            params.setDataType(getType());
            rawList.add(params);
        } else {
            for (Map.Entry<Long, String> entry: value.entrySet()) {
                // Keys are narrowed from long to int, which assumes indexes stay within the int
                // range.
                int idx = ((Long) entry.getKey()).intValue();
                RawDataRecord.RawParams p = new RawDataRecord.RawParams(idx,getType());
                p.setParam1(entry.getValue());
                rawList.add(p);
            }
        }
        return new RawDataRecord.RawItemData(itemId, rawList);
    }
    
    /**
     * Turns newline-separated option names into a set of the item's options; blank input gives an
     * empty set, and any bad entry throws an ActionErrorException tagged as a bulk-load error.
     */
    protected Set<Choice> parseString(ChoiceItem item, String value) {
        Set<Choice> result = new HashSet<Choice>();
        if (StringUtils.isBlank(value)) {
            return result;
        }
        String[] selected = StringUtils.split(value, '\n');
        // Radio and select items allow one choice, so "Red\nBlue" is rejected for them before any
        // name is looked up.
        if (selected.length > 1 && (item instanceof RadioItem || item instanceof SelectItem)) {
            throw new ActionErrorException("BulkLoadError.invalidChoice", "CAB")
                    .setAsCauseFor(new IllegalArgumentException("too many selections for radio item '" + value));
        }
        
        for (String element: selected) {
            // The UTF-8 byte count is worked out only for entries over 100 characters; 120
            // three-byte characters make 360 bytes and pass, while 170 make 510 and are rejected.
            if (element.length() > 100) {  // 100文字を超える場合はUTF-8でのバイト長が480を超えていないかを確認する
                if (StringUtil.getUtf8Length(element) > 480) {
                    throw new ActionErrorException("BulkLoadError.invalidChoice", "CAB")
                            .setAsCauseFor(new IllegalArgumentException("the value '" + element + "' too long to be a valid choice"));
                }
            }
            // Surrounding whitespace is removed before the lookup, so " Red " matches an option
            // named "Red"; the error messages still quote the raw entry.
            String name = StringUtils.stripToEmpty(element);
            Choice c = item.findChoiceByName(name);
            if (c == null) {
                throw new ActionErrorException("BulkLoadError.invalidChoice", "CAB")
                        .setAsCauseFor(new IllegalArgumentException("the value '" + element + "' is not a valid choice"));
            }
            // Naming the same option twice is an error and not silently merged.
            if (result.contains(c)) {
                throw new ActionErrorException("BulkLoadError.duplicateChoice", "CAB")
                        .setAsCauseFor(new IllegalArgumentException("the value '" + element + "' has been chosen more than once"));
            }
            result.add(c);
        }
        return result;
    }
    
    /**
     * Null input inserts nothing; otherwise each parsed choice becomes one row holding the choice
     * id and name, inserted in the set's iteration order.
     */
    public void bulkInsert(BulkLoaderCallbacks loader, FormItem formItem, Object serializedForm) throws Exception {
        ChoiceItem item = (ChoiceItem) formItem;
        
        if (serializedForm == null)
            return;
        Set<Choice> choices = parseString(item, serializedForm.toString());
        
        for (Choice c : choices) {
            loader.setParams(Integer.valueOf(c.getId()), c.getName(),null,null);
            loader.doInsert();
        }
    }
    public int getType() {
        return FormItemData.CHOICE;
    }
    
    /**
     * Joins the selected labels with newlines, for example {2:"A",5:"B"} gives "A\nB", preferring
     * the item's current option name over the stored label.
     */
    public String toString(FormItem item, FormItemData data, Account account) {
        ChoiceData d = (ChoiceData)data;
        ChoiceItem c = (ChoiceItem)item;
        Map<Long, String> map = d.getSelectedMap();
        Iterator<Long> selections = map.keySet().iterator();
        StringBuilder sb = new StringBuilder();
        while (selections.hasNext()) {
            Number i = selections.next();
            Choice o = c.getOption(new Integer(i.intValue()));
            String s = null;
            // Negative indexes are skipped and never printed.
            if (i.intValue() < 0) {
                continue;
            }
            if (o != null) {
                s = o.getName();
            }
            if (s == null) {
                s = map.get(i);
            }
            if (s != null) {
                sb.append(s);
                sb.append("\n");
            }
        }
        // Removes the newline added after the last label; an empty selection gives an empty
        // string.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }
    
    public void fromString(FormItem formItem, FormItemData data, Account account, String value) {
        ChoiceItem item = (ChoiceItem)formItem;
        ChoiceData d = (ChoiceData)data;
        // The data is cleared before parsing, so when parseString throws the data object is left
        // empty and not as it was.
        d.clear();
        Set<Choice> choices = parseString(item, value);
        
        for (Choice c : choices) {
            d.setChecked(c);
        }
    }
    
    public ExtendedBulkLoaderCallbacks getExtendedBulkLoaderCallbacks() {
        return null;
    }
    
    /**
     * ORオプション さくっと検索用のINDXのあるチェック項目のFormItemFinder
     */
    public SqlFormItemFinder createFormItemFinder_OR(
            final int itemId,
            final int defId,
            SmartCabinet cabinet,
            final Collection<Long> selectedValues,
            DelFlag delFlag)
    {
        // Builds a query for records whose current rows include any of the given indexes; DISTINCT
        // keeps a record that matches several indexes from being returned more than once.
        StringBuilder sqlbuf = new StringBuilder();
        final List<Object> binds = new ArrayList<Object>();
        
        sqlbuf.append("SELECT DISTINCT DB_ID,RECORD_ID FROM ");
        sqlbuf.append(getTableName(cabinet, defId));
        sqlbuf.append(" WHERE VER=0 AND DEL_FLAG=");
        sqlbuf.append((delFlag == DelFlag.DELETED) ? 1 : 0);
        // The item id filter is added only for a def id of 0, since a definition-item table is
        // chosen by def id.
        if (defId == 0) {
            sqlbuf.append(" AND ITEM_ID = ? ");
            binds.add(itemId);
        }
        sqlbuf.append(" AND INDX IN ( ");
        for (Long long1 : selectedValues) {
            sqlbuf.append("?,");
            binds.add(long1);
        }
        // Removes the comma after the last placeholder, so values {3,7} produce "INDX IN ( ?,?)".
        sqlbuf.deleteCharAt(sqlbuf.length() - 1);
        sqlbuf.append(")");
        
        return new SqlFormItemFinder(sqlbuf.toString(), binds.toArray()) {
            // In-memory check for a loaded record: true when any selected index of the record is
            // among the searched values.
            public boolean matches(DatabaseSession db, DataRecord record, Account account) throws SmartCabinetException {
                if (record == null) return false;
                
                FormItemData data = record.getData(itemId);
                if (data instanceof ChoiceData) {
                    Map<Long,String> indexed = ((ChoiceData)data).getSelectedMap();
                    Set<Long> members = indexed.keySet();
                    
                    if (members == null || members.isEmpty()) return false;
                    for (Long element : members) {
                        if (selectedValues.contains(element)) {
                            return true;
                        }
                    }
                    return false;
                }
                return false;
            }
        };
    }
    
    /**
     * ANDオプション さくっと検索用のINDXのあるチェック項目のFormItemFinder
     */
    public SqlFormItemFinder createFormItemFinder_AND(
            final int itemId,
            final int defId,
            SmartCabinet cabinet,
            final Collection<Long> selectedValues,
            DelFlag delFlag)
    {
        // Builds a query for records whose current rows cover every given index by grouping per
        // record and comparing the count of matching rows with the number of searched values.
        StringBuilder sql = new StringBuilder();
        ArrayList<Object> binds = new ArrayList<Object>();

        sql.append("SELECT DB_ID,RECORD_ID FROM ");
        sql.append(getTableName(cabinet, defId));
        sql.append(" WHERE VER=0 AND DEL_FLAG=");
        sql.append((delFlag == DelFlag.DELETED) ? 1 : 0);
        // Unlike the OR finder, the item id filter here depends on the item id being positive and
        // not on the def id.
        if (itemId > 0) {
            sql.append(" AND ITEM_ID = ? ");
            binds.add(itemId);
        }
        sql.append(" AND INDX IN ( ");
        for (Long long1 : selectedValues) {
            sql.append("?,");
            binds.add(long1);
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(") ");
        // For values {3,7}, a record with rows at indexes 3, 7 and 9 keeps two rows after the IN
        // filter, so COUNT(*) = 2 matches; a record with only 3 and 9 keeps one and is dropped.
        sql.append(" GROUP BY DB_ID, RECORD_ID HAVING COUNT(*) = ?");
        binds.add(selectedValues.size());
        
        return new SqlFormItemFinder(sql.toString(), binds.toArray()) {
            public boolean matches(DatabaseSession db, DataRecord record, Account account) throws SmartCabinetException {
                if (record == null) return false;
                
                FormItemData data = record.getData(itemId);
                if (data instanceof ChoiceData) {
                    Map<Long,String> indexed = ((ChoiceData)data).getSelectedMap();
                    Set<Long> members = indexed.keySet();
                    
                    if (members == null || members.isEmpty()) return false;
                    // In-memory check: the record matches when its selected indexes include all of
                    // the searched values.
                    return members.containsAll(selectedValues);
                }
                return false;
            }
        };
    }
    
    /**
     * さくっと検索用のINDXのあるチェック項目のDataRecordSorterを生成する.
     *
     * <p>ソート時の比較に使用する値は選択値のIdです。INDXが-1の行は対象外です。</p>
     * @param itemId チェック項目の項目ID
     * @param defId チェック項目の項目定義ID
     * @param cabinet 対象となるキャビネット
     * @param order 順序
     * @param delFlag 削除フラグ
     * @return DataRecordSorter
     */
    public DataRecordSorter createSorter_SingleValued_SortById(
            int itemId,
            int defId,
            SmartCabinet cabinet,
            boolean order,
            DelFlag delFlag) {
        StringBuilder sql = new StringBuilder();
        List<Object> binds = new ArrayList<Object>();
        
        sql.append("SELECT DB_ID,RECORD_ID, INDX AS SORT_VAL FROM ");
        sql.append(getTableName(cabinet, defId));
        sql.append(" WHERE VER=0 AND DEL_FLAG=");
        sql.append((delFlag == DelFlag.DELETED) ? 1 : 0);
        if (defId == 0) {
            sql.append(" AND ITEM_ID = ? ");
            binds.add(itemId);
        }
        // The index itself is returned as SORT_VAL, and rows with a negative index are left out of
        // the sort.
        sql.append(" AND INDX > -1 ");
        
        SqlDataRecordSorter sorter = new SqlDataRecordSorter(order, sql.toString(), binds.toArray());
        // The sorter is told the item id alongside the SQL so it knows which item the SORT_VAL
        // column belongs to.
        sorter.setItemId(itemId);
        return sorter;
    }
    
    /**
     * さくっと検索用のINDXのあるチェック項目のデータ順にレコードを取得する.
     *
     * <p>INDX、DB_ID、RECORD_IDの順でソートされます。同じレコードIDが複数含まれる場合があります。</p>
     * @param q JDBCのQueryRunner
     * @param qTableName テーブル名
     * @param itemId チェック項目のID
     * @param qDescending true は降順、false は昇順
     * @param qDelFlag 削除フラグ
     * @return ソートされた DataRecordSet オブジェクト
     * @throws SQLException 例外発生時
     */
    public DataRecordSetImpl sort_SingleValued(
            QueryRunner q,
            String qTableName,
            Integer itemId,
            boolean qDescending,
            DelFlag qDelFlag) throws SQLException {
        DataRecordSetImpl result = new DataRecordSetImpl();
        StringBuilder sql = new StringBuilder();
        ArrayList<Object> binds = new ArrayList<Object>();
        sql.append("SELECT DB_ID,RECORD_ID FROM ");
        sql.append(qTableName);
        sql.append(" WHERE VER=0 AND DEL_FLAG=");
        sql.append((qDelFlag == DelFlag.DELETED) ? 1 : 0);
        // A null or non-positive item id leaves the query spanning every item in the table.
        if (itemId != null && itemId > 0) {
            sql.append(" AND ITEM_ID = ? ");
            binds.add(itemId);
        }
        // DB_ID and RECORD_ID follow INDX in the ORDER BY, so records with the same index come in
        // a fixed order, in the same direction as INDX.
        if (qDescending) {
            sql.append(" ORDER BY INDX DESC, DB_ID DESC, RECORD_ID DESC ");
        } else {
            sql.append(" ORDER BY INDX ASC, DB_ID ASC, RECORD_ID ASC ");
        }
        // Each returned row is turned into a DataRecord and collected into the result set in query
        // order.
        q.query(sql.toString(), new BeanCollectorHandler(result, new DataRecordRowProcessor(), DataRecord.class), binds.toArray());
        return result;
    }
    
}
