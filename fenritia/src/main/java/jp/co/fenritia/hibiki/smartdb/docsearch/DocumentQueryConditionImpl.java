/*
 * Collects search conditions for document records and turns them into one SQL query text plus an
 * ordered list of bind values. The with* methods each add one condition: record-level ones go to
 * the basic-info filter, per-item, lock, like and raw-SQL ones go to the filter list, and nested
 * conditions go to the sub-condition list, so a condition forms a tree. optimize() folds the basic
 * info into a constant where possible and flattens nested conditions; buildSql() then renders an
 * AND node as record_id joins and an OR node as a union all, and short-circuits when a constant
 * true or false decides the result. The del flag is kept in the context, not in the condition, so
 * every condition built on the same context sees the same flag. Bind values are appended in the
 * same order as their placeholders appear in the generated text.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.doclike.DocLikeFilter;
import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeBean;
import jp.co.fenritia.hibiki.smartdb.master.MasterReferItemWrapper;
import jp.co.fenritia.hibiki.smartdb.master.MasterViewColumn;
import jp.co.fenritia.hibiki.soap.smartdb.BasicInfo;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.smartcab.FormItem;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A condition node whose children are combined with AND or OR; it is Serializable, so all its
 * fields, the context included, must serialize.
 */
public class DocumentQueryConditionImpl implements DocumentQueryCondition, Serializable {

    private static final long serialVersionUID = -8994310889427044448L;

    private static Log log = LogFactory.getLog(BasicInfoFilter.class);

    /**
     * True only when the method string equals "and" ignoring case; any other value, null included,
     * makes this an OR node.
     */
    private final boolean useAnd;

    /**
     * Record-level conditions such as record ids, registering and updating accounts, dates and
     * deletion info.
     */
    private final BasicInfoFilter basic;

    /**
     * Per-item, lock, like, not-exist, raw SQL and constant filters; for AND all must hold, for OR
     * any one is enough.
     */
    final List<DocumentQueryFilter> filters;

    /**
     * Nested conditions, each with its own AND or OR mode.
     */
    private final List<DocumentQueryConditionImpl> subConditions;

    /**
     * Shared with every condition made by newCondition, so the del flag and any cached full-text
     * result are common to the whole tree.
     */
    final DocumentQueryContext ctx;

    /**
     * Null means no full-text search; otherwise the space-joined keywords, resolved to record ids
     * when buildSql runs.
     */
    private String keyword;

    private MatchMode fullTextMatchMode;

    public DocumentQueryConditionImpl(String method, DocumentQueryContext ctx) {
        useAnd = StringUtils.equalsIgnoreCase(method, "and");
        basic = new BasicInfoFilter(method);
        filters = Lists.newArrayList();
        subConditions = Lists.newArrayList();
        this.ctx = ctx;
    }

    @Override
    public DocumentQueryCondition withRecordIdRange(Long from, Long to) {
        // No bound on either side means the range allows every record, so a constant true is added
        // instead; in an OR node that makes the whole node true.
        if (from == null && to == null) {
            withTrue();
        } else {
            basic.withRecordIdRange(from, to);
        }
        return this;
    }

    @Override
    public DocumentQueryCondition withRecordIds(long... recordIds) {
        // An empty id list can match nothing, so a constant false is added; buildAndSql then
        // returns false outright and buildOrSql drops it.
        if (recordIds.length > 0) {
            basic.withRecordIds(recordIds);
        } else {
            withFalse();
        }
        return this;
    }

    @Override
    public DocumentQueryCondition withRegAccountId(int... accountIds) {
        if (accountIds.length > 0) {
            basic.withRegAccountId(accountIds);
        } else {
            withFalse();
        }
        return this;
    }

    @Override
    public DocumentQueryCondition withLastUpdAccountId(int... accountIds) {
        if (accountIds.length > 0) {
            basic.withLastUpdAccountId(accountIds);
        } else {
            withFalse();
        }
        return this;
    }

    @Override
    public DocumentQueryCondition withRegDateRange(Date from, Date to) {
        if (from == null && to == null) {
            withTrue();
        } else {
            basic.withRegDateRange(from, to);
        }
        return this;
    }

    @Override
    public DocumentQueryCondition withLastUpdDateRange(Date from, Date to) {
        if (from == null && to == null) {
            withTrue();
        } else {
            basic.withLastUpdDateRange(from, to);
        }
        return this;
    }

    @Override
    public DocumentQueryCondition withAccountIds(String itemId, MatchMode matchMode, int... accountIds) {
        if (accountIds.length > 0) {
            // The item id string is resolved to the internal numeric id, and the item type is read
            // from the context for that id.
            int iid = ctx.toItemId(itemId);
            ItemFilter f = new ItemFilter(iid, ctx.getItemType(iid)).setAccountIds(matchMode, accountIds);
            filters.add(f);
        } else {
            withFalse();
        }
        return this;
    }

    @Override
    public DocumentQueryCondition withCategories(String itemId, MatchMode matchMode, long... categoryIds) {
        if (categoryIds.length > 0) {
            // With ONE_INCLUDE_CHILDREN and category id 0 among the ids, no item filter is added
            // at all; the condition becomes a constant true.
            if (matchMode == MatchMode.ONE_INCLUDE_CHILDREN && ArrayUtils.contains(categoryIds, 0)) {
                withTrue();
            } else {
                int iid = ctx.toItemId(itemId);
                ItemFilter f = new ItemFilter(iid, ctx.getItemType(iid)).setCategories(matchMode, categoryIds);
                filters.add(f);
            }
        } else {
            withFalse();
        }
        return this;
    }

    @Override
    public DocumentQueryCondition withChoices(String itemId, MatchMode matchMode, int... optionIds) {
        if (optionIds.length > 0) {
            int iid = ctx.toItemId(itemId);
            ItemFilter f = new ItemFilter(iid, ctx.getItemType(iid)).setChoices(matchMode, optionIds);
            filters.add(f);
        } else {
            withFalse();
        }
        return this;
    }

