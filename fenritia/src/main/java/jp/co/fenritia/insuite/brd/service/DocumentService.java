/*
 * Permanently removes a binder's documents (data records) together with their files on disk and in
 * the local file store, manages per-document edit locks, copies item data into a new record of the
 * same binder, and groups inheritable form items by block. purgeDocument drives a purge in a fixed
 * order: it checks the binder lock and that every id is already logically deleted, then locks each
 * record. It then removes files before rows, and finally releases the locks. The file helpers
 * share getRecordDirectory, which maps a record id to a two-level subdirectory under the binder's
 * base directory inside the application data directory. The static lock methods combine
 * DocumentAuthorityChecker results with the stored DocLock, while the instance methods are reached
 * through the singleton because the constructor is private.
 */
package jp.co.fenritia.insuite.brd.service;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.api.smartdb.SmartLock;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.AuthorityException;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.LockException;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.api.service.SmartLockImpl;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.BinderImpl;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormBlockList;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.ContainerData;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;
import jp.co.fenritia.insuite.smartcab.impl.search.lucene.DataRecordIndexWorker;
import jp.co.fenritia.insuite.smartcab.lock.DocLock;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.TwoScalars;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ドキュメント関連のメソッド群
 */
public class DocumentService {
    // ロガー
    private static Log log = LogFactory.getLog(DocumentService.class);

    /**
     * インスタンス
     */
    public static final DocumentService singleton = new DocumentService();

    /**
     * コンストラクタ生成権限の制約のためprivateに
     */
    private DocumentService() {
    }

    /**
     * Obtain a lock of a current record.
     */
    public static class DocumentLock {
        /**
         * The per-record lock helper, built with two null arguments; lock() and unlock() delegate
         * to its recordLock and recordUnLock.
         */
        LockDocument lock;
        private final long binderId;
        private final long recordId;

        /**
         * The ids are only stored here; recordLock is first called from lock().
         */
        public DocumentLock(long binderId, long recordId) {
            this.binderId = binderId;
            this.recordId = recordId;
            this.lock = new LockDocument(null, null);
        }

        /**
         * Any exception from recordLock propagates, and lockDocuments relies on this to detect a
         * record that could not be locked.
         */
        public void lock() {
            this.lock.recordLock(this.binderId, this.recordId);
        }

        /**
         * Takes no ids, so it acts on the same LockDocument instance that lock() used;
         * purgeDocument and lockDocuments call it inside try/catch and ignore its failures.
         */
        public void unlock() {
            this.lock.recordUnLock();
        }
    }

    /**
     * DataRecordを物理削除する
     * 
     * @param db
     * @param binder
     * @param recordIds
     * @param updAccount
     * @throws Exception
     */
    public void purgeDocument(DatabaseSession db, BinderImpl binder, List<Long> recordIds, Account updAccount)
            throws Exception {
        // Null or empty input returns before any lock check, query or file access, so purging
        // nothing never throws.
        if (recordIds == null || recordIds.isEmpty()) {
            return;
        }
        // 全体排他の場合は中止
        if (!BinderService.singleton.checkBinderLockByType(binder.getId(), 3)) {
            // A false result from checkBinderLockByType for type 3 aborts the whole purge; callers
            // get a plain Exception with no message, and the reason appears only in the log.
            log.info("Binder has been locked, cannot purge any documents, abort.");
            throw new Exception();
        }
        // 削除フラグが立ってないデータあるか確認
        Integer deletedFlag = 1;// 論理削除フラグ
        // Reads the ids flagged DEL_FLAG=1 from the binder's _R table; only records already
        // logically deleted may be purged.
        List<Long> deletedRecordIds = getRecordIdsWithFlag(db, binder.getTableName() + "_R", deletedFlag);
        // Every requested id must be in that list. For example, requesting [5, 7] when only 5 is
        // flagged gives a subtraction of [7], which is logged before the exception; nothing has
        // been locked or deleted at this point.
        if (!CollectionUtils.isSubCollection(recordIds, deletedRecordIds)) {
            @SuppressWarnings("rawtypes")
            Collection outRangedIds = CollectionUtils.subtract(recordIds, deletedRecordIds);
            log.error(
                    "Documents cannot be purged(either not deleted, or not existed): " + StringUtils.join(outRangedIds.iterator(), ','));
            throw new Exception();
        }
        // 対象レコードを全てロック
        List<DocumentLock> locks = lockDocuments(binder.getId(), recordIds);
        // lockDocuments returns null when any single record cannot be locked, after releasing the
        // locks it had taken, so there is nothing to unlock here.
        if (locks == null) {
            log.info("Locke all documents has been failed, cannot purge documents, abort.");
            throw new Exception();
        }
        // The single-id path relies on the cabinet database's purge for that record and only
        // removes the cache trigger here; the multi-id path does all file and row deletion itself.
        try {
            // ドキュメントを物理削除
            if (recordIds.size() == 1) {
                // (1) 1件だけなら、従来のSmartDBの方法を利用
                binder.getSmartCabinet().getDatabase().purge(db, recordIds);
                // (3) キャッシュ削除トリガー
                docFileDelCacheTrigger(recordIds, binder.getBaseDirectory(), binder.getSmartCabinet().getId());
            }
            else {
                // (1) 物理削除の前に、ファイルを削除する
                deleteDocumentFiles(db, recordIds, binder.getTableName(), binder.getBaseDirectory(),
                        binder.getId(), binder.getSmartCabinet().getId(), binder);
                // (2) レコードそのものの削除
                int iCount = purgeDocumentDataRecords(db, binder.getTableName(), recordIds);
                
                // iCount is the number of record ids processed by purgeDocumentDataRecords, not a
                // count of files.
                log.info(String.format("Purge document at binder([%d]%s), number of files: %d",
                        binder.getId(), binder.getName(), iCount));
                // (4) Index検索関連の処理
                DataRecordIndexWorker.receiveDataRecordIdList(
                        db, binder.getSmartCabinetId(), recordIds);
            }// end if
        }
        catch (Exception e) {
            // Files removed before the failure stay removed; the exception is rethrown unchanged
            // and the locks are still released in the finally block.
            log.error(String.format("Purge document at binder([%d]%s) failed.",
                    binder.getId(), binder.getName()));
            throw e;
        }
        finally {
            // Every lock taken is released whether the purge succeeded or failed; an exception
            // from one unlock is swallowed so the remaining locks are still released.
            if (locks != null) {
                for (DocumentLock lock : locks) {
                    try {
                        lock.unlock();
                    }
                    catch (Exception e) {
                    }
                }
            }
        }// end try

    }

