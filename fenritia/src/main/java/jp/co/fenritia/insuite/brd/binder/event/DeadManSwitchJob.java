package jp.co.fenritia.insuite.brd.binder.event;

import jp.co.fenritia.hibiki.quartz.JobDataMapUtil;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.ping.PingResponder;
import jp.co.fenritia.insuite.system.ping.Pong;

import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

/**
 * Server only side.
 * Dead man switch for the Quartz scheduler: a trigger fetches
 * {@link jp.co.fenritia.insuite.brd.binder.event.DeadManSwitchAction} every minute, which touches the lock.
 */
public class DeadManSwitchJob implements Job {
	// Name of the ReadWriteLock for DeadManSwitch
	static final String lockName =
			"Dead man switch: smartdb.system " + DeadManSwitchJob.class.getSimpleName();
	
	@Deprecated
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		
		try {
			// take the lock, or refresh it if it is already held
			ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock(lockName, false, 1L);
			if (!lock.tryLock()) {
				lock.update();
			}
		} catch (Exception e) {
			LogFactory.getLog(this.getClass()).warn("failed to lock or update the dead man switch", e);
		}
		
		// wake up threads waiting on this class
		synchronized (DeadManSwitchJob.class) {
			DeadManSwitchJob.class.notifyAll();
		}
	}
	
	/**
	 * A missing trigger and a trigger without ignoreServiceUnavailable=true are both turned into
	 * SchedulerException, so the catch below rebuilds the trigger in either case, as it does when
	 * getTrigger itself fails.
	 */
	static void checkSchedule(Scheduler quartz) throws SchedulerException {
		try {
			Trigger detail = quartz.getTrigger(new TriggerKey(DeadManSwitchJob.class.getSimpleName(), InitQuartz.JOB_GROUP_SMARTDB_SYSTEM));
			if (detail == null) {
				throw new SchedulerException("missing");
			}
			if (!JobDataMapUtil.getBoolean(detail.getJobDataMap(), "ignoreServiceUnavailable", /*default*/false)) {
				throw new SchedulerException("need to set ignoreServiceUnavailable");
			}
		} catch (SchedulerException e) {
			// The key must match the one looked up above. The trigger runs the FetchUrlJob every
			// minute against BRDTimerDeadManSwitch.do.
			Trigger deadManTrigger = TriggerBuilder.newTrigger()
				.withIdentity(DeadManSwitchJob.class.getSimpleName(), InitQuartz.JOB_GROUP_SMARTDB_SYSTEM)
				.forJob(InitQuartz.JOB_NAME_FETCH_URL_JOB, InitQuartz.JOB_GROUP_SMARTDB_SYSTEM)
				.withSchedule(SimpleScheduleBuilder.repeatMinutelyForever())
				.usingJobData("relativeUrl", "BRDTimerDeadManSwitch.do")
				.usingJobData("ignoreServiceUnavailable", true)
				.build();

			// The old trigger is removed first, because scheduling a trigger whose key already
			// exists fails in Quartz.
			quartz.unscheduleJob(deadManTrigger.getKey());
			quartz.scheduleJob(deadManTrigger);				
		}
	}

	static PingResponder makePingResponder() {
		// Grace period: 2*60*1000 = 120000 ms after the responder is created, a free lock still
		// counts as healthy.
		final long liveFrom = System.currentTimeMillis() + 2*60*1000; // 2 minutes later on
		
		return new PingResponder("Quartz Scheduler") {
			
			public Pong check() throws Exception {
				ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock(lockName, true, 2*60);
				try {
					// If the probe can take the lock, nobody holds it, meaning the switch has not
					// been refreshed.
					if (lock.tryLock()) {
						if (System.currentTimeMillis() > liveFrom) {
							// the lock was free, so nobody keeps the dead man switch updated
							return new Pong(false, getCheckTarget() + ": " + lockName);
						}
						// not good, but the server has just started
						return new Pong(true, getCheckTarget() + ": not good, but too soon after server start");
					}
				} finally {
					lock.unlock();
				}

				// The probe could not take the lock, so the switch is being kept alive.
				return new Pong(true, getCheckTarget().toString());
			}
		};
	}
}
