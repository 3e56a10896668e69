/*
 * Holds one page of activity beans for XML or JSON output. The three-argument constructor also
 * sets the total count and page size, while the one-argument constructor leaves both null.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A page of activities (tasks) with the total count and the page size.
 */
@XmlRootElement
public class Activities {
    private List<Activity> activities;
    private Integer totalCount;
    private Integer pageSize;

    public Activities() {
    }

    public Activities(List<Activity> activities) {
        this.activities = activities;
    }

    public Activities(List<Activity> activities, Integer totalCount, Integer pageSize) {
        this.activities = activities;
        this.totalCount = totalCount;
        this.pageSize = pageSize;
    }

    /**
     * The singular element name means each activity is written as its own repeated activity
     * element, with no wrapper around the list.
     */
    @XmlElement(name = "activity")
    public List<Activity> getActivities() {
        return activities;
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
