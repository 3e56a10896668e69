/*
 * Read status of one record, keyed by its record id.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocumentReadStatus {

	private long recordId = 0;
	/**
	 * The defaults are record id 0 and status none, which the no-arg constructor keeps.
	 */
	private String status = "none";

	public DocumentReadStatus() {
	}

	public DocumentReadStatus(long recordId, String status) {
		this.recordId = recordId;
		this.status = status;
	}

	@XmlElement(name = "recordId")
	public long getRecordId() {
		return recordId;
	}

	@XmlElement(name = "status")
	public String getStatus() {
		return status;
	}

}
