/*
 * Static helpers for scheduled jobs that run against a flow form. One group ties a job schedule to
 * the Quartz scheduler: a trigger and a JobEnqueueJob share the name built from the schedule id,
 * and a misfire listener is matched by the same name prefix. Another group turns form item
 * definitions into JSON for the input screen and turns the posted properties back into item data.
 * That data is then written into an APIDocument by the same instanceof dispatch on the item type.
 * Other helpers send the result mail for a run record, find flow administrators, and check e-mail
 * addresses, date selectors and arrays.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob;

import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.mail.internet.AddressException;

import jp.co.fenritia.hibiki.quartz.embedded.HibikiQuartz;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.category.Category;
import jp.co.fenritia.hibiki.smartdb.category.CategoryData;
import jp.co.fenritia.hibiki.smartdb.category.CategoryItem;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.admin.JobSchedulePermission;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobExecuteRecordDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobScheduleDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.execute.JobEnqueueJob;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.execute.QuartzMisfireListener;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.job.SingleBinderJob;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.BigDecimalUtil;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.CheckBoxItem;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.DateData;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.LongTextItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.RadioItem;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.smartcab.impl.SelectInputItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectItem;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.smartcab.impl.TextItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.Lock;
import jp.co.fenritia.insuite.system.mail.Mail;
import jp.co.fenritia.insuite.system.mail.impl.MailUtil;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateSelector;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.LongSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.ListenerManager;
import org.quartz.Matcher;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.TriggerListener;
import org.quartz.impl.matchers.NameMatcher;

/**
 * 定時ジョブユーティリティクラス
 */
public class JobUtil {
    /**
     * Shared by all static methods; sendMail and isBinderAdmin log their failures here and do not
     * rethrow them.
     */
    private static final Log log = LogFactory.getLog(JobUtil.class);

    /**
     * getQuartzJobName builds each trigger and job name from this prefix, and
     * registQuartzMisfireListener matches triggers by it, so changing it also changes which
     * triggers the misfire listener sees.
     */
    public static final String JOB_NAME_PREFIX = "jobSchedule.";
    /**
     * Despite its name this is used whole as the single Quartz group for every schedule;
     * getQuartzJobGroup returns it unchanged.
     */
    public static final String JOB_GROUP_PREFIX = "smartdb.scheduledJob";

    /**
     * Multimap keys returned by validateEmails: the first is for addresses whose format is
     * rejected, the second for well-formed addresses the mail manager blocks.
     */
    public static final String ERROR_INVALID_MAIL = "invalid";
    public static final String ERROR_NO_TRUST_MAIL = "noTrust";

    /**
     * 登録済みのジョブインスタンスを取得する
     * @return
     * @throws Exception
     */
    public static List<AbstractJob> getRegistedJobInstances() throws Exception {
        // Passes SingleBinderJob.class to the factory, so the returned list is what the factory
        // registers for that job class.
        return JobFactory.getRegistedJobInstances(SingleBinderJob.class);
    }

    /**
     * <PRE>
     * 指定されたジョブのパラメータに基づいて、ジョブの実行が完了したことをユーザーに通知するメールを送信する。
     * </PRE>
     * @param executeRecordId ジョブの実際に実行に関する情報
     */
    public static void sendMail(long executeRecordId) {

        // The whole body is wrapped so that any failure, including a lookup or the send itself, is
        // only logged; callers never see an exception and no retry happens.
        try {
            AccountList recipients = new AccountList();
            Set<String> customRecipients = Sets.newHashSet();

            JobExecuteRecord history = JobExecuteRecordDAO.loadById(executeRecordId);
            // An unknown record id ends the method silently with no mail and no log entry.
            if (history == null) return;
            if (history.getStartDate() == null) {
                // A record with no start date takes its end date, so the mail template always
                // receives a start date when an end date exists.
                history.setStartDate(history.getEndDate());
            }

            JobExecuteRecord.ExecuteResult result = history.getResultCode();
            long scheduleId = history.getJobScheduleId();

            // ジョブスケジュール情報
            JobSchedule schedule = null;
            // A schedule id of zero or below means the run has no schedule; only the job's own
            // recipients are used then, and the template gets a null schedule.
            if (scheduleId > 0) {
                schedule = JobScheduleDAO.loadSchedule(scheduleId);
                if (schedule != null) {
                    // 送信先設定
                    if (JobExecuteRecord.ExecuteResult.SUCCESS.equals(result) && schedule.isSendSuccessMail()
                            || !JobExecuteRecord.ExecuteResult.SUCCESS.equals(result) && schedule.isSendFailMail()) {
                        // Account recipients and free-form addresses are collected separately; the
                        // addresses go into a HashSet, so an address named by both the schedule
                        // and the job is sent only once.
                        Recipients _recipients = schedule.getMailRecipients();
                        recipients.addAll(_recipients.getRecipients());
                        customRecipients.addAll(_recipients.getCustomRecipients());
                    }
                } else {
                    log.warn("Failed to send mail.Job schedule is not found.scheduleId=" + scheduleId);
                }
            }

            // ジョブ情報
            AbstractJob job = JobDAO.loadJob(history.getJobId());
            if (job != null) {
                // 送信先設定
                if (JobExecuteRecord.ExecuteResult.SUCCESS.equals(result) && job.isSendSuccessMail()
                        || !JobExecuteRecord.ExecuteResult.SUCCESS.equals(result) && job.isSendFailMail()) {
                    Recipients _recipients = job.getMailRecipients();
                    recipients.addAll(_recipients.getRecipients());
                    customRecipients.addAll(_recipients.getCustomRecipients());
                }
            } else {
                log.warn("Failed to send mail.Job is not found.jobId=" + history.getJobId());
            }

            // With nobody selected on either side, no mail is built or sent.
            if (recipients.isEmpty() && customRecipients.isEmpty()) {
                return;
            }

            // メール送信実行
            Map<String, Object> params = Maps.newHashMap();
            params.put("history", history);
            params.put("schedule", schedule);
            params.put("job", job);
            params.put("dateUtil", new DateUtil());
            // The mail is sent as the account that registered the run record, reloaded by id from
            // the account manager.
            Account sender = Application.getHibikiApplication().getAccountManager().getAccountInstance(history.getRegAccount().getId());
            Mail mail = Application.getHibikiApplication().getMailManager();
            // The template is picked by outcome: SUCCESS uses the success notice, and every other
            // result uses the failure notice, with the same parameter map for both.
            String mailTemplate = JobExecuteRecord.ExecuteResult.SUCCESS.equals(result) ? "JobExecuteSuccessNotify" : "JobExecuteFailNotify";
            mail.sendMessage(mailTemplate , params, recipients,customRecipients.toArray(new String[customRecipients.size()]), sender, true);
        } catch (Exception e) {
            log.error("failed to send job execute result mail.", e);
        }
    }