    /**
     * もし{@code deltedFlag} が{@code null} であれば「すべての」セッションのRECORD_IDを返す
     * 
     * @param db
     * @param tablename
     * @param deletedFlag
     * @return
     * @throws SQLException
     */
    private List<Long> getRecordIdsWithFlag(DatabaseSession db, String tablename, Integer deletedFlag) throws SQLException {
        // With a null flag no WHERE clause is added and every RECORD_ID in the table is returned;
        // otherwise the Integer flag value is appended to the SQL text.
        String sql = "SELECT RECORD_ID FROM " + tablename;
        if (deletedFlag != null) {
            sql += " WHERE DEL_FLAG=" + deletedFlag;
        }
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        return q.query(sql, ImprovedScalarListHandler.longListHandler);
    }

    /**
     * Obtain a lock of every document in the record id list. The locking is succeeded only when <b>all</b>
     * documents of the binder are <b>successfully locked</b>. If some lockings are failed, those unsuccessful locks have
     * to be cleared ({@code DocumentLock.unlock()}).
     * <p>
     * 
     * @param binderId
     * @param recordIds
     * @return the "list" of lockings. Return {@code null} if any locking fails.
     */
    private List<DocumentLock> lockDocuments(long binderId, List<Long> recordIds) {
        // Locks taken so far; on failure the finally block walks this list to release them.
        List<DocumentLock> locks = new ArrayList<DocumentLock>();
        // Set only after every record was locked. The finally block also runs after the successful
        // return, and this flag keeps it from releasing those locks.
        boolean ok = false;
        try {
            for (Long recordId : recordIds) {
                DocumentLock lock = new DocumentLock(binderId, recordId);
                lock.lock();
                locks.add(lock);
            }
            ok = true;
            return locks;
        }
        catch (Exception e) {
            // A failure on the third of five ids, for example, returns null here while the finally
            // block releases the first two locks; ids after the failing one are never attempted.
            return null;
        }
        finally {
            // 途中で失敗した場合、取得済みのロックをすべてアンロック
            if (ok == false) {
                // Unlock errors are ignored so that one failing release does not stop the others.
                for (DocumentLock lock : locks) {
                    try {
                        lock.unlock();
                    }
                    catch (Exception ee) {
                        /* ignore it */}
                }
            }
        }
    }

    /**
     * 引数idListのレコードの物理削除に伴って、ファイルを削除
     * 
     * @param db
     * @param idList
     * @param strTableName
     * @param strBasedir
     * @param binderId
     * @param dbId
     * @param binder
     * @throws SQLException
     * @throws IOException
     */
    private int deleteDocumentFiles(DatabaseSession db, List<Long> idList, String strTableName,
            String strBasedir, long binderId, long dbId, Binder binder) throws SQLException, IOException {
        // Every step looks up file names and ids in the record rows of strTableName, so this must
        // run while those rows still exist, which is why purgeDocument calls it before
        // purgeDocumentDataRecords.
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

        // Counts only data files removed by the PARAM1, PARAM2, PARAM3 and rich-text or long-text
        // steps; version files and cache triggers are deleted but not counted.
        int count = 0;

        // (1) DATA_TYPE=16, 18のファイルを削除
        count += deleteDocumentParam1Files(q, idList, strTableName);

        // (2) DATA_TYPE=3のPARAM2に記録されたファイルを削除
        count += deleteDocumentParam2Files(q, idList, strTableName, strBasedir);

        // (3) DATA_TYPE=6はテーブルから物理ファイルの場所を取得してから削除
        count += deleteDocumentParam3Files(q, idList, strTableName);

        // With a null binder, neither rich-text images nor long-text files are removed. Otherwise
        // the store check chooses between file ids listed in TBL_BRD_RICHTEXT_FILE and per-record
        // files matched by name in the binder directory.
        if (binder != null) {
            if (SmartdbUtil.isUseSmartDBLocalFileStore(binder)) {
                count += docRichTextImageFileDel(q, idList, binderId);
            } else {
                // (4)ロング・テキストのレコードごとのファイルを削除
                count += deleteDocumentLongTextFiles(q, idList, strTableName, strBasedir, binderId);
            }
        }

        // (4)バインダーバージョンの削除
        docFileDelVersion(q, idList, strTableName, strBasedir);

        // (5)キャッシュ削除トリガーの消去
        docFileDelCacheTrigger(idList, strBasedir, dbId);

        return count;
    }

