package jp.co.fenritia.hibiki.workflow.smartdb;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlLoadable;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;

/**
 * documentPVarName で指定された BinderRecord を更新可能なアクションはこのインターフェイスを実装すべきである。
 */
interface Wf_DocumentUpdate extends WfActionXmlLoadable {


	/**
	 * documentPVarName で指定されたBinderを dialog ; result を表す DataRecord から更新する
	 * @param binder
	 * @param dialog
	 * @param record
	 * @param loginAccount
	 * @param context
	 * @return 成功なら true
	 */
	public boolean handleDocumentUpdate(Binder binder, DataRecord dialog, BinderRecord record, Account loginAccount, WorkflowContext context) throws Exception;

	/**
	 * @return 更新対象のドキュメントを指すプログラム変数名
	 */
	public String getTargetDocumentPVar();
	
	
}
