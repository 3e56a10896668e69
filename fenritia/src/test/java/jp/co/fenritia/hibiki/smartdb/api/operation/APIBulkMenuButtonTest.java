package jp.co.fenritia.hibiki.smartdb.api.operation;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import jp.co.fenritia.hibiki.smartdb.operations.struts.DisplayButton;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

/**
 * The bulk menu data the document list reads: a button of an added bulk operation that names a tab and a subgroup
 * but no parent of its own sits in its subgroup, and an export definition's button stays under its export button.
 */
public class APIBulkMenuButtonTest {

	@Test
	public void aButtonWithATabAndASubgroupSitsInItsSubgroup() {
		JSONObject json = new JSONObject();
		APIBulkMenuButton.addDisplayButtonListToJSON(json, Arrays.asList(tabbed(new APIBulkMenuButton()), exported(new APIBulkMenuButton())));
		assertParents(json);
	}

	@Test
	public void aButtonOfTheSimpleGroupWithATabAndASubgroupSitsInItsSubgroup() {
		JSONObject json = new JSONObject();
		DisplayButton.addDisplayButtonListToJSON(json, Arrays.asList(tabbed(new DisplayButton()), exported(new DisplayButton())));
		assertParents(json);
	}

	private static APIBulkMenuButton tabbed(APIBulkMenuButton b) {
		b.type = "Approval";
		b.tabType = "mine";
		b.tabLabel = "Mine";
		b.subGroupType = "12";
		b.subGroupLabel = "Expenses";
		b.id = "Approval_12_ok";
		b.label = "Approve";
		return b;
	}

	private static APIBulkMenuButton exported(APIBulkMenuButton b) {
		b.type = "Binder";
		b.parentId = "Binder_docExport";
		b.id = "excelExport_3";
		b.label = "Sheet";
		return b;
	}

	private static void assertParents(JSONObject json) {
		assertEquals("Approval_mine", json.getJSONArray("tabs").getJSONObject(0).getString("id"));
		JSONObject subGroup = json.getJSONArray("subGroups").getJSONObject(0);
		assertEquals("Approval_mine", subGroup.getString("parentId"));
		assertEquals("Approval_mine_12", subGroup.getString("id"));
		JSONArray buttons = json.getJSONArray("buttons");
		assertEquals("Approval_mine_12", buttons.getJSONObject(0).getString("parentId"));
		assertEquals("Binder_docExport", buttons.getJSONObject(1).getString("parentId"));
	}
}
