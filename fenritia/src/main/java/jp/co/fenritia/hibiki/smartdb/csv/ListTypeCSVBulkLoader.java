/*
 * Loads list-type member rows into existing main records of a SmartCabinet, one CSV row per member
 * row. A load starts with beginLoad, or with beginLoadTest, which uses NullBulkLoaderCallbacks and
 * no index queue. Either one first rolls back any earlier batch, then checks the column item ids
 * and builds one DAO and one callback wrapper per column. Each loadRecord call finds the main
 * record id from the common-key columns, gives the row the next member id for that record,
 * validates and batches each column, and records which member ids succeeded. commit or flush
 * pushes the batched callbacks and, when the Lucene service is active, the full-text index queue;
 * rollback and close discard them.
 */
package jp.co.fenritia.hibiki.smartdb.csv;

import java.io.Flushable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.search.IndexWatcher;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.CounterItem;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.BulkLoadError;
import jp.co.fenritia.insuite.smartcab.impl.dao.BulkLoader;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 一覧項目の単純一括取込クラスです。
 */
public class ListTypeCSVBulkLoader implements BulkLoader, Flushable {
  private static Log log = LogFactory.getLog(ListTypeCSVBulkLoader.class);
  private final SmartCabinet target;
  /**
   * Turns the common-key values of a row into a main record id; loadRecord treats a
   * NoSuchElementException from it as a mapping error for that row.
   */
  private final MainRecordIdMapping recordIdMapping;
  /**
   * Positions in each data row whose values, in this order, form the key passed to
   * recordIdMapping; a position outside the row is reported as a column-count error.
   */
  private final int[] commonKeyIndex;

  /** レコードデータがインポートしようとしているスキーマ。 */
  private FormItemDataDAO[] importSchema;

  // 各データ項目の DB 一括取込を実施する実際のインスタンス
  private AbstractFormItemDataDAO.MemberTableBulkLoaderCallbacks[] callbacks;
  /** このプロセッサが現在処理しているファイルのエラー報告。 */
  private List<BulkLoadError> errors;
  /**
   * Main record id to the member ids loaded for it in this run, in load order; its keys feed
   * getImportedRecords and getLastImportedRecord.
   */
  private Map<Long, List<Long>> importedMemberRecordsMap;
  // レコードごとの現在のメンバーIDを保持するマップ
  private Map<Long, Integer> curMemberIdPerRecordMap;

  
  /**
   * When false, both the missing must-input column check and the per-row null check are skipped;
   * validateForBulkLoad still runs for each item.
   */
  private boolean validations = true;

  private FormItem[] importFormItems;

  private Map formItems;

  /** importItems に入っている各項目が、必須項目かどうかのフラグ */
  private boolean[] notNull;

  /**
   * 取り込もうとしているSmartFormのアイテムIDのセット。
   */
  private int[] importItemIds;

  // トランザクション実行用の既存コネクション
  private final Connection parentTransaction;

  /**
   * Id of the list item that holds the member rows; it is passed to the real callbacks and is part
   * of the full-text index key.
   */
  private final int containerItemId;

  /** Luceneインデックス書き込みキューです。 */
  private IndexWatcher.BatchedQueuer luceneIndexerQueue;

  /**
   * コンストラクタ。
   */
  public ListTypeCSVBulkLoader(SmartCabinet cabinet, MainRecordIdMapping recordIdMapping, int[] commonKeyIndex,
      int containerItemId, Connection conn) {
    target = cabinet;
    this.recordIdMapping = recordIdMapping;
    this.commonKeyIndex = commonKeyIndex;
    parentTransaction = conn;
    this.containerItemId = containerItemId;
  }

