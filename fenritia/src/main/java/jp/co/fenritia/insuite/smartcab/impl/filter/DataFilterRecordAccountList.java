/*
 * Turns a selection of accounts, with groups expanded to the range set by scope, into an
 * AccountListDataFinder condition built from the resulting account ids. The account list and
 * options are filled by setAccountList or by subclasses before getFormItemFinderWorkers is asked
 * for the condition.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import java.util.List;

import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.GroupExpressionParser;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.AccountListDataFinder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * アカウントのリスト一致判定フィルタ。
 *
 */
public class DataFilterRecordAccountList extends AbstractFilterRecordAccountList {
	private static Log log = LogFactory.getLog(DataFilterRecordAccountList.class);

	/**
	 * グループ展開時の展開範囲。初期値は {@link AccountListExpandScope#SUB}
	 */
	protected AccountListExpandScope scope = AccountListExpandScope.SUB;
	/**
	 * @deprecated グループを展開すべきかのフラグ。{@link #scope}に吸収。
	 * 初期値は true(グループを展開する)。
	 */
	@Deprecated
	protected boolean expand = true;

	public DataFilterRecordAccountList(SmartCabinet cabinet) {
		super(cabinet);
	}

    /**
     * 指定された FormItemFinder からフィルターを使えるようにするワーカーを生成する。
     *
     * @param _finder ファインダー
     * @param _session セッション
     * @param _cabinet キャビネット
     * @return データの抽出条件
     */
	@Override
	public FormItemFinderCondition getFormItemFinderWorkers(FormItemFinder _finder, Session _session, SmartCabinet _cabinet){
		// Returning null here makes DataFilterImpl leave this record out of its criteria, so an
		// unconfigured record adds no condition.
		if(getAccountList().isEmpty() && (options == null || options.isEmpty()))
			return null;

		GroupExpressionParser parser = _cabinet.getGroupExpressionParser();
		try{
			AccountListDataFinder workers = (AccountListDataFinder) _finder.createWorker(this.getFormItem(), _cabinet);
			workers.setMethod("OR");
			AccountList allSelectedAccountList = getAllSelectedAccountList(_session, parser, scope);
			// Group expansion can leave no accounts even when the record is configured; in that
			// case setEmptyList is used instead of passing an empty id list.
			if(allSelectedAccountList.isEmpty()){
				workers.setEmptyList();
			}
			else {
				workers.setSelectedList((List) allSelectedAccountList.getIdList());
			}
			return workers;
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * アカウントリストを指定する。
	 *
	 * @param accountList アカウントリスト
	 * @param expand グループ展開する場合はtrue
	 */
	public void setAccountList(AccountList accountList, boolean expand) {
		this.accountList = accountList;
		// true maps to SUB, where groups are expanded, and false maps to BASE.
		this.scope = expand ? AccountListExpandScope.SUB : AccountListExpandScope.BASE;
	}

	/**
	 * アカウントリストを指定する。グループは展開する。
	 *
	 * @param accountList アカウントリスト
	 */
	public void setAccountList(AccountList accountList) {
		// 内部ではExpandScopeを使うので、setAccountList(accountList, true)と同じ
		this.setAccountList(accountList, true);
	}

	/**
	 * {@link AccountListExpandScope}を用いて検索範囲を設定する。
	 *
	 * @param scope
	 */
	public void setScope(AccountListExpandScope scope) { this.scope = scope; }

}
