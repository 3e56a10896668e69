/*
 * Form bean for a CSV upload into a binder, carrying the uploaded file, binder id, two charsets,
 * header-line and retry flags, a row estimate, the document key id and two string-backed choices.
 * The import method and fixed-width choices arrive as strings equal to the constants below, and
 * setImportMethod and useFixedWidth turn them into booleans.
 */
package jp.co.fenritia.insuite.brd.form;

import org.apache.struts.upload.FormFile;

public class CSVForm extends _BRDActionForm {

	protected static final long serialVersionUID = 1L;
	
	private FormFile uploadFile;
	
	private long binderId;
	
	/**
	 * Both charsets start as "MS932" and keep it unless a setter replaces it.
	 */
	private String charset = "MS932";
	
	private String templateCharset = "MS932";
	
	private boolean firstLineHasTitles;
	
	private boolean retry;
	
	private int rowCountEstimate;
	
	private boolean isUpdateOperation;
	
	private String fixedWidth;
	
	private int docKeyId;
	
	/**
	 * These constants are the exact strings exchanged with the form, and they are compared
	 * ignoring case.
	 */
	private static final String UPDATE = "CSV.dataImport.method.update";
	
	private static final String IMPORT = "CSV.dataImport.method.import";
	
	private static final String fixedWidthFalse = "CSV.dataImport.fixedWidth.false";
	/**
	 * @return retry
	 */
	public boolean isRetry() {
		return retry;
	}

	/**
	 * @param retry セットする retry
	 */
	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	/**
	 * @return uploadFile
	 */
	public FormFile getUploadFile() {
		return uploadFile;
	}

	/**
	 * @param uploadFile セットする uploadFile
	 */
	public void setUploadFile(FormFile uploadFile) {
		this.uploadFile = uploadFile;
	}

	/**
	 * @return binderId
	 */
	public long getBinderId() {
		return binderId;
	}

	/**
	 * @param binderId セットする binderId
	 */
	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	/**
	 * @return charset
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * @param charset セットする charset
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * @return templateCharset
	 */
	public String getTemplateCharset() {
		return templateCharset;
	}

	/**
	 * @param templateCharset セットする templateCharset
	 */
	public void setTemplateCharset(String templateCharset) {
		this.templateCharset = templateCharset;
	}

	/**
	 * @return firstLineHasTitles
	 */
	public boolean isFirstLineHasTitles() {
		return firstLineHasTitles;
	}

	/**
	 * @param firstLineHasTitles セットする firstLineHasTitles
	 */
	public void setFirstLineHasTitles(boolean firstLineHasTitles) {
		this.firstLineHasTitles = firstLineHasTitles;
	}

	/**
	 * 想定行数の設定
	 * @param rowCountEstimate
	 */
	public void setRowCountEstimate(int rowCountEstimate) {
		this.rowCountEstimate = rowCountEstimate;
	}

	/**
	 * 想定行数の取得
	 * @return rowCountEstimate
	 */
	public int getRowCountEstimate() {
		return rowCountEstimate;
	}

	/**
	 * 更新方法を取得
	 * @return isUpdateOperation
	 */
	public boolean isUpdateOperation() {
		return isUpdateOperation;
	}
	
	public void setImportMethod(String importMethod) {
		// Only a case-insensitive match with UPDATE gives true; IMPORT, any other string or null
		// gives false, e.g. "csv.dataimport.method.update" gives true and "xyz" gives false.
		this.isUpdateOperation = UPDATE.equalsIgnoreCase(importMethod);
	}
	
	public String getImportMethod() {
		// Maps the flag back to one of the two constants, so a value set through
		// setUpdateOperation also reads back as UPDATE or IMPORT.
		return isUpdateOperation ? UPDATE : IMPORT;
	}

	/**
	 * 更新方法を設定
	 * @param isUpdateOperation
	 */
	public void setUpdateOperation(boolean isUpdateOperation) {
		this.isUpdateOperation = isUpdateOperation;
	}

	public String getFixedWidth() {
		return fixedWidth;
	}

	public void setFixedWidth(String fixedWidth) {
		this.fixedWidth = fixedWidth;
	}

	public boolean useFixedWidth() {
		
		boolean isFixedWidth;
		
		// Fixed width is the default: only a case-insensitive match with fixedWidthFalse turns it
		// off, so null, an empty string or any other value gives true.
		if( fixedWidth != null && fixedWidth.equalsIgnoreCase(fixedWidthFalse) ) {
			isFixedWidth = false;
		} else {
			isFixedWidth = true;
		}
		return isFixedWidth;
	}
	public int getDocKeyId() {
		return docKeyId;
	}

	public void setDocKeyId(int docKeyId) {
		this.docKeyId = docKeyId;
	}

	

}
