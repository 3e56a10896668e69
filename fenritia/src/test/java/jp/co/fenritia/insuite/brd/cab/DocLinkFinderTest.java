/*
 * Checks that DocLinkFinder sorts documents by the record id their link item points to. The test
 * makes a binder with one DocLink item and saves two documents in it, linking to records 10 and 9
 * in that order. It then asks for an ascending sort and expects the document linking to 9 first. A
 * text ordering would put "10" before "9", so the result shows the ids are compared as numbers.
 * The binder is deleted even when the assertion fails.
 */
package jp.co.fenritia.insuite.brd.cab;

import static org.junit.Assert.assertEquals;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Documents found by the documents their document-link item links to, sorted by the linked record id.
 */
public class DocLinkFinderTest {

	/**
	 * The signed-in admin account, used both to save the documents and to run the search.
	 */
	private static Account admin;

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
		admin = TestBinders.signIn("admin");
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
	}

	@Test
	public void ascendingSortPutsALinkToRecord9BeforeOneToRecord10() throws Exception {
		Binder binder = TestBinders.create("doc link sort", "link", "DocLink");
		try {
			DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, admin.getId()).getDocumentManager();
			long[] recordIds = new long[2];
			for (int i = 0; i < 2; i++) {
				ServerAPIDocument doc = (ServerAPIDocument) dm.newDocument(binder.getId());
				// With i = 0 this links to 10, and with i = 1 it links to 9.
				doc.setLinkedDocument("link", binder.getId(), Long.valueOf(10 - i));
				dm.saveDocument(doc);
				// The record id is read after the save, so it comes from the stored document.
				recordIds[i] = doc.getRecordId();
			}

			SmartCabinet cabinet = binder.getSmartCabinet();
			FormItem item = cabinet.getForm().findItem("link");
			DocLinkFinder finder = new DocLinkFinder();
			finder.setSmartCabinet(cabinet);
			finder.setItemId(item.getId());
			finder.addCondition(binder.getId(), null);
			// Passing false selects the ascending order that the test name describes.
			finder.setSortOrder(false);
			try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
				// the document linking to record 9 comes first
				assertEquals(recordIds[1], finder.find(admin, db, null, null, DelFlag.ACTIVE).iterator().next().getRecordId());
			}
		} finally {
			TestBinders.delete(binder);
		}
	}
}
