/*
 * Holds one document's item values as an in-memory map from item id to per-item data, with
 * record-level registration, update and deletion metadata on the outer map. Two nested JDBC
 * result-set handlers fill these records. RawDataRecordHandler groups item-data rows by record_id
 * and attaches one RawParams per row. RawMasterDataHandler reads master view rows, looks up each
 * requested item key in the form, and turns the column value into RawParams by the item's type
 * descriptor. Each RawItemData keeps a list of RawParams so one item can hold several values, and
 * its single-value accessors always read the first list entry.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.master.MasterView;
import jp.co.fenritia.hibiki.smartdb.master.MasterViewColumn;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.BigDecimalUtil;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import net.sf.json.JSONArray;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A record is a HashMap keyed by form item id, so at most one RawItemData exists per item and a
 * second put for the same id replaces the first.
 */
public class RawDataRecord extends HashMap<Integer,RawDataRecord.RawItemData> {
    private static Log log = LogFactory.getLog(RawDataRecord.class);

    private static final long serialVersionUID = 1L;

    /**
     * One stored value of an item: a position or option id in indx, a numeric type code in
     * dataType, and three parameter slots whose meaning depends on the item type filled in by the
     * handlers below.
     */
    public static class RawParams implements Serializable, Cloneable {

        private static final long serialVersionUID = 1L;

        public RawParams(final int indx, final int dataType) {
            super();
            this.indx = indx;
            this.dataType = dataType;
        }

        private int indx;

        private int dataType;
        private String param1;
        private String param2;
        private BigDecimal param3;

        public int getIndx() {
            return indx;
        }

        public void setIndx(final int indx) {
            this.indx = indx;
        }

        public int getDataType() {
            return dataType;
        }

        public void setDataType(final int dataType) {
            this.dataType = dataType;
        }

        public String getParam1() {
            return param1;
        }

        public void setParam1(final String param1) {
            this.param1 = param1;
        }

        public String getParam2() {
            return param2;
        }

        public void setParam2(final String param2) {
            this.param2 = param2;
        }

        public BigDecimal getParam3() {
            return param3;
        }

        public void setParam3(final BigDecimal param3) {
            this.param3 = param3;
        }

        /**
         * Copies every field, including indx and dataType, from another instance into this one;
         * the BigDecimal is assigned by reference, not copied.
         */
        public void setParams(final RawParams params) {
            setIndx(params.indx);
            setDataType(params.dataType);
            setParams(params.param1, params.param2, params.param3);
        }

        public void setParams(final String param1, final String param2, final BigDecimal param3) {
            setParam1(param1);
            setParam2(param2);
            setParam3(param3);
        }
    }

    /**
     * All values of one item in a record, plus that item's own registration and update stamps;
     * rawList has one entry for single-valued items and several for multi-valued ones.
     */
    public static class RawItemData implements Serializable,Cloneable {


        private static final long serialVersionUID = 1L;

        /**
         * Leaves rawList null; addParams or setParams creates it on first use.
         */
        public RawItemData(final int itemId) {
            this.itemId = itemId;
        }

        /**
         * Wraps the single value in a new growable list, so later addParams calls can append to
         * it.
         */
        public RawItemData(int itemId,RawParams params) {
            this.itemId=itemId;
            this.rawList=Lists.newArrayList(params);
        }

        /**
         * Copies the given list into a new one, so later changes to the caller's list do not reach
         * this item.
         */
        public RawItemData(int itemId,List<RawParams> list) {
            this.itemId=itemId;
            this.rawList=Lists.newArrayList(list);
        }

        /**
         * Gives the copy a new item id but shares the same rawList object, so appending through
         * either one changes both.
         */
        public RawItemData clone(int newItemId) {
            RawItemData clone=new RawItemData(newItemId);
            clone.updAccount=updAccount;
            clone.updDate=updDate;
            clone.regAccount=regAccount;
            clone.regDate=regDate;
            clone.rawList=rawList;
            return clone;
        }


        private int itemId;
        private int updAccount;
        private String updDate;
        private int regAccount;
        private String regDate;
        private List<RawParams> rawList;


        public int getItemId() {
            return itemId;
        }

        public void setItemId(int itemId) {
            this.itemId = itemId;
        }

        public int getUpdAccount() {
            return updAccount;
        }

