/*
 * Handles the console command that resumes a paused trigger, job or trigger group in the Quartz
 * scheduler and then prints the state. It uses the pause command's argument forms. The scheduler
 * is the shared HibikiQuartz instance or, when getInstance throws IllegalStateException, a local
 * one created here and shut down in the finally block.
 */
package jp.co.fenritia.hibiki.smartdb.tool.quartz;

import jline.Completor;
import jline.SimpleCompletor;

import jp.co.fenritia.hibiki.quartz.embedded.HibikiQuartz;
import jp.co.fenritia.hibiki.smartdb.tool.Command;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;

import org.apache.commons.lang.StringUtils;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * Quartzにおける一時停止を解除する
 */
public class ResumeCommand implements Command {

	@Override
	public void execute(final Console console, final String[] args) {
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

			// Five tokens with "in" and "group" at positions 2 and 3 select a single trigger or
			// job. For example, {"job","cleanup","in","group","jobs"} resumes job cleanup in group
			// jobs.
			if (args.length == 5 && "in".equals(args[2])
					&& "group".equals(args[3])) {

				final String name = args[1];
				final String groupName = args[4];

				if ("trigger".equals(args[0])) {
					final TriggerKey key = new TriggerKey(name, groupName);
					q.resumeTrigger(key);
					// Reading the trigger back after resuming lets the printed state show whether
					// it left PAUSED. A null means no trigger has that key, and MISSING is printed
					// instead.
					final Trigger t = q.getTrigger(key);
					if (t == null) {
						QuartzCommands.printMissing(console, groupName, name);
						return;
					}
					QuartzCommands.printTriggerDetail(console, t, q
							.getTriggerState(key));
					return;

				} else if ("job".equals(args[0])) {
					final JobKey key = new JobKey(name, groupName);
					q.resumeJob(key);
					final JobDetail d = q.getJobDetail(key);
					if (d == null) {
						QuartzCommands.printMissing(console, groupName, name);
						return;
					}
					QuartzCommands.printJobDetail(console, d);
					return;

				}

			}

			// Also reached when the five-token form names neither trigger nor job.
			// {"trigger","group","batch"} resumes every trigger in group batch and lists each of
			// them.
			if (joined.startsWith("trigger group") && args.length > 2) {
				final String groupName = args[2];

				q.resumeTriggers(GroupMatcher.triggerGroupEquals(groupName));
				QuartzCommands.printTriggerGroup(console, q, groupName);
				return;

			}

			// Any other input, including an empty argument array, ends here with the error and the
			// usage text.
			console.error("tool.message.command.error");
			usage(console);

		} catch (final SchedulerException e1) {
			e1.printStackTrace();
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

	@Override
	public Completor getCompletions() {
		return new SimpleCompletor(new String[] { "resume trigger group",
				"resume trigger" });
	}

	@Override
	public String getDescription() {
		return new MessageTool().get("resume.message.help", "BRD_Tool");
	}

	@Override
	public String getName() {
		return "resume";
	}

	@Override
	public void usage(final Console console) {
		console.message("resume.message.help");
		console.message("tool.message.usage", "resume trigger|job <name> in group <group> | resume trigger group <group>");
		console.println();
	}

}
