/*
 * Exception for an invalid activity definition. It keeps the failing definition and a separate
 * detail error, and hands the parent a message key, the "Wf" tag and the activity's display name.
 */
package jp.co.fenritia.hibiki.workflow.process;

import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

public class ActivityValidationException extends ActionErrorException {

    private Throwable detailError;
    private WfActivityDefinition def;

    private static final long serialVersionUID = 1L;

    public ActivityValidationException(WfActivityDefinition def,
            Throwable detailError) {
        // The name is computed from def before any field is set, and detailError is kept only in
        // its own field, not passed upward.
        super("process.error.invalidActivityDefinition", "Wf", new ProcessTool()
                .activityName(def));
        this.detailError = detailError;
        this.def = def;
    }

    public Throwable getDetailError() {
        return detailError;
    }

    public WfActivityDefinition getActivityDefinition() {
        return def;
    }

}
