/*
 * Paged listing of which accounts have and have not read a document. Readers and unreaders are
 * kept as separate DocumentReader lists, alongside the total count and page size.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocumentReadInfo {

	/**
	 * Package-private and null unless passed to the constructor; exposed as read and unread
	 * elements through the getters below.
	 */
	List<DocumentReader> readers = null;
	List<DocumentReader> unreaders = null;

	private Integer totalCount;
	private Integer pageSize;

	/**
	 * The lists are stored as given, not copied.
	 */
	public DocumentReadInfo(Integer totalCount, Integer pageSize, List<DocumentReader> readers, List<DocumentReader> unreaders) {
		this.totalCount = totalCount;
		this.pageSize = pageSize;
		this.readers = readers;
		this.unreaders = unreaders;
	}

	public DocumentReadInfo() {
	}

	@XmlElement(name = "totalCount")
	public Integer getTotalCount() {
		return totalCount;
	}

	@XmlElement(name = "read")
	public List<DocumentReader> getDocumentReaders() {
		return readers;
	}

	@XmlElement(name = "unread")
	public List<DocumentReader> getDocumentUnreaders() {
		return unreaders;
	}

	@XmlElement(name = "pageSize")
	public Integer getPageSize() {
		return pageSize;
	}
}
