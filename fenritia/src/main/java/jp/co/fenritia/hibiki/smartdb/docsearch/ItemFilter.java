/*
 * Builds SQL that selects record_id values from a cabinet's data table whose rows match a search
 * condition on one form item. A filter is set up through chained setters (match mode, option or
 * account ids, ranges, text, linked document), and buildSql then picks a path. Master items join
 * the master view tables through makeSelectRecordIdByMasterCondition, and master-reference items
 * compare param1 with a subquery over the referenced binder's master view. Checkbox exact matches
 * and link items get their own subqueries, and all other items get plain data-table where clauses.
 * Every builder appends to the shared binds list in the same order as its ? placeholders, so the
 * fragments must be used in the order they were built. buildSql stores the reference binder in ctx
 * before the reference builders read it back.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.master.MasterReferItemWrapper;
import jp.co.fenritia.hibiki.smartdb.master.MasterView;
import jp.co.fenritia.hibiki.smartdb.master.MasterViewColumn;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.FormItemFinderWorkerImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the search condition for one form item. Which value fields are read depends on the item
 * type and match mode at the time SQL is built.
 */
public class ItemFilter implements DocumentQueryFilter, Serializable{
	private static final long serialVersionUID = -7685632968803061105L;
	private static final Log log = LogFactory.getLog(ItemFilter.class);
	/**
	 * Chooses the branch in the condition switches. For DynaChangeableLabel the stored data type
	 * is looked up in ctx instead.
	 */
	protected final ItemTypes itemType;
	protected final int itemId;
	/**
	 * Stays null until a setter assigns it. Checkbox, text, link and category branches all branch
	 * on it.
	 */
	protected MatchMode matchMode;
	protected NullableDateRange dateRange;
	protected NullableNumberRange numRange;
	/**
	 * Option indexes, account ids, category ids or data record ids, depending on which setter
	 * filled it. The array setters wrap the caller's array with Guava asList, so the list is
	 * fixed-size and backed by that array.
	 */
	protected Collection<? extends Number> ids;
	protected String text;
	protected Long linkedDocumentBinderId;
	protected Long linkedDocumentRecordId;

	public ItemFilter(int itemId, ItemTypes itemType) {
		this.itemId = itemId;
		this.itemType = itemType;
	}

	public ItemFilter setMatchMode(MatchMode mode) {
		this.matchMode = mode;
		return this;
	}

	/**
	 * Returns a complete select of record_id. Binds are appended to binds in the order the
	 * placeholders appear in the returned text.
	 */
	@Override
	public String buildSql(DocumentQueryContext ctx, List<Object> binds) {
		// Master items are stored in master tables, so the data-table rows for the primary key
		// item are joined with the master rows that match.
		if (ctx.isMasterItem(this.itemId)) {
			if (this.itemType == ItemTypes.CheckBox && this.matchMode == MatchMode.EXACT) {
				return buildMasterCheckBoxExactSql(ctx, binds);
			}
			// These clauses limit data-table rows to the item that holds the master primary key,
			// not to this.itemId.
			List<String> wheres = Lists.newArrayList(buildMasterItemCommonConditionClauses(ctx, binds));
			//Add primary key as to join;
			List<String> targetItemKeys = ImmutableList.of(ctx.getMasterViewColumn(this.itemId).getItemKey()); 
			// The join phrases cover only the table of the searched column.
			List<String> masterWheres = Lists.newArrayList(buildMasterItemTableJoinClauses(ctx, targetItemKeys));
			List<String> masterConditon = buildMasterConditionClause(ctx, binds); 
			MasterViewColumn mainColumn = ctx.getPrimaryMasterViewColumn();
			// A null hostAlias becomes an empty string, so the data table is used without an
			// alias.
			return makeSelectRecordIdByMasterCondition(ctx, wheres, masterWheres, mainColumn, masterConditon,null);
		} else {
			if (this.itemType == ItemTypes.CheckBox && this.matchMode == MatchMode.EXACT) {
				return buildCheckBoxExactSql(ctx, binds);
			} else if (this.itemType == ItemTypes.Link) {
				return buildLinkSql(ctx, binds);
			} else {
				List<String> wheres = null;
				// The binder must be stored in ctx before buildReferToMasterItemConditionClauses
				// runs, because both it and buildMasterConditionClause read the binder back
				// through ctx.getReferMasterBinder.
				if (ctx.isMasterReferItem(this.itemId)) {
					FormItem refItem =  ctx.getCabinet().getForm().findItem(this.itemId);
					MasterReferItemWrapper refItemW = MasterReferItemWrapper.instance(refItem);
					DataRecordSelectorItem referButtonItem =  refItemW.getReferButtonItem();
					Binder binder = referButtonItem.getBinder();
					ctx.setReferMasterBinder(binder);
					List<String> sql = buildReferToMasterItemConditionClauses(ctx, binds);
					// A null result means the referenced master item is not searchable, and the
					// caller receives an empty string instead of SQL.
					if (sql == null) {
						return "";
					}
					wheres = Lists.newArrayList(sql);
					wheres.addAll(BasicInfoFilter.buildDelFlagConditionClause(ctx));
					wheres.add("ver=0");
				} else {
					wheres = buildItemCommonConditionClauses(ctx, binds);
					wheres.addAll(buildConditionClause(ctx, binds));
				}
				// distinct collapses records that match on more than one row of the item.
				return String.format("select distinct record_id from %s where %s", ctx.getDataTable(), Joiner.on(" and ").join(wheres));
			}
		}
	}

