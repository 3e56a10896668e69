/*
 * Stores and loads common data items, common form items and the links from binder form items to
 * common form items, in three tables that checkDatabaseSchema creates or completes. Common data
 * items are keyed by DATA_KEY, and common form items point at one through the same key. The
 * reference table maps a (binder, item) pair to a common form item ID. Saving a data item with
 * mandatory properties pushes them into every form item that uses it. Saving a form item with
 * inherited attributes then rewrites the affected binder forms, one binder at a time, under a
 * per-binder lock with a file-timestamp conflict check.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.MapDifference.ValueDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBinder;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIForm;
import jp.co.fenritia.hibiki.smartdb.commonitem.CommonDataItem.DataType;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 共通アイテムのDBアクセスを行うクラス
 */
public class CommonItemDAO {
	/**
	 * テーブル名
	 */
	private static final String TBL_BRD_COMMON_DATA_ITEM = "TBL_BRD_COMMON_DATA_ITEM";

	/**
	 * TBL_BRD_COMMON_DATA_ITEMテーブルのカラム名
	 */
	private static final String[] allDataItemColumns = {
			"DATA_KEY", "DATA_TYPE", "NAME", "SORT", "OWNER", "CATEGORY_ID",
			"BINDER_ID", "ENABLED", "PROPS", "UPD_ACCOUNT", "UPD_DATE",
			"REG_ACCOUNT", "REG_DATE", "DEL_FLAG"
	};

	/**
	 * Table holding common form items; its ID values come from the common_item_id sequence.
	 */
	private static final String TBL_BRD_COMMON_FORM_ITEM = "TBL_BRD_COMMON_FORM_ITEM";

	/**
	 * Column order used both for selects and for positional insert binds in saveCommonFormItem, so
	 * the bind list there must follow this exact order.
	 */
	private static final String[] allFormItemColumns = {
			"ID", "DATA_KEY", "ITEM_TYPE", "TITLE", "ITEM_KEY", "SORT",
			"OWNER", "CATEGORY_ID", "BINDER_ID", "ENABLED", "PROPS",
			"UPD_ACCOUNT", "UPD_DATE", "REG_ACCOUNT", "REG_DATE", "DEL_FLAG"
	};

	/**
	 * Table linking a binder form item (BINDER_ID, ITEM_ID) to the common form item it was created
	 * from (COMMON_ITEM_ID).
	 */
	private static final String TBL_BRD_COMMON_ITEM_REFER = "TBL_BRD_COMMON_ITEM_REFER";

	/**
	 * Column order for the batch insert in insertCommonItemReference, whose parameter arrays are
	 * filled by index against this list.
	 */
	private static final String[] allItemReferenceColumns = {
			"BINDER_ID", "ITEM_ID", "COMMON_ITEM_ID", "UPD_ACCOUNT", "UPD_DATE",
			"REG_ACCOUNT", "REG_DATE", "DEL_FLAG"
	};

	/**
	 * Shared logger; the row handlers below log a row that fails to convert and skip it instead of
	 * failing the whole load.
	 */
	private static Log log = LogFactory.getLog(CommonItemDAO.class);

	/**
	 * テーブルの存在確認し, なければ作成、カラムの不足確認をする
	 * @throws Exception DBアクセス例外
	 */
	public static void checkDatabaseSchema() throws Exception {
		// Each requireTable call is given a full definition, so a column added to a definition
		// method later is picked up here for existing tables too.
		TableDefinition dataItemTable = getCommonDataItemTable();
		TableUtils.requireTable(dataItemTable);

		TableDefinition commonItemTable = getCommonFormItemTable();
		TableUtils.requireTable(commonItemTable);

		// 共通フォーム用アイテムと一般フォーム用アイテムの参照
		TableDefinition itemReferenceTable = getItemReferenceTable();
		TableUtils.requireTable(itemReferenceTable);

		// 共通操作アイテムIDのシーケンスがない場合作成
		SequentialNumber.requireSequence("common_item_id", 1L, 1000000L, 1L, false);
	}


	/**
	 * テーブル
	 * <th>TBL_BRD_COMMON_DATA_ITEM</th>
	 * のテーブル定義を取得する
	 * @return テーブル定義
	 */
	private static TableDefinition getCommonDataItemTable() {
		TableDefinition table = new TableDefinition(TBL_BRD_COMMON_DATA_ITEM);
		table.addColumn("DATA_KEY", "VARCHAR2(30)", false);
		// DATA_KEY is the primary key, which is why deleteCommonDataItem renames the key of a
		// deleted row: the original key can then be registered again.
		table.setPrimaryKey("DATA_KEY");
		table.addColumn("DATA_TYPE", "VARCHAR2(50)", false);
		table.addColumn("NAME", "VARCHAR2(480)", false);
		// SORT, OWNER, CATEGORY_ID and BINDER_ID default to 0, and the loaders treat BINDER_ID=0
		// as a common-level row.
		table.addColumn("SORT", "NUMBER(3)", false, 0);
		table.addColumn("OWNER", "NUMBER(10)", false, 0);
		table.addColumn("CATEGORY_ID", "NUMBER(18)", false, 0);
		table.addColumn("BINDER_ID", "NUMBER(18)", false, 0);
		table.addColumn("ENABLED", "NUMBER(1)", false, 1);
		table.addColumn("PROPS", "CLOB", true);
		// The column lists also select UPD_ACCOUNT, UPD_DATE, REG_ACCOUNT, REG_DATE and DEL_FLAG,
		// which are not added explicitly here, so those queries depend on this call supplying
		// them.
		table.addCommonColumns();
		return table;
	}

	/**
	 * テーブル
	 * <th>TBL_BRD_COMMON_FORM_ITEM</th>
	 * のテーブル定義を取得する
	 * @return テーブル定義
	 */
	private static TableDefinition getCommonFormItemTable() {
		TableDefinition table = new TableDefinition(TBL_BRD_COMMON_FORM_ITEM);
		table.addColumn("ID", "NUMBER(18)", false);
		// ID is set from the common_item_id sequence on first save; an ID of 0 on the object means
		// it has not been inserted yet.
		table.setPrimaryKey("ID");
		// Same 30-character key as TBL_BRD_COMMON_DATA_ITEM.DATA_KEY; findReferenceCommonFormItems
		// joins the two tables logically through this value.
		table.addColumn("DATA_KEY", "VARCHAR2(30)", false);
		table.addColumn("ITEM_TYPE", "VARCHAR2(50)", false);
		table.addColumn("TITLE", "VARCHAR2(480)", false);
		table.addColumn("ITEM_KEY", "VARCHAR2(480)", false);
		table.addColumn("SORT", "NUMBER(3)", false, 0);
		table.addColumn("OWNER", "NUMBER(10)", false, 0);
		table.addColumn("CATEGORY_ID", "NUMBER(18)", false, 0);
		table.addColumn("BINDER_ID", "NUMBER(18)", false, 0);
		table.addColumn("ENABLED", "NUMBER(1)", false, 1);
		table.addColumn("PROPS", "CLOB", true);
		table.addCommonColumns();
		return table;
	}

