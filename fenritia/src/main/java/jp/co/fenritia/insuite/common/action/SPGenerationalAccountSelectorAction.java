/*
 * Smartphone account selector that looks up accounts in the generation given by the form.
 * getExtraParamNames lists "generationId" as its extra parameter.
 */
package jp.co.fenritia.insuite.common.action;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.form.SPAccountSelectorForm;

/**
 * アカウントセレクタ共通アクション
 * 世代を指定してアカウントを取得したい場合に使用
 * 
 */
public class SPGenerationalAccountSelectorAction extends SPAccountSelectorAction {

	protected AccountManager getAccountManager(SPAccountSelectorForm selectorForm) {
		// The base SPAccountSelectorForm already carries the generation id, so no cast is needed
		// here.
		return Sanction.getAccountManager(selectorForm.getGenerationId());
	}

	protected List<String> getExtraParamNames() {
		List<String> names = new ArrayList<String>();
		names.add("generationId");
		return names;
	}
}
