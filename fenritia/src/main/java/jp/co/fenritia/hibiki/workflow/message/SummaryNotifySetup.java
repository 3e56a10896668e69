/*
 * Bean for a task summary notification setting: an owner, the hours of the day at which summaries
 * go out, and registration and update timestamps as strings. toGMT and fromGMT rewrite the hours
 * array in place between a given time zone and GMT. Both return this, so they can be chained after
 * the setters.
 */
package jp.co.fenritia.hibiki.workflow.message;

import java.util.Calendar;
import java.util.TimeZone;

import jp.co.fenritia.insuite.system.utils.DateUtil;

/** タスクのサマリ送信設定の JavaBean */
public class SummaryNotifySetup {

	private int ownerMid;

	/** タスクのサマリ送信設定時刻（回数分の時間数） */
	private int[] hours;

	/** 登録日時 */
	private String regDate;

	/** 更新日時 */
	private String updDate;

	/**
	 * @return ownerMid
	 */
	public int getOwnerMid() {
		return ownerMid;
	}

	/**
	 * @param ownerMid セットする ownerMid
	 */
	public void setOwnerMid(int ownerMid) {
		this.ownerMid = ownerMid;
	}

	/**
	 * @return hours
	 */
	public int[] getHours() {
		return hours;
	}

	/**
	 * @param hours セットする hours
	 */
	public void setHours(int[] hours) {
		this.hours = hours;
	}

	/**
	 * @return regDate
	 */
	public String getRegDate() {
		return regDate;
	}

	/**
	 * @param regDate セットする regDate
	 */
	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}

	/**
	 * @return updDate
	 */
	public String getUpdDate() {
		return updDate;
	}

	/**
	 * @param updDate セットする updDate
	 */
	public void setUpdDate(String updDate) {
		this.updDate = updDate;
	}

	/**
	 * 各要素をタイムゾーンに応じた時間数からグリニッジ標準時(GMT)の時間数に変換する。
	 *
	 * @param tz 変換に使用するタイムゾーン
	 * @return 自身の参照
	 */
	public SummaryNotifySetup toGMT(TimeZone tz) {
		if (hours != null) {
			for (int index = 0; index < hours.length; index++) {
				// Writes back into the same array that setHours received, so the caller's array is
				// changed too. Calling toGMT twice shifts the hours twice.
				this.hours[index] = this.toGMT(tz, hours[index]);
			}
		}
		return this;
	}

	/**
	 * Takes the current date in tz, sets the hour, re-reads it in GMT and keeps only the hour;
	 * minutes are dropped. With UTC+9, 9 becomes 0 and 3 becomes 18. With UTC+5:30, 10 becomes 4.
	 */
	private int toGMT(TimeZone tz, int hour) {
		if (hour != -1) {
			final Calendar cal = Calendar.getInstance(tz);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.setTimeZone(DateUtil.GMT);
			return cal.get(Calendar.HOUR_OF_DAY);
		} else {
			return -1;
		}
	}

	/**
	 * 各要素をグリニッジ標準時(GMT)の時間数からタイムゾーンに応じた時間数に変換する。
	 *
	 * @param tz 変換に使用するタイムゾーン
	 * @return 自身の参照
	 */
	public SummaryNotifySetup fromGMT(TimeZone tz) {
		if (hours != null) {
			for (int index = 0; index < hours.length; index++) {
				this.hours[index] = this.fromGMT(tz, hours[index]);
			}
		}
		return this;
	}

	/**
	 * The reverse of the private toGMT: the hour is set in GMT and read back in tz, so with UTC+9,
	 * 0 becomes 9. The offset is the one in effect on the current date.
	 */
	private int fromGMT(TimeZone tz, int hour) {
		if (hour != -1) {
			final Calendar cal = Calendar.getInstance(DateUtil.GMT);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.setTimeZone(tz);
			return cal.get(Calendar.HOUR_OF_DAY);
		} else {
			return -1;
		}
	}
}