    private int purgeDocumentDataRecords(DatabaseSession db, String strTableName,
            List<Long> idList) throws SQLException {
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        String sql = "DELETE FROM " + strTableName + " WHERE RECORD_ID = ?";
        String sqlR = "DELETE FROM " + strTableName + "_R WHERE RECORD_ID = ?";
        int count = 0;
        // Both the main table and its _R companion lose the record's rows; the count goes up once
        // per id whether or not any row matched.
        for (Long id : idList) {
            q.update(sql, id);
            q.update(sqlR, id);
            log.info(String.format("Purged document[%d] on database", id));
            count += 1;
        }
        return count;
    }

    /**
     * レコードの削除に伴い、DATA_TYPE=16, 18のファイルを削除する
     * 
     * @param q
     * @param idList
     * @param strTableName
     * @throws SQLException
     * @throws IOException
     */
    private int deleteDocumentParam1Files(DatabaseSessionQueryRunner q, List<Long> idList, String strTableName)
            throws SQLException, IOException {
        // A record may have several DATA_TYPE 16 or 18 rows; their PARAM1 values are gathered
        // across all ids before any file is deleted.
        String sqlParam1 = "SELECT PARAM1 FROM " + strTableName +
                " WHERE RECORD_ID = ? AND (DATA_TYPE = 16 OR DATA_TYPE = 18)";
        List<String> filenames = new ArrayList<String>();
        for (Long id : idList) {
            List<String> list = q.query(sqlParam1, ImprovedScalarListHandler.stringListHandler, id);
            filenames.addAll(list);
        }
        // The source "ImageAndFileFolder" lets values without a slash be treated as
        // comma-separated file ids in the local file store.
        return deleteDocumentFilesMayHaveThumbnail(filenames, "ImageAndFileFolder");
    }

    private int deleteDocumentParam2Files(DatabaseSessionQueryRunner q, List<Long> idList, String strTableName, String strBasedir)
            throws SQLException, IOException {
        int count = 0;
        List<String> partialFilenameList = new ArrayList<String>();
        String strDataDirectory = Application.getHibikiApplication().getDataDirectory();
        String sql = "SELECT PARAM2 FROM " + strTableName +
                " WHERE RECORD_ID=? AND DATA_TYPE=3";
        for (Long id : idList) {
            List<String> list = q.query(sql, ImprovedScalarListHandler.stringListHandler, id);
            partialFilenameList.addAll(list);
        }
        for (String partialFilename : partialFilenameList) {
            // PARAM2には"NULL"という文字列が入っていることがあるので対象外
            if ("NULL".equals(partialFilename)) {
                continue;
            }
            // A value with a slash is a path below the data directory and the binder's base
            // directory, with strBasedir and the value joined without an added separator; a
            // missing file is skipped and not counted.
            if (StringUtil.isContainSlash(partialFilename)) {
                String absoluteFilename = strDataDirectory + "/" + strBasedir + partialFilename;
                File file = new File(absoluteFilename);

                if (file.exists()) {
                    FileUtils.forceDelete(file);
                    count += 1;
                }
                continue;
            }

            // A value without a slash is treated as one whole file id in the local file store,
            // unlike the comma-separated handling in deleteDocumentFilesMayHaveThumbnail.
            if (FileDAO.getInstance().existsSmartDBLocalFile(partialFilename)) {
                FileDAO.getInstance().deleteSmartDBLocalFile(
                    new String[] { partialFilename });
                count++;
            }
        }
        return count;
    }

    private int deleteDocumentParam3Files(DatabaseSessionQueryRunner q, List<Long> idList, String strTableName)
            throws SQLException, IOException {
        // Only one PARAM3 value per record is read, as an Integer, and is used as a FILE_ID into
        // TBL_ERM_DATA_FILE; a record with no DATA_TYPE 6 row yields null and is skipped.
        String sqlParam3 = "SELECT PARAM3 FROM " + strTableName +
                " WHERE RECORD_ID = ? AND DATA_TYPE = 6";
        String sqlDataFile = "SELECT FILENAME FROM TBL_ERM_DATA_FILE " +
                "WHERE FILE_ID=?";
        List<String> filenames = new ArrayList<String>();
        for (Long id : idList) {
            Integer n = q.query(sqlParam3, ImprovedScalarHandler.integerHandler, id);
            if (n != null) {
                List<String> list = q.query(sqlDataFile, ImprovedScalarListHandler.stringListHandler, n);
                filenames.addAll(list);
            }
        }
        // Passing "FileUpload" makes the shared helper delete only values containing a slash;
        // other values are skipped.
        return deleteDocumentFilesMayHaveThumbnail(filenames, "FileUpload");
    }

