/*
 * Orders data records by a chain of comparators: the first one that gives a non-zero result
 * decides the order. addSorter flattens nested multi-key sorters and ignores null, so the list
 * holds only single comparators. createRestrictedComparator builds a copy in which each member
 * that is itself a DataRecordSorter is restricted. getSqlSorter tries to express the whole chain
 * as one SqlDataRecordSorter.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlDataRecordSorter;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * 複数のソートキーを提供する{@link DataRecordSorter}クラスです。
 *
 */
public class MultiKeyDataRecordSorter implements DataRecordSorter {

	/**
	 * Order matters: index 0 is the primary key and later entries only break ties.
	 */
	List<Comparator<DataRecord>> sorters = new ArrayList<Comparator<DataRecord>>();

	/**
	 * サブソートキーとして指定したコンパレータを加えます。
	 * 最初の比較で DataRecord の二つが等しいとされた場合、このサブソートキーを使用して比較をおこないます。
	 *
	 * @param sorter サブソートキー
	 */
	public void addSorter(Comparator<DataRecord> sorter) {
		// The members of a nested multi-key sorter are added one at a time, in their order, so
		// nesting flattens into one chain.
		if (sorter instanceof MultiKeyDataRecordSorter) {
			for (Comparator<DataRecord> s : ((MultiKeyDataRecordSorter)sorter).sorters) {
				addSorter(s);
			}
			return;
		}
		if (sorter == null) return;
		sorters.add(sorter);
	}

	/**
	 * ソートに使用するキーの一覧を取得します。
	 *
	 * @return キーの一覧
	 */
	public List<Comparator<DataRecord>> getSorters() {
		return sorters;
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.DataRecordSorter#createRestrictedComparator(jp.co.fenritia.insuite.system.rdb.DatabaseSession, jp.co.fenritia.insuite.smartcab.FormItemFinderResult)
	 */
	@Override
	public MultiKeyDataRecordSorter createRestrictedComparator(DatabaseSession db,
			FormItemFinderResult needOnly) {
		MultiKeyDataRecordSorter result = new MultiKeyDataRecordSorter();

		for (Comparator<DataRecord> comp : sorters) {
			if (comp instanceof DataRecordSorter) {
				// Only DataRecordSorter members can be restricted. Other comparators are copied
				// unchanged, and addSorter drops any null that restriction returns.
				comp = ((DataRecordSorter)comp).createRestrictedComparator(db, needOnly);
			}
			result.addSorter(comp);
		}

		return result;
	}

	/*
	 * (非 Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(DataRecord o1, DataRecord o2) {
		for (Comparator<DataRecord> comp : sorters) {
			if (comp == null) continue;
			// A chain of [byA, byB] compares on B only when A returns 0. An empty chain calls
			// every pair equal.
			int result = comp.compare(o1, o2);
			if (result != 0) return result;
		}
		return 0;
	}

	SqlDataRecordSorter getSqlSorter(String recordTableName) {
		if (sorters.isEmpty()) return null;
		// A single SQL sorter is returned as it is, without needing a table name.
		if (sorters.size() == 1 && sorters.get(0) instanceof SqlDataRecordSorter) {
			return (SqlDataRecordSorter)sorters.get(0);
		}
		if (recordTableName == null) return null;
		SqlDataRecordSorter[] a = new SqlDataRecordSorter[sorters.size()];
		int i = 0;
		for (Comparator<DataRecord> iterable_element : sorters) {
			// Each key must convert to SQL. If any one cannot, null is returned and no partial SQL
			// sort is built.
			iterable_element = DataRecordFinderCriteriaImpl.changeToSql(iterable_element);
			if (iterable_element instanceof SqlDataRecordSorter) {
				a[i++] = (SqlDataRecordSorter)iterable_element;
			} else {
				return null;
			}
		}
		return SqlDataRecordSorter.combineMultiSort(recordTableName, a);
	}

}
