/*
 * Runs a record search over one cabinet and returns a page of record ids together with the total
 * number of matches. The class is the root "and" condition: fluent with-methods add filters to it,
 * orderBy adds sort keys, and find() builds SQL with DocumentQueryBuilder and runs it through a
 * DatabaseSessionQueryRunner. When inner joins are used and the first sort key can be empty,
 * find() splits the search in two. One query gets records that have a value for that key, the
 * other gets records where it is empty, and the pages and counts of both are joined. The cabinet,
 * user and other search settings live in the shared DocumentQueryContext, which is also copied
 * into the helper queries.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.api.common.criteria.HbkCriteria;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeBean;
import jp.co.fenritia.hibiki.soap.smartdb.BasicInfo;
import jp.co.fenritia.hibiki.soap.smartdb.DelInfo;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Because the finder is itself the top-level condition, each with-method adds its filter straight
 * to this object and then returns it, so calls can be chained.
 */
public class DocumentQueryFinder extends DocumentQueryConditionImpl {

	private static final long serialVersionUID = -4080057779237136883L;

	private static final Log log = LogFactory.getLog(DocumentQueryFinder.class);

	/**
	 * Sort keys in priority order: the first added is the primary key. find() changes this list by
	 * dropping some keys and appending defaults.
	 */
	private final List<DocumentQuerySorter> sorters = Lists.newArrayList();

	/**
	 * Zero-based number of matching records to skip before the page starts.
	 */
	private int offset;

	/**
	 * Page size; null means no limit, and then the split search always runs its second query.
	 */
	private Integer limit;

	/**
	 * When set and fewer rows than this were counted, find() keeps querying even if the page is
	 * already full, so the count can reach this number.
	 */
	private Integer countStop;

	/**
	 * Forces the split search to run its extra query so that foundRows covers both halves.
	 */
	private boolean needTotalCount;

	/**
	 * Total number of matching records, which can be larger than the page held in results.
	 */
	private int foundRows;

	/**
	 * Record ids of the requested page, in sort order; stays unset until find() has run.
	 */
	private List<Long> results;

	/**
	 * SQL holder of the main query from the last find(), kept out of serialization.
	 */
	transient ResultKeeper keeper1;

	/**
	 * SQL holder of the split search's second query; set only when that query was built to fill
	 * the page.
	 */
	transient ResultKeeper keeper2;

	/**
	 * SQL holder of the count-only query used when the first query already filled the page.
	 */
	transient ResultKeeper keeper3;

	public DocumentQueryFinder() {
		// A fresh context is made per finder, so setters such as setCabinet write to state that
		// only this finder and its helper queries use.
		super("and", new DocumentQueryContext());
	}

	public DocumentQueryFinder setCabinet(final SmartCabinet cabinet) {
		ctx.setCabinet(cabinet);
		return this;
	}

	public DocumentQueryFinder setUser(final Account user) {
		ctx.setUser(user);
		return this;
	}

	public DocumentQueryFinder setOffset(final int offset) {
		this.offset = offset;
		return this;
	}

	public DocumentQueryFinder setLimit(final Integer limit) {
		this.limit = limit;
		return this;
	}

	public DocumentQueryFinder setCountStop(final Integer countStop) {
		this.countStop = countStop;
		return this;
	}

	public DocumentQueryFinder setNeedTotalCount(final boolean needTotalCount) {
		this.needTotalCount = needTotalCount;
		return this;
	}

	/**
	 * Builds the unsorted and unpaged WHERE clause of this search and wraps it as a filter for use
	 * inside another query. A search that can never match gives a constant false filter instead of
	 * SQL.
	 */
	public DocumentQueryFilter getAllRecordIdWithoutSortSql() throws Exception {
		ResultKeeper keeper = getResultKeeper(ctx, null, 0, null);
		if (keeper == null || keeper.isConstantFalse()) {
			return new DocumentQueryConstantFilter(false);
		} else {
			return new RawSqlFilter(keeper.whereSql, keeper.whereBinds);
		}
	}

