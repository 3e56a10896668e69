/*
 * Decides whether a multi-step approval activity may show its steps before it starts: only a
 * sanction-route activity with no condition mappings qualifies.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.tool;

import jp.co.fenritia.hibiki.workflow.process.MultiStepActivityChecker;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute;

public class MultiStepActivityCheckerImpl implements MultiStepActivityChecker {

    @Override
    public boolean canShowStepsBeforeStart(WfActivity_DocumentApprovalMultiStep multiStep) {
        // Any condition mapping gives false, and so does every other activity type.
        if(multiStep instanceof WfActivity_SanctionRoute) {
            WfActivity_SanctionRoute sanction = (WfActivity_SanctionRoute) multiStep;
            return sanction.getConditionMappings().isEmpty();
        }
        return false;
    }

}
