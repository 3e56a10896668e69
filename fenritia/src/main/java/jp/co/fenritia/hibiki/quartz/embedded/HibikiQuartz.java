package jp.co.fenritia.hibiki.quartz.embedded;

import java.util.Properties;

import jp.co.fenritia.hibiki.quartz.HibikiConnectionProvider;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.core.QuartzScheduler;
import org.quartz.core.QuartzSchedulerResources;
import org.quartz.impl.StdScheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.jdbcjobstore.JobStoreTX;
import org.quartz.impl.jdbcjobstore.StdJDBCDelegate;

/**
 * The Quartz scheduler of Hibiki: jobs and triggers are kept in the qrtz_* tables of the Hibiki
 * database (data source "hibikidb", scheduler name HibikiQuartz).
 */
public class HibikiQuartz extends StdScheduler {

	static final String DATA_SOURCE = "hibikidb";

	private static Scheduler instance;

	HibikiQuartz(QuartzScheduler sched) {
		super(sched);
	}

	/**
	 * The scheduler installed in this application by {@link FailOverQuartzScheduler}.
	 *
	 * @throws IllegalStateException if none is installed (e.g. in the command-line tool)
	 */
	public static synchronized Scheduler getInstance() {
		if (instance == null) {
			throw new IllegalStateException("HibikiQuartz is not installed");
		}
		return instance;
	}

	static synchronized void setInstance(Scheduler scheduler) {
		instance = scheduler;
	}

	/**
	 * A scheduler on the Hibiki job store, not started. The given properties complete or override
	 * the defaults; with org.quartz.dataSource.hibikidb.xmlFile the connections are opened from
	 * that hibiki.xml, otherwise the data source must already be registered.
	 */
	public static HibikiQuartz connectToHibikiJobStore(Properties props) throws SchedulerException {
		Properties p = new Properties();
		p.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "HibikiQuartz");
		p.setProperty("org.quartz.threadPool.threadCount", "5");
		p.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, JobStoreTX.class.getName());
		p.setProperty("org.quartz.jobStore.driverDelegateClass", StdJDBCDelegate.class.getName());
		p.setProperty("org.quartz.jobStore.dataSource", DATA_SOURCE);
		p.setProperty("org.quartz.jobStore.tablePrefix", "qrtz_");
		if (props.containsKey("org.quartz.dataSource." + DATA_SOURCE + ".xmlFile")) {
			p.setProperty("org.quartz.dataSource." + DATA_SOURCE + ".connectionProvider.class", HibikiConnectionProvider.class.getName());
		}
		p.putAll(props);
		return (HibikiQuartz) new StdSchedulerFactory(p) {
			@Override
			protected Scheduler instantiate(QuartzSchedulerResources rsrcs, QuartzScheduler qs) {
				return new HibikiQuartz(qs);
			}
		}.getScheduler();
	}
}
