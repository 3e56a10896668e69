/*
 * Collects the distinct stored values of one form item, or of one named record column, across the
 * records that match a search criteria, and returns them sorted for building tree nodes. Each
 * item-based method builds a "select distinct" query in one of three shapes chosen by
 * item.getMode(): mode 1 joins the current binder's master super view, mode 2 joins the master
 * super view of the binder behind the item's refer button, and any other mode reads the cabinet's
 * data table through conditions from DataRecordAggregator. The criteria becomes a RawSqlFilter
 * whose SQL is nested as a record_id subquery and whose binds follow any item id bind, in
 * placeholder order. The raw rows are then mapped to choices, accounts, date keys or longs, and
 * the master branches return null when the master setup cannot be resolved.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.view.tree;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.RawSqlFilter;
import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.hibiki.smartdb.master.MasterReferItemWrapper;
import jp.co.fenritia.hibiki.smartdb.master.MasterView;
import jp.co.fenritia.hibiki.smartdb.master.MasterViewColumn;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.DateData;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * TreeのDAOクラス
 *
 */
class TreeDAO {
	/**
	 * Shared logger: most methods trace each query with its elapsed time and the SQL with binds
	 * filled in, while getDistinctLongs logs at info level.
	 */
	private static final Log log = LogFactory.getLog(TreeDAO.class);

	/**
	 * Reformats a datetime string written in GMT into the same pattern in another time zone.
	 * getDistinctDates(Binder, String, ...) uses it with "yyyy-MM-dd HH", so with a zone nine
	 * hours ahead of GMT, hour 20 of one day becomes hour 05 of the next day.
	 */
	private static class TimeZoneConverter implements Function<String, String> {

		/**
		 * Formats in the target zone; it shares its pattern with gmt, so the output keeps the
		 * shape of the input.
		 */
		private final SimpleDateFormat dateformat;
		/**
		 * Parses the input as GMT; a new converter is built on each call of getDistinctDates, so
		 * neither formatter is shared between calls.
		 */
		private final SimpleDateFormat gmt;

		/**
		 * GMTの日時文字列を、指定したフォーマットのまま to のタイムゾーンに変換する
		 */
		private TimeZoneConverter(TimeZone to, String formatter) {
			// Both formatters get the same pattern, and only their time zones differ, which is
			// what turns a parse followed by a format into a pure zone shift.
			dateformat = new SimpleDateFormat(formatter);
			dateformat.setTimeZone(to);
			gmt = new SimpleDateFormat(formatter);
			gmt.setTimeZone(DateUtil.GMT);
		}

		@Override
		public String apply(String in) {
			// parse(String) reads only the prefix that fits the pattern, so a trailing ":00:00"
			// after "yyyy-MM-dd HH" is ignored. On a ParseException the stack trace is printed and
			// the input is returned unchanged, still in GMT.
			try {
				in = dateformat.format(gmt.parse(in));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return in;
		}

	}

