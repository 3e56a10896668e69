/*
 * Builds SQL*Loader control files and Oracle temp tables for master CSV imports, runs sqlldr as a
 * child process to load a CSV into a TMP_MST_ table, then MERGEs each temp table into its TBL_MST_
 * master table and creates or reindexes documents for the affected primary keys. Table names are
 * derived by prefix swaps, TBL_MST_X becoming TMP_MST_X or TMP_PK_X, and control files are written
 * to queue/master_csv under the application data directory. The UPD_FLAG column links the steps:
 * loaded main-table rows carry 'I', upsertTable marks keys already in the main table 'U',
 * diffNewDocument creates documents for the 'I' keys and updateDocumentByMainTable reindexes
 * documents for the 'U' keys. Apart from the controllFile field, each method works on its
 * arguments, the database and the file system.
 */
package jp.co.fenritia.hibiki.smartdb.master;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.io.Files;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryFinder;
import jp.co.fenritia.hibiki.smartdb.master.sync.MasterImportConfig;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.dao.DataRecordDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DBConnectionPoolConfig;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.SqlUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances keep one piece of state, the last control file path; every other method works only on
 * its arguments, the application configuration and the database.
 */
public class SyncMaster {

  private static Log log = LogFactory.getLog(SyncMaster.class);

  /**
   * Absolute path of the control file, set by generateSQLLoaderControllFile and returned by it; it
   * keeps the last path across calls on the same instance.
   */
  private String controllFile;

  // load data
  private final String LOAD_DATA = "LOAD DATA";

  /**
   * The builders add a space on each side of this keyword, so the first control line reads "LOAD
   * DATA CHARACTERSET  <name>", with two spaces before the character set name.
   */
  private final String CHARACTERSET = "CHARACTERSET ";

  /**
   * Written verbatim, followed by a space and the target table name, as the second line of each
   * generated control file.
   */
  private final String INTO_TABLE = "truncate INTO TABLE";

  /**
   * The builders follow this with a separator clause chosen from "comma", "tab" or "white", or
   * with the caller's text written as is.
   */
  private final String CONNMA = "FIELDS TERMINATED BY ";

  /**
   * Lets a record that ends early load its missing trailing fields as NULL instead of being
   * rejected.
   */
  private final String NULLCOLS = "TRAILING NULLCOLS";

  public enum QueueStatus {
    WAIT,
    PROCESSING,
    SUCCESS,
    FAILURE
  }

  /**
   * table column information.
   */
  public class TableRowResult {
    private String columnName;

    private String dataType;

    private String dataLength;

    public String getColumnName() {
      return columnName;
    }

    public void setColumnName(String columnName) {
      this.columnName = columnName;
    }

    public String getDataType() {
      return dataType;
    }

    public void setDataType(String dataType) {
      this.dataType = dataType;
    }

    public String getDataLength() {
      return dataLength;
    }

    public void setDataLength(String dataLength) {
      this.dataLength = dataLength;
    }

  }

  public void updateMaster() {


  }

