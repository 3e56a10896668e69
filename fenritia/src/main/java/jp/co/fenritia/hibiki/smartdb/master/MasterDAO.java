/*
 * Stores and manages "master" table definitions for a binder: one row per table in TBL_BRD_MASTER
 * and one row per column in TBL_BRD_MASTER_COLUMNS, with both tables (and a CSV queue table)
 * created at startup by init. Definitions are loaded, inserted, updated and deleted here, and
 * persisting them creates real database tables from the column rows and sets the PERSISTED flag. A
 * sync path adds smart database documents for each main-table key that has no matching data row
 * yet. Public methods open a session from the application, wrap writes in a transaction that is
 * rolled back and rethrown on SQLException, and always close the session. Private overloads take a
 * query runner, so several statements share that one session and transaction.
 */
package jp.co.fenritia.hibiki.smartdb.master;

import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.DataRecordDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedBeanHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedBeanListHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instance methods work on the binder given to the constructor, while static methods find rows by
 * master key or scan every binder's rows.
 */
public class MasterDAO
{
    private static final Log log = LogFactory.getLog(MasterDAO.class);
    
    /**
     * The order here is used for the select list, the insert column list and the bind order in
     * insertMasterTable, so all three must stay in step; the selected rows are mapped into
     * MasterTable by the bean handler.
     */
    private static final String[] TBL_BRD_MASTER_COLUMNS = {
        "MASTER_KEY", "TABLE_NAME", "MASTER_TITLE", "TABLE_COMMENT", "BINDER_ID", "MAIN_FLAG", "MULTI_FLAG", "PERSISTED",
        "UPD_ACCOUNT", "UPD_DATE", "REG_ACCOUNT", "REG_DATE", "DEL_FLAG"};
        
    /**
     * Same role as the array above, for column rows: insertMasterTableColumn fills its ten-element
     * parameter arrays in exactly this order, and the bean handler maps selected rows into
     * MasterTableColumn.
     */
    private static final String[] TBL_BRD_MASTER_COLUMNS_COLUMNS = {
        "MASTER_KEY", "COLUMN_NAME", "COLUMN_TITLE", "COLUMN_COMMENT", "COLUMN_ID",
        "DATA_TYPE", "DATA_SIZE", "PK_POSITION", "FKEY", "NULLABLE"};
        
    /**
     * Scopes every instance query and write: rows are read with BINDER_ID equal to this value, and
     * new master rows are stored under it whatever binder id the MasterTable itself carries.
     */
    private final long binderId;
    
    public MasterDAO(long binderId)
    {
        this.binderId = binderId;
    }
    
