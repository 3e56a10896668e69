/*
 * Keeps the uploaded-file value of one form item and moves it between a form-data table and
 * TBL_ERM_DATA_FILE. The form table's VER row holds the file id in PARAM3, and the file table
 * holds one row per stored file version under that id. _load and the fileId constructor fill
 * versionMap from the file table and pick the row matching the data version as the current file.
 * Callers stage a temporary upload with setCurrentFileData, and _save then archives the VER=0
 * rows, inserts a new VER=0 form row, and copies or stores the file. The two TreeMaps and
 * updateBuffer are shared state that every load, save and clear path reads or resets.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.smartcab.CacheableFormItemData;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileUploadData extends AbstractFormItemData implements CacheableFormItemData, Serializable, Indexable {
	private static final long serialVersionUID = 864657173211489764L;
	private static Log log = LogFactory.getLog(FileUploadData.class);

	/**
	 * Sequence name passed to getNextSequentialNumber when a record has no file id yet.
	 */
	private static final String SEQ_ERM_FILE = "erm_file_id";

	/**
	 * File id shared by every row of this item in TBL_ERM_DATA_FILE; 0 means none was found.
	 */
	private long id = 0;

	private String fileStoreDirectory = null;

	/**
	 * File rows keyed by their VER; TreeMap keeps the keys ascending, which getList relies on.
	 */
	private final Map<Integer, Version> versionMap = new TreeMap<Integer, Version>();

	/**
	 * Staged uploads from setFile; with multiple "no" it holds at most one entry.
	 */
	private final List<Version> updateBuffer = new ArrayList<Version>();

	// 一時領域/バージョン 照会用のキー
	private final Map<String, Version> currentFileData = new TreeMap<String, Version>();
	public static final String CURRENT_DATA_TEMP = "temporary";
	public static final String CURRENT_DATA_VER = "version";

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public List<Version> getUpdateBuffer() {
		return updateBuffer;
	}

	public void setFileStoreDirectory(String filename) {
		this.fileStoreDirectory = filename;
	}

	public String getFileStoreDirectory() {
		return fileStoreDirectory;
	}

	/**
	 * Returns null when no row with that VER was loaded.
	 */
	public Version getVersion(int version) {
		return versionMap.get(new Integer(version));
	}

	/**
	 * versionMap iterates ascending, and addFirst reverses that, so archived versions come out
	 * newest first while VER 0 is pushed to the front last; keys 0,1,2,3 give [0,3,2,1].
	 */
	public List<Version> getList() {
		LinkedList<Version> sorted = new LinkedList<Version>();

		Version firstVersion = null;
		for (Version version : versionMap.values()) {
			if (version.getVersion() == 0) {
				firstVersion = version;
				continue;
			}
			sorted.addFirst(version);
		}
		if (firstVersion != null) {
			sorted.addFirst(firstVersion);
		}

		return sorted;
	}

	public synchronized Version getCurrentVersion() {
		return getCurrentFileData();
	}
	
	//ver＝０のレコードだけ削除する
	public void clearCurrentVersion() {
		if (versionMap != null) {
			versionMap.remove(new Integer(0));
		}
	}

	// 現在のデータタイプを取得
	public String getCurrentFileType() {
		String retType = null;
		if (currentFileData.containsKey(CURRENT_DATA_TEMP)) {
			retType = CURRENT_DATA_TEMP;
		} else if (currentFileData.containsKey(CURRENT_DATA_VER)) {
			retType = CURRENT_DATA_VER;
		}
		return retType;
	}

	// 現在保持しているバージョン/一時保存の情報を取得
	public synchronized Version getCurrentFileData() {
		Version curVer = currentFileData.get(CURRENT_DATA_TEMP);
		if (curVer == null) {
			curVer = currentFileData.get(CURRENT_DATA_VER);
		}
		return curVer;
	}

	// 登録済みの情報を一時ファイル情報としてセット
	public void setCurrentFileData(String key, Version currentFile) {
		if (currentFileData != null && currentFileData.size() > 0){
			currentFileData.clear();
		}
		if (currentFile != null) {
			currentFileData.put(key, currentFile);
		}
	}
	
	public void removeCurrentFileData(){
		currentFileData.clear();
	}

	public int getCurrentFileDataSize(){
		return currentFileData.size();
	}

	// 追加する外部ファイル情報をセット
	public boolean setCurrentFileData(String key, int id, String tmpFilename, String orgFilename, Account updAccount) {
		boolean isSetSuccess = true;
		Version newRecord = new Version();
		File file = new File(tmpFilename);
		if (file.exists()) {
			newRecord.setId(id);
			newRecord.setOriginalFilename(orgFilename);
			newRecord.setStoreFileId(tmpFilename);
			newRecord.setRegDate(new Date());
			newRecord.setFileSize(file.length());
			newRecord.setRegAccountId(updAccount.getId());

			if (currentFileData != null && currentFileData.size() > 0){
				currentFileData.clear();
			}
			currentFileData.put(key, newRecord);
			return isSetSuccess;
		}
		isSetSuccess = false;
		return isSetSuccess;
	}

	public void setFile(int id, String tmpFilename, String orgFilename, String multiple, Account updAccount) {
		File file = new File(tmpFilename);
		if (file.exists()) {
			Version newRecord = new Version();
			newRecord.setOriginalFilename(orgFilename);
			newRecord.setStoreFileId(tmpFilename);
			newRecord.setRegDate(new Date());
			newRecord.setFileSize(file.length());
		}
		// contains uses Version.equals, which compares original and stored names, so uploading the
		// same temporary file twice adds nothing; "no" swaps the buffer for the single new record,
		// and any other value appends.
		Version newRecord = new Version();
		newRecord.setOriginalFilename(orgFilename);
		newRecord.setStoreFileId(tmpFilename);
		newRecord.setRegDate(new Date());
		newRecord.setFileSize(file.length());
		boolean find = updateBuffer.contains(newRecord);
		if (!find) {
			newRecord.setId(id);
			newRecord.setRegAccountId(updAccount.getId());
			if (multiple.equals("no")) {
				updateBuffer.clear();
				updateBuffer.add(newRecord);
			} else {
				updateBuffer.add(newRecord);
			}
		}
	}

	/**
	 * updateBufferをクリアする。
	 */
	public void clearBuffer() {
		updateBuffer.clear();
	}

	/**
	 * Returns the most recently buffered upload, or null when the buffer is empty.
	 */
	public Version getBufferedVersion() {
		if (updateBuffer.size() > 0) {
			return updateBuffer.get(updateBuffer.size() - 1);
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		boolean retval = false;
		if (o != null) {
			if (o.getClass().equals(this.getClass())) {
				FileUploadData that = (FileUploadData) o;
				retval = new EqualsBuilder().append(this.versionMap, that.versionMap).append(this.updateBuffer,
						that.updateBuffer).isEquals();
			}
		}
		return retval;
	}

	@Override
	public int hashCode() {
		return 0;
	}

	public int getType() {
		return FILE;
	}

	/**
	 * Constructor FileUploadData object from fileId
	 */
	public FileUploadData(long fileId) {
		if (log.isTraceEnabled()) {
			log.trace("Constructor FileUploadData object from fileId=" + fileId);
		}
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			getFileData(db, fileId);

		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Soft delete: the rows stay but getFileData skips them because it filters on DEL_FLAG=0.
	 */
	private void deleteFileData(DatabaseSession db, long fileId) throws SQLException {
		QueryRunner runner = new DatabaseSessionQueryRunner(db);
		runner.update("UPDATE TBL_ERM_DATA_FILE SET DEL_FLAG=1 WHERE FILE_ID=?", Long.valueOf(fileId));
	}

	/**
	 * SQL errors are logged and swallowed, so a failed read leaves versionMap cleared or partly
	 * filled rather than throwing.
	 */
	private void getFileData(DatabaseSession db, long fileId) {
		try {
			PreparedStatement st = null;
			ResultSet rset = null;
			try {
				StringBuilder sqlbuf = null;
				int idx = 0;

				// create select sql statement
				sqlbuf = new StringBuilder();
				sqlbuf.append("SELECT VER, FILENAME, FILESIZE, ORG_FILENAME, UPD_DATE, UPD_ACCOUNT FROM ");
				sqlbuf.append(" TBL_ERM_DATA_FILE");
				sqlbuf.append(" WHERE FILE_ID=? AND DEL_FLAG=0 ORDER BY VER");

				st = db.getConnection().prepareStatement(sqlbuf.toString());

				idx = 1;
				st.setLong(idx++, fileId);
				rset = st.executeQuery();

				versionMap.clear();
				while (rset.next()) {

					Version version = new Version();
					version.setId(fileId);
					version.setVersion(rset.getInt("VER"));
					version.setStoreFileId(rset.getString("FILENAME"));
					// FILESIZE is read as a long.
					version.setFileSize(rset.getLong("FILESIZE"));
					version.setOriginalFilename(rset.getString("ORG_FILENAME"));
					version.setRegDate(DateUtil.parseDateString(rset.getString("UPD_DATE")));
					version.setRegAccountId(rset.getInt("UPD_ACCOUNT"));

					versionMap.put(new Integer(version.getVersion()), version);

					// The row whose VER equals the item's data version becomes the current file
					// under the version key, replacing anything staged.
					if (version.getVersion() == getDataVersion()) {
						currentFileData.clear();
						currentFileData.put(CURRENT_DATA_VER, version);

						long xfileId = fileId;
						this.setId(xfileId);
					}
				}
			} finally {
				if (rset != null) {
					rset.close();
				}
				if (st != null) {
					st.close();
				}
			}
		} catch (SQLException e) {
			log.error(null, e);
		}
	}

	
	protected FileUploadData() {
		super();
	}

	/**
	 * The buffer is reset before loading so uploads staged before a reload are dropped.
	 */
	protected void _load(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem, Account loadAccount)
			throws Exception {
		String tableName = AbstractFormItemDataDAO.getTableName(database, this);
		if (log.isTraceEnabled()) {
			log.trace("Load FileUploadData object from '" + tableName + "'. cabinetId=" + getDatabaseId() + ", recordId="
					+ getRecordId() + ", itemId=" + getItemId());
		}

		updateBuffer.clear();
		id = getFileId(db, tableName, true);

		if (id != 0) {
			getFileData(db, id);
		}
	}

	/**
	 * With fileExists false no query runs and a fresh sequence number is returned; otherwise
	 * PARAM3 of the matching form row is the id, and values below 1 come back as 0.
	 */
	protected long getFileId(DatabaseSession db, String tableName, boolean fileExists) throws Exception {
		long fileId = 0;
		if (!fileExists) {
			return Application.getHibikiApplication().getNextSequentialNumber(SEQ_ERM_FILE);
		}
		Connection conn = db.getConnection();
		PreparedStatement st = null;
		ResultSet rset = null;
		try {
			StringBuilder sqlbuf = new StringBuilder();
			sqlbuf.append("SELECT PARAM3,UPD_DATE,UPD_ACCOUNT,REG_DATE,REG_ACCOUNT FROM ");
			sqlbuf.append(tableName);
			sqlbuf.append(" WHERE DB_ID=? AND RECORD_ID=? AND ITEM_ID=? AND INDX=0 AND VER=?");
			if (log.isTraceEnabled()) {
				log.trace("LOAD VER=0 record SQL='" + sqlbuf.toString() + "'");
			}
			st = conn.prepareStatement(sqlbuf.toString());
			int idx = 1;
			st.setLong(idx++, getDatabaseId());
			st.setLong(idx++, getRecordId());
			st.setInt(idx++, getItemId());
			st.setInt(idx++, getDataVersion());
			rset = st.executeQuery();
			boolean firstTime = true;
			if (rset.next()) {
				// Reading the row also fills the shared common fields from its other columns.
				if (firstTime) {
					// 共通項目の読み込み
					setCommonFields(rset);
					firstTime = false;
				}
				
					long param3 = rset.getLong("PARAM3");
					try {
						if (param3 != 0) {
							fileId = param3;
						}
					} catch (Exception e1) {
						fileId = 0;
					}
				
			}
		} finally {
			if(rset != null) {
				rset.close();
			}
			if(st != null) {
				st.close();
			}
		}
		
		
		if (fileId < 1) {
			fileId = 0;
		}
		return fileId;
	}

	/**
	 * Returns false without touching the database when nothing changed.
	 */
	protected boolean _save(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem, Account updAccount, Date updDate)
			throws Exception {
		if (!isDirty()) {
			return false;
		}

		// 保存情報の決定
		setUpdInfo(updAccount, updDate);

		String tableName = AbstractFormItemDataDAO.getTableName(database, this);

		boolean deleteF = false;
		// No current file means the user removed it, so a removal row is written instead of a new
		// file row.
		if (getCurrentFileData() == null) {
			if (log.isTraceEnabled()) {
				log.trace("FileUploadData object has null value.");
			}
			deleteF = true;
		}
		if (log.isTraceEnabled()) {
			log.trace("Save FileUploadData object to '" + tableName + "'. cabinetId=" + getDatabaseId() + ", recordId="
					+ getRecordId() + ", itemId=" + getItemId());
		}

		// VER=0のレコードを選択します。FOR UPDATEなので（ロック）、取引が完了するまで他のプロセスはこのレコードの読み込みが実行できません。
		boolean ver0 = lockVer0Record(db, tableName);
		long fileId = getFileId(db, tableName, ver0);
		// A VER=0 row whose PARAM3 is empty gets a new id from the sequence.
		if (fileId == 0) {
			fileId = getFileId(db, tableName, false);
		}
		setId(fileId);

		// VER=0(ver0=true)の場合、VER=nに移動
		int verNum = 0;
		// When a VER=0 row exists the form rows are moved to the next version and the file rows
		// still at VER 0 are renumbered to the same number, so the new VER 0 rows below do not
		// collide.
		if (ver0) {
			verNum = moveVer0Record(db, tableName);

			updateFileDataRecord(db, fileId, verNum);
		}

		// 最新のデータを更新
		int rnd = (int) System.currentTimeMillis();
		String param1 = String.valueOf(rnd);
		String param2 = param1;
		if (deleteF) { // remove file
			insertVer0Record(db, tableName, 99, 0, param1, param2, BigDecimal.ZERO);
		} else { // save new file
			BigDecimal param3 = new BigDecimal(fileId);
			insertVer0Record(db, tableName, 6, 0, param1, param2, param3);

			// verNum + 1 only feeds the stored file name; the new file row itself is written with
			// VER 0.
			insertFileDataRecord(db, database, fileId, verNum + 1);

		}

		return true;
	}

	private void insertFileDataRecord(DatabaseSession db, SmartDatabaseImpl database, long fileId, final int verNum) throws Exception {
		String strUpdDate = DateUtil.serializeDate(new Date());
		StringBuilder sqlbuf = new StringBuilder();
		sqlbuf.append("INSERT INTO ");
		sqlbuf.append("TBL_ERM_DATA_FILE");
		sqlbuf.append(" (FILE_ID,FILENAME,FILESIZE,ORG_FILENAME,VER,");
		sqlbuf.append("UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG)");
		sqlbuf.append(" VALUES(?,?,?,?,?,?,?,?,?,0)");

		PreparedStatement st = null;
		try {
			st = db.getConnection().prepareStatement(sqlbuf.toString());

			// Parameters are bound out of order: id and the audit columns first, then the file
			// columns once the file has been stored.
			int idx = 1;
			st.setLong(idx++, fileId);
			idx = 6;
			st.setInt(idx++, this.updAccountId);
			st.setString(idx++, strUpdDate);
			st.setInt(idx++, this.updAccountId);
			st.setString(idx++, strUpdDate);

			Version update = getCurrentFileData();
			String toFilename = null;
			// Only a staged temporary file is stored; the Version in currentFileData is modified
			// in place, so after saving it points to the stored copy rather than the temporary
			// path.
			if (CURRENT_DATA_TEMP.equals(getCurrentFileType()) && this.isDirty()) {
				if (SmartdbUtil.isUseSmartDBLocalFileStore(database)) {
					String storedFileId = FileDAO.getInstance().saveSmartDBLocalFile(new File(update.getStoreFileId()));
					update.setFileSize(FileDAO.getInstance().getSmartDBLocalFileSize(new String[] { storedFileId }));
					update.setStoreFileId(storedFileId);
				} else {
					update.setFileSize(new File(update.getStoreFileId()).length());
					String storeFilename = genStoreFilename(update, verNum);
					// The file is copied under the data directory, but the row keeps only the
					// relative name, which purgeFileData later resolves against the same
					// directory.
					toFilename = Application.getHibikiApplication().getDataDirectory() + "/" + storeFilename;
					FileUtil.copyFile(update.getStoreFileId(), toFilename);

					update.setStoreFileId(storeFilename);
				}
			} else {
				// With no new upload the loaded VER 0 file is written again, so the new row reuses
				// the stored file of the version just archived.
				if (versionMap.size() > 0) {
					update = versionMap.get(new Integer(0));
				}
			}
			idx = 2;
			st.setString(idx++, update.getStoreFileId());
			st.setLong(idx++, update.getFileSize());
			st.setString(idx++, update.getOriginalFilename());
			st.setInt(idx++, 0);
			st.executeUpdate();
			if (SmartdbUtil.isUseSmartDBLocalFileStore(database) == false) {
				if (CURRENT_DATA_TEMP.equals(getCurrentFileType())) {
					toFilename += ".dir";
					File f = new File(toFilename);
					try {
						f.mkdir();
						f.delete();
					} catch (Exception e) {
						log.error(null, e);
					}
				}
			}
		} finally {
			if (st != null) {
				st.close();
				st = null;
			}
		}
	}

	/**
	 * Moves every live and deleted row of this file still at VER 0 to verNum.
	 */
	private void updateFileDataRecord(DatabaseSession db, long fileId, final int verNum) throws SQLException {
		QueryRunner runner = new DatabaseSessionQueryRunner(db);
		runner.update("UPDATE TBL_ERM_DATA_FILE SET VER=? WHERE FILE_ID=? AND VER=0",
				Integer.valueOf(verNum), Long.valueOf(fileId));
	}

	/**
	 * Builds a relative path, e.g. database 5, record 12, item 3, Version 0 and data version 4
	 * give base/recordDir + "file_5_12_3_0_4.dat".
	 */
	private String genStoreFilename(Version version, final int dataVerNum) {
		StringBuilder buf = new StringBuilder();
		buf.append(getBaseDirectory());
		buf.append("/");
		buf.append(getRecordDirectory());
		buf.append("file_");
		buf.append(getDatabaseId());
		buf.append("_");
		buf.append(getRecordId());
		buf.append("_");
		buf.append(getItemId());
		buf.append("_");
		buf.append(version.getVersion());
		buf.append("_");
		buf.append(dataVerNum);
		buf.append(".dat");
		return buf.toString();
	}

	/**
	 * Inner class, so each Version carries a reference to its FileUploadData.
	 */
	public class Version implements Serializable {
		private static final long serialVersionUID = 1L;
		private long id;
		private int version;
		private String originalFilename;
		private String storeFileId;
		private long fileSize;
		private Date regDate;
		private int regAccountId;

		public long getId() {
			return this.id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public int getRegAccountId() {
			return regAccountId;
		}

		public void setRegAccountId(int regAccountId) {
			this.regAccountId = regAccountId;
		}

		public Date getRegDate() {
			return regDate;
		}

		public void setRegDate(Date regDate) {
			this.regDate = regDate;
		}

		public long getFileSize() {
			return fileSize;
		}

		public void setFileSize(long size) {
			this.fileSize = size;
		}

		public String getOriginalFilename() {
			return originalFilename;
		}

		public void setOriginalFilename(String originalFilename) {
			this.originalFilename = originalFilename;
		}

		/**
		 * Lowercased text after the last dot: "report.PDF" gives "pdf"; a dot at index 0 or no dot
		 * gives "".
		 */
		public String getFileExtension() {
			String ext = "";
			if (this.originalFilename != null) {
				int idx = this.originalFilename.lastIndexOf(".");
				if (idx > 0) {
					ext = this.originalFilename.substring(idx + 1);
					ext = ext.toLowerCase();
				}
			}
			return ext;
		}

		public String getStoreFileId() {
			return storeFileId;
		}

		public void setStoreFileId(String storeFileId) {
			this.storeFileId = storeFileId;
		}

		public int getVersion() {
			return version;
		}

		public void setVersion(int version) {
			this.version = version;
		}

		/**
		 * Hashes only storeFileId, which equals also compares, so equal Versions share a hash.
		 */
		public int hashCode() {
			return this.storeFileId != null ? this.storeFileId.hashCode() : 0;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof Version)) {
				return false;
			}

			Version version = (Version) obj;

			if (!version.originalFilename.equals(this.originalFilename)) {
				return false;
			}

			if (!version.storeFileId.equals(this.storeFileId)) {
				return false;
			}

			return true;
		}

		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("storeFilename='");
			buf.append(this.storeFileId != null ? this.storeFileId : "null");
			buf.append("', originalFilename='");
			buf.append(this.originalFilename != null ? this.originalFilename : "null");
			buf.append("', hashCode='");
			buf.append(this.hashCode());
			buf.append("'");
			return buf.toString();
		}

		/**
		 * Field-by-field copy; the Date object itself is shared, not duplicated.
		 */
		public Version cloneVersion() {
			Version copy = new Version();
			copy.id = this.id;
			copy.originalFilename = this.originalFilename;
			copy.regAccountId = this.regAccountId;
			copy.regDate = this.regDate;
			copy.storeFileId = this.storeFileId;
			copy.version = this.version;
			copy.fileSize = this.fileSize;
			return copy;
		}
	}

	/**
	 * Returns null when there is no current file; if the stored file is missing, the info is
	 * returned without file or name.
	 */
	public IndexInfo getIndexInfo() throws Exception {
		IndexInfo info = createIndexInfo();
		Version current = this.getCurrentVersion();
		if (current == null) {
			return null;
		}

		String child = current.getStoreFileId();
		if (FileDAO.getInstance().exists(child)) {
			info.addRepositoryFileId(child);
			info.addString(current.getOriginalFilename());
		}
		return info;
	}

	/**
	 * Returns whether a VER=0 form row exists, and copies its REG_DATE so a save keeps the
	 * original registration date.
	 */
	private boolean lockVer0Record(DatabaseSession db, String tableName) throws SQLException {
		// create select sql statement
		StringBuilder sqlbuf = new StringBuilder();
		sqlbuf.append("SELECT REG_DATE FROM ");
		sqlbuf.append(tableName);
		sqlbuf.append(" WHERE DB_ID=? AND RECORD_ID=? AND ITEM_ID=? AND VER=0 FOR UPDATE");

		QueryRunner runner = new DatabaseSessionQueryRunner(db);
		String regDate = runner.query(sqlbuf.toString(), ImprovedScalarHandler.stringHandler, new Object[] {
				Long.valueOf(getDatabaseId()), Long.valueOf(getRecordId()), Integer.valueOf(getItemId()) });

		if (regDate == null) {
			return false;
		}

		setRegDate(DateUtil.parseDateString(regDate));
		return true;
	}

	/**
	 * Stores the next version number as the previous version, then returns what moveVer0Rows
	 * reports, which _save uses as the archived version number.
	 */
	private int moveVer0Record(DatabaseSession db, String tableName) throws SQLException {
		QueryRunner runner = new DatabaseSessionQueryRunner(db);

		setPreviousVersion(AbstractFormItemDataDAO.nextVersionNumber(runner, tableName, this));
 
		return AbstractFormItemDataDAO.moveVer0Rows(runner, tableName, this);
	}

	private void insertVer0Record(DatabaseSession db, String tableName, int dataType, int index, String param1, String param2, BigDecimal param3)
			throws SQLException {
		AbstractFormItemDataDAO.insertVer0Row(new DatabaseSessionQueryRunner(db), tableName, this, dataType, index,
				param1, param2, param3);
	}

	/**
	 * Only VER 0 is dropped from versionMap; archived versions stay loaded.
	 */
	public void clear() {
		clearBuffer();
		clearCurrentVersion();		//ver＝０のレコードだけ削除する
		removeCurrentFileData();
	}

	/**
	 * Takes the same VER=0 row lock as _save before soft-deleting the file rows and then the form
	 * rows.
	 */
	public void delete(DatabaseSession db, String tableName, Account updAccount) throws Exception {
		boolean ver0 = lockVer0Record(db, tableName);
		final long fileId = getFileId(db, tableName, ver0);
		deleteFileData(db, fileId);
		super.delete(db, tableName, updAccount);
	}

	@Override
	public void beforePurge(DatabaseSession db, String tableName) {
		try {
			List<Long> fileIds = getFileIds(db, tableName);
			if (fileIds.isEmpty() == false) {
				purgeFileData(db, fileIds);
			}
		} catch (Exception e) {
			log.error(String.format("failed purge some upload files for dbId=%d,recordId=%d,itemId=%d",
					getDatabaseId(), getRecordId(), getItemId()), e);
		}
	}

	/**
	 * Reads PARAM3 from every version of this record and item, not just VER 0, so all file ids it
	 * ever used are collected.
	 */
	private List<Long> getFileIds(DatabaseSession db, String tableName) throws Exception {
		DatabaseSessionQueryRunner runner = new DatabaseSessionQueryRunner(db);
		String sql = String.format("SELECT PARAM3 FROM %s WHERE RECORD_ID=? AND ITEM_ID=?", tableName);
		return runner.query(sql, ImprovedScalarListHandler.longListHandler, getRecordId(), getItemId());
	}

	/**
	 * One placeholder is built per id, e.g. three ids give "IN (?,?,?)".
	 */
	private void purgeFileData(DatabaseSession db, List<Long> fileIds) throws SQLException {
		DatabaseSessionQueryRunner runner = new DatabaseSessionQueryRunner(db);

		String selectSql = String.format("SELECT FILENAME FROM TBL_ERM_DATA_FILE WHERE FILE_ID IN (%s)",
				StringUtils.repeat("?", ",", fileIds.size()));

		List<String> paths = runner.query(selectSql, ImprovedScalarListHandler.stringListHandler, fileIds.toArray());
		for (String path : paths) {
			// Only stored names that StringUtil.isContainSlash accepts are treated as paths under
			// the data directory and deleted from disk; other names are skipped.
			if (StringUtil.isContainSlash(path) == false) {
				continue;
			}
			File f = new File(new File(Application.getHibikiApplication().getDataDirectory()), path);
			if (f.exists()) {
				f.delete();
			}
		}

		// Unlike deleteFileData this removes the rows outright, after their files are removed.
		String deleteSql = String.format("DELETE FROM TBL_ERM_DATA_FILE WHERE FILE_ID IN (%s)",
				StringUtils.repeat("?", ",", fileIds.size()));

		runner.update(deleteSql, fileIds.toArray());
	}

	@Override
	public FileUploadData cloneData() {
		// The copy first reloads this id from the database, then gets deep copies of this object's
		// current file and versions laid over it; updateBuffer is not copied.
		FileUploadData obj = new FileUploadData(this.id);
		super.copy(obj);
		obj.fileStoreDirectory = this.fileStoreDirectory;
		for (Map.Entry<String, Version> entry : this.currentFileData.entrySet()) {
			Version version = entry.getValue();
			if (version != null) {
				obj.currentFileData.put(entry.getKey(), version.cloneVersion());
			}
		}
		for (Map.Entry<Integer, Version> entry : this.versionMap.entrySet()) {
			Version version = entry.getValue();
			if (version != null) {
				obj.versionMap.put(entry.getKey(), version.cloneVersion());
			}
		}
		return obj;
	}

	public void set(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem,
			List<AbstractFormItemDataDAO.FormItemTableRowWithIndex> rows) throws Exception {
		
	}
}
