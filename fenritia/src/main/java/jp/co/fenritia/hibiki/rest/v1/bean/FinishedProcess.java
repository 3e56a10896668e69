package jp.co.fenritia.hibiki.rest.v1.bean;

import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.workflow.instance.WfFinishedProcessAndActivity;

/**
 * A process of the user's list of processes he took part in (処理した申請).
 */
@XmlRootElement
public class FinishedProcess extends StartedProcess {

    public FinishedProcess() {
    }

    public FinishedProcess(WfFinishedProcessAndActivity p) throws Exception {
        super(p);
    }
}
