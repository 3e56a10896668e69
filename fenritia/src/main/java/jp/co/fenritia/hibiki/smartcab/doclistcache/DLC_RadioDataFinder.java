/*
 * Searches radio-button items through the document list cache table when possible, otherwise
 * through the inherited ChoiceDataFinder search. The cache is used only when no sort order is set,
 * the item has a cache column and a selection exists. An empty selection is answered at once with
 * an empty result.
 */
package jp.co.fenritia.hibiki.smartcab.doclistcache;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceDataFinder;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

/**
 * ドキュメントリストキャッシュ用DataFinder.<BR>
 * ラジオボタンの検索.<BR>
 *
 */
public class DLC_RadioDataFinder extends ChoiceDataFinder {

  @Override
  public FormItemFinderResult find(Account account, DatabaseSession db,
          Long fromRecId, Long toRecId, DelFlag delFlag) throws SmartCabinetException {
    SmartCabinet cabinet = getSmartCabinet();

    // doclist用カラム名を取得
    String columnName = DocumentListCache.getDocTableColumnNameForSearch(db, cabinet, getItemId());

    // order and selected are inherited state. A sort request, a missing cache column or a null
    // selection all fall through to super.find below.
    if(this.order == null
            && columnName != null && this.selected != null) {

      // The result is returned without touching the database.
      if(selected.isEmpty()) {
        // キャッシュにあり、かつ0件が対象の場合は0件を返す
        return new DataRecordSetImpl();
      }

      long dbId = cabinet.getId();
      StringBuilder sql = new StringBuilder(200);
      sql.append("select ");
      sql.append(dbId);
      sql.append(" as db_id,");
      sql.append("record_id from ");
      sql.append(DocumentListCache.getDocTableName(cabinet));
      sql.append(" where ");
      // The offset splits the condition text from the select prefix for DLC_FinderResult.
      int l = sql.length();

      List<Object> binds = new ArrayList<Object>(selected.size());

      // WHERE １次元目は「カラム名」、２次元目は「値」
      WhereinClipper.singleton.makeSQL(this.selected, columnName, sql, binds);

      // Both the table name and the condition are passed along with the record id window and
      // delete flag.
      return new DLC_FinderResult(sql.substring(l), sql.toString(), binds.toArray(), db, fromRecId, toRecId, dbId, DocumentListCache.getDocTableName(cabinet), delFlag);
    }

    // 通常の実行
    return super.find(account, db, fromRecId, toRecId,delFlag);
  }
}
