/*
 * Converts date form-item values between DateData objects and their stored row form: serialized
 * text in param1, the fixed zone label "GMT" in param2 and a numeric form in param3. It does this
 * both for bulk loading and for ordinary saves and loads. save either merges the value into the
 * record's pending raw record, when the database has an update context for that record, or hands
 * off to simpleVer0Update. load and set clear the target and then fill it from one row.
 * createFormItemFinder builds a SQL range search on param1 together with an in-memory matcher for
 * the same record.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.DateData;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.RawDataRecord;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlFormItemFinder;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.StringUtils;

/**
 * RDBにDate型の実データを保存するDAOです.
 */
public class DateDataDAO extends AbstractFormItemDataDAO {
    public static final DateDataDAO singleton = new DateDataDAO();

    @Override
    public void bulkInsert(BulkLoaderCallbacks loader, FormItem formItem,
            Object serializedForm) throws Exception {
        // A null input adds no row at all; invalid input raises a dateFormatError action error
        // whose cause names the rejected value.
        if (serializedForm == null) return;
        DateItem item = (DateItem)formItem;
        DateData dateData = item.createDateDataFromInput(serializedForm);
        if (!dateData.isValid())
            throw new ActionErrorException("BulkLoadError.dateFormatError", "CAB")
                .setAsCauseFor(new IllegalArgumentException(
                    "cannot parse object " + serializedForm + " into a DateData"));
        // The first parameter is left null, and param2 is always "GMT", the same label save
        // writes.
        loader.setParams(null, dateData.toParam1(), "GMT", dateData.toParam3());
        loader.doInsert();
    }

    @Override
    public int getType() {
        return FormItemData.DATE;
    }

    private static final Date INFINITE_FUTURE = DateUtil.parseDateString("9999-12-31 00:00:00");
    private static final Date INFINITE_PAST = DateUtil.parseDateString("0002-01-01 00:00:00");

    @Override
    public String toString(FormItem item, FormItemData data, Account account) {
        if (data == null || item == null) return "";
        DateData dateData = (DateData)data;
        // The display zone comes from the current request before export, so one stored value can
        // print differently for requests in different time zones.
        dateData.setDisplayTimeZone(SessionValidator.getRequestTimeZone());
        return data == null || item == null ? "" : dateData.toCSVExportString();
    }

    @Override
    public void fromString(FormItem formItem, FormItemData data,
            Account account, String value) {
        DateData dateData = (DateData)data;
        // Null or empty text clears the data; any other text is parsed into the existing object,
        // which must then pass isValid.
        if (StringUtils.isNotEmpty(value)) {
            DateItem item = (DateItem)formItem;
            item.updateDateDataFromInput(dateData, value);
            if (!dateData.isValid())
                throw new ActionErrorException("BulkLoadError.dateFormatError", "CAB")
                    .setAsCauseFor(new IllegalArgumentException(
                        "cannot parse object " + value + " into a DateData"));
        }
        else {
            dateData.clear();
        }
    }

    @Override
    public ExtendedBulkLoaderCallbacks getExtendedBulkLoaderCallbacks() {
        // Date items supply no extended bulk-load callbacks.
        return null;
    }

