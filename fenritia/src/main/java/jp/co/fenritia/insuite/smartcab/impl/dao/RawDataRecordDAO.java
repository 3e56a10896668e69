/*
 * Reads and writes the raw per-item values of records in a smart database's data table. Each
 * record is stored as rows keyed by record ID, item ID and index, and VER=0 holds the current
 * version. Loading groups those rows into a RawDataRecord, removes values of master-linked items,
 * and then refills them in two ways. Mode-1 items are queried through the binder's master super
 * view, joined on the main master key. Mode-2 items are resolved from each record's referenced
 * master key and loaded through a second instance built on the referenced binder's database.
 * Saving moves each item's current rows to the next version number and batch-inserts new VER=0
 * rows. The constructor resolves the binder, form and master view once, and every loader depends
 * on them.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.master.InterfaceItemWrapper;
import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.hibiki.smartdb.master.MasterReferItemWrapper;
import jp.co.fenritia.hibiki.smartdb.master.MasterView;
import jp.co.fenritia.hibiki.smartdb.master.MasterViewColumn;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.insuite.AliceDAO;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.RawDataRecord;
import jp.co.fenritia.insuite.smartcab.impl.RawDataRecord.RawItemData;
import jp.co.fenritia.insuite.smartcab.impl.RawDataRecord.RawMasterDataHandler;
import jp.co.fenritia.insuite.smartcab.impl.RawDataRecord.RawParams;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 未加工のレコードデータの読み書きを行うDAOクラス。
 */
public class RawDataRecordDAO {
    private static final Log log = LogFactory.getLog(RawDataRecordDAO.class);

    /** 高速SQL用一括読み込み件数 */
    private static final int RAWDATA_FETCH_SIZE = 1 * 1000;

    /** 処理対象スマートデータベース */
    private final SmartDatabaseImpl database;
    /** 処理対象スーパービュー。 */
    private final MasterView masterView;

    /**
     * The binder's form, which drives every item lookup below; it stays null when loading it
     * throws a BinderException in the constructor.
     */
    private final SmartForm form;

    /**
     * Binder that owns this database, found from the database ID; it supplies the record table
     * name and the wrappers for master reference items.
     */
    private final Binder binder;

    /**
     * Resolves the binder from the database ID, then its form, then its master super view, the
     * last only when the master feature is enabled. A failure to load the form or the view is
     * logged and leaves that field null instead of aborting construction; a null masterView turns
     * off all mode-1 master merging below.
     */
    public RawDataRecordDAO(SmartDatabaseImpl database) {
        this.database = database;
        Long binderId = new BinderDAO().getBinderIdFromDbId(database.getId());
        binder = BRD.getBinderDAO().findById(binderId, null);
        SmartForm loadedForm = null;
        try {
            loadedForm = binder.getSmartCabinet().getForm();
        } catch (BinderException e) {
            log.error("failed when loading form for binder " + binder + ", ignored", e);
        }
        this.form = loadedForm;

        MasterView masterSuperView = null;
        if (Master.isEnabled()) {
            try {
                masterSuperView = binder.getMasterSuperView();
            } catch (SQLException e) {
                log.error("failed when loading MasterSuperView for binder " + binder + ", ignored", e);
            }
        }
        this.masterView = masterSuperView;
    }

    /**
	 * データベースから未加工のレコードを読みこむ。
	 * @param db データベースセッション
	 * @param recordId レコードID
	 * @return 未加工のレコード
	 * @throws SQLException
	 */
	public RawDataRecord load(DatabaseSession db, long recordId) throws SQLException {
	    // Delegates with forUpdate false, so no row lock is taken and master data is merged.
	    return load(db, recordId, false);
	}
	/**
     * データベースから未加工のレコードを読みこみ、選択したレコードをロックする。
     * @param db データベースセッション
     * @param recordId レコードID
     * @return 未加工のレコード
     * @throws SQLException
     */
	public RawDataRecord loadWithLock(DatabaseSession db, long recordId) throws SQLException {
	    // Same read with FOR UPDATE, so the record's item rows stay locked until the caller's
	    // transaction ends; in this mode neither mode-1 nor mode-2 master values are merged back
	    // in.
	    return load(db, recordId, true);
	}

	private RawDataRecord load(DatabaseSession db, long recordId, boolean forUpdate) throws SQLException {
	    // forDeleted false adds DEL_FLAG=0, so only active rows are read.
	    return load(db, recordId, forUpdate, false);
	}

	/**
	 * Passing null rather than true adds no DEL_FLAG condition, so active and logically deleted
	 * rows are both returned.
	 */
	public RawDataRecord loadForPurge(DatabaseSession db, long recordId) throws SQLException {
	    // 論理削除されているレコードも取得する
	    return load(db, recordId, false, null);
	}