	public DocumentQueryFinder find(final DatabaseSession db) throws Exception {
		// Checks the nested conditions against a depth of 10 before any SQL is built.
		validateMaxDepth(10);

		// Every sorter is checked against the context first, so an unknown sort field fails with
		// IllegalArgumentException before any query runs.
		if (CollectionUtils.isNotEmpty(sorters)) {
			for (DocumentQuerySorter sorter : sorters) {
				if (sorter.isInvalidSorter(ctx)) {
					throw new IllegalArgumentException("Invalid sort field: " + sorter.itemType);
				}
			}

			// Deletion-info sort keys are dropped unless the search is for deleted records.
			Iterables.removeIf(sorters, new Predicate<DocumentQuerySorter>() {
				@Override
				public boolean apply(DocumentQuerySorter sorter) {
					if (sorter.isDelInfo() && getDelFlag() != DelFlag.DELETED)
						return true;
					return false;
				}
			});
		}
		// With no sort keys left and the context asking for it, newest last update comes first.
		if (sorters.isEmpty() && ctx.isLastUpdDateAsDefaultSort()) {
			orderBy(BasicInfo.LAST_UPD_DATE, HbkCriteria.SortType.DESC);
		}
		// Record id descending is appended as the last key unless a record-id key is already
		// present. This makes the order total, so paging is stable, and a second find() does not
		// add it again.
		if (Iterables.all(sorters, new Predicate<DocumentQuerySorter>() {
			@Override
			public boolean apply(DocumentQuerySorter input) {
				return !input.isBasicInfo() || input.basicInfoKey != BasicInfo.RECORD_ID;
			}
		})) {
			orderBy(BasicInfo.RECORD_ID, HbkCriteria.SortType.DESC);
		}

		DatabaseSessionQueryRunner q = null;

		Integer fetchSize = null;
		// A missing or failing setting leaves fetchSize null and only logs a warning; the search
		// still runs.
		String fetchSizeKey = "brd.documentlist.search-fetch-size";
		try {
			fetchSize = Application.getHibikiApplication().getSystemDefault().getInteger(fetchSizeKey);
		} catch (Exception e1) {
			log.warn("Has error when get default value for " + fetchSizeKey + " use default value.", e1);
		}

		// In test-only mode no runner is created and no SQL is run. Only the keepers are built,
		// and results stay empty.
		if (!ctx.testOnly) {
			q = new DatabaseSessionQueryRunner(db);
			ctx.validateHybrid(db);
		}

		long time1 = System.currentTimeMillis();

		// With inner joins, records whose first sort key is empty are fetched by a separate query
		if (ctx.useInnerJoin && isFirstSortKeyNullable()) {
			// Sorting an ascending lock key puts unlocked records first, so in that case the first
			// query is the empty-key one; otherwise the inner-join query for records with a value
			// comes first.
			ResultKeeper keeper = getFirstResultKeeper(ctx, sorters, offset, limit);
			if (keeper == null) {
				results = Lists.newArrayList();
				foundRows = 0;
				return this;
			}
			// The empty-key builder can return a constant false keeper instead of null, so this
			// check is needed here.
			if (keeper.isConstantFalse()) {
				results = Lists.newArrayList();
				foundRows = 0;
			} else if (!ctx.testOnly) {
				if (ctx.isOracle()) {
					RecordIdAndFoundRowsHandler handler = new RecordIdAndFoundRowsHandler(keeper.extraRow);
					results = q.queryWithFetchSize(fetchSize, keeper.sql, handler, keeper.binds);
					foundRows = handler.foundRows;
				} else {
					results = q.queryWithFetchSize(fetchSize, keeper.sql,
							ImprovedScalarListHandler.longListHandler, keeper.binds);
					// MySQL's found_rows() reports the count of the select just run on this
					// session, so it must follow that query directly.
					foundRows = q.query("select found_rows()", ImprovedScalarHandler.integerHandler);
				}
			} else {
				results = Lists.newArrayList();
				foundRows = 0;
			}
			keeper1 = keeper;
			long time2 = System.currentTimeMillis();
			if (log.isTraceEnabled() && results != null) {
				log.trace(String.format("[%d件:%d ms] %s", results.size(), time2 - time1, keeper.getFilledSql()));
			}

			// Example: with limit 20 and 20 rows already fetched, no total needed and no count
			// stop, nothing more is queried and foundRows counts only the first half.
			boolean needMoreResult = (needTotalCount ||
					(countStop != null && foundRows < countStop) ||
					limit == null || limit > results.size());
			if (!needMoreResult) {
				return this;
			}

			// The second half starts after all first-half matches. With offset 30 and 25
			// first-half matches, it skips 5 rows; with offset 10 it starts at 0.
			int offset2 = offset > foundRows ? offset - foundRows : 0;
			// Example: limit 20 and 15 rows fetched leaves room for 5 more.
			Integer limit2 = limit != null ? limit - results.size() : null;
			if (limit != null && limit <= results.size()) {
				// The page is already full; the other query is only needed for the row count
				DocumentQuerySorter firstSorter = sorters.get(0);
				ResultKeeper keeper3;
				// If the first half held unlocked records, the count is taken over locked records;
				// otherwise it uses the empty-key query with only the first sort key. The limit of
				// 1 keeps the fetch small because only the count is used.
				if (firstSorter.isLock() && !firstSorter.descending) {
					keeper3 = getLockExistedResultKeeper(ctx, offset2, 1);
				} else {
					keeper3 = getNullifiedFirstSortKeyResultKeeper(ctx,
							Lists.newArrayList(firstSorter), offset2, 1);
				}
				if (keeper3 != null && !keeper3.isConstantFalse() && !ctx.testOnly) {

					int foundRows3;
					if (ctx.isOracle()) {
						RecordIdAndFoundRowsHandler handler = new RecordIdAndFoundRowsHandler(keeper3.extraRow);
						q.queryWithFetchSize(fetchSize, keeper3.sql, handler, keeper3.binds);
						foundRows3 = handler.foundRows;
					} else {
						q.queryWithFetchSize(fetchSize, keeper3.sql,
								ImprovedScalarListHandler.longListHandler, keeper3.binds);
						foundRows3 = q.query("select found_rows()", ImprovedScalarHandler.integerHandler);
					}

					long time3 = System.currentTimeMillis();
					if (log.isTraceEnabled()) {
						log.trace(String.format("    第3Query[件数=%d:%d ms] %s", foundRows3, time3 - time2, keeper3.getFilledSql()));
					}

					// The two counts are added, so foundRows is the total over both halves.
					foundRows += foundRows3;
				}
				this.keeper3 = keeper3;
			} else {
				// Fetches the rest of the page from the other half with the adjusted offset and
				// limit.
				ResultKeeper keeper2 = getSecondResultKeeper(ctx, sorters, offset2, limit2);
				if (keeper2 != null && !keeper2.isConstantFalse() && !ctx.testOnly) {
					List<Long> results2;
					int foundRows2;
					if (ctx.isOracle()) {
						RecordIdAndFoundRowsHandler handler = new RecordIdAndFoundRowsHandler(keeper2.extraRow);
						results2 = q.queryWithFetchSize(fetchSize, keeper2.sql, handler, keeper2.binds);
						foundRows2 = handler.foundRows;
					} else {
						results2 = q.queryWithFetchSize(fetchSize, keeper2.sql,
								ImprovedScalarListHandler.longListHandler, keeper2.binds);
						foundRows2 = q.query("select found_rows()", ImprovedScalarHandler.integerHandler);
					}
					long time3 = System.currentTimeMillis();
					if (log.isTraceEnabled()) {
						log.trace(String.format("    第2Query[%d件中%d件:%d ms] %s", foundRows2, results2.size(), time3 - time2, keeper2.getFilledSql()));
					}
					// Second-half rows are appended after the first, which matches the order given
					// by the first sort key.
					results.addAll(results2);
					foundRows += foundRows2;
				}
				this.keeper2 = keeper2;
			}

			return this;
		} else {

			// Plain case: one query returns the page and the count.
			ResultKeeper keeper = getResultKeeper(ctx, sorters, offset, limit);
			if (keeper == null) {
				results = Lists.newArrayList();
				foundRows = 0;
				return this;
			}
			if (keeper.isConstantFalse()) {
				results = Lists.newArrayList();
				foundRows = 0;
			} else if (!ctx.testOnly) {
				if (ctx.isOracle()) {
					RecordIdAndFoundRowsHandler handler = new RecordIdAndFoundRowsHandler(keeper.extraRow);
					results = q.queryWithFetchSize(fetchSize, keeper.sql, handler, keeper.binds);
					foundRows = handler.foundRows;
				} else {
					results = q.queryWithFetchSize(fetchSize, keeper.sql,
							ImprovedScalarListHandler.longListHandler, keeper.binds);
					foundRows = q.query("select found_rows()", ImprovedScalarHandler.integerHandler);
				}
			}
			keeper1 = keeper;
			long time2 = System.currentTimeMillis();
			if (log.isTraceEnabled() && results != null) {
				log.trace(String.format("[%d件中%d件:%d ms] %s",
						foundRows, results.size(), time2 - time1, keeper.getFilledSql()));
			}
			return this;
		}
	}

