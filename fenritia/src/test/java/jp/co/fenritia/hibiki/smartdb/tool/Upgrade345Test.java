/*
 * Creates a binder, makes sure its read table exists, and drops one of the indices the DAO defines
 * for that table. It then runs the doc-read-index step of Upgrade345 for the binder and checks
 * that the table has two indices again. The application is started once for the class.
 */
package jp.co.fenritia.hibiki.smartdb.tool;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Arrays;

import jline.ConsoleReader;
import jline.UnsupportedTerminal;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadDAO;
import jp.co.fenritia.hibiki.smartdb.tool.upgrade.Upgrade;
import jp.co.fenritia.hibiki.smartdb.tool.upgrade.Upgrade345;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command-line tool's "upgrade exec doc-read-index" on a binder's read table.
 */
public class Upgrade345Test {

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
	public void readTableWithPrimaryKeyGetsItsMissingIndex() throws Exception {
		TestBinders.signIn("admin");
		Binder binder = TestBinders.create("read index binder");
		// The read table's name is derived from the binder id. For example, binder 42 gives
		// TBL_BRD_DATA_42_READ.
		String table = "TBL_BRD_DATA_" + binder.getId() + "_READ";
		try {
			// The read table has to exist before one of its indices can be dropped.
			DocumentReadDAO.requireReadTable(binder.getId());
			// Only the index at position 1 of the defined indices is dropped, so the upgrade has
			// exactly one missing index to add back.
			TableUtils.dropIndex(table, Arrays.asList(DocumentReadDAO.getDataTableIndices(table)[1]));

			StringWriter out = new StringWriter();
			Console console = new Console(new ConsoleReader(new ByteArrayInputStream(new byte[0]), out, null, new UnsupportedTerminal()));
			// The arguments name the upgrade step and the binder id as a string, in the order the
			// command line takes them.
			new Upgrade345(new Upgrade()).exec(console, new String[] { "doc-read-index", String.valueOf(binder.getId()) });

			// The console output is used as the assertion message, so a failure shows what the
			// upgrade printed.
			assertEquals(out.toString(), 2, TableUtils.getActualIndices(table).size());
		} finally {
			// The binder and its tables are deleted even when the check fails.
			TestBinders.delete(binder);
		}
	}
}
