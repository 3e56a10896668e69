/*
 * Workflow statement "アカウント削除" that reuses the item handle and account expression configured
 * through AddAccountsStatement but removes accounts instead of adding them. handleDocumentUpdate
 * strips the computed accounts from an account-list item of a document record. Its boolean result
 * tells SetDocumentDataStatement.setInOneTransaction whether the record must be saved.
 * handlePVarUpdate does the same removal on an AccountList stored in a pVar.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.action.function.WfAccountFunction_calcWithAccounts;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;

/**
 * [アカウント削除]
 */
public class RemoveAccountsStatement extends AddAccountsStatement {

	@Override
	public String getNodeName() {
		return "アカウント削除";
	}

	@Override
	public boolean handleDocumentUpdate(Binder binder, DataRecord dr,
			BinderRecord record, Account user,
			WorkflowContext context)
					throws Exception {

				SmartForm form = binder.getSmartCabinet().getForm();
				String itemHandle = getItemHandle();

				//
				// 削除するアカウントリストを取得する。
				//
				AccountList newAccounts = getAccountsToUpdate().getValue(context);
				try{
					AbstractFormItem item = (AbstractFormItem) form.findItem(itemHandle);

					// A missing handle or a NullItem placeholder is reported and returns false, so
					// no save is triggered by this statement.
					if(item == null || item instanceof NullItem){
						context.error("failed to remove accounts from " + itemHandle + " in " + record + ": no such item");
						return false;
					}

					AbstractFormItemData d = (AbstractFormItemData) dr.getData(item);
					// Only AccountListData items can be edited; any other data type is reported
					// with its type descriptor.
					if(!(d instanceof AccountListData)){
						context.error("failed to remove accounts from " + itemHandle + " in " + record + ": wrong item type " + item.getTypeDescriptor());
						return false;
					}
					AccountListData ald = (AccountListData)d;
					AccountList ac = ald.getAccountDataList();
					ac.removeAll(newAccounts);
					// The reduced list is written back through setDataList so the data object
					// holds the result.
					ald.setDataList(ac);
					// True asks the caller to persist the record.
					return true;
				}catch(Exception e){
					context.error("failed to add accounts to " + itemHandle + " in " + record, e);
					return false;
				}
			};

			/**
			 * pVarに格納されたリストに、指定の処理を行う。
			 * @param context アクションの実行に関わる情報。
			 * @param targetPVar 処理対象のpVar名。
			 * @param accountDiff 処理に使用する比較アカウントリスト。
			 */
			@Override
	protected void handlePVarUpdate(WorkflowContext context, String targetPVar,
			WfAccountFunction_calcWithAccounts.CONCATENATE accountDiff) {
		// 現在格納されているアカウントリスト
		AccountList accounts = (AccountList)context.getPVarValue(targetPVar);
		// An unset pVar is treated as an empty list, so the stored result is then an empty
		// AccountList.
		if (accounts == null) {
			accounts = new AccountList();
		}

		//
		// 比較処理に使用するアカウントリストを調査する。
		//
		AccountList newAccounts = accountDiff.getValue(context);
		// データ削除を行う。(前者のリストから後者のリストに含まれるデータを削除する)
		accounts.removeAll(newAccounts);

		// 更新した内容を登録する。
		context.setPVarValue(targetPVar, accounts);
	}
}
