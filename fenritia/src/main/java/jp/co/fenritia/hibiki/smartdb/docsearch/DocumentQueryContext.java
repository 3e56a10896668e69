/*
 * Holds the per-search state that document query building reads: the cabinet and the user, both
 * resolved lazily from a stored database ID and account ID, plus cached item types, DOC-table
 * items, combination-table items and settings. The cabinet, user, master view, refer binder and
 * DOC table object are transient, so after deserialization only dbId and accountId remain. The
 * getters then rebuild the rest through the binder DAO or the application's account manager. Every
 * cabinet table name derives from the cabinet's data table name. The hybrid flag decides whether
 * filters are answered from the DOC cache table, and validateHybrid can switch it off before
 * isHybrid or isDocTableColumn is used. Finder results are turned into DataRecordSet or
 * APIDocument lists in the finder's order, and one full-text result and one delete flag are kept
 * for the rest of the query.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DocTable;
import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCache;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.master.MasterView;
import jp.co.fenritia.hibiki.smartdb.master.MasterViewColumn;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action.SearchBoxController;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * This class represents context of building document query.
 */
public class DocumentQueryContext implements Serializable {
	private static final long serialVersionUID = 5664526991450994963L;

	private static final Log log = LogFactory.getLog(DocumentQueryContext.class);

	/**
	 * 書類のタイトル項目 ID
	 */
	static final int DOC_TITLE_ITEM_ID = 9002;

	/**
	 * Transient; only accountId survives serialization, and getUser reloads the account from it
	 * through the account manager.
	 */
	private transient Account user;
	private Integer accountId;

	/**
	 * item-id => type map
	 */
	Map<Integer, ItemTypes> itemTypeMap;

	/**
	 * Dynamic changeable label item-id => type map
	 */
	Map<Integer, ItemTypes> dynaItemTypeMap;

	/**
	 * item ids which represents items use DOC table in hybrid search.
	 */
	int[] docItems;

	/**
	 * item ids which using combination table(for accountlist & checkboxlist)
	 */
	int[] combinationItems;

	/**
	 * TRUE if user can unlock locked documents.
	 */
	Boolean docUnlockAuthorized;

	/**
	 * cached flag of lastUpdDateAsDefaultSort setting
	 */
	Boolean lastUpdDateAsDefaultSort;

	/**
	 * Both default to true; setMultiSort and setInnerJoin change them and return this, so calls
	 * can be chained, e.g. ctx.setMultiSort(false).setInnerJoin(false).
	 */
	protected boolean useMultiSort = true;
	protected boolean useInnerJoin = true;

	/**
	 * Null until useNotExists first computes it from the database type and configuration; the
	 * computed value is then reused.
	 */
	protected Boolean useNotExists;

	/** データベース ID */
	private Long dbId;
	/**
	 * Transient like the user; getCabinet restores it through the binder found from dbId.
	 */
	private transient SmartCabinet cabinet;
	private transient MasterView masterView;

	/**
	 * preferred masterbinder to search columns.
	 */
	private transient Binder referMasterBinder;

	/** true if documents indexed in tables document, this flag is turned off by validateHybrid when the cache table is not ready. */
	private boolean hybrid;

	/**
	 * Loaded by getDocTableObject; it stays null when no application session exists or loading
	 * fails, which leaves getDocItems empty.
	 */
	private transient jp.co.fenritia.hibiki.smartcab.doclistcache.DocTable docTable;

	/** Flag for test */
	boolean testOnly = false;

	public DocumentQueryContext setMultiSort(boolean useMultiSort) {
		this.useMultiSort = useMultiSort;
		return this;
	}

	public DocumentQueryContext setInnerJoin(boolean useInnerJoin) {
		this.useInnerJoin = useInnerJoin;
		return this;
	}

	/**
	 * 選択可項目のIDコードを返す。
	 * 項目型マップが既にある場合はnullとなる。
	 * 
	 * @param itemId
	 * @return 選択肢項目のIDコード
	 */
	protected Collection<Integer> getAvailableCheckBoxIndxes(int itemId) {
		// Returns null as soon as the item-type map has been built, so option IDs come from the
		// form only before getItemType has run; the result is a lazy Guava view mapping each
		// selectable Choice to its ID.
		if (itemTypeMap != null)
			return null;

		FormItem item = getCabinet().getForm().findItem(itemId);

		if (item instanceof ChoiceItem) {
			List<Choice> choices = ((ChoiceItem) item).getSelectableOptionMapList();
			return Collections2.transform(choices, new Function<Choice, Integer>() {
				public Integer apply(Choice input) {
					return input.getId();
				}
			});
		}

		return null;
	}


