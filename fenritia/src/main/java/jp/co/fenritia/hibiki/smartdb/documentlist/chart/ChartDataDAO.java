/*
 * Builds and runs one grouped aggregate SQL query that yields chart data for a binder's document
 * list, where each row is a grouping value and a count, sum or average. loadChartData first checks
 * the grouping and value items against the two type-to-column maps and turns the list's search
 * criteria into a raw SQL filter. It then picks a query shape by the grouping item's mode: a
 * column of the binder's master view, a column of a referenced master binder's view, or the
 * cabinet's own data table, which is joined to itself when a value item is given. Bind values are
 * collected in the same order as their placeholders appear, and the rows are mapped into
 * AggregateResultBean.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.chart;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.RawSqlFilter;
import jp.co.fenritia.hibiki.smartdb.documentlist.view.tree.DataRecordAggregator;
import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.hibiki.smartdb.master.MasterReferItemWrapper;
import jp.co.fenritia.hibiki.smartdb.master.MasterView;
import jp.co.fenritia.hibiki.smartdb.master.MasterViewColumn;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedBeanListHandler;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * チャートに表示するデータを検索します。
 */
public class ChartDataDAO {

	private static final Log log = LogFactory.getLog(ChartDataDAO.class);

	/**
	 * Shared instance; the constructor is private and the only state is the logger and two
	 * immutable maps.
	 */
	public static final ChartDataDAO singleton = new ChartDataDAO();

	/**
	 * グラフ表示項目名とグループカラム名のマッピング
	 */
	private final Map<String, String> groupingColumnMap = ImmutableMap
			.<String, String> builder()
			.put("Radio", "INDX")
			.put("Select", "INDX")
			.put("SelectInput", "PARAM1")
			.put("CheckBox", "INDX")
			.put("AccountChoice", "PARAM3")
			.put("AccountList", "PARAM3")
			.put("DataRecordSelector", "PARAM3")
			.put("Category", "PARAM3")
			.put("Date", "PARAM1")
			.build();

	/**
	 * グラフ表示項目名と計算対象カラム名のマッピング
	 */
	private final Map<String, String> valueColumnMap = ImmutableMap
			.<String, String> builder()
			.put("Radio", "INDX")
			.put("CheckBox", "INDX")
			.put("Select", "INDX")
			.put("AccountChoice", "PARAM3")
			.put("AccountList", "PARAM3")
			.put("SelectInput", "PARAM1")
			.put("Text", "PARAM1")
			.put("Number", "PARAM3")
			.put("LongText", "PARAM1")
			.put("RichText", "PARAM1")
			.put("FileFolder", "INDX")
			.put("Image", "PARAM1")
			.put("Counter", "PARAM1")
			.put("DynaChangeableLabel", "PARAM1")
			.put("Category", "PARAM3")
			.put("Date", "PARAM3")
			.put("Link", "PARAM1")
			.put("DocLink", "INDX")
			.put("BinderLink", "INDX")
			.put("DataRecordSelector", "PARAM3")
			.build();

	private ChartDataDAO() {
	}

	// 平均の場合はAVG、合計の場合はSUM、その他の場合はCOUNT(*)
	public static class AggregateResultBean {

		/**
		 * Filled from the column aliased groupingValue in the query built by loadChartData; the
		 * alias matches this property name.
		 */
		private String groupingValue;

		// 例 10 count, 48 sum, 4.8 average
		private Number functionValue;

		public String getGroupingValue() {
			return groupingValue;
		}

		public void setGroupingValue(String groupingValue) {
			this.groupingValue = groupingValue;
		}

		public Number getFunctionValue() {
			return functionValue;
		}

		public void setFunctionValue(Number functionValue) {
			this.functionValue = functionValue;
		}

	}

