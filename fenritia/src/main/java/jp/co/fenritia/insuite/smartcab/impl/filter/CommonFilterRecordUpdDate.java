/*
 * Defines the update-date search record as a date record on the UPD_DATE column with a fixed
 * DateItem.MODE_YMDHMS display mode. It matches the registration-date record apart from key and
 * column.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;

/**
 * システム共通の「更新日」を検索レコードとして定義するクラス。
 *
 */
public class CommonFilterRecordUpdDate extends AbstractFilterRecordDate {
	
	/**
	 * 検索レコードを識別するためのキー。
	 */
	public static final String KEY = "updDate";
	
	/**
	 * コンストラクタ。
	 * @param cabinet キャビネット
	 */
	protected CommonFilterRecordUpdDate(final SmartCabinet cabinet) {
		super(cabinet);
		// Every instance searches UPD_DATE; the column is not configurable.
		super.setField("UPD_DATE");	
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.DataFilterRecord#getKey()
	 */
	@Override
	public String getKey() {
		return KEY;
	}

	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.filter.AbstractFilterRecordDate#getDisplayMode()
	 */
	@Override
	public int getDisplayMode() {
		// 表示モードは固定値 3
		return DateItem.MODE_YMDHMS;
	}
}
