package jp.co.fenritia.insuite.system.rdb;

import org.apache.commons.dbutils.handlers.BeanHandler;

/**
 * A BeanHandler whose columns match properties with the underscores left out (UPD_DATE sets
 * updDate) and Date properties take text dates, as in ImprovedBeanListHandler.
 */
public class ImprovedBeanHandler<T> extends BeanHandler<T> {

	public ImprovedBeanHandler(Class<T> type) {
		super(type, ImprovedBeanListHandler.ROW_PROCESSOR);
	}
}
