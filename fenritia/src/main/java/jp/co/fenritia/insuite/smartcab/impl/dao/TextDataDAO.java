/*
 * Stores, loads and searches text form-item values kept in item table rows, where PARAM1 holds
 * short text inline, PARAM2 names an external file and PARAM3 holds the character length. Values
 * of up to 480 UTF-8 bytes stay in PARAM1. Longer values are written either to a file under the
 * application data directory or to the SmartDB-local file service, and PARAM2 keeps the relative
 * filename or the file id. save picks one of four paths: contributing to an open update context,
 * writing a null row, updating version 0 inline, or writing a file and replacing the version-0
 * row. Bulk loading applies the same 480-byte split through the nested callbacks class, and the
 * finder pairs a SQL pre-filter on PARAM1 with an in-memory check.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.RawDataRecord;
import jp.co.fenritia.insuite.smartcab.impl.SelectInputItem;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.smartcab.impl.TextItem;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlFormItemFinder;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.SqlUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The two shared instances differ only in the type code that getType returns; load compares it
 * with singletonLongText to decide how a lowercase "null" in PARAM2 is read.
 */
public class TextDataDAO extends AbstractFormItemDataDAO {
	private static Log log = LogFactory.getLog(TextDataDAO.class);
	/**
	 * 短いデータを保持するTextDataのDAO<br>
	 * 長いデータ用のTextDataのDAOはsingletonLongTextを使う
	 */
	public static final TextDataDAO singletonText = new TextDataDAO(FormItemData.TEXT);
	/**
	 * 長いデータを保持するTextDataのDAO<br>
	 * 短いデータ用のTextDataのDAOはsingletonTextを使う
	 */
	public static final TextDataDAO singletonLongText = new TextDataDAO(FormItemData.LONG_TEXT);

    /**
     * This value is about 8MB
     * This warns about saving a large text data.
     */
    static final int WARN_LONG_TEXT_SIZE = 8 * 1024 * 1024;

	/**
	 * The FormItemData type code this instance reports through getType and writes into inserted
	 * rows.
	 */
	private final int type;

	protected TextDataDAO(int type) {
        this.type = type;
    }

	@Override
	public void bulkInsert(BulkLoaderCallbacks loader, FormItem formItem, Object serializedForm)
	       throws Exception {

        // A null serialized form inserts no row at all.
        if(serializedForm == null){
            return;
        }
        String value = serializedForm.toString();
        // Only TextItem and SelectInputItem values must be single-line; items of other types pass
        // newlines through.
        if((formItem instanceof TextItem || formItem instanceof SelectInputItem) && value.indexOf("\n") != -1) {
       	 throw new ActionErrorException("BulkLoadError.textItem.formatError", "CAB")
                    .setAsCauseFor(new IllegalArgumentException("data " + serializedForm + " is multiline"));
        }

        // The split uses UTF-8 bytes, while PARAM3 records characters: 200 three-byte characters
        // make 600 bytes, so the value goes to a file, yet PARAM3 is 200.
        int utf8Length = StringUtil.getUtf8Length(value);
		// Values longer than 480 UTF-8 bytes are stored in a file instead of PARAM1
		if (utf8Length > 480) {
			// The cast expects the loader's extended callbacks to come from
			// getExtendedBulkLoaderCallbacks below; when they are null, a long value is not
			// inserted.
			TextDataBulkLoaderCallbacks c = (TextDataBulkLoaderCallbacks) loader
					.getExtendedBulkLoaderCallbacks();
			if (c != null) {
				String filename;
				// The file store type "SmartDBLocal" sends the text to the file service, whose
				// returned id is then stored where a relative filename would otherwise go.
				if(StringUtils.equals("SmartDBLocal", loader.getSmartDatabase().getBinder().getFileStoreType())){
					filename = c.saveToFileService(value);
				} else {
					filename = c.saveToDisk(loader, formItem.getId(), value);
				}
				loader.setParams(null, null, filename, new BigDecimal(value.length()));
				loader.doInsert();
			}
		} else {
			// The literal "NULL" in PARAM2 is what load treats as "no file", so this row is read
			// back from PARAM1.
			loader.setParams(null, value, "NULL", new BigDecimal(value.length()));
			loader.doInsert();
		}
	}

