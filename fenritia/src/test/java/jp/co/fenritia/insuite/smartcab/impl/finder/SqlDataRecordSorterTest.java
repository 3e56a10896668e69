package jp.co.fenritia.insuite.smartcab.impl.finder;

import static org.junit.Assert.assertEquals;

import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sorting a document list by an item whose sort query fails: the records keep their order
 * instead of every comparison failing.
 */
public class SqlDataRecordSorterTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
	}

	@Test
	public void failingSortQueryComparesEqual() {
		SqlDataRecordSorter sorter = new SqlDataRecordSorter(false,
				"SELECT DB_ID, RECORD_ID, CUR_NUM AS SORT_VAL FROM TBL_NO_SUCH_TABLE");
		DataRecordImpl a = new DataRecordImpl(1L, 1L);
		DataRecordImpl b = new DataRecordImpl(1L, 2L);
		assertEquals(0, sorter.compare(a, b));
		assertEquals(0, sorter.compare(b, a));
	}
}