	/**
	 * Appends exactly one bind, the item id, after any binds the delete-flag clause may add.
	 */
	private List<String> buildItemCommonConditionClauses(DocumentQueryContext ctx, List<Object> binds) {
		List<String> condition = Lists.newArrayList();
		//common conditions;
		condition.addAll(BasicInfoFilter.buildDelFlagConditionClause(ctx));
		condition.add("ver=0");
		condition.add("item_id = ?");
		binds.add(this.itemId);
		return condition;
	}

	/**
	 * Uses the id of the refer-button item rather than this.itemId. Without a refer button, 1=0
	 * matches nothing and no bind is added.
	 */
	private List<String> buildDataRecordSelectorItemCommonConditionClauses(DocumentQueryContext ctx, List<Object> binds) {
		List<String> condition = Lists.newArrayList();

		FormItem refItem =  ctx.getCabinet().getForm().findItem(this.itemId);
		MasterReferItemWrapper refItemW = MasterReferItemWrapper.instance(refItem);
		if (refItemW.getReferButtonItem() != null) {
			//common conditions;
			condition.addAll(BasicInfoFilter.buildDelFlagConditionClause(ctx));
			condition.add("ver=0");
			condition.add("item_id = ?");
			binds.add(refItemW.getReferButtonItem().getId());
		} else {
			condition.add("1=0");
			return condition;
		}
		return condition;
	}

	/**
	 * Returns an empty list when ctx has no master super view. Returns 1=0 when the primary master
	 * column has no form item in the cabinet's form.
	 */
	public static List<String> buildMasterItemCommonConditionClauses(DocumentQueryContext ctx, List<Object> binds) {
		List<String> wheres = Lists.newArrayList();
		if (ctx.getMasterSuperView() != null) {
			MasterViewColumn mainColumn = ctx.getPrimaryMasterViewColumn();
			FormItem item = ctx.getCabinet().getForm().findItemByMasterItemKey(mainColumn.getItemKey());
			if (item != null) {
				//common conditions;
				wheres.addAll(BasicInfoFilter.buildDelFlagConditionClause(ctx));
				wheres.add("ver=0");
				wheres.add("item_id = ?");
				binds.add(item.getId());
			} else {
				wheres.add("1=0");
			}
		}
		return wheres;
	}

	public static List<String> buildMasterItemTableJoinClauses(DocumentQueryContext ctx, List<String> itemKeys) {
		return buildMasterItemTableJoinClauses(ctx.getMasterSuperView() , itemKeys);
	}

	/**
	 * A null view yields an empty list, so joining the phrases gives an empty from-list.
	 */
	public static List<String> buildMasterItemTableJoinClauses(MasterView masterView, List<String> itemKeys) {
		List<String> wheres = Lists.newArrayList();
		if (masterView != null) {
			wheres.addAll(masterView.getTableLeftJoinPhrases(itemKeys, true));
		}
		return wheres;
	}

