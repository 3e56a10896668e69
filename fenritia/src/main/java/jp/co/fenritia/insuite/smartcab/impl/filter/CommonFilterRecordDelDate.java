/*
 * Date filter bound to the DEL_DATE field, keyed "delDate" and shown with year-to-second
 * precision.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;

public class CommonFilterRecordDelDate extends AbstractFilterRecordDate {
	/** KEY */
	public static final String KEY = "delDate";


	/**
	 * コンストラクタです。
	 * 
	 * @param cabinet キャビネット
	 */
	protected CommonFilterRecordDelDate(SmartCabinet cabinet) {
		super(cabinet);
		// The field name must be set after the base constructor runs.
		super.setField("DEL_DATE");
	}

	/** {@inheritDoc} */
	@Override
	public String getKey() {
		return KEY;
	}
	/** {@inheritDoc} */
	@Override
	public int getDisplayMode() {
		return DateItem.MODE_YMDHMS;
	}
}
