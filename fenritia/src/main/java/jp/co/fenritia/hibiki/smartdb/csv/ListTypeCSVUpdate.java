/*
 * Bulk-updates list-type member rows in two passes. findExistingMemberIds reads the import CSV
 * and, for each line whose main record exists, writes a staging line with binder id, record id,
 * and then either the member id of an existing row whose values all match, or null followed by the
 * original CSV fields. updateDataRecords reads that staging file and groups its entries by record.
 * Where a record's member list differs, it rebuilds the list from reused existing rows and newly
 * parsed rows and saves the record unless justTest is set. Both methods close their input in a
 * finally block, and findExistingMemberIds also closes its output.
 */
package jp.co.fenritia.hibiki.smartdb.csv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.csv.CSVReader;
import jp.co.fenritia.insuite.common.csv.CSVWriter;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeData;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeItemDataRow;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;

/**
 * メンバIdを指定しての 一括更新インポート処理。
 */
class ListTypeCSVUpdate {

  /**
   * 新規登録、または一括更新を試みるメンバレコードを特定します。
   * TODO: 現状の実装では、一行づつ取り込み元のファイルを読み進めて条件を満たすすべてのレコードを検索しているので、大量のレコードにアクセスしたい場合は低速になります。
   * <ul> 
   *  <li>新しく登録して良いレコードを書き込む。
   *  <li>既存のレコードで更新が必要なものに関しては、既存のレコード内からメンバIDを特定し、取り込み元ファイルと合わせて書き込む。
   * </ul>
   * @param db 
   * @param account
   *          実行ユーザ/権限特定用
   * @param csv
   *          取り込み元ファイル
   * @param binder
   *          CAB 定義情報
   * @param output
   *          "一括更新用"書き込み先
   * @return 重複チェックでないと判断されたレコードのIdのリスト。
   */
  static Collection<Long> findExistingMemberIds(DatabaseSession db, Account account, CSVReader csv, Binder binder,
      ListTypeItem listItem, int[] itemIds, CSVWriter output) throws NumberFormatException, IOException, Exception {
    try {
      // メンバーレコードIDリスト
      List<Long> definitelyUpdatedRecordIds = new ArrayList<Long>(500);

      // item_id が -1 の最初の列が recordId
      final int recordIdColumnIdx = ArrayUtils.indexOf(itemIds, -1);
      // The first -1 in itemIds marks the column holding the main record id.
      if (recordIdColumnIdx == -1) {
        throw new ActionErrorException("BulkLoadError.noRecordIdSpecified", "CAB");
      }

      ListTypeItemDataRowParser parser = new ListTypeItemDataRowParser(binder, account, itemIds);
      SmartDatabaseImpl database = (SmartDatabaseImpl)binder.getSmartCabinet().getDatabase();
      SmartForm smartForm = binder.getSmartCabinet().getForm();

      String[] line;
      // The label lets a matched row skip straight to the next CSV line.
      nextLine: while ((line = csv.readLine()) != null) {
        // A non-numeric record id throws NumberFormatException and ends the whole pass.
        long recordId = Long.parseLong(line[recordIdColumnIdx]);
        ListTypeItemDataRow csvDataRow = parser.parse(recordId, line);

        // 既存のレコードのロードを試みる
        DataRecord dr = database.getLazyLoadingRecord(recordId, account, false);
        // When no record is returned, nothing is written for this line, so it is neither staged
        // nor returned.
        if (dr == null) {
          // このレコードは存在しない
          // 以降の処理は省略する。
          continue;
        }
        ListTypeData data = (ListTypeData) dr.getData(listItem);
        List<ListTypeItemDataRow> currentRows = data.getDataRecordRowList();

        // Staging layout: binder id, record id, member id, then the raw CSV fields, matching
        // indexes 1, 2 and 3 onward read by updateDataRecords.
        output.writeField(binder.getId());
        output.writeField(recordId);

        // With no current rows, the line can only become a new row.
        if (currentRows == null || currentRows.isEmpty()) {
          // レコードはあるものの、一覧データが現在は存在しない
          // 一覧CSVでのレコードを未存在扱い
          // memberIdはnull
          output.writeField(null);
          for (String s : line) {
            output.writeField(s);
          }
          definitelyUpdatedRecordIds.add(recordId);

          output.finishLine();
          continue;
        }

        // このレコードに一覧データが既に存在する。
        // それらの各ロウをインポートデータと一つ一つ比較して、全項目の値が一致するロウがあるかどうかを調べる。
        // 一つもなければ更新と行こうではないか・・・
        nextRow: for (ListTypeItemDataRow current : currentRows) {
          // A current row matches when it has data for every item of the parsed CSV row and each
          // pair renders to the same string; items only in the current row are ignored, and two
          // CSV lines may match the same row.
          for (AbstractFormItemData compare : csvDataRow.getDataMap().values()) {
            AbstractFormItemData cd = current.getDataMap().get(compare.getItemId());
            if (cd == null) {
              continue nextRow;
            }
            String scd = cd.getDAO().toString(smartForm.findItem(cd.getItemId()), cd, account);
            if (!scd.equals(compare.getDAO().toString(smartForm.findItem(cd.getItemId()), compare, account))) {
              continue nextRow;
            }
          }

          // For a match only the member id is written, with no data fields, so updateDataRecords
          // reuses that row.
          output.writeField(current.getMemberId());
          output.finishLine();
          continue nextLine;
        }

        // すべての行が一致しなかった。
        // レコードは存在しているが、一致する一覧データロウはなかったということなので、これは
        // 更新候補。
        // できるだけ新しい一覧データ行として登録されるようにmemberId == nullにする。
        output.writeField(null);
        // The null member id above marks this line as a new row built from these fields.
        for (String s : line) {
          output.writeField(s);
        }
        // Added once per new line, so the same record id can appear more than once in the result.
        definitelyUpdatedRecordIds.add(recordId);

        output.finishLine();
      }

      return definitelyUpdatedRecordIds;
    }
    finally {
      // The output is closed even on failure, so the staging data is complete before
      // updateDataRecords reads it.
      output.close();
      csv.close();
    }
  }

