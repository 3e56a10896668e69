/*
 * Starts the framework from the shipped hibiki.xml once for the class. First it deletes every
 * sequence row named test.core.*, so the numbers expected from requireSequence hold on every run.
 * The tests read configured values and draw numbers through getNextSequentialNumber, including
 * draws from four threads at once.
 */
package jp.co.fenritia.insuite.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The framework started outside a web container with the shipped configuration, on the database.
 */
public class ApplicationTest {

	@BeforeClass
	public static void start() throws Exception {
		Application.terminate();
		System.setProperty("hibiki.conf", new File("src/main/webapp/WEB-INF/conf/hibiki.xml").getAbsolutePath());
		Application.init1();
		new DatabaseSessionQueryRunner().update("DELETE FROM TBL_HBK_SEQUENCE WHERE SEQ_NAME LIKE 'test.core.%'");
	}

	@AfterClass
	public static void stop() {
		Application.terminate();
		System.clearProperty("hibiki.conf");
	}

	@Test
	public void startsAndHandsOutConfiguredValuesAndSequentialNumbers() throws Exception {
		HibikiApplication app = Application.getHibikiApplication();
		assertFalse(app.getSystemDefault().getBoolean("system.insuite.enable"));
		// The data directory must resolve to hibiki-data under the user's home directory.
		assertEquals(new File(System.getProperty("user.home"), "hibiki-data").getAbsolutePath(), app.getDataDirectory());
		// The next two draws give 10001 and then 10001 + 20 = 10021, so the fourth argument acts
		// as the step here.
		SequentialNumber.requireSequence("test.core.id", 10001L, 999999999999999999L, 20L, false);
		assertEquals(10001L, app.getNextSequentialNumber("test.core.id"));
		assertEquals(10021L, app.getNextSequentialNumber("test.core.id"));
	}

	@Test
	public void cyclingSequenceWrapsAndOthersFailWhenExhaustedOrMissing() throws Exception {
		HibikiApplication app = Application.getHibikiApplication();
		// cycle runs from 1 to 2 and wraps back to 1. end allows only 1 and does not wrap, so its
		// second draw must fail.
		SequentialNumber.requireSequence("test.core.cycle", 1L, 2L, 1L, true);
		SequentialNumber.requireSequence("test.core.end", 1L, 1L, 1L, false);
		assertEquals(1L, app.getNextSequentialNumber("test.core.cycle"));
		assertEquals(2L, app.getNextSequentialNumber("test.core.cycle"));
		assertEquals(1L, app.getNextSequentialNumber("test.core.cycle"));
		assertEquals(1L, app.getNextSequentialNumber("test.core.end"));
		// Both an exhausted sequence and one never required must throw SQLException. The
		// AssertionError from fail is not caught here, so a draw that succeeds fails the test.
		for (String name : new String[] { "test.core.end", "test.core.missing" }) {
			try {
				app.getNextSequentialNumber(name);
				fail(name);
			} catch (SQLException expected) {
			}
		}
	}

	@Test
	public void concurrentCallersNeverGetTheSameNumber() throws Exception {
		final HibikiApplication app = Application.getHibikiApplication();
		// A hundred draws run over four threads. Each number must be new to the set, so any number
		// handed out twice fails the test.
		SequentialNumber.requireSequence("test.core.race", 1L, 999999999L, 1L, false);
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Long>> results = new ArrayList<Future<Long>>();
		for (int i = 0; i < 100; i++) {
			results.add(pool.submit(new Callable<Long>() {
				public Long call() throws Exception {
					return app.getNextSequentialNumber("test.core.race");
				}
			}));
		}
		Set<Long> numbers = new HashSet<Long>();
		for (Future<Long> f : results) {
			// f.get waits for each draw and rethrows any failure wrapped in an ExecutionException.
			assertTrue(numbers.add(f.get()));
		}
		pool.shutdown();
	}
}
