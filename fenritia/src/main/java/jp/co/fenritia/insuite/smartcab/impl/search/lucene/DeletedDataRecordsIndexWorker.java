/*
 * Handles a "DeletedDataRecords" entry whose key is a bare database id. It loads the cabinet, asks
 * DataRecordDAO for the ids of records deleted after the entry's qdate, and removes their
 * documents from the cabinet and subform indexes.
 */
package jp.co.fenritia.insuite.smartcab.impl.search.lucene;

import java.util.Collection;
import java.util.Date;

import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.common.search.Indexer;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetFactory;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.DataRecordDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

/**
 * bulk indexer for deleted DataRecord
 * 
 * @param key
 *            database id
 */
public class DeletedDataRecordsIndexWorker implements Indexer.IndexWorker {

	private SmartCabinetFactory smartCabinetFactory;

	public DeletedDataRecordsIndexWorker(SmartCabinetFactory factory) {
		this.smartCabinetFactory = factory;
	}

	/**
	 * {@inheritDoc}
	 */
	public Indexable getNextIndexable(DatabaseSession session, String key,
			long qdate) throws Exception {
		Long dbId = new Long(key);
		// qdate is taken as epoch milliseconds for the deleted-after query.
		Date qDate = new Date(qdate);
		SmartCabinet cab = smartCabinetFactory.loadCabinet(session,
				dbId.longValue());
		// A missing cabinet, or a database that is not SmartDatabaseImpl, deletes nothing.
		if (cab != null) {
			SmartDatabase db = cab.getDatabase();
			if(db instanceof SmartDatabaseImpl) {
				Collection<Long> recIds = DataRecordDAO.singleton
						.getRecordIdsDeletedAfter(new DatabaseSessionQueryRunner(session), (SmartDatabaseImpl) db, qDate);
				DeletedDataRecordIndexWorker.deleteIndex(dbId, recIds);
				DeletedDataRecordIndexWorker.deleteFromSubFormIndex(dbId, recIds);
			}
		}
		// An EmptyIndexable carrying the key, type and qdate is returned in every case, unlike the
		// single-record worker, which returns null.
		return new Indexer.EmptyIndexable(key, this.getIndexType(), Long
				.valueOf(qdate));
	}

	/**
	 * {@inheritDoc}
	 */
	public String getIndexType() {
		return "DeletedDataRecords";
	}
}
