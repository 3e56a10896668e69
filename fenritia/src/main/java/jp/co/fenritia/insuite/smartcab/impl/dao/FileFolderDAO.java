/*
 * Stores a file-folder item as one indexed row per file, with the repository file id in param1,
 * the original filename in param2 and the size in param3. load and set clear the target and
 * rebuild its file entries from such rows. save runs only for dirty data: it locks the current
 * version-0 rows and then resolves a stored file id for each entry. It keeps cloud ids and
 * relative ids, reuses content-identical files, or stores a new copy, and optionally queues newly
 * stored files for cloud storage. Unless getUpdatedVer0Choices returns null, it then moves the old
 * rows and inserts the new ones.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.cloudstorage.CloudQueueDAO;
import jp.co.fenritia.hibiki.cloudstorage.CloudStorageManager;
import jp.co.fenritia.hibiki.smartdb.api.service.DataConverter;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData.FileEntry;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderItem;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RDBにFileFolder型の実データを保存するDAOです.
 */
public class FileFolderDAO extends AbstractFormItemDataDAO {
    private final static Log log = LogFactory.getLog(FileFolderDAO.class);

    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to obtain an
     * instance.
     */
    private static FileFolderDAO singleton = new FileFolderDAO();

    private FileFolderDAO() {
    }
    public static FileFolderDAO getInstance() {
        return singleton;
    }

    @Override
    public int getType() {
        return FormItemData.FILE_FOLDER;
    }

    public void load(FileFolderData target, DatabaseSessionQueryRunner q, SmartDatabaseImpl db, Account loadAccount) throws SQLException, IOException {
        target.clear();
        
        List<? extends FormItemTableRowWithIndex> rowList = loadChoices(q, db, target);

        load(target, rowList);
    }

    public void set(FileFolderData target, DatabaseSessionQueryRunner q, List<? extends FormItemTableRowWithIndex> rowList) throws SQLException, IOException {
        target.clear();
        load(target, rowList);
    }

    private void load(FileFolderData target, List<? extends FormItemTableRowWithIndex> rowList) {
        // A null or empty row list leaves the cleared target without files or common fields.
        if (rowList == null || rowList.isEmpty()) return;
        boolean firstTime = true;
        for (FormItemTableRowWithIndex row : rowList) {
            // Common fields and the update date are read from the first row only; every row, the
            // first included, adds one FileEntry with its index, file id, name and size.
            if (firstTime) {
                // 共通振分バインド.
                setCommonFields(target, row);
                target.setUpdDate(DateUtil.parseDateString(row.upd_date));
                firstTime = false;
            }
            FileEntry entry = new FileEntry();
            entry.setIndex(row.idx);
            entry.setRepositoryFileId(row.param1);
            entry.setOriginalFilename(row.param2);
            entry.setFileSize(row.param3.longValue());
            if(log.isTraceEnabled()){
            	log.trace("FileEntry(" + entry.toString() + ") is loaded.");
            }
            target.addFile(entry);
        }
    }

