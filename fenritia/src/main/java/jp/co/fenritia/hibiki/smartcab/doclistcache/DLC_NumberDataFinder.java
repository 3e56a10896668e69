/*
 * Finds records whose numeric item lies within an inclusive range, by querying the document list
 * cache table directly or, when the item has no column there, through the finder that
 * NumberDataDAO builds. The bounds set by setRange are shared state that find, matches and
 * setQueryCondition all read, so setRange is expected before any of them. setSortOrder only
 * affects the cache query. matches applies the same bounds to a single record in memory.
 */
package jp.co.fenritia.hibiki.smartcab.doclistcache;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.FormItemFinderWorkerImpl;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.dao.NumberDataDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ドキュメントリストキャッシュ用DataFinder.<BR>
 * 数値検索の結果を返すオブジェクトを生成する.<BR>
 *
 */
public class DLC_NumberDataFinder extends FormItemFinderWorkerImpl{

  private static Log log = LogFactory.getLog(DLC_NumberDataFinder.class);

  /** インスタンスの値 */
  private BigDecimal rangeMin = null;

  /**
   * Upper bound, inclusive; null means no upper limit. At least one of the two bounds is non-null
   * once setRange has succeeded.
   */
  private BigDecimal rangeMax = null;

  /**
   * Null until setSortOrder is called, and while null the cache query has no ORDER BY.
   */
  private Boolean order = null;


  /**
   * Either bound may be null for an open range, but not both. With rangeMin=10 and rangeMax=null,
   * find and matches accept every value of 10 or more.
   */
  public void setRange(BigDecimal rangeMin, BigDecimal rangeMax) throws SmartCabinetException {
    if(rangeMax == null && rangeMin == null)
      throw new SmartCabinetException("Illeagal range values. rangeMax or rangeMin must be not null.");

    this.rangeMax = rangeMax;
    this.rangeMin = rangeMin;

    if(log.isTraceEnabled())
      log.trace("setRange rangeMin=" + (rangeMin != null ? rangeMin.toString():"null")
              + ", rangeMax=" + (rangeMax != null ? rangeMax.toString():"null"));
  }



  /**
   * Both bounds come from primitives, so neither is null and the check in setRange cannot throw
   * here; BigDecimal.valueOf uses the double's string form, so 0.1 becomes exactly 0.1.
   */
  public void setRange(double rangeMin, double rangeMax) throws SmartCabinetException {
    setRange(BigDecimal.valueOf(rangeMin), BigDecimal.valueOf(rangeMax));
  }

  /**
   * Every bound is bound as a parameter and the column name comes from DocumentListCache. The
   * condition text after " where " and the full statement are both handed to DLC_FinderResult.
   */
  @Override
  public FormItemFinderResult find(Account account, DatabaseSession db,
          Long fromRecId, Long toRecId,DelFlag delFlag) throws SmartCabinetException {

    SmartCabinet cabinet = getSmartCabinet();

    // doclist用カラム名を取得
    String columnName = DocumentListCache.getDocTableColumnNameForSearch(db, cabinet, getItemId());
    // A null column name means the cache cannot answer for this item, so the search runs through
    // NumberDataDAO with the same bounds.
    if(columnName == null) {
      // 通常の実行
      return NumberDataDAO.singleton.createFormItemFinder(getItemId(), getDefId(), cabinet,
              rangeMin, rangeMax,delFlag)
              .find(account, db, fromRecId, toRecId,delFlag);
    }

    long dbId = cabinet.getId();
    String docTableName = DocumentListCache.getDocTableName(cabinet);

    StringBuilder sql = new StringBuilder(200);
    sql.append("select ");
    sql.append(dbId);
    sql.append(" as db_id,");
    sql.append("record_id from ");
    sql.append(docTableName);
    sql.append(" where ");
    // Remembers where the condition starts so that substring(l) can later pass the condition
    // alone.
    int l = sql.length();

    //検索SQL
    sql.append(" 1=1 ");
    // Holds at most two values, in the order their placeholders appear: rangeMax first, then
    // rangeMin.
    List<Object> binds = new ArrayList<Object>(2);
    // The leading " 1=1 " lets each bound begin with " AND " whether or not the other bound is
    // present. With only rangeMin=10 the condition is " 1=1  AND col>=? " with binds [10].
    if(rangeMax  != null) {
      sql.append(" AND ");
      sql.append(columnName);
      sql.append("<=? ");
      binds.add(rangeMax);
    }
    if(rangeMin  != null) {
      sql.append(" AND ");
      sql.append(columnName);
      sql.append(">=? ");
      binds.add(rangeMin);
    }

    //ソート
    if (order != null) {
      // false gives ascending order on PARAM3 and true gives descending, with UPD_DATE descending
      // as the tie-breaker in both cases.
      if(order.booleanValue() == false) {
        sql.append(" ORDER BY PARAM3, UPD_DATE DESC");
      } else {
        sql.append(" ORDER BY PARAM3 DESC, UPD_DATE DESC");
      }
    }
    return new DLC_FinderResult(sql.substring(l), sql.toString(), binds.toArray(), db, fromRecId, toRecId, dbId, docTableName, delFlag);
  }

  @Override
  public void setSortOrder(boolean order) {
    this.order = order ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * Checks the record already loaded, without a query, using the same inclusive bounds as the SQL
   * path. A non-numeric item or a missing value never matches.
   */
  @Override
  public boolean matches(DatabaseSession db, DataRecord record, Account account) throws SmartCabinetException {
    FormItemData data = record.getData(getItemId());
    if(data instanceof NumberData) {
      BigDecimal value = ((NumberData)data).getValue();

      if(value == null) {
        return false;
      }

      // With rangeMax=100 and value=150, compareTo returns a positive number for the value, so the
      // record is rejected. A value equal to a bound passes.
      if(rangeMax != null && rangeMax.compareTo(value) < 0) {
        return false;
      }

      if(rangeMin != null && rangeMin.compareTo(value) > 0) {
        return false;
      }
      return true;
    }
    return false;
  }

  public BigDecimal getRangeMin() {
    return rangeMin;
  }

  public BigDecimal getRangeMax() {
    return rangeMax;
  }

  /**
   * 検索対象を絞るための条件をDocumentQueryConditionに設定します。
   */
  @Override
  public void setQueryCondition(DocumentQueryCondition cond) {
    // Passes the item id as a string along with both bounds, nulls included, so the condition
    // holds the same open-ended range.
    cond.withNumberRange(String.valueOf(getItemId()), getRangeMin(), getRangeMax());
  }
}
