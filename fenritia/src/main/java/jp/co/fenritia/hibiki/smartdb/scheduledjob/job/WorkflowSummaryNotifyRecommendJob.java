/*
 * Sends each account with pending workflow tasks one recommend message that groups its task ids
 * into old, new and due-today lists, and skips the run on rest days or outside working hours when
 * Insuite is enabled. execute loads tasks per account, then the activity ids due today, then walks
 * the accounts: it resolves each account and its external key and hands the grouped ids to
 * sendRecommendMessage. The static initializer runs under a named lock and keeps the stored
 * "SummaryNotifyRecommendSchedule" in step with the Chiwawa setting. It inserts the schedule when
 * Chiwawa is enabled and none exists, updates its cron when the expression changed, and deletes it
 * when Chiwawa is disabled.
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
 * ちわわのタスクの未処理サマリを通知するメッセージを送信するジョブです。
 */
public class WorkflowSummaryNotifyRecommendJob extends AbstractJob {

    /** ログ */
    private static final Log log = LogFactory.getLog(WorkflowSummaryNotifyRecommendJob.class);

    /**
     * Empty, because execute reads no state that a setup step would have to prepare.
     */
    @Override
    public void prepareEdit() throws Exception {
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
    public boolean execute(JobExecutionContext context) {
        // This local log shadows the static logger, so everything execute logs goes to the job
        // context's log.
        Log log = context.getLog();

        // skip job if today is a rest day or now is outside working hours
        Date now = new Date();
        // Both skips below return true, so a skipped run is reported as a success, not a failure.
        if (DefaultConfig.isInsuiteEnabled()) {
            Holidays holidays = new InsuiteHolidays();
            HibikiApplication app = Application.getHibikiApplication();
            try {
                if (holidays.isRestDay(now, app.getSystemTimeZone(), app.getSystemLocale())) {
                    log.info("SummaryNotifyRecommend message has been skipped because today is a rest day.");
                    return true;
                }
                int hour = Calendar.getInstance(app.getSystemTimeZone()).get(Calendar.HOUR_OF_DAY);
                int[] worktime = CAB.getWorktime();
                // The bounds are inclusive: with worktime {9, 18}, hour 18 runs and hour 19 is
                // skipped.
                if (hour < worktime[0] || hour > worktime[1]) {
                    log.info("SummaryNotify message has been skipped because now is in a rest time.");
                    return true;
                }
            } catch (SQLException ex) {
                // Either lookup can fail here; the job then sends anyway instead of skipping.
                log.info("Failed to get Insuite holidays info, continue without skipping holidays.");
            }
        }

        // 配信対象を取得
        ListMultimap<Integer, ChiwawaTask> userTasks;
        // Each task id must contain an underscore; the part after the first one is parsed as the
        // activity id, so "a_42" gives 42.
        Set<Long> todayActivityIds;
        try {
            userTasks = WorkflowSummaryNotifyDAO.loadTasksForRecommend();
            todayActivityIds = WorkflowSummaryNotifyDAO.loadDateLimitTodayActivityIds(
                    userTasks.values().stream().map(t -> Long.parseLong(t.getTaskId().split("_")[1])).collect(Collectors.toSet())
            );
        } catch (SQLException e) {
            // Nothing has been sent yet, so returning false here leaves no partial run behind.
            log.error("Failed to loadTasksForRecommend, abort.", e);
            return false;
        }

        // 「新しい」と「古い」の分類に使う閾値
        Date from = DateUtil.addDate(new Date(), -WorkflowSummaryNotifyDAO.getNewArrivalThreshold());

        // メッセージ送信
        try {
            // All recipients' external keys are fetched in one call before the loop rather than
            // once per account.
            AccountList recipients = new AccountList(Ints.toArray(userTasks.keySet()));
            Map<Integer, String> externalKeyMap = ChiwawaMessageUtil.getExternalKeyMap(recipients);
            Stopwatch stopwatch = Stopwatch.createStarted();
            // userCount counts every account visited and drives progress; realCount counts only
            // messages actually sent.
            int userCount = 0, totalUser = userTasks.keySet().size(), realCount = 0;
            for (Integer accountId : userTasks.keySet()) {
                // The flag is checked before each account, so a stop can come after some messages
                // were already sent and still returns false.
                if (context.getStopFlag()) {
                    log.info(String.format("Sent %d recommends in %d sec, and stopped because StopFlag is true", realCount, stopwatch.elapsed(TimeUnit.SECONDS)));
                    return false;
                }

                // Counted before the skip checks, so skipped accounts still add to the total that
                // the next sent message reports.
                userCount++;
                Account account = Application.getHibikiApplication().getAccountManager().getAccountInstance(accountId);
                if (account == null) {
                    log.warn(String.format("Skipped invalid account %d for sending summary notify recommend.", accountId));
                    continue;
                }

                // trimToNull maps a blank key to null, so a blank key and a missing key are both
                // skipped.
                String externalKey = StringUtils.trimToNull(externalKeyMap.get(accountId));
                if (externalKey == null) {
                    log.warn(String.format("External key is not found for %s, skipped.", accountId));
                    continue;
                }

                // 「古い」は日付が現在から「閾値」分遡った日時よりも前のタスクです
                // 「今日」は期限が今日にあたるアクティビティのタスクです
                List<ChiwawaTask> tasks = ChiwawaTask.ordering.reverse().sortedCopy(userTasks.get(accountId));
                List<String> newTaskIds = Lists.newArrayList();
                List<String> oldTaskIds = Lists.newArrayList();
                List<String> todayTaskIds = Lists.newArrayList();
                for (ChiwawaTask task : tasks) {
                    if (task.getDate().before(from)) {
                        oldTaskIds.add(task.getTaskId());
                    } else {
                        newTaskIds.add(task.getTaskId());
                    }
                    // This check is separate from the old/new split, so a task due today also sits
                    // in the old or the new list.
                    if (todayActivityIds.contains(Long.parseLong(task.getTaskId().split("_")[1]))) {
                        todayTaskIds.add(task.getTaskId());
                    }
                }

                // 全タスクの一覧（古いタスクの後に新しいタスク）
                List<String> allTaskIds = Lists.newArrayList(oldTaskIds);
                // The all list holds the old tasks first and then the new ones, each group in the
                // sorted order.
                allTaskIds.addAll(newTaskIds);

                // メッセージ送信
                WorkflowSummaryNotifyDAO.sendRecommendMessage(externalKey, allTaskIds, newTaskIds, oldTaskIds, todayTaskIds, account.getLocale());
                realCount++;

                // 進捗を設定
                context.setProgress(userCount, totalUser);
                // Integer division rounds down, so 2 of 3 users logs 66%. totalUser cannot be zero
                // here because the loop has at least one key.
                log.info(String.format("progress : %d%%", userCount*100/totalUser));
            }

            // ログ
            log.info(String.format("Sent %d recommends in %d sec", realCount, stopwatch.elapsed(TimeUnit.SECONDS)));
            return true;
        } catch (SQLException e) {
            log.error("Failed Send Chiwawa Summary Notify Recommend Message", e);
            return false;
        }
    }

    /**
     * The key set here is the one insertRecommendJobScheduler looks up, so a stored job and a new
     * instance match.
     */
    public WorkflowSummaryNotifyRecommendJob () {
        setKey("SummaryNotifyRecommendJob");
        setName("Summary Notify Recommend Job");
        setEnabled(true);
        setExecuteThreshold(1440);
        setForceStopThreshold(1);
        setNoReactionThreshold(3);
        setStartDelayThreshold(10);
    }

    public static void initializeRecommendNotifyJobScheduler() throws Exception {
        // This account is passed to every save and delete below as the acting account.
        Account account = Application.getHibikiApplication().getAccountManager().getAccountInstance(1000000);
        LockManager lockMan = Application.getHibikiApplication().getLockManager();

        ReadWriteLock lock = lockMan.getLock("SummaryNotifyRecommendInitLock");
        try {
            // tryLock does not wait; if another caller holds the lock, this call just returns.
            boolean locked = lock.tryLock();
            if (!locked) {
                log.info("initializeRecommendJobScheduler() has been skipped for locked");
                return;
            }

            // スケジューラがあるか
            JobSchedule schedule = JobScheduleDAO.loadSchedule("SummaryNotifyRecommendSchedule");

            // Chiwawa enabled means insert or update the schedule; disabled means delete any
            // existing schedule.
            if (ChiwawaConfig.isChiwawaEnabled()) {
                if (schedule == null) {
                    insertRecommendJobScheduler(account);
                } else {
                    updateRecommendJobScheduler(schedule, account);
                }
            } else {
                // シェジュールがあれば、削除
                if (schedule != null) {
                    deleteRecommendJobScheduler(schedule, account);
                }
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the caller never sees that
            // initialization failed.
            log.error("Failed initialize Summary Notify Recommend Scheduler. Rrestart your Tomcat server!", e);
        } finally {
            lock.unlock();
        }
    }

    /** システムスケジューラを登録します */
    private static void insertRecommendJobScheduler(Account account) throws Exception {
        // JOB情報
        AbstractJob job = JobDAO.loadJob("SummaryNotifyRecommendJob");
        // A job stored under the key is reused; a new one is saved only when none exists, so
        // repeated runs do not duplicate it.
        if (job == null) {
            job = new WorkflowSummaryNotifyRecommendJob();
            JobDAO.saveJob(job, account);
        }

        // スケジュールを作成
        JobSchedule schedule = createNewRecommendSchedule(job);
        JobScheduleDAO.save(schedule, account);

        // スケジュールを登録
        try {
            // The schedule row is already saved before this runs, so a registration failure leaves
            // the row in place while the rethrown exception reaches the initializer.
            JobUtil.registQuartzSchedule(schedule);
            log.info(String.format("Success to register %s.", schedule.toString()));
        } catch (Exception e) {
            log.warn(String.format("Failed to register %s", schedule.toString()), e);
            throw e;
        }
    }

    /** システムスケジューラを更新します */
    private static void updateRecommendJobScheduler(JobSchedule schedule, Account account) throws Exception {
        CronProperties cNew = WorkflowSummaryNotifyDAO.readRecommendCronProperties();
        CronProperties cOld = schedule.getCronProperties();
        // Only the expressions are compared, and StringUtils.equals treats two nulls as equal, so
        // a change in any other cron property does not trigger an update.
        if (StringUtils.equals(cNew.getExpression(), cOld.getExpression())) {
            return;
        }
        schedule.setCronProperties(cNew);
        JobScheduleDAO.save(schedule, account);
        try {
            JobUtil.registQuartzSchedule(schedule);
            log.info(String.format("Successfully updated %s.", schedule.toString()));
        } catch (Exception e) {
            log.warn(String.format("Failed update %s.", schedule.toString()), e);
            throw e;
        }
    }

    /** システムスケジューラを削除します */
    private static void deleteRecommendJobScheduler(JobSchedule schedule, Account account) throws Exception {
        try {
            // The schedule row goes first, then the registration, then the job; a failure stops
            // the remaining steps.
            JobScheduleDAO.deleteSchedule(schedule.getId(), account);
            JobUtil.unregistQuartzSchedule(schedule);
            JobDAO.deleteJob(schedule.getJobId(), account);
            log.info(String.format("Deleted %s.", schedule.toString()));
        } catch (Exception e) {
            log.error("Failed unregister Summary Notify Recommend Scheduler", e);
            throw e;
        }
    }

    /**
     * The new schedule is enabled and takes its cron from the same config that
     * updateRecommendJobScheduler compares against.
     */
    private static JobSchedule createNewRecommendSchedule(AbstractJob job) {
        JobSchedule schedule = new JobSchedule();
        schedule.setJobId(job.getId());
        schedule.setKey("SummaryNotifyRecommendSchedule");
        schedule.setName("Workflow Summary Notify Recommend Schedule");
        schedule.setCronProperties(WorkflowSummaryNotifyDAO.readRecommendCronProperties());
        schedule.setEnabled(true);
        return schedule;
    }

    @Override
    public Category getCategory() {
        return Category.SUMMARY;
    }

}
