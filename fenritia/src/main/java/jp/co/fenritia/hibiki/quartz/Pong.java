package jp.co.fenritia.hibiki.quartz;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * The job of a "pong" scheduled by a fetched response: it answers by logging its message.
 */
public class Pong implements Job {
	private static final Log log = LogFactory.getLog(Pong.class);

	@Override
	public void execute(JobExecutionContext context) {
		log.info("pong: " + context.getMergedJobDataMap().getString("message"));
	}
}