	/**
	 *
	 * @param ctx
	 * @param binds param bind array, where clause bind variables are appended to this array
	 * @return where clauses without "where" keyword.
	 */
	List<String> buildConditionClause(DocumentQueryContext ctx, List<Object> binds) {
		// Each case adds its conditions to wheres and the matching values to binds in the same
		// order. The result is meant to be ANDed with the item's common conditions.
		List<String> wheres = Lists.newArrayList();

		ItemTypes type = this.itemType;
		// The label's resolved data type decides which case below applies.
		if (this.itemType == ItemTypes.DynaChangeableLabel) {
			type = ctx.getDynaChangeableLabelDataType(this.itemId);
		}
		switch(type) {
			// With min and max equal, one equality is built (5..5 gives "param3 = ?" with one
			// bind). Otherwise 1..10 gives a between with two binds, and a single bound gives >=
			// or <=. With both bounds null only the two param1 checks are added.
			case Number:
				if (this.numRange != null) {
					if (this.numRange.getMin() != null) {
						if (this.numRange.getMax() != null) {
							if(this.numRange.getMin().equals(this.numRange.getMax())) {
								wheres.add("param3 = ?");
								binds.add(this.numRange.getMin());
							} else {
								wheres.add("param3 between ? and ?");
								binds.add(this.numRange.getMin());
								binds.add(this.numRange.getMax());
							}
						} else {
							wheres.add("param3 >= ?");
							binds.add(this.numRange.getMin());
						}
					} else {
						if (this.numRange.getMax() != null) {
							wheres.add("param3 <= ?");
							binds.add(this.numRange.getMax());
						}
					}
					// Rows whose param1 text is the literal word null, in either case, are
					// excluded whenever a range was set.
					wheres.add("param1!='null'");
					wheres.add("param1!='NULL'");
				}
				break;
			case Radio:
			case Select:
				// A null ids adds no condition, so every row of the item matches. One id uses
				// equality; several go through WhereinClipper, which appends its own binds.
				if (this.ids != null) {
					if (CollectionUtils.size(this.ids) == 1) {
						wheres.add("indx = ?");
						binds.add(Iterables.getOnlyElement(this.ids));
					} else {
						wheres.add(WhereinClipper.singleton.makeSQL(this.ids, "indx", binds));
					}
				}
				break;
			case CheckBox:
				if (this.ids != null) {
					// EXACT nests the full exact-match subquery. Other modes match any selected
					// index, and ALL also requires one row per selected index.
					if (matchMode == MatchMode.EXACT) {
						wheres.add(String.format("record_id in (%s)", buildCheckBoxExactSql(ctx, binds)));
					} else {
						if (CollectionUtils.size(this.ids) == 1) {
							wheres.add("indx = ?");
							binds.add(Iterables.getOnlyElement(this.ids));
						} else {
							StringBuilder sb = new StringBuilder();
							WhereinClipper.singleton.makeSQL(this.ids, "indx", sb, binds);
							if (matchMode == MatchMode.ALL) {
								// The group-by text is appended to this fragment itself. With ids
								// {1,3} and ALL, a record needs two matching rows, so count(*)
								// must equal the bound 2.
								sb.append(" group by record_id having count(*) = ?");
								binds.add(this.ids.size());
							}
							wheres.add(sb.toString());
						}
					}
				} else {//must not load any record
					// Null ids means no choice was given, and 1=0 makes the condition match no
					// record.
					wheres.add("1=0");
				}
				break;
			case Date:
				// Dates are compared as the strings produced by toDateString. Only the lower bound
				// is passed through DateItem.adjustMinSearchRange.
				if (this.dateRange.getMin() != null || this.dateRange.getMax() != null) {
					if (this.dateRange.getMin() != null) {
						wheres.add("param1 >= ?");
						binds.add(DateItem.adjustMinSearchRange(DocumentQueryConverter.toDateString(this.dateRange.getMin())));
					}
					if (this.dateRange.getMax() != null) {
						wheres.add("param1 <= ?");
						binds.add(DocumentQueryConverter.toDateString(this.dateRange.getMax()));
					}
					wheres.add("param1!='null'");
					wheres.add("param1!='NULL'");
				}
				break;
			case Text:
			case LongText:
			case Counter:
			case SelectInput:
				// Matching is case-insensitive because both the column and the escaped pattern are
				// upper-cased, with '$' as the LIKE escape character.
				switch (matchMode) {
				case EXACT:
					wheres.add("param1 = ?");
					binds.add(this.text);
					break;
				case ALL:
				case ONE:
					// StringUtils.split breaks the text on whitespace. "foo bar" with ALL gives
					// two like terms joined by and, with two binds; ONE joins the same terms with
					// or.
					String[] words = StringUtils.split(this.text);
					List<String> fragment = Lists.newArrayList();
					for(String word : words) {
						fragment.add("upper(param1) like ? escape '$'");
						binds.add(DocumentQueryConverter.escapeSqlText(word, MatchMode.SUBSTRING).toUpperCase());
					}
					String method = matchMode == MatchMode.ALL ? "and" : "or";
					wheres.add(String.format("(%s)", Joiner.on(" " + method + " ").join(fragment)));
					break;
				// Other modes pass the whole text to escapeSqlText with the filter's own match
				// mode, which builds the pattern.
				default:
					wheres.add("upper(param1) like ? escape '$'");
					binds.add(DocumentQueryConverter.escapeSqlText(this.text, matchMode).toUpperCase());
					break;
				}
				// Added for every text match mode, including EXACT.
				wheres.add("param3>0");
				break;
			case AccountChoice:
			case AccountList:
				// The ids are expanded by ctx according to the match mode, and the resulting
				// collection is matched against param3.
				Collection<? extends Number> accountIds = ctx.expandAccountIds(this.matchMode, this.ids);
				if (CollectionUtils.size(accountIds) == 1) {
					wheres.add("param3 = ?");
					binds.add(Iterables.getOnlyElement(accountIds));
				} else {
					wheres.add(WhereinClipper.singleton.makeSQL(accountIds, "param3", binds));
				}
				wheres.add("indx>=0");
				break;
			case Category:
				// ONE matches the given category ids directly. Any other mode also matches every
				// descendant category.
				if(matchMode == MatchMode.ONE) {
					if (CollectionUtils.size(this.ids) == 1) {
						Number categoryId = Iterables.getOnlyElement(this.ids);
						wheres.add("param3 = ?");
						binds.add(categoryId);
					} else {
						wheres.add(WhereinClipper.singleton.makeSQL(this.ids, "param3", binds));
					}
				} else {//for ALL option
					boolean isOracleDB = false;
					// If the product name lookup throws, isOracleDB stays false and the non-Oracle
					// form is used.
					try {
						isOracleDB = DatabaseSessionJDBC.isOracle(Application.getHibikiApplication().getDatabaseProductName());
					} catch (SQLException e) {
						//ignore
					}
					if (isOracleDB) {
						// Oracle's start with ... connect by prior cat_id=parent_id walks from
						// each given category down through its children.
						if(CollectionUtils.size(this.ids) == 1) {
							Number categoryId = Iterables.getOnlyElement(this.ids);
							wheres.add(String.format("param3 in (select cat_id from %s start with cat_id = ? connect by prior cat_id=parent_id)", ctx.getCategoryTable()));
							binds.add(categoryId);
						} else {
							List<String> questions = Lists.newArrayList();
							for(Number id : this.ids) {
							    questions.add("?");
							    binds.add(id);
							}
							wheres.add(String.format("param3 in (select cat_id from %s start with cat_id in (%s) connect by prior cat_id=parent_id)", ctx.getCategoryTable(), Joiner.on(",").join(questions)));
						}
					} else {
						// A category's subtree is taken as the categories whose sort value starts
						// with that category's sort. One subquery is built per id and they are
						// joined with union all; ids {4,9} give two subqueries with binds 4 then
						// 9.
						String sql = "select cat_id from "+ctx.getCategoryTable()+" where sort like (select CONCAT(sort, '%') from tbl_hbk_category where cat_id = ?)";
						StringBuilder sb = new StringBuilder("param3 in (").append(sql);
						for(int i = 1; i < this.ids.size(); i++){
							sb.append(" union all ").append(sql);
						}
						sb.append(")");
						binds.addAll(this.ids);
						wheres.add(sb.toString());
					}
				}
				wheres.add("indx>=0");
				break;
			case Link:
				// The link subquery adds its own binds here, in place.
				wheres.add(String.format("record_id in (%s)", buildLinkSql(ctx, binds)));
				break;
			case DataRecordSelector:
				// Selected data record ids are read from the row with indx 0, in param3.
				wheres.add("indx=0");
				if (ids.size() == 1) {
					wheres.add("param3 = ?");
					binds.addAll(this.ids);
				} else {
					wheres.add(WhereinClipper.singleton.makeSQL(this.ids, "param3", binds));
				}
				break;
			case DocLink:
				// The record id is bound as a string because param1 is text; a null id becomes
				// "null".
				wheres.add("param1 = ?");
				binds.add(String.valueOf(this.linkedDocumentRecordId));
				wheres.add("param3 = ?");
				binds.add(this.linkedDocumentBinderId);
				break;
			default:
				// Every type not listed in the switch ends here, including Counter when reached
				// through the master path.
				throw new RuntimeException("unsupported search item type=" + this.itemType);
		}
		return wheres;
	}