    private int deleteDocumentLongTextFiles(DatabaseSessionQueryRunner q, List<Long> idList, String strTableName,
            String strBasedir, long binderId) throws SQLException {
        int deleted = 0;
        for (Long id : idList) {
            // BinderId_DataRecordId_ItemId_List[_****]
            // (1)ファイル名を整える
            String sql = new StringBuilder()
                    .append("SELECT DISTINCT RECORD_ID, ITEM_ID FROM ")
                    .append(strTableName)
                    .append(" WHERE RECORD_ID = ? AND DATA_TYPE = 3").toString();
            // DISTINCT yields one (record, item) pair per DATA_TYPE 3 item, so each item's files
            // are matched once per record.
            List<TwoScalars<Long, Integer>> list =
                    q.query(sql, ImprovedScalarListHandler.longIntegerListHandler, id);
            for (TwoScalars<Long, Integer> bean : list) {
                // Matches the whole file name. For binder 5, record 8765 and item 3 the pattern is
                // 5_8765_3_\d+_.+, so "5_8765_3_0_a.txt" matches but "5_8765_30_0_a.txt" does not.
                String regex = String.format("%d_%d_%d_\\d+_.+",
                        binderId, bean.getScalar1(), bean.getScalar2());
                File binderDir = new File(Application.getHibikiApplication()
                        .getDataDirectory(), strBasedir);
                // Files are searched only in the record's own subdirectory, for example 87/65/
                // under the base directory for record 8765.
                File dir = new File(binderDir,
                        getRecordDirectory(bean.getScalar1()));
                // (2)局所ファイルの削除の実行
                deleted += delLocalFile(dir, regex);
            }
        }

        return deleted;
    }

    /**
     * For each record, every FILE_ID listed in TBL_BRD_RICHTEXT_FILE for this binder is removed
     * from the local file store if it exists there. The rows are then deleted even when no file
     * was found.
     */
    private int docRichTextImageFileDel(QueryRunner q, List<Long> idList, long binderId) throws SQLException {
        int deleted = 0;
        for (Long id : idList) {
			// (1) 削除対象のDataRecordのIdをもつ記録をレコードをSELECT文で探す
			List<String> fileIds;
			String sql = "SELECT DISTINCT FILE_ID " +
					"ITEM_ID FROM TBL_BRD_RICHTEXT_FILE " +
					"WHERE RECORD_ID = ? AND BINDER_ID = " + binderId;

			fileIds = q.query(sql, ImprovedScalarListHandler.stringListHandler, id);

			if (fileIds != null && fileIds.size() > 0) {
				// (2)ファイルの削除の実行
				for (String fileId : fileIds) {
					if (FileDAO.getInstance().existsSmartDBLocalFile(fileId)) {
						FileDAO.getInstance().deleteSmartDBLocalFile(
							new String[] { fileId }
						);
						deleted++;
					}
				}

			}

			// (3)テーブルからレコード削除
			deleteRichTextItemRecord(q, binderId, id);
        }
        return deleted;
    }

    /**
     * Deletes all rich-text rows of the binder and record in one statement, so callers run it
     * after the file ids have been read.
     */
    private void deleteRichTextItemRecord (QueryRunner q, long binderId, long recordId) throws SQLException {
        String sql = "DELETE FROM TBL_BRD_RICHTEXT_FILE WHERE BINDER_ID = " + binderId + " AND RECORD_ID = " + recordId;
        q.update(sql);
    }

    /**
     * レコードごとのバージョンファイルも削除 <br>
     * 
     * @param q
     * @param idList
     * @param strTableName
     * @param strBasedir
     * @throws SQLException
     * @throws IOException
     */
    private void docFileDelVersion(DatabaseSessionQueryRunner q, List<Long> idList, String strTableName,
            String strBasedir) throws SQLException, IOException {
        // For record 8765 the current path is <data>/<base>/87/65/.version-8765; both it and the
        // base-directory file are checked, and a missing file is not an error.
        String strDataDirectory = Application.getHibikiApplication().getDataDirectory();
        for (Long id : idList) {
            String filename = String.format("%s/%s/%s.version-%d",
                    strDataDirectory, strBasedir, getRecordDirectory(id), id);
            File file = new File(filename);
            if (file.exists()) {
                FileUtils.forceDelete(file);
            }
            // the old layout keeps the file in the base directory, without the record directory
            File oldFile = new File(String.format("%s/%s/.version-%d", strDataDirectory, strBasedir, id));
            if (oldFile.exists()) {
                FileUtils.forceDelete(oldFile);
            }
        }
    }

    /**
     * キャッシュ削除トリガーの消去 <br>
     * 
     * @param idList
     * @param strBasedir
     * @param dbid
     * @throws IOException
     */
    private void docFileDelCacheTrigger(List<Long> idList, String strBasedir,
            long dbid) throws IOException {
        String strDataDirectory = Application.getHibikiApplication()
                .getDataDirectory();
        for (Long id : idList) {
            // For cabinet 12 and record 8765 this is <data>/<base>/87/65/.cache-trigger/12-8765;
            // absent files are skipped silently.
            String filename = String.format("%s/%s/%s.cache-trigger/%d-%d",
                    strDataDirectory, strBasedir, getRecordDirectory(id), dbid,
                    id);
            File file = new File(filename);
            if (file.exists()) {
                FileUtils.forceDelete(file);
            }
        }
    }

