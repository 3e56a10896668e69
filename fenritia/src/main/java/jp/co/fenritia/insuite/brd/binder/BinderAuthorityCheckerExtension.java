/*
 * Hook that narrows a record set of a binder to the records a user may access under a given mode.
 */
package jp.co.fenritia.insuite.brd.binder;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public interface BinderAuthorityCheckerExtension {
    public DataRecordSet filterAccessibleRecords(DatabaseSession connection, Binder binder, DataRecordSet records, int mode, Account user);
}
