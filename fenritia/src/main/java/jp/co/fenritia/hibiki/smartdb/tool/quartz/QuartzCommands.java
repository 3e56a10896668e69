/*
 * Provides shared helpers for the Quartz console commands: a scheduler bound to the Hibiki job
 * store, printers for jobs, triggers and trigger groups, and the list and import commands. execute
 * prefers the shared HibikiQuartz scheduler and falls back to createLocalScheduler, shutting down
 * only the local one. The print methods read from the scheduler or objects passed in, so the
 * output shows what is stored at the time of the call.
 */
package jp.co.fenritia.hibiki.smartdb.tool.quartz;

import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.hibiki.quartz.embedded.HibikiQuartz;
import jp.co.fenritia.hibiki.smartdb.tool.Command;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.Main;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.simpl.SimpleClassLoadHelper;
import org.quartz.xml.XMLSchedulingDataProcessor;

/**
 * Quartz関係のコマンドの共通処理
 */
public class QuartzCommands {

	/**
	 * Hibikiのジョブストアに接続したローカルのQuartzスケジューラを生成する
	 * 
	 * @return Quartzスケジューラ
	 * @throws SchedulerException
	 */
	static Scheduler createLocalScheduler() throws SchedulerException {
		// The only property set is the location of the Hibiki XML. It is given as an absolute path
		// so that it does not depend on the current working directory.
		final Properties props = new Properties();
		props.put("org.quartz.dataSource.hibikidb.xmlFile",
				Main.findHibikiXml().getAbsolutePath());
		return HibikiQuartz.connectToHibikiJobStore(props);
	}

	/**
	 * 指定したグループ名に紐付くトリガーを出力する
	 * 
	 * @param console
	 * @param q
	 * @param groupName
	 */
	static void printTriggerGroup(final Console console, final Scheduler q, final String groupName) {
		try {
			// Trigger and state are fetched per key. A SchedulerException on any key stops the
			// listing and is reported on the console instead of being thrown.
			for (final TriggerKey key : q
					.getTriggerKeys(GroupMatcher.triggerGroupEquals(groupName))) {
				final Trigger t = q.getTrigger(key);
				final Trigger.TriggerState state = q.getTriggerState(key);
				printTriggerDetail(console, t, state);
			}
			console.println();
		} catch (final SchedulerException e) {
			console.error(e, "failed to list trigger group", groupName);
		}
	}

	/**
	 * ジョブの状態を出力する
	 * 
	 * @param console
	 * @param d
	 */
	static void printJobDetail(final Console console, final JobDetail d) {
		// Prints a header of group/name and the job class name. Each job data entry follows, with
		// the key right-aligned in 30 columns and the value in 45.
		console.println(String.format("%s/%s (%s)", d.getKey().getGroup(), d
				.getKey().getName(), d.getJobClass().getName()));
		final JobDataMap dm = d.getJobDataMap();
		for (final String s : dm.getKeys()) {
			console.println(String.format("%30s:%45s", s, dm.get(s)));
		}
	}

	/**
	 * Prints a trigger or job that the scheduler does not have, with the word printTriggerDetail
	 * uses for state NONE.
	 */
	static void printMissing(final Console console, final String groupName, final String name) {
		console.println(String.format("%s/%s ** MISSING **", groupName, name));
	}

	/**
	 * トリガーの状態を出力する
	 * 
	 * @param console
	 * @param t
	 * @param state
	 */
	static void printTriggerDetail(final Console console, final Trigger t,
			final Trigger.TriggerState state) {

		String status = "";

		// NORMAL leaves the status empty, so healthy triggers print no marker. NONE, which Quartz
		// reports for an unknown key, prints the same MISSING marker as printMissing. Any other
		// state prints its enum name between asterisks.
		if (state != Trigger.TriggerState.NORMAL) {
			switch (state) {
			case BLOCKED:
				status = "** BLOCKED **";
				break;
			case COMPLETE:
				status = "** COMPLETE **";
				break;
			case ERROR:
				status = "** ERROR **";
				break;
			case NONE:
				status = "** MISSING **";
				break;
			case PAUSED:
				status = "** PAUSED **";
				break;
			default:
				status = "** " + state + " **";
			}

		}

		// Trigger nightly in group batch, for job cleanup in group jobs, in state PAUSED prints
		// "batch/nightly (jobs/cleanup) ** PAUSED **".
		console.println(String.format("%s/%s (%s/%s) %s", t.getKey()
				.getGroup(), t.getKey().getName(),
				t.getJobKey().getGroup(), t.getJobKey().getName(), status));
		if (t instanceof CronTrigger) {
			final CronTrigger c = (CronTrigger) t;
			console.println(" cron: " + c.getCronExpression());
		}
		if (t instanceof SimpleTrigger) {
			final SimpleTrigger s = (SimpleTrigger) t;
			// With an interval of 90000 ms, formatDurationWords with leading and trailing zero
			// units suppressed prints "fires every 1 minute 30 seconds".
			if (s.getRepeatInterval() > 0) {
				console.println(" fires every "
						+ DurationFormatUtils.formatDurationWords(
								s.getRepeatInterval(), true, true));
			}
			// A positive repeat count prints progress such as "fired 2 / 5 times". A count of zero
			// or below, as for indefinite repetition, prints only the times fired.
			if (s.getRepeatCount() > 0) {
				console.println(" fired " + s.getTimesTriggered() + " / "
						+ s.getRepeatCount() + " times ");
			} else {
				console.println(" fired " + s.getTimesTriggered() + " times");
			}

		}
		console.println(" started at: " + t.getStartTime());

		if (t.getEndTime() != null) {
			console.println(" ends at: " + t.getEndTime());
		}

		if (t.getPreviousFireTime() != null) {
			console.println(" fired last at: " + t.getPreviousFireTime());
		}
		console.println(" fires next at: " + t.getNextFireTime());

		// print trigger data
		final JobDataMap dm = t.getJobDataMap();
		for (final String s : dm.getKeys()) {
			console.println(String.format("%30s:%45s", s, dm.get(s)));
		}

	}