	/**
	 * 選択肢項目の重複を除いた選択肢の取得
	 * @param binder Binderオブジェクト
	 * @param item 選択肢項目
	 * @param criteria データレコード検索条件
	 * @return 重複を除いて取得した選択肢
	 */
	public static List<Choice> getDistinctChoices(Binder binder, ChoiceItem item, DataRecordFinderCriteria criteria)
			throws Exception {
		// 絶対にヒットしない条件ならば即刻判定
		if (criteria != null && criteria.isImpossible()) {
			// A criteria that can never match skips the query entirely and returns an empty
			// immutable list rather than null.
			return ImmutableList.of();
		}

		// A null rawSql means no record restriction, so the master branches fall back to "1=1" and
		// every row of the joined view becomes a candidate.
		RawSqlFilter rawSql = DataRecordAggregator.convertCriteriaToRawSqlFilter(binder, criteria);
		// Only DelFlag.DELETED selects del_flag 1 in the generated SQL. A null criteria or any
		// other flag selects 0.
		boolean isDeleted = criteria != null && criteria.getDelFlag() == DelFlag.DELETED;
		String tableName = null;
		// Binds are appended in the same order as the ? placeholders appear in the joined parts,
		// so the order of the adds below must not change.
		List<Object> binds = new ArrayList<Object>();
		List<String> parts = Lists.newArrayList();
		String sql = null;
		String choiceColumn = null;

		// Mode 1: the distinct values are read from the current binder's master super view instead
		// of the data table.
		if (item.getMode() == 1) {
			// マスタ連携アカウントの基準フォームの項目
			String privateType = null;
			SmartForm form = null;
			MasterView masterView = null;

			// The view is loaded only when Master is enabled. A SQLException is logged and
			// swallowed, which leaves masterView null and leads to the null return below.
			if (Master.isEnabled()) {
				try {
					masterView = binder.getMasterSuperView();
				} catch (SQLException e) {
					log.error("failed when loading MasterSuperView for binder " + binder + ", ignored", e);
				}
			}
			try {
				form = binder.getSmartCabinet().getForm();
			} catch (BinderException e) {
				log.error("failed when loading SmartForm for binder " + binder + ", ignored", e);
			}

			// mainItem is the form item that maps to the view's master primary item key. It is
			// null when the form or the view failed to load, or when no item has that key.
			FormItem mainItem = (form == null || masterView == null) ? null : form.findItemByMasterItemKey(masterView.getMasterPrimaryItemKey());
			if (mainItem == null) {
				return null;
			}
			// Picks the data-table column that holds the primary-key value compared by the
			// subquery: param3 for a NumberItem, param1 for every other item type.
			if (mainItem instanceof NumberItem) {
				privateType = "param3";
			} else {
				privateType = "param1";
			}

			List<String> targetItemKeys = new ArrayList<String>();
			targetItemKeys.add(item.getMasterItemKey());
			// The selected column is the view column for the item's own master item key, qualified
			// with its table alias.
			choiceColumn = masterView.getMasterViewColumn(item.getMasterItemKey()).getColumnNameWithTableAlias();

			// The join phrases are glued with " left join "; for example, phrases A and B give "A
			// left join B" as the FROM target.
			tableName = StringUtils.join(masterView.getTableLeftJoinPhrases(targetItemKeys, true), " left join ");

			if (rawSql != null) {
				String primaryKey = masterView.getPrimaryMasterViewColumn().getColumnNameWithTableAlias();
				// Keeps only view rows whose primary key appears in mainItem's stored value in
				// undeleted (or deleted) version-0 records that the filter selects.
				parts.add(String.format(
						"%s in (select distinct %s from %s where item_id = ? and ver=0 and del_flag=%d and record_id in (%s))",
						primaryKey,
						privateType,
						binder.getSmartCabinet().getDatabase().getTableName(),
						isDeleted ? 1 : 0,
						rawSql.getSql()));
				// The item_id placeholder comes before the filter's own SQL, so mainItem's id must
				// be bound before rawSql's binds.
				binds.add(mainItem.getId());
				binds.addAll(rawSql.getBinds());
			} else {
				// "1=1" keeps the WHERE clause valid when there is no filter.
				parts.add("1=1");
			}
		} else if (item.getMode() == 2) {
			// マスタ連携DRSの基準フォームの項目
			MasterReferItemWrapper refItemW = MasterReferItemWrapper.instance(item);
			if (!refItemW.isValid()) {
				// Mode 2 gives up with null when the wrapper cannot resolve its refer button or
				// referred master item.
				return null;
			}
			DataRecordSelectorItem referButtonItem = refItemW.getReferButtonItem();
			// In mode 2 the master view comes from the binder behind the refer button, while the
			// subquery below still reads the current binder's data table.
			Binder masterBinder = referButtonItem.getBinder();
			MasterView masterView = null;

			if (Master.isEnabled()) {
				try {
					masterView = masterBinder.getMasterSuperView();
				} catch (SQLException e) {
					log.error("failed when loading MasterSuperView for binder " + masterBinder + ", ignored", e);
				}
			}

			List<String> targetItemKeys = new ArrayList<String>();
			targetItemKeys.add(refItemW.getReferedMasterItem().getItem().getMasterItemKey());
			// A disabled Master or a failed view load ends here with null.
			if (masterView == null) {
				return null;
			}
			choiceColumn = masterView.getMasterViewColumn(refItemW.getReferedMasterItem().getItem().getMasterItemKey())
					.getColumnNameWithTableAlias();

			tableName = StringUtils.join(masterView.getTableLeftJoinPhrases(targetItemKeys, true), " left join ");
			if (rawSql != null) {
				MasterViewColumn masterColumn = masterView.getPrimaryMasterViewColumn();
				String primaryKey = masterColumn.getColumnNameWithTableAlias();
				String searchType;
				// The subquery's select column must match the primary column's type: string
				// columns compare param1 directly, numeric columns compare to_number(param1), and
				// any other type returns null.
				if (masterColumn.isString()) {
					searchType = "param1";
				} else if (masterColumn.isNumber()) {
					searchType = "to_number(param1) as param1";
				} else {
					return null;
				}
				// Unlike mode 1, this subquery also requires param3<>0, and it binds the refer
				// button item's id rather than a main item's id.
				parts.add(String.format(
						"%s in (select %s from %s where item_id = ? and ver=0 and del_flag=%d and param3<>0 and record_id in (%s))",
						primaryKey,
						searchType,
						binder.getSmartCabinet().getDatabase().getTableName(),
						isDeleted ? 1 : 0,
						rawSql.getSql()));
				binds.add(referButtonItem.getId());
				binds.addAll(rawSql.getBinds());
			} else {
				parts.add("1=1");
			}
		} else {
			// Default mode: reads the cabinet's data table, where the column indx holds the keys
			// that are looked up in the item's option map.
			choiceColumn = "indx";
			tableName = binder.getSmartCabinet().getDatabase().getTableName();

			// getSelectItemSqlConditions returns the WHERE conditions and appends their bind
			// values to binds itself.
			parts.addAll(DataRecordAggregator.getSelectItemSqlConditions(item, isDeleted, rawSql, binds));
		}

		// For example, the conditions p1 and p2 in the default mode give "select distinct indx
		// from T where p1 and p2".
		sql = String.format("select distinct %s from %s where %s", choiceColumn, tableName,
				Joiner.on(" and ").join(parts));

		long start = System.currentTimeMillis();

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		// Every branch reads its single column as Integers, so in modes 1 and 2 the selected
		// master column values are also used as option map keys.
		List<Integer> indxes = q.query(sql, ImprovedScalarListHandler.integerListHandler, binds.toArray());

		if (log.isTraceEnabled()) {
			long end = System.currentTimeMillis();
			// fillSql inlines the binds into the SQL text only for this log message, and the
			// timing is taken only when trace is enabled.
			log.trace(String.format("Tree choice node :[%d ms] %s\n", (end - start), CABHelper.fillSql(sql, binds)));
		}

		List<Choice> result = Lists.newArrayList();
		Map<Integer, Choice> choices = item.getOptionMap();
		// Values with no entry in the option map are dropped, so the result can be shorter than
		// the number of rows returned.
		for (Integer indx : indxes) {
			Choice c = choices.get(indx);
			if (c != null) {
				result.add(c);
			}
		}
		// The order comes from Choice's natural ordering, not from the SQL result.
		Collections.sort(result);

		return result;
	}

