/*
 * Holds one reader's entry as a plain mutable bean. Each setter stores its value as given, with no
 * checks or defaults, so any field not yet set stays null, or 0 for the id.
 */
package jp.co.fenritia.hibiki.smartdb.docread;

import java.util.Date;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * One user's reading status ("read" or "unread") of a document, with the read date.
 */
public class DocumentReaderInfo {
	private int readerId;
	private Account reader;
	private Account primaryAssignedAccount;
	/**
	 * Any string is accepted here, and nothing in this class limits it to particular values.
	 */
	private String status;
	/**
	 * The Date is stored and returned by reference, so later changes a caller makes to that object
	 * show through the getter.
	 */
	private Date readDate;

	public int getReaderId() {
		return readerId;
	}

	public void setReaderId(int readerId) {
		this.readerId = readerId;
	}

	public Account getReader() {
		return reader;
	}

	public void setReader(Account reader) {
		this.reader = reader;
	}

	public Account getPrimaryAssignedAccount() {
		return primaryAssignedAccount;
	}

	public void setPrimaryAssignedAccount(Account primaryAssignedAccount) {
		this.primaryAssignedAccount = primaryAssignedAccount;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getReadDate() {
		return readDate;
	}

	public void setReadDate(Date readDate) {
		this.readDate = readDate;
	}
}
