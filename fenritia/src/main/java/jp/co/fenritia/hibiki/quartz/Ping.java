package jp.co.fenritia.hibiki.quartz;

import java.util.Properties;

import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Reaches a running scheduler over RMI from the command line.
 */
public class Ping {

	/**
	 * A factory whose scheduler is an RMI proxy to the scheduler named by
	 * args[from] = registry host, args[from + 1] = registry port, args[from + 2] = instance name.
	 */
	public static SchedulerFactory getRMIScheduleFactory(String[] args, int from) throws SchedulerException {
		Properties p = new Properties();
		p.setProperty(StdSchedulerFactory.PROP_SCHED_RMI_PROXY, "true");
		p.setProperty(StdSchedulerFactory.PROP_SCHED_RMI_HOST, args[from]);
		p.setProperty(StdSchedulerFactory.PROP_SCHED_RMI_PORT, args[from + 1]);
		p.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, args[from + 2]);
		return new StdSchedulerFactory(p);
	}
}
