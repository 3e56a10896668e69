/*
 * A JAXB-bound bean pairing a workflow process id with its history rows, each row serialized as an
 * activityRow element; the list keeps the order in which it was set, with no sorting here.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WorkflowHistoryItemData {

    private long processId;
    private List<WorkflowHistoryActivityRow> activityRows;

    @XmlElement(name="activityRow")
    public List<WorkflowHistoryActivityRow> getActivityRows() {
        return activityRows;
    }
    public void setActivityRows(List<WorkflowHistoryActivityRow> activityRows) {
        this.activityRows = activityRows;
    }
    public long getProcessId() {
        return processId;
    }
    public void setProcessId(long processId) {
        this.processId = processId;
    }
}
