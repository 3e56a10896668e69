package jp.co.fenritia.hibiki.workflow.instance;

import jp.co.fenritia.hibiki.platform.entity.EntityEvent;
import jp.co.fenritia.hibiki.platform.entity.PrimaryKey;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;

/**
 * The event that starts an activity. It belongs to no entity: its source is a key without id.
 */
public class WfStartEvent extends EntityEvent {

	private static final long serialVersionUID = 1L;

	public WfStartEvent() {
		super(new PrimaryKey<WfStartEvent>(WfStartEvent.class));
	}

	/**
	 * Called when a process is started with this event, after its start activity is created and
	 * before both are saved. Subclasses set up the new process here.
	 */
	public void prepareStart(WorkflowContext context) {
	}
}
