/*
 * Basic variant of the generational account selector. getAccountManager takes the generation id
 * from GenerationalAccountSelectorBasicForm and returns that generation's account manager.
 * getExtraParamNames names "generationId" as the one extra parameter.
 */
package jp.co.fenritia.insuite.common.action;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.form.AccountSelectorBasicForm;
import jp.co.fenritia.insuite.common.form.GenerationalAccountSelectorBasicForm;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * アカウントセレクタ共通アクション 世代を指定してアカウントを取得したい場合に使用
 * 
 */
public class GenerationalAccountSelectorBasicAction extends AccountSelectorBasicAction {
	
	private static Log log = LogFactory.getLog(GenerationalAccountSelectorBasicAction.class);
	
	protected AccountManager getAccountManager(AccountSelectorBasicForm form) {
		// The form must actually be the generational basic form, or the cast throws
		// ClassCastException.
		GenerationalAccountSelectorBasicForm selectorForm = (GenerationalAccountSelectorBasicForm) form;
		return Sanction.getAccountManager(selectorForm.getGenerationId());
	}

	protected List<String> getExtraParamNames() {
		// A fresh single-element list is returned on every call.
		List<String> names = new ArrayList<String>();
		names.add("generationId");
		return names;
	}
}