    public void save(FileFolderData target, DatabaseSessionQueryRunner q, SmartDatabaseImpl db, FileFolderItem formItem) throws SQLException, IOException {
        // Unchanged data returns before any locking or file work.
        if (!target.isDirty()) return;
        String tableName = getTableName(db, target);

        DAProf prof = CABHelper.startLastProfChild(
            SessionValidator.getRequestContext(),
            "FileFolderDAO.save"
        );
        DAProf child = CABHelper.startProfChild(
            prof, "itemId:" + target.getItemId() + " lockVer0Choices"
        );
        // RDB上の実データを検索.
        List<FormItemTableRowWithIndex> ver0 = lockVer0Choices(q, tableName, target);
        CABHelper.finishProf(child);
        
        child = CABHelper.startProfChild(
            prof, "itemId:" + target.getItemId() + " copy file to repository"
        );
        // リポジトリ上の実ファイルをコピー.
        List<FormItemTableRowWithIndex> rowList = new ArrayList<>();
        // Indexes are 1-based: idx is incremented before each entry uses it, so the first file
        // becomes row 1.
        int idx = 0;
        for (FileEntry entry : target.getRawFileList()) {
            // Names longer than 480 UTF-8 bytes are shortened with DataConverter.interceptFileName
            // and logged; the binder id is looked up only for that log line.
            if (StringUtil.getUtf8Length(entry.getOriginalFilename()) > 480) {
                String originalFilename = entry.getOriginalFilename();
                String interceptedFileName = DataConverter.interceptFileName(originalFilename, 480);
                entry.setOriginalFilename(interceptedFileName);
                Long binderId = BRD.getBinderDAO().getBinderIdFromDbId(db.getId());
                log.info(String.format("The upload file name more than 480 bytes.Intercept the file name from %s to %s.(binderId:%s,recordId:%s)"
                        , originalFilename, interceptedFileName ,binderId, target.getRecordId()));
            }
            idx++;
            String fileId;
            long length;
            boolean toSave = true;
            
            // Cloud file ids are kept with the entry's recorded size, and toSave is false, so they
            // are never queued.
            if (FileDAO.getInstance().isCloudFileId(entry.getRepositoryFileId())) {
                toSave = false;
                fileId = entry.getRepositoryFileId();
                length = entry.getFileSize();
            }
            else if (SmartdbUtil.isUseSmartDBLocalFileStore(db)) {
                entry.setIndex(idx);
                fileId = saveFileToSmartDBLocal(ver0, target, entry);
                length = FileDAO.getInstance().getSmartDBLocalFileSize(fileId);
            }
            else {
                File f = new File(entry.getRepositoryFileId());
                // A relative id that does not start with "/" counts as already stored and is kept
                // as is. Otherwise the path goes through FileUtil.getSafeFile, its length is read,
                // and the file is copied into the repository.
                if (!f.isAbsolute() && !entry.getRepositoryFileId().startsWith("/")) {
                    toSave = false;
                    fileId = entry.getRepositoryFileId();
                    length = entry.getFileSize();
                }
                else {
                    f = FileUtil.getSafeFile(f);
                    length = f.length();
                    entry.setIndex(idx);
                    // copyFileToRepository returns null when the source file does not exist, and
                    // that null becomes this row's param1.
                    fileId = copyFileToRepository(idx, target, entry);
                }
            }
            
            // Only files stored by this save are queued, keyed by table name, record id and form
            // item id.
            if (toSave && CloudStorageManager.isQueueEnabled()) {
                CloudQueueDAO queue = CloudStorageManager.getCloudQueueDAO();
                String resourceKey = queue.getResourceKey(tableName, target.getRecordId(), formItem.getId());
                queue.enqueue(q, resourceKey, fileId);
            }
            
            rowList.add(createRowObject(idx, fileId, entry.getOriginalFilename(), length));
        }
        CABHelper.finishProf(child);

        child = CABHelper.startProfChild(
            prof, "itemId:" + target.getItemId() + " getUpdatedVer0Choices"
        );
        rowList = getUpdatedVer0Choices(ver0, target.getUpdDate(), target.getUpdAccountId(), rowList);
        CABHelper.finishProf(child);
        // A null result ends the save without moving or inserting rows, after closing the outer
        // profile.
        if (rowList == null) {
            CABHelper.finishProf(prof);
            return;
        }
        
        // Old rows are moved only when some existed; the new rows are inserted either way.
        if (ver0 != null && ver0.size() > 0) {
            child = CABHelper.startProfChild(
                prof, "itemId:" + target.getItemId() + " moveVer0Rows"
            );
            moveVer0Rows(q, tableName, target);
            CABHelper.finishProf(child);
        }

        // insert実行.
        child = CABHelper.startProfChild(
            prof, "itemId:" + target.getItemId() + " insertVer0Choices"
        );
        insertVer0Choices(q, tableName, new Long(target.getDatabaseId()), new Long(target.getRecordId()), new Integer(target.getItemId()), new Integer(getType()), rowList);
        CABHelper.finishProf(child);
        CABHelper.finishProf(prof);
    }