    @Override
    public DocumentQueryCondition withChoices(String itemId, MatchMode matchMode, String... optionNames) {
        if (optionNames.length > 0) {
            // Option names are turned into option ids through the context first, then handled like
            // the int overload.
            int[] optionIds = ctx.getOptionIdsFromNames(itemId, optionNames);
            int iid = ctx.toItemId(itemId);
            ItemFilter f = new ItemFilter(iid, ctx.getItemType(iid)).setChoices(matchMode, optionIds);
            filters.add(f);
        } else {
            withFalse();
        }
        return this;
    }

    @Override
    public DocumentQueryCondition withNumberRange(String itemId, Number from, Number to) {
        if (from == null && to == null) {
            withTrue();
        } else {
            int iid = ctx.toItemId(itemId);
            ItemFilter f = new ItemFilter(iid, ctx.getItemType(iid)).setNumberRange(from, to);
            filters.add(f);
        }
        return this;
    }

    @Override
    public DocumentQueryCondition withDateRange(String itemId, Date from, Date to) {
        if (from == null && to == null) {
            withTrue();
        } else {
            int iid = ctx.toItemId(itemId);
            ItemFilter f = new ItemFilter(iid, ctx.getItemType(iid)).setDateRange(from, to);
            filters.add(f);
        }
        return this;
    }

    @Override
    public DocumentQueryCondition withText(String itemId, MatchMode matchMode, String keyword) {
        // A null or empty keyword adds constant false rather than a text filter.
        if (StringUtils.isNotEmpty(keyword)) {
            int iid = ctx.toItemId(itemId);
            ItemFilter f = new ItemFilter(iid, ctx.getItemType(iid)).setText(matchMode, keyword);
            filters.add(f);
        } else {
            withFalse();
        }
        return this;
    }

    @Override
    public DocumentQueryCondition withSearchCondition(DocumentQueryCondition extra) {
        // The extra condition's del flag is written into this condition's context before it is
        // stored, so the later setting wins when the contexts are shared.
        this.withDelFlag(extra.getDelFlag());
        // Only DocumentQueryConditionImpl instances are accepted; any other implementation fails
        // this cast with ClassCastException.
        subConditions.add((DocumentQueryConditionImpl) extra);
        return this;
    }

    @Override
    public DocumentQueryCondition withLockDateRange(Date from, Date to) {
        if (from == null && to == null) {
            withTrue();
        } else {
            // A lock filter built with null accounts and only the date bounds.
            LockFilter f = new LockFilter(null, from, to);
            filters.add(f);
        }
        return this;
    }

    @Override
    public DocumentQueryCondition withLockAccountId(int... accountIds) {
        if (accountIds.length > 0) {
            LockFilter f = new LockFilter(accountIds, null, null);
            filters.add(f);
        } else {
            withFalse();
        }
        return this;
    }

    @Override
    public DocumentQueryCondition withLock(boolean locked) {
        // Added unconditionally; no empty input can occur here.
        LockFilter f = new LockFilter(locked);
        filters.add(f);
        return this;
    }

    @Override
    public DocumentQueryCondition withDocLike(DocumentLikeBean like, boolean notExists) {
        DocLikeFilter f = new DocLikeFilter(like, notExists);
        filters.add(f);
        return this;
    }

    @Override
    public DocumentQueryCondition withNullItemData(String itemId) {
        // Matches records that have no data for the item; there is no empty check, so the item id
        // must resolve in the context.
        filters.add(new NotExistItemFilter(ctx.toItemId(itemId)));
        return this;
    }

    /**
     * Replaces any earlier keyword; for example keywords "a" and "b" give keyword "a b". The
     * keyword is only applied when buildSql runs.
     */
    public DocumentQueryCondition withFullTextSearch(MatchMode matchMode, String... keywords) {
        this.fullTextMatchMode = matchMode;
        this.keyword = Joiner.on(' ').join(keywords);
        return this;
    }

    @Override
    public DocumentQueryCondition withSql(String sql, List<? extends Object> binds) {
        // The SQL text and binds are stored as given and later used as a derived table by
        // buildRawSql.
        RawSqlFilter f = new RawSqlFilter(sql, binds);
        filters.add(f);
        return this;
    }

    @Override
    public DocumentQueryCondition withTrue() {
        // Constant filters are not rendered as SQL; the builders only test them to short-circuit
        // or skip.
        filters.add(new DocumentQueryConstantFilter(true));
        return this;
    }

    @Override
    public DocumentQueryCondition withFalse() {
        filters.add(new DocumentQueryConstantFilter(false));
        return this;
    }

    /**
     * 持っているデータを最適化する。
     * 
     * @return 最適化により結果的に定数になった場合はその定数
     */
    public Boolean optimize() {
        // The basic info is only folded when it holds something; a constant result is returned at
        // once and the sub-conditions are then left unflattened.
        if (basic.isNotEmpty()) {
            Boolean constant = basic.optimize();
            if (constant != null) {
                return constant;
            }
        }

        // Null is returned when nothing reduced to a constant, after sub-conditions have been
        // merged into this node where the logic allows.
        emerge();

        return null;
    }

