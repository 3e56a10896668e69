/*
 * Base for finders that filter by a date range. setRange keeps both the Date bounds and their
 * serialized string form, while setSortOrder records a direction that stays null until it is set.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.Date;

import jp.co.fenritia.insuite.system.utils.DateUtil;

public abstract class AbstractDateFinder extends FormItemFinderWorkerImpl {
	protected String rangeMin;
	protected String rangeMax;
	protected Date from;
	protected Date to;
	/**
	 * Null means no order has been chosen, which keeps that case apart from an explicit false.
	 */
	protected Boolean order = null;

	@Override
	public void setSortOrder(boolean order) {
		this.order = new Boolean(order);
	}

	public void setRange(Date from, Date to) {
		// The string bounds come from DateUtil.serializeDate and are set together with the Date
		// fields, so the two forms stay in step.
		this.rangeMin = DateUtil.serializeDate(from);
		this.rangeMax = DateUtil.serializeDate(to);
		this.to = to;
		this.from = from;
	}
	
	public String getRangeMin() {
		return rangeMin;
	}
	
	public String getRangeMax() {
		return rangeMax;
	}

	public Date getFromDate() {
		return from;
	}

	public Date getToDate() {
		return to;
	}
}
