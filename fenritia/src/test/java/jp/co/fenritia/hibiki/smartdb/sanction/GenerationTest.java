/*
 * Starts an in-process SMTP server on a free port, hands that port to the application, and checks
 * account data across organisation generations and the sender of a delegation mail. The first test
 * reads generation 1 through its own AccountManager and compares the result with generation 0. The
 * second signs in an account, sends the mail and waits for the SMTP server to receive one message.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.mail.internet.InternetAddress;

import jp.co.fenritia.hibiki.smartdb.sanction.dwr.DelegationRemote;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The organisation generations of the groupware (IS_MASTER): a generation other than the active one
 * is read from its own tables (IS_*_G1 for generation 1), so its new group, its moved members and
 * its group superiors are seen there and not in the active one.
 */
public class GenerationTest {

	private static GreenMail smtp;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// Binding port 0 makes the system pick a free port; the socket is closed so that the SMTP
		// server can bind the same port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// The same port is handed to the application, so the mail it sends reaches this SMTP
		// server.
		TestApplication.start(port);
		Application.init(null);
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
		smtp.stop();
	}

	@Test
	public void nextGenerationReadsItsOwnTables() throws Exception {
		// The test data is expected to hold three generations.
		assertEquals(3, Sanction.getInstance().getAccountGenerationManager().getAccountGenerations().size());
		AccountManager next = Sanction.getAccountManager(1);
		assertEquals("企画部", next.getAccountInstance(2000015).getName());
		assertEquals(2000011, next.getAccountInstance(1000012).getPrimaryAssignedAccount());
		// The group that generation 1 returns is absent from generation 0.
		assertNull(Sanction.getAccountManager(0).getAccountInstance(2000015));
		assertEquals("[1000012]", Sanction.getInstance().getGroupSuperiorList(2000011, 1).getPrincipals().getIdList().toString());
	}

	@Test
	public void delegationMailIsSentBySignedInAccount() throws Exception {
		TestBinders.signIn("yamada");
		new DelegationRemote(0).sendMail(0, 2000011, new int[] { 1000011 }, new int[] { 1000013 }, 1000012, "hello");
		// Waits up to 15 seconds for one message; its sender is expected to be the signed-in
		// account's address and not that of another account in the call.
		assertTrue(smtp.waitForIncomingEmail(15000, 1));
		assertEquals("yamada@localhost", ((InternetAddress) smtp.getReceivedMessages()[0].getFrom()[0]).getAddress());
	}
}