	/**
	 * True when the first key is the lock sorted ascending, the case where records with no lock
	 * come first.
	 */
	private boolean isFirstSortKeyNullsFirst(List<DocumentQuerySorter> sorters) {
		return sorters.size() > 0 && sorters.get(0).isLock() && !sorters.get(0).descending;
	}

	/**
	 * Picks the query whose records sort before the others under the first key.
	 */
	private ResultKeeper getFirstResultKeeper(DocumentQueryContext ctx,
			List<DocumentQuerySorter> sorters, int offset, Integer limit) throws Exception {
		if (isFirstSortKeyNullsFirst(sorters)) {
			return getNullifiedFirstSortKeyResultKeeper(ctx, sorters, offset, limit);
		} else {
			return getResultKeeper(ctx, sorters, offset, limit);
		}
	}

	/**
	 * Picks the query for the half that isFirstSortKeyNullsFirst puts second.
	 */
	private ResultKeeper getSecondResultKeeper(DocumentQueryContext ctx,
			List<DocumentQuerySorter> sorters, int offset, Integer limit) throws Exception {
		if (isFirstSortKeyNullsFirst(sorters)) {
			return getResultKeeper(ctx, sorters, offset, limit);
		} else {
			return getNullifiedFirstSortKeyResultKeeper(ctx, sorters, offset, limit);
		}
	}