	/**
	 * ユーザ(#setUser)に書類ロック解除権限があるかどうかを返す
	 * @return 書類ロック解除権限がある場合はtrue
	 */
	public boolean isDocUnlockAuthorized() {

		// Computed once from the binder's authority checker for the current user and cached; a
		// later setUser does not reset it.
		if (docUnlockAuthorized == null) {
			docUnlockAuthorized  = getBinder().getAuthorityChecker(getUser()).canManageDocument();
		}

		return docUnlockAuthorized;
	}

	/**
	 * キャビネットをセットする。このメソッドを呼び出すとDbIdが保持される
	 * 
	 * @param cabinet
	 */
	public void setCabinet(SmartCabinet cabinet) {
		this.cabinet = cabinet;
		// dbId is kept alongside the transient cabinet so getCabinet and getBinder still work
		// after deserialization; passing null clears both.
		this.dbId = cabinet != null ? cabinet.getId() : null;
	}

	/**
	 * データベースIDを返す
	 * @return データベースID
	 */
	public Long getDbId() {
		return this.dbId;
	}

	/**
	 * キャビネットを返す
	 * @return キャビネット
	 */
	public SmartCabinet getCabinet() {
		// Reloads only when the transient cabinet is missing but dbId is known; a BinderException
		// becomes an unchecked exception naming the dbId.
		if (cabinet == null && dbId != null) {
			Binder binder = getBinder();
			try {
				cabinet = binder.getSmartCabinet();
			} catch (BinderException e) {
				throw new RuntimeException("Cabinet not found for dbId " + dbId, e);
			}
		}
		return cabinet;
	}

	/**
	 * ログインされたユーザを保持する。このメソッドを呼び出すとアカウントIDが保持される
	 * 
	 * @param user
	 */
	public void setUser(Account user) {
		this.user = user;
		this.accountId = (user != null ? user.getId() : null);
	}

	/**
	 * アカウントIDを返す
	 * @return アカウントID
	 */
	public Integer getAccountId() {
		return this.accountId;
	}

	/**
	 * ログインされたユーザを返す
	 * @return ログインされたユーザ
	 */
	public Account getUser() {
		// Same reload pattern as getCabinet: any failure from the account manager is wrapped in a
		// RuntimeException naming the account ID.
		if (user == null && accountId != null) {
			try {
				user = getAccountManager().getAccountInstance(accountId);
			} catch (Exception e) {
				throw new RuntimeException("Failed to load Account " + accountId, e);
			}
		}
		return user;
	}

	/**
	 * 
	 * @param hybrid
	 */
	public void setHybrid(boolean hybrid) {
		// Only records the request; validateHybrid may later clear it when the cache table is not
		// ready.
		this.hybrid = hybrid;
	}

	/**
	 * Hybridであることを判定する。
	 * validateHybridを経由させる必要
	 * @return Hybridであれば、true
	 */
	public boolean isHybrid() {
		return hybrid;
	}

	/**  全文検索の結果recordId群。未実行の場合はnull */
	private long[] fullTextSearchResult;

	/**
	 * バインダー内の全文検索を行い、ヒットするRecordIdを全件取得する。
	 * 
	 * @param fullTextMatchMode AND検索かOR検索
	 * @param keyword 検索キーワード
	 * @return 検索結果のレコードID配列
	 * @throws Exception 
	 */
	public long[] getFullTextRecordIds(MatchMode fullTextMatchMode, String keyword) throws Exception {
		// MatchMode.ONE becomes an OR search over the keyword; every other mode becomes AND.
		FormItemFinderCondition finder =
				SearchBoxController.getInBinderFullTextFinder(getBinder(), getUser(), keyword, fullTextMatchMode == MatchMode.ONE ? "OR" : "AND");
		DataRecordSet records = (DataRecordSet) finder.find(getUser(), null);
		// The records are copied into an immutable list and mapped lazily to record IDs;
		// Longs.toArray materialises that view into the array that is both cached and returned.
		List<Long> recIds = Lists.transform(ImmutableList.copyOf(records), new Function<DataRecord, Long>() {
			@Override
			public Long apply(DataRecord dr) {
				return dr.getRecordId();
			}
		});

		fullTextSearchResult = Longs.toArray(recIds);
		return fullTextSearchResult;
	}

