/*
 * Keeps a database queue of file IDs whose local copies are to be removed, and drains it in
 * batches. enqueue records an ID with the current serialized time. dequeue selects IDs queued
 * before a cutoff a given number of hours back, oldest first. For each ID it deletes the
 * repository file and its thumbnail and removes the ID's queue rows, and it queries again while a
 * full batch came back. initdb makes sure the queue table exists, unless the startup schema check
 * is turned off by a system property.
 */
package jp.co.fenritia.hibiki.cloudstorage;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CloudDeleter関連のラップした機能
 *
 * TBL_BRD_CLOUD_DELETER_QUEUE
 */
public class CloudDeleterDAO {
	/**
	 * Upper bound on the rows fetched by one query in dequeue; a batch of exactly this size
	 * triggers another query.
	 */
	private static final int DEQUEUE_BATCH_SIZE = 100000;
	private static final Log log = LogFactory.getLog(CloudDeleterDAO.class);
	
	private CloudDeleterDAO() {
		// NOP
	}

	/**
	 * create fileQueueTable in database.
	 * @throws InterruptedException 
	 * @throws SQLException 
	 */
	protected static void initdb() throws SQLException, InterruptedException {
		// Only the text "true", in any case, enables the check; when the property is absent the
		// default enables it.
		if (Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup", "true"))) {
			TableDefinition table = getTableDefinition();
			TableUtils.requireTable(table);
		}
	}
	
	private static TableDefinition getTableDefinition() {
		TableDefinition table = new TableDefinition("TBL_BRD_CLOUD_DELETER_QUEUE");
		table.addColumn("FILE_PATH", "VARCHAR2(480)", false);
		table.addColumn("REG_DATE", "VARCHAR2(19)", false);
		table.setPrimaryKey(new String[]{"FILE_PATH", "REG_DATE"});
		// Supports the REG_DATE range filter and the ordering used by dequeue.
		table.addIndex("REG_DATE", "IDX_BRD_CLOUD_DELETER_QUEUE_1");
		return table;
	}
	
	/**
	 * 現在日時で削除対象ファイルをFileQueueTableに追加する。
	 * FilePath,RegDateはPrimaryKeyのため同一PKのレコードが存在する場合は追加できない。
	 * 
	 * @param fileId 削除対象ファイルのファイルID
	 * @throws SQLException データベース例外
	 */
	public static void enqueue(String fileId) throws SQLException {
		String sql = "insert into TBL_BRD_CLOUD_DELETER_QUEUE (FILE_PATH, REG_DATE) values (?,?)";
		String enqueueDate = DateUtil.serializeDate();
		new DatabaseSessionQueryRunner().update(sql, fileId, enqueueDate);
	}
	
	/**
	 * cloudストレージ上から既に削除されたファイルIDをqueueから取り出してローカルから一括削除する
	 * @param delayInHours 削除予定が上記時間を超えたファイルを名目対象にする 
	 * @throws IOException 
	 * @throws SQLException 
	 */
	public static void dequeue(int delayInHours) throws SQLException, IOException {
		Calendar cal = Calendar.getInstance();
		// Example: with delayInHours 24 and a run at 05:30, the cutoff is 05:30 the day before,
		// and only rows registered strictly before it are selected.
		cal.add(Calendar.HOUR, -delayInHours);
		String expiredDate = DateUtil.serializeDate(cal.getTime());
		
		String dbProductName = Application.getHibikiApplication().getDatabaseProductName();
		List<String> wheres = Lists.newArrayList("REG_DATE<?");
		final List<Object> binds = Lists.newArrayList();
		binds.add(expiredDate);

		final String limits;
		// For Oracle the row cap becomes a bound ROWNUM condition; other products get a literal
		// LIMIT after ORDER BY.
		if (DatabaseSessionJDBC.isOracle(dbProductName)) {
			wheres.add("ROWNUM<=?");
			binds.add(DEQUEUE_BATCH_SIZE);
			limits = "";
		}
		else {
			// non-Oracle databases use LIMIT
			limits = " limit " + DEQUEUE_BATCH_SIZE;
		}
		
		// For a non-Oracle database this gives: select FILE_PATH from TBL_BRD_CLOUD_DELETER_QUEUE
		// where REG_DATE<? order by REG_DATE limit 100000.
		final String sql = String.format("select FILE_PATH from TBL_BRD_CLOUD_DELETER_QUEUE where %s order by REG_DATE%s", StringUtils.join(wheres, " and "), limits);
		int totalDeleted = 0;
		int recordDeleted = 0;
		
		try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			List<String> fileIds;
			// Each pass deletes the rows it read, so the same query then returns the next batch; a
			// short batch means nothing older than the cutoff is left, and the loop stops.
			do {
				fileIds = q.query(sql, ImprovedScalarListHandler.stringListHandler, binds.toArray());
				for (String fileId : fileIds) {
					// A file already missing on disk adds 0 to totalDeleted, but its queue rows
					// are still removed, so it is not retried.
					totalDeleted += deleteLocalFile(fileId);		
					recordDeleted += deleteQueueRecord(q, fileId);
				} 
			}
			while (!fileIds.isEmpty() && (fileIds.size() >= DEQUEUE_BATCH_SIZE));
			
			final String selSql = "select count(*) from TBL_BRD_CLOUD_DELETER_QUEUE";
			// Counts every row still queued, including rows newer than the cutoff.
			int remain = new DatabaseSessionQueryRunner().query(selSql, ImprovedScalarHandler.integerHandler);
			log.info(String.format("CloudDeleter %d files deleted, %d records deleted, %d records remaining.", totalDeleted, recordDeleted, remain));
		}
	}

	/**
	 * Matches on FILE_PATH alone, so every queued row for that path is removed, including rows
	 * registered after the cutoff; it returns the number of rows removed.
	 */
	private static int deleteQueueRecord(DatabaseSessionQueryRunner q, String fileId) throws SQLException {
		final String delSql = "delete from TBL_BRD_CLOUD_DELETER_QUEUE where FILE_PATH=?";
		return q.update(delSql, fileId);
	}

	private static int deleteLocalFile(String fileId) throws IOException {
		Path repositoryFile = FileDAO.getInstance().getRepositoryPath(fileId);
		// deleteIfExists returns false instead of throwing when the file is absent.
		boolean ret = Files.deleteIfExists(repositoryFile);
		if (ret) {
			log.info(String.format("Deleted file %s", repositoryFile));			
		}
		else {
			log.info(String.format("File %s not found and not deleted", repositoryFile));
		}

		// A null thumbnail ID skips thumbnail handling; deleting a thumbnail never changes the
		// returned count.
		String thumbFileId = FileDAO.getInstance().getThumbnailFileId(fileId);
		if (thumbFileId != null) {
			Path thumbFile = FileDAO.getInstance().getRepositoryPath(thumbFileId);
			if (Files.exists(thumbFile)) {
				boolean ret2 = Files.deleteIfExists(thumbFile);
				if (ret2) {
					log.info(String.format("Deleted thumbnail %s", thumbFile));
				}
				else {
					log.info(String.format("Thumbnail %s not found and not deleted", thumbFile));
				}
			}
		}
		
		// Returns 1 only when the main repository file was actually removed.
		return (ret) ? 1 : 0;
	}
}