    /**
     * スケジュールをQuartzに登録
     * @param schedule ジョブスケジュール
     */
    public static void registQuartzSchedule(JobSchedule schedule) throws Exception {
        // Any existing trigger for this schedule is removed first, so calling this again after an
        // edit replaces the schedule, and a disabled or expired schedule ends up unregistered.
        unregistQuartzSchedule(schedule);

        // The removal above still happens when the schedule is disabled or outside its valid
        // period; only the new registration is skipped.
        if (!schedule.isEnabled() || !schedule.isInValidPeriod()) return;

        String jobName = getQuartzJobName(schedule);
        String jobGroup = getQuartzJobGroup(schedule);
        String cronExp = schedule.getCronExpression();
        Date startDate = schedule.getValidStartDate();

        // 開始日時が未指定または過去の場合は現在時刻から開始する
        if (startDate == null) {
            startDate = new Date();
        } else if (startDate.before(new Date())) {
            startDate = new Date();
        }

        // Do-nothing misfire handling skips fire times that were missed and waits for the next
        // cron time. The schedule id travels in the trigger's job data under "jobScheduleId".
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(jobName,jobGroup)
                .withSchedule(CronScheduleBuilder.cronSchedule(cronExp)
                        .withMisfireHandlingInstructionDoNothing())
                .startAt(startDate)
                .endAt(schedule.getValidEndDate())
                .usingJobData("jobScheduleId", Long.valueOf(schedule.getId()))
                .build();

        // The job detail and the trigger share one name and group, which is what
        // unregistQuartzSchedule relies on when it looks up the job key and then unschedules the
        // trigger key.
        JobDetail newJob = JobBuilder.newJob(JobEnqueueJob.class)
                .withIdentity(jobName,jobGroup)
                .build();

        Scheduler quartz = HibikiQuartz.getInstance();
        // scheduleJob returns the first fire time, which is what the log line reports in the
        // server's default time zone.
        Date date = quartz.scheduleJob(newJob, trigger);

        // 登録結果をログ出力
        log.info(String.format("%s is scheduled with cron expression %s.The job will start at %s."
                , schedule.toString(), cronExp, DateUtil.serializeDate(date, TimeZone.getDefault())));
    }


    /**
     * スケジュールをQuartzから削除
     */
    public static void unregistQuartzSchedule(JobSchedule schedule) throws Exception {
        Scheduler quartz = HibikiQuartz.getInstance();

        String jobName = getQuartzJobName(schedule);
        String jobGroup = getQuartzJobGroup(schedule);

        // The job key is checked first so that a schedule that was never registered, or was
        // already removed, leads to no unschedule call and no log.
        JobDetail job = quartz.getJobDetail(new JobKey(jobName, jobGroup));
        if (job != null) {
            TriggerKey key = new TriggerKey(jobName, jobGroup);
            // In Quartz, removing the only trigger of a non-durable job, the JobBuilder default
            // used above, also removes the job, so the same key can be registered again.
            quartz.unscheduleJob(key);
            log.info(String.format("schedule %s is removed from Quartz-Scheduler.", schedule.toString()));
        }
    }

    public static String getQuartzJobName(JobSchedule schedule) {
        // For a schedule with id 42 the name is "jobSchedule.42"; names are unique per schedule id
        // because every schedule shares one group.
        return JOB_NAME_PREFIX + schedule.getId();
    }

    public static String getQuartzJobGroup(JobSchedule schedule) {
        // Every schedule maps to the same group whatever its content.
        return JOB_GROUP_PREFIX;
    }

