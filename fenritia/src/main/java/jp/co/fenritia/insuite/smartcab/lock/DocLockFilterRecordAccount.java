/*
 * Builds finder conditions that keep only cabinet records whose lock is held by chosen accounts.
 * Each builder opens a database session to ask whether the cabinet has a document list cache table
 * for search. If it does, the builder returns a cache-based worker on the LOCK_ACCOUNT column;
 * otherwise it returns a DocLockDAO filter over the lock table. The session is closed in a finally
 * block on every path, and any exception is logged and turns into
 * FormItemFinderCondition.IMPOSSIBLE.
 */
package jp.co.fenritia.insuite.smartcab.lock;

import java.util.ArrayList;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_RegAccountDataFinder;
import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCache;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.GroupExpressionParser;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.RegAccountDataFinder;
import jp.co.fenritia.insuite.smartcab.impl.filter.AbstractFilterRecordAccountList;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;

/**
 *
 * This class offers methods for processing the filter option.
 *
 */
public class DocLockFilterRecordAccount extends AbstractFilterRecordAccountList {private static Log log = LogFactory.getLog(DocLockFilterRecordAccount.class);

	/**
	 * Filter key returned by getKey.
	 */
	public static final String KEY = "lockAccount";

	/**
	 * Default constructor.
	 *
	 * @param cabinet smart cabinet
	 */
	public DocLockFilterRecordAccount(SmartCabinet cabinet) {
		super(cabinet);
	}

	/**
	 * implements of getFormItemFinderWorkers method.
	 */
	@Override
	public FormItemFinderCondition getFormItemFinderWorkers(
			FormItemFinder formItemFinder,
			Session session,
			SmartCabinet cabinet) {

		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        GroupExpressionParser parser = cabinet.getGroupExpressionParser();

        try {
			// The accounts come from the selection held in the session, read through the cabinet's
			// group expression parser.
			AccountList allSelectedAccountList = getAllSelectedAccountList(session, parser);
			if(DocumentListCache.getDocTableNameForSearch(db, cabinet) != null){
				RegAccountDataFinder worker = new DLC_RegAccountDataFinder(cabinet, "LOCK_ACCOUNT");
	        	worker.setSelectedAccountList(allSelectedAccountList);
				return worker;
			} else {
	        	// The lock-table filter takes account ids as strings, so each selected account's
	        	// id is converted. Status and dates are passed as null, so only the account
	        	// condition applies.
	        	ArrayList<String> accountList = new ArrayList<String>();
	        	for(Account a : allSelectedAccountList.getObjectList()){
	        		accountList.add(String.valueOf(a.getId()));
	        	}
				return DocLockDAO.singleton.getFormItemFilter(cabinet, null, accountList.toArray(new String[accountList.size()]), null, null);
			}
		} catch (Exception e) {
			log.error("failed to create LockFilter", e);
		} finally {
			db.close();
		}

		// Reached only after an exception has been logged, since both branches of the try return.
		return FormItemFinderCondition.IMPOSSIBLE;
	}

	/**
	 *
	 * @param cabinet smart cabinet
	 * @param accountId ids of the lock accounts to filter by
	 */
	public FormItemFinderCondition getFormItemFinderWorkers(
			SmartCabinet cabinet,
			String[] accountId) {

		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();

        try {
			if(DocumentListCache.getDocTableNameForSearch(db, cabinet) != null){
				RegAccountDataFinder worker = new DLC_RegAccountDataFinder(cabinet, "LOCK_ACCOUNT");
	        	// The ids are joined with commas to build the AccountList; for example, {"3", "8"}
	        	// becomes "3,8".
	        	AccountList accounts = new AccountList(StringUtils.join(accountId, ','));
	        	worker.setSelectedAccountList(accounts);
				return worker;
			} else {
				// The ids are passed unchanged, and the null status and dates leave only the
				// account condition.
				return DocLockDAO.singleton.getFormItemFilter(cabinet, null, accountId, null, null);
			}
		} catch (Exception e) {
			log.error("failed to create LockFilter", e);
		} finally {
			db.close();
		}

		return FormItemFinderCondition.IMPOSSIBLE;
	}

	@Override
	public boolean parseHttpParameters(HttpFormParameters param, ActionMessages messages, boolean required) {
		return super.parseHttpParameters(param, messages, required);
	}

	@Override
	public String getKey() {
		return KEY;
	}

	public Log getLog() {
		return log;
	}
}
