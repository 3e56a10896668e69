/*
 * Builds a sorter from a literal SQL query that gives two records their option ids, plus a map
 * from option id to display position. It asks the sorter for a comparator twice, and both
 * comparators must order the records by display position, not by option id.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.system.TestApplication;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sorting a view by a choice item whose display order differs from the option id order.
 */
public class SubsetDataSorterTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2526);
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
	}

	private static DataRecord record(final long recordId) {
		// The proxy answers only getDbId (always 1), getRecordId and compareTo by record id; every
		// other method returns null.
		return (DataRecord) Proxy.newProxyInstance(DataRecord.class.getClassLoader(), new Class<?>[] { DataRecord.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getDbId":
						return 1L;
					case "getRecordId":
						return recordId;
					case "compareTo":
						return Long.compare(recordId, ((DataRecord) args[0]).getRecordId());
					default:
						return null;
					}
				});
	}

	@Test
	public void displayOrderIsKeptOnEveryComparatorOfTheSorter() {
		// record 1 has option 10, record 2 option 20; option 20 is shown before option 10
		Map<Long, Comparable> orderMap = new HashMap<Long, Comparable>();
		orderMap.put(10L, 2);
		orderMap.put(20L, 1);
		// The query yields record 1 with MYVAL 10 and record 2 with MYVAL 20. Through orderMap
		// these become positions 2 and 1, so record 1 sorts after record 2 and compare(first,
		// second) is positive.
		SubsetDataSorter sorter = new SubsetDataSorter(
				"SELECT 1 AS DB_ID, 1 AS RECORD_ID, 10 AS MYVAL UNION ALL SELECT 1, 2, 20", new Object[0], false, orderMap);
		DataRecord first = record(1), second = record(2);
		// The second pass takes a new comparator from the same sorter, which must still apply the
		// display order.
		for (int i = 0; i < 2; i++) {
			Comparator<DataRecord> comparator = sorter.createRestrictedComparator(null, null);
			assertTrue(comparator.compare(first, second) > 0);
			assertTrue(comparator.compare(second, first) < 0);
		}
	}
}
