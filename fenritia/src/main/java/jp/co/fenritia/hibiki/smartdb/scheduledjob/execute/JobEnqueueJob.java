/*
 * A Quartz job that reads the long "jobScheduleId" from the merged job data map and passes it,
 * with the trigger's scheduled fire time, to JobQueue.enqueue. Exceptions from enqueueing are
 * logged and swallowed, so Quartz does not see them as a failed execution.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.execute;

import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 调度执行进入队列控制Job
 */
public class JobEnqueueJob implements Job {

    private static final Log log = LogFactory.getLog(JobUtil.class);

    public JobEnqueueJob() {

    }

    @Override
    public void execute(JobExecutionContext ctx) throws JobExecutionException {
        // 取得jobData
        JobDataMap dataMap = ctx.getMergedJobDataMap();
        // 取得执行Job的id
        long jobScheduleId = dataMap.getLong("jobScheduleId");

        try {
            // 执行Job的进入队列处理
            JobQueue.enqueue(jobScheduleId, ctx.getScheduledFireTime());
        } catch (Exception e) {
            log.error("Failed to do enqueue.jobScheduleId= " + jobScheduleId, e);
        }
    }
}
