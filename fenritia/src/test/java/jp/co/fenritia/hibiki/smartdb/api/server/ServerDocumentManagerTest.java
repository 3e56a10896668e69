/*
 * Starts a test application once and tests documents of a shared binder with a text item "title"
 * and a number item "price". Most steps go through the server DocumentManager: save, load, update,
 * search, sort and delete. Some tests go below it to SmartDatabaseImpl, TextDataDAO or plain SQL.
 * They check that a deleted record is not read again and that purge removes an old-layout version
 * file. They also check that a save that failed on its insert can be retried, and that the text
 * finder keeps to a record range.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.TextDataDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Documents of a binder with a text item "title" and a number item "price", handled through the
 * Java API as an add-on or a REST resource does.
 */
public class ServerDocumentManagerTest {

	/**
	 * Created in start and deleted with whatever documents remain in stop.
	 */
	private static Binder binder;

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
		TestBinders.signIn("admin");
		binder = TestBinders.create("document test", "title", "Text", "price", "Number");
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		} finally {
			TestApplication.stop();
		}
	}

	/**
	 * Keeps the result list's order, so assertions on the returned list check order as well as
	 * membership.
	 */
	private static List<Long> ids(List<APIDocument> docs) {
		List<Long> ids = new ArrayList<Long>();
		for (APIDocument doc : docs) {
			ids.add(doc.getRecordId());
		}
		return ids;
	}

	@Test
	public void documentIsInsertedReadUpdatedSearchedAndDeleted() throws Exception {
		SmartdbAPI api = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000);
		DocumentManager dm = api.getDocumentManager();
		APIDocument doc = dm.newDocument(binder.getId());
		doc.setText("title", "apple");
		doc.setNumber("price", 120);
		// saveDocument sets the new record id on the same object, which is 0 before a successful
		// insert, as the retry test shows.
		dm.saveDocument(doc);
		long id = doc.getRecordId();
		assertTrue(id > 0);

		APIDocument read = dm.loadDocument(binder.getId(), id);
		assertEquals("apple", read.getText("title"));
		assertEquals(120, read.getNumber("price").intValue());

		// Saving a loaded document updates its record rather than adding one, so reloading by the
		// same id gives 150.
		read.setNumber("price", 150);
		dm.saveDocument(read);
		assertEquals(150, dm.loadDocument(binder.getId(), id).getNumber("price").intValue());

		APIDocument other = dm.newDocument(binder.getId());
		other.setText("title", "pineapple");
		other.setNumber("price", 90);
		dm.saveDocument(other);

		// the text matches both, the number range only the first
		assertEquals(List.of(id), ids(dm.getSearchResult(dm.createDocumentSearchCondition().withBinderId(binder.getId())
				.withText("title", MatchMode.SUBSTRING, "apple").withNumberRange("price", 100, 200), null, 0, null)));
		// "pineapple" starts with "pine" and "apple" does not, so only the second document's id
		// comes back.
		assertEquals(List.of(other.getRecordId()), ids(dm.getSearchResult(dm.createDocumentSearchCondition()
				.withBinderId(binder.getId()).withText("title", MatchMode.PREFIX, "pine"), null, 0, null)));

		dm.deleteDocument(binder.getId(), id);
		dm.deleteDocument(binder.getId(), other.getRecordId());
		// With both documents deleted, a search limited to the binder alone counts nothing.
		assertEquals(0, dm.getSearchResultCount(dm.createDocumentSearchCondition().withBinderId(binder.getId())));
	}

	@Test
	public void searchWithoutASortGivesTheLastUpdatedFirst() throws Exception {
		TestBinders.signIn("admin");
		DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getDocumentManager();
		List<Long> saved = new ArrayList<Long>();
		for (String title : new String[] { "sorted first", "sorted second" }) {
			APIDocument doc = dm.newDocument(binder.getId());
			doc.setText("title", title);
			dm.saveDocument(doc);
			saved.add(doc.getRecordId());
		}
		// Waits over a second so the edit's update time is clearly later than both saves.
		Thread.sleep(1100);
		APIDocument first = dm.loadDocument(binder.getId(), saved.get(0));
		first.setText("title", "sorted first, edited");
		dm.saveDocument(first);
		try {
			// Without the edit, "sorted second" was saved last and would come first; the edit
			// moves "sorted first" ahead, so the expected order equals the save order.
			assertEquals(saved, ids(dm.getSearchResult(dm.createDocumentSearchCondition().withBinderId(binder.getId())
					.withText("title", MatchMode.PREFIX, "sorted"), null, 0, null)));
		} finally {
			// Deleting in finally leaves no "sorted" documents behind even when the order
			// assertion fails.
			for (long id : saved) {
				dm.deleteDocument(binder.getId(), id);
			}
		}
	}

	@Test
	public void deletedDocumentIsNotReadAgainAndPurgeRemovesOldVersionFile() throws Exception {
		Account admin = TestBinders.signIn("admin");
		DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getDocumentManager();
		APIDocument doc = dm.newDocument(binder.getId());
		doc.setText("title", "cherry");
		dm.saveDocument(doc);
		long id = doc.getRecordId();

		// Goes below the API to the database object, whose delete and purge are tested directly.
		SmartDatabaseImpl database = (SmartDatabaseImpl) binder.getSmartCabinet().getDatabase();
		assertNotNull(database.get(id, admin, null));
		database.delete(id, admin);
		assertNull(database.get(id, admin, null));

		// a version file of the old layout, without the record directory
		File oldVersionFile = new File(Application.getHibikiApplication().getDataDirectory() + "/"
				+ database.getBaseDirectory() + "/" + SmartDatabaseImpl.VERSION_MAP_FILENAME + "-" + id);
		// The content only has to exist as a file; the test checks that purge removes it.
		FileUtils.writeStringToFile(oldVersionFile, "2020-01-01 00:00:00,1\n", StandardCharsets.UTF_8);
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			db.beginTransaction();
			// Purge runs in the test's own transaction, committed before the file is checked.
			database.purge(db, List.of(id));
			db.commit();
		} finally {
			db.close();
		}
		assertFalse(oldVersionFile.exists());
	}

	@Test
	public void documentWhoseInsertFailedIsInsertedOnRetry() throws Exception {
		TestBinders.signIn("admin");
		DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getDocumentManager();
		APIDocument doc = dm.newDocument(binder.getId());
		doc.setText("title", "retry");
		// The table name comes from this binder's database, so the rename takes away only its
		// record table.
		String recordTable = ((SmartDatabaseImpl) binder.getSmartCabinet().getDatabase()).getRecordTableName();
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		// the record row cannot be inserted while its table is away
		q.update("RENAME TABLE " + recordTable + " TO " + recordTable + "_AWAY");
		try {
			// The save must throw; fail is reached only if it returns normally.
			dm.saveDocument(doc);
			fail("saved without the record table");
		} catch (Exception expected) {
		} finally {
			// Renaming back in finally restores the table for the retry below and for the other
			// tests.
			q.update("RENAME TABLE " + recordTable + "_AWAY TO " + recordTable);
		}
		// The failed insert left the record id at 0, so the next save inserts again instead of
		// updating a missing record.
		assertEquals(0, doc.getRecordId());
		dm.saveDocument(doc);
		assertEquals("retry", dm.loadDocument(binder.getId(), doc.getRecordId()).getText("title"));
	}

	@Test
	public void textFinderFindsTitlesOnlyWithinTheRecordRange() throws Exception {
		Account admin = TestBinders.signIn("admin");
		DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getDocumentManager();
		List<Long> saved = new ArrayList<Long>();
		for (String title : new String[] { "plum jam", "plum cake" }) {
			APIDocument doc = dm.newDocument(binder.getId());
			doc.setText("title", title);
			dm.saveDocument(doc);
			saved.add(doc.getRecordId());
		}
		try {
			SmartCabinet cabinet = binder.getSmartCabinet();
			// The finder works on the item id of "title", not on its handle.
			int title = cabinet.getForm().findItem("title").getId();
			// Records built from cabinet id and record id are what the finder results are checked
			// against with contains.
			DataRecordImpl jam = new DataRecordImpl(cabinet.getId(), saved.get(0));
			DataRecordImpl cake = new DataRecordImpl(cabinet.getId(), saved.get(1));
			// without a search type: any part of the title, in any case
			FormItemFinderResult found = TextDataDAO.singletonText.createFormItemFinder(title, 0, cabinet,
					new String[] { "PLUM" }, "AND", Locale.JAPAN).find(admin, null);
			// The upper-case search word still finds both lower-case titles.
			assertTrue(found.contains(jam));
			assertTrue(found.contains(cake));
			// from the second document on
			FormItemFinderResult fromCake = TextDataDAO.singletonText.createFormItemFinder(title, 0, cabinet,
					new String[] { "plum" }, "AND", Locale.JAPAN, 7, DelFlag.ACTIVE).find(admin, null, cake.getRecordId(),
							null, DelFlag.ACTIVE);
			// The range starts at cake's record id, and the assertions expect jam, saved earlier,
			// to fall outside it while cake stays inside.
			assertFalse(fromCake.contains(jam));
			assertTrue(fromCake.contains(cake));
		} finally {
			// Both documents are deleted even when a finder assertion fails.
			for (long id : saved) {
				dm.deleteDocument(binder.getId(), id);
			}
		}
	}
}