	/**
	 * Returns null instead of a constant false keeper, so callers treat "can never match" like an
	 * empty result.
	 */
	private ResultKeeper getResultKeeper(DocumentQueryContext ctx, List<DocumentQuerySorter> sorters,
			int offset2, Integer limit2) throws Exception {
		ResultKeeper keeper = new DocumentQueryBuilder().build(ctx, this, sorters, offset2, limit2);
		if (keeper.isConstantFalse()) {
			return null;
		}
		return keeper;
	}

	// Builds the query for records whose first sort key is empty, ordered by the remaining sorters
	private ResultKeeper getNullifiedFirstSortKeyResultKeeper(DocumentQueryContext ctx,
			List<DocumentQuerySorter> sorters, int offset, Integer limit) throws Exception {
		// The helper query gets its own context with inner join and hybrid switched off. Cabinet,
		// user, item map, unlock right and full-text state are copied over.
		DocumentQueryContext ctx2 = new DocumentQueryContext();
		ctx2.setCabinet(ctx.getCabinet());
		ctx2.setUser(ctx.getUser());
		ctx2.useMultiSort = ctx.useMultiSort;
		ctx2.useInnerJoin = false;
		ctx2.useNotExists = ctx.useNotExists();
		ctx2.itemTypeMap = ctx.itemTypeMap;
		ctx2.docUnlockAuthorized = ctx.docUnlockAuthorized;
		ctx2.syncFullTextSearchResult(ctx);
		ctx2.setHybrid(false);

		DocumentQueryConditionImpl like = new DocumentQueryConditionImpl("and", ctx2);
		like.addCondition(this);
		DocumentQuerySorter sorter = sorters.get(0);
		// The empty key gives no order among these records, so only the remaining keys sort them.
		// This is a view of the caller's list.
		List<DocumentQuerySorter> sorters2 = sorters.subList(1, sorters.size());
		boolean hasNonTrivialBasiInfoSorter = Iterables.any(sorters2, new Predicate<DocumentQuerySorter>() {
			@Override
			public boolean apply(DocumentQuerySorter input) {
				return input.isBasicInfo() && input.basicInfoKey != BasicInfo.RECORD_ID;
			}
		});
		if (sorter.isLock()) {
			like.withLock(false);
		} else if (sorter.isDocumentLike()) {
			like.withDocLike(sorter.getDocLike(), true);
		} else {
			// A null-item-data filter is used when NOT EXISTS is on or a remaining key is basic
			// info other than record id; otherwise a MinusItemFilter marks the item.
			if (ctx2.useNotExists() || hasNonTrivialBasiInfoSorter) {
				like.withNullItemData(String.valueOf(sorter.itemId));
			} else {
				like.filters.add(new MinusItemFilter(sorter.itemId));
			}
		}
		ResultKeeper keeper = new DocumentQueryBuilder().build(ctx2, like, sorters2, offset, limit == null ? null : limit);
		// Full-text state produced while building is copied back into the caller's context.
		ctx.syncFullTextSearchResult(ctx2);
		return keeper;
	}