	/**
	 * The value is cleared before the row is read, so a missing row or a failed file read leaves
	 * it null.
	 */
	public void load(TextData target, QueryRunner q, SmartDatabaseImpl db, Account loadAccount)
			throws SQLException {

		target.setValue(null);
		FormItemTableRow row = loadRow(q, db, target);
		load(q, target, row);
	}

	/**
	 * Same as load but from a row the caller already fetched, so no query is made here.
	 */
	public void set(TextData target, QueryRunner q, FormItemTableRowWithIndex row) {
		target.setValue(null);
		load(q, target, row);
	}

	@Override
	protected void load(QueryRunner q, FormItemData formItemData, FormItemTableRow row) {
		TextData target = (TextData) formItemData;
		if (row != null) {
			setCommonFields(target, row);
			// For the long-text instance, a lowercase "null" in PARAM2 means no value, whatever
			// PARAM1 holds.
			if("null".equals(row.param2) && getType() == singletonLongText.getType()){
				target.setValue(null);
				return;
			}
			if ("NULL".equals(row.param2) || "null".equals(row.param2)) {
				// A PARAM1 of "NULL" or "null" normally means no value, but when PARAM3 is 4 it is
				// real four-character text: saving the word "null" stores PARAM1="null", PARAM3=4,
				// and it comes back as "null".
				if (!"NULL".equals(row.param1) && !"null".equals(row.param1)) {
					target.setValue(row.param1);
				} else if (row.param3 != null && row.param3.intValue() == 4){
					target.setValue(row.param1);
				} else {
					target.setValue(null);
				}
			} else {
				// Any other PARAM2 names a file; a read failure is only logged, and the value
				// stays as it was before this call.
				try {
					if(SmartdbUtil.isUseSmartDBLocalFileStore(target.getSmartCabinet().getDatabase())){
						target.setValue(loadFromFileService(row.param2));
						// Keeping the file id lets purgeStoredFiles delete by id instead of by the
						// on-disk naming pattern.
						target.setRepositoryFileId(row.param2);
					} else {
						target.setValue(loadFromDisk(row.param2, target.getBaseDirectory()));
					}
				} catch (Exception e) {
					log.warn("Failed to load text data from disk, filename='"
							+ row.param2 + "'", e);
				}
			}
		}
	}

	@Override
	public void load(Collection<? extends DataRecord> records,
			QueryRunner q, FormItem formItem, Account loadAccount) {

		// The raw cast only adapts the wildcard collection to the helper's parameter type.
		simpleCollectionLoad((Collection) records, q, formItem, loadAccount);
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public String toString(FormItem formItem, FormItemData data,
			Account account) {

		// Data of another type yields an empty string, while a TextData with no value yields null.
		if ( !(data instanceof TextData) ) {
			return "";
		}

		TextData d = (TextData)data;
		return d.getValue();
	}

	@Override
	public void fromString(FormItem formItem, FormItemData data, Account account,
			String value) {

		// The cast is unchecked, so data of another type throws ClassCastException.
		TextData d = (TextData)data;
		d.setValue(value);
	}

	String loadFromDisk(String filename, String baseDirectory) throws IOException {
		BufferedReader buf = null;
		InputStreamReader in = null;
		// The path is rebuilt with the same prefix that saveToDisk uses, so PARAM2 must hold the
		// relative store filename, not an absolute path.
		final String absoluteFilename = Application.getHibikiApplication().getDataDirectory() + "/" + baseDirectory + filename;
		try {
			in = new InputStreamReader(FileUtil.getSafeInputStream(absoluteFilename), "UTF-8");
			buf = new BufferedReader(in);
			StringBuilder valueBuffer = new StringBuilder();
			char[] buffer = new char[32000];
			int read = -1;
			// Reads UTF-8 text in 32000-character chunks until end of stream and appends each
			// chunk to one buffer.
			while ((read = buf.read(buffer, 0, buffer.length)) > -1) {
				valueBuffer.append(buffer, 0, read);
			}
			return valueBuffer.toString();
		} finally {
			if (buf != null) {
				buf.close();
			}
			if (in != null) {
				in.close();
			}
		}
	}
	
	String loadFromFileService(String fileId) throws IOException {
		// The whole stream is decoded as UTF-8 and closed by try-with-resources even if decoding
		// fails.
		try (InputStream input = FileDAO.getInstance().openInputStream(fileId);) {
			return IOUtils.toString(input, "UTF-8");
		}
	}

	/**
	 * Returns true when a new or changed row (or contribution) was written, and false when nothing
	 * needed saving or no updated row could be built.
	 */
	public boolean save(TextData target, QueryRunner q, SmartDatabaseImpl db, FormItem formItem, Account updAccount,
			Date updDate) throws SQLException, IOException {
		target.setUpdInfo(updAccount, updDate);

		String value = target.getValue();


		// Contribution
		SmartDatabaseImpl.UpdateContext updateContext = db.getUpdateContext(target.getRecordId());
		// While the database has an update context for this record, nothing is written to the item
		// table here; the value goes into the context's new raw record instead.
		if (updateContext != null) {
			DAProf prof = CABHelper.startLastProfChild(SessionValidator.getRequestContext(), "TextDataDAO.save");
			boolean saved = contributeNewDataToRawRecord(updateContext, target, q, db);
			CABHelper.finishProf(prof);
			return saved;
		}


		// A null value takes the insertVer0NullRow path and no file is written.
		if (value == null) {
			// 値がnullなら新しいバージョンを作らない
			DAProf prof = CABHelper.startLastProfChild(SessionValidator.getRequestContext(), "TextDataDAO.save");

			DAProf child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " insertVer0NullRow");

			boolean inserted = insertVer0NullRow(q, db, target);

			CABHelper.finishProf(child);
			CABHelper.finishProf(prof);

			return inserted;
		}

		// Short values go straight to simpleVer0Update with the text and its character length,
		// without reading the old row.
		if (StringUtil.getUtf8Length(target.getValue()) <= 480) {
			return simpleVer0Update(q, db, target, false, value, null, new BigDecimal(value.length()));
		}

		DAProf prof = CABHelper.startLastProfChild(SessionValidator.getRequestContext(), "TextDataDAO.save");

		String tableName = getTableName(db, target);

		DAProf child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " lockVer0Row");