    private void emerge() {
        // Lifts nested conditions into this node where that keeps the meaning, so fewer nested
        // queries are produced.
        if (subConditions.isEmpty()) {
            return;
        }

        // Lifted parts are gathered here and only added after the loop, because adding to
        // subConditions while its iterator is open would throw ConcurrentModificationException.
        List<BasicInfoFilter> basicInfoFilters = Lists.newArrayList();
        List<DocumentQueryFilter> iFilters = Lists.newArrayList();
        List<DocumentQueryConditionImpl> subConds = Lists.newArrayList();

        for (Iterator<DocumentQueryConditionImpl> it = subConditions.iterator(); it.hasNext();) {
            DocumentQueryConditionImpl c = it.next();
            // The child is flattened first, so its own lifted parts are already in its lists when
            // it is checked below.
            c.emerge();

            // A child with a full-text keyword stays nested, because buildSql applies the
            // keyword's record ids to that child only.
            if (c.keyword != null) {
                continue;
            }
            // A child with the same mode is absorbed whole: AND(a, AND(b, c)) becomes AND(a, b,
            // c).
            if (useAnd == c.useAnd) {
                basicInfoFilters.add(c.basic);
                iFilters.addAll(c.filters);
                subConds.addAll(c.subConditions);
                it.remove();
            } else if (c.basic.isEmpty() && c.subConditions.isEmpty() && c.filters.size() == 1) {
                iFilters.addAll(c.filters);
                it.remove();
            } else if (c.basic.isEmpty() && c.subConditions.size() == 1 && c.filters.isEmpty()) {
                subConds.addAll(c.subConditions);
                it.remove();
            }
        }

        basic.addAll(basicInfoFilters);
        filters.addAll(iFilters);
        subConditions.addAll(subConds);
    }

    /**
     * 持っているデータが完全に空かどうか確認
     * 
     * @return 空ならtrue。そうでないならfalse
     */
    public boolean isEmpty() {
        return basic.isEmpty() && filters.isEmpty() && subConditions.isEmpty() && StringUtils.isEmpty(keyword);
    }

    public SqlResult buildSql(List<Object> binds, List<DocumentQuerySorter> sorters) throws Exception {
        // An empty AND node matches everything and an empty OR node matches nothing, the
        // identities of those operators.
        if (basic.isEmpty() && filters.isEmpty() && subConditions.isEmpty() && StringUtils.isEmpty(keyword)) {
            // 空の条件は、ANDなら定数true、ORなら定数falseになる
            return useAnd ? new SqlResult(true) : new SqlResult(false);
        }

        if (keyword != null) {
            long[] recordIds;
            // A full-text result already cached in the context is reused; otherwise the search
            // runs with this node's match mode and keyword.
            if (ctx.getFullTextSearchResult() == null) {
                recordIds = ctx.getFullTextRecordIds(fullTextMatchMode, keyword);
            } else {
                recordIds = ctx.getFullTextSearchResult();
            }
            // With no hits an OR node adds nothing, so the keyword simply contributes no records
            // to the union.
            if (recordIds.length == 0) {
                // 全文検索コンポーネントの検索結果が0件だった場合
                if (useAnd) {
                    // 全体でも0件になるので、falseを返す。
                    return new SqlResult(false);
                }
            } else {
                // 全文検索の結果のrecord_idで絞り込む
                this.withRecordIds(recordIds);
            }
        }

        return useAnd ? buildAndSql(binds, sorters) : buildOrSql(binds, sorters);
    }

    private SqlResult buildOrSql(List<Object> binds, List<DocumentQuerySorter> sorters) throws Exception {
        // Binds are gathered locally and handed to the caller only at the end, so an early
        // constant-true return leaves the caller's list unchanged.
        List<Object> subBinds = Lists.newArrayList();
        List<String> filtSqlList = Lists.newArrayList();

        // Deletion info and the remaining basic info are rendered as separate branches of the
        // union.
        if (basic.hasDelInfo()) {
            filtSqlList.add(basic.buildDelInfoSql(ctx, subBinds));
        }

        if (basic.hasBasicInfo()) {
            filtSqlList.add(basic.buildSql(ctx, subBinds, sorters));
        }
        for (DocumentQueryFilter f : filters) {
            if (f instanceof DocumentQueryConstantFilter) {
                if (((DocumentQueryConstantFilter) f).isTrue()) {
                    // 定数trueにヒットしたので、検索条件全体が完全にヒットして、以降の検索条件の比較が不要
                    return new SqlResult(true);
                }
                // 定数falseは結果（空集合）に影響しない
            } else {
                String sql;

                // A filter on a doc-table column is wrapped in a DocFilter so it is rendered
                // against that table together with the sorters.
                if (ctx.isNotTrivialDocTableColumn(f)) {
                    sql = new DocFilter(f).buildSql(ctx, subBinds, sorters);
                } else {
                    sql = f.buildSql(ctx, subBinds);
                }
                // A filter that renders to an empty string adds no branch.
                if (StringUtils.isNotEmpty(sql)) {
                    filtSqlList.add(sql);
                }
            }
        }
        for (DocumentQueryConditionImpl c : subConditions) {
            // The child takes the context's current del flag before it builds its SQL.
            c.withDelFlag(ctx.getDelFlag());
            // Each child gets its own bind list so that a child returning an empty SQL leaves no
            // stray binds behind.
            List<Object> cBinds = Lists.newArrayList();
            SqlResult r = c.buildSql(cBinds, sorters);
            if (r.isTrue()) {
                // 定数trueにヒットしたので、検索条件全体が完全にヒットして、以降の検索条件の比較が不要
                return r;
            } else if (r.isFalse()) {
                // 定数falseは結果（空集合）に影響しないので、全体として除く
            } else {
                if (StringUtils.isNotEmpty(r.sql)) {
                    filtSqlList.add(r.sql);
                    subBinds.addAll(cBinds);
                }
            }
        }

        String resultSql;
        if (!filtSqlList.isEmpty()) {
            // One branch is used as is; several become, for example, "(A) union all (B)", so a
            // record id can appear more than once.
            if (filtSqlList.size() == 1) {
                resultSql = filtSqlList.get(0);
            } else {
                // 複数の要素のunionによる
                List<String> quotedFiltSqlList = Lists.newArrayList();
                for (String sql : filtSqlList) {
                    quotedFiltSqlList.add(String.format("(%s)", sql));
                }
                // union
                resultSql = Joiner.on(" union all ").join(quotedFiltSqlList);
            }
        } else {
            // この時点で filtSqlList は空
            resultSql = null; // trueとfalseでないとき、nullを返す仕様
        }

        // Binds are appended in branch order, matching the order of their placeholders in the
        // union.
        binds.addAll(subBinds);
        return new SqlResult(resultSql);
    }

