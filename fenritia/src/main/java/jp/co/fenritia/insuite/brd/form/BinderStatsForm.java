/*
 * Holds the parameters of the binder usage statistics screen: display type, a date string, the
 * first instants of the shown, next and previous months, the binder ID and a CSV output flag. All
 * members are plain accessors that derive nothing.
 */
package jp.co.fenritia.insuite.brd.form;

import java.util.Date;

/**
 * バインダ活用一覧のフォームです。
 *
 */
public class BinderStatsForm extends _BRDActionForm {

	private String showType;

	private String dateStr;

	/**
	 * 表示している月1日(00:00:000)
	 */
	private Date current;

	/**
	 * 次の月1日(00:00:000)
	 */
	private Date next;

	/**
	 * 前の月1日(00:00:000)
	 */
	private Date prev;

	private long binderId;

	/**
	 * CSVで出力する場合の判別値
	 */
	private boolean csv;

	public String getShowType() {
		return showType;
	}

	public void setShowType(String showType) {
		this.showType = showType;
	}

	public Date getCurrent() {
		return current;
	}

	/**
	 * Setting current does not recompute next or prev; the caller must set all three so that they
	 * stay the month starts their field comments describe.
	 */
	public void setCurrent(Date current) {
		this.current = current;
	}

	public String getDateStr() {
		return dateStr;
	}

	public void setDateStr(String dateStr) {
		this.dateStr = dateStr;
	}

	public Date getNext() {
		return next;
	}

	public void setNext(Date next) {
		this.next = next;
	}

	public Date getPrev() {
		return prev;
	}

	public void setPrev(Date prev) {
		this.prev = prev;
	}

	public long getBinderId() {
		return binderId;
	}

	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	public boolean isCsv() {
		return csv;
	}

	/**
	 * The flag is false until a request sets it.
	 */
	public void setCsv(boolean csv) {
		this.csv = csv;
	}
}
