/*
 * Carries the state of one workflow occurrence to listeners: the started process and activity and,
 * depending on the event, the activity step, the acting account, the pressed button, a row number
 * and any added sanctioners. Each constructor fills a subset of these fields and leaves the rest
 * null or zero. The setters let the publisher add values, such as the row number, after
 * construction. The process definition facade is derived from the process on first request and
 * then cached on the event.
 */
package jp.co.fenritia.hibiki.workflow.event;

import jp.co.fenritia.hibiki.workflow.activity.data.HandleButton;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.smartdb.ActivityStep;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.event.AbstractEvent;

public class WorkflowEvent extends AbstractEvent {

    private WfStartedProcess process;

    private WfStartedActivity activity;

    private ActivityStep activityStep;

    private AccountList additionalSanctioner;

    private Account creator;

    private HandleButton button;

    /**
     * This is zero unless it is set; the publishers pass the acting row for group-finished,
     * sanctioner-addition and comment events.
     */
    private int rowNumber;

    /**
     * Cache for getProcessDefinitionFacade, marked volatile so that a facade written by one thread
     * is seen by other threads.
     */
    private volatile WfProcessDefinitionFacade facade;

    public WorkflowEvent(WorkflowEventType eventType) {
        // The type is stored in the superclass through its string form; this constructor leaves
        // every workflow field null and rowNumber at zero.
        super(eventType.toString());
    }

    public WorkflowEvent(WorkflowEventType eventType, WfStartedProcess process, WfStartedActivity activity) {
        super(eventType.toString());
        this.process = process;
        this.activity = activity;
    }

    public WorkflowEvent(WorkflowEventType eventType, WfStartedProcess process, WfStartedActivity activity, Account creator) {
        super(eventType.toString());
        this.process = process;
        this.activity = activity;
        this.creator = creator;
    }

    public WorkflowEvent(WorkflowEventType eventType, WfStartedProcess process, WfStartedActivity activity,
            Account creator, HandleButton button) {
        super(eventType.toString());
        this.process = process;
        this.activity = activity;
        this.creator = creator;
        this.button = button;
    }

    public WorkflowEvent(WorkflowEventType eventType, WfStartedProcess process, WfStartedActivity activity,
                         ActivityStep activityStep, Account creator) {
        super(eventType.toString());
        this.process = process;
        this.activity = activity;
        this.activityStep = activityStep;
        this.creator = creator;
    }

    public WorkflowEvent(WorkflowEventType eventType, WfStartedProcess process, WfStartedActivity activity,
                         ActivityStep activityStep, Account creator, HandleButton button) {
        super(eventType.toString());
        this.process = process;
        this.activity = activity;
        this.activityStep = activityStep;
        this.creator = creator;
        this.button = button;
    }

    /**
     * This is the only constructor that sets rowNumber and additionalSanctioner directly, and it
     * is used for sanctioner-addition events.
     */
    public WorkflowEvent(WorkflowEventType eventType, WfStartedProcess process, WfStartedActivity activity,
                         ActivityStep activityStep, AccountList additionalSanctioner, Account creator, int rowNumber, HandleButton button) {
        super(eventType.toString());
        this.process = process;
        this.activity = activity;
        this.activityStep = activityStep;
        this.rowNumber = rowNumber;
        this.additionalSanctioner = additionalSanctioner;
        this.creator = creator;
        this.button = button;
    }

    public WfStartedProcess getProcess() {
        return process;
    }

    public void setProcess(WfStartedProcess process) {
        this.process = process;
    }

    public WfStartedActivity getActivity() {
        return activity;
    }

    public void setActivity(WfStartedActivity activity) {
        this.activity = activity;
    }

    public ActivityStep getActivityStep() {
        return activityStep;
    }

    public void setActivityStep(ActivityStep step) {
        activityStep = step;
    }

    public Account getCreator() {
        return creator;
    }

    public void setCreator(Account creator) {
        this.creator = creator;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    /**
     * The button has no setter, so it is fixed by whichever constructor was chosen.
     */
    public HandleButton getButton() {
        return button;
    }

    public WfProcessDefinitionFacade getProcessDefinitionFacade() {
        // The first call builds the facade from the process's definition through a new
        // WfProcessDefinitionManager, so process must be set by then or the call fails on null.
        // Later calls return the cached value, which setProcess does not reset.
        if (facade == null) {
            synchronized (this) {
                WfProcessDefinitionManager man = new WfProcessDefinitionManager();
                facade = man.loadFacade(process.getProcessDefinition());
            }
        }
        return facade;
    }

    public AccountList getAdditionalSanctioner() {
        return additionalSanctioner;
    }

    public void setAdditionalSanctioner(AccountList additionalSanctioner) {
        this.additionalSanctioner = additionalSanctioner;
    }

}
