/*
 * Entity event for a finished started process, built either from the process itself or from its ID
 * wrapped in a WfStartedProcess primary key.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import jp.co.fenritia.hibiki.platform.entity.EntityEvent;
import jp.co.fenritia.hibiki.platform.entity.PrimaryKey;

public class ProcessEndEvent extends EntityEvent {

    /** シリアルバージョンID */
    private static final long serialVersionUID = 1L;

    public ProcessEndEvent(WfStartedProcess process) {
        super(process);
    }

    public ProcessEndEvent(long startedProcessId) {
        super(new PrimaryKey(WfStartedProcess.class, startedProcessId));
    }

}
