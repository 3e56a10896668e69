/*
 * Filters documents by the accounts recorded in the DEL_ACCOUNT column. It passes the inherited
 * selection, expanded to all sub-accounts, to a document-list-cache finder; setOption lets callers
 * replace the option tokens directly.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import com.google.common.collect.Lists;

import java.util.List;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_RegAccountDataFinder;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.GroupExpressionParser;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.RegAccountDataFinder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 文書一覧のフィルタ機能で、アカウントの削除者の絞り込み処理を構成するクラスです。 
 *
 *
 */
public class CommonFilterRecordDelAccount extends AbstractFilterRecordAccountList {
	/** LOG */
	private static Log log = LogFactory.getLog(CommonFilterRecordRegAccount.class);
	/** KEY */
	public static final String KEY = "delAccount";

	/**
	 * コンストラクタ
	 * 
	 * @param cabinet スマートキャビネット
	 */
	public CommonFilterRecordDelAccount(SmartCabinet cabinet) {
		super(cabinet);
	}

	/** {@inheritDoc} */
	public FormItemFinderCondition getFormItemFinderWorkers(FormItemFinder formItemFinder, Session session, SmartCabinet cabinet) {

		GroupExpressionParser parser = cabinet.getGroupExpressionParser();

		RegAccountDataFinder workers;
		try {
			// The finder is bound to the DEL_ACCOUNT column, so the selection is matched against
			// that column.
			workers = new DLC_RegAccountDataFinder(cabinet, "DEL_ACCOUNT");

			// 選択されたアカウントリストを取得
			AccountList allSelectedAccountList = getAllSelectedAccountList(session, parser);

			workers.setSelectedAccountList(allSelectedAccountList);
			return workers;
		} catch (Exception e) {
			  log.error(e.getMessage(), e);
		}
		// Any failure while building the finder is logged, and null is returned instead of a
		// condition.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String getKey() {
		return KEY;
	}

	/**
	 * LOGを取得します。 
	 * 
	 * @return LOG 
	 */
	public Log getLog() {
		return log;
	}
	
    /**
     * ロールを設定します。
     * 
     * @param roles ロール
     */
    public void setOption(List<String> roles) {
    	// Replaces the options with the given tokens, creating the list on first use;
    	// getAllSelectedAccountList later joins them into one group expression.
    	if (options == null) options = Lists.newArrayList();
    	options.clear();
    	options.addAll(roles);
    }
}
