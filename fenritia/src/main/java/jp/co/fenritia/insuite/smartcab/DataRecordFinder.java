/*
 * Declares the search contract for data records: an implementation is given a database session,
 * the finder criteria, the current account and a SmartDatabaseImpl, and returns a DataRecordSet.
 */
package jp.co.fenritia.insuite.smartcab;

import java.util.Locale;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * DataRecordFinder インターフェース。
 *
 */
public interface DataRecordFinder
{
    /**
     * Search without a Locale argument; any failure reaches the caller as a checked Exception.
     */
    public DataRecordSet find (DatabaseSession databaseSession,
                               DataRecordFinderCriteria finderCriteria,
                               Account currentAccount,
                               SmartDatabaseImpl database) throws Exception;

    /**
     * Locale に基づいて検索を行う。
     */
    public DataRecordSet find (DatabaseSession databaseSession,
                               DataRecordFinderCriteria finderCriteria,
                               Account currentAccount,
                               SmartDatabaseImpl database,
                               Locale locale) throws Exception;
}
