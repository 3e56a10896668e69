/*
 * Polls the job table on a fixed delay and starts one thread per runnable job, capping concurrent
 * jobs with a semaphore sized from configuration. For each job it takes a permit and a per-job
 * lock named from the job id, marks the bean RUNNING, and hands bean, watcher and lock to a worker
 * from WorkerFactory; workers return the permit through increaseIdleThread. While a configured
 * file exists under the data directory, no jobs are selected. terminate ends the loop by setting a
 * flag and waking the waiting thread, and getInstance keeps a single lazily created watcher.
 */
package jp.co.fenritia.hibiki.smartdb.background.worker;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jp.co.fenritia.hibiki.smartdb.background.JobManager;
import jp.co.fenritia.hibiki.smartdb.background.WorkerFactory;
import jp.co.fenritia.hibiki.smartdb.background.bean.JobBean;
import jp.co.fenritia.hibiki.smartdb.background.dao.JobDAO;
import jp.co.fenritia.hibiki.smartdb.background.service.JobService;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.LockManager;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;

import org.apache.axis.utils.StringUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Background job watcher.
 * 
 * Detects operation jobs, and deploys to available thread. 
 * default schedule: 1 minute
 * 
 */
public class JobWatcher implements Runnable {

	/**
	 * delay interval (ms).
	 */
	private final long delayInterval;

	/**
	 * job thread terminated flag.
	 */
	private boolean stopped;

	/**
	 * lock file.
	 */
	private final File lockFile;

	/** DAO class for application. */
	private final JobDAO dao = new JobDAO();

	/**
	 * Job lock name.
	 */
	private final static String LOCK_NAME = "BACKGROUND_JOB_";

	/**
	 * limits the number of jobs running at the same time.
	 */
	private final Semaphore jobExecSemaphore;

	/**
	 * Lock manager.
	 */
	private final LockManager lockManager = Application.getHibikiApplication()
			.getLockManager();

	/**
	 * singleton.
	 */
	private static JobWatcher singleton;

	/**
	 * system default.
	 */
	private final Configuration systemDefault = 
		Application.getHibikiApplication().getSystemDefault();
	
	/** Logger for BulkOperationWorker.*/
	private static final Log log = LogFactory.getLog(BulkOperationWorker.class);

	/**
	 * constructor.
	 * 
	 */
	private JobWatcher() {
		Integer maxNumOfJobs = null;
		try {
			// The configured value is only logged here, and only when it lies between 1 and 100.
			maxNumOfJobs = systemDefault 
					.getInteger("hibiki.brd.background.jobWatcher.jobNum");
			if (maxNumOfJobs != null
					&& maxNumOfJobs >= 1 && maxNumOfJobs <= 100) {

				log.info("hibiki.brd.background.jobWatcher.jobNum has been set to "
								+ maxNumOfJobs);
			}
		} catch (Exception e) {
			log.warn(
					"Error occured while initializing the constants for JobWatcher.",
					e);
		}

		// Null, non-positive or over-1000 values fall back to 1, so 500 is used as is (though not
		// logged) while 0 becomes 1.
		if (maxNumOfJobs == null || maxNumOfJobs <= 0 || maxNumOfJobs > 1000) {
			// default
			maxNumOfJobs = 1;
			log.info("hibiki.brd.background.jobWatcher.jobNum has been set to default value "
							+ maxNumOfJobs);
		}
		// One permit per job allowed to run at the same time.
		jobExecSemaphore = new Semaphore(maxNumOfJobs);
		// schedule
		int waitSecond = 0;
		try {
			// A missing key yields 60; if reading throws, waitSecond stays 0 and is replaced by 60
			// below.
			waitSecond = systemDefault
					.getInt("hibiki.brd.background.jobWatcher.watcherSleepTime", 60);
		} catch (Exception e) {
			log.warn(
					"Error occured while initializing the constants for JobWatcher.",
					e);
		}
		if (waitSecond <= 0) {
			// default to 1 min
			waitSecond = 60;
		}
		// For example 30 seconds gives a 30000 ms wait between passes.
		delayInterval = TimeUnit.SECONDS.toMillis(waitSecond);

		String path = null;
		try {
			path = systemDefault.getString("hibiki.brd.background.jobWatcher.lockFile");
		} catch (Exception e) {
			log.error("Fail to load the invalidation file path setting.", e);
		}

		// The path is resolved against the data directory, so the default is the file
		// background/stop inside it.
		if (StringUtils.isEmpty(path)) {
			path = "background/stop";
			if (log.isInfoEnabled()) {
				log.info("Use the default setting for the JobWatcher lock file.");
			}
		}
		lockFile = new File(Application.getHibikiApplication()
				.getDataDirectory(), path);

	}

