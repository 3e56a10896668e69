/*
 * Declares a hook that loads and saves a form item's data with custom logic. load fills the item
 * through the session and database for an account, and save writes it using the given time and
 * returns a boolean.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.Date;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

interface AbstractFormItemDataCustomIO {
	void load(AbstractFormItemData item, DatabaseSession session, SmartDatabaseImpl database, FormItem fi, Account account) throws Exception;
	boolean save(AbstractFormItemData item, DatabaseSession session, SmartDatabaseImpl database, FormItem fi, Account account, Date now) throws Exception;
}
