/*
 * Holds two tests of the fetch Response. The first writes a response XML under target that
 * schedules a later fetch, runs FetchUrlJob on it once through an in-memory Quartz scheduler, and
 * waits for the job to store a trigger for the next URL. The second checks that a start time given
 * as Date.toString text is read back as the same instant under the Japanese default locale.
 */
package jp.co.fenritia.hibiki.quartz.fetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.junit.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * A fetched response's schedule, read and stored as the timer notifications' FetchUrlJob does.
 */
public class FetchUrlJobTest {

	@Test
	public void fetchScheduleOfResponseIsStored() throws Exception {
		String next = new File("target/fetch-next.xml").getAbsoluteFile().toURI().toString();
		File first = new File("target/fetch-first.xml");
		Response response = new Response();
		response.setStatus("ok");
		// The start lies one hour ahead, in Date.toString form, so the stored trigger cannot have
		// fired and gone before it is looked up.
		response.addFetch(next, "fetchTest", null, new Date(System.currentTimeMillis() + 3600000L).toString(), null, 0, 0);
		Writer out = new FileWriter(first);
		try {
			ResponseXML.writeXML(response, out);
		} finally {
			out.close();
		}

		Properties props = new Properties();
		props.setProperty("org.quartz.scheduler.instanceName", "FetchUrlJobTest");
		props.setProperty("org.quartz.threadPool.threadCount", "1");
		props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		Scheduler scheduler = new StdSchedulerFactory(props).getScheduler();
		try {
			// stored durably, as InitQuartz stores it
			JobDetail job = JobBuilder.newJob(FetchUrlJob.class).withIdentity("FetchUrlJob", "fetchTest")
					.storeDurably().build();
			scheduler.addJob(job, true);
			Trigger trigger = TriggerBuilder.newTrigger().withIdentity("first", "fetchTest").forJob(job)
					.usingJobData(FetchUrlJob.DATA_MAP_URL, first.getAbsoluteFile().toURI().toString())
					.startNow().build();
			scheduler.scheduleJob(trigger);
			scheduler.start();
			TriggerKey key = new TriggerKey(next, "fetchTest");
			// Polls at most 100 times, 100 ms apart, which is about ten seconds, for the trigger
			// keyed by the next URL in group fetchTest.
			for (int i = 0; i < 100 && scheduler.getTrigger(key) == null; i++) {
				Thread.sleep(100);
			}
			assertNotNull(scheduler.getTrigger(key));
		} finally {
			scheduler.shutdown(true);
		}
	}

	@Test
	public void startTimeIsReadOnJapaneseServer() throws Exception {
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.JAPAN);
		try {
			// Truncated to whole seconds, so 1234567 ms becomes 1234000, because the toString text
			// carries no milliseconds and the equality would otherwise fail.
			Date start = new Date(System.currentTimeMillis() / 1000 * 1000 + 3600000L);
			Response response = new Response();
			response.addFetch("http://localhost/next", "fetchTest", null, start.toString(), null, 0, 0);
			assertEquals(start, response.getScheduledFetches().get(0).getStartTime());
		} finally {
			Locale.setDefault(saved);
		}
	}
}
