/*
 * Stores groups of numeric member IDs in one three-column table, where all rows of a group share a
 * set ID taken from a named sequence. getTableDefinition describes the table, and requireTable
 * passes that description to TableUtils. saveSet writes a new group and returns its ID, and
 * loadSet reads the group back, keyed by the type column. The set-ID and type column names are
 * protected, so IdLinkListDAO can reuse them when it redefines the key.
 */
package jp.co.fenritia.hibiki.workflow.util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;

/**
 * 任意の番号をキーとする無秩序な要素を保存するDAOクラスです。
 * このクラスが管理するテーブルの構成は以下の通りです。<br/>
 * IdLinkListDAOも参照ください。
 * 
 * <ul>
 * <li>SetId(セットID)</li>
 * <li>Type(セット要素の種別)</li>
 * <li>Member(セットの構成要素)</li>
 * </ul>
 *
 * @param <T> セットを構成する要素のID値の型。Longが一般的と思います。
 */
public class IdLinkSetDAO<T extends Number> {
	private final String tablename;
	protected String c_setId;
	protected String c_type;
	private final String c_member;
	private final String sequenceName;
	
	/**
	 * セットを保存管理するクラスを作成します。
	 * 
	 * @param tablename テーブル名
	 * @param columnName_setId セットIDに相当するカラムのカラム名
	 * @param columnName_type 項目種別に相当するカラムのカラム名
	 * @param columnName_member セットの構成要素IDに相当するカラムのカラム名
	 * @param idSequenceName セットIDを生成するシーケンスの名前
	 */
	public IdLinkSetDAO(String tablename, String columnName_setId, String columnName_type, String columnName_member, String idSequenceName) {
		this.tablename = tablename;
		this.c_setId = columnName_setId;
		this.c_type = columnName_type;
		this.c_member = columnName_member;
		this.sequenceName = idSequenceName;
	}
	
	/**
	 * このクラスがマネージする{@link TableDefinition}を返します。
	 * 
	 * @return テーブル定義
	 * @see IdLinkListDAO#getTableDefinition()
	 */
	public TableDefinition getTableDefinition() {
		TableDefinition tbl = new TableDefinition(tablename);
		tbl.addColumn(c_setId, "NUMBER(20)", false);
		tbl.addColumn(c_type, "NUMBER(20)", false);
		tbl.addColumn(c_member, "NUMBER(20)", false);
		// The key spans all three columns, so a given type and member pair can appear only once
		// within a set.
		tbl.setPrimaryKey(new String[] {c_setId, c_type, c_member});
		tbl.setOrganizationIndex(true);
		return tbl;
	}

	/**
	 * TableDefinitionで返されるテーブルを作成・修正します。
	 * 
	 * @throws Exception
	 */
	public void requireTable() throws Exception {
		TableUtils.requireTable(getTableDefinition());
	}

	/**
	 * セットの要素を保存します。<br>
	 * typeListとidListの長さは一致していなければなりません。
	 * 
	 * @param typeList セットを構成する要素の種別
	 * @param idList セットを構成する要素
	 * @return セットを識別するためのセットID
	 * @throws SQLException
	 */
	public long saveSet(List<Integer> typeList, List<T> idList) throws SQLException {
		// Each call draws a new number from the sequence, so each saved set gets its own ID.
		long setId = Application.getHibikiApplication().getNextSequentialNumber(sequenceName);
		// The insert lists no column names. It therefore relies on the table's column order being
		// set ID, type, member, as declared in getTableDefinition.
		new DatabaseSessionQueryRunner().batch(
				"insert into " + tablename + " values(?,?,?)",
				new Object[] {setId},
				new Object[] {typeList, idList});
		return setId;
	}
	
	/**
	 * セットを保存されたテーブルから読み出します。
	 * @param setId セットID
	 * @return セットの各要素
	 * @throws SQLException
	 */
	public Map<Integer, List<Long>> loadSet(long setId) throws SQLException {
		Map<Integer, List<Long>> result = new HashMap<>();
		
		@SuppressWarnings("unchecked")
		List<Object[]> rows = (List<Object[]>) new DatabaseSessionQueryRunner().query(
				String.format("select %s , %s from %s where %s = ?", c_type, c_member, tablename, c_setId),
				(ResultSetHandler) new ArrayListHandler(),
				new Object[] {setId});
		
		// The query has no ORDER BY, so the order within each list is the order in which the
		// database returns the rows. An unknown set ID gives an empty map. For example, the rows
		// (1,10), (1,11), (2,20) become {1:[10,11], 2:[20]}.
		for (Object[] type_member : rows) {
			Integer t = ((Number)type_member[0]).intValue();
			List<Long> list = result.get(t);
		    if (list == null) {
		        result.put(t, list = new ArrayList<Long>());
		    }
		    list.add(LongSet.convertToLong(type_member[1]));
		}
		
		return result; 
	}
}
