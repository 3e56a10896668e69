/*
 * Plain pair of binder id and record id that locates one document. It is serialized as its own
 * root element and used by Document as its main document reference. Both ids are 0 when built with
 * the no-arg constructor.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocumentIdentifier {
	private long binderId;
	private long recordId;
	
	public DocumentIdentifier() {
	}
	
	public DocumentIdentifier(long binderId, long recordId) {
		this.binderId = binderId;
		this.recordId = recordId;
	}
	
	public long getBinderId() {
		return binderId;
	}
	
	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	public long getRecordId() {
		return recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

}