	/**
	 * Same per-type conditions as buildConditionClause, but written against the master view column
	 * with its table alias instead of param1, param3 and indx.
	 */
	List<String> buildMasterConditionClause(DocumentQueryContext ctx, List<Object> binds) {
		List<String> wheres = Lists.newArrayList();

		ItemTypes type = this.itemType;
			String itemKey = null;
			MasterViewColumn masterColumn = null;
			MasterViewColumn mainColumn = null;
			MasterView masterView = null;
			// The item key and view come from the cabinet's master view for master items, or from
			// the reference binder stored in ctx for master-reference items.
			if( ctx.isMasterItem(this.itemId)) {

				itemKey = ctx.getCabinet().getForm().findItem(this.itemId).getMasterItemKey();
				masterView = ctx.getMasterSuperView();
			} else if (ctx.isMasterReferItem(this.itemId)){
				Binder binder = ctx.getReferMasterBinder();
				try {
					FormItem refItem =  ctx.getCabinet().getForm().findItem(this.itemId);
					MasterReferItemWrapper refItemW = MasterReferItemWrapper.instance(refItem);
					itemKey = refItemW.getReferedMasterItem().getItem().getMasterItemKey();
					masterView = binder.getMasterSuperView();
				} catch (SQLException e) {
					log.error("occurred an error when get master from binder:" + binder.getId(), e);
					// When the binder's master cannot be loaded, the single condition 1=0 makes
					// the search return nothing.
					return ImmutableList.of("1=0");
				}
			}

			masterColumn = masterView.getMasterViewColumn(itemKey);
			// The primary column is used for grouping in the checkbox ALL case.
			mainColumn = masterView.getPrimaryMasterViewColumn();
			String fullColumnName = masterColumn.getColumnNameWithTableAlias();
			// Unlike the data-table version, this switch uses itemType as it is, without resolving
			// dynamically changeable labels.
			switch(type) {
				case Number:
					// No literal-null checks are added here, since master columns are compared as
					// numbers.
					if (this.numRange != null) {
						if (this.numRange.getMin() != null) {
							if (this.numRange.getMax() != null) {
								if(this.numRange.getMin().equals(this.numRange.getMax())) {
									wheres.add(fullColumnName + " = ?");
									binds.add(this.numRange.getMin());
								} else {
									wheres.add(fullColumnName + " between ? and ?");
									binds.add(this.numRange.getMin());
									binds.add(this.numRange.getMax());
								}
							} else {
								wheres.add(fullColumnName + " >= ?");
								binds.add(this.numRange.getMin());
							}
						} else {
							if (this.numRange.getMax() != null) {
								wheres.add(fullColumnName + " <= ?");
								binds.add(this.numRange.getMax());
							}
						}
					}
					break;
				case Radio:
				case Select:
					if (this.ids != null) {
						if (CollectionUtils.size(this.ids) == 1) {
							wheres.add(fullColumnName + " = ?");
							binds.add(Iterables.getOnlyElement(this.ids));
						} else {
							wheres.add(WhereinClipper.singleton.makeSQL(this.ids, fullColumnName, binds));
						}
					}
					break;
				case CheckBox:
					if (this.ids != null) {
						if (matchMode == MatchMode.EXACT) {
							wheres.add(String.format("record_id in (%s)", buildMasterCheckBoxExactSql(ctx, binds)));
						} else {
							if (CollectionUtils.size(this.ids) == 1) {
								wheres.add(fullColumnName + " = ?");
								binds.add(Iterables.getOnlyElement(this.ids));
							} else {

								StringBuilder sb = new StringBuilder();
								WhereinClipper.singleton.makeSQL(this.ids, fullColumnName, sb, binds);

								if (matchMode == MatchMode.ALL) {

									// Groups by the master primary column, so count(*) counts
									// matching rows per master record.
									sb.append(" group by " + mainColumn.getColumnNameWithTableAlias() + " having count(*) = ?");
									binds.add(this.ids.size());
								}
								wheres.add(sb.toString());
							}
						}
					} else {//must not load any record
						wheres.add("1=0");
					}
					break;
				case Date:
					if (this.dateRange.getMin() != null || this.dateRange.getMax() != null) {
						if (this.dateRange.getMin() != null) {
							// Date and datetime columns are bound as a Timestamp from the Date's
							// milliseconds. String columns are bound as DateUtil.serializeDate
							// text. Any other column type is only logged, and that bound adds no
							// condition.
							if(masterColumn.isDate() || masterColumn.isDatetime()) {
								Timestamp formatTime = new Timestamp(this.dateRange.getMin().getTime());
								wheres.add(fullColumnName + " >= ?");
								binds.add(formatTime);
							} else if (masterColumn.isString()) {
								String formatTime= DateUtil.serializeDate(this.dateRange.getMin());
								wheres.add(fullColumnName + " >= ?");
								binds.add(formatTime);
							} else {
								log.warn("Bad master date column: " + fullColumnName);
							}
						}
						if (this.dateRange.getMax() != null) {
							if (masterColumn.isDate() || masterColumn.isDatetime()) {
								Timestamp formatTime = new Timestamp(this.dateRange.getMax().getTime());
								wheres.add(fullColumnName + " <= ?");
								binds.add(formatTime);
							} else if (masterColumn.isString()) {
								String formatTime= DateUtil.serializeDate(this.dateRange.getMax());
								wheres.add(fullColumnName + " <= ?");
								binds.add(formatTime);
							} else {
								log.warn("Bad master date column: " + fullColumnName);
							}
						}
					}
					break;
				// Counter is not listed here, so a Counter master item reaches the default case
				// and throws.
				case Text:
				case LongText:
				case SelectInput:
					switch (matchMode) {
					case EXACT:
						wheres.add(fullColumnName + " = ?");
						binds.add(this.text);
						break;
					case ALL:
					case ONE:
						String[] words = StringUtils.split(this.text);
						List<String> fragment = Lists.newArrayList();
						for(String word : words) {
							fragment.add("upper(" + fullColumnName + ") like ? escape '$'");
							binds.add(DocumentQueryConverter.escapeSqlText(word, MatchMode.SUBSTRING).toUpperCase());
						}
						String method = matchMode == MatchMode.ALL ? "and" : "or";
						wheres.add(String.format("(%s)", Joiner.on(" " + method + " ").join(fragment)));
						break;
					default:
						wheres.add("upper(" + fullColumnName + ") like ? escape '$'");
						binds.add(DocumentQueryConverter.escapeSqlText(this.text, matchMode).toUpperCase());
						break;
					}
					break;
				case AccountChoice:
				// There is no indx condition here, because master rows are not split by index.
				case AccountList:
					Collection<? extends Number> accountIds = ctx.expandAccountIds(this.matchMode, this.ids);
					if (CollectionUtils.size(accountIds) == 1) {
						wheres.add(fullColumnName + " = ?");
						binds.add(Iterables.getOnlyElement(accountIds));
					} else {
						wheres.add(WhereinClipper.singleton.makeSQL(accountIds, fullColumnName, binds));
					}
					break;
				default:
					throw new RuntimeException("unsupported search item type=" + this.itemType);
			}
		return wheres;
	}