        public void setUpdAccount(final int updAccount) {
            this.updAccount = updAccount;
        }

        public String getUpdDate() {
            return updDate;
        }

        public void setUpdDate(final String updDate) {
            this.updDate = updDate;
        }

        public int getRegAccount() {
            return regAccount;
        }

        public void setRegAccount(final int regAccount) {
            this.regAccount = regAccount;
        }

        public String getRegDate() {
            return regDate;
        }

        public void setRegDate(final String regDate) {
            this.regDate = regDate;
        }

        /** for multi-valued items
         */
        public List<RawParams> getRawList() {
            return rawList;
        }

        public void setRawList(List<RawParams> rawList) {
            this.rawList=rawList;
        }
        /**
         * Creates the list on the first call and appends afterwards, so values stay in the order
         * they were added.
         */
        public void addParams(RawParams params) {
            if(rawList == null) {
                rawList=Lists.newArrayList(params);
            } else {
                rawList.add(params);
            }
        }

        /**
         * A null list throws NullPointerException and more than one entry throws
         * IllegalAccessError. An empty list passes this check, and the get(0) that follows then
         * throws IndexOutOfBoundsException.
         */
        private void validateSingleValued() {
            if(rawList== null) {
                throw new NullPointerException("no item data");
            } else if(rawList.size() > 1) {
                throw new IllegalAccessError("tried to get unique item indx from multi-valued item data");
           }
        }

        /**
         * Every single-value accessor below runs the check first and then reads or writes only the
         * first entry of rawList.
         */
        public int getIndx() {
            validateSingleValued();
            return rawList.get(0).getIndx();
        }

        public void setIndx(final int indx) {
            validateSingleValued();
            rawList.get(0).setIndx(indx);
        }

        public int getDataType() {
            validateSingleValued();
            return rawList.get(0).getDataType();
        }

        public void setDataType(final int dataType) {
            validateSingleValued();
            rawList.get(0).setDataType(dataType);
        }

        public String getParam1() {
            validateSingleValued();
            return rawList.get(0).getParam1();
        }

        public String getParam2() {
            validateSingleValued();
            return rawList.get(0).getParam2();
        }

        public BigDecimal getParam3() {
            validateSingleValued();
            return rawList.get(0).getParam3();
        }

        /**
         * Reduces the item to exactly this one value, clearing the existing list in place rather
         * than replacing it, so any clone sharing the list sees the change too.
         */
        public void setParams(final RawParams params) {
            if(rawList == null) {
                rawList=Lists.newArrayList(params);
            } else {
                rawList.clear();
                rawList.add(params);
            }
        }
    }

    private long id;

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    /**
     * Record-level metadata; RawDataRecordHandler fills these only when it is asked for basic
     * info, and the deletion fields only when the result set has deletion columns.
     */
    protected Date lastUpdDate = null;
    protected int lastUpdAccountId = 0;
    protected Date regDate = null;
    protected int regAccountId = 0;
    protected int delAccountId = 0;
    protected Date delDate;

    /** items loaded in this holder
     * if items is null, any item is valid
     */
    private List<Integer> items;

    public List<Integer> getItems() {
        return items;
    }

    public void setItems(List<Integer> items) {
        this.items = items;
    }

    /**
     * RawDataRecordHandler passes the same items list to every record it builds, so all records
     * from one query report the same loaded items.
     */
    public boolean isItemLoaded(int itemId) {
        if(items==null) {
            return true;
        } else {
            return items.contains(itemId);
        }
    }

    public void setLastUpdAccountId(final int lastUpdAccountId) {
        this.lastUpdAccountId = lastUpdAccountId;
    }

    public int getLastUpdAccountId() {
        return lastUpdAccountId;
    }

    public Date getLastUpdDate() {
        return lastUpdDate;
    }

    public void setLastUpdDate(final Date lastUpdDate) {
        this.lastUpdDate = lastUpdDate;
    }

    public int getRegAccountId() {
        return regAccountId;
    }

    public void setRegAccountId(final int regAccountId) {
        this.regAccountId = regAccountId;
    }

    public Date getRegDate() {
        return regDate;
    }

    public void setRegDate(final Date regDate) {
        this.regDate = regDate;
    }

    public int getDelAccountId() {
        return delAccountId;
    }

    public void setDelAccountId(final int delAccountId) {
        this.delAccountId = delAccountId;
    }

