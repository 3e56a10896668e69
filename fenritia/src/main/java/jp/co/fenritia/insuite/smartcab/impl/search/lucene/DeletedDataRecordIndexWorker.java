/*
 * Removes documents from the full-text indexes when records or whole cabinets disappear. The
 * static helpers build MarkedForDelete conditions on the cabinet index, by dbId and optionally
 * restricted to recordIds. They also build conditions on a separate subform index, matching
 * documents where the database is the subform side and where it is the main side. Each delete runs
 * in its own try block, so a failure is logged as a warning and the next delete still runs.
 * getNextIndexable handles one "dbId,recordId" key and returns null.
 */
package jp.co.fenritia.insuite.smartcab.impl.search.lucene;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.common.search.Indexer;
import jp.co.fenritia.insuite.common.search.MarkedForDelete;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * indexer for deleting index
 */

public class DeletedDataRecordIndexWorker implements Indexer.IndexWorker {
	private static final Log log = LogFactory.getLog(DeletedDataRecordIndexWorker.class);
	/**
	 * Computed once, when the class loads, from the application data directory.
	 */
	public static final String SUBFORM_FULL_TEXT_INDEX_DIR_NAME = Application.getHibikiApplication().getDataDirectory() + "/brd" + "/index" + "/subform";

	static void deleteFromSubFormIndex(long dbId, Collection<Long> recordIds) {
		// Without a subform index directory there is nothing to delete, so the method returns
		// before building any request.
		if(!new File(SUBFORM_FULL_TEXT_INDEX_DIR_NAME).exists()) {
			return;
		}
		try {
			MarkedForDelete marked = new MarkedForDelete(SUBFORM_FULL_TEXT_INDEX_DIR_NAME).addCondition("sub_db_id", String.valueOf(dbId)).addCondition("sub_record_id", recordIds);
			Application.getHibikiApplication().getIndexer().deleteIndex(marked);
		} catch (Exception e) {
			log.warn("failed to delete stale subform data from index", e);
		}
		try {
			MarkedForDelete marked = new MarkedForDelete(SUBFORM_FULL_TEXT_INDEX_DIR_NAME).addCondition("main_db_id", String.valueOf(dbId)).addCondition("main_record_id", recordIds);
			Application.getHibikiApplication().getIndexer().deleteIndex(marked);
		} catch (Exception e) {
			log.warn("failed to delete stale subform data from index", e);
		}
	}

	/**
	 * remove all index for dbId
	 * @param dbId database id
	 */
	static void deleteIndex(long dbId){
		try {
			// Matching on dbId alone removes every document of the cabinet, whatever its record.
			MarkedForDelete marked = new MarkedForDelete(SmartDatabaseImpl.FULL_TEXT_INDEX_DIR_NAME).addCondition("dbId", String.valueOf(dbId));
			Application.getHibikiApplication().getIndexer().deleteIndex(marked);
			log.info("Deleted all indices on dbId=" + dbId);
		} catch (Exception e) {
			log.warn("failed to delete stale cabinet " + dbId + " from index", e);
		}
		deleteFromSubFormIndex(dbId);
	}
	
	/**
	 * remove indices of several records
	 * @param dbId database id
	 * @param recordIds records in database
	 */
	static void deleteIndex(long dbId, Collection<Long> recordIds) {
		// A null or empty id collection returns at once, so neither the cabinet index nor the
		// subform index is touched.
		if(recordIds == null || recordIds.isEmpty()) return;
		try {
			MarkedForDelete marked = new MarkedForDelete(SmartDatabaseImpl.FULL_TEXT_INDEX_DIR_NAME)
			.addCondition("dbId", String.valueOf(dbId))
			.addCondition("recordId", recordIds);
			Application.getHibikiApplication().getIndexer().deleteIndex(marked);
			log.info("Deleted " + recordIds.size() + " indices on dbId=" + dbId);
		} catch (Exception e) {
			log.warn("failed to delete stale record data from index", e);
		}
		deleteFromSubFormIndex(dbId, recordIds);
	}
	static void deleteFromSubFormIndex(long dbId) {
		if(!new File(SUBFORM_FULL_TEXT_INDEX_DIR_NAME).exists()) return;
		try {
			MarkedForDelete marked = new MarkedForDelete(SUBFORM_FULL_TEXT_INDEX_DIR_NAME).addCondition("sub_db_id", String.valueOf(dbId));
			Application.getHibikiApplication().getIndexer().deleteIndex(marked);
		} catch (Exception e) {
			log.warn("failed to delete stale subform data from index", e);
		}
		try {
			MarkedForDelete marked = new MarkedForDelete(SUBFORM_FULL_TEXT_INDEX_DIR_NAME).addCondition("main_db_id", String.valueOf(dbId));
			Application.getHibikiApplication().getIndexer().deleteIndex(marked);
		} catch (Exception e) {
			log.warn("failed to delete stale subform data from index", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Indexable getNextIndexable(DatabaseSession session, String key, long qdate) throws Exception {
		// The key matches the one built by the DeletedDataRecord entries that
		// FormItemDataLuceneIndexer.deleteDataRecord queues. A key with fewer than two ids throws
		// from the array access.
		String[] ids = StringUtils.split(key, ',');
		Long dbId = new Long(ids[0]);
		Long recordId = new Long(ids[1]);
		//remove from index
		Collection<Long> recIds = new ArrayList<Long>();
		// The single record is wrapped in a collection so that the bulk deleteIndex path can be
		// reused.
		recIds.add(recordId);
		deleteIndex(dbId, recIds);
		deleteFromSubFormIndex(dbId, recIds);
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getIndexType() {
		return "DeletedDataRecord";
	}
}
