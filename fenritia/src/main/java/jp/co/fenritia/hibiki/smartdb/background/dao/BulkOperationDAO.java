/*
 * Stores bulk operations as background jobs, adding two tables alongside the parent job queue: one
 * queue row per operation holding the button id, confirm time and final result counts, and one
 * detail row per target record holding that record's status and error message. insert writes the
 * detail rows, then the queue row, then the parent job row, and delete removes the details before
 * the parent job. Neither opens a transaction, so callers pass a session they control;
 * updateQueueAndNotify, the public getDetailCount and getListNgMessageMap open and close their own
 * sessions. init loads retry settings into static fields, which getSelectJobCondition turns into
 * the worker's job filter, and can also ensure both tables and the operation directory exist. Most
 * read methods log SQL failures and return null or an empty result instead of throwing.
 */
package jp.co.fenritia.hibiki.smartdb.background.dao;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationButton;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationButtonFactory;
import jp.co.fenritia.hibiki.smartdb.background.JobCriteria;
import jp.co.fenritia.hibiki.smartdb.background.JobManager;
import jp.co.fenritia.hibiki.smartdb.background.bean.BulkDetailBean;
import jp.co.fenritia.hibiki.smartdb.background.bean.BulkOperationBean;
import jp.co.fenritia.hibiki.smartdb.background.bean.JobBean;
import jp.co.fenritia.hibiki.smartdb.background.service.BulkOperationService;
import jp.co.fenritia.hibiki.smartdb.background.service.JobService;
import jp.co.fenritia.hibiki.smartdb.helper.BackgroundJobOnOffSetting;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Specialises the parent job DAO for the bulk-operation job type by overriding its queue update,
 * delete, job-selection and startup hooks.
 */
public class BulkOperationDAO extends JobDAO {
    private static Log log = LogFactory.getLog(BulkOperationDAO.class);

    private static final String TBL_QUEUE = "TBL_BRD_BULK_QUEUE";
    private static final String TBL_DETAIL = "TBL_BRD_BULK_DETAIL";

    /**
     * Resolved once when the class is initialised, so the application must already be available at
     * that point; init reads both retry settings from it.
     */
    private static final Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();
    /**
     * Static, so one init call sets it for every instance; it keeps its default of true if the
     * setting cannot be read.
     */
    private static boolean isBulkAutoRetry = true;
    /**
     * Upper bound on EXECUTE_TIMES for jobs picked up again when auto retry is on; init replaces a
     * negative setting with 1, while 0 is kept.
     */
    private static int maxRetry = 1;

