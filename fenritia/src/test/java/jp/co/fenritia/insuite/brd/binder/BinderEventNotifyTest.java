/*
 * Checks two kinds of notification output: mail sent after a document is saved, and an HTTP call's
 * body. A free local port is found, GreenMail listens for SMTP on it, and the same port is handed
 * to TestApplication.start, so the application's mail can arrive there. The class shares one
 * binder with a Text item "title" and a Number item "amount"; it is created once under the admin
 * sign-in and deleted again at the end. The HTTP test stands alone on its own local server.
 */
package jp.co.fenritia.insuite.brd.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import javax.mail.internet.MimeMessage;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.insuite.brd.service.BinderNotifyService;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;
import jp.co.fenritia.insuite.system.message.impl.http.HttpMessage;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

/**
 * An insert notification of a binder, queued on the message broker when a document is saved and mailed with the
 * document's values, as the notification screens set it up.
 */
public class BinderEventNotifyTest {

	private static GreenMail smtp;
	private static Binder binder;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// Binding port 0 lets the system pick an unused port; the socket is closed at once so
		// GreenMail can bind that port itself.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		TestApplication.start(port);
		Application.init(null);
		TestBinders.signIn("admin");
		binder = TestBinders.create("notify test", "title", "Text", "amount", "Number");
	}

	@AfterClass
	public static void stop() throws Exception {
		// The finally block stops the application and the SMTP server even when deleting the
		// binder throws.
		try {
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		} finally {
			TestApplication.stop();
			smtp.stop();
		}
	}

	@Test
	public void anInsertedDocumentIsMailedThroughTheQueue() throws Exception {
		BinderNotify notify = BinderNotifyService.getInstance().create(BinderNotify.TYPE_INSERT);
		notify.setName("On insert");
		notify.setEnableNotify(true);
		notify.setEnableAuto(true);
		// The single recipient account; the test below expects this account's mail address as the
		// first recipient.
		notify.getTo().getConstant().setAccount(new AccountList(new int[] { 1000012 }));
		// The templates are filled from the saved document: title "apple" and amount 120 give
		// "New: apple" and "Amount: 120".
		notify.setTitle("New: $document.getText(\"title\")");
		notify.setContent("Amount: $document.getNumber(\"amount\")");
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		// The notification is committed before any document is saved, so it is already stored when
		// the save looks for notifications to send.
		try {
			db.beginTransaction();
			BinderNotifyService.getInstance().save(binder, notify);
			db.commit();
		} finally {
			db.close();
		}

		DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getDocumentManager();
		APIDocument doc = dm.newDocument(binder.getId());
		doc.setText("title", "apple");
		doc.setNumber("amount", 120);
		// The mail is sent asynchronously after this save returns, so the test waits up to 15000
		// ms for one message.
		dm.saveDocumentWithNotify(doc);

		assertTrue(smtp.waitForIncomingEmail(15000, 1));
		MimeMessage m = smtp.getReceivedMessages()[0];
		assertEquals("suzuki@localhost", m.getAllRecipients()[0].toString());
		assertEquals("New: apple", m.getSubject());
		// Trimmed because the body may end with a line break.
		assertEquals("Amount: 120", ((String) m.getContent()).trim());
	}

	@Test
	public void aUrlCallWithoutContentTypeSendsJapaneseBodyAsUtf8() throws Exception {
		// A one-element array lets the handler lambda hand the decoded body back to the test.
		final String[] received = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hook", exchange -> {
			received[0] = new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
			// A 204 status with length -1 tells the client no response body follows.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			HttpMessage message = new HttpMessage("http://127.0.0.1:" + server.getAddress().getPort() + "/hook");
			// No content type is set, so the assertion passes only if HttpMessage encodes this
			// Japanese text as UTF-8, the charset the handler decodes with.
			message.setBody("文書が登録されました");
			message.run();
		} finally {
			server.stop(0);
		}
		assertEquals("文書が登録されました", received[0]);
	}
}
