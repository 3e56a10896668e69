/*
 * Represents the complement of a DataRecordSet: every record not in source. Set operations apply
 * De Morgan rules by changing the sets in place and returning one of the operands. SQL-backed
 * results are left to do the operation themselves.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;

import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlFormItemFinderResult;
import jp.co.fenritia.insuite.system.objectfilter.BeanFilter;
import jp.co.fenritia.insuite.system.objectfilter.CollectionMemberFilterCondition;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;

/**
 * 否定DataRecordSet。
 *
 */
class NegatedDataRecordSet implements FormItemFinderResult {
	DataRecordSetImpl source;
	NegatedDataRecordSet(DataRecordSetImpl source) {
		this.source = source;
	}
	public FormItemFinderResult intersect(FormItemFinderResult another) {
		if (another instanceof DataRecordSet) {
			((DataRecordSet)another).removeAll(source);
			return another;
		}
		if (another instanceof NegatedDataRecordSet) {
			// (NOT A) ∩ (NOT B) equals NOT (A ∪ B), so this source grows.
			source.addAll(((NegatedDataRecordSet)another).source);
			return this;
		}
		if (another instanceof SqlFormItemFinderResult) {
			// SQL-backed results handle the operation, with this negation as the argument.
			return another.intersect(this);
		}
		throw new IllegalArgumentException("intersect with " + another.getClass() + " is not supported.");
	}

	public boolean isEmpty() {
		// A complement is always reported as non-empty.
		return false;
	}

	public FormItemFinderResult negate() {
		return source;
	}

	public FormItemFinderResult union(FormItemFinderResult another) {
		if (another instanceof DataRecordSet) {
			// (NOT A) ∪ B equals NOT (A minus B), so this source shrinks.
			source.removeAll((DataRecordSet)another);
			return this;
		}
		// NOT A ∪ NOT B is NOT (A ∩ B), so source keeps only records also in the other source.
		if (another instanceof NegatedDataRecordSet) {
			source.retainAll(((NegatedDataRecordSet)another).source);
			return this;
		}
		if (another instanceof SqlFormItemFinderResult) {
			return another.union(this);
		}
		throw new IllegalArgumentException("union with " + another.getClass() + " is not supported.");
	}

	public ObjectFilterCondition<Long, Long> getRecordIdFilter() {
		// Collects the ids of the source records into a set and negates membership, so only ids
		// outside source pass.
		return (ObjectFilterCondition)
		BeanFilter.not(new DataRecordIdCollectionMemberFilter(
					DataRecordFinderImpl.getRecordIdFromDataRecord.iterateInto(source.iterator(), new HashSet<Object>())
		));
	}

	public class DataRecordIdCollectionMemberFilter extends CollectionMemberFilterCondition<Object> {
		public DataRecordIdCollectionMemberFilter(Collection<? super Object> check) { super((Collection)check); }
		@Override
		public Object filter(Object in) {
			// A BigDecimal id is turned into a long before the membership test, so 42 as a
			// BigDecimal is checked as 42L.
			if (in instanceof BigDecimal) in = ((BigDecimal)in).longValue();
			return super.filter(in);
		}
	}
	/**
	 * A complement has no bounded id range, so both bounds are null.
	 */
	public Long getFirstRecordIdInRange() { return null; }
	public Long getLastRecordIdInRange() { return null; }
	public boolean contains(DataRecord record) {
		return !source.contains(record);
	}

}
