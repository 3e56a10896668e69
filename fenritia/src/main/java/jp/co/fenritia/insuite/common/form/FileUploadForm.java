/*
 * Stores the upload window's request values without checking them; the upload logic reads them
 * back through the getters. Until a setter runs, multiple and maxSize hold 0 and every other field
 * is null, so a reader sees those values when a parameter was not sent.
 */
package jp.co.fenritia.insuite.common.form;

import org.apache.struts.upload.FormFile;

/**
 * The form of the file upload window: the upload target, the action (add, commit, remove, dl), the
 * file number it acts on and the posted file.
 */
public class FileUploadForm extends HibikiActionForm {

	private static final long serialVersionUID = 1L;

	/**
	 * Struts' wrapper of the posted file part; its own name and size come from the upload itself,
	 * kept apart from clientFilename.
	 */
	private FormFile uploadFile;
	private String clientFilename;
	private int multiple;
	private String target;
	private String action;
	private String param;
	/**
	 * A long, so limits above Integer.MAX_VALUE fit.
	 */
	private long maxSize;
	private String acceptableExtensions;

	public FormFile getUploadFile() {
		return uploadFile;
	}

	public void setUploadFile(FormFile uploadFile) {
		this.uploadFile = uploadFile;
	}

	public String getClientFilename() {
		return clientFilename;
	}

	public void setClientFilename(String clientFilename) {
		this.clientFilename = clientFilename;
	}

	public int getMultiple() {
		return multiple;
	}

	public void setMultiple(int multiple) {
		this.multiple = multiple;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public String getAcceptableExtensions() {
		return acceptableExtensions;
	}

	public void setAcceptableExtensions(String acceptableExtensions) {
		this.acceptableExtensions = acceptableExtensions;
	}
}
