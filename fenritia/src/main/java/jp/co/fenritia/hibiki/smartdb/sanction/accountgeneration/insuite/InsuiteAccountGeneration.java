/*
 * Holds one generation record for the AccountGeneration interface: an id, a title, a note, the
 * date it applies from, the date it was added and its Status. Each field has a getter and setter
 * that store and return the value unchanged.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration.insuite;

import java.util.Date;

import jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration.AccountGeneration;

/**
 * One organisation generation of the IS_MASTER table.
 */
public class InsuiteAccountGeneration implements AccountGeneration {
	private int id;
	private String title;
	private String note;
	/**
	 * Both dates are held by reference, so changing a returned Date changes this record.
	 */
	private Date applyDate;
	private Date addDate;
	private Status status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Date getApplyDate() {
		return applyDate;
	}

	public void setApplyDate(Date applyDate) {
		this.applyDate = applyDate;
	}

	public Date getAddDate() {
		return addDate;
	}

	public void setAddDate(Date addDate) {
		this.addDate = addDate;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
