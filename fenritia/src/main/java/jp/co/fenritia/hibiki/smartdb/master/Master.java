/*
 * Entity for a binder's master definition, made up of a list of MasterTable entries of which one
 * is meant to be flagged as main. It answers lookups over those tables: the main table, a table by
 * master key, all columns and foreign-key columns. validatePersist checks whether the definition
 * can be persisted, and the class also builds MasterTree and MasterView objects over itself and
 * converts to and from JSON. Whether the master feature is on at all is held in a static cache
 * that isEnabled fills.
 */
package jp.co.fenritia.hibiki.smartdb.master;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.docsearch.DocSearchUtils;
import jp.co.fenritia.hibiki.smartdb.tree.TreeNode;
import jp.co.fenritia.insuite.system.Application;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * マスター定義情報のエンティティ。
 */
public class Master {

	/**
	 * マスター機能の有効化が行われているかどうか。 {@code null} の場合は未判定。
	 */
	private static Boolean masterEnabled = null;

	/**
	 * マスター定義対象のバインダー ID。
	 */
	private long binderId;

	/**
	 * マスターテーブルエンティティのリスト。
	 */
	private List<MasterTable> tables;

	/**
	 * マスター定義対象のバインダー ID を取得する。
	 *
	 * @return マスター定義対象のバインダー ID
	 */
	public long getBinderId() {
		return binderId;
	}

	/**
	 * マスター定義対象のバインダー ID を設定する。
	 *
	 * @param binderId
	 *            マスター定義対象のバインダー ID
	 */
	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	/**
	 * 当該マスタがすでにデータベースに登録済みかどうかを返す。
	 *
	 * @return すでにデータベースに登録済みならば true、そうでないならば false
	 */
	public boolean isPersisted() {
		// The persisted state is read from the main table only; with no main table the master
		// counts as not persisted.
		MasterTable main = getMainTable();
		return main != null && main.getPersisted() == 1;
	}

	/**
	 * マスター定義内に含まれるマスターテーブルエンティティのリストを取得する。
	 *
	 * @return マスター定義内に含まれるマスターテーブルエンティティのリスト
	 */
	public List<MasterTable> getTables() {
		return tables;
	}

	/**
	 * マスター定義内に含まれるマスターテーブルエンティティのリストを設定する。
	 *
	 * @param tables
	 *            マスター定義内に含まれるマスターテーブルエンティティのリスト
	 */
	public void setTables(List<MasterTable> tables) {
		this.tables = tables;
	}

	/**
	 * メインテーブルのマスターテーブルエンティティを取得する。
	 *
	 * @return メインテーブルのマスターテーブルエンティティ。メインテーブルが登録されていない場合は
	 *         {@code null}
	 */
	public MasterTable getMainTable() {
		if (tables == null) {
			return null;
		}

		// Returns the first main table in list order; validatePersist rejects a definition that
		// has more than one.
		for (MasterTable table : tables) {
			if (table.getMainFlag() == 1) {
				return table;
			}
		}

		return null;
	}

	/**
	 * マスター定義内のマスターテーブルエンティティのカラム定義リストを取得する。
	 *
	 * @return マスター定義内のマスターテーブルエンティティのカラム定義リスト
	 */
	public List<MasterTableColumn> getMaterTableColumns() {
		if (tables == null || tables.isEmpty()) {
			// This path returns an immutable empty list, while the normal path returns a fresh
			// mutable list, so callers must not add to the result.
			return ImmutableList.of();
		}
		List<MasterTableColumn> result = Lists.newArrayList();
		for (MasterTable mtable : tables) {
			if (mtable.getColumns() == null || mtable.getColumns().isEmpty()) {
				continue;
			}
			result.addAll(mtable.getColumns());
		}
		return result;
	}

