/*
 * Wraps one page of started processes together with the total count and the page size. The
 * one-argument constructor leaves both counts null. JAXB maps this class through the annotated
 * getters, not through its private fields.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A page of the processes the user started with the total count and the page size.
 */
@XmlRootElement
public class StartedProcesses {
    private List<StartedProcess> startedProcesses;
    private Integer totalCount;
    private Integer pageSize;

    public StartedProcesses() {
    }

    public StartedProcesses(List<StartedProcess> startedProcesses) {
        this.startedProcesses = startedProcesses;
    }

    public StartedProcesses(List<StartedProcess> startedProcesses, Integer totalCount, Integer pageSize) {
        this.startedProcesses = startedProcesses;
        this.totalCount = totalCount;
        this.pageSize = pageSize;
    }

    /**
     * Each StartedProcess is written as its own startedProcess element. A null list writes none.
     */
    @XmlElement(name = "startedProcess")
    public List<StartedProcess> getStartedProcesses() {
        return startedProcesses;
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
