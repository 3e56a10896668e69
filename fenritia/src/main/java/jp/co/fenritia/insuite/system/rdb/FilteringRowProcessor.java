/*
 * Each filter reads one column as a Long and must give a non-null result for the row to pass. A
 * row goes to the delegate only when every filter agrees, checked in the order the filters were
 * added.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;

import org.apache.commons.dbutils.RowProcessor;

/**
 * Wraps a RowProcessor and drops rows whose column values a filter maps to null: toBean then
 * gives null, which {@link BeanCollectorHandler} skips.
 */
public class FilteringRowProcessor implements RowProcessor {

	private final RowProcessor delegate;
	private final Map<String, ObjectFilterCondition<Long, Long>> filters = new LinkedHashMap<String, ObjectFilterCondition<Long, Long>>();

	public FilteringRowProcessor(RowProcessor delegate) {
		this.delegate = delegate;
	}

	public void addSingleColumnFilter(String column, ObjectFilterCondition<Long, Long> filter) {
		// A second filter for the same column replaces the first.
		filters.put(column, filter);
	}

	private boolean accept(ResultSet rs) throws SQLException {
		for (Map.Entry<String, ObjectFilterCondition<Long, Long>> f : filters.entrySet()) {
			// The first filter that rejects ends the loop, so later columns are not read.
			Long value = ImprovedScalarHandler.convert(rs.getObject(f.getKey()), Long.class);
			if (f.getValue().filter(value) == null) {
				return false;
			}
		}
		// With no filters, every row passes.
		return true;
	}

	public Object[] toArray(ResultSet rs) throws SQLException {
		return accept(rs) ? delegate.toArray(rs) : null;
	}

	public <T> T toBean(ResultSet rs, Class<? extends T> type) throws SQLException {
		return accept(rs) ? delegate.<T> toBean(rs, type) : null;
	}

	public <T> List<T> toBeanList(ResultSet rs, Class<? extends T> type) throws SQLException {
		List<T> result = new ArrayList<T>();
		// This method advances the result set itself and leaves rejected rows out rather than
		// adding null.
		while (rs.next()) {
			if (accept(rs)) {
				result.add(delegate.<T> toBean(rs, type));
			}
		}
		return result;
	}

	public Map<String, Object> toMap(ResultSet rs) throws SQLException {
		// As with toBean, a rejected row gives null.
		return accept(rs) ? delegate.toMap(rs) : null;
	}
}