	/**
	 * データベースIDに対応するBinderを取得する。
	 * 見つからない場合はnullが返る。
	 * 
	 * @return データベースIDから抽出したBinder
	 */
	private Binder getBinder() {
		// Two DAO lookups, first dbId to binder ID and then binder ID to binder; a missing dbId or
		// an unmapped binder ID yields null.
		if (dbId != null) {
			Long binderId = BRD.getBinderDAO().getBinderIdFromDbId(dbId);
			if (binderId == null) {
				return null;
			}
			return BRD.getBinderDAO().findById(binderId);
		} else {
			return null;
		}
	}

	/**
	 * バインダーのMasterSuperViewを取得する。取得できない場合はnull
	 * 
	 * @return MasterSuperView
	 */
	public MasterView getMasterSuperView() {
		// Cached after the first successful load; an SQLException is logged and null returned
		// without caching, so the next call tries again.
		if (masterView == null) {
			Binder binder = getBinder();
			try {
				masterView = binder == null ? null : binder.getMasterSuperView();
			} catch (SQLException e) {
				log.error("failed to load MasterSuperView for binder " + binder, e);
				return null;
			}
		}

		return masterView;
	}

	/**
	 * 
	 * @param binder
	 */
	public void setReferMasterBinder(Binder binder) {
		this.referMasterBinder = binder;
	}

	public Binder getReferMasterBinder() {
		return referMasterBinder;
	}

	public String getDataTable() {
		// All the per-cabinet table names below are built from this data table name.
		return getCabinet().getDatabase().getTableName();
	}

	public String getRecordTable() {
		// Example: data table T gives record table T_R; the same suffix scheme gives T_LIKE_SUM,
		// T_C and T_DEL below.
		return getDataTable() + "_R";
	}

	public String getDocTable() {
		// Replaces every occurrence of _DATA_ with _DOC_, e.g. A_DATA_1 becomes A_DOC_1; a name
		// without _DATA_ comes back unchanged.
		return getDataTable().replaceAll("_DATA_", "_DOC_");
	}

	public String getDocLikeSumTable() {
		return getDataTable() + "_LIKE_SUM";
	}

	public String getChoiceTable() {
		return getDataTable() + "_C";
	}

	public String getDelTable() {
		return getDataTable() + "_DEL";
	}

	/**
	 * データリンクのテーブル名を返す。
	 * 
	 * @return データリンクのテーブル名
	 */
	public String getLinkTable() {
		// Unlike the tables above, this name and the next three are constants and do not depend on
		// the cabinet.
		return "TBL_ERM_DATA_LINK";
	}


	public String getLockTable() {
		return "TBL_BRD_LOCK";
	}


	public String getCategoryTable() {
		return "TBL_HBK_CATEGORY";
	}

	/**
	 * アカウントのソート用キャッシュテーブル名を返す
	 * @return
	 */
	public String getAccountSortTable() {
		return "SYN_HBK_ACCOUNT_SORT_CACHE";
	}


	/**
	 * item-id が項目キーで送られてきた場合を想定
	 * 送られてきたitem-idが整数の場合はそのまま返す。
	 * @param itemId item
	 * @return item-id
	 */
	public int toItemId(String itemId) {
		// Digit strings are parsed directly, e.g. "15" gives 15 without touching the form; a digit
		// string too large for an int makes Integer.valueOf throw NumberFormatException, and
		// anything else is looked up as an item key and must exist.
		if (StringUtils.isNotEmpty(itemId) && StringUtils.isNumeric(itemId)) {
			return Integer.valueOf(itemId);
		}

		FormItem item = getCabinet().getForm().findItem(itemId);
		if (item == null) {
			throw new RuntimeException("item not found for itemId=" + itemId);
		}

		return item.getId();
	}