    /**
     * Does nothing when the feature is disabled. Otherwise, unless the startup property turns the
     * check off, it makes sure the schema exists and then initialises the administrators;
     * administrator setup only happens in that branch.
     */
    public static void init() throws SQLException, InterruptedException
    {
        if (!Master.isEnabled())
        {
            // SmartDatabase is not available. Just skip this entire section.
            return;
        }
        
        // Boolean.valueOf is true only for "true" in any case, so any other value (for example
        // "yes" or "1") skips both the schema check and administrator setup; the property is
        // absent by default, which runs them.
        if (Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup", "true")))
        {
            checkDatabaseSchema();
            
            try
            {
                // A RoleException is logged and swallowed, so startup goes on with the schema in
                // place even if administrator setup fails.
                MasterAdministrators.init();
            }
            catch (RoleException e)
            {
                log.error("Failed to init MasterAuthorityManager", e);
            }
            
        }
        else
        {
            if (log.isInfoEnabled())
                log.info("skip MasterTable database schema check on startup");
        }
    }
    
    /**
     * Declares each table and hands it to TableUtils, whose require calls create what is missing;
     * the CSV queue sequence is required before its table.
     */
    private static void checkDatabaseSchema() throws SQLException, InterruptedException
    {
        // Create TBL_BRD_MASTER if it not exists.
        TableDefinition tbl = new TableDefinition("TBL_BRD_MASTER");
        // MASTER_KEY is limited to 19 characters; renameDuplicateMasterKey enforces the same limit
        // when it builds new keys.
        tbl.addColumn("MASTER_KEY", "VARCHAR2(19)", false);
        tbl.addColumn("TABLE_NAME", "VARCHAR2(30)", false);
        tbl.addColumn("MASTER_TITLE", "VARCHAR2(100)", true);
        tbl.addColumn("TABLE_COMMENT", "VARCHAR2(1000)", true);
        tbl.addColumn("BINDER_ID", "NUMBER(18)", false, 0);
        tbl.addColumn("MAIN_FLAG", "NUMBER(1)", false, 0);
        tbl.addColumn("MULTI_FLAG", "NUMBER(1)", false, 0);
        tbl.addColumn("PERSISTED", "NUMBER(1)", false, 0);
        // The queries in this class read and write UPD_ACCOUNT, UPD_DATE, REG_ACCOUNT, REG_DATE
        // and DEL_FLAG, none of which is added explicitly above.
        tbl.addCommonColumns();
        tbl.setPrimaryKey("MASTER_KEY");
        // Supports the per-binder lookups, which all filter on BINDER_ID.
        tbl.addIndex("BINDER_ID", "IDX_BRD_MASTER_1");
        TableUtils.requireTable(tbl);
        
        // Create TBL_BRD_MASTER_COLUMNS if it not exists.
        tbl = new TableDefinition("TBL_BRD_MASTER_COLUMNS");
        tbl.addColumn("MASTER_KEY", "VARCHAR2(19)", false);
        tbl.addColumn("COLUMN_NAME", "VARCHAR2(30)", false);
        tbl.addColumn("COLUMN_TITLE", "VARCHAR2(100)", true);
        tbl.addColumn("COLUMN_COMMENT", "VARCHAR2(1000)", true);
        // COLUMN_ID sets the column order: loads sort by it, and the unique index below allows
        // only one column per position within a master.
        tbl.addColumn("COLUMN_ID", "NUMBER(3)", false);
        tbl.addColumn("DATA_TYPE", "VARCHAR2(10)", false);
        tbl.addColumn("DATA_SIZE", "VARCHAR2(10)", true);
        tbl.addColumn("PK_POSITION", "NUMBER(3)", true);
        // FKEY holds another master's key, which is why it has MASTER_KEY's width and why
        // renameDuplicateMasterKey rewrites it along with renamed master keys.
        tbl.addColumn("FKEY", "VARCHAR2(19)", true); // Foreign Key
        tbl.addColumn("NULLABLE", "NUMBER(1)", false, 1);
        // A column name may appear once per master; validateDuplicateColumns checks this in memory
        // before rows are written.
        tbl.setPrimaryKey(new String[] { "MASTER_KEY", "COLUMN_NAME" });
        TableUtils.requireTable(tbl);
        
        // Required after the table, since the index definition refers to the table just declared.
        TableUtils.requireUniqueIndex(tbl, "IDX_BRD_MASTER_COLUMNS_1", new String[] {"MASTER_KEY", "COLUMN_ID"});
        
        // Create TBL_BRD_MASTER_CSV_QUEUE if it not exists.
        tbl = new TableDefinition("TBL_BRD_MASTER_CSV_QUEUE");
        tbl.addColumn("MASTER_QUEUE_ID", "NUMBER(18)", false);
        tbl.addColumn("QDATE", "NUMBER(18)", false);
        tbl.addColumn("STATUS", "VARCHAR2(20)", false);
        tbl.addColumn("OPTIONS", "CLOB", false);
        tbl.setPrimaryKey("MASTER_QUEUE_ID");
        
        try
        {
            // The range of 1 to eighteen nines fits the NUMBER(18) queue id. Any failure here is
            // only logged, so the queue table is still required below.
            SequentialNumber.requireSequence("MASTER_QUEUE_ID", 1L, 999999999999999999L, 1L, false);
        }
        catch (Exception e)
        {
            log.error("", e);
        }
        
        TableUtils.requireTable(tbl);
    }
    
    /**
     * Returns an empty list when the feature is disabled; otherwise it opens a session, runs the
     * shared-runner overload and closes the session even when a query fails.
     */
    public List<MasterTable> loadMasterTables() throws SQLException
    {
        if (!Master.isEnabled())
        {
            // If SmartDatabase is not enabled in hibiki, just return empty result.
            return ImmutableList.of();
        }
        
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        
        try
        {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            return loadMasterTables(q);
        }
        finally
        {
            db.close();
        }
    }
    
    private List<MasterTable> loadMasterTables(DatabaseSessionQueryRunner q) throws SQLException
    {
        // MAIN_FLAG desc puts a table flagged as main before the others, and the rest follow in
        // MASTER_KEY order; deleted rows (DEL_FLAG other than 0) are left out.
        String sql = String.format("select %s from TBL_BRD_MASTER " +
            "where BINDER_ID=? and DEL_FLAG=0 order by MAIN_FLAG desc, MASTER_KEY",
                                   StringUtils.join(TBL_BRD_MASTER_COLUMNS, ','));
        List<MasterTable> tables = q.query(sql, new ImprovedBeanListHandler<MasterTable>(MasterTable.class),
                                           binderId);
                                           
        // With no tables the column query would end up as "MASTER_KEY in ()", which is not valid
        // SQL, so the column load is skipped and the empty list is returned.
        if (!tables.isEmpty())
        {
            // Load columns of the master tables.
            loadMastersColumns(q, tables);
        }
        
        return tables;
    }
    
    /**
     * Unlike loadMasterTables this does not check Master.isEnabled, so it queries the table even
     * when the feature is off.
     */
    public List<String> loadMasterKeys() throws SQLException
    {
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        
        try
        {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            return loadMasterKeys(q);
        }
        finally
        {
            db.close();
        }
    }
    
    private List<String> loadMasterKeys(DatabaseSessionQueryRunner q) throws SQLException
    {
        // Same filter and ordering as loadMasterTables, so the keys line up position by position
        // with the tables that method returns.
        String sql = 
            "select MASTER_KEY from TBL_BRD_MASTER where BINDER_ID=? and DEL_FLAG=0 order by MAIN_FLAG desc, MASTER_KEY";
        List<String> masterKeys = q.query(sql, ImprovedScalarListHandler.stringListHandler,
                                          binderId);
        return masterKeys;
    }
    
    /**
     * Returns null when the feature is disabled or when no non-deleted row has this key; otherwise
     * the table comes back with its columns attached, sorted by COLUMN_ID.
     */
    public static MasterTable loadMasterTable(String masterKey) throws SQLException
    {
        if (!Master.isEnabled())
        {
            // If SmartDatabase is not enabled in hibiki, just return empty result.
            return null;
        }
        
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        
        try
        {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            MasterTable mtable = loadMasterTable(q, masterKey);
            
            if (mtable != null)
            {
                // Load columns of the master table.
                loadMasterTableColumns(q, mtable);
            }
            
            return mtable;
        }
        finally
        {
            db.close();
        }
    }
    
    private static MasterTable loadMasterTable(DatabaseSessionQueryRunner q, String masterKey) throws SQLException
    {
        String sql = String.format("select %s from TBL_BRD_MASTER where MASTER_KEY=? and DEL_FLAG=0",
                                   StringUtils.join(TBL_BRD_MASTER_COLUMNS, ','));
        // The bean handler yields null when no row matches, which is the null the public overload
        // checks for.
        return q.query(sql, new ImprovedBeanHandler<MasterTable>(MasterTable.class), masterKey);
    }
    
    /**
     * Runs on the caller's runner, so it sees uncommitted changes made earlier in the same
     * session. Returns null when no non-deleted row has the key.
     */
    public static Long getBinderIdByMasterKey(DatabaseSessionQueryRunner q, String masterKey) throws SQLException
    {
        String sql = "select BINDER_ID from TBL_BRD_MASTER where MASTER_KEY=? and DEL_FLAG=0";
        return q.query(sql, ImprovedScalarHandler.longHandler, masterKey);
    }
    
    /**
     * Same lookup, but on a runner built without a session argument rather than on one the caller
     * passes in.
     */
    public static Long getBinderIdByMasterKey(String masterKey) throws SQLException
    {
        String sql = "select BINDER_ID from TBL_BRD_MASTER where MASTER_KEY=? and DEL_FLAG=0";
        return new DatabaseSessionQueryRunner().query(sql, ImprovedScalarHandler.longHandler, masterKey);
    }
    
    /**
     * Replaces the table's column list with the stored rows sorted by COLUMN_ID; a key with no
     * column rows gives an empty list.
     */
    private static void loadMasterTableColumns(DatabaseSessionQueryRunner q, MasterTable mtable) throws SQLException
    {
        String sql = String.format("select %s from TBL_BRD_MASTER_COLUMNS where MASTER_KEY=? order by COLUMN_ID",
                                   StringUtils.join(TBL_BRD_MASTER_COLUMNS_COLUMNS, ','));
        List<MasterTableColumn> columns = q.query(sql,
                                                  new ImprovedBeanListHandler<MasterTableColumn>(MasterTableColumn.class),
                                                  mtable.getMasterKey());
        mtable.setColumns(columns);
    }
    
    /**
     * Loads the columns of many tables in one query instead of one query per table.
     * Maps.uniqueIndex throws IllegalArgumentException if two tables share a key; MASTER_KEY being
     * the primary key keeps loaded tables distinct.
     */
    private static void loadMastersColumns(DatabaseSessionQueryRunner q, List<MasterTable> tables) throws SQLException
    {
        // First, build Map of masterKey -> masterTable for later use.
        ImmutableMap<String, MasterTable> masterMap = Maps.uniqueIndex(tables, new Function<MasterTable, String>()
        {
            @Override
            public String apply(MasterTable input)
            {
                return input.getMasterKey();
            }
        });
        
        // Then, load columns of the master tables.
        ImmutableSet<String> keys = masterMap.keySet();
        // The where, bind and order lists are joined into the statement below, so each where
        // placeholder needs its bind added in the same order.
        List<String> wheres = Lists.newArrayList();
        List<Object> binds = Lists.newArrayList();
        List<String> orders = Lists.newArrayList();
        
        // One placeholder per key: for keys {A, B} this gives "MASTER_KEY in (?,?)" with binds A
        // and B in the key set's order.
        wheres.add(String.format("MASTER_KEY in (%s)", StringUtils.repeat("?", ",", keys.size())));
        binds.addAll(keys);
        
        orders.add("MASTER_KEY");
        orders.add("COLUMN_ID");
        
        String sql = String.format("select %s from TBL_BRD_MASTER_COLUMNS where %s order by %s",
                                   StringUtils.join(TBL_BRD_MASTER_COLUMNS_COLUMNS, ','),
                                   StringUtils.join(wheres, " and "), StringUtils.join(orders, ','));
        // Ordering by MASTER_KEY then COLUMN_ID means each key's columns arrive already in column
        // order.
        List<MasterTableColumn> columns = q.query(sql,
                                          new ImprovedBeanListHandler<MasterTableColumn>(MasterTableColumn.class),
                                          binds.toArray());
        
        // Finally, assign resultant columns to the master tables.
        ListMultimap<String, MasterTableColumn> columnsMap = ArrayListMultimap.create();
        
        // ArrayListMultimap keeps insertion order per key, so each table's list stays sorted by
        // COLUMN_ID.
        for (MasterTableColumn column : columns)
        {
            columnsMap.put(column.getMasterKey(), column);
        }
        
        // Only keys that have column rows are visited; a table without any keeps whatever column
        // list it already held.
        for (String masterKey : columnsMap.keySet())
        {
            MasterTable mtable = masterMap.get(masterKey);
            mtable.setColumns(columnsMap.get(masterKey));
        }
    }
    
    /**
     * Writes the master row and its column rows in one transaction, so either both are stored or
     * neither is; the SQLException is logged with the key and rethrown after rollback.
     */
    public void insertMasterTable(MasterTable mtable, Account account) throws SQLException
    {
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        
        try
        {
            db.beginTransaction();
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            
            // Creation and update stamps get this one Date, so REG_DATE and UPD_DATE match on the
            // new row.
            insertMasterTable(q, mtable, account, new Date());
            insertMasterTableColumn(q, mtable);
            
            db.commit();
        }
        catch (SQLException e)
        {
            db.rollback();
            log.error("Failed to insert master table into the database: " + mtable.getMasterKey(), e);
            throw e;
        }
        finally
        {
            db.close();
        }
    }
    
    /**
     * Builds one "?" per entry of TBL_BRD_MASTER_COLUMNS (13), so the binds below must be added in
     * that same order and number.
     */
    private void insertMasterTable(DatabaseSessionQueryRunner q, MasterTable mtable, Account account,
                                   Date date) throws SQLException
    {
        String sql = String.format("insert into TBL_BRD_MASTER (%s) values (%s)",
                                   StringUtils.join(TBL_BRD_MASTER_COLUMNS, ','),
                                   StringUtils.repeat("?", ",", TBL_BRD_MASTER_COLUMNS.length));
        String dateString = DateUtil.serializeDate(date);
        List<Object> binds = Lists.newArrayList();
        
        binds.add(mtable.getMasterKey());
        binds.add(mtable.getTableName());
        binds.add(mtable.getMasterTitle());
        binds.add(mtable.getTableComment());
        // BINDER_ID comes from this DAO, not from the MasterTable, so the DAO must be created for
        // the target binder.
        binds.add(binderId);
        binds.add(mtable.getMainFlag());
        binds.add(mtable.getMultiFlag());
        binds.add(0); // PERSISTED = 0 (FALSE)
        // The same account and date fill both the update pair and the registration pair, since a
        // new row's last update is its creation.
        binds.add(account.getId());
        binds.add(dateString);
        binds.add(account.getId());
        binds.add(dateString);
        binds.add(0); // DEL_FLAG = 0 (FALSE)
        
        q.update(sql, binds.toArray());
    }
    
    /**
     * Static because every value comes from the column objects, and each row uses the column's own
     * master key, not the table's. A null column list inserts nothing.
     */
    private static void insertMasterTableColumn(DatabaseSessionQueryRunner q, MasterTable mtable) throws SQLException
    {
        String sql = String.format("insert into TBL_BRD_MASTER_COLUMNS (%s) values (%s)",
                                   StringUtils.join(TBL_BRD_MASTER_COLUMNS_COLUMNS, ','),
                                   StringUtils.repeat("?", ",", TBL_BRD_MASTER_COLUMNS_COLUMNS.length));
        List<MasterTableColumn> columns = mtable.getColumns();
        
        if (columns != null)
        {
            // One parameter array per column, sent as a single JDBC batch; the indexes 0 to 9
            // follow TBL_BRD_MASTER_COLUMNS_COLUMNS.
            Object[][] params = new Object[columns.size()][];
            int index = 0;
            
            for (MasterTableColumn column : columns)
            {
                Object[] obj = new Object[10];
                
                obj[0] = column.getMasterKey();
                obj[1] = column.getColumnName();
                obj[2] = column.getColumnTitle();
                obj[3] = column.getColumnComment();
                obj[4] = column.getColumnId();
                obj[5] = column.getDataType();
                obj[6] = column.getDataSize();
                obj[7] = column.getPkPosition();
                // trimToNull stores a blank or whitespace-only foreign key as NULL rather than as
                // an empty string.
                obj[8] = StringUtils.trimToNull(column.getFkey());
                obj[9] = column.getNullable();
                
                params[index++] = obj;
            }
            
            q.batch(sql, params);
        }
    }
    
    /**
     * origMasterKey is the key the row is stored under now, and mtable may carry a new one.
     * Changes are made as update master row, delete old column rows by origMasterKey, insert new
     * column rows, all inside one transaction.
     */
    public void updateMasterTable(MasterTable mtable, String origMasterKey, Account account) throws SQLException
    {
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        
        try
        {
            // Deleting then inserting columns replaces the whole column set, including removed
            // columns. The new rows use each column's own master key, so after a key change the
            // columns must already carry the new key or they will not join to the renamed master
            // row.
            db.beginTransaction();
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            
            // Update the master table:
            updateMasterTable(q, origMasterKey, mtable, account, new Date());
            
            // Delete existing data in the master table columns.
            deleteMasterTableColumnTable(q, origMasterKey);
            
            // Insert the new data into the master table columns.
            insertMasterTableColumn(q, mtable);
            
            db.commit();
        }
        catch (SQLException e)
        {
            db.rollback();
            log.error("Failed to update mtable " + origMasterKey, e);
            throw e;
        }
        finally
        {
            db.close();
        }
    }
    
    /**
     * Only these eight columns change; BINDER_ID, PERSISTED, the REG_ pair and DEL_FLAG keep their
     * stored values.
     */
    private void updateMasterTable(DatabaseSessionQueryRunner q, String origMasterKey, MasterTable mtable,
                                   Account account, Date date) throws SQLException
    {
        List<String> sets = Lists.newArrayList();
        List<Object> binds = Lists.newArrayList();
        List<String> wheres = Lists.newArrayList();
        
        // MASTER_KEY is itself in the SET list, so a master can be renamed; the WHERE uses
        // origMasterKey to find the old row.
        sets.add("MASTER_KEY=?");
        binds.add(mtable.getMasterKey());
        
        sets.add("TABLE_NAME=?");
        binds.add(mtable.getTableName());
        
        sets.add("MASTER_TITLE=?");
        binds.add(mtable.getMasterTitle());
        
        sets.add("TABLE_COMMENT=?");
        binds.add(mtable.getTableComment());
        
        sets.add("MAIN_FLAG=?");
        binds.add(mtable.getMainFlag());
        
        sets.add("MULTI_FLAG=?");
        binds.add(mtable.getMultiFlag());
        
        sets.add("UPD_ACCOUNT=?");
        binds.add(account.getId());
        
        sets.add("UPD_DATE=?");
        binds.add(DateUtil.serializeDate(date));
        
        // The WHERE bind is added after all SET binds, matching the order of placeholders in the
        // finished statement.
        wheres.add("MASTER_KEY=?");
        binds.add(origMasterKey);
        
        String updateMasterSql = String.format("update TBL_BRD_MASTER set %s where %s",
                StringUtils.join(sets, ','), StringUtils.join(wheres, " and "));
        q.update(updateMasterSql, binds.toArray());
    }
    
    /**
     * Removes the master row and its column rows in one transaction. This is a real delete, not a
     * DEL_FLAG update, and any table created by persisting is not dropped.
     */
    public static void deleteMasterTable(String masterKey) throws SQLException
    {
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        
        try
        {
            db.beginTransaction();
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            
            deleteMasterTable(q, masterKey);
            deleteMasterTableColumnTable(q, masterKey);
            
            db.commit();
        }
        catch (SQLException e)
        {
            db.rollback();
            log.error("Failed to delete mtable " + masterKey, e);
            throw e;
        }
        finally
        {
            db.close();
        }
    }
    
    private static void deleteMasterTable(DatabaseSessionQueryRunner q, String masterKey) throws SQLException
    {
        q.update("delete from TBL_BRD_MASTER where MASTER_KEY=?", masterKey);
    }
    
    private static void deleteMasterTableColumnTable(DatabaseSessionQueryRunner q, String masterKey) throws SQLException
    {
        q.update("delete from TBL_BRD_MASTER_COLUMNS where MASTER_KEY=?", masterKey);
    }
    
    /**
     * Runs persist in one transaction. On SQLException it rolls back, logs with the binder id and
     * rethrows.
     */
    public void persistMaster(Master master, Account account, Date date) throws SQLException, InterruptedException
    {
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        
        try
        {
            db.beginTransaction();
            
            persist(db, master, account, date);
            
            db.commit();
        }
        catch (SQLException e)
        {
            db.rollback();
            log.error("Failed to persist mtable for binder " + binderId, e);
            throw e;
        }
        finally
        {
            db.close();
        }
    }
    
    /**
     * Same transaction handling as persistMaster, for unpersist. The logged message is the same
     * text as persistMaster's.
     */
    public void unpersistMaster(Master master, Account account, Date date,
                                boolean dropTable) throws SQLException, InterruptedException
    {
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        
        try
        {
            db.beginTransaction();
            
            unpersist(db, master, account, date, dropTable);
            
            db.commit();
        }
        catch (SQLException e)
        {
            db.rollback();
            log.error("Failed to persist mtable for binder " + binderId, e);
            throw e;
        }
        finally
        {
            db.close();
        }
    }
    
    /**
     * First makes sure a real table exists for every master table, then flags the binder's
     * non-deleted rows as persisted.
     */
    private void persist(DatabaseSession db, Master master, Account account, Date date) throws SQLException, InterruptedException
    {
        // persistTable works through TableUtils and does not receive this session.
        for (MasterTable mtable : master.getTables())
        {
            persistTable(mtable);
        }
        
        // Update TBL_BRD_MASTER to mark the master persisted.
        List<String> sets = Lists.newArrayList();
        List<Object> binds = Lists.newArrayList();
        List<String> wheres = Lists.newArrayList();
        
        sets.add("PERSISTED=1");
        sets.add("UPD_ACCOUNT=?");
        binds.add(account.getId());
        
        sets.add("UPD_DATE=?");
        binds.add(DateUtil.serializeDate(date));
        
        wheres.add("BINDER_ID=?");
        binds.add(binderId);
        
        // Only rows not yet persisted are touched, so rows already at 1 keep their earlier
        // UPD_ACCOUNT and UPD_DATE.
        wheres.add("PERSISTED=0");
        
        wheres.add("DEL_FLAG=0");
        
        String sql = String.format("update TBL_BRD_MASTER set %s where %s",
                                   StringUtils.join(sets, ","), StringUtils.join(wheres, " and "));
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        q.update(sql, binds.toArray());
    }
    
    /**
     * Returns null on success and a short message otherwise, rather than throwing for setup
     * problems. mode "fast" and "bulk" pick the bulk paths; any other value picks a per-document
     * path by the key item's type, and a type that is neither numeric nor textual inserts nothing
     * yet still commits and returns null.
     */
    public String syncMainPrimaryKeyAndRecordId(Master master, Account account, String mode) throws BinderException
    {
        // This local shadows the field, so the binder comes from the master argument, not from the
        // DAO's constructor.
        long binderId = master.getBinderId();
        Binder binder = BRD.getBinderDAO().findById(binderId);
        SmartCabinet cabinet = null;
        
        // A BinderException here is ignored on purpose: the cabinet stays null and the method
        // returns the "cabinet not defined" message.
        try
        {
            cabinet = binder.getSmartCabinet();
        }
        catch (BinderException e)
        {
        }
        
        if (cabinet == null)
        {
            return "cabinet not defined";
        }
        
        SmartForm form = cabinet.getForm();
        
        if (form == null)
        {
            return "form not defined";
        }
        
        // The key item is the view's master primary item; its column in the main table supplies
        // the values, and the matching form item says where each value is stored in the smart
        // database.
        MasterView view = master.newMasterView();
        MasterTable mainTable = master.getMainTable();
        String mainPrimaryItemKey = view.getMasterPrimaryItemKey();
        
        MasterViewColumn primaryColumn = view.getMasterViewColumn(mainPrimaryItemKey);
        FormItem primaryKeyItem = form.findItemByMasterItemKey(mainPrimaryItemKey);
        
        if (primaryKeyItem == null)
        {
            return "primaryKey not defined in form";
        }
        
        // Numeric keys are stored and matched in PARAM3, while textual ones use PARAM1; the helper
        // methods choose their column from this flag.
        boolean isNumericPkey = "Number".equals(primaryKeyItem.getTypeDescriptor());
        // String.matches needs the whole descriptor to match one alternative, so only exactly
        // Text, LongText, RichText or SelectInput count as textual.
        boolean isTextualPkey = primaryKeyItem.getTypeDescriptor().matches("^Text|LongText|RichText|SelectInput$");
        int itemId = primaryKeyItem.getId();
        SmartDatabase database = binder.getSmartCabinet().getDatabase();
        
        // The fast path needs the SmartDatabaseImpl methods for reserving record ids and reading
        // table names, so any other implementation stops here with a message.
        if (!(database instanceof SmartDatabaseImpl))
        {
            return "in JUnit ?";
        }
        
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        
        try
        {
            db.beginTransaction();
            
            // mode is compared with equals, so null or any other text falls through to the
            // type-based branches.
            if ("fast".equals(mode))
            {
                fastInsertDataRecordWithPkeyOnly(db, (SmartDatabaseImpl) database, mainTable.getTableName(),
                                                 primaryColumn.getColumnName(), itemId, isNumericPkey, account);
            }
            else if ("bulk".equals(mode))
            {
                bulkInsertDocumentWithPkeyOnly(db, binder, mainTable.getTableName(),
                                               primaryColumn.getColumnName(), itemId, isNumericPkey, account);
            }
            else if (isNumericPkey)
            {
                insertDocumentWithNumericPkey(db, binder, mainTable.getTableName(),
                                              primaryColumn.getColumnName(), itemId, account);
            }
            else if (isTextualPkey)
            {
                insertDocumentWithTexualPkey(db, binder, mainTable.getTableName(),
                                             primaryColumn.getColumnName(), itemId, account);
            }
            
            db.commit();
            return null;
        }
        catch (Exception e)
        {
            db.rollback();
            
            String error = "Failed on sync data for MasterTable: " + mainTable.getTableName();
            log.error(error, e);
            return error;
        }
        finally
        {
            db.close();
        }
    }
    
    /**
     * Selects the main table's key values that have no live data row (DEL_FLAG=0, VER=0) for this
     * item, ordered by key, and hands the whole list to DataRecordDAO to create one document per
     * value.
     */
    private void bulkInsertDocumentWithPkeyOnly(DatabaseSession db, Binder binder, String tableName,
            String columnName, int itemId, boolean isNumericPkey, Account account) throws Exception
    {
        List<String> wheres = Lists.newArrayList();
        wheres.add("DEL_FLAG=0");
        wheres.add("VER=0");
        wheres.add("ITEM_ID=?");
        
        // The correlated NOT EXISTS compares each key with PARAM3 or PARAM1 depending on the type,
        // so keys already synced are skipped and running the sync again adds only new ones.
        String sql = String.format("select %s from %s m where not exists (select 1 from %s d where %s and m.%s=d.%s) order by %s",
                columnName, tableName, binder.getSmartCabinet().getDatabase().getTableName(),
                StringUtils.join(wheres, " and "), columnName, isNumericPkey ? "PARAM3" : "PARAM1", columnName);
                
        List<? extends Object> values;
        
        // The handler matches the key type, giving Long values for numeric keys and String values
        // otherwise.
        if (isNumericPkey)
        {
            values = new DatabaseSessionQueryRunner(db).query(sql,
                     ImprovedScalarListHandler.longListHandler, itemId);
        }
        else
        {
            values = new DatabaseSessionQueryRunner(db).query(sql,
                     ImprovedScalarListHandler.stringListHandler, itemId);
        }
        
        DataRecordDAO.bulkInsertDocumentsByOneItem(db, binder, itemId, values, account);
    }
    
    /**
     * Creates one document per missing numeric key through SmartdbUtil, so the normal
     * record-saving logic runs for each one, which is slower than the bulk paths.
     */
    private void insertDocumentWithNumericPkey(DatabaseSession db, Binder binder, String tableName,
            String columnName, int itemId, Account account) throws BinderException, SQLException, Exception
    {
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        SmartdbUtil  util = new SmartdbUtil(account);
        
        // candidates
        List<String> wheres = Lists.newArrayList();
        wheres.add("del_flag=0");
        wheres.add("ver=0");
        wheres.add("item_id=?");
        
        // Selects key values without a live PARAM3 match for this item, as in the bulk path but
        // unordered.
        String sql = String.format("select %s from %s m where not exists (select 1 from %s d where %s and m.%s=d.%s)",
                                   columnName, tableName,
                                   binder.getSmartCabinet().getDatabase().getTableName(),
                                   StringUtils.join(wheres, " and "), columnName, "param3");
                                   
        List<Long> primaryKeys = q.query(sql, ImprovedScalarListHandler.longListHandler, itemId);
        
        // Only logged: the loop below just runs zero times and the caller commits nothing new.
        if (primaryKeys.isEmpty())
        {
            log.info("all records already synchronized");
        }
        
        // The batch size comes from the system defaults (1000 if unset) and bounds how many
        // inserts build up before a commit.
        int updateDocumentBatchSize = Application.getHibikiApplication()
                                      .getSystemDefault().defaultInt("hibiki.smartdb.document.update.batch-size", 1000);
        int documentCount = 0;
        
        for (Long pkey : primaryKeys)
        {
            SmartdbUtil.ExtDocument doc = util.newDocument(binder, false);
            
            doc.setNumber(itemId, pkey);
            
            util.updateRecord(db, binder, doc); // insert
            documentCount++;
            log.info(String.format("%d-th updateRecord(recordId=%d)", documentCount, doc.getRecord().getRecordId()));
            
            // Commits partway through the caller's transaction: with 2500 keys it commits after
            // 1000 and after 2000, and the last 500 are committed by the caller, so a later
            // failure and rollback only undo the inserts since the last commit.
            if (documentCount % updateDocumentBatchSize == 0)
            {
                db.commit();
                log.info("updateRecord() committed");
            }
        }
    }
    
    /**
     * Same flow as insertDocumentWithNumericPkey, but keys are matched on PARAM1, read as strings
     * and stored with setText.
     */
    private void insertDocumentWithTexualPkey(DatabaseSession db, Binder binder, String tableName,
            String columnName, int itemId, Account account) throws SQLException, Exception
    {
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        SmartdbUtil  util = new SmartdbUtil(account);
        
        // candidates
        List<String> wheres = Lists.newArrayList();
        wheres.add("del_flag=0");
        wheres.add("ver=0");
        wheres.add("item_id=?");
        
        String sql = String.format("select %s from %s m where not exists (select 1 from %s d where %s and m.%s=d.%s)",
                                   columnName, tableName,
                                   binder.getSmartCabinet().getDatabase().getTableName(),
                                   StringUtils.join(wheres, " and "), columnName, "param1");
                                   
        List<String> primaryKeys = q.query(sql, ImprovedScalarListHandler.stringListHandler, itemId);
        
        if (primaryKeys.isEmpty())
        {
            log.info("all records already synchronized");
        }
        
        int updateDocumentBatchSize = Application.getHibikiApplication()
                                      .getSystemDefault().defaultInt("hibiki.smartdb.document.update.batch-size", 1000);
        int documentCount = 0;
        
        for (String pkey : primaryKeys)
        {
            SmartdbUtil.ExtDocument doc = util.newDocument(binder, false);
            
            doc.setText(itemId, pkey);
            
            util.updateRecord(db, binder, doc); // insert
            documentCount++;
            log.info(String.format("%d-th updateRecord(recordId=%d)", documentCount, doc.getRecord().getRecordId()));
            
            if (documentCount % updateDocumentBatchSize == 0)
            {
                db.commit();
                log.info("updateRecord() committed");
            }
        }
    }
    
    /**
     * Builds data rows and record rows directly with two INSERT ... SELECT statements instead of
     * creating documents one by one. Record ids are reserved in a block first so the rows can be
     * numbered inside SQL.
     */
    private void fastInsertDataRecordWithPkeyOnly(DatabaseSession db, SmartDatabaseImpl database, String tableName,
            String columnName, int itemId, boolean isNumeric, Account account) throws BinderException, SQLException, Exception
    {
        // dataType is 1 for numeric keys and 2 otherwise; it goes into the DATA_TYPE column of
        // each new data row.
        final String paramName = isNumeric ? "PARAM3" : "PARAM1";
        final int dataType = isNumeric ? 1 : 2;
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        
        // candidates
        List<String> wheres = Lists.newArrayList();
        wheres.add("DEL_FLAG=0");
        wheres.add("VER=0");
        wheres.add("ITEM_ID=?");
        
        // The count uses the same NOT EXISTS filter as the insert below, and it sets how many
        // record ids to reserve.
        String sqlCount = String.format("select count(*) from %s m where not exists (select 1 from %s d where %s and m.%s=d.%s)",
                                   tableName, database.getTableName(),
                                   StringUtils.join(wheres, " and "), columnName, paramName);
                                   
        // A count of zero returns before any id is reserved or any row is written.
        int count = q.query(sqlCount, ImprovedScalarHandler.integerHandler, itemId);
        
        if (count == 0)
        {
            log.info("all records already synchronized");
            return;
        }
        
        // reserve RecordIds
        long maxReservedRecordId = database.getNextRecordIdBatch(count);
        // getNextRecordIdBatch's result is treated as the highest reserved id. With count 5 and a
        // result of 105, the base is 100 and the new rows get record ids 101 to 105.
        long reservedRecordIdBase = maxReservedRecordId - count;
        
        // fast bulk insert
        String sql = String.format("select %s pkVal, rownum rn from %s m where not exists (select 1 from %s d where %s and m.%s=d.%s) order by %s",
                                   columnName, tableName,
                                   database.getTableName(),
                                   StringUtils.join(wheres, " and "), columnName, paramName, columnName);
        // dbId and the date are put into the SQL text as literals, so every inserted row carries
        // the same DB_ID and timestamps.
        long dbId = database.getId();
        String dateStr = DateUtil.serializeDate();
        
        // Fourteen target columns, matched in order by the fourteen values in each SELECT below.
        String[] columnNamesInDataTable = { "DB_ID", "RECORD_ID", "ITEM_ID", "DATA_TYPE", "INDX", "VER",
                                            "PARAM1", "PARAM2", "PARAM3", "UPD_ACCOUNT", "UPD_DATE", "REG_ACCOUNT", "REG_DATE", "DEL_FLAG"
                                          };
        String insertSql;
        
        // rownum numbers the selected rows from 1, so p.rn plus the base gives each row a reserved
        // id. Numeric keys fill both PARAM1 and PARAM3; textual keys fill PARAM1 and put
        // length(p.pkVal) in PARAM3. INDX and VER are 0 and the account id is both updater and
        // registrant.
        if (isNumeric)
            insertSql = String.format("insert into %s (%s) select %d,p.rn+%d,%d,%d,0,0,p.pkVal,'NULL',p.pkVal,%d,'%s',%d,'%s',0 from (%s) p",
                                      database.getTableName(), StringUtils.join(columnNamesInDataTable, ','),
                                      dbId, reservedRecordIdBase, itemId, dataType,
                                      account.getId(), dateStr,
                                      account.getId(), dateStr,
                                      sql);
        else
            insertSql = String.format("insert into %s (%s) select %d,p.rn+%d,%d,%d,0,0,p.pkVal,'NULL',length(p.pkVal),%d,'%s',%d,'%s',0 from (%s) p",
                                      database.getTableName(), StringUtils.join(columnNamesInDataTable, ','),
                                      dbId, reservedRecordIdBase, itemId, dataType,
                                      account.getId(), dateStr,
                                      account.getId(), dateStr,
                                      sql);
                                      
        // The only placeholder is ITEM_ID=? inside the nested key query, so itemId is the single
        // bind.
        q.update(insertSql, itemId);
        
        // fast insert DataRecord (RecordId=reservedRecordId,..)
        String[] columnNamesInRTable = { "DB_ID", "RECORD_ID",
                                         "UPD_ACCOUNT", "UPD_DATE", "REG_ACCOUNT", "REG_DATE", "DEL_FLAG"
                                       };
        // Creates a record row for each data row just inserted by copying its DB_ID, RECORD_ID and
        // audit columns. The append hint sits inside a comment, so a database that does not use it
        // runs a plain insert.
        String insertRSql = String.format("insert /*+ append */ into %s (%s) select %s from %s where RECORD_ID between ? and ? and %s",
                                          database.getRecordTableName(), StringUtils.join(columnNamesInRTable, ','),
                                          StringUtils.join(columnNamesInRTable, ','),
                                          database.getTableName(),
                                          StringUtils.join(wheres, " and "));
                                          
        // Binds are the reserved range (base+1 to max) and then ITEM_ID, in the order their
        // placeholders appear; in the example, 101, 105 and the item id.
        q.update(insertRSql, reservedRecordIdBase + 1L, maxReservedRecordId, itemId);
    }
    
    /**
     * Builds a table definition from the column rows and requires it, so a missing table is
     * created. Every column is declared nullable, and the primary key is made from the columns
     * with a positive PK_POSITION.
     */
    private void persistTable(MasterTable mtable) throws SQLException, InterruptedException
    {
        TableDefinition table = new TableDefinition(mtable.getTableName());
        Map<Integer, String> pkeys = Maps.newTreeMap();
        
        for (MasterTableColumn column : mtable.getColumns())
        {
            String name = column.getColumnName();
            String type = getDataType(column.getDataType(), column.getDataSize());
            // A null, zero or negative PK_POSITION means the column is not part of the key.
            boolean isPrimaryKey = (column.getPkPosition() != null && column.getPkPosition() > 0);
            
            if (isPrimaryKey)
            {
                // The TreeMap orders key columns by position: positions 2 for B and 1 for A give
                // the key (A, B). Two columns with the same position leave only the later one.
                pkeys.put(column.getPkPosition().intValue(), column.getColumnName());
            }
            
            table.addColumn(name, type, true);
        }
        
        table.setPrimaryKey(pkeys.values().toArray(new String[pkeys.size()]));
        
        // A name that does not exist yet (null) or is a plain table is required; any other
        // reported type, such as a view, is left alone.
        String tableType = TableUtils.getTableType(table.getName());
        
        if (tableType == null || tableType.equals("TABLE"))
        {
            TableUtils.requireTable(table);
        }
    }
    
    /**
     * Returns true when the key is free. With origMasterKey set, the row being edited is excluded:
     * renaming A to A finds no other row and returns true. DEL_FLAG is not checked, so a flagged
     * row still counts as taken.
     */
    public boolean validateDuplicateMasterKey(String masterKey, String origMasterKey) throws SQLException
    {
        List<String> wheres = Lists.newArrayList();
        List<Object> binds = Lists.newArrayList();
        
        wheres.add("MASTER_KEY=?");
        binds.add(masterKey);
        
        if (StringUtils.isNotEmpty(origMasterKey))
        {
            wheres.add("MASTER_KEY<>?");
            binds.add(origMasterKey);
        }
        
        String sql = String.format("select 'X' from TBL_BRD_MASTER where %s",
                                   StringUtils.join(wheres, " and "));
        // The constant 'X' only signals that a row exists; the scalar handler gives null when none
        // matches.
        String x = new DatabaseSessionQueryRunner().query(sql,
                   ImprovedScalarHandler.stringHandler, binds.toArray());
        return x == null;
    }
    
    /**
     * Returns every other binder's keys, including rows whose DEL_FLAG is set.
     */
    public static List<String> getMasterKeySetExceptTargetBinder(long binderId) throws SQLException
    {
        String sql = "select MASTER_KEY from TBL_BRD_MASTER where BINDER_ID<>?";
        return new DatabaseSessionQueryRunner().query(sql,
                ImprovedScalarListHandler.stringListHandler, binderId);
    }
    
    /**
     * The empty list created first is replaced by the query result.
     */
    public static List<String> getAllMasterKeyInSystem() throws SQLException
    {
        List<String> allMasterKeys = Lists.newArrayList();
        String sql = "select MASTER_KEY from TBL_BRD_MASTER";
        allMasterKeys = new DatabaseSessionQueryRunner().query(sql, ImprovedScalarListHandler.stringListHandler);
        return allMasterKeys;
    }
    
    /**
     * Returns true when any non-null table of the master uses a key already owned by a different
     * binder. Keys the master's own binder currently stores are removed from the list first, so
     * re-saving a binder's own masters is not a clash.
     */
    public static boolean isDuplicateMasterKey(Master master) throws SQLException
    {
        if (master == null)
        {
            return false;
        }
        
        List<MasterTable> tables = master.getTables();
        
        if (tables == null || tables.isEmpty())
        {
            return false;
        }
        
        Iterator<MasterTable> it = tables.iterator();
        
        while (it.hasNext())
        {
            MasterTable entity = it.next();
            
            if (entity == null)
            {
                continue;
            }
            
            // The key list and the existing master are loaded again for each table in the loop, so
            // each check sees the database as it is at that moment.
            String sql = "Select MASTER_KEY from TBL_BRD_MASTER";
            List<String> masterKeyList = new DatabaseSessionQueryRunner().query(sql,
                                         ImprovedScalarListHandler.stringListHandler);
            Master extMaster = new MasterDAO(master.getBinderId()).loadMaster();
            
            if (extMaster != null)
            {
                List<String> extMasterKey = extMaster.getAllMasterKeys();
                
                if (extMasterKey != null && !extMasterKey.isEmpty())
                {
                    // removeAll drops every occurrence of the binder's own keys and leaves only
                    // keys held by other masters.
                    masterKeyList.removeAll(extMasterKey);
                }
            }
            
            if (masterKeyList.contains(entity.getMasterKey()))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Compares column names exactly, case included, and returns false at the first repeat. The
     * table's column list must not be null.
     */
    public boolean validateDuplicateColumns(MasterTable table) throws SQLException
    {
        Set<String> set = Sets.newHashSet();
        
        for (MasterTableColumn column : table.getColumns())
        {
            if (!set.add(column.getColumnName()))
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Turns a stored type and size into DDL: VARCHAR2 with size "50" gives VARCHAR2(50), and DATE
     * and DATETIME both give DATE. Any other type throws IllegalArgumentException even though
     * SQLException is declared.
     */
    private String getDataType(String dataType, String dataSize) throws SQLException
    {
        if (StringUtils.equalsIgnoreCase(dataType, "VARCHAR2"))
        {
            // parseInt throws NumberFormatException when the size is null or not a whole number.
            int size = Integer.parseInt(dataSize);
            return String.format("VARCHAR2(%d)", size);
        }
        else if (StringUtils.equalsIgnoreCase(dataType, "NUMBER"))
        {
            // The size is "digits" or "digits,scale"; with no scale part the scale is 0.
            String[] arr = dataSize.split(",");
            int digitPart = Integer.parseInt(arr[0]);
            int decimalPart = arr.length > 1 ? Integer.parseInt(arr[1]) : 0;
            
            boolean isOracleDB = DatabaseSessionJDBC.isOracle(Application.getHibikiApplication().getDatabaseProductName());
            
            // Oracle always gets both parts: "10" becomes NUMBER(10,0) and "10,2" becomes
            // NUMBER(10,2).
            if (isOracleDB)
            {
                return String.format("NUMBER(%d,%d)", digitPart, decimalPart);
            }
            else
            {
                // Elsewhere a scale of 0 gives NUMBER(10), while any other scale drops both parts
                // and gives a plain NUMBER.
                if (decimalPart == 0)
                {
                    return String.format("NUMBER(%d)", digitPart);
                }
                else
                {
                    return "NUMBER";
                }
            }
        }
        else if (StringUtils.equalsIgnoreCase(dataType, "DATE"))
        {
            return "DATE";
        }
        else if (StringUtils.equalsIgnoreCase(dataType, "DATETIME"))
        {
            // DATETIME has no type of its own here and is stored as DATE.
            return "DATE";
        }
        else
        {
            throw new IllegalArgumentException(String.format("unsupported DATA_TYPE %s", dataType));
        }
    }
    
    /**
     * Returns null when the binder has no master tables; that also covers the disabled feature,
     * since loadMasterTables returns an empty list then.
     */
    public Master loadMaster() throws SQLException
    {
        List<MasterTable> tables = loadMasterTables();
        
        if (tables.isEmpty())
        {
            return null;
        }
        
        Master master = new Master();
        master.setBinderId(binderId);
        
        // The tables keep loadMasterTables' order, with a main-flagged table first.
        master.setTables(tables);
        
        return master;
    }
    
    /**
     * Finds the binder that owns this key and loads that binder's whole master, all of its tables,
     * not only the one named by the key.
     */
    public static Master loadMaster(String masterKey) throws SQLException
    {
        if (!Master.isEnabled())
        {
            // If SmartDatabase is not enabled in hibiki, just return empty result.
            return null;
        }
        
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession(); // Open the database connection.
        
        try
        {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db); // The query runner.
            Master master = loadMaster(q, masterKey);
            return master;
        }
        finally
        {
            db.close(); // Close the database connection.
        }
    }
    
    private static Master loadMaster(DatabaseSessionQueryRunner q, String masterKey) throws SQLException
    {
        String sql = "select BINDER_ID from TBL_BRD_MASTER where MASTER_KEY=? and DEL_FLAG=0";
        Long binderId = q.query(sql, ImprovedScalarHandler.longHandler, masterKey);
        
        // A missing row or a binder id of 0 or less gives null.
        if (binderId != null && binderId > 0L)
        {
            // A fresh DAO is needed because loadMaster reads the binder from the instance field,
            // not from an argument; it also opens its own session apart from the runner passed in.
            MasterDAO dao = new MasterDAO(binderId);
            return dao.loadMaster();
        }
        
        return null;
    }
    
    /**
     * Reverses persist: clears the flag on the binder's persisted, non-deleted rows and can also
     * drop the tables. The flag update runs before the drops, in the same session.
     */
    private void unpersist(DatabaseSession db, Master master, Account account, Date date,
                           boolean dropTable) throws SQLException, InterruptedException
    {
        // Update TBL_BRD_MASTER to mark the master NOT persisted.
        List<String> sets = Lists.newArrayList();
        List<Object> binds = Lists.newArrayList();
        List<String> wheres = Lists.newArrayList();
        
        sets.add("PERSISTED=0");
        sets.add("UPD_ACCOUNT=?");
        binds.add(account.getId());
        
        sets.add("UPD_DATE=?");
        binds.add(DateUtil.serializeDate(date));
        
        wheres.add("BINDER_ID=?");
        binds.add(binderId);
        
        // Only rows now at 1 are changed, so rows that were never persisted keep their update
        // stamps.
        wheres.add("PERSISTED=1");
        
        wheres.add("DEL_FLAG=0");
        
        String sql = String.format("update TBL_BRD_MASTER set %s where %s",
                                   StringUtils.join(sets, ","), StringUtils.join(wheres, " and "));
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        q.update(sql, binds.toArray());
        
        // DROP TABLE is DDL; on databases that commit DDL implicitly, the caller's rollback may
        // not undo the flag update or earlier drops.
        if (dropTable)
        {
            for (MasterTable table : master.getTables())
            {
                String tableName = table.getTableName();
                q.update("drop table " + tableName);
            }
        }
    }
    
    /**
     * Renames each duplicate master key by appending "_" and the first free number,
     * then updates the columns' master keys and foreign keys accordingly.
     */
    public static boolean renameDuplicateMasterKey(Set<String> duplicateMasterKey,
            Set<String> unionMasterKey, Master master)
    {
        // renameMap collects old-to-new keys so the column pass below can rewrite master keys and
        // foreign keys in one loop.
        Map<String, String> renameMap = Maps.newHashMap();
        
        for (String orgMasterKey : duplicateMasterKey)
        {
            // Tries suffixes from 1 upward: if the taken keys include K_1 and K_2, key K becomes
            // K_3.
            int idx = 1;
            
            while (unionMasterKey.contains(orgMasterKey + "_" + idx))
            {
                idx++;
            }
            
            String newMasterKey = orgMasterKey + "_" + idx;
            
            // 19 matches the MASTER_KEY column width. Returning false here leaves any renames made
            // on earlier keys in place.
            if (newMasterKey.length() > 19)
            {
                log.error("The length of the master key will exceed the upper limit 19");
                return false;
            }
            
            renameMap.put(orgMasterKey, newMasterKey);
            // Adding the new key to the taken set stops a later duplicate from getting the same
            // suffix; the caller's set is changed in place.
            unionMasterKey.add(newMasterKey);
            // Assumes the master holds a table with this key; the table object itself is renamed.
            master.getMasterTable(orgMasterKey).setMasterKey(newMasterKey);
        }
        
        // The foreign key is checked before the master key, and each is only replaced when it is
        // one of the renamed keys, so references to masters that were not renamed stay as they
        // are.
        for (MasterTableColumn column : master.getMaterTableColumns())
        {
            String colFk = column.getFkey();
            String colMk = column.getMasterKey();
            
            if (renameMap.containsKey(colFk))
            {
                column.setFkey(renameMap.get(colFk));
            }
            
            if (renameMap.containsKey(colMk))
            {
                column.setMasterKey(renameMap.get(colMk));
            }
        }
        
        return true;
    }
    
    /**
     * Inserts each table through dao, each in its own transaction, so a failure part-way leaves
     * the earlier tables committed. BINDER_ID comes from dao's binder, not from the id just set on
     * master, so dao must be built for the same binder.
     */
    public static void saveMasterTableDefToDB(Binder binder, Account viewer,
            Master master, MasterDAO dao) throws SQLException
    {
        master.setBinderId(binder.getId());
        List<MasterTable> masterTable = master.getTables();
        
        if (masterTable != null && !masterTable.isEmpty())
        {
            Iterator<MasterTable> it = masterTable.iterator();
            
            while (it.hasNext())
            {
                MasterTable entiry = it.next();
                // insertMasterTable also writes the table's columns, so no separate column save is
                // needed.
                dao.insertMasterTable(entiry, viewer);
            }
        }
    }
    
    /**
     * ビューの作成。
     *
     * @param viewName ビュー名
     * @param tableName テーブル名
     */
    public static void createViewFromTable(String viewName, String tableName) throws SQLException
    {
        // Both names are put into the statement text as given, without quoting or binding, so they
        // must already be valid identifiers; the view copies every column of the table.
        new DatabaseSessionQueryRunner().update(
            String.format("create view %s as select * from %s", viewName, tableName));
    }
}
