/*
 * Scheduled job that sends each user a summary of their pending workflow tasks as a Chiwawa
 * message. execute may first skip the whole run on an Insuite rest day or outside work hours. It
 * then loads all tasks grouped by account and, for each user whose summary setup lists the current
 * hour, splits their tasks into new, old and due-today ids before sending. The static methods keep
 * this job's stored schedule and its Quartz registration in line with whether Chiwawa is enabled,
 * under a lock: they create, update the cron of, or delete the schedule and job.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.job;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import jp.co.fenritia.hibiki.smartdb.api.job.JobExecutionContext;
import jp.co.fenritia.hibiki.smartdb.helper.CronProperties;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.AbstractJob;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobSchedule;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobUtil;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobScheduleDAO;
import jp.co.fenritia.hibiki.workflow.message.ChiwawaTask;
import jp.co.fenritia.hibiki.workflow.message.SummaryNotifySetup;
import jp.co.fenritia.hibiki.workflow.message.WorkflowSummaryNotifyDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.calendar.Holidays;
import jp.co.fenritia.insuite.common.calendar.InsuiteHolidays;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.conf.DefaultConfig;
import jp.co.fenritia.insuite.system.lock.LockManager;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaConfig;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaMessageUtil;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Workflow 集計通知<br>
 */
@SuppressWarnings("serial")
public class WorkflowSummaryNotifyJob extends AbstractJob {

	/**
	 * Used by the static scheduler methods; execute logs through the context log instead.
	 */
	private static final Log log = LogFactory.getLog(WorkflowSummaryNotifyJob.class);

	/**
	 * 実行します
	 */
	@Override
	public boolean execute(JobExecutionContext context) {
		// Shadows the class logger so that run output goes to the job's execution log.
		Log log = context.getLog();
		
		Date now = new Date();
		HibikiApplication hibikiApp = Application.getHibikiApplication();
		// 現在の時を取得
		int nowHour = Calendar.getInstance(hibikiApp.getSystemTimeZone()).get(Calendar.HOUR_OF_DAY);
		
		//Inusite配下の場合はInsuite独自の休日判定を行う
		if (DefaultConfig.isInsuiteEnabled()) {
			// The rest-day and work-hour checks run only under Insuite; otherwise the summaries
			// are sent at any hour the user's setup allows.
			Holidays holidays = new InsuiteHolidays();
			
			try {
				//休日に通知は出さない
				if (holidays.isRestDay(now, hibikiApp.getSystemTimeZone(), hibikiApp.getSystemLocale())) {
					log.info("SummaryNotify message has been skipped because today is a rest day.");
					return true;
				}
				
				//勤務時間外は出さない
				int[] worktime = CAB.getWorktime();
				
				// Both bounds are inclusive. With worktime {9, 18}, hour 18 still sends and hour
				// 19 is skipped.
				if (nowHour < worktime[0] || nowHour > worktime[1]) {
					log.info("SummaryNotify message has been skipped because now is in a rest time.");
					return true;
				}
				
			} catch(SQLException ex2){
				// Errors reading holiday or work-time data do not stop the run; sending goes ahead
				// without those checks.
				log.info("Failed to get Insuite holidays info, continue without skipping holidays.");
			}
		}

		ListMultimap<Integer, ChiwawaTask> userTasks;
		Set<Long> todayActivityIds;
		
		try {
			userTasks = WorkflowSummaryNotifyDAO.loadTasksForSummary();
			
			// Each task id must hold a numeric activity id after its first underscore; "x_42"
			// gives 42. An id with no underscore throws ArrayIndexOutOfBoundsException.
			Set<Long> activityIds = userTasks.values().stream()
			        				.map(t -> Long.parseLong(t.getTaskId().split("_")[1]))
			        				.collect(Collectors.toSet());
			// 期限日が今日のアクティビティIDを取得
			todayActivityIds = WorkflowSummaryNotifyDAO.loadDateLimitTodayActivityIds(activityIds);
		} catch (SQLException e) {
			// Without tasks or due-date data nothing can be sent, so the run fails.
			log.error("Failed to loadTasksForSummary, abort.", e);
			return false;
		}

		// Tasks dated before this cutoff count as old and the rest as new; the cutoff is the
		// current date moved back by getNewArrivalThreshold() through DateUtil.addDate.
		Date from = DateUtil.addDate(new Date(), -WorkflowSummaryNotifyDAO.getNewArrivalThreshold());

		try {
			
			/* mid -> external key */
			AccountList recipients = new AccountList(Ints.toArray(userTasks.keySet()));
			// The external keys for all recipients are fetched in one call, not once per user.
			Map<Integer, String> externalKeyMap = ChiwawaMessageUtil.getExternalKeyMap(recipients);
			
			/* 集計通知 */
			Stopwatch watch = Stopwatch.createStarted();
			int userCount = 0;
			int totalUser = userTasks.keySet().size();
			int realCount = 0;
			
			for (final int accountId : userTasks.keySet()) {

				// Checked before each user. A stop returns false and leaves the remaining users
				// without a summary.
				if(context.getStopFlag()){
					log.info(String.format(
							"Sent %d summaries in %d sec, and stopped because StopFlag is true",
							realCount,
							watch.elapsed(TimeUnit.SECONDS)));
					return false;
				}
				
				// Counts every user visited, including skipped ones, so the logged percentage
				// reflects position in the key set.
				++userCount;
				
				Account account = Application.getHibikiApplication().getAccountManager().getAccountInstance(accountId);
				if (account == null) {
					log.warn(String.format("Skipped invalid account %d for sending summary notify.", accountId));
					continue;
				}

				// trimToNull turns blank keys into null, so an empty or whitespace key is skipped
				// like a missing one.
				String externalKey = StringUtils.trimToNull(externalKeyMap.get(accountId));

				if (externalKey == null) {
					log.warn(String.format("External key is not found for %s, skipped.", accountId));
					continue;
				}

				SummaryNotifySetup setup = WorkflowSummaryNotifyDAO.loadSummaryNotifySetup(account);

				// Users without a setup, or whose hours do not include the current hour, are
				// skipped; hours {9, 17} at hour 17 send.
				if (setup == null || Ints.contains(setup.getHours(), nowHour) == false) {
					continue;
				}

				/* このユーザのタスクを降順に並び替え */
				List<ChiwawaTask> tasks = ChiwawaTask.ordering.reverse().sortedCopy(userTasks.get(accountId));

				/* 旧着・新着のタスクIDリストを作る */
				List<String> newTaskIds = Lists.newArrayList();
				List<String> oldTaskIds = Lists.newArrayList();
				List<String> todayTaskIds = Lists.newArrayList();
				
				for (final ChiwawaTask task : tasks) {
					// Strictly before the cutoff means old; a task exactly at the cutoff counts as
					// new.
					if (task.getDate().before(from)) {
						oldTaskIds.add(task.getTaskId());
					} else {
						newTaskIds.add(task.getTaskId());
					}
					// Due-today is marked separately, so a task can be in this list and in either
					// the old or the new list.
					if (todayActivityIds.contains(Long.parseLong(task.getTaskId().split("_")[1]))) {
						todayTaskIds.add(task.getTaskId());
					}
				}
				
				
				/* メッセージ送信 */
				
				List<String> allTaskIds = Lists.newArrayList(oldTaskIds);
				// The full list puts old ids first and new ids after them, each part keeping the
				// descending order.
				allTaskIds.addAll(newTaskIds);
				
				WorkflowSummaryNotifyDAO.sendSummaryMessage(externalKey, allTaskIds, newTaskIds, oldTaskIds, todayTaskIds, account.getLocale());
				
				++realCount;
				
				context.setProgress(userCount, totalUser);
				
				// Integer division: user 3 of 8 logs 37%.
				log.info(String.format(
						"progress : %d%%",
						userCount * 100 / totalUser));
				
			}
			
			log.info(String.format(
					"Sent %d summaries in %d sec",
					realCount,
					watch.elapsed(TimeUnit.SECONDS)));

			return true;

		} catch (SQLException e) {
			// An SQLException during sending ends the run; users already handled have had their
			// messages sent.
			log.error("Failed Send Chiwawa Summary Notify Message", e);
			return false;
		}

	}
	
