/*
 * Holds one worklist row as a mutable JavaBean: activity and definition ids, record id, process
 * number and title, activity title and type, update date and owerType, each with a plain getter
 * and setter that does no checking.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.util.Date;

public class WorklistDocumentBean {
	/**
	 * Every field except owerType has package access, so classes in this package can read and
	 * write them directly, bypassing the setters.
	 */
	long actvId;
	long recordId;
	long defActvId;
	String actvTitle;
	long prcNo ;
	String prcTitle;
	String actvType;
	Date updDate;
	private int owerType;
	public long getActvId() {
		return actvId;
	}
	public void setActvId(long actvId) {
		this.actvId = actvId;
	}
	public long getRecordId() {
		return recordId;
	}
	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}
	public long getDefActvId() {
		return defActvId;
	}
	public void setDefActvId(long defActvId) {
		this.defActvId = defActvId;
	}
	public String getActvTitle() {
		return actvTitle;
	}
	public void setActvTitle(String actvTitle) {
		this.actvTitle = actvTitle;
	}
	public long getPrcNo() {
		return prcNo;
	}
	public void setPrcNo(long prcNo) {
		this.prcNo = prcNo;
	}
	public String getPrcTitle() {
		return prcTitle;
	}
	public void setPrcTitle(String prcTitle) {
		this.prcTitle = prcTitle;
	}
	public int getOwerType() {
		return owerType;
	}
	public void setOwerType(int owerType) {
		this.owerType = owerType;
	}
	public String getActvType() {
		return actvType;
	}
	public void setActvType(String actvType) {
		this.actvType = actvType;
	}
	public Date getUpdDate() {
		return updDate;
	}
	public void setUpdDate(Date updDate) {
		this.updDate = updDate;
	}
}
