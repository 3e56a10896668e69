/*
 * Likes, lists and unlikes a document through the DAO directly, each test on a binder of its own.
 * Like data is set up for the binder first; every call uses the same ids 1 and 1 and the admin,
 * and the finally signs in again and deletes the binder.
 */
package jp.co.fenritia.hibiki.smartdb.doclike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A like set on a document as the like button sets it, then listed as the who-liked page lists it.
 */
public class DocumentLikeDAOTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
	}

	@AfterClass
	public static void stop() throws Exception {
		TestApplication.stop();
	}

	@Test
	public void likeIsListedWithTheTimeItWasSet() throws Exception {
		Account admin = TestBinders.signIn("admin");
		Binder binder = TestBinders.create("like test", "title", "Text");
		try {
			DocumentLikeUtils.initializeDocumentLike(binder.getId());
			// Rounded down to whole seconds, so a stored time cut to seconds still counts as not
			// before the like; 1234 ms becomes 1000.
			long before = System.currentTimeMillis() / 1000 * 1000;
			DocumentLikeDAO.insertDocumentLikeData(binder.getId(), 1, 1, admin.getId());
			// The list is taken from the result's second part and holds one entry for the single
			// like.
			List<DocumentLikeUserBean> users = DocumentLikeDAO.getDocumentLikeUser(binder.getId(), 1, 1, "date", 1, null, 1, 10)
					.getScalar2();
			assertEquals(1, users.size());
			// the driver's text of the date-time carries a fraction ("... 15:24:35.0")
			Date date = users.get(0).getDate();
			assertNotNull(date);
			// The date must lie between the rounded start and now, so a time read wrongly from the
			// driver's text fails here.
			assertTrue(date.toString(), date.getTime() >= before && date.getTime() <= System.currentTimeMillis());
		} finally {
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		}
	}

	@Test
	public void unlikeOfADocumentNeverLikedCountsZero() throws Exception {
		Account admin = TestBinders.signIn("admin");
		Binder binder = TestBinders.create("unlike test", "title", "Text");
		try {
			DocumentLikeUtils.initializeDocumentLike(binder.getId());
			// the who-liked page's Unlike on a document nobody liked yet
			assertEquals(0, DocumentLikeDAO.deleteDocumentLikeData(binder.getId(), 1, 1, admin.getId()));
		} finally {
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		}
	}
}
