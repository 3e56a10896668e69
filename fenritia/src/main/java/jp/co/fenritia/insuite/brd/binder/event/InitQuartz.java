/*
 * Sets up the fail-over Quartz scheduler on servers that are not standalone. While holding the
 * "InitQuartz" lock, it installs the scheduler, creates the Quartz tables when qrtz_locks is
 * absent, and makes sure a durable FetchUrlJob exists with the current context path. It then has
 * DeadManSwitchJob check its trigger and registers its ping responder. The static quartzFailOver
 * it stores is later run on a thread by InitQuartzEventManager, so init must come first.
 */
package jp.co.fenritia.insuite.brd.binder.event;

import java.sql.Connection;

import jp.co.fenritia.hibiki.quartz.CreateQuartzTables;
import jp.co.fenritia.hibiki.quartz.HibikiConnectionProvider;
import jp.co.fenritia.hibiki.quartz.embedded.FailOverQuartzScheduler;
import jp.co.fenritia.hibiki.quartz.embedded.HibikiQuartz;
import jp.co.fenritia.hibiki.quartz.fetch.FetchUrlJob;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.ping.PingResponder;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

public class InitQuartz {
	private static Log log = LogFactory.getLog(InitQuartz.class);
	
	public static final String JOB_GROUP_SMARTDB_SYSTEM = "smartdb.system";
	public static final String JOB_NAME_FETCH_URL_JOB = FetchUrlJob.class.getSimpleName();

	protected static FailOverQuartzScheduler quartzFailOver;
	
	/**
	 * Installs the fail-over Quartz scheduler and registers the system jobs.
	 */
	public static void init(HibikiApplication hibiki) throws Exception {
		// Standalone servers return at once, leaving quartzFailOver null.
		if (hibiki.isStandAlone()) {
			return;
		}

		ReadWriteLock lock = hibiki.getLockManager().getLock("InitQuartz");
		lock.lock();
		try {
			quartzFailOver = new FailOverQuartzScheduler();
			quartzFailOver.setConnectionProvider(new HibikiConnectionProvider(hibiki));

			quartzFailOver.install();
			
			// Create Quartz Tables
			if (!TableUtils.tableExists("qrtz_locks")) {
				Connection conn = hibiki.getDBConnection();
				try {
					(new CreateQuartzTables()).createAllTables();
				} finally {
					if (conn != null) {
						// The connection is closed even when table creation throws.
						conn.close();
					}
				}
			}
			
			Scheduler quartz = HibikiQuartz.getInstance();
			
			String wsCp = hibiki.getSystemDefault().getString("system.webservice.contextUrl");
			wsCp = getEnsureContextURL(wsCp);
			String cp = (!wsCp.equals("")) ? wsCp : hibiki.getConfigurations().getSystemConfig().getContextUrl();
			try {
				JobDetail detail = quartz.getJobDetail(new JobKey(JOB_NAME_FETCH_URL_JOB, JOB_GROUP_SMARTDB_SYSTEM));
				// A missing job, a stale contextPath, and a SchedulerException from the lookup
				// itself all reach the catch, where addJob with replace set to true overwrites any
				// stored job.
				if (detail == null || !cp.equals(detail.getJobDataMap().get("contextPath"))) {
					// replace a missing or misconfigured job
					throw new SchedulerException("missing or misconfigured job");
				}
			} catch (SchedulerException e) {
				JobDetail detail = JobBuilder.newJob(FetchUrlJob.class)
						.withIdentity(JOB_NAME_FETCH_URL_JOB, JOB_GROUP_SMARTDB_SYSTEM)
						.storeDurably()
						.usingJobData("contextPath", cp)
						.build();
				quartz.addJob(detail, true);
			}
			try {
				DeadManSwitchJob.checkSchedule(quartz);
			} catch (Exception e) {
				// A failed trigger check is only logged, so the ping responder is still
				// registered.
				log.warn("failed to check for the DeadManSwitchJob", e);
			}

			PingResponder.register(DeadManSwitchJob.makePingResponder());
		} finally {
			lock.unlock();
		}
	}
	
	private static String getEnsureContextURL(String contextUrl) {
		String ensured = StringUtils.stripToEmpty(contextUrl);
		// Null or blank input gives "", input already ending in "/" is returned as is, and
		// anything else gets "/" appended.
		if (StringUtils.isBlank(contextUrl)) {
			ensured = "";
		} else if (contextUrl.endsWith("/")) {
			ensured = contextUrl;
		} else {
			ensured = contextUrl + "/";
		}
		
		return ensured;
	}
}
