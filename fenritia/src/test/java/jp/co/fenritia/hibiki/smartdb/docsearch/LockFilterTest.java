package jp.co.fenritia.hibiki.smartdb.docsearch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Two lock conditions of one search, joined with "and".
 */
public class LockFilterTest {

	@Test
	public void lockedByTwoDifferentAccountsMatchesNothing() {
		LockFilter byYamada = new LockFilter(new int[] { 1000011 }, null, null);
		assertEquals(Boolean.FALSE, byYamada.merge(new LockFilter(new int[] { 1000012 }, null, null)));
	}
}