	/**
	 * forDeleted selects the deletion filter: null adds none, false keeps DEL_FLAG=0 and true
	 * keeps DEL_FLAG=1. When db is null a session is opened here and closed in the finally block;
	 * a session passed in by the caller is left open.
	 */
	private RawDataRecord load(DatabaseSession db, long recordId, boolean forUpdate, Boolean forDeleted) throws SQLException {
        boolean localDbSession = false;
        if (db == null) {
            db = Application.getHibikiApplication().getDatabaseSession();
            localDbSession = true;
        }

        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ITEM_ID, DATA_TYPE, INDX, PARAM1, PARAM2, PARAM3");
            sql.append(", UPD_ACCOUNT, UPD_DATE, REG_ACCOUNT, REG_DATE FROM ");
            sql.append(database.getTableName());
            // VER=0 restricts to the current version and INDX>=0 skips rows with a negative index.
            sql.append(" WHERE RECORD_ID=? AND VER=0 AND INDX>=0");
            if (forDeleted != null) {
                if (!forDeleted) {
                    sql.append(" AND DEL_FLAG=0");
                } else {
                    sql.append(" AND DEL_FLAG=1");
                }
            }
            // Ordering by item and then index lets the handler append each item's params in index
            // order.
            sql.append(" ORDER BY ITEM_ID, INDX");
            // FOR UPDATE goes last, after ORDER BY, where SQL expects it.
            if (forUpdate) {
                sql.append(" FOR UPDATE");
            }
            // The handler always builds a record object, so an ID with no rows yields an empty
            // record carrying the requested ID rather than null.
            RawDataRecord record = q.query(sql.toString(), new RawDataRecordHandler(), recordId);
            record.setId(recordId);

            // Master handling runs only for positive IDs; an ID of zero or below returns just the
            // raw rows.
            if (recordId > 0) {
                // マスタアイテムに読み込んでしまっている値を消す
                clearMasterItemValue(Lists.newArrayList(record));

                // A locked load skips this merge, so it returns the record with mode-1 values
                // already removed by clearMasterItemValue.
                if (masterView != null && !forUpdate) {
                    loadMasterData(q, Lists.newArrayList(record));
                }

                // Mode-2 reference values are likewise only filled for non-locking loads.
                if (!forUpdate) {
                    loadMasterReferData(q, Lists.newArrayList(record), null);
                }
            }
            return record;
        } finally {
            if (localDbSession) {
                db.close();
                db = null;
            }
        }
	}

    /**
     * Unfiltered variant used by the single-record load. It collects each record's main master key
     * and loads every mode-1 item of the form. Keys of a NumberItem come from PARAM3 as a
     * BigDecimal; other keys come from PARAM1, skipping the text "NULL" that createRawDataRow
     * writes for empty values.
     */
    private void loadMasterData(DatabaseSessionQueryRunner q, List<RawDataRecord> baseRecords) throws SQLException {
        FormItem mainItem = getMainMasterItem();
        if (mainItem == null) {
            return;
        }

        List<Object> pkValues = Lists.newArrayList();
        for (RawDataRecord record : baseRecords) {
            RawItemData data = record.get(mainItem.getId());
            if (data != null) {
                // 主キーはNullチェック不要
                if (mainItem instanceof NumberItem) {
                    pkValues.add(data.getParam3());
                } else {
                    if (!"NULL".equals(data.getParam1())) {
                        pkValues.add(data.getParam1());
                    }
                }
            }
        }

        // マスタベースアイテム(mode=1)
        List<String> targetItemKeys = FluentIterable.from(form.getItemList()).filter(new Predicate<FormItem>() {
            @Override
            public boolean apply(FormItem item) {
                return item.getMode() == 1;
            }
        }).transform(new Function<FormItem, String>() {
            @Override
            public String apply(FormItem item) {
                return item.getMasterItemKey();
            }
        }).toList();

        // The immutable key list is copied because _loadMasterData may append the primary key
        // item's key to the list it receives.
        Map<String, RawDataRecord> masterRecords = _loadMasterData(q, pkValues, Lists.newArrayList(targetItemKeys));

        // マスタデータをマージ
        mergeMasterResults(baseRecords, masterRecords);

    }

    /**
     * マスタデータの取得・マージ
     * @param q
     * @param baseRecords
     * @param filterItemIds 取得対象のマスタアイテムID。nullの場合は未フィルタし通常どおりの取得とする。
     * @throws SQLException
     */
    private void loadMasterData(DatabaseSessionQueryRunner q, List<RawDataRecord> baseRecords, Set<Integer> filterItemIds) throws SQLException {
        // getMainMasterItem is null when there is no master view or the form has no item for the
        // view's primary key; nothing is merged in either case.
        FormItem mainItem = getMainMasterItem();
        if (mainItem == null) {
            return;
        }

        List<Object> pkValues = Lists.newArrayList();
        for (RawDataRecord record : baseRecords) {
            RawItemData data = record.get(mainItem.getId());
            if (data != null) {
                // 主キーはNullチェック不要
                if (mainItem instanceof NumberItem) {
                    pkValues.add(data.getParam3());
                } else {
                    if (!"NULL".equals(data.getParam1())) {
                        pkValues.add(data.getParam1());
                    }
                }
            }
        }

        // With a non-null filter, only mode-1 items whose IDs are in filterItemIds are loaded. An
        // empty key list skips the query entirely, whereas the unfiltered variant always queries.
        List<String> targetItemKeys = getMasterItemKeys4Load(filterItemIds);
        if (!targetItemKeys.isEmpty()) {
            Map<String, RawDataRecord> masterRecords = _loadMasterData(q, pkValues, targetItemKeys);
            // マスタデータをマージ
            mergeMasterResults(baseRecords, masterRecords);
        }
    }

    /**
     * スーパービューのマスタ主キーのFormItemを取得する
     * @return
     */
    private FormItem getMainMasterItem() {
        // Recomputed on every call by searching the form for the view's primary item key, so
        // callers inside loops repeat that search.
        if (masterView == null) {
            return null;
        }
        return form.findItemByMasterItemKey(masterView.getMasterPrimaryItemKey());
    }

    /**
     * Returns a new mutable list of master item keys for mode-1 items in form order, limited to
     * filterItemIds unless it is null; callers can therefore pass it on to _loadMasterData, which
     * may append to it.
     */
    private List<String> getMasterItemKeys4Load(Set<Integer> filterItemIds) {
        List<String> itemKeys = Lists.newArrayList();
        for (FormItem item : form.getItemList()) {
            if (item.getMode() == 1) {
                if (filterItemIds == null || filterItemIds.contains(item.getId())) {
                    itemKeys.add(item.getMasterItemKey());
                }
            }
        }
        return itemKeys;
    }

    /**
     * @param baseRecords
     * @param masterRecords
     */
    private void mergeMasterResults(List<RawDataRecord> baseRecords, Map<String, RawDataRecord> masterRecords) {
        // Callers reach this only after getMainMasterItem returned non-null. Each base record is
        // matched to its master row by the main item's PARAM1 text, and all item data of that row
        // is copied in, replacing entries with the same item IDs. Records with no main item value
        // or no matching master row stay unchanged.
        FormItem mainItem = getMainMasterItem();
        for (RawDataRecord baseRecord : baseRecords) {
            RawItemData data = baseRecord.get(mainItem.getId());
            if (data != null) {
                String pkValue = data.getParam1();
                RawDataRecord masterRecord = masterRecords.get(pkValue);
                if (masterRecord != null) {
                    baseRecord.putAll(masterRecord);
                }
            }
        }
    }

    /**
     * Ensures the main master key column is selected, then builds one query over the view. The
     * query selects the view columns for the target keys from the view's tables chained with left
     * joins, with a WhereinClipper IN condition on the primary column that also fills binds. The
     * handler returns records keyed by primary key text. The passed list is changed in place, e.g.
     * keys [a, b] with primary key p become [a, b, p].
     */
    private Map<String, RawDataRecord> _loadMasterData(DatabaseSessionQueryRunner q, Collection<Object> pkValues, List<String> targetItemKeys) throws SQLException {
        // マスタ主キーを追加
        FormItem mainItem = getMainMasterItem();
        if (!targetItemKeys.contains(mainItem.getMasterItemKey())) {
            targetItemKeys.add(mainItem.getMasterItemKey());
        }

        List<Object> binds = Lists.newArrayList();
        // マスタ主キーカラム名を取得
        MasterViewColumn column = masterView.getPrimaryMasterViewColumn();
        String masterPrimaryColumnName = null;
        if (column != null) {
            // The primary column name stays null when the view reports no primary column, and that
            // null is passed on to makeSQL.
            masterPrimaryColumnName = column.getColumnNameWithTableAlias();
        }
        // String.format fills three parts: the comma-joined aliased columns, the join chain and
        // the IN condition.
        String sql = String.format("select %s from %s where %s",
                StringUtils.join(masterView.getColumnNameWithAlias(targetItemKeys), ','),
                StringUtils.join(masterView.getTableLeftJoinPhrases(targetItemKeys, false), " left join "),
                WhereinClipper.singleton.makeSQL(pkValues, masterPrimaryColumnName, binds));
        Map<String, RawDataRecord> records = q.query(sql,
                new RawMasterDataHandler(form, masterView, targetItemKeys), binds.toArray());

        return records;
    }



    /**
     * スマート帳票アイテムに付与されている連携マスタ参照アイテムの値を取得する
     * @param baseRecords
     * @param filterItemIds 取得対象のマスタアイテムID。nullの場合は未フィルタし通常どおりの取得とする。
     * @return void
     */
    private void loadMasterReferData(DatabaseSessionQueryRunner q, List<RawDataRecord> baseRecords, Set<Integer> filterItemIds) throws SQLException {
        // Fills mode-2 master reference items in three steps. First one query maps each record ID
        // to the master key reached by every distinct reference path. Then, per path, the
        // referenced master binder's data is loaded for the distinct keys. Finally the referenced
        // item's value is copied into each referring item.
        if (baseRecords.isEmpty()) {
            return;
        }

        // マスタ参照アイテム(mode=2)
        List<MasterReferItemWrapper> masterRefItems =
                FluentIterable.from(form.getItemList())
                        .filter(new Predicate<FormItem>() {
                            @Override
                            public boolean apply(FormItem item) {
                                // filterItemIds is read inside the anonymous predicate, so it must
                                // stay effectively final; null keeps every mode-2 item.
                                return item.getMode() == 2 && (filterItemIds == null || filterItemIds.contains(item.getId()));
                            }
                        })
                        .transform(new Function<FormItem, MasterReferItemWrapper>() {
                            @Override
                            public MasterReferItemWrapper apply(FormItem item) {
                                // Wrappers are built against this binder, and any that report
                                // themselves invalid are dropped before the query is built.
                                return MasterReferItemWrapper.instance(binder, item);
                            }
                        })
                        .filter(new Predicate<MasterReferItemWrapper>() {
                            @Override
                            public boolean apply(MasterReferItemWrapper item) {
                                return item.isValid();
                            }
                        })
                        .toList();
        if (masterRefItems.isEmpty()) {
            return;
        }

        // master_refer_pathが同じものは、同じ結合ができるので、パスでグルーピングする
        List<Object> binds = Lists.newArrayList();
        List<String> columnNames = Lists.newArrayList();
        List<String> leftJoinPhrase = Lists.newArrayList();
        // Record table of this binder; it starts the join chain and supplies the record_id column
        // that keys the results.
        String recordTable = "tbl_brd_data_" + binder.getId() + "_r";
        columnNames.add(recordTable + ".record_id");
        leftJoinPhrase.add(recordTable);
        Multimap<Integer, MasterReferItemWrapper> referPathMap = ArrayListMultimap.create();
        // Items with the same refer path hash can share one join, so only the first item per hash
        // adds a column and a join phrase; later ones are only grouped. For example, items i1, i2
        // and i3 with hashes h1, h1 and h2 give two columns, two joins and the map {h1: [i1, i2],
        // h2: [i3]}.
        for (MasterReferItemWrapper refItem : masterRefItems) {
            int pathHash = refItem.getReferPathHash();
            if (!referPathMap.containsKey(pathHash)) {
                columnNames.add(refItem.getDataLoadColumnNameWithAlias());
                leftJoinPhrase.add(refItem.getDataLoadLeftJoinPhrase(binds));
            }
            referPathMap.put(pathHash, refItem);
        }

        // レコードIDリスト
        List<Long> recordIds = FluentIterable.from(baseRecords).transform(new Function<RawDataRecord, Long>() {
            @Override
            public Long apply(RawDataRecord record) {
                return record.getId();
            }
        }).toList();

        String sql = null;

        // With one path, the wrapper's dedicated SQL is used instead of the join chain. binds is
        // reset because the binds added while building the join phrases belong to the other form
        // of the query, and the record ID restriction is appended with "and".
        if (referPathMap.keySet().size() == 1) {
            // 参照パスが一つの場合には高速SQLで対応
            binds = Lists.newArrayList();
            MasterReferItemWrapper refItem = referPathMap.values().iterator().next();
            sql = refItem.getSimpleDataLoadSql(binds);
            sql += "and " + WhereinClipper.singleton.makeSQL(recordIds, "tbl_brd_data_" + binder.getId() + ".record_id", binds);
        } else {
            // With several paths, one query selects record_id plus one key column per path over
            // the whole left join chain.
            sql = String.format("select %s from %s where %s ",
                    Joiner.on(",").join(columnNames),
                    Joiner.on(" left join ").join(leftJoinPhrase),
                    WhereinClipper.singleton.makeSQL(recordIds, recordTable + ".record_id", binds));
        }
        // The handler reads columns named pk followed by each path hash, so the query has to
        // expose the key columns under those names.
        Map<Long, RawMasterReferData> rawMrRecords = q.query(sql, new RawMasterReferDataHandler(referPathMap.keySet()), binds.toArray());

        // マスタ紐付きアイテムはマスタベースアイテムと様式が同じなので、同じ処理でマージ可能
        for (Integer referPathHash : referPathMap.keySet()) {
            // Items in one group share a path, so the first item's referenced master item gives
            // the master binder for the whole group.
            Collection<MasterReferItemWrapper> referItems = referPathMap.get(referPathHash);
            // master_refer_pathが同じだと、参照元のバインダは同一となるので１つ取得しておく
            MasterReferItemWrapper tmplItem = referItems.iterator().next();
            InterfaceItemWrapper masterItem = tmplItem.getReferedMasterItem();
            Binder masterBinder = masterItem.getBinder();
            Set<String> targetItemKeys = FluentIterable.from(referItems).transform(new Function<MasterReferItemWrapper, String>() {
                @Override
                public String apply(MasterReferItemWrapper item) {
                    return item.getReferedMasterItem().getItem().getMasterItemKey();
                }
            }).toSet();

            // マスタ参照アイテムの数値、文字列型両対応
            Set<Object> pkValues = Sets.newHashSet();
            // Collects the distinct keys for this path across all records, skipping empty values
            // and the text "NULL". Keys become BigDecimal when the master's main primary key
            // column is numeric, e.g. "12" becomes 12. A value that cannot be parsed, such as
            // "abc", is logged and dropped.
            for (RawMasterReferData data : rawMrRecords.values()) {
                String pkValue = data.get(referPathHash);
                if (!StringUtils.isEmpty(pkValue) && !"NULL".equals(pkValue)) {
                    try {
                        if (masterBinder.getMaster().getMainPrimaryKeyColumn().isNumber()) {
                            pkValues.add(new BigDecimal(pkValue));
                        } else {
                            pkValues.add(pkValue);
                        }
                    } catch (Exception e) {
                        log.warn("failed to add pkValue.pkValue=" + pkValue);
                    }
                }
            }
            // No usable key for this path means no master query for it.
            if (pkValues.isEmpty()) {
                continue;
            }

            // マスタ参照アイテムのマスタバインダと、本バインダのデータベースは別のため、データベースが異なることに注意
            RawDataRecordDAO dao = null;
            try {
                // A separate instance bound to the master binder's database, so _loadMasterData
                // uses that binder's form and master view. It runs through the same query runner
                // and therefore the same session.
                dao = new RawDataRecordDAO((SmartDatabaseImpl) masterBinder.getSmartCabinet().getDatabase());
            } catch (BinderException e) {
                log.error("", e);
            }
            Map<String, RawDataRecord> resultMap = dao._loadMasterData(q, pkValues, Lists.newArrayList(targetItemKeys));

            // マスタデータをマージ
            for (RawDataRecord baseRecord : baseRecords) {
                for (MasterReferItemWrapper refItem : referItems) {
                    RawMasterReferData rawMrData = rawMrRecords.get(baseRecord.getId());
                    if (rawMrData != null) {
                        String pkValue = rawMrData.get(refItem.getReferPathHash());
                        if (!StringUtils.isEmpty(pkValue) && !"NULL".equals(pkValue)) {
                            RawDataRecord masterRawData = resultMap.get(pkValue);
                            if (masterRawData != null) {
                                // マスタ参照アイテムの取得
                                RawItemData itemData = masterRawData.get(refItem.getReferedMasterItem().getItem().getId());
                                if (itemData != null) {
                                    int itemId = refItem.getItem().getId();
                                    baseRecord.put(itemId, itemData.clone(itemId));
                                }
                            }
                        }

                    }
                }
            }

        }
    }

    /**
     * マスタ紐付きアイテムが配置されている場合:スマート帳票に設定されたマスタ紐付きアイテムがマスタの主キーの場合は取得する。その他のマスタアイテムは詐称データのため削除
     * @param baseRecords
     */
    private void clearMasterItemValue(List<RawDataRecord> baseRecords) {
        // Removes the data of every item whose mode is not 0, except the main master item, from
        // each record; the loaders then refill those items from master data. The main item is
        // matched by object identity against getMainMasterItem, which is searched again for every
        // item.
        for (RawDataRecord record : baseRecords) {
            for (FormItem item : form.getItemList()) {
                if (item.getMode() != 0 && getMainMasterItem() != item) {
                    record.remove(item.getId());
                }
            }
        }
    }

    /**
     * マスタ参照データ.
     */
    public static class RawMasterReferDataHandler implements ResultSetHandler<Map<Long, RawMasterReferData>> {
        /**
         * Path hashes whose key columns are read from each row.
         */
        private Set<Integer> referPathHashs;
        public RawMasterReferDataHandler(Set<Integer> referPathHashs) {
            this.referPathHashs = referPathHashs;
        }
        @Override
        public Map<Long, RawMasterReferData> handle(ResultSet rs) throws SQLException {
            // Builds a map from record ID to the key per path. Null columns are not stored, so get
            // returns null for them, and a record is still entered even when all its keys are
            // null. A repeated record_id replaces the earlier entry.
            Map<Long, RawMasterReferData> result = Maps.newHashMap();
            while (rs.next()) {
                long recordId = rs.getLong("record_id");
                RawMasterReferData data = new RawMasterReferData();
                for (Integer referPathHash : referPathHashs) {
                    String pkValue = rs.getString("pk" + referPathHash);
                    if (pkValue != null) {
                        data.put(referPathHash, pkValue);
                    }
                }
                result.put(recordId, data);
            }
            return result;
        }

    }

    /**
     * Master keys of one record, one per refer path hash; get returns null for a hash that has no
     * key.
     */
    public static class RawMasterReferData {
        private Map<Integer, String> itemPkMap = Maps.newHashMap();
        public void put(int referPathHash, String pkValue) {
            itemPkMap.put(referPathHash, pkValue);
        }
        public String get(int referPathHash) {
            return itemPkMap.get(referPathHash);
        }
    }


    /**
     * データベースから未加工のレコードを読みこむ。
     * マスタデータを取得している場合、マスタアイテム系もロードする。
     * @param db データベースセッション
     * @param recordId レコードID
     * @param itemIds ロードするアイテムの制限も行う<br>
     *              物理的データとして存在するアイテムしか対応していないため、自動採番アイテムなどをもじき込むと失敗することに注意
     * @return
     * @throws SQLException
     */
    public RawDataRecord load(DatabaseSession db, long recordId, List<Integer> itemIds, Boolean forDeleted) throws SQLException {
        // Item-limited single-record load. It always merges master data when a view exists and
        // never takes a lock. forDeleted behaves as in the private load, and a session is opened
        // and closed here only when db is null.
        boolean localDbSession = false;
        if (db == null) {
            db = Application.getHibikiApplication().getDatabaseSession();
            localDbSession = true;
        }

        List<Object> binds = Lists.newArrayList();
        try {
            // Adds the main master key item and the refer button items, so the master merges below
            // have the keys they need even if the caller did not ask for them.
            Set<Integer> _itemIds = addNeededItemsForMasterData(itemIds);

            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ITEM_ID, DATA_TYPE, INDX, PARAM1, PARAM2, PARAM3");
            sql.append(", UPD_ACCOUNT, UPD_DATE, REG_ACCOUNT, REG_DATE FROM ");
            sql.append(database.getTableName());
            // The record ID is bound before makeSQL appends its own binds, keeping bind order
            // equal to placeholder order.
            sql.append(" WHERE VER=0 AND INDX>=0 AND ");
            sql.append("RECORD_ID=? AND ");
            binds.add(recordId);

            // マスタデータ詐称対応アイテムはbdw_brd_dataに存在しないため除外
            WhereinClipper.singleton.makeSQL(getLoadableItemIdsFromDataTable(_itemIds), "ITEM_ID", sql, binds);
            // The deletion filter is appended after the item IN condition, which makeSQL writes
            // straight into sql.
            if (forDeleted != null) {
                if (!forDeleted) {
                    sql.append(" AND DEL_FLAG=0");
                } else {
                    sql.append(" AND DEL_FLAG=1");
                }
            }
            sql.append(" ORDER BY ITEM_ID, INDX");
            // Same column list and ordering as the private load, so the same handler groups the
            // rows.
            RawDataRecord record = q.query(sql.toString(), new RawDataRecordHandler(), binds.toArray());
            record.setId(recordId);

            // マスタ新形式対応
            clearMasterItemValue(Lists.newArrayList(record));
            if (masterView != null) {
                // Both merges use the expanded item set, so only requested mode-1 and mode-2 items
                // are filled in.
                loadMasterData(q, Lists.newArrayList(record), _itemIds);
            }
            // マスタ参照データ取得
            loadMasterReferData(q, Lists.newArrayList(record), _itemIds);

            return record;
        } finally {
            if (localDbSession) {
                db.close();
                db = null;
            }
        }
    }

    /**
     * 明細データ取得ハンドラー。
     */
    public class RawDataRecordHandler implements ResultSetHandler<RawDataRecord> {
        @Override
        public RawDataRecord handle(ResultSet rset) throws SQLException {
            // Rows arrive ordered by item and index. The first row of an item creates its
            // RawItemData and takes the audit columns; later rows of that item only add params.
            // For example, rows (5, 0), (5, 1) and (6, 0) give item 5 with two params and item 6
            // with one.
            RawDataRecord record = new RawDataRecord();
            while (rset.next()) {
                int itemId = rset.getInt("ITEM_ID");
                int dataType = rset.getInt("DATA_TYPE");
                int indx = rset.getInt("INDX");
                RawParams params = new RawParams(indx, dataType);
                params.setParams(rset.getString("PARAM1"), rset.getString("PARAM2"), rset.getBigDecimal("PARAM3"));

                RawItemData data = record.get(itemId);
                if (data == null) {
                    data = new RawItemData(itemId);
                    data.setRegAccount(rset.getInt("REG_ACCOUNT"));
                    data.setRegDate(rset.getString("REG_DATE"));
                    data.setUpdAccount(rset.getInt("UPD_ACCOUNT"));
                    data.setUpdDate(rset.getString("UPD_DATE"));
                    record.put(itemId, data);
                }
                data.addParams(params);
            }
            return record;
        }
    }

    /**
     * 帳票のレコードと属性を更新する
     * @param db データベースセッション。(!= null)
     * @param q クエリランナー
     * @param newRawRecord 更新対象のレコード。(!= null)
     * @param updAccount 属性のユーザー。
     * @param updDate 属性の日付。
     * @param oldDataRecord 元のレコード。新規の場合はnull
     * @throws SQLException その他のDBエラー
     */
    public void save(DatabaseSession db, QueryRunner q, RawDataRecord newRawRecord, Account updAccount, Date updDate, DataRecord oldDataRecord) throws SQLException {
        // A null or empty record writes nothing.
        if (MapUtils.isEmpty(newRawRecord)) {
            return;
        }

        String tableName = database.getTableName();
        // The UPDATE renumbers an item's current VER=0 rows to a given version; the INSERT takes
        // the 14 values that createRawDataRow builds, in the same order.
        String moveVer0Sql = "UPDATE " + tableName + " SET VER=? WHERE DB_ID=? AND RECORD_ID=? AND ITEM_ID=? AND VER=0";
        String insertVer0Sql = "INSERT INTO " + tableName + " (DB_ID,RECORD_ID,ITEM_ID,DATA_TYPE,INDX,VER,PARAM1,PARAM2,PARAM3,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        // 該当レコードの各アイテムに対する version の最大値
        Map<Integer, Integer> maxVerMap;
        Map<Integer, Integer> currentMaxVerMap;

        // 新規レコードか
        if (oldDataRecord == null) {
            // A new record has no earlier versions, so the empty map produces no moves.
            currentMaxVerMap = maxVerMap = Maps.newHashMap();
        } else {
            // For an existing record, the highest version of each item among non-deleted rows.
            currentMaxVerMap = getMaxVerMap(q, newRawRecord, tableName);
        }

        List<Object[]> moveParams = Lists.newArrayList();
        List<Object[]> insertParams = Lists.newArrayList();

        for (Map.Entry<Integer, RawItemData> entry : newRawRecord.entrySet()) {
            int itemId = entry.getKey();
            RawItemData data = entry.getValue();
            long dbId = database.getId();
            long recordId = newRawRecord.getId();

            // 該当のアイテムのバージョンが新規でないなら、現行バージョン 0 のデータを待避
            Integer maxVer = currentMaxVerMap.get(itemId);
            // An item with history has its VER=0 rows moved to max+1, e.g. max 3 moves them to 4.
            // An item missing from the map is only inserted.
            if (maxVer != null) {
                Object[] params = new Object[]{
                        maxVer + 1,
                        dbId,
                        recordId,
                        itemId
                };
                moveParams.add(params);
            }

            // 現行バージョン 0 のデータを作成
            for (RawParams rawParams : data.getRawList()) {
                // When editing, the registration account and date are taken from the old record;
                // for a new record they are null and createRawDataRow falls back to the update
                // values.
                Object[] params = createRawDataRow(dbId, recordId, itemId, updAccount, updDate,
                        oldDataRecord != null ? oldDataRecord.getRegAccount() : null, oldDataRecord != null ? oldDataRecord.getRegDate() : null, rawParams);
                insertParams.add(params);
            }
        }

        // 記録が存在するなら、バージョンを上げる
        if (!moveParams.isEmpty()) {
            // Moves run before inserts; otherwise the UPDATE on VER=0 would also renumber the rows
            // just inserted. Both use batches of 200 rows.
            partitionBatch(200, q, db.getConnection(), moveVer0Sql, moveParams);
        }

        // 現行バージョン 0 のデータを一括登録
        if (!insertParams.isEmpty()) {
            partitionBatch(200, q, db.getConnection(), insertVer0Sql, insertParams);
        }
    }

    /**
     * 新規にRAWデータの1行を作成する。
     * @param dbId データベースID
     * @param recordId レコードID
     * @param itemId アイテムID
     * @param updAccount 更新ユーザー
     * @param updDate 更新日付
     * @param regAccount 登録ユーザー
     * @param regDate 登録日付
     * @param params パラメータ
     * @return データ行
     */
    private Object[] createRawDataRow(long dbId, long recordId, int itemId, Account updAccount, Date updDate, Account regAccount, Date regDate, RawParams params) {
        // Missing values are given defaults: empty PARAM1 and PARAM2 become the text "NULL", a
        // null PARAM3 becomes zero, a null update account becomes 0, and DEL_FLAG is 0.
        Object[] row = new Object[14];
        row[0] = dbId;
        row[1] = recordId;
        row[2] = itemId;
        row[3] = params.getDataType();
        row[4] = params.getIndx();
        row[5] = 0; // version
        // param1
        row[6] = StringUtils.isEmpty(params.getParam1()) ? "NULL" : params.getParam1();
        row[7] = StringUtils.isEmpty(params.getParam2()) ? "NULL" : params.getParam2();
        row[8] = params.getParam3() == null ? BigDecimal.ZERO : params.getParam3();
        row[9] = updAccount != null ? updAccount.getId() : 0;
        row[10] = DateUtil.serializeDate(updDate);
        // Without registration data the update values are reused, e.g. a new record saved by
        // account 42 gets REG_ACCOUNT 42 and REG_DATE equal to UPD_DATE.
        row[11] = regAccount != null ? regAccount.getId() : row[9];
        row[12] = regDate != null ? DateUtil.serializeDate(regDate) : row[10];
        row[13] = 0;
        return row;
    }

    /**
     * @param q
     * @param newRawRecord
     * @param tableName
     * @return
     */
    private Map<Integer, Integer> getMaxVerMap(QueryRunner q, RawDataRecord newRawRecord, String tableName) throws SQLException {
        // Selects MAX(VER) per item among non-deleted rows of the record, limited to the items in
        // the new record; items without rows are absent from the map.
        StringBuilder sb = new StringBuilder();
        List<Object> binds = Lists.newArrayList();
        sb.append("SELECT ITEM_ID,MAX(VER) FROM ").append(tableName)
                .append(" WHERE DEL_FLAG=0 AND RECORD_ID=? AND ");
        binds.add(newRawRecord.getId());
        WhereinClipper.singleton.makeSQL(newRawRecord.keySet(), "ITEM_ID", sb, binds);
        sb.append(" GROUP BY ITEM_ID");
        Map<Integer, Integer> maxVerMap = q.query(sb.toString(), new ResultSetHandler<Map<Integer, Integer>>() {
            @Override
            public Map<Integer, Integer> handle(ResultSet rs) throws SQLException {
                Map<Integer, Integer> maxVerMap = Maps.newHashMap();
                while (rs.next()) {
                    maxVerMap.put(rs.getInt(1), rs.getInt(2));
                }
                return maxVerMap;
            }
        }, binds.toArray());
        return maxVerMap;
    }

    /**
     * 一括処理を一定件数ごとに分割して実行する。
     *
     * @param batchSize 1回のbatchで処理する件数
     * @param q
     * @param conn
     * @param sql
     * @param list
     * @throws SQLException
     */
    public void partitionBatch(int batchSize, QueryRunner q, Connection conn, String sql, List<Object[]> list) throws SQLException {
        // A single row runs as a plain update. More rows require auto-commit to be off, so that
        // all the partial batches belong to one transaction; this check throws before anything is
        // written. For example, 450 rows with batchSize 200 run as batches of 200, 200 and 50.
        long start = System.currentTimeMillis();
        if (list.size() == 1) {
            q.update(conn, sql, list.get(0));
            return;
        }
        if (conn.getAutoCommit()){
            throw new SQLException("cannot break up batch because the connection is in auto-commit mode");
        }

        List<List<Object[]>> partitionedList = Lists.partition(list, batchSize);
        for (List<Object[]> params : partitionedList) {
            q.batch(conn, sql, convertObjectListToArray(params));
        }
        long end = System.currentTimeMillis();
        if (log.isTraceEnabled()) {
            log.trace(String.format("total batch took [%d ms]: %s %s", (end - start), sql, ToStringBuilder.reflectionToString(partitionedList)));
        }
    }

    /**
     * List<Object[]>をObject[][]に変更する
     * @param params
     * @return
     */
    private Object[][] convertObjectListToArray(List<Object[]> params) {
        // QueryRunner.batch takes a two-dimensional array, one inner array of bind values per row.
        Object[][] result = new Object[params.size()][];
        for (int i = 0; i < params.size(); i++) {
            result[i] = params.get(i);
        }
        return result;
    }

    /**
     * 指定レコード群の生データを一括ロードする.
     *
     * @param records 対象レコード.
     * @return レコードIDごとの生データ。レコードが空の場合はnull.
     */
    public Map<Long, RawDataRecord> load(DatabaseSession db, Collection<? extends DataRecord> records, List<Integer> items, boolean needBasicInfo,
            DelFlag delFlag) throws Exception {
        // Empty input returns null rather than an empty map.
        if (records.isEmpty()) {
            return null;
        }
        List<Long> recordIds = new ArrayList<>();
        for (final DataRecord record : records) {
            recordIds.add(record.getRecordId());
        }
        return load(db, recordIds, items, needBasicInfo, delFlag);
    }

    /**
     * 一括での生データロード。<br>
     * 必要であれば、関連情報もロードする。現行バージョンのデータのみを提供。古いデータは提供しない。<br>
     *
     * @param db db
     * @param recordIds どの実データのIDの範囲でロード対象とするか判断する
     * @param items ロード対象アイテム
     * @param needBasicInfo 付随基本情報もロードするか？
     * @param delFlag 削除フラグ
     * @return 取得できた記録データ
     * @throws SQLException
     */
    public Map<Long, RawDataRecord> load(DatabaseSession db, List<Long> recordIds, List<Integer> items, boolean needBasicInfo,
            DelFlag delFlag) throws SQLException {
        // Optional settings holding the text that follows "alter session set"; the session is
        // changed only when both are set.
        String before = Application.getHibikiApplication().getSystemDefault().defaultString("system.oracle-sql-alter-session.before", null);
        String after = Application.getHibikiApplication().getSystemDefault().defaultString("system.oracle-sql-alter-session.after", null);
        String alterSession = "alter session set ";

        boolean alterSessionSucess = false;

        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        // The path without basic info returns before the session change, so it never alters the
        // session.
        if (!needBasicInfo) {
            return loadWithoutBasicInfo(items, recordIds, q, delFlag);
        }

        try {
            // The flag is set only after the first statement succeeds, so the restoring statement
            // runs only then. Its failure is logged rather than thrown, leaving the load's result
            // or exception in place.
            if (before != null && after != null) {
                String alterSessionBefore = alterSession + before;
                q.update(alterSessionBefore);
                log.info(" SQL Executed " + alterSessionBefore);
                alterSessionSucess = true;
            }

            return loadWithBasicInfo(items, recordIds, q, delFlag);
        } finally {
            if (alterSessionSucess) {
                try {
                    String alterSessionAfter = alterSession + after;
                    q.update(alterSessionAfter);
                    log.info(" SQL Executed " + alterSessionAfter);
                } catch (SQLException e) {
                    log.error("Failed to alter session SQL", e);
                }
            }
        }
    }

    /**
     * @param items
     * @param recordIds
     * @param q
     * @return
     * @throws SQLException
     */
    private Map<Long, RawDataRecord> loadWithBasicInfo(List<Integer> items, List<Long> recordIds, DatabaseSessionQueryRunner q, DelFlag delFlag)
            throws SQLException {
        // Hint on Oracle SQL
        String hint = AliceDAO.getOracleSqlHint(this.getClass().getSimpleName(), "loadWithBasicInfo", null);
        // A configured hint, if present, is placed right after select unless this setting, which
        // defaults to true, turns it off.
        boolean hintFlag = Application.getHibikiApplication().getSystemDefault()
                .defaultBoolean("system.oracle-sql-hint.RawDataRecordDAO.loadWithBasicInfo.able", true);

        List<Object> binds = Lists.newArrayList();
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        if (hintFlag && hint != null) {
            sb.append(hint);
        }
        // マスタデータ取得に必要なアイテムを自動追加
        Set<Integer> _itemIds = addNeededItemsForMasterData(items);

        // Record-table audit columns get r_ prefixes and data-table audit columns get d_ prefixes,
        // because both tables have columns with the same names.
        sb.append(" r.record_id record_id, r.upd_date r_upd_date, r.upd_account r_upd_account, r.reg_date r_reg_date, r.reg_account r_reg_account,");
        // Deleted loads also join the deletion table and select its date and account; this inner
        // join drops records that have no deletion row.
        if (DelFlag.DELETED.equals(delFlag)) {
            sb.append(" del.del_date, del.del_account,");
        }
        sb.append("     d.item_id, d.data_type, d.indx, d.param1, d.param2, d.param3, ");
        sb.append("     d.upd_date d_upd_date, d.upd_account d_upd_account, d.reg_date d_reg_date, d.reg_account d_reg_account");
        sb.append(" from " + database.getRecordTableName() + " r ");
        if (DelFlag.DELETED.equals(delFlag)) {
            sb.append(" join " + database.getDelTableName() + " del ");
            sb.append("    on r.record_id=del.record_id ");
        }
        // Left join from the record table, with the version, index and item filters in the ON
        // clause, so a record with none of the requested items still comes back, with null item
        // columns.
        sb.append(" left join " + database.getTableName() + " d ");
        sb.append("     on r.record_id=d.record_id ");
        sb.append("     and d.ver=0 and d.indx>= 0 and  ");
        // マスタデータ詐称対応アイテムはbdw_brd_dataに存在しないため除外
        WhereinClipper.singleton.makeSQL(getLoadableItemIdsFromDataTable(_itemIds), "d.item_id", sb, binds);

        sb.append(" where ");
        WhereinClipper.singleton.makeSQL(recordIds, "r.record_id", sb, binds);

        // The deletion filter applies to the record table, not to the data rows.
        sb.append("     and r.del_flag=");
        sb.append(DelFlag.DELETED.equals(delFlag) ? "1" : "0");

        sb.append(" order by r.record_id, d.item_id, d.indx");
        // Rows are fetched 1000 at a time; the handler receives the expanded item list, and true
        // makes it read basic info.
        Map<Long, RawDataRecord> result =
                q.queryWithFetchSize(RAWDATA_FETCH_SIZE, sb.toString(), new RawDataRecord.RawDataRecordHandler(true, Lists.newArrayList(_itemIds)),
                        binds.toArray());
        // マスタデータを統合する
        if (masterView != null) {
            // Master merges follow the same order as the single-record load: mode-1 values first,
            // then mode-2 values.
            loadMasterData(q, Lists.newArrayList(result.values()), _itemIds);
        }

        // マスタ参照アイテム
        loadMasterReferData(q, Lists.newArrayList(result.values()), _itemIds);

        return result;
    }

    /**
     * bdw_brd_dataから取得可能なアイテムに絞り込み
     *
     * 自動計算されたアイテムは対象外
     *
     * @param itemIds
     * @return
     */
    private Collection<Integer> getLoadableItemIdsFromDataTable(Collection<Integer> itemIds) {
        // Keeps the items whose values are stored as rows in the data table. Realtime
        // auto-calculated items are dropped; after that, only mode-0 items and the main master
        // item are kept. For example, a mode-1 item other than the main key is dropped, since its
        // value is merged from master data.
        return FluentIterable.from(itemIds)
                .filter(new Predicate<Integer>() {
                    @Override
                    public boolean apply(Integer itemId) {
                        FormItem item = form.findItem(itemId);
                        if (ReferenceUtil.isRealtimeAutoCalculateItem(item)) {
                            return false;
                        }

                        FormItem mainItem = getMainMasterItem();
                        return item.getMode() == 0
                                || (mainItem != null && itemId == mainItem.getId());
                    }
                }).toList();
    }

    /**
     * 基本情報をのぞいて生データをロードする
     * @param items
     * @param recordIds
     * @param q
     * @return
     * @throws SQLException
     */
    private Map<Long, RawDataRecord> loadWithoutBasicInfo(List<Integer> items, List<Long> recordIds, DatabaseSessionQueryRunner q, DelFlag delFlag)
            throws SQLException {
        // マスタデータ取得に必要なアイテムを自動追加
        Set<Integer> _itemIds = addNeededItemsForMasterData(items);

        // Reads only the data table, so record-level audit data is not loaded.
        List<Object> binds = Lists.newArrayList();
        StringBuilder sb = new StringBuilder();
        sb.append(" select record_id, upd_date, upd_account, reg_date, reg_account, ");
        sb.append("     item_id, data_type, indx, param1, param2, param3 ");
        sb.append(" from " + database.getTableName());
        sb.append(" where ");
        // Rows are active unless DelFlag.DELETED is given.
        sb.append("     ver=0 and indx>= 0 and del_flag=").append(DelFlag.DELETED.equals(delFlag) ? "1" : "0").append(" and ");
        // マスタデータ詐称対応アイテムはbdw_brd_dataに存在しないため除外
        WhereinClipper.singleton.makeSQL(getLoadableItemIdsFromDataTable(_itemIds), "item_id", sb, binds);
        sb.append("     and ");
        WhereinClipper.singleton.makeSQL(recordIds, "record_id", sb, binds);

        sb.append(" order by record_id, item_id, indx");
        // false tells the handler not to read basic info, matching the shorter column list above.
        Map<Long, RawDataRecord> result =
                q.queryWithFetchSize(RAWDATA_FETCH_SIZE, sb.toString(), new RawDataRecord.RawDataRecordHandler(false, Lists.newArrayList(_itemIds)),
                        binds.toArray());

        // マスタデータのマージ、マスター参照アイテムの取得
        if (masterView != null) {
            loadMasterData(q, Lists.newArrayList(result.values()), _itemIds);
        }

        loadMasterReferData(q, Lists.newArrayList(result.values()), _itemIds);

        return result;
    }

    /**
     * マスタデータ取得に必要なアイテムを追加する。
     *
     * @param items
     * @return
     */
    private Set<Integer> addNeededItemsForMasterData(List<Integer> items) {
        // Returns a new set holding the given items plus extras. A mode-1 item adds the main
        // master item when a view exists; a valid mode-2 item adds its refer button item. For
        // example, [10] with item 10 in mode 1 and main item 3 gives {10, 3}.
        Set<Integer> _itemIds = Sets.newHashSet(items);
        for (int itemId : items) {
            FormItem item = form.findItem(itemId);
            if (item.getMode() == 1) {
                if (masterView != null) {
                    FormItem mainItem = getMainMasterItem();
                    if (mainItem != null && !_itemIds.contains(mainItem.getId())) {
                        _itemIds.add(mainItem.getId());
                    }
                }
                continue;
            } else if (item.getMode() == 2) {
                // マスタ参照アイテムが配置されている場合
                MasterReferItemWrapper refWrapper = MasterReferItemWrapper.instance(item);
                if (refWrapper.isValid()) {
                    // マスタ参照ボタンアイテムを追加
                    _itemIds.add(refWrapper.getReferButtonItem().getId());
                }
            }
        }
        return _itemIds;
    }

    /**
     * 実データをベースにしたレコードを取得する.<br>
     * 引数で指定されたレコードIDが存在する場合のみ、リターンに含めるため必ずしも要求されたレコード件数と同じでないことに注意.
     *
     * @param db
     * @param recordIds ロード対象のレコードID
     * @param items ロード対象のアイテム情報
     * @param withBasicInfo 基本情報もロードするか
     * @return
     * @throws SQLException
     */
    public List<RawDataRecord> loadExistingDataRecords(DatabaseSession db, List<Long> recordIds, List<FormItem> items, boolean withBasicInfo, DelFlag delFlag) throws SQLException {
        // Lists.transform gives a lazy view, which load only reads.
        List<Integer> itemIds = Lists.transform(items, new Function<FormItem, Integer>() {
            @Override
            public Integer apply(FormItem input) {
                return input.getId();
            }
        });
        Map<Long, RawDataRecord> rawDataRecordMap = load(db, recordIds, itemIds, withBasicInfo, delFlag);

        // Results follow the order of recordIds; IDs with no loaded record are skipped and
        // repeated IDs repeat the same record.
        List<RawDataRecord> orderResult = Lists.newArrayList();
        for (Long recordId : recordIds) {
            RawDataRecord raw = rawDataRecordMap.get(recordId);
            if (raw != null) {
                orderResult.add(raw);
            }
        }
        return orderResult;
    }

    /**
     * 1アイテムの生データを取得する。自動計算アイテムなどは取得しない。
     * @param q
     * @param recordId
     * @param itemId
     * @return
     * @throws SQLException
     */
    public RawItemData loadMasterData(QueryRunner q, long recordId, int itemId) throws SQLException {
        // Active rows of one item through the same path as loadWithoutBasicInfo, including the
        // master merges. Any exception, including a failed cast of q, is logged, and null is
        // returned.
        RawDataRecord record = null;
        try {
            Map<Long, RawDataRecord> result = loadWithoutBasicInfo(ImmutableList.of(itemId),
                    ImmutableList.of(recordId), (DatabaseSessionQueryRunner) q, DelFlag.ACTIVE);
            record = result.get(recordId);
        } catch (Exception e) {
            log.warn(String.format("failed to load item data.recordId:%d itemId:%d.", recordId, itemId), e);
        }
        return record != null ? record.get(itemId) : null;
    }
}
