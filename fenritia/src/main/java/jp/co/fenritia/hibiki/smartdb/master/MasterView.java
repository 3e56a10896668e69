/*
 * Flattens a master's join tree into view columns, one per table column per tree node, and builds
 * SQL text from them: aliased select items, join clauses for a full or pruned tree, and select
 * statements that find main-table primary keys. Item keys have the form alias_columnName, and
 * newMasterTree recovers the aliases from them to prune the tree through
 * master.newMinimalMasterTree. getTableLeftJoinPhrases emits one phrase per tree node, and the
 * make*SQL methods join those phrases with " left join ". In load mode, a join under a multi table
 * becomes a subquery grouped by its join column, with the other columns aggregated into JSON-style
 * strings.
 */
package jp.co.fenritia.hibiki.smartdb.master;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.tree.TreeNode;

import org.apache.commons.lang.StringUtils;

/**
 * MasterViewクラスは仮想的な結合後テーブルクラスです。
 * 結合パターンごとのSQL文を作成する機能を提供します。
 */
public class MasterView {

	//マスタの定義を保持します。
	private final Master master;
	//マスタ導出対称のカラムリストを保持します。
	private final List<MasterViewColumn> columns;

	/**
	 * Columns are added in the iteration order of master.newMasterTree(), and that order decides
	 * which match the tryFind lookups return first; a table whose column list is null adds no view
	 * columns.
	 */
	MasterView(Master master) {
		this.master = master;
		this.columns = Lists.newArrayList();
		for (TreeNode<MasterTableJoinInfo> node : master.newMasterTree()) {
			MasterTableJoinInfo info = node.getData();
			MasterTable tbl = info.getTable();
			List<MasterTableColumn> cols = tbl.getColumns();
			if (cols == null) {
				continue;
			}
			for (MasterTableColumn column : cols) {
				columns.add(new MasterViewColumn(info, column));
			}
		}
	}

	/**
	 * Returns the field itself, so changes made by a caller show up in every later lookup.
	 */
	public List<MasterViewColumn> getMasterViewColumns() {
		return columns;
	}
	/**
	 * Returns the first column, in tree order, that lies on the table with main flag 1 and is a
	 * logical primary key (positive pk position, no foreign key), or null if there is none.
	 */
	public MasterViewColumn getPrimaryMasterViewColumn() {
		for (MasterViewColumn col : columns) {
			if (col.isMainTable() && col.isPrimary()) {
				return col;
			}
		}
		return null;
	}
	/**
	 * Matches on the derived alias_columnName key; getItemKey is never null, so a null itemKey
	 * finds nothing and the method returns null.
	 */
	public MasterViewColumn getMasterViewColumn(final String itemKey) {
		return Iterables.tryFind(columns, new Predicate<MasterViewColumn>() {
			@Override
			public boolean apply(MasterViewColumn input) {
				return StringUtils.equals(input.getItemKey(), itemKey);
			}
		}).orNull();
	}

	/**
	 * エイリアス付きのカラム名リストを取得します。
	 * @return エイリアス付きのカラム名リスト
	 */
	public List<String> getColumnNameWithAlias() {
		return _getColuNameWithAlias(columns);
	}
	/**
	 * The result follows the view's column order, not the order of itemKeys, and keys that match
	 * no column are dropped.
	 */
	public List<String> getColumnNameWithAlias(List<String> itemKeys) {
		return _getColuNameWithAlias(getMasterViewColumns(itemKeys));
	}
	/**
	 * Lists.transform gives a lazy view, so each get recomputes the label from the current column.
	 */
	private List<String> _getColuNameWithAlias(List<MasterViewColumn> _columns) {
		return Lists.transform(_columns, new Function<MasterViewColumn, String>() {
			public String apply(MasterViewColumn input) {
				return input.getColumnNameWithAlias();
			}
		});
	}
	/**
	 * An immutable copy is returned, and a key repeated in itemKeys still yields its column once.
	 */
	private List<MasterViewColumn> getMasterViewColumns(final List<String> itemKeys) {
		return FluentIterable.from(columns).filter(new Predicate<MasterViewColumn>() {
			public boolean apply(MasterViewColumn input) {
				return itemKeys.contains(input.getItemKey());
			}
		}).toList();
	}


