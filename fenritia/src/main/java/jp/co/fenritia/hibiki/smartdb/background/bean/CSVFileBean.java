/*
 * Mutable bean linking one CSV output file to its operation id. The path and the file name are
 * kept as two separate strings and stay null after the no-arg constructor.
 */
package jp.co.fenritia.hibiki.smartdb.background.bean;

/**
 * One file written by a CSV export job.
 */
public class CSVFileBean {
	private long operationId;
	private String path;
	private String fileName;

	public CSVFileBean() {
	}

	/**
	 * Values are stored exactly as given, with no null or empty check.
	 */
	public CSVFileBean(long operationId, String path, String fileName) {
		this.operationId = operationId;
		this.path = path;
		this.fileName = fileName;
	}

	public long getOperationId() {
		return operationId;
	}
	public void setOperationId(long operationId) {
		this.operationId = operationId;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
