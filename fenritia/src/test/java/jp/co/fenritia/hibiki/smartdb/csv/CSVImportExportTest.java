/*
 * Exports and imports a shared binder with a Text item "title" and a Number item "price", which is
 * created once per class and deleted at the end. Most tests save documents through the server
 * DocumentManager, run an export or a load, then read back and delete what they made, so on
 * success the binder is empty again for the next test. The load helper follows the two passes of
 * the import: a test load writes rows to an okay or a refused writer and rolls back, then a real
 * load of only the okay text commits. Other tests go to lower layers: a key-based update, a
 * one-item bulk insert, the export action behind a proxied request, a hierarchy file check and
 * list-block loads.
 */
package jp.co.fenritia.hibiki.smartdb.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBinder;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIForm;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerDocumentHierarchyManager;
import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeLayoutBlock;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.ColumnMappingController;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.BulkLoadError;
import jp.co.fenritia.insuite.smartcab.impl.dao.CSVLoader;
import jp.co.fenritia.insuite.smartcab.impl.dao.DataRecordDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.utils.DAProf;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A binder's documents exported to CSV and imported back as the CSV screen does (mapping of the
 * uploaded file, a test load that sorts rows into good and bad, then the load of the good rows).
 */
public class CSVImportExportTest {

	/**
	 * Shared by all tests; JUnit fixes no order, so each test cleans up its own documents instead
	 * of counting on an empty binder.
	 */
	private static Binder binder;