	/**
	 * A node without a column edge becomes a bare "table alias"; every other node becomes "table
	 * alias on parent=child". For example, root T0 alias a with child T1 alias b yields ["T0 a",
	 * "T1 b on a.id=b.pid"], which joins to "T0 a left join T1 b on a.id=b.pid". forSearch selects
	 * plain joins; otherwise load phrases may group multi tables.
	 */
	public List<String> getTableLeftJoinPhrases(List<String> targetItemKeys, boolean forSearch) {
		MasterTree tree = newMasterTree(targetItemKeys);

		List<String> clauses = Lists.newArrayList();
		for (TreeNode<MasterTableJoinInfo> node : tree) {
			MasterTableJoinInfo data = node.getData();
			if (data.getColumnEdge() == null) {
				clauses.add(String.format("%s %s", data.getTable().getTableName(), data.getAlias()));
				continue;
			}

			clauses.add(forSearch ? getJoinPhraseForSearch(node) : getJoinPhraseForLoad(node, targetItemKeys));
		}

		return clauses;
	}

	public MasterTree newMasterTree(List<String> targetItemKeys) {
		//取得対象の項目は限定されているが、このマスタ項目の依存関係を解決するために
		//関連項目が必要な場合もある。
		//その場合は利用項目のみを取得対象とすれば足りる。
		MasterTree tree;
		// A null list means no restriction, and the full tree is used.
		if (targetItemKeys != null) {
			//項目キー（alias_columnName）からエイリアスを取り出します。
			final Set<String> aliases = Sets.newHashSet(Iterables.transform(targetItemKeys, new Function<String, String>() {
				public String apply(String input) {
					return StringUtils.substringBefore(input, "_");
				}
			}));
			Predicate<TreeNode<MasterTableJoinInfo>> includePredicate = new Predicate<TreeNode<MasterTableJoinInfo>>() {
				public boolean apply(TreeNode<MasterTableJoinInfo> node) {
					return aliases.contains(node.getData().getAlias());
				}
			};
			tree = master.newMinimalMasterTree(includePredicate);
		} else {
			tree = master.newMasterTree();
		}

		return tree;
	}

	/**
	 * Uses the full tree with search-style joins.
	 */
	protected List<String> getTableLeftJoinPhrases() {
		return getTableLeftJoinPhrases(null, true);
	}

	/**
	 * Needs a parent node, and both edge columns must resolve to view columns; if either lookup
	 * returns null, the format call throws NullPointerException.
	 */
	private String getJoinPhraseForLoad(TreeNode<MasterTableJoinInfo> node, List<String> targetItemKeys) {
		MasterTableJoinInfo parentData = node.getParent().getData();
		MasterTableJoinInfo childData = node.getData();
		String childTableName = childData.getTable().getTableName();
		String childAlias = childData.getAlias();

		MasterTableJoinInfo.ColumnEdge columnEdge = childData.getColumnEdge();

		MasterViewColumn parentViewColumn = getMasterViewColumn(parentData.getAlias(), columnEdge.getLeftColumn().getColumnName());
		MasterViewColumn childViewColumn = getMasterViewColumn(childAlias, columnEdge.getJoinColumn().getColumnName());

		// The test is true when this node or any ancestor is a multi table, so every table below a
		// multi table is grouped as well.
		if (isOnMultiPath(node)) {
			String childColumnName = columnEdge.getJoinColumn().getColumnName();
			List<String> jsonColumns = Lists.newArrayList();
			jsonColumns.add(childColumnName);
			// The join column stays raw because it is the grouping key; every other column is
			// aggregated, but only if it is a view column and, when a key list is given, one of
			// the requested keys.
			for (MasterTableColumn childColumn : childData.getTable().getColumns()) {
				if (childColumnName.equals(childColumn.getColumnName())) {
					continue;
				}
				MasterViewColumn vColumn = getMasterViewColumn(childAlias, childColumn.getColumnName());
				if (vColumn != null &&
						(targetItemKeys == null || targetItemKeys.contains(vColumn.getItemKey()))) {
					jsonColumns.add(makeCompressedJsonColumn(childColumn.getColumnName()));
				}
			}

			// For example, table T with join column pid and one requested column name gives
			// "select pid, <listagg of name> from T group by pid", so each pid value yields one
			// row.
			String childView = String.format("select %s from %s group by %s", StringUtils.join(jsonColumns, ", "), childTableName, childColumnName);
			//childTableName => childView
			return String.format("(%s) %s on %s=%s",
					childView,
					childAlias,
					parentViewColumn.getColumnNameWithTableAlias(),
					childViewColumn.getColumnNameWithTableAlias());
		} else {
			//parentA joinTo childTable(B) on parentA.aaa = b.bbb
			return String.format("%s %s on %s=%s",
					childTableName,
					childAlias,
					parentViewColumn.getColumnNameWithTableAlias(),
					childViewColumn.getColumnNameWithTableAlias());
		}
	}

