/*
 * Runs the inherited full-text search over form-item data and keeps only hits whose record and
 * item the AcrossBinderAuthorityChecker lets the searcher see, with the checker rooted at a top
 * binder (the root singleton when none is given). Each kept hit becomes a
 * DataRecordWithItemsFoundImpl, and its item id is recorded in regMap under its DB id and record
 * id, so all item ids found for one record merge into a single set. fleshOut must run on a result
 * before getBinder, getItemsFound or getParentPath return anything but null, because those read
 * fields it fills. find then appends results from every registered
 * AcrossBinderFullTextFinderExtension, logging and skipping any that throws.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.AbstractFilter;
import jp.co.fenritia.insuite.common.search.IndexWatcher;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.search.lucene.FormItemDataTextFinder;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.FullHier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>横断バインダー用の全文検索機能を提供する。</p>
 */
public class AcrossBinderFullTextFinder extends
		FormItemDataTextFinder {
	/**
	 * Binder whose subtree is searched; never null after construction, because a null argument is
	 * replaced by RootBinder.singleton.
	 */
	private Binder top;
	private static final Log log = LogFactory.getLog(
			AcrossBinderFullTextFinder.class);

	/**
	 * Passed to the checker for item authority; it may differ from searcher, which drives
	 * visibility, record loading and parent paths.
	 */
	private final Account ownerAccount;
	private final Account searcher;
	/**
	 * Returned by filter(), so the base class calls this instance's permissionsOK and createBean
	 * for every hit.
	 */
	private final AcrossBinderFilter filter = new AcrossBinderFilter();

	private AcrossBinderAuthorityChecker acrossBinderAuthorityChecker = null;

	@Override
	protected AbstractFilter filter() {
		return filter;
	}

	/**
	 * DB id to record id to set of hit item ids, filled through createBean and read by
	 * getItemIdList and initFormItemsFound; nothing in this class clears it, so repeated find
	 * calls add to the same map.
	 */
	HashMap<Long,Map<Long,Set<Integer>>> regMap =
		new HashMap<Long,Map<Long,Set<Integer>>>();

	/**
	 * <p>指定されたバインダーより下位にある記事を検索対象とするタイプのFinderを構築する。
	 * </p>
	 * @param top バインダー階層の最上位を表すバインダー。
	 * @param accountForItemAuthorityCheck 検索者アカウントのインスタンス。
	 * @throws SQLException
	 */
	public AcrossBinderFullTextFinder(Binder top,
			Account accountForItemAuthorityCheck)
	throws SQLException {
		// The single account becomes the searcher, and no separate owner account is given.
		this(top, accountForItemAuthorityCheck, null);
	}

	/**
	 * <p>ルートバインダー以下の任意の記事を検索する場合のFinderを構築する。
	 * </p>
	 * @param accountForItemAuthorityCheck 検索者アカウントのインスタンス。
	 */
	public AcrossBinderFullTextFinder(Account accountForItemAuthorityCheck)
	throws SQLException {
		this(null, accountForItemAuthorityCheck, null);
	}

	public AcrossBinderFullTextFinder(Account searcher,
			Account accountForItemAuthorityCheck)
	throws SQLException {
		// Searches under the root binder, with distinct searcher and owner accounts.
		this(null, searcher, accountForItemAuthorityCheck);
	}

	/**
	 * @param accountForItemAuthorityCheck 権限判定に用いる所有者アカウント。
	 * @throws SQLException
	 */
	public AcrossBinderFullTextFinder(Binder top, Account searcher,
			Account accountForItemAuthorityCheck)
	throws SQLException {
		this(top, searcher, accountForItemAuthorityCheck, null);
	}

	/**
	 * @param clSystem 検索対象を制限するためのcommon item用のsystem項目絞り込み用文字列。
	 */
	public AcrossBinderFullTextFinder(Binder top, Account searcher,
			Account accountForItemAuthorityCheck, String clSystem)
	throws SQLException {
		this.ownerAccount = accountForItemAuthorityCheck;
		this.searcher = searcher;
		if(top == null){
			this.top = RootBinder.singleton;
		}else{
			this.top = top;
		}
		// The checker is built only after top is resolved, so getId is never called on null.
		acrossBinderAuthorityChecker = new AcrossBinderAuthorityChecker(searcher, this.top.getId(), ownerAccount);
		acrossBinderAuthorityChecker.setTargetClSystem(clSystem);
	}

	/**
	 * <p>記事データモデルの検索時に使用するフィルタ。
	 * </p>
	 * <p>記事と項目の表示可否は{@link AcrossBinderAuthorityChecker}で判断される。
	 * </p>
	 *
	 */
	private class AcrossBinderFilter
			extends FormItemDataTextFinder.FormItemFilter {
		private AcrossBinderFilter() {
			super();
		}

		@Override
		protected boolean permissionsOK(Long dbId, Long recordId, Integer itemId) {
			// Record visibility is checked first; item visibility is checked only when the record
			// is visible.
			if(!acrossBinderAuthorityChecker.isVisibleForDbId(dbId, recordId)){
				return false;
			}
			if(!acrossBinderAuthorityChecker.isVisibleItemForDbId(dbId, itemId)){
				return false;
			}
			return true;
		}

		// 追加の検索条件は持たない
		protected AbstractFilter.Require[] getRequires() {
			return null;
		}

		// 追加の検索条件は持たない
		protected AbstractFilter.Prohibit[] getProhibits() {
			return null;
		}

		// 追加の検索条件は持たない
		protected AbstractFilter.WhereIn[] getWhereIns() {
			return null;
		}

		@Override
		protected Object createBean(Long dbId, Long recordId, Integer itemId) {
			// Builds the bean and registers the hit item id in regMap in one step, returning the
			// same bean.
			return new DataRecordWithItemsFoundImpl(dbId, recordId).addItemIdFound(itemId);
		}
	}

	/**
	 * <p>検索でヒットした記事と、その記事で見つかった項目を表すデータモデル。
	 * </p>
	 *
	 */
	public class DataRecordWithItemsFoundImpl extends
		DataRecordImpl implements DataRecordWithItemsFound {
		private ParentPath path;
		private Binder myBinder;
		private HashSet<FormItem> formItems;

		@Override
		public String toString() {
			// Before fleshOut, getItemsFound returns null, so the output then reads "null" for the
			// items.
			Set es = new HashSet<FormItem>();
			try {
				es = getItemsFound();
			} catch (Exception e) {
				// never happens!!
			}
			return " <<" + super.toString() + (es != null ? es.toString() : "null") + ">>\n";
		}

		public DataRecordWithItemsFoundImpl(Long dbId, Long recordId) {
			super(dbId.longValue(), recordId.longValue());
		}


		@Override
		public Set<FormItem> getItemsFound() throws Exception {
			// Null until fleshOut has called initFormItemsFound.
			return formItems;
		}

		/**
		 * Forms are cached per DB id by the shared checker, so records of one DB reuse one form.
		 */
		private SmartForm getCachedForm(long dbId) {
			return acrossBinderAuthorityChecker.getCachedFormForDbId(dbId);
		}

		@Override
		public Set<Integer> getItemIdList() {
			// Null when no hit was registered for this DB id and record id.
			return getRegisteredItemIds(getDbId(), getRecordId());
		}

		private DataRecordWithItemsFound addItemIdFound(Integer itemId){
			registerItemId(getDbId(), getRecordId(), itemId);
			return this;
		}

		@Override
		public Binder getBinder() throws Exception{
			return myBinder;
		}
		/**
		 * Turns the registered item ids into FormItem objects through the cached form; ids the
		 * form cannot find are dropped.
		 */
		private void initFormItemsFound() throws Exception {
			Set<Integer> itemIds = getRegisteredItemIds(getDbId(), getRecordId());
			formItems = new HashSet<FormItem>();
			for(Integer itemId : itemIds){
				SmartForm sf = getCachedForm(getDbId());
				FormItem fi = sf == null ? null : sf.findItem(itemId.intValue());
				if(fi != null){
					formItems.add(fi);
				}
			}
		}
		@Override
		public boolean fleshOut() throws Exception {
			// The binder must be fetched first, because the form items, the parent path and the
			// cabinet all depend on it.
			myBinder = acrossBinderAuthorityChecker.getBinderForDbId(getDbId());
			initFormItemsFound();
			path = new CachedParentPath(getBinder(), searcher);
			SmartCabinet sc = myBinder == null ? null : myBinder.getSmartCabinet();
			SmartDatabase sd = sc == null ? null : sc.getDatabase();
			if(sd != null){
				DataRecord dr;
				// SmartDatabaseImpl gets the lazy-loading lookup with a false flag; other
				// implementations use get with a null third argument.
				if(sd instanceof SmartDatabaseImpl){
					dr = ((SmartDatabaseImpl)sd).getLazyLoadingRecord(getRecordId(), searcher, false);
				}else{
					dr = sd.get(getRecordId(), searcher, null);
				}
				// A missing record is queued as "DeletedDataRecord" with key "dbId,recordId", for
				// example "12,345", and false tells the caller to drop it.
				if(dr == null) {
					// 消えてしまっている記事は削除としてキューに登録する
					DatabaseSessionQueryRunner dsq = new DatabaseSessionQueryRunner();
					IndexWatcher.addToQueue(dsq, "DeletedDataRecord",
							(getDbId() + "," + getRecordId()),
							Long.valueOf(System.currentTimeMillis()));
					return false;
				}
				// Copies the audit fields of the loaded record onto this search bean.
				setLastUpdAccountId(dr.getLastUpdAccountId());
				setLastUpdDate(dr.getLastUpdDate());
				setRegAccountId(dr.getRegAccountId());
				setRegDate(dr.getRegDate());
			}
			// Also true when no database could be resolved, and in that case the audit fields stay
			// unset.
			return true;

		}

		@Override
		public ParentPath getParentPath() throws Exception {
			return path;
		}

		public class CachedParentPath extends ParentPath{
			// 権限チェッカーが保持するツリーから親を引き、無ければ通常の取得を行う
			@Override
			protected Binder getParent(Binder p){
				// Looks the parent up in the checker's cached tree first, and falls back to
				// ParentPath's own lookup when the node or its bean is absent.
				FullHier.IdNode node = acrossBinderAuthorityChecker.getTreeFrom(
						p.getParentId());
				Binder parent = (Binder) (node == null ? null : node.bean());
				return parent == null ? super.getParent(p) : parent;
			}

			public CachedParentPath(Binder binder,
					Account viewer) throws BinderException {
				super(binder, viewer);
			}
		}

		@Override
		public boolean canShowBasicInfo() {
			// Uses the binder set by fleshOut, with the searcher's authority.
			return myBinder.getAuthorityChecker(searcher).isVisibleBasic();
		}

		public String getDocumentTitle() throws BinderException {
			SmartCabinet cabinet = myBinder.getSmartCabinet();
			if(cabinet == null){
				return null;
			}
			// A throwaway record holding only the database and record id, used to build the title.
			DataRecordImpl tmpRecord = new DataRecordImpl((SmartDatabaseImpl)cabinet.getDatabase(), getRecordId());

			return BinderService.singleton.getDocumentTitle(cabinet.getForm(), tmpRecord);
		}
	}

	/*
	 * DB ID、記事IDごとに、ヒットした項目IDを登録する。
	 */
	private void registerItemId(Long dbId, Long recordId, Integer itemId){
		// A hit with any null id is ignored.
		if(dbId == null
				|| recordId == null
				|| itemId == null){
			return;
		}
		// Nested map and set are created on demand; the set removes duplicates, so registering
		// (1,10,3), (1,10,5) and (1,10,3) leaves {1:{10:{3,5}}}.
		Map<Long, Set<Integer>> records = regMap.get(dbId);
		if(records == null){
			records = new HashMap<Long,Set<Integer>>();
			Set<Integer> items = new HashSet<Integer>();
			items.add(itemId);
			records.put(recordId, items);
			regMap.put(dbId,records);
		}else{
			Set<Integer> items = records.get(recordId);
			if(items == null){
				items = new HashSet<Integer>();
				records.put(recordId, items);
			}
			items.add(itemId);
		}
	}

	/**
	 * Returns null when the DB id is unknown or the record was never registered.
	 */
	private Set<Integer> getRegisteredItemIds(long dbId, long recordId){
		Map<Long, Set<Integer>> records = regMap.get(dbId);
		if(records != null && !records.isEmpty()){
			return records.get(recordId);
		}else{
			return null;
		}
	}


	/**
	 * <p>検索で見つかった項目とともに取得できる記事。
	 * </p>
	 *
	 */
	public interface DataRecordWithItemsFound extends DataRecord {
		/**
		 * Form items of this record that matched the search.
		 */
		Set<FormItem> getItemsFound() throws Exception;

		Binder getBinder() throws Exception;
		boolean fleshOut() throws Exception;
		ParentPath getParentPath() throws Exception;
		boolean canShowBasicInfo();
	}

	@Override
	public LinkedHashSet<DataRecordWithItemsFound> find(String keyword,
			boolean usingAND) {
		// The base order is kept by the LinkedHashSet; extension results are appended, and addAll
		// drops those equal to ones already present.
		LinkedHashSet<DataRecordWithItemsFound> result = super.find(keyword, usingAND);
		List<AcrossBinderFullTextFinderExtension> exts = ExtensionPoints
			.getExtensionPoints()
			.getInstances(AcrossBinderFullTextFinderExtension.class, null);
		for (AcrossBinderFullTextFinderExtension ext : exts) {
			try {
				// The same checker is passed, so extensions can apply the same visibility rules.
				result.addAll(ext.find(searcher, keyword, usingAND, acrossBinderAuthorityChecker));
			} catch (Exception e) {
				log.warn("failed to add extra search results for search " + keyword +
						" across binders  using " + ext);
				// skip
			}
		}
		return result;
	}
}
