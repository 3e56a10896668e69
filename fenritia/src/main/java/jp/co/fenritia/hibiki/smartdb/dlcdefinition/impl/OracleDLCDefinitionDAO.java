/*
 * Reads a binder's cache definition from an Oracle database. The main cache table is named
 * TBL_BRD_DOC_ followed by the binder id. load checks that this table exists and counts its rows.
 * It then builds the column list, combining fixed common columns with selected form items, each
 * flagged by whether JDBC metadata shows it in the table. Index data comes through the manager,
 * which opens its own session, and one combination table is added for each COMBINATION column
 * present in the cache. Index rows from USER_IND_COLUMNS are grouped by parseIndices, which
 * depends on their sort order, and loadIndexStatus then fills in the status of those same objects.
 * Segment sizes are summed from USER_EXTENTS in kilobytes.
 */
package jp.co.fenritia.hibiki.smartdb.dlcdefinition.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DocTable;
import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCache;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * SmartDBの文書一覧キャッシュの定義情報をデータベースから取得するデータアクセスクラスです。
 * Oracleデータベース用のSQLを実装します。
 * </pre>
 */
public class OracleDLCDefinitionDAO extends AbstractDLCDefinitionDAO
{

	static final Log log = LogFactory
			.getLog(OracleDLCDefinitionDAO.class);

	/**
	 * 読み込みします。
	 * @throws Exception
	 */
	@Override
	public DLCDefinition load(DatabaseSession db, Binder binder) throws Exception
	{
		DLCDefinition result = new DLCDefinition();

		// テーブルの存在チェック
		String tableName = "TBL_BRD_DOC_" + binder.getId();
		// The existence check guards both the property lookup and the COUNT query below; counting
		// a missing table would raise an SQL error.
		boolean mainCacheTableExists = TableUtils.tableExists(tableName);
		result.setCacheTableExists(mainCacheTableExists);

		if (mainCacheTableExists)
		{
			// Read only when the table exists, so for a missing table the search flag is left at
			// the default of DLCDefinition.
			result.setCacheTableUseForSearch(Boolean.valueOf(BRD.getBinderDAO().findPropertyValue(db, binder.getId(), "useDLCForSearch")));
		}

		// 各テーブルの件数を取得
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

		// 基本キャッシュ
		DLCDefinition.TableProperties mainCacheTable = new DLCDefinition.TableProperties();
		mainCacheTable.setTableName(tableName);
		mainCacheTable.setTableType(DLCDefinition.CacheTableType.MAIN);

        if (mainCacheTableExists)
        {
            // The row count is stored as a string through stringHandler, and it stays unset when
            // the table is missing.
            mainCacheTable.setTableCounts(
                    q.query("SELECT COUNT(*) FROM " + tableName, ImprovedScalarHandler.stringHandler));
        }

		// カラムの一覧を取得
        List<DLCDefinition.ColumnProperties> columns = loadColumnList(db, binder);
		// The column list is built with the caller's session and is computed even when the table
		// does not exist.
		mainCacheTable.setColumnProperties(columns);

		// インデックスの一覧を取得
        List<DLCDefinition.IndexProperties> indexProperties = DLC.getInstance().getManager().loadIndexProperties(binder);
        // Indexes are loaded through the manager rather than with db, so they use a separate
        // session and may come back null if that load fails.
        mainCacheTable.setIndexProperties(indexProperties);

		result.setMainCacheTable(mainCacheTable);
		List<DLCDefinition.TableProperties> tableList = new ArrayList<>();
		// The main table is always first in tableList, and combination tables follow in column
		// order.
		tableList.add(mainCacheTable);

		// 複合キャッシュ
		for (DLCDefinition.ColumnProperties column : columns)
		{
			// A combination table is checked only for COMBINATION columns that are already present
			// in the main cache table.
			if("COMBINATION".equals(column.getColumnType()) && column.isExistsInCacheTable())
			{
				// For example, binder 10 with column definition id 7 gives TBL_BRD_DOC_10_7.
				String combinationTableName = "TBL_BRD_DOC_" + binder.getId() + "_" + column.getColumnDefId();
				if(TableUtils.tableExists(combinationTableName))
				{
					DLCDefinition.TableProperties combinationTable = new DLCDefinition.TableProperties();
					combinationTable.setTableName(combinationTableName);
					StringBuilder desc = new StringBuilder();
					desc.append("[");
					desc.append(column.getColumnDefId());
					// The description reads "[7:key]name" when the column has a key and "[7]name"
					// when it does not.
					if(column.getColumnDefKey()!=null){
					    desc.append(":");
					    desc.append(column.getColumnDefKey());
					}
					desc.append("]");
					desc.append(column.getColumnDefName());
					combinationTable.setTableDescription(desc.toString());
					combinationTable.setTableType(DLCDefinition.CacheTableType.COMBINATION);
					combinationTable.setTableCounts(
							q.query("SELECT COUNT(*) FROM " + combinationTableName, ImprovedScalarHandler.stringHandler));
					tableList.add(combinationTable);
				}
			}
		}

		result.setTableList(tableList);
		return result;
	}

