/*
 * One reader entry: the account, wrapped in this package's Account bean, and the time it was read.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocumentReader {

	private Account reader = null;
	private Date readTime = null;

	/**
	 * Wraps the platform account in a new Account bean; readTime is stored as given.
	 */
	public DocumentReader(jp.co.fenritia.hibiki.api.common.account.Account reader, Date readTime) {
		this.reader = new Account(reader);
		this.readTime = readTime;
	}

	public DocumentReader() {
	}

	@XmlElement(name = "account")
	public Account getReader() {
		return reader;
	}

	@XmlElement(name = "readTime")
	public Date getReadTime() {
		return readTime;
	}
}
