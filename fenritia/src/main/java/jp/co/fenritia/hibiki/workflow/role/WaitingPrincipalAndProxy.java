/*
 * Collects the accounts still waiting on the started activity. It walks the activity's map from
 * row number to principals and proxies, skips the row whose button was just pressed and every
 * executed row, and gathers principals, proxies and global proxies from the rows that remain. The
 * needsPrincipal and needsProxy hooks let a subclass narrow which groups are gathered, and
 * validate accepts any definition.
 */
package jp.co.fenritia.hibiki.workflow.role;

import java.util.Map;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.activity.ButtonClickEvent;
import jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.common.account.AccountList;

//たぶん複数人を想定します。
public class WaitingPrincipalAndProxy implements Role  {

//-------------------------------------------------------------------------------
//public method
//-------------------------------------------------------------------------------

    @Override
    public AccountList toAccountList(WorkflowContext context) {

        AccountList result = new AccountList();
        WfStartedActivity activityIns = context.getStartedActivity();

        //タスク配布でanyButtonを押したフロー番号
        int rowNo = -1;
        // With no button event or no standpoint, rowNo stays -1, so only executed rows are skipped
        // unless the map has a key of -1.
        ButtonClickEvent bcEvent = context.getButtonClickEvent();

        if (bcEvent != null) {
            ExecutingStandpoint sp = bcEvent.getExecutingStandpoint();
            if (sp != null) {
                rowNo = sp.getRowNumber();
            }
        }

        // Read once before the loop so every row uses the same setting.
        boolean includeGlobalProxies = ProcessUtil.includeGlobalsForProxyTag();
        Map<Integer, PrincipalAndProxy> waitingUsers = activityIns.getPrincipalAndProxy();

        //自分以外のフロー番号
        for (Map.Entry<Integer, PrincipalAndProxy> entry : waitingUsers.entrySet()) {

            // Leave out the row whose button was just pressed and any row already executed, so
            // only accounts still waiting are collected.
            if (rowNo == entry.getKey() || activityIns.isExecutedRow(entry.getKey())) {
                continue;
            }

            //本人
            if (this.needsPrincipal()) {
                result.addAll(entry.getValue().getPrincipals());
            }

            //代理人
            if (this.needsProxy()) {
                result.addAll(entry.getValue().getProxies());
            }

            //グローバル代行者（プロセス設定にあるやつ）
            if (this.needsProxy() && includeGlobalProxies) {
                // Global proxies need both the proxy hook and the process setting read before the
                // loop; with needsProxy false they are left out even when the setting is on.
                result.addAll(entry.getValue().getGlobalProxys());
            }
        }

        return result;
    }

//-------------------------------------------------------------------------------
//protected method
//-------------------------------------------------------------------------------

    protected boolean needsPrincipal() {
        // The base class always gathers principals; only a subclass override can drop them.
        return true;
    }

    /**
     * Override hook: a subclass returns false here to collect principals only.
     */
    protected boolean needsProxy() {
        return true;
    }

    /**
     * Does nothing, so no definition setting is checked for this role.
     */
    @Override
    public void validate(WorkflowDefinitionContext context, Validator validator, String propertyName) { }
}