    /**
     * ミスファイア時リスナーの登録(未登録の場合のみ登録)
     * @throws Exception
     */
    public static void registQuartzMisfireListener() throws Exception {
        Scheduler quartz = HibikiQuartz.getInstance();
        // The lock is named after this method, so only callers using the same name compete for it.
        Lock lock = Application.getHibikiApplication().getLockManager().getLock("JobUtil.registQuartzMisfireListener");
        // tryLock does not wait: a caller that fails to get the lock returns without registering
        // anything, leaving the listener to whoever holds the lock.
        boolean locked = lock.tryLock();
        if (locked) {
            try {
                ListenerManager lm = quartz.getListenerManager();
                TriggerListener tl = lm.getTriggerListener(QuartzMisfireListener.NAME);
                // The listener is looked up by its NAME constant and added only when absent, so
                // repeated calls do not add a second listener.
                if (tl == null) {
                    // The matcher limits the listener to triggers whose names start with the job
                    // name prefix, that is, the ones registQuartzSchedule creates.
                    Matcher<TriggerKey> matcher = NameMatcher.nameStartsWith(JOB_NAME_PREFIX);
                    lm.addTriggerListener(new QuartzMisfireListener(), matcher);
                }
            } finally {
                if (locked) {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * 引数アカウントが、フロー管理者の場合は<b>true</b>を返す。
     * <pre>
     * 親アカウント（親の親の..）を含めての判定
     * </pre>
     * @param account　アカウント
     * @return　フロー管理者の場合は<b>true</b>を返す。
     */
    public static boolean isBinderAdmin(final Account account) {
        try {
            // 親アカウントを含めたアカウントリストを取得する
            AccountList accounts = new AccountList();
            // The account's superordinate accounts are added along with the account itself, so
            // being an administrator through any of them counts.
            accounts.addAll(account.getSuperordinateAccountList(0));
            accounts.add(account);
            StringBuilder sql = new StringBuilder();
            sql.append("select count(*) from TBL_BRD_BINDER_ADMIN admin, TBL_BRD_BINDER binder where ");
            // WhereinClipper builds the IN condition on admin.ACCOUNT_ID from the collected ids;
            // the count covers only binders of type 1 whose DEL_FLAG is 0.
            sql.append(WhereinClipper.singleton.makeSQL(accounts.getIdList(), "admin.ACCOUNT_ID"));
            sql.append(" and admin.OWNER_ID=binder.BINDER_ID and binder.BINDER_TYPE=1 and binder.DEL_FLAG=0");
            int count = new DatabaseSessionQueryRunner().query(sql.toString(), ImprovedScalarHandler.integerHandler);
            // Any count above zero means true. A failing query, or any other exception, is logged
            // with an empty message and treated as not an administrator.
            return count > 0;
        } catch (Exception e) {
            log.error("", e);
            return false;
        }
    }

    /**
     * フロー管理者取得
     * @param binderIds フローID
     * @return フローIDごとの管理者
     */
    public static Map<Long, AccountList> getBindersAdmins(Set<Long> binderIds) {
        try {
            // BINDER ID - BINDER ADMIN ID
            final Multimap<Long,Integer> map = ArrayListMultimap.create();
            // フロー管理者取得
            StringBuilder sql = new StringBuilder();
            sql.append("select admin.OWNER_ID, admin.ACCOUNT_ID ");
            sql.append("from TBL_BRD_BINDER_ADMIN admin, TBL_BRD_BINDER binder ");
            sql.append("where ").append(WhereinClipper.singleton.makeSQL(binderIds, "admin.OWNER_ID"));
            // Deleted binders are left out by DEL_FLAG=0, and unlike isBinderAdmin there is no
            // binder type filter here.
            sql.append(" and admin.OWNER_ID=binder.BINDER_ID and binder.DEL_FLAG=0");

            // The handler fills the outer multimap as a side effect; the returned value is not
            // used, and the loop below reads the map directly.
            new DatabaseSessionQueryRunner().query(sql.toString(), new ResultSetHandler<Multimap<Long, Integer>>() {
                @Override
                public Multimap<Long, Integer> handle(ResultSet rs) throws SQLException {
                    while (rs.next()) {
                        map.put(rs.getLong("OWNER_ID"), rs.getInt("ACCOUNT_ID"));
                    }
                    return map;
                }
            });

            Map<Long, AccountList> result = Maps.newHashMap();
            // Only binders that had at least one administrator row become keys, so callers get
            // null for binders with no administrator and must check for it.
            for (Long binderId : map.keySet()) {
                AccountList al = new AccountList();
                al.addAll((Collection) map.get(binderId));
                result.put(binderId, al);
            }
            return result;
        } catch (SQLException e) {
            // SQL errors are rethrown unchecked as DAOException rather than logged, unlike
            // isBinderAdmin.
            throw new DAOException(e);
        }
    }

    /**
     * 利用可能なジョブを取得
     * @param list 対象のリスト
     * @param account ログインアカウント
     * @return 利用可能なリスト
     */
    public static List<JobDAO.SimpleJobBean> getUsableJobs(final List<JobDAO.SimpleJobBean> list, Account account) {
        // Holders of the admin role get the input list itself back, not a copy.
        if (JobSchedulePermission.hasAdminRole(account)) {
            return list;
        } else if (JobSchedulePermission.isAllowBinderAdminsToCreateSchedule()){
            // フロー管理者の場合、フローの管理者判定チェック
            Set<Long> binderIds = FluentIterable.from(list)
                    .transform(new Function<JobDAO.SimpleJobBean, Long>(){
                            @Override
                            public Long apply(JobDAO.SimpleJobBean input) {
                                return input.getBinderId();
                            }
                    }).toSet();
            Map<Long, AccountList> binderAdmins = getBindersAdmins(binderIds);
            List<JobDAO.SimpleJobBean> result = Lists.newArrayList();
            for (JobDAO.SimpleJobBean job : list) {
                // A job is kept only when its binder has administrators and that list, checked
                // indirectly, contains the account. For example, jobs on binders 5 and 7 where
                // only 7 lists the account leave just the job on 7.
                AccountList al = binderAdmins.get(job.getBinderId());
                if (al != null) {
                    if (al.indirectlyContainsAccount(account)) {
                        result.add(job);
                        continue;
                    }
                }
            }
            return result;
        } else {
            // When neither the admin role nor the binder-admin setting applies, a new empty list
            // is returned.
            return Lists.newArrayList();
        }
    }

    /**
     * ジョブのKEYにコピー接尾語を付ける
     * コピー接尾語+連番を付ける
     * コピー接尾語が既に存在している場合、連番をインクリメント
     * 150文字を超える場合はKEYを切り詰めて連番を振り直す
     * @param key ジョブのkey
     * @return コピー接尾語がつけられたKEYを戻す
     */
    public static String copyKey(String key) {
        // Null or empty keys come back unchanged, before the request session is touched.
        if(StringUtils.isEmpty(key)) return key;
        Locale locale = SessionValidator.getRequestSession().getLocale();
        // The suffix is a localized message for the current request's locale, so this needs a
        // request session.
        String suffix = new HibikiMessageTool().getMessageResources("BRD").getMessage(locale, "Binder.item.copy.suffix");
        int idx = 1;
        String tmpKey = key;
        // The loop tries key + suffix + 1, 2, 3 and so on until the result is unused and at most
        // 150 characters. With a 146-character key and a 3-character suffix, numbers 1 to 9 give
        // 150 characters, but 10 would give 151. The key is then cut to 150 minus the
        // suffix-and-number length, here 145, and numbering restarts at 1.
        while (JobDAO.isKeyExist(tmpKey + suffix + idx) || ((tmpKey + suffix + idx).length() > 150)) {
            idx++;
            if ((tmpKey + suffix + idx).length() > 150) {
                tmpKey = StringUtils.left(tmpKey, 150 - (suffix + idx).length());
                idx = 1;
            }
        }
        return tmpKey + suffix + idx;
    }

    /**
     * フローアイテム定義からジョブパラメータ指定可能なアイテムの一覧を取得
     * @param binder
     * @return
     * @throws BinderException
     */
    public static List<FormItem> getEditableItems(Binder binder) throws BinderException {
        // Only items that isEditableItem accepts are returned, in the form's own item order.
        SmartForm form = binder.getSmartCabinet().getForm();
        List<FormItem> items = Lists.newArrayList();
        for (FormItem item : form.getItemList()) {
            AbstractFormItem absItem = (AbstractFormItem) item;
            if (isEditableItem(absItem)) {
                items.add(item);
            }
        }
        return items;
    }

    public static boolean isEditableItem(AbstractFormItem item) {
        // 単純アイテムでモードが0のもののみ
        if (SmartdbUtil.isOuterSimpleItem(item) && item.getMode() == 0) {
            // 自動計算アイテムは編集許可がある場合のみ編集可能
            if (ReferenceUtil.isAutoCalculateItem(item)) {
                if (!item.isAllowEdit()) return false;
            }
            // ジョブデータ入力タイプ許可
            String typeDescriptor = item.getTypeDescriptor();
            // String.matches must match the whole descriptor, so only these ten descriptor names
            // are accepted; any other type, such as a long text, is rejected.
            if (!typeDescriptor.matches("^Text|Number|AccountChoice|AccountList|Radio|CheckBox|Select|SelectInput|Date|Category$")) return false;

            return true;
        }
        return false;
    }

    /**
     * フローアイテムをjson形式の文字列化に変換する
     * @param item　フローアイテム
     * @return　json形式の文字列
     */
    public static String getItemJsonStr(FormItem item) {
        // The JSON object keeps the insertion order of the LinkedHashMap, with the type-specific
        // keys first and the common id, type and title last.
        Map<String, Object> map = getItemConstraintProperties(item);
        return new JSONObject(map).toString();
    }

    /**
     * アイテムの属性情報を取得する
     * @param item フローアイテム
     * @return フローアイテムの属性情報
     */
    private static Map<String, Object> getItemConstraintProperties(FormItem item) {
        LinkedHashMap<String,Object> map = new LinkedHashMap<String,Object>();
        // The instanceof chain picks one branch per item; an item of any other type still gets the
        // three common keys below.
        if (item instanceof TextItem) {
            getTextItemProperties((TextItem) item, map);
        } else if (item instanceof LongTextItem) {
            getLongTextItemProperties((LongTextItem) item, map);
        } else if (item instanceof NumberItem) {
            getNumberItemProperties((NumberItem) item, map);
        } else if (item instanceof AccountChoiceItem) {
            getAccountChoiceItemProperties((AccountChoiceItem) item, map);
        } else if (item instanceof AccountListItem) {
            getAccountListItemProperties((AccountListItem) item, map);
        } else if (item instanceof RadioItem) {
            getRadioItemProperties((RadioItem) item, map);
        } else if (item instanceof CheckBoxItem) {
            getCheckBoxItemProperties((CheckBoxItem) item, map);
        } else if (item instanceof SelectItem) {
            getSelectItemProperties((SelectItem) item, map);
        } else if (item instanceof SelectInputItem) {
            getSelectInputItemProperties((SelectInputItem) item, map);
        } else if (item instanceof DateItem) {
            getDateItemProperties((DateItem) item, map);
        } else if(item instanceof CategoryItem) {
            getCategoryItemProperties((CategoryItem) item, map);
        }

        // 画面用
        map.put("id", item.getId());
        map.put("typeDescriptor", item.getTypeDescriptor());
        map.put("title", item.getLocalizedTitle());

        return map;
    }

    /**
     * フローテキストアイテムの属性情報を取得する
     * @param item フローテキストアイテム
     * @param map 属性情報を格納するマップ
     */
    private static void getTextItemProperties(TextItem item,LinkedHashMap<String,Object> map) {
        map.put("size", item.getSize());
        map.put("enableLength", item.getEnableLength());
        map.put("defaultValue", item.getDefaultValue());
    }

    private static void getCategoryItemProperties(CategoryItem item,LinkedHashMap<String,Object> map) {
        map.put("classificationId", item.getClassificationId());
    }

    /**
     * フロー長テキストアイテムの属性情報を取得する
     * @param item フロー長テキストアイテム
     * @param map 属性情報を格納するマップ
     */
    private static void getLongTextItemProperties(LongTextItem item,LinkedHashMap<String,Object> map) {
        map.put("cols", item.getCols());
        map.put("rows", item.getRows());
        map.put("defaultValue", item.getDefaultValue());
    }

    /**
     * 数字テキストアイテムの属性情報を取得する
     * @param item 数字テキストアイテム
     * @param map 属性情報を格納するマップ
     */
    private static void getNumberItemProperties(NumberItem item,LinkedHashMap<String,Object> map) {
        map.put("size", item.getSize());
        map.put("numberFormat", item.getNumberFormat());
        map.put("restriction", item.getRestriction());
        // Limits and default are sent as plain strings, so a value such as 1E+3 reaches the screen
        // as "1000" and not in exponent form.
        map.put("maxValue", item.getMaxValue()!=null?item.getMaxValue().toPlainString():null);
        map.put("minValue", item.getMinValue()!=null?item.getMinValue().toPlainString():null);
        map.put("defaultValue", item.getDefaultValue()!=null?item.getDefaultValue().toPlainString():null);
    }

    /**
     * アカウントプルダウンアイテムの属性情報を取得する
     * @param item アカウントプルダウンアイテム
     * @param map 属性情報を格納するマップ
     */
    @SuppressWarnings("unchecked")
    private static void getAccountChoiceItemProperties(AccountChoiceItem item,LinkedHashMap<String,Object> map) {
        map.put("accountTypeFilter", item.getAccountTypeFilter());

        AccountList accounts = item.getExtractedSelectableAccounts();
        // The capacity leaves room for the optional blank entry on top of one entry per account.
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>> (accounts.size()+1);
        // Unless the item is mandatory (flag 1), a blank entry with id -1 leads the list;
        // getAccountChoiceItemData treats a posted "-1" as no selection.
        if (item.getMustInputFlag() != 1) {
            // 空白選択肢を追加
            HashMap<String,Object> blank = new HashMap<String,Object>();
            blank.put("id", -1);
            blank.put("name", "");
            list.add(blank);
        }

        // 有効なアカウント
        Iterator<Account> it = accounts.getObjectList().iterator();
        while (it.hasNext()) {
            Account account = it.next();

            HashMap<String,Object> acct = new HashMap<String,Object>();
            acct.put("id", account.getId());
            acct.put("name", account.getName());
            list.add(acct);
        }
        map.put("selectableAccounts", list);
        map.put("defaultAccount", item.getDefaultAccount());
    }

    /**
     * アカウントリストアイテムの属性情報を取得する
     * @param item アカウントリストアイテム
     * @param map 属性情報を格納するマップ
     */
    private static void getAccountListItemProperties(AccountListItem item,LinkedHashMap<String,Object> map) {
        // Only the selection settings and default are sent; unlike the choice item, no list of
        // selectable accounts is built here.
        map.put("selectType", item.getSelectType());
        map.put("maxSelected", item.getMaxSelected());
        map.put("defaultAccount", item.getDefaultAccount());
    }

    /**
     * ラジオアイテムの属性情報を取得する
     * @param item ラジオアイテム
     * @param map 属性情報を格納するマップ
     */
    private static void getRadioItemProperties(RadioItem item,LinkedHashMap<String,Object> map) {
        // Radio, check box, select and select-input items all build their option list through
        // getChoiceItemProperties.
        getChoiceItemProperties(item, map);
    }

    /**
     * チェックボックスアイテムの属性情報を取得する
     * @param item チェックボックスアイテム
     * @param map 属性情報を格納するマップ
     */
    private static void getCheckBoxItemProperties(CheckBoxItem item,LinkedHashMap<String,Object> map) {
        getChoiceItemProperties(item ,map);
    }

    /**
     * 選択アイテムの属性情報を取得する
     * @param item 選択アイテム
     * @param map 属性情報を格納するマップ
     */
    private static void getSelectItemProperties(SelectItem item,LinkedHashMap<String,Object> map) {
        getChoiceItemProperties(item, map);
    }

    /**
     * 選択入力アイテムの属性情報を取得する
     * @param item 選択入力アイテム
     * @param map 属性情報を格納するマップ
     */
    private static void getSelectInputItemProperties(SelectInputItem item,LinkedHashMap<String,Object> map) {
        getChoiceItemProperties(item, map);

        // On top of the option list, the select-input item adds its text length and size settings.
        map.put("enableLength", item.getEnableLength());
        map.put("size", item.getSize());
    }

    /**
     * 選択アイテムの属性情報を取得する
     * @param item 選択アイテム
     * @param map 属性情報を格納するマップ
     */
    @SuppressWarnings("unchecked")
    private static void getChoiceItemProperties(ChoiceItem item,LinkedHashMap<String,Object> map) {
        map.put("columns", item.getColumns());
        map.put("nextId", item.getNextId());

        List<Map<String,Object>> list = new ArrayList<Map<String,Object>> ();

        // Only select items that offer a blank option get a leading entry, with an empty string id
        // rather than the -1 used for accounts.
        if (item instanceof SelectItem && ((SelectItem)item).isHaveBlankOption()) {
            // 空白の選択肢の追加
            HashMap<String,Object> option = new HashMap<String,Object>();
            option.put("id", "");
            option.put("name", "");
            list.add(option);
        }

        Iterator<Choice> it = item.getSortedOptionList().iterator();
        while (it.hasNext()) {
            Choice choice = it.next();
            HashMap<String,Object> option = new HashMap<String,Object>();
            // An option with a null name still adds an empty map, so the list keeps one entry per
            // sorted option; the default flag is sent as the string "true" or "false" while
            // disabled stays a boolean.
            if (choice.getName() != null) {
                option.put("id", choice.getId());
                option.put("name", choice.getName());
                option.put("defaultFlag", choice.isDefaultFlag()?"true":"false");
                option.put("order", choice.getOrder());
                option.put("disabled", choice.isDisabled());
            }
            list.add(option);
        }
        map.put("sortedOptionList", list);
    }

    /**
     * 年月日アイテムの属性情報を取得する
     * @param item 年月日アイテム
     * @param map 属性情報を格納するマップ
     */
    private static void getDateItemProperties(DateItem item,LinkedHashMap<String,Object> map) {
        map.put("yearRange", item.getYearRange());
        map.put("displayMode", item.getDisplayMode());
        // The language comes from the current request's locale, not from the item, so this needs a
        // request context.
        map.put("lang", SessionValidator.getRequestLocale().getLanguage());
    }

    /**
     * JSON形式からマップに変換する
     * @param json JSON形式の文字列
     * @return マップ
     */
    public static List<Map<String,Object>> getItemPropertiesFromJsonStr(String json) {
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();

        // A null or blank string gives an empty list; otherwise the input must be a JSON array
        // whose elements are objects, one map per element in array order.
        if (StringUtils.isNotBlank(json)) {
            JSONArray jsonArr = JSONArray.fromString(json);

            for (int i = 0; i < jsonArr.length(); i++) {
                // Each object's keys are copied into a HashMap, so the key order of the JSON text
                // is not kept.
                Map<String,Object> props = new HashMap<String,Object>();
                JSONObject obj = jsonArr.getJSONObject(i);
                for (Iterator<String> keys = obj.keys(); keys.hasNext();) {
                    String k = keys.next();
                    props.put(k, obj.get(k));
                }
                list.add(props);
            }
        }
        return list;
    }

    /**
     * アイテムデータを取得する
     * <ul>
     *   <li>NumberItem：アイテム定義の仕様に基づいて、型変換失敗場合、TextDataを戻す
     *   <li>NumberItem：isSaveDefがtrueの場合のみ指数文字列の処理を行う
     * </ul>
     * @param cabinet キャビネット
     * @param item フローアイテム
     * @param props 属性情報を格納するマップ
     * @param isSaveDef 定義保存か否かを表すフラグ
     * @return アイテムデータ
     */
    public static AbstractFormItemData getItemData(SmartCabinet cabinet, FormItem item, Map<String,Object> props, boolean isSaveDef) {
        // This dispatch mirrors setDocumentData except for the missing LongTextItem branch; long
        // text items and any other type give null.
        if (item instanceof TextItem) {
            return getTextItemData((TextItem) item, props);
        } else if (item instanceof NumberItem) {
            return getNumberItemData((NumberItem) item, props, isSaveDef);
        } else if(item instanceof AccountChoiceItem){
            return getAccountChoiceItemData((AccountChoiceItem) item, props);
        } else if(item instanceof AccountListItem){
            return getAccountListItemData((AccountListItem) item, props);
        } else if(item instanceof RadioItem){
            return getRadioItemData((RadioItem) item, props);
        } else if(item instanceof CheckBoxItem){
            return getCheckBoxItemData((CheckBoxItem) item, props);
        } else if(item instanceof SelectItem){
            return getSelectItemData((SelectItem) item, props);
        } else if(item instanceof SelectInputItem){
            return getSelectInputItemData((SelectInputItem) item, props);
        } else if(item instanceof DateItem){
            return getDateItemData((DateItem) item, props);
        } else if(item instanceof CategoryItem){
            return getCategoryItemData(cabinet, (CategoryItem)item, props);
        }
        return null;
    }

    /**
     * テキストアイテムデータを取得する
     * @param item テキストアイテム
     * @param props 属性情報を格納するマップ
     * @return テキストデータ
     */
    private static AbstractFormItemData getTextItemData(TextItem item, Map<String,Object> props) {
        // 入力値取得
        String value = (String)props.get("value");
        // The "value" entry is cast to String, so the screen must post it as a string; a missing
        // entry gives TextData with a null value.
        return new TextData(value);
    }

    /**
     * カテゴリーアイテムデータを取得する
     * @param item カテゴリーアイテム
     * @param props 属性情報を格納するマップ
     * @return カテゴリーデータ
     */
    private static AbstractFormItemData getCategoryItemData(SmartCabinet cabinet, CategoryItem item, Map<String,Object> props) {
        // 入力値取得
        String value = (String)props.get("value");
        CategoryData data = (CategoryData)item.createNewDataObject(cabinet.getDatabase(), null);
        // A blank posted value falls back to the item's classification id; otherwise the posted
        // string is converted to a long category id.
        long categoryId = item.getClassificationId();
        if (!StringUtils.isBlank(value)) {
            categoryId = LongSet.convertToLong(value);
        }
        Category choice = new Category(Long.valueOf(categoryId));
        choice.getName();
        data.setSelectedCategory(choice);
        return data;
    }

    /**
     * 数字アイテムデータを取得する
     * @param item 数字アイテム
     * @param props 属性情報を格納するマップ
     * @return 数字データ
     */
    private static AbstractFormItemData getNumberItemData(NumberItem item, Map<String,Object> props, boolean isSaveDef) {
        // 入力値取得
        String value = (String)props.get("value");
        BigDecimal intValue = null;
        // A blank value yields NumberData holding null.
        if (StringUtils.isNotBlank(value)) {
            // 定義保存の場合に限り指数文字を排除する
            if (isSaveDef) {
                // Only when saving a definition is exponent notation checked; if the check throws,
                // the raw string is returned as TextData instead of a number.
                try {
                    BigDecimalUtil.checkNotContainsExponent(value);
                } catch (Exception e) {
                    return new TextData(value);
                }
            }
            // 型変換
            intValue = (BigDecimal) item.genericValueOf(value);
            // 指定精度内に値に変換されなかったら、Textデータに変換する
            if (intValue == null) {
                return new TextData(value);
            }
        }
        return new NumberData(intValue);
    }

    /**
     * アカウント選択アイテムデータを取得する
     * @param item アカウント選択アイテム
     * @param props 属性情報を格納するマップ
     * @return アカウントリストデータ
     */
    private static AbstractFormItemData getAccountChoiceItemData(AccountChoiceItem item, Map<String,Object> props) {
        // 入力値取得
        String value = (String)props.get("midList");
        AccountListData data = new AccountListData();
        // "-1" is the id of the blank entry added by getAccountChoiceItemProperties, and it leaves
        // the account list data with no list set.
        if (!"-1".equals(value)) {
            AccountList acclist = (AccountList) item.genericValueOf(value);
            data.setDataList(acclist);
        }

        return data;
    }

    /**
     * アカウントリストデータを取得する
     * @param item アカウントリストアイテム
     * @param props 属性情報を格納するマップ
     * @return アカウントリストデータ
     */
    private static AbstractFormItemData getAccountListItemData(AccountListItem item, Map<String,Object> props) {
        // 入力値取得
        String value = (String)props.get("midList");
        AccountListData data = new AccountListData();
        // Unlike the account choice item, no blank sentinel is checked; the posted "midList"
        // string goes straight to the item's converter.
        AccountList acclist = (AccountList) item.genericValueOf(value);
        data.setDataList(acclist);

        return data;
    }

    /**
     * 選択アイテムデータを取得する
     * @param item 選択アイテム
     * @param props 属性情報を格納するマップ
     * @return 選択データ
     */
    private static AbstractFormItemData getChoiceItemData(ChoiceItem item, Map<String,Object> props) {
        // 入力値取得
        String value = (String)props.get("optionList");
        // Radio, check box and select items all read the posted "optionList" string and let the
        // item convert it to ChoiceData.
        ChoiceData data = (ChoiceData) item.genericValueOf(value);

        return data;
    }

    /**
     * ラジオボタンデータを取得する
     * @param item ラジオボタンアイテム
     * @param props 属性情報を格納するマップ
     * @return ラジオボタンデータ
     */
    private static AbstractFormItemData getRadioItemData(RadioItem item, Map<String,Object> props) {
        return getChoiceItemData(item, props);
    }

    /**
     * チェックボックスデータを取得する
     * @param item チェックボックスアイテム
     * @param props 属性情報を格納するマップ
     * @return チェックボックスデータ
     */
    private static AbstractFormItemData getCheckBoxItemData(CheckBoxItem item, Map<String,Object> props) {
        return getChoiceItemData(item, props);
    }

    /**
     * 選択アイテムデータを取得する
     * @param item 選択アイテム
     * @param props 属性情報を格納するマップ
     * @return 選択データ
     */
    private static AbstractFormItemData getSelectItemData(SelectItem item, Map<String,Object> props) {
        return getChoiceItemData(item, props);
    }

    /**
     * 選択入力アイテムデータを取得する
     * @param item 選択入力アイテム
     * @param props 属性情報を格納するマップ
     * @return 選択入力データ
     */
    private static AbstractFormItemData getSelectInputItemData(SelectInputItem item, Map<String,Object> props) {
        // 入力値取得
        String value = (String)props.get("value");
        // Select-input values are kept as free text in TextData, which setSelectInputItemData
        // writes with setText.
        return new TextData(value);
    }

    /**
     * 年月日アイテムデータを取得する
     * @param item 年月日アイテム
     * @param props 属性情報を格納するマップ
     * @return 年月日データ
     */
    private static AbstractFormItemData getDateItemData(DateItem item, Map<String,Object> props) {
        // 入力値取得
        String value = (String)props.get("value");
        DateData data = null;

        // A blank value gives the item's empty date data instead of null, so setDateItemData
        // always has an object to read.
        if (StringUtils.isNotBlank(value)) {
            data = item.createDateDataFromInput(value);
        } else {
            data = item.createEmptyDateData();
        }

        return data;
    }

    /**
     * アイテムデータのバリデートメッセージを取得する
     * @param data アイテムデータ
     * @return バリデートメッセージ
     */
    public static String getValidateMessage(AbstractFormItemData data) {
        // An item with no validation exception gives the empty string, so callers can test for an
        // empty message.
        String message = "";
        Exception exception = data.getValidationException();
        if (exception != null) {
            // Both branches take getMessage, so an ActionErrorException and any other exception
            // are reported the same way.
            if (exception instanceof ActionErrorException) {
                ActionErrorException ae = (ActionErrorException)exception;
                message = ae.getMessage();
            } else {
                message = exception.getMessage();
            }
        }

        return message;
    }

    /**
     * SmartDB APIにアイテムデータを設定する
     * @param doc SmartDB API
     * @param item アイテム
     * @param data アイテムデータ
     * @throws Exception
     */
    public static void setDocumentData(APIDocument doc, AbstractFormItem item,
            AbstractFormItemData data) throws Exception {
        // Each branch casts data to the class getItemData builds for that item type; TextData
        // returned for a bad number, passed here with a NumberItem, would throw
        // ClassCastException.
        if (item instanceof TextItem) {
            setTextItemData(doc, (TextItem) item, (TextData) data);
        } else if (item instanceof NumberItem) {
            setNumberItemData(doc, (NumberItem) item, (NumberData) data);
        } else if (item instanceof AccountChoiceItem) {
            setAccountChoiceItemData(doc, (AccountChoiceItem) item,
                    (AccountListData) data);
        } else if (item instanceof AccountListItem) {
            setAccountListItemData(doc, (AccountListItem) item, (AccountListData) data);
        } else if (item instanceof RadioItem) {
            setRadioItemData(doc, (RadioItem) item, (ChoiceData) data);
        } else if (item instanceof CheckBoxItem) {
            setCheckBoxItemData(doc, (CheckBoxItem) item, (ChoiceData) data);
        } else if (item instanceof SelectItem) {
            setSelectItemData(doc, (SelectItem) item, (ChoiceData) data);
        } else if (item instanceof SelectInputItem) {
            setSelectInputItemData(doc, (SelectInputItem) item, (TextData) data);
        } else if (item instanceof DateItem) {
            setDateItemData(doc, (DateItem) item, (DateData) data);
        } else if (item instanceof CategoryItem) {
            setCategoryItemData(doc, (CategoryItem) item, (CategoryData) data);
        }
    }

    /**
     * テキストアイテムデータをSmartDBAPIに設定する
     * @param doc SmartDBAPI
     * @param item テキストアイテム
     * @param data テキストデータ
     * @throws Exception
     */
    private static void setTextItemData(APIDocument doc, TextItem item, TextData data) throws Exception {
        doc.setText(item.getId(), data.getValue());
    }

    /**
     * 数字アイテムデータをSmartDBAPIに設定する
     * @param doc SmartDBAPI
     * @param item 数字アイテム
     * @param data 数字データ
     * @throws Exception
     */
    private static void setNumberItemData(APIDocument doc, NumberItem item, NumberData data) throws Exception {
        doc.setNumber(item.getId(), data.getValue());
    }

    /**
     * アカウント選択データをSmartDBAPIに設定する
     * @param doc SmartDBAPI
     * @param item アカウント選択アイテム
     * @param data アカウントリストデータ
     * @throws Exception
     */
    private static void setAccountChoiceItemData(APIDocument doc, AccountChoiceItem item, AccountListData data) throws Exception {
        // Account ids are unboxed into an int array by Guava's Ints.toArray.
        List<Integer> idList = data.getAccountDataList().getIdList();
        doc.setAccountIds(item.getId(), Ints.toArray(idList));
    }

    /**
     * アカウントリストデータをSmartDBAPIに設定する
     * @param doc SmartDBAPI
     * @param item アカウントリストアイテム
     * @param data アカウントリストデータ
     * @throws Exception
     */
    private static void setAccountListItemData(APIDocument doc, AccountListItem item, AccountListData data) throws Exception {
        List<Integer> idList = data.getAccountDataList().getIdList();
        doc.setAccountIds(item.getId(), Ints.toArray(idList));
    }

    /**
     * ラジオボタンデータをSmartDBAPIに設定する
     * @param doc SmartDBAPI
     * @param item ラジオボタンアイテム
     * @param data ラジオボタンデータ
     * @throws Exception
     */
    private static void setRadioItemData(APIDocument doc, RadioItem item, ChoiceData data) throws Exception {
        // A radio item takes one choice: the first key of the selected map is narrowed from long
        // to int, and an empty selection clears the field.
        Set<Long> idSet = data.getSelectedMap().keySet();
        if (idSet.isEmpty()) {
            // データ空の場合
            doc.clear(item.getId());
        } else {
            doc.setChoice(item.getId(), (int)idSet.iterator().next().longValue());
        }
    }

    /**
     * チェックボックスデータをSmartDBAPIに設定する
     * @param doc SmartDBAPI
     * @param item チェックボックスアイテム
     * @param data チェックボックスデータ
     * @throws Exception
     */
    private static void setCheckBoxItemData(APIDocument doc, CheckBoxItem item, ChoiceData data) throws Exception {
        // Every selected option id is narrowed to Integer and passed together, while an empty
        // selection clears the field instead.
        Set<Long> idSet = data.getSelectedMap().keySet();
        if (idSet.isEmpty()) {
            // データ空の場合
            doc.clear(item.getId());
        } else {
            doc.setMultiChoice(item.getId(), FluentIterable.from(idSet)
                    .transform(new Function<Long,Integer>(){
                            @Override
                            public Integer apply(Long optId) {
                                return optId.intValue();
                            }
                    }).toArray(Integer.class));
        }
    }

    /**
     * 選択アイテムデータをSmartDBAPIに設定する
     * @param doc SmartDBAPI
     * @param item 選択アイテム
     * @param data 選択データ
     * @throws Exception
     */
    private static void setSelectItemData(APIDocument doc, SelectItem item,
            ChoiceData data) throws Exception {
        // Like the radio item, only the first selected id is written.
        Set<Long> idSet = data.getSelectedMap().keySet();
        if (idSet.isEmpty()) {
            // データ空の場合
            doc.clear(item.getId());
        } else {
            doc.setChoice(item.getId(), (int)idSet.iterator().next().longValue());
        }
    }

    /**
     * 選択入力アイテムデータをSmartDBAPIに設定する
     * @param doc SmartDBAPI
     * @param item 選択入力アイテム
     * @param data テキストデータ
     * @throws Exception
     */
    private static void setSelectInputItemData(APIDocument doc, SelectInputItem item, TextData data) throws Exception {
            doc.setText(item.getId(), data.getValue());
    }

    /**
     * 年月日アイテムデータをSmartDBAPIに設定する
     * @param doc SmartDBAPI
     * @param item 年月日アイテム
     * @param data 年月日データ
     * @throws Exception
     */
    private static void setDateItemData(APIDocument doc, DateItem item, DateData data) throws Exception {
        doc.setDate(item.getId(), data.getDateValue());
    }

    /**
     * With no category selected, the data's classification id is written instead, mirroring the
     * fallback in getCategoryItemData.
     */
    private static void setCategoryItemData(APIDocument doc, CategoryItem item, CategoryData data) throws Exception {
        Category selected = data.getSelectedCategory();
        // When selected exists, its id is used, and its Long value is unboxed to a long for
        // setCategory.
        doc.setCategory(item.getId(), (selected == null ? data.getClassificationId() : selected.getId().longValue()));
    }

    /**
     * 画面入力ジョブ送付先E-MAIL検証処理
     *
     * @param emails
     * @return ERROR_INVALID_MAIL:無効なMAILアドレス
     *         ERROR_NO_TRUST_MAIL:送信禁止のMAILアドレス
     * @throws Exception
     */
    public static Multimap<String, String> validateEmails(String[] emails) throws Exception {
        // The mail manager is fetched once and reused for the blocked-address test on every
        // address.
        Mail mail = Application.getHibikiApplication().getMailManager();

        // エラー種別 - MAILアドレス
        Multimap<String, String> map = ArrayListMultimap.create();

        // Each address gets at most one error key. For ["a@b", "bad"], where "bad" fails the
        // format test, "bad" is filed under the invalid key and never checked against the block
        // list.
        for (String email : emails) {
            try {
                MailUtil.validateMailAddress(email);
            } catch (AddressException e) {//formatはエラー
                map.put(ERROR_INVALID_MAIL, email);
                continue;
            }
            // 送信禁止アドレス
            if (mail.isBlocked(email)) {
                map.put(ERROR_NO_TRUST_MAIL, email);
            }
        }
        return map;
    }

    /**
     * 配列に値が含まれているか判定する
     * @param array 配列
     * @param val 値
     * @return 含まれている場合True
     */
    public static boolean contains(String[] array, String val) {
        // A null array gives false; StringUtils.equals is null-safe, so a null value matches a
        // null element.
        if (array != null) {
            for (String element : array) {
                if (StringUtils.equals(element, val)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * JSONオブジェクトから文字列配列を作成する
     * @param array JSONオブジェクト
     * @return 文字列配列
     */
    public static String[] toStringArray(JSONArray array) {
        String[] strArr = new String[array.length()];
        int i = 0;
        // Each element is stored through toString, so numbers and nested JSON turn into their text
        // form.
        for (Object obj : array.toArray()) {
            strArr[i++] = obj.toString();
        }
        return strArr;
    }

    /**
     * JSONオブジェクトから整数配列を作成する
     * @param array JSONオブジェクト
     * @return 整数配列
     */
    public static int[] toIntArray(JSONArray array) {
        int[] intArr = new int[array.length()];
        int i = 0;
        for (Object obj : array.toArray()) {
            // Every element's text must parse as an int; otherwise parseInt throws
            // NumberFormatException.
            intArr[i++] = Integer.parseInt(obj.toString());
        }
        return intArr;
    }

    /**
     * 整数配列文字列(例：1,2,3)から整数配列を作成する
     * @param intStr 整数配列文字列
     * @return 整数配列
     */
    public static int[] toIntArray(String intStr) {
        // "1,2,3" gives [1, 2, 3]. An empty string splits into one empty part and throws
        // NumberFormatException, as do spaces around a number.
        String[] days = intStr.split(",");
        int[] result = new int[days.length];
        for (int i = 0; i < days.length; i++) {
            result[i] = Integer.parseInt(days[i]);
        }
        return result;
    }

    public static Integer[] toIntegerArray(int[] array) {
        Integer[] integerArr = new Integer[array.length];
        for (int i = 0; i < array.length; i++) {
            // Each int is autoboxed into the new Integer array.
            integerArr[i] = array[i];
        }
        return integerArr;
    }

    /**
     * 画面上入力ジョブ処理日付要素の検証
     * @param validityTerm
     * @return true:正常処理 false:異常処理(エラーメッセージ出力)
     */
    public static boolean validateDateSelector(DateSelector validityTerm) {
        // チェック無効期間チェック
        if (validityTerm != null) {
            // 年に1700が選択された場合
            if (validityTerm.getSelectedYear() == 1700) {
                // 年以外が全て未選択の場合は[無効化]として扱う
                if (validityTerm.getSelectedDate() == null && validityTerm.getSelectedHour() == -1
                        && validityTerm.getSelectedDayOfMonth() == -1 && validityTerm.getSelectedMonth() == -1
                        && validityTerm.getSelectedMinute() == -1) {
                    // With every field besides the year unselected, the selector is reset to no
                    // date and accepted as valid.
                    validityTerm.setSelectedDate(null, -1, -1, -1, -1, -1, -1, false);
                    return true;
                }

                // 年の選択範囲を設定し直して検証する
                List<Integer> choices = new DateSelector().getYearChoices();
                // Before validating, the year range is reset to the first and last year choices of
                // a new DateSelector.
                validityTerm.setYearRange(choices.get(0), choices.get(choices.size() - 1));
                if (validityTerm.isValid() && validityTerm.getSelectedDate() != null) {
                    // A valid date under this year is still rejected when a day of month or a
                    // month was chosen.
                    if (validityTerm.getSelectedDayOfMonth() > -1 || validityTerm.getSelectedMonth() > -1) {
                        return false;
                    }
                }
            }
            // Every selector reaching this point, with year 1700 or not, must also pass isValid.
            if (!validityTerm.isValid()) {
                return false;
            }
        }
        return true;
    }

    public static String getExceptionStackTrace(Throwable t) {
        StringWriter strWriter = new StringWriter();
        // The full trace, including causes, is printed into a StringWriter so it can be stored or
        // logged as one string.
        t.printStackTrace(new PrintWriter(strWriter));
        return strWriter.toString();
    }

    public static String getHostIP() {
        try {
            // Any failure while resolving the local host gives an empty string instead of an
            // exception.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }
}