    public Date getDelDate() {
        return delDate;
    }

    public void setDelDate(final Date delDate) {
        this.delDate = delDate;
    }

    /**
     * Groups rows of item data into records keyed by record id.
     * Rows of the same record are expected to be adjacent.
     */
    public static class RawDataRecordHandler implements ResultSetHandler<Map<Long, RawDataRecord>> {
        /**
         * Chooses which column names are read: the r_ and d_ prefixed columns when true, the
         * unprefixed reg_ and upd_ columns when false.
         */
        private final boolean needBasicInfo;
        private final List<Integer> items;

        public RawDataRecordHandler(final boolean needBasicInfo, final List<Integer> items) {
            this.needBasicInfo=needBasicInfo;
            this.items=items;
        }

        @Override
        public Map<Long, RawDataRecord> handle(final ResultSet rs) throws SQLException {
            Map<Long, RawDataRecord> result = new HashMap<Long, RawDataRecord>();
            long recordId=0L;
            boolean forDeletedDocument=false;
            // The deletion columns are found once from the result-set metadata before any row is
            // read, so every record in the same result is treated the same way.
            ResultSetMetaData metaData=rs.getMetaData();
            // deleted documents carry deletion columns
            for(int index=1; index<=metaData.getColumnCount(); index++) {
                String columnLabel=metaData.getColumnLabel(index);
                if("del_account".equalsIgnoreCase(columnLabel) || "del_date".equalsIgnoreCase(columnLabel)) {
                    forDeletedDocument=true;
                    break;
                }
            }
            while(rs.next()) {
                RawDataRecord record;
                // The recordId != 0 test makes the first row always start a new record, because
                // recordId starts at 0.
                if(recordId != 0L && recordId == rs.getLong("record_id")) {
                    record=result.get(rs.getLong("record_id"));
                } else {
                    // A new record starts whenever record_id changes. With rows for 5, 5, 6, 5,
                    // the last row builds a fresh record 5 that replaces the first one in the
                    // result map.
                    recordId=rs.getLong("record_id");
                    record=new RawDataRecord();
                    record.setItems(items);
                    record.setId(recordId);
                    // Record-level dates and accounts are read from the first row of each record
                    // only; later rows of the same record skip this block.
                    if(needBasicInfo) {
                        record.setLastUpdDate(DateUtil.parseDateString(rs.getString("r_upd_date")));
                        record.setRegDate(DateUtil.parseDateString(rs.getString("r_reg_date")));
                        record.setLastUpdAccountId(rs.getInt("r_upd_account"));
                        record.setRegAccountId(rs.getInt("r_reg_account"));
                        if(forDeletedDocument) {
                            record.setDelAccountId(rs.getInt("del_account"));
                            record.setDelDate(DateUtil.parseDateString(rs.getString("del_date")));
                        }
                    }
                    result.put(record.getId(), record);
                }
                // Every row adds exactly one value, taken from its indx, data_type and the three
                // param columns.
                int itemId=rs.getInt("item_id");
                int dataType=rs.getInt("data_type");
                int indx=rs.getInt("indx");
                RawParams params=new RawParams(indx, dataType);
                params.setParams(rs.getString("param1"), rs.getString("param2"), rs.getBigDecimal("param3"));
                // Item-level stamps are taken from the first row seen for that item; later rows
                // for the same item only append their values.
                RawItemData data=record.get(itemId);
                if(data==null) {
                    data=new RawItemData(itemId);
                    if(needBasicInfo) {
                        data.setRegAccount(rs.getInt("d_reg_account"));
                        data.setRegDate(rs.getString("d_reg_date"));
                        data.setUpdAccount(rs.getInt("d_upd_account"));
                        data.setUpdDate(rs.getString("d_upd_date"));
                    } else {
                        data.setRegAccount(rs.getInt("reg_account"));
                        data.setRegDate(rs.getString("reg_date"));
                        data.setUpdAccount(rs.getInt("upd_account"));
                        data.setUpdDate(rs.getString("upd_date"));
                    }
                    record.put(itemId, data);
                }
                // Rows for the same item accumulate in result-set order. Three rows for item 12
                // give item 12 a list of three values.
                data.addParams(params);
            }
            return result;
        }
    }

