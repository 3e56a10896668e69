/*
 * Backs up one binder into a zip archive and restores it from one, driven from a command-line
 * console. backup() checks the environment with init() and uses check() to load the binder's
 * cabinet, data directory and connection arguments into fields. It then dumps the binder's rows as
 * rowset XML, its jobs as JSON and its data tables with mysqldump or Oracle exp, and zips all of
 * these together with the data directory. restore() validates the license, the backup contents and
 * the ids, calls check() to fill the same fields, and hands off to restoreMySQL() or
 * restoreOracle(). Those hide the live binder by negating its ids, import the dump and the files,
 * and replay the rowsets. The fields are shared state, so check() must run before any step that
 * reads cabinet, binderData or the connection fields.
 */
package jp.co.fenritia.hibiki.smartdb.tool.backup;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.sql.RowSet;

import jp.co.fenritia.hibiki.smartdb.license.LicenseChecker;
import jp.co.fenritia.hibiki.smartdb.license.LicenseManager;
import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.hibiki.smartdb.master.MasterTable;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobManager;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.Main;
import jp.co.fenritia.hibiki.smartdb.tool.Tool;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.search.IndexWatcher;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DBConnectionPoolConfig;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.LongSet;
import jp.co.fenritia.insuite.system.utils.SqlUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * BinderBackup and restore implementation.
 *
 */
public class BinderBackup {

	private final Log log = LogFactory.getLog(getClass());

	/**
	 * Cabinet of the binder being handled; set by check() and read by backup, restore and the
	 * per-database restore steps for its table name and ids.
	 */
	private SmartCabinet cabinet;
	/**
	 * Binder data directory: the application's data directory joined with the cabinet's base
	 * directory. Backup zips its files, and restore renames it aside and then re-extracts it from
	 * the archive.
	 */
	private File binderData;
	/**
	 * Oracle connect string of the form user/password@SID, built by check() and passed to exp and
	 * to OracleImport; it stays null until check() runs on Oracle.
	 */
	private String oracleConnect;
	/**
	 * Extra arguments for mysqldump and the mysql client, built by check(): a -h host flag and the
	 * database name.
	 */
	private List<String> mysqlConnect;

	/**
	 * Binder name taken by check(), shown in the confirmation and finish messages of backup.
	 */
	private String bindername;

