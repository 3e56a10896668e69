/*
 * Turns one search filter into SQL conditions on the document table, adding bind values to the
 * caller's list in the same order as the `?` placeholders they fill. The constructor copies state
 * from one of four filter classes and so puts the object in one of three modes: lock, null check,
 * or item match. `buildSql` puts the record_id and hybrid-sorter columns, the delete-flag
 * condition and this filter's conditions into one select. `buildConditionClause` handles lock mode
 * first, then the null check, and last the match by item type, and on the way it keeps the item's
 * resolved column name in `columnName`.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Document item filter
 * 
 * Details depend on search item type(See ItemTypes)
 * 
 */
public class DocFilter implements DocumentQueryFilter, Serializable {

	private static final long serialVersionUID = -1661855134257968523L;

	/**
	 * Set for NotExistItemFilter and MinusItemFilter; once set, buildConditionClause emits only
	 * "column is null", whatever the item type.
	 */
	boolean nully;

	// external
	protected Integer itemId;
	protected ItemTypes itemType;
	protected MatchMode matchMode;
	protected NullableDateRange dateRange;
	protected NullableNumberRange numRange;
	protected Collection<? extends Number> ids;

	protected String text;

	// internal
	protected String columnName;

	// lock external
	private int[] lockAccounts;
	/**
	 * True only when built from a LockFilter; then the item fields stay null and only the lock
	 * columns are filtered.
	 */
	private boolean lock;
	private boolean locked;
	private Date lockMinDate;
	private Date lockMaxDate;

	public DocFilter(DocumentQueryFilter f) {
		// The runtime class is compared with ==, so a subclass of any accepted filter falls
		// through to the IllegalArgumentException.
		Class<? extends DocumentQueryFilter> clazz = f.getClass();
		if (clazz == ItemFilter.class) {
			ItemFilter itemFilter = (ItemFilter) f;
			itemId = itemFilter.itemId;
			itemType = itemFilter.itemType;
			matchMode = itemFilter.matchMode;
			dateRange = itemFilter.dateRange;
			numRange = itemFilter.numRange;
			ids = itemFilter.ids;
			text = itemFilter.text;
			itemType = itemFilter.itemType;
		}
		else if (clazz == NotExistItemFilter.class) {
			NotExistItemFilter itemFilter = (NotExistItemFilter) f;
			itemId = itemFilter.itemId;
			nully = true;
		}
		// decorator filter
		else if (clazz == MinusItemFilter.class) {
			MinusItemFilter itemFilter = (MinusItemFilter) f;
			itemId = itemFilter.itemId;
			nully = true;
		}
		// lock
		else if (clazz == LockFilter.class) {
			lock = true;
			// This local shadows the field of the same name, which was already set to true on the
			// line above.
			LockFilter lock = (LockFilter)f;
			lockAccounts = lock.accountIds;
			locked = lock.locked;
			lockMinDate = lock.minDate;
			lockMaxDate = lock.maxDate;
		}
		else {
			throw new IllegalArgumentException("Impossible filter class for _DOC table fields: " + clazz);
		}
	}

	public String buildSql(DocumentQueryContext ctx, List<Object> binds, List<DocumentQuerySorter> sorters) {
		// The selected fields come before the where clause in the SQL, so any binds the hybrid
		// sorters add must be added before the condition binds, as they are here.
		List<String> selectedFields = Lists.newArrayList("record_id");
		if(CollectionUtils.isNotEmpty(sorters)){
			for(DocumentQuerySorter sorter : sorters){
				if(sorter.hybrid)
					selectedFields.addAll(sorter.getHybridInnerMostSelectedFields(ctx, binds));	
			}
		}
		List<String> wheres = Lists.newArrayList();
		// The delete-flag conditions go first and the item conditions after them, so their binds
		// follow the same order.
		wheres.addAll(BasicInfoFilter.buildDelFlagConditionClause(ctx));
		wheres.addAll(buildConditionClause(ctx, binds));
		return String.format("select %s from %s where %s", Joiner.on(", ").join(selectedFields), ctx.getDocTable(), Joiner.on(" and ").join(wheres));
	}

	@Override
	public String buildSql(DocumentQueryContext ctx, List<Object> binds) {
		return buildSql(ctx, binds, null);
	}