	/**
	 * アカウント項目の重複を除いた取得
	 * @param binder Binderオブジェクト
	 * @param item アカウント項目
	 * @param criteria データレコード検索条件
	 * @return 重複を除いて一意なアカウントリスト
	 */
	static AccountList getDistinctAccounts(Binder binder, FormItem item, DataRecordFinderCriteria criteria)
			throws Exception {

		// Builds the same three query shapes as getDistinctChoices, but the result is a list of
		// account ids wrapped in an AccountList.
		RawSqlFilter rawSql = DataRecordAggregator.convertCriteriaToRawSqlFilter(binder, criteria);
		boolean isDeleted = criteria != null && criteria.getDelFlag() == DelFlag.DELETED;
		String tableName = null;
		List<Object> binds = new ArrayList<Object>();
		List<String> parts = Lists.newArrayList();
		String sql = null;
		String accountColumn = null;

		// Mode 1: same master super view lookup and subquery as for choices, selecting the item's
		// master view column.
		if (item.getMode() == 1) {
			// マスタ連携アカウントの基準フォームの項目
			String privateType = null;
			SmartForm form = null;
			MasterView masterView = null;

			if (Master.isEnabled()) {
				try {
					masterView = binder.getMasterSuperView();
				} catch (SQLException e) {
					log.error("failed when loading MasterSuperView for binder " + binder + ", ignored", e);
				}
			}
			try {
				form = binder.getSmartCabinet().getForm();
			} catch (BinderException e) {
				log.error("failed when loading SmartForm for binder " + binder + ", ignored", e);
			}

			FormItem mainItem = (form == null || masterView == null) ? null : form.findItemByMasterItemKey(masterView.getMasterPrimaryItemKey());
			if (mainItem == null) {
				return null;
			}
			if (mainItem instanceof NumberItem) {
				privateType = "param3";
			} else {
				privateType = "param1";
			}

			List<String> targetItemKeys = new ArrayList<String>();
			targetItemKeys.add(item.getMasterItemKey());
			// In the master modes the selected view column values are read as account ids.
			accountColumn = masterView.getMasterViewColumn(item.getMasterItemKey()).getColumnNameWithTableAlias();

			tableName = StringUtils.join(masterView.getTableLeftJoinPhrases(targetItemKeys, true), " left join ");

			if (rawSql != null) {
				String primaryKey = masterView.getPrimaryMasterViewColumn().getColumnNameWithTableAlias();
				parts.add(String.format(
						"%s in (select %s from %s where item_id = ? and ver=0 and del_flag=%d and record_id in (%s))",
						primaryKey,
						privateType,
						binder.getSmartCabinet().getDatabase().getTableName(),
						isDeleted ? 1 : 0,
						rawSql.getSql()));
				binds.add(mainItem.getId());
				binds.addAll(rawSql.getBinds());
			} else {
				parts.add("1=1");
			}
		} else if (item.getMode() == 2) {
			// マスタ連携DRSの基準フォームの項目
			MasterReferItemWrapper refItemW = MasterReferItemWrapper.instance(item);
			if (!refItemW.isValid()) {
				return null;
			}
			DataRecordSelectorItem referButtonItem = refItemW.getReferButtonItem();
			Binder masterBinder = referButtonItem.getBinder();
			MasterView masterView = null;

			if (Master.isEnabled()) {
				try {
					masterView = masterBinder.getMasterSuperView();
				} catch (SQLException e) {
					log.error("failed when loading MasterSuperView for binder " + masterBinder + ", ignored", e);
				}
			}

			List<String> targetItemKeys = new ArrayList<String>();
			targetItemKeys.add(refItemW.getReferedMasterItem().getItem().getMasterItemKey());
			if (masterView == null) {
				return null;
			}
			accountColumn = masterView.getMasterViewColumn(refItemW.getReferedMasterItem().getItem().getMasterItemKey())
					.getColumnNameWithTableAlias();

			tableName = StringUtils.join(masterView.getTableLeftJoinPhrases(targetItemKeys, true), " left join ");
			if (rawSql != null) {
				MasterViewColumn masterColumn = masterView.getPrimaryMasterViewColumn();
				String primaryKey = masterColumn.getColumnNameWithTableAlias();
				String searchType;
				if (masterColumn.isString()) {
					searchType = "param1";
				} else if (masterColumn.isNumber()) {
					searchType = "to_number(param1) as param1";
				} else {
					return null;
				}
				parts.add(String.format(
						"%s in (select %s from %s where item_id = ? and ver=0 and del_flag=%d and param3<>0 and record_id in (%s))",
						primaryKey,
						searchType,
						binder.getSmartCabinet().getDatabase().getTableName(),
						isDeleted ? 1 : 0,
						rawSql.getSql()));
				binds.add(referButtonItem.getId());
				binds.addAll(rawSql.getBinds());
			} else {
				parts.add("1=1");
			}
		} else {
			// Default mode reads the ids from the data table's param3 column.
			accountColumn = "param3";
			tableName = binder.getSmartCabinet().getDatabase().getTableName();

			// Like the choice branch, the conditions and their binds come from
			// DataRecordAggregator, which appends directly to binds.
			parts.addAll(DataRecordAggregator.getSelectItemSqlConditions(item, isDeleted, rawSql, binds));
		}

		sql = String.format("select distinct %s from %s where %s", accountColumn, tableName, Joiner.on(" and ")
				.join(parts));

		long start = System.currentTimeMillis();

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		// Each distinct column value is read as an Integer id.
		List<Integer> ids = q.query(sql, ImprovedScalarListHandler.integerListHandler, binds.toArray());

		if (log.isTraceEnabled()) {
			long end = System.currentTimeMillis();
			log.trace(String.format("Tree account node :[%d ms] %s\n", (end - start), CABHelper.fillSql(sql, binds)));
		}

		// The list is created by the application's account manager and filled with the ids
		// returned by the query.
		AccountList result = Application.getHibikiApplication().getAccountManager().createAccountList();
		result.addAll(ids);

		// Invalid accounts are purged only when CAB's showInvalidAccount setting is "none" or
		// "definition"; any other setting keeps them in the result.
		if (CAB.getInstance().getShowInvalidAccount().equals("none")
				|| CAB.getInstance().getShowInvalidAccount().equals("definition")) {
			result.purgeInvalidAccountStrict();
		}

		// Sorting is skipped for zero or one entry.
		if (result.size() > 1) {
			AccountList.sort(result, true);
		}

		return result;

	}

