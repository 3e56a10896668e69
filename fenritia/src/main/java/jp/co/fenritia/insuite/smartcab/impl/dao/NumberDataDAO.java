/*
 * Stores and reads numeric form item values as rows in which param1 holds the decimal text and
 * param3 holds the BigDecimal. The save paths first turn negative-scale values into scale 0. They
 * then either write into the raw record of an in-progress update context for that record, fall
 * back to a version-0 update, or, in saveWithoutHistory, upsert the row directly. Loading clears
 * the value first and then parses param1, so "NULL" or unparsable text yields null.
 * sumAcrossRecordId adds param3 across records in SQL, and createFormItemFinder pairs a range
 * query with an in-memory check that applies the same bounds.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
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
import jp.co.fenritia.insuite.smartcab.helper.BigDecimalUtil;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.RawDataRecord;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlFormItemFinder;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.dbutils.QueryRunner;

/**
 * 数値型のデータを操作するDAO。
 */
public class NumberDataDAO extends AbstractFormItemDataDAO {
    /**
     * The only instance, since the constructor is private; callers reach the DAO through this
     * field.
     */
    public static final NumberDataDAO singleton = new NumberDataDAO();

    private NumberDataDAO() { }

    @Override
    public void bulkInsert(BulkLoaderCallbacks loader, FormItem formItem, Object serializedForm)
            throws Exception {
        // A null serialized form inserts nothing and raises no error.
        if (serializedForm == null)
            return;
        try {
            final BigDecimal value;
            // A BigDecimal is used as it is; any other object is turned into text with toString,
            // passed through StringUtil.wtrim and then parsed.
            if (serializedForm instanceof BigDecimal)
                value = (BigDecimal) serializedForm;
            else
                value = new BigDecimal(StringUtil.wtrim(serializedForm.toString()));
            // param1 gets the toString text, which can be in exponent form such as "1E+3", and
            // param3 gets the numeric value; the first and third arguments are null.
            loader.setParams(null, value.toString(), null, value);
            loader.doInsert();
        } catch (NumberFormatException e) {
            // A parse failure surfaces as an ActionErrorException with the CAB message key, and
            // the NumberFormatException is kept as its cause.
            throw new ActionErrorException(
                    "BulkLoadError.numberFormatError",
                    "CAB")
                    .setAsCauseFor(e);
        }
    }

    @Override
    public int getType() {
        return FormItemData.NUMBER;
    }

    @Override
    public String toString(FormItem formItem, FormItemData data, Account account) {
        NumberData d = (NumberData) data;
        final BigDecimal value = d.getValue();
        // toPlainString never uses exponent form, so a value of 1E+3 prints as "1000"; a missing
        // value gives an empty string.
        return value == null ? "" : value.toPlainString();
    }

    @Override
    public void fromString(FormItem formItem, FormItemData data, Account account, String value) {
        // The text is checked by BigDecimalUtil.checkNotContainsExponent before
        // NumberData.setValue parses and stores it.
        BigDecimalUtil.checkNotContainsExponent(value);
        NumberData d = (NumberData) data;
        d.setValue(value);
    }

    @Override
    public ExtendedBulkLoaderCallbacks getExtendedBulkLoaderCallbacks() {
        // No extended callbacks exist for numbers, so callers must accept null here.
        return null;
    }
    
    /**
     * (For JUnit)
     * 数値型データをテーブルへ保存する。
     * @param target 保存対象のデータ
     * @param q コネクション
     * @param tableName テーブル名
     * @param formItem フォーム項目
     * @param updAccount データを更新するアカウント
     * @param updDate データの更新日時
     * @return 保存に成功した場合はtrue、データ内容に変更が無いため保存しなかった場合はfalse
     * @throws SQLException
     * @throws IOException
     */
    public boolean junit__save(NumberData target, QueryRunner q, String tableName, FormItem formItem,
            Account updAccount, Date updDate) throws SQLException, IOException {
        // Unlike save, this path does no isValid check and no scale normalization; it just stamps
        // the update info and writes.
        target.setUpdInfo(updAccount, updDate);
        final BigDecimal value = target.getValue();
        // The null flag and the null param1 both follow from a missing value, and the same value
        // fills param3.
        return simpleVer0Update(
                q, tableName, target, value == null, value == null ? null : value.toString(), null, value);
    }
    
