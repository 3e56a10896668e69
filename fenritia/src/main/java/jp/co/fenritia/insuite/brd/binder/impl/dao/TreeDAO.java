/*
 * Configures the FullHier base for the binder table. binder_id is the child and parent_id the
 * parent, no extra columns are read, and only DEL_FLAG = 0 rows are kept. Each node is a Long id.
 */
package jp.co.fenritia.insuite.brd.binder.impl.dao;

import jp.co.fenritia.insuite.system.rdb.FullHier;

public class TreeDAO extends FullHier {    

    @Override
    protected String childIdField() {
        return "binder_id";
    }

    @Override
    protected String parentIdField() {
        return "parent_id";
    }

    @Override
    protected String tableName() {
        return "tbl_brd_binder";
    }
    
    @Override
    protected String[] otherFields() {
        return new String[0];
    }

    @Override
    protected Object createBean(long id, Object[] others) {
        return new Long(id);
    }

    @Override
    protected String[] sqlConditions() {
        return new String[]{"DEL_FLAG = 0"};
    }
    
    public static final int ARRAY_INDEX_DBID = 0;
}