	/**
	 * The data table, alias a, is left joined to the link table, alias b, only when param3 is
	 * positive. A row matches when the linked URL or title matches, or when param3 is 0 and param2
	 * or param1 matches. Binds are the item id followed by four copies of the text.
	 */
	private String buildLinkSql(DocumentQueryContext ctx, List<Object> binds) {
		List<String> wheres = Lists.newArrayList();
		wheres.addAll(BasicInfoFilter.buildDelFlagConditionClause(ctx, "a"));
		wheres.add("a.ver=0");
		wheres.add("a.indx>=0");
		wheres.add("a.item_id = ?");
		binds.add(itemId);
		List<String> fragment = Lists.newArrayList();
		if (matchMode == MatchMode.EXACT) {//完全一致
 			fragment.add("(b.link_url = ? or b.link_title = ?)");
			binds.add(text);
			binds.add(text);
			fragment.add("(a.param3=0 and (a.param2 = ? or a.param1 = ?))");
			binds.add(text);
			binds.add(text);
		} else {

			// Both sides are lower-cased here, so non-exact link matching is case-insensitive.
			String excapedKeyword = DocumentQueryConverter.escapeSqlText(text, matchMode).toLowerCase();
			fragment.add("(" + "lower(b.link_url) like ? escape '$' or lower(b.link_title) like ? escape '$'" + ")");
			binds.add(excapedKeyword);
			binds.add(excapedKeyword);
			fragment.add("(a.param3=0 and (" + "lower(a.param2) like ? escape '$' or lower(a.param1) like ? escape '$'" + "))");
			binds.add(excapedKeyword);
			binds.add(excapedKeyword);
		}
		wheres.add(String.format("(%s)", Joiner.on(" or ").join(fragment)));
		// The select is not distinct, so a record may appear more than once. It is used inside
		// record_id in (...) or returned as it is.
		return String.format("select a.record_id from %s a left join %s b on (a.param3 = b.link_id and a.ver = b.ver and a.param3>0) where %s", ctx.getDataTable(), ctx.getLinkTable(), Joiner.on(" and ").join(wheres));
	}