	/**
	 * テーブル
	 * <th>TBL_BRD_COMMON_ITEM_REFER</th>
	 * のテーブル定義を取得する
	 * @return テーブル定義
	 */
	private static TableDefinition getItemReferenceTable() {
		TableDefinition table = new TableDefinition(TBL_BRD_COMMON_ITEM_REFER);
		table.addColumn("BINDER_ID", "NUMBER(18)", false, 0);
		table.addColumn("ITEM_ID", "NUMBER(18)", false);
		table.addColumn("COMMON_ITEM_ID", "NUMBER(18)", false);
		// Composite key of binder and item ID: a binder form item can point at no more than one
		// common form item.
		table.setPrimaryKey(new String[]{"BINDER_ID", "ITEM_ID"});
		table.addCommonColumns();
		return table;
	}

	/**
	 * 共通操作アイテムを全て取得する
	 * @return 共通操作アイテムのリスト
	 * @throws SQLException DBアクセス例外
	 */
	public static List<CommonFormItem> loadCommonFormItems() throws SQLException {
		// A null type skips the ITEM_TYPE condition, so all enabled, undeleted common-level form
		// items are returned.
		return loadCommonFormItems(null);
	}

	/**
	 * 共通操作アイテムを取得する
	 * @param itemType 共通操作アイテムタイプ
	 * @return 共通操作アイテムのリスト
	 * @throws SQLException DBアクセス例外
	 */
	public static List<CommonFormItem> loadCommonFormItems(String itemType) throws SQLException {
		List<String> wheres = Lists.newArrayList();
		List<Object> binds = Lists.newArrayList();
		// The WHERE parts and their bind values are appended in step, so each "?" lines up with
		// the bind added next to it.
		if (itemType != null) {
			wheres.add("ITEM_TYPE=?");
			binds.add(itemType);
		}
		wheres.add("DEL_FLAG=?");
		binds.add(0);
		wheres.add("ENABLED=?");
		binds.add(1);
		wheres.add("BINDER_ID=?");
		binds.add(0);
		// With itemType "X" this yields "select ID,DATA_KEY,... from TBL_BRD_COMMON_FORM_ITEM
		// where ITEM_TYPE=? and DEL_FLAG=? and ENABLED=? and BINDER_ID=? order by ID" with binds
		// X, 0, 1, 0.
		String sql = String.format("select %s from %s where %s order by ID",
				Joiner.on(',').join(allFormItemColumns),
				TBL_BRD_COMMON_FORM_ITEM,
				Joiner.on(" and ").join(wheres)
		);

		return new DatabaseSessionQueryRunner().query(sql, new ResultSetHandler<List<CommonFormItem>>() {
			public List<CommonFormItem> handle(ResultSet rs) throws SQLException {
				List<CommonFormItem> result = Lists.newArrayList();
				while (rs.next()) {
					try {
						// ResultSetをCommonFormItemに変換してリストに追加する
						result.add(createCommonFormItemFromResultSet(rs));
					} catch (SQLException e) {
						// A row whose conversion throws SQLException is logged by its ITEM_TYPE
						// and dropped, so the returned list can be shorter than the row count.
						log.warn(String.format("Failed to load CommonFormItems \"%s\", ignored.", rs.getString("ITEM_TYPE")));
						continue;
					}
				}
				return result;
			}
		}, binds.toArray());

	}

	/**
	 * 共通操作アイテム作成
	 * @param rs 共通操作アイテムの情報が格納された結果セット
	 * @return 共通操作アイテム
	 * @throws SQLException DBアクセス例外
	 */
	private static CommonFormItem createCommonFormItemFromResultSet(ResultSet rs) throws SQLException {
		// 共通操作アイテムの作成
		CommonFormItem item = CommonItemManager.getFactory().createCommonFormItem(rs.getString("ITEM_TYPE"));

		// 共通操作アイテムをAbstractFormItemとして取得
		AbstractFormItem abstractItem = item.asAbstractFormItem();

		// 共通操作アイテム情報の設定
		item.setDataKey(rs.getString("DATA_KEY"));

		// The ID, title and handle are set on the AbstractFormItem view of the item, while the
		// data key is set on the common item itself.
		abstractItem.setId(rs.getInt("ID"));
		abstractItem.setTitle(rs.getString("TITLE"));
		abstractItem.setHandle(rs.getString("ITEM_KEY"));

		// DBから取得したプロパティ情報を設定
		String props = rs.getString("PROPS");
		// Blank or null PROPS leaves the factory defaults; otherwise the JSON is merged in with
		// MergeMode.All.
		if (StringUtils.isNotBlank(props)) {
			// 共通操作アイテムにPropsを設定
			item.setPropertiesFromJSON(JSONObject.fromString(props), MergeMode.All);
		}

		// 共通操作アイテム更新日時の設定
		item.setLastUpdDate(DateUtil.parseDateString(rs.getString("UPD_DATE")));
		// Update and registration account/date columns are copied onto the item so callers can see
		// who last changed it and when.
		item.setLastUpdAccountId(rs.getInt("UPD_ACCOUNT"));
		item.setRegDate(DateUtil.parseDateString(rs.getString("REG_DATE")));
		item.setRegAccountId(rs.getInt("REG_ACCOUNT"));
		return item;
	}

