/*
 * Checks that a counter hook's afterCounter runs after the counter value has been written with the
 * record, inside the same transaction. The test registers a CounterExtensionPoints singleton. Its
 * afterCounter reads the PARAM1 column of the record's row through the same DatabaseSession the
 * update uses, and records the number it was given alongside the number it found. The test then
 * saves a new record in a transaction, reads the record back, and expects exactly one entry in
 * which both numbers equal the stored value. The finally block unregisters the hook, closes the
 * session and deletes the binder.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A counter hook's afterCounter runs once the number has been stored with the record, so it
 * sees the number that was registered.
 */
public class CounterDataTest {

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
	public void afterCounterSeesTheStoredNumber() throws Exception {
		Account admin = TestBinders.signIn("admin");
		Binder binder = TestBinders.create("counter binder", "no", "Counter");
		final SmartDatabaseImpl database = (SmartDatabaseImpl) binder.getSmartCabinet().getDatabase();
		final DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		final List<String> seen = new ArrayList<String>();
		ExtensionPoints.getExtensionPoints().registSingleton(CounterExtensionPoints.class, new CounterExtensionPoints() {
			@Override
			public boolean beforeCounter(SmartDatabase smartDatabase, long recordId, int formItemId, String lastNumber) {
				return false;
			}

			@Override
			public void afterCounter(SmartDatabase smartDatabase, long recordId, int formItemId, String lastNumber) {
				try {
					// Queries through db, the session holding the open transaction, so the row the
					// uncommitted update wrote is visible here.
					String stored = new DatabaseSessionQueryRunner(db).query("select PARAM1 from " + database.getTableName()
							+ " where RECORD_ID=? and ITEM_ID=? and VER=0", new ImprovedScalarHandler<String>(String.class),
							recordId, formItemId);
					seen.add(lastNumber + " stored as " + stored);
				} catch (Exception e) {
					// Wrapped because afterCounter declares no checked exception. The failure then
					// propagates out of update and fails the test.
					throw new IllegalStateException(e);
				}
			}

			@Override
			public void prepareDataRecord(DataRecord dataRecord) {
			}
		});
		try {
			int itemId = binder.getSmartCabinet().getForm().findItem("no").getId();
			DataRecord record = new DataRecordImpl(database, 0);
			// The fresh record must already carry data for the counter item.
			assertNotNull(record.getData(itemId));
			// The explicit transaction makes the hook's query run inside the not yet committed
			// update.
			db.beginTransaction();
			try {
				database.update(db, record, admin);
				db.commit();
			} catch (Exception e) {
				// Rolled back and rethrown, so a failed update leaves no partly written record and
				// still fails the test.
				db.rollback();
				throw e;
			}
			// Reads the record back so the expected number is the one persisted, not a value held
			// in memory.
			String number = ((CounterData) database.get(record.getRecordId(), admin, null).getData(itemId)).getValue();
			assertNotNull(number);
			// Exactly one entry means afterCounter ran once. Equal halves mean the row already
			// held the number when the hook ran; for example, number 1 gives "1 stored as 1".
			assertEquals(List.of(number + " stored as " + number), seen);
		} finally {
			// Unregistered first so later tests in the same JVM never run this hook.
			ExtensionPoints.getExtensionPoints().unregistSingleton(CounterExtensionPoints.class);
			db.close();
			TestBinders.delete(binder);
		}
	}
}
