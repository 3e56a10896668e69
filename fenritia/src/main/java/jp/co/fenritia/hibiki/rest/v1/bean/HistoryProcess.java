package jp.co.fenritia.hibiki.rest.v1.bean;

import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.insuite.system.utils.DateUtil;

/**
 * A process of the history list: a running one with its current activity, or an ended one. The
 * history search loads the definition's id and titles only, so the process number is left out.
 */
@XmlRootElement
public class HistoryProcess extends StartedProcess {

    public HistoryProcess() {
    }

    /** A running process, by its current activity. */
    public HistoryProcess(WfStartedActivity a) throws Exception {
        this(a.getStartedProcess());
        this.activityInstanceId = a.getId();
        this.activityName = a.getActivityDefinition().getIndividualActivity().getTitle(a, false);
        this.activityStarted_at = DateUtil.parseDateString(a.getStartDate());
    }

    public HistoryProcess(WfStartedProcess p) throws Exception {
        this.processInstanceId = p.getId();
        this.processInstanceName = p.getTitle();
        this.processDefinitionName = p.getProcessDefinition().getTitle();
        this.status = p.getStatus().name();
        this.starter = new Account(p.getStarter());
        this.started_at = DateUtil.parseDateString(p.getStartDate());
        this.ended_at = DateUtil.parseDateString(p.getEndDate());
    }
}
