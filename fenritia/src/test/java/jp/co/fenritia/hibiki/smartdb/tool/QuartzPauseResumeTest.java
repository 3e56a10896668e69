/*
 * Before each test, an in-memory Quartz scheduler is built and installed as HibikiQuartz's
 * instance through its private static setInstance. After each test, the instance is cleared and
 * the scheduler is shut down. Each test runs the tool's pause or resume command on a job or
 * trigger that was never scheduled, captures the console output in a StringWriter, and expects the
 * group and name followed by a missing marker.
 */
package jp.co.fenritia.hibiki.smartdb.tool;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Properties;

import jline.ConsoleReader;
import jline.UnsupportedTerminal;
import jp.co.fenritia.hibiki.quartz.embedded.HibikiQuartz;
import jp.co.fenritia.hibiki.smartdb.tool.quartz.PauseCommand;
import jp.co.fenritia.hibiki.smartdb.tool.quartz.ResumeCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The command-line tool's Quartz pause and resume commands, on a job or trigger that the
 * scheduler does not have.
 */
public class QuartzPauseResumeTest {

	/**
	 * The scheduler is set up again before each test, so no test sees another test's state.
	 */
	private Scheduler scheduler;

	@Before
	public void install() throws Exception {
		Properties props = new Properties();
		// The instance name, a single worker thread and a RAMJobStore keep the scheduler in memory
		// with nothing scheduled, so any name a command asks about is absent.
		props.setProperty("org.quartz.scheduler.instanceName", "QuartzPauseResumeTest");
		props.setProperty("org.quartz.threadPool.threadCount", "1");
		props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		scheduler = new StdSchedulerFactory(props).getScheduler();
		setInstance(scheduler);
	}

	@After
	public void uninstall() throws Exception {
		// The instance is cleared before shutdown so that nothing running later finds a scheduler
		// that has stopped.
		setInstance(null);
		scheduler.shutdown();
	}

	// the scheduler the commands find, as the application installs it
	private static void setInstance(Scheduler s) throws Exception {
		// setInstance is private, so it is called through reflection with a null target because it
		// is static.
		Method m = HibikiQuartz.class.getDeclaredMethod("setInstance", Scheduler.class);
		m.setAccessible(true);
		m.invoke(null, s);
	}

	private static String run(Command command, String... args) throws Exception {
		StringWriter out = new StringWriter();
		// The console reads from an empty stream, so a command that prompts receives no input.
		// UnsupportedTerminal keeps jline from driving a real terminal, and all output goes to the
		// StringWriter.
		Console console = new Console(new ConsoleReader(new ByteArrayInputStream(new byte[0]), out, null, new UnsupportedTerminal()));
		command.execute(console, args);
		// Trimming drops the trailing line break so the result can be compared as one line.
		return out.toString().trim();
	}

	@Test
	public void pausedTriggerThatDoesNotExistIsShownMissing() throws Exception {
		// The arguments follow the tool's word order: the kind, the name, "in", "group", then the
		// group name. The output shows them as group/name.
		assertEquals("nogroup/nosuch ** MISSING **", run(new PauseCommand(), "trigger", "nosuch", "in", "group", "nogroup"));
	}

	@Test
	public void pausedJobThatDoesNotExistIsShownMissing() throws Exception {
		assertEquals("nogroup/nosuch ** MISSING **", run(new PauseCommand(), "job", "nosuch", "in", "group", "nogroup"));
	}

	@Test
	public void resumedTriggerThatDoesNotExistIsShownMissing() throws Exception {
		assertEquals("nogroup/nosuch ** MISSING **", run(new ResumeCommand(), "trigger", "nosuch", "in", "group", "nogroup"));
	}

	@Test
	public void resumedJobThatDoesNotExistIsShownMissing() throws Exception {
		assertEquals("nogroup/nosuch ** MISSING **", run(new ResumeCommand(), "job", "nosuch", "in", "group", "nogroup"));
	}
}
