/*
 * Fixed keys and display names for two reserved jobs and their schedules; within each group the
 * job key, schedule key and job name share one base name.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob;

public class ReservedJobConst {

	public static final String SUMMARY_NOTIFY_RECOMMEND_JOB_KEY = "SummaryNotifyRecommendJob";
	public static final String SUMMARY_NOTIFY_RECOMMEND_SCHEDULE_KEY = "SummaryNotifyRecommendSchedule";
	public static final String SUMMARY_NOTIFY_RECOMMEND_JOB_NAME = "Summary Notify Recommend Job";

	public static final String SUMMARY_NOTIFY_JOB_KEY = "SummaryNotifyJob";
	public static final String SUMMARY_NOTIFY_SCHEDULE_KEY = "SummaryNotifySchedule";
	public static final String SUMMARY_NOTIFY_JOB_NAME = "Summary Notify Job";

}
