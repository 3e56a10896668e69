/*
 * Gives a set of numeric IDs a stable integer ID by storing its members as (list_id, value) rows
 * in the given table, and reuses that ID when the same set is already stored. The ListData and
 * ChoiceData overloads turn their input into a Set<Long> and delegate to the Set version. Null or
 * empty input yields null and writes nothing.
 */
package jp.co.fenritia.hibiki.smartcab.doclistcache;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.ListData;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * 数値IDの集合を登録用の表を用いて管理する
 */
public class DLC_LongSets {

	/** 登録用の表名 */
	private String tablename;

	/**
	 * @param tableName 登録用の表名
	 */
	public DLC_LongSets(String tableName) {
		this.tablename = tableName;
	}


	/**
	 * 集合に対するIDを返す
	 *
	 * @param idSet 数値IDの集合
	 * @return 集合のID、集合がnullまたは空の場合はnull
	 * @throws SQLException
	 */
	public Integer getSetId(Set<Long> idSet) throws SQLException {
		if (idSet == null || idSet.isEmpty()) {
			return null;
		}

		//集合ID決定
		//  (ソート済みリストのhashcodeを集合IDの初期値として使う)
		List<Long> idList = new ArrayList<Long>(idSet);
		Collections.sort(idList);
		int list_id = idList.hashCode();
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		//同じ集合が登録済みならそのIDを使い、別の集合と衝突した場合は次のIDを試す
		for (;;) {
			//IDが空いているかチェック
			List<Long> dups = (List<Long>)q.query("select value from " + tablename + " where list_id = ?",
					(ResultSetHandler)ImprovedScalarListHandler.longListHandler, list_id);
			if (dups.isEmpty()) {
				//未だ無し: 今回のリストで書き込み
				q.batch("insert into " + tablename + " (list_id, value) values (?,?)",
						new Object[] {list_id}, new Object[] {idList.toArray()});
				break;
			}
			// The stored values are sorted so that the list comparison ignores row order.
			Collections.sort(dups);
			//まったく同じリスト
			if (dups.equals(idList)) {
				break;	//登録は不要
			}

			//衝突したので次のIDへ
			list_id++;
		}

		return list_id;
	}


	/**
	 * 集合に対するIDを返す
	 *
	 * @param idList 数値IDのリスト
	 * @return 集合のID、値が存在しない場合はnull
	 * @throws SQLException
	 */
	public Integer getSetId(ListData idList) throws SQLException {
		if (idList == null) {
			return null;
		}

		// Duplicates in the data list collapse in the HashSet, so repeated IDs do not change the
		// set ID.
		return getSetId(new HashSet<Long>(idList.getDataList()));
	}


	/**
	 * 集合に対するIDを返す
	 *
	 * @param selection 選択肢リスト
	 * @return 集合のID、値が存在しない場合はnull
	 * @throws SQLException
	 */
	public Integer getSetId(ChoiceData selection) throws SQLException {
		if (selection == null) {
			return null;
		}
		Map<Long, String> idMap = selection.getSelectedMap();
		if (idMap.isEmpty()) {
			return null;	//選択されていない場合もnull
		}

		// Only the keys of the selected map are used; the String values play no part in the set
		// ID.
		return getSetId(idMap.keySet());
	}


}