	/**
	 * Builds an unsorted query for the locked records that match this search. Only its row count
	 * is used, for the count after an unlocked-first page.
	 */
	private ResultKeeper getLockExistedResultKeeper(DocumentQueryContext ctx,
			int offset, int limit) throws Exception {
		DocumentQueryContext ctx2 = new DocumentQueryContext();
		ctx2.setCabinet(ctx.getCabinet());
		ctx2.setUser(ctx.getUser());
		ctx2.useMultiSort = ctx.useMultiSort;
		ctx2.useInnerJoin = false;
		ctx2.useNotExists = ctx.useNotExists();
		ctx2.itemTypeMap = ctx.itemTypeMap;
		ctx2.docUnlockAuthorized = ctx.docUnlockAuthorized;
		ctx2.syncFullTextSearchResult(ctx);

		DocumentQueryConditionImpl like = new DocumentQueryConditionImpl("and", ctx2);
		like.addCondition(this);
		like.withLock(true);

		ResultKeeper keeper = new DocumentQueryBuilder().build(ctx2, like, null, offset, limit);
		ctx.syncFullTextSearchResult(ctx2);
		return keeper;
	}

	public List<Long> getResults() {
		return results;
	}

	public int getFoundRows() {
		return foundRows;
	}

	/**
	 * Each orderBy call appends a key below the ones added before.
	 */
	public DocumentQueryFinder orderBy(final BasicInfo info, final HbkCriteria.SortType order) {
		sorters.add(new DocumentQuerySorter(info, order));
		return this;
	}

	public DocumentQueryFinder orderBy(final String itemId, final HbkCriteria.SortType order) {
		sorters.add(new DocumentQuerySorter(itemId, order, ctx));
		return this;
	}

	public DocumentQueryFinder orderBy(final DelInfo info, final HbkCriteria.SortType order) {
		sorters.add(new DocumentQuerySorter(info, order));
		return this;
	}

	public DocumentQueryFinder orderBy(final DocumentLikeBean like, final HbkCriteria.SortType order) {
		sorters.add(new DocumentQuerySorter(like, order));
		return this;
	}

