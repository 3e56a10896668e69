/*
 * Page of per-group read counts: totalCount and pageSize describe the paging, and countList holds
 * the DocumentReadCount entries. There are no setters, so all values come from the constructor.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocumentReadCountSummary {

	private List<DocumentReadCount> countList;
	private Integer totalCount;
	private Integer pageSize;

	public DocumentReadCountSummary() {
	}

	public DocumentReadCountSummary(Integer totalCount, Integer pageSize, List<DocumentReadCount> countList) {
		this.totalCount = totalCount;
		this.pageSize = pageSize;
		this.countList = countList;
	}

	@XmlElement(name = "totalCount")
	public Integer getTotalCount() {
		return totalCount;
	}

	/**
	 * Serialized as repeated readCount elements, despite the getter name.
	 */
	@XmlElement(name = "readCount")
	public List<DocumentReadCount> getDocumentReadInfoList() {
		return countList;
	}

	@XmlElement(name = "pageSize")
	public Integer getPageSize() {
		return pageSize;
	}

}