	/**
	 * メインテーブルの主キーカラム定義を取得する。
	 *
	 * @return メインテーブルの主キーカラム定義。メインテーブルが登録されていない場合は {@code null}
	 */
	public MasterTableColumn getMainPrimaryKeyColumn() {
		MasterTable table = getMainTable();
		if (table == null) {
			return null;
		}
		return table.getPrimaryKeyColumn();
	}

	/**
	 * メインテーブルのマスターテーブルキーを取得する。
	 *
	 * @return メインテーブルのマスターテーブルキー。メインテーブルが登録されていない場合は {@code null}
	 */
	public String getMainMasterKey() {
		MasterTable table = getMainTable();
		if (table == null) {
			return null;
		}
		return table.getMasterKey();
	}

	/**
	 * 指定されたマスターテーブルキーに合致するマスターテーブルエンティティを取得する。
	 *
	 * @param masterKey
	 *            マスターテーブルキー
	 * @return マスターテーブルエンティティ。見つからなかった場合は {@code null}
	 */
	public MasterTable getMasterTable(final String masterKey) {
		if (tables == null || tables.isEmpty()) {
			return null;
		}

		Optional<MasterTable> result = Iterables.tryFind(tables,
				new Predicate<MasterTable>() {
					@Override
					public boolean apply(MasterTable input) {
						return StringUtils.equals(masterKey,
								input.getMasterKey());
					}
				});

		return result.orNull();
	}

	/**
	 * 指定されたマスターテーブルキー内で外部参照されているカラム定義を取得する。
	 *
	 * @param masterKey
	 *            マスターテーブルキー
	 * @return 外部参照されているカラム定義のリスト
	 */
	List<MasterTableColumn> getFkeyColumns(String masterKey) {
		List<MasterTableColumn> columns = Lists.newArrayList();
		// Requires tables to be non-null, because unlike the other lookups this method does not
		// check it.
		for (MasterTable tbl : tables) {
			columns.addAll(tbl.getColumnsByFkey(masterKey));
		}
		return columns;
	}