    @Override
    public void updateQueueAndNotify(JobBean jobBean) throws SQLException {
        // Opens its own session so that the bulk counts and the notification are committed or
        // rolled back together.
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            db.beginTransaction();
            // The cast requires the job bean to be a BulkOperationBean; update also writes the
            // parent job row before the counts.
            update(db, (BulkOperationBean) jobBean);
            updateNotify(db, jobBean);
            db.commit();
        } catch (SQLException e) {
            // Only an SQLException triggers the rollback, after which it is rethrown; the finally
            // block closes the session in every case.
            db.rollback();
            throw e;
        } finally {
            db.close();
        }
    }

    public void insert(DatabaseSession db, BulkOperationBean bean, List<Long> recordIdList)
            throws SQLException {
        // Stamps the init time on the caller's bean before any row is written, so super.insert at
        // the end sees it.
        bean.setInitTime(new Date());
        
        // Insert TBL_BRD_BULK_QUEUE
        StringBuilder sqlQueue = new StringBuilder();
        List<Object> bindsQueue = new ArrayList<Object>();

        sqlQueue.append("INSERT INTO ").append(TBL_QUEUE);
        sqlQueue.append(" (OPERATION_ID, BUTTON_ID, CONFIRM_TIME)");
        sqlQueue.append("\n VALUES (?, ?, ?)");

        bindsQueue.add(bean.getJobId());
        bindsQueue.add(bean.getButtonId());
        // CONFIRM_TIME is stored as a serialized date string, matching the VARCHAR2(19) column
        // declared in checkDatabaseSchema.
        bindsQueue.add(DateUtil.serializeDate(bean.getConfirmTime()));

        // Insert TBL_BRD_BULK_DETAIL
        StringBuilder sqlDetail = new StringBuilder();
        List<Object[]> bindsDetail = new ArrayList<Object[]>();

        // Every detail row starts in PREPARING with the operation id as its key part. A duplicate
        // record id in the list would break the composite primary key (OPERATION_ID, RECORD_ID)
        // and make the batch fail.
        for (long recordId : recordIdList) {
            Object[] array = new Object[3];
            array[0] = bean.getJobId();
            array[1] = BulkOperationService.BulkDetailStatus.PREPARING.intValue();
            array[2] = recordId;
            bindsDetail.add(array);
        }
        // Copies the row arrays into the two-dimensional array that the batch call takes, one
        // inner array per record, with values in the order of the placeholders.
        Object[][] bindsDetailArray = new Object[bindsDetail.size()][];
        for (int i = 0; i < bindsDetail.size(); i++) {
            bindsDetailArray[i] = bindsDetail.get(i);
        }

        sqlDetail.append("INSERT INTO ").append(TBL_DETAIL);
        sqlDetail.append(" (OPERATION_ID,STATUS,RECORD_ID)\n");
        sqlDetail.append("VALUES (?,?,?)");

        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        try {
            // Order of writes: details in a single batch, then the queue row, then the parent job
            // row. No transaction is started here, so a failure part way leaves earlier rows in
            // place unless the caller rolls back.
            q.batch(db.getConnection(), sqlDetail.toString(), bindsDetailArray);
            
            q.update(db.getConnection(), sqlQueue.toString(), bindsQueue.toArray());
            super.insert(db, bean);
            
        } catch (SQLException ex) {
            log.error("Error occurred while inserting into the bulk operation queue.", ex);
            throw ex;
        }
    }

    /**
     * Returns null both when no queue row exists and when the query fails; the failure is only
     * logged.
     */
    public Date getBulkJobConfirmTime(DatabaseSession db, BulkOperationBean jobBean) {
        String sql = String.format("SELECT CONFIRM_TIME FROM %s WHERE OPERATION_ID = ?", TBL_QUEUE);
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        try {
            return q.query(sql, new ImprovedScalarHandler<Date>(Date.class), jobBean.getJobId());
        } catch (SQLException e) {
            log.error("Fail to select job.", e);
            return null;
        }
    }

    /**
     * Like getBulkJobConfirmTime, returns null for a missing row or a failed query, so callers
     * cannot tell the two apart.
     */
    public String getBulkJobButtonId(DatabaseSession db, long operationId) {
        String sql = String.format("SELECT BUTTON_ID FROM %s WHERE OPERATION_ID = ?", TBL_QUEUE);
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        try {
            return q.query(sql, new ImprovedScalarHandler<String>(String.class), operationId);
        } catch (SQLException e) {
            log.error("Fail to get button id.", e);
            return null;
        }
    }

    /**
     * Reads the parent job row only; no bulk-specific columns are loaded. It returns null when no
     * row matches, and the fresh empty bean created here when the query throws.
     */
    public BulkOperationBean loadBulkOperationBean(DatabaseSession db, long operationId) {
        BulkOperationBean bean = new BulkOperationBean();
        StringBuilder sql = new StringBuilder();
        List<Object> binds = new ArrayList<Object>(); 

        sql.append("SELECT JOB_ID, BINDER_ID, VIEW_ID, ACCOUNT_ID, STATUS, ERR_MSG, DEL_FLAG\n");
        sql.append("FROM ").append("TBL_BRD_JOB_QUEUE").append("\n");
        sql.append("WHERE JOB_ID = ?");
        binds.add(operationId);
        
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        try {
            bean = q.query(db.getConnection(), sql.toString(), 
                           new ResultSetHandler<BulkOperationBean>() {
                        public BulkOperationBean handle(ResultSet rs) throws SQLException {
                            BulkOperationBean bean = null;
                            if (rs.next()) {
                                bean = new BulkOperationBean();
                                bean.setJobId(rs.getLong("JOB_ID"));
                                bean.setBinderId(rs.getLong("BINDER_ID"));
                                bean.setViewId(rs.getInt("VIEW_ID"));
                                bean.setAccountId(rs.getInt("ACCOUNT_ID"));
                                bean.setStatus(rs.getInt("STATUS"));
                                bean.setErrorMsg(rs.getString("ERR_MSG"));
                                bean.setDelFlag(rs.getInt("DEL_FLAG"));
                            }
                            return bean;
                        }
            }, binds.toArray());
        } catch (SQLException e) {
            log.error("Fail to load BulkOperationBean.", e);
        }
        return bean;
    }

    /**
     * Returns the ids of the operation's detail rows that are in the given status, for example
     * PREPARING for those not yet processed. Unlike most readers here, it rethrows the
     * SQLException after logging.
     */
    public List<Long> getRecordIdList(DatabaseSession db, long operationId, int status) throws SQLException {
        List<Long> recordIdList = null;
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        List<Object> binds = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT RECORD_ID FROM ").append(TBL_DETAIL).append("\n");
        sql.append("WHERE OPERATION_ID = ?\n");
        binds.add(operationId);
        sql.append("AND STATUS = ?\n");
        binds.add(status);

        try {
            recordIdList = q.query(db.getConnection(), sql.toString(),
                                   (ResultSetHandler<List<Long>>)ImprovedScalarListHandler.longListHandler,
                                   binds.toArray());
        } catch (SQLException e) {
            log.error("Failed to get the record id list.", e);
            throw e;
        }
        return recordIdList;
    }

    public void update(DatabaseSession db, BulkOperationBean bean) throws SQLException {
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        // The parent job row is always updated; the three result counts are written only once the
        // status is COMPLETED or FAILURE, so they stay as they were while the job is still
        // running.
        super.update(db, bean);
        if ((bean.getStatus() == JobManager.OperationStatus.COMPLETED.intValue()) 
            || bean.getStatus() == JobManager.OperationStatus.FAILURE.intValue()) {
            
            StringBuilder sql = new StringBuilder();
            List<Object> binds = new ArrayList<Object>();
            sql.append("UPDATE ").append(TBL_QUEUE).append("\n");
            sql.append("SET ");
            sql.append("OK_COUNT = ?,\n");
            binds.add(bean.getOkCount());
            sql.append("NG_COUNT = ?,\n");
            binds.add(bean.getNgCount());
            sql.append("NOT_UPDATED_COUNT = ?\n");
            binds.add(bean.getNotUpdatedCount());
            sql.append("WHERE OPERATION_ID = ?");
            binds.add(bean.getJobId());
            try {
                q.update(db.getConnection(), sql.toString(), binds.toArray());
            } catch (SQLException ex) {
                log.error("Error occurred while updating the job.", ex);
                throw ex;
            }
        }
    }

    /**
     * Updates one detail row, keyed by operation id and record id, and always refreshes UPD_DATE
     * to the current serialized time.
     */
    public void updateDetail(DatabaseSession db, BulkDetailBean bean) throws SQLException {
        StringBuilder sql = new StringBuilder();
        List<Object> binds = new ArrayList<Object>();
        sql.append("UPDATE ").append(TBL_DETAIL).append("\n");
        sql.append("SET STATUS = ?");
        binds.add(bean.getStatus());

        // ERROR_MSG is set only when the bean carries a non-empty message, so an empty message
        // leaves any earlier message in place. A longer message is cut to its first 150 characters
        // on the caller's bean as well. For example, a 200-character message is stored and kept as
        // its first 150.
        if (StringUtils.isNotEmpty(bean.getErrorMsg())) {
            if (bean.getErrorMsg().length() > 150) {
                bean.setErrorMsg(bean.getErrorMsg().substring(0, 150));
            }
            sql.append(", ERROR_MSG = ?");
            binds.add(bean.getErrorMsg());
        }

        sql.append(", UPD_DATE = ?\n");
        binds.add(DateUtil.serializeDate());
        sql.append("WHERE OPERATION_ID = ? AND RECORD_ID = ?");
        binds.add(bean.getOperationId());
        binds.add(bean.getRecordId());
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        try {
            q.update(db.getConnection(), sql.toString(), binds.toArray());
        } catch (SQLException ex) {
            log.error("Error occurred while updating the bulk operation detail.", ex);
            throw ex;
        }
    }

    @Override
    public void delete(DatabaseSession db, long operationId) throws SQLException {
        StringBuilder detailSql = new StringBuilder();
        List<Object> detailBinds = new ArrayList<Object>();

        // Detail rows go first and the parent job row second; both run on the caller's session, so
        // atomicity depends on the caller's transaction.
        detailSql.append("DELETE FROM ").append(TBL_DETAIL).append("\n");
        detailSql.append("WHERE OPERATION_ID = ?");
        detailBinds.add(operationId);

        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        try {
            q.update(db.getConnection(), detailSql.toString(), detailBinds.toArray());
            super.delete(db, operationId);
        } catch (SQLException ex) {
            log.error("Error occurred while deleting the job.", ex);
            throw ex;
        }
    }

    /**
     * Lists the account's undeleted bulk operations by joining the job queue with the bulk queue
     * on JOB_ID = OPERATION_ID. A failed query yields an empty list.
     */
    public List<BulkOperationBean> getOperationList(DatabaseSession db, JobCriteria criteria) {
        List<BulkOperationBean> operationList = null;
        StringBuilder sql = new StringBuilder();
        List<Object> binds = new ArrayList<Object>();

        sql.append("SELECT J.JOB_ID,J.APP_KEY,J.BINDER_ID,J.VIEW_ID,J.ACCOUNT_ID,J.STATUS,J.INIT_TIME,J.BEGIN_TIME,");
        sql.append("J.END_TIME,J.COUNT,B.BUTTON_ID, B.OK_COUNT,B.NG_COUNT,B.NOT_UPDATED_COUNT,J.EXECUTE_TIMES,J.TITLE,J.DESCRIPTION,J.ERR_MSG\n");
        sql.append("FROM ").append("TBL_BRD_JOB_QUEUE").append(" J,\n");
        sql.append(TBL_QUEUE).append(" B\n");
        sql.append("WHERE J.ACCOUNT_ID = ?\n");
        binds.add(criteria.getAccountId());
        sql.append("AND J.DEL_FLAG = 0\n");
        sql.append("AND J.JOB_ID = B.OPERATION_ID\n");

        // The keep-days cutoff drops jobs that ended before it, while jobs with no END_TIME yet
        // are always kept; when the parent returns null, no age filter is added. getOperationCount
        // applies the same cutoff.
        String expireDateStr = getMinValidDate(BulkOperationService.getFinishedJobKeepDays());
        if (expireDateStr != null) {
            sql.append("AND (J.END_TIME >=? OR J.END_TIME IS NULL\n )");
            binds.add(expireDateStr);
        }

        sql.append("ORDER BY ");
        // The sort key and order are concatenated into SQL, so only plain column names and ASC/DESC are accepted
        if (StringUtils.isNotEmpty(criteria.getSortKey()) && StringUtils.isNotEmpty(criteria.getSortOrder())
                && criteria.getSortKey().matches("[A-Za-z0-9_.]+")
                && ("ASC".equalsIgnoreCase(criteria.getSortOrder()) || "DESC".equalsIgnoreCase(criteria.getSortOrder()))) {
            sql.append(criteria.getSortKey()).append(" ").append(criteria.getSortOrder()).append(", ");
        }
        // J.JOB_ID DESC is always the last sort key, so ties and the default order put newer job
        // ids first.
        sql.append("J.JOB_ID DESC");

        DatabaseSessionQueryRunner queryRunner = new DatabaseSessionQueryRunner(db);
        try {
            operationList = queryRunner.query(db.getConnection(), sql.toString(), 
                                              new ResultSetHandler<List<BulkOperationBean>>() {
                        public List<BulkOperationBean> handle(ResultSet rs) throws SQLException {
                            List<BulkOperationBean> result = new ArrayList<BulkOperationBean>();
                            new JobService();
                            while (rs.next()) {
                                BulkOperationBean bean = new BulkOperationBean();
                                bean.setJobId(rs.getLong("JOB_ID"));
                                bean.setAppKey(rs.getInt("APP_KEY"));
                                bean.setBinderId(rs.getLong("BINDER_ID"));
                                bean.setViewId(rs.getInt("VIEW_ID"));
                                bean.setAccountId(rs.getInt("ACCOUNT_ID"));
                                bean.setStatus(rs.getInt("STATUS"));
                                bean.setInitTime(DateUtil.parseDateString(rs.getString("INIT_TIME")));
                                bean.setBeginTime(DateUtil.parseDateString(rs.getString("BEGIN_TIME")));
                                bean.setEndTime(DateUtil.parseDateString(rs.getString("END_TIME")));
                                bean.setTotalCount(rs.getLong("COUNT"));

                                bean.setOkCount(rs.getLong("OK_COUNT"));
                                bean.setNgCount(rs.getLong("NG_COUNT"));
                                bean.setButtonId(rs.getString("BUTTON_ID"));
                                // LABEL
                                bean.setAppLabel(findOperationButtonLabel(bean.getButtonId(), bean.getBinderId(),
                                                                          bean.getAccountId()));
                                // NOT_UPDATED_COUNT is read as an int, while OK_COUNT and NG_COUNT
                                // are read as longs.
                                bean.setNotUpdatedCount(rs.getInt("NOT_UPDATED_COUNT"));
                                bean.setExecuteTimes(rs.getInt("EXECUTE_TIMES"));
                                bean.setTitle(rs.getString("TITLE"));
                                bean.setDescription(rs.getString("DESCRIPTION"));
                                bean.setErrorMsg(rs.getString("ERR_MSG"));

                                result.add(bean);
                            }
                            return result;
                        }
                    },
                    binds.toArray());
        } catch (SQLException ex) {
            log.error(ex.getMessage(), ex);
            return new ArrayList<BulkOperationBean>();
        }
        return operationList;
    }

    /**
     * Per-instance cache of button id to label. It is keyed by button id alone, so the first label
     * found for an id is reused for any binder or account. Lookups that find no button are not
     * cached and are tried again on every row.
     */
    private final Map<String, String> operationButtonMap = new HashMap<String, String>();

    /**
     * Returns null for an empty button id, for a button that no factory knows, and for a lookup
     * that throws. Exceptions are logged here rather than passed on, so one bad row does not fail
     * the whole list.
     */
    private String findOperationButtonLabel(String buttonId, long binderId, int accountId) {
        if (StringUtils.isNotEmpty(buttonId)) {
            String label = operationButtonMap.get(buttonId);
            if (StringUtils.isNotEmpty(label)) {
                return label;
            }

            APIBulkOperationButton button = null;
            try {
                button = findBulkOperationButton(
                    binderId, 
                    buttonId, 
                    Application.getHibikiApplication().getAccountManager().getAccountInstance(accountId));
            } catch (Exception e) {
                log.error("Failed to find BulkOperationButton by buttonId:" + buttonId, e);
            }

            if (button != null) {
                operationButtonMap.put(buttonId, button.getLabel());
                return button.getLabel();
            }
        }
        return null;
    }

    /**
     * Counts bulk-operation jobs for the account using the parent's counter and the same keep-days
     * cutoff as getOperationList, so both agree on which finished jobs are still visible.
     */
    public int getOperationCount(DatabaseSession db, int accountId) {
        int result = super.getOperationCount(db, accountId, 
                                             JobManager.JobType.BULK_OPERATION.intValue(),
                                             getMinValidDate(BulkOperationService.getFinishedJobKeepDays()));
        return result;
    }

    /**
     * Groups all detail rows of the operation by status. On success the map always has the four
     * keys OK, NG, NOT_UPDATED and PREPARING, each possibly with an empty list. On failure it is
     * an empty map with no keys at all.
     */
    public Map<Integer, List<BulkDetailBean>> getDetail(DatabaseSession db, long operationId) {
        Map<Integer, List<BulkDetailBean>> resultMap = null;
        StringBuilder sql = new StringBuilder();
        List<Object> binds = new ArrayList<Object>();

        sql.append("SELECT * FROM ").append(TBL_DETAIL).append("\n");
        sql.append("WHERE OPERATION_ID = ?\n");
        binds.add(operationId);

        DatabaseSessionQueryRunner queryRunner = new DatabaseSessionQueryRunner(db);
        try {
            resultMap = queryRunner.query(db.getConnection(), sql.toString(),
                                          new ResultSetHandler<Map<Integer, List<BulkDetailBean>>>() {
                        public Map<Integer, List<BulkDetailBean>> handle(ResultSet rs) throws SQLException {
                            Map<Integer, List<BulkDetailBean>> resultMap = new HashMap<Integer, List<BulkDetailBean>>();
                            List<BulkDetailBean> okList = new ArrayList<BulkDetailBean>();
                            List<BulkDetailBean> ngList = new ArrayList<BulkDetailBean>();
                            List<BulkDetailBean> notUpdatedList = new ArrayList<BulkDetailBean>();
                            List<BulkDetailBean> reparingList = new ArrayList<BulkDetailBean>();
                            while (rs.next()) {
                                BulkDetailBean bean = new BulkDetailBean();
                                bean.setOperationId(rs.getLong("OPERATION_ID"));
                                bean.setRecordId(rs.getLong("RECORD_ID"));
                                bean.setStatus(rs.getInt("STATUS"));
                                bean.setErrorMsg(rs.getString("ERROR_MSG"));

                                if (bean.getStatus() == BulkOperationService.BulkDetailStatus.OK.intValue()) {
                                    okList.add(bean);
                                } else if (bean.getStatus() == BulkOperationService.BulkDetailStatus.NG.intValue()) {
                                    ngList.add(bean);
                                } else if (bean.getStatus() == BulkOperationService.BulkDetailStatus.NOT_UPDATED.intValue()) {
                                    notUpdatedList.add(bean);
                                } else {
                                    reparingList.add(bean);
                                }
                            }
                            resultMap.put(BulkOperationService.BulkDetailStatus.OK.intValue(), okList);
                            resultMap.put(BulkOperationService.BulkDetailStatus.NG.intValue(), ngList);
                            resultMap.put(BulkOperationService.BulkDetailStatus.NOT_UPDATED.intValue(), notUpdatedList);
                            resultMap.put(BulkOperationService.BulkDetailStatus.PREPARING.intValue(), reparingList);
                            return resultMap;
                        }
                    },
                    binds.toArray());
        } catch (SQLException ex) {
            log.error(ex.getMessage(), ex);
            return new HashMap<Integer, List<BulkDetailBean>>();
        }
        return resultMap;
    }

    /**
     * Opens and always closes its own session around the private query, for callers that do not
     * have a session.
     */
    public Map<Integer, Long> getDetailCount(long operationId) {
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            return getDetailCount(db, operationId);
        } finally {
            db.close();
        }
    }
    
    /**
     * Returns the static value loaded by init, or 1 if init has not changed it.
     */
    public int getMaxRetry() {
        return maxRetry;
    }

    /**
     * Counts detail rows per status with GROUP BY. Only statuses that have rows appear in the map;
     * for example, 3 OK rows and 1 NG row give {OK: 3, NG: 1}, with no NOT_UPDATED key. On a
     * failed query it returns an empty map.
     */
    private Map<Integer, Long> getDetailCount(DatabaseSession db, long operationId) {
        Map<Integer, Long> resultMap = null;
        StringBuilder sql = new StringBuilder();
        List<Object> binds = new ArrayList<Object>();

        sql.append("SELECT COUNT(*) CNT, STATUS FROM ").append(TBL_DETAIL).append("\n");
        sql.append("WHERE OPERATION_ID = ?\n");
        sql.append("GROUP BY STATUS");
        binds.add(operationId);

        DatabaseSessionQueryRunner queryRunner = new DatabaseSessionQueryRunner(db);
        try {
            resultMap = queryRunner.query(db.getConnection(), sql.toString(),
                                          new ResultSetHandler<Map<Integer, Long>>() {
                        public Map<Integer, Long> handle(ResultSet rs) throws SQLException {
                            Map<Integer, Long> resultMap = new HashMap<Integer, Long>();
                            while (rs.next()) {
                                resultMap.put(rs.getInt("STATUS"), rs.getLong("CNT"));
                            }
                            return resultMap;
                        }
                    },
                    binds.toArray());
        } catch (SQLException ex) {
            log.error(ex.getMessage(), ex);
            return new HashMap<Integer, Long>();
        }
        return resultMap;
    }
    
    @Override
    protected String getSelectJobCondition(List<Object> binds) {
        if (BackgroundJobOnOffSetting.isBulkOperationBackgroundEnabled()) {
            List<String>  conds = Lists.newArrayList();
            conds.add("JOB_TYPE = ?");
            binds.add(JobManager.JobType.BULK_OPERATION.intValue());
            
            // With auto retry, jobs left in RUNNING are selected again as well as PREPARING ones,
            // as long as EXECUTE_TIMES <= maxRetry. With maxRetry = 1, a job executed 0 or 1 times
            // is picked, and one executed 2 times is not.
            if (isBulkAutoRetry) {
                conds.add("STATUS IN (?,?)");
                binds.add(JobManager.OperationStatus.PREPARING.intValue());
                binds.add(JobManager.OperationStatus.RUNNING.intValue());
                
                conds.add("EXECUTE_TIMES <= ?");
                binds.add(maxRetry);
            } else {
                conds.add("STATUS = ?");
                binds.add(JobManager.OperationStatus.PREPARING.intValue());
            }
            return Joiner.on(" AND ").join(conds);
        }
        
        return null;
    }

    /**
     * Asks each registered button factory in turn and returns the first non-null button, or null
     * when there are no factories or none matches. account must not be null, because its id is
     * read for every factory call.
     */
    public static APIBulkOperationButton findBulkOperationButton(long binderId, String buttonId, Account account) {
        ExtensionPointTool tool = new ExtensionPointTool();
        tool.init(null);

        if (tool.getInstances(APIBulkOperationButtonFactory.class) != null) {
            for (APIBulkOperationButtonFactory buttonFactory : tool.getInstances(APIBulkOperationButtonFactory.class)) {
                APIBulkOperationButton button = buttonFactory.findBulkOperationButton(binderId, buttonId,
                                                                                      SmartdbAPI.getAccount(account.getId()));
                if (button != null) {
                    return button;
                }
            }
        }

        return null;
    }

    /**
     * Declares both bulk tables, with the detail table keyed on (OPERATION_ID, RECORD_ID), and
     * hands them to TableUtils.requireTable. Called from init only when the startup schema check
     * is enabled.
     */
    private void checkDatabaseSchema() throws Exception {
        TableDefinition tbl = new TableDefinition(TBL_QUEUE);
        tbl.addColumn("OPERATION_ID", "NUMBER(18)", false);
        tbl.setPrimaryKey("OPERATION_ID");
        tbl.addColumn("BUTTON_ID", "VARCHAR2(480)", true);
        tbl.addColumn("CONFIRM_TIME", "VARCHAR2(19)", false);
        tbl.addColumn("OK_COUNT", "NUMBER(5)", true);
        tbl.addColumn("NG_COUNT", "NUMBER(5)", true);
        tbl.addColumn("NOT_UPDATED_COUNT", "NUMBER(5)", true);

        TableUtils.requireTable(tbl);

        TableDefinition tblDetail = new TableDefinition(TBL_DETAIL);
        tblDetail.addColumn("OPERATION_ID", "NUMBER(18)", false);
        tblDetail.addColumn("RECORD_ID", "NUMBER(18)", false);
        tblDetail.setPrimaryKey(new String[]{"OPERATION_ID", "RECORD_ID"});
        tblDetail.addColumn("STATUS", "NUMBER(3)", false);
        tblDetail.addColumn("ERROR_MSG", "VARCHAR2(480)", true);
        tblDetail.addColumn("UPD_DATE", "VARCHAR2(19)", true);

        TableUtils.requireTable(tblDetail);
    }

    @Override
    public void init() throws Exception {
        try {
            // If the setting cannot be read, a warning is logged and the static field keeps its
            // current value instead of init failing.
            isBulkAutoRetry = systemDefault.getBoolean("hibiki.brd.background.bulkOperation.autoRetry", true);
        } catch (Exception e) {
            log.warn("Error occured while getting the settings for bulk operation.", e);
        } 

        try {
            maxRetry = systemDefault.getInt("hibiki.brd.background.bulkOperation.maxRetry", 1);
            if (maxRetry < 0) {
                maxRetry = 1;
            }
        } catch (Exception e) {
            log.warn("Error occured while getting the settings for bulk operation.", e);
        }

        // The check runs unless the system property is set to a value other than "true"
        // (case-insensitive); Boolean.valueOf turns any other text into false.
        if (Boolean.valueOf(System.getProperty
                            ("hibiki.system.database.check-schema-on-startup", "true"))) {
            checkDatabaseSchema();

            File file = new File(BulkOperationService.OPERATION_DIRECTORY);
            try {
                if (!file.exists()) {
                    // A false result from mkdirs counts as failure only if the directory still
                    // does not exist, so a directory created elsewhere in the meantime is
                    // accepted.
                    if (!file.mkdirs() && !file.isDirectory()) {
                        throw new IOException("Could not create directory: " + file.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                log.error("Failed to make folders for bulk operation.", e);
                // The directory error is rethrown after logging, so init fails when the operation
                // directory cannot be created.
                throw e;
            }
        } else {
            if (log.isInfoEnabled()) {
                log.info("skip Bulk Operation database schema check on startup");
            }
        }
    }

    /**
     * Returns the stored error message for each requested record id of the operation; ids with no
     * detail row are simply absent from the map. It uses its own session, closed in finally, and
     * lets SQL errors propagate.
     */
    public Map<Long, String> getListNgMessageMap(long operationId, Set<Long> ngSet) throws Exception{
        StringBuilder sql = new StringBuilder();
        List<Object> binds = new ArrayList<Object>();
        sql.append("SELECT RECORD_ID, ERROR_MSG FROM ").append(TBL_DETAIL);
        sql.append(" WHERE OPERATION_ID = ? AND ");
        binds.add(operationId);
        // WhereinClipper appends the RECORD_ID condition for ngSet to the SQL and adds its values
        // to binds after the operation id, which keeps the placeholders in order.
        WhereinClipper.singleton.makeSQL(ngSet, "RECORD_ID", sql, binds);

        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            DatabaseSessionQueryRunner query = new DatabaseSessionQueryRunner(db);
            return query.query(sql.toString(),
                               new ResultSetHandler<Map<Long, String>>() {
                            public Map<Long, String> handle(ResultSet rs) throws SQLException {
                                Map<Long, String> result = new HashMap<Long, String>();
                                while (rs.next()) {
                                    result.put(rs.getLong("RECORD_ID"), rs.getString("ERROR_MSG"));
                                }
                                return result;
                            }
                        },
                        binds.toArray());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
