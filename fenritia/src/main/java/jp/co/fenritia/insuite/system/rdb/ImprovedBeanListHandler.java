package jp.co.fenritia.insuite.system.rdb;

import java.beans.PropertyDescriptor;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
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

		// a column goes to the first property it names that has a setter: REG_ACCOUNT sets
		// reg_account (setReg_account), not the read-only regAccount (getRegAccount)
		@Override
		protected int[] mapColumnsToProperties(ResultSetMetaData rsmd, PropertyDescriptor[] props) throws SQLException {
			int cols = rsmd.getColumnCount();
			int[] columnToProperty = new int[cols + 1];
			Arrays.fill(columnToProperty, PROPERTY_NOT_FOUND);
			for (int col = 1; col <= cols; col++) {
				String columnName = rsmd.getColumnLabel(col);
				if (columnName == null || columnName.length() == 0) {
					columnName = rsmd.getColumnName(col);
				}
				String generousColumnName = columnName.replace("_", "");
				for (int i = 0; i < props.length; i++) {
					String propName = props[i].getName();
					if (props[i].getWriteMethod() != null
							&& (columnName.equalsIgnoreCase(propName) || generousColumnName.equalsIgnoreCase(propName))) {
						columnToProperty[col] = i;
						break;
					}
				}
			}
			return columnToProperty;
		}
	});

	public ImprovedBeanListHandler(Class<T> type) {
		super(type, ROW_PROCESSOR);
	}
}
