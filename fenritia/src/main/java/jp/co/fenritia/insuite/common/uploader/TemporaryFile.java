package jp.co.fenritia.insuite.common.uploader;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A file uploaded into the session's temporary directory, or a stored file registered there by its
 * repository id.
 */
public class TemporaryFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String absoluteFilename;
	private String clientFilename;
	private long fileSize;
	private String repositoryFileId;

	public TemporaryFile() {
	}

	TemporaryFile(int id, String absoluteFilename, String clientFilename, long fileSize, String repositoryFileId) {
		this.id = id;
		this.absoluteFilename = absoluteFilename;
		this.clientFilename = clientFilename;
		this.fileSize = fileSize;
		this.repositoryFileId = repositoryFileId;
	}

	public int getId() {
		return id;
	}

	/**
	 * The data file in the session directory.
	 */
	public String getAbsoluteFilename() {
		return absoluteFilename;
	}

	public String getFilename() {
		return absoluteFilename != null ? new File(absoluteFilename).getName() : null;
	}

	/**
	 * The data file in the session directory when it is there, else the repository id of the
	 * stored file.
	 */
	public String getFilenameFromSessionDirectoryOrRepository() {
		return repositoryFileId == null || new File(absoluteFilename).exists() ? absoluteFilename : repositoryFileId;
	}

	public String getClientFilename() {
		return clientFilename;
	}

	public void setClientFilename(String clientFilename) {
		this.clientFilename = clientFilename;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * The extension of the client file name, lower case, without the dot.
	 */
	public String getExtension() {
		return StringUtils.lowerCase(FilenameUtils.getExtension(clientFilename));
	}
}