	/**
	 * Always joins the raw child table, even under a multi table, so the join can return one row
	 * per child row.
	 */
	private String getJoinPhraseForSearch(TreeNode<MasterTableJoinInfo> node) {
		MasterTableJoinInfo parentData = node.getParent().getData();
		MasterTableJoinInfo childData = node.getData();
		String childTableName = childData.getTable().getTableName();
		String childAlias = childData.getAlias();

		MasterTableJoinInfo.ColumnEdge columnEdge = childData.getColumnEdge();

		MasterViewColumn parentViewColumn = getMasterViewColumn(parentData.getAlias(), columnEdge.getLeftColumn().getColumnName());
		MasterViewColumn childViewColumn = getMasterViewColumn(childAlias, columnEdge.getJoinColumn().getColumnName());

		return String.format("%s %s on %s=%s",
				childTableName,
				childAlias,
				parentViewColumn.getColumnNameWithTableAlias(),
				childViewColumn.getColumnNameWithTableAlias());
	}

	/**
	 * Resolves a column by alias and physical name; the first match in tree order wins.
	 */
	private MasterViewColumn getMasterViewColumn(final String tableAlias, final String columnName) {
		return Iterables.tryFind(columns, new Predicate<MasterViewColumn>() {
			@Override
			public boolean apply(MasterViewColumn input) {
				return StringUtils.equals(tableAlias, input.getTableAlias()) &&
						StringUtils.equals(columnName, input.getColumnName());
			}
		}).orNull();
	}

	private boolean isOnMultiPath(TreeNode<MasterTableJoinInfo> node) {
		return ! getMultiTablesOnPath(node).isEmpty();
	}

	/**
	 * Walks from the node up to the root inclusive and collects the master keys of multi tables,
	 * nearest first; an empty list means the path has none.
	 */
	public List<String> getMultiTablesOnPath(TreeNode<MasterTableJoinInfo> node) {
		List<String> multiTables = Lists.newArrayList();
		while (node != null) {
			MasterTable table = node.getData().getTable();
			if (table.isMulti()) {
				multiTables.add(table.getMasterKey());
			}
			node = node.getParent();
		}
		return multiTables;
	}

	/**
	 * listaggで値を集約し、JSON配列形式の文字列カラムを生成します。
	 * @param columnName カラム名
	 * @return 圧縮JSONカラム
	 */
	private String makeCompressedJsonColumn(String columnName) {
		// Backslashes are escaped before double quotes so the backslashes added for quotes are not
		// doubled again; the values are sorted and joined with '", "'. Values a and b"c become
		// ["a", "b\"c"].
		return String.format("'[\"'||listagg(replace(replace(%s, '\\', '\\\\'), '\"', '\\\"'), '\", \"') within group (order by %s)||'\"]' as %s", columnName, columnName, columnName);
	}

	public String getMasterPrimaryItemKey() {
		MasterViewColumn column = getPrimaryMasterViewColumn();
		// Null when the view has no main-table logical primary key.
		return column != null ? column.getItemKey() : null;
	}

	public String[] validatePersist(){
		// Every node lies on some root-to-leaf path, so checking only leaves covers the whole
		// tree.
		for (TreeNode<MasterTableJoinInfo> node : master.newMasterTree()) {
			if (!node.isLeaf()) {
				continue;
			}
			List<String> multiTablesOnPath = getMultiTablesOnPath(node);
			// More than one multi table on a single path is rejected: the result is a message key
			// plus the master keys, joined leaf first; null means the tree passed.
			if (multiTablesOnPath.size() > 1) {
				return new String[]{"Master.message.multiValueChain", StringUtils.join(multiTablesOnPath, ",")};
			}
		}
		return null;
	}