	/**
	 * @param binder
	 *            バインダ
	 * @param criteria
	 *            フォームのドキュメント一覧の検索条件
	 * @param item
	 *            グループカラムとして指定したフォームのアイテム
	 * @param valueItem
	 *            計算対象として指定したフォームのアイテム
	 * @param method
	 *            集計方法
	 *            (anyの場合の集計関数はcount(*)の決め打ち。averageとsumはnumberであることが前提)
	 * @return 集計できない場合はnull
	 */
	public List<AggregateResultBean> loadChartData(Binder binder,
			DataRecordFinderCriteria criteria, FormItem item, FormItem valueItem,
			String method) throws Exception {
		// Start time, used only for the trace log at the end.
		long start = System.currentTimeMillis();
		// The grouping item is required and its type must have a grouping column; otherwise null
		// is returned, e.g. for a Text item, which groupingColumnMap does not contain.
		if (item == null
				|| !groupingColumnMap.containsKey(item.getTypeDescriptor())) {
			return null;
		}
		// A value item is optional, but if one is given its type must have a value column.
		if (valueItem != null
				&& !valueColumnMap.containsKey(valueItem.getTypeDescriptor())) {
			return null;
		}

		// The document list's search criteria as SQL selecting record ids, plus its binds; when
		// this is null the branches below add no record_id restriction of their own.
		RawSqlFilter rawSql = DataRecordAggregator
				.convertCriteriaToRawSqlFilter(binder, criteria);
		// Charts over deleted documents read rows with del_flag 1, otherwise del_flag 0; a null
		// criteria counts as not deleted.
		final boolean isDeleted = criteria != null
				&& criteria.getDelFlag() == DelFlag.DELETED;

		SmartCabinet cabinet = binder.getSmartCabinet();

		// binds must end up in the same order as the ? placeholders in the final SQL, so each
		// branch appends them in the order its fragments appear.
		List<Object> binds = Lists.newArrayList();
		List<String> wheres = Lists.newArrayList();
		String tables;
		String groupingColumn;
		String functionColumn;
		// Mode 1 groups by a column of the binder's own master view; the aggregate is always
		// count(*), and valueItem and method are not used.
		if (item.getMode() == 1) {
			final String privateType;
			SmartForm form = null;

			// マスターバインダビューの[関連付け項目]で指定したマスターバインダの項目IDに対応する、フォームのカラムが数値かどうかで、param1かparam3を変更する。

			MasterView masterView = null;
			// When master support is off or loading fails, masterView stays null and the method
			// returns null below instead of throwing.
			if (Master.isEnabled()) {
				try {
					masterView = binder.getMasterSuperView();
				} catch (SQLException e) {

					log.error(
							"failed when loading MasterSuperView for binder "
									+ binder + ", ignored", e);
				}
			}

			try {
				form = binder.getSmartCabinet().getForm();
			} catch (BinderException e) {

				log.error("failed when loading SmartForm for binder " + binder
						+ ", ignored", e);
			}
			if (masterView == null || form == null) {
				return null;
			}
			FormItem mainItem = form.findItemByMasterItemKey(masterView
					.getMasterPrimaryItemKey());
			if (mainItem == null) {
				return null;
			}
			// The form's main item stores the master primary key in param3 when it is a number
			// item and in param1 otherwise, so the subquery selects that column to compare with
			// the primary key.
			if (mainItem instanceof NumberItem) {
				privateType = "param3";
			} else {
				privateType = "param1";
			}

			// マスター表示項目のカラム
			List<String> targetItemKeys = new ArrayList<String>();
			targetItemKeys.add(item.getMasterItemKey());
			final String column = masterView.getMasterViewColumn(
					item.getMasterItemKey()).getColumnNameWithTableAlias();
			// Left joins the master tables needed to reach the grouping column; the result is the
			// from clause.
			tables = StringUtils.join(
					masterView.getTableLeftJoinPhrases(targetItemKeys, true),
					" left join ");
			if (rawSql != null) {
				// WHERE条件(フォームの表示項目に対する検索条件)
				final String primaryKey = masterView
						.getPrimaryMasterViewColumn()
						.getColumnNameWithTableAlias();

				// Keeps only master rows whose primary key is stored, in version 0, by a record
				// matching the list filter; the single ? takes the main item id, followed by the
				// filter's own binds.
				wheres.add(String
						.format("%s in (select %s from %s where item_id = ? and ver=0 and del_flag=%d and record_id in (%s))",
								primaryKey, privateType,
								cabinet.getDatabase().getTableName(),
								isDeleted ? 1 : 0, rawSql.getSql()));
				binds.add(mainItem.getId());
				binds.addAll(rawSql.getBinds());
			} else {
				// Without a filter every master row is counted; 1=1 keeps the where clause valid.
				wheres.add("1=1");
			}
			groupingColumn = column;
			functionColumn = "count(*)";

		} else if (item.getMode() == 2) {
			// Mode 2 groups by the master view column of the item a reference button points to,
			// read from that button's master binder, again always with count(*).
			MasterReferItemWrapper refItemW = MasterReferItemWrapper
					.instance(item);
			// An invalid reference setup cannot be charted, so null is returned.
			if (!refItemW.isValid()) {
				return null;
			}
			DataRecordSelectorItem referButtonItem = refItemW
					.getReferButtonItem();

			Binder masterBinder = referButtonItem.getBinder();

			MasterView masterView = null;
			if (Master.isEnabled()) {
				try {
					masterView = masterBinder.getMasterSuperView();
				} catch (SQLException e) {

					log.error(
							"failed when loading MasterSuperView for binder "
									+ masterBinder + ", ignored", e);
				}
			}
			// マスター表示項目のカラム

			List<String> targetItemKeys = new ArrayList<String>();
			targetItemKeys.add(refItemW.getReferedMasterItem().getItem()
					.getMasterItemKey());
			// Checked only after targetItemKeys is filled; a disabled master or a failed load
			// yields null.
			if (masterView == null) {
				return null;
			}
			final String column = masterView.getMasterViewColumn(
					refItemW.getReferedMasterItem().getItem()
							.getMasterItemKey()).getColumnNameWithTableAlias();
			tables = StringUtils.join(
					masterView.getTableLeftJoinPhrases(targetItemKeys, true),
					" left join ");
			if (rawSql != null) {
				// WHERE条件(フォームの表示項目に対する検索条件)
				MasterViewColumn masterColumn = masterView
						.getPrimaryMasterViewColumn();
				final String primaryKey = masterColumn
						.getColumnNameWithTableAlias();

				// The subquery reads the stored key from param1; when the master primary column is
				// numeric it is converted with to_number so that the in comparison matches types,
				// and any other column type returns null.
				final String searchType;
				if (masterColumn.isString()) {
					searchType = "param1";
				} else if (masterColumn.isNumber()) {
					searchType = "to_number(param1) as param1";
				} else {
					return null;
				}
				// Besides version 0 and the deletion state, rows must have param3 other than 0;
				// the ? takes the reference button item id.
				wheres.add(String
						.format("%s in (select %s from %s where item_id = ? and ver=0 and %s and param3<>0 and record_id in (%s))",
								primaryKey, searchType, cabinet.getDatabase()
										.getTableName(), isDeleted ? "del_flag=1"
										: "del_flag=0", rawSql.getSql()));
				binds.add(referButtonItem.getId());
				// Unlike mode 1, the filter's binds are appended only when the list is not empty.
				if (CollectionUtils.isNotEmpty(rawSql.getBinds())) {
					binds.addAll(rawSql.getBinds());
				}
			} else {
				wheres.add("1=1");
			}
			groupingColumn = column;
			functionColumn = "count(*)";
		} else {
			// A plain item groups by the column its type maps to, e.g. INDX for a Radio item and
			// PARAM1 for SelectInput or Date.
			final String column = groupingColumnMap.get(item
					.getTypeDescriptor());
			// With a value item, two subqueries over the data table, n for the grouping item and v
			// for the value item, are joined on record_id so that each grouping value is paired
			// with the value item's row of the same record.
			if (valueItem != null) {
				if ("sum".equals(method)) {
					// Binds for n's conditions are appended before v's, matching their order in
					// the from clause; the filter's binds come last because its where clause
					// follows.
					List<String> nWheres = DataRecordAggregator
							.getSelectItemSqlConditions(item, isDeleted, null,
									binds);
					List<String> vWheres = DataRecordAggregator
							.getSelectItemSqlConditions(valueItem, isDeleted,
									null, binds);
					String nPhrase = String.format(
							"select %s, record_id FROM %s WHERE %s", column,
							cabinet.getDatabase().getTableName(),
							Joiner.on(" AND ").join(nWheres));
					String vPhrase = String.format(
							"select param3, record_id FROM %s WHERE %s",
							cabinet.getDatabase().getTableName(),
							Joiner.on(" AND ").join(vWheres));
					groupingColumn = String.format("n.%s", column);
					// Sum and average always read param3 of the value item, whatever column
					// valueColumnMap gives for its type.
					functionColumn = String.format("sum(v.%s)", "param3");
					tables = String
							.format("(%s) n join (%s) v on n.record_id=v.record_id",
									nPhrase, vPhrase);
					if (rawSql != null) {
						wheres.add(String.format("n.record_id in (%s)",
								rawSql.getSql()));
						binds.addAll(rawSql.getBinds());
					}
				} else if ("average".equals(method)) {
					// Same join as the sum case, aggregated with avg instead of sum.
					List<String> nWheres = DataRecordAggregator
							.getSelectItemSqlConditions(item, isDeleted, null,
									binds);
					List<String> vWheres = DataRecordAggregator
							.getSelectItemSqlConditions(valueItem, isDeleted,
									null, binds);
					String nPhrase = String.format(
							"select %s, record_id FROM %s WHERE %s", column,
							cabinet.getDatabase().getTableName(),
							Joiner.on(" AND ").join(nWheres));
					String vPhrase = String.format(
							"select param3, record_id FROM %s WHERE %s",
							cabinet.getDatabase().getTableName(),
							Joiner.on(" AND ").join(vWheres));
					groupingColumn = String.format("n.%s", column);
					functionColumn = String.format("avg(v.%s)", "param3");
					tables = String
							.format("(%s) n join (%s) v on n.record_id=v.record_id",
									nPhrase, vPhrase);
					if (rawSql != null) {
						wheres.add(String.format("n.record_id in (%s)",
								rawSql.getSql()));
						binds.addAll(rawSql.getBinds());
					}
				} else {

					// Any other method counts joined rows; here v selects the value item's own
					// column from valueColumnMap.
					List<String> nWheres = DataRecordAggregator
							.getSelectItemSqlConditions(item, isDeleted, null,
									binds);
					String nPhrase = String.format(
							"select %s, record_id FROM %s WHERE %s", column,
							cabinet.getDatabase().getTableName(),
							Joiner.on(" AND ").join(nWheres));

					final String column2 = valueColumnMap.get(valueItem
							.getTypeDescriptor());
					List<String> vWheres = DataRecordAggregator
							.getSelectItemSqlConditions(valueItem, isDeleted,
									null, binds);
					String vPhrase = String.format(
							"select %s, record_id FROM %s WHERE %s", column2,
							cabinet.getDatabase().getTableName(),
							Joiner.on(" AND ").join(vWheres));
					groupingColumn = String.format("n.%s", column);
					functionColumn = "count(*)";
					tables = String
							.format("(%s) n join (%s) v on n.record_id=v.record_id",
									nPhrase, vPhrase);
					// In this branch the filter is added whenever it is present, with or without
					// binds.
					if (rawSql != null) {
						wheres.add(String.format("n.record_id in (%s)",
								rawSql.getSql()));
						binds.addAll(rawSql.getBinds());
					}

				}

			} else {

				// Without a value item, the helper builds the grouping item's conditions, given
				// the filter, and appends their binds; the data table is then queried alone.
				wheres.addAll(DataRecordAggregator.getSelectItemSqlConditions(
						item, isDeleted, rawSql, binds));
				groupingColumn = column;
				functionColumn = "count(*)";
				tables = cabinet.getDatabase().getTableName();
			}

		}

		// An empty wheres list leaves out the where clause; the value-item branches produce none
		// when rawSql is null.
		String tablesAndWhere = wheres.isEmpty() ? tables : String.format(
				"%s where %s", tables, Joiner.on(" and ").join(wheres));
		// Sorts the largest aggregate first and breaks ties by grouping value. For a Radio item
		// with no value item this gives: select INDX groupingValue, count(*) functionValue from
		// the data table where its conditions, group by INDX order by functionValue desc,
		// groupingValue.
		String sql = String
				.format("select %s groupingValue, %s functionValue from %s group by %s order by functionValue desc, groupingValue",
						groupingColumn, functionColumn, tablesAndWhere,
						groupingColumn);
		List<AggregateResultBean> result;
		// Runs the query with the collected binds and maps each row to an AggregateResultBean.
		result = (List<AggregateResultBean>) new DatabaseSessionQueryRunner()
				.query(sql, new ImprovedBeanListHandler(
						AggregateResultBean.class), binds.toArray());
		// The elapsed time and the SQL with its binds filled in are logged only at trace level.
		if (log.isTraceEnabled()) {
			long end = System.currentTimeMillis();

			log.trace(String.format("Chart on item %s[%d ms]: %s", item,
					end - start, CABHelper.fillSql(sql, binds)));
		}
		return result;
	}
}