	/**
	 * Initializes the tool through Tool.initSmartDB and accepts the environment when the database
	 * is MySQL, or when both ORACLE_HOME and ORACLE_SID are non-blank, because the Oracle path
	 * runs external tools. Any other case prints an environment error and returns false.
	 */
	private boolean init(Console console) {
		if (Tool.initSmartDB(console)) {
			if (SqlUtil.isMySQL()
					|| 
					(
							!(
									StringUtils.isBlank(System.getenv("ORACLE_HOME"))
									|| StringUtils.isBlank(System.getenv("ORACLE_SID"))
									) 
							)
					) {
				return true;
			} else {
				console.error("backup.message.error.environment");
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Looks up the binder and, when it exists and is of TYPE_BINDER, fills bindername, cabinet,
	 * binderData and the connection field for the current database. Returns false with a console
	 * error on a missing binder, a wrong type, a failed cabinet lookup, or a data path that exists
	 * but is not a directory; a data directory that does not exist yet passes.
	 */
	private boolean check(Console console, long binderId) {

		File dataDir = new File(Application.getHibikiApplication().getDataDirectory());

		Binder binder = new BinderDAO().findById(binderId);

		if (binder == null) {
			console.error("backup.message.error.binderid.cantfind", String.valueOf(binderId));
			return false;
		}

		this.bindername = binder.getName();

		if (binder.getType() != Binder.TYPE_BINDER) {
			console.error("backup.message.error.binderid.err", String.valueOf(binderId), binder.getName());
			return false;
		}

		//set SmartCabinet
		this.binderData = null;
		// Both fields are cleared first, so a failed lookup does not leave the values of an
		// earlier call in place.
		this.cabinet = null;
		try {
			this.cabinet = binder.getSmartCabinet();
			this.binderData = new File(dataDir, this.cabinet.getBaseDirectory());
		} catch (Exception e) {
			console.error("backup.message.error.makedir.err");
			return false;
		}

		if (this.binderData.exists() && !this.binderData.isDirectory()) {
			console.error("backup.message.error.notdir.err");
			return false;
		}

		DBConnectionPoolConfig dbconfig = (DBConnectionPoolConfig) Application.getHibikiApplication().getConfigurations()
				.getDbConnectionPoolConfigMap().get("hibikidb");

		if (SqlUtil.isMySQL()) {
			this.mysqlConnect = new ArrayList<String>();
			String[] hostAndSid = dbconfig.getUrl().replace("jdbc:mysql://", "").split("/");
			this.mysqlConnect.add("-h" + hostAndSid[0].split(":")[0]);
			this.mysqlConnect.add(hostAndSid[1]);
		} else {
			this.oracleConnect = null;
			// Built from the user and password of the main pool settings and the ORACLE_SID
			// environment variable, which init() required to be set.
			this.oracleConnect = dbconfig.getUser() + "/" + dbconfig.getPassword() + "@"
					+ System.getenv("ORACLE_SID");
		}

		return true;
	}

	/**
	 * Backup one binder to the outputFile.
	 *
	 * @param  outputFile Zip file of backup
	 * @return backup success or not
	 */
	public boolean backup(Console console, long binderId, File outputFile) {

		// When the output has a parent directory, creating and then removing an empty file proves
		// the path can be written before any prompt or database work; an IOException stops the
		// backup.
		if (outputFile.getParentFile() != null) {

			try {

				FileUtil.mkdirs(outputFile);

				FileUtils.touch(outputFile);
				FileUtils.deleteQuietly(outputFile);

			} catch (IOException e) {

				console.error(e, "backup.message.error.files");

				log.error("Failed to create output file " + outputFile.getAbsolutePath() + ", backup stopped.");

				return false;
			}
		}

		// Covers a bare file name with no parent, where the touch step above is skipped, so the
		// zip is always written from scratch.
		if (outputFile.exists()) {
			outputFile.delete();
		}

		if (!init(console)) {
			return false;
		}

		if (!check(console, binderId)) {
			return false;
		}


		// Backup needs an existing, readable data directory, unlike check(), which accepts a
		// missing one.
		if (!this.binderData.exists() || !this.binderData.canRead()) {
			console.error("backup.message.error.folder", this.binderData);
			return false;
		}

		String s = null;

		try {
			console.message("backup.message.confirmfiles", String.valueOf(binderId), this.bindername, outputFile.getPath());
			s = Tool.readLine();
		} catch (IOException e1) {
			e1.printStackTrace(System.err);
		}

		// Only yes, y, Yes or Y continue; any other answer, or null after a read failure, ends the
		// backup with false and no error message.
		if (!"yes".equals(s) && !"y".equals(s) && !"Yes".equals(s) && !"Y".equals(s)) {
			return false;
		}

		// write rowsets as xml, create the database dump, then zip it all together

		Binder binder = BRD.getBinderDAO().findById(binderId);
		// Everything below runs inside one try: any exception is printed, the partial output file
		// is deleted and false is returned.
		try {
			// Precheck :

			if (!TableUtils.tableExists(this.cabinet.getDatabase().getTableName() + "_R")) {
				// A missing _R table only warns here, although the Oracle restore later refuses a
				// dump without it.
				console.warn("backup.message.warn.notfound.RTable", this.cabinet.getDatabase().getTableName());
			}

			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();

			// dump table definitions, SmartCabinet for binder:
			WebRowSetHandler wrsh = new WebRowSetHandler();

			List<File> xmlFiles = new ArrayList<File>();

			// Each dumpToFile call writes the rows of one query to a temporary XML file; these
			// files are stored under smartdb_backup_tool/ and read back by table name during
			// restore. Admin and viewer rows are keyed on owner_id, the cab_ tables on the cabinet
			// id, and the rest on binder_id.
			xmlFiles.add(wrsh.dumpToFile(q, "tbl_brd_binder",
					"select * from tbl_brd_binder where binder_id = ? ", Long.valueOf(binderId)));

			xmlFiles.add(wrsh.dumpToFile(q, "tbl_brd_binder_admin",
					"select * from tbl_brd_binder_admin where owner_id = ? ", Long.valueOf(binderId)));

			xmlFiles.add(wrsh.dumpToFile(q, "tbl_brd_binder_viewer",
					"select * from tbl_brd_binder_viewer where owner_id = ? ", Long.valueOf(binderId)));

			xmlFiles.add(wrsh.dumpToFile(q, "tbl_brd_binder_pickup",
					"select * from tbl_brd_binder_pickup where binder_id = ? ", Long.valueOf(binderId)));

			xmlFiles.add(wrsh.dumpToFile(q, "tbl_brd_binder_role",
					"select * from tbl_brd_binder_role where binder_id = ? ", Long.valueOf(binderId)));

			xmlFiles.add(wrsh.dumpToFile(q, "tbl_cab_cabinet",
					"select * from tbl_cab_cabinet where cab_id = ? ", Long.valueOf(this.cabinet.getId())));

			xmlFiles.add(wrsh.dumpToFile(q, "tbl_cab_comments",
					"select * from tbl_cab_comments where db_id = ? ", Long.valueOf(this.cabinet.getId())));

			xmlFiles.add(wrsh.dumpToFile(q, "tbl_cab_seq_number",
					"select * from tbl_cab_seq_number where db_id = ? ", Long.valueOf(this.cabinet.getId())));

			xmlFiles.add(wrsh.dumpToFile(q, "tbl_brd_binder_properties",
					"select * from tbl_brd_binder_properties where binder_id = ? ", Long.valueOf(binderId)));

			// File and link rows are not keyed by binder: they are selected through param3 of the
			// cabinet's data table where data_type is 6 for files or 12 for links and param3 is
			// not 0, the same rule restoreFromRowsetforFileLink uses on restore.
			String sqlFile = "select * from tbl_erm_data_file where file_id in("
					+ "select param3 from " + cabinet.getDatabase().getTableName() + " where data_type = 6 and PARAM3 <> 0)";

			String sqlLink = "select * from tbl_erm_data_link where link_id in("
					+ "select param3 from " + cabinet.getDatabase().getTableName() + " where data_type = 12 and PARAM3 <> 0)";


			xmlFiles.add(wrsh.dumpToFile(q, "tbl_erm_data_file", sqlFile));
			xmlFiles.add(wrsh.dumpToFile(q, "tbl_erm_data_link", sqlLink));

			// Master and interface rows are dumped only while the Master feature is enabled;
			// restoreOracle reads them back under the same check.
			if (Master.isEnabled()) {
				xmlFiles.add(wrsh.dumpToFile(q, "tbl_brd_master",
						"select * from tbl_brd_master where binder_id = ? ", Long.valueOf(binderId)));

				xmlFiles.add(wrsh.dumpToFile(q, "tbl_brd_master_columns",
						"select c.* from tbl_brd_master_columns c," +
								"tbl_brd_master m  where m.binder_id = ? and c.master_key=m.master_key",
								Long.valueOf(binderId)));

				xmlFiles.add(wrsh.dumpToFile(q, "tbl_brd_interface",
						"select * from tbl_brd_interface where binder_id = ? ", Long.valueOf(binderId)));
				xmlFiles.add(wrsh.dumpToFile(q, "tbl_brd_interface_authority",
						"select * from tbl_brd_interface_authority where binder_id = ? ", Long.valueOf(binderId)));
			}

			// add rtf file list to backup file
			xmlFiles
					.add(wrsh.dumpToFile(q, "tbl_brd_richtext_file",
							"select * from tbl_brd_richtext_file where binder_id = ? ", Long.valueOf(binderId)));

			// export the binder's scheduled jobs as json:
			File jobJsonFile = null;
			// getJobManager() throws when no JobManager is registered, which aborts the whole
			// backup. An empty job list writes no jobs.json, and restoreJobs treats the missing
			// entry as success.
			List<JSONObject> jobJsonList = getJobManager().getJobJsonList(binder);

			if (!jobJsonList.isEmpty()) {
				jobJsonFile = File.createTempFile("jobs", ".json");
				Files.write(JSONArray.fromCollection(jobJsonList).toString(), jobJsonFile, Charsets.UTF_8);
			}

			// The table list is built in exp syntax, TABLES=(...). It always starts with
			// TBL_BRD_BINDER, the data table and its _R and _DEL tables; the _M, _C, _READ, master
			// and _COUNTER tables are appended only when they exist.
			StringBuilder oracleTables = new StringBuilder("TABLES=(TBL_BRD_BINDER,")
			.append(this.cabinet.getDatabase().getTableName()).append(',')
			.append(this.cabinet.getDatabase().getTableName() + "_R").append(",")
			.append(this.cabinet.getDatabase().getTableName() + "_DEL");

			String tableNameM = this.cabinet.getDatabase().getTableName() + "_M";
			if(TableUtils.tableExists(tableNameM)){
				oracleTables.append(',').append(tableNameM);
			}

			String tableName4Sort = this.cabinet.getDatabase().getTableName() + "_C";
			if(TableUtils.tableExists(tableName4Sort)){
				oracleTables.append(',').append(tableName4Sort);
			}

			String tableName4READ = this.cabinet.getDatabase().getTableName() + "_READ";
			if (TableUtils.tableExists(tableName4READ)) {
				oracleTables.append(',').append(tableName4READ);
			}

			// Each master table of the binder goes into the dump; restoreOracle later imports only
			// those marked persisted in tbl_brd_master.
			if (Master.isEnabled()) {
				Master master = binder.getMaster();
				if (master != null) {
					List<MasterTable> tables = master.getTables();
					for (MasterTable table : tables) {
						oracleTables.append(',').append(table.getTableName());
					}
				}
			}
			String counterTable = this.cabinet.getDatabase().getTableName() + "_COUNTER";
			if (TableUtils.tableExists(counterTable)) {
				oracleTables.append(',').append(counterTable);
			}


			oracleTables.append (')');

			// The database dump always goes to a temp file that is added to the zip under a fixed
			// name and deleted afterwards or on any failure.
			File oraDump = File.createTempFile("smartdb_oracle_exp_", ".dat");

			long start = System.currentTimeMillis();

			if(SqlUtil.isMySQL()) {

				console.message("backup.message.ora.start", "MySQL");

				try {
					String mysqlTables = oracleTables.toString();
					// Strips the exp syntax. The prefix TABLES=(TBL_BRD_BINDER, is 23 characters
					// and the last character is the closing parenthesis, so for a data table T the
					// list T,T_R,T_DEL remains. TBL_BRD_BINDER is therefore left out of the MySQL
					// dump.
					mysqlTables = mysqlTables.substring(23, mysqlTables.length() - 1);

					List<String> params = new ArrayList<String>();
					params.add("mysqldump");
					params.addAll(mysqlConnect);

					for(String tn : mysqlTables.split(",")){
						params.add(tn);
					}

					// mysqldump writes its SQL straight into the dump file and sends its errors to
					// this console. Because stdout is redirected, the copy to System.out below has
					// nothing to pass on.
					ProcessBuilder exp = new ProcessBuilder(params);

					exp.redirectError(ProcessBuilder.Redirect.INHERIT);
					exp.redirectOutput(oraDump);
					Process p = exp.start();
					IOUtils.copy(p.getInputStream(), System.out);
					System.out.println();

					// Any non-zero exit code of mysqldump counts as failure: the dump is deleted
					// and false is returned.
					if (p.waitFor() != 0
							|| System.getProperty("os.name").startsWith("Win") && p.waitFor() != 0
							&& p.waitFor() != 1) {

						console.error("backup.message.error.oraexp.reterrcode", "MySQL", Integer.valueOf(p.exitValue()));

						IOUtils.copy(p.getInputStream(), System.out);
						System.out.println();

						oraDump.delete();
						return false;
					}

				} catch (Exception e) {
					console.error(e, "backup.message.error.ora.exp", "MySQL");
					oraDump.delete();
					return false;
				}

				console.message("backup.message.oracle.finish", "MySQL",
						Long.valueOf(oraDump.length()), DurationFormatUtils.formatDurationWords(System
								.currentTimeMillis() - start, true, true));

			} else {

				console.message("backup.message.ora.start", "Oracle");

				Process p;

				try {

					// exp gets the connect string, the table list, no statistics and the dump
					// path; stderr is merged into stdout so both are echoed to the console.
					ProcessBuilder exp = new ProcessBuilder("exp", this.oracleConnect,
							oracleTables.toString(),
							"STATISTICS=none",
							"FILE=" + oraDump.getAbsolutePath());
					exp.redirectErrorStream(true);
					p = exp.start();

				} catch (Exception e) {
					console.error(e, "backup.message.error.ora.exp", "Oracle");
					oraDump.delete();
					return false;
				}

				// The output is read to its end before waitFor, which keeps the child process from
				// blocking on a full pipe.
				IOUtils.copy(p.getInputStream(), System.out);
				System.out.println();

				// As with MySQL, any non-zero exit code ends the backup and deletes the dump.
				if (p.waitFor() != 0
						|| System.getProperty("os.name").startsWith("Win") && p.waitFor() != 0
						&& p.waitFor() != 1) {

					console.error("backup.message.error.oraexp.reterrcode", "Oracle", Integer.valueOf(p.exitValue()));

					IOUtils.copy(p.getInputStream(), System.out);
					System.out.println();

					oraDump.delete();
					return false;
				}

				console.message("backup.message.oracle.finish", "Oracle",
						Long.valueOf(oraDump.length()), DurationFormatUtils.formatDurationWords(System
								.currentTimeMillis() - start, true, true));
			}

			// write zip file
			console.message("backup.message.file.exp.start");
			// The timer is reset so the final message reports only the time of the zip step.
			start = System.currentTimeMillis();

			FileOutputStream fos = null;

			try {
				// A failure to open the stream returns false directly, without the outer cleanup.
				fos = new FileOutputStream(outputFile);
			} catch (IOException e) {
				console.error(e, "backup.message.error.files");
				return false;
			}

			// ZipCompress writes entries to fos. If any step inside fails, fos is closed and the
			// exception goes to the outer catch, which deletes the output file.
			ZipCompress zip = new ZipCompress(fos);
			try {

			//add fileService files
			String backupFileServiceZipId = binder.getId() + "_fileServiceFiles.zip";
			// For binders on the local file store, the referenced files are first packed into a
			// separate zip next to the output file, stored at the archive root as
			// <binderId>_fileServiceFiles.zip and then deleted. On restore,
			// extractZippedDefinitions hands that entry back to FileDAO.
			if (SmartdbUtil.isUseSmartDBLocalFileStore(binder)) {
				List<String> fileIds = new BinderDAO().getFileServiceFileIds(binderId);
				File fileServiceFilesZip = FileDAO.getInstance()
						.backupSmartDBLocalToZipFile(
								new File(outputFile.getParent(), backupFileServiceZipId).getAbsolutePath(),
								fileIds.toArray(new String[fileIds.size()])
								);

				zip.add(fileServiceFilesZip, backupFileServiceZipId);
				fileServiceFilesZip.delete();
			}

			// add all binder files to the zip except for:
			// - hidden files "."
			// - backup related files
			Iterator<File> files = FileUtils
					.iterateFiles(this.binderData,
							new NotFileFilter(new PrefixFileFilter(".")),
							new NotFileFilter(new OrFileFilter(new PrefixFileFilter("."),
									new NameFileFilter("smartdb_backup_tool"))));

			// Entry names are paths relative to the data directory: with prefix /d/cab7, the file
			// /d/cab7/a/b.txt becomes a/b.txt, and the +1 drops the separator. The iteration skips
			// files whose names start with a dot and does not enter directories that start with a
			// dot or are named smartdb_backup_tool.
			String prefix = this.binderData.getAbsolutePath();
			String dumpFileName = SqlUtil.isMySQL() ? "mysql_exp.dat" : "oracle_exp.dat";
			while (files.hasNext()) {
				File f = files.next();

				// A file with the current dump name inside the data directory is left out of the
				// binder files.
				if(f.getName().equals(dumpFileName)){
					continue;
				}

				log.info("adding '" + f.getAbsolutePath() + "' to backup file");

				String relPath = f.getAbsolutePath();
				if (relPath.startsWith(prefix)) {
					relPath = relPath.substring(prefix.length() + 1);
				} else {
					log.warn("failed to get relative path for " + relPath);
				}

				zip.add(f, relPath);
			}

			// Tool entries go under smartdb_backup_tool/, and restore extracts the binder files by
			// skipping exactly this prefix.
			zip.add(oraDump, "smartdb_backup_tool/" + dumpFileName);
			oraDump.delete();

			for (File f : xmlFiles) {
				// Everything from the first dot of the temp file name onward is replaced with
				// .xml, so for example a.b.tmp becomes a.xml.
				zip.add(f, "smartdb_backup_tool/" + f.getName().replaceFirst("\\..*", ".xml"));
				f.delete();
			}

			if (jobJsonFile != null) {
				zip.add(jobJsonFile, "smartdb_backup_tool/jobs.json");
				jobJsonFile.delete();
			}

			zip.close();
			} catch (Exception e) {
				IOUtils.closeQuietly(fos);
				throw e;
			}

			// An empty archive counts as failure but the file is left in place.
			if (outputFile.length() == 0L) {
				return false;
			} else {
				console.message("backup.message.filsexp.finish",
						String.valueOf(binderId), this.bindername, Long.valueOf(outputFile.length()), 
						DurationFormatUtils.formatDurationWords(System.currentTimeMillis()
								- start, true, true));
				return true;
			}

		} catch (Exception e) {
			console.error(e.toString());
			outputFile.delete();
			return false;
		}
	}

	/**
	 * Restore one binder from inputFile.
	 *
	 * @param  inputFile Zip file of backup
	 * @param  isCreateIndex Add Luxor Index or not
	 * @return Restore success or not
	 */
	public boolean restore(Console console, Long binderId, File inputFile, boolean isCreateIndex) {

		// When the process runs as any OS user other than the one named in the test, a banner is
		// printed and the restore continues only after an explicit yes at a prompt that defaults
		// to no.
		if (!"hibiki".equals(System.getProperty("user.name"))) {
			console.println("***********************************************");
			console.message("binderbackup.message.runcommand");
			console.println("***********************************************");

			if (!Main.promptBoolean("Continue?", false)) {
				return false;
			}
		}

		if (!init(console)) {
			return false;
		}

		// check if restore is allowed (new binder count vs. license)
		try {
			// Restoring adds a binder, so the binder license checker must allow one more; a failed
			// check or a failed lookup stops the restore before the archive is read.
			LicenseManager man = LicenseManager.getInstance();
			LicenseChecker checker =
					man.getLicenseChecker(LicenseManager.CheckFor.BINDER);

			if (!checker.canCreate()) {
				console.message("restore.message.binderLicenseLimit", "");
				return false;
			}

		} catch (Exception e) {
			console.error(e, "restore.error.checkLicense");
			return false;
		}

		String stringName = "";

		// read the binder row from the backup file
		RowSet brd_binder;
		try {
			ZipFile zip = new ZipFile(inputFile);

			// Only the first row of the tbl_brd_binder rowset is used, and its binder_id must
			// equal the requested id, so a backup of binder 42 cannot be restored as binder 43.
			// The rowset stays open as brd_binder and is reused later for the cabinet id and the
			// final insert.
			brd_binder = WebRowSetHandler.unzip(zip, "tbl_brd_binder");

			zip.close();
			brd_binder.absolute(1);
			long bid = brd_binder.getLong("binder_id");
			stringName = brd_binder.getString("name");//add binder Name
			if (bid != binderId.longValue()) {
				console.message("restore.message.error.notEqualDbId", String.valueOf(bid), String.valueOf(binderId));
				return false;
			}

		} catch (Exception e) {
			console.error(e, "backup.message.error.take.tablefile");
			return false;
		}


		// PRE-CHECK 1: does this binder exist and is it not purged, than stop by notice: 
		DatabaseSessionQueryRunner qcheck = new DatabaseSessionQueryRunner();

		try {
			// Any row with this id, deleted or not, stops the restore; a query error also returns
			// false, with no message.
			Object checkid = qcheck.query("select binder_id from tbl_brd_binder where binder_id = ?",
					new ScalarHandler<Object>(), binderId);
			if (checkid != null) {
				console.message("restore.message.nopurge", String.valueOf(binderId), stringName);//add binder Name
				return false;
			}

		} catch (SQLException e3) {
			return false;
		}


		String s = null;

		try {
			console.message("restore.message.confirmfiles", String.valueOf(binderId), inputFile.getPath());
			s = Tool.readLine();
		} catch (IOException e1) {
			e1.printStackTrace(System.err);
		}

		// The same confirmation rule as in backup applies.
		if (!"yes".equals(s) && !"y".equals(s) && !"Yes".equals(s) && !"Y".equals(s)) {
			return false;
		}

		// next PRE-CHECK 2: if this binder exists and is not deleted, populate this.cabinet 
		// with check(), otherwise insert the binder and cabinet rows from the backup first
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();

		try {

			// A live binder only needs check() to load its cabinet. Otherwise the binder and
			// cabinet rows from the backup are inserted first, because check() reads them.
			Object check = q.query("select binder_id from tbl_brd_binder where binder_id = ? and del_flag = 0",
					new ScalarHandler<Object>(), binderId);

			if (check != null) {

				if (!check(console, binderId)) {
					return false;
				}

			} else {

				// A restored id above the sequence's current number is refused: CUR_NUM 120 with
				// binder 130 stops with TooLow, while an id at or below 120 passes.
				long bSeq = LongSet.convertToLong(q.query("SELECT CUR_NUM FROM TBL_HBK_SEQUENCE WHERE SEQ_NAME=?",
						new ScalarHandler<Object>(), "brd_binder_id"));
				if (bSeq < binderId) {
					console.error("restore.message.error.binderId.TooLow", String.valueOf(bSeq));
					return false;
				}


				// delete the old cabinet entry using the same base dir
				q.update("delete from tbl_cab_cabinet where base_dir in " 
						+ "(select base_dir from tbl_brd_binder where binder_id = ?)", binderId);

				// to ensure we do not reuse an used cabinet id, check that it is not there

				Object checkDbId = q.query("select cab_id from tbl_cab_cabinet where cab_id = ?",
						new ScalarHandler<Object>(), Long.valueOf(brd_binder.getLong("cabinet_id")));// get cabinet_id from brd_binder

				// A live cabinet that already uses the backup's cabinet_id stops the restore,
				// since restoring would overwrite that cabinet.
				if (checkDbId != null) {

					console.error("restore.message.error.usedDbId", String.valueOf(checkDbId));
					return false;
				}

				// remove a deleted entry of this binder
				q.update("delete from tbl_brd_binder where binder_id = ? and del_flag = 1", binderId);

				// Inserted straight from the backup rowset so that check() can find it.
				// restoreMySQL and restoreOracle then hide these rows and later replace them.
				insertFromRowset(q, "tbl_brd_binder", brd_binder);

				// we first need to restore the cabinet
				ZipFile zip = new ZipFile(inputFile);
				// The cabinet row is read through a second ZipFile handle, because the first one
				// was closed after the binder row was read.
				insertFromRowset(q, "tbl_cab_cabinet", WebRowSetHandler.unzip(zip, "tbl_cab_cabinet"));
				zip.close();

				// now we can check on the newly restored binder
				if (!check(console, binderId)) { // this will setup cabinet, also for new binders

					return false;
				}
			}

		} catch (Exception e) { // on any unexpected error, just stop here

			console.error(e, "restore.message.error.checkExistingBinder");

			return false;
		}


		// okay carries the import result; the indexing and the cleanup below still run after a
		// failure.
		boolean okay = false;

		// final step: based on the above checks in the database, import 
		// the database contents and the binder folder to complete 
		if(SqlUtil.isMySQL()){
			okay = restoreMySQL(console, binderId, inputFile, brd_binder);
		}else{
			okay = restoreOracle(console, binderId, inputFile, brd_binder);
		}


		// add full text search index
		if (isCreateIndex) {

			// Indexing runs in one session transaction, and any failure only warns, leaving okay
			// as it was.
			DatabaseSession db = Application.getHibikiApplication()
					.getDatabaseSession();

			try {
				db.beginTransaction();

				// add binder index
				if (FullTextSearchExecutor.getInstance().isLuxorService()) {

					// With the full-text service, the binder is indexed first and then each record
					// whose del_flag is 0, one at a time with a console line per record. Otherwise
					// the whole cabinet is queued with IndexWatcher.
					String indexType = "Binder";
					FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(
							indexType, FullTextSearchExecutor.Option.INSERT, binderId);
					FullTextSearchExecutor.getInstance().index(db, param);

					Object tableName = new DatabaseSessionQueryRunner(db).query(
							"select table_name from tbl_brd_binder " +
									"where binder_id=? and del_flag=0",
									ImprovedScalarHandler.stringHandler,
									binderId);
					if (tableName != null) {

						// table_name from the restored binder row names the data table whose
						// records are indexed.
						List<Long> recordIds = (List<Long>) new DatabaseSessionQueryRunner(db).query(
								"select RECORD_ID from " + tableName.toString() + " where del_flag=0",
								new ImprovedScalarListHandler(Long.class));

						if (recordIds != null) {
							// Records are indexed under the cabinet's db id rather than under the
							// binder id.
							long dbId = new BinderDAO().getDbIdFromBinderId(binderId);

							for (Long recordId : recordIds) {
								indexType = "DataRecord";
								param = new FullTextSearchExecutor.IndexParameter(
										indexType, FullTextSearchExecutor.Option.INSERT,
										Long.valueOf(dbId), recordId);

								FullTextSearchExecutor.getInstance().index(db, param);

								console.message("restore.message.luxor.recordID", recordId);
							}
						}

					}


				}else{
					IndexWatcher.addToQueue(new DatabaseSessionQueryRunner(db), "SmartCabinet",
							String.valueOf(cabinet.getId()), System.currentTimeMillis());
				}


				db.commit();
			} catch (Exception e) {
				console.warn(e,"restore.message.error.queueIndex");
			}
		}// End of full text search index add


		try {
			// restore finally or remove invisible data

			new DatabaseSessionQueryRunner().update("delete from tbl_brd_binder where binder_id = ?",  - binderId.longValue());

			// Removes the hidden copies that restoreMySQL and restoreOracle made by negating the
			// ids: binder 42 with cabinet 7 leaves rows -42 and -7 to delete here. The cursor is
			// reset before cabinet_id is read. Failures are reported as fatal but do not change
			// the result.
			brd_binder.absolute(1);
			// get old db_id from  proper selected table rowset
			new DatabaseSessionQueryRunner().update("delete from TBL_CAB_CABINET where CAB_ID = ?",  - brd_binder.getLong("cabinet_id"));

		} catch (Exception f) {

			console.fatal(f, "restore.message.error.deleteTemporaryData");

		}

		return okay;
	}

	/**
	 * Restores on MySQL. It checks the cabinet id, extracts mysql_exp.dat to a temp file, hides
	 * the current binder and cabinet rows by negating their ids, and replays the dump through the
	 * mysql client. It then swaps in the data directory from the archive and replaces the binder's
	 * rowset tables. It returns false at the first failing stage; the final rowset steps all run
	 * and are combined into the result.
	 */
	private boolean restoreMySQL(Console console, Long binderId, File inputFile, RowSet brd_binder){

		// The start time tags the renamed copy of the old data directory.
		String now = String.valueOf(System.currentTimeMillis());


		// extract the dump file from zip, make it available as a 
		// temporary file during import:
		File oraDump;


		// prepare backup zip file for import/binder data
		try {

			ZipFile zip = new ZipFile(inputFile);

			brd_binder.absolute(1);
			long dbId = brd_binder.getLong("cabinet_id");

			// The backup's cabinet_id must match the cabinet loaded by check(); for a newly
			// inserted binder, both come from the same rowset.
			if (dbId != this.cabinet.getId()) {
				console.error("restore.message.error.notEqualDbId", 
						String.valueOf(dbId), String.valueOf(this.cabinet.getId()));
				return false;
			}

			try {
				// load dump file in zip
				oraDump = File.createTempFile("smartdb_restore", ".dat");

				// A backup taken on Oracle has no mysql_exp.dat entry, so it fails here.
				ZipArchiveEntry oraDumpEntry = zip.getEntry("smartdb_backup_tool/mysql_exp.dat");
				if (oraDumpEntry == null) {
					console.error("restore.message.error.extractTableData");
					return false;
				}

				FileOutputStream oraDumpOut = new FileOutputStream(oraDump);
				IOUtils.copy(zip.getInputStream(oraDumpEntry), oraDumpOut);
				oraDumpOut.close();
			} catch (Exception e) {
				console.error(e, "restore.message.error.extractTableData");
				return false;
			} finally {
				zip.close();
			}

		} catch (Exception e) {
			console.error(e, "backup.message.error.read.file");
			return false;
		}

		// start changing the database, first we hide the binder
		try {
			// restore finally or remove invisible data

			new DatabaseSessionQueryRunner().update("delete from tbl_brd_binder where binder_id = ?", - binderId.longValue());

			// Leftover negative rows from an earlier run are removed first, so the negation below
			// cannot collide with them.
			new DatabaseSessionQueryRunner().update("delete from TBL_CAB_CABINET where CAB_ID = ?",  - brd_binder.getLong("cabinet_id"));

			// hide the binder and cabinet by negating their ids
			new DatabaseSessionQueryRunner().update("update tbl_brd_binder set binder_id = ? where binder_id = ?",  - binderId.longValue(), binderId);

			// Negating hides the rows, so binder 42 becomes -42 and cabinet 7 becomes -7;
			// restore() deletes these rows after the import.
			new DatabaseSessionQueryRunner().update("update TBL_CAB_CABINET set  CAB_ID = ? where CAB_ID = ?",  - brd_binder.getLong("cabinet_id"), Long.valueOf(brd_binder.getLong("cabinet_id")));

		} catch (SQLException e) {
			console.error(e, "restore.message.error.binderInvisble");
			return false;
		}


		// invalidate any binder cache files, since these will be changed after the import
		killBinderCache(binderId);


		try {
			console.message("backup.message.start", "MySQL");
			long start = System.currentTimeMillis();



			List<String> params = new ArrayList<String>();
			params.add("mysql");
			params.addAll(mysqlConnect);

			// The mysql client reads the dump file as stdin and uses the same host and database
			// arguments as the backup.
			ProcessBuilder exp = new ProcessBuilder(params);

			exp.redirectErrorStream(true);
			exp.redirectInput(oraDump);
			Process p = exp.start();
			IOUtils.copy(p.getInputStream(), System.out);
			System.out.println();

			// Exit code 0 or 3 is accepted and any other code returns false; the finally block
			// deletes the temp dump either way.
			if (p.waitFor() != 0
					&& p.exitValue() != 3
					) {
				return false;
			}

			console.message("backup.message.info.finish", "MySQL", "[" + binderId + "] '" + brd_binder.getString("name") + "'", 
					DurationFormatUtils.formatDurationWords(System
							.currentTimeMillis() - start, true, true));


		} catch (Exception e) {
			console.error(e, "backup.message.error.oraimp", "MySQL");
			return false;
		}finally {
			oraDump.delete();
		}

		boolean okay = true;

		// when imports have succeeded, continue to restore the binder data:
		File backupBinderData = null;
		// The old data directory is renamed to <name>_backup_<start time> beside it, so it can be
		// put back if extraction fails.
		if (okay && this.binderData.exists()) {
			// save/rename the old binder data dir

			backupBinderData = new File(this.binderData.getParentFile(),
					this.binderData.getName() + "_backup_" + now);

			if (!this.binderData.renameTo(backupBinderData)) {
				console.error("restore.message.error.createTempDataDir", this.binderData);
				backupBinderData = null;
				okay = false;
			}
		}

		if (okay) {
			try {
				// forceMkdir also creates any missing parents. A failure here or during extraction
				// marks the restore as failed.
				FileUtils.forceMkdir(this.binderData); // create and copy zipped backup dir
				extractZippedDefinitions(console, inputFile, this.binderData);
			} catch (Exception e) {
				okay = false;
				console.error(e, "backup.message.error.data.failed", this.binderData);
			}
		}


		// on any error, restore backup to get binder data consistent
		if (!okay) {

			// delete imports, restore data directory
			if (backupBinderData != null) {
				// Rollback deletes the partly extracted directory and moves the renamed copy back.
				// A failed move is fatal because the original files then remain under the _backup_
				// name.
				try {
					FileUtils.deleteDirectory(this.binderData);
				} catch (Exception e) {
					console.error(e, "restore.message.error.restoreDataDirCleanup", this.binderData);
				}

				if (!backupBinderData.renameTo(this.binderData)) {
					console.fatal("restore.message.error.restoreDataDirAfterCleanup", 
							this.binderData);
				}
			}

			// remove the restored binder and cabinet entries
			try {
				// The rows under the real ids are removed; the negated copies stay behind for
				// restore() to delete.
				new DatabaseSessionQueryRunner().update("delete from tbl_brd_binder where binder_id = ?", binderId);

				new DatabaseSessionQueryRunner().update("delete from TBL_CAB_CABINET where CAB_ID = ?",  brd_binder.getLong("cabinet_id"));
			} catch (SQLException e) {
				console.error(e, "restore.message.error.binderInvisble");
			}

			return false;
		}


		// load the rowsets into the Smartdb data structures one by one 
		if (okay) {

			try {
				// Each step is combined with &=, which does not short-circuit, so every table is
				// attempted even after one fails. tbl_brd_binder is replaced here as a whole
				// rowset, because the MySQL dump does not contain it.
				ZipFile zip = new ZipFile(inputFile);

				okay &= restoreFromRowset(console, "tbl_brd_binder", "binder_id", binderId, zip);

				okay &= restoreFromRowset(console, "tbl_brd_binder_admin", "owner_id", binderId, zip);

				okay &= restoreFromRowset(console, "tbl_brd_binder_viewer", "owner_id", binderId, zip);

				okay &= restoreFromRowset(console, "tbl_brd_binder_pickup", "binder_id", binderId, zip);

				okay &= restoreFromRowset(console, "tbl_brd_binder_role", "binder_id", binderId, zip);

				okay &= restoreFromRowset(console, "tbl_cab_cabinet", "cab_id", this.cabinet.getId(), zip);

				okay &= restoreFromRowset(console, "tbl_cab_comments", "db_id", this.cabinet.getId(), zip);

				okay &= restoreFromRowset(console, "tbl_cab_seq_number", "db_id", this.cabinet.getId(), zip);

				// Jobs are recreated from jobs.json; a missing entry counts as success.
				okay &= restoreJobs(console, zip);

				// Restore binder key and storage type for 3.4.4 or later
				try {
					RowSet data = WebRowSetHandler.unzip(zip, "tbl_brd_binder_properties");
					if (data != null) {
						okay &= restoreBinderKey(zip, console, data);
						okay &= restoreBinderFileStoreType(zip, console, data);
					}
				} catch (IOException e) {// Backup data not contain tbl_brd_binder_properties
					// If reading tbl_brd_binder_properties throws an IOException, only a warning
					// is logged. The file, link and rich-text steps below still run.
					log.warn("This backup file may got before Ver.3.4.4.");
				}

				// File and link rows are matched against the data table that was just imported, so
				// these steps must come after the import.
				String datatableName = this.cabinet.getDatabase().getTableName();

				okay &= restoreFromRowsetforFileLink(console, datatableName, 6 , zip);

				okay &= restoreFromRowsetforFileLink(console, datatableName, 12, zip);

				// restore rtf file list
				okay &= restoreFromRowset(console, "tbl_brd_richtext_file", "binder_id", binderId,
						zip);

				zip.close();

			} catch (Exception e) {
				console.error(e, "restore.message.error.openRestoreTableRows");
				okay = false;
			}
		}

		return okay;
	}

	/**
	 * Restores on Oracle. It extracts oracle_exp.dat, checks which tables the dump holds, hides
	 * the binder and cabinet rows, imports each table under a TMP_IMPORT_<time> name and swaps in
	 * the data directory. It then renames the live tables to TMP_BRD_BACKUP_ names, moves the
	 * imported ones into their place and imports indexes and master tables. Finally it replays the
	 * rowsets, checks the primary keys and re-inserts the binder row to make the binder visible.
	 */
	private boolean restoreOracle(Console console, Long binderId, File inputFile, RowSet brd_binder){

		String now = String.valueOf(System.currentTimeMillis());

		// extract the dump file from zip, make it available as a 
		// temporary file during import:
		File oraDump;


		// prepare backup zip file for import/binder data
		try {

			ZipFile zip = new ZipFile(inputFile);

			brd_binder.absolute(1);
			long dbId = brd_binder.getLong("cabinet_id");
			if (dbId != this.cabinet.getId()) {
				console.error("restore.message.error.notEqualDbId", 
						String.valueOf(dbId), String.valueOf(this.cabinet.getId()));
				return false;
			}


			try {
				// load dump file in zip
				oraDump = File.createTempFile("smartdb_restore", ".dat");

				ZipArchiveEntry oraDumpEntry = zip.getEntry("smartdb_backup_tool/oracle_exp.dat");
				if (oraDumpEntry == null) {
					console.error("restore.message.error.extractTableData");
					return false;
				}

				FileOutputStream oraDumpOut = new FileOutputStream(oraDump);
				IOUtils.copy(zip.getInputStream(oraDumpEntry), oraDumpOut);
				oraDumpOut.close();
			} catch (Exception e) {
				console.error(e, "restore.message.error.extractTableData");
				return false;
			} finally {
				zip.close();
			}


		} catch (Exception e) {
			console.error(e, "backup.message.error.read.file");
			return false;
		}

		// Oracle treats unquoted names case-insensitively, so _r and _R, and _c and _C, name the
		// same tables below.
		String datatableName = this.cabinet.getDatabase().getTableName();
		String r_table = datatableName + "_r";
		String m_table = datatableName + "_M";
		boolean existMTableinZip = true;
		String c_table = datatableName + "_c";
		boolean existCTableinZip = true;
		String read_table = datatableName + "_READ";
		boolean existReadTableinZip = true;
		String del_table = datatableName + "_DEL";
		boolean existDelTableinZip = true;
		String counter_table = datatableName + "_COUNTER";
		boolean existCounterTableinZip = true;

		// OracleImport works on the extracted dump: first to list its tables, later to import
		// tables and indexes.
		OracleImport oraImp = new OracleImport(oracleConnect, oraDump);
		try {

			// The data table and its _R table are required. _M, _C, _READ, _DEL and _COUNTER are
			// optional, and their flags steer the later import, install, index and primary key
			// steps.
			if (!oraImp.containsTable(datatableName)) {
				console.error("backup.message.tabledata", datatableName);
				return false;
			}

			if (!oraImp.containsTable(r_table)) {
				console.error("backup.message.error.notexist.table" + r_table);
				return false;
			}

			if (!oraImp.containsTable(m_table)) {
				existMTableinZip = false;
			}

			if (!oraImp.containsTable(c_table)) {
				existCTableinZip = false;
			}

			if (!oraImp.containsTable(read_table)) {
				existReadTableinZip = false;
			}

			if (!oraImp.containsTable(del_table)) {
				console.println("backup.message.error.notexist.table" + del_table);
				existDelTableinZip = false;
			}

			if (!oraImp.containsTable(counter_table)) {
				existCounterTableinZip = false;
			}

		} catch (Exception e) {
			console.error(e, "backup.message.error.import");
			return false;
		}

		// hide the binder and cabinet during the import
		try {
			// restore finally or remove invisible data
			new DatabaseSessionQueryRunner().update("delete from tbl_brd_binder where binder_id = ?", - binderId.longValue());

			// Leftover negative rows are cleared first, as in restoreMySQL.
			new DatabaseSessionQueryRunner().update("delete from TBL_CAB_CABINET where CAB_ID = ?",  - brd_binder.getLong("cabinet_id"));

			// Negation uses the row's own value here, so binder 42 becomes -42; the failure path
			// below flips it back the same way.
			new DatabaseSessionQueryRunner().update("update tbl_brd_binder set binder_id = -binder_id where binder_id = ?", binderId);

			new DatabaseSessionQueryRunner().update("update TBL_CAB_CABINET set  CAB_ID = -CAB_ID where CAB_ID = ?",  Long.valueOf(brd_binder.getLong("cabinet_id")));

		} catch (SQLException e) {
			console.error(e, "restore.message.error.binderInvisble");
			return false;
		}


		// import data into newly named table, then rename old table and move 
		// new table into place


		// invalidate any binder cache files, since these will be changed after the import
		killBinderCache(binderId);


		boolean hadDatatable = true;
		boolean hadRTable = true;
		boolean hadMTable = true;
		boolean hadCTable = true;
		boolean hadReadTable = true;
		boolean hadDelTable = true;
		boolean hadCounterTable = true;
		boolean okay = true;

		// All imported tables share this prefix, with the suffixes _r, _M, _c, _READ, _DEL and
		// _CNT, so the cleanup and install steps can find them.
		String importTableName = "TMP_IMPORT_" + now;
		try {
			// import rows into temp table

			console.message("backup.message.start", "Oracle");
			long start = System.currentTimeMillis();


			// importTableAs returns whether the table was imported; the had... flags decide which
			// live tables are renamed aside later.
			hadDatatable = oraImp.importTableAs(datatableName, importTableName);
			console.message("backup.message.info.finish", "Oracle", datatableName,
					DurationFormatUtils.formatDurationWords(System
							.currentTimeMillis() - start, true, true));

			// validate the db id to avoid restoring a binder from another server
			Number dbId = (Number) new DatabaseSessionQueryRunner().query("select db_id from " + importTableName, new ScalarHandler<Object>());
			// The db_id of the first row of the imported table must equal the cabinet's database
			// id, so 12 against 15 throws and fails the import. An empty table gives null and
			// passes.
			if (dbId != null && dbId.longValue() != this.cabinet.getDatabase().getId()) {

				throw new IllegalStateException(
						String.format("the binder backup has db_id = %d, you cannot import to db_id = %d",
								dbId, Long.valueOf(this.cabinet.getDatabase().getId())));
			} 

			start = System.currentTimeMillis();

			hadRTable = oraImp.importTableAs(r_table, importTableName + "_r");
			if (existMTableinZip){
				hadMTable = oraImp.importTableAs(m_table, importTableName + "_M");
			}
			if (existCTableinZip) {
				hadCTable = oraImp.importTableAs(c_table, importTableName +  "_c");
			}
			if (existReadTableinZip) {
				hadReadTable = oraImp.importTableAs(read_table, importTableName +  "_READ");
			}
			if ( existDelTableinZip ) {
				hadDelTable = oraImp.importTableAs(del_table, importTableName +  "_DEL");
			} else {
				// Without a _DEL table in the dump, the flag follows whether a live _DEL table
				// exists.
				hadDelTable = TableUtils.tableExists(del_table);
			}
			if (existCounterTableinZip) {
				hadCounterTable = oraImp.importTableAs(counter_table, importTableName + "_CNT");
			}

		} catch (Exception e) {
			okay = false;
			console.error(e, "backup.message.error.oraimp", "Oracle");
		}



		// when imports have succeeded, continue to restore the binder data:
		File backupBinderData = null;
		// The same directory swap as in restoreMySQL.
		if (okay && this.binderData.exists()) {
			// save/rename the old binder data dir
			backupBinderData = new File(this.binderData.getParentFile(),
					this.binderData.getName() + "_backup_" + now);
			if (!this.binderData.renameTo(backupBinderData)) {
				console.error("restore.message.error.createTempDataDir", this.binderData);
				backupBinderData = null;
				okay = false;
			}
		}

		if (okay) {
			try {
				FileUtils.forceMkdir(this.binderData); // create and copy zipped backup dir

				extractZippedDefinitions(console, inputFile, this.binderData);

			} catch (Exception e) {
				okay = false;
				console.error(e, "backup.message.error.data.failed", this.binderData);
			}
		}



		// on any error, restore backup to get binder data consistent
		if (!okay) {

			// make binder visible again
			try {

				// Rollback flips the negated ids back, so -42 becomes 42 again and the binder is
				// visible with its old tables, which have not been renamed yet.
				new DatabaseSessionQueryRunner().update("update tbl_brd_binder set binder_id = -binder_id where binder_id = ?",  - binderId.longValue());

				// get old db_id from  proper selected table rowset
				new DatabaseSessionQueryRunner().update("update TBL_CAB_CABINET set  CAB_ID = -CAB_ID where CAB_ID = ?",  - brd_binder.getLong("cabinet_id"));

			} catch (Exception f) {
				console.fatal(f, "restore.message.fatal.restoreBinderVisible");
			}

			// delete temporary data and files

			oraDump.delete();

			// delete imports, restore data directory, remove imported tables
			if (backupBinderData != null) {
				try {
					FileUtils.deleteDirectory(this.binderData);
				} catch (Exception e) {
					console.error(e, "restore.message.error.restoreDataDirCleanup", this.binderData);
				}

				if (!backupBinderData.renameTo(this.binderData)) {
					console.fatal("restore.message.error.restoreDataDirAfterCleanup", 
							this.binderData);
				}
			}

			// Every TMP_IMPORT_ table that may exist is dropped; cleanTempTable skips tables that
			// were never created.
			cleanTempTable(console, importTableName);
			cleanTempTable(console, importTableName + "_R");

			if (existMTableinZip) {
				cleanTempTable(console, importTableName + "_M");
			}

			if (existCTableinZip) {
				cleanTempTable(console, importTableName + "_C");
			}

			if (existReadTableinZip) {
				cleanTempTable(console, importTableName + "_READ");
			}

			if (existDelTableinZip) {
				cleanTempTable(console, importTableName + "_DEL");
			}

			if (existCounterTableinZip) {
				cleanTempTable(console, importTableName + "_CNT");
			}

			return false;
		}


		// rename the old data tables to backup tables, to allow a roll-back:

		if (hadDatatable) {
			try {
				// The live table is kept as TMP_BRD_BACKUP_<binderId> to allow a roll-back. An
				// existing table with that name stops the restore instead of being overwritten.
				String backupTableName = "TMP_BRD_BACKUP_" + String.valueOf(binderId);

				// safe-check, if the .. table exists, stop.
				if (TableUtils.tableExists(backupTableName)) {
					console.message("restore.message.err.backupFile.exists", backupTableName);
					return false;
				} else {
					// rename the old table and drop its indexes: 
					new DatabaseSessionQueryRunner().update("ALTER TABLE " + datatableName + " RENAME TO " + backupTableName);

					// The renamed copy loses its primary key and indexes and keeps only its data
					// for a roll-back.
					dropIndexes(console, backupTableName);
				}
			} catch (Exception e) {
				console.error(e, "restore.message.error.createTempDataTable", datatableName);
				return false;
			}
		}

		if (hadRTable) {
			try {
				String backupTableName = "TMP_BRD_BACKUP_R_" + String.valueOf(binderId);

				// safe-check, if the .. table exists, stop.
				if (TableUtils.tableExists(backupTableName)) {
					console.message("restore.message.err.backupFile.exists", backupTableName);
					return false;
				} else {
					new DatabaseSessionQueryRunner().update("ALTER TABLE " + r_table + " RENAME TO " + backupTableName);

					dropIndexes(console, backupTableName);
				}

			} catch (Exception e) {
				console.error(e, "restore.message.error.createTempDataTable", r_table);

				// try clean existing temp table
				try {
					// When the rename failed, the live table is dropped so the imported table can
					// take its name below.
					if (TableUtils.tableExists(r_table)) {
						new DatabaseSessionQueryRunner().update("DROP TABLE " + r_table);
					}
				} catch (Exception f) {
					console.error(f, "restore.message.error.deleteDataTable", r_table);
					return false;
				}
			}
		}

		if (existMTableinZip) {
			if (hadMTable) {
				try {
					String backupTableName = "TMP_BRD_BACKUP_M_" + String.valueOf(binderId);

					// safe-check, if the .. table exists, stop.
					if (TableUtils.tableExists(backupTableName)) {
						console.message("restore.message.err.backupFile.exists", backupTableName);
						return false;
					} else {
						new DatabaseSessionQueryRunner().update("ALTER TABLE " + m_table + " RENAME TO " + backupTableName);

						dropIndexes(console, backupTableName);
					}
				} catch (Exception e) {
					console.error(e, "restore.message.error.createTempDataTable", m_table);

					// try clean existing temp table
					try {
						if (TableUtils.tableExists(m_table)) {
							new DatabaseSessionQueryRunner().update("DROP TABLE " + m_table);
						}
					} catch (Exception f) {
						console.error(f, "restore.message.error.deleteDataTable", m_table);
						return false;
					}
				}
			}
		}

		if (existCTableinZip) {
			if (hadCTable) {
				try {
					String backupTableName = "TMP_BRD_BACKUP_C_" + String.valueOf(binderId);

					// safe-check, if the .. table exists, stop.
					if (TableUtils.tableExists(backupTableName)) {
						console.message("restore.message.err.backupFile.exists", backupTableName);
						return false;
					} else {
						new DatabaseSessionQueryRunner().update("ALTER TABLE " + c_table + " RENAME TO " + backupTableName);

						dropIndexes(console, backupTableName);
					}
				} catch (Exception e) {
					console.error(e, "restore.message.error.createTempDataTable", c_table);

					// try clean existing temp table
					try {
						if (TableUtils.tableExists(c_table)) {
							new DatabaseSessionQueryRunner().update("DROP TABLE " + c_table);
						}
					} catch (Exception f) {
						console.error(f, "restore.message.error.deleteDataTable", c_table);
						return false;
					}
				}
			}
		}

		if (existReadTableinZip) {
			if (hadReadTable) {
				try {
					String backupTableName = "TMP_BRD_BACKUP_READ_" + String.valueOf(binderId);

					// safe-check, if the .. table exists, stop.
					if (TableUtils.tableExists(backupTableName)) {
						console.message("restore.message.err.backupFile.exists", backupTableName);
						return false;
					} else {
						new DatabaseSessionQueryRunner().update("ALTER TABLE " + read_table + " RENAME TO " + backupTableName);

						dropIndexes(console, backupTableName);
					}
				} catch (Exception e) {
					console.error(e, "restore.message.error.createTempDataTable", read_table);

					// try clean existing temp table
					try {
						if (TableUtils.tableExists(read_table)) {
							new DatabaseSessionQueryRunner().update("DROP TABLE " + read_table);
						}
					} catch (Exception f) {
						console.error(f, "restore.message.error.deleteDataTable", read_table);
						return false;
					}
				}
			}
		}

		if (hadDelTable) {
			try {
				String backupTableName = "TMP_BRD_BACKUP_DEL_" + String.valueOf(binderId);

				// safe-check, if the .. table exists, stop.
				if (TableUtils.tableExists(backupTableName)) {
					console.message("restore.message.err.backupFile.exists", backupTableName);
					return false;
				} else {
					new DatabaseSessionQueryRunner().update("ALTER TABLE " + del_table + " RENAME TO " + backupTableName);
					dropIndexes(console, backupTableName);
				}
			} catch (Exception e) {
				console.error(e, "restore.message.error.createTempDelTable", del_table);

				// try clean existing temp table
				try {
					if (TableUtils.tableExists(del_table)) {
						new DatabaseSessionQueryRunner().update("DROP TABLE " + del_table);
					}
				} catch (Exception f) {
					console.error(f, "restore.message.error.deleteDataTable", del_table);
					return false;
				}
			}
		}

		if (existCounterTableinZip) {
			if (hadCounterTable) {
				try {
					// The same rename-aside pattern is applied to the counter table.
					String backupTableName = "TMP_BRD_BACKUP_COUNTER_" + binderId;
					// safe-check, if the .. table exists, stop.
					if (TableUtils.tableExists(backupTableName)) {
						console.message("restore.message.err.backupFile.exists", backupTableName);
						return false;
					} else {
						new DatabaseSessionQueryRunner().update("ALTER TABLE " + counter_table + " RENAME TO " + backupTableName);
						dropIndexes(console, backupTableName);
					}
				} catch (Exception e) {
					console.error(e, "restore.message.error.createTempDataTable", counter_table);
					// try clean existing temp table
					try {
						if (TableUtils.tableExists(counter_table)) {
							new DatabaseSessionQueryRunner().update("DROP TABLE " + counter_table);
						}
					} catch (Exception f) {
						console.error(f, "restore.message.error.deleteDataTable", counter_table);
						return false;
					}
				}
			}
		}

		// when last attempting to prepare for a roll-back has succeeded, install the new binder data:

		try {
			// Installs the imported tables under the live names. A failure only clears okay, so
			// the later steps that check okay are skipped, while the primary key checks and the
			// final binder insert still run.
			new DatabaseSessionQueryRunner().update("ALTER TABLE " + importTableName + " RENAME TO " 
					+ datatableName);
			new DatabaseSessionQueryRunner().update("ALTER TABLE " + importTableName + "_R RENAME TO " 
					+ r_table);

			if (existMTableinZip) {
				new DatabaseSessionQueryRunner().update("ALTER TABLE " + importTableName + "_M RENAME TO " 
						+ m_table);
			}

			if (existCTableinZip) {
				new DatabaseSessionQueryRunner().update("ALTER TABLE " + importTableName + "_C RENAME TO " 
						+ c_table);
			}

			if (existReadTableinZip) {
				new DatabaseSessionQueryRunner().update("ALTER TABLE " + importTableName + "_READ RENAME TO " 
						+ read_table);
			}

			if (existDelTableinZip) {
				new DatabaseSessionQueryRunner().update("ALTER TABLE " + importTableName + "_DEL RENAME TO " 
						+ del_table);
			}

			if (existCounterTableinZip) {
				new DatabaseSessionQueryRunner().update("ALTER TABLE " + importTableName + "_CNT RENAME TO " 
						+ counter_table);
			}

		} catch (Exception e) {
			okay = false;
			log.error("failed to install the restored data table " + importTableName + " as " + datatableName, e);
		}

		// restore persisted master tables
		boolean masterPkOk = true;
		if (Master.isEnabled() && okay) {
			try {

				ZipFile zip = new ZipFile(inputFile);

				// Master tables are imported only for masters marked persisted in the backup's
				// tbl_brd_master. A name missing from the dump throws and fails this step, and the
				// primary key results are collected in masterPkOk.
				for (String masterTableName : getMasterTableNamesForRestore(zip)) {

					if (oraImp.containsTable(masterTableName)) {
						oraImp.importTable(masterTableName);
						oraImp.importIndexes(masterTableName);
						masterPkOk &= checkPrimaryKeyIndex(console, masterTableName);

					} else {
						throw new IllegalStateException(
								"backup file does not contain master table " + masterTableName);
					}
				}

			} catch (Exception e) {
				log.error("failed to restore master tables. ", e);
				okay = false;
			}
		}


		if (okay) {
			// Indexes are recreated only after the tables carry their final names, for the same
			// optional tables as before; the temp dump is then deleted.
			oraImp.importIndexes(datatableName);
			oraImp.importIndexes(r_table);
			if (existMTableinZip) {
				oraImp.importIndexes(m_table);
			}
			if (existCTableinZip) {
				oraImp.importIndexes(c_table);
			}
			if (existReadTableinZip) {
				oraImp.importIndexes(read_table);
			}
			if (existDelTableinZip) {
				oraImp.importIndexes(del_table);
			}
			if (existCounterTableinZip) {
				oraImp.importIndexes(counter_table);
			}


			oraDump.delete();
		}


		if (okay) {

			try {
				// The same &= rowset replay as in restoreMySQL, except that tbl_brd_binder is left
				// for the final insert and master rows are added when the feature is enabled.
				ZipFile zip = new ZipFile(inputFile);

				okay &= restoreFromRowset(console, "tbl_brd_binder_admin", "owner_id", binderId, zip);

				okay &= restoreFromRowset(console, "tbl_brd_binder_viewer", "owner_id", binderId, zip);

				okay &= restoreFromRowset(console, "tbl_brd_binder_pickup", "binder_id", binderId, zip);

				okay &= restoreFromRowset(console, "tbl_brd_binder_role", "binder_id", binderId, zip);

				okay &= restoreFromRowset(console, "tbl_cab_cabinet", "cab_id", this.cabinet.getId(), zip);

				okay &= restoreFromRowset(console, "tbl_cab_comments", "db_id", this.cabinet.getId(), zip);

				okay &= restoreFromRowset(console, "tbl_cab_seq_number", "db_id", this.cabinet.getId(), zip);

				okay &= restoreJobs(console, zip);


				// Restore binder key and storage type for 3.4.4 or later
				try {
					RowSet data = WebRowSetHandler.unzip(zip, "tbl_brd_binder_properties");
					if (data != null) {
						okay &= restoreBinderKey(zip, console, data);
						okay &= restoreBinderFileStoreType(zip, console, data);
					}
				} catch (IOException e) {// Backup data not contain tbl_brd_binder_properties
					log.warn("This backup file may got before Ver.3.4.4.");
				}

				okay &= restoreFromRowsetforFileLink(console, datatableName, 6 , zip);

				okay &= restoreFromRowsetforFileLink(console, datatableName, 12, zip);

				if (Master.isEnabled()) {

					okay &= restoreFromRowset(console, "tbl_brd_master", "binder_id", binderId, zip);

					// Master columns must follow tbl_brd_master, because their delete finds old
					// rows through the master keys stored there.
					okay &= restoreFromRowsetForMasterColumns(console, binderId, zip);

					okay &= restoreFromRowset(console, "tbl_brd_interface", "binder_id", binderId, zip);

					okay &= restoreFromRowset(console, "tbl_brd_interface_authority", "binder_id", binderId, zip);
				}

				// restore rtf file list
				okay &= restoreFromRowset(console, "tbl_brd_richtext_file", "binder_id", binderId,
						zip);

				zip.close();

			} catch (Exception e) {
				console.error(e, "restore.message.error.openRestoreTableRows");
				okay = false;
			}
		}

		// verify if tables got a primary key and it is enabled
		okay &= checkPrimaryKeyIndex(console, datatableName);
		// Every installed table must have an enabled primary key; a miss clears okay but does not
		// stop the steps below.
		okay &= checkPrimaryKeyIndex(console, r_table);
		if (existMTableinZip) {
			okay &= checkPrimaryKeyIndex(console, m_table);
		}
		if (existCTableinZip) {
			okay &= checkPrimaryKeyIndex(console, c_table);
		}
		if (existReadTableinZip) {
			okay &= checkPrimaryKeyIndex(console, read_table);
		}

		if (existDelTableinZip) {
			okay &= checkPrimaryKeyIndex(console, del_table);
		}

		if (existCounterTableinZip) {
			okay &= checkPrimaryKeyIndex(console, counter_table);
		}

		okay &= masterPkOk;

		// finally, make it available as a visible binder when database calls complete 

		try {
			// Inserting the backup's binder row under its real id makes the binder visible again;
			// the negated copy is then deleted by restore().
			insertFromRowset(new DatabaseSessionQueryRunner(), "tbl_brd_binder", brd_binder);

		} catch (Exception e) {
			// at this point an error means the data structures are maybe not consistent
			console.error(e, "restore.message.error.binderVisibleAfterRestore");

			try {
				// When the insert fails, the hidden rows are flipped back to their old ids. If
				// neither update hits a row, there is nothing to recover and the failure is
				// reported as fatal.
				int rows = new DatabaseSessionQueryRunner().update("update tbl_brd_binder "
						+ "set binder_id = -binder_id where binder_id = ?", - binderId.longValue());

				int rows1  = new DatabaseSessionQueryRunner().update("update TBL_CAB_CABINET "
						+ "set  CAB_ID = -CAB_ID where CAB_ID = ?", - brd_binder.getLong("cabinet_id"));

				if (rows == 0 && rows1 == 0) {// no temporary data exists
					throw new Exception("no backup tbl_brd_binder entry for binder " + binderId);
				}

			} catch (Exception f) {
				console.fatal(f, "restore.message.error.rollbackTblBrdBinder");
			}

		}


		// as final step, invalidate any binder data in the cache
		// to avoid any conflicts after the restore: 
		killBinderCache(binderId);

		return okay;
	}


	/**
	 * Reads smartdb_backup_tool/jobs.json as UTF-8, parses the trimmed text as a JSON array and
	 * passes its objects to the JobManager. Returns true when the entry is absent; any read, parse
	 * or restore failure is logged and returns false.
	 */
	private boolean restoreJobs(Console console, ZipFile zip) {
		ZipArchiveEntry zipEntry = zip.getEntry("smartdb_backup_tool/jobs.json");

		if (zipEntry != null) {
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(zip.getInputStream(zipEntry), "UTF-8"))) {

				StringBuilder builder = new StringBuilder();
				String line = null;

				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}

				JSONArray jsonArray = JSONArray.fromString(StringUtils.trim(builder.toString()));

				@SuppressWarnings("unchecked")
				List<JSONObject> jobJsonList = Lists.newArrayList(jsonArray.iterator());

				getJobManager().restoreJobs(jobJsonList);

			} catch (Exception e) {
				log.error("failed to restore jobs. ", e);
				return false;
			}
		}

		return true;
	}