	private static Account admin;

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
		admin = TestBinders.signIn("admin");
		// The handles "title" and "price" are the names that the CSV headers and the setText and
		// setNumber calls use.
		binder = TestBinders.create("csv test", "title", "Text", "price", "Number");
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			// Signs in as admin again before the delete, as the list test also does in its own
			// finally.
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		} finally {
			TestApplication.stop();
		}
	}

	/**
	 * Test-loads the CSV, with the item columns that the settings screen maps from the headers, then
	 * loads its good rows. Returns the rows refused, puts their errors into errors.
	 */
	private static String load(String csv, List<BulkLoadError> errors) throws Exception {
		// A file is needed because getColumnMapping reads the upload from disk, while both loader
		// passes read the same text from a StringReader.
		File file = File.createTempFile("import", ".csv");
		try {
			FileUtils.writeStringToFile(file, csv, StandardCharsets.UTF_8);
			// the columns are mapped from their headers alone, as the settings screen first shows them
			ColumnMappingController c = ComplexCSVImport.getColumnMapping(binder, admin, file, "UTF-8");
			// First pass: a test load whose rows are only sorted, never kept.
			CSVLoader loader = new CSVLoader(BinderService.singleton.createBinderBulkLoader(binder));
			loader.enableFormItemValidation(false);
			// Padding and trimming both use the number of mapped items, 2 here for title and
			// price, so every row is fitted to the mapping's width.
			loader.setPadMissingColumns(c.getSelectedItems().length);
			loader.setTrimExtraColumns(c.getSelectedItems().length);
			loader.beginLoadTest(admin, c.getSelectedItems());
			// The test pass always skips the first line, because every CSV given to this helper
			// starts with a header row.
			loader.setSkipFirstLine(true);
			StringWriter okay = new StringWriter();
			StringWriter refused = new StringWriter();
			// Refused rows go to refused and good rows to okay; the okay text becomes the input of
			// the second pass.
			loader.setErrorWriter(refused);
			loader.setOkayWriter(okay);
			loader.loadRecordsFromReader(new StringReader(csv));
			// Rolling back leaves no documents from the test pass; its errors are still read after
			// close.
			loader.rollback();
			loader.close();
			// Only the test pass's errors are handed back, because the second pass must have none,
			// as checked below.
			errors.addAll(loader.getErrors());
			// the good rows are loaded later with the mapping of the uploaded file
			loader = new CSVLoader(BinderService.singleton.createBinderBulkLoader(binder));
			loader.enableFormItemValidation(false);
			loader.beginLoad(admin, c.getSelectedItems(), 0);
			// Here the skip follows the mapping's title-row flag, instead of being fixed on as in
			// the test pass.
			loader.setSkipFirstLine(c.isUseTitleRow());
			loader.loadRecordsFromReader(new StringReader(okay.toString()));
			// The message shows the second pass's errors if any row it was given fails after all.
			assertFalse(loader.getErrors().toString(), loader.hasErrors());
			loader.commit();
			loader.close();
			return refused.toString();
		} finally {
			// The temporary upload is removed whether or not a load failed.
			file.delete();
		}
	}

	@Test
	public void exportedDocumentsComeBackFromTheirCSV() throws Exception {
		DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getDocumentManager();
		// A comma in one title and quotes in the other make the export quote its fields and the
		// import read them back.
		for (Object[] v : new Object[][] { { "apple, red", 120 }, { "pear \"green\"", 90 } }) {
			APIDocument doc = dm.newDocument(binder.getId());
			doc.setText("title", (String) v[0]);
			doc.setNumber("price", (Integer) v[1]);
			dm.saveDocument(doc);
		}
		StringWriter csv = new StringWriter();
		// Dumps the main form's documents of the binder into the writer; the other arguments are
		// left null.
		CSVExporter.csvDump("mainForm", null, binder, admin, csv, null, null, null, null);
		// Deleting the originals makes sure that whatever is found after the load came from the
		// CSV.
		for (APIDocument doc : dm.getSearchResult(dm.createDocumentSearchCondition().withBinderId(binder.getId()), null, 0, null)) {
			dm.deleteDocument(binder.getId(), doc.getRecordId());
		}

		List<BulkLoadError> errors = new ArrayList<BulkLoadError>();
		load(csv.toString(), errors);
		// Comparing with an empty list puts any errors into the failure message.
		assertEquals(new ArrayList<BulkLoadError>(), errors);
		List<String> values = new ArrayList<String>();
		for (APIDocument doc : dm.getSearchResult(dm.createDocumentSearchCondition().withBinderId(binder.getId()), null, 0, null)) {
			values.add(doc.getText("title") + "=" + doc.getNumber("price").intValue());
			dm.deleteDocument(binder.getId(), doc.getRecordId());
		}
		// Sorted because the search order is not relied on; "apple, red=120" sorts before "pear
		// \"green\"=90".
		values.sort(null);
		assertEquals(Arrays.asList("apple, red=120", "pear \"green\"=90"), values);
	}

	@Test
	public void theExportedRecordIdColumnPicksTheDocumentsOfAnUpdate() throws Exception {
		DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getDocumentManager();
		APIDocument doc = dm.newDocument(binder.getId());
		doc.setText("title", "kiwi");
		dm.saveDocument(doc);
		StringWriter csv = new StringWriter();
		CSVExporter.csvDump("mainForm", null, binder, admin, csv, null, null, null, null);
		dm.deleteDocument(binder.getId(), doc.getRecordId());
		// Takes the header row alone, split into titles; the pattern accepts both CRLF and LF line
		// ends.
		String[] titles = csv.toString().split("\r?\n")[0].split(",");
		// the update screen and the tool's update documents map the columns of the exported header
		ColumnMappingController c = new ColumnMappingController(titles, null, binder.getSmartCabinet(), admin, true, false);
		// The test counts a -1 among the selected item ids as the column that picks the documents
		// to update; the titles are printed if none is found.
		assertTrue(Arrays.toString(titles), Arrays.stream(c.getSelectedItems()).anyMatch(id -> id == -1));
	}

	@Test
	public void textInTheNumberColumnIsRefusedWithItsRow() throws Exception {
		List<BulkLoadError> errors = new ArrayList<BulkLoadError>();
		// Row 1, "plum,12x", has text in the number column; row 2, "fig,7", is good.
		String refused = load("[title] title,[price] price\nplum,12x\nfig,7\n", errors);
		assertEquals(1, errors.size());
		// the screen shows the number item's own message, found in the cause of the error
		assertEquals(BulkLoadError.NUMBER_FORMAT_ERROR,
				ActionErrorException.extractActionErrorException(errors.get(0).getException()).getKey());
		// Record number 1 is the first data row, counted after the skipped header.
		assertEquals(1, errors.get(0).getRecordNumber());
		// The column reported is the offending value itself, "12x".
		assertEquals("12x", errors.get(0).getColumn());
		assertTrue(refused, refused.contains("plum,12x"));

		DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getDocumentManager();
		List<APIDocument> docs = dm.getSearchResult(dm.createDocumentSearchCondition().withBinderId(binder.getId()), null, 0, null);
		// Only fig came through, because the second pass is fed the okay rows alone.
		assertEquals(1, docs.size());
		assertEquals("fig", docs.get(0).getText("title"));
		dm.deleteDocument(binder.getId(), docs.get(0).getRecordId());
	}

	@Test
	public void aGoodRowIsUpdatedWhenTheLastRowOfAFullBatchIsRefused() throws Exception {
		DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getDocumentManager();
		APIDocument doc = dm.newDocument(binder.getId());
		doc.setText("title", "quince");
		doc.setNumber("price", 1);
		dm.saveDocument(doc);
		try {
			// update by the title key: one good row, then rows without key up to row 100, the batch size
			StringBuilder csv = new StringBuilder("[title] title,[price] price\r\nquince,5\r\n");
			for (int i = 2; i <= 100; i++) {
				csv.append(",").append(i).append("\r\n");
			}
			// The last argument makes the title item the key that finds the documents to update.
			ColumnMappingController c = new ColumnMappingController(new String[] { "[title] title", "[price] price" }, null,
					binder.getSmartCabinet(), admin, binder.getSmartCabinet().getForm().findItem("title").getId());
			// A bulk updater takes the place of the bulk loader, so rows are matched to existing
			// documents by the key.
			CSVLoader loader = new CSVLoader(BinderService.singleton.createBinderBulkUpdater(binder, c));
			loader.enableFormItemValidation(false);
			loader.setPadMissingColumns(2);
			loader.setTrimExtraColumns(2);
			loader.beginLoadTest(admin, c.getSelectedItems());
			loader.setSkipFirstLine(true);
			StringWriter okay = new StringWriter();
			StringWriter refused = new StringWriter();
			loader.setErrorWriter(refused);
			loader.setOkayWriter(okay);
			loader.loadRecordsFromReader(new StringReader(csv.toString()));
			loader.close();
			// 99 errors, one for each of rows 2 to 100; the error list is printed if the count
			// differs.
			assertEquals(loader.getErrors().toString(), 99, loader.getErrors().size());
			// the check screen offers the good row for the update, and the title line and the refused rows for download
			assertTrue(okay.toString(), okay.toString().contains("quince,5"));
			// 100 lines: the title line plus the 99 refused rows.
			assertEquals(100, refused.toString().split("\r?\n").length);
		} finally {
			// Deletes quince even if an assertion failed.
			dm.deleteDocument(binder.getId(), doc.getRecordId());
		}
	}

	@Test
	public void oneItemBulkInsertKeepsCommasAndQuotes() throws Exception {
		// The DAO runs inside the caller's session, so the transaction is begun, committed and
		// closed here.
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			db.beginTransaction();
			// as a master sync adds the documents of new key values
			assertEquals(2, DataRecordDAO.bulkInsertDocumentsByOneItem(db, binder,
					binder.getSmartCabinet().getForm().findItem("title").getId(),
					Arrays.asList("cherry, sour", "date \"dry\""), admin));
			db.commit();
		} finally {
			db.close();
		}
		DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getDocumentManager();
		List<String> values = new ArrayList<String>();
		for (APIDocument doc : dm.getSearchResult(dm.createDocumentSearchCondition().withBinderId(binder.getId()), null, 0, null)) {
			values.add(doc.getText("title"));
			dm.deleteDocument(binder.getId(), doc.getRecordId());
		}
		values.sort(null);
		assertEquals(Arrays.asList("cherry, sour", "date \"dry\""), values);
	}

	@Test
	public void theExportOfASearchThatFoundNothingIsNoError() throws Exception {
		DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getDocumentManager();
		List<APIDocument> docs = new ArrayList<APIDocument>();
		for (String title : new String[] { "lime", "plum" }) {
			APIDocument doc = dm.newDocument(binder.getId());
			doc.setText("title", title);
			dm.saveDocument(doc);
			docs.add(doc);
		}
		// the document list stores the ids found (none) for the export screen under its transaction id
		Session session = SessionValidator.createDefaultSession(admin);
		session.setAttribute("csvExport_t1", new ArrayList<Long>());
		// Backs the proxied request: getAttribute reads this map, and setAttribute writes into it,
		// so the action reads back what it stored itself.
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(Session.class.getName(), session);
		attributes.put(Account.class.getName(), admin);
		attributes.put("StrutsDAProf", new DAProf("test"));
		// Apart from attributes, the request only answers the "type" parameter, with "mainForm";
		// every other call gets null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					if (m.getName().equals("setAttribute")) {
						attributes.put((String) args[0], args[1]);
					}
					return m.getName().equals("getAttribute") ? attributes.get(args[0])
							: m.getName().equals("getParameter") && "type".equals(args[0]) ? "mainForm" : null;
				});
		// Nothing is asserted; the test passes when doDataExport returns without throwing.
		CSVForm form = new CSVForm();
		form.setBinderId(binder.getId());
		form.setTransactionId("t1");
		form.setCharset("UTF-8");
		try {
			// the empty list of ids was read as no filter: all documents were found and their sort threw
			new CSVAction().doDataExport(new ActionMapping() {
				@Override
				public ActionForward findForward(String name) {
					return new ActionForward(name);
				}
			}, form, request, null);
		} finally {
			// The two saved documents exist so that reading the empty list as no filter would find
			// something; they are deleted here either way.
			for (APIDocument doc : docs) {
				dm.deleteDocument(binder.getId(), doc.getRecordId());
			}
		}
	}

	@Test
	public void aBlankParentInTheHierarchyCSVPassesTheCheck() throws Exception {
		SmartdbAPI api = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000);
		DocumentManager dm = api.getDocumentManager();
		APIDocument parent = dm.newDocument(binder.getId());
		parent.setText("title", "tree");
		dm.saveDocument(parent);
		APIDocument child = dm.newDocument(binder.getId());
		child.setText("title", "branch");
		dm.saveDocument(child);
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		File in = File.createTempFile("hierarchy", ".csv");
		File out = File.createTempFile("hierarchy", ".out");
		try {
			// Links the child under the parent first, so the file below describes a child that
			// already has a parent.
			new ServerDocumentHierarchyManager(api, db).saveChild(parent, child);
			// the hierarchy CSV with the child's parent columns emptied
			FileUtils.writeStringToFile(in, HierarchyLoader.getParentUpdateColumnName(Locale.ENGLISH, "binderId") + ","
					+ HierarchyLoader.getParentUpdateColumnName(Locale.ENGLISH, "recordId") + ","
					+ HierarchyLoader.getChildUpdateColumnName(Locale.ENGLISH, "binderId") + ","
					+ HierarchyLoader.getChildUpdateColumnName(Locale.ENGLISH, "recordId") + "\r\n"
					+ ",," + binder.getId() + "," + child.getRecordId() + "\r\n", StandardCharsets.UTF_8);
			// The 1 expected matches the file's single data row.
			assertEquals(1, HierarchyLoader.checkUpdateFile(db, in, "UTF-8", out, binder));
		} finally {
			// The session is closed and both temporary files removed before the documents go,
			// child before parent.
			db.close();
			in.delete();
			out.delete();
			dm.deleteDocument(binder.getId(), child.getRecordId());
			dm.deleteDocument(binder.getId(), parent.getRecordId());
		}
	}

	@Test
	public void listRowsOfALoadEndingAtRecord99AreSaved() throws Exception {
		// A binder of its own, so the list block added here never changes the shared binder.
		Binder list = TestBinders.create("csv list test", "title", "Text");
		try {
			// as the form designer adds a list block with one text item
			SmartForm form = list.getSmartCabinet().getForm();
			ListTypeLayoutBlock block = new ListTypeLayoutBlock(form);
			block.setId(form.getNextBlockId());
			block.setColumns(1);
			block.setContainerItemId(form.getNextItemId());
			FormItem item = form.getFactory().createFormItem(form, block, "Text");
			item.setId(form.getNextItemId());
			item.setHandle("line");
			item.setTitle("line");
			// The item's properties are set before it goes into the block and the block into the
			// form.
			item.setPropertiesOnCommit();
			block.insertItem(0, item, 1, 1);
			form.getBlockList().addBlock(block);
			// The member table, which is later counted, is made ready before the form is saved.
			BinderService.requireMemberTable(list, form);
			new ServerAPIBinder(list).saveForm(new ServerAPIForm(form));

			// a list CSV row keyed to the 99th document, loaded in the import's transaction as the CSV screen does
			MainRecordIdMapping mapping = new MainRecordIdMapping(list.getId(), Arrays.asList(99L),
					Arrays.asList(Arrays.asList("k99")));
			DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
			try {
				db.beginTransaction();
				// Key column index 0 means the first CSV field holds the key; the loader writes
				// through the session's connection, so it joins the open transaction.
				ListTypeCSVBulkLoader loader = new ListTypeCSVBulkLoader(list.getSmartCabinet(), mapping, new int[] { 0 },
						block.getContainerItemId(), db.getConnection());
				loader.enableFormItemValidation(false);
				// The mapped ids put the key in column 0 and the new list item in column 1.
				loader.beginLoad(admin, new int[] { 0, item.getId() }, 1);
				// The row's key "k99" resolves to record 99, so "pen" becomes a list row of that
				// record.
				assertTrue(loader.loadRecord(new Object[] { "k99", "pen" }));
				loader.commit();
			} finally {
				db.close();
			}

			// A new session reads after the commit, so the count shows what was stored.
			db = Application.getHibikiApplication().getDatabaseSession();
			try {
				// One row with record_id 99 in the binder's member table means the list row was
				// saved.
				assertEquals(Long.valueOf(1), new DatabaseSessionQueryRunner(db).query("select count(*) from "
						+ ((SmartDatabaseImpl) list.getSmartCabinet().getDatabase()).getMemberTableName() + " where record_id = 99",
						ImprovedScalarHandler.longHandler));
			} finally {
				db.close();
			}
		} finally {
			// Signs in as admin again before deleting the list binder.
			TestBinders.signIn("admin");
			TestBinders.delete(list);
		}
	}

	@Test
	public void listRowsOfAFileWithoutTheKeyColumnAreRefused() throws Exception {
		// the list file's title row lacks the selected key's column, which the key mapping gives as -1
		MainRecordIdMapping mapping = new MainRecordIdMapping(binder.getId(), Arrays.asList(99L),
				Arrays.asList(Arrays.asList("k99")));
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			db.beginTransaction();
			// Key column index -1 says the key has no column in the file; container item 0 is used
			// with the shared binder.
			ListTypeCSVBulkLoader loader = new ListTypeCSVBulkLoader(binder.getSmartCabinet(), mapping, new int[] { -1 }, 0,
					db.getConnection());
			loader.beginLoad(admin, new int[] { 0, binder.getSmartCabinet().getForm().findItem("title").getId() }, 1);
			// The row is refused, so loadRecord returns false and records an error.
			assertFalse(loader.loadRecord(new Object[] { "k99", "pen" }));
			// The first error carries the message key "BulkLoadError.columnCount".
			assertEquals("BulkLoadError.columnCount", ((BulkLoadError) loader.getErrors().get(0)).getMessage());
		} finally {
			// Rolled back so that nothing from this load is kept.
			db.rollback();
			db.close();
		}
	}
}
