/*
 * Runs the document hierarchy in a test application started once for the class, with documents
 * saved through the server Java API into one binder that has a text item "title". One test hands
 * the manager a database session whose transaction the test opens and commits. Afterwards a
 * manager without that session checks that the unlink was committed. The other test checks that a
 * parent search counts only the linked child, with and without setNoTiger.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The document hierarchy worked on the caller's session, as the hierarchy's node delete does: the
 * manager commits each step there and the next step goes on in the same transaction.
 */
public class ServerDocumentHierarchyManagerTest {

	private static Binder binder;

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
		TestBinders.signIn("admin");
		// Both tests share this binder and never delete their documents, so the documents go with
		// the binder in stop.
		binder = TestBinders.create("hierarchy test", "title", "Text");
	}

	@AfterClass
	public static void stop() throws Exception {
		// The finally block stops the application even when deleting the binder throws.
		try {
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		} finally {
			TestApplication.stop();
		}
	}

	private static APIDocument save(DocumentManager dm, String title) throws Exception {
		APIDocument doc = dm.newDocument(binder.getId());
		doc.setText("title", title);
		dm.saveDocument(doc);
		return doc;
	}

	@Test
	public void childIsLinkedThenUnlinkedInOneSession() throws Exception {
		SmartdbAPI api = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000);
		DocumentManager dm = api.getDocumentManager();
		APIDocument parent = save(dm, "parent");
		APIDocument child = save(dm, "child");

		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			db.beginTransaction();
			// The manager gets the open session, so saveChild and deleteChild run inside the
			// transaction begun just above, and getChildren already sees the new link before any
			// commit.
			ServerDocumentHierarchyManager hm = new ServerDocumentHierarchyManager(api, db);
			hm.saveChild(parent, child);
			assertEquals(1, hm.getChildren(parent).size());
			hm.deleteChild(parent, child, true, false);
			db.commit();
		} finally {
			// Closing in finally releases the session even when an assertion inside the
			// transaction fails.
			db.close();
		}
		// This manager has no session of its own and reads after the commit, so an empty list
		// shows the unlink was committed.
		assertTrue(new ServerDocumentHierarchyManager(api).getChildren(parent).isEmpty());
	}

	@Test
	public void documentsUnderAParentAreCounted() throws Exception {
		SmartdbAPI api = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000);
		DocumentManager dm = api.getDocumentManager();
		APIDocument parent = save(dm, "parent");
		new ServerDocumentHierarchyManager(api).saveChild(parent, save(dm, "child"));
		save(dm, "no child");

		// The "no child" document is in the same binder but not under the parent, so the count
		// must be 1, not 2.
		assertEquals(1, dm.getSearchResultCount(dm.createDocumentSearchCondition().withBinderId(binder.getId())
				.withParentDocument(binder.getId(), parent.getRecordId(), 1)));
		// The same search with setNoTiger(true) must give the same count.
		assertEquals(1, dm.getSearchResultCount(dm.createDocumentSearchCondition().withBinderId(binder.getId())
				.withParentDocument(binder.getId(), parent.getRecordId(), 1).setNoTiger(true)));
	}
}