	/**
	 * Returns the first JobManager registered at the extension point, or throws when none is
	 * registered.
	 */
	private JobManager getJobManager() throws Exception {
		ExtensionPoints.getExtensionPoints().getInstances(JobManager.class, null);
		@SuppressWarnings("unchecked")
		List<JobManager> jmList = ExtensionPoints.getExtensionPoints().getInstances(JobManager.class, null);

		if (jmList.size() > 0) {
			return jmList.get(0);
		} else {
			throw new Exception("JobManager not found!");
		}
	}


	/**
	 * Replace the rows of a table with the rows stored in the backup file.
	 *
	 * @param console
	 * @param tableName
	 * @param idColumn
	 * @param id
	 * @param zip
	 * @return restore success or not
	 */
	private boolean restoreFromRowset(Console console, String tableName, String idColumn,
			Long id, ZipFile zip) {
		// Deletes every row whose idColumn equals id and inserts all backup rows of the table in
		// one transaction, so a failed insert rolls the delete back. Errors are reported on the
		// console and return false.
		try {

			RowSet data = WebRowSetHandler.unzip(zip, tableName);

			DatabaseSession db = Application.getHibikiApplication()
					.getDatabaseSession();

			try {
				db.beginTransaction();
				DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

				// remove old rows
				q.update("delete from " + tableName + " where " + idColumn + " = ?", id);

				insertFromRowset(q, tableName, data);
				db.commit();
				return true;
			} catch (Exception e) {
				db.rollback();
				throw e;
			} finally {
				db.close();
			}

		} catch (Exception e) {
			console.error(e, "restore.message.error.restoreTableData", tableName);
			return false;
		}
	}