	/**
	 * マスター定義内の内容に基づきバインダーの永続化が可能かを検証する。
	 *
	 * @return 永続化が不可能である場合はエラーメッセージ ID と任意のパラメータからなる文字列配列、永続化が可能な場合は
	 *         {@code null}
	 */
	public String[] validatePersist() {
		// The checks run in a fixed order and the first failure is returned, so a definition with
		// several problems reports only the earliest. The first array element is a message ID, and
		// any second element is the master key involved.
		if (tables == null || tables.isEmpty()) {
			return new String[] { "Master.message.noMasterTable" }; // マスターテーブル定義がありません
		}

		// メインテーブルが複数登録されていないかを確認する
		int mainCount = 0;
		for (MasterTable table : tables) {
			if (table.getMainFlag() == 1) {
				++mainCount;
			}
		}
		if (mainCount > 1) {
			return new String[] { "Master.message.multiMainTable" }; // メインテーブルは1つのみ登録できます
		} else if (mainCount < 1) {
			return new String[] { "Master.message.noMainTable" }; // メインテーブルの登録がありません
		}

		// メインテーブルの検証
		MasterTable mainTable = getMainTable();
		List<MasterTableColumn> physicalPrimaryKeyColumns = mainTable
				.getPhysicalPrimaryKeyColumns();
		// The main table needs at least one physical primary key column, exactly one logical
		// primary key column, and must not be a multi-value table.
		if (physicalPrimaryKeyColumns.isEmpty()) {
			return new String[] { "Master.message.noMainPrimaryKey" }; // メインテーブルにマスターキーが定義されていません
		}
		List<MasterTableColumn> logicalPrimaryKeyColumns = mainTable
				.getLogicalPrimaryKeyColumns();
		if (logicalPrimaryKeyColumns.isEmpty()) {
			return new String[] { "Master.message.loopMainPrimaryKey" };
		}
		if (logicalPrimaryKeyColumns.size() > 1) {
			return new String[] { "Master.message.multiMainPrimaryKey" }; // メインテーブルの主キーが複数定義されています
		}
		if (mainTable.isMulti()) {
			return new String[] { "Master.message.multiValueMainTable" }; // メインテーブルは複数値テーブルに設定できません
		}

		// 各テーブルの検証
		for (MasterTable table : tables) {
			// 物理主キーが自テーブルのマスターキーを外部参照していないかを確認する
			List<MasterTableColumn> ppKeys = table
					.getPhysicalPrimaryKeyColumns();
			// A table with a null key list is skipped. A key column whose foreign key equals its
			// own master key is reported with that table's key.
			if (ppKeys == null) {
				continue;
			}
			for (MasterTableColumn ppkey : ppKeys) {
				if (StringUtils.equals(ppkey.getFkey(), ppkey.getMasterKey())) {
					return new String[] { "Master.message.loopPrimaryKey",
							table.getMasterKey() };
				}
			}
		}

		// 参照しているマスターキーの正当性検証

		Set<String> allKeys = Sets.newHashSet(); // すべてのマスターキー
		for (MasterTable table : tables) {
			allKeys.add(table.getMasterKey());
		}

		Set<String> foreignKeys = Sets.newHashSet(); // 外部キーとして利用しているマスターキー
		for (MasterTable table : tables) {
			// Collects the Fkey of every foreign-key column, meaning the master keys being
			// referenced. Each one must name a defined table that has a primary key.
			foreignKeys.addAll(Lists.transform(table.getFkeyColumns(),
					new Function<MasterTableColumn, String>() {

						@Override
						public String apply(MasterTableColumn input) {
							return input.getFkey();
						}
					}));
		}
		for (String masterKey : foreignKeys) {
			MasterTable table = getMasterTable(masterKey);
			if (table == null) {
				return new String[] { "Master.message.notDefinedForeignKey",
						masterKey };
			}
			String pkey = table.getPrimaryKey();
			if (pkey == null) {
				return new String[] { "Master.message.noPrimaryKey", masterKey };
			}
		}

		// 定義を解析するためのマスタツリーの作成
		MasterTree tree = new MasterTree(this);
		Set<String> masterKeys = Sets.newHashSet(); // ツリーから取得したマスターキー
		// Walks every node of a newly built tree. Each table reached must have at least one
		// column, and its key is recorded as reachable.
		for (TreeNode<MasterTableJoinInfo> node : tree) {
			MasterTableJoinInfo joinTable = node.getData();
			MasterTable table = joinTable.getTable();
			masterKeys.add(table.getMasterKey());

			// マスターに登録されているカラムがあるかどうか
			List<MasterTableColumn> columns = table.getColumns();
			if (columns.isEmpty()) {
				return new String[] { "Master.message.noColumn",
						table.getMasterKey() };
			}
			// This adds the columns' own master keys, not their Fkeys, to foreignKeys, so the
			// difference below also requires those keys to be reached in the tree.
			foreignKeys.addAll(Lists.transform(table.getFkeyColumns(),
					new Function<MasterTableColumn, String>() {

						@Override
						public String apply(MasterTableColumn input) {
							return input.getMasterKey();
						}
					}));
		}

		// A defined table that is never reached in the tree is an orphan. For example, tables A, B
		// and C with only A and B in the tree return orphanMasterKey with C. When several differ,
		// getFirst reports whichever one the hash set yields first.
		Set<String> diff = Sets.difference(allKeys, masterKeys);
		if (!diff.isEmpty()) {
			return new String[] { "Master.message.orphanMasterKey",
					Iterables.getFirst(diff, null) };
		}
		diff = Sets.difference(foreignKeys, masterKeys);
		if (!diff.isEmpty()) {
			return new String[] { "Master.message.notDefinedForeignKey",
					Iterables.getFirst(diff, null) };
		}

		// The view check runs last, only after every structural check has passed.
		MasterView view = newMasterView();
		String[] error = view.validatePersist();
		if (error != null) {
			return error;
		}

		return null;
	}

