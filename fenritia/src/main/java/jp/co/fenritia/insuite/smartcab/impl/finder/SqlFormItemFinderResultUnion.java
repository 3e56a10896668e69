/*
 * Union of several SqlFormItemFinderResult parts that keeps each part separate, so it can render
 * OR-joined WHERE fragments and answer range and emptiness questions from the parts without
 * running a query. The superclass constructor also builds a combined UNION finder of the parts.
 * When records are needed, _materialize fetches every part and unions their in-memory sets. A
 * union with another union of this type concatenates the two part arrays into a new one instead of
 * fetching.
 */
package jp.co.fenritia.insuite.smartcab.impl.finder;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 複数のFinderResultの和集合を表すクラス
 */
public class SqlFormItemFinderResultUnion extends SqlFormItemFinderResult {
	/**
	 * The parts in the order given; every method here walks them in that order.
	 */
	private SqlFormItemFinderResult[] results;

	/**
	 * コンストラクタ
	 * @param parts 共通で持つFinderResult
	 */
	@SuppressWarnings("unchecked")
	public SqlFormItemFinderResultUnion(SqlFormItemFinderResult... parts) {
		// The superclass builds the UNION finder from the parts; if every part's finder is null,
		// sql stays null.
		super("union", parts);
		results = parts;
	}

	@Override
	public boolean contains(DataRecord record) {
		// The first pass checks only parts already fetched, so no query runs if one of them holds
		// the record; the second fetches parts in order until one contains it.
		for (SqlFormItemFinderResult r : results) {
			if (r.materialized != null && r.materialized.contains(record)) {
				return true;
			}
		}
		for (SqlFormItemFinderResult r : results) {
			if (r.contains(record)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Long getFirstRecordIdInRange() {
		// Smallest non-null lower bound of the parts, or null if none has one, e.g. 5, null and 3
		// give 3.
		Long min = null;
		for (SqlFormItemFinderResult r : results) {
			Long m = r.getFirstRecordIdInRange();
			if (m != null && (min == null || min > m)) {
				min = m;
			}
		}
		return min;
	}

	@Override
	public Long getLastRecordIdInRange() {
		// Largest non-null upper bound of the parts, or null if none has one.
		Long max = null;
		for (SqlFormItemFinderResult r : results) {
			Long m = r.getLastRecordIdInRange();
			if (m != null && (max == null || max < m)) {
				max = m;
			}
		}
		return max;
	}

	@Override
	void materialize(FormItemFinderResult needOnly) {
		// With no fetched set and no combined finder, the set is built from the parts; otherwise
		// the superclass runs the combined UNION query.
		if (this.materialized == null && this.sql == null) {
			this.materialized = new DataRecordSetImpl();
			this.materialized = (DataRecordSetImpl) _materialize(needOnly);
		} else {
			super.materialize(needOnly);
		}
	}

	@Override
	public FormItemFinderResult intersect(FormItemFinderResult anotherResult) {
		// An intersected result combines with this union itself; otherwise the parts are fetched
		// and intersected in memory.
		if (anotherResult instanceof IntersectedSqlFormItemFinderResult) {
			return ((IntersectedSqlFormItemFinderResult) anotherResult).intersect(this);
		} else {
			return _materialize(anotherResult).intersect(anotherResult);
		}
	}

	@Override
	public boolean isEmpty() {
		// An unfetched part reports non-empty, so this is true only once every part has been
		// fetched and found empty.
		for (SqlFormItemFinderResult r : results) {
			if (!r.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public FormItemFinderResult negate() {
		return _materialize(null).negate();
	}

	private FormItemFinderResult _materialize(FormItemFinderResult needOnly)
	{
		// Each part is fetched at most once, and results[0] is read next, so at least one part is
		// required.
		for (SqlFormItemFinderResult r : results) {
			r.materialize(needOnly);
		}
		FormItemFinderResult result = results[0].materialized;
		for (int i = 1; i < results.length; i++) {
			result = result.union(results[i].materialized);
		}
		return result;
	}

	@Override
	public FormItemFinderResult union(FormItemFinderResult anotherResult) {
		// The new union holds this union's parts followed by the other's, in a new array.
		if (anotherResult instanceof SqlFormItemFinderResultUnion) {
			return new SqlFormItemFinderResultUnion((SqlFormItemFinderResult[]) ArrayUtils.addAll(results,
					((SqlFormItemFinderResultUnion) anotherResult).results));
		} else {
			return _materialize(anotherResult).union(anotherResult);
		}
	}

	/**
	 * 各結果のwhere句をORで結合して返す
	 */
	@Override
	public String getSqlWhere(String dbIdColName, String recIdColName) {

		StringBuilder result = new StringBuilder();
		List<String> unionSQL = new ArrayList<String>();

		for (SqlFormItemFinderResult r : results) {
			unionSQL.add(r.getSqlWhere(dbIdColName, recIdColName));
		}
		// No parts give an empty string; otherwise e.g. " ( A OR B ) ".
		if (0 < unionSQL.size()) {
			result.append(" ( " + StringUtils.join(unionSQL.toArray(), " OR ") + " ) ");
		}
		return result.toString();
	}

	@Override
	public List<Object> getSqlWhereBinds() {
        ArrayList<Object> result = new ArrayList<Object>();
        // Binds are gathered in part order, matching the order of the fragments joined in
        // getSqlWhere.
        for (SqlFormItemFinderResult r : results) {
		    result.addAll(r.getSqlWhereBinds());
		}
		return result;
	}
}