  /**
   * 初期化。
   */
  private void initializeLoad(final Account updateAccount, final int[] itemIds, AbstractFormItemDataDAO.InternalBulkLoaderCallbacks basicCallbacks)
      throws Exception {

    // Discards callbacks and index queue left from an earlier load before the per-column arrays
    // are replaced.
    rollback();

    if (itemIds.length == 0) {
      throw new ActionErrorException("BulkLoadError.duplicateItem", "CAB").setAsCauseFor(new IllegalArgumentException(
          "need to specify at least one itemId to load data"));
    }

    SmartForm form = target.getForm();
    formItems = form.getItemMap();
    // Collects every must-input item of the form; each one found among the import columns is
    // removed below, so whatever remains is missing from the import.
    Set notNulls = new HashSet();
    for (Iterator iter = formItems.keySet().iterator(); iter.hasNext();) {
      Integer element = (Integer) iter.next();
      FormItem f = form.findItem(element.intValue());
      if (!(f.getMustInputFlag() == 1)) {
        continue;
      }
      notNulls.add(element);
    }

    Set seen = new HashSet();

    int columns = itemIds.length;
    importSchema = new FormItemDataDAO[columns];
    importItemIds = new int[columns];
    notNull = new boolean[columns];
    importFormItems = new FormItem[columns];
    callbacks = new AbstractFormItemDataDAO.MemberTableBulkLoaderCallbacks[columns];

    for (int i = 0; i < itemIds.length; i++) {
      // Zero ids and reserved ids below RESERVED_ITEM_ID_MAX, except the document title, are
      // skipped; their slots stay null or 0, and loadRecord skips any column whose importItemIds
      // entry is 0.
      if (itemIds[i] == 0 || itemIds[i] < Binder.RESERVED_ITEM_ID_MAX && itemIds[i] != Binder.DOCUMENT_TITLE_ITEM_ID)
        continue;

      Integer l = new Integer(itemIds[i]);
      FormItem f = importFormItems[i] = form.findItem(itemIds[i]);

      // The same item id may appear in only one column.
      if (seen.contains(l)) {
        throw (new ActionErrorException("BulkLoadError.duplicateItem", "CAB", (new StringBuilder()).append("[")
            .append(f.getId()).append("] ").append(f.getLocalizedTitle()).toString()))
            .setAsCauseFor(new IllegalArgumentException((new StringBuilder()).append("form item id ").append(l)
                .append(" has been specified more than once").toString()));
      }
      seen.add(l);

      if (!formItems.containsKey(l)) {
        throw (new ActionErrorException("BulkLoadError.noSuchItem", "CAB", l))
            .setAsCauseFor(new IllegalArgumentException((new StringBuilder()).append("no form item with id ").append(l)
                .append(" in this SmartForm").toString()));
      }

      if (!f.canCreateIt(updateAccount, target)) {
        throw (new ActionErrorException("BulkLoadError.formItemUpdatePermissionDenied", "CAB"))
            .setAsCauseFor(new IllegalArgumentException((new StringBuilder()).append("cannot load data for form item ").append(l)
                .toString()));
      }

      // The DAO comes from a fresh data object of the item; items without a DAO and counter items
      // are rejected.
      importSchema[i] = ((AbstractFormItemData) f.createNewDataObject(target.getDatabase())).getDAO();
      if (importSchema[i] == null || f instanceof CounterItem) {
        throw (new ActionErrorException("BulkLoadError.unsupportedItemType", f.getTypeDescriptor())).setAsCauseFor(new IllegalArgumentException((new StringBuilder()).append("bulk loading is not supported for ").append(f.getTypeDescriptor())
            .toString()));
      }

      importItemIds[i] = itemIds[i];
      // The assignment records the column's must-input flag, and a must-input column is struck
      // from the pending set.
      if (notNull[i] = f.getMustInputFlag() == 1) {
        notNulls.remove(l);
      }

      // Each column gets its own wrapper around the shared basic callbacks, set up for that
      // column's DAO.
      callbacks[i] = (AbstractFormItemDataDAO.MemberTableBulkLoaderCallbacks) basicCallbacks
          .createWrapperForExtendedBulkLoaderCallbacks(importSchema[i]);
    }

    // Checked after all columns are seen; only the first remaining must-input item is named in the
    // message.
    if (notNulls.size() > 0 && validations) {
      throw (new ActionErrorException("BulkLoadError.mustInputFieldMissing", "CAB"))
          .setAsCauseFor(new IllegalArgumentException((new StringBuilder()).append("form item ")
              .append(notNulls.iterator().next())
              .append(" is a must input field and must be present in the import data").toString()));
    }
    // seen stays empty when every column was skipped, e.g. itemIds {0, 0}.
    if (seen.size() == 0) {
      throw (new ActionErrorException("BulkLoadError.noItemsSpecified", "CAB"))
          .setAsCauseFor(new IllegalArgumentException(
              "need to specify at least one itemId to load data"));
    }

    // loadRecord calls finishRecord once per row through callbacks[0], as do the test helpers, so
    // a skipped first column borrows the first non-null wrapper; for itemIds {0, 1201, 1202},
    // callbacks[0] becomes callbacks[1].
    if (callbacks[0] == null) {
      for (int i = 1; i < callbacks.length; i++) {
        if (callbacks[i] != null) {
          callbacks[0] = callbacks[i];
          break;
        }
      }
    }

    // Errors and per-record tracking are reset for each load, so the results only describe the
    // current load.
    errors = new ArrayList();
    this.importedMemberRecordsMap = new HashMap<Long, List<Long>>();
    this.curMemberIdPerRecordMap = new HashMap<Long, Integer>();
  }