	List<String> buildConditionClause(DocumentQueryContext ctx, List<Object> binds) {
		ItemTypes type = itemType;
		// A DynaChangeableLabel is switched on the data type the context resolves for this item;
		// the error at the end still reports the unresolved itemType.
		if(itemType == ItemTypes.DynaChangeableLabel){
			type = ctx.getDynaChangeableLabelDataType(itemId);
		}
		List<String> wheres = Lists.newArrayList();

		if (lock) {
			// With no accounts and no dates, only `locked` counts: true matches rows where either
			// lock column is set, false needs both to be null. If any value is given, `locked` is
			// ignored; for example a min date alone gives "lock_date >= ?".
			if(lockAccounts == null && lockMinDate == null && lockMaxDate == null){
				if (locked) {
					wheres.add("(lock_date is not null or lock_account is not null)");
				}
				else {
					wheres.add("lock_date is null");
					wheres.add("lock_account is null");
				}
			}
			else {
				if(lockAccounts != null){
					// One account is matched with =; more go through WhereinClipper, which writes
					// its condition into sb and its values into binds.
					if(lockAccounts.length == 1){
						wheres.add("lock_account = ?");
						binds.add(lockAccounts[0]);
					}
					else {
						StringBuilder sb = new StringBuilder();
						WhereinClipper.singleton.makeSQL(Arrays.asList(ArrayUtils.toObject(lockAccounts)), "lock_account", sb, binds);
						wheres.add(sb.toString());
					}
				}
				if(lockMinDate != null){
					if(lockMaxDate != null){
						wheres.add("lock_date between ? and ?");
						// Dates are bound as the strings DocumentQueryConverter makes, not as Date
						// objects.
						binds.add(DocumentQueryConverter.toDateString(lockMinDate));
						binds.add(DocumentQueryConverter.toDateString(lockMaxDate));
					}
					else{
						wheres.add("lock_date >= ?");
						binds.add(DocumentQueryConverter.toDateString(lockMinDate));
					}
				}
				else if(lockMaxDate != null){
					wheres.add("lock_date <= ?");
					binds.add(DocumentQueryConverter.toDateString(lockMaxDate));
				}
			}

			// Lock mode returns here, so itemId is never used to look up a column.
			return wheres;
		}

		// Kept in the field, so it reflects the last call.
		columnName = ctx.getDocItemColumnName(itemId);

		// isNull用
		if (nully) {
			wheres.add(String.format("%s is null", columnName));
			return wheres;
		}

		// Any type without a case below ends in the RuntimeException.
		switch (type) {
		case Number:
			if (numRange != null) {
				if (numRange.getMin() != null) {
					if (numRange.getMax() != null) {
						// Equal bounds become an equality: min=max=5 gives "col = ?" with bind 5,
						// while min 1 and max 9 give "col between ? and ?" with binds 1 and 9.
						// With a null range or two null bounds, no condition is added.
						if (numRange.getMin().equals(numRange.getMax())) {
							wheres.add(String.format("%s = ?", columnName));
							binds.add(numRange.getMin());
						} else {
							wheres.add(String.format("%s between ? and ?", columnName));
							binds.add(numRange.getMin());
							binds.add(numRange.getMax());
						}
					} else {
						wheres.add(String.format("%s >= ?", columnName));
						binds.add(numRange.getMin());
					}
				} else if (numRange.getMax() != null) {
					wheres.add(String.format("%s <= ?", columnName));
					binds.add(numRange.getMax());
				}
			}
			break;

		case AccountChoice:
			// The context expands the ids by matchMode before matching, and the expanded
			// collection is what gets bound.
			Collection<? extends Number> accountIds = ctx.expandAccountIds(matchMode, ids);
			if (CollectionUtils.size(accountIds) == 1) {
				wheres.add(String.format("%s = ?", columnName));
				binds.add(Iterables.getOnlyElement(accountIds));
			}
			else {
				StringBuilder sb = new StringBuilder();
				WhereinClipper.singleton.makeSQL(accountIds, columnName, sb, binds);
				wheres.add(sb.toString());
			}
			break;

		case Radio:
		case Select:
			// Null ids add no condition; a collection of any other size than one goes to
			// WhereinClipper.
			if (ids != null) {
				if (CollectionUtils.size(ids) == 1) {
					wheres.add(String.format("%s = ?", columnName));
					binds.add(Iterables.getOnlyElement(ids));
				}
				else {
					StringBuilder sb = new StringBuilder();
					WhereinClipper.singleton.makeSQL(ids, columnName, sb, binds);
					wheres.add(sb.toString());
				}
			}
			break;

		case CheckBox:
			// リストテーブルが無い場合は_docの列を直接比較する
			if (ids != null) {
				// With a list table, the document column holds a list_id, and that table's rows
				// carry the checked values in its value column.
				String listTableName = ctx.getCheckboxListTableName(itemId);
				if (listTableName == null) {
					if (ids.size() == 1) {
						wheres.add(String.format("%s = ?", columnName));
						binds.addAll(ids);
					}
					else {
						StringBuilder sb = new StringBuilder();
						WhereinClipper.singleton.makeSQL(ids, columnName, sb, binds);
						wheres.add(sb.toString());
					}
				}
				else {
					// EXACT needs the list to hold exactly the given ids; see
					// buildCheckBoxExactSql.
					if (matchMode == MatchMode.EXACT) {
						wheres.add(String.format("%s in (%s)", columnName, buildCheckBoxExactSql(ctx, binds, listTableName)));
					}
					else {
						StringBuilder sub = new StringBuilder();
						if (ids.size() == 1) {
							sub.append("value = ?");
							binds.addAll(ids);
						}
						else {
							WhereinClipper.singleton.makeSQL(ids, "value", sub, binds);

							// ALL keeps only lists where all n ids were found: for ids {3,7} the
							// grouped count must equal 2. With a single id, ALL and ONE give the
							// same SQL.
							if (matchMode == MatchMode.ALL) {
								sub.append(" group by list_id having count(value) = ?");
								binds.add(ids.size());
							}
						}
						wheres.add(String.format("%s in (select list_id from %s where %s)",
								columnName, listTableName, sub.toString()));
					}
				}
			}
			break;

		case Date:
			if (dateRange.getMin() != null || dateRange.getMax() != null) {
				if (dateRange.getMin() != null) {
					wheres.add(String.format("%s >= ?", columnName));
					binds.add(DocumentQueryConverter.toDateString(dateRange.getMin()));
				}
				if (dateRange.getMax() != null){
					wheres.add(String.format("%s <= ?", columnName));
					binds.add(DocumentQueryConverter.toDateString(dateRange.getMax()));
				}
			}
			break;

		case SelectInput:
		case Text:
		case LongText:
		case Counter:
			switch (matchMode) {
			case EXACT:
				wheres.add(String.format("%s = ?", columnName));
				binds.add(text);
				break;
			case ALL:
			case ONE:
			{
				// The text is split on whitespace and each word becomes an upper-cased substring
				// match. ALL joins them with and, ONE with or. For "foo bar" under ALL this gives
				// two like fragments joined by "and", with two binds. Blank text yields no words
				// and so no condition.
				String[] words = StringUtils.split(StringUtils.defaultString(text));
				List<String> fragment = Lists.newArrayList();
				for(String word : words){
					fragment.add(String.format("upper(%s) like ? escape '$'", columnName));
					binds.add(DocumentQueryConverter.escapeSqlText(word, MatchMode.SUBSTRING).toUpperCase());
				}
				String method = matchMode == MatchMode.ALL ? "and" : "or";
				if (!fragment.isEmpty()) {
					wheres.add(String.format("(%s)", Joiner.on(" " + method + " ").join(fragment)));
				}
			}
				break;
			// Any other mode is passed to escapeSqlText with the text, and that call builds the
			// like pattern.
			default:	// substring
				wheres.add(String.format("upper(%s) like ? escape '$'", columnName));
				binds.add(DocumentQueryConverter.escapeSqlText(text, matchMode).toUpperCase());
			}
			break;

		case AccountList:
			accountIds = ctx.expandAccountIds(matchMode, ids);
			// Works like CheckBox: without a list table the column is compared directly; with one,
			// a document matches if its list holds any of the expanded account ids.
			String listTableName = ctx.getAccountListTableName(itemId);
			if (listTableName == null) {
				if (accountIds.size() == 1) {
					wheres.add(String.format("%s = ?", columnName));
					binds.addAll(accountIds);
				}
				else {
					StringBuilder sb = new StringBuilder();
					WhereinClipper.singleton.makeSQL(accountIds, columnName, sb, binds);
					wheres.add(sb.toString());
				}
			}
			else {
				StringBuilder sub = new StringBuilder();
				if (accountIds.size() == 1) {
					sub.append("value = ?");
					binds.addAll(accountIds);
				}
				else {
					WhereinClipper.singleton.makeSQL(accountIds, "value", sub, binds);
				}
				wheres.add(String.format("%s in (select list_id from %s where %s)",
						columnName, listTableName, sub.toString()));
			}
			break;

		case Category:
			// ONE matches the column directly against the ids. Any other mode uses a connect-by
			// subquery, so each id also matches all categories below it through parent_id; for ids
			// {10}, category 10 and all its descendants match.
			if (matchMode == MatchMode.ONE) {
				if (CollectionUtils.size(ids) == 1) {
					Number categoryId = Iterables.getOnlyElement(ids);
					wheres.add(String.format("%s = ?", columnName));
					binds.add(categoryId);
				}
				else {
					StringBuilder sb = new StringBuilder();
					WhereinClipper.singleton.makeSQL(ids, columnName, sb, binds);
					wheres.add(sb.toString());
				}
			}
			else {
				// all
				if (CollectionUtils.size(ids) == 1) {
					Number categoryId = Iterables.getOnlyElement(ids);
					// Only columnName and the category table fill the two %s; categoryId reaches
					// the SQL only as the bind added next.
					wheres.add(String.format("%s in (select cat_id from %s start with cat_id = ? connect by prior cat_id=parent_id)", columnName, ctx.getCategoryTable(), categoryId));
					binds.add(categoryId);
				}
				else {
					List<String> questions = Lists.newArrayList();
					for (Number id : ids) {
						questions.add("?");
						binds.add(id);
					}
					wheres.add(String.format("%s in (select cat_id from %s start with cat_id in (%s) connect by prior cat_id=parent_id)",
							columnName, ctx.getCategoryTable(), Joiner.on(",").join(questions)));
				}
			}
			break;

		case Link:
			// A link matches if its url or its title matches: EXACT uses equality, other modes use
			// a lower-cased escaped like. The same value is bound twice, once for each fragment.
			List<String> fragment = Lists.newArrayList();
			if(matchMode == MatchMode.EXACT){
				fragment.add("link_url = ?");
				binds.add(text);
				fragment.add("link_title = ?");
				binds.add(text);
			}
			else{
				String excapedKeyword = DocumentQueryConverter.escapeSqlText(text, matchMode).toLowerCase();
				fragment.add("lower(link_url) like ? escape '$'");
				binds.add(excapedKeyword);
				fragment.add("lower(link_title) like ? escape '$'");
				binds.add(excapedKeyword);
			}
			wheres.add(String.format("%s in (select link_id from %s where %s)", columnName, ctx.getLinkTable(), Joiner.on(" or ").join(fragment)));
			break;

		case DataRecordSelector:
			if (ids != null) {
				if (CollectionUtils.size(ids) == 1) {
					wheres.add(String.format("%s = ?", columnName));
					binds.add(Iterables.getOnlyElement(ids));
				}
				else {
					// This makeSQL overload returns the condition string instead of writing into a
					// StringBuilder.
					wheres.add(WhereinClipper.singleton.makeSQL(ids, columnName, binds));
				}
			}
			break;

		default:
			throw new RuntimeException("unsupported search item type=" + itemType);
		}
		return wheres;
	}

