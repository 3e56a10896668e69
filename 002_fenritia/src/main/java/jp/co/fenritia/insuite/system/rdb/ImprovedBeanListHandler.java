package jp.co.fenritia.insuite.system.rdb;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.GenerousBeanProcessor;
import org.apache.commons.dbutils.handlers.BeanListHandler;

/**
 * A BeanListHandler whose columns match properties with the underscores left out (UPD_DATE sets
 * updDate).
 */
public class ImprovedBeanListHandler<T> extends BeanListHandler<T> {

	public ImprovedBeanListHandler(Class<T> type) {
		super(type, new BasicRowProcessor(new GenerousBeanProcessor()));
	}
}
