/*
 * Saves one comment of a newly numbered application through AppManager and reads the application's
 * comments back. It then checks that isRegAccount accepts the signed-in author and rejects another
 * account. The finally block removes the comment by the index the saved comment carries, and this
 * runs even when an assertion fails.
 */
package jp.co.fenritia.hibiki.imp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.imp.IMP;
import jp.co.fenritia.hibiki.imp.parts.Comment;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The comments of an application, saved and read back as AppAction.addComment and deleteComment
 * do.
 */
public class AppManagerImplTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2526);
		Application.init(null);
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
	}

	@Test
	public void commentReadBackKnowsItsAuthor() throws Exception {
		Account yamada = TestBinders.signIn("yamada");
		Account suzuki = Application.getHibikiApplication().getAccountManager().findByLoginId("suzuki");
		AppManager man = IMP.getInstance().getAppManager();
		// The id lies between 990000 and 999999 and comes from the clock's last four millisecond
		// digits; a time ending in 4321 gives 994321. The single-comment assertion relies on that
		// application having no earlier comments.
		int appId = 990000 + (int) (System.currentTimeMillis() % 10000);
		Comment comment = new Comment();
		comment.setTitle("title");
		comment.setContent("content");
		Date now = new Date();
		comment.setAppId(appId);
		comment.setAccountId(yamada.getId());
		comment.setRegAccountId(yamada.getId());
		comment.setRegDate(now);
		comment.setUpdAccountId(yamada.getId());
		comment.setUpdDate(now);
		man.saveComment(comment, yamada.getId(), appId, now);
		try {
			List<Comment> comments = man.getComments(appId);
			assertEquals(1, comments.size());
			// deleteComment lets the author, and only the author, of a comment delete it
			assertTrue(comments.get(0).isRegAccount(yamada));
			assertFalse(comments.get(0).isRegAccount(suzuki));
		} finally {
			man.removeComment(comment.getIndex(), yamada.getId(), appId);
		}
	}
}
