/*
 * Searches text items by keyword in the document list cache table, falling back to the inherited
 * TextDataFinder search when a sort order is set or the item has no cache column. Keywords are
 * split into tokens and each non-blank token becomes one bound condition. The conditions are
 * joined by OR or AND according to getMethod, and searchType decides between exact match and LIKE
 * with leading and/or trailing wildcards.
 */
package jp.co.fenritia.hibiki.smartcab.doclistcache;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.TextDataFinder;
import jp.co.fenritia.insuite.smartcab.impl.dao.TextDataDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.SqlUtil;

import org.apache.commons.lang.StringUtils;

/**
 * ドキュメントリストキャッシュ用DataFinder.<BR>
 * テキスト項目の検索結果を返すオブジェクトを生成する.<BR>
 *
 */
public class DLC_TextDataFinder extends TextDataFinder{

  @Override
  public FormItemFinderResult find(Account account, DatabaseSession db,
          Long fromRecId, Long toRecId, DelFlag delFlag) throws SmartCabinetException {

    // 通常ソートの場合利用しない
    if(this.order != null) {
      // Any sort request skips the cache, so the cache path below always runs with order null.
      return super.find(account, db, fromRecId, toRecId, delFlag);
    }

    SmartCabinet cabinet = getSmartCabinet();

    String columnName = DocumentListCache.getDocTableColumnNameForSearch(db, cabinet, getItemId());
    if(columnName == null) {
      return super.find(account, db, fromRecId, toRecId, delFlag);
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
    int l = sql.length();

    //検索SQL
    sql.append(" 1=1 ");

    // Each condition appended adds exactly one bind, so binds.size() also counts the conditions
    // already written.
    List<Object> binds = new ArrayList<Object>(2);

    String[] keys = getKeywordTokens();
    String method = getMethod();
    if (0 < keys.length) {
      // Saved so the opening " AND (" can be cut off again if every token turns out blank.
      int p = sql.length();
      sql.append(" AND (");

      for (int i = 0; i < keys.length; i++) {
        String key = TextDataDAO.getKeywordForSql(keys[i], searchType, locale);
        // Blank tokens are skipped and add neither a condition nor a bind.
        if (StringUtils.isNotBlank(key)) {
          // A separator goes in only after the first condition. Anything other than "OR", case
          // ignored, joins with AND.
          if (binds.size() > 0) {
            if ("OR".equalsIgnoreCase(method))
              sql.append(" OR ");
            else
              sql.append(" AND ");
          }
          sql.append("(");
          sql.append(TextDataDAO.getColumnForSql(columnName, searchType));

          // 前後いずれのワイルドカード指定もなければ完全一致
          if ((searchType & 3) == 0) {
            sql.append("=?");
            binds.add(key);
          } else {
            // The key is escaped before the wildcards are added, so only the added % signs act as
            // wildcards. searchType 2 gives "%key", 1 gives "key%" and 3 gives "%key%".
            sql.append(" LIKE ? ESCAPE '$'");
            StringBuilder val = new StringBuilder();
            if ((searchType & 2) != 0) {
                val.append("%");
            }
            val.append(SqlUtil.escapeSqlConditionalString(key));
            if ((searchType & 1) != 0) {
                val.append("%");
            }
            binds.add(val.toString());
          }
          sql.append(")");
        }
      }
      // With keys ["", " "], nothing was appended after p, so truncating leaves just " 1=1 " and
      // every record is selected.
      if (binds.isEmpty())
        sql.setLength(p);
      else
        sql.append(")");
    }

    //ソート
    if (order != null) {
      if(order.booleanValue() == false) {
        sql.append(" ORDER BY ");
        sql.append(columnName);
        sql.append(", UPD_DATE DESC");
      } else {
        sql.append(" ORDER BY ");
        sql.append(columnName);
        sql.append(" DESC, UPD_DATE DESC");
      }
    }

    // Returns the condition from the saved offset and the full statement, with the binds in
    // placeholder order.
    return new DLC_FinderResult(sql.substring(l), sql.toString(), binds.toArray(), db, fromRecId, toRecId, dbId, docTableName, delFlag);
  }
  
}
