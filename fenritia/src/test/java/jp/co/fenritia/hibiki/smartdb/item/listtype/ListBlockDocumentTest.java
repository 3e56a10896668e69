/*
 * Builds, once per class, a binder whose form gains a list block holding one text item, then saves
 * a new document with one row in that block and reads it back through the server document API.
 * start() follows the form designer's steps: it creates the block and its item, adds the block to
 * the form, creates the member table and only then saves the form, and it keeps the block id that
 * the test uses as the row key. The test relies on start() having run. stop() signs in again
 * before deleting the binder and stops the application even if the delete throws.
 */
package jp.co.fenritia.hibiki.smartdb.item.listtype;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.APIItemDataMap;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBinder;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIForm;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;

/**
 * A binder whose form has a list block: the first row of a new document is numbered from an
 * empty member table (MAX(MEMBER_ID)+1 reads NULL).
 */
public class ListBlockDocumentTest {

	/**
	 * Set once in start() before any test runs, then read by the test and by stop().
	 */
	private static Binder binder;
	private static int blockId;

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
		TestBinders.signIn("admin");
		binder = TestBinders.create("list block test", "title", "Text");
		// as the form designer adds a list block with one text item
		SmartForm form = binder.getSmartCabinet().getForm();
		ListTypeLayoutBlock block = new ListTypeLayoutBlock(form);
		block.setId(form.getNextBlockId());
		block.setColumns(1);
		block.setContainerItemId(form.getNextItemId());
		FormItem item = form.getFactory().createFormItem(form, block, "Text");
		item.setId(form.getNextItemId());
		item.setHandle("line");
		item.setTitle("line");
		item.setPropertiesOnCommit();
		block.insertItem(0, item, 1, 1);
		form.getBlockList().addBlock(block);
		// the designer's commit makes the member table of list blocks first
		BinderService.requireMemberTable(binder, form);
		new ServerAPIBinder(binder).saveForm(new ServerAPIForm(form));
		blockId = block.getId();
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			// Signs in as admin before the delete, as start() did before the create.
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		} finally {
			TestApplication.stop();
		}
	}

	@Test
	public void documentWithAListRowIsSaved() throws Exception {
		DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getDocumentManager();
		ServerAPIDocument doc = (ServerAPIDocument) dm.newDocument(binder.getId());
		// Row lists are keyed by the block id as a string, the id that start() kept after saving
		// the form.
		String key = String.valueOf(blockId);
		APIItemDataMap row = doc.createDefaultItemRowValues(key);
		row.setText("line", "pen");
		// Replaces the block's rows with a one-element list, so the save has to number the first
		// row of a new document.
		doc.setListOfItemRowValues(key, Collections.singletonList(row));
		dm.saveDocument(doc);

		// Reloads by record id, so the asserts read what was stored and not the in-memory
		// document.
		APIDocument read = dm.loadDocument(binder.getId(), doc.getRecordId());
		List<APIItemDataMap> rows = ((ServerAPIDocument) read).getListOfItemRowValues(key);
		assertEquals(1, rows.size());
		assertEquals("pen", rows.get(0).getItemData("line"));
	}
}