	/**
	 * The same delete-and-insert as restoreFromRowset, except that old column rows are found
	 * through the master keys of the binder's rows in tbl_brd_master.
	 */
	private boolean restoreFromRowsetForMasterColumns(Console console, long binderId, ZipFile zip) {
		String tableName = "tbl_brd_master_columns";

		try {

			RowSet data = WebRowSetHandler.unzip(zip, tableName);

			DatabaseSession db = Application.getHibikiApplication()
					.getDatabaseSession();

			try {
				db.beginTransaction();
				DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

				// remove old rows
				q.update("delete from " + tableName + " where master_key in "
						+ "(select master_key from tbl_brd_master where binder_id = ?)", binderId);

				insertFromRowset(q, tableName, data);
				db.commit();
				return true;
			} catch (Exception e) {
				db.rollback();
				throw e;
			} finally {
				db.close();
			}

		} catch (Exception e) {
			console.error(e, "restore.message.error.restoreTableData", tableName);
			return false;
		}
	}



	/**
	 * Lists TBL_MST_<MASTER_KEY> for each backup master row whose PERSISTED is 1, so key ABC gives
	 * TBL_MST_ABC. Any failure, such as a backup without tbl_brd_master, returns the names
	 * collected so far, possibly none.
	 */
	private List<String> getMasterTableNamesForRestore(ZipFile zip) {

		List<String> list = Lists.newArrayList();

		try {

			RowSet rows = WebRowSetHandler.unzip(zip, "tbl_brd_master");
			rows.beforeFirst();
			while (rows.next()) {
				if (rows.getInt("PERSISTED") == 1) {
					list.add("TBL_MST_" + rows.getString("MASTER_KEY"));
				}
			}
		} catch (Exception e) {
			//no mastertable, pass
		}

		return list;
	}