	/**
	 * Reads the distinct values of the raw column field from the cabinet's record table, with no
	 * mode branching and no purge of invalid accounts. field is formatted straight into the SQL,
	 * so it must be a column name.
	 */
	static AccountList getDistinctAccounts(Binder binder, String field, DataRecordFinderCriteria criteria)
			throws Exception {
		RawSqlFilter rawSql = DataRecordAggregator.convertCriteriaToRawSqlFilter(binder, criteria);
		boolean isDeleted = criteria != null && criteria.getDelFlag() == DelFlag.DELETED;
		// The cast requires the database to be a SmartDatabaseImpl; any other implementation
		// throws a ClassCastException here.
		String tableName = ((SmartDatabaseImpl) binder.getSmartCabinet().getDatabase()).getRecordTableName();
		List<Object> binds = new ArrayList<Object>();

		List<String> parts = Lists.newArrayList();
		// The deleted flag is tested directly on the record table instead of through item
		// conditions.
		if (isDeleted) {
			parts.add("del_flag = 1");
		} else {
			parts.add("del_flag = 0");
		}
		// The filter restricts rows by record_id. Without a filter, every record with the chosen
		// del_flag counts.
		if (rawSql != null) {
			parts.add(String.format("record_id in (%s)", rawSql.getSql()));
			binds.addAll(rawSql.getBinds());
		}

		// For example, field F with no filter gives "select distinct F from T where del_flag = 0".
		String sql = String.format("select distinct %s from %s where %s", field, tableName, Joiner.on(" and ").join(
				parts));
		long start = System.currentTimeMillis();

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		// Each distinct value of the column is read as an Integer id.
		List<Integer> ids = q.query(sql, ImprovedScalarListHandler.integerListHandler, binds.toArray());

		if (log.isTraceEnabled()) {
			long end = System.currentTimeMillis();
			log.trace(String.format("Tree %s node :[%d ms] %s\n", field, (end - start), CABHelper.fillSql(sql, binds)));
		}

		// Built the same way as in the item-based overload; sorting is skipped for zero or one
		// entry.
		AccountList result = Application.getHibikiApplication().getAccountManager().createAccountList();
		result.addAll(ids);

		if (result.size() > 1) {
			AccountList.sort(result, true);
		}

		return result;
	}

