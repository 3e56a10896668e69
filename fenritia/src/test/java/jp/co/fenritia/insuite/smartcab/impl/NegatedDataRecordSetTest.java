package jp.co.fenritia.insuite.smartcab.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;

import org.junit.Test;

/**
 * Two NOT conditions of a filter joined with OR: a record is found when either condition leaves it out.
 */
public class NegatedDataRecordSetTest {

	private static DataRecordSetImpl records(long... ids) {
		DataRecordSetImpl set = new DataRecordSetImpl();
		for (long id : ids) {
			set.add(new DataRecordImpl(1L, id));
		}
		return set;
	}

	@Test
	public void notAOrNotBFindsRecordsOutsideEither() {
		FormItemFinderResult found = records(1, 2).negate().union(records(2, 3).negate());
		assertTrue(found.contains(new DataRecordImpl(1L, 1)));
		assertTrue(found.contains(new DataRecordImpl(1L, 3)));
		assertTrue(found.contains(new DataRecordImpl(1L, 4)));
		assertFalse(found.contains(new DataRecordImpl(1L, 2)));
	}
}