    /**
     * Builds the target name from the base directory and a store filename whose version is
     * previousVersion + 1. Before copying, it scans the target folder for files named
     * file_<databaseId>_<itemId>_<recordId>_*.dat, and if one has identical content it points the
     * entry at that file instead of copying. Otherwise it creates the directories, copies the file
     * and records the new relative name.
     */
    private String copyFileToRepository(int idx, FileFolderData target, FileEntry entry) throws IOException {
        final String storeFilename = getStoreFilename(target, idx);
        final String baseDirectory = target.getBaseDirectory();
        final String toFilename = baseDirectory + storeFilename;
        // すでに存在する同じようなファイルがないか検索して、あればそれを再利用する
        final File targetFile = FileDAO.getInstance().getRepositoryFile(entry.getRepositoryFileId());
        if( targetFile != null && targetFile.exists() ){
            final File toFile = new File(Application.getHibikiApplication().getDataDirectory(), toFilename);
            final File[] existingFiles =
                toFile.getParentFile().listFiles((FileFilter) new WildcardFileFilter(
                    "file_" + target.getDatabaseId()+"_"+target.getItemId()+"_"+target.getRecordId()+"_*.dat"));
            // File.listFiles returns null when the folder is missing or unreadable, which skips
            // the reuse scan.
            if (existingFiles != null) {
                for (final File existing : existingFiles) {
                    if (FileUtils.contentEquals(existing, targetFile)) { // 既存のファイルとコンテントが同じなら、そのファイルへのリポジトリIDを「再利用する」
                        // The reused id keeps toFilename's relative folder with '/' separators, so
                        // it has the same form as the id of a fresh copy.
                        String existingRelPath =
                            FilenameUtils.separatorsToUnix(
                                new File(
                                    new File(toFilename).getParent(), existing.getName()).getPath());
                        entry.setRepositoryFileId(existingRelPath);
                        return existingRelPath;
                    }
                }
            }
            FileUtil.mkdirs(toFile);
            Files.copy(targetFile, toFile);
            entry.setRepositoryFileId(toFilename);
            return toFilename;
        }
        
        return null;
    }
    
    /**
     * Compares the entry's file with each locked version-0 file in order, skipping null rows, and
     * returns the first match's id; a new local file is saved only when none matches.
     */
    private String saveFileToSmartDBLocal(
        List<FormItemTableRowWithIndex> ver0, FileFolderData target, FileEntry entry) 
            throws IOException 
    {
        String repositoryFileId = entry.getRepositoryFileId();
        File file = FileDAO.getInstance().getRepositoryFile(repositoryFileId);
        
        for (FormItemTableRowWithIndex oldFile : ver0) {
            if (oldFile == null) continue;
            if (FileUtils.contentEquals(file, FileDAO.getInstance().getRepositoryFile(oldFile.param1))) {
                return oldFile.param1;
            }
        }
        
        // 同一内容ファイルが無ければ新たに保存
        return FileDAO.getInstance().saveSmartDBLocalFile(file); 
    }

    private String getStoreFilename(FileFolderData target, int idx) {
        // The version part is one past the target's previous version.
        return getStoreFilename("file", "dat", target.getDatabaseId(), target.getItemId(), target.getRecordId(), idx, target.getPreviousVersion()+1);
    }
    
    /**
     * Ids without a slash are deleted by id. Only when no entry has such an id is
     * deleteAllStoredFiles called for this base directory, database, item and record instead.
     */
    public void purgeStoredFiles(DatabaseSession db, FileFolderData target) {
        List<String> fileIds = new ArrayList<>();
    
        for (FileEntry entry : target.getFileList()) {
            if (!StringUtil.isContainSlash(entry.getRepositoryFileId())) {
                fileIds.add(entry.getRepositoryFileId());
            }
        }
        if (fileIds.size() > 0) {
            deleteFilesById(fileIds.toArray(new String[fileIds.size()]));
        } else {
            deleteAllStoredFiles(target.getBaseDirectory(), "file", "dat", target.getDatabaseId(), target.getItemId(), target.getRecordId());
        }
    }

    private FormItemTableRowWithIndex createRowObject(int index, String repositoryFilename, String originalFilename, long fileSize) {
        FormItemTableRowWithIndex r = new FormItemTableRowWithIndex();
        r.idx = index;
        r.param1 = repositoryFilename;
        r.param2 = originalFilename;
        r.param3 = new BigDecimal(fileSize);
        return r;
    }

    @Override
    public String toString(FormItem formItem, FormItemData data, Account account) {
        FileFolderData d = (FileFolderData)data;
        // Null data or an empty list gives ""; otherwise the original filenames are joined by
        // newlines, so a.txt and b.pdf give "a.txt\nb.pdf".
        if (d == null || CollectionUtils.isEmpty(d.getFileList())) return "";
        return Joiner.on("\n").join(
                FluentIterable.from(d.getFileList()).transform(new Function<FileEntry, String>() {
                    @Override
                    public String apply(FileEntry input) {
                        return input.getOriginalFilename();
                    }}));
    }

}