  /**
   * 一括取込開始.
   */
  @Override
  public void beginLoad(final Account updateAccount, final int[] itemIds, int expectedNumberOfRows)
      throws Exception {
    // The real load writes through ListTypeBulkLoaderCallbacks bound to the parent connection and
    // the container item.
    initializeLoad(updateAccount, itemIds, new ListTypeBulkLoaderCallbacks(
        (SmartDatabaseImpl) target.getDatabase(), containerItemId, updateAccount, expectedNumberOfRows,
        parentTransaction));
    
    // The index queue is built only with the Lucene service, on the same parent connection, so it
    // is batched alongside the data.
    if (FullTextSearchExecutor.getInstance().isLuceneService()) {
      luceneIndexerQueue = new IndexWatcher.BatchedQueuer(parentTransaction);
      luceneIndexerQueue.setIndexType("FormItemData");
    }
  }

  /**
   * 一括取込テスト開始。
   */
  @Override
  public void beginLoadTest(final Account updateAccount, final int[] itemIds) throws Exception {
    // No index queue is created here, so loadRecord queues nothing for the full-text index.
    initializeLoad(updateAccount, itemIds, new AbstractFormItemDataDAO.NullBulkLoaderCallbacks((SmartDatabaseImpl) target.getDatabase(),
        updateAccount));
  }

