package jp.co.fenritia.insuite.smartcab.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * A record set answers add and addAll as a Set does: true when the set changed, false for a
 * record that is already in it.
 */
public class DataRecordSetImplTest {

	@Test
	public void addingANewRecordReportsAChangeAndADuplicateDoesNot() {
		DataRecordSetImpl set = new DataRecordSetImpl();
		assertTrue(set.add(new DataRecordImpl(1L, 1)));
		assertFalse(set.add(new DataRecordImpl(1L, 1)));
		assertEquals(1, set.size());

		assertTrue(set.addAll(Arrays.asList(new DataRecordImpl(1L, 1), new DataRecordImpl(1L, 2))));
		assertFalse(set.addAll(Arrays.asList(new DataRecordImpl(1L, 1), new DataRecordImpl(1L, 2))));
		assertEquals(2, set.size());
	}
}