    /**
     * Converts rows of a master view into records keyed by the primary column value.
     */
    public static class RawMasterDataHandler implements ResultSetHandler<Map<String, RawDataRecord>> {
        private final SmartForm form;
        private final MasterView masterView;
        private final List<String> itemKeys;
        public RawMasterDataHandler(final SmartForm form,
                final MasterView masterView,
                final List<String> itemKeys) {
            this.form=form;
            this.masterView=masterView;
            this.itemKeys=itemKeys;
        }

        /*
         * (non-Javadoc)
         *
         * @see org.apache.commons.dbutils.ResultSetHandler#handle(java.sql.ResultSet)
         */
        public Map<String, RawDataRecord> handle(final ResultSet rs) throws SQLException {
            // Each row becomes one record; items whose column is null in that row get no entry at
            // all.
            Map<String, RawDataRecord> map = Maps.newHashMap();
            while(rs.next()) {
                RawDataRecord record=new RawDataRecord();
                MasterViewColumn primaryColumn=masterView.getPrimaryMasterViewColumn();
                Object mainValue = rs.getObject(primaryColumn.getColumnLabel());
                // Item keys with no matching form item are skipped, so the record holds only items
                // the form defines.
                for(String itemKey : itemKeys) {
                    FormItem item=form.findItemByMasterItemKey(itemKey);
                    if (item==null)
                    {
                        continue;
                    }
                    int itemId=item.getId();
                    MasterViewColumn col=masterView.getMasterViewColumn(itemKey);
                    Object value=rs.getObject(col.getColumnLabel());
                    if(value != null) {
                        RawItemData data=record.get(itemId);
                        if(data==null) {
                            data=new RawItemData(itemId);
                            record.put(itemId,data);
                        }
                        // The type code is worked out from the same descriptor the switch uses, so
                        // unknown descriptors get code 0 and store no value.
                        int dataType = getDataType(item);
                        switch (item.getTypeDescriptor()) {
                            case "Text":
                            case "LongText":
                            case "SelectInput":
                                {
                                    // param1 keeps the text and param3 its character count. The
                                    // value "abc" is stored as "abc" with param3 3.
                                    String _value = value.toString();
                                    RawParams params = new RawParams(0,dataType);
                                    params.setParams(_value.toString(), null, new BigDecimal(_value.length()));
                                    data.addParams(params);
                                }
                                break;
                            case "Number" :
                                {
                                    RawParams params= new RawParams(0,dataType);
                                    //先にString経由でBigDecimalに変換しないとfloatがdoubleに変換される時に浮動小数点の誤差が発生する
                                    //例：value = 1234.56 (float)
                                    //このときBigDecimal num=new BigDecimal(value)はエラーになる(stringへの暗黙変換が出来ないため)
                                    //BigDecimal num= BigDecimal.valueOf((float)value)は1234.5601157..に変換される。
                                    //しかしBigDecimal num= new BigDecimal(value.toString())は1234.56に変換される。
                                    BigDecimal num = new BigDecimal(value.toString());
                                    // param1 and param3 both carry the number, as text and as
                                    // BigDecimal.
                                    params.setParams(num.toString(), null,num);
                                    data.addParams(params);

                                }
                                break;
                            case "Date" :
                                {
                                    // A Date column marked as a date takes the first ten
                                    // characters of its string form as param1 text; other Date
                                    // values are set directly as a date value.
                                    DateData dd=((DateItem)item).createEmptyDateData();
                                    if(value instanceof Date) {
                                        if(col.isDate()) {
                                            dd.fromParam1(value.toString().substring(0, 10));
                                        } else {
                                            dd.setDateValue((Date)value);
                                        }
                                    } else {
                                        // String values get their Excel year-month form normalised
                                        // and slashes turned into dashes before parsing as GMT.
                                        // "2020/01/05" becomes "2020-01-05".
                                        try {
                                            String dateStr=value.toString();
                                            dateStr=((DateItem)item).normalizeExcelYearMonthDateString(dateStr);
                                            dateStr=dateStr.replace('/','-');
                                            dd.setDisplayTimeZone(DateUtil.GMT);
                                            dd.setInputValue(dateStr);
                                            dd.setValidFlag(dd.validate(DateUtil.GMT));
                                        } catch(Exception e) {
                                            log.warn("failed to parse date string "+value.toString());
                                        }
                                    }
                                    // param2 is always the literal "GMT", matching the time zone
                                    // the string branch parses with.
                                    RawParams params=new RawParams(0,dataType);
                                    params.setParams(dd.toParam1(), "GMT", BigDecimal.valueOf(dd.toParam3()));
                                    data.addParams(params);
                                }
                                break;
                            case "Radio" :
                            case "Select" :
                            case "CheckBox" :
                                {
                                    String _value=value.toString();
                                    List<Integer> optIds;
                                    // The column can hold a JSON array or a comma list. "[3,5]"
                                    // and "3,5" both give the options 3 and 5, and each option
                                    // becomes its own value.
                                    if(_value.startsWith("[")) {
                                        //json array format
                                        optIds=convertJSONArrayToIntList(_value);
                                    } else {
                                        //csv format
                                        optIds=convertCommaSeparatedArrayToIntList(_value);
                                    }
                                    for(int optId:optIds) {
                                        RawParams params=new RawParams(optId,dataType);
                                        // An option id missing from the item's option map is kept
                                        // with an empty name rather than being dropped.
                                        Choice choice=((ChoiceItem)item).getOptionMap().get(optId);
                                        params.setParams((choice == null) ? "" : choice.getName(), null, null);
                                        data.addParams(params);
                                    }
                                }
                                break;
                            case "AccountChoice" :
                            case "AccountList" :
                                {
                                    String _value=value.toString();
                                    List<Integer> acctIds;
                                    if(_value.startsWith("[")) {
                                        //json array format
                                        acctIds=convertJSONArrayToIntList(_value);
                                    } else {
                                        //csv format
                                        acctIds=convertCommaSeparatedArrayToIntList(_value);
                                    }
                                    // Account values get indx numbered from 1 in list order, with
                                    // the account id in param3. "[7,9]" gives indx 1 with 7 and
                                    // indx 2 with 9.
                                    int indx=0;
                                    for(int acctId:acctIds) {
                                        ++indx;
                                        RawParams params= new RawParams(indx,dataType);
                                        params.setParams(null,null, new BigDecimal(acctId));
                                        data.addParams(params);
                                    }


                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                    // Records are keyed by the string form of the primary column value, so a later
                    // row with the same value replaces the earlier record.
                    map.put(mainValue.toString(), record);
            }
            return map;
        }

        /**
         * Each array element is turned to text, empty texts are dropped, and the rest are parsed
         * as int. Non-integer text throws NumberFormatException.
         */
        private List<Integer> convertJSONArrayToIntList(String value) {
            JSONArray jsonArr= JSONArray.fromString(value);
            return FluentIterable.of(jsonArr.toArray())
                    .transform(Functions.toStringFunction())
                    .filter(new Predicate<String>() {
                        @Override
                        public boolean apply(String input) {
                            return StringUtils.isNotEmpty(input);
                        }
                    })
                    .transform(new Function<String, Integer>() {
                        public Integer apply(String input) {
                            return Integer.parseInt(input);
                        }
                    })
                    .toList();

        }

        /**
         * Empty pieces are omitted, so "1,,2" gives [1, 2]; the result is an immutable list.
         */
        private List<Integer> convertCommaSeparatedArrayToIntList(String value) {
            return FluentIterable.from(Splitter.on(",").omitEmptyStrings().split(value))
                    .transform(Ints.stringConverter())
                    .toList();
        }

        /**
         * Unlike handle, rows with the same primary value are merged into one record, so each row
         * adds one value per item and multi-valued items build up across rows.
         */
        public Map<String, RawDataRecord> _handle(final ResultSet rs) throws SQLException {
            Map<String, RawDataRecord> map = Maps.newHashMap();
            while(rs.next()) {
                MasterViewColumn primaryColumn=masterView.getPrimaryMasterViewColumn();
                //record key is primary key
                Object mainValue = rs.getObject(primaryColumn.getColumnLabel());
                // 値が既存なら追加、無ければ新規
                RawDataRecord record = (map.containsKey(mainValue.toString())) ? map.get(mainValue.toString()) : new RawDataRecord();
                for(String itemKey : itemKeys) {
                    FormItem item=form.findItemByMasterItemKey(itemKey);
                    if (item==null)
                    {
                        continue;
                    }

                    int itemId=item.getId();
                    MasterViewColumn col=masterView.getMasterViewColumn(itemKey);
                    Object value=rs.getObject(col.getColumnLabel());
                    if(value != null) {
                        // 値が既存録なら項目追加、無ければ新規作成
                        RawItemData data=record.get(itemId);
                        if(data==null) {
                            data=new RawItemData(itemId);
                            record.put(itemId,data);
                        } else if(itemKey.equals(primaryColumn.getItemKey())) {
                            //primary item already read, so skip to handle
                            continue;
                        }
                        int dataType=getDataType(item);
                        switch (item.getTypeDescriptor()) {
                            case "Text" :
                            case "LongText" :
                            case "SelectInput" :
                                {
                                    String _value=value.toString();
                                    RawParams params = new RawParams(0, dataType);
                                        params.setParams(_value.toString(), null, new BigDecimal(_value.length()));
                                    data.addParams(params);
                                }
                                break;
                            case "Number" :
                                {
                                    RawParams params= new RawParams(0, dataType);
                                    //先にString経由でBigDecimalに変換しないとfloatがdoubleに変換される時に浮動小数点の誤差が発生する
                                    //例：value = 1234.56 (float)
                                    //このときBigDecimal num=new BigDecimal(value)はエラーになる(stringへの暗黙変換が出来ないため)
                                    //BigDecimal num= BigDecimal.valueOf((float)value)は1234.5601157..に変換される。
                                    //しかしBigDecimal num= new BigDecimal(value.toString())は1234.56に変換される。
                                    BigDecimal num = new BigDecimal(value.toString());
                                    params.setParams(num.toString(), null,num);
                                    data.addParams(params);
                                }
                                break;
                            case "Date" :
                                {
                                    DateData dd=((DateItem)item).createEmptyDateData();
                                    if (value instanceof Date) {
                                        dd.setDateValue((Date)value);
                                    } else {
                                        String dateStr=value.toString();
                                        dateStr=((DateItem)item).normalizeExcelYearMonthDateString(dateStr);
                                        dateStr=dateStr.replace('/','-');
                                        dd.setDisplayTimeZone(DateUtil.GMT);
                                        dd.setInputValue(dateStr);
                                        dd.setValidFlag(dd.validate(DateUtil.GMT));
                                    }
                                    RawParams params=new RawParams(0, dataType);
                                    params.setParams(dd.toParam1(), "GMT", BigDecimal.valueOf(dd.toParam3()));
                                    data.addParams(params);
                                }
                                break;
                            case "Radio" :
                            case "Select" :
                            case "CheckBox" :
                                {
                                    // Here each row carries a single option id, which is parsed
                                    // directly; text that is not an integer throws
                                    // NumberFormatException.
                                    int optId=Integer.parseInt(value.toString());
                                    RawParams params=new RawParams(optId, dataType);
                                    Choice choice=((ChoiceItem)item).getOptionMap().get(optId);
                                    params.setParams((choice == null) ? "" : choice.getName(), null, null);
                                    data.addParams(params);
                                }
                                break;
                            case "AccountChoice" :
                            case "AccountList" :
                                {
                                    BigDecimal acctId = BigDecimalUtil.convertObjectToBigDecimal(value);
                                    //temporary index, replaced by the position in the list after adding
                                    int tempIndx = 0;
                                    RawParams params = new RawParams(tempIndx, dataType);
                                    params.setParams(null,null, acctId);
                                    data.addParams(params);
                                    // Setting indx to the list size after appending numbers
                                    // account values 1, 2, 3 in the order their rows arrive.
                                    params.setIndx(data.getRawList().size());
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                map.put(mainValue.toString(), record);
            }
            return map;
        }

        /**
         * Return int value of type for service parameters from form item type descriptor.
         */
        private int getDataType(final FormItem item) {
            int dataType=0;
            switch (item.getTypeDescriptor()) {
                case "Text":
                case "SelectInput":
                    dataType=2;
                    break;
                case "LongText":
                    dataType=3;
                    break;
                case "Number" :
                    dataType=1;
                    break;
                case "Date" :
                    dataType=4;
                    break;
                case "Radio" :
                case "Select" :
                case "CheckBox" :
                    dataType=5;
                    break;
                case "AccountChoice" :
                case "AccountList" :
                    dataType=7;
                    break;
                default:
                    break;
            }
            return dataType;
        }
    }

}
