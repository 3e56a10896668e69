/*
 * Holds the per-item value state of one record in a form database: identity (database, record,
 * item, definition and version ids), audit fields, validation state with its error messages, and
 * flags used by display-control checks. Subclasses supply loading, saving, filling from table rows
 * and clearing. This class adds delete and purge through the DAO, creation of a data table with
 * its "_R" and "_DEL" companions, record and hash directory paths, full-text index keys and JSON
 * export. In itemControlUploadCheck, setItemControlFlag first sets flags from the control map.
 * Hidden values and this item's record errors are then removed, and finally must-input or
 * value-check errors are added to the record. The directory hash size is read from configuration
 * once and cached in a static field that all instances share.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.ValueCheckControlTargetItem;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import net.sf.json.JSONObject;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;

/**
 * フォームアイテムに対するデータインスタンスの抽象基底クラス。
 * <br/>
 */
public abstract class AbstractFormItemData implements FormItemData,
		Cloneable, Serializable {
	private static final long serialVersionUID = -8018508718969222278L;

	private static Log log = LogFactory.getLog(AbstractFormItemData.class);
	
	/**
	 * Message key for a missing required value. checkMustInputError uses it for this item, and
	 * itemControlUploadCheck uses it for the entry it adds to the record's SmartFormException.
	 */
	public static final String ERR_ITEM_MUST_INPUT = "smartcab.error.item.all.mustInput";
	
	
	/** 表示制御時初期化不可項目のタイプ名 */
	public static final String[] UNAVAILABLE_CLEAR_ITEMS_LIST = {"Counter", "Null", "Label", "DesignImage","DesignLink", "Template", "WorkflowHistory"};
	
	/**
	 * Configuration key for the number of hash buckets that relative base directories are spread
	 * over. A value of 1 or less means no "cab-N/" prefix is added.
	 */
	private static final String CONF_HASH_SIZE = "cab.data.directory-hash-size";
	/**
	 * Cached bucket count. It stays null until getDirectoryHashSize reads it, and stays null after
	 * a failed read, so the next call tries again.
	 */
	private static Integer hashSize = null;
	
	
		
	/** データベースID */
	private long dbId = 0;
	/** データベースIDが新規かどうか */
	private boolean isNewDbId = false;
	/** レコードID */
	private long recordId = 0;
	/** レコードIDが新規かどうか */
	private boolean isNewRecordId = false;
	/** アイテムID */
	private int itemId = 0;
	/** ハンドル */
	private String handle = "";
	/**
	 * 表示モード
	 */
	private int itemMode = 0;
	public int getItemMode() {
	    return itemMode;
	}
	/**
	 * @param itemMode
	 */
	public void setItemMode(int itemMode) {
	    this.itemMode = itemMode;
	}
	
	/** 定義ID */
	private int defId = 0;
	/** バージョン */
	private int dataVersion = 0;
	/** 前バージョン */
	private int previousVersion = 0;
	/** ベースディレクトリ */
	private String baseDirectory = null;
	/** 有効フラグ */
	private boolean valid = true;
	/** 必須入力エラーフラグ */
	private boolean mustInputError = false;
	/** 入力チェック例外情報 */
	private Exception validationException = null;
	/** 入力チェックエラーメッセージリスト */
	private final List<ActionMessage> errorMessagesList = new LinkedList<ActionMessage>();
	/** 登録日時 */
	private Date regDate = null;
	/** 更新日時 */
	protected Date updDate = null;
	/** 登録者ID */
	private int regAccountId = 0;
	/** 更新者ID */
	protected int updAccountId = 0;
	/** ダーティーフラグ */
	private boolean dirty = false;
	/** メンバーID */
	private long memberId = 0;
	/**
	 * Set to true by setItemControlFlag when the item's block id is in the control map's "hide"
	 * list. itemControlUploadCheck then clears the value and removes this item's errors from the
	 * record.
	 */
	private boolean inHiddenBlock = false;
	/**
	 * Set when the control map's "mustInputItemIds" list names this item. It enables the
	 * empty-value check in itemControlUploadCheck.
	 */
	private boolean realTimeMustInputControl = false;
	/** リアルタイムチェックフラグ */
	private boolean realTimeValueCheck = false;
	/**
	 * Set when a matching value-check entry has its constraints flag false.
	 * valueCheckControlTargetItem then holds that entry, which supplies the error message.
	 */
	private boolean realTimeValueCheckError = false;
	private ValueCheckControlTargetItem valueCheckControlTargetItem = null;
	private boolean isEndFlag= false;	

	/**
	 * These key strings match the literal custom-field names that createIndexInfo writes into the
	 * index info.
	 */
	public static final String key_dbId = "dbId";
	public static final String key_recordId = "recordId";
	public static final String key_itemId = "ItemId";
	
	public boolean isEndFlag() {
        return isEndFlag;
    }
    public void setEndFlag(boolean isEndFlag) {
        this.isEndFlag = isEndFlag;
    }
    
    
	/**
	 * クラスを初期化します。
	 * <br/>
	 */
	public AbstractFormItemData() {
	}

	/**
	 * フィールドをコピーします。
	 * <br/>
	 * @param copyTo コピー先
	 */
	protected void copy(AbstractFormItemData copyTo) {
		// Copies identity, audit, validation, version and member fields. itemMode, the
		// display-control flags, the value-check entry and isEndFlag are not copied, so the target
		// keeps its own values for them.
		copyTo.dbId = this.dbId;
		copyTo.isNewDbId = this.isNewDbId;
		copyTo.recordId = this.recordId;
		copyTo.isNewRecordId = this.isNewRecordId;
		copyTo.itemId = this.itemId;
		copyTo.handle = this.handle;
		copyTo.defId = this.defId;
		copyTo.baseDirectory = this.baseDirectory;
		copyTo.valid = this.valid;
		copyTo.validationException = this.validationException;
		// The list field is final, so it is emptied and refilled instead of reassigned. The copy
		// gets its own list holding the same ActionMessage objects.
		copyTo.errorMessagesList.clear();
		copyTo.errorMessagesList.addAll(this.errorMessagesList);
		copyTo.regDate = this.regDate;
		copyTo.updDate = this.updDate;
		copyTo.regAccountId = this.regAccountId;
		copyTo.updAccountId = this.updAccountId;
		copyTo.mustInputError = this.mustInputError;

		copyTo.dataVersion = this.dataVersion;
		copyTo.dirty = this.dirty;

		copyTo.memberId = this.memberId;
		copyTo.previousVersion = this.previousVersion;
	}

	/**
	 * シグニチャをセットします。
	 * <br/>
	 * @param dbId データベースID
	 * @param recordId レコードID
	 * @param itemId アイテムID
	 * @param defId 定義ID
	 * @param version バージョン
	 */
	public void setSignature(long dbId, long recordId, int itemId, int defId,
			int version) {
		// Only these five fields change. The new-id flags, previousVersion and handle keep their
		// values.
		this.dbId = dbId;
		this.recordId = recordId;
		this.itemId = itemId;
		this.defId = defId;
		this.dataVersion = version;
	}

	/**
	 * シグニチャをセットします。
	 * <br/>
	 * @param dbId データベースID
	 * @param recordId レコードID
	 * @param itemId アイテムID
	 * @param defId 定義ID
	 */
	public void setSignature(long dbId, long recordId, int itemId, int defId) {
		// The four-argument form resets dataVersion to 0.
		setSignature(dbId, recordId, itemId, defId, 0);
	}

	// //////////////////////////////////////////////////////////////////
	//
	// FormItemData実装
	//
	// //////////////////////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	public long getDatabaseId() {
		return this.dbId;
	}

	/**
	 * {@inheritDoc}
	 */
	public long getRecordId() {
		return this.recordId;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isNewDatabaseId() {
		return isNewDbId;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setNewDatabaseId(boolean isNewDatabaseId) {
		this.isNewDbId = isNewDatabaseId;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isNewRecordId() {
		return isNewRecordId;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setNewRecordId(boolean isNewRecordId) {
		this.isNewRecordId = isNewRecordId;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getItemId() {
		return this.itemId;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHandle(String handle) {
		this.handle = handle;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHandle() {
		// The field starts as "", so "MASTER_KEY" is returned only after an explicit
		// setHandle(null).
		if (handle == null) {
			return "MASTER_KEY";
		}
		return handle;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getDefId() {
		return this.defId;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getDataVersion() {
		return this.dataVersion;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataVersion(int version) {
		this.dataVersion = version;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getPreviousVersion() {
		return this.previousVersion;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPreviousVersion(int previousVersion) {
		this.previousVersion = previousVersion;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getBaseDirectory() {
		return this.baseDirectory;
	}

	/**
	 * ベースディレクトリを登録します。
	 * 
	 * @param baseDirectory ベースディレクトリ
	 */
	public void setBaseDirectory(String baseDirectory) {
		// 先頭に／の付いているものは相対ディレクトリ名ではなく、
		// フルパス文字列と判断する。
		if (baseDirectory.startsWith("/")) {
			// A leading slash marks an absolute path, which is stored unchanged with no hash
			// prefix.
			this.baseDirectory = baseDirectory;
		} else {
			// A relative path gets the hash bucket prefix. For example, with size 10, recordId 123
			// and dbId 45, "files/" becomes "cab-8/files/".
			this.baseDirectory = getDirectoryHash() + baseDirectory;
		}
	}
	
	/**
	 * directoryhashを生成する
	 * @return
	 */
	private String getDirectoryHash() {
	    int directoryHashSize = getDirectoryHashSize();
	    // A bucket count of 1 (the fallback) or less disables bucketing, so relative paths are
	    // stored as given.
	    if (directoryHashSize <= 1) {
	        return "";
	    }
	    
	    // Each id is reduced modulo the size, and then the sum is reduced again, so non-negative
	    // ids land in 0..size-1. For example, size 8, recordId 17 and dbId 29 give (1 + 5) % 8 =
	    // 6, which yields "cab-6/".
	    long hash = ((recordId % directoryHashSize) + (dbId % directoryHashSize)) % directoryHashSize;
		return "cab-" + String.valueOf(hash) + "/";
	}
	
	/**
	 * directoryhashのサイズ取得
	 * @return
	 */
	private int getDirectoryHashSize() {
	    // Lazy one-time read. The second null check inside the lock stops a thread that waited on
	    // the lock from reading the configuration again.
	    if(hashSize == null) {
            synchronized (getClass()) {
                if(hashSize == null) {
                    Configuration config = Application.getHibikiApplication().getSystemDefault();
                    try {
                        // Reads the configured integer, passing 1 as the fallback argument.
                        hashSize = config.getInteger(CONF_HASH_SIZE, 1);
                    } catch (Exception e) {
                        // The failure is only logged. hashSize stays null, so this call uses 1 and
                        // a later call retries the read.
                        log.fatal("Failed to getDirectoryHashSize().", e);
                    }
                }
            }
	    }
	    return hashSize != null ? hashSize.intValue() : 1;
	}
	

	// //////////////////////////////////////////////////////////////////
	//
	// データアクセス
	//
	// //////////////////////////////////////////////////////////////////

	/**
	 * 内部ロード処理を行います。
	 * <br/>
	 * @param db データベースセッション
	 * @param sdb SmartDataBase
	 * @param formItem フォームアイテム定義
	 * @param account ログインアカウント
	 * @throws Exception 何らかの例外が発生した場合
	 */
	protected abstract void _load(DatabaseSession db,
			SmartDatabaseImpl sdb, FormItem formItem,
			Account account) throws Exception;

	/**
	 * 内部保存処理を行います。
	 *
	 * @param db データベースセッション
	 * @param sdb SmartDataBase
	 * @param formItem フォームアイテム定義
	 * @param account ログインアカウント
	 * @return ファイルがある場合true
	 * @throws Exception 何らかの例外が発生した場合
	 */
	protected abstract boolean _save(DatabaseSession db,
			SmartDatabaseImpl sdb, FormItem formItem,
			Account account, Date saveDate) throws Exception;

	/**
	 * {@inheritDoc}
	 */
	public void delete(DatabaseSession db, String tableName, Account updAccount) throws Exception {
		// Deletes through the DAO using the database, record and item id triple. What the DAO does
		// with the given table is decided there.
		AbstractFormItemDataDAO.delete(
				new DatabaseSessionQueryRunner(db),
				tableName,
				this.dbId, this.recordId, this.itemId);
	}

	/**
	 * {@inheritDoc}
	 */
	public void purge(DatabaseSession db, String tableName) throws Exception {
		// beforePurge runs first so that subclasses can act before the DAO purge. The base
		// implementation does nothing.
		beforePurge(db, tableName);
		AbstractFormItemDataDAO.purge(
				new DatabaseSessionQueryRunner(db),
				tableName,
				this.dbId, this.recordId, this.itemId);
	}

	/**
	 * パージの前に行なう処理を記述します。<br/>
	 * 引数は処理に応じてから利用してください。<br/>
	 */
	public void beforePurge(DatabaseSession db, String tableName) {
	}

	/**************************************************************************/
	/*                                                                        */
	/*   TABLE RELATED                                                        */
	/*                                                                        */
	/**************************************************************************/

	/**
	 * データテーブルを新規に作成します。
	 * <br/>
	 * @param db データベースセッション
	 * @param tableName テーブル名
	 * @throws Exception 何らかの例外が発生した場合
	 */
	public static void createDataTable(DatabaseSession db, String tableName) throws Exception {
		// RequireTableを利用せずに、事前にテーブルをチェックする
		if (TableUtils.tableExists(tableName)) {
			// PARANOID:
			throw new IllegalStateException(
					"Binder data table " + tableName +
					" already exists when trying to create the binder!");
		}
		// The record and deleted tables are named by adding suffixes to the data table name. All
		// three names are checked before any table is created, so finding an existing one aborts
		// before this call creates anything.
		String recTableName = getRecordTableName(tableName);
		if (TableUtils.tableExists(recTableName)) {
			// PARANOID:
			throw new IllegalStateException(
					"Binder data record table " + recTableName +
					" already exists when trying to create the binder!");
		}
		String delTableName = getDelTableName(tableName);
		if (TableUtils.tableExists(delTableName)) {
			// PARANOID:
			throw new IllegalStateException(
					"Binder data deleted table " + delTableName +
					" already exists when trying to create the binder!");
		}

		// Tables are created in the order data, record, deleted. The deleted-table definition is
		// built from the suffixed name, while the other two use the base name. Index creation is
		// then handed to the indexer service, so this method does not wait for indexes, and index
		// failures show up only in the generator's log.
		TableDefinition table = AbstractFormItemDataDAO.getDataTableDefinition(tableName);
		TableUtils.requireTable(table);
		TableDefinition recTable = AbstractFormItemDataDAO.getRecordTableDefinition(tableName);
		TableUtils.requireTable(recTable);
		TableDefinition delTable = AbstractFormItemDataDAO.getDelTableDefinition(delTableName);
		TableUtils.requireTable(delTable);

		// indexの作成はテーブル作成よりも時間がかかるため別スレッドでの作成に任せる。
		BRD.executeTableIndexerService(
				new DataTableIndexGenerator(table, recTable, delTable));

		if (log.isInfoEnabled()) {
			log.info("Create new SmartDatabase table '" + tableName + "'");
		}
	}

	/**
	 * データテーブルに対してインデックスを作成するスレッド。
	 * <br/>
	 */
	private static class DataTableIndexGenerator implements Runnable {
		/**
		 * Runnable given to the table indexer service. It keeps the three definitions and builds
		 * their indexes off the caller's thread.
		 */
		private static Log log = LogFactory.getLog(DataTableIndexGenerator.class);
		private TableDefinition dataTable = null;
		private TableDefinition recordTable = null;
		private TableDefinition delTable = null;

		/**
		 * クラスを初期化します。
		 * <br/>
		 * @param td1 データテーブル定義(データ)
		 * @param td2 データテーブル定義(レコード)
		 * @param td3 データテーブル定義(削除済)
		 */
		private DataTableIndexGenerator(TableDefinition td1, TableDefinition td2, TableDefinition td3){
			this.dataTable = td1;
			this.recordTable = td2;
			this.delTable = td3;
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// The start time is used for the elapsed-time trace and is also passed to each DAO
			// index-definition builder.
			long beginTime = System.currentTimeMillis();
			if (log.isInfoEnabled()) {
				log.info("DataTableIndexGenerator is started.");
			}

			// Indexes are applied to the data table, then the record table, then the deleted
			// table. Any exception skips the remaining steps and is logged as fatal instead of
			// being rethrown.
			try {
				TableDefinition.IndexDefinition[] indices =
					AbstractFormItemDataDAO.getDataTableIndices(dataTable.getName(), beginTime);
				TableUtils.requireIndices(dataTable, indices);
				// The record table step is skipped when no record definition was given.
				if(recordTable != null){
					indices = AbstractFormItemDataDAO.getRecordTableIndices(dataTable.getName(), beginTime);
					TableUtils.requireIndices(recordTable, indices);
				}
				indices = AbstractFormItemDataDAO.getDelTableIndices(dataTable.getName(), beginTime);
				TableUtils.requireIndices(delTable, indices);

				if (log.isInfoEnabled()) {
					log.info("Indexes for '"+ dataTable.getName()+ "' are successfully generated.");
				}
			} catch (Exception e) {
				log.fatal("Failed to create indexes.", e);
			}
			if (log.isTraceEnabled()) {
				log.trace("DataTableIndexGenerator thread took " + (String.valueOf(System.currentTimeMillis() - beginTime)) + "[ms].");
			}
		}
	}

	/**
	 * レコードテーブル名を取得します。
	 * <br/>
	 * @param dataTableName データテーブル名
	 * @return レコードテーブル名
	 */
	public static String getRecordTableName(String dataTableName) {
		// For example, "T1" becomes "T1_R".
		return dataTableName + "_R";
	}

	/**
	 * 削除済テーブル名を取得します。
	 * <br/>
	 * @param dataTableName データテーブル名
	 * @return 削除済テーブル名
	 */
	public static String getDelTableName(String dataTableName) {
		// For example, "T1" becomes "T1_DEL".
		return dataTableName + "_DEL";
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isValid() {
		return this.valid;
	}

	/**
	 * 入力チェックの有効/無効フラグをセットします。
	 * <br/>
	 * @param valid 有効化する場合true
	 */
	public void setValidFlag(boolean valid) {
		this.valid = valid;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isMustInputError() {
		return this.mustInputError;
	}

	/**
	 * {@inheritDoc}
	 */
	public void checkMustInputError() {
		// Sets the must-input flag and the invalid flag. Through setValidationException, it also
		// appends the must-input message to the error list, so each repeated call adds another
		// copy of that message.
		mustInputError = true;
		setValidFlag(false);
		setValidationException(new ActionErrorException(ERR_ITEM_MUST_INPUT, "CAB"));
	}
	
	// リアルタイムチェックErrorMessage用
	public void valueCheckError(String message){
		// Follows the same path as checkMustInputError but uses the value-check key, with the
		// given text as the message argument. mustInputError is left unchanged.
		setValidFlag(false);
		setValidationException(new ActionErrorException("smartcab.error.item.all.valueCheck.errorMessage" , "CAB", message));
		
	}
	
	public void clearMustInputError() {
		// The list is cleared before setValidationException(null) runs. That call adds nothing,
		// because null fails the instanceof test.
		mustInputError = false;
		setValidFlag(true);
		errorMessagesList.clear();
		setValidationException(null);
	}

	/**
	 * {@inheritDoc}
	 */
	public Exception getValidationException() {
		return this.validationException;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setValidationException(Exception validationException) {
		this.validationException = validationException;
		// Only an ActionErrorException adds its error to the list. Other exception types replace
		// the stored exception but leave the list, and existing messages are never removed here.
		if (validationException instanceof ActionErrorException) {
			ActionErrorException actExp = (ActionErrorException) validationException;
			errorMessageAdd(actExp.getError());
		}
	}

	/**
	 * エラーメッセージリストを返します。
	 * @return エラーメッセージリスト
	 * @deprecated
	 */
	@Deprecated
	public List<String> getErrorMessagesList(){
		// Returns a new list of message keys only, so changing it does not affect this item.
		List<String> result = new ArrayList<String>(errorMessagesList.size());
		for (ActionMessage msg : errorMessagesList) {
			result.add(msg.getKey());
		}
		return result;
	}

	@Override
	public List<ActionMessage> getActionMessages() {
		// Returns the live list, so a caller that changes it changes this item's errors.
		return errorMessagesList;
	}

	/**
	 * エラーメッセージを追加します。
	 * <br/>
	 * @param errorMessageProperty エラーメッセージのプロパティID
	 */
	public void errorMessageAdd(String errorMessageProperty){
		errorMessagesList.add(new ActionMessage(errorMessageProperty));
	}

	/**
	 * エラーメッセージを追加します。
	 * <br/>
	 * @param msg
	 */
	public void errorMessageAdd(ActionMessage msg){
		errorMessagesList.add(msg);
	}

	/**
	 * エラーメッセージをクリアします。
	 * <br/>
	 */
	public void errorMessageClear(){
		errorMessagesList.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRegAccountId() {
		return this.regAccountId;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRegAccountId(int regAccountId) {
		this.regAccountId = regAccountId;
	}

	/**
	 * {@inheritDoc}
	 */
	public Date getRegDate() {
		return this.regDate;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRegDate(Date regDate) {
		this.regDate = regDate;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getUpdAccountId() {
		return this.updAccountId;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setUpdAccountId(int updAccountId) {
		this.updAccountId = updAccountId;
	}

	/**
	 * {@inheritDoc}
	 */
	public Date getUpdDate() {
		return this.updDate;
	}

	/**
	 * 更新日を設定します。
	 * <br/>
	 * @param updDate 更新日
	 */
	public void setUpdDate(Date updDate) {
		this.updDate = updDate;
	}

	/**
	 * 更新情報をセットします。
	 * @param updAccount ログインアカウント
	 * @param updDate 更新時刻
	 */
	public void setUpdInfo(Account updAccount, Date updDate) {
		// A null account gives id 0, and a null date gives the current time.
		setUpdAccountId((updAccount != null) ? updAccount.getId() : 0);
		setUpdDate((updDate != null) ? updDate : new Date());
	}

	/**
	 * SQL結果セットから共通フィールドの値を取得します。
	 * <br/>
	 * @param rset SQL結果セット
	 * @throws SQLException SQLインタフェースにおいてエラーが発生した場合
	 */
	protected void setCommonFields(ResultSet rset) throws SQLException {
		// すでに更新日がセットされている場合は、すでにデータが取得済みなので
		// 取得を行わない
		if (updDate == null) {
			// Runs only while updDate is null. A second call is therefore a no-op, and calling
			// setUpdInfo or setUpdDate first keeps the audit columns from being read.
			updAccountId = rset.getInt("UPD_ACCOUNT");
			updDate = DateUtil.parseDateString(rset.getString("UPD_DATE"));
			regAccountId = rset.getInt("REG_ACCOUNT");
			regDate = DateUtil.parseDateString(rset.getString("REG_DATE"));
		}
	}

	public FormItemDataDAO getDAO() {
		return null;
	}

	/**
	 * Only Indexable subclasses may call this. It stores the three ids as decimal strings under
	 * the same names as the key_ constants.
	 */
	protected Indexable.IndexInfo createIndexInfo() {
		if (!(this instanceof Indexable)) {
			throw new UnsupportedOperationException("this is not an Indexable!");
		}
		Indexable.IndexInfo info = new Indexable.IndexInfo();
		info.setCustomField("dbId", "" + this.dbId);
		info.setCustomField("recordId", "" + this.recordId);
		info.setCustomField("ItemId", "" + this.itemId);
		return info;
	}

	/**
	 * Like the index methods below, it throws for non-Indexable items and otherwise returns a
	 * fixed value.
	 */
	final public String getIndexDirname() {
		if (!(this instanceof Indexable)) {
			throw new UnsupportedOperationException("this is not an Indexable!");
		}
		return SmartDatabaseImpl.FULL_TEXT_INDEX_DIR_NAME;
	}

	final public String getIndexKey() {
		if (!(this instanceof Indexable)) {
			throw new UnsupportedOperationException("this is not an Indexable!");
		}
		// The full-text key is derived by the DAO from the same database, record and item id
		// triple that createIndexInfo writes.
		return AbstractFormItemDataDAO.getFullTextIndexKey(this.dbId, this.recordId, this.itemId);
	}

	final public Locale getLocale() {
		if (!(this instanceof Indexable)) {
			throw new UnsupportedOperationException("this is not an Indexable!");
		}
		return null; // 自動判定
	}

	final public String getIndexableType() {
		if (!(this instanceof Indexable)) {
			throw new UnsupportedOperationException("this is not an Indexable!");
		}
		return "FormItemData";
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hasSecure() {
		return false;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirtyFlag(boolean dirty) {
		this.dirty = dirty;
	}

	public abstract void clear();

	/**
	 * Uses this item's own record id.
	 */
	protected String getRecordDirectory(){
	    return getRecordDirectory(recordId);
	}
	
	public static String getRecordDirectory(long recId){
		// The last four decimal digits of the id are split into two directory levels. For example,
		// 123456 gives low 56 and high 34, which yields "34/56/".
		long low = recId % 100;
		long high = (recId % 10000) / 100;
		return StringFormatter.zeroPadding(high, 2) + "/" + StringFormatter.zeroPadding(low, 2) + "/"; 
	}

	public long getMemberId() {
		return memberId;
	}

	public void setMemberId(long memberId) {
		this.memberId = memberId;
	}

	public abstract void set(DatabaseSession db, SmartDatabaseImpl sdb, FormItem formItem, List<AbstractFormItemDataDAO.FormItemTableRowWithIndex> targetTableNames) throws Exception;


	/**
	 * JSONオブジェクトに変換します。
	 */
	@Override
	public JSONObject toJSONObject() {
		// updDate is written as epoch milliseconds, or null when unset, while regDate is put as
		// the Date object itself. handle, defId, baseDirectory and error messages are not
		// included.
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("itemId", itemId)
		.put("databaseId", getDatabaseId())
		.put("dataVersion", getDataVersion())
		.put("dirty", isDirty())
		.put("memberId", getMemberId())
		.put("mustInputError", isMustInputError())
		.put("previousVersion", getPreviousVersion())
		.put("recordId", getRecordId())
		.put("regAccountId", getRegAccountId())
		.put("regDate", getRegDate())
		.put("updAccountId", getUpdAccountId())
		.put("updDate", getUpdDate() != null ? getUpdDate().getTime() : null)
		.put("valid", isValid());
		return jsonObj;
	}

	/**
	 * データが未設定かどうかを判断する
	 * @param data
	 * @return nullまたは値が空の場合true
	 */
	public static boolean isNull(FormItemData data) {
		// A null argument counts as empty. Any non-null FormItemData that is not an
		// AbstractFormItemData makes the cast throw ClassCastException.
		if (data == null){
			return true;
		}
		return ((AbstractFormItemData)data).isNull();
	}

	/**
	 * インデックス情報から値が空かどうかを判断する
	 * @return 値が空の場合true
	 */
	public boolean isNull() {
		// Non-Indexable items report false. An Indexable item is empty when its index info is
		// null, or when it has no repository file ids and its joined string index is blank. For
		// example, strings "" and " " join to " ", which counts as empty. An exception while
		// building the info counts as not empty.
		if (this instanceof Indexable){
			try {
				Indexable.IndexInfo i = ((Indexable)this).getIndexInfo();
				if (i == null){
					return true;
				}
				if (i.getRepositoryFileIdIndexArray().length > 0){
					return false;
				}
				return StringUtils.isBlank(StringUtils.join(i.getStringIndexArray()));
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * 項目の表示制御に関するチェックを行う
	 * @param itemControlMap
	 * @param dataRecord
	 * @param cabinet
	 */
	public void itemControlUploadCheck(Map<String,List<?>> itemControlMap, DataRecordImpl dataRecord, SmartCabinet cabinet, List<Integer> clearItemIdList) throws Exception{
		//表示制御に必要なフラグの設定
		this.setItemControlFlag(cabinet, itemControlMap);

		// 項目の非表示制御のクリア処理
		if(this.isInHiddenBlock()){
			//初期化処理を行う
			this.clearItemsValue(cabinet, itemControlMap, dataRecord, clearItemIdList);
			
			// 必須エラーをクリアする
			if(this.isMustInputError()){
				// Rebuilds the record's must-input list without this item. An empty result is
				// stored as null rather than as an empty list.
				List<FormItem> mustInputErrorItemList = dataRecord.getMustInputErrors();
				List<FormItem> displayControlMustInputErrorItemList = new ArrayList<FormItem>();
				if(mustInputErrorItemList != null && mustInputErrorItemList.size() > 0){
					for(int i=0; i<mustInputErrorItemList.size(); i++){
						if(mustInputErrorItemList.get(i).getId() != this.getItemId()){
							displayControlMustInputErrorItemList.add(mustInputErrorItemList.get(i));
						}
					}
				}
				if(displayControlMustInputErrorItemList.size() <= 0){
					dataRecord.setMustInputErrors(null);
				}else{
					dataRecord.setMustInputErrors(displayControlMustInputErrorItemList);
				}
			}
			
			//エラーとメッセージをクリアする
			if(dataRecord.getValidationException() != null){
				// Removes this item's entry from the record's per-item exception map, keyed by
				// item id. The record is marked valid again once no entries remain.
				Map<Integer, Throwable> smartFormErrorMap = dataRecord.getValidationException().getExceptionMap();
				if(smartFormErrorMap != null && smartFormErrorMap.containsKey(this.getItemId())){
					smartFormErrorMap.remove(this.getItemId());
				}
				if(smartFormErrorMap.isEmpty()){
					dataRecord.setValidFlag(true);
				}
			}
		}
		
		// 項目の空チェック処理
		if(this.isRealTimeMustInputControl() && this.isValid()){
			// The base isEmpty returns false, so this branch fires only for subclasses that
			// override it.
			if(this.isEmpty()){
				this.checkMustInputError();
				// The FormItem is appended to the record's must-input list, which is created if
				// absent. The error is also registered under this item id in the record's
				// SmartFormException, which is created if absent, and the record is marked
				// invalid.
				List<FormItem> mustInputErrors = dataRecord.getMustInputErrors();
				if(mustInputErrors == null){
					mustInputErrors = new ArrayList<FormItem>();
				}
				mustInputErrors.add(cabinet.getForm().findItem(this.getItemId()));
				dataRecord.setMustInputErrors(mustInputErrors);
				SmartFormException formException = dataRecord.getValidationException();
				if(formException == null){
					formException = new SmartFormException();			
				}
				formException.add(itemId, new ActionErrorException(ERR_ITEM_MUST_INPUT, "CAB"));
				dataRecord.setValidationException(formException);
				dataRecord.setValidFlag(false);
			}

		}
		
		// 値チェックの制御処理
		if(this.isRealTimeValueCheck() && this.isValid()){
			// The flag and the target entry are set together by setItemControlFlag. The same entry
			// message goes to this item and to the record's exception map.
			if(this.isRealTimeValueCheckError()){
				this.valueCheckError(getValueCheckControlTargetItem().getErrorMessage());
				SmartFormException formException = dataRecord.getValidationException();
				if(formException == null){
					formException = new SmartFormException();			
				}
				formException.add(itemId, new ActionErrorException("smartcab.error.item.all.valueCheck.errorMessage", "CAB",getValueCheckControlTargetItem().getErrorMessage()));
				dataRecord.setValidationException(formException);
				dataRecord.setValidFlag(false);
				
			}
		
		}
		
	}
	
	/**
	 * 非表示時初期化処理
	 * @param cabinet
	 * @param itemControlMap
	 * @param dataRecord
	 * @param clearItemIdList
	 * @throws Exception
	 */
	public void clearItemsValue(SmartCabinet cabinet, Map<String,List<?>> itemControlMap, DataRecordImpl dataRecord, List<Integer> clearItemIdList) throws Exception{
		// The form's item for this id must be an AbstractFormItem. A value is cleared only if
		// three conditions hold: its block is in the "clearFlag" list, its type is not in
		// UNAVAILABLE_CLEAR_ITEMS_LIST, and the block is a SimpleLayoutBlock or
		// ListTypeLayoutBlock. Cleared ids are appended to the caller's list.
		FormBlock block = ((AbstractFormItem)cabinet.getForm().findItem(this.itemId)).getBlock();
		if(block != null){
			// The control map must hold a "clearFlag" list whenever a clearable item belongs to a
			// block, because contains is called on it.
			List<Integer> clearFlagIsTrueBlockIdList = (List<Integer>) itemControlMap.get("clearFlag");
			String itemType = cabinet.getForm().findItem(this.itemId).getTypeDescriptor();
			if(!ArrayUtils.contains(UNAVAILABLE_CLEAR_ITEMS_LIST ,itemType)) {
				if(clearFlagIsTrueBlockIdList.contains((Integer)block.getId())){
					if("SimpleLayoutBlock".equals(block.getTypeDescriptor()) || "ListTypeLayoutBlock".equals(block.getTypeDescriptor())){
						this.clear();
						clearItemIdList.add(this.itemId);
					}
					if("SubForm".equals(block.getTypeDescriptor())){
						// サブフォームでは初期化処理しない
					}
				}
			}
		}
	
	}
	 
	/**
	 * 表示制御の必須エラーとエラーメッセージを削除する処理
	 * @param dataRecord
	 * @param cabinet
	 * @throws Exception
	 */
	public void removeHiddenHTMLInputError(DataRecordImpl dataRecord, SmartCabinet cabinet) throws Exception{
		FormBlock block = ((AbstractFormItem)cabinet.getForm().findItem(this.getItemId())).getBlock();
		// A record id above 0 means an existing record, so the EDIT view is checked. For example,
		// recordId 0 selects ADD.
		FormBlock.DisplayView view = ( dataRecord.getRecordId() > 0 ? FormBlock.DisplayView.EDIT : FormBlock.DisplayView.ADD );
		// Errors are removed only when the block is not displayable for that view and contains
		// hidden HTML. The removal then matches the hidden-block path in itemControlUploadCheck.
		if(block != null && !block.isDisplayableFor(view) && block.isContainHiddenHTML()){
			// 必須エラーをクリアする
			if(this.isMustInputError()){
				List<FormItem> mustInputErrorItemList = dataRecord.getMustInputErrors();
				List<FormItem> displayControlMustInputErrorItemList = new ArrayList<FormItem>();
				if(mustInputErrorItemList != null && mustInputErrorItemList.size() > 0){
					for(int i=0; i<mustInputErrorItemList.size(); i++){
						if(mustInputErrorItemList.get(i).getId() != this.getItemId()){
							displayControlMustInputErrorItemList.add(mustInputErrorItemList.get(i));
						}
					}
				}
				if(displayControlMustInputErrorItemList.size() <= 0){
					dataRecord.setMustInputErrors(null);
				}else{
					dataRecord.setMustInputErrors(displayControlMustInputErrorItemList);
				}
			}
			
			//エラーとメッセージをクリアする
			if(dataRecord.getValidationException() != null){
				Map<Integer, Throwable> smartFormErrorMap = dataRecord.getValidationException().getExceptionMap();
				if(smartFormErrorMap != null && smartFormErrorMap.containsKey(this.getItemId())){
					smartFormErrorMap.remove(this.getItemId());
				}
				if(smartFormErrorMap.isEmpty()){
					dataRecord.setValidFlag(true);
				}			
			}
		
		}
	
	}
	
	/**
	 * 項目の表示制御対象か判定し、フラグ設定する
	 * @param cabinet
	 * @param itemControlMap
	 * @throws Exception
	 */
	public void setItemControlFlag(SmartCabinet cabinet, Map<String,List<?>> itemControlMap) throws Exception{
		// 項目の非表示制御のクリア処理
		// 所属するブロックIDが非表示リストに含まれているかどうか確認する
		if(((AbstractFormItem)cabinet.getForm().findItem(this.itemId)).getBlock() != null){
			// The block id is compared by value with each boxed entry of "hide". A match only sets
			// the flag to true; nothing here resets it to false.
			int blockId = ((AbstractFormItem)cabinet.getForm().findItem(this.itemId)).getBlock().getId();
			List<Integer> hideBlockIdList = (List<Integer>) itemControlMap.get("hide");
			if(hideBlockIdList != null && hideBlockIdList.size() > 0){
					for(int i=0; i<hideBlockIdList.size(); i++){
						if(hideBlockIdList.get(i).equals(blockId)){
							setInHiddenBlock(true);
						}
					}
			}
		}

		// 項目の必須制御処理
		List<String> mustInputTargetItemIdList = (List<String>) itemControlMap.get("mustInputItemIds");
		if(mustInputTargetItemIdList != null && mustInputTargetItemIdList.size() > 0){
				for(int j=0; j<mustInputTargetItemIdList.size(); j++){
					// Targets are named "i<dbId>_<itemId>". For example, dbId 12 and itemId 3 give
					// "i12_3".
					if(mustInputTargetItemIdList.get(j).equals("i" + this.dbId + "_" + this.itemId)){
						setRealTimeMustInputControl(true);
					}
				}
		}
		
		// 値チェックの制御処理
		List<ValueCheckControlTargetItem> valueCheckControlTargetItemList = (List<ValueCheckControlTargetItem>) itemControlMap.get("valueCheckItems");
		if(valueCheckControlTargetItemList != null && valueCheckControlTargetItemList.size() > 0){
				for(int c=0; c<valueCheckControlTargetItemList.size(); c++){
					// Every matching entry turns on the real-time check. When several matching
					// entries have constraints flag false, the last one is the entry whose message
					// is used.
					if(valueCheckControlTargetItemList.get(c).getTargetItemId().equals("i" + this.dbId + "_" + this.itemId)){
						setRealTimeValueCheck(true);
						if(valueCheckControlTargetItemList.get(c).isConstraintsFlag() == false){
							setRealTimeValueCheckError(true);
							setValueCheckControlTargetItem(valueCheckControlTargetItemList.get(c));
						}
					}
				}
		}	
	}
	
	public boolean isInHiddenBlock() {
		return inHiddenBlock;
	}
	
	public void setInHiddenBlock(boolean inHiddenBlock) {
		this.inHiddenBlock = inHiddenBlock;
	}
	
	public boolean isRealTimeMustInputControl() {
		return realTimeMustInputControl;
	}

	public void setRealTimeMustInputControl(boolean realTimeMustInputControl) {
		this.realTimeMustInputControl = realTimeMustInputControl;
	}

	/** リアルタイムチェック*/
	public boolean isRealTimeValueCheck() {
		return realTimeValueCheck;
	}

	/** リアルタイムチェック*/
	public void setRealTimeValueCheck(boolean realTimeValueCheck) {
		this.realTimeValueCheck = realTimeValueCheck;
	}
	
	public SmartCabinet getSmartCabinet() throws Exception{
		// Loads the cabinet by this item's database id through the cabinet factory on each call.
		// No result is kept on this object.
		return CAB.getInstance().getSmartCabinetManager().getCabinetFactory().loadCabinet(this.dbId);
	}

	/**
	 * リアルタイムチェックErrorMessage用
	 * @return
	 */
	public boolean isRealTimeValueCheckError() {
		return realTimeValueCheckError;
	}

	/**
	 * リアルタイムチェックErrorMessage用
	 * @param realTimeValueCheckError
	 */
	public void setRealTimeValueCheckError(boolean realTimeValueCheckError) {
		this.realTimeValueCheckError = realTimeValueCheckError;
	}

	/**
	 * リアルタイムチェック用
	 * @return
	 */
	public ValueCheckControlTargetItem getValueCheckControlTargetItem() {
		// Stays null until setItemControlFlag finds a matching entry whose constraints flag is
		// false.
		return valueCheckControlTargetItem;
	}

	/**
	 * リアルタイムチェック用
	 * @param valueCheckControlTargetItem
	 */
	public void setValueCheckControlTargetItem(
			ValueCheckControlTargetItem valueCheckControlTargetItem) {
		this.valueCheckControlTargetItem = valueCheckControlTargetItem;
	}
	
	/**
	 * 項目が空かどうかを判断する
	 * @return
	 */
	public boolean isEmpty() throws Exception{
		// The base version reports every item as non-empty. The real-time must-input check only
		// takes effect for subclasses that override this.
		return false;
	}

	/** リアルタイムチェック用の汎用値設定*/
	public void setGenericValue(Object value) {
	}
	
}