	/**
	 * item-idを用いて項目型を返す
	 * @param itemId
	 * @return 項目型
	 */
	public ItemTypes getItemType(Integer itemId) {
		// A null ID returns null instead of throwing.
		if (itemId == null) {
			return null;
		}

		// Built once from the form: each item's type descriptor is matched case-insensitively
		// against the enum names, and items matching no name are left out, so asking for them
		// throws below.
		if (itemTypeMap == null) {
			Map<Integer, FormItem> formItems = getCabinet().getForm().getItemMap();

			// The title item is registered by hand right after creation because it is not taken
			// from the form's item map.
			itemTypeMap = Maps.newHashMap();

			// hack for "Document Name"
			itemTypeMap.put(DOC_TITLE_ITEM_ID, ItemTypes.Text);

			FormItem item;
			for (Map.Entry<Integer, FormItem> entry : formItems.entrySet()) {
				item = entry.getValue();

				for (ItemTypes type : ItemTypes.values()) {
					if (type.name().equalsIgnoreCase(item.getTypeDescriptor())) {
						itemTypeMap.put(entry.getKey(), type);
						break;
					}
				}
			}
		}

		ItemTypes type = itemTypeMap.get(itemId);
		if (type == null) {
			throw new RuntimeException("cannot find item-type for itemId=" + itemId);
		}

		return type;
	}

	public int[] getOptionIdsFromNames(String itemId, final String[] optionNames) {
		// Each name maps to the ID of the first option whose name equals it; unmatched names map
		// to null and are filtered out, so ["A","Z"] with only A present gives one ID, and a
		// non-choice item gives null.
		FormItem item = getCabinet().getForm().findItem(itemId); 
		if (item instanceof ChoiceItem) {
			final List<Choice> options = ((ChoiceItem) item).getOptionMapList();
			Collection<Integer> ids = Collections2.transform(Arrays.asList(optionNames), new Function<String, Integer>() {
				public Integer apply(String input) {
					for (Choice option : options) {
						if (StringUtils.equals(option.getName(), input)) {
							return option.getId();
						}
					}
					return null;
				}
			});

			return Ints.toArray(Collections2.filter(ids, Predicates.notNull()));
		}

		return null;
	}

	/**
	 * 指定されたitem-idがDynaChangeableLabel項目だった場合、そのデータ型を項目型として返す。
	 * @param itemId
	 * @return
	 */
	public ItemTypes getDynaChangeableLabelDataType(int itemId) {
		// Once dynaItemTypeMap is set it alone answers, and an unknown ID yields null instead of
		// an exception.
		if (dynaItemTypeMap != null) {
			return dynaItemTypeMap.get(itemId);
		}

		FormItem item = getCabinet().getForm().findItem(itemId);

		if (item == null) {
			throw new RuntimeException("DynaChangeableLable item not found: item_id=" + itemId);
		}

		if (item instanceof DynaChangeableLabelItem) {
			ItemTypes type;
			// Data type codes 1, 2 and 4 map to Number, Text and Date; any other code throws, and
			// so does an item that is not a dynamic label item.
			switch (((DynaChangeableLabelItem) item).getDataType()) {
			case 1 :
				type = ItemTypes.Number;
				break;
			case 2 :
				type = ItemTypes.Text;
				break;
			case 4 :
				type = ItemTypes.Date;
				break;
			default :
				throw new RuntimeException("DynaChangeableLable item with unsupported data type:" + ((DynaChangeableLabelItem) item).getDataType());
			}
			return type;
		} else {
			throw new RuntimeException("The ItemTypes has been assigned wrong as: DynaChangeableLable, item_id=" + itemId);
		}
	}

