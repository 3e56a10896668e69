/*
 * Three independent checks of master definitions read from JSON: a table without a master key, a
 * column whose key position is an empty string, and the tree of a master with no main table. None
 * of them starts the application.
 */
package jp.co.fenritia.hibiki.smartdb.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import net.sf.json.JSONObject;

import org.junit.Test;

/**
 * Master definitions read from and written to JSON, as the master edit screen does.
 */
public class MasterJSONTest {

	@Test
	public void tableWithoutMasterKeyKeepsItsColumns() {
		MasterTable table = MasterTable.fromJSON(new JSONObject("{\"tableName\":\"TBL_MST_A\",\"columns\":[{\"columnName\":\"CODE\"}]}"));
		assertEquals(1, table.getColumns().size());
		assertNull(table.getColumns().get(0).getMasterKey());
	}

	@Test
	public void columnWithEmptyKeyPositionIsNoKey() {
		MasterTableColumn column = MasterTableColumn.fromJSON(new JSONObject("{\"columnName\":\"CODE\",\"pkPosition\":\"\"}"));
		assertNull(column.getPkPosition());
	}

	@Test
	public void treeOfMasterWithoutMainTableIsEmpty() {
		Master master = new Master();
		// mainFlag 0 leaves the only table not marked as main, so the tree built from the master
		// is expected to be empty.
		master.setTables(Collections.singletonList(MasterTable.fromJSON(new JSONObject("{\"masterKey\":\"A\",\"mainFlag\":0}"))));
		assertTrue(master.newMasterTree().toJSON().isEmpty());
	}
}
