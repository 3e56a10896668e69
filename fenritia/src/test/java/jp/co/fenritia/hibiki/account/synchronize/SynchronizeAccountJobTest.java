/*
 * Checks that SynchronizeAccountJob.sync copies an account change only after the groupware server
 * reports a newer last-change time for the account tables. Class setup starts the test
 * application, then runs the groupware server as a separate java process on port 9293 against the
 * local MariaDB database, and waits until it answers. The test runs sync twice, changes a member
 * row, runs sync again and reads the copied name back. A finally block restores the row and syncs
 * once more. The query and update helpers each open and close a database session of their own.
 */
package jp.co.fenritia.hibiki.account.synchronize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import jp.co.fenritia.insuite.common.client.InsuiteApiUtil;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scheduled account synchronization as its Quartz job runs it: it asks the groupware stand-in
 * (stubs/src/groupware/java/InfoCardImageServer.java, on port 9293 as the test configuration names it) for the last
 * change of the account tables and copies a changed account only when that time moved.
 */
public class SynchronizeAccountJobTest {

	private static Process server;

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
		String jar = System.getProperty("user.home")
				+ "/.m2/repository/org/mariadb/jdbc/mariadb-java-client/2.7.12/mariadb-java-client-2.7.12.jar";
		server = new ProcessBuilder("java", "-cp", jar,
				new File("../stubs/src/groupware/java/InfoCardImageServer.java").getAbsolutePath(), "9293", "target/photos",
				"jdbc:mariadb://localhost:3306/hibiki").inheritIO().start();
		// Waits at most 60 rounds of one second, taking a non-null last-modified time as the sign
		// that the server answers; if it never does, setup goes on and the test fails later.
		for (int i = 0; i < 60 && InsuiteApiUtil.getInsuiteAccountLastModified() == null; i++) {
			Thread.sleep(1000);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			server.destroy();
		} finally {
			TestApplication.stop();
		}
	}

	private static String query(String sql, Object... binds) throws Exception {
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			return new DatabaseSessionQueryRunner(db).query(sql, new ImprovedScalarHandler<String>(String.class), binds);
		} finally {
			db.close();
		}
	}

	private static void update(String sql, Object... binds) throws Exception {
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			new DatabaseSessionQueryRunner(db).updateAtomically(sql, binds);
		} finally {
			db.close();
		}
	}

	@Test
	public void changedAccountIsCopiedOnceTheGroupwareReportsTheChange() throws Exception {
		SynchronizeAccountJob job = new SynchronizeAccountJob();
		// This first run catches up on any change left from earlier runs, so the assertion below
		// can expect nothing new.
		job.sync(false);
		assertFalse("nothing changed since the last run", job.sync(false));
		// the table update time has a resolution of a second
		Thread.sleep(1100);
		update("update IS_MEMBER set NAME=? where USER_ID=?", "田中 次郎 (異動)", "tanaka");
		try {
			assertTrue(job.sync(false));
			assertEquals("田中 次郎 (異動)", query("select NAME from SYN_HBK_ACCOUNT where LOGIN_ID=?", "tanaka"));
		} finally {
			// The restore waits past the one-second resolution again, so its change falls in a
			// later second and the closing sync copies the original name back.
			Thread.sleep(1100);
			update("update IS_MEMBER set NAME=? where USER_ID=?", "田中 次郎", "tanaka");
			job.sync(false);
		}
	}
}
