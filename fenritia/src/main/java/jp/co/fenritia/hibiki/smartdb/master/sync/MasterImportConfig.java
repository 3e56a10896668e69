/*
 * Holds the settings of one master import queue entry and checks its CSV files before import.
 * expandOptions fills the import fields from the JSON string given to setOptions, and toJSON
 * writes the same keys back, so it should run before validateCSVFiles or isImportAll read them.
 * validateCSVFiles sends each listed file through easyCheck. easyCheck compares the file's first
 * row with the master table, binder form and primary item named by the file's prefix. When a check
 * fails, a message key is returned and some of the fail fields are filled, so the caller can read
 * the details afterwards.
 */
package jp.co.fenritia.hibiki.smartdb.master.sync;

import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.hibiki.smartdb.master.MasterDAO;
import jp.co.fenritia.hibiki.smartdb.master.MasterTable;
import jp.co.fenritia.hibiki.smartdb.master.MasterView;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.csv.CSVReader;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.system.rdb.ColumnInfo;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MasterImportConfig {

	/**
	 * ロガー
	 */
	private static final Log log = LogFactory.getLog(MasterImportConfig.class);

	/**
	 * master_queue_id
	 */
	private long masterQueueId;

	/**
	 * qdate
	 */
	private long qdate;

	/**
	 * status
	 */
	private String status;

	/**
	 * パラメータ
	 */
	private String options;

	/**
	 * 文字コード
	 */
	private String charset = "UTF-8";

	/**
	 * 処理範囲
	 */
	private String with = "partial";

	/**
	 * セパレータ
	 */
	private String separator = "comma";

	/**
	 * mid
	 */
	private String mid;

	/**
	 * oracleHome
	 */
	private String oracleHome;

	/**
	 * connectString
	 */
	private String connectString;

	/**
	 * nlsDateFormat
	 */
	private String nlsDateFormat;

	/**
	 * MasterImportファイルリスト
	 */
	private List<String> files = Lists.newArrayList();

	/**
	 * Import失敗DBのTable名/CSVファイル名
	 */
	private String failFileName;

	/**
	 * Import失敗マスタキー
	 */
	private String failMasterKey;

	/**
	 * Import失敗DBのTable名/CSVファイル名
	 */
	private String failMasterTable;

	/**
	 * Import失敗主キー名
	 */
	private String failPrimaryKey;

	public long getMasterQueueId() {
		return masterQueueId;
	}

	public void setMasterQueueId(long masterQueueId) {
		this.masterQueueId = masterQueueId;
	}

	public long getQdate() {
		return qdate;
	}

	public void setQdate(long qdate) {
		this.qdate = qdate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getWith() {
		return with;
	}

	public void setWith(String with) {
		this.with = with;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getOracleHome() {
		return oracleHome;
	}

	public void setOracleHome(String oracleHome) {
		this.oracleHome = oracleHome;
	}

	public String getConnectString() {
		return connectString;
	}

	public void setConnectString(String connectString) {
		this.connectString = connectString;
	}

	public List<String> getFiles() {
		return files;
	}

	public void setFiles(List<String> files) {
		this.files = files;
	}

	/**
	 * The charset must match one of three exact, case-sensitive names, so "utf-8" or "MS932" is
	 * rejected.
	 */
	public boolean validateCharset() {
		return ("ms932".equals(charset)) || ("UTF-8".equals(charset)) || ("EUC-JP".equals(charset));
	}

	/**
	 * Returns null when every file passes, otherwise the message key of the first failure. Files
	 * are checked in list order, and the first failing file ends the scan.
	 */
	public String validateCSVFiles() {
		Set<String> masterKeySet = new HashSet<String>();
		List<String> masterKeyList = new ArrayList<String>();
		for (String fileName : files) {
			File inputFile = new File(fileName);
			String fname = Files.getNameWithoutExtension(fileName);
			// The master key is the base name up to the first "-", or the whole base name if there
			// is none: "/tmp/item-01.csv" and "/tmp/item.csv" both give "item".
			String masterKey = StringUtils.substringBefore(fname, "-");

			// The key is recorded before the check, so a file skipped for a binder error still
			// counts in the duplicate test below.
			masterKeySet.add(masterKey);
			masterKeyList.add(masterKey);
			try {
				String errorKey = easyCheck(inputFile, masterKey);
				if (errorKey != null)
					return errorKey;
			} catch (IOException e) {
				// A read failure ends validation at once with a read-error key. The absolute path
				// is logged.
				String filePath = inputFile.getAbsolutePath();
				log.error("Target File " + filePath + " read error.");
				return "import.master.target.file.read.error";
			} catch (BinderException e) {
				// バインダ取得エラーのファイルは検証対象外
			}
		}
		// Two files that map to one master key make the list longer than the set: item-01.csv and
		// item-02.csv give sizes 2 and 1 and are rejected.
		if (masterKeyList.size() != masterKeySet.size()) {
			return "import.master.multi.file.single.table.error";
		}
		return null;
	}

	/**
	 * Only the first CSV row is read. It is used to match the field count against the table's
	 * columns, after the master table, the binder form, the mapping of the primary item and the
	 * persisted flag have been checked in that order. Returns null when all checks pass.
	 */
	private String easyCheck(File inputFile, String masterKey)
			throws IOException, BinderException {
		List<ColumnInfo> columns;
		CSVReader reader = null;
		try {
			reader = new CSVReader(inputFile, this.charset);
			// "tab" and "white" map to a tab and the string "\\s". "comma" keeps the reader's own
			// separator, and any other value is passed to the reader as it is.
			if ("tab".equals(this.separator)) {
				reader = reader.setSeparator("\t");
			} else if ("white".equals(this.separator)) {
				reader = reader.setSeparator("\\s");
			} else if (!("comma".equals(this.separator))) {
				reader = reader.setSeparator(this.separator);
			}
			String[] readResult = reader.readLine();
			// An empty file has no row to compare and passes the check.
			if (readResult == null) {
				return null;
			}
			// The physical table name comes from the key, so "item" becomes "TBL_MST_ITEM".
			String tableName = "TBL_MST_" + masterKey.toUpperCase();
			MasterTable masterTable;
			try {
				masterTable = MasterDAO.loadMasterTable(masterKey);
				if (masterTable == null) {
					setFailMasterTable(inputFile.getAbsolutePath());
					setFailFileName(tableName);
					return "import.master.table.not.exists";
				}

				// The binder is found through the master key, and the form comes from the binder's
				// smart cabinet.
				long binderId = MasterDAO.getBinderIdByMasterKey(masterKey);
				Binder binder = BRD.getBinderDAO().findById(binderId);
				SmartForm form = binder.getSmartCabinet().getForm();
				if (form == null) {
					return "import.master.not.exist.form.definition";
				}

				Master master = binder.getMaster();
				MasterView superView = master.newMasterView();
				String mainPrimaryKey = superView.getMasterPrimaryItemKey();
				// The master view's primary item key must map to an item on the form, otherwise
				// the table's primary key is recorded for the error.
				FormItem item = form.findItemByMasterItemKey(mainPrimaryKey);
				if (item == null) {
					setFailPrimaryKey(masterTable.getPrimaryKey());
					return "import.master.not.exits.item";
				}
				// A persisted flag of 0 rejects the file, and the master key is recorded.
				if (masterTable.getPersisted() == 0) {
					setFailMasterKey(masterKey);
					return "import.master.not.parsisted";
				}
				columns = TableUtils.getColumnDefinition(tableName);
			} catch (SQLException e) {
				setFailMasterTable(tableName);
				log.error(String
						.format("Failed geting columns for table %s",
								new Object[] { tableName }));
				return "import.master.invalid.tablename";
			}
			// Only the first row is compared: a table with 5 columns and a first row of 4 fields
			// returns the invalid-file key.
			if (columns.size() != readResult.length) {
				log.error(String
						.format("Columns of CSV file %s does not match the columns of master table %s",
								new Object[] {
										inputFile.getAbsolutePath(),
										tableName }));

				setFailMasterTable(inputFile.getAbsolutePath());
				setFailFileName(tableName);

				return "import.master.invalid.file";
			}
		} finally {
			// The reader is closed on every path, early returns included.
			if (reader != null) {
				reader.close();
			}
		}
		return null;
	}

	/**
	 * Writes only the import options. The queue id, qdate, status and fail fields are left out,
	 * and the keys match those that expandOptions reads.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("mid", this.mid);
		json.put("charset", this.charset);
		json.put("separator", this.separator);
		json.put("with", this.with);
		json.put("connectString", this.connectString);
		json.put("oracleHome", this.oracleHome);
		json.put("nlsDateFormat", this.nlsDateFormat);
		JSONArray fileArray = new JSONArray();
		for (String file : this.files) {
			fileArray.put(file);
		}
		json.put("files", fileArray);
		return json;
	}

	public void expandOptions() {
		// mid, charset and separator are read with no presence check. with, connectString and
		// oracleHome keep their current values when absent. optString replaces nlsDateFormat even
		// when its key is missing.
		JSONObject json = JSONObject.fromString(this.options);
		this.mid = json.getString("mid");
		this.charset = json.getString("charset");
		this.separator = json.getString("separator");
		if (json.has("with")) {
			this.with = json.getString("with");
		}
		if (json.has("connectString")) {
			this.connectString = json.getString("connectString");
		}
		if (json.has("oracleHome")) {
			this.oracleHome = json.getString("oracleHome");
		}
		this.nlsDateFormat = json.optString("nlsDateFormat");
		if (json.has("files")) {
			JSONArray jsonFiles = json.getJSONArray("files");
			// Entries are appended to the current list rather than replacing it.
			for (int index = 0; index < jsonFiles.length(); ++index)
				this.files.add(jsonFiles.getString(index));
		}
	}

	/**
	 * Only the exact value "all" counts, so the default "partial" gives false.
	 */
	public boolean isImportAll() {
		return "all".equals(this.with);
	}

	public String getnlsDateFormat() {
		return this.nlsDateFormat;
	}

	public void setnlsDateFormat(String nlsDateFormat) {
		this.nlsDateFormat = nlsDateFormat;
	}

	public String getFailFileName() {
		return this.failFileName;
	}

	public void setFailFileName(String failFileName) {
		this.failFileName = failFileName;
	}

	public String getFailMasterKey() {
		return this.failMasterKey;
	}

	public void setFailMasterKey(String failMasterKey) {
		this.failMasterKey = failMasterKey;
	}

	public String getFailMasterTable() {
		return this.failMasterTable;
	}

	public void setFailMasterTable(String failMasterTable) {
		this.failMasterTable = failMasterTable;
	}

	public String getFailPrimaryKey() {
		return this.failPrimaryKey;
	}

	public void setFailPrimaryKey(String failPrimaryKey) {
		this.failPrimaryKey = failPrimaryKey;
	}
}
