/*
 * Decides whether a workflow activity may be skipped, using the skip setting stored for the
 * running process. When the skip targets a sanction-route activity, it rebuilds that route's
 * current progress and allows the skip only if the step levels still match those recorded in the
 * setting. canSkip writes messageKey on its false paths and before the route comparison, and
 * getMessageKey returns whatever the last call left there. The early true returns leave the
 * previous key in place.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.tool;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteProcessManager;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProgress;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.SkipChecker;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.dao.SkipSetting;
import jp.co.fenritia.hibiki.workflow.process.dao.SkipSettingDAO;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * スキップチェック実装クラス。稟議スキップ用<br>
 * スキップ設定時から稟議設定に変更があった場合falseを返す。
 */
public class SkipCheckerImpl implements SkipChecker {

    
    
    /**
     * ロガー。
     */
    private static final Log log = LogFactory.getLog(SkipCheckerImpl.class);
    
    /**
     * メッセージキー
     */
    private String messageKey;

    /**
     * <p>
     * スキップチェックを実行する。
     * </p>
     * @param processIns インスタンスプロセス
     * @param activityIns スキップを適用するアクティビティインスタンス
     * @return スキップ可能：true <br> スキップ不可能：false
     */
    @Override
    public boolean canSkip(WfStartedProcess processIns, WfStartedActivity activityIns) {
        // 稟議スキップチェック
        try {
            // Any exception from here on, including a bad param1, is caught below and turns into a
            // false result with the conflict key.
            long processId = processIns.getId();
            // スキップ設定データのチェック
            SkipSetting skip = SkipSettingDAO.get(processId, 0);
            // Without a stored setting there is nothing to compare against, so the skip is
            // refused.
            if (skip == null) {
                // 未設定
                messageKey = "Error.message.skip.conflict";
                return false;
            }
            // Comparing the activity's definition id with the setting's target id: the target
            // activity itself is always allowed.
            if (activityIns.getActivityDefinition().getId().longValue() == skip.getDefActivityId()) {
                // スキップ設定のアクティビティそのものの場合、スキップ可能
                return true;
            }
            // The facade supplies both the target activity definition and the process-definition
            // number passed to the route manager below.
            WfProcessDefinitionFacade facade = (new WfProcessDefinitionManager()).loadFacade(processIns.getProcessDefinition());
            WfActivityDefinition<?> nextActivityDef = facade.getActivity(Long.valueOf(skip.getDefActivityId()));
            // Only sanction-route targets need the route comparison; any other kind of target is
            // skippable.
            if (!(nextActivityDef.getIndividualActivity() instanceof WfActivity_SanctionRoute)) {
                // 次アクティビティが稟議でない場合、スキップ可能
                return true;
            }
            // 稟議設定チェック
            String param1 = skip.getParam1();
            // An empty param1 means no route data was recorded, so nothing can have changed.
            if (StringUtils.isEmpty(param1)) {
                return true;
            }
            // param1 holds route id, binder id, record id and start group id, comma separated in
            // that order, e.g. "12,34,56,7". Fewer than four parts or a non-numeric part throws,
            // and that reaches the catch block.
            String[] params = param1.split(",");
            long routeId = Long.parseLong(params[0]);
            long binderId = Long.parseLong(params[1]);
            long recordId = Long.parseLong(params[2]);
            int startGroupId = Integer.parseInt(params[3]);
            Account startGroup = Application.getHibikiApplication().getAccountManager().getAccountInstance(startGroupId);
            SanctionRouteProcessManager manager = Sanction.getInstance().getSanctionRouteProcessManager();
            // Recomputes the route's progress as it would run now, for the target activity, the
            // process starter and the start group account.
            SanctionRouteProgress srProcess = manager.getSanctionRouteProgress(processId, routeId, binderId, recordId, facade.getNumber(), skip.getDefActivityId(), processIns.getStarter(), startGroup, true);
            List<SanctionRouteProgress.SanctionRouteProgressStep> steps = srProcess.getStepList();
            // Joins the step level ids with commas, e.g. levels 3, 5, 8 give "3,5,8"; zero steps
            // give "".
            StringBuilder levels = new StringBuilder();
            for (SanctionRouteProgress.SanctionRouteProgressStep step : steps) {
                levels.append(step.getStepLevelId()).append(",");
            }
            if (levels.length() > 0) {
                levels.deleteCharAt(levels.length() - 1);
            }
            // Set before the comparison so a mismatch is reported as a changed route. On a match
            // it stays set but true is returned.
            messageKey = "Error.message.skip.sanctionChanged";
            // param2 is the level list captured when the skip was set; a null param2 never
            // matches.
            return levels.toString().equals(skip.getParam2());
            
        } catch (Exception e) {
            // 例外が発生した場合はスキップ不可
            log.error(e);
        }
        // Reached only after an exception has been logged.
        messageKey = "Error.message.skip.conflict";
        return false;
    }

    /**
   	 * メッセージキーを取得
   	 *
   	 * @return メッセージキー
   	 */
    @Override
   	public String getMessageKey() {
    	return messageKey;
    }
}
