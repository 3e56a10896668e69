/*
 * Page of Document beans with a total count and page size; each document is serialized as a
 * repeated document element.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Documents extends BaseBean {

	private List<Document> documents;
	private Integer totalCount;
	private Integer pageSize;

	public Documents() {
	}

	/**
	 * pageSize stays null with this constructor.
	 */
	public Documents(Integer totalCount, List<Document> documents) {
		this(totalCount, null, documents);
	}

	public Documents(Integer totalCount, Integer pageSize, List<Document> documents) {
		this.totalCount = totalCount;
		this.pageSize = pageSize;
		this.documents = documents;
	}

	@XmlElement(name = "totalCount")
	public Integer getTotalCount() {
		return totalCount;
	}

	@XmlElement(name = "document")
	public List<Document> getDocuments() {
		return documents;
	}

	@XmlElement(name = "pageSize")
	public Integer getPageSize() {
		return pageSize;
	}

}
