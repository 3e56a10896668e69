/*
 * Collects an ordered list of document sort keys. Each key is a DocumentSortOrderTransport naming
 * a basic-info field, a deletion-info field or an item id, plus a descending flag. Each
 * constructor adds the first key, and the chained by methods append further keys in call order.
 * Iteration returns the keys in that same order.
 */
package jp.co.fenritia.hibiki.smartdb.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.fenritia.hibiki.api.common.criteria.HbkCriteria;
import jp.co.fenritia.hibiki.soap.smartdb.BasicInfo;
import jp.co.fenritia.hibiki.soap.smartdb.DelInfo;
import jp.co.fenritia.hibiki.soap.smartdb.DocumentSortOrderTransport;

public class SortDocumentsBy implements Iterable<DocumentSortOrderTransport> {

	/**
	 * Insertion order is kept and is the order the iterator yields.
	 */
	private List<DocumentSortOrderTransport> fields = new ArrayList<>();

	public SortDocumentsBy(BasicInfo field, HbkCriteria.SortType sortType) {
		by(field, sortType);
	}

	public SortDocumentsBy(String itemId, HbkCriteria.SortType sortType) {
		by(itemId, sortType);
	}

	public SortDocumentsBy(DelInfo field, HbkCriteria.SortType sortType) {
		by(field, sortType);
	}

	public SortDocumentsBy by(BasicInfo field, HbkCriteria.SortType sortType) {
		DocumentSortOrderTransport order = new DocumentSortOrderTransport();
		order.setBasicInfoKey(field);
		// Only SortType.DESC sets descending to true; any other value, including null, sets it to
		// false.
		order.setDescending(sortType == HbkCriteria.SortType.DESC);
		fields.add(order);

		return this;
	}

	public SortDocumentsBy by(DelInfo field, HbkCriteria.SortType sortType) {
		DocumentSortOrderTransport order = new DocumentSortOrderTransport();
	    order.setDelInfoKey(field);
	    order.setDescending(sortType == HbkCriteria.SortType.DESC);
	    fields.add(order);

	    return this;
	}

	public SortDocumentsBy by(String itemId, HbkCriteria.SortType sortType) {
	    DocumentSortOrderTransport order = new DocumentSortOrderTransport();
	    order.setItemId(itemId);
	    order.setDescending(sortType == HbkCriteria.SortType.DESC);
	    fields.add(order);

	    return this;
	}



	/**
	 * Returns the live list iterator, so calling its remove method deletes keys from this object.
	 */
	@Override
	public Iterator<DocumentSortOrderTransport> iterator() {
		return fields.iterator();
	}

}
