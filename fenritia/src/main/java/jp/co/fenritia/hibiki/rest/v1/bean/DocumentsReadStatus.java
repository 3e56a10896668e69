/*
 * Collects DocumentReadStatus entries for several records together with a total count. They are
 * serialized as repeated readStatus elements.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocumentsReadStatus {

	private List<DocumentReadStatus> readStatusList;
	private Integer totalCount;

	public DocumentsReadStatus() {
	}

	/**
	 * The list is stored as given; the no-arg constructor leaves both fields null.
	 */
	public DocumentsReadStatus(Integer totalCount, List<DocumentReadStatus> readStatusList) {
		this.totalCount = totalCount;
		this.readStatusList = readStatusList;
	}

	@XmlElement(name = "totalCount")
	public Integer getTotalCount() {
		return totalCount;
	}

	@XmlElement(name = "readStatus")
	public List<DocumentReadStatus> getReadStatusList() {
		return readStatusList;
	}

}