    /**
     * カラムを読み込みします。
     * @throws Exception
     */
    @Override
    public List<DLCDefinition.ColumnProperties> loadColumnList(DatabaseSession db, Binder binder) throws Exception
    {
        // The resulting order is the common columns in the fixed order below, followed by the
        // filtered form items in their natural sort order.
        List<DLCDefinition.ColumnProperties> columns = new ArrayList<>();

        // 基本キャッシュに存在するカラムの一覧を取得する。
        String tableName = "TBL_BRD_DOC_" + binder.getId();

        List<String> columnNameList = new ArrayList<>();
        // The physical column names are later compared with List.contains, which uses exact string
        // equality, so case must match what the metadata returns.
        try (ResultSet resultSet = TableUtils.getColumnResultSet(db.getConnection().getMetaData(), tableName))
        {
            while (resultSet.next())
            {
                columnNameList.add(resultSet.getString("COLUMN_NAME"));
            }
        }
        // 共通カラム
        String[] commonKey = new String[]
        {
                "recordId",
                "title",
                "updAccount",
                "updDate",
                "regAccount",
                "regDate",
                "lockAccount",
                "lockDate",
                "delFlag",
        };
        // Each camel-case key is used twice: to build a message key, and to look up the physical
        // column name and type in maps this class inherits.
        for (String cKey : commonKey)
        {
            DLCDefinition.ColumnProperties cColumn = new DLCDefinition.ColumnProperties();

            // For example, "title" becomes the message key definition.table.column.title.label,
            // looked up in BRD_DLCDefinition for the request locale.
            cColumn.setColumnDefName(getMessage(getCommomMessageKey(cKey)));
            cColumn.setColumnDefType(DLCDefinition.ColumnDefType.COMMON);
            cColumn.setColumnName(commonInfoKeyToColumn.get(cKey));
            cColumn.setColumnType(commonInfoKeyToColumnType.get(cKey));

            // existsInCacheTable is set only on a match, so a column absent from the table keeps
            // the default of ColumnProperties.
            if (columnNameList.contains(cColumn.getColumnName()))
            {
                cColumn.setExistsInCacheTable(true);
            }

            columns.add(cColumn);
        }

        // アイテム
        List<FormItem> itemList = CABHelper.getOuterItemList(binder
                .getSmartCabinet().getForm());

        List<FormItem> filtered = filterFormItem(itemList);

        // FormItem must be Comparable; the sort fixes the display order of item columns after the
        // common ones.
        Collections.sort(filtered);

        for (FormItem item : filtered)
        {
            DLCDefinition.ColumnProperties iColumn = new DLCDefinition.ColumnProperties();

            iColumn.setColumnDefId(String.valueOf(item.getId()));
            iColumn.setColumnDefKey(item.getHandle());
            // Every filtered item is cast to AbstractFormItem, so an item of any other class would
            // throw ClassCastException here.
            iColumn.setColumnDefName(((AbstractFormItem) item).getLocalizedTitle());
            iColumn.setColumnDefType(DLCDefinition.ColumnDefType.ITEM);
            iColumn.setColumnDefTypeDesc(((AbstractFormItem) item).getLocalizedTypeDescriptor());

            // The column name and type are derived from the item by DocumentListCache, so they
            // match the naming used when the cache table is built.
            String columnName = DocumentListCache.getColumnName(item);
            DocTable.ColumnType columnType = DocumentListCache.getColumnType(item);

            iColumn.setColumnName(columnName);
            iColumn.setColumnType(DocumentListCache.getColumnDataType(
                    columnType, false));

            // Items whose derived column is not yet in the table are still listed, just without
            // the existence flag.
            if (columnNameList.contains(iColumn.getColumnName()))
            {
                iColumn.setExistsInCacheTable(true);
            }

            columns.add(iColumn);

        }

        return columns;
    }

    private String getMessage(String key){
        // A new message tool is built on each call, using the locale of the current request.
        HibikiMessageTool tool = new HibikiMessageTool(SessionValidator.getRequestLocale());
        return tool.get(key, "BRD_DLCDefinition");
    }

    private String getCommomMessageKey(String key){
        return "definition.table.column."+ key +".label";
    }