    public boolean save(NumberData target, QueryRunner q, SmartDatabaseImpl database, FormItem formItem, Account updAccount, Date updDate) throws SQLException, IOException {
        // Invalid data is skipped and reported as unchanged with false, so nothing is written.
        if (!target.isValid())
            return false;
        target.setUpdInfo(updAccount, updDate);
        
        BigDecimal value = target.getValue();
        // 負のスケールを持つ値はスケール0に正規化して保存する
        if (value != null && value.scale() < 0) {
            try {
                value = value.setScale(0);
            } catch (ArithmeticException e) {
                // 正規化できない場合はそのまま
            }
        }
        
        // 更新時のワーキングエリアを操作中ならば、
        // レコードとしては読み込まず、直接RawDataRecord に対して修正内容を適用する。
        SmartDatabaseImpl.UpdateContext updateContext =
                database.getUpdateContext(target.getRecordId());
        // With an active update context, nothing is written to the table here; the new value only
        // goes into the context's new raw record, and this step is timed as a profiling child.
        if (updateContext != null) {
            DAProf prof = CABHelper.startLastProfChild(SessionValidator.getRequestContext(), "NumberDataDAO.save");
            boolean saved = contributeNewDataToRawRecord(updateContext, target, value);
            CABHelper.finishProf(prof);
            return saved;
        }
        
        // Without a context, the version-0 row is updated, passing the same null flag, text and
        // numeric value as junit__save.
        return simpleVer0Update(q, database, target, value == null, value == null ? null : value.toString(), null, value);
    }
    
    
    /**
     * 更新時に、直接RawDataRecordに新データを反映する。
     * 旧データから変更があった場合は新データを設定し、データの更新が行われたとしてtrueを返す。
     * @return 保存に成功した場合は true、データ内容に変更が無いため保存しなかった場合は false。
     */
    private boolean contributeNewDataToRawRecord(
            SmartDatabaseImpl.UpdateContext context, NumberData data, BigDecimal value) {
        final DataRecord oldRecord = context.oldDataRecord;
        // With no old record, the comparison below is skipped and the value is always put into the
        // raw record.
        final NumberData oldData = oldRecord==null ? null : (NumberData) oldRecord.getData(data.getItemId());
        final BigDecimal oldValue = oldData==null ? null : oldData.getValue();
        // An unchanged value returns false and leaves the new raw record untouched.
        if (oldRecord != null && isSameValue(oldValue, value))
            return false;
        
        final RawDataRecord.RawItemData rawData = convertToRawData(data.getItemId(), value);
        final RawDataRecord newRawRecord = context.newRawRecord;
        // put stores the entry under the item ID, so a second contribution for the same item
        // replaces the first.
        newRawRecord.put(data.getItemId(), rawData);
        return true;
    }
    
    /**
     * 2つの値が同じかどうかをチェックする。
     */
    private boolean isSameValue(BigDecimal oldValue, BigDecimal newValue) {
        return BigDecimalUtil.valueEquals(oldValue, newValue);
    }
    
    /**
     * 入力値から一時保存用オブジェクトを生成する。
     */
    private RawDataRecord.RawItemData convertToRawData(int itemId, BigDecimal value) {
        // The params are built from the inherited zero field and the NUMBER type; a null value
        // leaves param1 and param3 as RawParams sets them.
        final RawDataRecord.RawParams params = new RawDataRecord.RawParams(zero, getType());
        if (value != null) {
            params.setParam1(value.toString());
            params.setParam3(value);
        }
        return new RawDataRecord.RawItemData(itemId, params);
    }
    
    public void load(NumberData target, QueryRunner q, SmartDatabaseImpl db, Account loadAccount) throws SQLException {
        // The value is cleared first so that, when loadRow finds no row, the target reads as empty
        // rather than keeping an old value.
        target.setValue((BigDecimal)null);
        load(q, target, loadRow(q, db, target));
    }
    
    public void set(NumberData target, QueryRunner q, FormItemTableRowWithIndex row) {
        target.setValue((BigDecimal)null);
        load(q, target, row);
    }
    
    @Override
    protected void load(QueryRunner q, FormItemData target_, FormItemTableRow row) {
        NumberData target = (NumberData) target_;
        if (row != null) {
            setCommonFields(target, row);
            // "NULL" in any letter case means no value, and text that fails to parse also becomes
            // null instead of throwing.
            if ("NULL".equalsIgnoreCase(row.param1)) {
                target.setValue((BigDecimal)null);
            }
            else {
                try {
                    target.setValue(row.param1);
                } catch (NumberFormatException e) {
                    target.setValue((BigDecimal)null);
                }
            }
            
        }
    }
    
    @Override
    public void load(
            Collection<? extends DataRecord> records, 
            QueryRunner q, FormItem formItem, Account loadAccount) {
        // The raw Collection cast lets the typed record collection be passed to the shared
        // simpleCollectionLoad.
        simpleCollectionLoad((Collection) records, q, formItem, loadAccount);
    }
    
    /**
     * 指定したレコード群について、項目の値の合計を取得する。
     * 
     * @return 指定したレコードに登録されているデータの合計
     * @throws SQLException
     */
    public BigDecimal sumAcrossRecordId(QueryRunner q, String tableName, Collection<?> recordIds, long dbId, int itemId,
            boolean isForDeletedDocView) throws SQLException {
        // sum(param3) runs in SQL, and whatever aggregateAcrossRecordId returns is reduced by sum
        // below.
        return sum(aggregateAcrossRecordId("sum(param3)", q, tableName, recordIds, dbId, itemId, isForDeletedDocView));
    }    
    
