/*
 * Handles rich-text attachments whose content FileDAO stores by file ID and which
 * RichTextFileMappingDAO links to a database, binder, record and item. Download names take the
 * form "sdbLocal_<fileId>_<name>". parseDownloadName reads the IDs back from that name and the
 * mapping table. saveFileToRepository copies the content into a document bean or into another
 * SmartDB bean. saveFile and copyFile read the binder from the database passed to the constructor,
 * so the no-argument constructor leaves them without one.
 */
package jp.co.fenritia.hibiki.smartdb.richtext.helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;

import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.RichTextFileMappingBean;
import jp.co.fenritia.insuite.smartcab.impl.dao.RichTextFileMappingDAO;
import jp.co.fenritia.insuite.system.file.FileDAO;

import org.apache.commons.io.FileUtils;

public class SmartDBLocalFileBean extends LocalFileBean {

	private SmartDatabaseImpl sdb;
	private String fileId;
	private long binderId;
	private long fileSize;

	public static final String prefix = "sdbLocal";

	public SmartDBLocalFileBean() {
	}

	public SmartDBLocalFileBean(SmartDatabase sdb) {
		// Any SmartDatabase that is not a SmartDatabaseImpl causes a ClassCastException here.
		this.sdb = (SmartDatabaseImpl) sdb;
	}

	@Override
	public boolean parseDownloadName(String fname) {
		if (fname != null && fname.startsWith(prefix)) {
			// A limit of 3 keeps underscores in the file name: "sdbLocal_abc_my_file.txt" gives ID
			// "abc" and name "my_file.txt".
			String [] parts = fname.split("_", 3);
			if (parts.length < 3) {
				return false;
			}
			fileId = parts[1];
			baseFilename = parts[2];
		} else {
			return false;
		}

		// A missing stored file fails before the mapping table is queried.
		if (!FileDAO.getInstance().exists(fileId)) {
			return false;
		}
		try {
			// ファイルIDで添付ファイルのデータを取得
			RichTextFileMappingBean map = RichTextFileMappingDAO.get(fileId);
			if (map == null) {
				return false;
			}
			// Fills the inherited dbId, recordId and itemId, together with the binder ID and size,
			// from the mapping row.
			dbId = map.getDbId();
			binderId = map.getBinderId();
			recordId = map.getRecordId();
			itemId = map.getItemId();
			fileSize = map.getFileSize();
		} catch (SQLException e) {
			return false;
		}
		return true;
	}

	@Override
	public String composeDownloadName() {
		String encodedFname;
		try {
			encodedFname = URLEncoder.encode(baseFilename, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedFname = baseFilename;
		}
		return String.format("%s_%s_%s", prefix, fileId, encodedFname);
	}

	@Override
	public void parseClientFilename(String clientFilename) {
		// do nothing
	}

	@Override
	public boolean saveFileToRepository(LocalFileBean localBean) {
		if (localBean instanceof DocumentLocalFileBean) {
			DocumentLocalFileBean docLoaclBean = (DocumentLocalFileBean)localBean;
			// generate serial for new document
			docLoaclBean.setBaseFilename(baseFilename);
			// A serial of 0 counts as failure, and nothing is copied.
			long serial = DocumentLocalFileBean.generateNextSerialNumber(docLoaclBean);
			if (serial == 0) {
				return false;
			}
			docLoaclBean.setSerial(serial);
			// try-with-resources closes the stream, and any exception during the copy returns
			// false.
			try (InputStream in = FileDAO.getInstance().openInputStream(this.fileId)) {
				File dstFile = docLoaclBean.getDownloadFile();
				FileUtils.copyInputStreamToFile(in, dstFile);
				return true;
			} catch (Exception e) {
				return false;
			}
		} else if (localBean instanceof SmartDBLocalFileBean) {
			SmartDBLocalFileBean sdbLocalBean = (SmartDBLocalFileBean)localBean;
			// if connected to the same data, perform nothing
			if (!this.isAttachedToSameData(sdbLocalBean)) {
				// copy file
				sdbLocalBean.setBaseFilename(baseFilename);
				sdbLocalBean.setFileSize(this.fileSize);
				try {
					// The target gets a new file ID from the copy and a mapping under its own IDs,
					// with the size taken from this bean.
					sdbLocalBean.copyFile(this.fileId);
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		}
		// Reached for other bean types and when both beans point at the same data, so that case
		// also returns false.
		return false;
	}

	/**
	 * binderId is not part of the comparison, only the database, record and item.
	 */
	private boolean isAttachedToSameData(SmartDBLocalFileBean localBean) {
		if (this.dbId == localBean.getDbId() &&
				this.recordId == localBean.getRecordId() &&
				this.itemId == localBean.getItemId()) {
			return true;
		}
		return false;
	}

	@Override
	public void setDataDirectory() {
	}

	public void saveFile(File file) throws IOException, SQLException {
		// The new file ID replaces any earlier one before the mapping row is added, and the size
		// comes from file.length().
		fileId = FileDAO.getInstance().saveSmartDBLocalFile(file);
		// 登録する添付ファイルとデータを対応づける
		RichTextFileMappingBean bean = new RichTextFileMappingBean();
		bean.setFileId(fileId);
		bean.setDbId(dbId);
		bean.setBinderId(sdb.getBinder().getId());
		bean.setRecordId(recordId);
		bean.setItemId(itemId);
		bean.setFileSize(file.length());
		RichTextFileMappingDAO.add(bean);
	}

	public void copyFile(String fileId_) throws IOException, SQLException {
		fileId = FileDAO.getInstance().copySmartDBLocalFile(fileId_);
		// 登録する添付ファイルとデータを対応づける
		RichTextFileMappingBean bean = new RichTextFileMappingBean();
		bean.setFileId(fileId);
		bean.setDbId(dbId);
		bean.setBinderId(sdb.getBinder().getId());
		bean.setRecordId(recordId);
		bean.setItemId(itemId);
		// Uses the stored fileSize, so setFileSize must come first, as saveFileToRepository does.
		bean.setFileSize(this.fileSize);
		RichTextFileMappingDAO.add(bean);
	}

	public String getFileId() {
		return fileId;
	}

	public long getBinderId() {
		return binderId;
	}

	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

}