  /**
   * リスト内のレコードを登録します。
   */
  @Override
  public boolean loadRecord(Object[] data) {
    Long recordId;
    ArrayList<Object> commonKeyList = new ArrayList<Object>();
    try {
      int commonIndex = 0;
      // Gathers the key values in commonKeyIndex order; a bad position ends the row at once with
      // member id -1.
      while (commonIndex < commonKeyIndex.length) {
        if (commonKeyIndex[commonIndex] < 0 || commonKeyIndex[commonIndex] >= data.length) {
          errors.add(new BulkLoadError("BulkLoadError.columnCount", -1, -1, data));
          return false;
        }
        commonKeyList.add(data[commonKeyIndex[commonIndex]]);
        commonIndex++;
      }
      recordId = recordIdMapping.getMainRecordId(commonKeyList);
    }
    catch (NoSuchElementException e) {
      errors.add(new BulkLoadError(null, new ActionErrorException("CSV.dataImport.listType.maping.error",
          "BRD_CSV", commonKeyList), -1L, -1, data));
      return false;
    }

    // レコードごとの現在のメンバーIDを取得
    Integer curMemberId = (this.curMemberIdPerRecordMap.get(recordId) != null) ? this.curMemberIdPerRecordMap
        .get(recordId) : 0;

    curMemberId++;

    int i = -1;
    try {
      // The row must have one value per import column, counting skipped columns too.
      if (importItemIds.length != data.length) {
        if (log.isInfoEnabled()) {
          log.info((new StringBuilder()).append("failed to bulk-load record ").append(curMemberId).toString());
          log.info((new StringBuilder()).append("expected ").append(importItemIds.length).append(" columns, but got ").append(data.length).toString());
        }
        errors.add(new BulkLoadError("BulkLoadError.columnCount", curMemberId, -1, data));
        return false;
      }

      for (i = 0; i < importItemIds.length; i++) {
        if (importItemIds[i] == 0)
          continue;

        Object d = data[i];
        // Blank strings count as missing, so the must-input check and the DAO both see null.
        if (d instanceof String && StringUtils.isBlank((String) d))
          d = null;

        if (notNull[i] && d == null && validations) {
          throw (new ActionErrorException("BulkLoadError.mustInputFieldColumn", "CAB", Integer.valueOf(i)))
              .setAsCauseFor(new IllegalArgumentException((new StringBuilder()).append("column ").append(i)
                  .append(" must not be null").toString()));
        }

        FormItemDataDAO dao = importSchema[i];
        // The column's callback is pointed at this item, member and record before its value is
        // batched.
        callbacks[i].setItemIdAndType(importItemIds[i], dao.getType());
        callbacks[i].setMemberId(Long.valueOf(curMemberId));
        callbacks[i].setRecordId(recordId);

        
        // validate before batching up
        FormItem item = importFormItems[i];

        // Exceptions thrown by the validator become BulkLoadError.exception; a returned error is
        // thrown with the value in its cause.
        if (item instanceof AbstractFormItem) {
          ActionErrorException error;
          try {
            error = ((AbstractFormItem) item).validateForBulkLoad(d);
          }
          catch (Exception e) {
            log.info((new StringBuilder()).append("error validating import data ").append(d).toString(), e);
            throw (new ActionErrorException("BulkLoadError.exception", "CAB")).setAsCauseFor(e);
          }

          if (error != null) {
            throw error.setAsCauseFor(new IllegalArgumentException((new StringBuilder()).append("the value ").append(d.toString())
                .append(" is not a valid data.").toString()));
          }
        }

        dao.bulkInsert(callbacks[i], item, d);
      }
      
      // The new member id is stored only once every column has been batched.
      this.curMemberIdPerRecordMap.put(recordId, curMemberId);

      // 1レコード完了の処理
      callbacks[0].finishRecord();
      
      // 1レコード完了後
      // すべての取込に成功したメンバーIDをレコードごとに保持
      List<Long> importedMemberIdList = this.importedMemberRecordsMap.get(recordId);
      // First successful row for this record.
      if (importedMemberIdList == null) {
        importedMemberIdList = new ArrayList<Long>();
      }
      importedMemberIdList.add(Long.valueOf(curMemberId));
      this.importedMemberRecordsMap.put(recordId, importedMemberIdList);
     
      // Luceneインデックスキューに積む
      if (FullTextSearchExecutor.getInstance().isLuceneService() && luceneIndexerQueue != null) {
        // The key names the main record and container item, so a record is queued once per loaded
        // member row.
        luceneIndexerQueue.setIndexKey(AbstractFormItemDataDAO.getFullTextIndexKey(target.getId(), recordId,
            this.containerItemId));
        luceneIndexerQueue.addToBatch();
      }
        
      return true;
    }
    catch (Exception e) {
      // Errors carrying an ActionErrorException are logged briefly, with the stack only at trace
      // level; other errors also log the failing column and its value. Both are recorded with the
      // member id and column index i.
      ActionErrorException ae = ActionErrorException.extractActionErrorException(e);
      if (ae != null) {
        log.info((new StringBuilder())
            .append("failed to bulk-load record ").append(curMemberId)
            .toString(), log.isTraceEnabled() ? e : null);
      }
      else {
        if (data != null && i > -1 && i < data.length && log.isInfoEnabled())
          log.info((new StringBuilder()).append("error in record ").append(e).append(", column ").append(i).append(": '").append(data[i]).append("'").toString());
        log.info((new StringBuilder()).append("failed to bulk-load record ").append(curMemberId).toString(), e);
      }
      errors.add(new BulkLoadError(null, e, curMemberId, i, data));
      return false;
    }
  }

