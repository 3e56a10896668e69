/*
 * Background index worker for sub-form content. addToIndexQueue enqueues a comma-joined key of
 * main database, main record, sub-form item, sub database and sub record ids. getNextIndexable
 * parses that key and loads the sub record. It removes stale entries from the sub-form full-text
 * index and, if the record still exists, re-adds each indexable item tagged with both main and sub
 * ids. Index writes happen under a lock named after the index directory, and getNextIndexable does
 * all of this itself and returns null.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import java.io.File;
import java.sql.SQLException;

import jp.co.fenritia.insuite.common.search.ContentMap;
import jp.co.fenritia.insuite.common.search.IndexWatcher;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.common.search.Indexer;
import jp.co.fenritia.insuite.common.search.MarkedForDelete;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetFactory;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.search.lucene.DeletedDataRecordIndexWorker;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.Lock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * サブ画面用のインデキシングを実施する
 *
 */
public class SubformDataRecordIndexWorker implements Indexer.IndexWorker {

	private static final Log log = LogFactory.getLog(SubformDataRecordIndexWorker.class);

	static final String normal_index_dir_name = "normal_index";
	/**
	 * Entries queued under this type, from here or from SubFormItemDataLuceneIndexer, are handed
	 * to getNextIndexable, which parses the key as five ids.
	 */
	static final String INDEX_TYPE = "SubformDataRecord";

	private final SmartCabinetFactory cabFac;

	public SubformDataRecordIndexWorker(SmartCabinetFactory cabFac) {
		this.cabFac = cabFac;
	}

	/**
	 * Opens the content map stored at index/normal_index beneath the sub-form full-text index
	 * directory.
	 */
	static ContentMap openIndex() {
		return new ContentMap(
				new File[] { new File(
						DeletedDataRecordIndexWorker.SUBFORM_FULL_TEXT_INDEX_DIR_NAME,
						"index/" + normal_index_dir_name) });
	}

	@Override
	public String getIndexType() {
		return INDEX_TYPE;
	}

	static void addToIndexQueue(DatabaseSession db, long mainDbId, long mainRecordId,
			int subFormId, long subDbId, long subRecordId) throws SQLException {
		// For example, main db 1, record 2, item 3, sub db 4 and record 5 give the key
		// "1,2,3,4,5". The queue date is the start time of the session's transaction.
		IndexWatcher.addToQueue(
				new DatabaseSessionQueryRunner(db), INDEX_TYPE,
				StringUtils.join(new Object[] {
						Long.valueOf(mainDbId), Long.valueOf(mainRecordId), Integer.valueOf(subFormId),
						Long.valueOf(subDbId), Long.valueOf(subRecordId) }, ','),
				db.getBeginTransactionDate().getTime());
	}

	@Override
	public Indexable getNextIndexable(DatabaseSession session, String key,
			long qdate) throws Exception {
		// Expects the five ids in the order addToIndexQueue writes them. A shorter key throws
		// ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
		String[] ids = StringUtils.split(key, ',');
		long mainDbId = Long.parseLong(ids[0]);
		long mainRecordId = Long.parseLong(ids[1]);
		int mainItemId = Integer.parseInt(ids[2]);
		long subDbId = Long.parseLong(ids[3]);
		long subRecordId = Long.parseLong(ids[4]);

		final SmartCabinet subCab = cabFac.loadCabinet(session, subDbId);
		// A missing sub cabinet gives a null record, which takes the delete-only branch below.
		DataRecord record = subCab == null ? null : subCab.getDatabase().get(session, subRecordId, null, null);

		// A missing or deleted sub record, or one whose sub cabinet no longer exists, is removed by
		// its sub ids only and not re-added.
		if (record == null || record.isDeleted()) {
			deleteFromIndex(subDbId, subRecordId);
		} else {
			// Deletes entries by sub ids and also by the main record's sub-form item before
			// re-adding. This way, a sub-form that now points at a different document keeps no
			// entries for the old one.
			deleteFromIndex(mainDbId, mainRecordId, mainItemId, subDbId, subRecordId);
			// 一旦indexから削除してから追加する
			addToIndex(String.valueOf(mainDbId), String.valueOf(mainRecordId),
					String.valueOf(mainItemId), record);
		}
		// Returns null because the index has already been updated directly above.
		return null;
	}