		// The version-0 row is fetched before comparing, so the file it points to can be reused or
		// replaced.
		FormItemTableRow ver0 = lockVer0Row(q, tableName, target);

		CABHelper.finishProf(child);
		child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " compare to old version");

		boolean toSave = true;
		// Only an old row that points to a file is compared; an old inline value, a null row or a
		// missing row always leads to a new file.
		if (ver0 != null && ver0.param2 != null && !ver0.param2.equals("NULL") && !ver0.param2.equals("null")) {
			String orgValue;
			if(SmartdbUtil.isUseSmartDBLocalFileStore(db)){
				orgValue = loadFromFileService(ver0.param2);
			} else {
				orgValue = loadFromDisk(ver0.param2, target.getBaseDirectory());
			}

			int length = target.getValue().length();
			// The size warning is reached only when an old file exists, so the first long save of
			// an item is not logged here.
			if (length > WARN_LONG_TEXT_SIZE) {
				log.warn(String
						.format("Saving a long text item :%s, length:%d.",
								formItem, length));
			}
			// Both the stored character length and the full text must match: resaving an unchanged
			// 500-character text keeps the old file, while any edit writes a new one.
			if (length == ver0.param3.intValue() && target.getValue().equals(orgValue)) {
				// Do not save a new version and keep the old repository file.
				toSave = false;
			} else {
				// Save a new version.
				toSave = true;
			}
		} else {
			// Save a new version.
			toSave = true;
		}

		CABHelper.finishProf(child);

		String param2 = null;
		if (toSave) {
			child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " saveToDisk");

			if(SmartdbUtil.isUseSmartDBLocalFileStore(db)){
				param2 = saveToFileService(target.getValue());
				target.setRepositoryFileId(param2);
			} else {
				// The file name uses previousVersion + 1, so each saved version gets its own file.
				param2 = saveToDisk(target.getValue(), getStoreFilename(target.getDatabaseId(), target.getItemId(),
				target.getRecordId(), target.getPreviousVersion() + 1), target);
			}
			CABHelper.finishProf(child);
		} else {
			// Keep the old repository file.
			param2 = ver0.param2;
		}

		child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " getUpdatedVer0Row");

		FormItemTableRow updated = getUpdatedVer0Row(ver0, target.getUpdDate(), target.getUpdAccountId(), null, param2,
				new BigDecimal(target.getValue().length()));
		CABHelper.finishProf(child);
		// When getUpdatedVer0Row returns null, the version counter is stepped back and no row is
		// inserted.
		if (updated == null) {
			// No updated row could be built; step the version back.
			target.setPreviousVersion(target.getPreviousVersion() - 1);
			CABHelper.finishProf(prof);

			return false;
		}

		// Existing version-0 rows are moved aside only if one was found, and then the new row is
		// inserted as version 0.
		if (ver0 != null) {
			child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " moveVer0Rows");

			moveVer0Rows(q, tableName, target);
			CABHelper.finishProf(child);
		}

		child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " insertVer0Row");

		insertVer0Row(q, tableName, new Long(target.getDatabaseId()), new Long(target.getRecordId()),
				new Integer(target.getItemId()), new Integer(getType()), new Integer(0),
				updated);

		CABHelper.finishProf(child);
		CABHelper.finishProf(prof);

		return true;
	}
	
	/**
	 * Encodes the text as UTF-8 and returns the id that the file service assigns.
	 */
	String saveToFileService(String value) throws IOException {
		try (InputStream input = IOUtils.toInputStream(value, "UTF-8");) {
			return FileDAO.getInstance().saveSmartDBLocalFile(input);
		}
	}

	/**
	 * Returns false and leaves the raw record untouched when an old record exists with an
	 * equivalent value; with no old record, the value is always contributed, even null.
	 */
	private boolean contributeNewDataToRawRecord(SmartDatabaseImpl.UpdateContext context, TextData data, QueryRunner q,
			SmartDatabaseImpl database) throws FileNotFoundException, IOException, SQLException {
		DataRecord oldRecord = context.oldDataRecord;
		TextData oldData = (oldRecord == null) ? null : (TextData) oldRecord.getData(data.getItemId());
		String oldValue = (oldData == null) ? null : oldData.getValue();
		if (oldRecord != null && isSameValue(oldValue, data.getValue())) {
			// old and new is almost same, so no need contribution.
			return false;
		}
		RawDataRecord.RawItemData rawData = convertToRawData(data, q, database);
		RawDataRecord newRawRecord = context.newRawRecord;
		newRawRecord.put(data.getItemId(), rawData);
		return true;
	}

	/**
	 * Null and empty count as equal: old null with new "" gives true, while old "a" with new ""
	 * gives false.
	 */
	private boolean isSameValue(String oldValue, String newValue) {

		if (StringUtils.isEmpty(oldValue) && StringUtils.isEmpty(newValue)) {
			return true;
		} else if (StringUtils.isEmpty(oldValue) || StringUtils.isEmpty(newValue)) {
			return false;
		} else {
			return StringUtils.equals(oldValue, newValue);
		}
	}

	private RawDataRecord.RawItemData convertToRawData(TextData data, QueryRunner q, SmartDatabaseImpl database)
			throws FileNotFoundException, IOException, SQLException {

		// A null value yields params carrying only the version and type, with no PARAM1, PARAM2 or
		// PARAM3 set.
		RawDataRecord.RawParams params = new RawDataRecord.RawParams(zero, getType());
		String value = data.getValue();
		if (value != null) {
			if (StringUtil.getUtf8Length(value) <= 480) {
				params.setParam1(value);
				params.setParam3(BigDecimal.valueOf(value.length()));
			} else {
				int length = value.length();
				if (length > WARN_LONG_TEXT_SIZE) {
					log.warn(String.format("Saving a long text item :%s, length:%d.", data.getItemId(), length));
				}
				// The next version number goes into the file name, so this file does not overwrite
				// a previous version's file.
				int ver = nextVersionNumber(q, database.getTableName(), data);

				String param2;
				if(SmartdbUtil.isUseSmartDBLocalFileStore(database)){
					param2 = saveToFileService(value);
					data.setRepositoryFileId(param2);
				} else {
					param2 = saveToDisk(value,
							getStoreFilename(data.getDatabaseId(), data.getItemId(), data.getRecordId(), ver), data);
				}
				params.setParam2(param2);
				params.setParam3(BigDecimal.valueOf(length));
			}

		}
		return new RawDataRecord.RawItemData(data.getItemId(), params);
	}

	/**
	 * Files in the file service are removed by their id; otherwise every stored "textarea"/"txt"
	 * file for this database, item and record is deleted.
	 */
	public void purgeStoredFiles(DatabaseSession db, TextData target) {
		if(!StringUtils.isEmpty(target.getRepositoryFileId())) {
			deleteFilesById(target.getRepositoryFileId());
		} else {
			deleteAllStoredFiles(target.getBaseDirectory(), "textarea", "txt", target.getDatabaseId(),
					target.getItemId(), target.getRecordId());
		}

	}

	/**
	 * Writes the value as UTF-8 under the data directory plus base directory, creating parent
	 * directories first, and returns only the relative store filename for PARAM2.
	 */
	String saveToDisk(String value, String storeFilename, TextData textData) throws IOException,
			FileNotFoundException {

		final String absolutePath = Application.getHibikiApplication().getDataDirectory() + "/"
				+ textData.getBaseDirectory() + storeFilename;

		FileUtil.mkdirs(absolutePath);
		try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(absolutePath), "UTF-8")) {
			out.write(value);
		}
		if (log.isTraceEnabled()) {
			log.trace("Save LongTextData to '" + absolutePath + "'");
		}
		return storeFilename;
	}

	/**
	 * Builds a throwaway TextData only to carry the database's base directory and signature into
	 * the main saveToDisk.
	 */
	private String saveToDisk(String value, String storeFilename,
			SmartDatabaseImpl db, int itemId, long recordId, int verNum)
			throws IOException {
		long dbId = db.getId();
		TextData dummyData = new TextData();
		dummyData.setSignature(dbId, recordId, itemId, 0, verNum);
		dummyData.setBaseDirectory(db.getBaseDirectory());
		dummyData.setValue(value);
		return saveToDisk(value, storeFilename, dummyData);
	}

	/**
	 * Store names for text always use sub-index 0 with the "textarea" prefix and "txt" extension.
	 */
	private static String getStoreFilename(long dbId, int itemId,
			long recordId, int verNum) {

		return AbstractFormItemDataDAO.getStoreFilename("textarea", "txt",
				dbId, itemId, recordId, 0, verNum);
	}

	@Override
	public ExtendedBulkLoaderCallbacks getExtendedBulkLoaderCallbacks() {
		// A new stateless callbacks object is returned on each call.
		return new TextDataBulkLoaderCallbacks();
	}

	/**
	 * Carries no state; initialize and close do nothing, and both methods only write the given
	 * content and return its reference.
	 */
	static class TextDataBulkLoaderCallbacks implements ExtendedBulkLoaderCallbacks {

		@Override
		public void initialize(Connection conn, Account updateAccount,
				String updateDate) throws SQLException {
			// Do nothing
		}

		@Override
		public void close() {
			// Do nothing
		}

		/**
		 * Member-table loaders get a member-specific file name; other loaders get the version-1
		 * name, and version 1 is passed to saveToDisk in both cases.
		 */
		public String saveToDisk(BulkLoaderCallbacks loader, int itemId, String content) throws IOException {
			SmartDatabase db = loader.getSmartDatabase();
			long dbId = db.getId();
			String storeFilename = null;
			if (loader instanceof MemberTableBulkLoaderCallbacks) {
				storeFilename = AbstractFormItemDataDAO.getStoreMemberFilename(
						"member_textarea", "txt", dbId, itemId, loader.getRecordId(), 0,
						((MemberTableBulkLoaderCallbacks)loader).getMemberId());
			} else {
				storeFilename = getStoreFilename(dbId, itemId,
						loader.getRecordId(), 1);
			}
			return singletonLongText.saveToDisk(content, storeFilename,
					loader.getSmartDatabase(), itemId, loader.getRecordId(), 1);
		}
		
		public String saveToFileService(String content) throws IOException {
			try (InputStream input = IOUtils.toInputStream(content, "UTF-8");) {
				return FileDAO.getInstance().saveSmartDBLocalFile(input);
			}
		}
	}

	public SqlFormItemFinder createFormItemFinder(int itemId, int defId, SmartCabinet cabinet,
			String[] keywords, String method,
			Locale locale) {

		// searchType 7 sets all three bits: wildcards at both ends and case-insensitive matching,
		// on active rows.
		return createFormItemFinder(itemId, defId, cabinet, keywords, method, locale, 7, DelFlag.ACTIVE);
	}

	public SqlFormItemFinder createFormItemFinder(int itemId, int defId, SmartCabinet cabinet,
			String[] keywords, String method,
			Locale locale, int searchType, DelFlag delFlag) {
		/*
		 * ex. SQL SELECT DB_ID,RECORD_ID FROM <table> WHERE VER=0 AND
		 * DEL_FLAG= 0 AND ITEM_ID = ? AND ((PARAM1=?) ...) AND PARAM3> 0
		 *
		 * searchType bits: 1 = wildcard at the end, 2 = wildcard at the
		 * start, 4 = ignore case
		 */
		StringBuilder sqlbuf = new StringBuilder();
		List<Object> binds = new ArrayList<Object>();
		sqlbuf.append("SELECT DB_ID,RECORD_ID FROM ");
		sqlbuf.append(getTableName(cabinet, defId));
		sqlbuf.append(" WHERE VER=0 AND DEL_FLAG= ");
		sqlbuf.append(delFlag == DelFlag.DELETED ? 1 : 0);
		// The ITEM_ID condition and its bind value are added only when defId is 0.
		if (defId == 0) {
			sqlbuf.append(" AND ITEM_ID = ? ");
			binds.add(Integer.valueOf(itemId));
		}

		if (keywords != null && keywords.length > 0) {
			// The remembered length lets the " AND (" be cut off when every keyword is blank:
			// keywords {" ", ""} add no condition at all.
			int p = sqlbuf.length();
			sqlbuf.append(" AND (");
			boolean isFirst = true;
			for (String keyword : keywords) {
				String key = getKeywordForSql(keyword, searchType, locale);
				if (StringUtils.isNotBlank(key)) {
					if (!isFirst) {
						if ("OR".equalsIgnoreCase(method)) {
							sqlbuf.append(" OR ");
						} else {
							sqlbuf.append(" AND ");
						}
					}
					sqlbuf.append("(");
					sqlbuf.append(getColumnForSql("PARAM1", searchType));
					// With bits 1 and 2 both clear, the match is exact. Otherwise, searchType 7
					// with keyword " abc " gives UPPER(PARAM1) LIKE ? with the bind value "%ABC%",
					// escaped with '$'.
					if ((searchType & 3) == 0) {
						sqlbuf.append("=?");
						binds.add(key);
					} else {
						sqlbuf.append(" LIKE ? ESCAPE '$'");
						StringBuilder val = new StringBuilder();
						if ((searchType & 2) != 0) {
							val.append("%");
						}
						val.append(SqlUtil.escapeSqlConditionalString(key));
						if ((searchType & 1) != 0) {
							val.append("%");
						}
						binds.add(val.toString());
					}
					sqlbuf.append(")");
					isFirst = false;
				}
			}
			if (isFirst)
				sqlbuf.setLength(p);
			else
				sqlbuf.append(")");
		}
		// Rows whose stored length is 0 are never returned.
		sqlbuf.append(" AND PARAM3> 0");
		return new SqlFormItemFinder(sqlbuf.toString(), binds.toArray()) {

			@Override
			public boolean matches(DatabaseSession db, DataRecord record,
					Account account) throws SmartCabinetException {
				// Re-checks a loaded record in memory by substring containment, uppercasing with
				// the given locale when bit 4 is set; keywords are not trimmed here.
				if (record == null) {
					return false;
				}
				FormItemData data = record.getData(itemId);
				if (data instanceof TextData) {
					String value = ((TextData) data).getValue();
					if (value == null) {
						return false;
					}
					if ((searchType & 4) != 0) {
						value = value.toUpperCase(locale);
					}
					// With no keywords, any TextData with a non-null value matches; "OR" needs one
					// keyword to be contained, and any other method needs all of them.
					if (keywords != null && 0 < keywords.length) {
						if ("OR".equalsIgnoreCase(method)) {
							for (String keyword : keywords) {
								String key = (searchType & 4) != 0 ? keyword.toUpperCase(locale) : keyword;
								if (value.indexOf(key) > -1) {
									return true;
								}
							}
							return false;
						}
						for (String keyword : keywords) {
							String key = (searchType & 4) != 0 ? keyword.toUpperCase(locale) : keyword;
							if (value.indexOf(key) == -1) {
								return false;
							}
						}
						return true;
					}
					return true;
				}
				return false;
			}

		};
	}

	public static String getKeywordForSql(String keyword, int searchType,
			Locale locale) {

		// A null keyword is returned as null; otherwise it is trimmed and, when bit 4 is set,
		// uppercased with the default locale.
		if (keyword == null) {
			return keyword;
		}
		String normalized = keyword.trim();
		return ((searchType & 4) != 0)
				? normalized.toUpperCase()
				: normalized;
	}

	public static String getColumnForSql(String columnName, int searchType) {
		// Bit 4 wraps the column in UPPER so that it compares with the uppercased keyword.
		return ((searchType & 4) != 0)
				? "UPPER(" + columnName + ")"
				: columnName;
	}
}
