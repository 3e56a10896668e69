package jp.co.fenritia.hibiki.workflow.util;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import jp.co.fenritia.insuite.system.rdb.TableDefinition;

/**
 * 任意の番号をキーとする中身が決まっているリストを保存するDAOクラスです。
 * このクラスが管理するテーブルの構成は以下の通りです。
 * 
 * <ul>
 * <li>SetId(セットID)</li>
 * <li>Position(リスト内における位置)</li>
 * <li>Member(リストの構成要素)</li>
 * </ul>
 *
 * @param <T> リストを構成する要素のID値の型。Longが一般的と思います。
 */
public class IdLinkListDAO<T extends Number> extends IdLinkSetDAO<T> {
	/**
	 * 位置カラムの名前に「LIST_POS」を使用するクラスを作成します。
	 * 
	 * @param tablename テーブル名
	 * @param columnName_setId セットIDに相当するカラムのカラム名
	 * @param columnName_member リストの構成要素IDに相当するカラムのカラム名
	 * @param idSequenceName セットIDを生成するシーケンスの名前
	 */
	public IdLinkListDAO(String tablename, String columnName_setId, String columnName_member, String idSequenceName) {
		// In a list, the type column holds each element's position.
		super(tablename, columnName_setId, "LIST_POS", columnName_member, idSequenceName);
	}
	
	public IdLinkListDAO(String tablename, String columnName_setId, String columnName_pos, String columnName_member, String idSequenceName) {
		super(tablename, columnName_setId, columnName_pos, columnName_member, idSequenceName);
	}	
	/**
	 * このクラスがマネージする{@link TableDefinition}を返します。
	 * 
	 * @return テーブル定義
	 * @see IdLinkSetDAO#getTableDefinition()
	 */
	@Override
	public TableDefinition getTableDefinition() {
		TableDefinition d = super.getTableDefinition();
		// The key is (set ID, position), so each position holds one member and the same member may
		// repeat. The parent key includes the member column instead.
		d.setPrimaryKey(new String[] {c_setId, c_type});
		return d;
	}

	/**
	 * リストを保存し、セットIDを取得します。
	 * 
	 * @param idList リスト
	 * @return これまで保存されたリストと重複しない新規のセットID
	 * @throws SQLException
	 * @see IdLinkSetDAO#saveSet(List, List)
	 */
	public long saveList(List<T> idList) throws SQLException {
		// Positions are 0..n-1, e.g. [7, 7, 9] is stored as rows (0,7), (1,7), (2,9).
		Integer positions[] = new Integer[idList.size()];
		for (int i = 0; i < positions.length; ++i) {
			positions[i] = i;
		}
		return saveSet(Arrays.asList(positions), idList);
	}
}
