package jp.co.fenritia.hibiki.smartdb.master.sync;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.hibiki.smartdb.master.MasterDAO;
import jp.co.fenritia.hibiki.smartdb.master.MasterTable;
import jp.co.fenritia.hibiki.smartdb.master.MasterView;
import jp.co.fenritia.hibiki.smartdb.master.SyncMaster;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedBeanHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;

import net.sf.json.JSONObject;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncMasterQueue {

    private static Log log = LogFactory.getLog(SyncMaster.class);

    private static final String SQL_ADD_TO_QUEUE = "INSERT INTO TBL_BRD_MASTER_CSV_QUEUE(MASTER_QUEUE_ID, QDATE, STATUS, OPTIONS) VALUES(?,?,?,?)";

    /**
     * SQL for checking waiting job count
     */
    private static final String SQL_CHECK_QUEUE = "SELECT COUNT(QDATE) FROM TBL_BRD_MASTER_CSV_QUEUE WHERE STATUS = 'WAIT'";

    private static final String SQL_DEQUEUE = "SELECT MASTER_QUEUE_ID, QDATE, STATUS, OPTIONS FROM (SELECT MASTER_QUEUE_ID, QDATE, STATUS, OPTIONS FROM TBL_BRD_MASTER_CSV_QUEUE WHERE STATUS = 'WAIT' ORDER BY MASTER_QUEUE_ID) WHERE ROWNUM = 1";

    private static final String SQL_STATUS_UPDATESQL = "UPDATE TBL_BRD_MASTER_CSV_QUEUE SET STATUS = ? WHERE MASTER_QUEUE_ID = ?";

    /**
     * Move csv file and add to queue
     * @param importConfig : import configuration
     * @throws SQLException : database error
     * @throws IOException   : cannot move csv file location
     */
    public static long enqueue(MasterImportConfig importConfig) throws IOException, SQLException {

        // Second-precision timestamp. It is used both as the move suffix for the files and as
        // QDATE, so the two always match.
        String moveTimeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        SyncMaster sm = new SyncMaster();
        for (int i = 0; i < importConfig.getFiles().size(); i++) {
            // Replaces each path in place with the moved location, so the JSON stored in OPTIONS
            // points at the moved files.
            importConfig.getFiles().set(i, sm.dataSourceMove(new File(importConfig.getFiles().get(i)), moveTimeStamp));
        }

        // if move data file failed, exception got thrown, queue will not insert to database
        long id = Application.getHibikiApplication().getNextSequentialNumber("MASTER_QUEUE_ID");
        QueryRunner q = new DatabaseSessionQueryRunner();
        // New rows start as WAIT, which is the only status that checkQueue counts and that dequeue
        // selects.
        q.update(SQL_ADD_TO_QUEUE, id, moveTimeStamp, SyncMaster.QueueStatus.WAIT.name(), importConfig.toJSON().toString());

        return id;
    }

    /**
     * Only returns SQL text and does not execute it or touch the database, apart from taking the
     * next sequence number.
     */
    public static String registerQueue(String moveTimeStamp, String status, JSONObject options) throws SQLException {

        StringBuilder sb = new StringBuilder();
        String lineSeparator = System.lineSeparator();
        String firstSQL = "INSERT ALL ";
        String intoSQL = "INTO TBL_BRD_MASTER_CSV_QUEUE VALUES(%s, '%s', '%s', '%s')";
        String finalSQL = "SELECT * FROM dual";

        sb.append(firstSQL);
        Long id = Application.getHibikiApplication().getNextSequentialNumber("MASTER_QUEUE_ID");
        // Values are placed into the text by %s, strings as quoted literals, and map to the table's columns by position.
        sb.append(String.format(intoSQL, id, StringUtils.replace(moveTimeStamp, "'", "''"),
                StringUtils.replace(status, "'", "''"), StringUtils.replace(options.toString(), "'", "''")));
        sb.append(lineSeparator);
        sb.append(finalSQL);

        return sb.toString();
    }

    public static void updateQueue(QueryRunner q, String queueStatus, Long queueId) throws SQLException {
        try {
            // Logs the SQL and parameters, then rethrows so each caller decides whether the
            // failure is fatal.
            q.update(SQL_STATUS_UPDATESQL, queueStatus, queueId);
        } catch (SQLException e) {
            log.error(String.format("Failed to update status. SQL = %s, params = %s, %s",
                    SQL_STATUS_UPDATESQL, queueStatus, queueId));
            throw e;
        }
    }

    /**
     * Insert data to master table by SQL Loader. It is wrapper.
     * @param sm : SyncMaster instance
     * @param allFlag : mode flag
     * @param masterKey : master key
     * @param importConfig : import config object
     * @param dataFilePath : import data file path
     * @return execute SQL loader's exit code
     */
    private static int insertDataBySQLLoader(SyncMaster sm, String allFlag, String masterKey,
            MasterImportConfig importConfig, String dataFilePath) throws SQLException, IOException, Exception {

        int exitCode = 0;
        // With a null sm nothing is loaded and 0 is returned, which callers treat as success.
        if (sm != null) {
            String controlFilePath = sm.generateSQLLoaderControllFile(allFlag, importConfig.getSeparator(), masterKey,
                    importConfig.getCharset());
            exitCode = sm.executeSQLLoader(controlFilePath, dataFilePath, importConfig, masterKey);
        }

        return exitCode;
    }

    /**
     * Check if there has sync job
     * @return count of wait job, cannot get, null return
     */
    public static Integer checkQueue() {
        QueryRunner q = new DatabaseSessionQueryRunner();
        // Returns null rather than 0 on a database error, so callers can tell "no waiting jobs"
        // from "could not check".
        Integer result = null;
        try {
            result = q.query(SQL_CHECK_QUEUE, ImprovedScalarHandler.integerHandler);
        } catch (SQLException e) {
            log.error("failed to check master queue.", e);
        }
        return result;
    }

    /**
     * Execute synchronize master
     * @throws Throwable : Error happened while sync
     */
    public static void executeSyncMasterByQueue(MasterWatcher masterWatcher) throws Throwable {
        // One session serves the whole run, and q is bound to it, so beginTransaction/commit on db
        // also govern q's statements.
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        QueryRunner q = new DatabaseSessionQueryRunner(db);
        List<String> tempTableNames = new ArrayList<String>();
        String pathControlFile = null;
        List<String> masterKeyList = new ArrayList<String>();
        MasterImportConfig importConfig = null;

        try {
            importConfig = q.query(SQL_DEQUEUE, new ImprovedBeanHandler<MasterImportConfig>(MasterImportConfig.class));
            importConfig.expandOptions();

            // update queue status from wait to processing
            updateQueue(q, SyncMaster.QueueStatus.PROCESSING.toString(), importConfig.getMasterQueueId());
            log.info(String.format("Update status %s to %s MASTER_QUEUE_ID is %d",
                    "WAIT", "PROCESSING", importConfig.getMasterQueueId()));

            // get master key list from csv files
            for (String filePath : importConfig.getFiles()) {
                // The master key is the base name up to the first "-". For example,
                // "EMP-part1.csv" gives "EMP". A name without "-" is used whole as the key.
                String masterKey = StringUtils.substringBefore(Files.getNameWithoutExtension(filePath), "-");
                masterKeyList.add(masterKey);
            }

            // check if csv file specified multiple binder, if error then lighting failure, need to import again
            String params = StringUtils.repeat("?,", masterKeyList.size());
            // Builds one placeholder per master key and trims the trailing comma. For example, 3
            // keys give "?,?,?,", which becomes "?,?,?". With no files, lastIndexOf returns -1 and
            // substring throws, which the outer catch turns into FAILURE.
            params = params.substring(0, params.lastIndexOf(","));
            String sql = String.format("select distinct binder_id from TBL_BRD_MASTER WHERE MASTER_KEY IN (%s)",
                    params);
            List<Long> binderIds = q.query(sql, ImprovedScalarListHandler.longListHandler,
                    masterKeyList.toArray());
            log.debug(String.format("Check master sync target single binder. SQL = %s, params = %s",
                    sql, masterKeyList.toString()));

            // Only exactly one distinct binder goes ahead. Zero rows (no key found in
            // TBL_BRD_MASTER) and several binders both take the else branch, which fails the job.
            if (binderIds.size() == 1) {
                // single binder
                // get account instance of sync user
                Account account = Application.getHibikiApplication().getAccountManager()
                        .getAccountInstance(Integer.parseInt(importConfig.getMid()));

                // load master by master key from first csv file (for getting binder id)
                Master master = MasterDAO.loadMaster(masterKeyList.get(0));

                // identify main table csv if exist
                String mainMasterKey = master.getMainMasterKey();
                String mainCsvPath = null;
                if (masterKeyList.contains(mainMasterKey)) {
                    // This index only matches a file because masterKeyList was filled in the same
                    // order as getFiles(). If two files share the main key, the first one is used.
                    int masterKeyIndex = masterKeyList.indexOf(mainMasterKey);
                    mainCsvPath = importConfig.getFiles().get(masterKeyIndex);
                }

                if (mainCsvPath != null) {
                    // has main csv
                    MasterTable masterTable = master.getMasterTable(mainMasterKey);
                    String pk = masterTable.getPrimaryKey();
                    String tableName = masterTable.getTableName();

                    // check if is add all mode
                    String checkDiffOrAllSQL = String.format("SELECT %s FROM %s WHERE ROWNUM = 1", pk, tableName);
                    // Probes a single row of the main table. A null result (empty table) selects
                    // add-all mode, which rebuilds the documents. Any value selects diff mode.
                    String pkValue = q.query(checkDiffOrAllSQL, ImprovedScalarHandler.stringHandler);

                    SyncMaster sm = new SyncMaster();
                    // The initial 1 is always overwritten before it is read.
                    int exitCode = 1;
                    if (pkValue == null) {
                        // add all mode
                        /* start add all diff table logic */
                        Map<String, List<String>> masterKeyVSTables = new HashMap<String, List<String>>();

                        // create temp main table
                        String tempMainTableName = sm.generateTempTableForMerge(masterTable);
                        // Each temp table name is recorded as soon as it is created. This lets
                        // finally drop it even after an early return or exception.
                        tempTableNames.add(tempMainTableName);

                        // record main table name
                        List<String> originalAndTempTableForMain = new ArrayList<String>();
                        originalAndTempTableForMain.add(tableName);
                        originalAndTempTableForMain.add(tempMainTableName);

                        masterKeyVSTables.put(mainMasterKey, originalAndTempTableForMain);
                        pathControlFile = sm.generateSQLLoaderControllFile("diff", importConfig.getSeparator(),
                                mainMasterKey, importConfig.getCharset());
                        exitCode = sm.executeSQLLoader(pathControlFile, mainCsvPath, importConfig, mainMasterKey);

                        if (exitCode != 0) {
                            // SQL Loader insert data failed, stop importing and update queue status
                            moveQueueUpdateStatus(importConfig, q);
                            log.error(String.format("Update status %s to %s MASTER_QUEUE_ID is %d",
                                    "PROCESSING", "FAILURE", importConfig.getMasterQueueId()));
                            // An early return skips the SUCCESS update. Files are already moved
                            // and the status set to FAILURE, and finally still cleans up.
                            return;
                        } else {
                            // insert main data to temp table success, do upsert sql
                            for (String path : importConfig.getFiles()) {
                                String masterKey = StringUtils.substringBefore(Files.getNameWithoutExtension(path), "-");
                                if (masterKey.equals(mainMasterKey)) {
                                    // skip main table
                                    continue;
                                }

                                MasterTable masterSubTable = MasterDAO.loadMasterTable(masterKey);

                                // create temp table for merge
                                String tempSubTable = sm.generateTempTableForMerge(masterSubTable);
                                tempTableNames.add(tempSubTable);
                                // Unlike the diff branch, the add-all branch records a sub table
                                // in the map only after its load succeeds. Either way, a failure
                                // returns before the map is used.
                                exitCode = insertDataBySQLLoader(sm, "diff", masterKey, importConfig, path);
                                if (exitCode != 0) {
                                    moveQueueUpdateStatus(importConfig, q);
                                    log.error(String.format("Update status %s to %s MASTER_QUEUE_ID is %d",
                                            "PROCESSING", "FAILURE", importConfig.getMasterQueueId()));
                                    return;
                                } else {
                                    List<String> originalAndTempTableForSub = new ArrayList<String>();
                                    originalAndTempTableForSub.add(masterSubTable.getTableName());
                                    originalAndTempTableForSub.add(tempSubTable);

                                    masterKeyVSTables.put(masterKey, originalAndTempTableForSub);
                                }
                            }

                            // do upsert sql
                            sm.upsertTable(masterKeyVSTables, mainMasterKey);

                            /* start add all document logic */
                            try {
                                // empty document and generate base on main table
                                db.beginTransaction();
                                sm.generateNewDocument(db, master, account);
                                db.commit();
                            } catch (Exception e) {
                                db.rollback();
                                throw e;
                            }
                            /* end add all document logic */

                            // CSV files are deleted only after upsertTable and the document step
                            // succeed, so a failure before this point keeps them.
                            for (String successPath : importConfig.getFiles()) {
                                FileUtils.forceDelete(new File(successPath));
                                log.info(String.format("Deleted file. File name = %s", successPath));
                            }
                        }
                        /* end add all diff table logic */
                    } else {
                        /* start diff logic */
                        Map<String, List<String>> masterKeyVSTables = new HashMap<String, List<String>>();

                        // create temp main table
                        String tempMainTableName = sm.generateTempTableForMerge(masterTable);
                        tempTableNames.add(tempMainTableName);

                        // record main table name
                        List<String> mainTableNameList = new ArrayList<String>();
                        mainTableNameList.add(masterTable.getTableName());
                        mainTableNameList.add(tempMainTableName);

                        masterKeyVSTables.put(mainMasterKey, mainTableNameList);

                        // SQL Loader insert main table's csv to temp main table
                        exitCode = insertDataBySQLLoader(sm, "diff", mainMasterKey, importConfig, mainCsvPath);
                        if (exitCode != 0) {
                            moveQueueUpdateStatus(importConfig, q);
                            log.error(String.format("Update status %s to %s MASTER_QUEUE_ID is %d",
                                    "PROCESSING", "FAILURE", importConfig.getMasterQueueId()));
                            return;
                        }

                        // insert main data to temp table success, do diff sql
                        for (String path : importConfig.getFiles()) {
                            String masterKey = StringUtils.substringBefore(Files.getNameWithoutExtension(path), "-");
                            if (masterKey.equals(mainMasterKey)) {
                                // skip main table
                                continue;
                            }

                            List<String> subTables = new ArrayList<String>();

                            MasterTable masterSubTable = MasterDAO.loadMasterTable(masterKey);

                            // create temp sub table
                            String tempSubTable = sm.generateTempTableForMerge(masterSubTable);
                            tempTableNames.add(tempSubTable);

                            // record sub table name
                            subTables.add(masterSubTable.getTableName());
                            subTables.add(tempSubTable);

                            masterKeyVSTables.put(masterKey, subTables);
                            // A non-zero SQL Loader exit code for any sub csv stops the whole job.
                            // Files of earlier subs that were already loaded are moved to the
                            // error folder too.
                            exitCode = insertDataBySQLLoader(sm, "diff", masterKey, importConfig, path);
                            if (exitCode != 0) {
                                moveQueueUpdateStatus(importConfig, q);
                                log.error(String.format("Update status %s to %s MASTER_QUEUE_ID is %d",
                                        "PROCESSING", "FAILURE", importConfig.getMasterQueueId()));
                                return;
                            }
                        }

                        // do diff sql
                        sm.upsertTable(masterKeyVSTables, mainMasterKey);

                        // update document
                        try {
                            db.beginTransaction();
                            sm.diffNewDocument(db, master, tempMainTableName, account);
                            collectPkeyFromSubAndUpdateDocument(db, masterKeyVSTables, mainMasterKey, tempMainTableName,
                                    pk, account);
                            db.commit();
                        } catch (Exception | Error e) {
                            log.error(String.format("Failed to update temp main table. tablename = %s",
                                    tempMainTableName), e);
                            db.rollback();
                            throw e;
                        }

                        // delete imported csv files
                        for (String successPath : importConfig.getFiles()) {
                            FileUtils.forceDelete(new File(successPath));
                            log.info(String.format("Deleted file. File name = %s", successPath));
                        }

                        /* end diff logic */
                    }
                } else {
                    // don't have main csv
                    SyncMaster sm = new SyncMaster();

                    Map<String, List<String>> masterKeyVSTables = new HashMap<String, List<String>>();
                    for (String filePath : importConfig.getFiles()) {
                        String masterKey = StringUtils.substringBefore(Files.getNameWithoutExtension(filePath), "-");

                        List<String> subTables = new ArrayList<String>();

                        MasterTable masterSubTable = MasterDAO.loadMasterTable(masterKey);

                        // create temp sub table
                        String tempSubTable = sm.generateTempTableForMerge(masterSubTable);
                        tempTableNames.add(tempSubTable);

                        // record sub table name
                        subTables.add(masterSubTable.getTableName());
                        subTables.add(tempSubTable);

                        masterKeyVSTables.put(masterKey, subTables);

                        // Every file here is a sub table, so each gets its own temp table and load
                        // before the single upsert below.
                        int exitCode = insertDataBySQLLoader(sm, "diff", masterKey, importConfig, filePath);
                        if (exitCode != 0) {
                            moveQueueUpdateStatus(importConfig, q);
                            log.error(String.format("Update status %s to %s MASTER_QUEUE_ID is %d",
                                    "PROCESSING", "FAILURE", importConfig.getMasterQueueId()));
                            return;
                        }
                    }

                    // do diff sql for main table and sub table
                    sm.upsertTable(masterKeyVSTables, mainMasterKey);

                    // With no main csv, this temp main table starts empty. It is filled only with
                    // main primary keys gathered from the sub-table temps, then used to update
                    // documents.
                    MasterTable masterTable = master.getMasterTable(mainMasterKey);
                    String pk = masterTable.getPrimaryKey();
                    // create temp main table
                    String tempMainTableName = sm.generateTempTableForMerge(masterTable);
                    tempTableNames.add(tempMainTableName);

                    // do simple update or simple insert document
                    try {
                        db.beginTransaction();
                        collectPkeyFromSubAndUpdateDocument(db, masterKeyVSTables, mainMasterKey, tempMainTableName,
                                pk, account);
                        db.commit();
                    } catch (Exception | Error e) {
                        log.error(String.format("Failed to update temp main table. tablename = %s",
                                tempMainTableName), e);
                        db.rollback();
                        throw e;
                    }

                    // delete imported csv files
                    for (String successPath : importConfig.getFiles()) {
                        FileUtils.forceDelete(new File(successPath));
                        log.info(String.format("Deleted file. File name = %s", successPath));
                    }
                }

                try {
                    // final step, update queue status, mark as success
                    updateQueue(q, SyncMaster.QueueStatus.SUCCESS.toString(), importConfig.getMasterQueueId());
                } catch (SQLException se) {
                    log.error(String.format("Failed to update queue status. %s , %s, %s", SQL_STATUS_UPDATESQL,
                            SyncMaster.QueueStatus.SUCCESS.toString(), importConfig.getMasterQueueId()));
                }
            } else {
                // multi binder
                // move file to error folder
                log.error("CSV File specified multi binder.");

                try {
                    // A failure to record FAILURE is rethrown. The outer catch then tries the same
                    // update once more.
                    moveQueueUpdateStatus(importConfig, q);
                } catch (SQLException se) {
                    log.error(String.format("Failed to update queue status. %s, %s, %s",
                            SQL_STATUS_UPDATESQL, SyncMaster.QueueStatus.FAILURE.toString(),
                            importConfig.getMasterQueueId()));
                    throw se;
                }
            }
        } catch (Exception | Error e) {
            if (importConfig != null) {
                try {
                    updateQueue(q, SyncMaster.QueueStatus.FAILURE.toString(), importConfig.getMasterQueueId());
                } catch (SQLException se) {
                    log.error(String.format("Failed to update queue status. %s , %s, %s",
                            SQL_STATUS_UPDATESQL, SyncMaster.QueueStatus.FAILURE.toString(),
                            importConfig.getMasterQueueId()));
                }
            }
            throw e;
        } finally {
            // check status whether is processing, if yes mean, program run to terminated step, need to update status to prevent deadlock
            if (importConfig != null) {
                String checkSQL = String.format("SELECT STATUS FROM TBL_BRD_MASTER_CSV_QUEUE WHERE MASTER_QUEUE_ID = %s",
                        importConfig.getMasterQueueId());
                String finalStatus = null;
                try {
                    finalStatus = q.query(checkSQL, ImprovedScalarHandler.stringHandler);
                } catch (SQLException e) {
                    log.error("Failed to get status.", e);
                }

                // This is a safety net for any exit that left the row in PROCESSING. Dequeue only
                // picks WAIT rows, so such a row would otherwise never be picked up or finished.
                if (finalStatus != null && finalStatus.equals(SyncMaster.QueueStatus.PROCESSING.toString())) {
                    try {
                        updateQueue(q, SyncMaster.QueueStatus.FAILURE.toString(), importConfig.getMasterQueueId());
                    } catch (SQLException se) {
                        log.error(String.format("Failed to update queue status. %s , %s, %s",
                                SQL_STATUS_UPDATESQL, SyncMaster.QueueStatus.FAILURE.toString(),
                                importConfig.getMasterQueueId()));
                    }
                }
            }

            // Drops each temp table on its own, so one failed drop is logged and the rest still
            // run. PURGE keeps the dropped tables out of the Oracle recycle bin.
            for (String tempTableName : tempTableNames) {
                try {
                    String deleteTempTableSQL = "DROP TABLE " + tempTableName + " PURGE";
                    q.update(deleteTempTableSQL);
                } catch (SQLException e) {
                    log.error("Failed to drop table " + tempTableName, e);
                }
            }

            // Closed last because the status check and the drops above run through q, which is
            // bound to this session.
            db.close();
        }
    }

    /**
     * Do simple insert or update for main and sub table
     * @param db : database session
     * @param masterKeyVSTables : master key and table mapper
     * @param mainMasterKey : main table master key
     * @param tempMainTableName : temp main table name
     * @param pk : primary key for main table
     * @param account : account
     * @throws SQLException
     * @throws Error : document merge error happened
     * @throws Exception : document merge error happened
     * @throws BinderException : document merge error happened
     */
    private static void collectPkeyFromSubAndUpdateDocument(DatabaseSession db,
            Map<String, List<String>> masterKeyVSTables, String mainMasterKey,
            String tempMainTableName, String pk, Account account)
            throws SQLException, BinderException, Exception, Error {

        for (Map.Entry<String, List<String>> element : masterKeyVSTables.entrySet()) {
            String masterKey = element.getKey();

            // Only sub tables contribute keys here. The main entry is skipped.
            if (masterKey.equals(mainMasterKey)) {
                continue;
            }

            List<String> tables = element.getValue();

            // Each value is [original table, temp table], so get(1) is the temp table loaded by
            // SQL Loader.
            if (tables.size() == 2) {
                Master subTableMaster = MasterDAO.loadMaster(masterKey);
                MasterTable subTable = MasterDAO.loadMasterTable(masterKey);
                MasterView subTableMasterView = subTableMaster.newMasterView();

                String selectSQL = subTableMasterView.makeSelectMainPrimaryKeyAndUFlagBySubTableSQL(subTable,
                        tables.get(1), tempMainTableName);
                String insertSQL = String.format("INSERT INTO %s (%s, UPD_FLAG)  %s",
                        tempMainTableName, pk, selectSQL);
                log.debug(String.format("Insert temp main table. SQL = %s", insertSQL));

                QueryRunner q = new DatabaseSessionQueryRunner(db);
                q.update(insertSQL);
            }
        }

        // Document update failures are logged and rethrown, so the caller rolls back and the
        // queue is marked FAILURE.
        try {
            new SyncMaster().updateDocumentByMainTable(db, mainMasterKey, tempMainTableName, account);
        } catch (Exception | Error e) {
            log.error("Failed to update document", e);
            throw e;
        }
    }

    /**
     * Update queue status and move file to error folder
     * @param importConfig : master import config
     * @param q : query runner
     * @throws SQLException : update queue status failed
     */
    private static void moveQueueUpdateStatus(MasterImportConfig importConfig, QueryRunner q) throws SQLException {
        SyncMaster sm = new SyncMaster();
        for (String errorPath : importConfig.getFiles()) {
            // The "diff" mode is passed for every error move, regardless of which branch failed.
            sm.dataErrorMove(new File(errorPath), "diff");
        }

        try {
            // SQL Loader insert data failed, stop importing and update queue status
            updateQueue(q, SyncMaster.QueueStatus.FAILURE.toString(), importConfig.getMasterQueueId());

        } catch (SQLException e) {
            log.error(String.format("Failed to update queue status. %s , %s, %s", SQL_STATUS_UPDATESQL,
                    SyncMaster.QueueStatus.FAILURE.toString(), importConfig.getMasterQueueId()));
            throw e;
        }
    }
}
