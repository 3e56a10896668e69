/*
 * Points a record set at a query on a table that does not exist and reads its size twice. Each
 * read must throw a RuntimeException whose cause is the SQLException, rather than return an empty
 * count.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.view.tree;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.rdb.BeanCollectorHandler;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Records of a tree view read through a query that runs on first read: a query that fails is
 * reported to the reader, not read as an empty set.
 */
public class SqlDataRecordSetTest {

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
	public void failingQueryIsReportedOnEveryRead() throws Exception {
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			DataRecordSetImpl data = new DataRecordSetImpl();
			// The same DataRecordSetImpl is the collector's target and the set's data, so the fail
			// message can show how many records it held.
			SqlDataRecordSet set = new SqlDataRecordSet(db, "SELECT DB_ID, RECORD_ID FROM TBL_NO_SUCH_TABLE",
					new Object[0], new BeanCollectorHandler(data, new AbstractFormItemDataDAO.DataRecordRowProcessor(),
							DataRecord.class), data);
			// Two reads, so a failure must be reported again on the read that follows it, not only
			// on the first.
			for (int read = 0; read < 2; read++) {
				try {
					set.size();
					fail("a failed query read as " + data.size() + " records");
				} catch (RuntimeException e) {
					assertTrue(e.getCause() instanceof SQLException);
				}
			}
		} finally {
			// The session is closed whatever the reads did.
			db.close();
		}
	}
}
