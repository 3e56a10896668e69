package jp.co.fenritia.insuite.system.rdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SQL text and its bind values, built together so that they stay in step.
 */
public class QueryBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<Object> binds = new ArrayList<Object>();

	public QueryBuilder() {
	}

	public QueryBuilder(String sql, Object... binds) {
		append(sql, binds);
	}

	public QueryBuilder append(String sql, Object... binds) {
		this.sql.append(sql);
		this.binds.addAll(Arrays.asList(binds));
		return this;
	}

	public QueryBuilder append(String sql, List<Object> binds) {
		this.sql.append(sql);
		this.binds.addAll(binds);
		return this;
	}

	public QueryBuilder append(QueryBuilder other) {
		return append(other.getSQL(), other.binds);
	}

	/**
	 * Appends "column LIKE ?" matching value anywhere in the column; % and _ in value match only
	 * themselves.
	 */
	public QueryBuilder appendLike_substring(String column, String value) {
		String escaped = value.replace("$", "$$").replace("%", "$%").replace("_", "$_");
		return append(column + " LIKE ? ESCAPE '$'", "%" + escaped + "%");
	}

	public boolean isEmpty() {
		return sql.length() == 0;
	}

	public String getSQL() {
		return sql.toString();
	}

	public Object[] getBinds() {
		return binds.toArray();
	}

	@Override
	public String toString() {
		return getSQL();
	}
}
