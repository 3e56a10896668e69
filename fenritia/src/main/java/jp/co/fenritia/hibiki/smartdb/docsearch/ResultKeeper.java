/*
 * Carries the SQL pieces and bind values built for one search. It also holds a constant outcome
 * for a condition that needs no query.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import java.util.List;

import jp.co.fenritia.insuite.smartcab.helper.CABHelper;

public class ResultKeeper {
    boolean extraRow;

    String sql;
    Object[] binds;

    List<Object> whereBinds;
    public Boolean constantCondition;

    String whereSql;
    String joinSql;
    String orderSql;
    String countSql;
    String pageSql;

    public ResultKeeper(boolean bool) {
        this.constantCondition = bool;

    }

    public ResultKeeper() {
    }

    /**
     * Identity comparison works for autoboxed values, which are Boolean.TRUE or Boolean.FALSE.
     * Null means the condition is not constant, so both tests return false.
     */
    boolean isConstantFalse() {
        return this.constantCondition == Boolean.FALSE;
    }

    boolean isConstantTrue() {
        return this.constantCondition == Boolean.TRUE;
    }

    String getFilledSql() {
        return CABHelper.fillSql(this.sql, this.binds);
    }
}
