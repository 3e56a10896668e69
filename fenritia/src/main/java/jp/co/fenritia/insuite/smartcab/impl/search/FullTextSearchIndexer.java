/*
 * Declares the full-text index operations that callers use: indexing one form item value or one
 * data record, and removing one record or a set of records from a database. Every operation takes
 * a query runner and may throw.
 */
package jp.co.fenritia.insuite.smartcab.impl.search;

import java.util.Collection;

import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.QueryRunner;

public interface FullTextSearchIndexer {

	public void indexFormItemData(QueryRunner q, Indexable d) throws Exception;

	public void indexDataRecord(QueryRunner q, DataRecord dr) throws Exception;

	public void deleteDataRecord(QueryRunner q, long dbId, long recordId)
			throws Exception;

	public void deleteDataRecords(DatabaseSessionQueryRunner q, long dbId, Collection recordIds)
			throws Exception;

}
