package jp.co.fenritia.hibiki.smartdb.scheduledjob.execute;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.Trigger;
import org.quartz.TriggerListener;

/**
 * Trigger listener that turns Quartz misfires into queued job records, so a misfired schedule
 * still gets an execute record.
 */
public class QuartzMisfireListener implements TriggerListener {

	public static final String NAME = QuartzMisfireListener.class
			.getSimpleName();

	@Override
	public void triggerFired(Trigger trigger, JobExecutionContext context) {
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * The trigger is never vetoed<br>
	 * Only the job schedule id will be stored in quartz db, and the actual scheduled job
	 * will be store in userdb JobTable.
	 */
	@Override
	public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
		// Returning false lets every fired trigger run.
		return false;
	}

	@Override
	public void triggerMisfired(Trigger trigger) {

		JobDataMap dataMap = trigger.getJobDataMap();
		long jobScheduleId = dataMap
				.getLong("jobScheduleId");

		// enqueue record, scheduled fire date is the next fire date
		JobQueue.enqueue(jobScheduleId, trigger.getNextFireTime());
	}

	@Override
	public void triggerComplete(Trigger trigger, JobExecutionContext context,
			Trigger.CompletedExecutionInstruction triggerInstructionCode) {
	}

}
