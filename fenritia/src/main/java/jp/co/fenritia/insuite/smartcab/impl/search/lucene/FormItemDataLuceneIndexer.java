/*
 * Implements FullTextSearchIndexer by adding entries to the IndexWatcher queue rather than
 * indexing directly. Form item values are queued as they are, and a single deleted record is
 * queued as a lightweight DeletedDataRecord. A bulk delete queues one "DeletedDataRecords" entry
 * for the database. Index workers later pick up these entries by their type and key.
 */
package jp.co.fenritia.insuite.smartcab.impl.search.lucene;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Locale;

import jp.co.fenritia.insuite.common.search.IndexWatcher;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.impl.search.FullTextSearchIndexer;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.QueryRunner;

public class FormItemDataLuceneIndexer implements FullTextSearchIndexer {
	/** singleton */
	public static final FormItemDataLuceneIndexer singleton = new FormItemDataLuceneIndexer();

	public void indexFormItemData(QueryRunner q, Indexable d)
			throws SQLException {
		IndexWatcher.addToQueue(q, d);
	}

	public void indexDataRecord(QueryRunner q, DataRecord dr) {
		//no implementation
	}

	public void indexDataRecords(QueryRunner q, long dbId, Collection<Long> recordIds) throws Exception {
		//no implementation
	}

	public void deleteDataRecord(QueryRunner q, long dbId, long recordId)
			throws SQLException {
		IndexWatcher.addToQueue(q,new DeletedDataRecord(dbId, recordId));
	}

	/**
	 * Carries only the key "dbId,recordId" and the type "DeletedDataRecord", which
	 * DeletedDataRecordIndexWorker parses and handles; the other Indexable methods return null.
	 */
	private final class DeletedDataRecord implements Indexable{
		long recordId;
		long dbId;
		private DeletedDataRecord(long dbId, long recordId) {
			this.recordId = recordId;
			this.dbId = dbId;
		}
		public IndexInfo getIndexInfo() throws Exception {
			//no implementation
			return null;
		}
		public String getIndexDirname() {
			//no implementation
			return null;
		}
		public String getIndexKey() {
			return dbId + "," + recordId;
		}
		public Locale getLocale() {
			//no implementation
			return null;
		}
		public String getIndexableType() {
			return "DeletedDataRecord";
		}
	}

	public void deleteDataRecords(DatabaseSessionQueryRunner q, long dbId, Collection recordIds)
			throws SQLException {
		// queue one entry for the whole database; records deleted after this time are looked up later
		Long now = new Long(System.currentTimeMillis());
		// The key is the bare database id, which DeletedDataRecordsIndexWorker reads with new
		// Long(key) before looking up records deleted after the entry's time.
		IndexWatcher.addToQueue(q, "DeletedDataRecords", String.valueOf(dbId), now);
	}

}