	/**
	 * 日付項目の数値・文字列の重複を除いた取得
	 * @param binder Binderオブジェクト
	 * @param dateItem 日付項目
	 * @param criteria データレコード検索条件
	 * @param tz タイムゾーン
	 * @return 重複を除いて取得した日付の文字列
	 */

	static List<String> getDistinctDates(Binder binder, DateItem dateItem, DataRecordFinderCriteria criteria, TimeZone tz)
			throws Exception {

		// Returns distinct date keys whose shape depends on the item's display mode. A JDBC result
		// handler turns each raw value into DateData param1 text, and a second pass rebuilds,
		// trims and de-duplicates those values.
		RawSqlFilter rawSql = DataRecordAggregator.convertCriteriaToRawSqlFilter(binder, criteria);
		boolean isDeleted = criteria != null && criteria.getDelFlag() == DelFlag.DELETED;
		String tableName = null;
		List<Object> binds = new ArrayList<Object>();
		List<String> parts = Lists.newArrayList();
		String dateColumn = null;
		// The anonymous handler can capture only an effectively final variable, so tViewCol is set
		// in the branches and copied here just before the query.
		final MasterViewColumn viewCol;

		MasterViewColumn tViewCol = null;

		// Mode 1: same master lookup as the other methods, but the view column itself is kept so
		// the handler can check isDate().
		if (dateItem.getMode() == 1) {
			// マスタ連携アカウントの基準フォームの項目
			String privateType = null;
			SmartForm form = null;
			MasterView masterView = null;

			if (Master.isEnabled()) {
				try {
					masterView = binder.getMasterSuperView();
				} catch (SQLException e) {
					log.error("failed when loading MasterSuperView for binder " + binder + ", ignored", e);
				}
			}
			try {
				form = binder.getSmartCabinet().getForm();
			} catch (BinderException e) {
				log.error("failed when loading SmartForm for binder " + binder + ", ignored", e);
			}

			FormItem mainItem = (form == null || masterView == null) ? null : form.findItemByMasterItemKey(masterView.getMasterPrimaryItemKey());
			if (mainItem == null) {
				return null;
			}
			if (mainItem instanceof NumberItem) {
				privateType = "param3";
			} else {
				privateType = "param1";
			}

			List<String> targetItemKeys = new ArrayList<String>();
			targetItemKeys.add(dateItem.getMasterItemKey());
			// tViewCol records the master view column, and the handler later uses it to tell date
			// columns from other Date-typed values.
			tViewCol = masterView.getMasterViewColumn(dateItem.getMasterItemKey());
			dateColumn = tViewCol.getColumnNameWithTableAlias();

			// This method passes false to getTableLeftJoinPhrases, while the choice, account and
			// long methods pass true.
			tableName = StringUtils.join(masterView.getTableLeftJoinPhrases(targetItemKeys, false), " left join ");

			if (rawSql != null) {
				String primaryKey = masterView.getPrimaryMasterViewColumn().getColumnNameWithTableAlias();
				parts.add(String.format(
						"%s in (select %s from %s where item_id = ? and ver=0 and del_flag=%d and record_id in (%s))",
						primaryKey,
						privateType,
						binder.getSmartCabinet().getDatabase().getTableName(),
						isDeleted ? 1 : 0,
						rawSql.getSql()));
				binds.add(mainItem.getId());
				binds.addAll(rawSql.getBinds());
			} else {
				parts.add("1=1");
			}
		} else if (dateItem.getMode() == 2) {
			// マスタ連携DRSの基準フォームの項目
			MasterReferItemWrapper refItemW = MasterReferItemWrapper.instance(dateItem);
			if (!refItemW.isValid()) {
				return null;
			}
			DataRecordSelectorItem referButtonItem = refItemW.getReferButtonItem();
			Binder masterBinder = referButtonItem.getBinder();
			MasterView masterView = null;

			if (Master.isEnabled()) {
				try {
					masterView = masterBinder.getMasterSuperView();
				} catch (SQLException e) {
					log.error("failed when loading MasterSuperView for binder " + masterBinder + ", ignored", e);
				}
			}

			List<String> targetItemKeys = new ArrayList<String>();
			targetItemKeys.add(refItemW.getReferedMasterItem().getItem().getMasterItemKey());
			if (masterView == null) {
				return null;
			}
			// Mode 2 also keeps the referred master item's view column for the handler's isDate()
			// check.
			tViewCol = masterView.getMasterViewColumn(refItemW.getReferedMasterItem().getItem().getMasterItemKey());
			dateColumn = tViewCol.getColumnNameWithTableAlias();

			tableName = StringUtils.join(masterView.getTableLeftJoinPhrases(targetItemKeys, false), " left join ");
			if (rawSql != null) {
				MasterViewColumn masterColumn = masterView.getPrimaryMasterViewColumn();
				String primaryKey = masterColumn.getColumnNameWithTableAlias();
				String searchType;
				if (masterColumn.isString()) {
					searchType = "param1";
				} else if (masterColumn.isNumber()) {
					searchType = "to_number(param1) as param1";
				} else {
					return null;
				}
				parts.add(String.format(
						"%s in (select %s from %s where item_id = ? and ver=0 and del_flag=%d and param3<>0 and record_id in (%s))",
						primaryKey,
						searchType,
						binder.getSmartCabinet().getDatabase().getTableName(),
						isDeleted ? 1 : 0,
						rawSql.getSql()));
				binds.add(referButtonItem.getId());
				binds.addAll(rawSql.getBinds());
			} else {
				parts.add("1=1");
			}
		} else {
			tableName = binder.getSmartCabinet().getDatabase().getTableName();
			// Default mode takes only the first 13 characters of param1. The handler completes a
			// 13-character value by appending ":00:00".
			dateColumn = "substr(param1,1,13)";
			tViewCol = null;

			// No view column exists in this mode, so Date objects from the driver go through
			// setDateValue in the handler.
			parts.addAll(DataRecordAggregator.getSelectItemSqlConditions(dateItem, isDeleted, rawSql, binds));
		}

		String sql = String.format("select distinct %s from %s where %s", dateColumn, tableName, Joiner.on(" and ")
				.join(parts));

		long start = System.currentTimeMillis();

		// Copies the branch result into the final variable captured by the handler below.
		viewCol = tViewCol;

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		// Turns each non-null first-column value into DateData and collects its param1 text.
		List<String> dstrs = q.query(sql, new ResultSetHandler<List<String>>() {

			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> result = new ArrayList<>();
				while (rs.next()) {
					Object date = rs.getObject(1);
					// Null column values are skipped, for example master rows with no date.
					if (date != null) {
						DateData dd = dateItem.createEmptyDateData();
						// For a Date from a date-typed view column, only the first ten characters
						// of its toString() are parsed. Any other Date is set as a full value.
						if (date instanceof Date) {
							if (viewCol != null && viewCol.isDate()) {
								dd.fromParam1(date.toString().substring(0, 10));
							}
							else
								dd.setDateValue((Date) date);
						} else {
							try {
								String dateStr = date.toString();
								// Pads to a full datetime: a 13-character "yyyy-MM-dd HH" gains
								// ":00:00", a 10-character date gains " 00:00:00", and other
								// lengths are kept.
								if (dateStr.length() == 13) dateStr += ":00:00";
								else if (dateStr.length() == 10) dateStr += " 00:00:00";
								// After the Excel year-month normalization, slashes become
								// hyphens, and the text is read as GMT input with its validity
								// flag set from validate.
								dateStr = dateItem.normalizeExcelYearMonthDateString(dateStr);
								dateStr = dateStr.replace('/', '-');
								dd.setDisplayTimeZone(DateUtil.GMT);
								dd.setInputValue(dateStr);
								dd.setValidFlag(dd.validate(DateUtil.GMT));
							}catch(Exception e){
								// Any failure while parsing only logs a warning and skips the
								// value through continue, so one bad row does not fail the query.
								log.warn("failed to parse date string "+date.toString());
								continue;
							}
						}
						result.add(dd.toParam1());
					}

				}
				return result;
			}

		}, binds.toArray());