  /**
   * Runs sqlldr with a parameter file, the given control and data files and direct-path loading,
   * drains its output, waits for it and returns its exit code; -1 means the database is MySQL and
   * nothing was run. The log is written to /var/log/hibiki/Load_<masterKey>_<yyyyMMddHHmmss>.log,
   * and the error messages below quote the same name.
   */
  public int executeSQLLoader(String controlFilePath, String dataFilePath, MasterImportConfig importConfig,
                              String masterKey) throws Exception {

    // Get database information
    DBConnectionPoolConfig dbconfig = Application.getHibikiApplication().getConfigurations()
                                              .getDbConnectionPoolConfigMap()
                                              .get("hibikidb");

    // Stays 0 unless the process finishes; waitFor is the only place that replaces it.
    int exitCode = 0;
    // The check comes before the parameter file is created, so this early return leaves no temp
    // file behind.
    if (SqlUtil.isMySQL()) {
      log.warn("This function, execute SQL*Loader, support only Oracle Database.");
      return -1;
    }
    // determine connect string
    String connectString = importConfig.getConnectString();
    // Falls back to the part of the JDBC URL after the last '@'; for example
    // "jdbc:oracle:thin:@dbhost:1521/ORCL" gives "dbhost:1521/ORCL". A URL without '@' gives an
    // empty string.
    if (connectString == null) {
      connectString = StringUtils.substringAfterLast(dbconfig.getUrl(), "@");
    }

    // sqlldr reads user/password@connect as userid from a parameter file that only this OS user
    // can read, so the password is not on its command line, where other local users see it.
    String connStr = String.format("%s/%s@%s",
          dbconfig.getUser(),
          dbconfig.getPassword(),
          connectString);
    // The parameter file is created in the default temp directory and deleted in the finally block
    // once the run ends, whether it succeeded or not.
    File parFile = java.nio.file.Files.createTempFile("sqlldr", ".par").toFile();
    java.nio.file.Files.write(parFile.toPath(), ("userid=" + connStr).getBytes());

    // One timestamp names the log argument and every error message, so each logged error points at
    // the exact log file of this run.
    SimpleDateFormat sdf_move = new SimpleDateFormat("yyyyMMddHHmmss");
    String moveTimeStamp = sdf_move.format(new Date());

    ProcessBuilder sqlldr;

    // (ProcessBuilder takes care of quoting the parameters, no need to quote them here)
    // if have ORACLE_HOME set it.
    if (importConfig.getOracleHome() != null) {
      // With ORACLE_HOME configured, sqlldr is taken from its bin directory, and the same value is
      // passed into the child's environment.
      String sqllrdCommand = String.format("%s/bin/sqlldr", importConfig.getOracleHome());
      sqlldr = new ProcessBuilder(
                                  sqllrdCommand, "parfile=" + parFile.getPath(),
                                  "control=" + controlFilePath,
                                  "data=" + dataFilePath,
                                  "log=/var/log/hibiki/Load_" + masterKey + "_" + moveTimeStamp + ".log",
                                  "direct=Y");
      sqlldr.environment().put("ORACLE_HOME", importConfig.getOracleHome());
    } else {
      // Without ORACLE_HOME, the plain command name must resolve through this JVM's PATH;
      // otherwise start throws IOException.
      sqlldr = new ProcessBuilder(
                                  "sqlldr", "parfile=" + parFile.getPath(),
                                  "control=" + controlFilePath,
                                  "data=" + dataFilePath,
                                  "log=/var/log/hibiki/Load_" + masterKey + "_" + moveTimeStamp +  ".log",
                                  "direct=Y");
    }


    // NLS_DATE_FORMAT is only set when configured and non-empty; otherwise the child inherits
    // whatever the JVM environment holds.
    String nlsDateFormat = importConfig.getnlsDateFormat();
    if (!StringUtils.isEmpty(nlsDateFormat)) {
      sqlldr.environment().put("NLS_DATE_FORMAT", nlsDateFormat);
    }
    // Merging stderr into stdout leaves a single stream to drain, so the loop below is enough to
    // keep both pipes from filling.
    sqlldr.redirectErrorStream(true);
    // the connect string carries the password; keep it out of the logs
    String maskedCommand = StringUtils.replace(sqlldr.command().toString(), connStr,
          String.format("%s/****@%s", dbconfig.getUser(), connectString));
    // IOException from start, for example when sqlldr is missing, is handled by the second catch
    // below and rethrown.
    try {
      Process p = sqlldr.start();
      // the merged output is read to the end so the child never blocks on a full pipe
      try (InputStream out = p.getInputStream()) {
        byte[] buf = new byte[8192];
        while (out.read(buf) != -1) {
          // output is not used
        }
      }

      // waitFor is called only after the output reaches end of stream, which happens when the
      // child closes it, normally on exit.
      exitCode = p.waitFor();
      // Only exit codes 0 to 4 are logged here; any other code is returned to the caller without a
      // log line.
      if (exitCode == 0) {
        log.info("SQL*Loader execute succesful.");
      } else if (exitCode == 1) {
        log.error(
                  "Failed to execute SQL*Loader, see /var/log/hibiki/Load_" + masterKey + "_" + moveTimeStamp + ".log."
                          + maskedCommand);
      } else if (exitCode == 2) {
        log.error(
                  String.format(
                                "Reject or discard CSV data. See = %s command = %s",
                                "/var/log/hibiki/Load_" + masterKey + "_" + moveTimeStamp + ".log.",
                                maskedCommand));
      } else if (exitCode == 3 || exitCode == 4) {
        log.error(
                  String.format(
                                "OS Error . See = %s command = %s",
                                "/var/log/hibiki/Load_" + masterKey + "_" + moveTimeStamp + ".log.",
                                maskedCommand));
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag before rethrowing, so code further up the stack can still see
      // that the thread was interrupted.
      Thread.currentThread().interrupt();
      log.error("Interrupted while waiting for SQL*Loader. " + maskedCommand, e);
      throw e;
    } catch (IOException e) {
      log.error("Failed to execute SQL*Loader. Check your configure or Installed SQL*Loader.", e);
      throw e;
    } finally {
      // The finally block runs after either catch, so the parameter file is removed even when the
      // exception propagates.
      parFile.delete();
    }
    return exitCode;
  }

  /**
   * Returns the SQL*Loader control file path, creating the file if it does not exist yet.
   *
   * @throws SQLException ex
   * @throws IOException ex
   */
  public String generateSQLLoaderControllFile(String allFlag, String separator, String masterKey, String charset)
      throws SQLException, IOException {
    // Every argument except masterKey is used only when the file is first created; an existing
    // .ctl file is reused as it stands even if charset, separator or allFlag now differ, so the
    // file must be deleted to regenerate it.
    try {

      MasterTable masterTable = MasterDAO.loadMasterTable(masterKey);
      String targetTableName = masterTable.getTableName();
      // Only the prefix is swapped, for example TBL_MST_ITEM becomes TMP_MST_ITEM, and the control
      // file becomes TMP_MST_ITEM.ctl.
      targetTableName = StringUtils.replace(targetTableName, "TBL_MST_", "TMP_MST_");

      String masterQueue = "/queue/master_csv";

      // Built by string concatenation, so the data directory must not end with a slash to avoid a
      // double separator.
      String filePoolDirectory = Application.getHibikiApplication().getDataDirectory() + masterQueue;
      File file = new File(filePoolDirectory + "/" + targetTableName + ".ctl");
      if (!file.exists()) {
        log.info(String.format("SQL*Loader control file dose not exist. New control file will create. File Name = %s",
                               file.getName()));

        generateSQLLoaderControlFile(allFlag,
                                     separator,
                                     masterKey,
                                     charset,
                                     file,
                                     targetTableName,
                                     masterTable);
      } else {
        log.info(
                 String
                       .format(
                               "SQL*Loader control file exist. Already created use file. File Name =  %s .",
                               file.getName()));
      }
      // The absolute path is stored in the field and returned, whether the file was just written
      // or already existed.
      controllFile = file.getAbsolutePath();
    } catch (SQLException e) {
      log.error("Failed to load master table.", e);
      throw e;
    } catch (IOException e) {
      log.error("Failed to create SQL*Loader Control file.", e);
      throw e;
    }
    return controllFile;
  }

  /**
   * Writes the whole control file from one buffer. For charset "UTF-8", separator "comma", allFlag
   * "all" and columns ID then START_DATE (DATE), it writes a first line with AL32UTF8, then the
   * INTO TABLE line, FIELDS TERMINATED BY  ",", TRAILING NULLCOLS and (ID,START_DATE NULLIF
   * START_DATE= BLANKS ).
   */
  private void generateSQLLoaderControlFile(String allFlag, String separator, String masterKey, String charset,
                                            File ctlFile, String targetTableName,
                                            MasterTable masterTable)
      throws IOException, SQLException {

    // FileWriter truncates any existing file and encodes with the platform default charset.
    try (BufferedWriter bf = new BufferedWriter(new FileWriter(ctlFile))) {

      StringBuilder sb = new StringBuilder();
      String lineSeparator = System.lineSeparator();
      sb.append(LOAD_DATA);
      sb.append(" " + CHARACTERSET + " ");
      // The comparisons are case-sensitive: "ms932" maps to JA16SJISTILDE and "UTF-8" to AL32UTF8,
      // while anything else, including "utf-8" or null, maps to JA16EUCTILDE.
      if ("ms932".equals(charset)) {
        sb.append("JA16SJISTILDE");
      } else if ("UTF-8".equals(charset)) {
        sb.append("AL32UTF8");
      }else {
        sb.append("JA16EUCTILDE");
      }
      sb.append(lineSeparator);

      sb.append(INTO_TABLE + " ");
      if ("all".equals(allFlag)) {
        sb.append(targetTableName);
      } else {
        targetTableName = StringUtils.replace(targetTableName, "TBL_MST_", "TMP_MST_");
        sb.append(targetTableName);
      }
      sb.append(lineSeparator);

      sb.append(CONNMA);
      // A value other than the three keywords is written raw after a space, so the caller must
      // pass valid SQL*Loader terminator syntax, for example '|' with its quotes.
      if ("comma".equals(separator)) {
        sb.append(" \",\"");

      } else if ("tab".equals(separator)) {
        sb.append(" X'09'");

      } else if ("white".equals(separator)) {
        sb.append(" WHITESPACE");
      } else {
        sb.append(" " + separator);
      }
      sb.append(lineSeparator);
      sb.append(NULLCOLS);
      sb.append(lineSeparator);
      sb.append("(");

      // column list
      if ("all".equals(allFlag)) {
        List<MasterTableColumn> masterColumns = masterTable.getColumns();

        Ordering<MasterTableColumn> sortedMasterTableColumn =
              Ordering.natural()
                    .onResultOf(new Function<MasterTableColumn, Integer>() {
                      @Override
                      public Integer apply(MasterTableColumn input) {
                        return input.getColumnId();
                      }
                    });
        // sortedCopy returns a new list sorted by column id; the master table's own column list is
        // not reordered.
        masterColumns = sortedMasterTableColumn.sortedCopy(masterColumns);
        ListIterator<MasterTableColumn> masterTableColumnIterator = masterColumns.listIterator();
        // The iterator loop writes a comma only when another column follows, so no trailing comma
        // is produced. next() throws NoSuchElementException when the column list is empty, so at
        // least one column is required.
        while (true) {
          MasterTableColumn mtc = masterTableColumnIterator.next();
          String name = mtc.getColumnName();
          sb.append(name);
          // blank DATE values are loaded as NULL
          String type = mtc.getDataType();
          // getDataType must not return null here, because type.equals would then throw
          // NullPointerException; DATE columns get NULLIF ... = BLANKS so that blank fields load
          // as NULL.
          if (type.equals("DATE")) {
            sb.append(" NULLIF " + name + "= BLANKS ");
          }
          if (!masterTableColumnIterator.hasNext()) {
            break;
          }
          sb.append(",");
        }
      } else {

        // The table name is placed directly into the SQL text and compared with UPPER(TABLE_NAME),
        // so it only matches when the name is passed in upper case.
        String getColumnNameSQL =
              String.format(
                            "SELECT COLUMN_NAME,COLUMN_ID, DATA_TYPE FROM ALL_TAB_COLUMNS WHERE UPPER(TABLE_NAME) = '%s' ORDER BY COLUMN_ID",
                            targetTableName);

        QueryRunner q = new DatabaseSessionQueryRunner();

        List<MasterTempTabelColumns> columnNameList =
              q.query(
                      getColumnNameSQL,
                      new ResultSetHandler<List<MasterTempTabelColumns>>() {
                        @Override
                        public List<MasterTempTabelColumns> handle(ResultSet rs)
                            throws SQLException {
                          // Each dictionary row becomes one MasterTempTabelColumns holding id,
                          // name and type; an empty result gives an empty list.
                          List<MasterTempTabelColumns> result =
                                new ArrayList<>();
                          while (rs.next()) {
                            MasterTempTabelColumns mtc = new MasterTempTabelColumns();
                            mtc.setColumnId(rs.getInt("COLUMN_ID"));
                            mtc.setColumnName(rs.getString("COLUMN_NAME"));
                            mtc.setDataType(rs.getString("DATA_TYPE"));
                            result.add(mtc);
                          }
                          return result;
                        }
                      });

        Ordering<MasterTempTabelColumns> sortedMasterTempTabelColumns = Ordering
              .natural()
              .onResultOf(new Function<MasterTempTabelColumns, Integer>() {
                @Override
                public Integer apply(MasterTempTabelColumns input) {
                  return input.getColumnId();
                }
              });
        sortedMasterTempTabelColumns.sortedCopy(columnNameList);
        List<String> columnNameAndOptions = new ArrayList<>();
        // Column order here comes from the query's ORDER BY COLUMN_ID.
        for (MasterTempTabelColumns mttc : columnNameList) {
          String type = mttc.getDataType();
          String name = mttc.getColumnName();
          StringBuilder rowOptions = new StringBuilder();

          rowOptions.append(name);

          if ("DATE".equals(type)) {
            rowOptions.append(" NULLIF " + name + "= BLANKS ");
          }

          if (name.equals("UPD_FLAG") && masterTable.getMainFlag() == 1) {
            rowOptions.append(" CONSTANT I");
          }
          rowOptions.append(lineSeparator);
          columnNameAndOptions.add(rowOptions.toString());

        }
        // Each entry already ends with a line separator, so joining with "," puts the comma at the
        // start of the next line; no columns at all would produce "()".
        String rowAndOptionString = StringUtils.join(columnNameAndOptions, ",");
        sb.append(rowAndOptionString);
      }
      sb.append(")");
      bf.write(sb.toString());
    } catch (IOException e) {
      log.error("Failed to create SQL*Loader Control file", e);
      throw e;
    } catch (SQLException e) {
      // Unlike the IOException branch, the SQLException is logged without its stack trace but is
      // still rethrown.
      log.error("Failed to get COLUMN_NAME table" + targetTableName);
      throw e;
    }

  }

  /**
   * Creates the TMP_PK_ temp table, or truncates it if it already exists.
   *
   * @throws SQLException
   */
  public String generateTempTable(MasterTable masterTable) throws SQLException {

    QueryRunner q = new DatabaseSessionQueryRunner();

    String tableName = masterTable.getTableName(); // TBL_MST_指定のマスタ名
    String masterPkey = masterTable.getPrimaryKey();

    // The temp table for keys swaps the prefix differently, for example TBL_MST_ITEM becomes
    // TMP_PK_ITEM.
    String tempTableName = StringUtils.replace(tableName, "TBL_MST_", "TMP_PK_");
    try {
      // reuse the temp table if it already exists
      if (TableUtils.tableExists(tempTableName)) {
        // Truncating keeps the columns, UPD_FLAG and the primary key from the first creation, so
        // only the data is cleared.
        q.update(String.format("truncate table %s", tempTableName));
      } else {
          // CREATE TABLE AS SELECT with a condition that is never true copies the column
          // definitions of the master table without copying any rows.
          String createTempTableSQL = "CREATE TABLE " + tempTableName + " NOLOGGING AS SELECT * FROM "
                  + tableName + " WHERE 1<>1";
          q.update(createTempTableSQL);

          // UPD_FLAG is added as VARCHAR2(10) with no default, so rows get a value only when the
          // load supplies one.
          String addColumn = "ALTER TABLE " + tempTableName + " ADD (UPD_FLAG VARCHAR2(10))";
          q.update(addColumn);

          // The key column text is inserted verbatim; a null primary key yields "PRIMARY KEY
          // (null)", the statement fails, and the catch below drops the new table.
          String alterTable = "ALTER TABLE " + tempTableName + " ADD CONSTRAINT PK_" + tempTableName +
                " PRIMARY KEY (" + masterPkey + ")";
          q.update(alterTable);

      }
    } catch (SQLException e) {
      // Any failure, including one during truncate, drops the temp table with PURGE so that the
      // next call starts again from CREATE; a failed drop is only logged, and the original
      // exception is the one rethrown.
      log.error("Failed to check table definition." + tableName, e);
      try {
        String deleteSQL = "DROP TABLE " + tempTableName + " purge";
        q.update(deleteSQL);
      } catch (SQLException se) {
        log.error("Failed to check table definition." + tempTableName, se);
      }
      throw e;
    }

    return tempTableName;
  }

  /**
   * dataSourceMove.
   *
   * @param dataSource
   *          data file
   * @param moveTimeStamp
   *          Current time.
   * @return absolute path of the copied file
   * @throws IOException
   *           exception
   */
  public String dataSourceMove(File dataSource, String moveTimeStamp) throws IOException {

    String masterQueue = "/queue/master_csv";
    File filePoolDirectory = new File(
          Application.getHibikiApplication().getDataDirectory(),
          masterQueue);

    String fileName = dataSource.getName();
    String movedName = String.format("%s-%s.%s",
          Files.getNameWithoutExtension(fileName),
          moveTimeStamp,
          Files.getFileExtension(fileName));

    File movedFile = new File(filePoolDirectory, movedName);
    try {
      // commons-io creates the queue directory if it is missing; false means the copy gets the
      // current time as its modification date instead of the source's.
      FileUtils.copyFile(dataSource, movedFile, false);
    } catch (IOException e) {
      log.error(String.format("Failed to copy master data file %s to %s .",
              movedName,
              dataSource.getAbsolutePath()),
            e);
      throw e;
    }
    return movedFile.getAbsolutePath();
  }

  /**
   * Moves the file into queue/master_csv_error, adding the update mode before the extension, for
   * example "item.csv" with mode "diff" becomes "item-diff.csv". Failures are logged and not
   * rethrown, so callers get no sign that the move did not happen.
   */
  public void dataErrorMove(File dataSource, String updateMode) {
    String masterError = "/queue/master_csv_error";
    String filePoolDirectory = Application.getHibikiApplication()
          .getDataDirectory() + masterError;
    String fullPathFile = null;
    String movedName = null;
    try {

      FileUtil.mkdirs(filePoolDirectory);
      String fileNameWithoutExtentions = Files.getNameWithoutExtension(dataSource.getName());
      String extentions = Files.getFileExtension(dataSource.getName());
      movedName = String.format("%s-%s.%s",
            fileNameWithoutExtentions,
            updateMode,
            extentions);
      fullPathFile = filePoolDirectory + "/" + movedName;
      // moveFile removes the source once the move succeeds and throws if the target name already
      // exists, so a second error file with the same name and mode stays where it was.
      FileUtils.moveFile(dataSource, new File(fullPathFile));
      log.error("CSV File moved to error pool. " + fullPathFile);
    } catch (IOException e) {
      log.error("Failed to copy master data file.  "
            + dataSource.getAbsolutePath() + " to " + fullPathFile, e);
    }
  }

  /**
   * Takes the text before the first '.' and then before the first '-', so "TBL_MST_ITEM-123.csv"
   * gives "TBL_MST_ITEM", undoing the dataSourceMove naming as long as the original base name has
   * neither character; ".csv" gives an empty string.
   */
  public String getTableName(File dataSource) {

    String fileName = dataSource.getName();

    String[] tableNames = fileName.split("\\.", 0);

    String tableName = tableNames[0].split("-")[0];
    return tableName;
  }



  /**
   * Creates a document for every primary key of the master main table.
   *
   * @throws Exception exception
   */
  public int generateNewDocument(DatabaseSession db, Master master, Account account)
      throws Exception {

    try {
      MasterTable masterTable = master.getMainTable();
      // The query has no WHERE clause, so every row of the main table yields a primary key and, in
      // turn, a new document.
      String selectPKVaueSQL = String.format("SELECT %s FROM %s",
            masterTable.getPrimaryKey(),
            masterTable.getTableName());
      Binder binder = BRD.getBinderDAO().findById(master.getBinderId());
      return createNewDocumentBySelectPKValueSql(db, binder, selectPKVaueSQL, account);
    } catch (BinderException e) {
      log.error("Failed to get binder.", e);
      throw e;
    } catch (Exception e) {
      log.error("Failed to create document.", e);
      throw e;
    }
  }

  /**
   * create primary key items.
   *
   * @throws Exception exception
   */
  private int createNewDocumentBySelectPKValueSql(DatabaseSession db, Binder binder, String selectPkeySql,
                                                  Account account)
      throws Exception {

    SmartForm form = binder.getSmartCabinet().getForm();
    if (form == null) {
      log.error(String.format(
                              "Form undefined for binder %d, cannot create new document.",
                              binder.getId()));
      return -1;
    }
    // The primary key item is located through the binder's master super view and then looked up in
    // the form by that master item key.
    String masterItemKey = binder.getMasterSuperView().getMasterPrimaryItemKey();
    FormItem item = form.findItemByMasterItemKey(masterItemKey);
    if (item == null) {
      log.info(String.format(
                             "Cannot find item in masterItemKey=%s, create new document failed.",
                             masterItemKey));
      return -1;
    }

    boolean isNumeric = item.getTypeDescriptor().equals("Number");
    boolean isTextual = item.getTypeDescriptor().matches("^Text||LongText||SelectInput||RichText$");
    if (!isNumeric && !isTextual) {
      throw new Exception(
                          String.format("Unsupported item type for master primary key: %s", item));
    }

    DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
    List<? extends Object> pkValues;
    // Number items read the keys as longs and every other accepted type reads them as strings, so
    // the values match the item's storage type.
    if (item.getTypeDescriptor().equals("Number")) {
      pkValues = q.query(selectPkeySql, ImprovedScalarListHandler.longListHandler);
    } else {
      pkValues = q.query(selectPkeySql, ImprovedScalarListHandler.stringListHandler);
    }
    log.info(String.format("Number of primary keys = %d, SQL = %s", pkValues.size(), selectPkeySql));

    // Runs on the caller's session, so whether the inserts commit is decided by whoever owns db.
    return DataRecordDAO.bulkInsertDocumentsByOneItem(db, binder, item.getId(), pkValues,
                                                      account);
  }

  /**
   * Reindexes existing documents whose primary keys the temp main table flags 'U', selecting
   * non-deleted, ver=0 records for the key item. When no form item matches the master primary item
   * key, item is null and the type check throws NullPointerException before any query runs.
   */
  public void updateDocumentByMainTable(DatabaseSession db, String masterKey, String masterTempTable, Account account)
      throws SQLException, BinderException, Exception, Error {
    Master master = MasterDAO.loadMaster(masterKey);

    Binder binder = BRD.getBinderDAO().findById(master.getBinderId());

    SmartCabinet cabinet = binder.getSmartCabinet();
    FormItem item = cabinet.getForm().findItemByMasterItemKey(master.newMasterView()
          .getMasterPrimaryItemKey());
    boolean isNumeric = item.getTypeDescriptor().equals("Number");
    boolean isTextual = item.getTypeDescriptor().matches("^Text||LongText||SelectInput||RichText$");

    int itemId = item.getId();
    String primaryKey = master.getMainPrimaryKeyColumn().getColumnName();
    // A null primary key column name is rejected here, before it would be written into the SQL
    // text as "null".
    if (!(isNumeric || isTextual) || primaryKey == null) {
      throw new Exception(
                          String.format("Illegal item type on primary key, item=%d, primaryKey=%s",
                                        itemId, primaryKey));
    }

    List<Object> binds = Lists.newArrayList();
    List<String> wheres = Lists.newArrayList();
    wheres.add("del_flag=0");
    wheres.add("ver=0");
    wheres.add("item_id=?");

    // select PK from TmpMainTable where UPD_FLAG = 'U'
    String pkSql = String.format("select %s from %s where UPD_FLAG='U'", primaryKey, masterTempTable);
    // select RECORD_ID from <cabinet table> where del_flag=0 and ver=0 and item_id=? and PARAM3 (or PARAM1)
    // in (updated primary keys)
    String sql = String.format("select RECORD_ID from %s where %s and %s in (%s)",
          cabinet.getDatabase().getTableName(),
          StringUtils.join(wheres, " and "),
          isNumeric ? "PARAM3" : "PARAM1",
          pkSql);
    // item_id is the only placeholder; the table names, primary key column and PARAM column are
    // written into the SQL text.
    binds.add(itemId);

    DocumentQueryFinder finder = new DocumentQueryFinder()
          .setCabinet(cabinet).withSql(sql, binds);
    List<Long> recordIds = finder.find(db).getResults();
    // Only the full text index of the found records is updated; rows flagged 'I' are handled by
    // diffNewDocument instead.
    DataRecordDAO.bulkUpdateDocumentsFullTextIndex(db, binder, recordIds);

  }

  /**
   * createTempTable.
   *
   * @throws SQLException
   *           ex
   */
  public String generateTempTableForMerge(MasterTable masterTable)
      throws SQLException {

    // This method opens its own session and closes it in the finally block, so it does not join a
    // caller's transaction.
    DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
    QueryRunner q = new DatabaseSessionQueryRunner(db);
    String tableName = masterTable.getTableName(); // TBL_MST_指定のマスタ名

    String masterPkey = masterTable.getPrimaryKey();
    // fall back to the first column that has a primary key position
    if (masterPkey == null) {
      for (MasterTableColumn column : masterTable.getColumns()) {
        if (column.getPkPosition() != null && column.getPkPosition() > 0) {
          masterPkey = column.getColumnName();
          break;
        }
      }
    }

    String tempTableName = StringUtils.replace(tableName, "TBL_MST_", "TMP_MST_");
    try {
      // reuse the temp table if it already exists
      if (TableUtils.tableExists(tempTableName)) {
        q.update(String.format("truncate table %s", tempTableName));
      } else {
        // The temp table gets the same columns as the master table and starts empty; the new table
        // and its constraints are created only when the table does not exist yet.
        q.update(String.format("CREATE TABLE %s NOLOGGING AS SELECT * FROM %s WHERE 1<>1",
                               tempTableName,
                               tableName));
        // Only the main table gets UPD_FLAG, defaulting to 'I', so any loaded row that leaves the
        // column empty still counts as a new key.
        if (masterTable.getMainFlag() == 1) {
          q.update(String.format("ALTER TABLE %s ADD (UPD_FLAG VARCHAR2(5) DEFAULT 'I')",
                                 tempTableName));
        }

        q.update(String.format("ALTER TABLE %s  ADD CONSTRAINT PK_%s PRIMARY KEY (%s)",
                               tempTableName,
                               tempTableName,
                               masterPkey));
      }
    } catch (SQLException e) {
      // The exception is logged without its stack trace, nothing is cleaned up, and the exception
      // is rethrown after the finally block closes the session.
      log.error(String.format("Failed to create temp table. table name = %s", tempTableName));
      throw e;
    } finally {
      db.close();
    }
    return tempTableName;
  }

  /**
   * One session serves every entry, and entries are processed in the map's iteration order. For
   * each master it MERGEs the temp table into the master table by primary key; the main master's
   * 'U' flags are committed before its merge, the merges are committed together at the end, and
   * the session is closed in every case.
   */
  public void upsertTable(Map<String, List<String>> masterKeyVSTables, String mainMasterKey) throws SQLException {

    DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();

    QueryRunner q = new DatabaseSessionQueryRunner(db);

    try {


      db.beginTransaction();
      for (Map.Entry<String, List<String>> element : masterKeyVSTables.entrySet()) {

        // key: master key, value: [0] master table name, [1] temp table name
        String masterKey = element.getKey();

        MasterTable masterTable = null;

        try {
          masterTable = MasterDAO.loadMasterTable(masterKey);
        } catch (SQLException e) {
          log.error("Failed to load master table masterKey = " + masterKey, e);
          throw e;
        }
        // Flags main-table temp rows whose key already exists in the master table as 'U' and
        // commits at once, so the flags stay even if a later merge is rolled back.
        if (masterKey.equals(mainMasterKey)) {
          // rows already present in the main table are flagged 'U' (update)
          String tablePk = masterTable.getPrimaryKey();
          String mainTable = element.getValue().get(0);
          String tempMainTableName = element.getValue().get(1);
          String flagUpdateSQL =
                String.format(
                              "UPDATE %s SET UPD_FLAG = 'U' WHERE %s IN ( SELECT %s FROM %s)",
                              tempMainTableName,
                              tablePk,
                              tablePk,
                              mainTable);
          try {
            q.update(flagUpdateSQL);
            log.debug(String.format("Update temp table. SQL = %s", flagUpdateSQL));
            db.commit();
          } catch (SQLException e) {
            log.error("Failed to update tempTable update flag. " + tempMainTableName);
            db.rollback();
            throw e;
          }
        }
        String masterPk = masterTable.getPrimaryKey();
        // fall back to the first column that has a primary key position
        if (masterPk == null) {
          // Uses the same fallback as generateTempTableForMerge; a null result puts "t.null =
          // u.null" into the ON clause and the MERGE fails.
          for (MasterTableColumn column : masterTable.getColumns()) {
            if (column.getPkPosition() != null && column.getPkPosition() > 0) {
              masterPk = column.getColumnName();
              break;
            }
          }
        }

        String masterTableName = element.getValue().get(0);
        String masterTempTabelName = element.getValue().get(1);

        List<MasterTableColumn> masterTableColumns = masterTable.getColumns();

        // MERGE INTO <master table> t USING <temp table> u ON (t.<pk> = u.<pk>)
        // WHEN MATCHED THEN UPDATE SET t.<col> = u.<col>, ...
        // WHEN NOT MATCHED THEN INSERT (t.<col>, ...) VALUES (u.<col>, ...)

        List<String> rowNameList = new ArrayList<>();

        // The key column is left out of the SET list because it is the join column of ON. For
        // columns ID (key), NAME and PRICE this gives "t.NAME = u.NAME,t.PRICE = u.PRICE", while
        // the insert lists hold all three columns.
        for (MasterTableColumn tableColumn : masterTableColumns) {
          String columnName = tableColumn.getColumnName();

          if (columnName.equals(masterPk)) {
            continue;
          }
          rowNameList.add(String.format("t.%s = u.%s", columnName, columnName));
        }

        String rowNames = StringUtils.join(rowNameList, ",");
        List<String> insertElementList = new ArrayList<>();
        for (MasterTableColumn tableColumn : masterTableColumns) {
          String columnName = tableColumn.getColumnName();
          insertElementList.add(String.format("t.%s", columnName));
        }

        String insertElement = StringUtils.join(insertElementList, ",");

        List<String> valuesElementList = new ArrayList<>();

        for (MasterTableColumn tableColumn : masterTableColumns) {
          String columnName = tableColumn.getColumnName();
          valuesElementList.add(String.format("u.%s", columnName));
        }

        String valuesElement = StringUtils.join(valuesElementList, ",");

        String mergeSQL =
              String.format(
                            "MERGE INTO %s t USING %s u ON (t.%s = u.%s) WHEN MATCHED THEN UPDATE SET %s"
                                  + " WHEN NOT MATCHED THEN INSERT(%s) VALUES(%s)",
                                                       masterTableName, masterTempTabelName, masterPk,
                            masterPk,
                            rowNames, insertElement,
                            // all columns
                            valuesElement);
                                             log.debug(String.format("The SQL will execute. %s", mergeSQL));
            q.update(mergeSQL);
          }

          // All MERGEs run in the transaction opened by beginTransaction; on any SQLException it
          // is rolled back, the exception is rethrown, and the finally block closes the session.
          db.commit();
        } catch (SQLException e) {
          log.error("Failed to upsert table.", e);

          db.rollback();
          throw e;
        } finally {
          if (db != null) {
            db.close();
          }
        }

  }

  /**
   * Creates documents only for keys whose UPD_FLAG is still 'I', so it must run after upsertTable
   * has flagged existing keys 'U'; otherwise every loaded key counts as new. tableName is expected
   * to be the temp main table that carries UPD_FLAG.
   */
  public int diffNewDocument(DatabaseSession db, Master master, String tableName, Account account)
      throws Exception {
    try {
      String selectNewPKValueSQL = String.format("SELECT %s FROM %s WHERE UPD_FLAG='I'",
            master.getMainTable()
                  .getPrimaryKey(),
            tableName);
      Binder binder = BRD.getBinderDAO().findById(master.getBinderId());
      return createNewDocumentBySelectPKValueSql(db, binder, selectNewPKValueSQL, account);
    } catch (Exception e) {
      log.error("Failed to create new document.", e);
      throw e;
    }
  }

  /**
   * Unlike generateSQLLoaderControllFile, this overwrites any existing control file on every call
   * and does not set the controllFile field; it returns the path it wrote. The queue directory
   * must already exist, because FileWriter does not create it.
   */
  public String generateSQLLoaderControllFileToMasterKey(String masterKey, String charset, String separator)
      throws SQLException, IOException {

    MasterTable masterTable = MasterDAO.loadMasterTable(masterKey);
    List<MasterTableColumn> tableColumns = masterTable.getColumns();

    String tableName = masterTable.getTableName();
    // The file name and the target table share the swapped name, for example TMP_MST_ITEM.ctl
    // loading TMP_MST_ITEM.
    String fileName = StringUtils.replace(tableName, "TBL_MST_", "TMP_MST_");

    String masterQueue = "queue/master_csv";

    String targetFullPath = String.format("%s/%s/%s.ctl",
          Application.getHibikiApplication().getDataDirectory(),
          masterQueue,
          fileName);

    try (BufferedWriter bf = new BufferedWriter(new FileWriter(targetFullPath))) {
      StringBuilder sb = new StringBuilder();
      String lineSeparator = System.lineSeparator();
      sb.append(LOAD_DATA);
      sb.append(" " + CHARACTERSET + " ");
      if ("ms932".equals(charset)) {
        sb.append("JA16SJISTILDE");
      } else if ("UTF-8".equals(charset)) {
        sb.append("AL32UTF8");
      }else {
        sb.append("JA16EUCTILDE");
      }
      sb.append(lineSeparator);

      sb.append(INTO_TABLE + " ");
      sb.append(fileName);

      sb.append(lineSeparator);

      sb.append(CONNMA);
      if ("comma".equals(separator)) {
        sb.append(" \",\"");

      } else if ("tab".equals(separator)) {
        sb.append(" X'09'");

      } else if ("white".equals(separator)) {
        sb.append(" WHITESPACE");
      } else {
        sb.append(" " + separator);
      }
      sb.append(lineSeparator);

      sb.append(NULLCOLS);
      sb.append(lineSeparator);
      sb.append("(");


      Ordering<MasterTableColumn> sortedMasterTableColumn =
            Ordering.natural()
                  .onResultOf(new Function<MasterTableColumn, Integer>() {
                    @Override
                    public Integer apply(MasterTableColumn input) {
                      return input.getColumnId();
                    }
                  });
      // Sorted by column id so that the field order follows the master table's column order.
      tableColumns = sortedMasterTableColumn.sortedCopy(tableColumns);

      ArrayList<String> columnNames = new ArrayList<>();

      // Unlike the iterator loop above, this handles an empty column list without throwing; DATE
      // columns get "NULLIF X=BLANKS" written with no spaces around '='.
      for (MasterTableColumn mtc : tableColumns) {
        String cm = mtc.getColumnName();
        if ("DATE".equals(mtc.getDataType())) {
          cm = String.format("%s NULLIF %s=BLANKS", cm, cm);
        }
        cm = String.format("%s%s", cm, lineSeparator);
        columnNames.add(cm);
      }

      if (masterTable.getMainFlag() == 1) {
        columnNames.add(String.format("UPD_FLAG CONSTANT I %s", lineSeparator));
      }

      // Entries end with a line separator, so joining with "," gives one column per line, each
      // line after the first starting with a comma.
      String columnNameAddInformation = StringUtils.join(columnNames, ",");

      sb.append(columnNameAddInformation);
      sb.append(")");
      bf.write(sb.toString());

    } catch (IOException e) {
      log.error("failed to create SQL*Loader control file. file path = " + targetFullPath);
      throw e;
    }

    return targetFullPath;

  }
}