	/**
	 * Runs find() and then has the context turn the ids and the count into a DataRecordSet.
	 */
	public DataRecordSet search(DatabaseSession db, boolean needPreloadBasicInfo) throws Exception {
		DocumentQueryFinder result = find(db);
		return ctx.convertResultToDataRecordSet(result, db, needPreloadBasicInfo);
	}

	public DocumentQueryFinder convertCriteria(DataRecordFinderCriteria criteria) {
		return CriteriaConverter.convert(this, criteria);
	}

	@Override
	public DocumentQueryFinder withRecordIdRange(final Long from, final Long to) {
		super.withRecordIdRange(from, to);
		return this;
	}

	@Override
	public DocumentQueryFinder withRecordIds(final long... recordIds) {
		super.withRecordIds(recordIds);
		return this;
	}

	@Override
	public DocumentQueryFinder withRecordIds(final Collection<Long> recordIds) {
		// Guava's Longs.toArray throws NullPointerException on a null collection or a null
		// element.
		super.withRecordIds(Longs.toArray(recordIds));
		return this;
	}

	@Override
	public DocumentQueryFinder withRegAccountId(final int... accountIds) {
		super.withRegAccountId(accountIds);
		return this;
	}

	@Override
	public DocumentQueryFinder withRegAccountId(final Collection<Integer> accountIds) {
		super.withRegAccountId(Ints.toArray(accountIds));
		return this;
	}

	@Override
	public DocumentQueryFinder withLastUpdAccountId(final int... accountIds) {
		super.withLastUpdAccountId(accountIds);
		return this;
	}

	@Override
	public DocumentQueryFinder withLastUpdAccountId(final Collection<Integer> accountIds) {
		super.withLastUpdAccountId(Ints.toArray(accountIds));
		return this;
	}

	@Override
	public DocumentQueryFinder withRegDateRange(final Date from, final Date to) {
		super.withRegDateRange(from, to);
		return this;
	}

	@Override
	public DocumentQueryFinder withLastUpdDateRange(final Date from, final Date to) {
		super.withLastUpdDateRange(from, to);
		return this;
	}

	@Override
	public DocumentQueryFinder withFullTextSearch(final MatchMode matchMode, final String... keywords) {
		super.withFullTextSearch(matchMode, keywords);
		return this;
	}

	@Override
	public DocumentQueryFinder withAccountIds(final String itemId, final MatchMode matchMode, final int... accountIds) {
		super.withAccountIds(itemId, matchMode, accountIds);
		return this;
	}

	@Override
	public DocumentQueryFinder withAccountIds(final String itemId, final MatchMode matchMode, final Collection<Integer> accountIds) {
		super.withAccountIds(itemId, matchMode, Ints.toArray(accountIds));
		return this;
	}

	@Override
	public DocumentQueryFinder withCategories(final String itemId, final MatchMode matchMode, final long... categoryIds) {
		super.withCategories(itemId, matchMode, categoryIds);
		return this;
	}

	@Override
	public DocumentQueryFinder withCategories(final String itemId, final MatchMode matchMode, final Collection<Long> categoryIds) {
		super.withCategories(itemId, matchMode, Longs.toArray(categoryIds));
		return this;
	}

	@Override
	public DocumentQueryFinder withChoices(final String itemId, final MatchMode matchMode, final int... optionIds) {
		super.withChoices(itemId, matchMode, optionIds);
		return this;
	}

	@Override
	public DocumentQueryFinder withChoices(final String itemId, final MatchMode matchMode, final Collection<Integer> optionIds) {
		super.withChoices(itemId, matchMode, Ints.toArray(optionIds));
		return this;
	}

	@Override
	public DocumentQueryFinder withChoices(final String itemId, final MatchMode matchMode, final String... optionNames) {
		super.withChoices(itemId, matchMode, optionNames);
		return this;
	}

	@Override
	public DocumentQueryFinder withNumberRange(final String itemId, final Number from, final Number to) {
		super.withNumberRange(itemId, from, to);
		return this;
	}

	@Override
	public DocumentQueryFinder withDateRange(final String itemId, final Date from, final Date to) {
		super.withDateRange(itemId, from, to);
		return this;
	}

