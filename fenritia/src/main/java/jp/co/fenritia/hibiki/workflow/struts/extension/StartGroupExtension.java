package jp.co.fenritia.hibiki.workflow.struts.extension;

import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

/**
 * Hooks for choosing and applying a process instance's scheduled start group, including for
 * subprocesses started from an activity.
 */
public interface StartGroupExtension {
	/**
	 * サブプロセス起票時の準備処理
	 * @param processIns プロセスインスタンス
	 * @param activity アクティビティインスタンス
	 * @param context ワークフローコンテキスト
	 * @param starter 起票ユーザー
	 * @param startGroup　予定起票グルプ
	 * @param mappings　文書項目マッピング
	 */
	public void prepareSubprocessStart(WfStartedProcess processIns, WfStartedActivity activity, 
			WorkflowContext context, Account starter,Account startGroup, List<Map.Entry<String, String>> mappings);
	
	/**
	 * プロセス・インスタンスにセットする予定起票グループを計算する<br>
	 * 
	 * @param context   　ワークフローコンテキスト
	 * @param processIns　起票されるプロセス・インスタンス
	 * @return プロセスに設定する予定起票グルプ
	 */
	public Account getStartGroup(WorkflowContext context,
			WfStartedProcess processIns);
	
	/**
	 * @param process プロセス定義
	 * @param options 起票時のオプション
	 * @param msgTool メッセージ表示ツール
	 */
	public void addExtraMappingOptions(WfProcessDefinitionFacade process, List<Object> options, HibikiMessageTool msgTool);
}
