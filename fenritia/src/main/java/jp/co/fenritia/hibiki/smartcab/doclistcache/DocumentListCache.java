/*
 * Gives search and locking code access to an Oracle-only document table per cabinet. Its name
 * comes from turning _DATA_ into _DOC_ in the cabinet's data table name, and each form item gets a
 * column named by its type code and item id. A lazily read configuration switch gates the lookup
 * methods, and most of them log failures and return null or false instead of throwing. Column
 * layouts read from the database catalogue are kept in a static map and rechecked against Oracle's
 * LAST_DDL_TIME on each lookup; expireDocTableCacheInMemory forces that time to change. The finder
 * helpers build SQL over the document table and its per-item list tables and hand it to
 * DLC_FinderResult.
 */
package jp.co.fenritia.hibiki.smartcab.doclistcache;

import com.google.common.base.CharMatcher;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.CheckBoxItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DocumentListCache {
    private static Log log = LogFactory.getLog(DocumentListCache.class);

    /**
     * Configuration key of the on/off switch, read once by isEnabled with a default of false.
     */
    private static final String ENABLE_DATA_LIST_CACHE = "hibiki.brd.document-list-cache.enable";

    /**
     * Key choosing full schema validation (default true) over the weaker check that only the fixed
     * columns exist; it is read only when the cache ends up enabled.
     */
    private static final String FULL_VALIDATATION = "hibiki.brd.document-list-cache.strong-validate";

    /**
     * Tri-state: null until isEnabled first runs, then the final decision for the life of the
     * class.
     */
    private static Boolean enabled;

    /**
     * Stays false unless the cache was enabled, so extractDocTable uses weak validation when
     * isEnabled has not set it.
     */
    private static boolean strongValide;

    /**
     * Keyed by the upper-cased document table name. Every access synchronizes on the map itself,
     * while table extraction and DDL-time queries run outside the lock.
     */
    private static HashMap<String, CacheEntry<DocTable>> cache = new HashMap<String, CacheEntry<DocTable>>();

    private static boolean isEnabled() {
        // Decided once: later calls return the stored value without reading configuration or
        // touching the database.
        if (enabled == null) {
            Configuration config = Application.getHibikiApplication().getSystemDefault();
            try {
                enabled = config
                        .getBoolean(ENABLE_DATA_LIST_CACHE, false);
                if (enabled) {
                    DatabaseSession db = Application.getHibikiApplication()
                            .getDatabaseSession();
                    try {
                        // The Oracle check needs a live connection; the session is closed in
                        // finally whatever the outcome.
                        if (!(DatabaseSessionJDBC.isOracle(db
                                .getConnection()))) {
                            enabled = false;
                            log.warn("DocumentListCache is only for Oracle, disabled!");
                        } else {
                            log.info("DocumentListCache enabled!");
                        }
                    } finally {
                        db.close();
                    }
                    // Tested again because the Oracle check may just have turned the switch off.
                    if (enabled) {
                        strongValide = config.getBoolean(
                                FULL_VALIDATATION, true);

                        log.info("DocumentListCache "
                                + (strongValide ? "strong validate: check table schema." : "weak validate: only check table MUST columns"));
                    }
                }
            } catch (Exception e) {
                // Covers configuration and connection errors alike; since enabled is now non-null,
                // the decision is never retried.
                enabled = false;
            }
        }
        return enabled;
    }

    /**
     * Reads the useDLCForSearch property from the binders of the given cabinet.
     */
    private static boolean isOkayForSearch(DatabaseSession db,
            long dbId) {
        String sql = "SELECT VALUE FROM TBL_BRD_BINDER_PROPERTIES WHERE BINDER_ID IN (SELECT BINDER_ID FROM TBL_BRD_BINDER WHERE CABINET_ID=?) AND NAME=?";
        try {
            String s = (String) new DatabaseSessionQueryRunner(db).query(sql,
                    (ResultSetHandler) ImprovedScalarHandler.stringHandler,
                    new Object[]{Long.valueOf(dbId), "useDLCForSearch"});

            // Boolean.valueOf is true only for a case-insensitive "true", so a null value or any
            // other text means false; SQL errors also answer false.
            return Boolean.valueOf(s);
        } catch (SQLException e) {
            log.info("DocumentListCache table cabinet="
                    + dbId
                    + " unavailable, ignored.",
                    e);
            return false;
        }
    }

    /**
     * Unlike the search lookups, this consults only the global switch and whether the table
     * exists, not the per-cabinet search property.
     */
    public static boolean existDocTableForSync(SmartCabinet cabinet) {
        if (isEnabled()) {
            String tableName = getDocTableName(cabinet);
            try {
                return TableUtils.tableExists(tableName);
            } catch (SQLException e) {
                log.info("DocumentListCache table cabinet="
                        + cabinet.getId()
                        + " unavailable, ignored.",
                        e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Check doc table presents.
     *
     * @param cabinet
     * @return the table name which will be used for search, null if the doc table unavailable for search
     */
    public static String getDocTableNameForSearch(DatabaseSession db,
            SmartCabinet cabinet) {
        // Three gates in order: global switch, per-cabinet search property, table existence. The
        // first one that fails yields null, and the later queries are skipped.
        return (isEnabled()
                && isOkayForSearch(db, cabinet.getId())) ? getExistDocTableName(cabinet)
                : null;
    }

    /**
     * The answer comes from the cached layout's getColumnName, after the switch and
     * search-property checks; a missing or invalid table, or any SQL error, gives null.
     */
    public static String getDocTableColumnNameForSearch(DatabaseSession db,
            SmartCabinet cabinet, int itemId) {
        if (isEnabled()) {
            try {
                if (!isOkayForSearch(db, cabinet.getId())) {
                    return null;
                }

                DocTable table = getDocTable(db, cabinet);
                if (table == null) {
                    return null;
                }

                return table.getColumnName(itemId);
            } catch (SQLException e) {
                log.info("DocumentListCache table cabinet="
                        + cabinet.getId()
                        + ", item="
                        + itemId
                        + " unavailable, ignored.",
                        e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the list table recorded for the item when its layout was extracted, going straight
     * to the cached layout after the global switch.
     */
    public static String getDocTableListTableNameForSearch(DatabaseSession db,
            SmartCabinet cabinet, int itemId) {
        if (isEnabled()) {
            try {
                DocTable table = getDocTable(db, cabinet);
                if (table == null) {
                    return null;
                }

                return table.getColumnListTableName(itemId);
            } catch (SQLException e) {
                log.info("DocumentListCache table cabinet="
                        + cabinet.getId()
                        + ", item="
                        + itemId
                        + " combination table unavailable, ignored.",
                        e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Resolves the table name through TBL_CAB_CABINET with the caller's QueryRunner instead of a
     * SmartCabinet, then checks existence; an unknown cabinet id yields false.
     */
    public static boolean existDocTableForLock(QueryRunner q, Long dbId) {
        if (isEnabled()) {
            try {
                String docTableName = getDocTableName(q, dbId);
                if (docTableName == null) {
                    return false;
                } else {
                    return TableUtils
                            .tableExists(docTableName);
                }
            } catch (SQLException e) {
                log.info("DocumentListCache table cabinet="
                             + dbId
                             + " unavailable, ignored.",
                         e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Derives the name purely from the data table name; it checks neither the switch nor whether
     * the table exists.
     */
    public static String getDocTableName(SmartCabinet cabinet) {
        return getDocTableNameFromDataTableName(cabinet.getDatabase()
                .getTableName());
    }

    /**
     * Returns the cabinet's column layout, cached per table and stamped with LAST_DDL_TIME in
     * milliseconds. Every call reads that time again, so any ALTER on the table, including the one
     * from expireDocTableCacheInMemory, makes the stamp differ and forces a fresh extraction. A
     * layout that fails validation is never cached, so it is extracted again on the next call.
     */
    public static DocTable getDocTable(DatabaseSession db, SmartCabinet cabinet) throws SQLException {
        String tableName = getDocTableName(cabinet);
        if (tableName == null) {
        	return null;
        }
        
        CacheEntry<DocTable> entry;
        // The lock covers only the map access; two threads that miss at once both extract, and the
        // later put wins.
        synchronized (cache) { entry = cache.get(tableName); }
        if (entry == null) {
            DocTable docTable = extractDocTable(cabinet);
            if (docTable != null) {
                entry = new CacheEntry<DocTable>();
                entry.setObject(docTable);
                entry.setTimestamp(getLastDDLTime(db, tableName).getTime());
                synchronized (cache) { cache.put(tableName, entry); }
                return docTable;
            } else {
                return null;
            }
        } else {
            Date lastDDLTime = getLastDDLTime(db, tableName);
            // A null time is taken as the table having vanished, so the entry is dropped.
            if (lastDDLTime == null) {
                synchronized (cache) { cache.remove(tableName); }
                return null;
            }

            // Example: the cached stamp is 1000 and the table has since been altered so
            // LAST_DDL_TIME reads 2000. The mismatch triggers re-extraction, and if validation
            // then fails, the stale entry is removed instead of kept.
            if (lastDDLTime.getTime() != entry
                    .getTimestamp()) {
                DocTable docTable = extractDocTable(cabinet);
                if (docTable != null) {
                    entry = new CacheEntry<DocTable>();
                    entry.setObject(docTable);
                    entry.setTimestamp(getLastDDLTime(db, tableName).getTime());
                    synchronized (cache) { cache.put(tableName, entry); }
                    return docTable;
                } else {
                    synchronized (cache) { cache.remove(tableName); }
                    return null;
                }
            } else {
                // An unchanged DDL time means the layout read earlier still matches the table.
                return entry.getObject();
            }
        }
    }
    
    /**
     * Upper-casing first makes the match case-insensitive, and every _DATA_ occurrence is
     * replaced: tbl_cab_data_12 gives TBL_CAB_DOC_12. A name without _DATA_ comes back only
     * upper-cased.
     */
    private static String getDocTableNameFromDataTableName(String dataTableName) {
        return StringUtils.replace(dataTableName.toUpperCase(), "_DATA_",
                "_DOC_");
    }

    /**
     * Pairs a cached value with the LAST_DDL_TIME, in epoch milliseconds, at which it was read.
     */
    private static class CacheEntry<T> {
        private T object;

        private long timestamp;

        public T getObject() {
            return object;
        }

        public void setObject(T object) {
            this.object = object;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Package-level variant keyed by cabinet id: reads the data table name from TBL_CAB_CABINET
     * through the caller's QueryRunner.
     */
    static String getDocTableName(QueryRunner q, long dbId) {
        try {
            String dataTableName = (String) q
                    .query("SELECT TABLE_NAME FROM TBL_CAB_CABINET WHERE CAB_ID=?",
                           (ResultSetHandler) ImprovedScalarHandler.stringHandler,
                           new Object[]{Long.valueOf(dbId)});
            // A cabinet id with no table name gives null, just as a logged SQL error does below.
            if (dataTableName == null) {
                return null;
            }
            return getDocTableNameFromDataTableName(dataTableName);
        } catch (SQLException e) {
            log.info("DocumentListCache table cabinet="
                    + dbId
                    + " unavailable, ignored.",
                    e);
            return null;
        }
    }

    /**
     * Called only by getDocTableNameForSearch; a missing table and a lookup error both map to
     * null.
     */
    private static String getExistDocTableName(SmartCabinet cabinet) {
        String tableName = getDocTableName(cabinet);
        try {
            return (TableUtils.tableExists(tableName)) ? tableName : null;
        } catch (SQLException e) {
            log.info("DocumentListCache table \"" + tableName
                    + "\" unavailable, ignored.", e);
            return null;
        }
    }

    /**
     * Builds a query over the document table that puts the selected ids directly into the
     * condition through WhereinClipper, with their bind values collected in binds.
     */
    static FormItemFinderResult findFewListMembers(
            SmartCabinet cabinet, String columnName, String listTableName,
            Set<Long> selected,
            Account account, DatabaseSession db, Long fromRecId, Long toRecId,
            boolean isAND,
            DelFlag delFlag)
            throws SmartCabinetException {
        long dbId = cabinet.getId();
        StringBuilder sql = new StringBuilder(200);
        sql.append("select ").append(dbId).append(" as db_id,");
        sql.append("record_id from ").append(
                getDocTableName(cabinet));
        // A deleted-state search matches del_flag 1; every other DelFlag matches 0.
        sql.append(" where del_flag=")
                .append((delFlag == DelFlag.DELETED) ? 1 : 0).append(" and ");
        // Offset l marks where the condition starts, so sql.substring(l) later passes just the
        // condition alongside the full statement.
        int l = sql.length();
        List<Object> binds = new ArrayList<Object>(selected.size() + 5);
        // A single-value column is compared to the ids directly. A multi-value column holds a list
        // id, so the ids are matched against the list table's value column and the matching list
        // ids are used.
        if (listTableName == null) {
            WhereinClipper.singleton.makeSQL(selected, columnName, sql, binds);
        } else {
            sql.append(columnName);
            sql.append(" in (select list_id from ");
            sql.append(listTableName);
            sql.append(" where ");
            WhereinClipper.singleton.makeSQL(selected, "value", sql, binds);
            // AND mode keeps only lists holding as many matching values as were selected. For
            // selected {3,7}, a list with values 3 and 7 counts 2 and matches; one with only 3
            // counts 1 and does not.
            if (isAND) {
                sql.append(" group by list_id having count(value) = ?");
                binds.add(selected.size());
            }
            sql.append(")");
        }
        return new DLC_FinderResult(sql.substring(l),
                                    sql.toString(), binds.toArray(), db,
                                    fromRecId,
                                    toRecId,
                                    dbId, getDocTableName(cabinet),
                                    delFlag);
    }

    /**
     * Same query shape, but the ids are first stored in a work table and the condition refers to
     * that list. No del_flag term or AND mode is added to the SQL text here; delFlag only reaches
     * DLC_FinderResult.
     */
    static FormItemFinderResult findManyListMembers(Log log ,
            SmartCabinet cabinet, String columnName, String listTableName,
            Set<Long> selected, Account account, DatabaseSession db,
            Long fromRecId, Long toRecId,
            DelFlag delFlag) throws SmartCabinetException {
        long dbId = cabinet.getId();
        StringBuilder sql = new StringBuilder(200);
        sql.append("select ").append(dbId).append(" as db_id,");
        sql.append("record_id from ").append(
                getDocTableName(cabinet));
        sql.append(" where ");
        int l = sql.length();
        List<Object> binds = new ArrayList<Object>();
        try {
            // The selected ids are stored under a new list id, and makeSQL then writes a condition
            // that refers to that list id.
            int listId = ListWorkTable.newList(db, selected);
            if (listTableName == null) {
                ListWorkTable.makeSQL(listId, columnName, sql, binds);
            } else {
                sql.append(columnName);
                sql.append(" in (select list_id from ");
                sql.append(listTableName);
                sql.append(" where ");
                ListWorkTable.makeSQL(listId, "value", sql, binds);
                sql.append(")");
            }
        } catch (Exception e) {
            log.error("failed to find using work table", e);
            return new DataRecordSetImpl();
        }

        return new DLC_FinderResult(sql.substring(l),
                                    sql.toString(), binds.toArray(), db,
                                    fromRecId, toRecId,
                                    dbId, getDocTableName(cabinet),
                                    delFlag);
    }

    /**
     * Builds a layout from the catalogue's column list; no columns, as for an absent table, gives
     * null.
     */
    private static DocTable extractDocTable(SmartCabinet cabinet) throws SQLException {
        String tableName = getDocTableName(cabinet);
        String[] columnNames = TableUtils.getTableColumns(tableName);
        if (columnNames == null || columnNames.length == 0) {
            return null;
        }
        
        DocTable table = new DocTable(tableName);
        for (String columnName: columnNames) {
            Integer itemId = null;
            // Names that are not a type code followed by digits, such as RECORD_ID, give an empty
            // id and are skipped, as are ids that are not items of the current form.
            String idStr = getItemId(columnName);
            if (idStr.length() > 0) {
                itemId = Integer.valueOf(idStr);
                if (isFormItem(cabinet, itemId)) {
                    // A table named after the document table plus "_" and the item id, for example
                    // TBL_CAB_DOC_12_5 for item 5, holds the values of a multi-value item and is
                    // registered with its column.
                    boolean hasListTable = TableUtils.tableExists(tableName + "_" + itemId);
                    if (hasListTable) {
                        table.addColumn(itemId,columnName, tableName + "_" + itemId);
                    } else {
                        table.addColumn(itemId,columnName);
                    }
                }
            }
        }

        boolean valid;
        // Strong mode delegates to DocTable.validate. Weak mode only requires every fixed column
        // name to appear among the upper-cased actual names and ignores item columns.
        if (strongValide) {
            valid = table.validate();
        } else {
            List<String> upperNames = new ArrayList<String>(columnNames.length);
            for (String name : columnNames) {
                upperNames.add(name.toUpperCase());
            }
            valid = CollectionUtils.isSubCollection(Arrays.asList(DocTable.fixedColumnNames), upperNames);
        }
        // A table that fails validation is reported as unusable (null) and is never partly used.
        return valid ? table : null;
    }

    /**
     * Linear scan of the form's item list; true at the first item whose id equals itemId.
     */
    private static boolean isFormItem(SmartCabinet cabinet, Integer itemId) {
        List<FormItem> items = cabinet.getForm().getItemList();
        for (FormItem item : items) {
            if (item.getId() == itemId) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * USER_OBJECTS lists only the connecting schema's objects, and the name must match its stored
     * form; getDocTableName supplies it upper-cased.
     */
    private static Date getLastDDLTime(DatabaseSession db, String tableName) throws SQLException {
        String sql = "SELECT LAST_DDL_TIME FROM USER_OBJECTS WHERE OBJECT_NAME=?";
        DatabaseSessionQueryRunner q;
        // With auto-commit on, the caller's session runs the query; otherwise a runner built
        // without the session is used.
        if (db.getAutoCommit()) {
            q = new DatabaseSessionQueryRunner(db);
        } else {
            q = new DatabaseSessionQueryRunner();
        }
        return (Date) q.query(sql, (ResultSetHandler) new ImprovedScalarHandler(Timestamp.class),
                new Object[]{tableName});
    }

    /**
     * Makes every cache that stamps this table with LAST_DDL_TIME re-extract on its next
     * getDocTable call, in this process or another on the same schema. The map entry itself is not
     * removed here. Does nothing when the switch is off, uses its own session closed in finally,
     * and only logs SQL failures.
     */
    public static void expireDocTableCacheInMemory(SmartCabinet cabinet) {
        if (isEnabled()) {
            DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            String docTableName = null;
            try {
                docTableName = getDocTableName(cabinet);
                touchLastDDLTime(q, docTableName);
                log.info(String.format("Expired the definition of %s success.", docTableName));
            } catch (SQLException e) {
                log.warn(String.format("Expire the definition of in memory cache of DocumentListCache=%s failed, ignored.", docTableName), e);
            } finally {
                db.close();
            }
        }
    }

    // re-applies the table's logging attribute so that its LAST_DDL_TIME changes
    private static void touchLastDDLTime(DatabaseSessionQueryRunner q, String tableName) throws SQLException {
        // query the LOGGING/NOLOGGING status
        String getLoggingSql = "SELECT LOGGING FROM USER_TABLES WHERE TABLE_NAME=?";
        // The name is upper-cased to match how USER_TABLES stores unquoted names. YES in any case
        // re-applies LOGGING, while NO or a null result applies NOLOGGING.
        String logging = (String) q.query(getLoggingSql, (ResultSetHandler) ImprovedScalarHandler.stringHandler,
                new Object[]{tableName.toUpperCase()});
        StringBuilder touchLoggingPropertySql = new StringBuilder("ALTER TABLE ");
        touchLoggingPropertySql.append(tableName);
        if (StringUtils.equalsIgnoreCase("YES", logging)) {
            touchLoggingPropertySql.append(" LOGGING");
        } else {
            touchLoggingPropertySql.append(" NOLOGGING");
        }
        // The ALTER keeps the setting as it was, but as DDL it updates LAST_DDL_TIME and, in
        // Oracle, commits implicitly.
        q.update(touchLoggingPropertySql.toString());
    }

    /**
     * Maps a form item's type descriptor to its document-table column type. Unrecognised
     * descriptors, and DynaChangeableLabel items whose data type is neither 1 nor 2, give null, so
     * getColumnName gives no column for them.
     */
    public static DocTable.ColumnType getColumnType(FormItem item) {
        DocTable.ColumnType type = null;

        if ("AccountChoice".equals(item.getTypeDescriptor())) {
            type = DocTable.ColumnType.ACN;
        } else if ("AccountList".equals(item.getTypeDescriptor())) {
            // A single-select account list (multi-select 0) uses the one-value ACN type like
            // AccountChoice; any other value uses ACNS.
            if (((AccountListItem) item).getMultiSelect() == 0) {
                type = DocTable.ColumnType.ACN;
            } else {
                type = DocTable.ColumnType.ACNS;
            }
        } else if ("Category".equals(item.getTypeDescriptor())) {
            type = DocTable.ColumnType.CAT;
        } else if ("Counter".equals(item.getTypeDescriptor())) {
            type = DocTable.ColumnType.CNT;
        } else if ("Date".equals(item.getTypeDescriptor())) {
            type = DocTable.ColumnType.DATE;
        } else if ("Number".equals(item.getTypeDescriptor())) {
            type = DocTable.ColumnType.NUM;
        } else if ("CheckBox".equals(item.getTypeDescriptor())) {
            // A one-option check box holds a single value like a radio; more options make it
            // multi-valued (OPTS).
            if (((CheckBoxItem) item).getOptionSize() == 1) {
                type = DocTable.ColumnType.OPT;
            } else {
                type = DocTable.ColumnType.OPTS;
            }
        } else if ("Radio".equals(item.getTypeDescriptor())
                || "Select".equals(item.getTypeDescriptor())) {
            type = DocTable.ColumnType.OPT;
        } else if ("Text".equals(item.getTypeDescriptor())
                || "SelectInput".equals(item.getTypeDescriptor())) {
            type = DocTable.ColumnType.TXT;
        } else if ("DynaChangeableLabel".equals(item.getTypeDescriptor())) {
            // data type 2 is text, 1 is number
            if (((DynaChangeableLabelItem) item).getDataType() == 2) {
                type = DocTable.ColumnType.DTXT;
            } else if (((DynaChangeableLabelItem) item).getDataType() == 1) {
                type = DocTable.ColumnType.DNUM;
            }
        }

        return type;
    }

    /**
     * Inverse of getItemId: type code plus item id, so a Number item with id 15 becomes NUM15;
     * null when the item has no column type.
     */
    public static String getColumnName(FormItem item) {
        DocTable.ColumnType type = getColumnType(item);

        return type != null ? type.name() + item.getId() : null;
    }

    /**
     * Oracle column types by column type. OPTS and ACNS report COMBINATION when forSql is false;
     * for SQL they are NUMBER(10), the list id matched against the item's list table. Any constant
     * not listed gives null.
     */
    public static String getColumnDataType(DocTable.ColumnType type, boolean forSql) {
        String dataType = null;
        
        switch (type) {
        case TXT:
        case DTXT:
        case CNT:
            dataType = "VARCHAR2(480)";
            break;
            
        case DATE:
            dataType = "VARCHAR2(19)";
            break;
            
        case NUM:
        case DNUM:
        case CAT:
            dataType = "NUMBER";
            break;
            
        case OPT:
        case ACN:
            dataType = "NUMBER(10)";
            break;

        case OPTS:
        case ACNS:
            if (forSql) {
                dataType = "NUMBER(10)";
            } else {
                dataType = "COMBINATION";
            }
            break;
        }

        return dataType;
    }
    
    /**
     * Gathers all digits, then accepts them only if type code plus those digits spells the whole
     * name, ignoring case. txt12 gives 12; 1TXT2 also gathers 12 but spells differently, so it
     * gives an empty string, as does a name with no digits.
     */
    public static String getItemId(String columnName) {
        String n = CharMatcher.DIGIT.retainFrom(columnName);
        if (n.length() > 0) { // contains digits
            DocTable.ColumnType t = getColumnType(columnName);
            if (t != null && (t.name() + n).equalsIgnoreCase(columnName)) {
                return n;
            }
        }
        
        return "";
    }

    /**
     * Strips every digit and upper-cases the rest before Enum.valueOf, so NUM15 gives NUM. Letters
     * that name no constant make valueOf throw IllegalArgumentException instead of returning null.
     */
    public static DocTable.ColumnType getColumnType(String columnName) {
        String typeStr = CharMatcher.DIGIT.removeFrom(columnName).toUpperCase();
        return DocTable.ColumnType.valueOf(typeStr);
    }
}