	@Override
	public DocumentQueryFinder withText(final String itemId, final MatchMode matchMode, final String keyword) {
		super.withText(itemId, matchMode, keyword);
		return this;
	}

	@Override
	public DocumentQueryFinder withSearchCondition(final DocumentQueryCondition extra) {
		super.withSearchCondition(extra);
		return this;
	}

	@Override
	public DocumentQueryFinder withLockDateRange(final Date from, final Date to) {
		super.withLockDateRange(from, to);
		return this;
	}

	@Override
	public DocumentQueryFinder withLockAccountId(final int... accountIds) {
		super.withLockAccountId(accountIds);
		return this;
	}

	@Override
	public DocumentQueryFinder withLockAccountId(final Collection<Integer> accountIds) {
		super.withLockAccountId(Ints.toArray(accountIds));
		return this;
	}

	@Override
	public DocumentQueryFinder withLock(final boolean locked) {
		super.withLock(locked);
		return this;
	}

	@Override
	public DocumentQueryFinder withSql(final String sql, final List<? extends Object> binds) {
		super.withSql(sql, binds);
		return this;
	}

	@Override
	public DocumentQueryFinder withTrue() {
		super.withTrue();
		return this;
	}

	@Override
	public DocumentQueryFinder withFalse() {
		super.withFalse();
		return this;
	}

	/**
	 * Decides whether records can lack a value for the first sort key, which is what makes find()
	 * split the search. Basic info, deletion info and document table columns always have one;
	 * document-like keys never count as filled.
	 */
	private boolean isFirstSortKeyNullable() {
		if (CollectionUtils.isEmpty(sorters)) {
			return false;
		}
		DocumentQuerySorter sorter = sorters.get(0);
		if (sorter.isBasicInfo()) {
			return false;
		}
		if (sorter.isDelInfo()) {
			return false;
		}
		if (sorter.isDocumentLike()) {
			return true;
		}
		if (sorter.isDocTableColumn(ctx)) {
			return false;
		}
		if (sorter.isLock()) {
			// A filter for locked records only leaves no record without a lock, so no split is
			// needed.
			for (DocumentQueryFilter f : filters) {
				if (f instanceof LockFilter && ((LockFilter) f).locked) {
					return false;
				}
			}
			return true;
		}
		// Only filters directly on this condition are checked: a filter on the same item means
		// every match has that item.
		for (DocumentQueryFilter f : filters) {
			if (f instanceof ItemFilter && sorter.itemId.intValue() == ((ItemFilter) f).itemId) {
				return false;
			}
		}
		return true;
	}

	@Override
	public DocumentQueryFinder withNullItemData(String itemId) {
		super.withNullItemData(itemId);
		return this;
	}

	/**
	 * Item types by id, used by the builder and copied into helper queries.
	 */
	DocumentQueryFinder setItemMap(Map<Integer, ItemTypes> itemMap) {
		ctx.itemTypeMap = itemMap;
		return this;
	}

	protected DocumentQueryFinder setDocUnlockAuthority(boolean docUnlockAuthority) {
		ctx.docUnlockAuthorized = docUnlockAuthority;
		return this;
	}

	DocumentQueryFinder setDocItems(int[] docItems) {
		ctx.docItems = docItems;
		return this;
	}

	DocumentQueryFinder setCombinationItems(int... combinationItems) {
		ctx.combinationItems = combinationItems;
		return this;
	}

	/**
	 * Runs find() and then has the context load the found records as APIDocument objects for the
	 * given binder.
	 */
	public List<APIDocument> searchAPIDocument(DatabaseSession db, DocumentManager docMan, Binder binder) throws Exception {
		DocumentQueryFinder result = find(db);
		return ctx.convertResultToAPIDocumentList(result, docMan, binder);
	}

	/**
	 * Applies to the main query only; the empty-key helper queries always run with hybrid off.
	 */
	public DocumentQueryFinder setHybrid(boolean useHybrid) {
		ctx.setHybrid(useHybrid);
		return this;
	}
}
