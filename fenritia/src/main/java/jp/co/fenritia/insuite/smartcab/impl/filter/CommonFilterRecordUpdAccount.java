/*
 * Defines the updating-user search record. It mirrors the registering-user record but points the
 * same DLC_RegAccountDataFinder class at the UPD_ACCOUNT column. The selected accounts from the
 * account-list superclass are resolved for the session and attached to the finder. Failures become
 * a null condition after logging.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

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
 * システム共通の「更新ユーザー」を検索レコードとして定義するクラス。
 *
 */
public class CommonFilterRecordUpdAccount extends AbstractFilterRecordAccountList {
	
	/**
	 * ログ出力クラス。
	 */
	private static Log log = LogFactory.getLog(CommonFilterRecordUpdAccount.class);
	
	/**
	 * 検索レコードを識別するためのキー。
	 */
	public static final String KEY = "updAccount";
	
	
	/**
	 * コンストラクタ。
	 * @param cabinet キャビネット
	 */
	protected CommonFilterRecordUpdAccount(final SmartCabinet cabinet) {
		super(cabinet);
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordImpl#getFormItemFinderWorkers(jp.co.fenritia.insuite.smartcab.FormItemFinder, jp.co.fenritia.insuite.common.session.Session, jp.co.fenritia.insuite.smartcab.SmartCabinet)
	 */
	@Override
	public FormItemFinderCondition getFormItemFinderWorkers(
			final FormItemFinder formItemFinder, final Session session, final SmartCabinet cabinet) {

		// Fetched outside the try block, so a failure here is thrown to the caller rather than
		// logged.
		final GroupExpressionParser parser = cabinet.getGroupExpressionParser();
		
		try {
            // Only the column name passed here distinguishes this finder from the one built for
            // registering users.
            final RegAccountDataFinder workers =
                    new DLC_RegAccountDataFinder(cabinet, "UPD_ACCOUNT");
			
			final AccountList accountList = this.getAllSelectedAccountList(session, parser);
			workers.setSelectedAccountList(accountList);
			
			return workers;
		} catch (Exception e) {
			// Exceptions from building the finder or resolving accounts are logged, and the method
			// falls through to return null.
			log.error(e.getMessage(), e);
		}

		return null;
	}

	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.DataFilterRecord#getKey()
	 */
	@Override
	public String getKey() {
		return KEY;
	}

	/**
	 * ログ出力クラスを取得する。
	 * @return ログ出力クラス
	 */
	public Log getLog() {
		return log;
	}

}