	/**
	 * Restore data_file or data_link table
	 * 
	 * @param console
	 * @param datatableName
	 * @param type: File-6 or Link-12
	 * @param zip
	 * @return restore success or not
	 */
	private boolean restoreFromRowsetforFileLink(Console console, String datatableName, int type, 
			ZipFile zip) {
		// Types other than 6 and 12 return false before the database is touched.
		String updateTableName = "";
		String idColumn = "";
		if(type == 6 ){
			updateTableName = "tbl_erm_data_file";
			idColumn = "file_id";
		} else if (type == 12 ) {
			updateTableName = "tbl_erm_data_link";
			idColumn = "link_id";
		} else {
			return false;
		}

		try {
			DatabaseSession db = Application.getHibikiApplication()
					.getDatabaseSession();
			try {
				db.beginTransaction();
				DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);


				// The ids come from the live data table, not from the backup: rows with this
				// data_type and a non-zero param3.
				List<Number> idList = (List<Number>) q.query("select param3 from " + datatableName 
						+ " where data_type = ? and param3 <> 0", new ImprovedScalarListHandler(Number.class), new Object[]{type});

				// With no referencing records there is nothing to restore, and no zip entry is
				// needed.
				if(idList.size() == 0) {
					return true;
				}


				// A missing entry returns false inside the transaction; the finally block still
				// closes the session, without a commit.
				ZipArchiveEntry oraDumpEntry = zip.getEntry("smartdb_backup_tool/" + updateTableName + ".xml");
				if (oraDumpEntry == null) {
					console.error("restore.message.error.extractTableData");
					return false;
				} 

				// remove old rows
				for(Number id : idList){
					// Only rows referenced by the data table are deleted; then all backup rows of
					// the table are inserted.
					q.update("delete from " + updateTableName + " where " + idColumn + " = ?", Long.valueOf(id.longValue()));
				}

				RowSet data = WebRowSetHandler.unzip(zip, updateTableName); 
				insertFromRowset(q, updateTableName, data);
				db.commit();
				return true;
			} catch (Exception e) {
				db.rollback();
				throw e;
			} finally {
				db.close();
			}
		} catch (Exception e) {
			console.error(e, "restore.message.error.restoreTableData", updateTableName);
			return false;
		}
	}

	/**
	 * Deletes <data dir>/tmp/.binderCache/<binderId>-trigger.dat. A missing file is ignored,
	 * because File.delete only returns false.
	 */
	private void killBinderCache(Long binderId) {
		new File(Application.getHibikiApplication().getDataDirectory() +
				"/tmp/.binderCache/" + String.valueOf(binderId) + "-trigger.dat")
				.delete();
	}

	/**
	 * Builds one parameterized insert from the rowset's column names, so columns A, B and C give
	 * insert into t (A,B,C ) values (?,?,?). It then reads every row's values in column order and
	 * runs them as one batch. The caller supplies the runner and therefore decides the
	 * transaction; an empty rowset gives an empty batch.
	 */
	private void insertFromRowset(DatabaseSessionQueryRunner q, String tableName, RowSet data)
			throws SQLException {

		ResultSetMetaData m = data.getMetaData();

		int cols = m.getColumnCount();

		StringBuilder sql = new StringBuilder("insert into ");

		sql.append(tableName)
		.append(" (");

		for (int i = 0; i < cols; i++) {
			if (i > 0) {
				sql.append(",");
			}
			sql.append(m.getColumnName(i + 1));
		}

		sql.append(" ) values (");

		for (int i = 0; i < cols; i++) {
			if (i > 0) {
				sql.append(",");
			}
			sql.append("?");
		}

		sql.append(")");

		List<Object[]> rows = new ArrayList<Object[]>();
		data.beforeFirst();
		while (data.next()) {
			Object[] r = new Object[cols];

			for (int i = 0; i < cols; i++) {
				r[i] = data.getObject(i + 1);
			}

			rows.add(r);
		}

		Object[][] rowArray = new Object[rows.size()][cols];

		q.batch(sql.toString(), rows.toArray(rowArray));
	}


	/**
	 * Looks up the table's primary key constraints and indexes in Oracle's user_constraints and
	 * user_indexes views, disables the keys and then drops the indexes. Disabling comes first
	 * because Oracle does not drop an index that enforces an enabled primary key. Each failure
	 * only warns.
	 */
	private void dropIndexes(Console console, String backupTableName) {
		try {
			QueryRunner q = new DatabaseSessionQueryRunner();

			List<String> cons = (List<String>) q.query(
					"select constraint_name from user_constraints where constraint_type = 'P' and upper(table_name) = upper(?)",
					new ImprovedScalarListHandler(String.class), backupTableName);

			for (String con : cons) {
				try {
					q.update("alter table " + backupTableName + " disable CONSTRAINT " + con);
				} catch (SQLException e) {
					console.warn(e,"backup.message.error.disablePrimaryKey", con, backupTableName);
				}
			}

			List<String> ind = (List<String>) q.query(
					"select index_name from user_indexes where table_name = ? ",
					new ImprovedScalarListHandler(String.class), backupTableName);

			for (String index : ind) {
				try {
					q.update("drop index " + index);
				} catch (SQLException e) {
					console.warn(e,"backup.message.error.dropIndexOnTable", index, backupTableName);
				}
			}
		} catch (SQLException e) {
			console.warn(e,"backup.message.error.dropIndexOnTable2", backupTableName);
		}
	}

	/**
	 * Reads the status of the table's primary key from user_constraints. No row means no primary
	 * key, ENABLED passes and any other status fails; every failure is printed and returns false.
	 */
	private boolean checkPrimaryKeyIndex(Console console, String tablename) {
		try {
			Object ok = new DatabaseSessionQueryRunner().query(
					"select status from user_constraints where upper(table_name) = upper(?) and " 
							+ "constraint_type='P'", 
							new ScalarHandler<Object>(), tablename);
			if (ok == null) {
				console.error("backup.message.error.noPrimaryKey",tablename);
				return false;
			} else if ("ENABLED".equals(ok)) {

				return true;

			} else {
				console.error("backup.message.error.primayKeyNotEnabled", tablename, ok);
				return false;
			}
		} catch (Exception e) {
			console.error("backup.message.error.VerifyPrimaryKeyStatus", tablename);
			return false;
		}
	}

	/**
	 * Extracts every archive entry outside smartdb_backup_tool/ into destdir, creating directories
	 * as needed and checking each path with entryFile. An entry whose name ends in
	 * fileServiceFiles.zip is written like any other file and, after the archive is closed, passed
	 * to FileDAO.restoreFromZipFile and then deleted.
	 */
	@SuppressWarnings("unchecked")
	private static void extractZippedDefinitions(Console console, File zip, File destdir) {

		try {
			ZipFile zipFile = new ZipFile(zip);

			Enumeration<ZipArchiveEntry> enumeration = zipFile.getEntries();


			File fileServiceBackUpZipFile = null;
			try {
			while (enumeration.hasMoreElements()) {
				ZipArchiveEntry entry = enumeration.nextElement();

				if (!entry.getName().startsWith("smartdb_backup_tool/")) {

					File entryFile = entryFile(destdir, entry.getName());

					if (entry.isDirectory()) {

						entryFile.mkdirs();

					} else {

						InputStream in = zipFile.getInputStream(entry);
						if (in != null) {
							File parent = entryFile.getParentFile();
							parent.mkdirs();

							FileOutputStream out = null;
							try {


							if (entry.getName().endsWith("fileServiceFiles.zip")) {
								fileServiceBackUpZipFile = entryFile;
								out = new FileOutputStream(fileServiceBackUpZipFile);
							} else {
								out = new FileOutputStream(entryFile);
							}

							IOUtils.copy(in, out);
							out.close();
							} finally {
								IOUtils.closeQuietly(out);
								IOUtils.closeQuietly(in);
							}
						}
					}
				}
			}

			} finally {
				zipFile.close();
			}

			if (fileServiceBackUpZipFile != null) {
				FileDAO.getInstance().restoreFromZipFile(fileServiceBackUpZipFile);
				fileServiceBackUpZipFile.delete();
			}

		} catch (Exception e) {
			// Errors, including a rejected entry path, are reported and passed on to the caller
			// as a failure.
			console.error("backup.message.error.data.failed", destdir);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Resolves the entry against destdir with canonical paths, so .. parts and links are resolved
	 * first, and rejects any result outside destdir with an IOException. Path.startsWith compares
	 * whole name elements: /d/cab7/a passes, while ../x resolving to /d/x, or a sibling /d/cab7x,
	 * does not.
	 */
	private static File entryFile(File destdir, String name) throws IOException {
		File base = destdir.getCanonicalFile();
		File target = new File(destdir, name).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("Zip entry is outside of the target directory: " + name);
		}
		return target;
	}

	/**
	 * Drops the table when it exists. Failures are only printed, so cleanup continues with the
	 * next table.
	 */
	private void cleanTempTable(Console console, String name) {
		try {
			if (TableUtils.tableExists(name)) {
				new DatabaseSessionQueryRunner().update("DROP TABLE " + name);
			}
		} catch (Exception e) {
			console.error("backup.message.error.CleanupTempImpTable", name);
		}
	}
	/**
	 * restore Binder Key 
	 * 
	 * @param zip
	 * @param console
	 * @param data
	 * @return restore success or not
	 */
	private boolean restoreBinderKey(ZipFile zip, Console console, RowSet data) {
		// Finds the first property row named key in the backup rowset and inserts it for its
		// binder, unless any binder already has a key with the same value, in which case it only
		// warns. A rowset without such a row leaves binderId at 0 and returns true with no change.
		try {
			String tableName = "tbl_brd_binder_properties";
			String binderKey ="";
			long binderId =0;

			// Get binder key and binderId from binder properties
			data.beforeFirst();
			while(data.next()){
				String propertyName = data.getString("NAME");
				if ("key".equals(propertyName)) {
					binderKey = data.getString("VALUE");
					binderId = data.getLong("BINDER_ID");
					break;
				}

			}

			//No key data
			if(binderId == 0){
				return true;
			}

			QueryRunner q = new DatabaseSessionQueryRunner();
			//Check binder key exist or not
			List<String> cons = (List<String>) q.query("select value from tbl_brd_binder_properties where name = ? and value = ?",
					ImprovedScalarListHandler.stringListHandler,"key",binderKey);

			if(cons.isEmpty()){
				insertBinderKey(tableName, binderId, binderKey);
			}else{
				console.warn("restore.mesage.conflict.binderKey","binder Key = " + binderKey);
				log.warn("Binder Key already exists, hsa been skipped recovery Binder Key . Binder Key = " + binderKey);
			}
			return true;

		} catch (SQLException e) {
			log.error("Failed to restore binder", e);
			return false;
		}
	}

	/**
	 * insert Binder Key
	 * 
	 * @param tableName
	 * @param binderId
	 * @param binderKey
	 */
	private void insertBinderKey(String tableName,long binderId , String binderKey) throws SQLException {
		// Inserts the key row in its own transaction, which is rolled back and rethrown on
		// failure.
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			db.beginTransaction();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			String sql = "insert into " + tableName + " (BINDER_ID, NAME, VALUE) values (?,?,?)";

			q.update(sql, binderId, "key", binderKey);
			db.commit();
		} catch (SQLException e) {

			db.rollback();
			throw e;
		}finally{
			db.close();
		}

	}

	/**
	 * restore Binder fileStoreType 
	 * 
	 * @param zip
	 * @param console
	 * @param data
	 * @return restore success or not
	 */
	private boolean restoreBinderFileStoreType(ZipFile zip, Console console, RowSet data) {
		// Takes the first fileStoreType row of the backup rowset and inserts it only when the
		// value is SmartDBLocal and the binder has no fileStoreType row yet; any other value, or
		// an existing row, leaves the database unchanged.
		try {
			String tableName = "tbl_brd_binder_properties";
			long binderId =0;

			// Get fileStoreType and binderId from binder properties
			data.beforeFirst();
			String fileStoreType = "";
			while(data.next()){
				String propertyName = data.getString("NAME");
				if ("fileStoreType".equals(propertyName)) {
					fileStoreType = data.getString("VALUE");
					binderId = data.getLong("BINDER_ID");
					break;
				}
			}

			//No storage type data,use default setting
			if(binderId == 0){
				return true;
			}

			QueryRunner q = new DatabaseSessionQueryRunner();

			String cons = (String) q.query("select value from tbl_brd_binder_properties where name = 'fileStoreType' and binder_Id = " + binderId,
					ImprovedScalarHandler.stringHandler);

			// isEmpty covers both a missing row, which gives null, and an empty value.
			if (StringUtils.isEmpty(cons) && "SmartDBLocal".equals(fileStoreType)) {
				insertBinderFileStoreType(tableName, binderId, fileStoreType);

			}

			return true;

		} catch (SQLException e) {
			log.error("Failed to restore binder", e);
			return false;
		}
	}
	
	/**
	 * insert Binder fileStoreType
	 * 
	 * @param tableName
	 * @param binderId
	 * @param fileStoreType
	 */
	private void insertBinderFileStoreType(String tableName,long binderId , String fileStoreType) throws SQLException {
		// Inserts the fileStoreType row in its own transaction, which is rolled back and rethrown
		// on failure.
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			db.beginTransaction();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			String sql = "insert into " + tableName + " (BINDER_ID, NAME, VALUE) values (?,?,?)";

			q.update(sql, binderId, "fileStoreType", fileStoreType);
			db.commit();
		} catch (SQLException e) {

			db.rollback();
			throw e;
		}finally{
			db.close();
		}

	}

}