    /**
     * ファイルを削除する（画像の場合はサムネイルも削除）
     * 
     * @param filenames
     * @param purgeFileSource 
     * @return
     * @throws IOException
     */
    private int deleteDocumentFilesMayHaveThumbnail(List<String> filenames, String purgeFileSource)
            throws IOException {
        int count = 0;
        String strDataDirectory = Application.getHibikiApplication().getDataDirectory();

        for (String partialFilename : filenames) {
            String absoluteFilename;
            // The literal text "NULL" is skipped, as in deleteDocumentParam2Files.
            if ("NULL".equals(partialFilename)) {
                continue;
            }
            if (StringUtil.isContainSlash(partialFilename)) {
                // For a path ending in .img, the same path plus ".thumbnail" is removed first; it
                // is not counted, so count reflects main files only.
                if (partialFilename.endsWith(".img")) {
                    absoluteFilename = strDataDirectory + "/" + partialFilename + ".thumbnail";
                    File file = new File(absoluteFilename);
                    if (file.exists()) {
                        FileUtils.forceDelete(file);
                    }
                }

                absoluteFilename = strDataDirectory + "/" + partialFilename;
                File file = new File(absoluteFilename);
                if (file.exists()) {
                    FileUtils.forceDelete(file);
                    count += 1;
                }
            }
            else if (!StringUtils.equalsIgnoreCase("FileUpload", purgeFileSource)) {
                boolean isDeleteSuccess = false;
                String[] fileIds = partialFilename.split(",");
                for (String id : fileIds) {
                    if (FileDAO.getInstance().existsSmartDBLocalFile(id)) {
                        FileDAO.getInstance().deleteSmartDBLocalFile(
                                new String[] { id });
                        isDeleteSuccess = true;
                   }
                }

                // A value counts once if at least one of its ids was removed: "a,b" with both
                // present adds 1, not 2.
                if (isDeleteSuccess) {
                    count += 1;
                }
            }
        }// end for

        return count;
    }

    /**
     * レコードディレクトリを取得 例）レコードId：8765 変換後：87/65/
     * 
     * @param recordId
     * @return
     */
    private String getRecordDirectory(long recordId) {
        // low is the last two digits and high the two before them. For 8765, low = 65 and high =
        // 87; for 123456, low = 56 and high = 34, because digits above the fourth are dropped by
        // the modulo 10000.
        long low = recordId % 100;
        long high = (recordId % 10000) / 100;
        // Each part goes through zeroPadding with width 2, and the result ends with a slash, so
        // callers append file names or suffixes directly.
        String result = StringFormatter.zeroPadding(high, 2) + "/"
                + StringFormatter.zeroPadding(low, 2) + "/";

        return result;
    }

