/*
 * Flattens a started process and its current activity into a bean that JAXB serializes through its
 * fields. The constructor copies the ids, names and status, and builds an Account from the starter
 * id. It parses the three date strings with DateUtil. It converts the waiting principal and proxy
 * rows with toBeans. The four binder and record id fields also have setters, so a caller can
 * overwrite them after construction.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessAndActivity;
import jp.co.fenritia.insuite.system.utils.DateUtil;

/**
 * A process of the user's lists, with its current activity and the documents it handles.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class StartedProcess {
    protected long processInstanceId;
    protected String processInstanceName;
    protected String processDefinitionName;
    protected Long processNumber;
    protected String status;
    protected Account starter;
    protected Date started_at;
    protected Date ended_at;
    protected Long activityInstanceId;
    protected String activityName;
    protected Date activityStarted_at;
    /** Each array holds the waiting principals of one row, at the same index as in proxies. */
    private List<Account[]> principals;
    /**
     * Holds one array per row, parallel to principals.
     */
    private List<Account[]> proxies;
    private boolean operationAuthority;
    private Long binderIdWhenPrcStart;
    private Long recordIdWhenPrcStart;
    private Long binderIdWhenActvExec;
    private Long recordIdWhenActvExec;

    /**
     * This no-argument constructor is for JAXB and leaves all fields at their defaults.
     */
    public StartedProcess() {
    }

    public StartedProcess(WfStartedProcessAndActivity p) throws Exception {
        this.processInstanceId = p.getProcessInstanceId();
        this.processInstanceName = p.getProcessInstanceName();
        this.processDefinitionName = p.getProcessDefinitionName();
        this.processNumber = p.getProcessNumber();
        this.status = p.getStatus();
        // The starter id is narrowed to int because the Account constructor used here takes an int
        // id.
        this.starter = new Account((int) p.getStarterId());
        this.started_at = DateUtil.parseDateString(p.getProcessInstanceStartDate());
        this.ended_at = DateUtil.parseDateString(p.getProcessInstanceEndDate());
        this.activityInstanceId = p.getActivityInstanceId();
        this.activityName = p.getActivityInstanceName();
        this.activityStarted_at = DateUtil.parseDateString(p.getActivityInstanceStartDate());
        // Both lists go through toBeans. A null source row list stays null, so JAXB writes no
        // element for it instead of an empty list.
        this.principals = toBeans(p.getPrincipals());
        this.proxies = toBeans(p.getProxies());
        this.operationAuthority = p.isOperationAuthority();
        this.binderIdWhenPrcStart = p.getBinderIdWhenPrcStart();
        this.recordIdWhenPrcStart = p.getRecordIdWhenPrcStart();
        this.binderIdWhenActvExec = p.getBinderIdWhenActvExec();
        this.recordIdWhenActvExec = p.getRecordIdWhenActvExec();
    }

    /**
     * Converts each row element by element into a new Account array of the same length. Row order
     * and the index inside each row are kept, so principals and proxies stay aligned. Example:
     * rows [[a, b], [c]] become [[A, B], [C]], and an empty source list gives an empty result.
     */
    private static List<Account[]> toBeans(List<jp.co.fenritia.insuite.common.account.Account[]> rows) {
        if (rows == null) {
            return null;
        }
        List<Account[]> result = new ArrayList<Account[]>();
        for (jp.co.fenritia.insuite.common.account.Account[] row : rows) {
            Account[] beans = new Account[row.length];
            for (int i = 0; i < row.length; i++) {
                beans[i] = new Account(row[i]);
            }
            result.add(beans);
        }
        return result;
    }

    public long getProcessInstanceId() {
        return processInstanceId;
    }

    public String getProcessInstanceName() {
        return processInstanceName;
    }

    public String getProcessDefinitionName() {
        return processDefinitionName;
    }

    public Long getProcessNumber() {
        return processNumber;
    }

    public String getStatus() {
        return status;
    }

    public Account getStarter() {
        return starter;
    }

    public Date getStarted_at() {
        return started_at;
    }

    public Date getEnded_at() {
        return ended_at;
    }

    public Long getActivityInstanceId() {
        return activityInstanceId;
    }

    public String getActivityName() {
        return activityName;
    }

    public Date getActivityStarted_at() {
        return activityStarted_at;
    }

    public List<Account[]> getPrincipals() {
        return principals;
    }

    public List<Account[]> getProxies() {
        return proxies;
    }

    public boolean isOperationAuthority() {
        return operationAuthority;
    }

    public Long getBinderIdWhenPrcStart() {
        return binderIdWhenPrcStart;
    }

    /**
     * The binder and record ids may be replaced after construction, unlike the other fields, which
     * only the constructor sets.
     */
    public void setBinderIdWhenPrcStart(Long binderIdWhenPrcStart) {
        this.binderIdWhenPrcStart = binderIdWhenPrcStart;
    }

    public Long getRecordIdWhenPrcStart() {
        return recordIdWhenPrcStart;
    }

    public void setRecordIdWhenPrcStart(Long recordIdWhenPrcStart) {
        this.recordIdWhenPrcStart = recordIdWhenPrcStart;
    }

    public Long getBinderIdWhenActvExec() {
        return binderIdWhenActvExec;
    }

    public void setBinderIdWhenActvExec(Long binderIdWhenActvExec) {
        this.binderIdWhenActvExec = binderIdWhenActvExec;
    }

    public Long getRecordIdWhenActvExec() {
        return recordIdWhenActvExec;
    }

    public void setRecordIdWhenActvExec(Long recordIdWhenActvExec) {
        this.recordIdWhenActvExec = recordIdWhenActvExec;
    }
}