	@Override
	public String getEditVm() {
		return null;
	}

	@Override
	public String getResultVm() {
		return null;
	}

    @Override
    public void prepareEdit() throws Exception {
    	/* DO Nothing */
    }

	@Override
	public Category getCategory() {
		return Category.SUMMARY;
	}

	/**
	 * コンストラクタ<br>
	 * 初期値を設定します。
	 */
	public WorkflowSummaryNotifyJob() {
		// The key matches JOB_KEY, which insertSummaryJobScheduler uses to find an existing job
		// row.
		this.setKey("SummaryNotifyJob");
		this.setName("Summary Notify Job");
		this.setEnabled(true);
		this.setExecuteThreshold(30);
		this.setForceStopThreshold(1);
		this.setNoReactionThreshold(3);
		this.setStartDelayThreshold(10);
	}


	// === Job作成用メソッド ===

	/**
	 * 集計メール通知ジョブのスケジューラ初期化
	 * @throws Exception 
	 */
	public static void initializeSummaryNotifyJobScheduler() throws Exception {
		// The account with mid 1000000 is passed as the acting account to every DAO save and
		// delete below.
		Account account = Application.getHibikiApplication().getAccountManager().getAccountInstance(1000000);
		LockManager lockMan = Application.getHibikiApplication().getLockManager();
		final String ACTION_KEY = "SummaryNotifyInitLock";
		ReadWriteLock lock = lockMan.getLock(ACTION_KEY);
		try {
			// tryLock does not wait; if another caller holds the lock, this call simply returns.
			boolean locked = lock.tryLock();
			if (!locked) {
				log.info("initializeSummaryNotifyJobScheduler() has been skipped for locked");
				return;
			}
			/* 既存のスケジュールが存在するか検索 */
			JobSchedule schedule = JobScheduleDAO.loadSchedule(SCHEDULE_KEY);

			
			// Chiwawa on with no schedule creates one, Chiwawa on with a schedule syncs its cron,
			// and Chiwawa off with a schedule removes it.
			if (ChiwawaConfig.isChiwawaEnabled()) {
				if (schedule == null) {
					// chiwawaが有効なのにスケジュールが存在しない場合、スケジュールの追加
					insertSummaryJobScheduler(account);
				} else {
					// chiwawaが有効且つスケジュールが存在する場合、スケジュールの更新
					updateSummaryJobScheduler(schedule,account);
				}
			} else {	// chiwawaが有効ではない場合
				if (schedule != null) {
					// chiwawaが無効なのにスケジュールが存在する場合、スケジュールの削除
					deleteSummaryJobScheduler(schedule,account);
				}
			}
		} catch (Exception e) {
			// Failures are logged and not rethrown, so the caller keeps going without a working
			// summary schedule.
			log.error("Failed initialize Summary Notify Scheduler. Restart your server!",e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * スケジュールの登録(おもにchiwawaの有効化に伴い呼び出す)
	 * @param account
	 * @throws Exception 
	 */
	private static void insertSummaryJobScheduler(Account account) throws Exception {

		try {
			// 集計メール通知ジョブを作成
			AbstractJob job = JobDAO.loadJob(JOB_KEY);
			// Reuses the stored job if there is one. The job must be saved first because
			// createNewSummarySchedule takes its id.
			if (job == null) {
				job = new WorkflowSummaryNotifyJob();
				JobDAO.saveJob(job, account);
			}

			// 集計メール通知スケジュールを作成
			JobSchedule schedule = createNewSummarySchedule(job, account);
			// The schedule is stored before it is registered with Quartz.
			JobScheduleDAO.save(schedule, account);
			JobUtil.registQuartzSchedule(schedule);
			log.info(String.format("Success to register %s.", schedule.toString()));

		} catch (Exception e) {
			log.error("Failed regist Summary Notify Scheduler. Rrestart your servlet container!",e);
			throw e;
		}
	}

	/**
	 * スケジュールの更新(おもにcronの変更を検知したら呼び出す)
	 * @param schedule
	 * @param account
	 * @throws Exception 
	 */
	private static void updateSummaryJobScheduler(JobSchedule schedule,Account account) throws Exception {

		try {
			// 起動時間の更新チェック
			CronProperties cNew = WorkflowSummaryNotifyDAO.readSummaryCronProperties();
			CronProperties cOld = schedule.getCronProperties();
			// Acts only when the cron expression text changes; otherwise the stored schedule and
			// Quartz are left as they are.
			if (! StringUtils.equals(cOld.getExpression(), cNew.getExpression())) {
				schedule.setCronProperties(cNew);
				/* エントリの更新 */
				JobScheduleDAO.save(schedule, account);
				/* Quartzスケジュールの更新 */
				JobUtil.registQuartzSchedule(schedule);
				log.info(String.format("Success to update %s.", schedule.toString()));
			}

		} catch (Exception e) {
			log.warn(String.format("Failed to update %s.", schedule.toString()), e);
			throw e;
		}
	}

	/**
	 * スケジュールの削除(おもにchiwawaの無効化に伴い呼び出す)
	 * @param schedule
	 * @param account
	 * @throws Exception 
	 */
	private static void deleteSummaryJobScheduler(JobSchedule schedule,Account account) throws Exception {

		try {
			// 既存のスケジュールを削除
			JobScheduleDAO.deleteSchedule(schedule.getId(), account);
			JobUtil.unregistQuartzSchedule(schedule);

			// 既存のジョブも削除
			JobDAO.deleteJob(schedule.getJobId(), account);
			log.info(String.format("Deleted %s.", schedule.toString()));

		} catch (Exception e) {
			log.warn(String.format("Failed to delete %s.", schedule.toString()), e);
			throw e;
		}
	}

	/**
	 * 新しいジョブ実行スケジュールを作成する
	 * @param job
	 * @param account
	 * @return 作成したスケジュール
	 */
	private static JobSchedule createNewSummarySchedule(AbstractJob job,
			Account account) {
		JobSchedule entry = new JobSchedule();
		// Links the schedule to the job by its id, which is set only once the job has been saved.
		entry.setJobId(job.getId());
		entry.setKey(SCHEDULE_KEY);
		entry.setName(SCHEDULE_NAME);
		entry.setCronProperties(WorkflowSummaryNotifyDAO.readSummaryCronProperties());
		entry.setEnabled(true);
		return entry;
	}

	/**
	 * The same key is set in the constructor, so a job created there can be found again by
	 * loadJob.
	 */
	private static final String JOB_KEY = "SummaryNotifyJob";
	private static final String SCHEDULE_KEY = "SummaryNotifySchedule";
	private static final String SCHEDULE_NAME = "Workflow Summary Notify Schedule";
	
}
