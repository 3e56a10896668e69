package jp.co.fenritia.insuite.system.rdb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;

import org.apache.commons.dbutils.RowProcessor;

/**
 * Builds "column IN (...)" conditions for any number of values: the list is clipped into parts of
 * at most {@link #getClipSize()} values (Oracle accepts 1000 per list) joined with OR. An empty
 * list gives a condition that is never true.
 */
public class WhereinClipper {

	public static final WhereinClipper singleton = new WhereinClipper();

	private volatile int clipSize = 1000;

	public int getClipSize() {
		return clipSize;
	}

	public void setClipSize(int clipSize) {
		this.clipSize = clipSize;
	}

	/**
	 * Appends the condition with ? placeholders to sql and their values to binds.
	 */
	public void makeSQL(Collection<?> values, String column, StringBuilder sql, List<Object> binds) {
		sql.append(makeSQL(values, column, binds));
	}

	public void makeSQL(Collection<?> values, String column, StringBuffer sql, List<Object> binds) {
		sql.append(makeSQL(values, column, binds));
	}

	/**
	 * Restricts the column to the values: by a condition appended to sql, or, when there are more
	 * values than one IN list takes, by dropping the other rows while they are read.
	 * 
	 * @return the row processor to read the rows with
	 */
	public RowProcessor makeSQL(final Collection<Long> values, String column, StringBuilder sql, List<Object> binds,
			RowProcessor rowProcessor) {
		if (values.size() <= clipSize) {
			makeSQL(values, column, sql, binds);
			return rowProcessor;
		}
		sql.append("1=1");
		FilteringRowProcessor filtering = new FilteringRowProcessor(rowProcessor);
		filtering.addSingleColumnFilter(column, new ObjectFilterCondition<Long, Long>() {
			public Long filter(Long in) {
				return values.contains(in) ? in : null;
			}
		});
		return filtering;
	}

	/**
	 * @return the condition with ? placeholders; their values are added to binds
	 */
	public String makeSQL(Collection<?> values, String column, List<Object> binds) {
		binds.addAll(values);
		return build(values.size(), column, null);
	}

	/**
	 * @return the condition with the values written in as literals (numbers, or quoted text)
	 */
	public String makeSQL(Collection<?> values, String column) {
		List<String> literals = new ArrayList<String>();
		for (Object v : values) {
			literals.add((v instanceof Number) ? v.toString() : "'" + String.valueOf(v).replace("'", "''") + "'");
		}
		return build(values.size(), column, literals);
	}

	private String build(int count, String column, List<String> literals) {
		if (count == 0) {
			return "(1=0)";
		}
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < count; i++) {
			if (i % clipSize == 0) {
				sb.append(i == 0 ? "" : ") OR ").append(column).append(" IN (");
			} else {
				sb.append(',');
			}
			sb.append(literals == null ? "?" : literals.get(i));
		}
		return sb.append("))").toString();
	}
}