	private void deleteFromIndex(long subDbId, long subRecordId) {
		try {
			// Removes every entry tagged with this sub record, whichever main record it was
			// indexed under. Failures are logged, so the caller goes on to re-add anyway.
			MarkedForDelete marked = new MarkedForDelete(
					DeletedDataRecordIndexWorker.SUBFORM_FULL_TEXT_INDEX_DIR_NAME)
					.addCondition("sub_db_id", String.valueOf(subDbId))
					.addCondition("sub_record_id", String.valueOf(subRecordId));
			Application.getHibikiApplication().getIndexer().deleteIndex(marked);
		} catch (Exception e) {
			log.warn("failed to delete stale subform from index", e);
		}
	}

	private void deleteFromIndex(long mainDbId, long mainRecordId, int mainItemId, long subDbId, long subRecordId) {
		deleteFromIndex(subDbId, subRecordId);
		try {
			MarkedForDelete marked = new MarkedForDelete(
					DeletedDataRecordIndexWorker.SUBFORM_FULL_TEXT_INDEX_DIR_NAME)
					.addCondition("main_db_id", String.valueOf(mainDbId))
					.addCondition("main_record_id", String.valueOf(mainRecordId))
					.addCondition("main_item_id", String.valueOf(mainItemId));
			Application.getHibikiApplication().getIndexer().deleteIndex(marked);
		} catch (Exception e) {
			log.warn("failed to delete stale subform from index", e);
		}
	}

	private void addToIndex(String mainDbId, String mainRecordId,
			String mainItemId, DataRecord record) throws InterruptedException {
		Lock lock = Application.getHibikiApplication()
				.getLockManager().getLock(DeletedDataRecordIndexWorker.SUBFORM_FULL_TEXT_INDEX_DIR_NAME);
		// The lock is held for the whole pass over the record's items and released in finally. A
		// failed unlock is only logged.
		lock.lock();
		try {
			ContentMap index = openIndex();
			// Each item is indexed in its own try, so an item that throws, including on the
			// AbstractFormItemData cast, is logged and skipped.
			for (Integer itemId: record.getItemIdList()) {
				try {
					FormItemData data = record.getData(itemId.intValue());
					if (data instanceof Indexable)
						addToIndex(index, (AbstractFormItemData) data, mainDbId, mainRecordId, mainItemId);
				} catch (Exception e) {
					log.error("failed to index item " + itemId + " in " + record, e);
				}
			}
		} finally {
			try {
				lock.unlock();
			} catch (Exception e) {
				log.warn("failed to unlock subform index", e);
			}
		}
	}

	static void addToIndex(ContentMap index, AbstractFormItemData itemData,
			String mainDbId, String mainRecordId, String mainItemId)
			throws Exception {
		// Copies the item's own index info, then adds the six id fields that the deleteFromIndex
		// conditions match on.
		final Indexable.IndexInfo subInfo = new Indexable.IndexInfo();
		subInfo.addIndexInfo(((Indexable) itemData).getIndexInfo());
		subInfo.setCustomField("sub_db_id", String.valueOf(itemData.getDatabaseId()));
		subInfo.setCustomField("sub_record_id", String.valueOf(itemData.getRecordId()));
		subInfo.setCustomField("sub_item_id", String.valueOf(itemData.getItemId()));
		subInfo.setCustomField("main_db_id", mainDbId);
		subInfo.setCustomField("main_record_id", mainRecordId);
		subInfo.setCustomField("main_item_id", mainItemId);
		// The key adds the item id to the five queue ids. For example, "1,2,3,4,5,6" gives one
		// entry per item of each sub record under each main record's sub-form item.
		index.put(
				StringUtils.join(
						new Object[] { mainDbId, mainRecordId, mainItemId,
								Long.valueOf(itemData.getDatabaseId()),
								Long.valueOf(itemData.getRecordId()),
								Integer.valueOf(itemData.getItemId()) }, ','),
				subInfo);
	}

}
