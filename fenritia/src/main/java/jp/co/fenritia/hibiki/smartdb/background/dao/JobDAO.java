/*
 * Stores background jobs in the job queue table and keeps, for each account and job type, the end
 * time of its latest job in the notify table. Jobs are inserted with execute count and delete flag
 * at zero, then updated as they run, soft-deleted by flag, and read back by selectJob only when a
 * registered JobDAO extension supplies a filter condition. updateQueueAndNotify writes a job row
 * and its notify timestamp in one transaction so the two change together. Dates are bound as
 * strings produced by DateUtil.serializeDate and read back with DateUtil.parseDateString. init can
 * require the sequence and both tables at startup.
 */
package jp.co.fenritia.hibiki.smartdb.background.dao;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.background.JobBeanFactory;
import jp.co.fenritia.hibiki.smartdb.background.bean.JobBean;
import jp.co.fenritia.hibiki.smartdb.background.jobnotification.JobNotification;
import jp.co.fenritia.hibiki.smartdb.background.jobnotification.JobNotificationResult;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ジョブ情報のデータアクセスオブジェクト
 *
 * 構成<br>
 * ・テーブル：TBL_BRD_JOB_QUEUE、TBL_BRD_JOB_NOTIFY<br>
 * ・シーケンス：BACKGROUND_JOB_ID<br>
 *
 */
public class JobDAO {
    /**
     * Protected so subclasses can use the queue table name when they build their own SQL.
     */
    protected static final String TBL_JOB_QUEUE = "TBL_BRD_JOB_QUEUE";
    private static final String TBL_NOTIFY = "TBL_BRD_JOB_NOTIFY";
    /**
     * Required by checkDatabaseSchema; insert does not read it, because JOB_ID is taken from the
     * bean.
     */
    public static final String SEQ_JOB = "BACKGROUND_JOB_ID";

    /**
     * Shared by all threads; SimpleDateFormat is not thread-safe, so getMinValidDate locks on it
     * before each use.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    private static Log log = LogFactory.getLog(JobDAO.class);

    /**
     * ジョブ情報を登録します。
     */
    public void insert(DatabaseSession db, JobBean bean) throws SQLException {
        StringBuilder sqlJobQueue = new StringBuilder();
        List<Object> bindsJobQueue = new ArrayList<Object>();

        // SQL
        sqlJobQueue.append("INSERT INTO ").append(TBL_JOB_QUEUE);
        // The 15 columns here must stay in the same order as the 15 binds added below, because
        // values are matched by position.
        sqlJobQueue.append(" (JOB_ID,JOB_TYPE,APP_KEY,BINDER_ID,VIEW_ID,ACCOUNT_ID,STATUS,HISTORY_DEL_FLAG,INIT_TIME,COUNT,");
        sqlJobQueue.append("OPERATION_FILE_PATH,EXECUTE_TIMES,TITLE,DESCRIPTION,DEL_FLAG)");
        sqlJobQueue.append("\n");
        sqlJobQueue.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        // パラメータ
        bindsJobQueue.add(bean.getJobId());
        bindsJobQueue.add(bean.getJobType());
        bindsJobQueue.add(bean.getAppKey());
        bindsJobQueue.add(bean.getBinderId());
        bindsJobQueue.add(bean.getViewId());
        bindsJobQueue.add(bean.getAccountId());
        bindsJobQueue.add(bean.getStatus());
        bindsJobQueue.add(bean.getHistoryDelFlag());
        // INIT_TIME is a VARCHAR2(19) column, so the date is stored in DateUtil's serialized
        // string form.
        bindsJobQueue.add(DateUtil.serializeDate(bean.getInitTime()));
        bindsJobQueue.add(bean.getTotalCount());
        bindsJobQueue.add(bean.getOperationFilePath());
        // A new job starts with zero executions; update later writes the count taken from the
        // bean.
        bindsJobQueue.add(0);   // EXECUTE_TIMES
        // Truncation changes the bean itself, so after insert returns, the caller sees the cut
        // value: a 200-character title keeps only its first 150 characters.
        if (bean.getTitle() != null && bean.getTitle().length() > 150) {
            bean.setTitle(bean.getTitle().substring(0, 150));
        }
        bindsJobQueue.add(bean.getTitle());
        if (bean.getDescription() != null && bean.getDescription().length() > 150) {
            bean.setDescription(bean.getDescription().substring(0, 150));
        }
        bindsJobQueue.add(bean.getDescription());
        // Zero keeps the row visible to selectJob and getOperationCount, which both filter on
        // DEL_FLAG = 0.
        bindsJobQueue.add(0);   // DEL_FLAG

        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

        try {
            q.update(sqlJobQueue.toString(), bindsJobQueue.toArray());
        } catch (SQLException ex) {
            // The error is logged and rethrown, so the caller still decides whether to roll back
            // its session.
            log.error("Error occurred while inserting into the bulk operation queue.", ex);
            throw ex;
        }
    }