	public List<String> getItemKeys() {
		// A lazy view of the item keys, in column order.
		return Lists.transform(columns, new Function<MasterViewColumn, String>() {
			public String apply(MasterViewColumn input) {
				return input.getItemKey();
			}
		});
	}

	/**
	 * Matches by master key rather than alias, so a table joined under two aliases yields one
	 * column for each alias.
	 */
	public List<MasterViewColumn> getMasterViewColumns(final String masterKey, final String columnName) {
		return FluentIterable.from(columns).filter(new Predicate<MasterViewColumn>() {
			@Override
			public boolean apply(MasterViewColumn input) {
				return StringUtils.equals(masterKey, input.getMasterKey()) &&
						StringUtils.equals(columnName, input.getColumnName());
			}
		}).toList();
	}

	public String makeMainPrimaryKeyValuesSQL(ImmutableMap<String, ? extends Object> primaryKeyValueMap, List<Object> binds) {
		List<String> wheres = Lists.newArrayList();

		String mainKey = getMasterPrimaryItemKey();
		List<String> targetSubKeys = Lists.newArrayList();

		for (Map.Entry<String, ? extends Object> entry : primaryKeyValueMap.entrySet()) {
			String key = entry.getKey();
			Object val = entry.getValue();
			// Map keys have the form masterKey.columnName; "T1.id" gives master key T1 and column
			// id.
			String masterKey = StringUtils.substringBefore(key, ".");
			String columnName = StringUtils.substringAfter(key, ".");
			List<MasterViewColumn> cols = getMasterViewColumns(masterKey, columnName);
			// Each matching column adds one "alias.col=?" condition and one bind value together,
			// so binds stay in placeholder order; the caller's list is appended to.
			for (MasterViewColumn col : cols) {
				targetSubKeys.add(col.getItemKey());
				wheres.add(String.format("%s=?", col.getColumnNameWithTableAlias()));
				binds.add(val);
			}
		}

		// The matched conditions are ORed, and the tree is pruned to the aliases of the matched
		// columns.
		String sql = String.format("select %s from %s where %s",
				getMasterViewColumn(mainKey).getColumnNameWithAlias(), //primary key
				StringUtils.join(getTableLeftJoinPhrases(targetSubKeys, true), " left join "),
				StringUtils.join(wheres, " or "));

		return sql;
	}

	/**
	 * 小テーブルのデータから大テーブルの主キーを取得するSQL文です。
	 */
	public String makeSelectMainPrimaryKeyBySubTableSQL(MasterTable subTable, String tmpTableName) {
		//主テーブルの主キーの項目キー
		String mainKey = getMasterPrimaryItemKey();
		List<String> targetSubKeys = Lists.newArrayList();

		List<String> physicalPrimaryKeyColumns = Lists.newArrayList();
		// Physical key columns are those with a positive pk position, foreign keys included,
		// unlike isPrimary; they keep the order of subTable's column list.
		for (MasterTableColumn column : subTable.getColumns()) {
			if (column.getPkPosition() != null && column.getPkPosition() > 0) {
				physicalPrimaryKeyColumns.add(column.getColumnName());
			}
		}

		for (String columnName : physicalPrimaryKeyColumns) {
			List<MasterViewColumn> cols = getMasterViewColumns(subTable.getMasterKey(), columnName);
			for (MasterViewColumn vcol : cols) {
				targetSubKeys.add(vcol.getItemKey());
			}
		}

		List<String> wheres = Lists.newArrayList();

		// The tree is pruned to the aliases that carry subTable's key columns.
		MasterTree smallTree = newMasterTree(targetSubKeys);
		Iterator<MasterTableJoinInfo> it = smallTree.getDataIterator();
		while (it.hasNext()) {
			final MasterTableJoinInfo info = it.next();
			final String alias = info.getAlias();
			// Every alias of subTable in the pruned tree adds a condition, and these are ORed, so
			// a main row is found through any of its join paths.
			if (subTable.equals(info.getTable())) {
				// A single key uses a plain IN. A composite key uses a row comparison, for example
				// (s.a,s.b) in (select a,b from tmp).
				if (physicalPrimaryKeyColumns.size() == 1) {
					String columnName = physicalPrimaryKeyColumns.get(0);
					wheres.add(String.format(
							"%s.%s in (select %s from %s)",
							alias, columnName, columnName, tmpTableName));
				} else {
					List<String> primaryKeyColumnsWithAlias = Lists.transform(physicalPrimaryKeyColumns, new Function<String, String>() {
						@Override
						public String apply(String input) {
							return String.format("%s.%s", alias, input);
						}
					});

					wheres.add(String.format(
							"(%s) in (select %s from %s)",
							StringUtils.join(primaryKeyColumnsWithAlias, ","),
							StringUtils.join(physicalPrimaryKeyColumns, ","), tmpTableName));
				}
			}
		}

		String sql = String.format("select %s from %s where %s",
				getMasterViewColumn(mainKey).getColumnNameWithAlias(), //primary key
				StringUtils.join(getTableLeftJoinPhrases(targetSubKeys, true), " left join "),
				StringUtils.join(wheres, " or "));

		return sql;
	}