    private SqlResult buildAndSql(List<Object> binds, List<DocumentQuerySorter> sorters) throws Exception {

        // Each entry is one group of item filters that becomes one query; groups are later joined
        // on record_id.
        List<Collection<ItemFilter>> isotopicFilterList = Lists.newArrayList();
        List<RawSqlFilter> sqls = Lists.newArrayList();
        List<NotExistItemFilter> nons = Lists.newArrayList();
        LockFilter lock = null;
        List<DocLikeFilter> likeFilters = Lists.newArrayList();
        List<MinusItemFilter> minus = Lists.newArrayList();
        List<DocFilter> docFilters = Lists.newArrayList();

        // 項目IDごとに検索条件をまとめる
        Multimap<Integer, ItemFilter> itemFiltersMap = LinkedHashMultimap.create();

        for (DocumentQueryFilter f : filters) {
            // In AND, a constant true changes nothing, while a constant false makes the whole node
            // false at once.
            if (f instanceof DocumentQueryConstantFilter) {
                if (((DocumentQueryConstantFilter) f).isTrue()) {
                    // 定数trueは結果（非空集合）に影響しない
                } else {
                    // 定数falseにヒットしたので、検索条件全体が完全にヒットしないことがすでに確定でき、以降の検索条件の比較が不要
                    return new SqlResult(false);
                }
            } else if (ctx.isNotTrivialDocTableColumn(f)) {
                docFilters.add(new DocFilter(f));
            } else if (f instanceof ItemFilter) {
                ItemFilter ifilt = (ItemFilter) f;
                itemFiltersMap.put(ifilt.itemId, ifilt);
            } else if (f instanceof NotExistItemFilter) {
                nons.add((NotExistItemFilter) f);
            } else if (f instanceof LockFilter) {
                // Several lock filters are merged into one; a merge result of FALSE means the lock
                // conditions contradict each other.
                if (lock == null) {
                    lock = (LockFilter) f;
                } else {
                    Boolean constant = lock.merge((LockFilter) f);
                    if (constant == Boolean.FALSE) {
                        // 複数のLockFilter間の検索条件はAND結合であり、その合併において定数falseが得られたので、
                        // 検索条件全体が完全にヒットしないことがすでに確定でき、以降の検索条件の比較が不要
                        return new SqlResult(false);
                    }
                }
            } else if (f instanceof DocLikeFilter) {
                likeFilters.add((DocLikeFilter) f);
            } else if (f instanceof RawSqlFilter) {
                sqls.add((RawSqlFilter) f);
            } else if (f instanceof MinusItemFilter) {
                minus.add((MinusItemFilter) f);
            } else {
                throw new UnsupportedOperationException("filter not implemented for class " + f.getClass().getName());
            }
        }

        // データタイプごとに、同じ項目の条件をまとめるか個別にするかを決める
        for (Integer itemId : itemFiltersMap.keySet()) {
            // A dynamically changeable label is grouped by the data type it currently holds.
            ItemTypes type = ctx.getItemType(itemId);
            if (type == ItemTypes.DynaChangeableLabel) {
                type = ctx.getDynaChangeableLabelDataType(itemId);
            }
            Collection<ItemFilter> fs = itemFiltersMap.get(itemId);

            // For the first group of types all conditions on one item go in a single query, so one
            // data row must satisfy them all; for the second group each condition becomes its own
            // query, and the queries are joined on record_id.
            switch (type) {
                case Number:
                case Radio:
                case Select:
                case Date:
                case AccountChoice:
                case DataRecordSelector:
                    isotopicFilterList.add(fs);
                    break;
                case CheckBox:
                case Text:
                case LongText:
                case Counter:
                case SelectInput:
                case Link:
                case AccountList:
                case Category:
                case DocLink:
                    for (ItemFilter f : fs) {
                        isotopicFilterList.add(ImmutableList.of(f));
                    }
                    break;
                default:
                    // Any other item type cannot be searched and stops the build.
                    throw new RuntimeException("unsupported search item=" + itemId + ", type=" + type);
            }
        }

        // A copy is used so the clear calls below do not change this node's own basic info;
        // clearing marks each part as already placed in some query.
        BasicInfoFilter base = basic.copy();
        List<String> individualSqls = Lists.newArrayList();

        // Alias of the first query in the join; the outer select takes record_id and sorter
        // columns from it.
        String firstAlias = null;
        // Set once a query has received the sorters, so later queries get null and the sort
        // columns are produced only once.
        boolean sorterExausted = false;
        boolean hasDocSorter = false;
        if (CollectionUtils.isNotEmpty(sorters)) {
            hasDocSorter = Iterables.any(sorters, new Predicate<DocumentQuerySorter>() {

                public boolean apply(DocumentQuerySorter input) {
                    return input.hybrid;
                }

            });
        }
        boolean hasRecordSorter = false;

        if (ctx.isHybrid()) {
            boolean firstAliasIsH;
            // Doc-table filters or basic info put the doc-table query first.
            if (CollectionUtils.isNotEmpty(docFilters) || base.isNotEmpty()) {
                firstAliasIsH = true;
            } else {
                if (hasDocSorter) {
                    // With only a doc sorter, the doc-table query is skipped when no item or raw
                    // filters exist and every child is itself doc-table based.
                    if (CollectionUtils.isEmpty(isotopicFilterList) && CollectionUtils.isEmpty(sqls) && isAllSubConditionHybrid()) {
                        firstAliasIsH = false;
                    } else {
                        firstAliasIsH = true;
                    }
                } else {
                    firstAliasIsH = false;
                }
            }
            if (firstAliasIsH) {
                firstAlias = "h";
                // The doc-table query also consumes the basic info and the sorters, so base is
                // cleared.
                individualSqls.add(buildHybridSql(binds, base, docFilters, sorters));
                sorterExausted = true;
                base.clear(); // BasicInfoFilter は処理済み
            }
        } else {

            if (CollectionUtils.isNotEmpty(sorters)) {
                hasRecordSorter = Iterables.any(sorters, new Predicate<DocumentQuerySorter>() {

                    public boolean apply(DocumentQuerySorter input) {
                        // A record sorter sorts on basic info other than the record id.
                        return input.isBasicInfo() && input.basicInfoKey != BasicInfo.RECORD_ID;
                    }

                });
            }

            boolean firstAliasIsR;

            // The record-table query goes first when the basic info needs it, or when record
            // sorters exist and raw SQL is present or not every child covers the record table.
            if (base.isNotTrivial()) {
                firstAliasIsR = true;
            } else if (hasRecordSorter) {
                if (CollectionUtils.isEmpty(sqls) && isAllSubConditionRecordIncluded()) {
                    firstAliasIsR = false;
                } else {
                    firstAliasIsR = true;
                }
            } else {
                firstAliasIsR = false;
            }

            if (firstAliasIsR) {
                firstAlias = "r";
                // This query also takes in the not-exist, lock and like conditions, so those
                // holders are cleared after it.
                individualSqls.add(buildRecordSql(binds, base, nons, lock, sorters, likeFilters));
                // 対応済み
                base.clear();
                nons.clear();
                if (lock != null) {
                    lock = null;
                }
                sorterExausted = true;
            }

        }

        // Basic info that the branches above did not place still needs a record-table query of its
        // own.
        if (base.isNotTrivial()) {
            firstAlias = "r";
            individualSqls.add(buildRecordSql(binds, base, nons, lock, sorterExausted ? null : sorters, likeFilters));
            base.clear();
            nons.clear();
            if (lock != null) {
                lock = null;
            }
            sorterExausted = true;
        }

        // Only deletion info is left, and it gets its own query.
        if (base.hasDelInfo()) {
            individualSqls.add(base.buildDelInfoSql(ctx, binds));
            base.clear();
        }
        // The first item query also carries any remaining record ids, not-exist and lock
        // conditions; clearing them afterwards keeps later queries from repeating them.
        for (Collection<ItemFilter> fs : isotopicFilterList) {

            String sql = buildItemSql(binds, fs, base, nons, lock);
            // An empty string, as from a refer-master item with no clauses, adds no query.
            if (StringUtils.isNotEmpty(sql)) {
                individualSqls.add(sql);
            }

            base.clear();
            nons.clear();
            if (lock != null) {
                lock = null;
            }
        }

        for (RawSqlFilter sql : sqls) {
            // An empty raw SQL filter can match nothing, so the whole AND node is false.
            if (sql.isEmpty()) {
                return new SqlResult(false);
            }
            individualSqls.add(buildRawSql(binds, sql, base, nons, lock));
            base.clear();
            nons.clear();
            if (lock != null) {
                lock = null;
            }
        }

        // Leftover record-id, not-exist, lock or like conditions that no earlier query absorbed
        // are placed in one more record-table query.
        if (base.isRecordIdOnly() || !nons.isEmpty() || lock != null || !likeFilters.isEmpty()) {
            individualSqls.add(buildRecordSql(binds, base, nons, lock, sorterExausted ? null : sorters, likeFilters));
            base.clear();
            nons.clear();
            if (lock != null) {
                lock = null;
            }
            sorterExausted = true;
        }

        for (DocumentQueryCondition c : subConditions) {
            c.withDelFlag(ctx.getDelFlag());
            // Children write straight into the caller's binds; sorters go only to the first of
            // them when no earlier query has used them.
            SqlResult r = c.buildSql(binds, sorterExausted ? null : sorters);
            if (r.isFalse()) {
                // 定数falseにヒットしたので、検索条件全体が完全にヒットしないことがすでに確定できる
                return r;
            } else if (StringUtils.isNotEmpty(r.sql)) {
                individualSqls.add(r.sql);
            }
        }
        if (individualSqls.isEmpty()) {
            // 条件のSQLがひとつもないときは、del_flagのみで絞り込む
            individualSqls.add(base.buildDelFlagSql(ctx, binds));
        }
        List<String> filtSqlList = Lists.newArrayList();
        // A single query needs no join.
        if (individualSqls.size() == 1) {
            filtSqlList.add(individualSqls.get(0));
        } else {
            // With two queries A and B and no alias chosen, the result reads "select f0.record_id
            // from (A) f0 join (B) f1 on f0.record_id=f1.record_id"; a chosen "r" or "h" alias
            // replaces only the first one.
            int index = 0;
            for (String sql : individualSqls) {
                if (index == 0) {
                    if (firstAlias == null) {
                        firstAlias = "f0";
                    }
                    // Distinct is used when children exist, since a child such as an OR union all
                    // can return a record id more than once.
                    boolean needDistinct = CollectionUtils.isNotEmpty(subConditions);
                    List<String> flds = Lists.newArrayList(String.format("%s.record_id", firstAlias));

                    // Sorter columns are taken from the first alias so they reach the outer
                    // select; doc sorters apply in hybrid mode and record sorters otherwise.
                    if (ctx.isHybrid() && hasDocSorter) {
                        for (DocumentQuerySorter sorter : sorters) {
                            if (sorter.hybrid) {
                                flds.addAll(sorter.pickupHybridSorterFields(ctx, firstAlias));
                            }
                        }
                    }
                    if (!ctx.isHybrid() && hasRecordSorter) {
                        for (DocumentQuerySorter sorter : sorters) {
                            if (sorter.isBasicInfo() && sorter.basicInfoKey != BasicInfo.RECORD_ID) {
                                flds.addAll(sorter.pickupRecordSorterFields(ctx, firstAlias));
                            }
                        }
                    }
                    filtSqlList.add(String.format("%s %s from (%s) %s", needDistinct ? "select distinct"
                            : "select", Joiner.on(", ").join(flds), sql, firstAlias));
                } else {
                    String alias = "f" + index;
                    filtSqlList.add(String.format("(%s) %s on %s.record_id=%s.record_id",
                            sql,
                            alias,
                            firstAlias, alias));
                }
                index++;
            }
        }

        // The joined parts are handed to wrapSqlWithMinus, which adds any minus filters after
        // them.
        return new SqlResult(wrapSqlWithMinus(minus, binds, filtSqlList.toArray(new String[filtSqlList.size()])));
    }

