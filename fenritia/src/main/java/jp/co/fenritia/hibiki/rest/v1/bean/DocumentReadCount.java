/*
 * Holds the read and unread counts for one account group, serialized as the elements read, unread
 * and group. The constructor and setGroup take the platform account type and wrap it in this
 * package's Account bean, so the getter returns the wrapper.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocumentReadCount {

	/**
	 * The counts start at 0 and group at null until set.
	 */
	private int readerCount = 0;
	private int unreaderCount = 0;
	private Account group = null;

	public DocumentReadCount(int readCount, int unreadCount, jp.co.fenritia.hibiki.api.common.account.Account group) {
		setReaderCount(readCount);
		setUnreaderCount(unreadCount);
		setGroup(group);
	}

	public DocumentReadCount() {
	}

	@XmlElement(name = "read")
	public int getReaderCount() {
		return readerCount;
	}

	public void setReaderCount(int readCount) {
		this.readerCount = readCount;
	}

	@XmlElement(name = "unread")
	public int getUnreaderCount() {
		return unreaderCount;
	}

	public void setUnreaderCount(int unreadCount) {
		this.unreaderCount = unreadCount;
	}

	@XmlElement(name = "group")
	public Account getGroup() {
		return group;
	}

	/**
	 * Each call builds a new Account wrapper from the given platform account.
	 */
	public void setGroup(jp.co.fenritia.hibiki.api.common.account.Account group) {
		this.group = new Account(group);
	}
}
