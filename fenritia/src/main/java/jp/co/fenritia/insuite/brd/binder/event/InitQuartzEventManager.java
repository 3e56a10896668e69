/*
 * Web application listener that runs the fail-over scheduler prepared by InitQuartz on a thread
 * named "FailOverHibikiQuartz" at startup. At shutdown it asks the scheduler to terminate and then
 * waits for that thread to end. Startup errors are logged and not rethrown.
 */
package jp.co.fenritia.insuite.brd.binder.event;

import javax.servlet.ServletContext;

import jp.co.fenritia.hibiki.quartz.embedded.HibikiQuartz;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.WebApplicationListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;

public class InitQuartzEventManager implements WebApplicationListener {
	private static Log log = LogFactory.getLog(InitQuartz.class);

	private Thread quartzFailOverThread;

	public void init(HibikiApplication hibiki) throws Exception {
		Scheduler quartz = HibikiQuartz.getInstance();
		// The thread starts only when a HibikiQuartz instance exists and the server is not
		// standalone; it runs InitQuartz.quartzFailOver, which InitQuartz.init must already have
		// set.
		if (quartz != null && !hibiki.isStandAlone()) {
			quartzFailOverThread = new Thread(InitQuartz.quartzFailOver, "FailOverHibikiQuartz");
			quartzFailOverThread.start();
		}
	}

	public void terminate() {
		if (InitQuartz.quartzFailOver != null) {
			// The scheduler is told to stop before the join, because the untimed join below blocks
			// until the thread's run method returns.
			InitQuartz.quartzFailOver.terminate();
		}
		if (quartzFailOverThread != null) {
			// An interrupt during the wait is swallowed, and shutdown continues without waiting
			// further.
			try { quartzFailOverThread.join(); } catch (InterruptedException e) {}
		}
	}
	
	/* (non-Javadoc)
	 * @see jp.co.fenritia.insuite.system.WebApplicationListener#webApplicationInitialized(javax.servlet.ServletContext)
	 */
	@Override
	public void webApplicationInitialized(ServletContext context) {
		HibikiApplication hibiki = Application.getHibikiApplication();
		try {
			init(hibiki);
		} catch (Exception e) {
			// Only the exception's string form is logged, not its stack trace, and the web
			// application keeps starting.
			log.error("failed to initialize Quartz module," + e);
		}
	}

	/* (non-Javadoc)
	 * @see jp.co.fenritia.insuite.system.WebApplicationListener#webApplicationDestroyed(javax.servlet.ServletContext)
	 */
	@Override
	public void webApplicationDestroyed(ServletContext context) {
		terminate();
	}

}