		if (log.isTraceEnabled()) {
			long end = System.currentTimeMillis();
			log.trace(String.format("Tree date node :[%d ms] %s\n", (end - start), CABHelper.fillSql(sql, binds)));
		}

		// The second pass de-duplicates after trimming, because values that differ in the database
		// can trim to the same key.
		ArrayList<String> result = new ArrayList<String>();
		// The display mode decides how much of the datetime string each key keeps, through
		// getDateTimeString.
		int displayMode = dateItem.getDisplayMode();
		// Holds the keys already added, so that each trimmed key enters the result only once.
		Set<String> found = Sets.newHashSet();
		for (String dstr : dstrs) {
			// Each param1 string is rebuilt into DateData to get the complete datetime string in
			// the form getDateTimeString expects.
			DateData dateData = dateItem.createDateDataFromParam1(dstr);
			String date = dateData.toCompleteDateTimeStringFromInternalValue();
			date = getDateTimeString(displayMode, date);
			if (found.contains(date)) {
				continue;
			}
			found.add(date);
			result.add(date);
		}
		// Within one display mode the keys have a fixed width, so a plain string sort also orders
		// them by time.
		Collections.sort(result);
		return result;
	}

	/**
	 * 日付項目の数値・文字列の重複を除いた取得
	 * @param binder Binderオブジェクト
	 * @param field 日時を持つカラムの名前
	 * @param criteria データレコード検索条件
	 * @param tz タイムゾーン
	 * @return 重複を除いて取得した日付の文字列
	 */

