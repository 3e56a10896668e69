/*
 * Handles the console command that removes from the Quartz scheduler the triggers defined in a
 * scheduling XML file. execute uses the shared HibikiQuartz scheduler or, when getInstance throws
 * IllegalStateException, a local one. It then parses the file with an XMLSchedulingDataProcessor
 * whose scheduleJobs hook unschedules each loaded trigger instead of scheduling it, printing one
 * line per trigger. A local scheduler is shut down in the finally block, so it never outlives the
 * command.
 */
package jp.co.fenritia.hibiki.smartdb.tool.quartz;

import javax.xml.parsers.ParserConfigurationException;

import jline.ArgumentCompletor;
import jline.Completor;
import jline.FileNameCompletor;

import jp.co.fenritia.hibiki.quartz.embedded.HibikiQuartz;
import jp.co.fenritia.hibiki.smartdb.tool.Command;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.hibiki.smartdb.tool.Tool;

import org.apache.commons.lang.StringUtils;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.simpl.SimpleClassLoadHelper;
import org.quartz.xml.XMLSchedulingDataProcessor;

/**
 * Quartzのスケジュール設定を削除するナビゲータ
 */
public class DeleteCommand implements Command {

	@Override
	public void execute(final Console console, String[] args) {
		// Stays null unless a local scheduler is started here, so the finally block shuts down
		// only a scheduler this call created and leaves the shared instance running.
		Scheduler local = null;
		try {
			Scheduler q;
			try {
				q = HibikiQuartz.getInstance();
			} catch (final IllegalStateException e) {
				// start our own local quartz instance.
				q = local = QuartzCommands.createLocalScheduler();
			}

			// Arguments exclude the command word. {"schedule","from","jobs.xml"} joins to
			// "schedule from jobs.xml" and matches, giving file name "jobs.xml".
			// {"schedule","from"} joins to "schedule from" without the trailing space, so it goes
			// to the usage branch.
			if ((StringUtils.join(args, ' ')).startsWith("schedule from ")) {

				final String fileName = args[2];
				final Scheduler sched = q;
				final XMLSchedulingDataProcessor pro = new XMLSchedulingDataProcessor(
						new SimpleClassLoadHelper()) {
					// override from base class to change desired behavior: called once the
					// file's jobs and triggers are all loaded, instead of scheduling them
					protected void scheduleJobs(final Scheduler s) {

						for (final Trigger t : getLoadedTriggers()) {
							try {
								// unscheduleJob returns false when no trigger has that key; this
								// is reported as not found rather than as an error.
								if (sched.unscheduleJob(t.getKey())) {
									console.println("deleted trigger "
											+ t.getKey().getName() + " in group "
											+ t.getKey().getGroup());
								} else {
									console.println("trigger "
											+ t.getKey().getName() + " in group "
											+ t.getKey().getGroup() + " not found");
								}
							} catch (final SchedulerException e) {
								// A failure on one trigger is reported with its name and group,
								// and the loop continues with the remaining triggers.
								console.error(e, "failed to delete trigger", t
										.getKey().getName(), t.getKey()
										.getGroup());
							}

						}
					}
				};

				try {
					// Parsing the file loads its triggers, then the overridden scheduleJobs
					// unschedules them from q.
					pro.processFileAndScheduleJobs(fileName, q);

				} catch (final Exception e) {
					e.printStackTrace();
				}
			} else {
				// Any other input, including an empty argument array, prints the error and then
				// the usage text.
				console.error("tool.message.command.error");
				usage(console);
			}

		} catch (final SchedulerException e) {
			e.printStackTrace();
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

	}

	@Override
	public Completor getCompletions() {
		return new ArgumentCompletor(Tool.completors("delete", "schedule",
				"from", new FileNameCompletor()));
	}

	@Override
	public String getDescription() {
		return new MessageTool().get("delete.message.help", "BRD_Tool");
	}

	@Override
	public String getName() {
		return "delete";
	}

	@Override
	public void usage(final Console console) {
		console.message("delete.message.help");
		console.message("tool.message.usage", "delete schedule from <XML file>");
		console.println();

	}

}
