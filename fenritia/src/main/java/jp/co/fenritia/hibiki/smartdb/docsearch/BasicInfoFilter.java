/*
 * Collects conditions on a record's basic info through the with* methods and renders them as SQL
 * text plus positional bind values. The conditions cover record-id ranges and sets, the
 * registering and last-updating accounts and dates, and the deleting accounts and dates. buildSql
 * combines a del_flag test with the conditions from buildConditionClause, joined by AND or OR
 * according to useAnd. Deletion conditions are rendered separately, as a subquery on the delete
 * table. optimize may be called before rendering to collapse each list into one entry, and it
 * reports false when the AND conditions cannot all hold. Callers pass one binds list through, and
 * values are appended in the same order as their placeholders appear.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.soap.smartdb.BasicInfo;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BasicInfoFilter implements DocumentQueryFilter, Serializable {
	private static final long serialVersionUID = 7695584503710076172L;
	private static Log log = LogFactory.getLog(BasicInfoFilter.class);
	
	/**
	 * Each list holds one entry per with* call. When rendered, every entry becomes its own
	 * condition, and these are combined with the rest by AND or OR.
	 */
	private final List<NullableLongRange>	recordIdRanges;
	private final List<long[]>				recordIdSets;
	
	private final List<int[]>				regAccountIdSets;
	private final List<int[]>				lastUpdAccountIdSets;
	private final List<NullableDateRange>	regDateRanges;
	private final List<NullableDateRange>	lastUpdDateRanges;
	// 論理削除アカウントIDと日付の範囲
	private final List<int[]>				delAccountIdSets;
	private final List<NullableDateRange>	delDateRanges;
	
	/**
	 * True joins every condition with AND and makes optimize intersect the sets. False joins them
	 * with OR and makes optimize take unions.
	 */
	final boolean useAnd;
	
	public BasicInfoFilter(boolean useAnd) {
		this.useAnd = useAnd;
		recordIdRanges = Lists.newArrayList();
		recordIdSets = Lists.newArrayList();
		lastUpdAccountIdSets = Lists.newArrayList();
		lastUpdDateRanges = Lists.newArrayList();
		regAccountIdSets = Lists.newArrayList();
		regDateRanges = Lists.newArrayList();
		delAccountIdSets = Lists.newArrayList();
		delDateRanges = Lists.newArrayList();
	}
	/**
	 * Any method string other than "and" in any letter case, null included, gives an OR filter.
	 */
	public BasicInfoFilter(String method) {
		this(StringUtils.equalsIgnoreCase(method, "and"));
	}
	
	public boolean isNotEmpty() {
		return !isEmpty();
	}
	
	/**
	 * Looks at all eight lists, the deletion ones included. hasBasicInfo and isTrivial each look
	 * at fewer lists.
	 */
	public boolean isEmpty() {
		return recordIdRanges.isEmpty() &&
			recordIdSets.isEmpty() &&
			lastUpdAccountIdSets.isEmpty() &&
			lastUpdDateRanges.isEmpty() &&
			regAccountIdSets.isEmpty() &&
			regDateRanges.isEmpty()	&&
			delAccountIdSets.isEmpty() &&
			delDateRanges.isEmpty();
	}
	
	// record_id, lastUpdAccouuntId, lastUpdDateRange, regAccount, regDateRangeのいずれかの条件が設定されている場合
	public boolean hasBasicInfo() {
		return !recordIdRanges.isEmpty() ||
			!recordIdSets.isEmpty() ||
			!lastUpdAccountIdSets.isEmpty() ||
			!lastUpdDateRanges.isEmpty() ||
			!regAccountIdSets.isEmpty() ||
			!regDateRanges.isEmpty();
	}
	
	/**
	 * True when record ids are set and no registration or update account or date condition is set.
	 * Deletion conditions are not checked.
	 */
	public boolean isRecordIdOnly() {
		boolean recordIdNotEmpty = (hasRecordIds());
		return (recordIdNotEmpty &&
				regAccountIdSets.isEmpty() &&
				lastUpdAccountIdSets.isEmpty() &&
				regDateRanges.isEmpty() &&
				lastUpdDateRanges.isEmpty());
	}
	
	public boolean hasRecordIds() {
		return (!recordIdRanges.isEmpty() ||
				 !recordIdSets.isEmpty());
	}
	
	/**
	 * 論理削除のアカウントIDまたは日付の範囲の条件を含む場合
	 */
	public boolean hasDelInfo() {
		return (!delAccountIdSets.isEmpty() || !delDateRanges.isEmpty());
	}
	
	/**
	 * Ignores record ids and deletion conditions. Only the registration and update account and
	 * date lists make a filter non-trivial.
	 */
	public boolean isTrivial() {
		return regAccountIdSets.isEmpty() &&
				lastUpdAccountIdSets.isEmpty() &&
				regDateRanges.isEmpty() &&
				lastUpdDateRanges.isEmpty();
	}
	public boolean isNotTrivial() {
		return !isTrivial();
	}
	
	@Override
	public String buildSql(DocumentQueryContext ctx, List<Object> binds) {
		List<String> filtList = Lists.newArrayList(buildDelFlagConditionClause(ctx));
		
		List<String> words = buildConditionClause(ctx, binds);
		
		// With no conditions the query gets "1=0", so an empty filter selects nothing rather than
		// every row with the given del_flag.
		if (words.isEmpty()) {
			filtList.add("1=0");
		} else if (useAnd || words.size() <= 1) {
			filtList.addAll(words);
		} else {
			// Several OR conditions are wrapped in parentheses so the outer AND with del_flag
			// applies to all of them. For example, two words give "select record_id from T where
			// del_flag=0 and (upd_account = ? or reg_account = ?)".
			filtList.add(String.format("(%s)", Joiner.on(" or ").join(words)));
		}
		
		return String.format("select record_id from %s where %s", ctx.getRecordTable(),
				Joiner.on(" and ").join(filtList));
	}
	
	/*
	 * record_idに加えて、ソート条件に必要な項目も選択する。
	 */
	public String buildSql(DocumentQueryContext ctx, List<Object> binds, List<DocumentQuerySorter> sorters) {
		// Sorter fields are gathered before buildConditionClause runs, so any binds they add come
		// before the where-clause binds, matching the order of placeholders in the final text.
		List<String> selectedFields = Lists.newArrayList("record_id");
		if (CollectionUtils.isNotEmpty(sorters)) {
			for (DocumentQuerySorter sorter: sorters) {
				// record_id is already the first selected field, so such a sorter adds nothing.
				if (sorter.basicInfoKey == BasicInfo.RECORD_ID) {
					// record_idは渡す必要がありません
				} else if (ctx.isHybrid() && sorter.hybrid) {
					selectedFields.addAll(sorter.getHybridInnerMostSelectedFields(ctx, binds));
				} else if (sorter.isBasicInfo() && sorter.basicInfoKey != BasicInfo.RECORD_ID) {
					selectedFields.addAll(sorter.getRecordInnerMostSelectedFields(ctx, binds));
				}
			}
		}
		List<String> filtList = Lists.newArrayList(buildDelFlagConditionClause(ctx, null));
		
		List<String> words = buildConditionClause(ctx, binds);
		
		if (words.isEmpty()) {
			filtList.add("1=0");
		} else if (useAnd || words.size() <= 1) {
			filtList.addAll(words);
		} else {
			filtList.add(String.format("(%s)", Joiner.on(" or ").join(words)));
		}
		
		// Hybrid contexts read from the document table instead of the record table.
		return String.format("select %s from %s where %s",
				Joiner.on(", ").join(selectedFields),
				ctx.isHybrid() ? ctx.getDocTable() : ctx.getRecordTable(),
				Joiner.on(" and ").join(filtList));
	}
	
	/**
	 * Returns one condition string per entry, in the order record ids, update dates, update
	 * accounts, registration dates, registration accounts, each adding its binds as it goes.
	 * Deletion conditions are not included here.
	 */
	List<String> buildConditionClause(DocumentQueryContext ctx, List<Object> binds) {
		List<String> filtList = Lists.newArrayList();
		filtList.addAll(buildRecordIdConditionClause(binds));

		if (CollectionUtils.isNotEmpty(lastUpdDateRanges)) {
			for (NullableDateRange r : lastUpdDateRanges) {
				Date min = r.getMin();
				Date max = r.getMax();
				// Date ranges are half-open: min is inclusive and max exclusive, both bound as
				// strings from DocumentQueryConverter.toDateString. A range with both ends null
				// adds no condition.
				if (min != null && max != null) {
					filtList.add("upd_date >= ? and upd_date < ?");
					binds.add(DocumentQueryConverter.toDateString(min));
					binds.add(DocumentQueryConverter.toDateString(max));
				} else if (min != null) {
					filtList.add("upd_date >= ?");
					binds.add(DocumentQueryConverter.toDateString(min));
				} else if (max != null) {
					filtList.add("upd_date < ?");
					binds.add(DocumentQueryConverter.toDateString(max));
				}
			}
		}
		if (CollectionUtils.isNotEmpty(lastUpdAccountIdSets)) {
			for (int[] lastUpdAccountIds: lastUpdAccountIdSets) {
				// A null array renders a condition that is never true.
				if (lastUpdAccountIds == null) {
					filtList.add("1=0");
				} else if (lastUpdAccountIds.length == 1) {
					filtList.add("upd_account = ?");
					binds.add(lastUpdAccountIds[0]);
				} else {
					StringBuilder sb = new StringBuilder();
					// Two or more ids, or none, go to WhereinClipper together with the column name
					// and binds, and whatever it writes into sb becomes the condition.
					WhereinClipper.singleton.makeSQL(Ints.asList(lastUpdAccountIds), "upd_account", sb, binds);
					filtList.add(sb.toString());
				}
			}
		}
		if (CollectionUtils.isNotEmpty(regDateRanges)) {
			for (NullableDateRange r : regDateRanges) {
				Date min = r.getMin();
				Date max = r.getMax();
				if (min != null && max != null) {
					filtList.add("reg_date >= ? and reg_date < ?");
					binds.add(DocumentQueryConverter.toDateString(min));
					binds.add(DocumentQueryConverter.toDateString(max));
				} else if (min != null) {
					filtList.add("reg_date >= ?");
					binds.add(DocumentQueryConverter.toDateString(min));
				} else if (max != null) {
					filtList.add("reg_date < ?");
					binds.add(DocumentQueryConverter.toDateString(max));
				}
			}
		}
		if (CollectionUtils.isNotEmpty(regAccountIdSets)) {
			for (int[] regAccountIds: regAccountIdSets) {
				if (regAccountIds == null) {
					filtList.add("1=0");
				} else if (regAccountIds.length == 1) {
					filtList.add("reg_account = ?");
					binds.add(regAccountIds[0]);
				} else {
					StringBuilder sb = new StringBuilder();
					WhereinClipper.singleton.makeSQL(Ints.asList(regAccountIds), "reg_account", sb, binds);
					filtList.add(sb.toString());
				}
			}
		}
		return filtList;
	}
	
	/**
	 * Record-id ranges are closed at both ends, unlike the date ranges. For example, min 10 and
	 * max 20 bind 10 and 20 to "record_id between ? and ?". buildDelInfoSql reuses this method
	 * with its own bind list.
	 */
	public List<String> buildRecordIdConditionClause(List<Object> binds) {
		List<String> filtList = Lists.newArrayList();
		if (CollectionUtils.isNotEmpty(recordIdRanges)) {
			for (NullableLongRange r : recordIdRanges) {
				Long min = r.getMin();
				Long max = r.getMax();
				if (min != null) {
					if (max != null) {
						filtList.add("record_id between ? and ?");
						binds.add(min);
						binds.add(max);
					} else {
						filtList.add("record_id >= ?");
						binds.add(min);
					}
				} else if (max != null) {
					filtList.add("record_id <= ?");
					binds.add(max);
				}
			}
		}
		if (CollectionUtils.isNotEmpty(recordIdSets)) {
			for (long[] recordIds: recordIdSets) {
				if (recordIds == null) {
					filtList.add("1=0");
				} else if (recordIds.length == 1) {
					filtList.add("record_id = ?");
					binds.add(recordIds[0]);
				} else {
					StringBuilder sb = new StringBuilder();
					WhereinClipper.singleton.makeSQL(Longs.asList(recordIds), "record_id", sb, binds);
					filtList.add(sb.toString());
				}
			}
		}
		return filtList;
	}
	
	static List<String> buildDelFlagConditionClause(DocumentQueryContext ctx) {
		return buildDelFlagConditionClause(ctx, null);
	}
	static List<String> buildDelFlagConditionClause(DocumentQueryContext ctx, String alias) {
		List<String> filtList = Lists.newArrayList();
		// The flag is written as a literal 1 or 0, so no bind is added. Only DelFlag.DELETED
		// selects deleted rows.
		int delFlag = ctx.getDelFlag() == DelFlag.DELETED ? 1 : 0;
		// An alias qualifies the column, as in "r.del_flag=0". A null or empty alias leaves it
		// bare.
		if (StringUtils.isNotEmpty(alias)) {
			filtList.add(String.format("%s.del_flag=%d", alias, delFlag));
		}
		else {
			filtList.add(String.format("del_flag=%d", delFlag));
		}
		return filtList;
	}
	
	/**
	 * Wraps buildDelInfoSql in "record_id in (...)" so that deletion conditions filter by id
	 * against the delete table.
	 */
	List<String> buildDelInfoConditionClause(DocumentQueryContext ctx, List<Object> binds) {
		List<String> filtList = Lists.newArrayList();
		// 論理削除アカウントIDと日付の範囲が含まれる場合
		if (hasDelInfo()) {
			StringBuilder sb = new StringBuilder("record_id in (");
			sb.append(buildDelInfoSql(ctx, binds));
			sb.append(")");
			filtList.add(sb.toString());
		}
		return filtList;
	}
	
	String buildDelInfoSql(DocumentQueryContext ctx, List<Object> binds) {
		List<String> delConditions = Lists.newArrayList();
		// Binds are collected apart from the caller's list and copied over only when the
		// conditions are actually written, keeping the caller's binds in step with the
		// placeholders.
		List<Object> delBinds = Lists.newArrayList();
		
		if (CollectionUtils.isNotEmpty(delDateRanges)) {
			for (NullableDateRange d : delDateRanges) {
				Date min = d.getMin();
				Date max = d.getMax();
				if (min != null && max != null) {
					delConditions.add("del_date >= ? and del_date < ?");
					delBinds.add(DocumentQueryConverter.toDateString(min));
					delBinds.add(DocumentQueryConverter.toDateString(max));
				} else if (min != null) {
					delConditions.add("del_date >= ?");
					delBinds.add(DocumentQueryConverter.toDateString(min));
				} else if (max != null) {
					delConditions.add("del_date < ?");
					delBinds.add(DocumentQueryConverter.toDateString(max));
				}
			}
		}
		
		if (CollectionUtils.isNotEmpty(delAccountIdSets)) {
			for (int[] delAccountIds: delAccountIdSets) {
				if (delAccountIds == null) {
					delConditions.add("1=0");
				} else if (delAccountIds.length == 1) {
					delConditions.add("del_account = ?");
					delBinds.add(delAccountIds[0]);
				} else {
					StringBuilder sb = new StringBuilder();
					WhereinClipper.singleton.makeSQL(Ints.asList(delAccountIds), "del_account", sb, delBinds);
					delConditions.add(sb.toString());
				}
			}
		}
	
		if (!delConditions.isEmpty()) {
			// Record-id conditions join the deletion conditions only when at least one deletion
			// condition exists, and they use the same separator.
			delConditions.addAll(buildRecordIdConditionClause(delBinds));
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("select record_id from %s where ", ctx.getDelTable()));
			// When deleted records are not requested, no row of the delete table may match. The
			// text is then "1=0" and delBinds are dropped, since that text has no placeholders.
			if (ctx.getDelFlag() != DelFlag.DELETED) {
				// 条件が何か指定されていれば、必ずdelFlag都合でノーヒットとなる
				sb.append("1=0");
			} else {
				String seperator = " and ";
				if (!useAnd) seperator = " or ";
				sb.append(Joiner.on(seperator).join(delConditions));
			
				binds.addAll(delBinds);
			}
			return sb.toString();
		} else {
			// An empty string means no deletion condition produced text.
			return "";
		}
	}
	
	/**
	 * Gives the id set for the requested deletion state: the whole delete table for DELETED,
	 * otherwise record-table rows with del_flag=0. The binds list is not used.
	 */
	String buildDelFlagSql(DocumentQueryContext ctx, List<Object> binds) {
		if (ctx.getDelFlag() == DelFlag.DELETED) {
			return String.format("select record_id from %s", ctx.getDelTable());
		} else {
			return String.format("select record_id from %s where del_flag=0", ctx.getRecordTable());
		}
	}
	
	public void withRecordIdRange(Long from, Long to) {
		// Unlike the date setters, a range open at both ends is dropped, since it would add no
		// condition anyway.
		if (from == null && to == null) {
			return;
		}
		NullableLongRange range = new NullableLongRange(from, to);
		recordIdRanges.add(range);
	}
	
	/**
	 * The array is stored by reference, not copied. Each call adds one set, and separate calls
	 * combine by AND or OR like the other conditions.
	 */
	public void withRecordIds(long... recordIds) {
		recordIdSets.add(recordIds);
	}
	
	public void withRegAccountId(int... accountIds) {
		regAccountIdSets.add(accountIds);
	}

	public void withLastUpdAccountId(int... accountIds) {
		lastUpdAccountIdSets.add(accountIds);
	}

	public void withRegDateRange(Date from, Date to) {
		regDateRanges.add(new NullableDateRange(from, to));
	}

	public void withLastUpdDateRange(Date from, Date to) {
		lastUpdDateRanges.add(new NullableDateRange(from, to));
	}
	
	/**
	 * Returns false when the AND conditions cannot all hold, so the caller can skip the query;
	 * otherwise it returns null. OR mode only merges sets and never returns false.
	 */
	public Boolean optimize() {
		if (useAnd) {
			if (!recordIdRanges.isEmpty()) {
				// All record-id ranges are merged into the one range they share. If
				// NullableLongRange reports it empty, no id can satisfy every range.
				NullableLongRange range = NullableLongRange.overlap(recordIdRanges);
				if (range.isEmpty()) {
					return false;
				}
				recordIdRanges.clear();
				recordIdRanges.add(range);
			}
			if (!recordIdSets.isEmpty()) {
				Set<Long> result = null;
				for (long[] recordIds: recordIdSets) {
					// A null record-id set renders as "1=0", so the AND filter can match nothing
					// and the method returns false.
					if (recordIds == null) return false;
					if (result == null) {
						// For example, sets {1,2,3} and {2,3,4} intersect to {2,3}, which replaces
						// both as one array. An empty intersection stops the loop early.
						result = Sets.newHashSet(Longs.asList(recordIds));
					} else {
						Set<Long> runner = Sets.newHashSet(Longs.asList(recordIds));
						result = Sets.intersection(result, runner);
					}
					if (result.isEmpty()) break;
				}
				if (result == null || result.isEmpty()) {
					return false;
				}
				recordIdSets.clear();
				recordIdSets.add(Longs.toArray(result));
			}
			
			// Compares the remaining range with the span of the single id set. For example, range
			// 10..20 against ids {25,30} (span 25..30) cannot overlap, so the method returns
			// false. The set itself is not trimmed to the range.
			if (!recordIdRanges.isEmpty() && !recordIdSets.isEmpty()) {
				NullableLongRange range = new NullableLongRange(Longs.min(recordIdSets.get(0)),Longs.max(recordIdSets.get(0)));
				if (recordIdRanges.get(0).isNotOverlap(range)) {
					return false;
				}
			}

			
			if (!lastUpdAccountIdSets.isEmpty()) {
				Set<Integer> result = null;
				for (int[] accountIds: lastUpdAccountIdSets) {
					// A null account set renders as "1=0", so the AND filter can match nothing
					// and the method returns false.
					if (accountIds == null) return false;
					if (result == null) {
						result = Sets.newHashSet(Ints.asList(accountIds));
					} else {
						Set<Integer> runner = Sets.newHashSet(Ints.asList(accountIds));
						result = Sets.intersection(result, runner);
					}
					if (result.isEmpty()) break;
				}
				if (result == null || result.isEmpty()) {
					return false;
				}
				lastUpdAccountIdSets.clear();
				lastUpdAccountIdSets.add(Ints.toArray(result));
			}
			if (!lastUpdDateRanges.isEmpty()) {
				NullableDateRange range = NullableDateRange.overlap(lastUpdDateRanges);
				if (range.isEmpty()) {
					return false;
				}
				lastUpdDateRanges.clear();
				lastUpdDateRanges.add(range);
			}
			if (!regAccountIdSets.isEmpty()) {
				Set<Integer> result = null;
				for (int[] accountIds: regAccountIdSets) {
					// As with the other sets, a null array means no match under AND.
					if (accountIds == null) return false;
					if (result == null) {
						result = Sets.newHashSet(Ints.asList(accountIds));
					} else {
						Set<Integer> runner = Sets.newHashSet(Ints.asList(accountIds));
						result = Sets.intersection(result, runner);
					}
					if (result.isEmpty()) break;
				}
				if (result == null || result.isEmpty()) {
					return false;
				}
				regAccountIdSets.clear();
				regAccountIdSets.add(Ints.toArray(result));
			}
			if (!regDateRanges.isEmpty()) {
				NullableDateRange range = NullableDateRange.overlap(regDateRanges);
				if (range.isEmpty()) {
					return false;
				}
				regDateRanges.clear();
				regDateRanges.add(range);
			}
		} else {
			// Under OR, ranges are left alone and each kind of set is merged into their union, so
			// {1,2} and {2,5} give {1,2,5}. Null arrays are skipped because their "1=0" adds
			// nothing to an OR. If every array was null, the list ends up empty.
			if (!recordIdSets.isEmpty()) {
				Set<Long> result = null;
				for (long[] recordIds: recordIdSets) {
					if (recordIds == null) continue;
					if (result == null) {
						result = Sets.newHashSet(Longs.asList(recordIds));
					} else {
						Set<Long> runner = Sets.newHashSet(Longs.asList(recordIds));
						result = Sets.union(result, runner);
					}
				}
				recordIdSets.clear();
				if (result != null) {
					recordIdSets.add(Longs.toArray(result));
				}
			}
			if (!lastUpdAccountIdSets.isEmpty()) {
				Set<Integer> result = null;
				for (int[] accountIds: lastUpdAccountIdSets) {
					if (accountIds == null) continue;
					if (result == null) {
						result = Sets.newHashSet(Ints.asList(accountIds));
					} else {
						Set<Integer> runner = Sets.newHashSet(Ints.asList(accountIds));
						result = Sets.union(result, runner);
					}
				}
				lastUpdAccountIdSets.clear();
				if (result != null) {
					lastUpdAccountIdSets.add(Ints.toArray(result));
				}
			}
			if (!regAccountIdSets.isEmpty()) {
				Set<Integer> result = null;
				for (int[] accountIds: regAccountIdSets) {
					if (accountIds == null) continue;
					if (result == null) {
						result = Sets.newHashSet(Ints.asList(accountIds));
					} else {
						Set<Integer> runner = Sets.newHashSet(Ints.asList(accountIds));
						result = Sets.union(result, runner);
					}
				}
				regAccountIdSets.clear();
				if (result != null) {
					regAccountIdSets.add(Ints.toArray(result));
				}
			}
		}
		return null;
	}

	/**
	 * Appends b's entries through the setters, so arrays are shared with b rather than copied. b's
	 * useAnd is not taken over.
	 */
	public void add(BasicInfoFilter b) {
		for (NullableLongRange r: b.recordIdRanges) {
			withRecordIdRange(r.getMin(), r.getMax());
		}
		for (long[] recordIds : b.recordIdSets) {
			withRecordIds(recordIds);
		}

		for (int[] lastUpdAccountIds : b.lastUpdAccountIdSets) {
			withLastUpdAccountId(lastUpdAccountIds);
		}
		for (NullableDateRange r: b.lastUpdDateRanges) {
			withLastUpdDateRange(r.getMin(), r.getMax());
		}
		for (int[] regAccountIds : b.regAccountIdSets) {
			withRegAccountId(regAccountIds);
		}
		for (NullableDateRange r: b.regDateRanges) {
			withRegDateRange(r.getMin(), r.getMax());
		}
		for (int[] delAccountIds : b.delAccountIdSets) {
			withDelAccountId(delAccountIds);
		}
		for (NullableDateRange d : b.delDateRanges) {
			withDelDateRange(d.getMin(), d.getMax());
		}
	}
	
	public void withDelDateRange(Date from, Date to) {
		delDateRanges.add(new NullableDateRange(from, to));
	}
	
	public void withDelAccountId(int[] delAccountIds) {
		delAccountIdSets.add(delAccountIds);
	}
	
	public void addAll(List<BasicInfoFilter> basicInfoFilters) {
		for (BasicInfoFilter b : basicInfoFilters) {
			add(b);
		}
	}
	
	public BasicInfoFilter copy() {
		// The method string maps back to the same useAnd through the String constructor.
		BasicInfoFilter copy = new BasicInfoFilter(useAnd ? "and" : "or");
		copy.add(this);
		return copy;
	}

	/**
	 * Empties the record-id lists and the registration and update account and date lists. The
	 * deletion lists are left as they are.
	 */
	public void clear() {
		recordIdRanges.clear();
		recordIdSets.clear();
		lastUpdAccountIdSets.clear();
		lastUpdDateRanges.clear();
		regAccountIdSets.clear();
		regDateRanges.clear();
	}
	
}
