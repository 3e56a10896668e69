package jp.co.fenritia.hibiki.smartdb.category;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The category screen's rights on the top category: the BRD system administrators (the system
 * administrator among them) may add a top category, other users may not.
 */
public class CategoryAuthorityTest {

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
	public void systemAdministratorMayAddTopCategory() throws Exception {
		Account admin = TestBinders.signIn("admin");
		assertTrue(CategoryDAO.singleton.getAuthMap(0L, admin).get(0L).isCreatable());
	}

	@Test
	public void userMayNotAddTopCategory() throws Exception {
		Account tanaka = TestBinders.signIn("tanaka");
		assertFalse(CategoryDAO.singleton.getAuthMap(0L, tanaka).get(0L).isCreatable());
	}
}
