/*
 * Holds one attachment's name, file ID, list index and byte size. The size is read once from
 * FileDAO when the object is built, and the content is opened through FileDAO on demand.
 */
package jp.co.fenritia.hibiki.smartdb.api.service.items;

import java.io.FileNotFoundException;
import java.io.InputStream;

import jp.co.fenritia.hibiki.smartdb.api.items.FileAttachment;
import jp.co.fenritia.insuite.system.file.FileDAO;

import org.apache.commons.lang.StringUtils;

public class FileAttachmentImpl implements FileAttachment {
	private String name;
	private long size;
	private String fileId;
	private int index;

	/**
	 * name and fileId must both be non-null, otherwise IllegalArgumentException is thrown before
	 * FileDAO is queried.
	 */
	public FileAttachmentImpl(String name, String fileId) {
		if (name == null || fileId == null) {
			throw new IllegalArgumentException();
		}
		this.name = name;
		this.fileId = fileId;
		// The size is fixed here, and setFileId does not reread it, so changing the ID keeps the
		// old size unless setSize is also called.
		this.size = FileDAO.getInstance().getFileSize(fileId);
	}

	public FileAttachmentImpl(String name, String fileId,int index) {
		this(name, fileId);
		// With the two-argument constructor, index stays at its default of 0.
		this.index = index;
	}

	public String getName() {
		return this.name;
	}

	public long getSize() {
		return this.size;
	}

	public String getFileId() {
		return this.fileId;
	}

	/**
	 * Returns FileDAO's stream for the current fileId, so an earlier setFileId changes which file
	 * is opened.
	 */
	public InputStream openFile() throws FileNotFoundException {
		return FileDAO.getInstance().openInputStream(this.fileId);
	}

	/**
	 * ファイル同士が以下の条件に当てはまるかどうか
	 * 1. FileNameが一致
	 * 2．ファイルIDが一致
	 * 
	 */
	public boolean isEqual(FileAttachmentImpl file) {
		// Both fields are compared null-safely through StringUtils.equals, but file itself must
		// not be null, and size and index are not compared.
		return StringUtils.equals(file.getName(), this.name) && StringUtils.equals(file.getFileId(), this.fileId);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public int getIndex() {
		return this.index;
	}

	public void setIndex(int index){
		this.index = index;
	}
}