	/**
	 * Quartz関連のコマンドを実行する
	 * 
	 * @param console
	 * @param commandType
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	public static void execute(final Console console, final Command commandType,
			String[] args) {

		Scheduler local = null;
		try {
			Scheduler q;
			try {
				q = HibikiQuartz.getInstance();
			} catch (final IllegalStateException e) {
				// start our own local quartz instance.
				q = local = QuartzCommands.createLocalScheduler();
			}

			final String joined = StringUtils.join(args, ' ');

			// Dispatch uses the command's name and the exact joined arguments. A list request
			// matching none of these branches falls through to the import check below and ends in
			// the error and usage output.
			if ("list".equals(commandType.getName())) {
				if ("trigger groups".equals(joined)) {
					// The paused group set is read once, and each group name found in it gets a
					// PAUSED marker appended.
					final Set<String> paused = q.getPausedTriggerGroups();
					for (String g : q.getTriggerGroupNames()) {
						if (paused.contains(g)) {
							g += " ** PAUSED **";
						}
						console.println(g);
					}
					return;

				} else if ("job groups".equals(joined)) {
					for (final String g : q.getJobGroupNames()) {
						console.println(g);
					}
					return;

				} else if ("paused trigger groups".equals(joined)) {
					final Set<String> paused = q.getPausedTriggerGroups();
					for (String g : paused) {
						if (paused.contains(g)) {
							g += " ** PAUSED **";
						}
						console.println(g);
					}
					return;

				} else if ("paused triggers".equals(joined)) {
					// Walks every trigger group and every key in it. It prints only triggers whose
					// current state is PAUSED, each followed by a blank line.
					for (final String g : q.getTriggerGroupNames()) {
						for (final TriggerKey key : q
								.getTriggerKeys(GroupMatcher.triggerGroupEquals(g))) {
							if (q.getTriggerState(key) == Trigger.TriggerState.PAUSED) {
								printTriggerDetail(console, q.getTrigger(key),
										Trigger.TriggerState.PAUSED);
								console.println();
							}
						}
					}
					return;

				} else if (joined.startsWith("jobs in group") && args.length > 3) {
					final String groupName = args[3];

					for (final JobKey key : q.getJobKeys(GroupMatcher
							.jobGroupEquals(groupName))) {
						final JobDetail d = q.getJobDetail(key);
						printJobDetail(console, d);
					}
					console.println();
					return;

				} else if (joined.startsWith("triggers in group") && args.length > 3) {

					printTriggerGroup(console, q, args[3]);
					return;

				}

			}

			if ("import".equals(commandType.getName())) {
				final String fileName = args[2];

				final XMLSchedulingDataProcessor pro = new XMLSchedulingDataProcessor(
						new SimpleClassLoadHelper()) {
					// override from base class to change desired behavior
					@SuppressWarnings("javadoc")
					@Override
					public void scheduleJobs(final Scheduler sched)
							throws SchedulerException {

						// The base class schedules the loaded jobs and triggers first, and only
						// afterwards are they printed, so the output confirms what was stored.
						super.scheduleJobs(sched);

						for (final JobDetail job : getLoadedJobs()) {
							printJobDetail(console, job);
						}
						for (Trigger t : getLoadedTriggers()) {
							// Each loaded trigger is replaced by the stored copy, so the printed
							// state and fire times come from the scheduler rather than from the
							// parsed file.
							t = sched.getTrigger(t.getKey());
							printTriggerDetail(console, t,
									sched.getTriggerState(t.getKey()));
						}

					}
				};

				try {
					pro.processFileAndScheduleJobs(fileName, q);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			} else {
				console.error("tool.message.command.error");
				commandType.usage(console);
			}
		} catch (final SchedulerException e1) {
			e1.printStackTrace();
		} catch (final ParserConfigurationException e) {
			e.printStackTrace();
		} finally {
			try {
				if (local != null) {
					local.shutdown();
				}
			} catch (final SchedulerException e) {
			}
		}
		return;

	}

}
