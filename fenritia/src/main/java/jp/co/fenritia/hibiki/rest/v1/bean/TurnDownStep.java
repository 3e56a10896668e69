package jp.co.fenritia.hibiki.rest.v1.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowHistoryItem;

/**
 * A step of a sanction route to which the current step can be turned down (差し戻し).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TurnDownStep {
    private int stepIndex;
    private String name;
    private int currentStepIndex;

    public TurnDownStep() {
    }

    public TurnDownStep(WorkflowHistoryItem.WorkflowHistoryItemDisplayData data, int currentStepIndex) {
        // The display data carries the step index as its step id.
        this.stepIndex = (int) data.getStepId();
        this.name = data.getActivityTitle();
        this.currentStepIndex = currentStepIndex;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public String getName() {
        return name;
    }

    /** The step of the activity now, so that a client can tell how many steps are skipped. */
    public int getCurrentStepIndex() {
        return currentStepIndex;
    }
}
