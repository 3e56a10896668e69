/*
 * Decides whether the regain button appears for a started activity. Sanction-route activities are
 * judged by their regain setting: setting 2 looks at where the current step sits among the steps,
 * and setting 1 at whether the first step is still untouched. Simple tasks qualify when one of
 * their handle buttons has the REGAIN executing type code. Every other activity gets false.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.tool;

import java.util.List;

import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.activity.data.HandleButton;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.process.RegainChecker;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.smartdb.ActivityStep;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute;

/**
 * 回収ボタンの表示可否判定のProcessTool実装。
 */
public class RegainCheckerImpl implements RegainChecker {

    @Override
    public boolean canShowRegainButton(WfStartedActivity activityIns) {
        WfIndividualActivity individualActivity = activityIns.getActivityDefinition().getIndividualActivity();
        if(individualActivity instanceof WfActivity_SanctionRoute) {
            WfActivity_SanctionRoute srActivity = (WfActivity_SanctionRoute) individualActivity;
            int regainEnablesAt = srActivity.getRegainEnablesAt();
            if(regainEnablesAt == 2) {
                int current = srActivity.getStepIndex(activityIns);
                // 決裁申請ステップ以降かを判定する。
                List<ActivityStep> all = srActivity.getSteps(activityIns);
                // Returns true as soon as any SANCTION step sits at or after the current index;
                // e.g. steps [APPROVE, SANCTION] with current 1 give true, while current 2 gives
                // false.
                for(int i = 0; i < all.size(); i++) {
                    if(all.get(i).getOperationType().equals(ActivityStep.OperationType.SANCTION)
                            && i >= current) {
                        return true;
                    }
                }
            }else if(regainEnablesAt == 1){
                // 最初のステップが処理済みでない場合回収ボタンを表示する。
                if(srActivity.getStepIndex(activityIns) == 0) {
                    // Keys of the principal/proxy map are the row numbers, and one executed row is
                    // enough to hide the button.
                    for(int rowNumber : activityIns.getPrincipalAndProxy().keySet()) {
                        // 処理行判定
                        if(activityIns.isExecutedRow(rowNumber)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        } else if (individualActivity instanceof WfActivity_SimpleTask) {
            List<HandleButton> buttons = ((WfActivity_SimpleTask) individualActivity).getHandleButtons();
            for(HandleButton button : buttons) {
                // The constant sits on the left so a null code simply fails the match.
                if("REGAIN".equals(button.getExecutingTypeCode())) {
                    return true;
                }
            }
        }

        // Other regain settings, and sanction routes whose checks fail, end here with false.
        return false;
    }

}