	/**
	 * 共通データアイテム作成
	 * @param rs 共通データアイテムの情報が格納された結果セット
	 * @return 共通データアイテム
	 * @throws SQLException DBアクセス例外
	 */
	private static AbstractCommonDataItem createCommonDataItemFromResultSet(ResultSet rs) throws SQLException {
		// 共通データアイテムの作成
		String dataType = rs.getString("DATA_TYPE");
		// The factory builds the subtype for the stored DATA_TYPE; the cast assumes every factory
		// result extends AbstractCommonDataItem, which setName below needs.
		AbstractCommonDataItem dataItem = (AbstractCommonDataItem)CommonItemManager.getFactory().createCommonDataItem(dataType);

		// 共通データアイテム情報の設定
		dataItem.setDataKey(rs.getString("DATA_KEY"));
		dataItem.setName(rs.getString("NAME"));

		// DBから取得したプロパティ情報を設定
		String props = rs.getString("PROPS");
		// Unlike form items, data items take the stored JSON through setProperties with no merge
		// mode; blank PROPS keeps defaults.
		if (StringUtils.isNotBlank(props)) {
			// 共通データアイテムにPropsを設定
			dataItem.setProperties(JSONObject.fromString(props));
		}

		// 共通データアイテム更新日時の設定
		dataItem.setLastUpdDate(DateUtil.parseDateString(rs.getString("UPD_DATE")));
		dataItem.setLastUpdAccountId(rs.getInt("UPD_ACCOUNT"));
		dataItem.setRegDate(DateUtil.parseDateString(rs.getString("REG_DATE")));
		dataItem.setRegAccountId(rs.getInt("REG_ACCOUNT"));
		return dataItem;
	}


	/**
	 * 共通操作アイテムを1件取得する
	 * @param q DB操作対象
	 * @param itemId 操作アイテムの一意なアイテムID
	 * @return 共通操作アイテム、見つからない場合はnull
	 * @throws SQLException
	 */
	public static CommonFormItem loadCommonFormItem(DatabaseSessionQueryRunner q, int itemId) throws SQLException {
		// Delegates with a single ID; the result is ordered by ID, and ID is the primary key, so
		// at most one item comes back.
		List<CommonFormItem> commonFormItems = loadCommonFormItems(q, itemId);
		return (commonFormItems.isEmpty() ? null : commonFormItems.get(0));
	}

	/**
	 * 共通操作アイテムを配列Idを指定して取得する
	 * @param q DB操作対象
	 * @param itemIds 配列共通操作アイテムID
	 * @return 共通操作アイテムのリスト
	 * @throws SQLException DBアクセス例外
	 */
	public static List<CommonFormItem> loadCommonFormItems(DatabaseSessionQueryRunner q, int... itemIds) throws SQLException {
		// 条件文
		List<String> wheres = Lists.newArrayList();

		List<Object> binds = Lists.newArrayList();

		// A null array means no ID filter, giving all enabled common-level form items, while an
		// empty array returns an empty list without querying.
		if (itemIds != null) {
			// Idも指定されていたが長さ0の場合
			if (itemIds.length == 0) {
				return new ArrayList<CommonFormItem>();
			}

			// Idの数が1つだったら
			if (itemIds.length == 1) {
				wheres.add("ID=?");
			} else {
				// Id が複数の場合
				wheres.add(String.format("ID in (%s)", StringUtils.repeat("?", ",", itemIds.length)));
			}
			// The ID binds go first, matching the ID condition added first; the DEL_FLAG, ENABLED
			// and BINDER_ID values 0, 1, 0 follow.
			binds.addAll(Ints.asList(itemIds));
		}
		wheres.add("DEL_FLAG=?");
		binds.add(0);
		wheres.add("ENABLED=?");
		binds.add(1);
		wheres.add("BINDER_ID=?");
		binds.add(0);
		String sql = String.format(
				"select %s from %s where %s order by ID",
				Joiner.on(",").join(allFormItemColumns),	// 各カラム名
				TBL_BRD_COMMON_FORM_ITEM,					// テーブル名
				Joiner.on(" and ").join(wheres)				// SQL条件文
		);

		return new DatabaseSessionQueryRunner().query(sql, new ResultSetHandler<List<CommonFormItem>>() {
			public List<CommonFormItem> handle(ResultSet rs) throws SQLException {
				List<CommonFormItem> result = Lists.newArrayList();
				while (rs.next()) {
					try {
						// Rows that fail conversion are logged and skipped, so the list can hold
						// fewer items than the IDs requested.
						result.add(createCommonFormItemFromResultSet(rs));
					} catch (SQLException e) {
						log.warn(String.format("Failed to load CommonFormItems \"%s\", ignored.", rs.getString("ITEM_TYPE")));
						continue;
					}
				}
				return result;
			}
		},
		binds.toArray());
	}

	/**
	 * 共通操作アイテムを保存する
	 * @param q DB操作対象
	 * @param commonItem 保存する共通操作アイテム
	 * @param account 更新者のアカウント
	 * @throws SQLException DBアクセス例外
	 * @throws Exception 一般的な例外
	 */
	public static void saveCommonFormItem(DatabaseSessionQueryRunner q, CommonFormItem commonItem, Account account) throws Exception {
		List<Object> binds = Lists.newArrayList();
		String nowStr = DateUtil.serializeDate();

		// 共通操作アイテムの委譲先
		AbstractFormItem delegator = commonItem.asAbstractFormItem();

		// 挿入先IDが0である場合 つまり、新しくアイテムを挿入する場合
		if (delegator.getId() == 0) {
			// シーケンスから次の共通操作アイテムIDを取得
			long num = Application.getHibikiApplication().getNextSequentialNumber("common_item_id");

			// 共通アイテムのIDを0から切り替え
			delegator.setId((int)num);

			// 新しいアイテムを挿入する構文
			String sql = String.format(
					"insert into %s (%s) values (%s)",
					TBL_BRD_COMMON_FORM_ITEM,
					StringUtils.join(allFormItemColumns, ','),
					StringUtils.repeat("?", ",", allFormItemColumns.length)
			);

			// 挿入する値
			binds.add(delegator.getId());
			binds.add(commonItem.getDataKey());
			binds.add(delegator.getTypeDescriptor());
			binds.add(delegator.getTitle());
			binds.add(delegator.getHandle());
			binds.add(0);
			binds.add(0);
			binds.add(0);
			binds.add(0);
			binds.add(1);
			binds.add(commonItem.getProperties().toString());
			// UPD_ACCOUNT/UPD_DATE and REG_ACCOUNT/REG_DATE get the same account and timestamp on
			// insert, and DEL_FLAG starts at 0.
			binds.add(account.getId());
			binds.add(nowStr);
			binds.add(account.getId());
			binds.add(nowStr);
			binds.add(0);

			// アイテムの挿入
			q.update(sql, binds.toArray());
		} else {
			// 既存アイテムの更新
			String sql = String.format(
					"update %s set ITEM_TYPE=?, TITLE=?, ITEM_KEY=?, PROPS=?, UPD_ACCOUNT=?, UPD_DATE=? where ID=?",
					TBL_BRD_COMMON_FORM_ITEM
			);
			// The update rewrites type, title, handle and properties only; DATA_KEY, SORT, ENABLED
			// and registration data keep their stored values.
			binds.add(delegator.getTypeDescriptor());
			binds.add(delegator.getTitle());
			binds.add(delegator.getHandle());
			binds.add(commonItem.getProperties().toString());
			binds.add(account.getId());
			binds.add(nowStr);
			binds.add(delegator.getId());
			q.update(sql, binds.toArray());
		}

		// 継承する属性がある場合、参照しているバインダのフォームも更新する
		if (!commonItem.getInherit().isEmpty()) {
			// The map is keyed by binder ID, so it gives one entry per binder; refreshBinderForms
			// queries again per binder to get every referencing item.
			Map<Long, Integer> binberItems = findBinderItemReference(commonItem);
			if (!binberItems.isEmpty()) {
				try {
					refreshBinderForms(binberItems, commonItem, account);
				} catch (Exception e) {
					// Failures while rewriting binder forms are logged and rethrown so an
					// enclosing transaction, such as the one in saveCommonDataItem, can roll back.
					log.error("Error on update item references", e);
					throw e;
				}
			}
		}
	}

