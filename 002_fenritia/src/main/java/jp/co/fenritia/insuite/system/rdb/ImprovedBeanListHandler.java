package jp.co.fenritia.insuite.system.rdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.GenerousBeanProcessor;
import org.apache.commons.dbutils.RowProcessor;
import org.apache.commons.dbutils.handlers.BeanListHandler;

/**
 * A BeanListHandler whose columns match properties with the underscores left out (UPD_DATE sets
 * updDate). Date properties also take the text dates the tables hold ("2024-01-31 09:00:00").
 */
public class ImprovedBeanListHandler<T> extends BeanListHandler<T> {

	static final RowProcessor ROW_PROCESSOR = new BasicRowProcessor(new GenerousBeanProcessor() {
		@Override
		protected Object processColumn(ResultSet rs, int index, Class<?> propType) throws SQLException {
			Object value = super.processColumn(rs, index, propType);
			return propType == Date.class && value instanceof String ? DateUtil.parseDateString((String) value) : value;
		}
	});

	public ImprovedBeanListHandler(Class<T> type) {
		super(type, ROW_PROCESSOR);
	}
}