    private List<FormItem> filterFormItem(List<FormItem> itemList){
        List<FormItem> result = new ArrayList<>();

        for(FormItem item: itemList){
            // Only these type descriptors become cache columns; a DynaChangeableLabel is kept
            // unless it is the binder's document title item.
            if("Text".equals(item.getTypeDescriptor())
                    || "Number".equals(item.getTypeDescriptor())
                    || "CheckBox".equals(item.getTypeDescriptor())
                    || "Radio".equals(item.getTypeDescriptor())
                    || "Select".equals(item.getTypeDescriptor())
                    || "SelectInput".equals(item.getTypeDescriptor())
                    || "Date".equals(item.getTypeDescriptor())
                    || "AccountList".equals(item.getTypeDescriptor())
                    || "AccountChoice".equals(item.getTypeDescriptor())
                    || "Counter".equals(item.getTypeDescriptor())
                    || ("DynaChangeableLabel".equals(item.getTypeDescriptor()) && item.getId() != Binder.DOCUMENT_TITLE_ITEM_ID)
                    || "Category".equals(item.getTypeDescriptor())
            ){
                result.add(item);
            }
        }

        return result;
    }

	/**
	 * 検索条件へのキャッシュの利用有無を保存します
	 */
	public void saveDLCUseForSearch () {
	}

	/**
	 * インデックスの一覧を読み込みします。
	 * @throws SQLException
	 */
	@Override
	public List<DLCDefinition.IndexProperties> loadIndexProperties(DatabaseSession db, Binder binder)
			throws SQLException
	{
		// Status is filled in place on the list returned by loadIndexColumns, while the index size
		// keeps the "-" set in parseIndices.
		List<DLCDefinition.IndexProperties> results = loadIndexColumns(db, binder);
		loadIndexStatus(db, results);
		return results;
	}

	/**
	 * インデックスと割り当てられたカラム情報を取得します
	 * @return インデックス情報の一覧
	 * @throws SQLException
	 */
	protected List<DLCDefinition.IndexProperties> loadIndexColumns(DatabaseSession db, Binder binder) throws SQLException
	{
		List<DLCDefinition.IndexProperties> results = null;
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

		StringBuilder sql = new StringBuilder();
		List<Object> binds = new ArrayList<>();
		sql.append("SELECT INDEX_NAME, COLUMN_NAME, COLUMN_POSITION FROM USER_IND_COLUMNS\n ");
		sql.append("  WHERE TABLE_NAME = ?\n");
		// The table name is bound as a parameter, so it must match the dictionary's stored name
		// exactly.
		binds.add(this.getMainCacheTableName(binder));
		// The ordering is required, because parseIndices merges only consecutive rows with the
		// same index name; unordered rows could split one index into several entries.
		sql.append("  ORDER BY INDEX_NAME, COLUMN_POSITION\n");

		results = q.query(sql.toString(),
				new ResultSetHandler<List<DLCDefinition.IndexProperties>>() {
					@Override
					public List<DLCDefinition.IndexProperties> handle(ResultSet rs) throws SQLException {
						return parseIndices(binder, rs);
					}
				},
				binds
				.toArray());

		return results;
	}

	/**
	 * インデックスのサイズを取得します。
	 */
	protected void loadIndexSizes(DatabaseSession db, List<DLCDefinition.IndexProperties> results) throws SQLException
	{
		// Collects the names to query; the results are matched back to the IndexProperties objects
		// by name and set in place.
		List<String> indexNames = new ArrayList<String>();
		for( DLCDefinition.IndexProperties index : results) {
			indexNames.add(index.getIndexName());
		}
		final List<DLCDefinition.IndexProperties> indices = results;

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

		StringBuilder sql = new StringBuilder();
		List<Object> binds = new ArrayList<Object>();
		// Summing bytes and dividing by 1024 gives one size in kilobytes per segment, grouped by
		// segment name.
		sql.append("SELECT SUM(bytes)/1024 SEGMENT_SIZE, SEGMENT_NAME FROM USER_EXTENTS\n");
		sql.append("  WHERE ");
		WhereinClipper.singleton.makeSQL(indexNames, "SEGMENT_NAME", sql, binds);
		sql.append("\n  GROUP BY SEGMENT_NAME\n");

		q.query(sql.toString(),
				new ResultSetHandler<Object>() {
					@Override
					public Object handle(ResultSet rs) throws SQLException {
						while (rs.next()) {
							String indexName = rs.getString("SEGMENT_NAME");
							String size = rs.getString("SEGMENT_SIZE");
							for( DLCDefinition.IndexProperties index : indices) {
								// Each result row is applied to every index with an equal name;
								// indexes with no extents keep their previous size.
								if( indexName.equals(index.getIndexName())){
									index.setIndexSize(size);
								}
							}
						}
						return null;
					}
				}, binds.toArray());
	}

