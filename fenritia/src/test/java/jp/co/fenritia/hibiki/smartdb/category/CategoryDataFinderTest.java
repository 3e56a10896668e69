/*
 * Saves a parent category and a child under it once per class, then checks two readers of category
 * data. The finder matches a record's selected category against a condition category, and the
 * sorter ranks documents by one category item. Both tests share the signed-in admin and the two
 * saved categories, which only the parent's delete removes at the end.
 */
package jp.co.fenritia.hibiki.smartdb.category;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A category condition on a document: without drill-down only the category itself matches, with it
 * its child categories too, as find selects them. Sorting documents by a category item reads that item's
 * categories only.
 */
public class CategoryDataFinderTest {

	/**
	 * Account signed in once and passed to every finder match in this class.
	 */
	private static Account admin;

	/**
	 * Condition category of the finder test and the category stored in the sort test's second
	 * item.
	 */
	private static Category parent;

	/**
	 * Saved under parent, so it stands one level below the condition category.
	 */
	private static Category child;

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
		admin = TestBinders.signIn("admin");
		// Parent is saved first because the child's parent id is the id the parent only gets from
		// its own save.
		parent = new Category();
		parent.setName("finder parent");
		parent.setParentId(0L);
		parent.save();
		child = new Category();
		child.setName("finder child");
		child.setParentId(parent.getId());
		child.save();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The server is stopped in the finally, so a failing delete still shuts it down.
		try {
			parent.delete();
		} finally {
			TestApplication.stop();
		}
	}

	@Test
	public void childCategoryMatchesOnlyWithDrillDown() throws Exception {
		CategoryData data = new CategoryData();
		data.setSelectedCategory(child);
		// The proxy answers getData with the same CategoryData whatever item id it is asked for,
		// and null for every other method, so the finder sees the child as the record's selected
		// category.
		DataRecord record = (DataRecord) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { DataRecord.class }, (proxy, m, args) -> m.getName().equals("getData") ? data : null);
		CategoryDataFinder finder = new CategoryDataFinder();
		finder.setItemId(1);
		finder.setCategoryId(parent.getId());
		// This passes with drill-down left at the finder's default, which the test reads as on,
		// since it is only switched off on the next step.
		assertTrue(finder.matches(null, record, admin));
		finder.setDrillDown(false);
		// With drill-down off, the child no longer matches a condition on its parent.
		assertFalse(finder.matches(null, record, admin));
	}

	@Test
	public void sortByCategoryItemIgnoresOtherCategoryItems() throws Exception {
		// A binder with two category items, so that a value in one item can be told apart from a
		// value in the other.
		Binder binder = TestBinders.create("category sort", "first", "Category", "second", "Category");
		try {
			DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getDocumentManager();
			ServerAPIDocument onlySecond = (ServerAPIDocument) dm.newDocument(binder.getId());
			onlySecond.setCategory("second", parent.getId());
			dm.saveDocument(onlySecond);
			ServerAPIDocument withFirst = (ServerAPIDocument) dm.newDocument(binder.getId());
			withFirst.setCategory("first", child.getId());
			dm.saveDocument(withFirst);

			SmartCabinet cabinet = binder.getSmartCabinet();
			CategoryItem first = (CategoryItem) cabinet.getForm().findItem("first");
			first.setDefId(1);
			// The sorter is built from the "first" item, so only that item's category is read for
			// each record, and the "second" value of onlySecond counts for nothing.
			DataRecordSorter sorter = first.createSorter(cabinet, false, DelFlag.ACTIVE);
			// a document without a "first" category sorts last
			assertTrue(sorter.compare(new DataRecordImpl(cabinet.getId(), onlySecond.getRecordId()),
					new DataRecordImpl(cabinet.getId(), withFirst.getRecordId())) > 0);
		} finally {
			// Deleting the binder also takes its test documents away.
			TestBinders.delete(binder);
		}
	}
}
