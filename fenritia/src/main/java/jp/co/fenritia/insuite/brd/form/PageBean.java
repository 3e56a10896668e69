/*
 * Tracks one page of a row list: the 1-based page number and the page size give a 1-based row
 * range, which getSubCollection cuts out of the held collection. When totalRows is set, the
 * collection is read as a window of a larger result, and naviOffset shifts page positions into
 * that window. setCollection clamps the page number using the current page size and totalRows, so
 * those should be set before it.
 */
package jp.co.fenritia.insuite.brd.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.docsearch.DocSearchUtils;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class PageBean<T> implements Serializable {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -7237600345770935018L;

	private static final int DEFAULT_NUMBER_PER_PAGE = 20;


	private int number = 1;
	private int numberPerPage = DEFAULT_NUMBER_PER_PAGE;
	private Integer totalRows;
	/**
	 * Transient, so it is null after deserialization, and getMaxNumber and getSubCollection then
	 * give 1 and an empty list.
	 */
	private transient Collection<T> collection;
	private int naviOffset;
	private int naviAmount;



	public Integer getTotalRows() {
		return this.totalRows != null ? this.totalRows.intValue() : this.collection.size();
	}


	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = Math.max(1, number);
	}

	public void setTotalRows(Integer i) {
		this.totalRows = i;
	}

	public int getMaxNumber() {
		if( this.collection == null ) {
			return 1;
		}
		if( this.totalRows != null ) {
			// For example, 45 rows at 20 per page give ceil(2.25) = 3 pages.
			return (int)Math.ceil((double)(this.totalRows.intValue()) / this.numberPerPage);
		}
		return (int)Math.ceil((double)this.collection.size() / this.numberPerPage);
	}

	public int getFirstIndex() {
		return (this.number - 1) * this.numberPerPage + 1;
	}

	public List<T> getSubCollection() {
 		if( this.totalRows != null ) {
			// With page 3 at 20 per page and naviOffset 40, this gives 1, the window's first
			// element.
			int relativeOffsetInNavi = getFirstIndex() - naviOffset;
			return getSubCollection(relativeOffsetInNavi, this.numberPerPage);
		}
		return getSubCollection(getFirstIndex(), this.numberPerPage);
	}

	public List<T> getSubCollection(int from, int count) {
		List<T> result = new ArrayList<T>();
		if( this.collection == null ) {
			return result;
		}
		int index = 0;
		int firstIndex = from;
		// Positions are 1-based because index is raised before each test, so from 21 with count 20
		// collects positions 21 to 40, and a from below 1 acts as 1.
		int limit = firstIndex + count;
		for (T o : this.collection) {
			if( limit <= ++index ) {
				break;
			}
			if( firstIndex <= index ) {
				result.add(o);
			}
		}
		return result;
	}

	public Collection<T> getCollection() {
		return collection;
	}

	public void setCollection(Collection<T> collection) {
		this.collection = collection;
		// Math.max keeps the page at 1 when an empty collection gives 0 pages; page 5 with 45 rows
		// at 20 per page becomes 3.
		if( this.number > getMaxNumber() ) {
			this.number = Math.max(1, getMaxNumber());
		}
	}


	public int getNumberPerPage() {
		return numberPerPage;
	}

	public void setNumberPerPage(int numberPerPage) {
		this.numberPerPage = numberPerPage;
		// A size below 1 falls back to 20, so the page arithmetic above never uses a zero or
		// negative size.
		if( this.numberPerPage < 1 ) {
			this.numberPerPage = DEFAULT_NUMBER_PER_PAGE;
		}
	}

	@Override
	public int hashCode() {
		HashCodeBuilder hcb = new HashCodeBuilder(17, 37);
		hcb.append(this.number);
		hcb.append(this.numberPerPage);

		return hcb.toHashCode();
	}

	public int getEndIndex() {
		int idx = getFirstIndex() + numberPerPage - 1;
		if( this.totalRows != null ) {
			// Clips a short last page, so page 3 at 20 per page ends at 45, not 60, when there are
			// 45 rows.
			if( idx > this.totalRows ) {
				idx = this.totalRows;
			}
		} else if( idx > this.collection.size() ) {
			idx = this.collection.size();
		}
		return idx;
	}


	public List<T> getNaviCollection() {
		if( DocSearchUtils.isEnableTigerSearch() ) {
			// With TigerSearch on and a positive offset, the navigation block is taken from the
			// collection's first position.
			if( this.naviOffset > 0 )
				return getSubCollection(1, this.naviAmount);
			// Rounds the first index down to a multiple of naviAmount and makes it a 1-based start.
			// For example, 141 with 100 gives 101, and 41 with 100 gives 1. naviAmount must be above
			// zero here.
			int curNaviOffset = (getFirstIndex() - 1) / this.naviAmount * this.naviAmount + 1;
			if( curNaviOffset == 0 )
				curNaviOffset = 1;
			return getSubCollection(curNaviOffset, this.naviAmount);
		}
		return getSubCollection(this.naviOffset, this.naviAmount);
	}

	public void setNaviOffset(int naviOffset) {
		this.naviOffset = naviOffset;
	}

	public void setNaviAmount(int naviAmount) {
		this.naviAmount = naviAmount;
	}
}