	/**
	 * 共通操作アイテムを削除する
	 * @param q DB操作対象
	 * @param item 削除する共通操作アイテム
	 * @param account 更新者のアカウント
	 * @throws SQLException DBアクセス例外
	 */
	public static void deleteCommonFormItem(DatabaseSessionQueryRunner q, CommonFormItem item, Account account) throws SQLException {
		// Soft delete: the row stays with DEL_FLAG=1, which every loader here filters out; the
		// item's ID is not reused.
		List<Object> binds = Lists.newArrayList();
		String nowStr = DateUtil.serializeDate();

		// 対象アイテムに削除フラグを立てる
		String sql = String.format(
				"update %s set DEL_FLAG=1, UPD_ACCOUNT=?, UPD_DATE=? where ID=?",
				TBL_BRD_COMMON_FORM_ITEM
		);
		binds.add(account.getId());
		binds.add(nowStr);
		binds.add(item.asAbstractFormItem().getId());
		q.update(sql, binds.toArray());
	}

	/**
	 * 共通データアイテムを取得する
	 * @param q DB操作対象
	 * @param dataType 共通アイテムのデータ型
	 * @return 共通アイテムのデータ型に当てはまるアイテムのリスト
	 * @throws SQLException DBアクセス例外
	 */
	public static List<CommonDataItem> findCommonDataItems(
			DatabaseSessionQueryRunner q,
			DataType... dataType) throws SQLException {
		List<String> wheres = Lists.newArrayList();
		List<Object> binds = Lists.newArrayList();
		// The DataType varargs are turned into strings; an empty result means no type filter, so
		// all common-level data items are returned.
		List<String> dataTypeStringList = DataType.toStringList(dataType);
		if (CollectionUtils.isNotEmpty(dataTypeStringList)) {
			if (dataTypeStringList.size() == 1) {
				wheres.add("DATA_TYPE=?");
			} else if(dataType.length > 1) {
				// For three types this gives "DATA_TYPE in (?,?,?)"; the type strings are bound
				// before the DEL_FLAG, ENABLED and BINDER_ID values.
				wheres.add(String.format("DATA_TYPE in (%s)", StringUtils.repeat("?", ",", dataTypeStringList.size())));
			}
			binds.addAll(dataTypeStringList);
		}
		wheres.add("DEL_FLAG=?");
		binds.add(0);
		wheres.add("ENABLED=?");
		binds.add(1);
		wheres.add("BINDER_ID=?");
		binds.add(0);

		String sql = String.format(
				"select %s from %s where %s order by DATA_KEY",
				Joiner.on(',').join(allDataItemColumns),
				TBL_BRD_COMMON_DATA_ITEM,
				Joiner.on(" and ").join(wheres)
		);

		// This query runs on the caller's runner, so it shares the caller's session and
		// transaction.
		return q.query(sql, new ResultSetHandler<List<CommonDataItem>>() {
			public List<CommonDataItem> handle(ResultSet rs) throws SQLException {
				List<CommonDataItem> result = Lists.newArrayList();
				while (rs.next()) {
					try {
						result.add(createCommonDataItemFromResultSet(rs));
					} catch (Exception e) {
						// Any exception while building one row, not just SQLException, is logged
						// and that row is skipped.
						log.error("Failed to create CommonDataItem of type \"" + dataType + "\", ignored.");
						continue;
					}
				}
				return result;

			}
		},
		binds.toArray());
	}

	/**
	 * キーを指定して共通データアイテムを取得する
	 * @param q DB操作対象
	 * @param dataKeys 共通データアイテムのデータキー
	 * @return データキーに当てはまる共通データアイテムのリスト
	 * @throws SQLException DBアクセス例外
	 */
	public static List<CommonDataItem> loadCommonDataItems(DatabaseSessionQueryRunner q, String... dataKeys) throws SQLException {
		List<String> wheres = Lists.newArrayList();
		List<Object> binds = Lists.newArrayList();
		// Null or empty keys skip the key filter and return every enabled, undeleted common-level
		// data item, ordered by DATA_KEY.
		if (dataKeys != null && dataKeys.length > 0) {
			wheres.add(String.format("DATA_KEY in (%s)", StringUtils.repeat("?", ",", dataKeys.length)));
			binds.addAll(Arrays.asList(dataKeys));
		}
		wheres.add("DEL_FLAG=?");
		binds.add(0);
		wheres.add("ENABLED=?");
		binds.add(1);
		wheres.add("BINDER_ID=?");
		binds.add(0);

		String sql = String.format(
				"select %s from %s where %s order by DATA_KEY",
				Joiner.on(',').join(allDataItemColumns),
				TBL_BRD_COMMON_DATA_ITEM,
				Joiner.on(" and ").join(wheres)
		);

		return q.query(sql, new ResultSetHandler<List<CommonDataItem>>() {
			public List<CommonDataItem> handle(ResultSet rs) throws SQLException {
				List<CommonDataItem> dataItems = Lists.newArrayList();
				while (rs.next()) {
					try {
						AbstractCommonDataItem dataItem = createCommonDataItemFromResultSet(rs);
						dataItems.add(dataItem);
					} catch (Exception e) {
						// A row that fails conversion is logged and left out, so callers may
						// receive fewer items than keys given.
						log.error("Failed to load CommonDataItem of DATA_KEY \"" + dataKeys + "\", ignored.");
						continue;
					}
				}
				return dataItems;

			}
		},
		binds.toArray());
	}