    /**
     * Keeps the time of day and pins the calendar date to 2 January 1970 in the item's time zone,
     * so any day at 14:30 becomes 1970-01-02 14:30; a null input gives null.
     */
    public Date normalizeTimeOnlyDate(DateItem item, Date v) {
        if (v == null) return null;
        Calendar cal = Calendar.getInstance(item.getTimeZone());
        cal.setTime(v);
        cal.set(Calendar.YEAR, 1970);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DATE, 2);
        return cal.getTime();
    }
    
    public boolean save(DateData target, QueryRunner q,
            SmartDatabaseImpl database, FormItem formItem, Account updAccount, Date updDate)
            throws SQLException, IOException {
        // isNull is true only for a null value that did not come from empty input, and it is used
        // only on the direct-update path.
        boolean isNull = target.isNull() && !target.isEmptyInput();
        String ser = null;
        // For a null value, ser stays null and param3 stays 0.
        long param3 = 0;
        
        if (!target.isNull()) {
            ser = target.toParam1();
            param3 = target.toParam3();
        }

        // Update info is stamped on the target before either write path runs.
        target.setUpdInfo(updAccount, updDate);
        
        SmartDatabaseImpl.UpdateContext updateContext = database.getUpdateContext(target.getRecordId());
        // With an update context nothing is written here; the value goes into the context's new
        // raw record, timed under a profiling child.
        if (updateContext != null) {
            DAProf prof = CABHelper.startLastProfChild(
                SessionValidator.getRequestContext(),
                "DateDataDAO.save"
            );
            boolean saved = contributeNewDataToRawRecord(
                updateContext,
                target,
                ser,
                BigDecimal.valueOf(param3));
            CABHelper.finishProf(prof);
            return saved;
        }
        else {
            return simpleVer0Update(q, database, target, isNull, ser, "GMT", BigDecimal.valueOf(param3));
        }
    }

    /**
     * Returns false and leaves the raw record untouched when an old record exists and holds the
     * same value for this item; with no old record the value is always put under the item id.
     */
    private boolean contributeNewDataToRawRecord(
        SmartDatabaseImpl.UpdateContext context, 
        DateData data, 
        String ser,
        BigDecimal num)
    {
        DataRecord oldRecord = context.oldDataRecord;
        DateData oldData = oldRecord == null ? null : (DateData)oldRecord.getData(data.getItemId());
        
        if (oldRecord != null && DateData.isSameValue(oldData, data))
            return false;
        
        RawDataRecord.RawItemData rawData = convertValueToRawData(data, ser, num);
        RawDataRecord newRawRecord = context.newRawRecord;
        newRawRecord.put(data.getItemId(), rawData);
        return true;
    }

    private RawDataRecord.RawItemData convertValueToRawData(DateData data, String ser, BigDecimal time) {
        // param2 is always "GMT"; param1 and param3 are set only for a non-null value.
        RawDataRecord.RawParams params = new RawDataRecord.RawParams(zero, getType());
        params.setParam2("GMT");
        if (!data.isNull()) {
            params.setParam1(ser);
            params.setParam3(time);
        }
        return new RawDataRecord.RawItemData(data.getItemId(), params);
    }

    public void load(DateData target, QueryRunner q, SmartDatabaseImpl db, Account loadAccount) throws SQLException {
        // Clearing first means a missing row leaves the target empty, because the row loader
        // ignores a null row.
        target.clear();
        load(q, target, loadRow(q, db, target));
    }
        
    public void set(DateData target, QueryRunner q, FormItemTableRow row) throws SQLException {
        target.clear();
        load(q, target, row);
    }
    
    @Override
    protected void load(QueryRunner q, FormItemData target_, FormItemTableRow row) {
        DateData target = (DateData)target_;
        if (row != null) {
            setCommonFields(target, row);
            
            // The literal strings "null" and "NULL" in param1 mark a stored null, so the target is
            // cleared after the common fields are set.
            if (row.param1.equals("null") || row.param1.equals("NULL")) {
                target.clear();
            } else {
                target.fromParam1(row.param1);
            }
        }
    }
    
    @Override
    public void load(Collection<? extends DataRecord> records, QueryRunner q, FormItem formItem, Account loadAccount) {
        // Delegates batch loading to the shared helper; the raw cast only loosens the collection's
        // element type.
        simpleCollectionLoad((Collection) records, q, formItem, loadAccount);
    }
    
    /**
     * Selects version-0 rows whose param1 text lies within the optional bounds, excluding stored
     * nulls. The returned finder's matches method re-checks each loaded record against the Date
     * bounds.
     */
    public SqlFormItemFinder createFormItemFinder(final int itemId, int defId, final SmartCabinet cabinet, final Date from, final Date to, DelFlag delFlag) {
        StringBuilder sqlbuf = new StringBuilder();
        List<Object> binds = new ArrayList<Object>();
        sqlbuf.append("SELECT DB_ID,RECORD_ID FROM ");
        sqlbuf.append(getTableName(cabinet, defId));
        sqlbuf.append(" WHERE VER=0 AND DEL_FLAG=");
        // Only DelFlag.DELETED selects DEL_FLAG 1; any other flag selects 0.
        sqlbuf.append((delFlag == DelFlag.DELETED) ? 1 : 0);
        // With defId 0 the query also filters on ITEM_ID, binding itemId.
        if (defId == 0) {
            sqlbuf.append(" AND ITEM_ID = ? ");
            binds.add(itemId);
        }
        if (to != null) {
            sqlbuf.append(" AND PARAM1<=? ");
            binds.add(DateUtil.serializeDate(to));
        }
        if (from != null) {
            sqlbuf.append(" AND PARAM1>=? ");
            // The lower bound is serialized and then passed through DateItem.adjustMinSearchRange
            // before binding.
            binds.add(DateItem.adjustMinSearchRange(DateUtil.serializeDate(from)));
        }
        sqlbuf.append(" AND PARAM1!='null' ");
        sqlbuf.append(" AND PARAM1!='NULL' ");
        return new SqlFormItemFinder(sqlbuf.toString(), binds.toArray()) {
            @Override
            public boolean matches(DatabaseSession db,
                    DataRecord record, Account account)
                    throws SmartCabinetException {
                // A null record, a null date, or data that is not a DateData never matches.
                if (record == null) return false;
                FormItemData data = record.getData(itemId);
                if (data instanceof DateData) {
                    Date value = ((DateData)data).getDateValue();
                    if (value == null) return false;
                    // With Date.compareTo giving -1, 0 or 1, a value equal to or after to is
                    // rejected, a value before from is rejected, and a value equal to from passes.
                    if (to != null && to.compareTo(value) < 1) return false;
                    if (from != null && from.compareTo(value) == 1) return false;
                    return true;
                }
                return false;
            }
        };
    }
}