	/**
	 * Joins two list_id subqueries. Subquery a keeps lists holding all n given ids. Subquery b
	 * keeps lists holding exactly n values that are choices of this item in this database. For ids
	 * {2,5}, a needs both 2 and 5 and b needs exactly two valid choices, so only lists whose
	 * choices are exactly {2,5} remain. The binds go in the order: ids, n, itemId, dbId, n.
	 */
	private String buildCheckBoxExactSql(DocumentQueryContext ctx, List<Object> binds, String listTableName) {
		String wheresA;
		if (CollectionUtils.size(ids) == 1) {
			wheresA = "value = ?";
			binds.addAll(ids);
		}
		else {
			StringBuilder sb = new StringBuilder();
			WhereinClipper.singleton.makeSQL(ids, "value", sb, binds);
			wheresA = sb.toString();
		}

		String a = String.format("select list_id from %s where %s group by list_id having count(*) = ?", listTableName, wheresA);
		binds.add(CollectionUtils.size(ids));

		String wheresB = String.format("select indx from %s where item_id = ? and db_id = ?", ctx.getChoiceTable());
		binds.add(itemId);
		binds.add(ctx.getDbId());
		String b = String.format("select list_id from %s where value in (%s) group by list_id having count(*) = ?", listTableName, wheresB);
		binds.add(CollectionUtils.size(ids));

		return String.format("select a.list_id from (%s) a join (%s) b on a.list_id=b.list_id", a, b);
	}
}
