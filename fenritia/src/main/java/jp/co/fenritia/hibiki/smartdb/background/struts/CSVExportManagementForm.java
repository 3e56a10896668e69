package jp.co.fenritia.hibiki.smartdb.background.struts;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.background.bean.CSVExportBean;
import jp.co.fenritia.insuite.brd.form._BRDActionForm;

public class CSVExportManagementForm extends _BRDActionForm {
	private static final long serialVersionUID = 2014218629371763172L;
	private List<CSVExportBean> csvExportList = null;
	private String deleteIds = "";
	private String filePath = "";
	private String fileName = "";
	private long jobId;
	private boolean noDisplay = false;

	/**
	 * @param deleteIds the deleteIds to set
	 */
	public void setDeleteIds(String deleteIds) {
		this.deleteIds = deleteIds;
	}

	/**
	 * @return the deleteIds
	 */
	public String getDeleteIds() {
		return deleteIds;
	}

	/**
	 * @param csvExportList the csvExportList to set
	 */
	public void setCsvExportList(List<CSVExportBean> csvExportList) {
		this.csvExportList = csvExportList;
	}

	/**
	 * @return the csvExportList
	 */
	public List<CSVExportBean> getCsvExportList() {
		return csvExportList;
	}

	/**
	 * @param noDisplay the noDisplay to set
	 */
	public void setNoDisplay(boolean noDisplay) {
		this.noDisplay = noDisplay;
	}

	/**
	 * @return the noDisplay
	 */
	public boolean isNoDisplay() {
		return noDisplay;
	}

	/**
	 * @param filePath the filePath to set
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * @return the filePath
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @return the jobId
	 */
	public long getJobId() {
		return jobId;
	}

	/**
	 * @param jobId the jobId to set
	 */
	public void setJobId(long jobId) {
		this.jobId = jobId;
	}

}
