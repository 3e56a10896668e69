/*
 * Starts the application once per class and calls DocumentLocalFileAction.beforeDispatch with the
 * uploadFromFCK function and a form naming a binder, a record and an item. The request is a proxy
 * that returns null for every call. An ActionErrorException keyed Error.message.accessDenied
 * counts as a refusal, and a normal return counts as acceptance. Each test creates a binder with
 * one rich text item as admin and deletes it in finally.
 */
package jp.co.fenritia.hibiki.smartdb.richtext.struts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An image sent to a rich text item (DocumentLocalFile.do, func=uploadFromFCK) is taken only when the item and the
 * document it names can be checked and allow it.
 */
public class DocumentLocalFileActionTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
	}

	private static HttpServletRequest request() {
		return (HttpServletRequest) Proxy.newProxyInstance(DocumentLocalFileActionTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> null);
	}

	/**
	 * Passes null for the other arguments, so only the form and the function name carry data.
	 */
	private static void upload(Binder binder, long recordId, int itemId) {
		DocumentLocalFileForm form = new DocumentLocalFileForm();
		form.setBinderId(binder.getId());
		form.setRecordId(recordId);
		form.setItemId(itemId);
		new DocumentLocalFileAction().beforeDispatch(null, form, request(), null, "uploadFromFCK");
	}

	/**
	 * fail() throws AssertionError, which is not an ActionErrorException, so an upload that is
	 * accepted fails the test instead of being caught.
	 */
	private static void assertDenied(Binder binder, long recordId, int itemId) {
		try {
			upload(binder, recordId, itemId);
			fail("the upload went on");
		} catch (ActionErrorException e) {
			assertEquals("Error.message.accessDenied", e.getKey());
		}
	}

	@Test
	public void uploadToAnItemNotInTheFormIsDenied() throws Exception {
		TestBinders.signIn("admin");
		Binder binder = TestBinders.create("rich text upload binder", "memo", "RichText");
		try {
			int itemId = binder.getSmartCabinet().getForm().findItem("memo").getId();
			// Checks first that the real item is accepted, so the refusal that follows comes from
			// the item id alone.
			upload(binder, 0, itemId);
			// itemId + 1000 is expected to name no item in this one-item form.
			assertDenied(binder, 0, itemId + 1000);
		} finally {
			TestBinders.delete(binder);
		}
	}

	@Test
	public void uploadToADocumentThatDoesNotExistIsDenied() throws Exception {
		TestBinders.signIn("admin");
		Binder binder = TestBinders.create("rich text upload binder", "memo", "RichText");
		try {
			int itemId = binder.getSmartCabinet().getForm().findItem("memo").getId();
			// 4242 is a record id that the fresh binder is expected not to hold.
			assertDenied(binder, 4242, itemId);
		} finally {
			TestBinders.delete(binder);
		}
	}
}
