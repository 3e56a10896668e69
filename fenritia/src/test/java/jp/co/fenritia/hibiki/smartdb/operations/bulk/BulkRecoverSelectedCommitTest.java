/*
 * Starts the application once per class and checks that bulk recover of a selected deleted
 * document reports that document as failed when run for an account that does not manage the
 * binder's documents. The test saves and deletes a document as the admin account through the
 * server API. It then runs the commit for another signed-in account. The finally block signs in as
 * admin again before deleting the binder, since the test leaves the other account signed in.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Bulk recover of the selected documents, as the recycle bin's bulk recover does.
 */
public class BulkRecoverSelectedCommitTest {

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
	public void documentTheUserMayNotRecoverIsReportedAsFailed() throws Exception {
		TestBinders.signIn("admin");
		Binder binder = TestBinders.create("bulk recover test", "title", "Text");
		try {
			DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getDocumentManager();
			APIDocument doc = dm.newDocument(binder.getId());
			doc.setText("title", "a");
			dm.saveDocument(doc);
			dm.deleteDocument(binder.getId(), doc.getRecordId());

			// deleted by admin, so yamada, who does not manage the binder's documents, may not recover it
			Account yamada = TestBinders.signIn("yamada");
			// The target set holds the binder id, a time and the selected record ids; here it
			// holds the one deleted record.
			TargetDataRecordSet target = new TargetDataRecordSet(binder.getId(), new Date());
			target.addRecordId(doc.getRecordId());
			BulkRecoverSelectedCommit commit = new BulkRecoverSelectedCommit(binder, target, yamada);
			commit.run();

			assertEquals(0, commit.getOk().size());
			assertEquals(Arrays.asList(doc.getRecordId()), commit.getNg());
		} finally {
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		}
	}
}