	/**
	 * 共通データアイテムを1件取得する
	 * @param q DB操作対象
	 * @param dataKey 共通データアイテムのデータキー
	 * @return 取得した共通データアイテム、見つからない場合はnull
	 * @throws SQLException
	 */
	public static CommonDataItem loadCommonDataItem(DatabaseSessionQueryRunner q, String dataKey) throws SQLException {
		// DATA_KEY is the primary key, so one key yields at most one row; null is returned when it
		// is missing, deleted, disabled or not common-level.
		List<CommonDataItem> dataItems = loadCommonDataItems(q, dataKey);
		return (CollectionUtils.isEmpty(dataItems) ? null : dataItems.get(0));
	}

	/**
	 * 共通データアイテムを保存する
	 * @param dataItem データアイテム
	 * @param account 更新者のアカウント
	 * @throws Exception 一般的な例外
	 */
	public static void saveCommonDataItem(CommonDataItem dataItem, Account account) throws Exception {
		// Runs in its own session and transaction: the upsert and any propagation to form items
		// commit together or roll back together.
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		try {
			db.beginTransaction();
			List<Object> binds = Lists.newArrayList();
			String nowStr = DateUtil.serializeDate();

			// DataKeyを指定して対象データアイテムの取得
			CommonDataItem orgDataItem = loadCommonDataItem(q, dataItem.getDataKey());

			// Normalized properties are stored; a null result writes a null PROPS column on both
			// insert and update.
			JSONObject properties = dataItem.getNormalizedProperties();
			if (orgDataItem == null) {
				String sql = String.format(
						"insert into %s (%s) values (%s)",
						TBL_BRD_COMMON_DATA_ITEM,
						StringUtils.join(allDataItemColumns, ','),
						StringUtils.repeat("?", ",", allDataItemColumns.length)
				);
				// Insert values follow allDataItemColumns: DATA_KEY, DATA_TYPE, NAME, then SORT,
				// OWNER, CATEGORY_ID, BINDER_ID as 0 and ENABLED as 1.
				binds.add(dataItem.getDataKey());
				binds.add(dataItem.getDataType());
				binds.add(dataItem.getName());
				binds.add(0);
				binds.add(0);
				binds.add(0);
				binds.add(0);
				binds.add(1);
				binds.add(properties != null ? properties.toString() : null);
				binds.add(account.getId());
				binds.add(nowStr);
				binds.add(account.getId());
				binds.add(nowStr);
				binds.add(0);
				q.update(sql, binds.toArray());
			} else {
				// DATA_TYPE is not in the update, so a stored data item keeps the type it was
				// first saved with.
				String sql = String.format(
						"update %s set NAME=?, PROPS=?, UPD_ACCOUNT=?, UPD_DATE=? where DATA_KEY=?",
						TBL_BRD_COMMON_DATA_ITEM);
				binds.add(dataItem.getName());
				binds.add(properties != null ? properties.toString() : null);
				binds.add(account.getId());
				binds.add(nowStr);
				binds.add(orgDataItem.getDataKey());
				q.update(sql, binds.toArray());
			}
			// Only mandatory properties are pushed downstream; each referencing form item gets
			// them merged in and is saved again, which can in turn rewrite binder forms.
			if (!dataItem.getMandatory().isEmpty()) {
				List<CommonFormItem> formItems = findReferenceCommonFormItems(q, dataItem);
				if (!formItems.isEmpty()) {
					refreshCommonFormItems(q, formItems, dataItem, account);
				}
			}
			db.commit();
		} catch (Exception e) {
			// Any exception rolls back both the data item write and the form item updates, then is
			// rethrown after logging.
			db.rollback();
			log.error("Error on save common data item", e);
			throw e;
		} finally {
			// The session is closed whether the commit succeeded or not.
			db.close();
		}
	}

	/**
	 * 共通データアイテムを削除する
	 * @param q
	 * @param schema
	 * @param account
	 * @throws SQLException
	 */
	public static void deleteCommonDataItem(DatabaseSessionQueryRunner q, CommonDataItem schema, Account account) throws SQLException {
		List<Object> binds = Lists.newArrayList();
		String nowStr = DateUtil.serializeDate();
		String newDataKey = schema.getDataKey();
		// The key is cut to 15 characters and suffixed with "_" and the epoch milliseconds; while
		// that count has 13 digits the result is at most 29 characters, within the 30-character
		// column, and the original key becomes free again.
		newDataKey = (newDataKey.length() > 15 ? newDataKey.substring(0, 15) : newDataKey) + "_" + System.currentTimeMillis();

		// SQL文
		String sql = String.format(
				"update %s set DATA_KEY=?, DEL_FLAG=1, UPD_ACCOUNT=?, UPD_DATE=? where DATA_KEY=?",
				TBL_BRD_COMMON_DATA_ITEM
		);

		binds.add(newDataKey);
		binds.add(account.getId());
		binds.add(nowStr);
		binds.add(schema.getDataKey());
		// The WHERE uses the original key, so the rename and the deletion flag hit the same row in
		// one statement.
		q.update(sql, binds.toArray());
	}

	/**
	 * 指定したデータキーを持つ共通データアイテムが存在するか確認する
	 * @param dataKey
	 * @return
	 * @throws SQLException
	 */
	public static boolean existsCommonDataItemDataKey(String dataKey) throws SQLException {
		// DEL_FLAG is read only to detect a row; any row with this exact key counts, whether
		// deleted or not, though deleted rows normally carry a renamed key.
		String sql = String.format("select DEL_FLAG from %s where DATA_KEY=?", TBL_BRD_COMMON_DATA_ITEM);
		Integer delFlag = new DatabaseSessionQueryRunner().query(sql, ImprovedScalarHandler.integerHandler, dataKey);
		// A non-null flag means a row was found.
		return delFlag != null;
	}

	/**
	 * 登録済みのデータ型ごとに共通データアイテムのひな形を取得する
	 * @param q
	 * @return
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws SQLException
	 */
	public static List<CommonDataItem> getCommonDataItemTemplates(DatabaseSessionQueryRunner q) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
		List<String> wheres = Lists.newArrayList();
		List<Object> binds = Lists.newArrayList();
		wheres.add("DEL_FLAG=?");
		binds.add(0);
		wheres.add("ENABLED=?");
		binds.add(1);
		wheres.add("BINDER_ID=?");
		binds.add(0);
		// Collects each distinct DATA_TYPE in use among enabled, undeleted common-level data
		// items, so types with no stored item get no template.
		String sql = String.format("select distinct DATA_TYPE from %s where %s",
				TBL_BRD_COMMON_DATA_ITEM,
				Joiner.on(" and ").join(wheres)
		);

