/*
 * Wraps another finder condition and inverts it: both find variants negate the wrapped result, and
 * matches returns the opposite of the wrapped check.
 */
package jp.co.fenritia.insuite.smartcab.impl.finder;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public class NotFinder implements FormItemFinderCondition {

    private FormItemFinderCondition original;

    public NotFinder(FormItemFinderCondition original){
        this.original=original;
    }

    @Override
    public FormItemFinderResult find(Account account, DatabaseSession db) throws SmartCabinetException {
        return original.find(account, db).negate();
    }

    @Override
    public FormItemFinderResult find(Account account, DatabaseSession db, Long fromRecId, Long toRecId, DelFlag delFlag)
            throws SmartCabinetException {
        // The record range and deletion flag go to the wrapped condition before negation, so the
        // complement is taken of the result found within that range.
        return original.find(account, db, fromRecId, toRecId, delFlag).negate();
    }

    @Override
    public boolean matches(DatabaseSession db, DataRecord record, Account account)
            throws SmartCabinetException {
        return !original.matches(db, record, account);
    }

}