    /**
     * 指定されたディレクトリ内のファイルを削除
     * 
     * @param dir
     *            検索するディレクトリ
     * @param regex
     *            削除ファイル名の正規表現
     * @return 削除したファイルの数
     */
    private int delLocalFile(File dir, final String regex) {
        int count = 0;
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // String.matches needs the whole name to match the pattern, not just a part of it.
                return name.matches(regex);
            }
        });
        // listFiles returns null when dir does not exist or is not a directory, giving a count of
        // zero; a failed File.delete is not counted and throws nothing.
        if (files != null) {
            for (File file : files) {
                if (file.delete()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 協同編集モードで、ドキュメント編集のためにロック
     * 
     * @param binder
     * @param dataRecord
     * @param account
     * @return
     * @throws AuthorityException
     * @throws LockException
     * @throws NotFoundException
     */
    public static SmartLock lockDocument(Binder binder,
            DataRecord dataRecord, Account account) throws AuthorityException,
            LockException, NotFoundException {
        DocumentAuthorityChecker checker;
        try {
            // A BinderException while getting the checker is reported as NotFoundException, before
            // any lock state is read.
            checker = binder.getAuthorityChecker(account)
                    .getDocumentAuthorityChecker(dataRecord);
        } catch (BinderException e) {
            // Role not found
            throw new NotFoundException("Role not found for binder["
                    + binder.getId() + "]");
        }

        // When the checker reports a lock, the stored DocLock decides the result. If this account
        // holds it, the result is a SmartLockImpl with false as its last argument; if another
        // account holds it, the result is null. When no DocLock row is found, the method falls
        // through and tries to lock.
        if (checker.isLocked()) {
            // すでにロックがかかっている
            DocLock lock;
            try {
                lock = DocLock.getLock(dataRecord.getDbId(), dataRecord
                        .getRecordId());
            } catch (SQLException e) {
                // A database failure while reading the lock is rethrown unchecked, not as one of
                // the declared exceptions.
                throw new RuntimeException(e);
            }// end try
            if (lock != null) { // 当前有锁
                return lock.getAccountId().intValue() == account.getId() ? new SmartLockImpl(
                        lock.getAccountId().intValue(), lock.getLockDate(),
                        SmartLock.LockType.Document, false)
                        : null;
            }// end if
        }

        // ロックをかけてよいか

        if (!checker.isEditableIfNotLocked()) {
            // not authorised to lock
            throw new AuthorityException("no authority to lock");
        }
        // Editability is checked before lockability, so an account failing both gets
        // AuthorityException rather than LockException.
        if (!checker.isLockable()) {
            // cannot lock a document in process
            throw new LockException("cannot lock a document in process");
        }

        // ロックをかける
        long dbId;
        try {
            // The cabinet id is the dbId under which DocLock stores locks; the read-back after
            // locking needs it.
            dbId = binder.getSmartCabinet().getId();
        } catch (BinderException e) {
            // SmartCabinet not found
            throw new NotFoundException("SmartCabinet not found for binder["
                    + binder.getId() + "]");
        }
        long recordId = dataRecord.getRecordId();
        try {
            // After BinderDAO.docLock the lock is read back from DocLock, so the returned owner
            // and date are the stored ones, and a new lock carries true as its last argument. Any
            // exception from locking or reading back yields null rather than an error.
            BinderDAO.docLock(binder, dataRecord, account);

            DocLock lock = DocLock.getLock(dbId, recordId);
            return lock != null ? new SmartLockImpl(lock.getAccountId()
                    .intValue(), lock.getLockDate(), SmartLock.LockType.Document,
                    true) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * ドキュメント編集用ロックを取得
     * 
     * @param binder
     * @param recordId
     * @return
     * @throws NotFoundException
     */
    public static SmartLock getDocumentLock(Binder binder, long recordId)
            throws NotFoundException {
        long dbId;
        try {
            dbId = binder.getSmartCabinet().getId();
        } catch (BinderException e) {
            // SmartCabinet not found
            throw new NotFoundException("SmartCabinet not found for binder["
                    + binder.getId() + "]");
        }

        // Returns the stored lock of any account, always with false as the last argument, or null
        // when the record is unlocked; no authority check is made.
        try {
            DocLock lock = DocLock.getLock(dbId, recordId);
            return lock != null ? new SmartLockImpl(lock.getAccountId()
                    .intValue(), lock.getLockDate(), SmartLock.LockType.Document,
                    false) : null;
        } catch (Exception e) {
            log.error("failed on getLock(), binderId=" + binder.getId()
                    + ", recordId=" + recordId);
            // Lookup failures are logged with the binder and record ids and rethrown unchecked.
            throw new RuntimeException(e);
        }// end try
    }
    

    /**
     * binderid, recordidに基づき、そのレコードをロック情况に確認
     * 
     * @param binder
     * @param recordId
     * @return
     * @throws NotFoundException
     */
    public static boolean isDocumentLocked(Binder binder, long recordId)
            throws NotFoundException {
        long dbId;
        try {
            dbId = binder.getSmartCabinet().getId();
        } catch (BinderException e) {
            // SmartCabinet not found
            throw new NotFoundException("SmartCabinet not found for binder["
                    + binder.getId() + "]");
        }

        // Same lookup as getDocumentLock, reduced to whether a DocLock exists; the authority
        // checker is not consulted.
        try {
            DocLock lock = DocLock.getLock(dbId, recordId);
            return lock != null;
        } catch (Exception e) {
            log.error("failed on getLock(), binderId=" + binder.getId()
                    + ", recordId=" + recordId);
            throw new RuntimeException(e);
        }// end try
    }

    /**
     * 協同編集モードで、ドキュメント編集のためにロック解除する
     * 
     * @param binder
     * @param dataRecord
     * @param account
     * @throws NotFoundException
     * @throws AuthorityException
     */
    public static boolean unlockDocument(Binder binder,
            DataRecord dataRecord, Account account)
            throws AuthorityException, NotFoundException {
        DocumentAuthorityChecker checker;
        try {
            checker = binder.getAuthorityChecker(account)
                    .getDocumentAuthorityChecker(dataRecord);
        } catch (BinderException e) {
            // Role not found
            log.error("Role not found for binder[" + binder.getId() + "]");
            throw new NotFoundException("Role not found for binder["
                    + binder.getId() + "]");
        }

        // Returns false when there is nothing to unlock, before any unlock permission or cabinet
        // check.
        if (checker.isUnLocked()) {
            // not locked, do nothing
            return false;
        }

        // ロックを解除してよいか
        if (!checker.isUnLockable()) {
            // cannot unlock a document in process
            throw new AuthorityException("cannot unlock a document in process");
        }

        // SmartCabinetの存在確認
        try {
            // The cabinet id itself is unused; the call only confirms the binder's cabinet exists
            // before unlocking, turning a BinderException into NotFoundException.
            binder.getSmartCabinet().getId();
        } catch (BinderException e) {
            // SmartCabinet not found
            log.error("SmartCabinet not found for binder[" + binder.getId()
                    + "]");
            throw new NotFoundException("SmartCabinet not found for binder["
                    + binder.getId() + "]");
        }
        long recordId = dataRecord.getRecordId();
        try {
            // The record is passed as a one-element list. True is returned only if docUnLock
            // completes; any failure is logged with binder, record and account and rethrown
            // unchecked.
            BinderDAO.docUnLock(binder, Arrays
                            .asList(dataRecord), account);
            return true;
        } catch (Exception e) {
            log.error("unlock failed on binder[" + binder.getId() + "], record["
                    + recordId + "] account[" + account.getId() + "]", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * 同アプリ内のデータをコピー
     * @param originalDataRecord 元データ
     * @param newDataRecord 新規データ
     * @param copyItemIds
     * @param account
     * @param viewAuthorityCheck 項目の権限チェックを行うか
     * @return 指定されたItemのデータをコピーしたDataRecord
     */
    public DataRecord copyItemDataInSameBinder(Binder binder,
            DataRecord originalDataRecord, DataRecord newDataRecord, int[] copyItemIds,
            Account account, boolean viewAuthorityCheck) throws Exception {

        // 指定なしは新規データをそのまま返す
        if (ArrayUtils.isEmpty(copyItemIds)) {
            // Null or empty copyItemIds returns newDataRecord unchanged, with no dynamic-item
            // update.
            return newDataRecord;
        }

        SmartCabinet cabinet = (SmartCabinet) binder.getSmartCabinet();

        // Only items in the binder's outer item list can be copied; a null list returns
        // newDataRecord unchanged.
        List<FormItem> itemList = ServerService.getOuterItemList(binder);
        if (itemList == null) {
            return newDataRecord;
        }

        Map<Integer, FormItem> itemMap = new HashMap<Integer, FormItem>();
        // The new record must be a DataRecordImpl, since putData on it is what stores the copied
        // values.
        DataRecordImpl createdData = (DataRecordImpl) newDataRecord;
        // 対象項目のデータだけをコピーする
        for (FormItem formItem : itemList) {
            itemMap.put(formItem.getId(), formItem);
        }

        Set<Integer> skipItems = Sets.newHashSet();

        for (int itemId : copyItemIds) {
            // Ids not among the outer items are skipped without error.
            FormItem item = itemMap.get(itemId);
            if (item == null) {
                continue;
            }

            // 閲覧権限チェック
            if (viewAuthorityCheck) {
                // With viewAuthorityCheck, an item is copied only if the account can display it on
                // the original record and create it in this cabinet; otherwise it is skipped.
                if (!item.canDisplayIt(account, cabinet, originalDataRecord)) {
                    // コピー元項目の閲覧権限がない場合はコピーしない
                    continue;
                }
                if (!item.canCreateIt(account, cabinet)) {
                    // コピー先項目の編集権限がない場合はコピーしない
                    continue;
                }
            }

            FormItemData data = originalDataRecord.getData(itemId);
            if (data != null
                    && data instanceof AbstractFormItemData) {
                // シグネチャをコピー先のレコードに合わせる
                AbstractFormItemData d = ((AbstractFormItemData) data);
                // The signature is rebuilt with the new record id while keeping the database, item
                // and definition ids, so the value is tied to the new record; the dirty flag is
                // set as well.
                d.setSignature(d.getDatabaseId(),
                        newDataRecord.getRecordId(), d.getItemId(),
                        d.getDefId());
                d.setDirtyFlag(true);
            }

            // For container data, the new record's existing container for the same item is passed
            // to setReuseData with the cabinet database, item and account; nothing happens if the
            // new record has no container there.
            if (data instanceof ContainerData) {
                FormItemData insertItemData = newDataRecord.getData(itemId);
                if (insertItemData instanceof ContainerData) {
                    ((ContainerData) data).setReuseData(
                            (cabinet).getDatabase(), item,
                            (ContainerData) insertItemData, account);
                }// end if
            }

            // Items with no data in the original are not put, so the new record keeps its own
            // value for them.
            if (data != null) {
                createdData.putData(data);
            }// end if

            AbstractFormItem absItem = (AbstractFormItem) item;
            // Items that are auto-calculated and also allow editing are collected in skipItems;
            // the cast requires every copied item to be an AbstractFormItem.
            if (absItem.isUseAutoCalculate() && absItem.isAllowEdit()) {
                skipItems.add(itemId);
            }
        }// end for

		try {
			// The document-init mode and the skipItems parameter are set only around the
			// dynamic-item update and cleared in finally, so they do not outlive this call even
			// when loading or updating throws.
			ReferenceUtil.setDocumentInit();
			DynaChangeHandler.setParam("skipItems", skipItems);
			// 自動計算項目などの動的項目を更新
			(new SmartdbUtil(account)).loadDocument(binder, createdData).updateDynaItems();
		} finally {
			ReferenceUtil.clearDocumentInit();
			DynaChangeHandler.clearParams();
		}

        // This is the same object passed as newDataRecord, now holding the copied data.
        return createdData;
    }

    /**
     * 指定されたinheritableItemIdsの項目をブロックごとに検索する
     * 検索後はフォームの定義順で格納される
     * 
     * @param cabinet
     * @param dataRecord
     * @param account
     * @param inheritableItemIds
     * @return Key: ブロック, Value: ブロック内の対象項目
     */
    public Map<FormBlock, List<FormItem>> grepInheritableBlockMap(
            SmartCabinet cabinet, DataRecord dataRecord, Account account, int[] inheritableItemIds) {
        SmartForm smartForm = cabinet.getForm();
        FormBlockList blockList = smartForm.getBlockList();
        // A LinkedHashMap keeps blocks in the order of the form's block list.
        Map<FormBlock, List<FormItem>> blockMap = new LinkedHashMap<FormBlock, List<FormItem>>();

        // SimpleLayoutBlockのみ参照するように
        for (FormBlock block : blockList.getList()) {
            // Only blocks whose type descriptor equals "SimpleLayoutBlock" are considered.
            if (!block.getTypeDescriptor().equals("SimpleLayoutBlock")) {
                continue;
            }

            // A block is skipped unless the account can create and display it for this record and
            // it is shown in the detail view.
            if (!block.canCreateIt(account, cabinet) || 
                !block.canDisplayIt(account, cabinet, dataRecord) || 
                !block.isDisplayableFor(FormBlock.DisplayView.DETAIL)) {
                continue;
            }

            List<FormItem> items = block.getFormItems();
            List<FormItem> itemList = new ArrayList<FormItem>();
            
            // すべてのアイテムの中からinheritableItemIdsにあるIDを選択
            for (FormItem item : items) {
                // Only items whose mode is 0 are taken; the others are skipped before the id
                // check.
                if (item.getMode() != 0) {
                    continue;
                }
                // ItemIdsに指定したItemIdがある場合のみ有効
                if (ArrayUtils.contains(inheritableItemIds, item.getId())) {
                    itemList.add(item);
                }
            }
            
            // Blocks with no matching item are left out, so a null or empty inheritableItemIds
            // gives an empty map, since ArrayUtils.contains is false for a null array.
            if (itemList.size() > 0) {
                blockMap.put(block, itemList);
            }
        }
        
        return blockMap;
    }



    /**
	 *
	 * リッチテキストの画像ファイルを削除
	 * 
	 * @param q
	 * @param recordIdList
	 * @param binder
	 * @throws SQLException
	 */
	public int deleteRichTextImageFile(QueryRunner q,
			Collection<Long> recordIdList, Binder binder) throws SQLException {

		int count = 0;

		// 保存先（SmartDBLocalFileStore / バインダーローカル）に応じて削除
		if (SmartdbUtil.isUseSmartDBLocalFileStore(binder)) {
			// The binder must be a BinderImpl for the casts; unlike the purge path, this is public
			// and takes any collection of record ids.
			count += deleteRichTextSmartDBLocalImageFile(q, recordIdList, (BinderImpl) binder);
		} else {
			count += deleteRichTextBinderLocalImageFile(q, recordIdList, (BinderImpl) binder);
		}

		return count;
	}

	/**
	 * 
	 * BinderLocalに保存の差し込み画像を削除
	 * 
	 * @param q
	 * @param idList
	 * @param binder
	 * @throws SQLException
	 */
	private int deleteRichTextBinderLocalImageFile (QueryRunner q,
			Collection<Long> idList, BinderImpl binder) throws SQLException {
		int deleted = 0;

		for (Long id : idList) {
			// (1) 削除対象のDataRecordのIdをもつ記録をレコードをSELECT文で探す
			List<TwoScalars<Long, Integer>> list;
			// The same per-item name pattern as deleteDocumentLongTextFiles is used, with the
			// binder id formatted by %s; files are searched only in the record's own subdirectory.
			String sql = new StringBuilder()
					.append("SELECT DISTINCT RECORD_ID, ITEM_ID FROM ")
					.append(binder.getTableName())
					.append(" WHERE RECORD_ID = ? AND DATA_TYPE = 3")
					.toString();
			list = q.query(sql, ImprovedScalarListHandler.longIntegerListHandler,
					id);

			for (TwoScalars<Long, Integer> bean : list) {
				String regex = String.format("%s_%d_%d_\\d+_.+",
						binder.getId(), bean.getScalar1(), bean.getScalar2());

				File binderDir = new File(Application.getHibikiApplication()
						.getDataDirectory(), binder.getBaseDirectory());
				File dir = new File(binderDir,
						getRecordDirectory(bean.getScalar1()));

				// (2)局所ファイルの削除の実行
				deleted += delLocalFile(dir, regex);
			}
		}

		// _Mテーブルが存在する場合は、そちらの差し込み画像も削除
		if (TableUtils.tableExists(binder.getTableName() + "_M")){
			// When a table with the _M suffix exists, its DATA_TYPE 3 items are matched the same
			// way; a file removed in the first pass is no longer listed, so it is not counted
			// twice.
			for (Long id : idList) {
				List<TwoScalars<Long, Integer>> list;
				String sqlm = new StringBuilder()
						.append("SELECT DISTINCT RECORD_ID, ITEM_ID FROM ")
						.append(binder.getTableName()).append("_M")
						.append(" WHERE RECORD_ID = ? AND DATA_TYPE = 3")
						.toString();
				list = q.query(sqlm,
						ImprovedScalarListHandler.longIntegerListHandler, id);

				for (TwoScalars<Long, Integer> bean : list) {
					String regex = String.format("%s_%d_%d_\\d+_.+",
							binder.getId(), bean.getScalar1(), bean.getScalar2());

					File binderDir = new File(Application.getHibikiApplication()
							.getDataDirectory(), binder.getBaseDirectory());
					File dir = new File(binderDir,
							getRecordDirectory(bean.getScalar1()));
					// (2)局所ファイルの削除の実行
					deleted += delLocalFile(dir, regex);
				}
			}
		}

		return deleted;
	}

	/**
	 * 
	 * SmartDBLocalに保存の差し込み画像を削除
	 * 
	 * @param q
	 * @param idList
	 * @param binder
	 * @throws SQLException
	 */
	private int deleteRichTextSmartDBLocalImageFile(QueryRunner q,
			Collection<Long> idList, BinderImpl binder) throws SQLException {

		int deleted = 0;

		for (Long id : idList) {
			// (1) 削除対象のDataRecordのIdをもつ記録をレコードをSELECT文で探す
			List<String> fileIds;
			String sql = "SELECT DISTINCT FILE_ID " +
					"FROM TBL_BRD_RICHTEXT_FILE " +
					"WHERE RECORD_ID = ? AND BINDER_ID = " + binder.getId();

			// Each record's rows in TBL_BRD_RICHTEXT_FILE are removed after its files, even when
			// the record had no rich-text files.
			fileIds = q.query(sql, ImprovedScalarListHandler.stringListHandler, id);

			if (fileIds != null && fileIds.size() > 0) {
				// (2)ファイルの削除の実行
				for (String fileId : fileIds) {
					// Existence is tested with FileDAO.exists before deleting from the local
					// store; only ids that pass this test are counted.
					if (FileDAO.getInstance().exists(fileId)) {
						FileDAO.getInstance().deleteSmartDBLocalFile(
							new String[] { fileId }
						);
						deleted++;
					}
				}
			}

			// (3)テーブルからレコード削除
			deleteRichTextItemRecord(q, binder.getId(), id);
		}

		return deleted;

	}

}
