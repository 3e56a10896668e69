package jp.co.fenritia.hibiki.smartdb.editview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.editview.validation.EditViewValidator;
import jp.co.fenritia.hibiki.smartdb.editview.validation.OperationButtonValidator;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewAggregatedColumn;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;
import jp.co.fenritia.insuite.system.plugin.ExtensionPropertyRegistry;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The Columns page refuses an operation menu without a button through the check that the extension points name for the
 * operation column: a missing or mistyped class there would drop the check silently (EditViewValidator.getInstance
 * only logs).
 */
public class ColumnDetailsValidationTest {

	@Test
	public void operationColumnIsChecked() {
		List<ExtensionProperty> checks = new ExtensionPropertyRegistry()
				.getProperties("smartdb.editview.validation.columnDetails.operation");
		boolean found = false;
		for (ExtensionProperty p : checks) {
			found |= EditViewValidator.getInstance(p.getValue()) instanceof OperationButtonValidator;
		}
		assertTrue(found);
	}

	/**
	 * A view definition that restricts its viewers through viewer-accounts alone stays restricted, and a default sort
	 * list whose first entry names a deleted item takes the next entry as the default sort.
	 */
	@Test
	public void viewDefinitionKeepsRestrictionAndDefaultSort() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
		TestBinders.signIn("admin");
		Binder binder = TestBinders.create("view definition test", "title", "Text");
		try {
			SmartCabinet cabinet = binder.getSmartCabinet();
			FileUtils.writeStringToFile(new File(Application.getHibikiApplication().getDataDirectory() + "/"
					+ cabinet.getBaseDirectory(), "901.tvd"), "<table-view viewer-accounts=\"G1000000\">"
					+ "<name>Mine</name><default-sort-list><default-sort item-id=\"99999\" sort-order=\"desc\" type=\"1\"/>"
					+ "<default-sort key=\"updDate\" sort-order=\"asc\" type=\"0\"/></default-sort-list></table-view>", "UTF-8");
			TableView view = TableViewDAO.loadTableView(cabinet, 901);
			assertEquals(1, view.getRestrictedFlag());
			assertEquals("updDate", view.getDefaultSortColumn().getKey());
		} finally {
			TestBinders.delete(binder);
			TestApplication.stop();
		}
	}

	/** An item whose sum and average are both taken is no longer offered on the Aggregates page. */
	@Test
	public void usedUpAggregateItemIsNotOffered() {
		List<FormItem> items = new ArrayList<FormItem>(Arrays.asList(item(10), item(20)));
		List<TableViewAggregatedColumn> columns = Arrays.asList(column(10, "sum"), column(10, "average"));
		assertFalse(TableViewHelper.removeFromtableItems(columns, items).containsKey("10"));
		assertEquals(1, items.size());
	}

	private static FormItem item(int id) {
		return (FormItem) Proxy.newProxyInstance(FormItem.class.getClassLoader(), new Class<?>[] { FormItem.class },
				(proxy, method, args) -> "getId".equals(method.getName()) ? Integer.valueOf(id) : null);
	}

	private static TableViewAggregatedColumn column(int itemId, String type) {
		return (TableViewAggregatedColumn) Proxy.newProxyInstance(TableViewAggregatedColumn.class.getClassLoader(),
				new Class<?>[] { TableViewAggregatedColumn.class },
				(proxy, method, args) -> "getItemId".equals(method.getName()) ? Integer.valueOf(itemId) : type);
	}
}
