/*
 * Expands queued "DataRecord" entries into per-item "FormItemData" entries.
 * receiveDataRecordIdList queues one "dbId,recordId" key per record. When the worker later
 * receives such a key, getNextIndexable loads the record's cabinet and queues one key for each
 * form item whose data object is Indexable, and BatchedFormItemDataIndexer then loads those keys.
 * The worker itself returns no indexable.
 */
package jp.co.fenritia.insuite.smartcab.impl.search.lucene;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import jp.co.fenritia.insuite.common.search.IndexWatcher;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.common.search.Indexer;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetFactory;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * indexer of DataRecord
 */
public class DataRecordIndexWorker implements Indexer.IndexWorker {
	private static final Log log = LogFactory.getLog(DataRecordIndexWorker.class);
	private final SmartCabinetFactory smartCabinetFactory;

	public DataRecordIndexWorker(SmartCabinetFactory factory) {
		this.smartCabinetFactory = factory;
	}
	
	/**
	 * {@inheritDoc}
	 * @param qdate ignored
	 */
	public Indexable getNextIndexable(DatabaseSession session, String key, long qdate) throws Exception {
		String[] ids = StringUtils.split(key, ',');
		long dbId = new Long(ids[0]);
		long recordId = new Long(ids[1]);
		queueFormItemDataForRecord(session, smartCabinetFactory, dbId, recordId);
		return null;
	}

	public static void receiveDataRecordIdList(DatabaseSession db, long dbId, List<Long> idList) throws SQLException {
		IndexWatcher.BatchedQueuer batch = new IndexWatcher.BatchedQueuer(db.getConnection());
		try {
			int count = 0;
			batch.setIndexType("DataRecord");
			for(long recordId : idList) {
				batch.setIndexKey(dbId + "," + recordId);
				batch.addToBatch();
				// The batch is flushed after every 100 added keys and once more for a remainder.
				// With 250 ids it executes after the 100th and 200th keys and then for the last
				// 50; 200 ids need no final flush, and an empty list executes nothing. The queuer
				// is closed in finally, but batches already executed stay queued if a later one
				// fails.
				if(count % 100 == 99) batch.executeBatch();
				if(log.isTraceEnabled())
					log.trace("re-queued form item data for dbId:" + dbId + " recordId:" + recordId);
				count++;
			}
			if(count % 100 != 0) batch.executeBatch();
		}
		finally {
			batch.close();
		}
	}

	private void queueFormItemDataForRecord(DatabaseSession session, SmartCabinetFactory smartCabinetFactory, long dbId, long recordId) throws Exception {
		// A missing cabinet is only logged, and its record produces no FormItemData entries.
		SmartCabinet cab = smartCabinetFactory.loadCabinet(session, dbId);
		if (cab == null) {
			log.warn("cabinet " + dbId + " no longer exists. Record " + recordId + " will not be indexed");
			return;
		}
		SmartForm form = cab.getForm();
		Collection<FormItem> items = form.getItemMap().values();
		IndexWatcher.BatchedQueuer batch = new IndexWatcher.BatchedQueuer(session.getConnection());
		try {
			int count = 0;
			batch.setIndexType("FormItemData");
			// A fresh data object is created for each item only to test its type, so the decision
			// depends on the item kind, not on stored values. Counting and flushing follow the
			// same 100-key rule as receiveDataRecordIdList.
			for(FormItem element : items) {
				// only add if FormItemData is Indexable
				if(element.createNewDataObject(cab.getDatabase()) instanceof Indexable) {
					batch.setIndexKey(AbstractFormItemDataDAO.getFullTextIndexKey(dbId, recordId, element.getId()));
					batch.addToBatch();
					if(count % 100 == 99) batch.executeBatch();
					if(log.isTraceEnabled())
						log.trace("re-queued form item data for dbId:" + dbId + " recordId:" + recordId + " itemId: " + element.getId());
					count++;
				}
			}
			if(count % 100 != 0) batch.executeBatch();
		}
		finally {
			batch.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getIndexType() {
		return "DataRecord";
	}
}
