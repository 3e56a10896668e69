/*
 * Searches records by registering account or, when the field is LOCK_ACCOUNT, by locking account,
 * using the document list cache table when one is available for search. find builds a query whose
 * condition covers the selected account ids. matches checks a single record: for the lock field it
 * reads the value from the cache table, and for every other field it defers to the inherited
 * logic. setQueryCondition sends lock-account selections to a dedicated condition and every other
 * field to the inherited one.
 */
package jp.co.fenritia.hibiki.smartcab.doclistcache;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.RegAccountDataFinder;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;

/**
 * ドキュメントリストキャッシュ用DataFinder.<BR>
 * 登録者項目・ロックアカウントについて<BR>
 *
 */
public class DLC_RegAccountDataFinder extends RegAccountDataFinder {

  /** ロックアカウントを示す文字列 */
  public static final String LOCK_ACCOUNT = "LOCK_ACCOUNT";

  /**
   * fieldName becomes the inherited field, which is used verbatim as the column name in find's SQL
   * and compared with LOCK_ACCOUNT.
   */
  public DLC_RegAccountDataFinder(SmartCabinet cabinet, String fieldName) {
    super(cabinet, fieldName);
  }

  @Override
  public FormItemFinderResult find(Account account, DatabaseSession db,
          Long fromRecId, Long toRecId, DelFlag delFlag) throws SmartCabinetException {
    SmartCabinet cabinet = getSmartCabinet();

    // 検索用のテーブル名
    String tableName = DocumentListCache.getDocTableNameForSearch(db, cabinet);

    // The cache path needs a search table and at least one selected account. A null table or an
    // empty or absent selection goes to super.find.
    if(tableName != null
            && this.selectedAccountList != null
            && !this.selectedAccountList.isEmpty()) {

      long dbId = cabinet.getId();
      StringBuilder sql = new StringBuilder(200);
      sql.append("select ");
      sql.append(dbId);
      sql.append(" as db_id,");
      sql.append("record_id from ");
      sql.append(tableName);
      sql.append(" where ");
      int l = sql.length();

      List<Object> binds = new ArrayList<Object>(selectedAccountList.size());

      // The selected account ids are turned into a condition on the column named by field, with
      // their values appended to binds.
      WhereinClipper.singleton.makeSQL(this.selectedAccountList.getIdList(), field, sql, binds);

      return new DLC_FinderResult(sql.substring(l), sql.toString(), binds.toArray(), db, fromRecId, toRecId, dbId, tableName, delFlag);
    }
    return super.find(account, db, fromRecId, toRecId,delFlag);
  }

  @Override
  public boolean matches(DatabaseSession db, DataRecord record,
          Account account) throws SmartCabinetException {

    // Wraps the given session so the lock-account lookup runs on the caller's connection.
    QueryRunner q = new DatabaseSessionQueryRunner(db);

    // ロックアカウントの場合
    if(LOCK_ACCOUNT.equals(this.field)) {
      // Reads from getDocTableName, not from the search-table lookup used in find, keyed by the
      // record's id.
      String sql = "SELECT LOCK_ACCOUNT FROM " + DocumentListCache.getDocTableName(getSmartCabinet()) + " WHERE RECORD_ID=?";
      try {
        Integer accountId = (Integer)q.query(sql, (ResultSetHandler)ImprovedScalarHandler.integerHandler, record.getRecordId());
        // A null lock account, meaning the record is not locked, can never match a selection.
        if(accountId == null) {
          return false;
        }
        return this.selectedAccountList.contains(accountId);
      } catch (SQLException e) {
        // SQL failures are rethrown as SmartCabinetException, so callers handle a single exception
        // type.
        throw new SmartCabinetException(e);
      }
    }

    return super.matches(db, record, account);
  }

  @Override
  public void setQueryCondition(DocumentQueryCondition cond) {
    if(LOCK_ACCOUNT.equals(this.field)) {
      // Lock accounts are filtered by id through their own condition instead of the field-based
      // one the superclass builds.
      cond.withLockAccountId(this.selectedAccountList.getIdList());
    } else {
      super.setQueryCondition(cond);
    }
  }
}