  /**
   * コミット.
   */
  @Override
  public void commit() throws SQLException {
    // Each column's callback commits, then the index batch runs; callbacks and queue are then
    // dropped, so a later rollback or close does nothing and new rows need a fresh beginLoad.
    if (callbacks != null) {
      for (int i = 0; i < callbacks.length; i++) {
        if (callbacks[i] != null) {
          callbacks[i].commit();
        }
      }
    }

    // 全文インデックスのキューを実行
    if (FullTextSearchExecutor.getInstance().isLuceneService() && luceneIndexerQueue != null) {
      luceneIndexerQueue.executeBatch();
    }
    callbacks = null;
    luceneIndexerQueue = null;
  }

  /**
   * ロールバック.
   */
  @Override
  public void rollback() {
    // Each column's callback rolls back and the pending index entries are cancelled.
    if (callbacks != null)
      for (int i = 0; i < callbacks.length; i++) {
        if (callbacks[i] != null) {
          callbacks[i].rollback();
        }
      }

    // 全文インデックスのキューをキャンセル
    if (FullTextSearchExecutor.getInstance().isLuceneService() && luceneIndexerQueue != null) {
      luceneIndexerQueue.cancel();
    }
    
    luceneIndexerQueue = null;

    callbacks = null;
  }

  /**
   * クローズ.
   */
  @Override
  public void close() {
    // After commit, callbacks are already null, so closing changes nothing.
    rollback();
  }

  /**
   * errors.
   */
  @Override
  public boolean hasErrors() {
    // errors is created by initializeLoad, so this is meant to follow beginLoad or beginLoadTest.
    return !errors.isEmpty();
  }

  @Override
  public List getErrors() {
    return errors;
  }

  /**
   * Returns the live map, not a copy.
   */
  public Map<Long, List<Long>> getImportedMemberRecordsMap() {
    return importedMemberRecordsMap;
  }

  @Override
  public long getLastImportedRecord() {
    // Returns the largest main record id that got a row, or 0 if none did; keys {17, 5, 42} give
    // 42.
    Set<Long> idSet = this.importedMemberRecordsMap.keySet();
    if (idSet.isEmpty()) {
      return 0L;
    }
    else {
      List<Long> idList = new ArrayList<Long>();
      Iterator<Long> idIter = idSet.iterator();
      while (idIter.hasNext()) {
        idList.add(idIter.next());
      }
      Collections.sort(idList);
      return idList.get(idList.size() - 1);
    }
  }

  //
  // JUnitテストのために返却される。
  //
  protected Connection junit_getInternalConnection() {
    // callbacks[0] is the wrapper chosen by initializeLoad, possibly borrowed from a later column.
    return callbacks[0].junit_getInternalConnection();
  }

  /**
   * JUnitテストのために返却される。
   */
  protected void junit_flushBatch() throws SQLException {
    callbacks[0].executeBatch();
  }

  /**
   * enableFormItemValidation.
   * 
   * @param on boolean
   */
  @Override
  public void enableFormItemValidation(final boolean on) {
    // Takes effect for the must-input column check only if called before beginLoad or
    // beginLoadTest.
    this.validations = on;
  }

  /**
   * 取り込みレコード。.
   */
  @Override
  public List getImportedRecords() {
    // Order follows HashMap iteration and is not sorted.
    Set<Long> idSet = importedMemberRecordsMap.keySet();
    List<Long> idList = new ArrayList<Long>();
    Iterator<Long> idIter = idSet.iterator();
    while (idIter.hasNext()) {
      idList.add(idIter.next());
    }
    return idList;
  }

  @Override
  public void flush() throws IOException {
    // Sends pending batches without committing; an SQLException is rethrown as an IOException
    // holding only its text.
    try {
      if (callbacks != null) {
        for (int i = 0; i < callbacks.length; i++) {
          if (callbacks[i] != null) {
            callbacks[i].executeBatch();
          }
        }
      }

      if (FullTextSearchExecutor.getInstance().isLuceneService() && luceneIndexerQueue != null) {
        luceneIndexerQueue.executeBatch();
      }
    }
    catch (SQLException e) {
      throw new IOException(e.toString());
    }
  }
}
