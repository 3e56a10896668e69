/*
 * Drives the application's mail manager against an in-process GreenMail SMTP server. The class
 * setup binds GreenMail to a free local port and boots the framework with that same port, and each
 * test starts with empty mailboxes. Both tests send the JobExecuteSuccessNotify template over a
 * made-up job record. One checks delivery to an account and a plain address; the other checks that
 * an unknown template throws MailException and that undeliverable addresses are reported to the
 * sender.
 */
package jp.co.fenritia.insuite.system.mail.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobExecuteRecord;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.mail.Mail;
import jp.co.fenritia.insuite.system.mail.MailException;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Template mails sent through the application's mail manager to a local SMTP server.
 */
public class MailImplTest {

	private static GreenMail smtp;
	private static Application app;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// Port 0 makes the OS pick a free port; the socket is closed at once so that GreenMail can
		// bind the port itself.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		app = TestApplication.start(port);
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
		smtp.stop();
	}

	@Before
	public void purge() throws Exception {
		smtp.purgeEmailFromAllMailboxes();
	}

	/** The result mail of a scheduled job, as JobUtil sends it. */
	private static Map<String, Object> jobResult() {
		JobExecuteRecord history = new JobExecuteRecord();
		history.setId(42L);
		history.setJobName("Nightly import");
		// The end is 125000 ms, or 125 seconds, after the start.
		history.setStartDate(new Date(1700000000000L));
		history.setEndDate(new Date(1700000125000L));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("history", history);
		params.put("dateUtil", new DateUtil());
		return params;
	}

	private static String to(MimeMessage m) throws Exception {
		return ((InternetAddress) m.getRecipients(Message.RecipientType.TO)[0]).getAddress();
	}

	@Test
	public void deliversATemplateMailToAccountsAndAddresses() throws Exception {
		Account sender = app.getAccountManager().getAccountInstance(1000011);
		Account suzuki = app.getAccountManager().getAccountInstance(1000012);
		Mail mail = app.getMailManager();
		mail.sendMessage("JobExecuteSuccessNotify", jobResult(), new AccountList(new int[] { 1000012 }),
				new String[] { "guest@example.com" }, sender, true);

		assertTrue(smtp.waitForIncomingEmail(10000, 2));
		// A TreeMap keyed by each message's first TO address sorts the keys. Two distinct keys
		// mean the two recipients got separate messages, since copies of one message would share
		// that address.
		Map<String, MimeMessage> byRecipient = new TreeMap<String, MimeMessage>();
		for (MimeMessage m : smtp.getReceivedMessages()) {
			byRecipient.put(to(m), m);
		}
		assertEquals(Arrays.asList("guest@example.com", "suzuki@localhost"), Arrays.asList(byRecipient.keySet().toArray()));
		MimeMessage m = byRecipient.get("suzuki@localhost");
		assertEquals("yamada@localhost", ((InternetAddress) m.getFrom()[0]).getAddress());
		assertEquals("[Scheduled job] Succeeded: Nightly import", m.getSubject());
		String body = (String) m.getContent();
		// The start date is expected as DateUtil formats it in the receiving account's time zone.
		assertTrue(body, body.contains("Started: " + DateUtil.serializeDate(new Date(1700000000000L), suzuki.getTimeZone())));
		assertTrue(body, body.contains("Details: http://localhost:8080/hibiki/JobExecuteHistory.do?func=history&recordId=42"));
	}

	@Test
	public void undeliverableRecipientsAreSkippedAndReportedToTheSender() throws Exception {
		Account sender = app.getAccountManager().getAccountInstance(1000011);
		Mail mail = app.getMailManager();
		try {
			// An unknown template name throws and nothing is delivered for it, since the check
			// below expects exactly one message in all.
			mail.sendMessage("NoSuchTemplate", jobResult(), null, new String[] { "guest@example.com" }, sender, true);
			fail();
		} catch (MailException expected) {
		}
		Map<String, Object> params = jobResult();
		// The report's text comes from this parameter; $invalidRecipients is replaced by the
		// refused addresses, listed as [a, b] in the order given.
		params.put("invalidRecipientNotificationMail", "Not sent to: $invalidRecipients");
		mail.sendMessage("JobExecuteSuccessNotify", params, new AccountList(new int[] { 1000011 }),
				new String[] { "x@blocked.example", "not an address" }, sender, false);

		// The one message that arrives is the report, sent to the sender's address with the
		// filled-in text as its whole body.
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		MimeMessage[] received = smtp.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("yamada@localhost", to(received[0]));
		assertEquals("Not sent to: [x@blocked.example, not an address]", received[0].getContent());
	}
}