	static List<String> getDistinctDates(Binder binder, String field, DataRecordFinderCriteria criteria, TimeZone tz)
			throws Exception {

		// Returns distinct days of a raw datetime column after shifting each hour into the zone
		// tz.
		RawSqlFilter rawSql = DataRecordAggregator.convertCriteriaToRawSqlFilter(binder, criteria);
		boolean isDeleted = criteria != null && criteria.getDelFlag() == DelFlag.DELETED;
		// Like the account overload, this requires a SmartDatabaseImpl and reads the record table.
		String tableName = ((SmartDatabaseImpl) binder.getSmartCabinet().getDatabase()).getRecordTableName();
		List<Object> binds = new ArrayList<Object>();

		List<String> parts = Lists.newArrayList();
		if (isDeleted) {
			parts.add("del_flag = 1");
		} else {
			parts.add("del_flag = 0");
		}
		if (rawSql != null) {
			parts.add(String.format("record_id in (%s)", rawSql.getSql()));
			binds.addAll(rawSql.getBinds());
		}

		// De-duplicates at hour precision ("yyyy-MM-dd HH") so that the zone shift can be applied
		// before truncating to the day.
		String sql = String.format("select distinct substr(%s,1,13) from %s where %s", field, tableName, Joiner.on(
				" and ").join(parts));
		long start = System.currentTimeMillis();

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		// Each distinct hour prefix is read back as a String.
		List<String> dstrs = q.query(sql, ImprovedScalarListHandler.stringListHandler, binds.toArray());

		if (log.isTraceEnabled()) {
			long end = System.currentTimeMillis();
			log.trace(String.format("Tree %s node :[%d ms] %s\n", field, (end - start), CABHelper.fillSql(sql, binds)));
		}

		ArrayList<String> result = new ArrayList<String>();
		// A GMT zone needs no shift, so the converter is null and the strings pass through
		// unchanged.
		TimeZoneConverter converter = DateUtil.GMT.equals(tz) ? null : new TimeZoneConverter(tz, "yyyy-MM-dd HH");
		Set<String> found = Sets.newHashSet();
		for (String dstr : dstrs) {
			// Appends ":00:00" to each hour prefix; the converter then parses only the "yyyy-MM-dd
			// HH" part of the text.
			String date = dstr + ":00:00";
			if (converter != null) {
				// With a zone nine hours ahead of GMT, GMT hour 20 becomes hour 05 of the
				// following day before it is truncated.
				date = converter.apply(date);
			}
			// Keeps the first ten characters, "yyyy-MM-dd".
			date = date.substring(0, 10);
			// Up to 24 hours can collapse into the same day, hence the set check.
			if (found.contains(date)) {
				continue;
			}
			found.add(date);
			result.add(date);
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * Cuts a "yyyy-MM-dd HH:mm:ss" string down to the part that the display mode shows. Every mode
	 * except 1 needs at least ten characters, and mode 4 needs at least thirteen, or substring
	 * throws.
	 */
	private static String getDateTimeString(int dateTimeFormat, String strDateTime) {
		String result = null;

		// 表示形式に応じて日時文字列から必要な部分を切り出す
		switch (dateTimeFormat) {
		// Mode 1 keeps year and month, so for example two days of the same month share one key.
		case 1:
			result = strDateTime.substring(0, 7); // yyyy-MM
			break;
		case 2:
			result = strDateTime.substring(0, 10); // yyyy-MM-dd
			break;
		case 3:
			result = strDateTime.substring(0, 10); // yyyy-MM-dd
			break;
		case 4:
			// Mode 4 keeps only the hour, so values from different days with the same hour merge
			// into one key.
			result = strDateTime.substring(11, 13); // HH
			break;
		default:
			result = strDateTime.substring(0, 10); // yyyy-MM-dd
			break;
		}

		return result;
	}

	/**
	 * 数値項目の重複を除いた数値の取得
	 *
	 * @param binder Binderオブジェクト
	 * @param item 数値項目
	 * @param criteria データレコード検索条件
	 * @return 重複を除いて取得したlongのリスト
	 */
	static List<Long> getDistinctLongs(Binder binder, FormItem item, DataRecordFinderCriteria criteria)
			throws Exception {

		// A criteria that can never match returns an empty immutable list without running a query.
		if (criteria != null && criteria.isImpossible())
			return ImmutableList.of();

		// The filter and the deleted flag feed the SQL exactly as in getDistinctChoices.
		RawSqlFilter rawSql = DataRecordAggregator.convertCriteriaToRawSqlFilter(binder, criteria);
		boolean isDeleted = criteria != null && criteria.getDelFlag() == DelFlag.DELETED;
		String tableName = null;
		List<Object> binds = new ArrayList<Object>();
		List<String> parts = Lists.newArrayList();
		String column = null;

		// Mode 1 uses the same master view subquery as the other item-based methods.
		if (item.getMode() == 1) {
			// マスタ連携アカウントの基準フォームの項目
			String privateType = null;
			SmartForm form = null;
			MasterView masterView = null;

			if (Master.isEnabled()) {
				try {
					masterView = binder.getMasterSuperView();
				} catch (SQLException e) {
					log.error("failed when loading MasterSuperView for binder " + binder + ", ignored", e);
				}
			}
			try {
				form = binder.getSmartCabinet().getForm();
			} catch (BinderException e) {
				log.error("failed when loading SmartForm for binder " + binder + ", ignored", e);
			}

			FormItem mainItem = (form == null || masterView == null) ? null : form.findItemByMasterItemKey(masterView.getMasterPrimaryItemKey());
			if (mainItem == null) {
				return null;
			}
			if (mainItem instanceof NumberItem) {
				privateType = "param3";
			} else {
				privateType = "param1";
			}

			List<String> targetItemKeys = new ArrayList<String>();
			targetItemKeys.add(item.getMasterItemKey());
			// The selected view column values are read as Longs.
			column = masterView.getMasterViewColumn(item.getMasterItemKey()).getColumnNameWithTableAlias();

			tableName = StringUtils.join(masterView.getTableLeftJoinPhrases(targetItemKeys, true), " left join ");

			if (rawSql != null) {
				String primaryKey = masterView.getPrimaryMasterViewColumn().getColumnNameWithTableAlias();
				parts.add(String.format(
						"%s in (select distinct %s from %s where item_id = ? and ver=0 and del_flag=%d and record_id in (%s))",
						primaryKey,
						privateType,
						binder.getSmartCabinet().getDatabase().getTableName(),
						isDeleted ? 1 : 0,
						rawSql.getSql()));
				binds.add(mainItem.getId());
				binds.addAll(rawSql.getBinds());
			} else {
				parts.add("1=1");
			}
		} else if (item.getMode() == 2) {
			// マスタ連携DRSの基準フォームの項目
			MasterReferItemWrapper refItemW = MasterReferItemWrapper.instance(item);
			if (!refItemW.isValid()) {
				return null;
			}
			DataRecordSelectorItem referButtonItem = refItemW.getReferButtonItem();
			Binder masterBinder = referButtonItem.getBinder();
			MasterView masterView = null;

			if (Master.isEnabled()) {
				try {
					masterView = masterBinder.getMasterSuperView();
				} catch (SQLException e) {
					log.error("failed when loading MasterSuperView for binder " + masterBinder + ", ignored", e);
				}
			}

			List<String> targetItemKeys = new ArrayList<String>();
			targetItemKeys.add(refItemW.getReferedMasterItem().getItem().getMasterItemKey());
			if (masterView == null) {
				return null;
			}
			column = masterView.getMasterViewColumn(refItemW.getReferedMasterItem().getItem().getMasterItemKey())
					.getColumnNameWithTableAlias();

			tableName = StringUtils.join(masterView.getTableLeftJoinPhrases(targetItemKeys, true), " left join ");
			if (rawSql != null) {
				MasterViewColumn masterColumn = masterView.getPrimaryMasterViewColumn();
				String primaryKey = masterColumn.getColumnNameWithTableAlias();
				String searchType;
				if (masterColumn.isString()) {
					searchType = "param1";
				} else if (masterColumn.isNumber()) {
					searchType = "to_number(param1) as param1";
				} else {
					return null;
				}
				parts.add(String.format(
						"%s in (select %s from %s where item_id = ? and ver=0 and del_flag=%d and param3<>0 and record_id in (%s))",
						primaryKey,
						searchType,
						binder.getSmartCabinet().getDatabase().getTableName(),
						isDeleted ? 1 : 0,
						rawSql.getSql()));
				binds.add(referButtonItem.getId());
				binds.addAll(rawSql.getBinds());
			} else {
				parts.add("1=1");
			}

		} else {
			// Default mode reads the numeric value from the data table's param3 column.
			column = "param3";
			tableName = binder.getSmartCabinet().getDatabase().getTableName();

			// Conditions and binds come from DataRecordAggregator, which appends to binds
			// directly.
			parts.addAll(DataRecordAggregator.getSelectItemSqlConditions(item, isDeleted, rawSql, binds));
		}

		String sql = String.format("select distinct %s from %s where %s", column, tableName, Joiner.on(" and ")
				.join(parts));
		long start = System.currentTimeMillis();

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		// Each distinct value of the column is read as a Long.
		final List<Long> result = q.query(sql, ImprovedScalarListHandler.longListHandler, binds.toArray());

		// Sorts the returned list in place into ascending natural Long order.
		Collections.sort(result);

		// The logged time includes the in-place sort, and the message is written at info level
		// rather than trace.
		if (log.isInfoEnabled()) {
			long end = System.currentTimeMillis();
			log.info(String.format("Number nodes :[%d ms] %s\n", (end - start), CABHelper.fillSql(sql, binds)));
		}

		return result;

	}
}
