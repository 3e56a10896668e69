/*
 * Collects the principals and proxies of each row of the started activity that is either the row
 * the clicked button acts for or a row already executed. Only toAccountList is overridden;
 * validation comes from WaitingPrincipalAndProxy.
 */
package jp.co.fenritia.hibiki.workflow.role;

import java.util.Map;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.activity.ButtonClickEvent;
import jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * このロールは、アクティビティ実行時に、実行中の行または実行済みの行に
 * 割り当てられた担当者・代行を表します。
 */
public class ExecutedPrincipalAndProxy extends WaitingPrincipalAndProxy {

	@Override
	public AccountList toAccountList(WorkflowContext context) {
		AccountList result = new AccountList();
		WfStartedActivity activityIns = context.getStartedActivity();

		// -1 stands for no clicked row, so without a button event or standpoint only executed rows
		// are collected, provided no row key is -1.
		int rowNo = -1;
		// 選択されたボタンイベントを取得します。
		ButtonClickEvent bcEvent = context.getButtonClickEvent();
		if (bcEvent != null) {
			ExecutingStandpoint sp = bcEvent.getExecutingStandpoint();
			if (sp != null) {
				rowNo = sp.getRowNumber();
			}
		}

		// Fetched once, so every row in one call is treated alike.
		boolean includeGlobalProxies = ProcessUtil.includeGlobalsForProxyTag();

		for (Map.Entry<Integer, PrincipalAndProxy> entry : activityIns
				.getPrincipalAndProxy().entrySet()) {
			// Example: clicked row 2 with executed rows 0 and 1 collects rows 0, 1 and 2; a row 3
			// that is neither is skipped.
			if (rowNo == entry.getKey() || activityIns.isExecutedRow(entry.getKey())) {
				// 実行中の行または実行済みの行の担当者・代行を追加します。
				result.addAll(entry.getValue().getPrincipals());
				result.addAll(entry.getValue().getProxies());
				if (includeGlobalProxies) {
					result.addAll(entry.getValue().getGlobalProxys());
				}
			}
		}

		return result;
	}
}
