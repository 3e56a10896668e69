/*
 * Stores and maintains the data records of one smart database, covering load, insert, update,
 * logical delete, recover, purge and storage sizing. A record lives in three places: a record
 * table, an item data table named by tableName, and a deleted-record table. Each record also has a
 * per-record version file on disk. Every read overload ends in the nine-argument get, which loads
 * the record row through RecordHandler and then each form item's data, using rawDataRecordMap as a
 * bulk preload only while that load runs. Writes go through the six-argument update, which assigns
 * ids, numbers counters, saves each item, updates indexes and the document list cache, and appends
 * a version line. recordDataMap caches latest-version records and is cleared after each delete and
 * each successful update.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jp.co.fenritia.hibiki.cloudstorage.CloudStorageManager;
import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCache;
import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCacheDAO;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadDAO;
import jp.co.fenritia.hibiki.smartdb.master.MasterView;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.binder.impl.dao.CounterDAO;
import jp.co.fenritia.insuite.brd.service.DocumentService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.common.search.Indexer;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.CacheableFormItemData;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.DataRecordVersion;
import jp.co.fenritia.insuite.smartcab.DatabaseEventHandler;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemDataCache;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetFactory;
import jp.co.fenritia.insuite.smartcab.SmartCabinetManager;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.BulkDeleteExtension;
import jp.co.fenritia.insuite.smartcab.impl.dao.DataRecordDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.RawDataRecordDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.UsageStatisticsDAO;
import jp.co.fenritia.insuite.smartcab.impl.search.FullTextSearchIndexer;
import jp.co.fenritia.insuite.smartcab.impl.search.lucene.FormItemDataLuceneIndexer;
import jp.co.fenritia.insuite.smartcab.impl.seq.SequentialRecordNumber;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.lock.Lock;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmartDatabaseImpl implements SmartDatabase {

	/**
	 * Builds a DataRecordImpl from the first row of a result set, or returns null when there is no
	 * row. Any further rows are ignored. The same handler serves both the plain record-table query
	 * and the left join with the deleted table in loadBasicRecord. Deletion columns are therefore
	 * read only when the result set actually has them.
	 */
	private static class RecordHandler implements ResultSetHandler<DataRecordImpl> {
		private final SmartDatabaseImpl database;
		/**
		 * When false, only the record id and deleted flag are filled in. Registration and update
		 * dates and accounts stay unset, which lazy loading does not need.
		 */
		private final boolean withBasicInfo;

		public RecordHandler(SmartDatabaseImpl database, boolean withBasicInfo) {
			this.database = database;
			this.withBasicInfo = withBasicInfo;
		}

		@Override
		public DataRecordImpl handle(ResultSet rs) throws SQLException {
			if (!rs.next()) {
				return null;
			}

			DataRecordImpl record = new DataRecordImpl(database, rs.getLong("RECORD_ID"));
			if (containsColumn(rs, "DEL_FLAG")) {
				// Only a value of exactly 1 marks the record deleted; 0 or any other value counts
				// as live.
				record.setDeleted(rs.getInt("DEL_FLAG") == 1);
			}

			// Dates are stored as strings and parsed with DateUtil, the same format that
			// insertRecordTable writes through DateUtil.serializeDate.
			if (withBasicInfo) {
				record.setLastUpdDate(DateUtil.parseDateString(rs.getString("UPD_DATE")));
				record.setLastUpdAccountId(rs.getInt("UPD_ACCOUNT"));
				record.setRegDate(DateUtil.parseDateString(rs.getString("REG_DATE")));
				record.setRegAccountId(rs.getInt("REG_ACCOUNT"));

				if (containsColumn(rs, "DEL_ACCOUNT")) {
					record.setDelAccountId(rs.getInt("DEL_ACCOUNT"));
				}
				if (containsColumn(rs, "DEL_DATE")) {
					record.setDelDate(DateUtil.parseDateString(rs.getString("DEL_DATE")));
				}
			}

			return record;
		}
	}

	private static Log log = LogFactory.getLog(SmartDatabaseImpl.class);

	protected SmartCabinetManager smartCabinetManager;

	/**
	 * Boxed zero shared as the starting database id, so getId_ never returns null before setId is
	 * called.
	 */
	private static final Long zero = new Long(0);
	private Long id = zero;

	/**
	 * The record table and deleted table names are derived from this value through
	 * AbstractFormItemData helpers. The member table name adds "_M" to it, so changing it moves
	 * all of them together.
	 */
	private String tableName = "TBL_CAB_ITEM_DATA"; //$NON-NLS-1$

	/** レコードID取得用シーケンス名 */
	public static final String SEQ_RECORD_ID = "cab_record_id"; //$NON-NLS-1$


	private String baseDirectory;

	private SmartCabinetImpl cabinet = null;

	/**
	 * Cache of latest-version records keyed by record id. It is filled only by get calls that pass
	 * neither a version nor a caller session. update and delete clear it wholesale rather than
	 * entry by entry.
	 */
	private final HashMap<Long, DataRecordImpl> recordDataMap = new HashMap<Long, DataRecordImpl>();

	protected AbstractFormItemDataCustomIO abstractFormItemDataCustomIO = null;

	/**
	 * Before-and-after state of one update. Created in update only when
	 * hibiki.smartcab.update.use-raw-data is true: oldDataRecord is null for a new record, and
	 * newRawRecord is filled while items are saved.
	 */
	public static class UpdateContext {
		public DataRecord oldDataRecord;
		public RawDataRecord newRawRecord;
	}

	/**
	 * An entry exists from the point where update registers it until RawDataRecordDAO.save has run
	 * for that record. Outside that window getUpdateContext returns null.
	 */
	private final HashMap<Long /* recordId */, UpdateContext> updateContextMap =
			Maps.newHashMap();

	/** recordId と RawDataRecord のマップ (データロード中のみ保持) */
	private final HashMap<Long /* recordId */, RawDataRecord> rawDataRecordMap =
			Maps.newHashMap();

	/**
	 * Returns null for any record that has no raw-data update in progress.
	 */
	public UpdateContext getUpdateContext(long recordId) {
		return updateContextMap.get(recordId);
	}

	/**
	 * Non-null only while get or setRawDataRecordToDataRecord is loading that record's items,
	 * because both remove the entry after their item loop.
	 */
	public RawDataRecord getRawDataRecord(long recordId) {
		return rawDataRecordMap.get(recordId);
	}

	/** バージョン管理ファイル名 */
	public static final String VERSION_MAP_FILENAME = ".version"; //$NON-NLS-1$

	/**
	 * With a cabinet, the manager is taken from it. Without one, the cabinet field stays null and
	 * the manager comes from the CAB singleton. delete, recover, update and getItemList all
	 * dereference the cabinet, so those calls need one.
	 */
	protected SmartDatabaseImpl(SmartCabinetImpl cabinet) {
		if (cabinet != null) {
			this.cabinet = cabinet;
			this.smartCabinetManager = cabinet.getManager();
		} else {
			this.smartCabinetManager = CAB.getInstance().getSmartCabinetManager();
		}
	}

	@Override
	public SmartCabinet getCabinet() {
		return this.cabinet;
	}

	/**
	 * Physically removes one record that is already logically deleted. Throws
	 * IllegalArgumentException when the record cannot be found even among deleted rows, or when it
	 * is not flagged deleted. Items implementing BulkDeleteExtension purge their documents. Each
	 * item's data is then either purged row by row or prepared with beforePurge, followed by one
	 * bulk delete of the record's rows. The version files go last.
	 */
	private void purge(DatabaseSession db, long recordId) throws Exception {
		// includeDeleted is true, so the left join with the deleted table finds the row. A null
		// account and handler mean no postLoad events fire.
		DataRecord dataRecord = this.get(db, recordId, null, null, null, true);
		if (dataRecord == null) {
			throw new IllegalArgumentException("No such recordId");
		}
		if (!dataRecord.isDeleted()) {
			throw new IllegalArgumentException("Not a deleted record");
		}

		boolean useRawData;
		// hibiki.smartcab.purge.use-raw-data defaults to true. If reading the setting throws, the
		// method falls back to per-item purge instead of failing the whole purge.
		try {
			useRawData = Application.getHibikiApplication().getSystemDefault()
					.getBoolean("hibiki.smartcab.purge.use-raw-data", true);
		} catch(Exception e) {
			log.warn("Default setting on hibiki.smartcab.purge.use-raw-data is invalid, force to FALSE", e);
			useRawData = false;
		}

		SmartDatabaseImpl database = ((DataRecordImpl)dataRecord).getDatabase();
		Account account = SessionValidator.getRequestAccount();
		Set<Integer> itemIdSet = dataRecord.getItemIdList();
		for (int itemId : itemIdSet) {
			FormItem item = ((DataRecordImpl)dataRecord).getFormItem(itemId);
			if ((item instanceof BulkDeleteExtension)) {
				((BulkDeleteExtension) item).purgeDocument(db, database, ImmutableList.of(recordId), account);
			}

			AbstractFormItemData data = (AbstractFormItemData)dataRecord.getData(itemId);
			if (data != null) {
				String tableName = null;
				// Only items with no definition id are kept in this database's own table; any
				// positive defId aborts the purge at that item.
				if (data.getDefId() > 0) {
					throw new UnsupportedOperationException("Defined Items not supported by SmartDB, defId = " + data.getDefId());
				} else {
					tableName = this.getTableName();
				}
				if (useRawData) {
					data.beforePurge(db, tableName);
				} else {
					data.purge(db, tableName);
				}
			}
		}
		// The bulk row delete runs after the loop, so every item's beforePurge sees its rows
		// before they are removed.
		if (useRawData) {
			AbstractFormItemDataDAO.purge(new DatabaseSessionQueryRunner(db), this.tableName, recordId);
		}

		// Purge the version map directory of the DataRecord
		this.deleteVersionMapFile(recordId);
	}

	/**
	 * Removes both the record-directory file and the flat-layout file. Missing files are skipped,
	 * and the result of delete is not checked.
	 */
	private void deleteVersionMapFile(long recordId){
		String fileName = this._getVersionMapFileName(recordId);
		File file = new File(fileName);
		if (file.exists()){
			file.delete();
		}
		File oldFile = new File(this.getVersionMapFilenameOld(recordId));
		if (oldFile.exists()){
			oldFile.delete();
		}
	}

	@Override
	public void delete(DatabaseSession db, long recordId, Account delAccount) throws Exception {
		// Funnels the single id into the collection form so index removal, logical delete and
		// cache clearing stay in one place.
		this.delete(db, ImmutableList.of(recordId), delAccount);
	}

	@Override
	public void delete(long recordId, Account delAccount) throws Exception {
		// Opens its own session and closes it in finally, whether or not delete throws.
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			this.delete(db, recordId, delAccount);
		} finally {
			if (db != null){
				db.close();
			}
		}
	}

	/**
	 * Logical delete. During the item loop, any item with defId greater than 0 makes the call
	 * throw UnsupportedOperationException; otherwise each BulkDeleteExtension item handles its
	 * share. Full-text entries are removed next, and failures there are logged and swallowed so
	 * the logical delete still happens. DataRecordDAO then flags the records and the cache is
	 * cleared.
	 */
	@Override
	public void delete(DatabaseSession db, Collection<Long> recordIds, Account delAccount) throws SQLException {

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		SmartForm form = this.getCabinet().getForm();
		for (FormItem item: form.getItemMap().values()) {
			if (item != null && item.getDefId() > 0) {
				throw new UnsupportedOperationException("Defined Items not supported by SmartDB, defId = " + item.getDefId());
			}

			if (item instanceof BulkDeleteExtension) {
				((BulkDeleteExtension) item).deleteRecords(db, this, recordIds, delAccount);
			}
		}

		//全文検索インデックス削除
		try {
			if (FullTextSearchExecutor.getInstance().isLuxorService()) {
				String indexType = "DataRecord";
				FullTextSearchExecutor.Option opt = FullTextSearchExecutor.Option.BATCH_DELETE;
				// The batch-delete parameter for the Luxor service carries only this database's
				// id, not the record ids.
				FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(indexType, opt, this.id);
				FullTextSearchExecutor.getInstance().index(q, param);
			} else {
				FullTextSearchIndexer indexer = this.cabinet.getFullTextSearchIndexer();
				if (indexer != null) {
					// One id goes through deleteDataRecord and anything else through
					// deleteDataRecords. For example, an empty collection takes the batch call.
					if (recordIds.size() == 1) {
						indexer.deleteDataRecord(q, this.id, recordIds.iterator().next());
					} else {
						indexer.deleteDataRecords(q, this.id, recordIds);
					}
				}
			}
		} catch (Exception e) {
			// Index errors are only logged, so a failed index removal never blocks the logical
			// delete that follows.
			log.error("failed to delete the datarecords from the full text index", e); //$NON-NLS-1$
		}

		//論理削除実行
		DataRecordDAO.singleton.deleteRecords(q, this, recordIds, delAccount);

		// データレコードのキャッシュをクリアする
		recordDataMap.clear();
	}

	@Override
	public void delete(Collection<Long> recordIds, Account delAccount) throws SQLException {
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			this.delete(db, recordIds, delAccount);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Single-id recovery delegates to the collection form so both share the same order of steps.
	 */
	@Override
	public void recover(DatabaseSession db, long recordId, Account recAccount) throws SQLException {
		this.recover(db, ImmutableList.of(recordId), recAccount);
	}

	/**
	 * Undoes a logical delete in three ordered steps. BulkDeleteExtension items recover first,
	 * then recoverData resets the deletion flags, then full-text entries are rebuilt. The reindex
	 * has to come last, because it reloads each record with includeDeleted false and would find
	 * nothing while DEL_FLAG is still set. Index failures are logged and swallowed.
	 */
	@Override
	public void recover(DatabaseSession db, Collection<Long> recordIds, Account recAccount) throws SQLException {
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

		//復元を実行
		SmartForm form = this.getCabinet().getForm();
		for (FormItem item: form.getItemMap().values()) {
			if (item instanceof BulkDeleteExtension) {
				((BulkDeleteExtension) item).recoverRecords(db, this, recordIds, recAccount);
			}
		}

		//データそのものの復元を実行
		recoverData(q, this.getBinder(), recordIds);

		//全文検索インデックスを挿入
		try {
			if (FullTextSearchExecutor.getInstance().isLuxorService()) {
				// With the Luxor service, all recovered ids are indexed in a single call and no
				// per-item filtering applies.
				FullTextSearchExecutor.getInstance().insertDocumentIndexes(db, this.getBinder(), ImmutableList.copyOf(recordIds.iterator()));
			} else {
				FullTextSearchIndexer indexer = this.cabinet.getFullTextSearchIndexer();
				if (indexer != null) {
					SmartForm targetForm = this.cabinet.getForm();

					//処理追加対象項目以外を除去(項目タイプで判定)
					Set<Integer> indexableItems = Sets.newHashSet();
					// getItemListWithContainerItem is used here, whereas the load paths use
					// getItemList built from form blocks.
					List<FormItem> itemList = targetForm.getItemListWithContainerItem();
					for (FormItem item : itemList) {
						String itemType = item.getTypeDescriptor();
						// String.matches must match the whole descriptor, so each alternative acts
						// as an exact name. "Text" matches, "TextArea" does not, and "CommentArea"
						// matches because the final "$" only anchors the last alternative.
						if (itemType.matches("^Text" + //$NON-NLS-1$
								"|LongText" + //$NON-NLS-1$
								"|RichText" + //$NON-NLS-1$
								"|Number" + //$NON-NLS-1$
								"|AccountChoice" + //$NON-NLS-1$
								"|AccountList" + //$NON-NLS-1$
								"|Radio" + //$NON-NLS-1$
								"|CheckBox" + //$NON-NLS-1$
								"|Select" + //$NON-NLS-1$
								"|SelectInput" + //$NON-NLS-1$
								"|Date" + //$NON-NLS-1$
								"|FileFolder" + //$NON-NLS-1$
								"|Category" + //$NON-NLS-1$
								"|Link" + //$NON-NLS-1$
								"|DocLink" + //$NON-NLS-1$
								"|BinderLink" + //$NON-NLS-1$
								"|Counter" + //$NON-NLS-1$
								"|DynaChangeableLabel" +
								"|ListType" +
								"|CommentArea" +
								"$")) {
							indexableItems.add(item.getId());
						}
					}

					for (long recordId : recordIds) {
						for (int itemId : indexableItems) {
							// For each indexable item, an indexable carrying only the key built
							// from database, record and item id is passed to the item-data indexer
							// before the whole record is indexed.
							final Indexer.EmptyIndexable indexable = new Indexer.EmptyIndexable(
									AbstractFormItemDataDAO.getFullTextIndexKey(this.getId(), recordId, itemId), "FormItemData"
								);
							FormItemDataLuceneIndexer.singleton.indexFormItemData(q, indexable);
						}

						// This reload uses the caller's session and no version, so the cache is
						// bypassed. It returns the record only because recoverData has already
						// reset DEL_FLAG.
						DataRecord dataRecord = this.get(db, recordId, recAccount, null);
						indexer.indexDataRecord(q, dataRecord);
					}
				}
			}

		} catch (Exception e) {
			log.error("failed to recover the datarecords from the full text index", e); //$NON-NLS-1$
		}
	}

	/**
	 * Works on tables named from the binder id, not from tableName. Binder 12 gives
	 * TBL_BRD_DATA_12, TBL_BRD_DATA_12_DEL and TBL_BRD_DATA_12_R. The deleted-table rows are
	 * removed first, then DEL_FLAG is set to 0 in the record table and the data table.
	 */
	private void recoverData(DatabaseSessionQueryRunner q, Binder binder, Collection<Long> recordIds) throws SQLException {
		final String dataTableName = "TBL_BRD_DATA_" + binder.getId(); //$NON-NLS-1$
		final String delTableName = dataTableName + "_DEL"; //$NON-NLS-1$
		final String recordTableName = dataTableName + "_R"; //$NON-NLS-1$

		//delテーブルの削除処理
		DataRecordDAO.singleton.deleteFromDelTable(q, delTableName, recordIds);

		//_Rテーブルの復元処理
		StringBuilder rTableRcovery = new StringBuilder();
		List<Object> rBinds = Lists.newArrayList();
		rTableRcovery.append("UPDATE ")
					.append(recordTableName)
					.append(" SET DEL_FLAG=0") //$NON-NLS-1$
					.append(" WHERE "); //$NON-NLS-1$
		// This overload appends the RECORD_ID condition to the builder and its bind values to
		// rBinds. The second statement uses the overload that returns the condition text instead.
		WhereinClipper.singleton.makeSQL(recordIds, "RECORD_ID", rTableRcovery, rBinds); //$NON-NLS-1$

		q.update(rTableRcovery.toString(), rBinds.toArray());

		//TBL_BRD_DATA_xxBINDER_IDの復元処理
		StringBuilder dataTableRecovery = new StringBuilder();
		List<Object> dBinds = Lists.newArrayList();
		dataTableRecovery.append("UPDATE ") //$NON-NLS-1$
					.append(dataTableName)
					.append(" SET DEL_FLAG=0") //$NON-NLS-1$
					.append(" WHERE ") //$NON-NLS-1$
					.append(WhereinClipper.singleton.makeSQL(recordIds, "RECORD_ID", dBinds)); //$NON-NLS-1$

		q.update(dataTableRecovery.toString(), dBinds.toArray());
	}

	/**
	 * Passes a null version, so the call can be answered from recordDataMap.
	 */
	@Override
	public synchronized DataRecord get(long recordId, Account account, DatabaseEventHandler eventHandler) throws Exception {
		return get(recordId, account, eventHandler, null);
	}

	@Override
	public DataRecord get(long recordId, Account account, DatabaseEventHandler eventHandler, DataRecordVersion version) throws Exception {
		return get(recordId, account, eventHandler, version, false);
	}

	/**
	 * For the latest version, a cached record is returned even when includeDeleted differs from
	 * the request that cached it. On a miss, it loads with a null session, which lets the
	 * nine-argument get store the result.
	 */
	@Override
	public DataRecord get(long recordId, Account account, DatabaseEventHandler eventHandler, DataRecordVersion version, boolean includeDeleted) throws Exception {
		// versionがnull=最新データへのアクセス時はレコードをキャッシュする
		DataRecordImpl record = null;
		if (version == null) {
			record = this.recordDataMap.get(recordId); //recordDataMapはVersionがnullの場合しか使用してない
			if (record != null) return record;
		}
		return get(null, recordId, account, eventHandler, version, includeDeleted);
	}

	@Override
	public DataRecord get(DatabaseSession db, long recordId, Account account, DatabaseEventHandler eventHandler) throws Exception {
		return get(db, recordId, account, eventHandler, null);
	}

	@Override
	public DataRecord get(DatabaseSession db, long recordId, Account account, DatabaseEventHandler eventHandler, DataRecordVersion _version) throws Exception {
		return get(db, recordId, account, eventHandler, _version, false);
	}

	/**
	 * Opens its own session and loads with includeDeleted true; because a session is passed,
	 * recordDataMap is neither read nor filled.
	 */
	@Override
	public DataRecord getDeletedRecord(long recordId, Account account) throws Exception {
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			return getDeletedRecord(db, recordId, account);
		} finally {
			db.close();
		}
	}

	public DataRecord getDeletedRecord(DatabaseSession db, long recordId, Account account) throws Exception {
		return get(db, recordId, account, null, null, true);
	}

	/**
	 * Loads only the record row with basic info; loadItems is false, so no item data is attached.
	 */
	public DataRecord getLazyLoadingRecord(long recordId, Account account) throws Exception {
		return getLazyLoadingRecord(recordId, account, false);
	}

	public DataRecord getLazyLoadingRecord(long recordId, Account account, boolean includeDeleted) throws Exception {
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			return getLazyLoadingRecord(db, recordId, account, includeDeleted);
		} finally {
			db.close();
		}
	}

	/**
	 * Returns after loadBasicRecord without building the item list, loading items or touching
	 * rawDataRecordMap.
	 */
	public DataRecord getLazyLoadingRecord(DatabaseSession db, long recordId, Account account, boolean includeDeleted) throws Exception {
		return get(db, recordId, account, null, null, includeDeleted, false);
	}

	/**
	 * Always loads items with basic info; withBasicInfo is fixed to true on this path.
	 */
	@Override
	public DataRecord get(DatabaseSession db, long recordId, Account account, DatabaseEventHandler eventHandler, DataRecordVersion version, boolean includeDeleted) throws Exception {
		return get(db, recordId, account, eventHandler, version, includeDeleted, true);
	}

	public DataRecord get(DatabaseSession db, long recordId, Account account, DatabaseEventHandler eventHandler, DataRecordVersion version, boolean includeDeleted, boolean loadItems) throws Exception {
		return get(db, recordId, account, eventHandler, version, includeDeleted, true, loadItems, null);
	}

	/**
	 * Core loader; returns null when no matching row exists. A null itemIds means all items, while
	 * an empty set returns the bare row. For the latest version, items are preloaded into
	 * rawDataRecordMap before the loop: live records through load, deleted ones through
	 * loadForPurge, each behind its own setting. Versioned loads skip the preload. Items with
	 * realtime auto-calculation are skipped. The record is cached only when both version and db
	 * are null.
	 */
	@Override
	public DataRecord get(DatabaseSession db, long recordId, Account account, DatabaseEventHandler eventHandler, DataRecordVersion version, boolean includeDeleted, boolean withBasicInfo, boolean loadItems, Set<Integer> itemIds) throws Exception {
		// The cache is consulted only without a caller session; with a session, the row is always
		// read through it.
		if (version == null && db == null) {
			DataRecordImpl record = this.recordDataMap.get(recordId); //recordDataMapはVersionがnullの場合しか使用してない
			if (record != null) return record;
		}

		DataRecordImpl record = loadBasicRecord(db, recordId, includeDeleted, withBasicInfo);
		// && binds tighter than ||, so the test reads record missing, or items not wanted, or (a
		// set was given and it is empty).
		if (record == null || !loadItems || itemIds != null && itemIds.isEmpty()) {
			return record;
		}

		List<FormItem> itemList = this.getItemList();

		SmartForm smartForm = this.getCabinet().getForm();
		// The form is stored on the record even when getItemList returns null and no items load.
		record.smartForm = smartForm;

		if (itemList != null) {
			//versionがnull＝最新データへのアクセスかつリサイクルビン以外へのアクセス時はrawItemDataを事前に一括でロードする
			if (version == null && !includeDeleted && !record.isDeleted()) {

				//一括ロードの利用可否を判定
				boolean useRawItemData = true;
				// hibiki.smartcab.use-raw-item-data defaults to true. A failure reading it is
				// logged and leaves the default in place.
				try {
					useRawItemData = Application.getHibikiApplication().getSystemDefault()
							.getBoolean("hibiki.smartcab.use-raw-item-data", true);
				} catch(Exception e) {
					log.warn("error while get default config for hibiki.smartcab.use-raw-item-data", e);
				}

				if (useRawItemData) {
					// Stored under the record id so item loads during the loop can reach it
					// through getRawDataRecord.
					rawDataRecordMap.put(recordId, new RawDataRecordDAO(this).load(db, recordId));
				}

			} else if (version == null) {
				// PURGE用にRawData対応の場合はロード
				boolean useDeletedRawItemData = true;
				// Reached for the latest version when the caller includes deleted records or the
				// row is flagged deleted; the setting here is
				// hibiki.smartcab.use-deleted-raw-item-data, default true.
				try {
					useDeletedRawItemData = Application.getHibikiApplication().getSystemDefault()
							.getBoolean("hibiki.smartcab.use-deleted-raw-item-data", true);
				} catch(Exception e) {
					log.warn("error while get default config for hibiki.smartcab.use-raw-item-data", e);
				}

				if (useDeletedRawItemData) {
					rawDataRecordMap.put(recordId, new RawDataRecordDAO(this).loadForPurge(db, recordId));
				}
			}

			for (FormItem item: itemList) {
				// With a specific itemIds set, items outside it are left out of the record
				// entirely rather than loaded empty.
				if (itemIds != null && !itemIds.contains(item.getId())) {
					continue;
				}
				// Realtime auto-calculated items are never loaded here, so the record carries no
				// data for them.
				if (ReferenceUtil.isRealtimeAutoCalculateItem(item)) {
					continue;
				}

				// Version 0 asks for current data. getVersionMap also rewrites item versions to 0
				// for entries that match the latest, so such entries load the current values.
				int verNum = 0;
				if (version != null) {
					verNum = version.getItemVersion(item);
				}

				// May return a shared object from FormItemDataCache instead of a fresh load, and
				// returns null when the item creates no data object.
				AbstractFormItemData data = (AbstractFormItemData) this.loadItemData(db, recordId, item, verNum, account);

				if (data != null) {
					//事前にイベントハンドラで前処理ができるようにする
					if (eventHandler != null){
						// postLoad fires once per loaded item, before the data is attached to the
						// record, and not for items whose data is null.
						eventHandler.fireEvent("postLoad", item, data); //$NON-NLS-1$
					}
					record.putData(data);
				}
			}

			//DBスレッド終了に先駆けて、データクリアしておく
			if (rawDataRecordMap.containsKey(recordId)) {
				// Runs after the item loop, so no preloaded raw data outlives the load of this
				// record.
				rawDataRecordMap.remove(recordId);
			}

		} else {
			//この処理に来たときおかしいのでエラーを出力する
			log.fatal("Sorry, this operation is not supported yet.", new Throwable());
		}

		// versionがnull=最新データへのアクセスはrecordDataMapにキャッシュする
		if (version == null && db == null) {
			// Only session-less latest-version loads are cached, matching the read condition at
			// the top of this method.
			recordDataMap.put(recordId, record);
		}

		return record;

	}

	/**
	 * Reads one record row, opening and closing its own session when none is given. Record id 0
	 * produces an empty record without any query. With includeDeleted, the row is left-joined with
	 * the deleted table on RECORD_ID, and no DEL_FLAG filter applies. Otherwise only rows with
	 * DEL_FLAG=0 match, so a deleted record yields null.
	 */
	private DataRecordImpl loadBasicRecord(DatabaseSession db, long recordId, boolean includeDeleted, boolean withBasicInfo) throws SQLException {
		final boolean localDbSession = db == null;
		if (localDbSession) {
			db = Application.getHibikiApplication().getDatabaseSession();
		}

		final DataRecordImpl record;
		try {
			// Id 0 stands for a record not yet inserted; update treats the same value as the
			// signal to assign a new id.
			if (recordId == 0) {
				record = new DataRecordImpl(this, recordId);
			} else if (includeDeleted) {
				// The left join adds the deleted table's columns when a matching row exists, which
				// is why RecordHandler checks for DEL_ACCOUNT and DEL_DATE before reading them.
				String sql = String.format("select * from %s a" +
						" left join %s d on a.RECORD_ID=d.RECORD_ID" +
						" where a.RECORD_ID=?",
						getRecordTableName(), getDelTableName());
				record = new DatabaseSessionQueryRunner(db).query(sql,
						new RecordHandler(this, withBasicInfo), recordId);
			} else {
				String sql = String.format("select * from %s where RECORD_ID=? and DEL_FLAG=0", getRecordTableName()); //$NON-NLS-1$
				record = new DatabaseSessionQueryRunner(db).query(sql,
						new RecordHandler(this, withBasicInfo), recordId);
			}
		} finally {
			if (localDbSession) {
				db.close();
			}
		}

		return record;
	}

	/**
	 * Loads version 0 of one item, the current data.
	 */
	@Override
	public FormItemData getItemData(DatabaseSession db, long recordId, FormItem formItem) throws Exception {
		return getItemData(db, recordId, formItem, 0);
	}

	/**
	 * Builds a fresh data object for the item each time, without consulting FormItemDataCache.
	 * Returns null when the item creates no data object.
	 */
	@Override
	public FormItemData getItemData(DatabaseSession db, long recordId, FormItem formItem, int version) throws Exception {
		// The signature ties the object to this database id, the record, the item, its definition
		// id and the version, all before loadFormItemData runs.
		AbstractFormItemData data = (AbstractFormItemData) formItem.createNewDataObject(this);
		if (data != null) {
			data.setSignature(this.getId(), recordId, formItem.getId(), formItem.getDefId(), version);
			data.setBaseDirectory(this.getBaseDirectory());

			// The load runs with a null account.
			this.loadFormItemData(data, db, formItem, null);
		}

		return data;
	}

	@Override
	public FormItemData getItemData(DatabaseSession db, long recordId, int itemId, int defId, String typeDescriptor) throws Exception {
		return getItemData(db, recordId, itemId, defId, typeDescriptor, 0);
	}

	/**
	 * Older lookup by ids and type. When the cabinet's form holds an item with the same id,
	 * definition id and type descriptor, it delegates to the FormItem overload. Otherwise a
	 * detached item is made from the type descriptor through the form factory, and the data loads
	 * without a FormItem. The deprecation warning is logged whenever a form exists, even if the
	 * lookup then fails.
	 */
	@Override
	public FormItemData getItemData(DatabaseSession db, long recordId, int itemId, int defId, String typeDescriptor, int version) throws Exception {
		final SmartCabinet cab = this.getCabinet();
		SmartForm form = null;
		if (cab != null) {
			form = cab.getForm();
			if (form != null) {
				log.warn("deprecated use of this method: please use getItemData(DatabaseSession, recordId, formItem, <version>)",
						new UnsupportedOperationException("deprecated"));

				FormItem formItem = (FormItem) form.getItemMap().get(Integer.valueOf(itemId));
				// All three must agree. For example, a matching id with a different type
				// descriptor falls through to the detached-item path.
				if (formItem != null && formItem.getDefId() == defId && formItem.getTypeDescriptor().equals(typeDescriptor)) {
					return getItemData(db, recordId, formItem, version);
				}
			}
			if (log.isTraceEnabled()) {
				log.trace("Failed to locate FormItem, trying to get item data without it." + " itemId:" + itemId + " defId: " + defId + " type: " + typeDescriptor);
			}
		}

		// FormItemに対応するデータを生成する
		FormItem item = this.smartCabinetManager.getFormFactory().createFormItem(form, (FormBlock) null, typeDescriptor);
		// This item comes from the factory with a null block, so it belongs to no block of the
		// form; it is used only to create the data object.
		AbstractFormItemData data = (AbstractFormItemData) item.createNewDataObject(this);

		// 署名の設定
		data.setSignature(this.getId(), recordId, itemId, defId, version);
		data.setBaseDirectory(this.getBaseDirectory());

		// A null FormItem is passed, so the data object's load cannot rely on item settings here.
		this.loadFormItemData(data, db, null, null);

		return data;
	}

	/**
	 * One switch point for reading item data: the custom IO handles the load when set, otherwise
	 * the data object's own _load does. saveFormItemData makes the same choice for writes.
	 */
	public void loadFormItemData(AbstractFormItemData data, DatabaseSession db, FormItem formItem, Account loadAccount) throws Exception {
		if (this.abstractFormItemDataCustomIO == null) {
			data._load(db, this, formItem, loadAccount);
		} else {
 			this.abstractFormItemDataCustomIO.load(data, db, this, formItem, loadAccount);
		}
	}

	/**
	 * Looks up FormItemDataCache by database, record, item id and version first, and returns a hit
	 * as is. On a miss, it builds and signs a new data object, loads it with a session of its own
	 * if none is given, and caches it only when it is CacheableFormItemData. Returns null when the
	 * item creates no data object. The trace timing wraps both the hit and the miss paths.
	 */
	protected FormItemData loadItemData(DatabaseSession db, long recordId, FormItem item, int version, Account account) throws Exception {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		FormItemDataCache formItemDataCache = this.smartCabinetManager.getFormItemDataCache();
		try {
			AbstractFormItemData data;

			// データを検索/生成する
			    if (formItemDataCache != null) {
				// A hit skips creating, signing and loading entirely; the cached instance itself
				// goes back to the caller.
				FormItemData cachedData = formItemDataCache.findData(this, recordId, item.getId(), version);
				if (cachedData != null) {
					return cachedData;
				}
			}

			// データが見つからなかった場合、データベースからオブジェクトを生成する
			boolean localDbSession = false;
			// The local session is closed in the inner finally before the method returns, whether
			// the load succeeds or fails.
			if (db == null) {
				db = Application.getHibikiApplication().getDatabaseSession();
				localDbSession = true;
			}
			try {
				data = (AbstractFormItemData) item.createNewDataObject(this);
				if (data != null) {
					data.setSignature(this.getId(), recordId, item.getId(), item.getDefId(), version);
					data.setBaseDirectory(this.getBaseDirectory());
					this.loadFormItemData(data, db, item, account);

					// CacheにCacheableFormItemDataを入れる
					if (formItemDataCache != null && data instanceof CacheableFormItemData) {
						// Non-cacheable data is still returned; it is simply not stored in the
						// cache.
						formItemDataCache.putData(this, data);
					}
				} else {
					return null;
				}
			} finally {
				if (localDbSession){
					db.close();
				}
			}
			return data;
		} finally {
			// beginTime is set only when trace is enabled, so the elapsed time is computed only in
			// that same case.
			if (log.isTraceEnabled()) {
				log.trace("#loadItemData() took " + String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
	}

	/**
	 * Flattens the form's blocks into one item list. A ContainerItem block contributes only its
	 * container item, while any other block contributes every non-null item it holds. Returns null
	 * when the cabinet has no form, which get logs as fatal and update handles by skipping the
	 * itemIds filter.
	 */
	private List<FormItem> getItemList() throws Exception {

		List<FormItem> itemList = null;
		SmartCabinet cabinet = this.getCabinet();
		SmartForm form = cabinet.getForm();

		if (form != null) {
			itemList = new ArrayList<FormItem>();

			for (FormBlock _block: form.getBlockList().getList()) {
				// Only the container item itself is added for such a block, not items nested
				// inside it.
				if (_block instanceof ContainerItem) {
					FormItem item = ((ContainerItem) (_block)).getContainerItem();
					if (item != null) {
						itemList.add(item);
					}
				} else {
					for (FormItem item: _block.getFormItems()) {
						if (item != null) {
							itemList.add(item);
						}
					}
				}
			}
		}
		return itemList;
	}

	@Override
	public long getId() {
		return this.id;
	}

	/**
	 * Boxed form of the id; starts as the shared zero constant.
	 */
	public Long getId_(){
		return this.id;
	}

	/**
	 * A null name is ignored, so tableName is never null. Nothing in the body throws SQLException.
	 */
	@Override
	public void setTableName(String tableName) throws SQLException {
		if (tableName != null) {
			this.tableName = tableName;
		}
	}

	@Override
	public String getTableName() {
		return this.tableName;
	}

	/**
	 * For example, TBL_CAB_ITEM_DATA gives TBL_CAB_ITEM_DATA_M, the member table checked with
	 * TableUtils.tableExists in getStorageSize.
	 */
	public String getMemberTableName() {
		return this.getTableName() + "_M";
	}

	@Override
	public long getNumberOfRecords(boolean withDeletedRecord) {
		return this.getNumberOfRecords(new DatabaseSessionQueryRunner(), withDeletedRecord);
	}

	/**
	 * Counts rows in tableName plus "_r" with del_flag 1 when withDeletedRecord is true and 0 when
	 * false. The count therefore covers either deleted or live records, never both. Any failure is
	 * logged and reported as 0.
	 */
	public long getNumberOfRecords(QueryRunner q, boolean withDeletedRecord) {
		try {
			String sql = String.format("select count(*) from %s_r where del_flag=%d ", this.getTableName(), withDeletedRecord ? 1 : 0); //$NON-NLS-1$
			Number n = (Number) q.query(sql, new ScalarHandler());
			return n.longValue();
		} catch (Exception e) {
			log.error("failed to count number of records", e); //$NON-NLS-1$
			return 0;
		}
	}


	/**
	 * 現在の日付時刻を取得します。
	 * トランザクション開始日時がある場合はそれを返します。
	 */
	private static Date getCurrentDate(DatabaseSession db) {
		// Using the transaction begin date gives every timestamp written in one transaction the
		// same value. For example, insert and the update it calls both obtain the same date.
		final Date d = db.getBeginTransactionDate();
		return (d == null) ? new Date() : d;
	}

	/**
	 * Prepares a record for first save: the id is forced to 0 so update takes the insert path and
	 * assigns a new id. Registration and update fields get the same account and date; a null
	 * account is stored as id 0.
	 */
	@Override
	public void insert(DatabaseSession db, DataRecord record, Account updAccount) throws Exception {
		final DataRecordImpl recordImpl = (DataRecordImpl) record;

		final int updAccountId = (updAccount != null) ? updAccount.getId() : 0;
		final Date now = getCurrentDate(db);

		recordImpl.setRecordId(0);
		recordImpl.setLastUpdAccountId(updAccountId);
		recordImpl.setLastUpdDate(now);
		recordImpl.setRegAccountId(updAccountId);
		recordImpl.setRegDate(now);

		// update again sets the update account and date, since needHistory is true for id 0, and
		// then copies them into the registration fields after inserting.
		this.update(db, record, updAccount);
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	protected void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	public String getBaseDirectory() {
		return this.baseDirectory;
	}

	@Override
	public List<DataRecordVersion> getVersionMap(long recordId) throws Exception {
		long tbegin = 0;
		if (log.isTraceEnabled()) {
			tbegin = System.currentTimeMillis();
		}
		try {
			List<DataRecordVersion> l = new ArrayList<DataRecordVersion>();

			// dataDir/baseDir/recordDir/.version-recId というバージョン管理ファイルから読み込む
			String absoluteFilename = getVersionMapFilename(recordId);
			File vf = FileUtil.getSafeFile(absoluteFilename);
			// No file means no saves have been recorded, so an empty list is returned without
			// taking the lock.
			if (!vf.exists()) {
				return l;
			}
			Lock lock = null;
			try {
				// Locking on the absolute path makes this read wait for any append by
				// addVersionIndex to the same file.
				lock = Application.getHibikiApplication().getLockManager().getLock(absoluteFilename);
				lock.lock();

				FileInputStream in = null;
				try {
					in = new FileInputStream(vf);

					InputStreamReader is = new InputStreamReader(in);
					BufferedReader br = new BufferedReader(is);
					int rowNumber = 1;
					String line = null;
					while ((line = br.readLine()) != null) {
						// A line with fewer than two fields is skipped and does not advance
						// rowNumber. A non-numeric account field throws NumberFormatException out
						// of the method.
						String[] tok = line.split(","); //$NON-NLS-1$
						if (tok.length >= 2) {
							DataRecordVersionImpl version = new DataRecordVersionImpl();
							version.setRecordVersion(rowNumber++);
							version.setUpdDate(DateUtil.parseDateString(tok[0]));
							version.setUpdAccountId(Integer.parseInt(tok[1]));
							// A pair without exactly one "=" is ignored, and a pair with
							// non-numeric parts is logged and skipped; the rest of the line is
							// still used.
							for (int i =2; i<tok.length; i++){
								String[] itemVersionTokens = tok[i].split("=");
								if (itemVersionTokens.length == 2) {
									try {
										DataRecordVersionImpl.ItemVersion itemVersion = version.newItemVersion();
										itemVersion.setItemId(Integer.parseInt(itemVersionTokens[0]));
										itemVersion.setVersion(Integer.parseInt(itemVersionTokens[1]));
										version.getItemVersionList().add(itemVersion);
									} catch (Exception e) {
										log.error(e.getMessage(), e);
									}
								}
							}
							l.add(version);
						}
					}
					br.close();
					is.close();
				} finally {
					if (in != null) {
						in.close();
					}
				}
			} finally {
				if (lock != null) {
					lock.unlock();
				}
			}

			// バージョンの設定
			if (l.size() > 0){
				// Only items listed in the last line are normalized; items absent from it keep
				// their numbers in every line.
				DataRecordVersionImpl lastVersion = (DataRecordVersionImpl) l.get(l.size() - 1);
				for (DataRecordVersionImpl.ItemVersion itemVersion: lastVersion.getItemVersionList()){
					if (itemVersion == null)
						continue;

					// The original number is saved before being zeroed, because earlier lines are
					// compared against it.
					int lastVersionNo = itemVersion.getVersion();
					itemVersion.setVersion(0);

					// 最新以外のバージョンは0を設定する
					// 例: A=version2 Bは無いとき
					// record 1 : A=1
					// record 2 : A=1
					// record 3 : A=2
					for (int k=l.size()-2; k>=0; k--){
						DataRecordVersionImpl rec = (DataRecordVersionImpl) l.get(k);
						int v = rec.getVersionNumber(itemVersion.getItemId());

						// 最新版のバージョンと異なる場合は処理終了
						if (v != lastVersionNo)
							break;

						// バージョンは0に設定される
						rec.setVersionNumber(itemVersion.getItemId(), 0);
					}
				}
			}

			return l;
		} finally{
			if (log.isTraceEnabled()) {
				log.trace("#getVersionMap() took " + String.valueOf(System.currentTimeMillis() - tbegin) + "[ms]");
			}
		}
	}

	/**
	 * Appends one line per save to the version file under the path lock. The line holds the
	 * serialized date, the account id (0 for null), then itemId=previousVersion+1 for each item
	 * whose data is AbstractFormItemData. For example, account 5 with item 3 at previous version 1
	 * appends "<date>,5,3=2".
	 */
	private void addVersionIndex(DataRecord record, Account updAccount, Date updDate) throws IOException, InterruptedException {
		long tbegin = 0;
		if (log.isTraceEnabled()) {
			tbegin = System.currentTimeMillis();
		}
		try {
			String strUpdDate = DateUtil.serializeDate(updDate);
			String strUpdAccount = String.valueOf(updAccount != null ? updAccount.getId() : 0);

			// getVersionMapFilename creates the parent directories of the record-directory path
			// before the file is opened here.
			String absoluteFilename = getVersionMapFilename(record.getRecordId());
			Lock lock = null;
			try {
				lock = Application.getHibikiApplication().getLockManager().getLock(absoluteFilename);
				lock.lock();

				// dataDir/baseDir/recordDir/.version-recId というバージョン管理ファイルに記述する
				File vf = FileUtil.getSafeFile(absoluteFilename);

				FileWriter w = null;
				BufferedWriter bw = null;
				try {
					// Append mode keeps earlier lines, and FileWriter creates the file on the
					// first save.
					w = new FileWriter(vf, true); // append mode
					bw = new BufferedWriter(w);

					bw.write(strUpdDate);
					bw.write(","); //$NON-NLS-1$
					bw.write(strUpdAccount);
					for (Integer itemId: record.getItemIdList()) {
						FormItemData formItemData = record.getData(itemId);
						if (formItemData instanceof AbstractFormItemData){
							AbstractFormItemData abstractFormItemData = (AbstractFormItemData) formItemData;
							// Writes the number this save produces, one above the previous
							// version, so the line describes the state after the save.
							int previousVersion = abstractFormItemData.getPreviousVersion();
							bw.write(",");
							bw.write(itemId.toString());
							bw.write("=");
							bw.write(String.valueOf(previousVersion + 1));
						}
					}

					// One newline per save keeps the one-line-per-version layout that
					// getVersionMap counts.
					bw.newLine();

					bw.flush();
					w.flush();

				} finally {
					if (bw != null) {
						bw.close();
					}
					if (w != null) {
						w.close();
					}
				}
			} finally {
				if (lock != null) {
					lock.unlock();
				}
			}
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#addVersionIndex took " + String.valueOf(System.currentTimeMillis() - tbegin) + "[ms]");
			}
		}
	}

	/**
	 * Chooses where the version file lives. An existing file in the flat layout keeps being used
	 * for that record. Otherwise the record-directory path is returned, after its parent
	 * directories are created; a mkdirs failure is only logged. Directories are created even on
	 * the read path through getVersionMap.
	 */
	private String getVersionMapFilename(long recordId) {
		// 旧形式のバージョン管理ファイルが既に存在していればそのまま使用
		String oldFilename = this.getVersionMapFilenameOld(recordId);
		File oldFile = new File(oldFilename);
		if (oldFile.exists()) {
			return oldFilename;
		}

		// dataDir/baseDir/recordDir/.version-recId というバージョン管理ファイルに記述する
		String filename = this._getVersionMapFileName(recordId);

		// 親ディレクトリが存在しない場合は作成しておく。
		try {
			FileUtil.mkdirs(filename);
		} catch (IOException e) {
			log.error("Failed to mkdirs: " + filename, e); //$NON-NLS-1$
		}

		return filename;
	}

	/**
	 * Path is dataDir/baseDirectory/ followed by the record directory and ".version-" plus the id.
	 * For example, record 42 ends in ".version-42" under its record directory.
	 */
	private String _getVersionMapFileName(long recordId) {
		StringBuilder buf = new StringBuilder();
		buf.append(Application.getHibikiApplication().getDataDirectory());
		buf.append("/");
		buf.append(this.baseDirectory);
		buf.append("/");
		// Appended without a separator of its own; the next part is the file name.
		buf.append(AbstractFormItemData.getRecordDirectory(recordId));
		buf.append(VERSION_MAP_FILENAME);
		buf.append("-");
		buf.append(String.valueOf(recordId));
		return buf.toString();
	}

	/** 旧形式（レコードディレクトリなし）のバージョン管理ファイル名 */
	private String getVersionMapFilenameOld(long recordId) {
		// Flat-layout path without a record directory, for example
		// dataDir/baseDirectory/.version-42.
		StringBuilder buf = new StringBuilder();
		buf.append(Application.getHibikiApplication().getDataDirectory());
		buf.append("/");
		buf.append(this.baseDirectory);
		buf.append("/");
		buf.append(VERSION_MAP_FILENAME);
		buf.append("-");
		buf.append(String.valueOf(recordId));
		return buf.toString();
	}

	/**
	 * True only when the cabinet factory is a SmartCabinetFactoryImpl that reports the sequential
	 * number table. The CAB singleton's manager is used when this instance has none.
	 */
	private boolean hasSequentialNumberTable() {
		if (this.smartCabinetManager != null) {
			final SmartCabinetFactory scf = this.smartCabinetManager.getCabinetFactory();
			return scf instanceof SmartCabinetFactoryImpl && ((SmartCabinetFactoryImpl) scf).hasSequentialNumberTable();
		} else {
			final SmartCabinetFactory scf = CAB.getInstance().getSmartCabinetManager().getCabinetFactory();
			return scf instanceof SmartCabinetFactoryImpl && ((SmartCabinetFactoryImpl) scf).hasSequentialNumberTable();
		}
	}

	/**
	 * With the sequential number table, the per-database counter for "record" is asked first, and
	 * a positive value is used. Otherwise a number is drawn from the cab_record_id sequence and
	 * registered for this database through insertRecord.
	 */
	public long getNextRecordId() throws Exception {
		//テーブル登録後と登録前で取得するIdの仕様を変更
		if (this.hasSequentialNumberTable()) {
			long nextRecordId = SequentialRecordNumber.getNextValue(this.getId(), "record", null); //$NON-NLS-1$
			if (nextRecordId > 0) {
				return nextRecordId;
			}
		}

		//シーケンスIDを使用
		long nextRecordId = Application.getHibikiApplication().getNextSequentialNumber(SEQ_RECORD_ID);

		//取得した番号を登録する。レコードの種類はnull
		SequentialRecordNumber.insertRecord(this.getId(), "record", null, nextRecordId);

		//取得した数値を返す
		return nextRecordId;

	}


	/**
	 * Reserves a block of amount ids and returns the last one. Without the sequential table, a
	 * sequence number is registered before every call. A result of -1 registers a fresh sequence
	 * number and retries once; a second -1 is returned as is.
	 */
	public long getNextRecordIdBatch(int amount) throws Exception {
		//シーケンス番号テーブルが存在しない場合のみ、新たに番号を登録
		if (!this.hasSequentialNumberTable()) {
			SequentialRecordNumber.insertRecord(this.getId(), "record", null, Application.getHibikiApplication().getNextSequentialNumber(SEQ_RECORD_ID));
		}

		long lastInBatch = SequentialRecordNumber.getNextValueBatch(this.getId(), "record", null, amount);

		// 取得できなかった場合は番号を新たに登録して再取得する
		if (lastInBatch == -1) {
			SequentialRecordNumber.insertRecord(this.getId(), "record", null, Application.getHibikiApplication().getNextSequentialNumber(SEQ_RECORD_ID));

			lastInBatch = SequentialRecordNumber.getNextValueBatch(this.getId(), "record", null, amount);
		}

		return lastInBatch;
	}

	/**
	 * Default update: indexes are refreshed, history is recorded, and all items are processed.
	 */
	@Override
	public void update(DatabaseSession db, DataRecord record, Account updAccount) throws Exception {
		this.update(db, record, updAccount, true);
	}

	@Override
	public void update(DatabaseSession db, DataRecord record, Account updAccount, boolean updateFullTextSearchIndex) throws Exception {
		this.update(db, record, updAccount, updateFullTextSearchIndex, true, null);
	}

	/**
	 * Main save for both new and existing records. It records history fields, inserts or touches
	 * the record row, numbers empty counters, and works out which items to save. It then saves
	 * each item (Lucene indexing per changed item), writes the raw record if enabled, updates the
	 * document list cache and index, appends the version line and clears the cache. If anything
	 * throws, a freshly assigned id is reset to 0 before rethrowing.
	 */
	@Override
	public void update(DatabaseSession db, DataRecord record, Account updAccount, boolean updateFullTextSearchIndex, boolean updateHistory, Set<Integer> itemIds) throws Exception {
		DAProf prof = CABHelper.startLastProfChild(SessionValidator.getRequestContext(), "SmartDatabaseImpl.update");

		long tbegin = 0;
		if (log.isTraceEnabled()) {
			tbegin = System.currentTimeMillis();
		}

		// RawData対応のデフォルトはfalse
		boolean useRawDataForUpdate = Application.getHibikiApplication().getSystemDefault()
				.getBoolean("hibiki.smartcab.update.use-raw-data", false);

		try {
			this.smartCabinetManager.getFormItemDataCache();
			final DataRecordImpl recordImpl = (DataRecordImpl) record;
			// Copies the cabinet's new-id state onto the record; each item's data later receives
			// the same flag.
			recordImpl.setNewDatabaseId(this.cabinet.isNewId());
			final Date updDate = getCurrentDate(db);

			// 更新履歴
			final boolean needHistory = recordImpl.getRecordId() == 0 || updateHistory;
			// New records always get history. With updateHistory false on an existing record, the
			// last-update fields and the record row are left as they were.
			if (needHistory){
				recordImpl.setLastUpdAccountId((updAccount != null) ? updAccount.getId() : 0);
				recordImpl.setLastUpdDate(updDate);
			}

			DAProf child = CABHelper.startProfChild(prof, "updateRecordTable");

			// レコードテーブルの更新
			if (recordImpl.getRecordId() == 0) {

				// レコードIDの払いだし
				long recordId = this.getNextRecordId();
				// The new-id flag drives the catch block's reset and the INSERT-versus-UPDATE
				// choice for the full-text service.
				recordImpl.setRecordId(recordId);
				recordImpl.setNewRecordId(true);
				// The row gets the last-update account and date for both registration and update
				// columns; the next two lines mirror that in memory.
				this.insertRecordTable(db, recordImpl, updAccount);
				recordImpl.setRegAccountId(recordImpl.getLastUpdAccountId());
				recordImpl.setRegDate(recordImpl.getLastUpdDate());

			} else {

				// An existing record keeps its id, so a failure later does not reset it.
				recordImpl.setNewRecordId(false);

				// Without history, the row keeps its previous update date and account.
				if (needHistory) {
					// 更新履歴を残さない場合は更新しない
					this.updateRecordTable(db, recordImpl, updAccount);
				}
			}
			CABHelper.finishProf(child);

			// CounterItemの処理
			CounterDAO counterDAO = new CounterDAO(cabinet.getForm(), cabinet.getDatabase().getTableName(), cabinet.getId());
			// Counter numbering may need the request session for its expressions.
			Session session = SessionValidator.getRequestSession();
			// Counter numbering runs before item saving, so generated values are saved along with
			// the other data.
			for (CounterItem item : counterDAO.getCounterItems()) {
				final CounterData data = (CounterData) record.getData(item);
				// 未入力かつ未変更のCounterDataのみ採番する
				if (data == null || data.isDirty() || !data.isEmpty()) {
					// Only counters that are present, untouched and empty get a number. For
					// example, a counter whose value the user typed is dirty and is kept as
					// entered.
					continue;
				}

				if (item.isUseAutoCalculate()){
					if (CollectionUtils.isNotEmpty(item.getAvailableSortedFilterExpressionMapList())){
						// For auto-calculated counters with filter expressions, a null expression
						// means no filter applies to this record, so it gets no number.
						String expression = item.getFilterExpression(cabinet, recordImpl, session, db, updAccount);
						if (expression == null){
							continue;
						}
					}
				}

				String counterString = item.getNextCounterString(cabinet, record, session, db, updAccount);
				data.setGenericValue(counterString);

			}

			// 全項目の処理
			Set<Integer> itemIdSet = recordImpl.getItemIdList();
			List<FormItem> itemList = this.getItemList();

			// 追加の場合にはシステム項目も処理に加える
			if (recordImpl.isNew()){
				// New records also save counter items that the record does not yet carry, so each
				// counter has its data written on first insert.
				Set<Integer> counterItemIds = Sets.newHashSet();
				for (FormItem item : itemList){
					if (item instanceof CounterItem && !itemIdSet.contains(item.getId())){
						counterItemIds.add(item.getId());
					}
				}
				if (!counterItemIds.isEmpty()){
					// Sets.union gives a view of both sets without copying, and is only read from
					// here on.
					itemIdSet = Sets.union(itemIdSet, counterItemIds);
				}
			}

			//itemIdsが指定された場合は対象項目のみ処理する
			if (itemIds != null && itemList != null) {
				// A given itemIds replaces the whole set, counter additions included, with the
				// form items whose ids it lists. Ids not on the form are dropped. When getItemList
				// returns null, the filter is skipped.
				itemIdSet = itemList.stream().filter(item -> itemIds.contains(item.getId())).map(FormItem::getId).collect(Collectors.toSet());
			}

			boolean needsIndexing = false;
			// A null indexer also disables per-item Lucene indexing in the loop.
			final FullTextSearchIndexer indexer = updateFullTextSearchIndex ? this.cabinet.getFullTextSearchIndexer() : null;

			// hibiki.smartcab.update.use-raw-data defaults to false.
			if (useRawDataForUpdate) {
				// 更新前後のデータを保持するコンテキスト
				final UpdateContext context = new UpdateContext();
				// For a new record this id was assigned above, so the context is keyed by the real
				// id.
				final long recordId = recordImpl.getRecordId();

				// 新規登録の場合は更新前がnull
				context.oldDataRecord = recordImpl.isNew() ? null :
					this.get(db, recordId, updAccount, null);

				// 更新後の新データのセット
				context.newRawRecord = new RawDataRecord();
				context.newRawRecord.setId(recordId);

				// Registered before any item is saved, so item saves can find it through
				// getUpdateContext.
				updateContextMap.put(recordId, context);
			}

			// One runner over the caller's session is shared by the indexer calls, the raw-record
			// save and the full-text executor.
			final QueryRunner q = new DatabaseSessionQueryRunner(db);

			// Item ids are visited in set iteration order, so no item may rely on another item
			// being saved first.
			for (final int itemId: itemIdSet) {

				child = CABHelper.startProfChild(prof, "FormItem update process (id=" + itemId + ")");
				final AbstractFormItemData data = (AbstractFormItemData) record.getData(itemId);

				//formItemがnullの場合あり
				DAProf c = CABHelper.startProfChild(child, "find form item (itemId=" + itemId + ")");

				// An id missing from the form gives a null formItem, and saveFormItemData then
				// returns false without saving.
				FormItem formItem = Iterables.find(itemList, new Predicate<FormItem>() {
					@Override
					public boolean apply(FormItem input) {
						return input.getId() == itemId;
					}
				}, null);

				CABHelper.finishProf(c);

				c = CABHelper.startProfChild(child, "setSignature&setBaseDirectory");
				// Saves always use version 0, and the record id is the one assigned above for new
				// records.
				data.setSignature(this.getId(), recordImpl.getRecordId(), data.getItemId(), data.getDefId(), 0);
				data.setBaseDirectory(this.getBaseDirectory());
				data.setNewDatabaseId(recordImpl.isNewDatabaseId());
				data.setNewRecordId(recordImpl.isNewRecordId());
				// On a new record every item is marked dirty, so each value is written even if
				// unchanged since creation.
				if (recordImpl.isNew()){
					data.setDirtyFlag(true);
				}
				CABHelper.finishProf(c);

				if (data instanceof CounterData) {
					// Extension points prepare the whole record once for each counter item met.
					for (final CounterExtensionPoints point: ExtensionPoints.getExtensionPoints().getInstances(CounterExtensionPoints.class, null)) {
						point.prepareDataRecord(record);
					}
				}

				final String typeDescriptor = (formItem != null) ? formItem.getTypeDescriptor() : "formItem is null";
				c = CABHelper.startProfChild(child, "saveFormItemData (itemId=" + itemId + ", type=" + typeDescriptor + ")");
				// The record's last-update account and date are passed, not updAccount. These are
				// the values set above when history is on.
				final boolean dataHasChanged = this.saveFormItemData(data, db, formItem, recordImpl.getLastUpdAccount(), recordImpl.getLastUpdDate(), needHistory);
				CABHelper.finishProf(c);

				// Per-item Lucene indexing happens only for items reported as changed, and any
				// such item also triggers the record-level indexing further down.
				if (dataHasChanged && updateFullTextSearchIndex &&
						FullTextSearchExecutor.getInstance().isLuceneService()) {
					if (data instanceof Indexable && indexer != null) {
						c = CABHelper.startProfChild(child, "indexer.indexFormItemData (itemId=" + itemId + ")");
						needsIndexing = true;
						indexer.indexFormItemData(q, (Indexable) data);
						CABHelper.finishProf(c);
					}
				}

				CABHelper.finishProf(child);
			}

			UpdateContext updateContext = this.getUpdateContext(recordImpl.getRecordId());
			if (updateContext != null) {
				// The old record loaded before the loop goes alongside the raw record built during
				// the loop. The entry is then removed so the context does not linger.
				new RawDataRecordDAO(this).save(db, q, updateContext.newRawRecord,
						updAccount, updDate, updateContext.oldDataRecord);
				updateContextMap.remove(recordImpl.getRecordId());
			}

			// ドキュメントリストキャッシュの更新
			child = CABHelper.startProfChild(prof, "updateDocumentListCache");
			if (DocumentListCache.existDocTableForSync(cabinet)) {
				// Basic info in the cache is refreshed only when history fields were updated.
				final boolean withBasicInfo = needHistory;
				DocumentListCacheDAO.updateDocumentListCache(db, this.getCabinet(), record, updAccount, withBasicInfo, itemIds);
			}
			CABHelper.finishProf(child);

			if (updateFullTextSearchIndex) {

				child = CABHelper.startProfChild(prof, "indexer.indexDataRecord");
				// レコードから対象値を取得し，インデックスの生成（更新）をする
				if (!FullTextSearchExecutor.getInstance().isLuceneService()) {
					// For a non-Lucene service, INSERT goes with a newly assigned id and UPDATE
					// with any other record, whether or not an item changed.
					String indexType = "DataRecord";
					FullTextSearchExecutor.Option opt = recordImpl.isNewRecordId() ? FullTextSearchExecutor.Option.INSERT : FullTextSearchExecutor.Option.UPDATE;
					FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(indexType, opt, record.getDbId(), record.getRecordId());
					FullTextSearchExecutor.getInstance().index(q, param);
				} else {
					// With Lucene, the record itself is reindexed only when at least one item was
					// indexed in the loop.
					if (needsIndexing) {
						indexer.indexDataRecord(q, record);
					}
				}

				CABHelper.finishProf(child);
			}

			child = CABHelper.startProfChild(prof, "addVersionIndex");
			// Runs for every completed update, history on or off, so each save adds one version
			// line.
			this.addVersionIndex(record, updAccount, updDate);
			CABHelper.finishProf(child);

			// データレコードのキャッシュをクリアする
			recordDataMap.clear();
		} catch(Exception e) {
			DataRecordImpl recordImpl = (DataRecordImpl) record;
			// The id is reset only when it was assigned in this call. For example, a new record
			// that got id 57 before a failing item save goes back to 0, so a retry takes the
			// insert path again.
			if (recordImpl.isNewRecordId() && recordImpl.getRecordId() != 0) {
				recordImpl.setRecordId(0);
			}
			throw e;
		} finally {
			CABHelper.finishProf(prof);

			if (log.isTraceEnabled()) {
				log.trace("#update() took " + String.valueOf(System.currentTimeMillis() - tbegin) + "[ms]");
			}
		}
	}

	/**
	 * アイテムデータを保存します。
	 * @param data
	 * @param db
	 * @param formItem
	 * @param updAccount
	 * @return
	 * @throws Exception
	 */
	private boolean saveFormItemData(AbstractFormItemData data, DatabaseSession db, FormItem formItem,
			Account updAccount, Date updDate, boolean needHistory) throws Exception {
		// Returns whether the item's data counts as changed, which drives indexing. A null item
		// returns false. Realtime auto-calculated items, items in mode 2, and mode 1 items whose
		// master key differs from the master primary key of the binder's master super view all
		// return true without writing. Without history, a NumberItem is saved through
		// saveWithoutHistory. Everything else goes to the custom IO or the data's own _save.
		if (formItem == null) {
			return false;
		}

		if (ReferenceUtil.isRealtimeAutoCalculateItem(formItem)
				|| formItem.getMode() == 2) {
			return true;
		} else if (formItem.getMode() == 1) {
			// Mode 1 items are written only when their master item key equals the primary item key
			// of the binder's master super view; a null view also skips the write.
			MasterView masterView = this.getBinder().getMasterSuperView();
			if (masterView == null || !formItem.getMasterItemKey().equals(masterView.getMasterPrimaryItemKey())) {
				return true;
			}
		}

		// This branch is reached only when no skip applied above. It needs the data to be
		// NumberData, which the cast assumes.
		if (!needHistory && (formItem instanceof NumberItem)) {
			// update履歴を残さずにNumberItemを更新する
			final NumberData numberData = (NumberData) data;
			return numberData.saveWithoutHistory(db, this, updAccount, updDate);
		}

		if (this.abstractFormItemDataCustomIO == null) {
			return data._save(db, this, formItem, updAccount, updDate);
		} else {
 			return this.abstractFormItemDataCustomIO.save(data, db, this, formItem, updAccount, updDate);
		}
	}

	@Override
	public void update(DataRecord record, Account updAccount) throws Exception {
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			this.update(db, record, updAccount);
		} finally {
			if (db != null){
				db.close();
			}
		}
	}

	@Override
	public DataRecordSet findRecord(DatabaseSession db, DataRecordFinderCriteria criteria, Account viewer, Locale locale) throws Exception {
		// Searching is done entirely by the manager's finder, with this database passed along as
		// the target.
		return this.smartCabinetManager.getDataRecordFinder().find(db, criteria, viewer, this, locale);
	}

	@Override
	public DataRecordFinderCriteria newCriteria() {

		// The criteria is tied to this database's id, with its item data table already added.
		DataRecordFinderCriteria criteria = new DataRecordFinderCriteriaImpl(this.id);
		criteria.addTable(this.tableName);

		return criteria;
	}

	/**
	 * Writes the new record row with DEL_FLAG 0. The same serialized date and account go into both
	 * update and registration columns.
	 */
	private void insertRecordTable(DatabaseSession db, DataRecordImpl record, Account updAccount) throws SQLException {
		final String updDate = DateUtil.serializeDate(record.getLastUpdDate());
		final int updAccountId = record.getLastUpdAccountId();

		PreparedStatement st = null;
		try {
			StringBuilder sqlbuf = new StringBuilder();
			sqlbuf.append("INSERT INTO ");
			sqlbuf.append(this.getRecordTableName());
			sqlbuf.append("(DB_ID,RECORD_ID,UPD_DATE,UPD_ACCOUNT,REG_DATE,REG_ACCOUNT,DEL_FLAG) ");
			sqlbuf.append("VALUES(?,?,?,?,?,?,0)");

			st = db.getConnection().prepareStatement(sqlbuf.toString());
			int idx = 1;
			st.setLong(idx++, this.id);
			st.setLong(idx++, record.getRecordId());
			st.setString(idx++, updDate);
			st.setInt(idx++, updAccountId);
			st.setString(idx++, updDate);
			st.setInt(idx++, updAccountId);

			st.executeUpdate();
		} finally {
			if (st != null) {
				st.close();
			}
		}
	}

	/**
	 * Marks the record row as updated. A false result is turned into an ActionErrorException with
	 * the deleted-document message key, which aborts the update.
	 */
	private void updateRecordTable(DatabaseSession db, DataRecordImpl record, Account updAccount) throws Exception {

		boolean success = DataRecordDAO.singleton.clockRecordUpdate(new DatabaseSessionQueryRunner(db),
				this.tableName, this.id, record.getRecordId(), updAccount, record.getLastUpdDate());

		if (!success) {
			throw new ActionErrorException("Document.message.noDocument.deleted", "BRD");
		}
	}

	/**
	 * Id 0 returns 0 without any query, since an unsaved record has no row.
	 */
	private int setRecordTableValue(DatabaseSession db, DataRecordImpl record) throws SQLException {

		if (record.getRecordId() == 0) {
			return 0;
		}

		return setRecordTableValue(db, record, this.tableName);
	}

	/**
	 * Fills the record's basic info from its row and returns that row's DEL_FLAG, or -1 when no
	 * row matches. For a deleted record, the deleted table supplies the deletion account and date
	 * when those columns exist. A session is opened and closed here when db is null.
	 */
	protected static int setRecordTableValue(DatabaseSession db, DataRecordImpl record, String tableName) throws SQLException {
		int result = 0;

		boolean dbIsNull = false;
		DatabaseSession ldb = db;
		try {
			if (db == null) {
				dbIsNull = true;
				ldb = Application.getHibikiApplication().getDatabaseSession();
			}

			PreparedStatement st = null;
			ResultSet rset = null;
			try {
				StringBuilder sqlbuf = new StringBuilder();
				sqlbuf.append("SELECT * FROM "); //$NON-NLS-1$
				sqlbuf.append(AbstractFormItemData.getRecordTableName(tableName));
				sqlbuf.append(" WHERE DB_ID=? AND RECORD_ID=?"); //$NON-NLS-1$

				st = ldb.getConnection().prepareStatement(sqlbuf.toString());
				int idx = 1;
				st.setLong(idx++, record.getDbId());
				st.setLong(idx++, record.getRecordId());

				rset = st.executeQuery();
				if (rset.next()) {
					setRecordTableValueFromResultSet(record, rset);

					result = rset.getInt("DEL_FLAG");
					// isDeleted was just set from the row, so the extra query runs only for rows
					// flagged with 1.
					if (record.isDeleted()) {
						StringBuilder delSqlbuf = new StringBuilder();
						delSqlbuf.append("SELECT * FROM ");
						delSqlbuf.append(AbstractFormItemData.getDelTableName(tableName));
						delSqlbuf.append(" WHERE RECORD_ID=?");

						try (PreparedStatement st2 = ldb.getConnection().prepareStatement(delSqlbuf.toString())) {
							idx=1;
							st2.setLong(idx++, record.getRecordId());
							try (ResultSet rset2 = st2.executeQuery()) {
								if (rset2.next()) {
									if (containsColumn(rset2, "DEL_ACCOUNT")) {
										record.setDelAccountId(rset2.getInt("DEL_ACCOUNT"));
									}
									if (containsColumn(rset2, "DEL_DATE")) {
										record.setDelDate(DateUtil.parseDateString(rset2.getString("DEL_DATE")));
									}
								}
							}
						}
					}
				} else {
					result = -1;
				}

			} finally {
				if (rset != null) {
					rset.close();
				}
				if (st != null) {
					st.close();
				}
			}
		} finally {
			if (dbIsNull && ldb != null) {
				ldb.close();
			}
		}
		return result;
	}

	/**
	 * Deletion columns are optional, so the same code works on record-table rows and on joined
	 * rows.
	 */
	protected static void setRecordTableValueFromResultSet(DataRecordImpl record, ResultSet rset) throws SQLException {
		record.setLastUpdDate(DateUtil.parseDateString(rset.getString("UPD_DATE")));
		record.setLastUpdAccountId(rset.getInt("UPD_ACCOUNT"));
		record.setRegDate(DateUtil.parseDateString(rset.getString("REG_DATE")));
		record.setRegAccountId(rset.getInt("REG_ACCOUNT"));

		if (containsColumn(rset, "DEL_FLAG")) {
			record.setDeleted(rset.getInt("DEL_FLAG") == 1);
		}
		if (containsColumn(rset, "DEL_ACCOUNT")) {
			record.setDelAccountId(rset.getInt("DEL_ACCOUNT"));
		}
		if (containsColumn(rset, "DEL_DATE")) {
			record.setDelDate(DateUtil.parseDateString(rset.getString("DEL_DATE")));
		}
	}

	/**
	 * ResultSetに指定された列のデータが含まれるかどうかを返します。
	 * <p>
	 * 必要に応じて外部結合する場合に使用して下さい。
	 * </p>
	 *
	 * @param rset
	 * @param column
	 * @return
	 */
	public static boolean containsColumn(ResultSet rset, String column) throws SQLException {
		// Matches column labels case-insensitively, so "del_flag" finds DEL_FLAG. Each call scans
		// all columns, and RecordHandler calls it for every row it builds.
		ResultSetMetaData metaData = rset.getMetaData();

		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			String label = metaData.getColumnLabel(i);
			if (column.equalsIgnoreCase(label)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Derived from tableName on each call, so it follows any later setTableName.
	 */
	public String getRecordTableName() {
		return AbstractFormItemData.getRecordTableName(this.tableName);
	}

	public String getDelTableName() {
		return AbstractFormItemData.getDelTableName(this.tableName);
	}

	/**
	 * Evaluated once when the class is loaded, so the application's data directory must already be
	 * available then.
	 */
	public static final String FULL_TEXT_INDEX_DIR_NAME = Application.getHibikiApplication().getDataDirectory() + "/cabinet/index/unified/smartdb_all";

	/**
	 * リッチテキストとロングテキストのファイル容量を計算する
	 * @param hasMTable メンバーテーブルが存在するか
	 * @return ファイル容量
	 */
	private long getTotalRichAndLongFileSizeFromTable(boolean hasMTable) {
		// Sums sizes recorded in the database for rich text and long text files. Rich text counts
		// each distinct file id and size pair once for this binder. Long text is totalled from the
		// item table and, when present, the member table. A failed query adds 0 after logging. The
		// binder field must already be set; getStorageSize ensures this by calling getBinder
		// first.
		long totalSize = 0L;
		String richTextSql = "SELECT SUM(R.FILE_SIZE) FROM " + //$NON-NLS-1$
				"(SELECT DISTINCT FILE_ID , FILE_SIZE FROM TBL_BRD_RICHTEXT_FILE WHERE BINDER_ID =" + this.binder.getId() + ") R"; //$NON-NLS-1$
		// リッチテキストのファイルサイズの合計値の取得
		try {
			// The subquery's DISTINCT means a file referenced by several records is counted once.
			totalSize += new DatabaseSessionQueryRunner().query(richTextSql, (ResultSetHandler<Long>) ImprovedScalarHandler.longHandler);
		} catch (SQLException e) {
			log.error("failed to get richText item image file capacity of binder (id = " + this.binder.getId() + ")" + //$NON-NLS-1$
					" from table with tablename equals TBL_BRD_RICHTEXT_FILE", e); //$NON-NLS-1$
		}

		//テーブル内でファイルIDを持つロングテキストの容量を算出する
		totalSize += this.getLongTextFileSizeFromTable(this.tableName);
		//メンバーテーブルがある場合はそのロングテキストも算出する
		if (hasMTable) {
			totalSize += this.getLongTextFileSizeFromTable(this.getMemberTableName());
		}

		return totalSize;
	}

	/**
	 * 指定のテーブルからロングテキストのファイル容量を算出する
	 * @param tableName 対象テーブル名
	 * @return ファイル容量
	 */
	private long getLongTextFileSizeFromTable(String tableName) {
		long totalSize = 0L;
		// Rows whose PARAM2 holds the literal text 'NULL' are excluded; the remaining distinct
		// values are handed to FileDAO as file ids.
		String sqlLongTextFile = "SELECT DISTINCT PARAM2 FROM %s WHERE (DATA_TYPE = 2 OR DATA_TYPE = 3) AND PARAM2<>'NULL'"; //$NON-NLS-1$

		// ロングテキストやAJAX用ロングテキストのファイルサイズの合計値の取得
		try {
			sqlLongTextFile = String.format(sqlLongTextFile, tableName);
			List<String> fileIds = new DatabaseSessionQueryRunner().
					query(sqlLongTextFile, (ResultSetHandler<List<String>>) ImprovedScalarListHandler.stringListHandler);
			// An empty result adds 0 without calling FileDAO.
			if(fileIds != null && !fileIds.isEmpty()){
				totalSize += FileDAO.getInstance().getSmartDBLocalFileSize(fileIds.toArray(new String[fileIds.size()]));
			}
		} catch (SQLException e) {
			log.error("failed to get file capacity from table with tablename equals " + tableName, e); //$NON-NLS-1$
		}

		return totalSize;
	}

	/**
	 * ファイルフォルダ、画像などのファイル容量をテーブルから計算する
	 * @param hasMTable メンバーテーブルが存在するか
	 * @return ファイル容量
	 */
	private long getTotalFileFolderAndImageFileSizeFromTable(boolean hasMTable) {
		long totalSize = 0L;
		// Sums PARAM3 over distinct PARAM1 and PARAM3 pairs for rows with DATA_TYPE 16 or 18, so
		// repeated pairs count once.
		String sql = "SELECT SUM(M.PARAM3) FROM (SELECT DISTINCT PARAM1 , PARAM3 FROM " + this.tableName + //$NON-NLS-1$
				" WHERE DATA_TYPE=" + 16 + " OR " + //$NON-NLS-1$ //$NON-NLS-2$
				"DATA_TYPE=" + 18 + ") M"; //$NON-NLS-1$ //$NON-NLS-2$

		// ファイルフォルダアイテムと画像アイテムのファイルサイズの合計値の取得
		try {
			// If the member-table query fails, the item-table sum already added is kept and
			// returned.
			totalSize += new DatabaseSessionQueryRunner().query(sql, (ResultSetHandler<Long>) ImprovedScalarHandler.longHandler);
			//メンバーテーブルがある場合はその容量も算出する
			if (hasMTable) {
				sql = "SELECT SUM(M.PARAM3) FROM (SELECT DISTINCT PARAM1 , PARAM3 FROM " + this.getMemberTableName() + //$NON-NLS-1$
						" WHERE DATA_TYPE=" + 16 + " OR " + //$NON-NLS-1$ //$NON-NLS-2$
						"DATA_TYPE=" + 18 + ") M"; //$NON-NLS-1$ //$NON-NLS-2$

				totalSize += new DatabaseSessionQueryRunner().query(sql, (ResultSetHandler<Long>) ImprovedScalarHandler.longHandler);
			}
		} catch (SQLException e) {
			log.error("failed to get file capacity from table with tablename equals " + this.tableName, e); //$NON-NLS-1$
		}

		return totalSize;
	}

	/**
	 * Cached per day: a stored value of 0 or more for today is returned without recomputing.
	 * Otherwise the size is disk usage of the base directory plus, depending on storage mode,
	 * sizes from tables. Then the item table and record table sizes are added. For example, disk
	 * 1000 with tables 200 and 50 passes 1250 to updateUsageInfo and returns its result. On error
	 * the method logs and returns 0 without caching.
	 */
	@Override
	public synchronized long getStorageSize() {
		long traceTime = 0;
		if (log.isTraceEnabled()) {
			traceTime = System.currentTimeMillis();
		}

		Integer today = DateUtil.getTodayInteger();
		// A negative result means nothing is stored for today.
		long result = UsageStatisticsDAO.singleton.getUsageInfo(this.id, today, USAGE_STATS_TYPE_STORAGE_SIZE);
		if (result > -1) {
			return result;
		}

		File docFilefolder = new File(Application.getHibikiApplication().getDataDirectory(), this.getBaseDirectory());
		long uploadedFilesSize = 0L;
		long diskUsage = FileUtil.getDiskUsage(docFilefolder);
		uploadedFilesSize = diskUsage;
		long fileFolderAndImageSize = 0L;
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			boolean hasMTable = false;
			// クラウドストレージ使用時はファイルフォルダーと画像の容量を得る
			if (CloudStorageManager.isCloudStorageEnable()) {
				// With cloud storage, the file-folder and image sizes from the tables are recorded
				// separately, under the cloud type code.
				hasMTable = TableUtils.tableExists(this.getMemberTableName());
				fileFolderAndImageSize = this.getTotalFileFolderAndImageFileSizeFromTable(hasMTable);
			}

			// SmartDBStorageを使用する場合、
			// リッチテキスト、ロングテキスト、ファイルフォルダアイテム、画像アイテムの容量も足す
			if (SmartdbUtil.isUseSmartDBLocalFileStore(this.getBinder())) {
				// The getBinder call in this condition has already loaded the binder field that
				// the rich text query reads.
				hasMTable = TableUtils.tableExists(this.getMemberTableName());

				//実文書の値から容量を算出
				long richAndLongSize = this.getTotalRichAndLongFileSizeFromTable(hasMTable);
				diskUsage += richAndLongSize;

				// ファイルフォルダアイテムや画像アイテムの容量を取得
				if (fileFolderAndImageSize > 0L) {
					// A positive cloud result is reused; otherwise the same sum is computed here.
					diskUsage += fileFolderAndImageSize;
				} else {
					// 未取得の場合はテーブルから算出する
					diskUsage += this.getTotalFileFolderAndImageFileSizeFromTable(hasMTable);
				}

				// ファイルフォルダアイテムや画像アイテムも含めたFile容量の計算
				uploadedFilesSize = diskUsage;
			}

			// 容量がある場合のみ記録する
			if (uploadedFilesSize > 0) {
				// Only positive sizes are written; without the local file store this is the raw
				// disk usage.
				UsageStatisticsDAO.singleton.updateUsageInfo(this.id, today, USAGE_STATS_TYPE_UPLOADEDFILE_SIZE, uploadedFilesSize);
			}

			if (fileFolderAndImageSize > 0) {
				UsageStatisticsDAO.singleton.updateUsageInfo(this.id, today, USAGE_STATS_TYPE_CLOUD_SIZE, fileFolderAndImageSize);
			}

			// レコードテーブル（TBL_CAB_ITEM_DATA）とRテーブル（TBL_CAB_ITEM_DATA_R）の容量を取得する
			result = diskUsage + this.getTableSize(db, this.tableName);
			// The returned total covers disk usage, the item table and the record table. The
			// uploaded-files and cloud figures are stored separately.
			return UsageStatisticsDAO.singleton.updateUsageInfo(this.id, today, USAGE_STATS_TYPE_STORAGE_SIZE, result + this.getTableSize(db, this.getRecordTableName()));
		} catch (Exception e) {
			log.error("failed to get the DB storage size", e); //$NON-NLS-1$
		} finally {
			db.close();

			if (log.isTraceEnabled()) {
				traceTime = System.currentTimeMillis() - traceTime;
				log.trace("#getStorageSize(): calculating storage size for SmartDatabase " + this.id + " took " + traceTime + " ms");
			}
		}

		return 0;
	}

	/**
	 * Asks the database for one table's size in bytes. The product name is lowercased and the
	 * table name uppercased before querying. PostgreSQL uses pg_total_relation_size when the
	 * reported major version is at least 8 and minor version at least 1. MySQL adds index and data
	 * length from information_schema, and Oracle sums the segments of the table and its indexes.
	 * Other products, or a driver that lacks the version methods, give 0.
	 */
	private long getTableSize(DatabaseSession session, String tableName) throws SQLException {
		Connection conn = session.getConnection();
		DatabaseMetaData meta = conn.getMetaData();
		String product = meta.getDatabaseProductName().toLowerCase();
		tableName = tableName.toUpperCase();

		if (product.equals("postgresql")) {
			try {
				// 8.1 OR later
				int v = meta.getDatabaseMajorVersion();
				// Both checks must pass. For example, major 8 with minor 0 falls through to the
				// warning and returns 0.
				if (v >= 8) {
					v = meta.getDatabaseMinorVersion();
					if (v >= 1) {
						return new DatabaseSessionQueryRunner().query(
								"select pg_total_relation_size(?)",
								(ResultSetHandler<Long>) ImprovedScalarHandler.longHandler,
								tableName);
					}
				}
			} catch (AbstractMethodError e) {
			}
			// otherwise, returns zero size
			log.warn("Calculating table sizes for PostgreSQL < 8.1 is not supported");
			return 0;
		} else if (DatabaseSessionJDBC.isMysql(product)) {
			return new DatabaseSessionQueryRunner().query(
					"select (index_length+data_length) from information_schema.tables where table_name  = ? ",
					(ResultSetHandler<Long>) ImprovedScalarHandler.longHandler,
					tableName);
		} else if (DatabaseSessionJDBC.isOracle(product)) {
			return new DatabaseSessionQueryRunner().query(
					"select sum(bytes) from user_segments join (" +
							" select index_name s_name, 'INDEX' s_type, table_name t_name from user_indexes" +
							" union all " +
							" select table_name , 'TABLE' , table_name from user_tables"+
							" ) on (segment_type=s_type and segment_name = s_name) where t_name = ? ",
					(ResultSetHandler<Long>) ImprovedScalarHandler.longHandler,
					tableName);
		} else {
			return 0;
		}
	}

	/**
	 * Type codes for UsageStatisticsDAO entries keyed by database id and day. getStorageSize
	 * writes storage size, uploaded-file size and cloud size.
	 */
	public static final Integer USAGE_STATS_TYPE_UPLOADEDFILE_SIZE = new Integer(0);
	public static final Integer USAGE_STATS_TYPE_STORAGE_SIZE = new Integer(1);
	public static final Integer USAGE_STATS_TYPE_NUMBER_OF_RECORDS = new Integer(2);
	public static final Integer USAGE_STATS_TYPE_RECORD_VIEWS = new Integer(3);
	public static final Integer USAGE_STATS_TYPE_RECORD_INSERTS = new Integer(4);
	public static final Integer USAGE_STATS_TYPE_RECORD_UPDATES = new Integer(5);
	public static final Integer USAGE_STATS_TYPE_RECORD_DELETES = new Integer(6);
	public static final Integer USAGE_STATS_TYPE_CLOUD_SIZE = new Integer(11);


	/**
	 * このSmartDatabaseのデータレコードを消去します。
	 * @param db データベースセッション
	 * @param recordIds 削除されるレコードID
	 * @throws Exception エラー
	 */
	@Override
	public void purge(DatabaseSession db, Collection<Long> recordIds) throws Exception {
		// Physical removal of logically deleted records, in order. Rich text image files for all
		// ids go first. Then each record's item data is purged, which throws at the first id not
		// flagged deleted and leaves earlier ids purged. Record rows and read info follow, and
		// then document list cache entries when that cache is in use.
		final DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		// リッチテキストの画像ファイルを削除
		DocumentService.singleton.deleteRichTextImageFile(q, recordIds, this.getBinder());
		for (long recordId : recordIds) {
			this.purge(db, recordId);
		}
		// Record rows are removed only after every item's data is gone.
		DataRecordDAO.purgeRecordsFromRecordTable(q, this, recordIds);
		DocumentReadDAO.purgeDocumentReadInfo(q, this, recordIds);

		if (DocumentListCache.existDocTableForSync(cabinet)) {
			// ドキュメントリストキャッシュからのレコード削除
			DocumentListCacheDAO.purge(db, this.getCabinet(), recordIds);
		}
	}

	/**
	 * RawDataRecordの内容をDataRecordに設定します。
	 */
	public void setRawDataRecordToDataRecord(DatabaseSession db, DataRecordImpl record,
			RawDataRecord raw, List<? extends FormItem> items, boolean needBasicInfo, Account account) throws Exception {
		// Fills an existing record from a preloaded raw record; a null raw leaves the record
		// untouched. The raw record sits in rawDataRecordMap while item data loads, so loads can
		// reach it through getRawDataRecord, and it is removed afterwards. The four-argument
		// setSignature carries no version.
		if (raw == null) {
			return;
		}

		if (needBasicInfo) {
			record.setLastUpdAccountId(raw.getLastUpdAccountId());
			record.setLastUpdDate(raw.getLastUpdDate());
			record.setRegAccountId(raw.getRegAccountId());
			record.setRegDate(raw.getRegDate());

			record.setDelAccountId(raw.getDelAccountId());
			record.setDelDate(raw.getDelDate());
			// A non-null deletion date alone marks the record deleted; a null date leaves the
			// current flag as it is.
			if (record.getDelDate() != null){
				record.setDeleted(true);
			}
		}

		long recordId = raw.getId();
		rawDataRecordMap.put(recordId, raw);

		for (FormItem item: items) {
			// Realtime auto-calculated items are skipped here just as in get.
			if (ReferenceUtil.isRealtimeAutoCalculateItem(item)) {
				continue;
			}

			AbstractFormItemData data = (AbstractFormItemData) item.createNewDataObject(this);
			if (data != null) {
				data.setSignature(this.getId(), recordId, item.getId(), item.getDefId());
				data.setBaseDirectory(this.getBaseDirectory());

				this.loadFormItemData(data, db, item, account);
				record.putData(data);
			}
		}
		// 保持していたRawDataRecordをクリア
		rawDataRecordMap.remove(recordId);
	}

	/**
	 * 指定されたレコードを一括ロードします。
	 * @param recordIds
	 */
	public List<DataRecord> loadDataRecords(List<Long> recordIds, List<FormItem> items, Account account, DelFlag delFlag) {
		// Bulk-loads raw records for the given ids, limited to the given items, within one session
		// of its own. Any failure is logged and whatever was built so far is still returned.
		// Results follow the order of recordIds. For example, ids 7, 3, 5 come back as 7, 3, 5,
		// and a missing 5 gives 7, 3. Guava's explicit ordering throws on duplicate ids or on a
		// result id not in the list.
		List<DataRecord> result = Lists.newArrayList();

		try {
			List<Integer> itemIds = Lists.newArrayList();
			for (FormItem item : items) {
				itemIds.add(item.getId());
			}
			RawDataRecordDAO dao = new RawDataRecordDAO(this);

			DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
			try {
				// The boolean argument is true here, and delFlag selects which rows the DAO
				// returns.
				Map<Long, RawDataRecord> rawDataMap = dao.load(db, recordIds, itemIds, true, delFlag);

				for (RawDataRecord raw : rawDataMap.values()) {
					if (raw != null) {
						// Each record is built fresh with needBasicInfo true; recordDataMap is
						// neither consulted nor filled.
						DataRecordImpl record = new DataRecordImpl(this, raw.getId());
						this.setRawDataRecordToDataRecord(db, record, raw, items, true, account);
						result.add(record);
					}
				}
			} finally {
				db.close();
			}
		} catch (Exception e) {
			log.error("failed to preload data ", e);
		}

		// The map's value order is not relied on; sortedCopy restores the caller's order.
		Ordering<DataRecord> order = Ordering.explicit(recordIds).onResultOf(new Function<DataRecord, Long>() {
			@Override
			public Long apply(DataRecord input) {
				return input.getRecordId();
			}
		});

		//ソートしてIdのリストと整合させる
		return order.sortedCopy(result);
	}

	/**
	 * Lazily resolved by getBinder; getTotalRichAndLongFileSizeFromTable reads this field
	 * directly.
	 */
	private Binder binder;

	/**
	 * Resolves the binder id from this database id through BinderDAO, then loads the binder. A
	 * non-null result is kept for later calls, while a null result is looked up again on the next
	 * call.
	 */
	public Binder getBinder() {
		// DB_IDからBINDER_IDを逆引き
		if (this.binder == null) {
			Long binderId = new BinderDAO().getBinderIdFromDbId(this.getId());
			this.binder = BRD.getBinderDAO().findById(binderId);
		}
		return this.binder;
	}
}