	/**
	 * 検索結果をDataRecordSetに変換する
	 * 
	 * @param result 検索結果
	 * @param db DatabaseSession
	 * @param needPreloadBasicInfo 基本情報を先読みする場合true
	 * @return DataRecordSet
	 * @throws Exception
	 */
	public DataRecordSet convertResultToDataRecordSet(DocumentQueryFinder result, DatabaseSession db,
			boolean needPreloadBasicInfo) throws Exception {
		DataRecordSetImpl recordSet = new DataRecordSetImpl();
		// The total comes from the finder's found-row count, not from the size of the result list.
		recordSet.setTotal(result.getFoundRows());

		if (!needPreloadBasicInfo) {
			// Without preloading, records are built from the ID alone and no SQL is issued here.
			for (Long recId : result.getResults()) {
				recordSet.add(new DataRecordImpl((SmartDatabaseImpl) getCabinet().getDatabase(), recId.longValue()));
			}
			return recordSet;
		}

		QueryRunner q = new DatabaseSessionQueryRunner(db);
		ArrayList<Object> binds = new ArrayList<>();
		StringBuilder sql = new StringBuilder("select r.record_id, upd_date, upd_account, reg_date, reg_account, del_flag ");
		// 削除済み書類の場合は削除情報も取得する
		if (DelFlag.DELETED == getDelFlag()) {
			sql.append(", del_date, del_account ");
		}
		sql.append(" from ").append(getRecordTable()).append(" r ");
		if (DelFlag.DELETED == getDelFlag()) {
			sql.append(" join ").append(getDelTable()).append(" del ").append(" on r.record_id = del.record_id ");
		}
		sql.append(" where ");
		// Appends the condition on r.record_id for the result IDs to sql and puts their bind
		// values into binds.
		WhereinClipper.singleton.makeSQL(result.getResults(), "r.record_id", sql, binds);

		Map<Long, DataRecordImpl> recordMap = DocSearchUtils.load(q, sql, binds,
				(SmartDatabaseImpl) getCabinet().getDatabase());
		// 検索結果の順序を保つ
		for (Long recId : result.getResults()) {
			recordSet.add(recordMap.get(recId));
		}
		recordMap.clear();

		return recordSet;
	}

	/**
	 * 検索結果をAPIDocumentのリストに変換する
	 * 
	 * @param result 検索結果
	 * @param docMan DocumentManager
	 * @param binder Binder
	 * @return APIDocumentのリスト
	 * @throws Exception
	 */
	public List<APIDocument> convertResultToAPIDocumentList(DocumentQueryFinder result, DocumentManager docMan,
			Binder binder) throws Exception {
		// A null finder or an empty result yields an empty list; otherwise each ID is wrapped as a
		// server API document for the given manager and binder.
		List<APIDocument> rs = new ArrayList<>(result != null ? result.getResults().size() : 0);
		if (result != null && !result.getResults().isEmpty()) {
			for (Long recId : result.getResults()) {
				DataRecordImpl record = new DataRecordImpl((SmartDatabaseImpl) getCabinet().getDatabase(),
						recId.longValue());
				rs.add(new ServerAPIDocument(docMan, binder, record));
			}
		}
		return rs;
	}

	/**
	 * マッチモードに応じてアカウントIDを展開する。
	 * 展開に失敗した場合は元のIDをそのまま返す。
	 * 
	 * @param matchMode マッチモード
	 * @param ids アカウントID
	 * @return 展開されたアカウントID
	 */
	public Collection<? extends Number> expandAccountIds(MatchMode matchMode, Collection<? extends Number> ids) {
		// ONE returns the given IDs unchanged; the other modes need the account manager and throw
		// when no S2 container exists.
		if (matchMode == MatchMode.ONE) {
			return ids;
		}

		AccountManager aman = getAccountManager();
		if (aman == null) {
			throw new UnsupportedOperationException("matchMode " + matchMode
					+ " is not supported without Application instance for Account search");
		}

		try {
			switch (matchMode) {
			// Builds one account list from all IDs and returns the IDs of their directory
			// sub-accounts with groups, evaluated for the current user.
			case ONE_INCLUDE_CHILDREN: {
				AccountList alist = aman.createAccountList();
				for (Number id : ids) {
					alist.add(DocumentQueryConverter.toInt(id));
				}
				return alist.getDirectorySubAccountWithGroups(getUser()).getIdSet();
			}
			// For each ID, adds the account itself plus getSuperordinateAccounts(0); the hash set
			// drops duplicates shared between accounts.
			case ONE_INCLUDE_PARENTS: {
				Set<Integer> accountIds = Sets.newHashSet();
				for (Number id : ids) {
					Account a = aman.getAccountInstance(DocumentQueryConverter.toInt(id));
					accountIds.addAll(a.getSuperordinateAccounts(0));
					accountIds.add(a.getId());
				}
				return accountIds;
			}
			default:
				throw new UnsupportedOperationException("matchMode " + matchMode
						+ " is not supported for Account search");
			}
		} catch (Exception e) {
			log.error(String.format("Failed on expand accounts[%s], matchMode=%s, stop expanding.",
					StringUtils.join(ids, ','), matchMode));
			return ids;
		}
	}