	/**
	 * Keeps the item's rows whose index is among the selected ones and requires their count to
	 * equal the number of selected ids. With ids {1,2}, a record checked on 1 and 2 counts 2 and
	 * matches, while one checked only on 1 counts 1 and does not.
	 */
	private String buildCheckBoxExactSql(DocumentQueryContext ctx, List<Object> binds) {
		Object singleSelected;
		if (CollectionUtils.size(this.ids) == 1) {
			singleSelected = Iterables.getOnlyElement(this.ids);
		} else {
			singleSelected = null;
		}
		List<String> wheres = buildItemCommonConditionClauses(ctx, binds);
		if (singleSelected != null) {
			wheres.add("indx = ?");
			binds.add(singleSelected);
		} else {

			// retainAll changes the collection returned by ctx, keeping only indexes that are both
			// available and selected.
			Collection<Integer> availableIndxes = ctx.getAvailableCheckBoxIndxes(this.itemId);
			availableIndxes.retainAll(this.ids);
			wheres.add(WhereinClipper.singleton.makeSQL(availableIndxes, "indx", binds));
		}
		// The count bind is the size of ids, not the size of the narrowed index set.
		binds.add(CollectionUtils.size(this.ids));
		return String.format("select record_id from %s where %s group by record_id having count(*) = ?", ctx.getDataTable(), Joiner.on(" and ").join(wheres));
	}

	/**
	 * Master counterpart of buildCheckBoxExactSql. The column to test and the join phrases come
	 * from the cabinet's master view for master items, or from the reference binder's view for
	 * master-reference items.
	 */
	private String buildMasterCheckBoxExactSql(DocumentQueryContext ctx, List<Object> binds) {
		String searchKey = null;
		Object singleSelected;
		if (CollectionUtils.size(this.ids) == 1) {
			singleSelected = Iterables.getOnlyElement(this.ids);
		} else {
			singleSelected = null;
		}
		List<String> wheres = null;
		List<String> masterWheres = null;
		MasterViewColumn mainColumn = null;
		if (ctx.isMasterItem(itemId)){
			wheres = Lists.newArrayList(buildMasterItemCommonConditionClauses(ctx, binds));
			//Add primary key as to join;
			List<String> targetItemKeys = ImmutableList.of(ctx.getMasterViewColumn(this.itemId).getItemKey()); 
			masterWheres = Lists.newArrayList(buildMasterItemTableJoinClauses(ctx, targetItemKeys));
			mainColumn = ctx.getPrimaryMasterViewColumn();
			searchKey = ctx.getMasterViewColumn(this.itemId).getColumnNameWithTableAlias();
		} else if (ctx.isMasterReferItem(itemId)) {
			MasterView view = null;
			try {
				view = ctx.getReferMasterBinder().getMasterSuperView();
			} catch (SQLException e) {
				log.error("failed to get master from reference binder", e);
				// On failure a select of no records is returned. Any binds already added stay in
				// the list.
				return String.format("select record_id from %s where 1=0", ctx.getDataTable());
			}
			//WhereClause
			wheres = Lists.newArrayList(buildDataRecordSelectorItemCommonConditionClauses(ctx, binds));
			//TableJoinPhrase
			FormItem refItem =  ctx.getCabinet().getForm().findItem(this.itemId);
			MasterReferItemWrapper refItemW = MasterReferItemWrapper.instance(refItem);
			List<String> itemKeys = new ArrayList<String>();
			itemKeys.add(refItemW.getReferedMasterItem().getItem().getMasterItemKey());
			masterWheres = Lists.newArrayList(buildMasterItemTableJoinClauses(view, itemKeys));
			mainColumn = view.getPrimaryMasterViewColumn();
			searchKey = view.getMasterViewColumn(itemKeys.get(0)).getColumnNameWithTableAlias();
		}
		List<String> masterConditon = Lists.newArrayList();
		if (singleSelected != null) {
			masterConditon.add(searchKey + " = ?");
			binds.add(singleSelected);
		} else {
			Collection<Integer> availableIndxes = ctx.getAvailableCheckBoxIndxes(this.itemId);
			availableIndxes.retainAll(this.ids);
			masterConditon.add(WhereinClipper.singleton.makeSQL(availableIndxes, searchKey, binds));
		}
		// The 1=1 prefix lets the group by follow the " and " that joins it to the previous
		// condition. Grouping by the primary column counts the matched values per master record.
		masterConditon.add("1=1 group by " + mainColumn.getColumnNameWithTableAlias() + " having count(*) = ?");
		binds.add(CollectionUtils.size(this.ids));
		return makeSelectRecordIdByMasterCondition(ctx, wheres, masterWheres, mainColumn, masterConditon,null);
	}

	/**
	 * Joins the data-table rows matching wheres with the distinct primary keys of master rows that
	 * satisfy masterConditon. The data-table key column is param3 for a numeric primary column and
	 * param1 otherwise, and it is compared with the primary column name.
	 */
	public static String makeSelectRecordIdByMasterCondition(DocumentQueryContext ctx, List<String> wheres, List<String> masterTableJoins, MasterViewColumn mainColumn, List<String> masterConditon, String hostAlias) {
		// hostAlias is written after the data table name, so an empty value leaves the table
		// without an alias.
		hostAlias = hostAlias == null ? "" : hostAlias;
		String primaryKeyColumnName;
		if (mainColumn.isNumber()) {
			primaryKeyColumnName = "param3";
		} else {
			primaryKeyColumnName = "param1";
		}
		return String.format("select distinct record_id from ((select distinct record_id, %s from %s %s where %s)" +
			 " join (select distinct %s from %s" +
							 " where %s) on %s = %s)",
					primaryKeyColumnName, ctx.getDataTable(), hostAlias, Joiner.on(" and ").join(wheres),
					mainColumn.getColumnNameWithTableAlias(), Joiner.on(" left join ").join(masterTableJoins),Joiner.on(" and ").join(masterConditon), primaryKeyColumnName, mainColumn.getColumnName());
	}