    /**
     * ジョブ情報を更新します。
     */
    public void update(JobBean bean) throws SQLException {
        // Uses its own session and closes it in finally; no transaction is begun here.
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            update(db, bean);
        } finally {
            db.close();
        }

    }

    /**
     * ジョブ情報を更新します。
     */
    public void update(DatabaseSession db, JobBean bean) throws SQLException {
        StringBuilder sql = new StringBuilder();
        List<Object> binds = new ArrayList<Object>();

        // SQL
        sql.append("UPDATE ").append(TBL_JOB_QUEUE).append("\n");
        sql.append("SET ");
        // Optional columns are set only when the bean value is non-null, so a null leaves the
        // stored value unchanged. Each fragment ends in a comma because STATUS always follows.
        // With only an end time set, the SQL reads SET END_TIME = ?,STATUS = ?, EXECUTE_TIMES = ?
        // WHERE JOB_ID = ?, and the binds are end, status, times, id.
        if (bean.getBeginTime() != null) {
            sql.append("BEGIN_TIME = ?,");
            binds.add(DateUtil.serializeDate(bean.getBeginTime()));
        }
        if (bean.getEndTime() != null) {
            sql.append("END_TIME = ?,");
            binds.add(DateUtil.serializeDate(bean.getEndTime()));
        }
        if (bean.getServerHostName() != null) {
            sql.append("SERVER_HOSTNAME = ?,");
            binds.add(bean.getServerHostName());
        }
        if (bean.getErrorMsg() != null) {
            // Cuts the message to 150 characters and writes the cut value back into the bean.
            if (bean.getErrorMsg().length() > 150) {
                bean.setErrorMsg(bean.getErrorMsg().substring(0, 150));
            }

            sql.append("ERR_MSG = ?,");
            binds.add(bean.getErrorMsg());
        }
        // STATUS and EXECUTE_TIMES are always written, so the bean must carry their current values
        // even when only the times change.
        sql.append("STATUS = ?,\n");
        binds.add(bean.getStatus());
        sql.append("EXECUTE_TIMES = ?\n");
        binds.add(bean.getExecuteTimes());
        sql.append("WHERE JOB_ID = ?");
        binds.add(bean.getJobId());

        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

        try {
            q.update(sql.toString(), binds.toArray());
        } catch (SQLException ex) {
            log.error("Error occurred while updating the job.", ex);
            throw ex;
        }
    }



    /**
     * ジョブ情報を取得します。
     */
    public List<JobBean> selectJob() throws SQLException {
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            // Uses the registered extension points; the result is null when none of them supplies
            // a condition.
            return selectJob(db, ExtensionPoints.getExtensionPoints());
        } catch(SQLException e) {
            log.error("Fail to select job." ,e);
            throw e;
        } finally {
            db.close();
        }
    }

    public void updateQueueAndNotify(JobBean jobBean) throws SQLException {
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            // The queue row and the notify row are committed together. Only an SQLException
            // triggers the rollback; the session is closed in every case.
            db.beginTransaction();
            update(db, jobBean);
            // Uses the job's end time; if it is null, updateNotify only logs a warning and the
            // queue update is still committed.
            updateNotify(db, jobBean);
            db.commit();

        } catch(SQLException e) {
            db.rollback();
            throw e;
        } finally {
            db.close();
        }
    }

    /**
     * Update-then-insert on the notify row keyed by account and job type; a null date writes
     * nothing.
     */
    public void updateNotify(DatabaseSession db, int jobType, int accountId, Date lastUpdated) throws SQLException {

        if(lastUpdated == null) {
            log.warn("The lastUpdated is null for account:" + accountId + "; job type:" + jobType);
            return;
        }

        QueryRunner q = new DatabaseSessionQueryRunner(db);
        StringBuilder sql = new StringBuilder();

        // SQL
        sql.append("UPDATE ").append(TBL_NOTIFY).append("\n");
        sql.append("SET last_updated = ?\n");
        sql.append("where ACCOUNT_ID = ? AND JOB_TYPE =?");

        try {
            int rows = q.update(sql.toString(), new Object[] {DateUtil.serializeDate(lastUpdated)
                    , accountId, jobType});

            // Zero rows means no row exists yet for this pair. The insert lists no columns, so its
            // values follow the table's column order of ACCOUNT_ID, JOB_TYPE, LAST_UPDATED.
            if (rows == 0) {
                String sqlInsert = String.format("INSERT INTO %s VALUES(?,?,?)", TBL_NOTIFY);
                q.update(sqlInsert, new Object[]{accountId, jobType, DateUtil.serializeDate(lastUpdated)});
            }

        } catch(SQLException e) {
            // Logs the failing pair and rethrows, leaving rollback to the caller, as
            // updateQueueAndNotify does.
            log.error(String.format("Failed updating job's EndTime, job type=%d, account=%d", jobType, accountId), e);
            throw e;
        }
    }

    protected void updateNotify(DatabaseSession db, JobBean jobBean) throws SQLException {
        // The job's end time becomes the notify timestamp.
        updateNotify(db, jobBean.getJobType(), jobBean.getAccountId(), jobBean.getEndTime());
    }


    public void delete(DatabaseSession db, long jobId) throws  SQLException {
        // Soft delete: DEL_FLAG = 1 hides the row from selectJob and getOperationCount, and the
        // row itself stays in the table.
        String sql = String.format("UPDATE %s SET DEL_FLAG = 1 , HISTORY_DEL_FLAG = 2 WHERE JOB_ID = ?", TBL_JOB_QUEUE);
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

        try {
            q.update(sql, jobId);
        } catch (SQLException ex) {
            log.error("Error occurred while deleting the job " + jobId, ex);
            throw ex;
        }
    }

    public void init()  throws Exception {

        // The property defaults to "true"; Boolean.valueOf treats any other value except "true" in
        // any letter case as false, which skips the check.
        if (Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup", "true"))) {
            checkDatabaseSchema();
        } else {
            if (log.isInfoEnabled()) {
                log.info("skip Background Job database schema check on startup");
            }
        }
    }

    private void checkDatabaseSchema() throws Exception {
        // The sequence is required before the tables are checked.
        SequentialNumber.requireSequence(SEQ_JOB, 10001L, 999999999999999999L, 1L, false);

        TableDefinition tblNotify = new TableDefinition(TBL_NOTIFY);
        tblNotify.addColumn("ACCOUNT_ID", "NUMBER(10)", false);
        tblNotify.addColumn("JOB_TYPE", "NUMBER(3)", false);
        tblNotify.addColumn("LAST_UPDATED", "VARCHAR2(19)", false);
        // The composite key allows one row per account and job type, which the update-then-insert
        // in updateNotify depends on.
        tblNotify.setPrimaryKey(new String[]{"ACCOUNT_ID", "JOB_TYPE"});
        TableUtils.requireTable(tblNotify);


        TableDefinition tblJobQueue = new TableDefinition(TBL_JOB_QUEUE);
        tblJobQueue.addColumn("JOB_ID", "NUMBER(18)", false);
        tblJobQueue.setPrimaryKey("JOB_ID");

        tblJobQueue.addColumn("JOB_TYPE", "NUMBER(3)", false); //ジョブタイプ
        tblJobQueue.addColumn("APP_KEY", "NUMBER(3)", true);   //アプリキー

        tblJobQueue.addColumn("BINDER_ID", "NUMBER(18)", false);   //binderID

        tblJobQueue.addColumn("VIEW_ID", "NUMBER(18)", false);     //表示情報ID

        tblJobQueue.addColumn("ACCOUNT_ID", "NUMBER(10)", false);  //アカウントID

        tblJobQueue.addColumn("STATUS", "NUMBER(3)", false);         //ジョブステータス

        tblJobQueue.addColumn("HISTORY_DEL_FLAG", "NUMBER(3)", false); //履歴削除フラグ

        // Time columns are 19-character strings holding DateUtil-serialized dates, not database
        // date types.
        tblJobQueue.addColumn("INIT_TIME", "VARCHAR2(19)", false);        //ジョブ登録日時
        tblJobQueue.addColumn("BEGIN_TIME", "VARCHAR2(19)", true);      //ジョブ処理開始日時
        tblJobQueue.addColumn("END_TIME", "VARCHAR2(19)", true);        //ジョブ終了時間

        tblJobQueue.addColumn("COUNT", "NUMBER(18)", true);                //処理件数

        tblJobQueue.addColumn("OPERATION_FILE_PATH", "VARCHAR2(200)", true);           //操作ファイルパス

        tblJobQueue.addColumn("SERVER_HOSTNAME", "VARCHAR2(50)", true);   //指定サーバ・ホスト名

        tblJobQueue.addColumn("EXECUTE_TIMES", "NUMBER(3)", false);                //処理実行回数

        tblJobQueue.addColumn("TITLE", "VARCHAR2(480)", true); //タイトル
        tblJobQueue.addColumn("DESCRIPTION", "VARCHAR2(480)", true); //説明
        tblJobQueue.addColumn("ERR_MSG", "VARCHAR2(480)", true); //エラーメッセージ

        tblJobQueue.addColumn("DEL_FLAG", "NUMBER(3)", false); //削除フラグ
        TableUtils.requireTable(tblJobQueue);
    }

    /**
     * Always returns null. Assigning null to the parameter does not clear the caller's variable,
     * so callers write db = safe_close(db) to drop their reference.
     */
    public DatabaseSession safe_close(DatabaseSession db) {
        if (db != null) {
            db.close();
            db = null;
        }
        return db;
    }


    public JobNotificationResult getLastUpdatedDate(int accountId) {
        // Built without a session, unlike the other queries here, which pass one in.
        QueryRunner q = new DatabaseSessionQueryRunner();
        StringBuilder sql = new StringBuilder();

        sql.append("select LAST_UPDATED,JOB_TYPE from ");
        sql.append(TBL_NOTIFY).append("\n");
        sql.append("where ACCOUNT_ID = ?");
        Object binds[] = {accountId};

        JobNotificationResult result = null;
        try {
            result = q.query(sql.toString(),
                    new ResultSetHandler<JobNotificationResult>() {
                        @Override
                        public JobNotificationResult handle(ResultSet rs) throws SQLException {
                            JobNotificationResult result = new JobNotificationResult();
                            while (rs.next()) {
                                JobNotification notification = new JobNotification();
                                // Stores the timestamp as epoch milliseconds taken from the parsed
                                // string.
                                notification.setLastUpdated(DateUtil.parseDateString(rs.getString("LAST_UPDATED")).getTime());
                                notification.setJobType(rs.getInt("JOB_TYPE"));
                                result.add(notification);
                            }

                            return result;
                        }
                    }, binds);

        } catch (SQLException e) {
            // The error is logged and not rethrown, so the caller gets null on failure, while an
            // account with no rows gets an empty result.
            log.error("Fail to select job.", e);
        }

        return result;
    }

    /**
     * Counts the account's undeleted jobs of one type. A null minValidDateStr applies no date
     * limit; otherwise only jobs that ended at or after it, or have not ended yet, are counted.
     */
    public int getOperationCount(DatabaseSession db, int accountId,
                                 int jobType, String minValidDateStr) {
        StringBuilder sql = new StringBuilder();
        List<Object> binds = new ArrayList<Object>();
        int result = 0;
        sql.append("SELECT COUNT(1)\n");
        sql.append("FROM ").append(TBL_JOB_QUEUE).append("\n");
        sql.append("WHERE ACCOUNT_ID = ?\n");
        binds.add(accountId);
        sql.append("AND JOB_TYPE = ?\n");
        binds.add(jobType);
        sql.append("AND DEL_FLAG = 0\n");
        if(minValidDateStr != null) {
            // The parentheses keep the OR inside the date test, so the account, type and delete
            // filters still apply to unfinished jobs.
            sql.append("AND (END_TIME >=? OR END_TIME IS NULL\n )");
            binds.add(minValidDateStr);
        }

        DatabaseSessionQueryRunner queryRunner = new DatabaseSessionQueryRunner(db);
        try {
            result = (Integer) queryRunner.query(db.getConnection(), sql.toString(),
                    (ResultSetHandler) new ImprovedScalarHandler(Integer.class), binds.toArray());
        } catch (SQLException ex) {
            // Failures are logged and the method returns 0, so a caller cannot tell a query error
            // from an empty count.
            log.error(ex.getMessage(), ex);
        }

        return result;
    }


    public Binder loadBinder(long id, Account account) {
        Binder binder = null;

        //ルートビンダーのIDの場合はルートビンダーを取得
        try {
            // The root binder id is resolved to the singleton instead of going through the binder
            // factory.
            if (id == RootBinder.singleton.getId()) {
                binder = RootBinder.getInstance();
            } else {
                binder = BRD.getBinderFactory().loadBinder(id);
            }
        } catch (BinderException e) {
            log.error("Failed to load binder id:" + id, e);
            // Load failures and a missing binder both become the same noBinder action error.
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }

        if (binder == null) {
            if (log.isDebugEnabled()) {
                log.debug("Binder is not found (binderId=" + id + ")");
            }

            throw new ActionErrorException("Document.message.noBinder", "BRD");
        } else {

            // アクセス権チェック
            BinderAuthorityChecker checker = binder.getAuthorityChecker(account);
            // The binder is returned only if the given account can see it; otherwise an
            // access-denied action error is thrown.
            if (!checker.isVisible()) {
                throw new ActionErrorException("Error.message.accessDenied", "BRD");
            }
        }

        return binder;
    }

    /**
     * The base class adds no condition. A subclass registered as an extension returns an SQL
     * fragment and appends that fragment's bind values to binds, in placeholder order.
     */
    protected String getSelectJobCondition(List<Object> binds) {
        return null;
    }

    /**
     * Returns null when keepDays is zero or negative, which means no date limit.
     */
    protected String getMinValidDate(int keepDays) {
        String minValidDateStr = null;
        if (keepDays > 0) {
            Date expireDate = DateUtil.addDate(new Date(), -keepDays);
            synchronized (formatter) {
                // Formatting to yyyy-MM-dd and parsing back drops the time of day: seven days
                // before a 15:30 call becomes midnight of that day, and is then serialized to the
                // stored string form.
                minValidDateStr = formatter.format(expireDate);
                try {
                    minValidDateStr = DateUtil.serializeDate(formatter.parse(minValidDateStr));
                } catch (ParseException e) {
                    log.warn(e.getMessage(), e);
                    // On a parse error the method returns null, the same value as no date limit.
                    return null;
                }
            }
        }

        return minValidDateStr;

    }

    /**
     * ジョブ情報を取得します。
     */
    protected List<JobBean> selectJob(DatabaseSession db,
            ExtensionPoints extensionPoints) throws SQLException {
        StringBuilder sql = new StringBuilder();
        List<Object> binds = new ArrayList<Object>();

        sql.append("SELECT JOB_ID, JOB_TYPE, APP_KEY, BINDER_ID, VIEW_ID, ACCOUNT_ID, COUNT,");
        sql.append("STATUS, OPERATION_FILE_PATH, EXECUTE_TIMES, INIT_TIME, BEGIN_TIME, TITLE, DESCRIPTION\n");
        sql.append("FROM ").append(TBL_JOB_QUEUE).append("\n");
        sql.append("WHERE DEL_FLAG = 0\n");

        //jobDAOの継承先による拡張
        List<String> conditions = Lists.newArrayList();
        // Every extension appends its bind values to the one shared list in loop order, which
        // matches the order in which its conditions join the SQL.
        for (JobDAO dao : extensionPoints.getInstances(
                JobDAO.class, null)) {
            String c = dao.getSelectJobCondition(binds);
            if (StringUtils.isNotEmpty(c)) {
                conditions.add(c);
            }
        }

        if(conditions.isEmpty()) {
            // With no conditions the result is null, not an empty list, so the base table is never
            // read unfiltered.
            return null;

        } else if (conditions.size() == 1) {
            sql.append(String.format("AND (%s)\n", conditions.get(0)));
        } else {
            // Each condition is wrapped before joining, so conditions A and B = ? become AND ((A)
            // OR (B = ?)) and an OR inside one condition cannot leak into the others.
            List<String> bracedConditions = Lists.transform(conditions, new Function<String, String>() {
                @Override
                public String apply(String input) {
                    return "(" + input + ")";
                }
            });
            sql.append(String.format("AND (%s)\n", Joiner.on(" OR ").join(bracedConditions)));
        }
        // Jobs come back in ascending JOB_ID order.
        sql.append("ORDER BY JOB_ID");

        return new DatabaseSessionQueryRunner(db)
                .query(sql.toString(), new ResultSetHandler<List<JobBean>>() {
                    @Override
                    public List<JobBean> handle(ResultSet rs) throws SQLException {

                        List<JobBean> list = new ArrayList<JobBean>();
                        while (rs.next()) {
                            // The job type selects the bean class; rows whose type gives no bean
                            // are skipped.
                            JobBean bean = JobBeanFactory.getJobBean(rs.getInt("JOB_TYPE"));
                            if(bean == null) {
                                continue;
                            }

                            bean.setJobId(rs.getLong("JOB_ID"));
                            bean.setAppKey(rs.getInt("APP_KEY"));
                            bean.setBinderId(rs.getLong("BINDER_ID"));
                            bean.setViewId(rs.getInt("VIEW_ID"));
                            bean.setAccountId(rs.getInt("ACCOUNT_ID"));
                            bean.setStatus(rs.getInt("STATUS"));
                            bean.setOperationFilePath(rs.getString("OPERATION_FILE_PATH"));
                            bean.setExecuteTimes(rs.getInt("EXECUTE_TIMES"));
                            bean.setInitTime(DateUtil.parseDateString(rs.getString("INIT_TIME")));
                            bean.setBeginTime(DateUtil.parseDateString(rs.getString("BEGIN_TIME")));
                            bean.setTitle(rs.getString("TITLE"));
                            bean.setDescription(rs.getString("DESCRIPTION"));
                            // The COUNT column fills the bean's total count, which is the value
                            // insert wrote into COUNT.
                            bean.setTotalCount(rs.getLong("COUNT"));

                            list.add(bean);
                        }
                        return list;
                    }

                }, binds.toArray());
    }
}
