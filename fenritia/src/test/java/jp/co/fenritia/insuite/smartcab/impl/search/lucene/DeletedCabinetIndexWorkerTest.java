/*
 * Starts the test application, opens one database session, and asks three index workers for the
 * next indexable object. Each key names a cabinet id that does not load, and every worker must
 * return null. The session is closed in finally.
 */
package jp.co.fenritia.insuite.smartcab.impl.search.lucene;

import static org.junit.Assert.assertNull;

import jp.co.fenritia.hibiki.smartdb.subform.SubformDataRecordIndexWorker;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.SmartCabinetFactory;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Index queue entries of a binder that was deleted before the index watcher ran: the cabinet no
 * longer loads, and the entries are skipped instead of failing.
 */
public class DeletedCabinetIndexWorkerTest {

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
	public void entriesOfDeletedCabinetAreSkipped() throws Exception {
		SmartCabinetFactory factory = CAB.getInstance().getSmartCabinetManager().getCabinetFactory();
		// This id only needs to have no cabinet. It sits first in the keys of the item and record
		// workers, and fourth in the key of the subform worker.
		long gone = 987654321L;
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			assertNull(new FormItemIndexWorker(factory).getNextIndexable(db, gone + ",3", 0L));
			assertNull(new DataRecordIndexWorker(factory).getNextIndexable(db, gone + ",42", 0L));
			assertNull(new SubformDataRecordIndexWorker(factory).getNextIndexable(db, "1," + "7,5," + gone + ",42", 0L));
		} finally {
			db.close();
		}
	}
}
