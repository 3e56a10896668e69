/*
 * Holds one page of Process beans for serialization, optionally with a Categories bean. Only the
 * four-argument constructor can supply categories.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A page of process definitions with the total count, the page size and, when asked for, the
 * selected category.
 */
@XmlRootElement
public class Processes {
    private List<Process> processes;
    private Integer totalCount;
    private Integer pageSize;
    private Categories categories;

    public Processes() {
    }

    public Processes(List<Process> processes) {
        this.processes = processes;
    }

    public Processes(List<Process> processes, Integer totalCount, Integer pageSize) {
        this(processes, totalCount, pageSize, null);
    }

    public Processes(List<Process> processes, Integer totalCount, Integer pageSize, Categories categories) {
        this.processes = processes;
        this.totalCount = totalCount;
        this.pageSize = pageSize;
        this.categories = categories;
    }

    /**
     * Each process is written as a repeated process element directly under the root, with no
     * wrapper element.
     */
    @XmlElement(name = "process")
    public List<Process> getProcesses() {
        return processes;
    }

    @XmlElement(name = "totalCount")
    public Integer getTotalCount() {
        return totalCount;
    }

    @XmlElement(name = "pageSize")
    public Integer getPageSize() {
        return pageSize;
    }

    /**
     * When categories is null, as every constructor except the four-argument one leaves it, no
     * categories element is written.
     */
    @XmlElement(name = "categories")
    public Categories getCategories() {
        return categories;
    }
}
