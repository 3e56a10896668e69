/*
 * Keeps a per-form choice table in step with the options of a SmartForm's CheckBox, Radio and
 * Select items. getCanonicalChoiceOptions builds the expected rows sorted by ITEM_ID and INDX, and
 * readChoiceTable reads the stored rows in the same order. getComparison then classifies the pair.
 * checkInputLayoutTable only reports that result. execInputLayoutTable works inside one
 * transaction: it creates and fills a missing table, or diffs the rows by (ITEM_ID, INDX) and
 * inserts, updates and deletes to match.
 */
package jp.co.fenritia.insuite.brd.binder.impl.dao;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedBeanListHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InputLayoutDAO {
	private static Log log = LogFactory.getLog(InputLayoutDAO.class);
	private static final String choiceTableNameSuffix = "_C";

	private final SmartForm form;
	/**
	 * Holds the full name, already ending in "_C"; every SQL statement and the table definition
	 * use it.
	 */
	private final String tableName;

	/**
	 * IN_LACK_OF means the table does not exist, and NO_ITEM means there is no form or the form
	 * has no choice options.
	 */
	public static enum Comparison {
		IN_LACK_OF, DIFFER, UP_TO_DATE, NO_ITEM
	}

	public static enum Execution {
		CREATED, UPDATED, NOTHING
	}

	public InputLayoutDAO(SmartForm form, String tableName) {
		this.form = form;
		this.tableName = tableName + choiceTableNameSuffix;
	}

	/**
	 * Compares position by position, so both lists must share the same (ITEM_ID, INDX) order; a
	 * size difference or any differing field at one index makes them unequal.
	 */
	private boolean isSameChoices(List<ChoiceOption> expectedItems, List<ChoiceOption> actualItems) {
		if (expectedItems.size() != actualItems.size()) {
			return false;
		}

		for (int i = 0; i < expectedItems.size(); i++) {
			ChoiceOption e = expectedItems.get(i);
			ChoiceOption a = actualItems.get(i);

			int result = ComparisonChain.start()
					.compare(e.getItemId(), a.getItemId())
					.compare(e.getIndx(), a.getIndx())
					.compare(e.getName(), a.getName())
					.compare(e.getSortLevel(), a.getSortLevel())
					.compare(e.getSelected(), a.getSelected())
					.compare(e.getDisable(), a.getDisable())
					.result();
			if (result != 0) {
				return false;
			}
		}
		return true;
	}

	private List<ChoiceOption> readChoiceTable(final DatabaseSession db) throws SQLException {
		// A missing table yields null rather than an empty list, and getComparison reads that as
		// IN_LACK_OF.
		if (!TableUtils.tableExists(tableName)) {
			return null;
		}
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		// ITEM_ID, INDXで行の順序が変化しないように、一意な順序を維持する
		String sql = String.format("SELECT ITEM_ID, INDX, NAME, SORT_LEVEL, SELECTED, DISABLE FROM %s ORDER BY ITEM_ID, INDX",
				tableName);
		List<ChoiceOption> items = q.query(sql, new ImprovedBeanListHandler<ChoiceOption>(ChoiceOption.class));

		return items;
	}

	/**
	 * Opens its own session and closes it in every case, for the read-only check outside a
	 * transaction.
	 */
	private List<ChoiceOption> readChoiceTable() throws SQLException {
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();

		try {
			return readChoiceTable(db);
		} finally {
			db.close();
		}
	}

	public Comparison checkInputLayoutTable() throws Exception {
		List<ChoiceOption> expectedItems = getCanonicalChoiceOptions();

		if (expectedItems == null) {
			return Comparison.NO_ITEM;
		}
		
		List<ChoiceOption> actualItems = readChoiceTable();
		return getComparison(expectedItems, actualItems);
	}

	private Comparison getComparison(List<ChoiceOption> expectedItems, List<ChoiceOption> actualItems) {
		// This test comes first, so a form with no choice options gives NO_ITEM even when a filled
		// table exists, and execInputLayoutTable then leaves that table untouched.
		if (expectedItems.isEmpty()) {
			return Comparison.NO_ITEM;
		}
		
		if (actualItems == null) {
			return Comparison.IN_LACK_OF;
		}

		if (isSameChoices(expectedItems, actualItems)) {
			return Comparison.UP_TO_DATE;
		}
		
		return Comparison.DIFFER;
	}

	public Execution execInputLayoutTable() throws Exception {
		List<ChoiceOption> expectedItems = getCanonicalChoiceOptions();
		
		if (expectedItems == null) {
			return Execution.NOTHING;
		}
			
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();

		try {
			db.beginTransaction();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			// Every row written in this run gets the transaction start time as its REG_DATE or
			// UPD_DATE.
			Date beginTransactionDate = db.getBeginTransactionDate();
			
			int accountId;
			// Stand-alone mode has no request session, so a fixed account id is recorded instead.
			if (Application.getHibikiApplication().isStandAlone()) {
				accountId = 1000000;
			} else  {
				Account account = SessionValidator.getRequestAccount();
				accountId = account.getId();
			}
			String date = DateUtil.serializeDate(beginTransactionDate);
			int batchSize = 200;

			// Rereads through the transaction's own session, so the diff reflects what this
			// transaction sees and not an earlier check.
			List<ChoiceOption> actualItems = readChoiceTable(db);
			Comparison res = getComparison(expectedItems, actualItems);

			Execution ret;
			switch (res) {
			case DIFFER:
				// differChoices always fills all three keys, so these get calls never return null.
				// The update list holds every key present on both sides, so unchanged rows are
				// also rewritten with the new UPD_DATE and UPD_ACCOUNT.
				Map<String, List<ChoiceOption>> differences = differChoices(expectedItems, actualItems);

				if (!differences.get("insert").isEmpty()) {
					insertItemData(q, differences.get("insert"), accountId, date, batchSize);
				}

				if (!differences.get("update").isEmpty()) {
					updateItemData(q, differences.get("update"), accountId, date, batchSize);
				}

				if (!differences.get("delete").isEmpty()) {
					deleteItemData(q, differences.get("delete"), batchSize);
				}

				ret = Execution.UPDATED;
				break;

			case IN_LACK_OF:
				createInputLayoutTable();

				insertItemData(q, expectedItems, accountId, date, batchSize);
				ret = Execution.CREATED;
				break;

			default:
				// do nothing
				ret = Execution.NOTHING;
				break;
			} // switch

			db.commit();
			return ret;
		} catch (SQLException e) {
			db.rollback();
			log.error("Failed to create/insert/update/delete C-Table " + tableName, e);
			throw e;
		} finally {
			db.close();
		}
	}

	private void deleteItemData(DatabaseSessionQueryRunner q, List<ChoiceOption> diff, int batchSize)
			throws SQLException {
		// One row goes through a plain update. More rows go into column-wise arrays, where
		// params[0][i] and params[1][i] hold row i's ITEM_ID and INDX.
		String sql = String.format("DELETE FROM %s WHERE ITEM_ID = ? AND INDX = ?", tableName);
		if (diff.size() == 1) {
			ChoiceOption option = diff.get(0);
			q.update(sql, option.getItemId(), option.getIndx());

		} else {
			Object[][] params = new Object[2][diff.size()];
			for (int i = 0; i < diff.size(); i++) {
				ChoiceOption option = diff.get(i);
				params[0][i] = option.getItemId();
				params[1][i] = option.getIndx();
			}
			q.smallBatchesAtomically(batchSize, sql, null, params);
		}
    }

	private void updateItemData(DatabaseSessionQueryRunner q, List<ChoiceOption> items, int accountId, String date, int batchSize)
			throws SQLException {
		String fields = "UPD_DATE=?, UPD_ACCOUNT=?, NAME=?, SORT_LEVEL=?, SELECTED=?, DISABLE=?"; 
		String sql = String.format("UPDATE %s SET %s WHERE ITEM_ID = ? AND INDX = ?", tableName, fields);
		
		if (items.size() == 1) {
			ChoiceOption option = items.get(0);
			q.update(sql, date, accountId, option.getName(), option.getSortLevel(), option.getSelected(), option.getDisable(),
					option.getItemId(), option.getIndx());
			
		} else {
			// The date and account are the same for every row and fill the first two placeholders.
			// The six per-row columns then follow the SQL order: NAME, SORT_LEVEL, SELECTED and
			// DISABLE, then ITEM_ID and INDX for the WHERE clause.
			Object[] fixedParams = { date, accountId };
			Object[][] params = new Object[6][items.size()];
			for (int i = 0; i < items.size(); i++) {
				ChoiceOption option = items.get(i);
				params[0][i] = option.getName();
				params[1][i] = option.getSortLevel();
				params[2][i] = option.getSelected();
				params[3][i] = option.getDisable();

				params[4][i] = option.getItemId();
				params[5][i] = option.getIndx();

			}
			q.smallBatchesAtomically(batchSize, sql, fixedParams, params);
		}
	}

    /**
     * 選択肢を挿入する。1 件なら単発の更新、複数件ならバッチで実行する。
     */
	private void insertItemData(DatabaseSessionQueryRunner q, List<ChoiceOption> items, int accountId, String date, int batchSize)
			throws SQLException {
		String fields = "REG_DATE, REG_ACCOUNT, UPD_DATE, UPD_ACCOUNT, ITEM_ID, INDX, NAME, SORT_LEVEL, SELECTED, DISABLE"; 
		String sql = String.format("INSERT INTO %s (%s) VALUES (?,?,?,?,?,?,?,?,?,?)", tableName, fields);
		
		if (items.size() == 1) {
			ChoiceOption option = items.get(0);
			q.update(sql, date, accountId, date, accountId, option.getItemId(), option.getIndx(), option.getName(),
					option.getSortLevel(), option.getSelected(), option.getDisable());
		} else  {
			// The REG and UPD columns get the same date and account, and the six per-row columns
			// follow the column list from ITEM_ID to DISABLE.
			Object[] fixedParams = { date, accountId, date, accountId };
			Object[][] params = new Object[6][items.size()];
			for (int i = 0; i < items.size(); i++) { 
				ChoiceOption option = items.get(i);
				params[0][i] = option.getItemId();
				params[1][i] = option.getIndx();
				params[2][i] = option.getName();
				params[3][i] = option.getSortLevel();
				params[4][i] = option.getSelected();
				params[5][i] = option.getDisable();
			}
			q.smallBatchesAtomically(batchSize, sql, fixedParams, params);
		}
	}

	private void createInputLayoutTable() throws Exception {
		TableDefinition table = getChoiceItemTableDefinition();
		TableUtils.requireTable(table);
		// For a table named TBL_X_C this gives IDX_X_C_1; replace changes every "TBL_" in the
		// name, not just a prefix.
		String idxName = table.getName().replace("TBL_", "IDX_") + "_1"; // インデックスを2つはらない場合にも、親切な _1 を付ける。
		TableUtils.requireUniqueIndex(table, idxName, new String[] { "ITEM_ID", "INDX", "SORT_LEVEL" });
	}

	/**
	 * 2 つのテーブルの差分をまとめる。
	 * 
	 * @param list1
	 * @param list2
	 * @return list1 から見て、挿入したいもの、更新したいもの、削除したいもの。
	 */
	private Map<String, List<ChoiceOption>> differChoices(List<ChoiceOption> list1, List<ChoiceOption> list2) {
		// Keys join the item id and index, so item 12 with index 3 becomes "12 3"; uniqueIndex
		// throws IllegalArgumentException if two rows share a key.
		ImmutableMap<String, ChoiceOption> m1 = Maps.uniqueIndex(list1, new Function<ChoiceOption, String>() {
			@Nullable
			@Override
			public String apply(@Nullable ChoiceOption input) {
				return String.format("%d %d", input.getItemId(), input.getIndx());
			}
		});

		ImmutableMap<String, ChoiceOption> m2 = Maps.uniqueIndex(list2, new Function<ChoiceOption, String>() {
			@Nullable
			@Override
			public String apply(@Nullable ChoiceOption input) {
				return String.format("%d %d", input.getItemId(), input.getIndx());
			}
		});

		// Keys only in the expected list are inserted, and keys on both sides are updated with the
		// expected values from m1. Keys only in the stored rows are deleted using the m2 entries.
		Sets.SetView<String> key0 = Sets.difference(m1.keySet(), m2.keySet());
		Sets.SetView<String> key1 = Sets.intersection(m1.keySet(), m2.keySet());
		Sets.SetView<String> key2 = Sets.difference(m2.keySet(), m1.keySet());

		Map<String, List<ChoiceOption>> differences = Maps.newHashMap();

		differences.put("insert", ImmutableList.copyOf(Maps.filterKeys(m1, Predicates.in(key0)).values()));
		differences.put("update", ImmutableList.copyOf(Maps.filterKeys(m1, Predicates.in(key1)).values()));
		differences.put("delete", ImmutableList.copyOf(Maps.filterKeys(m2, Predicates.in(key2)).values()));

		return differences;
	}

	/**
	 * フォームの選択肢から、C テーブルにあるべき内容を ITEM_ID, INDX 順で取得する。
	 */
	private List<ChoiceOption> getCanonicalChoiceOptions() {
		// With no form, the null makes the callers return NO_ITEM or NOTHING.
		if (form == null) {
			return null;
		}

		List<ChoiceOption> choices = Lists.newArrayList();
		for (FormItem item : form.getItemList()) {
			// The instanceof check skips an item of these types that is not a ChoiceItem instead
			// of failing the cast.
			if (item.getTypeDescriptor().equals("CheckBox")
					|| item.getTypeDescriptor().equals("Radio")
					|| item.getTypeDescriptor().equals("Select")) {

				// 戻りの型が変わってしまうので、申し訳程度の安全確認
				if (item instanceof ChoiceItem) {
					for (Choice choice : ((ChoiceItem) item).getOptionMapList()) {
						ChoiceOption option = new ChoiceOption();
						option.setItemId(item.getId());
						option.setIndx(choice.getId());
						option.setName(choice.getName());
						option.setSortLevel(choice.getOrder());
						option.setSelected(choice.isDefaultFlag() ? 1 : 0);
						option.setDisable(choice.isDisabled() ? 1 : 0);
						choices.add(option);
					}
				}
			}
		}

		if (choices.isEmpty()) {
			return choices;
		}

		// The order matches the ORDER BY in readChoiceTable, which isSameChoices relies on;
		// sortedCopy returns a new list.
		return Ordering.from(new Comparator<ChoiceOption>() {
			@Override
			public int compare(ChoiceOption o1, ChoiceOption o2) {
				{
					int c1 = o1.getItemId() - o2.getItemId();
					if (c1 != 0) {
						return c1;
					}
				}
				{
					int c2 = o1.getIndx() - o2.getIndx();
					return c2;
				}
			}
		}).sortedCopy(choices);
	}

	private TableDefinition getChoiceItemTableDefinition() throws Exception {
		TableDefinition table = new TableDefinition(this.tableName);

		table.addColumn("ITEM_ID", "NUMBER(18)", false);
		table.addColumn("INDX", "NUMBER(10)", false, 0);
		table.addColumn("NAME", "VARCHAR2(480)", false);
		table.addColumn("SORT_LEVEL", "NUMBER(18)", false);
		table.addColumn("SELECTED", "NUMBER(1)", false);
		table.addColumn("DISABLE", "NUMBER(1)", false);
		table.addColumn("REG_DATE", "VARCHAR2(19)", false);
		table.addColumn("REG_ACCOUNT", "NUMBER(10)", false);
		table.addColumn("UPD_DATE", "VARCHAR2(19)", false);
		table.addColumn("UPD_ACCOUNT", "NUMBER(10)", false);

		// The same (ITEM_ID, INDX) pair keys differChoices and the WHERE clauses of the UPDATE and
		// DELETE statements.
		table.setPrimaryKey(new String[] { "ITEM_ID", "INDX" });

		return table;
	}
}
