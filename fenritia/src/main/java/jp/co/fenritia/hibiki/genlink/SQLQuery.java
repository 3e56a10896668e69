package jp.co.fenritia.hibiki.genlink;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.ArrayUtils;

/**
 * This class contains part of some SQL query and their binds. These are used as
 * parts of a query outside of its scope, so they need to be complete but don't
 * need to contain parts, that are part of a larger query, like ending a select
 * query e.g. with ')'
 */

public class SQLQuery {

	private String sql;

	private Object[] binds;

	/**
	 * The varargs array is stored as given, so binds stay in placeholder order.
	 */
	public SQLQuery(String sql, Object... binds) {
		this.sql = sql;
		this.binds = binds;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getBinds() {
		return binds;
	}

	@Override
    public String toString() {
	    return "SQLQuery [binds=" + Arrays.toString(binds) + ", sql=" + sql
	            + "]";
    }

	/**
	 * Executes the fragment with its binds in order and returns the number of affected rows.
	 */
	public int update(QueryRunner q) throws SQLException {
		return q.update(sql, binds);
	}

	/**
	 * Builds a new SQLQuery with a whereIn clause added to sqlStart.
	 *
	 * @param sqlStart SQL Query that the whereIn clause is added to.
	 * @param columnName Name of the column that's follows "WHERE" in the whereIn clause.
	 * @param values Collection of values for the whereIn clause.
	 * @return a SQLQuery with the whereIn clause added.
	 */
	public static SQLQuery whereIn(String sqlStart, String columnName, Collection<?> values) {
		// Same as the overload below, with no leading binds.
		return whereIn(sqlStart, ArrayUtils.EMPTY_OBJECT_ARRAY, columnName, values);
	}

    /**
     * bindsStart go first because their placeholders sit in sqlStart, which comes before the
     * generated clause. WhereinClipper appends the clause to sql and its values to binds after
     * them.
     */
    public static SQLQuery whereIn(String sqlStart, Object[] bindsStart, String columnName, Collection<?> values) {
	    StringBuilder sql = new StringBuilder(sqlStart);

	    ArrayList<Object> binds = new ArrayList<Object>(values.size());
	    for (Object bind : bindsStart) {
	        binds.add(bind);
	    }
	    WhereinClipper.singleton.makeSQL(values, columnName, sql, binds);

	    return new SQLQuery(sql.toString(), binds.toArray());
    }
}
