/*
 * Holds the parameters of the job history requests: record, job and schedule ids, a job type, a
 * binder id and a paging bean. The ids are primitives that default to 0, which the action treats
 * as not given because it tests each one with > 0.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.struts;

import jp.co.fenritia.hibiki.workflow.struts.PageBean;
import jp.co.fenritia.insuite.brd.form._BRDActionForm;

public class JobExecuteHistoryForm extends _BRDActionForm {

    private static final long serialVersionUID = 1L;

    private long recordId;

    private long jobId;

    private long scheduleId;

    private String jobType;

    private long binderId;

    /**
     * The bean is final and created with the form, so the action configures this same instance in
     * place and never replaces it.
     */
    private final PageBean page = new PageBean();

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(final long recordId) {
        this.recordId = recordId;
    }

    public long getJobId() {
        return jobId;
    }

    public void setJobId(final long jobId) {
        this.jobId = jobId;
    }

    public long getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(final long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public long getBinderId() {
        return binderId;
    }

    public void setBinderId(final long binderId) {
        this.binderId = binderId;
    }

    public PageBean getPage() {
        return page;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(final String jobType) {
        this.jobType = jobType;
    }
}
