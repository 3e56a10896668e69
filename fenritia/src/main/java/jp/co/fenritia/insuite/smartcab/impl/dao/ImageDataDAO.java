/*
 * Stores image form-item values: it loads them from the item table row and saves new images either
 * into a SmartDB-local file store or under the binder's data directory with a generated thumbnail,
 * recording the result as a new version-0 row. save picks the path: a value with no file id gets a
 * null row; otherwise the current version-0 row is fetched, the file is stored, and only when the
 * data is dirty and the row really changes are the old version-0 rows moved and the new one
 * inserted, optionally queueing the file id for cloud storage. Columns map param1 to the
 * repository file id, param2 to the client filename and param3 to the size.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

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
import jp.co.fenritia.insuite.smartcab.impl.ImageData;
import jp.co.fenritia.insuite.smartcab.impl.ImageItem;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.ResizeImage;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageDataDAO extends AbstractFormItemDataDAO {

    /**
     * The class has no instance fields, so the one shared instance keeps no per-call state.
     */
    private final static ImageDataDAO singleton = new ImageDataDAO();
    public static final String THUMBNAIL_EXT = ".thumbnail";
    private static final Log log = LogFactory.getLog(ImageDataDAO.class);

    public static ImageDataDAO getInstance() {
        return singleton;
    }

	/**
	 * Not supported for images.
	 */
	@Override
	public void bulkInsert(AbstractFormItemDataDAO.BulkLoaderCallbacks loader, FormItem formItem, Object serializedForm) throws Exception {
	    // FormItemLoader calls bulkInsert, so an image item in a bulk load fails with this
	    // exception and is recorded as an error for its record.
	    throw new UnsupportedOperationException();
	}

    @Override
    public int getType() {
        return FormItemData.IMAGE;
    }

    @Override
    public String toString(FormItem formItem, FormItemData data, Account account) {
        return ((ImageData) data).getClientFilename();
    }

	public void set(ImageData target, FormItemTableRow row) {
	    setFields(target, row);
	}

	public void load(ImageData target, QueryRunner q, SmartDatabaseImpl db, Account loadAccount) throws SQLException, IOException {
	    FormItemTableRow row = loadRow(q, db, target);
	    setFields(target, row);
	}

	private void setFields(ImageData target, FormItemTableRow row) {
	    if (row != null) {
            setCommonFields(target, row);
            // The literal string "NULL" in a param column is read back as null, and a missing size
            // becomes 0.
            target.setClientFilename("NULL".equals(row.param2) ? null : row.param2);
            target.setRepositoryFileId("NULL".equals(row.param1) ? null : row.param1);
            target.setFileSize(row.param3 == null ? 0 : row.param3.longValue());
	    }
	}

    public void save(ImageData target, DatabaseSessionQueryRunner q, SmartDatabaseImpl database, ImageItem formItem) throws SQLException, IOException {
        String tableName = getTableName(database, target);
        DAProf prof = CABHelper.startLastProfChild(SessionValidator.getRequestContext(), "ImageDataDAO.save");

        // no file attached
        if (target.getRepositoryFileId() == null) {
            // With no repository file id, only a null version-0 row is written; no file is stored.
            DAProf child = CABHelper.startProfChild(prof, "itemId:"+target.getItemId()+" insertVer0NullRow");
            insertVer0NullRow(q, tableName, target);
            CABHelper.finishProf(child);
            CABHelper.finishProf(prof);
            return;
        }

        DAProf child = CABHelper.startProfChild(prof, "itemId:"+target.getItemId()+" lockVer0Row");
        // ver0 is null when the record has no version-0 row yet; it is used both for the next
        // version number and to detect an unchanged file.
        FormItemTableRow ver0 = lockVer0Row(q, tableName, target);
        CABHelper.finishProf(child);

        // verNum stays 0 on a first save; otherwise saveToDisk names the stored file with
        // verNum+1, so a previous version of 2 stores version 3.
        int verNum = 0;
        if (ver0 != null)
            verNum = target.getPreviousVersion();

        child = CABHelper.startProfChild(prof, "itemId:"+target.getItemId()+" saveToDisk");
        String param1 = null;
        boolean isSmartDBLocalFileStore = SmartdbUtil.isUseSmartDBLocalFileStore(database);
        if (isSmartDBLocalFileStore) {
            //SmartDB-local-file-store
            param1 = saveToSmartDBLocal(ver0, formItem, target, verNum);
        } else {
            //binder local
            param1 = saveToBinderLocal(ver0, formItem, target, verNum);
        }
        // A null result means nothing new was stored, so the target keeps its current id;
        // saveToSmartDBLocal returns null for a non-dirty target.
        if (param1 != null) {
            target.setRepositoryFileId(param1);
        }
        CABHelper.finishProf(child);

        // no file changes
        if (!target.isDirty()) {
            CABHelper.finishProf(prof);
            return;
        }

        String param2 = target.getClientFilename();
        // Only the stored param2 is shortened to fit 480 UTF-8 bytes; the target's own client
        // filename is left unchanged.
        if (StringUtil.getUtf8Length(target.getClientFilename()) > 480) {
            String originalFilename = target.getClientFilename();
            String interceptedFileName = DataConverter.interceptFileName(originalFilename, 480);
            param2 = interceptedFileName;
            Long binderId = BRD.getBinderDAO().getBinderIdFromDbId(database.getId());
            log.info(String.format("The image file name more than 480 bytes.Intercept the image file name from %s to %s.(binderId:%s,recordId:%s)",
                    originalFilename, interceptedFileName, binderId, target.getRecordId()));
        }
        BigDecimal param3 = BigDecimal.valueOf(target.getFileSize());

        child = CABHelper.startProfChild(prof, "itemId:"+target.getItemId()+" getUpdatedVer0Row");
        FormItemTableRow updated = getUpdatedVer0Row(ver0, target.getUpdDate(), target.getUpdAccountId(),
                param1, param2, param3);
        CABHelper.finishProf(child);

        // getUpdatedVer0Row yields null when nothing differs from ver0, so no rows are moved or
        // inserted.
        if (updated == null) {// no change in data
            CABHelper.finishProf(prof);
            return;
        }

        child = CABHelper.startProfChild(prof, "itemId:"+target.getItemId()+" moveVer0Rows");
        // Existing version-0 rows are moved before the insert so that the new value takes version
        // 0.
        moveVer0Rows(q, tableName, target);
        CABHelper.finishProf(child);

        child = CABHelper.startProfChild(prof, "itemId:"+target.getItemId()+" insertVer0Row");
        insertVer0Row(q, tableName, new Long(target.getDatabaseId()),  new Long(target.getRecordId()),
                new Integer(target.getItemId()), new Integer(getType()), new Integer(0),
                updated);

        // enqueue file IDs to cloud storage, if enabled
        if(CloudStorageManager.isQueueEnabled()) {
            CloudQueueDAO queue = CloudStorageManager.getCloudQueueDAO();
            String resourceKey = queue.getResourceKey(tableName, target.getRecordId(), formItem.getId());
            // The queue entry uses the same query runner as the row insert and is keyed by table,
            // record and item id.
            queue.enqueue(q, resourceKey, param1);
        }
        CABHelper.finishProf(child);

        CABHelper.finishProf(prof);
    }

    /**
     * Save the image to the file of binder local
     *
     * @param ver0 data from database
     * @param imageItem image item
     * @param target image item data
     * @param verNum version number
     * @return fileId stored in database
     * @throws IOException IO exception
     */
    private String saveToBinderLocal(FormItemTableRow ver0, ImageItem imageItem, ImageData target, int verNum) throws IOException {
        // Read before saveToDisk replaces the target's repository id, so the thumbnail is made
        // from this earlier path.
        final String absPath = target.getRepositoryFileId(); //local tmp file containing the new image contents.

        // store original file
        String param1 = saveToDisk(ver0, target, verNum);

        // generate thumbnail
        String clientFilename = target.getClientFilename();
        String ext = FileUtil.getExtension(clientFilename);
        // When the item has a height or width set and the filename extension is not png, the real
        // format is sniffed from the file, and png is assumed if that fails; otherwise the
        // extension from the filename is used.
        if ((imageItem.getHeight() > 0 || imageItem.getWidth() > 0) && !"png".equals(ext)) {
            try {
                ext = getImageType(absPath);
            } catch (Exception e) {
                log.warn("failed to determine image type for "+clientFilename+" "+absPath+", assuming PNG ", e);
                ext = "png";
            }
        }

        // The thumbnail location is derived from the returned file id, not from the temporary
        // source path.
        final String thumbnailPath = FileDAO.absolutizePath(FileDAO.getInstance().getThumbnailFileId(param1));

        ResizeImage.resize(
                absPath, ResizeImage.getType(ext),
                thumbnailPath,
                imageItem.getThumbnailWidth(),
                imageItem.getThumbnailHeight(),
                true);

        return param1;
    }


    /**
     * The format name of the first ImageIO reader is mapped through ResizeImage.getType; when no
     * reader matches, an IOException is thrown, which saveToBinderLocal turns into png.
     */
    private String getImageType(String fileId) throws IOException {
        try (InputStream in = FileDAO.getInstance().openInputStream(fileId);
             ImageInputStream iis = ImageIO.createImageInputStream(in)) {
            Iterator<ImageReader> i = ImageIO.getImageReaders(iis);
            if (!i.hasNext()) {
                throw new IOException("could not read the image in "+ fileId);
            } else {
                return ResizeImage.getType(i.next().getFormatName());
            }
        }
    }

    /**
     * Save the image to smartdb-local-file-store
     *
     * @param ver0 data from database
     * @param formItem form item
     * @param target image item data
     * @param verNum version number
     * @return fileId stored in database
     * @throws IOException IO exception
     */
    private String saveToSmartDBLocal(FormItemTableRow ver0, FormItem formItem, ImageData target, int verNum) throws IOException {
        // Returning null for unchanged data makes save keep the target's existing id.
        if (!target.isDirty()) {
            return null;
        }

        String fileIds = null;
        String fileId = target.getRepositoryFileId();
        File imageFile = FileDAO.getInstance().getRepositoryFile(fileId);

        // same file? return its fileId
        if (ver0 != null) {
            File oldImageFile;
            try {
                oldImageFile = FileDAO.getInstance().getRepositoryFile(ver0.param1);
            } catch (IOException e) {
                oldImageFile = null;
                log.info(String.format("%s not found, might be deleted? ignored.", ver0.param1));
            }
            if (oldImageFile != null && oldImageFile.exists() && FileUtils.contentEquals(imageFile, oldImageFile)) {
                return ver0.param1;
            }
        }

        // already a SmartDB-local file id: copy image and thumbnail
        if (FileDAO.getInstance().isSmartDBLocalFileId(fileId)) {
            // A SmartDB-local value holds "imageId,thumbId"; both files are copied and joined
            // again in the same order. With a single id nothing is copied and null is returned.
            String[] imageIds = fileId.split(",");
            if(imageIds.length > 1) {
                String imageId = FileDAO.getInstance().copySmartDBLocalFile(imageIds[0]);
                String thumbId = FileDAO.getInstance().copySmartDBLocalFile(imageIds[1]);
                fileIds = imageId + "," + thumbId;
            }
        } else {
            String imageId = FileDAO.getInstance().copySmartDBLocalFile(fileId);
            // The thumbnail type comes from the client filename's extension, with png as the
            // default when ResizeImage.getType gives null.
            String ext = StringUtils.defaultString(ResizeImage.getType(FileUtil.getExtension(target.getClientFilename())), "png");
            ImageItem imageItem = (ImageItem) formItem;
            try (
                InputStream oriInput = new FileInputStream(imageFile);
                InputStream in = ResizeImage.resize(oriInput, ext,
                        imageItem.getThumbnailWidth(),
                        imageItem.getThumbnailHeight(),
                        true)) {
                String thumbId = FileDAO.getInstance().saveSmartDBLocalFile(in);
                fileIds = imageId + "," + thumbId;
            }
        }
        return fileIds;
    }

    /**
     * To save in the file
     * @param ver0 version zero data
     * @param target imageData
     * @param verNum version number
     * @return the file id to store, or null if the data is unchanged
     * @throws IOException io exception
     */
    private String saveToDisk(FormItemTableRow ver0, ImageData target, int verNum) throws IOException {

        String fileId = target.getRepositoryFileId();
        // For unchanged data a slash-containing id is replaced by ver0's id when a row exists;
        // null is returned in every unchanged case.
        if (!target.isDirty()) {
            if (StringUtil.isContainSlash(fileId)) {
                if (ver0 != null) {
                    target.setRepositoryFileId(ver0.param1);
                }
            } else {
                target.setRepositoryFileId(fileId);
            }
            // fileID may be NULL
            return null;
        }

        // The stored name carries the next version, verNum+1, under the target's base directory.
        String storeFilename = getStoreFilename(target.getDatabaseId(), target.getItemId(), target.getRecordId(), verNum+1);
        String baseDirectory = target.getBaseDirectory();
        String toFilename = baseDirectory + storeFilename;

        // Slash-containing ids are copied into the data directory under the versioned name unless
        // the content equals ver0's file, in which case ver0's id is reused; the relative name is
        // stored as the id.
        if (StringUtil.isContainSlash(fileId)) {
            //same file return ver0.fileId
            if (ver0 != null && StringUtils.isNotBlank(ver0.param1)) {
                File oldImageFile;
                try {
                    oldImageFile = FileDAO.getInstance().getRepositoryFile(ver0.param1);
                } catch (IOException e) {
                    oldImageFile = null;
                    log.info(String.format("%s not found, might be deleted? ignored.", ver0.param1));
                }

                File newImageFile;
                try {
                    newImageFile = FileDAO.getInstance().getRepositoryFile(fileId);
                } catch (IOException e) {
                    newImageFile = null;
                    log.info(String.format("%s not found, might be deleted? ignored.", fileId));
                }

                if (oldImageFile != null && newImageFile != null && oldImageFile.exists() && newImageFile.exists()
                        && FileUtils.contentEquals(newImageFile, oldImageFile)) {
                    target.setRepositoryFileId(ver0.param1);
                    return ver0.param1;
                }
            }
            File toFile = new File(Application.getHibikiApplication().getDataDirectory(), toFilename);
            FileUtil.mkdirs(toFile);
            Files.copy(FileDAO.getInstance().getRepositoryFile(fileId), toFile);
            target.setRepositoryFileId(toFilename);
            return toFilename;
        } else {
            // An id without a slash is returned as is; save then overwrites the absolute path set
            // here with this returned id.
            String orgFilename = fileId;
            target.setRepositoryFileId(Application.getHibikiApplication().getDataDirectory() + "/" + orgFilename);
            return orgFilename;
        }
    }

    public String getThumbnailFilename(String absolutePath) {
        // For example "x/a.img" gives "x/a.img.thumbnail".
        return absolutePath + THUMBNAIL_EXT;
    }

    private String getStoreFilename(long dbId, int itemId, long recordId, int verNum) {
        return getStoreFilename("image", "img", dbId, itemId, recordId, 0, verNum);
    }

    public void purgeStoredFiles(DatabaseSession db, ImageData data) {

        if (StringUtils.isEmpty(data.getRepositoryFileId())) {
            return;
        }

        if (!StringUtil.isContainSlash(data.getRepositoryFileId())) {
            // Ids without a slash are comma-separated store ids, such as an image and thumbnail
            // pair, and are deleted one by one; path ids instead remove every stored image and
            // thumbnail file for this record's item.
            deleteFilesById(data.getRepositoryFileId().split(","));
        } else {
            deleteAllStoredFiles(data.getBaseDirectory(), "image", "img",
                    data.getDatabaseId(), data.getItemId(), data.getRecordId());
            deleteAllStoredFiles(data.getBaseDirectory(), "image", "img"+THUMBNAIL_EXT,
                    data.getDatabaseId(), data.getItemId(), data.getRecordId());
        }
    }

}
