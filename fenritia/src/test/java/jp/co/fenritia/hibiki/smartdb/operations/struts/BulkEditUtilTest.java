/*
 * Starts the application once per class and drives BulkEditUtil with operation lists written as
 * JSON, as the bulk-edit screen sends them. doBulkEdit sorts each target record into one of three
 * caller-supplied sets (ok, ng, noUpdate) and adds problems to an ActionMessages. The first two
 * tests create documents through the server API, run the edit, then reload each document to see
 * what was stored. The third calls getItemDataFromItem directly to check the required-input rule
 * for a rich text item. Each test deletes its binder in a finally block after signing in as admin
 * again.
 */
package jp.co.fenritia.hibiki.smartdb.operations.struts;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.lock.DocLock;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;

import org.apache.struts.action.ActionMessages;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Bulk edit of a text item over several documents, one of them locked by another user, as the
 * bulk-edit screen does.
 */
public class BulkEditUtilTest {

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
	public void itemIsSetOnAllDocumentsButTheLockedOne() throws Exception {
		Account admin = TestBinders.signIn("admin");
		Binder binder = TestBinders.create("bulk edit test", "title", "Text", "price", "Number");
		long dbId = binder.getSmartCabinet().getId();
		// Stays null until a lock is taken, so the finally block unlocks only when there is a lock
		// to release.
		Long locked = null;
		try {
			DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getDocumentManager();
			List<Long> ids = new java.util.ArrayList<Long>();
			for (String title : new String[] { "a", "b", "c" }) {
				APIDocument doc = dm.newDocument(binder.getId());
				doc.setText("title", title);
				dm.saveDocument(doc);
				ids.add(doc.getRecordId());
			}
			locked = ids.get(2);
			// Locks the third document for a different account, so the admin's bulk edit has to
			// skip it.
			DocLock.docLock(dbId, locked, Application.getHibikiApplication().getAccountManager().findByLoginId("tanaka").getId());

			Set<Long> ok = new TreeSet<Long>(), ng = new TreeSet<Long>(), noUpdate = new TreeSet<Long>();
			ActionMessages messages = new ActionMessages();
			// The JSON holds one SetValue operation whose itemId is "title" and whose value is
			// "banana".
			new BulkEditUtil().doBulkEdit(binder, admin, ids,
					"[{\"operationType\":\"SetValue\",\"itemId\":\"title\",\"value\":\"banana\"}]", ok, ng, noUpdate, messages);

			assertEquals(0, messages.size());
			assertEquals(new TreeSet<Long>(ids.subList(0, 2)), ok);
			// The locked record is expected in ng, and its title stays "c", as the reload below
			// checks.
			assertEquals(Set.of(locked), ng);
			assertEquals("banana", dm.loadDocument(binder.getId(), ids.get(0)).getText("title"));
			assertEquals("banana", dm.loadDocument(binder.getId(), ids.get(1)).getText("title"));
			assertEquals("c", dm.loadDocument(binder.getId(), locked).getText("title"));
		} finally {
			if (locked != null) {
				DocLock.docUnLock(dbId, locked, null);
			}
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		}
	}

	@Test
	public void replaceLeavesDocumentsWithoutTheTextAsNoUpdate() throws Exception {
		Account admin = TestBinders.signIn("admin");
		Binder binder = TestBinders.create("bulk replace test", "title", "Text");
		try {
			DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getDocumentManager();
			List<Long> ids = new java.util.ArrayList<Long>();
			for (String title : new String[] { "apple pie", "banana" }) {
				APIDocument doc = dm.newDocument(binder.getId());
				doc.setText("title", title);
				dm.saveDocument(doc);
				ids.add(doc.getRecordId());
			}

			Set<Long> ok = new TreeSet<Long>(), ng = new TreeSet<Long>(), noUpdate = new TreeSet<Long>();
			ActionMessages messages = new ActionMessages();
			new BulkEditUtil().doBulkEdit(binder, admin, ids,
					"[{\"operationType\":\"ReplaceTextValue\",\"itemId\":\"title\",\"fromText\":\"apple\",\"toText\":\"cherry\"}]", ok, ng, noUpdate, messages);

			assertEquals(0, messages.size());
			assertEquals(Set.of(ids.get(0)), ok);
			assertEquals(Set.of(ids.get(1)), noUpdate);
			assertEquals("cherry pie", dm.loadDocument(binder.getId(), ids.get(0)).getText("title"));
			assertEquals("banana", dm.loadDocument(binder.getId(), ids.get(1)).getText("title"));
		} finally {
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		}
	}

	@Test
	public void requiredRichTextWithAValueHasNoMustInputMessage() throws Exception {
		TestBinders.signIn("admin");
		Binder binder = TestBinders.create("bulk rich text test", "body", "RichText");
		try {
			FormItem item = binder.getSmartCabinet().getForm().findItem("body");
			// Sets the required flag on the form item object that the util is given.
			item.setMustInputFlag(1);
			Map<String, Object> pro = new HashMap<String, Object>();
			// The submitted value sits under the key "value"; non-empty HTML there is expected to
			// raise no required-input message.
			pro.put("value", "<p>text</p>");
			ActionMessages messages = new ActionMessages();
			new BulkEditUtil().getItemDataFromItem(item, pro, messages);

			assertEquals(0, messages.size());
		} finally {
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		}
	}
}