	public boolean isLastUpdDateAsDefaultSort() throws Exception {
		if (lastUpdDateAsDefaultSort == null) {
			Configuration config = getSystemConfig();
			// The cached flag is the setting, whose default is TRUE. So it is false only when the
			// setting is explicitly false, or when no configuration is available.
			lastUpdDateAsDefaultSort = config != null
					? config.getBoolean("brd.documentlist.tiger-search.use-last-update-desc-as-default-sort",
							Boolean.TRUE).booleanValue() : false;
		}
		return lastUpdDateAsDefaultSort;
	}

	public boolean useNotExists() throws Exception {
		if (useNotExists == null) {
			Configuration config = getSystemConfig();
			// Oracle以外では常にNOT EXISTSを使う
			if (isOracle()) {
				// On Oracle the setting defaults to false, and it is also false without a
				// configuration; the answer is cached for later calls.
				useNotExists = config != null
						? config.getBoolean("brd.documentlist.tiger-search.use-not-exists-for-query",
								Boolean.FALSE).booleanValue() : false;
			} else {
				useNotExists = true;
			}
		}
		return useNotExists;
	}

	/**
	 * These three helpers return null when no S2 container exists; callers then skip database work
	 * or fall back to defaults.
	 */
	private DatabaseSession getDatabaseSession() {
		HibikiApplication app = getApplication();
		return app != null ? app.getDatabaseSession() : null;
	}

	private AccountManager getAccountManager() {
		HibikiApplication app = getApplication();
		return app != null ? app.getAccountManager() : null;
	}

	private Configuration getSystemConfig() {
		HibikiApplication app = getApplication();
		return app != null ? app.getSystemDefault() : null;
	}

	/**
	 * S2コンテナが無い場合はnull
	 */
	private HibikiApplication getApplication() {
		if (SingletonS2ContainerFactory.hasContainer()) {
			return Application.getHibikiApplication();
		}
		return null;
	}

	/**
	 * 検索のターゲットとなる項目群。
	 * 利用するのは　すべてdoc_table の管理する項目となる
	 * 
	 * @return doc_table管理となる項目群
	 */
	int[] getDocItems() {
		// Union of the title item and the DOC table's item IDs, cached once loaded; while no DOC
		// table is available an empty array is returned and nothing is cached, so later calls try
		// again.
		if (docItems == null) {
			DocTable docTable = getDocTableObject();
			if (docTable != null) {

				Set<Integer> ids = Sets.newHashSet(DOC_TITLE_ITEM_ID);
				ids.addAll(docTable.keySet());

				docItems = Ints.toArray(ids);
			}
		}
		return docItems != null ? docItems : new int[0];
	}

	boolean isDocItem(int itemId) {
		int[] items = getDocItems();
		return items != null ? Ints.contains(items, itemId) : false;
	}

	/**
	 * doc_table管理となる項目を利用して検索するかを判定する。
	 * Hybridである、かつドキュメント項目情報がある場合、true
	 * 
	 * @param filter
	 * @return この項目についてTableを使うかどうか
	 */
	boolean isDocTableColumn(DocumentQueryFilter filter) {

		// Non-hybrid contexts never use the DOC table; when hybrid, basic-info and lock filters
		// always do, and item filters do only when their item ID is a DOC item.
		if (!this.hybrid) {
			return false;
		}

		if ((filter instanceof BasicInfoFilter) || (filter instanceof LockFilter)) {
			return true;
		} else {
			int[] items = this.getDocItems();
			if (items == null) {
				return false;
			}

			Integer itemId;
			if (filter instanceof ItemFilter) {
				itemId = ((ItemFilter) filter).itemId;
			} else if (filter instanceof NotExistItemFilter) {
				itemId = ((NotExistItemFilter) filter).itemId;
			} else if (filter instanceof MinusItemFilter) {
				itemId = ((MinusItemFilter) filter).itemId;
			} else {
				itemId = null;
			}
			return itemId != null ? Ints.contains(items, itemId) : false;
		}
	}

	private DocTable getDocTableObject() {
		if (docTable == null) {
			// The session is closed in finally whether or not loading succeeds; an SQLException is
			// logged and leaves docTable null, so hybrid searching sees no DOC items.
			DatabaseSession db = getDatabaseSession();

			if (db != null) {
				try {
					docTable = DocumentListCache.getDocTable(db, getCabinet());
				} catch (SQLException e) {
					log.error("Failed to get DocTable for cabinet " + dbId + ", ignore Hybrid", e);
				} finally {
					db.close();
				}
			}
		}
		return docTable;
	}

