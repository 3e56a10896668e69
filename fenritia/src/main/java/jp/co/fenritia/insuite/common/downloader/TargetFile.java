package jp.co.fenritia.insuite.common.downloader;

import java.io.Serializable;

/**
 * The file that the download action sends: where it is (an absolute path, or a repository file id)
 * and the name the user gets.
 */
public class TargetFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String repositoryFileId;
	private String originalFilename;

	public String getRepositoryFileId() {
		return repositoryFileId;
	}

	public void setRepositoryFileId(String repositoryFileId) {
		this.repositoryFileId = repositoryFileId;
	}

	public String getOriginalFilename() {
		return originalFilename;
	}

	public void setOriginalFilename(String originalFilename) {
		this.originalFilename = originalFilename;
	}
}
