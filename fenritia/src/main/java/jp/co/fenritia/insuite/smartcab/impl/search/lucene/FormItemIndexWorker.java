package jp.co.fenritia.insuite.smartcab.impl.search.lucene;

import java.util.Collection;

import jp.co.fenritia.insuite.common.search.IndexWatcher;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.common.search.Indexer;
import jp.co.fenritia.insuite.common.search.MarkedForDelete;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetFactory;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Index worker for a single FormItem. It deletes the existing index data of
 * the item and then uses the FormItemDataDAO to request all the non-null
 * record ids for the item, queueing each of them up as FormItemData.
 */
public class FormItemIndexWorker implements Indexer.IndexWorker {

  private static final Log log =
      LogFactory.getLog(FormItemIndexWorker.class);

  private SmartCabinetFactory smartCabinetFactory;

  public FormItemIndexWorker(final SmartCabinetFactory factory) {
    this.smartCabinetFactory = factory;
  }

  /**
   * This method will queue up all records data items for the given FormItem.
   * The key has the form "dbId,itemId". Always returns null.
   * 
   * {@inheritDoc}
   */
  public Indexable getNextIndexable(final DatabaseSession session, final String key,
      final long qdate) throws Exception {
    // The key is "dbId,itemId", as SmartCabinetIndexWorker builds it. A key without a comma or
    // with non-numeric parts throws here, before anything is deleted or queued.
    final String[] ids = StringUtils.split(key, ',');
    final long dbId = Long.parseLong(ids[0]);
    final Integer itemId = Integer.valueOf(ids[1]);

    // delete the current indexed data if it exists
    // before re-queuing; If it doesn't exist this should
    // be essentially a no-op.
    try {
      // The conditions use the raw key strings, not the parsed numbers.
      final MarkedForDelete marked = new MarkedForDelete(SmartDatabaseImpl.FULL_TEXT_INDEX_DIR_NAME)
          .addCondition("dbId", ids[0])
          .addCondition("ItemId", ids[1]);
      Application.getHibikiApplication().getIndexer().deleteIndex(marked);
    } catch (Exception ex) {
      // A failed delete is only logged and re-queueing still goes ahead.
      log.warn("failed to delete the old item data before reindexing item " + key, ex);
    }

    queueFormItemDataForFormItem(session, this.smartCabinetFactory, dbId, itemId);
    // This worker only fans out into FormItemData queue entries, so it never returns an Indexable
    // itself.
    return null;
  }

  private void queueFormItemDataForFormItem(final DatabaseSession session,
      final SmartCabinetFactory smartCabinetFactory, final long dbId,
      final Integer itemId) throws Exception {

    final SmartCabinet cab = smartCabinetFactory.loadCabinet(session, dbId);
    if (cab == null) {
      log.warn("cabinet " + dbId + " no longer exists. Item " + itemId + " will not be indexed");
      return;
    }
    SmartForm form = cab.getForm();
    // If the first getForm() gives no form, getForm(true) is tried once. Per the log text, a form
    // found only on that second call means the cached lookup failed.
    if (form == null) {
      form = cab.getForm(true);
      if (form == null) {
        log
            .error("unable to get a smartform for cabinet " + dbId + ". Item " + itemId
                + " will not be indexed");
        return;
      } else {
        log.error("failed to get the smartform for cabinet " + dbId
            + " using the cache, but could get it without the cache. ItemId: " + itemId);
      }
    }

    final FormItem item = form.findItem(itemId);
    // The new data object is never filled. It only serves to reach the item's DAO.
    final FormItemData data = item.createNewDataObject(cab.getDatabase());

    // skip types of FormItemData that can't use the dao
    if (!(data instanceof AbstractFormItemData)) {
      log.warn("skipping index of unsupported FormItemData " + data + " for itemId:" + itemId);
      return;
    }

    final FormItemDataDAO dao = ((AbstractFormItemData)data).getDAO();
    if (dao == null) {
      // nothing to index without a DAO
      return;
    }

    // Using the item data DAO, return all non-null record ids for item
    Collection<Long> records;
    try {
      // An UnsupportedOperationException from the DAO means this item type cannot list its record
      // ids, so the item is skipped instead of failing the worker.
      records = dao.getNotNullRecordIds(new DatabaseSessionQueryRunner(session), (SmartDatabaseImpl)cab.getDatabase(), itemId);

    } catch (final UnsupportedOperationException ex) {
      // the DAO does not support this lookup, skip the item
      log.warn("skipping index of unsupported FormItemData " + data + " for itemId:" + itemId);
      return;
    }

    // With no records the method returns before a BatchedQueuer is opened.
    if (records.isEmpty()) {
      log.trace("no (not-null) form item data for dbId: " + dbId + " itemId: " + itemId);
      return;
    }

    // queue up an index for each returned id/FormItemData
    final IndexWatcher.BatchedQueuer batch = new IndexWatcher.BatchedQueuer(session.getConnection());
    try {
      batch.setIndexType("FormItemData");

      int count = 0;
      for (final Long recordId : records) {
        batch.setIndexKey(AbstractFormItemDataDAO.getFullTextIndexKey(dbId, recordId, itemId));
        batch.addToBatch();
        // count is incremented after this check, so the flush runs on every 100th added key. For
        // 250 records it flushes after 100 and 200, and the final flush sends the last 50.
        if (count % 100 == 99) {
          batch.executeBatch();
        }
        if (log.isTraceEnabled()) {
          log.trace("re-queued form item data for dbId:" + dbId + " recordId:" + recordId
              + " itemId: " + itemId);
        }
        ++count;
      }
      // execute any waiting statements
      if (count % 100 != 0) {
        batch.executeBatch();
      }
    } finally {
      // close() runs even if a batch execution throws.
      batch.close();
    }
  }

  /**
   * {@inheritDoc}
   */
  public String getIndexType() {
    return "FormItem";
  }
}