	/**
	 * DOCテーブルに列として存在する項目の列名を返す。
	 * 
	 * @param itemId item-id
	 * @return 列名
	 */
	String getDocItemColumnName(Integer itemId) {
		// Items outside the DOC table give null; the title item maps to the fixed column TITLE.
		if (!isDocItem(itemId)) {
			return null;
		}
		if (itemId == DOC_TITLE_ITEM_ID) {
			return "TITLE";
		}

		ItemTypes itemType = getItemType(itemId);
		DocTable.ColumnType type = null;
		// The column name is the column type name plus the item ID, e.g. Number item 15 gives
		// NUM15 and checkbox item 15 with a combination table gives OPTS15.
		switch (itemType) {
		case Text:
		case SelectInput:
			type = DocTable.ColumnType.TXT;
			break;
		case Number:
			type = DocTable.ColumnType.NUM;
			break;
		case AccountChoice:
			type = DocTable.ColumnType.ACN;
			break;
		case AccountList:
			// Account lists and checkboxes use the plural column type only when a combination
			// table exists for the item, and that check may query the database.
			type = getCombinationTableName(itemId) != null ? DocTable.ColumnType.ACNS : DocTable.ColumnType.ACN;
			break;
		case Category:
			type = DocTable.ColumnType.CAT;
			break;
		case Counter:
			type = DocTable.ColumnType.CNT;
			break;
		case Date:
			type = DocTable.ColumnType.DATE;
			break;
		case CheckBox:
			type = getCombinationTableName(itemId) != null ? DocTable.ColumnType.OPTS : DocTable.ColumnType.OPT;
			break;
		case Radio:
		case Select:
			type = DocTable.ColumnType.OPT;
			break;
		// Only Text and Number data types get a column; any other data type leaves type null, so
		// the method returns null.
		case DynaChangeableLabel:
			switch (this.getDynaChangeableLabelDataType(itemId)) {
			case Text:
				type = DocTable.ColumnType.DTXT;
				break;
			case Number:
				type = DocTable.ColumnType.DNUM;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		return type == null ? null : type.name().toUpperCase() + itemId;
	}

	/**
	 * チェックボックス項目の結合用TABLE名
	 * 
	 * @param itemId
	 * @return TABLE名
	 */
	public String getCheckboxListTableName(int itemId) {
		return getCombinationTableName(itemId);
	}

	/**
	 * アカウントリスト項目の結合用TABLE名
	 * 
	 * @param itemId
	 * @return TABLE名
	 */
	public String getAccountListTableName(int itemId) {
		return getCombinationTableName(itemId);
	}

	/**
	 * 結合用テーブルを返す
	 * 
	 * @param itemId 結合項目 ID
	 * @return 結合用テーブル
	 */
	public String getCombinationTableName(int itemId) {

		// With combinationItems preset, the name is built locally, e.g. A_DOC_1 and 15 give
		// A_DOC_1_15; otherwise each call asks the cache through a new session that is closed
		// afterwards, and it returns null without an application.
		if (combinationItems != null) {
			if (Ints.contains(combinationItems, itemId)) {
				return String.format("%s_%d", getDocTable(), itemId);
			} else {
				return null;
			}
		} else {
			DatabaseSession db = getDatabaseSession();
			if (db == null) {
				return null;
			}

			try {
				return DocumentListCache.getDocTableListTableNameForSearch(db, getCabinet(), itemId);
			} finally {
				db.close();
			}
		}
	}

	/**
	 * ドキュメントテーブルを参照することとなり、
	 * かつ、trivialなBasicInfoFilterではない場合、true
	 * 
	 * @param filter
	 * @return
	 */
	boolean isNotTrivialDocTableColumn(DocumentQueryFilter filter) {
		// Trivial basic-info filters are excluded even though they map to the DOC table.
		return isDocTableColumn(filter) && !(filter instanceof BasicInfoFilter && (((BasicInfoFilter) filter).isTrivial()));
	}

	/**
	 * hybrid instance can't be used for searching if the cache table is not ready yet.
	 *
	 * @param db DatabaseSession
	 * @return validated hybrid flag
	 */
	boolean validateHybrid(DatabaseSession db) {

		// Only ever turns hybrid off: with hybrid on and a session given, a missing search table
		// name clears the flag for the rest of this context; a null session leaves it unchanged.
		if (hybrid && db != null) {
			boolean canBeUsedForSearch = DocumentListCache.getDocTableNameForSearch(db, getCabinet()) != null;
			if (!canBeUsedForSearch) {
				hybrid = false;

				if (log.isInfoEnabled()) {
					log.info(String.format("hybrid has been disabled because the cache table for %s is not ready!", getDocTable()));
				}
			}
		}

		return hybrid;
	}

	/**
	 * バインダーのキー名をIDに変換する
	 * 存在しないKeyである場合はnullが返ってくる。
	 * @param binderKey
	 * @return バインダーキーに対応するバインダーID
	 */
	public Long toBinderId(String binderKey) {
		// A null key gives null without calling the DAO.
		return binderKey != null ? BRD.getBinderDAO().findBinderIdByKey(binderKey) : null;
	}

	/**
	 * oracle 判定用
	 * @return oracle database ?
	 */
	boolean isOracle() {
		try {
			// Reads the product name straight from the application and rethrows its SQLException
			// unchecked; isMySQL below works the same way.
			return DatabaseSessionJDBC.isOracle(Application.getHibikiApplication().getDatabaseProductName());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	boolean isMySQL() {
		try {
			return DatabaseSessionJDBC.isMysql(Application.getHibikiApplication().getDatabaseProductName());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * master参照元項目の判定
	 * @param itemId
	 * @return
	 */
	public boolean isMasterItem(int itemId) {
		FormItem item = getCabinet().getForm().findItem(itemId);
		// A missing item gives false; only form mode 1 counts here, while isMasterReferItem below
		// checks mode 2.
		return item != null && item.getMode() == 1;
	}

	/**
	 * master参照先項目の判定
	 * @param itemId
	 * @return
	 */
	public boolean isMasterReferItem(int itemId) {
		FormItem item = getCabinet().getForm().findItem(itemId);
		return item != null && item.getMode() == 2;
	}

	public MasterViewColumn getMasterViewColumn(String itemKey) {
		// getMasterSuperView is called twice, but once loaded it returns the cached view.
		return getMasterSuperView() == null ? null : getMasterSuperView().getMasterViewColumn(itemKey);
	}

	public MasterViewColumn getMasterViewColumn(int itemId) {
		FormItem item = getFormItem(itemId);
		// Finds the item by numeric ID in the form's item map and looks up the column by its
		// master item key; a missing item or view gives null.
		return item != null && getMasterSuperView() != null ? getMasterSuperView().getMasterViewColumn(item.getMasterItemKey()) : null;
	}

	private FormItem getFormItem(int itemId) {
		return getCabinet().getForm().getItemMap().get(itemId);
	}

	public MasterViewColumn getPrimaryMasterViewColumn() {
		return getMasterSuperView() == null ? null : getMasterSuperView().getPrimaryMasterViewColumn();
	}

	/**
	 * 現在キャッシュにある全文検索結果の配列を、別のコンテキストから同期させる
	 *
	 * 同期元の結果が無ければ(nullなら)何もしない(null同期しない)
	 *
	 * 逆にいうと、nullで結果をクリアすることはできない
	 *
	 * @param ctx
	 */
	public void syncFullTextSearchResult(DocumentQueryContext ctx) {
		// The source's array instance is shared, not copied.
		if (ctx.fullTextSearchResult != null) {
			this.fullTextSearchResult = ctx.fullTextSearchResult;
		}
	}

	/**
	 * 現在キャッシュにある全文検索結果の配列を返す。未実行はnull
	 *
	 * @return 全文検索結果の配列
	 */
	public long[] getFullTextSearchResult() {
		return fullTextSearchResult;
	}

	/**
	 * Holds at most one non-null value: setDelFlag accepts the first and rejects a different one,
	 * and convertResultToDataRecordSet reads it to add the delete columns and join.
	 */
	private DelFlag delFlag;

	public DelFlag getDelFlag() {
		return delFlag;
	}

	public void setDelFlag(DelFlag delFlag) {

		// delFlagなど無い時にnullがセットされることがあるのではじく
		if (delFlag == null)
			return;

		// Setting the same flag again is accepted; a different flag throws, e.g. DELETED after any
		// other value.
		if (this.delFlag == null)
			this.delFlag = delFlag;
		else if (this.delFlag != delFlag)
			throw new IllegalArgumentException("Can not search for deleted documents and active documents at the same time.");
	}
}