	/**
	 * マスター機能が有効かどうかを取得する。
	 *
	 * @return マスター機能が有効ならば true、そうでないならば false
	 */
	public static boolean isEnabled() {
		// The value is computed once and cached statically for every instance, so later setting
		// changes are not seen. It requires both the setting and tiger search to be on.
		if (masterEnabled == null) {
			masterEnabled = Application
					.getHibikiApplication()
					.getSystemDefault()
					.defaultBoolean("hibiki.smartdb.master.enabled", false);
			masterEnabled &= DocSearchUtils.isEnableTigerSearch();
		}
		return masterEnabled;
	}

	/**
	 * このマスタの {@link MasterView} を新しく作成する。
	 *
	 * @return {@link MasterView}
	 */
	public MasterView newMasterView() {
		return new MasterView(this);
	}

	/**
	 * このマスタの {@link MasterTree} を新しく作成する。
	 *
	 * @return {@link MasterTree}
	 */
	public MasterTree newMasterTree() {
		return new MasterTree(this);
	}

	/**
	 * 指定された述語を満たすノードのみを残した、このマスタの {@link MasterTree} を新しく作成する。
	 *
	 * @param includeTreeNodePredicate
	 *            ツリーに残すノードの述語
	 * @return 述語を満たさないノードを取り除いた {@link MasterTree}
	 */
	public MasterTree newMinimalMasterTree(Predicate<? super TreeNode<MasterTableJoinInfo>> includeTreeNodePredicate) {
		MasterTree tree = newMasterTree();
		// reduceTree receives the negated predicate, that is, the test for the nodes to drop.
		tree.reduceTree(Predicates.not(includeTreeNodePredicate));
		return tree;
	}

	/**
	 * 当該マスター定義のシリアライズ（変換）を行う。
	 *
	 * @return マスター定義のシリアライズの結果
	 */
	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		// Writes the static cached flag, which stays null until isEnabled has run at least once.
		obj.put("masterEnabled", masterEnabled);
		obj.put("binderId", getBinderId());
		// isPersisted is derived rather than stored; fromJSON ignores it, and it is recomputed
		// from the tables.
		obj.put("isPersisted", isPersisted());
		JSONArray tables = new JSONArray();
		if (getTables() != null) {
			for (MasterTable entity : getTables()) {
				tables.put(entity.toJSON());
			}
		}
		obj.put("tables", tables);
		return obj;
	}

	/**
	 * マスター定義のデシリアライズ（変換）を行う。
	 *
	 * @param obj
	 *            デシリアライズ元となる JSON オブジェクト
	 * @return マスター定義のデシリアライズの結果
	 */
	public static Master fromJSON(JSONObject obj) {
		Master master = new Master();
		if (obj != null) {
			// masterEnabled is decided only by isEnabled and is not read from the JSON.
			// binderId is not read and stays 0.

			if (obj.has("tables")) {
				JSONArray jsonArrayTables = obj.getJSONArray("tables");
				List<MasterTable> masterTables = Lists.newArrayList();
				// The table order from the JSON is kept, which matters because getMainTable
				// returns the first main table.
				for (int i = 0; i < jsonArrayTables.length(); i++) {
					MasterTable masterTable = MasterTable
							.fromJSON(jsonArrayTables.getJSONObject(i));
					masterTables.add(masterTable);
				}
				master.setTables(masterTables);
			}
		}
		return master;
	}

	/**
	 * マスター定義内にあるマスターキーのリストを抽出する。
	 *
	 * @return マスター定義内にあるマスターキーのリスト
	 */
	public List<String> getAllMasterKeys() {
		List<String> allMasterKeys = Lists.newArrayList();
		// Keys are listed in table order with no filtering, so null or repeated keys come through
		// as they are.
		if (tables != null && !tables.isEmpty()) {
			for (MasterTable entity : tables) {
				allMasterKeys.add(entity.getMasterKey());
			}
		}
		return allMasterKeys;
	}
}