	/**
	 * Sets the match mode and account ids together, since expansion in expandAccountIds depends on
	 * both.
	 */
	public ItemFilter setAccountIds(MatchMode matchMode, int[] accountIds) {
		this.matchMode = matchMode;
		this.ids = Ints.asList(accountIds);
		return this;
	}

	public ItemFilter setCategories(MatchMode matchMode, long[] categoryIds) {
		this.matchMode = matchMode;
		this.ids = Longs.asList(categoryIds);
		return this;
	}

	/**
	 * A null array leaves ids null. Radio and Select then add no condition, and CheckBox adds 1=0.
	 */
	public ItemFilter setChoices(MatchMode matchMode, int[] optionIds) {
		this.matchMode = matchMode;
		this.ids = optionIds != null ? Ints.asList(optionIds) : null;
		return this;
	}

	/**
	 * Either bound may be null, which gives an open-ended range.
	 */
	public ItemFilter setNumberRange(Number from, Number to) {
		this.numRange = new NullableNumberRange(from, to);
		return this;
	}

	public ItemFilter setDateRange(Date from, Date to) {
		this.dateRange = new NullableDateRange(from, to);
		return this;
	}

	public ItemFilter setText(MatchMode matchMode, String keyword) {
		this.text = keyword;
		this.matchMode = matchMode;
		return this;
	}

	/**
	 * Takes the common item conditions from the last filter only, then ANDs every filter's
	 * conditions after them. Iterables.getLast throws NoSuchElementException on an empty
	 * collection.
	 */
	public static List<String> buildConditionClause(DocumentQueryContext ctx, List<Object> binds, Collection<ItemFilter> fs) {
		ItemFilter one = Iterables.getLast(fs);
		List<String> wheres = Lists.newArrayList(one.buildItemCommonConditionClauses(ctx, binds));
		for (ItemFilter f : fs) {
			wheres.addAll(f.buildConditionClause(ctx, binds));
		}
		return wheres;
	}

	/**
	 * Concatenates each filter's master conditions; the caller joins them with " and ".
	 */
	public static List<String> buildMasterConditionClause(DocumentQueryContext ctx, List<Object> binds, Collection<ItemFilter> fs) {
		List<String> wheres = Lists.newArrayList();
		for (ItemFilter f : fs) {
			wheres.addAll(f.buildMasterConditionClause(ctx, binds));
		}
		return wheres;
	}

	public ItemFilter setDataRecordIds(long... dataRecordId) {
		this.ids = Longs.asList(dataRecordId);
		return this;
	}

	/**
	 * The record id is turned into a string when SQL is built, to compare with param1.
	 */
	public ItemFilter setLinkedDocument(Long linkedDocumentBinderId, Long linkedDocumentRecordId) {
		 this.linkedDocumentBinderId = linkedDocumentBinderId;
		 this.linkedDocumentRecordId = linkedDocumentRecordId;
		 return this;
	}

	/**
	 * Static form of the instance method below. It reads the reference item from the last filter
	 * but builds master conditions from all filters. It returns null when the referenced master
	 * item is not searchable.
	 */
	public static List<String> buildReferToMasterItemConditionClauses(DocumentQueryContext ctx, List<Object> binds, Collection<ItemFilter> fs) {

		Binder binder = ctx.getReferMasterBinder();
		ItemFilter one = Iterables.getLast(fs);
		//マスタ検索可
		FormItem refItem =  ctx.getCabinet().getForm().findItem(one.itemId);
		MasterReferItemWrapper refItemW = MasterReferItemWrapper.instance(refItem);

		if (refItemW.getReferedMasterItem().isSearchable() == false) {
			return null;
		}

		// The data-table conditions and their binds are added before the master lookup. On failure
		// they are replaced by 1=0, but their binds stay in the list.
		List<String> wheres = Lists.newArrayList(one.buildDataRecordSelectorItemCommonConditionClauses(ctx, binds));
		MasterView view;
		try {
			view = binder.getMasterSuperView();
		} catch (SQLException e) {
			log.error("failed to load reference binder's master", e);
			return ImmutableList.of("1=0");// wrong conditions,no record will be searched
		}
		List<String> itemKeys = (ImmutableList.of(refItemW.getReferedMasterItem().getItem().getMasterItemKey())); 
		List<String> masterTableJoins = Lists.newArrayList(buildMasterItemTableJoinClauses(view , itemKeys));
		List<String> masterConditon = Lists.newArrayList(buildMasterConditionClause(ctx, binds, fs));
		MasterViewColumn mainColumn = view.getPrimaryMasterViewColumn();
		// The reference interface's filters are ANDed with the search conditions as one more
		// master condition.
		String masterFilter = importMasterInterfaceFilter(refItemW,binder,binds);
		masterConditon.add(masterFilter);
		// to_char turns the master primary key into text, so it can be compared with param1, the
		// text column that stores the referenced key.
		String referToMasterSql = String.format("param1 in (select to_char(%s) as %s from %s"
						+ " where %s)",
				mainColumn.getColumnNameWithTableAlias(), mainColumn.getColumnName(), Joiner.on(" left join ").join(masterTableJoins),Joiner.on(" and ").join(masterConditon));
			wheres.add(referToMasterSql);

		return wheres;
	}

