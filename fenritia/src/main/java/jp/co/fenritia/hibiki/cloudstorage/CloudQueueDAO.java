package jp.co.fenritia.hibiki.cloudstorage;

import java.sql.SQLException;
import java.util.Set;

import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

/**
 * The queue of local files waiting for upload to the cloud storage.
 */
public interface CloudQueueDAO {

	void enqueue(DatabaseSessionQueryRunner q, String resourceKey, String filePath) throws SQLException;

	void enqueue(DatabaseSessionQueryRunner q, String resourceKey, Set<String> fileIds) throws SQLException;

	/** The key of the item data whose files are queued. */
	String getResourceKey(String tableName, long recordId, int itemId);
}
