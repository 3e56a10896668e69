package jp.co.fenritia.insuite.system.rdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.RowProcessor;

/**
 * Adds a bean made from each row to a collection the caller owns. Rows the row processor turns
 * into null are skipped; with a stop key, reading ends once that many beans were added.
 */
public class BeanCollectorHandler<T> implements ResultSetHandler<Collection<? super T>> {

	private final Collection<? super T> result;
	private final RowProcessor rowProcessor;
	private final Class<T> type;
	private Integer stopKey;
	private ObjectFilterCondition<? super T, ?> filter;

	public BeanCollectorHandler(Collection<? super T> result, RowProcessor rowProcessor, Class<T> type) {
		this.result = result;
		this.rowProcessor = rowProcessor;
		this.type = type;
	}

	/**
	 * Collects the values of one numeric column as Long.
	 */
	public static BeanCollectorHandler<Long> forLongColumn(Collection<Long> result, final String column) {
		return new BeanCollectorHandler<Long>(result, new BasicRowProcessor() {
			@Override
			@SuppressWarnings("unchecked")
			public <X> X toBean(ResultSet rs, Class<? extends X> type) throws SQLException {
				return (X) ImprovedScalarHandler.convert(rs.getObject(column), Long.class);
			}
		}, Long.class);
	}

	public void setStopKey(Integer stopKey) {
		this.stopKey = stopKey;
	}

	/**
	 * Keeps only the beans the filter maps to a value other than null.
	 */
	public void setFilter(ObjectFilterCondition<? super T, ?> filter) {
		this.filter = filter;
	}

	public Collection<? super T> handle(ResultSet rs) throws SQLException {
		int added = 0;
		while ((stopKey == null || added < stopKey) && rs.next()) {
			T bean = rowProcessor.toBean(rs, type);
			if (bean != null && (filter == null || filter.filter(bean) != null)) {
				result.add(bean);
				added++;
			}
		}
		return result;
	}
}
