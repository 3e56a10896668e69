/*
 * Turns a queued cabinet id into index work for its form items, without indexing anything itself.
 * getNextIndexable loads the cabinet through the injected factory; a missing cabinet has its index
 * deleted, and a cabinet without a form is only logged. Otherwise queueFormItems writes one
 * "FormItem" queue entry per item whose new data object is Indexable, keyed "dbId,itemId" as
 * FormItemIndexWorker splits it, in batches of 100 on the session's connection.
 */
package jp.co.fenritia.insuite.smartcab.impl.search.lucene;

import java.util.Collection;

import jp.co.fenritia.insuite.common.search.IndexWatcher;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.common.search.Indexer;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetFactory;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Index worker for a whole cabinet; queues up its indexable form items.
 */
public class SmartCabinetIndexWorker implements Indexer.IndexWorker {

  private static final Log log =
      LogFactory.getLog(SmartCabinetIndexWorker.class);

  private SmartCabinetFactory smartCabinetFactory;

  public SmartCabinetIndexWorker(final SmartCabinetFactory factory) {
    this.smartCabinetFactory = factory;
  }

  /**
   * This will queue up the form items found in this cabinet, but it will NOT
   * re-index it. If the cabinet no longer exists its index is deleted.
   *
   * {@inheritDoc}
   */
  public Indexable getNextIndexable(final DatabaseSession session, final String key, 
      final long qdate) throws Exception {

    // The key is the cabinet id alone; a non-numeric key throws NumberFormatException to the
    // caller.
    final long dbId = Long.parseLong(key);

    final SmartCabinet cab = smartCabinetFactory.loadCabinet(session, dbId);
    if (cab == null) {
      // A null load is treated as a removed cabinet, so its index entries are dropped instead of
      // items being queued.
      DeletedDataRecordIndexWorker.deleteIndex(dbId);
      return null;
    }

    final SmartForm form = cab.getForm();
    if (form == null) {
      log.warn("no smartform for dbId: " + dbId);
      return null;
    }

    final SmartDatabase db = cab.getDatabase();

    // queue up an index for each dataFormItem
    final Collection<FormItem> items = form.getItemMap().values();
    queueFormItems(session, db, dbId, items);

    // Always null: the work is carried by the queue entries written above.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public String getIndexType() {
    return "SmartCabinet";
  }

  private void queueFormItems(final DatabaseSession session, final SmartDatabase db, final long dbId, Collection<FormItem> items)
  throws Exception {
    final IndexWatcher.BatchedQueuer batch = new IndexWatcher.BatchedQueuer(session.getConnection());
    try {
      int count = 0;

      batch.setIndexType("FormItem");
      for (final FormItem element : items) {
        final FormItemData dummyData = element.createNewDataObject(db);
        // A fresh data object is created only to test its type; items whose data is not Indexable
        // are never queued.
        if (!(dummyData instanceof Indexable)) {
          if (log.isTraceEnabled()) {
            log.trace("skipping non-indexable item " + element.getTypeDescriptor()
                + "  for dbId:" + dbId + " itemId: " + element.getId());
          }
          continue;
        }
        batch.setIndexKey(dbId + "," + element.getId());
        batch.addToBatch();
        // Flushes after every 100th added entry (count 99, 199, ...); with 250 items, batches go
        // out at 100 and 200 and the last 50 below.
        if (count % 100 == 99) {
          batch.executeBatch();
        }
        if (log.isTraceEnabled()) {
          log.trace("re-queued form item for dbId:" + dbId + " itemId: " + element.getId());
        }
        ++count;
      }
      // execute any waiting statements
      if (count % 100 != 0) {
        // Sends the remainder; when count is 0 or an exact multiple of 100 nothing is pending.
        batch.executeBatch();
      }
    } finally {
      // Runs even when creating a data object or sending a batch throws.
      batch.close();
    }
  }
}
