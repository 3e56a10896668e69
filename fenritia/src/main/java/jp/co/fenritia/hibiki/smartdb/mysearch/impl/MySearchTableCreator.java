/*
 * Makes sure the database objects for saved search criteria and settings exist. It defines both
 * tables, requires each table and then its index, and finally requires the sequence for criteria
 * ids. Each step is delegated to TableUtils or SequentialNumber.
 */
package jp.co.fenritia.hibiki.smartdb.mysearch.impl;

import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MySearchTableCreator {
    private static Log log = LogFactory.getLog(MySearchTableCreator.class);

    public final static String TBL_NAME_MYSEARCH_CRITERIA = "TBL_BRD_MYSEARCH_CRITERIA";

    public static final String TBL_NAME_MYSEARCH_SETTINGS = "TBL_BRD_MYSEARCH_SETTINGS";

    public final static String COLUMN_TYPE_CLOB = "CLOB";

    public static void requireMySearchTable() {
        TableDefinition criteriaTable = new TableDefinition(TBL_NAME_MYSEARCH_CRITERIA);
        criteriaTable.addColumn("CRITERIA_ID", "NUMBER(18)", false);
        criteriaTable.addColumn("OWNER_ID", "NUMBER(10)", false, 0);
        criteriaTable.addColumn("BINDER_ID", "NUMBER(18)", false, 0);
        criteriaTable.addColumn("TYPE", "VARCHAR2(120)", false);
        criteriaTable.addColumn("NAME", "VARCHAR2(480)", false);
        criteriaTable.addColumn("DESCRIPTION", "VARCHAR2(2000)", true);
        criteriaTable.addColumn("AVAILABLE", "NUMBER(5)", false, 0);
        criteriaTable.addColumn("SORT_ORDER", "NUMBER(10)", false, 0);
        criteriaTable.addColumn("CRITERIA_PARAMS", COLUMN_TYPE_CLOB, true);
        // Neither DEL_FLAG, used in both indexes, nor the registration and update columns read by
        // the DAO is declared here, so they are expected from addCommonColumns.
        criteriaTable.addCommonColumns();
        criteriaTable.setPrimaryKey("CRITERIA_ID");

        TableDefinition settingsTable = new TableDefinition(TBL_NAME_MYSEARCH_SETTINGS);
        settingsTable.addColumn("OWNER_ID", "NUMBER(10)", false, 0);
        settingsTable.addColumn("BINDER_ID", "NUMBER(18)", false, 0);
        settingsTable.addColumn("TYPE", "VARCHAR2(120)", false);
        settingsTable.addColumn("SETTING_PARAMS", COLUMN_TYPE_CLOB, true);
        settingsTable.addCommonColumns();
        // The composite key allows one settings row per owner, binder and type, which matches the
        // DAO's single-row load.
        settingsTable.setPrimaryKey(new String[]{"OWNER_ID", "BINDER_ID", "TYPE"});

        // All steps share one try, so the first failure skips every later step and is only logged.
        try {
            // Each table is required before its index, since the index is defined on that table.
            TableUtils.requireTable(criteriaTable);

            String[] columnCriteria01 = {"OWNER_ID", "BINDER_ID", "TYPE", "AVAILABLE", "DEL_FLAG"};
            TableUtils.requireIndex(criteriaTable, columnCriteria01, "IDX_BRD_MYSEARCH_CRITERIA_01");

            TableUtils.requireTable(settingsTable);

            String[] columnSettings01 = {"OWNER_ID", "BINDER_ID", "TYPE", "DEL_FLAG"};
            TableUtils.requireIndex(settingsTable, columnSettings01, "IDX_BRD_MYSEARCH_SETTINGS_01");

            // The upper bound of eighteen nines fits the NUMBER(18) width of CRITERIA_ID.
            SequentialNumber.requireSequence("BRD_CRITERIA_ID", 1, 999999999999999999l, 1, false);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