	/**
	 * インデックスのステータスを取得します。
	 */
	protected void loadIndexStatus(DatabaseSession db, List<DLCDefinition.IndexProperties> results) throws SQLException
	{
		List<String> indexNames = new ArrayList<String>();
		for( DLCDefinition.IndexProperties index : results) {
			indexNames.add(index.getIndexName());
		}
		final List<DLCDefinition.IndexProperties> indices = results;

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

		StringBuilder sql = new StringBuilder();
		List<Object> binds = new ArrayList<Object>();
		sql.append("SELECT INDEX_NAME, STATUS FROM USER_INDEXES ");
		sql.append("WHERE ");
		WhereinClipper.singleton.makeSQL(indexNames, "INDEX_NAME", sql, binds);

		q.query(sql.toString(),
				new ResultSetHandler<Object>() {
					@Override
					public Object handle(ResultSet rs) throws SQLException {
						while (rs.next()) {
							String indexName = rs.getString("INDEX_NAME");
							String status = rs.getString("STATUS");
							for( DLCDefinition.IndexProperties index : indices) {
								if( indexName.equals(index.getIndexName())){
									// An index without a row in USER_INDEXES keeps the "-"
									// placeholder.
									index.setIndexStatus(status);
								}
							}
						}
						return null;
					}
				}, binds.toArray());
	}

	/**
	 * インデックス情報をパースし設定します。
	 */
	protected List<DLCDefinition.IndexProperties> parseIndices(Binder binder, ResultSet rs)
			throws SQLException
	{
		List<DLCDefinition.IndexProperties> results = new ArrayList<>();

		// Holds the index opened by the most recent new name, and only following rows with that
		// same name are merged into it.
		DLCDefinition.IndexProperties prevIndex = new DLCDefinition.IndexProperties();

		// 読み込んだレコードは「INDEX_NAME」「COLUMN_NAME」「COLUMN_POSITION」
		// インデックスに複数のカラムをマッピングしている場合、INDEX_NAMEは同じ
		while (rs.next())
		{
			// インデックス名があるか
			String indexName = rs.getString("INDEX_NAME");
			// Rows without an index name are skipped and do not change prevIndex.
			if (indexName == null)
			{
				continue;
			}

			// インデックスに属するカラム情報（既に該当インデックスのカラム情報を持っている可能性があるので）
			DLCDefinition.IndexProperties index = null;

			if (prevIndex.getIndexName() != null
					&& prevIndex.getIndexName().equals(indexName))
			{
				// 既に該当インデックスの情報を持っているとき
				String columnName = rs.getString("COLUMN_NAME");

				// カラム情報を作成
				DLCDefinition.ColumnProperties column = createColumnProperties(binder, columnName);

				// createColumnProperties may return null, in which case the row adds no column but
				// the index itself stays listed.
				if (column != null)
				{
					// インデックスにカラム情報を追加
					prevIndex.addColumnProperties(column);
				}

			}
			else
			{
				// 初めて
				index = new DLCDefinition.IndexProperties();
				index.setIndexName(indexName);

				// The "-" placeholders remain unless a later status or size query finds the index.
				index.setIndexSize("-");
				index.setIndexStatus("-");

				String columnName = rs.getString("COLUMN_NAME");

				// カラム情報を作成
				DLCDefinition.ColumnProperties column = createColumnProperties(binder, columnName);

				List<DLCDefinition.ColumnProperties> columnList = new ArrayList<>();
				if (column != null)
				{
					columnList.add(column);
				}

				index.setColumnProperties(columnList);

				results.add(index);

				prevIndex = index;
			}
		}

		return results;
	}

	@Override
	public JSONArray getObjectSizes(DatabaseSession db, List<String> objectNames) throws SQLException
	{
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

		StringBuilder sql = new StringBuilder();
		List<Object> binds = new ArrayList<Object>();
		// Each object that has extents yields a {name, size} entry, with size in kilobytes as a
		// string; names that have no extents are simply absent from the array.
		sql.append("SELECT SUM(bytes)/1024 SEGMENT_SIZE, SEGMENT_NAME FROM USER_EXTENTS\n");
		sql.append("  WHERE ");
		WhereinClipper.singleton.makeSQL(objectNames, "SEGMENT_NAME", sql, binds);
		sql.append("\n  GROUP BY SEGMENT_NAME\n");

		JSONArray result = q
				.query(sql.toString(),
						new ResultSetHandler<JSONArray>() {
							@Override
							public JSONArray handle(ResultSet rs) throws SQLException {
								JSONArray result = new JSONArray();
								while (rs.next()) {
									String objectName = rs.getString("SEGMENT_NAME");
									String size = rs.getString("SEGMENT_SIZE");
									JSONObject o = new JSONObject();
									o.put("name", objectName);
									o.put("size", size);
									result.put(o);
								}
								return result;
							}
						},
						binds.toArray());

		return result;
	}

}
