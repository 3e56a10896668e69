/*
 * Keeps a database queue of files waiting to move to cloud storage, each row keyed by a resource
 * key of the form "table,recordId,itemId" plus a repository file id. The enqueue methods add rows
 * only for files that exist in the repository. peek returns the oldest rows grouped by resource
 * key. uploadAndDequeue uploads each file and its thumbnail, then, in one transaction per file,
 * rewrites PARAM1 in the referenced table from the local id to the cloud id and deletes the queue
 * row, and finally queues the local file for deletion. The constructor can check that the queue
 * table exists.
 */
package jp.co.fenritia.hibiki.cloudstorage;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CloudFileQueueDAO implements CloudQueueDAO {
	private static final Log log = LogFactory.getLog(CloudFileQueueDAO.class);

	/**
	 * A missing file is only logged. The insert-select with "where not exists" turns an already
	 * queued (resourceKey, filePath) pair into a no-op instead of a primary-key clash.
	 */
	@Override
	public void enqueue(final DatabaseSessionQueryRunner q, final String resourceKey, final String filePath)
			throws SQLException {
		if (!FileDAO.getInstance().exists(filePath)) {
			log.warn(String.format("File \"%s\" not found, data inconsistent.", filePath));
			return;
		}
		
		// This timestamp fills REG_DATE, which peek sorts on to pick the oldest entries.
		String timestamp = DateUtil.serializeDate();
		String insertSql = "insert into TBL_BRD_CLOUD_FILE_QUEUE (RESOURCE_KEY,FILE_PATH,REG_DATE)";
		String selectSql = "select ?,?,? from DUAL";
		String whereSql = "where not exists (select 1 from TBL_BRD_CLOUD_FILE_QUEUE where RESOURCE_KEY=? and FILE_PATH=?)";

		String sql = String.format("%s %s %s", insertSql, selectSql, whereSql);
		// Bind order follows the placeholders: the three in the select take resourceKey, filePath
		// and timestamp, and the two in the subquery take resourceKey and filePath again.
		q.update(sql, resourceKey, filePath, timestamp, resourceKey, filePath);
	}

	/**
	 * The input is a Set, so no id is repeated within one call. Unlike the single-file form there
	 * is no not-exists guard, so the table's primary key on the pair decides the outcome for a
	 * pair that is already queued.
	 */
	@Override
	public void enqueue(final DatabaseSessionQueryRunner q, final String resourceKey, final Set<String> fileIds)
			throws SQLException {
		Set<String> existFileIds = Sets.newHashSet();
		for (String fileId : fileIds) {
			if (FileDAO.getInstance().exists(fileId)) {
				existFileIds.add(fileId);
			} else {
				log.warn(String.format("File \"%s\" not found, data inconsistent.", fileId));
			}
		}
		// If no id survives the existence filter, no statement is sent.
		if (existFileIds.isEmpty()) {
			return;
		}
		
		String sql = "insert into TBL_BRD_CLOUD_FILE_QUEUE (RESOURCE_KEY,FILE_PATH,REG_DATE) values (?,?,?)";
		String timestamp = DateUtil.serializeDate();
		// One parameter row per existing id, and every row shares the same REG_DATE.
		Object[][] params = new Object[existFileIds.size()][];
		int index = 0;
		for (String fileId : existFileIds) {
			params[index++] = new Object[] { resourceKey, fileId, timestamp };
		}
		q.batch(sql, params);
	}
	
	/**
	 * Returns the number of rows deleted. Zero means the pair was not queued, which
	 * replaceParam1AndDequeue treats as a failure.
	 */
	private int dequeue(final DatabaseSessionQueryRunner q, final String resourceKey, final String filePath)
			throws SQLException {
		String sql = "delete from TBL_BRD_CLOUD_FILE_QUEUE where RESOURCE_KEY=? and FILE_PATH=?";
		return q.update(sql, resourceKey, filePath);
	}
	
	/**
	 * The key must split into exactly three parts with all-digit second and third parts. For
	 * example, "TBL_X,42,3" gives table TBL_X, record 42 and item 3. Returns false for a bad key,
	 * an empty list, or when nothing was uploaded. Returns true once any upload happened, even if
	 * every later database step failed. An IOException from an upload propagates and leaves this
	 * key's rows queued.
	 */
	protected boolean uploadAndDequeue(final CloudStorageDAO dao, final String resourceKey, final List<String> fileIds)
			throws IOException, SQLException {
		String[] arr = resourceKey.split(",");
		if (arr.length != 3 || !StringUtils.isNumeric(arr[1]) || !StringUtils.isNumeric(arr[2])) {
			log.error(String.format("RESOURCE_KEY '%s' is mal-formatted, ignored", resourceKey));
			return false;
		}
		if (fileIds.isEmpty()) {
			return false;
		}
		
		Map<String, String> fileIdMap = Maps.newHashMap();
		for (String fileId : fileIds) {
			Path path = FileDAO.getInstance().getRepositoryPath(fileId);
			// Only regular files are uploaded. A missing path is logged and its queue row is kept
			// for the next pass.
			if (path != null && Files.isRegularFile(path)) {
				String cloudFileId = dao.upload(path);
				log.info(String.format("Uploaded file %s to cloud as %s", path, cloudFileId));
				fileIdMap.put(fileId, cloudFileId);
	
				// try uploading thumbnail file if exists
				String thumbnailFileId = FileDAO.getInstance().getThumbnailFileId(fileId);
				if (thumbnailFileId == null) {
					continue;
				}
				Path thumbFile = FileDAO.getInstance().getRepositoryPath(thumbnailFileId);
				if (Files.isRegularFile(thumbFile)) {
					// The cloud name of the thumbnail comes from calling getThumbnailFileId on the
					// new cloud id, not from the local thumbnail id. The thumbnail never enters
					// fileIdMap, so it gets no PARAM1 rewrite or dequeue of its own.
					String thumbnailCloudFileId = FileDAO.getInstance().getThumbnailFileId(cloudFileId);
					dao.upload(thumbnailCloudFileId, thumbFile);
					log.info(String.format("Uploaded thumbnail %s to cloud as %s", thumbFile, thumbnailCloudFileId));
				}
			} else {
				log.warn(String.format("File \"%s\" does not exist, ignored", path));
			}
		}
		if (fileIdMap.isEmpty()) {
			return false;
		}
	
		String tableName = arr[0];
		long recordId = Long.parseLong(arr[1]);
		int itemId = Integer.parseInt(arr[2]);
		// Each file gets its own transaction. If one fails, that failure is logged and the other
		// files go on. Its row stays queued, so a later pass uploads the file again.
		// CloudDeleterDAO.enqueue runs only after the commit, because the exception skips it.
		for (Map.Entry<String, String> entry : fileIdMap.entrySet()) {
			String fileId = entry.getKey();
			String cloudFileId = entry.getValue();
			try {
				replaceParam1AndDequeue(tableName, recordId, itemId, fileId, cloudFileId);
	
				// enqueue a delete task
				CloudDeleterDAO.enqueue(fileId);
			} catch (SQLException e) {
				log.warn("Failed replace and dequeue, left for next retry.", e);
			}
		}

		return true;
	}
	
	/**
	 * Returns up to batchSize rows ordered by REG_DATE. On Oracle the sort sits in a subquery
	 * because rownum is applied before an outer order by. Other databases use LIMIT. batchSize is
	 * formatted into the SQL text as an integer.
	 */
	protected ListMultimap<String, String> peek(final int batchSize) throws SQLException {
		try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
			String product = Application.getHibikiApplication().getDatabaseProductName();
			String sql;
			if (DatabaseSessionJDBC.isOracle(product)) {
				// order first, then limit, so the oldest entries are taken
				sql = String.format(
						"select RESOURCE_KEY,FILE_PATH from (select RESOURCE_KEY,FILE_PATH from TBL_BRD_CLOUD_FILE_QUEUE order by REG_DATE) where rownum<=%d", batchSize);
			} else {
				sql = String.format(
						"select RESOURCE_KEY,FILE_PATH from TBL_BRD_CLOUD_FILE_QUEUE order by REG_DATE limit %d", batchSize);
			}

			return new DatabaseSessionQueryRunner().query(sql,
					new ResultSetHandler<ListMultimap<String, String>>() {
				@Override
				public ListMultimap<String, String> handle(final ResultSet rs) throws SQLException {
					// ArrayListMultimap keeps file paths in row order within a key. The order of
					// its keys is not guaranteed, so callers iterating keySet do not strictly
					// process the oldest key first.
					ListMultimap<String, String> result = ArrayListMultimap.create();
					while (rs.next()) {
						result.put(rs.getString("RESOURCE_KEY"), rs.getString("FILE_PATH"));
					}
					return result;
				}

			});
		}
	}

	protected CloudFileQueueDAO() throws SQLException, InterruptedException {
		// The check runs by default. Boolean.valueOf yields false for any property value other
		// than "true" (ignoring case), so any other value skips it.
		if (Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup", "true"))) {
			// Auto-check database schema
			TableDefinition table = getTableDefinition();
			TableUtils.requireTable(table);
		}
	}

	/**
	 * The primary key on (RESOURCE_KEY, FILE_PATH) allows one row per file per resource, and the
	 * REG_DATE index serves peek's ordering.
	 */
	private TableDefinition getTableDefinition() {
		TableDefinition table = new TableDefinition("TBL_BRD_CLOUD_FILE_QUEUE");
		table.addColumn("RESOURCE_KEY",	"VARCHAR2(150)", false);
		table.addColumn("FILE_PATH", 	"VARCHAR2(480)", false);
		table.addColumn("REG_DATE", 	"VARCHAR2(19)",  true);
		table.setPrimaryKey(new String[] { "RESOURCE_KEY", "FILE_PATH" });
		table.addIndex("REG_DATE", "IDX_BRD_CLOUD_FILE_QUEUE_1");
		return table;
	}

	/**
	 * For example, ("TBL_X", 42, 3) gives "TBL_X,42,3", the shape uploadAndDequeue parses back. A
	 * table name containing a comma splits into more than three parts and is rejected there.
	 */
	@Override
	public String getResourceKey(final String tableName, final long recordId, final int itemId) {
		return String.format("%s,%d,%d", tableName, recordId, itemId);
	}
	
	/**
	 * Commit is reached only when both the PARAM1 update and the delete affect at least one row.
	 * Otherwise a SQLException is thrown before the commit.
	 */
	private void replaceParam1AndDequeue(final String tableName, final long recordId, final int itemId,
			final String fileId, final String cloudFileId) throws SQLException {
		try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
			db.beginTransaction();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
	
			// update PARAM1
			int ret = replaceParam1(q, tableName, recordId, itemId, fileId, cloudFileId);
			if (ret <= 0) {
				throw new SQLException(
						String.format("Failed replacing PARAM1 in table %s from %s to %s, aborted", tableName, fileId, cloudFileId));
			}
			log.info(String.format("Replaced %d PARAM1 in table %s from %s to %s", ret, tableName, fileId, cloudFileId));
	
			// dequeue once PARAM1 is updated
			ret = dequeue(q, getResourceKey(tableName, recordId, itemId), fileId);
			if (ret <= 0) {
				throw new SQLException(
						String.format("Failed dequeueing %s:%s", getResourceKey(tableName, recordId, itemId), fileId));
			}
			log.info(String.format("Dequeued %s:%s", getResourceKey(tableName, recordId, itemId), fileId));
	
			db.commit();
		}
	}
	
	/**
	 * Builds "update <table> set PARAM1=? where RECORD_ID=? and ITEM_ID=? and PARAM1=?". The table
	 * name is formatted into the text, not bound. Matching on the old PARAM1 means a row already
	 * rewritten returns 0.
	 */
	private int replaceParam1(final DatabaseSessionQueryRunner q, final String tableName, final long recordId,
			final int itemId, final String fileId, final String cloudFileId) throws SQLException {
		List<String> wheres = Lists.newArrayList();
		List<Object> binds  = Lists.newArrayList();
		wheres.add("RECORD_ID=?");
		binds.add(recordId);
		wheres.add("ITEM_ID=?");
		binds.add(itemId);
		wheres.add("PARAM1=?");
		binds.add(fileId);
		String sql = String.format("update %s set PARAM1=? where %s", tableName, Joiner.on(" and ").join(wheres));
	
		// The cloud id is inserted at index 0 so it binds to the SET placeholder ahead of the
		// three WHERE values.
		binds.add(0, cloudFileId);
		return q.update(sql, binds.toArray());
	}
	
	/**
	 * Runs one peek and then uploads key by key. Any IOException or SQLException escaping
	 * uploadAndDequeue stops the remaining keys and propagates.
	 */
	public void drain(final CloudStorageDAO dao, final int maxEntries) throws SQLException, IOException {
		ListMultimap<String, String> fileEntries = peek(maxEntries);
		for (String resourceKey : fileEntries.keySet()) {
			List<String> fileIds = fileEntries.get(resourceKey);
			uploadAndDequeue(dao, resourceKey, fileIds);
		}
	}
	
}