	/**
	 * get JobWatcher instance.
	 * 
	 * @return JobWatcher
	 */
	public static JobWatcher getInstance() {
		// Created on the first call; later calls return the same watcher.
		if (singleton == null) {
			singleton = new JobWatcher();
		}
		return singleton;
	}

	@Override
	public void run() {
		log.info("JobWatcher thread started.");

		// Reset at start so the loop can run again after an earlier terminate.
		stopped = false;
		boolean needsLoggingInvalidation = true;
		// infinity loop scan jobs
		outer: while (true) {
			if (stopped) {
				log.info("JobWatcher thread terminated.");
				break outer;
			}
			try {
				// continue still passes through the finally block, so a paused loop waits
				// delayInterval instead of spinning.
				if (lockFile.exists()) {
					if (needsLoggingInvalidation && log.isInfoEnabled()) {
						log.info("The jobs won't be proccessed since the lock file exists.");
					}
					needsLoggingInvalidation = false;
					continue outer;
				}
				needsLoggingInvalidation = true;
				selectJob();
			} catch (Exception e) {
				// Errors are logged and the loop keeps polling on the next pass.
				log.error(
						"Error occured while processing the background jobs.", e);
			} finally {
				synchronized (this) {
					try {
						// The timed wait on this object is what terminate's notify cuts short;
						// interrupts are ignored.
						wait(delayInterval);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * select executable jobs, create threads and start them.
	 * @throws Exception 
	 */
	private void selectJob() throws Exception {

		List<JobBean> jobList = dao.selectJob();
		if (CollectionUtils.isEmpty(jobList)) {
			return;
		}
		for (JobBean bean : jobList) {
			// acquire a idle thread.
			boolean acquired = jobExecSemaphore.tryAcquire();
			if (!acquired) {
				// do not wait.
				break;
			}
			// get lock.
			ReadWriteLock lock = lockManager.getLock(LOCK_NAME
					+ bean.getJobId(), false,new JobService().getLockTimeout(bean.getJobType()));
			if (lock.tryLock()) {
				String hostname;
				try {
					hostname = InetAddress.getLocalHost().getHostName();
				} catch (UnknownHostException ex) {
					// When the host name cannot be resolved, this fixed name is recorded instead.
					hostname = "%%Unknown_Hostname%%";
				}
				// Only a job still in PREPARING gets a new begin time; jobs in other states keep
				// their earlier one.
				if (bean.getStatus() == JobManager.OperationStatus.PREPARING.intValue()) {
					// set begtime to sysdate
					bean.setBeginTime(new Date());
				}
				// job status
				bean.setStatus(JobManager.OperationStatus.RUNNING.intValue());
				// running on the server
				bean.setServerHostName(hostname);
				// increase execute times
				bean.setExecuteTimes(bean.getExecuteTimes() + 1);
				// These bean changes exist only in memory; the worker is expected to persist them.
				JobWorker worker = WorkerFactory
						.getInstance().getWorker(bean, this, lock);
				// Thread names combine worker class and job id, e.g. "CSVExportWorker-42".
				Thread thread = new Thread(worker, worker.getClass()
						.getSimpleName()
						+ "-" + bean.getJobId());
				// start thread
				thread.start();
			} else {
				// The lock is held elsewhere, so the permit taken above is given back rather than
				// lost.
				jobExecSemaphore.release();
			}
		}
	}

	/**
	 * release an idle thread slot.
	 */
	public void increaseIdleThread() {
		// Each call adds one permit, so it must be called once per started job to keep the
		// concurrency limit accurate.
		jobExecSemaphore.release();
	}

	/**
	 * terminate job monitor.
	 * 
	 */
	public void terminate() {
		stopped = true;
		synchronized (this) {
			// Notifying under the monitor wakes the sleeping loop, which sees stopped at the top
			// of its next iteration.
			notify();
		}
	}
}