  /**
   * すべての一覧データロウは「デタッチ」して、新しく一覧データ行を再生成することで、一括更新を行う。
   * 
   * File input parameter points to this format: Binder_ID, Record_ID, Member_ID, [Regular
   * Data...]
   */
  static Set<Long> updateDataRecords(DatabaseSession db, Account account, CSVReader stagingFile, Binder binder,
      ListTypeItem listItem, int[] itemIds, boolean justTest) throws Exception {
    /* recordId -> ListOf(memberId | String[]) */
    MultiMap map = new MultiValueMap();

    try {
      String[] line;
      while ((line = stagingFile.readLine()) != null) {
        // Column 1 holds the record id and column 2 the member id; a null member id means the
        // fields from index 3 onward form a new row.
        long recordId = Long.parseLong(line[1]);
        Long memberId = LongSet.convertToLong(line[2]);
        if (memberId != null) {
          // MultiValueMap keeps each record's entries in staging order, which becomes the new row
          // order.
          map.put(recordId, memberId);
        }
        else {
          map.put(recordId, ArrayUtils.subarray(line, 3, line.length));
        }
      }
    } finally {
      // オブジェクト返却前に確実にstagingFileを終了する。
      stagingFile.close();
    }

    SmartDatabaseImpl database = (SmartDatabaseImpl) binder.getSmartCabinet().getDatabase();
    ListTypeItemDataRowParser parser = new ListTypeItemDataRowParser(binder, account, itemIds);

    for (Iterator<Long> recordIdIter = map.keySet().iterator(); recordIdIter.hasNext();) {
      Long recordId = recordIdIter.next();

      DataRecord record = database.getLazyLoadingRecord(recordId.longValue(), account, false);
      if (record == null) {
        continue;
      }

      ListTypeData listData = (ListTypeData) record.getData(listItem);

      List<?> rows = (List<?>) map.get(recordId);
      List<ListTypeItemDataRow> currentRows = listData.getDataRecordRowList();
      boolean hasChanged = false;
      // A record is unchanged only if its staged entries are all member ids in the same order as
      // its current rows; current [1,2] with staged [1,2] is unchanged, staged [2,1] or [1,2,new]
      // is changed.
      if (currentRows.size() == rows.size()) {
        for (int i = 0; i < rows.size(); i++) {
          Object n = rows.get(i);
          if (n instanceof String[]) {
            hasChanged = true;
            break;
          }
          if (currentRows.get(i).getMemberId() != ((Long) n).longValue()) {
            hasChanged = true;
            break;
          }
        }
      }
      else {
        hasChanged = true;
      }

      if (!hasChanged) {
        // 一括更新する必要なし
        recordIdIter.remove();
        continue;
      }

      // 一括更新候補
      if (!justTest) {
        List<ListTypeItemDataRow> newRows = new ArrayList<ListTypeItemDataRow>(rows.size());
        rowLoop: for (Object n : rows) {
          // A staged member id must still exist in the record; otherwise an IllegalStateException
          // stops the remaining records.
          if (n instanceof Long) { // 既存ロウを再利用
            for (ListTypeItemDataRow current : currentRows) {
              if (current.getMemberId() == ((Long) n).longValue()) {
                newRows.add(current);
                continue rowLoop;
              }
            }
            throw new IllegalStateException((new StringBuilder()).append("could not find existing memberId ")
                .append(n)
                .append(" in record ").append(recordId)
                .append(". Conflicting update?")
                .toString());
          }

          // 新規追加するロウ
          String line[] = (String[]) n;

          // The fields are parsed with the same itemIds layout as the import CSV.
          ListTypeItemDataRow row = parser.parse(recordId.longValue(), line);
          newRows.add(row);
        }

        // 既存のすべてのロウをデタッチし、新規行だけを再アタッチする
        listData.clear();
        listData.getDataRecordRowList().addAll(newRows);

        // Each changed record is saved on its own; with justTest nothing is saved but the record
        // is still reported.
        database.update(db, record, account);
      }
    }

    // Returns the map's live key set.
    return map.keySet();
  }
}
