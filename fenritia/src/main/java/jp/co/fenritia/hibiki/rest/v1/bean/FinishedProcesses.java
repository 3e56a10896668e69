/*
 * Holds one page of FinishedProcess beans for serialization. Building it from the list alone
 * leaves the total count and page size null.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A page of the processes the user took part in with the total count and the page size.
 */
@XmlRootElement
public class FinishedProcesses {
    private List<FinishedProcess> finishedProcesses;
    private Integer totalCount;
    private Integer pageSize;

    /**
     * JAXB needs this no-argument constructor to create the bean; it leaves every field null.
     */
    public FinishedProcesses() {
    }

    public FinishedProcesses(List<FinishedProcess> finishedProcesses) {
        this.finishedProcesses = finishedProcesses;
    }

    public FinishedProcesses(List<FinishedProcess> finishedProcesses, Integer totalCount, Integer pageSize) {
        this.finishedProcesses = finishedProcesses;
        this.totalCount = totalCount;
        this.pageSize = pageSize;
    }

    /**
     * Each process is written as a repeated finishedProcess element; a null or empty list writes
     * no such element.
     */
    @XmlElement(name = "finishedProcess")
    public List<FinishedProcess> getFinishedProcesses() {
        return finishedProcesses;
    }

    @XmlElement(name = "totalCount")
    public Integer getTotalCount() {
        return totalCount;
    }

    @XmlElement(name = "pageSize")
    public Integer getPageSize() {
        return pageSize;
    }
}
