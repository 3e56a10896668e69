/*
 * Queues sub-form indexing work for data records instead of indexing them on the spot.
 * indexDataRecord skips new records and passes a single record id to indexDataRecords. That method
 * resolves the binder for the database, asks SubFormGenLinkDAO for an index key per record, and
 * adds each non-null key to the IndexWatcher queue under the sub-form worker's index type.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import java.util.Arrays;
import java.util.Collection;

import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.common.search.IndexWatcher;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.search.lucene.FormItemDataLuceneIndexer;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.logging.LogFactory;

public class SubFormItemDataLuceneIndexer extends FormItemDataLuceneIndexer {

	@Override
	public void indexDataRecord(QueryRunner queryRunner, DataRecord record) {
		// 新規登録レコードでまだ入力されていない ⇒ 登録しない
		if (record instanceof DataRecordImpl && ((DataRecordImpl) record).isNew())
			return;
		// Exceptions are logged as warnings and not rethrown, so a failed queueing leaves only a
		// log entry.
		try {
			indexDataRecords(queryRunner, record.getDbId(), Arrays.asList(record.getRecordId()));
		} catch (Exception e) {
			LogFactory.getLog(getClass()).warn("failed to index subform data for " + record, e);
		}
	}

	@Override
	public void indexDataRecords(
			QueryRunner queryRunner, long dbId, Collection<Long> recordIds)
	throws Exception {
		SubFormGenLinkDAO dao = new SubFormGenLinkDAO();
		Long binderId = new BinderDAO().getBinderIdFromDbId(dbId);
		// With no binder for this database, nothing is queued for any of the given records.
		if (binderId == null)
			return;
		// One timestamp is taken for the whole batch, so every key queued in this call carries the
		// same queue date.
		long qDate = System.currentTimeMillis();
		for (long recordId: recordIds) {
			String key = dao.getSubFormIndexableKey(queryRunner, binderId,
					dbId, recordId);
			// A null key means this record has nothing to index as a sub-form, so it is skipped.
			if (key == null)
				continue;
			IndexWatcher.addToQueue(
					queryRunner, SubformDataRecordIndexWorker.INDEX_TYPE, key, qDate);
		}
	}

}
