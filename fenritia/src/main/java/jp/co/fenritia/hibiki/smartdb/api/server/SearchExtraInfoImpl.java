/*
 * Holds the paging of a search: the offset of the first row, an optional limit and whether a total
 * is wanted, plus the total count once it is set.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import jp.co.fenritia.hibiki.smartdb.api.SearchExtraInfo;

/**
 * Paging state of a search; the server fills the total count.
 */
public class SearchExtraInfoImpl implements SearchExtraInfo {

	/**
	 * Stays null until setTotalCount is called.
	 */
	private Integer totalCount;
	private int offset;
	/**
	 * Boxed, so null is kept apart from 0, unlike offset, which defaults to 0.
	 */
	private Integer limit;
	private boolean wantTotalCount;

	public Integer getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public boolean isWantTotalCount() {
		return wantTotalCount;
	}

	public void setWantTotalCount(boolean wantTotalCount) {
		this.wantTotalCount = wantTotalCount;
	}
}
