/*
 * Holds one page of HistoryProcess beans for serialization. The list can be replaced after
 * construction through its setter, but the counts are fixed by the constructor used.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A page of the processes of the history list with the total count and the page size.
 */
@XmlRootElement
public class HistoryProcesses {
    private List<HistoryProcess> historyProcesses;
    private Integer totalCount;
    private Integer pageSize;

    public HistoryProcesses() {
    }

    public HistoryProcesses(List<HistoryProcess> historyProcesses) {
        this.historyProcesses = historyProcesses;
    }

    public HistoryProcesses(List<HistoryProcess> historyProcesses, Integer totalCount, Integer pageSize) {
        this.historyProcesses = historyProcesses;
        this.totalCount = totalCount;
        this.pageSize = pageSize;
    }

    /**
     * The annotation sits on the getter, so each process is written as its own historyProcess
     * element. The unannotated setter binds to the same property.
     */
    @XmlElement(name = "historyProcess")
    public List<HistoryProcess> getHistoryProcesses() {
        return historyProcesses;
    }

    public void setHistoryProcesses(List<HistoryProcess> historyProcesses) {
        this.historyProcesses = historyProcesses;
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
