package jp.co.fenritia.hibiki.imp.parts;

/**
 * The image of a business application: stored as image.dat in the application's directory, or,
 * while being edited, an uploaded temporary file (the repository file id).
 */
public class AppImageData {
	private String clientFilename;
	private int width;
	private int height;
	private String repositoryFileId;
	/** Whether the image was changed on the edit form and must be saved. */
	private boolean dirty;

	public String getClientFilename() {
		return clientFilename;
	}

	public void setClientFilename(String clientFilename) {
		this.clientFilename = clientFilename;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getRepositoryFileId() {
		return repositoryFileId;
	}

	public void setRepositoryFileId(String repositoryFileId) {
		this.repositoryFileId = repositoryFileId;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirtyFlag(boolean dirty) {
		this.dirty = dirty;
	}
}