	/**
	 * 小テーブルのデータから大テーブルの主キーとIUD区分を取得するSQL文です。
	 */
	public String makeSelectMainPrimaryKeyAndUFlagBySubTableSQL(MasterTable subTable, String subTempTableName, String mainTempTableName) {
		// Builds the same key lookup, then adds a constant 'U' column and excludes main keys
		// already in the main temp table.
		String mainKey = getMasterPrimaryItemKey();
		//subTableの更新対象に対応する項目キーを取得します。
		List<String> targetSubKeys = Lists.newArrayList();

		List<String> physicalPrimaryKeyColumns = Lists.newArrayList();
		for (MasterTableColumn column : subTable.getColumns()) {
			if (column.getPkPosition() != null && column.getPkPosition() > 0) {
				physicalPrimaryKeyColumns.add(column.getColumnName());
			}
		}

		for (String columnName : physicalPrimaryKeyColumns) {
			List<MasterViewColumn> cols = getMasterViewColumns(subTable.getMasterKey(), columnName);
			for (MasterViewColumn vcol : cols) {
				targetSubKeys.add(vcol.getItemKey());
			}
		}

		List<String> innerWheres = Lists.newArrayList();
		MasterTree smallTree = newMasterTree(targetSubKeys);
		Iterator<MasterTableJoinInfo> it = smallTree.getDataIterator();
		while (it.hasNext()) {
			final MasterTableJoinInfo info = it.next();
			final String alias = info.getAlias();
			if (subTable.equals(info.getTable())) {
				if (physicalPrimaryKeyColumns.size() == 1) {
					String columnName = physicalPrimaryKeyColumns.get(0);
					innerWheres.add(String.format(
							"%s.%s in (select %s from %s)",
							alias, columnName, columnName, subTempTableName));
				} else {
					List<String> primaryKeyColumnsWithAlias = Lists.transform(physicalPrimaryKeyColumns, new Function<String, String>() {
						@Override
						public String apply(String input) {
							return String.format("%s.%s", alias, input);
						}
					});

					innerWheres.add(String.format(
							"(%s) in (select %s from %s)",
							StringUtils.join(primaryKeyColumnsWithAlias, ","),
							StringUtils.join(physicalPrimaryKeyColumns, ","), subTempTableName));
				}
			}
		}


		List<String> wheres = Lists.newArrayList();
		// The ORed conditions are wrapped in parentheses before the AND, giving "(a or b) and (pk
		// not in ...)" rather than "a or (b and ...)".
		wheres.add(String.format("(%s)", StringUtils.join(innerWheres, " or ")));
		// The outer side is qualified with its alias, while the temp table is read by the bare
		// column name.
		wheres.add(String.format("(%s not in (select %s from %s))",
				getMasterViewColumn(mainKey).getColumnNameWithTableAlias(),
				getMasterViewColumn(mainKey).getColumnName(),
				mainTempTableName));


		// The result has the form "select a.id a_T0_1, 'U' from ... where (...) and (a.id not in
		// (select id from tmp))".
		String sql = String.format("select %s, 'U' from %s where %s",
				getMasterViewColumn(mainKey).getColumnNameWithAlias(), //primary key
				StringUtils.join(getTableLeftJoinPhrases(targetSubKeys, true), " left join "),
				StringUtils.join(wheres, " and "));

		return sql;
	}
}