		List<String> dataTypes = q.query(sql, ImprovedScalarListHandler.stringListHandler, binds.toArray());
		List<CommonDataItem> results = Lists.newArrayList();
		// Builds the list of DataType names in enum declaration order, used as the sort order for
		// the templates.
		List<String> orderedStringList = Lists.transform(
				Arrays.asList(DataType.values()),
				new Function<DataType, String>() {

					@Override
					public String apply(DataType input) {
						return input.name();
					}
				}
		);
		// Ordering.explicit sorts stored types by enum position, e.g. enum order A, B, C with
		// stored {C, A} gives A, C; a stored value that is not an enum name makes the sort throw.
		for(String dataType : Ordering.explicit(orderedStringList).sortedCopy(dataTypes)) {
			// Each template is a new, empty instance from the factory, not a loaded row.
			CommonDataItem dataItem = CommonItemManager.getFactory().createCommonDataItem(dataType);
			results.add(dataItem);
		}
		return results;

	}


	/**
	 * 指定した共通データアイテムを参照する共通操作アイテムが存在するか確認する
	 * @param q
	 * @param dataItem
	 * @return
	 * @throws SQLException
	 */

	public static boolean existsReferenceCommonFormItems(
			DatabaseSessionQueryRunner q,
			CommonDataItem dataItem) throws SQLException {
		// A null data item is treated as having no references.
		if (dataItem == null) {
			return false;
		}
		// Counts undeleted form items with this key, including disabled and binder-level rows,
		// unlike findReferenceCommonFormItems.
		String sql = String.format(
				"select count(*) from %s where DATA_KEY=? and DEL_FLAG=0",
				TBL_BRD_COMMON_FORM_ITEM
		);
		int count = q.query(sql, ImprovedScalarHandler.integerHandler, dataItem.getDataKey());
		return count > 0;
	}
	/**
	 * Returns the enabled, undeleted common-level form items that use the given data item's key,
	 * ordered by ID, and an immutable empty list for a null data item; saveCommonDataItem uses
	 * this to find which form items need mandatory properties pushed into them.
	 */
	public static List<CommonFormItem> findReferenceCommonFormItems(DatabaseSessionQueryRunner q, CommonDataItem dataItem) throws SQLException {
		if (dataItem == null) {
			return ImmutableList.of();
		}
		List<String> wheres = Lists.newArrayList();
		List<Object> binds = Lists.newArrayList();
		wheres.add("DATA_KEY=?");
		binds.add(dataItem.getDataKey());
		wheres.add("DEL_FLAG=?");
		binds.add(0);
		wheres.add("ENABLED=?");
		binds.add(1);
		wheres.add("BINDER_ID=?");
		binds.add(0);
		String sql = String.format(
				"select %s from %s where %s order by ID",
				Joiner.on(',').join(allFormItemColumns),
				TBL_BRD_COMMON_FORM_ITEM,
				Joiner.on(" and ").join(wheres)
		);

		return q.query(sql, new ResultSetHandler<List<CommonFormItem>>() {
			public List<CommonFormItem> handle(ResultSet rs) throws SQLException {
				List<CommonFormItem> result = Lists.newArrayList();
				while (rs.next()) {
					try {
						result.add(createCommonFormItemFromResultSet(rs));
					} catch (SQLException e) {
						log.warn(String.format("Failed to load CommonFormItems \"%s\", ignored.", rs.getString("ITEM_TYPE")));
						continue;
					}
				}
				return result;
			}
		},
		binds.toArray());
	}

	/**
	 * 共通アイテムを更新
	 * @param q DB操作対象
	 * @param formItems 共通操作アイテムのリスト
	 * @param dataItem 共通データアイテム
	 * @param account アカウント情報
	 * @throws Exception
	 */
	public static void refreshCommonFormItems(DatabaseSessionQueryRunner q, List<CommonFormItem> formItems, CommonDataItem dataItem, Account account) throws Exception {
		// Each form item gets the data item's mandatory properties merged in and is saved through
		// saveCommonFormItem on the same runner; that save may also rewrite binder forms when the
		// item has inherited attributes.
		for (CommonFormItem formItem : formItems) {
			formItem.setProperties(dataItem, MergeMode.Mandatory);
			saveCommonFormItem(q, formItem, account);
		}
	}



	/**
	 * 共通操作アイテムを参照しているかの確認
	 * @param q DB操作対象
	 * @param formItem 確認対象となる共通操作アイテム
	 * @return true or false
	 * @throws SQLException DBアクセス例外
	 */
	public static boolean existsReferenceAbstractFormItems(
			DatabaseSessionQueryRunner q,
			CommonFormItem formItem) throws SQLException {
		// A null form item counts as unreferenced.
		if (formItem == null) {
			return false;
		}

		// SQL文
		String sql = String.format(
				"select count(*) from %s where COMMON_ITEM_ID=?",
				TBL_BRD_COMMON_ITEM_REFER
		);
		int count = q.query(sql, ImprovedScalarHandler.integerHandler, formItem.asAbstractFormItem().getId());
		return count > 0;
	}

	/**
	 * Brings the reference rows of one binder in line with the given items in one transaction:
	 * rows for items no longer present are deleted, new items are inserted, and changed common
	 * item IDs are updated.
	 */
	public static void updateCommonItemReference(long binderId, List<AbstractFormItem> items, Account account) throws SQLException {
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		try {
			db.beginTransaction();
			String sel = String.format("select ITEM_ID, COMMON_ITEM_ID from %s where BINDER_ID=?", TBL_BRD_COMMON_ITEM_REFER);
			// Current state of the binder as item ID to common item ID.
			Map<Integer, Integer> oldMap = q.query(
					sel,
					new ResultSetHandler<Map<Integer, Integer>>(){
						@Override
						public Map<Integer, Integer> handle(ResultSet rs)
								throws SQLException {
							Map<Integer, Integer> map = Maps.newHashMap();
							while (rs.next()) {
								map.put(rs.getInt("ITEM_ID"), rs.getInt("Common_Item_ID"));
							}
							return map;

						}
					},
					binderId);

			// Desired state built from the items; Guava's uniqueIndex throws on two items with the
			// same ID, and every item gets an entry whatever its common item ID.
			Map<Integer, Integer> newMap =
					Maps.transformValues(
							Maps.uniqueIndex(
									items,
									new Function<AbstractFormItem, Integer>() {
										@Override
										public Integer apply(AbstractFormItem input) {
											return input.getId();
										}
									}
							),
							new Function<AbstractFormItem, Integer>() {

								@Override
								public Integer apply(AbstractFormItem input) {
									return input.getCommonItemId();
								}
							}
					);

			// Example: old {10→3, 11→4} and new {11→5, 12→3} give onlyOnLeft {10→3} to delete,
			// onlyOnRight {12→3} to insert and differing {11→(4, 5)} to update.
			MapDifference<Integer, Integer> diff = Maps.difference(oldMap, newMap);
			Map<Integer, Integer> onlyOnLeft = diff.entriesOnlyOnLeft();
			if (!onlyOnLeft.isEmpty()) { // 以前のBinderの項目にあって新しい方にない場合
				deleteCommonItemReference(q, binderId, onlyOnLeft, account);
			}
			Map<Integer, Integer> onlyOnRight = diff.entriesOnlyOnRight();
			if (!onlyOnRight.isEmpty()) { // 新しいBinderの項目にあって以前の方にない場合
				insertCommonItemReference(q, binderId, onlyOnRight, account);
			}
			Map<Integer, ValueDifference<Integer>> differing = diff.entriesDiffering();
			if (!differing.isEmpty()) { // 同じキーで共通アイテムIDが異なる場合
				updateCommonItemReference(q, binderId, differing, account);
			}
			db.commit();
		} catch (SQLException e) {
			db.rollback();
			log.error("Error on update common item references", e);
			throw e;
		} finally {
			db.close();
		}
	}

	/**
	 * Deletes the binder's reference rows for the item IDs that are the map's keys; the map values
	 * are not used in the statement.
	 */
	private static void deleteCommonItemReference(
			DatabaseSessionQueryRunner q,
			long binderId,
			Map<Integer, Integer> map,
			Account account) throws SQLException {
		List<String> wheres = Lists.newArrayList();
		List<Object> binds = Lists.newArrayList();
		wheres.add("BINDER_ID=?");
		binds.add(binderId);

		// One key uses "ITEM_ID=?"; for three keys the condition is "ITEM_ID in (?,?,?)", with
		// BINDER_ID bound first.
		if (map.size() == 1) {
			wheres.add("ITEM_ID=?");
		} else {
			wheres.add(String.format("ITEM_ID in (%s)", StringUtils.repeat("?", ",", map.size())));
		}
		binds.addAll(map.keySet());
		String sql = String.format("delete from %s where %s", TBL_BRD_COMMON_ITEM_REFER, Joiner.on(" and ").join(wheres));
		q.update(sql, binds.toArray());
	}

	/**
	 * Removes every reference row of the binder at once, using the caller's runner.
	 */
	public static void deleteCommonItemReference(DatabaseSessionQueryRunner q, long binderId) throws SQLException {
		List<Object> binds = Lists.newArrayList();
		binds.add(binderId);
		String sql = String.format("delete from %s where BINDER_ID=?", TBL_BRD_COMMON_ITEM_REFER);
		q.update(sql, binds.toArray());
	}
	/**
	 * Builds one parameter row per map entry and sends all of them as one batch insert.
	 */
	private static void insertCommonItemReference(DatabaseSessionQueryRunner q, long binderId, Map<Integer, Integer> map, Account account) throws SQLException {
		Object[][] params = new Object[map.size()][];
		String nowStr = DateUtil.serializeDate();
		int index = 0;
		for(Map.Entry<Integer, Integer> entry : map.entrySet()) {
			Object[] param = new Object[allItemReferenceColumns.length];
			// Indexes 0 to 7 follow allItemReferenceColumns: BINDER_ID, ITEM_ID, COMMON_ITEM_ID,
			// UPD_ACCOUNT, UPD_DATE, REG_ACCOUNT, REG_DATE, DEL_FLAG.
			param[0] = binderId;
			param[1] = entry.getKey();
			param[2] = entry.getValue();
			param[3] = account.getId();
			param[4] = nowStr;
			param[5] = account.getId();
			param[6] = nowStr;
			param[7] = 0;
			params[index++] = param;
		}

		String sql = String.format("insert into %s (%s) values (%s)",
				TBL_BRD_COMMON_ITEM_REFER,
				StringUtils.join(allItemReferenceColumns, ','),
				StringUtils.repeat("?", ",", allItemReferenceColumns.length)
		);
		q.batch(sql, params);
	}

	/**
	 * Batch-updates the common item ID of each changed binder item to the new value.
	 */
	private static void updateCommonItemReference(DatabaseSessionQueryRunner q, long binderId, Map<Integer, ValueDifference<Integer>> map, Account account) throws SQLException {
		String nowStr = DateUtil.serializeDate();
		Object[][] params = new Object[map.size()][];
		int index = 0;
		for(Map.Entry<Integer, ValueDifference<Integer>> entry : map.entrySet()) {
			Object[] param = new Object[5];
			// rightValue is the value from the new map, so an entry (4, 5) writes 5; the parameter
			// order matches the placeholders in the SQL below.
			param[0] = entry.getValue().rightValue();
			param[1] = account.getId();
			param[2] = nowStr;
			param[3] = binderId;
			param[4] = entry.getKey();
			params[index++] = param;
		}

		String sql = String.format("update %s set COMMON_ITEM_ID=?, UPD_ACCOUNT=?, UPD_DATE=? where BINDER_ID=? and ITEM_ID=?",
				TBL_BRD_COMMON_ITEM_REFER
		);
		q.batch(sql, params);
	}

	/**
	 * Finds binders whose items reference the given common form item, as binder ID to one item ID;
	 * a null item gives an immutable empty map.
	 */
	public static Map<Long, Integer> findBinderItemReference(CommonFormItem commonItem) throws SQLException {
		if (commonItem == null) {
			return ImmutableMap.of();
		}
		String sql = String.format("select BINDER_ID,ITEM_ID from %s where COMMON_ITEM_ID=?", TBL_BRD_COMMON_ITEM_REFER);
		return new DatabaseSessionQueryRunner().query(sql, new ResultSetHandler<Map<Long, Integer>>() {
			public Map<Long, Integer> handle(ResultSet rs) throws SQLException {
				Map<Long, Integer> result = Maps.newHashMap();
				while (rs.next()) {
					try {
						// When a binder has several referencing items, later rows overwrite
						// earlier ones under the same binder key, so only one item ID per binder
						// survives here.
						result.put(rs.getLong("BINDER_ID"), rs.getInt("ITEM_ID"));
					} catch (SQLException e) {
						log.warn(String.format("Failed to fetch data from table %s, ignored.", TBL_BRD_COMMON_ITEM_REFER));
						continue;
					}
				}
				return result;
			}
		}, commonItem.asAbstractFormItem().getId());

	}


	/**
	 * Rewrites, binder by binder, each form item that references the common item, applying its
	 * inherited properties and saving the form.
	 */
	public static void refreshBinderForms(Map<Long, Integer> binderItems, CommonFormItem commonItem, Account account) throws Exception {
		for(Map.Entry<Long, Integer> binderItem : binderItems.entrySet()) {
			long binderId = binderItem.getKey();
			// Binder IDs of 0 or less denote no real binder and are skipped.
			if (binderId <= 0) {
				continue;
			}
			// Item IDs are fetched again per binder, because the map passed in holds only one item
			// per binder.
			for (int itemId : findBinderItemIds(binderId, commonItem)) {
				updateItemInheritAndRefreshForm(binderId, itemId, commonItem, account);
			}
		}
	}

	/**
	 * Returns every item ID in the binder that references this common form item.
	 */
	private static List<Integer> findBinderItemIds(long binderId, CommonFormItem commonItem) throws SQLException {
		String sql = String.format("select ITEM_ID from %s where BINDER_ID=? and COMMON_ITEM_ID=?", TBL_BRD_COMMON_ITEM_REFER);
		return new DatabaseSessionQueryRunner().query(sql, new ResultSetHandler<List<Integer>>() {
			public List<Integer> handle(ResultSet rs) throws SQLException {
				List<Integer> result = Lists.newArrayList();
				while (rs.next()) {
					result.add(rs.getInt("ITEM_ID"));
				}
				return result;
			}
		}, binderId, commonItem.asAbstractFormItem().getId());
	}

	private static void updateItemInheritAndRefreshForm(long binderId,
			int itemId,
			CommonFormItem commonItem,
			Account account)
			throws Exception {
		Binder binder = BRD.getBinderDAO().findById(binderId);
		// The form file's timestamp is read before the lock is taken, so a save by someone else in
		// between shows up later in checkConflict.
		long timestamp = getFormDefineTimestamp(binder);
		// One lock per binder, e.g. binder 42 gives "BINDER-42", so concurrent refreshes of the
		// same binder's form run one at a time.
		String lockKey = String.format("BINDER-%d", binder.getId());

		ReadWriteLock lock = null;
		try {
			lock = Application
					.getHibikiApplication()
					.getLockManager()
					.getLock(lockKey, false, 60L);
			lock.writeLock();
			lock.lock();
			SmartCabinet cabinet = binder.getSmartCabinet();
			// A binder with no SmartCabinet cannot hold a form, so this is raised as a
			// BinderException instead of going on.
			if (cabinet == null) {
				String msg = "Failed to fetch SmartCabinet object of binderId=" + binder.getId();
				log.error(msg);
				throw new BinderException(msg, 0);
			}
			SmartForm form = binder.getSmartCabinet().getForm(true);
			form.getXmlFilename();

			// The form item is looked up by the ID stored in the reference table.
			FormItem found = form.getItemMap().get(itemId);
			// Items that are gone or are not AbstractFormItem are skipped silently.
			if (found == null || !(found instanceof AbstractFormItem)) {
				return;
			}
			AbstractFormItem item = (AbstractFormItem)found;
			// Skips an item that no longer points at this common item, even if a stale reference
			// row remains.
			if (item.getCommonItemId() != commonItem.asAbstractFormItem().getId()) {
				return;
			}
			// Properties are applied only when the binder item has the same type descriptor as the
			// common item.
			if (!StringUtils.equals(commonItem.asAbstractFormItem().getTypeDescriptor(), item.getTypeDescriptor())) {
				return;
			}
			commonItem.applyProperties(item);

			// コンフリクト判定処理
			boolean conflict = checkConflict(form, timestamp);
			if (conflict) {
				throw new ActionErrorException("FormDesign.message.conflict", "BRD_EditForm");
			}
			saveForm(binder, form);
			// After the save, the binder is reindexed with an UPDATE request when the full-text
			// search service reports isLuxorService.
			if (FullTextSearchExecutor.getInstance().isLuxorService()) {
			    String indexType = "Binder";
			    FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(
			                    indexType,
			                    FullTextSearchExecutor.Option.UPDATE,
			                    binder.getId()
			    );
			    FullTextSearchExecutor.getInstance().index(new DatabaseSessionQueryRunner(), param);
			}
		} finally {
			// The lock is released even if checks or the save throw; the early returns above also
			// pass through here.
			if (lock != null) {
				lock.unlock();
			}
		}

	}
	/**
	 * Compares the form file's current modification time with the recorded one;
	 * java.io.File.lastModified returns 0 for a missing file, so a file that is missing at both
	 * reads counts as no conflict.
	 */
	private static boolean checkConflict(SmartForm form, long timestamp) {
		String filename = CABHelper.getAbsoluteDataFilename(form.getXmlFilename());
		File file = new File(filename);
		return file.lastModified() != timestamp;
	}

	/**
	 * Saves through the server API wrappers of the binder and form instead of writing the file
	 * directly.
	 */
	private static void saveForm(Binder sourceBinder, SmartForm sourceForm) throws Exception {

		APIBinder binder = new ServerAPIBinder(sourceBinder);
		ServerAPIForm form = new ServerAPIForm(sourceForm);

		binder.saveForm(form);

	}

	/**
	 * Falls back to the binder DAO's file name when the form has none, then resolves it under the
	 * application data directory to read its modification time.
	 */
	private static long getFormDefineTimestamp(Binder binder) throws BinderException {
		SmartCabinet cabinet = binder.getSmartCabinet();
		SmartForm form = cabinet.getForm(true);
		String fname = form.getXmlFilename();
		if (StringUtils.isEmpty(fname)) {
			fname = new BinderDAO().getFormXmlFilename(binder);
		}
		File file = new File(Application.getHibikiApplication().getDataDirectory(), fname);
		return file.lastModified();
	}

	/**
	 * 指定したアイテムで選択可能なデータ型の共通データアイテムを取得する
	 */
	public static List<CommonDataItem> findCommonDataItems(
			DatabaseSessionQueryRunner q,
			FormItem typeDescriptorItem
	) throws SQLException {
		// Finds the data types that the given item may select and returns the matching common data
		// items; if none apply, the delegate adds no type filter and returns all of them.
		DataType[] dataTypes = CommonItemUtils.getSelectableDataTypes(typeDescriptorItem);
		return findCommonDataItems(q, dataTypes);
	}
}