	/**
	 * Builds param1 in (subquery over the referenced master view) together with the refer-button
	 * common conditions. It reads the binder that buildSql stored in ctx and returns null when the
	 * referenced item is not searchable.
	 */
	public List<String> buildReferToMasterItemConditionClauses(DocumentQueryContext ctx, List<Object> binds) {
		Binder binder = ctx.getReferMasterBinder();

		//マスタ検索可
		FormItem refItem =  ctx.getCabinet().getForm().findItem(itemId);
		MasterReferItemWrapper refItemW = MasterReferItemWrapper.instance(refItem);

		if (refItemW.getReferedMasterItem().isSearchable() == false) {
			return null;
		}

		List<String> wheres = Lists.newArrayList(buildDataRecordSelectorItemCommonConditionClauses(ctx, binds));
		MasterView view;
		try {
			view = binder.getMasterSuperView();
		} catch (SQLException e) {
			log.error("failed to load reference binder's master", e);
			return ImmutableList.of("1=0");// wrong conditions,no record will be searched
		}
		List<String> itemKeys = (ImmutableList.of(refItemW.getReferedMasterItem().getItem().getMasterItemKey())); 
		List<String> masterTableJoins = Lists.newArrayList(buildMasterItemTableJoinClauses(view , itemKeys));
		List<String> masterConditon = buildMasterConditionClause(ctx, binds);
		MasterViewColumn mainColumn = view.getPrimaryMasterViewColumn();
		String masterFilter = importMasterInterfaceFilter(refItemW,binder,binds);
		masterConditon.add(masterFilter);
		String referToMasterSql = String.format("param1 in (select to_char(%s) as %s from %s"
						+ " where %s)",
				mainColumn.getColumnNameWithTableAlias(), mainColumn.getColumnName(), Joiner.on(" left join ").join(masterTableJoins),Joiner.on(" and ").join(masterConditon));
			wheres.add(referToMasterSql);

		return wheres;
	}

	/**
	 * Turns the saved data filters of the reference target item's interface into a condition on
	 * param3. Each filter is loaded from the master cabinet, its records attach their workers to a
	 * DocumentQueryConditionImpl, and that condition builds SQL while appending binds in filter
	 * order.
	 */
	public static String importMasterInterfaceFilter(MasterReferItemWrapper refItemW, Binder binder, List<Object> binds) {
		List<String> masterFilter = new ArrayList<String>();

		SmartCabinet cab = null;
		try {
			cab = binder.getSmartCabinet();
		} catch (BinderException e) {
			log.error("failed to load Master Cabinet.", e);
			// Without the master cabinet, 1=0 makes the reference match nothing.
			return "1=0";
		}
		DataFilterFactory dataFilterFactory = cab.getManager().getDataFilterFactory();
		Integer[] filterIds = refItemW.getReferTargetItem().getInterface().getDetails().getFilters();
		FormItemFinder formItemFinder = cab.getManager().getFormItemFinder();
		DocumentQueryContext ctx = new DocumentQueryContext();
		ctx.setCabinet(cab);

			for(Integer filterId:filterIds){
				try {
					DataFilter filter = dataFilterFactory.load(cab, filterId);

					// A filter condition of 1 combines its records with or; any other value
					// combines them with and.
					String method = filter.getCondition() == 1 ? "or" : "and";
					DocumentQueryConditionImpl finder = new DocumentQueryConditionImpl(method, ctx);
					List<DataFilterRecord> masterFilterRecord = filter.getFilterRecordList();
						for(DataFilterRecord filterRecord:masterFilterRecord) {
							FormItemFinderWorkerImpl worker = (FormItemFinderWorkerImpl)filterRecord.getFormItemFinderWorkers(formItemFinder, null,cab);
							worker.setQueryCondition(finder);
						}
						try {
							masterFilter.add(finder.buildSql(binds,null).sql);
						} catch (Exception e) {
							// A filter whose SQL cannot be built, or that fails to load, is logged
							// and skipped, so the remaining filters still apply.
							log.error("Build master interface filter sql failed",e);
						}

				} catch (SmartCabinetException e) {
					log.error("failed to load Master filter.", e);
				}
			}

			if(masterFilter.size() == 0){
				// With no filter SQL built, 1=1 leaves the master condition unrestricted.
				return "1=1";
			}

			String masterFilterOperator = refItemW.getReferTargetItem().getInterface().getDetails().getFilterOperator();
			if(masterFilterOperator.equals("or")){
				// With the or operator the record-id selects are unioned, so a record passing any
				// filter qualifies.
				return String.format("param3 in (%s)", Joiner.on(" union all ").join(masterFilter));
			}else{
				List<String> filtSqlList = Lists.newArrayList();
				if(masterFilter.size() == 1){
					filtSqlList.add(masterFilter.get(0));
				}else {
					// Otherwise the selects are inner-joined on record_id so only records in every
					// result remain. Three filters give: select mf0.record_id from (s0) mf0 join
					// (s1) mf1 on mf0.record_id=mf1.record_id join (s2) mf2 on
					// mf0.record_id=mf2.record_id.
					int index = 0;
					String firstAlias = null;
					for(String sql : masterFilter){
						if(index==0) {
							if(firstAlias == null){
								firstAlias = "mf0";
							}
							filtSqlList.add(String.format("select mf0.record_id from (%s) %s", sql, firstAlias));
						}else{
							String alias = "mf"+index;
							filtSqlList.add(String.format("(%s) %s on %s.record_id=%s.record_id", sql, alias, firstAlias, alias));
						}
						index++;
					}
				}
				return String.format("param3 in (%s)",Joiner.on(" join ").join(filtSqlList));
			}
	}

}
