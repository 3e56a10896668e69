/*
 * Holds one workflow history entry as nine display strings, each null until set. Dates and times
 * are stored as already formatted text rather than date types, so any formatting must be done by
 * whoever fills the bean.
 */
package jp.co.fenritia.hibiki.smartdb.docexport.beans;

public class WorkflowHistoryDisplayData {
    /**
     * The getters return fields as they are, so a reader of an unfilled entry gets null rather
     * than an empty string.
     */
    private String actvTitle = null;
    /**
     * Kept as a string; no parsing or checking of the date text happens here.
     */
    private String execDate = null;
    private String executor = null;
    private String standPoint = null;
    private String comment = null;
    private String action = null;
    private String executingType = null;
    private String ownerGroup = null;
    /**
     * Also plain text; nothing here interprets it as a duration.
     */
    private String retentionTime = null;

    public String getActvTitle() {
        return actvTitle;
    }

    public void setActvTitle(String actvTitle) {
        this.actvTitle = actvTitle;
    }

    public String getExecDate() {
        return execDate;
    }

    public void setExecDate(String execDate) {
        this.execDate = execDate;
    }

    public String getExecutor() {
        return executor;
    }

    public void setExecutor(String executor) {
        this.executor = executor;
    }

    public String getStandPoint() {
        return standPoint;
    }

    public void setStandPoint(String standPoint) {
        this.standPoint = standPoint;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getExecutingType() {
        return executingType;
    }

    public void setExecutingType(String executingType) {
        this.executingType = executingType;
    }

    public String getOwnerGroup() {
        return ownerGroup;
    }

    public void setOwnerGroup(String ownerGroup) {
        this.ownerGroup = ownerGroup;
    }

    public String getRetentionTime() {
        return retentionTime;
    }

    public void setRetentionTime(String retentionTime) {
        this.retentionTime = retentionTime;
    }

}