    /**
     * 部分的な合計済みデータの合計を返す。
     * @param partialResults 部分的な合計済みデータ。具体的にはSQLで直に算出した値を想定。
     *        <ul><li>complies to aggregateAcrossRecordId()</li></ul>
     * @return データの合計
     */
    private BigDecimal sum(Object partialResults) {
        // No result means a total of zero rather than null.
        if (partialResults == null)
            return bigZero;
        if (partialResults instanceof BigDecimal)
            return (BigDecimal) partialResults;
        
        // Collection
        if (partialResults instanceof Collection) {
            // Partial results are added in order and nulls are skipped: [10, null, 2.5] gives
            // 12.5. A non-BigDecimal element throws ClassCastException.
            BigDecimal result = bigZero;
            for (Object p : (Collection<?>)partialResults) {
                final BigDecimal part = (BigDecimal)p;
                if (part != null)
                    result = result.add(part);
            }
            return result;
        }
        
        // Any other type is parsed from its text; a Long 7, for example, becomes 7.
        return new BigDecimal(partialResults.toString());
    }
    
    public SqlFormItemFinder createFormItemFinder(int itemId, int defId, SmartCabinet cabinet, BigDecimal rangeMin, BigDecimal rangeMax, DelFlag delFlag) {
        final StringBuilder sqlbuf = new StringBuilder();
        final List<Object> binds = new ArrayList<Object>();
        // Only version-0 rows are searched; DelFlag.DELETED selects DEL_FLAG=1, and any other flag
        // selects 0.
        sqlbuf.append("SELECT DB_ID,RECORD_ID FROM ")
                .append(getTableName(cabinet, defId))
                .append(" WHERE VER=0 AND DEL_FLAG=").append(delFlag==DelFlag.DELETED ? 1 : 0);
        
        // defId が 0 のときだけ項目IDで絞り込む。
        if (defId == 0) {
            // When defId is not 0, no ITEM_ID condition is added.
            sqlbuf.append(" AND ITEM_ID = ? ");
            binds.add(itemId);
        }
        
        // Both bounds are inclusive, and each bind is added in the same order as its placeholder.
        if (rangeMax != null) {
            sqlbuf.append(" AND PARAM3<=? ");
            binds.add(rangeMax);
        }
        if (rangeMin != null) {
            sqlbuf.append(" AND PARAM3>=? ");
            binds.add(rangeMin);
        }
        // Rows whose param1 is 'null' or 'NULL' are excluded; saveWithoutHistory stores those with
        // param3 set to zero, so without this they would match any range that contains 0.
        sqlbuf.append(" AND PARAM1!='null' ").append(" AND PARAM1!='NULL' ");
        
        return new SqlFormItemFinder(sqlbuf.toString(), binds.toArray()) {
            @Override
            public boolean matches(DatabaseSession db, DataRecord record, Account account) throws SmartCabinetException {
                // The range is checked again in memory on the loaded record: with rangeMin 1 and
                // rangeMax 10, a value of 10 matches and 10.5 does not. A missing record,
                // non-number data or a null value never matches.
                if (record == null)
                    return false;
                
                // 値のチェック
                final FormItemData data = record.getData(itemId);
                if (data instanceof NumberData) {
                    final BigDecimal value = ((NumberData)data).getValue();
                    if (value == null)
                        return false;
                    if (rangeMax != null && rangeMax.compareTo(value) < 0)
                        return false;
                    if (rangeMin != null && rangeMin.compareTo(value) > 0)
                        return false;
                    return true;
                }
                return false;
            }
        };
    }
    
    /**
     * (バリデーションを行わずに)文書データを保存する。
     * 履歴に残らず、そのまま上書きするのみ。
     *
     * @param data 保存対象の文書データ
     * @param updAccount データを更新するアカウント
     * @param updDate データの更新日時
     * @throws SQLException
     * @return 更新が行われた場合はtrue、行われなかった場合はfalse。
     */
    public boolean saveWithoutHistory(QueryRunner q, SmartDatabaseImpl database, NumberData data, Account updAccount, Date updDate) throws SQLException {
        // The same validity check and negative-scale normalization as save apply here.
        if (!data.isValid())
            return false;
        
        BigDecimal value = data.getValue();
        // 負のスケールを持つ値はスケール0に正規化して保存する
        if (value != null && value.scale() < 0) {
            try {
                value = value.setScale(0);
            } catch (ArithmeticException e) {
                // 正規化できない場合はそのまま
            }
            
        }
        
        final String tableName = database.getTableName();
        // A null value is written as the text "NULL" with param3 set to zero; load maps "NULL"
        // back to null, and param2 is always "NULL".
        final String param1 = value != null ? value.toString() : "NULL";
        final String param2 = "NULL";
        final BigDecimal param3 = value !=null ? value : BigDecimal.ZERO;
        
        // The update account and date are only overwritten when they are given.
        if (updAccount != null) {
            data.setUpdAccountId(updAccount.getId());
        }
        if (updDate != null) {
            data.setUpdDate(updDate);
        }
        
        // The row is inserted or overwritten in place, with no history kept.
        return upsertFormItemDataRow(q, tableName, data, param1, param2, param3);
        
    }
}
