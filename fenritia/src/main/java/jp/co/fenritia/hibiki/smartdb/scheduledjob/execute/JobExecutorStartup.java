package jp.co.fenritia.hibiki.smartdb.scheduledjob.execute;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.WebApplicationListener;

/**
 * Listener for starting {@link JobExecutor}
 * <br>
 * If it is in fail-over mode, The thread will be created
 * when the web application is started.
 *
 */
public class JobExecutorStartup implements WebApplicationListener {

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.fenritia.insuite.system.WebApplicationListener#webApplicationDestroyed
	 * (javax.servlet.ServletContext)
	 */
	@Override
	public void webApplicationDestroyed(ServletContext context) {

	}

	/*
	 * (非 Javadoc)
	 *
	 * @see jp.co.fenritia.insuite.system.WebApplicationListener#
	 * webApplicationInitialized(javax.servlet.ServletContext)
	 */
	@Override
	public void webApplicationInitialized(ServletContext context) {

		// start() itself skips the thread when fail-over mode is OFF; the thread is registered
		// either way.
		JobExecutor jobExecutor = JobExecutor.getInstance();
		jobExecutor.start();

		Application.getHibikiApplication().registerDaemonThread(jobExecutor);

	}

}