    /**
     * True when every child works on the doc table alone; a child without filters is judged by its
     * own children, and no children at all gives true.
     */
    private boolean isAllSubConditionHybrid() {
        for (DocumentQueryConditionImpl c : subConditions) {
            if (CollectionUtils.isNotEmpty(c.filters)) { // 条件が一つ以上あるときのみ
                for (DocumentQueryFilter f : c.filters) {
                    // One filter outside the doc table is enough for false; a child's own
                    // sub-conditions are not checked when it has filters.
                    if (!ctx.isNotTrivialDocTableColumn(f)) {
                        return false;
                    }
                }
            } else {
                if (!c.isAllSubConditionHybrid()) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isAllSubConditionRecordIncluded() {
        // No children means nothing can supply the record-table columns, so the answer is false.
        if (subConditions.isEmpty()) {
            return false;
        }

        for (DocumentQueryConditionImpl c : subConditions) {
            if (CollectionUtils.isNotEmpty(c.filters)) {
                // 条件が一つ以上あるときのみ
                if (c.useAnd) {
                    // For the first AND child that has filters, its answer is returned at once:
                    // true when one of its filters is non-trivial basic info; later children are
                    // not checked.
                    return Iterables.any(c.filters, new Predicate<DocumentQueryFilter>() {

                        public boolean apply(DocumentQueryFilter input) {
                            return (input instanceof BasicInfoFilter) && ((BasicInfoFilter) input).isNotTrivial();
                        }

                    });
                } else {
                    // OR条件では、すべての条件がBasicInfoFilterのときのみ対象とする
                    boolean isAllFilterBeRecordFilter = Iterables.all(c.filters, new Predicate<DocumentQueryFilter>() {

                        public boolean apply(DocumentQueryFilter input) {
                            return (input instanceof BasicInfoFilter);
                        }

                    });
                    if (!isAllFilterBeRecordFilter) {
                        return false;
                    }
                }
            } else {
                // A child without filters is judged by its own children.
                if (!c.isAllSubConditionRecordIncluded()) {
                    return false;
                }
            }
        }

        return true;
    }

    private String buildHybridSql(List<Object> binds, BasicInfoFilter base, List<DocFilter> docFilters,
            List<DocumentQuerySorter> sorters) {
        // The select always starts with record_id, followed by the innermost columns of each doc
        // sorter, whose binds come first because they appear first in the text.
        List<String> selectedFields = Lists.newArrayList("record_id");
        if (CollectionUtils.isNotEmpty(sorters)) {
            for (DocumentQuerySorter sorter : sorters) {
                if (sorter.hybrid) {
                    selectedFields.addAll(sorter.getHybridInnerMostSelectedFields(ctx, binds));
                }
            }
        }

        // The del flag is written as a literal 1 for DELETED and 0 otherwise, giving for example
        // "select record_id from <doc table> where del_flag=0 and ...".
        List<String> wheres = Lists.newArrayList(String.format("del_flag=%d",
                ctx.getDelFlag() == DelFlag.DELETED ? 1 : 0));
        wheres.addAll(base.buildConditionClause(ctx, binds));

        for (DocFilter f : docFilters) {
            wheres.addAll(f.buildConditionClause(ctx, binds));
        }

        return String.format("select %s from %s where %s",
                Joiner.on(", ").join(selectedFields),
                ctx.getDocTable(),
                Joiner.on(" and ").join(wheres));
    }

    private String wrapSqlWithMinus(List<MinusItemFilter> minus, List<Object> binds, String... filterSqls) {
        // Without minus filters the parts are joined with " join ", and no parts at all gives
        // null.
        if (minus.isEmpty()) {
            // minusなし
            if (filterSqls == null || filterSqls.length == 0) {
                return null;
            } else {
                // 複数のSQLをjoinで結合する
                return Joiner.on(" join ").join(filterSqls);
            }
        }

        // minusあり
        List<String> minusSqlList = Lists.newArrayList();
        for (MinusItemFilter f : minus) {
            // Minus binds are appended after all filter binds, matching their place after the
            // filter SQL in the text.
            minusSqlList.add(f.buildSql(ctx, binds));
        }

        // The main query becomes the left operand: a single part as is, several wrapped as "select
        // record_id from (...)", and none becomes every record with the current del flag; the
        // result reads "A minus M1 minus M2".
        if (filterSqls.length > 0) {
            if (filterSqls.length == 1) {
                minusSqlList.add(0, filterSqls[0]);
            } else {
                minusSqlList.add(0,
                        String.format("select record_id from (%s)", Joiner.on(" join ").join(filterSqls)));
            }
        } else {
            minusSqlList.add(0,
                    String.format("select record_id from %s where del_flag=%d",
                    ctx.getRecordTable(),
                    ctx.getDelFlag() == DelFlag.DELETED ? 1 : 0));
        }

        return Joiner.on(" minus ").join(minusSqlList);
    }

    private String buildItemSql(List<Object> binds, Collection<ItemFilter> fs, BasicInfoFilter base,
            List<NotExistItemFilter> nons, LockFilter lock) {
        // Callers always pass a group made from at least one filter.
        assert !fs.isEmpty();

        boolean includeMasterFilter = false;
        boolean includeReferToMasterFilter = false;

        for (ItemFilter f : fs) {
            if (ctx.isMasterItem(f.itemId)) {
                includeMasterFilter = true;
            } else if (ctx.isMasterReferItem(f.itemId)) {
                includeReferToMasterFilter = true;
            }
        }

        // A master item switches to a master-table query; record-id clauses are added only when
        // the basic info holds something.
        if (includeMasterFilter) {
            List<String> wheres = Lists.newArrayList(ItemFilter.buildMasterItemCommonConditionClauses(ctx, binds));
            if (base.isNotEmpty()) {
                wheres.addAll(base.buildRecordIdConditionClause(binds));
            }
            String hostAlias = "t";
            for (NotExistItemFilter f : nons) {
                wheres.add(f.buildConditionClause(ctx, binds, hostAlias));
            }
            if (lock != null) {
                wheres.add(lock.buildConditionClause(ctx, binds, hostAlias));
            }
            // Each filter's master view column key names a master table to join.
            List<String> masterColumns = FluentIterable.from(fs).transform(new Function<ItemFilter, String>() {
                @Override
                public String apply(ItemFilter f) {
                    MasterViewColumn column = ctx.getMasterViewColumn(f.itemId);
                    return column.getItemKey();
                }
            }).toList();

            List<String> masterTableJoins = Lists.newArrayList(ItemFilter.buildMasterItemTableJoinClauses(ctx,
                    masterColumns));
            List<String> masterConditon = Lists.newArrayList(ItemFilter.buildMasterConditionClause(ctx, binds, fs));
            MasterViewColumn mainColumn = ctx.getPrimaryMasterViewColumn();
            return ItemFilter.makeSelectRecordIdByMasterCondition(ctx, wheres, masterTableJoins, mainColumn,
                    masterConditon,
                    hostAlias);
        }

        List<String> wheres = null;
        if (includeReferToMasterFilter) {
            // The binder comes from the refer button of the last filter's item and is stored in
            // the context before the clauses are built.
            ItemFilter one = Iterables.getLast(fs);
            FormItem refItem = ctx.getCabinet().getForm().findItem(one.itemId);
            MasterReferItemWrapper refItemW = MasterReferItemWrapper.instance(refItem);
            DataRecordSelectorItem referButtonItem = refItemW.getReferButtonItem();
            Binder binder = referButtonItem.getBinder();
            ctx.setReferMasterBinder(binder);
            List<String> sql = ItemFilter.buildReferToMasterItemConditionClauses(ctx, binds, fs);
            // Null from the clause builder gives an empty string, which buildAndSql skips.
            if (sql == null) {
                return "";
            }
            wheres = Lists.newArrayList(sql);
            // Refer-master rows are limited by the del flag and by ver=0.
            wheres.addAll(BasicInfoFilter.buildDelFlagConditionClause(ctx));
            wheres.add("ver=0");
        } else {
            wheres = Lists.newArrayList(ItemFilter.buildConditionClause(ctx, binds, fs));
        }

        // record_idの条件があれば検索条件に追加する
        if (base.hasRecordIds()) {
            wheres.addAll(base.buildRecordIdConditionClause(binds));
        }
        String hostAlias = "t";
        for (NotExistItemFilter f : nons) {
            wheres.add(f.buildConditionClause(ctx, binds, hostAlias));
        }
        if (lock != null) {
            wheres.add(lock.buildConditionClause(ctx, binds, hostAlias));
        }

        // Distinct is used because one record can have several matching data rows.
        return String.format("select distinct record_id from %s %s where %s",
                ctx.getDataTable(),
                hostAlias,
                Joiner.on(" and ").join(wheres));
    }

    private String buildRawSql(List<Object> binds, RawSqlFilter raw, BasicInfoFilter base,
            List<NotExistItemFilter> nons, LockFilter lock) {
        assert raw != null;

        List<String> wheres = Lists.newArrayList();

        // The raw clause is built before the others so its binds come first, matching the raw
        // SQL's place before the where clause.
        String sql = raw.buildConditionClause(ctx, binds);
        // 検索元の条件が空の場合は無視する
        if (base.isNotEmpty()) {
            wheres.addAll(base.buildConditionClause(ctx, binds));
        }
        String hostAlias = "t";
        for (NotExistItemFilter f : nons) {
            wheres.add(f.buildConditionClause(ctx, binds, hostAlias));
        }
        if (lock != null) {
            wheres.add(lock.buildConditionClause(ctx, binds, hostAlias));
        }

        String ret;
        if (wheres.isEmpty()) {
            // The raw SQL becomes a derived table aliased t, so it must return a record_id column.
            ret = String.format("select record_id from (%s) %s", sql, hostAlias);
        } else {
            ret = String.format("select record_id from (%s) %s where %s",
                    sql,
                    hostAlias,
                    Joiner.on(" and ").join(wheres));
        }
        return ret;
    }

    private String buildRecordSql(List<Object> binds, BasicInfoFilter base, List<NotExistItemFilter> nons,
            LockFilter lock, List<DocumentQuerySorter> sorters, List<DocLikeFilter> likeFilters) {

        // Besides record_id, the innermost columns of each record sorter are selected so the outer
        // join can sort on them.
        List<String> selectedFields = Lists.newArrayList("record_id");
        if (CollectionUtils.isNotEmpty(sorters)) {
            for (DocumentQuerySorter sorter : sorters) {
                if (sorter.isBasicInfo() && sorter.basicInfoKey != BasicInfo.RECORD_ID) {
                    selectedFields.addAll(sorter.getRecordInnerMostSelectedFields(ctx, binds));
                }
            }
        }
        // The del flag clause always comes first, so the where clause is never empty.
        List<String> wheres = Lists.newArrayList(BasicInfoFilter.buildDelFlagConditionClause(ctx));
        if (base.isNotEmpty()) {
            wheres.addAll(base.buildConditionClause(ctx, binds));
        }
        String hostAlias = "a";
        for (NotExistItemFilter f : nons) {
            wheres.add(f.buildConditionClause(ctx, binds, hostAlias));
        }
        if (lock != null) {
            wheres.add(lock.buildConditionClause(ctx, binds, hostAlias));
        }
        // Each like filter is rendered as a not-exists clause against the record alias a.
        for (DocLikeFilter f : likeFilters) {
            wheres.add(f.buildNotExistsConditionClause(ctx, binds, hostAlias));
        }

        return String.format("select %s from %s %s where %s",
                Joiner.on(", ").join(selectedFields),
                ctx.getRecordTable(),
                hostAlias,
                Joiner.on(" and ").join(wheres));
    }

    /**
     * Merges another condition into this one; the keyword and match mode are overwritten even when
     * the other's are null, and a null argument does nothing.
     */
    void addCondition(DocumentQueryConditionImpl cond) {
        if (cond != null) {
            this.keyword = cond.keyword;
            this.fullTextMatchMode = cond.fullTextMatchMode;

            basic.add(cond.basic);
            filters.addAll(cond.filters);
            subConditions.addAll(cond.subConditions);

            this.withDelFlag(cond.getDelFlag());
        }
    }

    @Override
    public void validateMaxDepth(int max) throws IllegalArgumentException {
        // max counts the levels allowed including this one: with max 2 a child is fine, but a
        // grandchild receives 0 and throws.
        if (max == 0) {
            throw new IllegalArgumentException("too many nested DocSearchConditions");
        }
        for (DocumentQueryCondition c : subConditions) {
            c.validateMaxDepth(max - 1);
        }
    }

    @Override
    public DocumentQueryCondition withRecordIds(Collection<Long> recordIds) {
        // Longs.toArray throws NullPointerException on a null collection or a null element; the
        // same holds for Ints.toArray in the overloads below.
        return withRecordIds(Longs.toArray(recordIds));
    }

    @Override
    public DocumentQueryCondition withRegAccountId(Collection<Integer> accountIds) {
        return withRegAccountId(Ints.toArray(accountIds));
    }

    @Override
    public DocumentQueryCondition withLastUpdAccountId(Collection<Integer> accountIds) {
        return withLastUpdAccountId(Ints.toArray(accountIds));
    }

    @Override
    public DocumentQueryCondition withAccountIds(String itemId, MatchMode matchMode, Collection<Integer> accountIds) {
        return withAccountIds(itemId, matchMode, Ints.toArray(accountIds));
    }

    @Override
    public DocumentQueryCondition withCategories(String itemId, MatchMode matchMode, Collection<Long> categoryIds) {
        return withCategories(itemId, matchMode, Longs.toArray(categoryIds));
    }

    @Override
    public DocumentQueryCondition withChoices(String itemId, MatchMode matchMode, Collection<Integer> optionIds) {
        return withChoices(itemId, matchMode, Ints.toArray(optionIds));
    }

    @Override
    public DocumentQueryCondition withLockAccountId(Collection<Integer> accountIds) {
        return withLockAccountId(Ints.toArray(accountIds));
    }

    @Override
    public DocumentQueryConditionImpl withDataRecordIds(String itemId, long... refRecordId) {
        int iid = ctx.toItemId(itemId);
        ItemFilter f = new ItemFilter(iid, ctx.getItemType(iid)).setDataRecordIds(refRecordId);
        filters.add(f);
        return this;
    }

    @Override
    public DocumentQueryConditionImpl withLinkedDocument(String itemId, String linkedDocumentBinderId,
            long linkedDocumentRecordId) {
        // The binder id string is resolved through the context before the filter is built.
        Long bid = ctx.toBinderId(linkedDocumentBinderId);
        int iid = ctx.toItemId(itemId);
        ItemFilter f = new ItemFilter(iid, ctx.getItemType(iid)).setLinkedDocument(bid, linkedDocumentRecordId);
        filters.add(f);
        return this;
    }

    /**
     * The new condition shares this context and so the del flag; it is not added to this tree
     * until passed to withSearchCondition.
     */
    public DocumentQueryCondition newCondition(String method) {
        return new DocumentQueryConditionImpl(method, ctx);
    }

    /**
     * 削除ｱｶｳﾝﾄID(含まれるいずれの)で絞り込み条件を登録する。
     * 
     * @param accountIds
     *            削除ｱｶｳﾝﾄID
     * @return このメソッドを呼び出した複合条件自身
     */
    @Override
    public DocumentQueryCondition withDelAccountId(int... accountIds) {
        // An empty id list adds constant false, as the other account filters do.
        if (accountIds.length > 0) {
            basic.withDelAccountId(accountIds);
        } else {
            withFalse();
        }
        return this;
    }

    @Override
    public DocumentQueryCondition withDelAccountId(Collection<Integer> accountIds) {
        // Converted and sent to the int overload, so an empty collection also gives constant
        // false.
        this.withDelAccountId(Ints.toArray(accountIds));
        return this;
    }

    /**
     * 削除日時の範囲で絞り込み条件を登録する。
     * 
     * <p>
     * from と to が両方とも null の場合は、定数trueとして登録される。
     * </p>
     * 
     * @param from
     *            指定日時以降（指定した日時を含む）の条件とする場合は、その日時。省略したければnull
     * @param to
     *            指定日時以前（指定した日時を含む）の条件とする場合は、その日時。省略したければnull
     * @return このメソッドを呼び出した複合条件自身
     */
    @Override
    public DocumentQueryCondition withDelDateRange(Date from, Date to) {
        if (from == null && to == null) {
            withTrue();
        } else {
            basic.withDelDateRange(from, to);
        }
        return this;
    }

    /**
     * 絞り込み対象のdel_flagを設定する
     * 
     * @param delFlag
     *            検索対象のdel_flag
     * @return このメソッドを呼び出した複合条件自身
     */
    @Override
    public DocumentQueryCondition withDelFlag(DelFlag delFlag) {
        // Stored in the shared context, so this also sets the flag for every other condition built
        // on that context.
        ctx.setDelFlag(delFlag);
        return this;
    }

    /**
     * 絞り込み対象のdel_flagを取得する
     * 
     * @return 検索対象のdel_flag
     */
    @Override
    public DelFlag getDelFlag() {
        // Read from the context, so it reflects the last setting by any condition sharing it.
        return ctx.getDelFlag();
    }

}
