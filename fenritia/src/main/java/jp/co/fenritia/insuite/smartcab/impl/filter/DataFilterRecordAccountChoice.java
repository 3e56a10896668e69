/*
 * Reads an account-choice filter record from submitted form parameters. The chosen account ids are
 * checked against the accounts the form item lets users pick, and the accepted accounts are kept
 * in accountList for the inherited getFormItemFinderWorkers to search on.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.ArrayUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * アカウントの選択一致判定するレコードフィルタ。
 *
 */
public class DataFilterRecordAccountChoice extends DataFilterRecordAccountList {
	private static Log log = LogFactory.getLog(DataFilterRecordAccountChoice.class);

	public DataFilterRecordAccountChoice(SmartCabinet cabinet) {
		super(cabinet);
	}

	@Override
	public boolean parseHttpParameters(HttpFormParameters param, ActionMessages messages, boolean required) {
		int id = this.getId();
		// Parameters are named by the record id, or by the key when the id is 0. For example, id 0
		// with key "owner" reads "owner_options" and "filter_owner", while id 12 reads
		// "12_options" and "filter_12".
		String paramName = String.valueOf(id);
		if(id == 0)
			paramName = getKey();
		String[] optionsArray = param.getParameterValues(paramName + "_options");
		if(optionsArray != null)
			options = ArrayUtil.asList(optionsArray);
		else
			options = null;

		String[] strMidArray = null;

		//dataTypeがJSON型かを判定
		if("JSON".equals(param.getParameter("dataType"))) {
			//取得を予定しているパラメータが取れているか
			String target = param.getParameter("filter_" + paramName);
			if(StringUtils.isNotEmpty(target)) {
				// JSON posts send all ids in one comma-separated value; an empty value leaves
				// strMidArray null, so accountList ends up empty.
				strMidArray = target.split(",");
			}
		}

		//JSON型でない場合、従来どおりの処理を行う (JSON型は文字列がカンマ区切りである点に注目して処理)
		else {
			strMidArray = param.getParameterValues("filter_" + paramName);
		}

		accountList.clear();
		if(strMidArray != null){
			//   showInvalidAccount設定に応じて無効アカウントの選択状態での動作を変化させる
			//   設定がnoneなら無効アカウントを含めない。でなければ含める。
			boolean useStrictAccount = true;
			// Invalid accounts are accepted only when the cabinet's showInvalidAccount setting is
			// anything other than "none".
			if(CAB.getInstance().getShowInvalidAccount().equals("none")){
				useStrictAccount = true;
			}else{
				useStrictAccount = false;
			}

			//アカウントフォームアイテムで選択可能なアカウントの一覧を取得
			AccountChoiceItem item = (AccountChoiceItem)this.getFormItem();
			AccountList extractedSelectableAccounts = item.getExtractedSelectableAccounts();

			// 選択されたアカウントを選択可能なアカウント一覧から探す
			for(int i = 0; i < strMidArray.length; i++){
				try{
					int accountId = Integer.parseInt(strMidArray[i]);
					// Duplicate ids are skipped and ids not among the selectable accounts are
					// dropped without notice. A non-numeric id or a failed lookup is logged, and
					// only that entry is skipped.
					if(accountList.contains(accountId))
						continue;
					Account a = Application.getHibikiApplication().getAccountManager().getAccountInstance(accountId);

					//引数の条件に合致したアカウントを選択可能とする。
					if(extractedSelectableAccounts.contains(accountId)){
						//不正アカウントで、無効なアカウントを評価に含めない場合は処理をスキップする。
						if(a != null && a.getType() == Acct.TYPE_INVALIDATE){
							if(!useStrictAccount){
								accountList.add(a);
							}
						}
						else{
						    accountList.add(a);
						}
					}
				}
				catch(Exception e){
					log.error(e.getMessage(), e);
				}
			}
		}

		// Fails only when required is true and both options and accounts are empty. The message is
		// added once under id + "_accounts", keyed by the numeric id even when the parameters were
		// read by key.
		if(options == null || options.size() == 0){
			if(accountList.isEmpty()){
				if(required){
					if(messages != null && messages.size(id + "_accounts") == 0)
						messages.add(id + "_accounts", new ActionMessage("EditFilter.message.optionsMustBeSelect"));
					return false;
				}
			}
		}

		return true;
	}
}
