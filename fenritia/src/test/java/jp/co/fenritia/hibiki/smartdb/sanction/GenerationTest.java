package jp.co.fenritia.hibiki.smartdb.sanction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The organisation generations of the groupware (IS_MASTER): a generation other than the active one
 * is read from its own tables (IS_*_G1 for generation 1), so its new group, its moved members and
 * its group superiors are seen there and not in the active one.
 */
public class GenerationTest {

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
	public void nextGenerationReadsItsOwnTables() throws Exception {
		assertEquals(3, Sanction.getInstance().getAccountGenerationManager().getAccountGenerations().size());
		AccountManager next = Sanction.getAccountManager(1);
		assertEquals("企画部", next.getAccountInstance(2000015).getName());
		assertEquals(2000011, next.getAccountInstance(1000012).getPrimaryAssignedAccount());
		assertNull(Sanction.getAccountManager(0).getAccountInstance(2000015));
		assertEquals("[1000012]", Sanction.getInstance().getGroupSuperiorList(2000011, 1).getPrincipals().getIdList().toString());
	}
}
