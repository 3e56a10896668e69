/*
 * Stores scheduled jobs as rows of TBL_BRD_JOB and rebuilds them as AbstractJob instances.
 * requireTable creates the table, its indexes and the ID sequence that every other method here
 * reads from or writes to. saveJob sends a job whose ID is 0 to an insert, which takes a fresh ID
 * from the sequence, and any other job to an update. Deletes only set DEL_FLAG, and every read
 * except loadJobWithDeleted skips flagged rows. All job reads rebuild objects through
 * handleResult, which picks the concrete class from the stored CLASS_NAME, while searchBinderJobs
 * builds its SQL once and keeps it in a static field for later calls.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.dao;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.scheduledjob.AbstractJob;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobFactory;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedBeanListHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import net.sf.json.JSONObject;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JobDAO {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private JobDAO() {
    }

    private static final Log log = LogFactory.getLog(JobDAO.class);

    /**
     * <p>
     * テーブル定義を行う。
     * @throws Exception 初期化エラーが発生
     */
    public static void requireTable() throws Exception {

        TableDefinition def = new TableDefinition("TBL_BRD_JOB");
        // ID values come from the TBL_BRD_JOB_ID sequence declared at the end of this method, not
        // from the table itself.
        def.addColumn("ID", "NUMBER(18)", false);

        // JOB_KEY may be null, and no unique index is defined on it, so uniqueness among live rows
        // is checked only through isKeyExist.
        def.addColumn("JOB_KEY", "VARCHAR2(150)", true);
        def.addColumn("NAME", "VARCHAR2(480)", false);

        // 0:無効, 1:有効
        def.addColumn("ENABLED", "NUMBER(1)", false);

        def.addColumn("CATEGORY", "NUMBER(10)", false, 0);

        def.addColumn("DESCRIPTION", "VARCHAR2(2000)", true);

        // ジョブ実行閾値
        def.addColumn("EXECUTE_THRESHOLD", "NUMBER(10)", false, 0);

        // 起動遅延閾値
        def.addColumn("START_DELAY_THRESHOLD", "NUMBER(10)", false, 0);

        // 無応答閾値
        def.addColumn("NO_REACTION_THRESHOLD", "NUMBER(10)", false, 0);

        // 強制停止閾値
        def.addColumn("FORCE_STOP_THRESHOLD", "NUMBER(10)", false, 0);

        // 所属オブジェクトの ID。所属オブジェクトは Category により異なる。
        def.addColumn("OWNER_OBJECT_ID", "NUMBER(18)", false, 0);

        // Holds whatever the job returns from getTypeDescriptor; handleResult passes it to
        // JobFactory.newJob, so the stored value must be one that the factory can turn into a job
        // instance.
        def.addColumn("CLASS_NAME", "VARCHAR2(255)", false);
        def.addColumn("PROPS", "CLOB", true);

        // The audit columns UPD_ACCOUNT, UPD_DATE, REG_ACCOUNT and REG_DATE, and the DEL_FLAG,
        // DEL_ACCOUNT and DEL_DATE columns used by the statements below, are not declared in this
        // method, so they must come from this call.
        def.addCommonColumns2();

        def.setPrimaryKey("ID");
        // Each index pairs a lookup column with DEL_FLAG because the queries below filter on both,
        // for example JOB_KEY=? and DEL_FLAG=0.
        def.addIndex(new String[] { "JOB_KEY", "DEL_FLAG" }, "IDX_BRD_JOB_1");
        def.addIndex(new String[] { "NAME", "DEL_FLAG" }, "IDX_BRD_JOB_2");
        def.addIndex(new String[] { "OWNER_OBJECT_ID", "DEL_FLAG" }, "IDX_BRD_JOB_3");
        def.addIndex(new String[] { "CLASS_NAME", "DEL_FLAG" }, "IDX_BRD_JOB_4");
        TableUtils.requireTable(def);

        // ID 採番用のシーケンス
        SequentialNumber.requireSequence("TBL_BRD_JOB_ID", 1001, 9999999999L, 1, false);
    }

    /**
     * <p>
     * ジョブを保存する。
     * @param job 保存するジョブ
     * @param acct アカウント
     * @return 成功時には true、失敗時には false。
     */
    public static boolean saveJob(AbstractJob job, Account acct) {

        // An ID of 0 marks a job that has never been stored. insert assigns the real ID back onto
        // the same object, so a second save of that object becomes an update.
        if (job.getId() == 0) {
            return insert(job, acct);
        } else {
            return update(job, acct);
        }
    }

    private static boolean insert(AbstractJob job, Account acct) {

        // The 18 placeholders must stay in the same order as the column list and the binds built
        // below.
        String sql =
            "insert into TBL_BRD_JOB("
                    + "ID, JOB_KEY, NAME, ENABLED, CATEGORY, DESCRIPTION, "
                    + "EXECUTE_THRESHOLD, START_DELAY_THRESHOLD, NO_REACTION_THRESHOLD, FORCE_STOP_THRESHOLD, "
                    + "OWNER_OBJECT_ID, CLASS_NAME, PROPS, UPD_ACCOUNT, UPD_DATE, REG_ACCOUNT, REG_DATE, DEL_FLAG) "
                    + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        try {
            // Uses the same sequence name that requireTable creates. Issued IDs therefore start at
            // 1001.
            long jobId = Application.getHibikiApplication().getNextSequentialNumber("TBL_BRD_JOB_ID");
            // One timestamp is used for both the registration and the update columns, so a new row
            // has identical REG_DATE and UPD_DATE.
            String now = DateUtil.serializeDate();

            List<Object> binds = new ArrayList<Object>();
            binds.add(jobId);
            // trimToNull stores a blank or whitespace-only key as NULL. Such a job cannot then be
            // found by loadJob(String) or counted by isKeyExist.
            binds.add(StringUtils.trimToNull(job.getKey()));
            binds.add(job.getName());
            binds.add(job.isEnabled() ? 1 : 0);
            binds.add(job.getCategory().getCode());
            binds.add(StringUtils.trimToNull(job.getDescription()));
            binds.add(job.getExecuteThreshold());
            binds.add(job.getStartDelayThreshold());
            binds.add(job.getNoReactionThreshold());
            binds.add(job.getForceStopThreshold());
            binds.add(job.getOwnerObjectId());
            binds.add(job.getTypeDescriptor());
            binds.add(job.getProps().toString());
            binds.add(acct.getId());
            binds.add(now);
            binds.add(acct.getId());
            binds.add(now);
            // New rows always start live, with DEL_FLAG 0.
            binds.add(0);

            // ID, 登録関係を設定
            job.setId(jobId);
            // The job object receives its new ID and audit fields before the statement runs, so
            // the caller's object reflects the stored row once this returns true.
            job.setRegAccount(acct);
            job.setRegDate(now);
            job.setUpdAccount(acct);
            job.setUpdDate(now);

            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
            q.update(sql, binds.toArray());

            return true;

        } catch (SQLException e) {
            log.error("Failed to insert job.", e);
            // A SQL failure is logged and rethrown as DAOException, so this method never returns
            // false.
            throw new DAOException(e);
        }
    }

    private static boolean update(AbstractJob job, Account acct) {

        // OWNER_OBJECT_ID and CLASS_NAME are not in the set list, so a job's owner and concrete
        // class stay as they were at insert. The DEL_FLAG=0 condition means a soft-deleted job is
        // not updated.
        String sql =
            "update TBL_BRD_JOB set "
                    + "JOB_KEY=?, NAME=?, ENABLED=?, CATEGORY=?, DESCRIPTION=?, "
                    + "EXECUTE_THRESHOLD=?, START_DELAY_THRESHOLD=?, NO_REACTION_THRESHOLD=?, FORCE_STOP_THRESHOLD=?, "
                    + "PROPS=?, UPD_ACCOUNT=?, UPD_DATE=? where ID=? and DEL_FLAG=0";

        String now = DateUtil.serializeDate();

        List<Object> binds = new ArrayList<Object>();
        binds.add(StringUtils.trimToNull(job.getKey()));
        binds.add(job.getName());
        binds.add(job.isEnabled() ? 1 : 0);
        binds.add(job.getCategory().getCode());
        binds.add(StringUtils.trimToNull(job.getDescription()));
        binds.add(job.getExecuteThreshold());
        binds.add(job.getStartDelayThreshold());
        binds.add(job.getNoReactionThreshold());
        binds.add(job.getForceStopThreshold());
        binds.add(job.getProps().toString());
        binds.add(acct.getId());
        binds.add(now);
        // The ID goes last because it binds the where clause, after the twelve set values.
        binds.add(job.getId());

        // 登録関係を設定
        job.setUpdAccount(acct);
        job.setUpdDate(now);

        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
            // Exactly one changed row counts as success. Zero rows, from an unknown ID or a
            // deleted job, gives false.
            if (1 == q.update(sql, binds.toArray())) {
                return true;
            } else {
                return false;
            }

        } catch (SQLException e) {
            log.error("Failed to update job.", e);
            throw new DAOException(e);
        }
    }

    /**
     * <p>
     * 指定された ID のジョブを取得する。該当データがない場合は null が返る。
     * @param jobId ジョブ ID
     * @return ジョブ
     */
    public static AbstractJob loadJob(long jobId) {

        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
            // JobHandler reads only the first row and returns null when there is none.
            return q.query("select * from TBL_BRD_JOB where ID=? and DEL_FLAG=0", new JobHandler(), new Object[] { jobId });

        } catch (SQLException e) {
            log.error("Failed to load job.", e);
            throw new DAOException(e);
        }
    }

    /**
     * <p>
     * 指定された ID のジョブを削除済みのものも含めて取得する。該当データがない場合は null が返る。
     * @param jobId ジョブ ID
     * @return ジョブ
     */
    public static AbstractJob loadJobWithDeleted(long jobId) {

        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
            // Without a DEL_FLAG condition, a soft-deleted job is still returned, with its data as
            // it was at deletion.
            return q.query("select * from TBL_BRD_JOB where ID=?", new JobHandler(), new Object[] { jobId });

        } catch (SQLException e) {
            log.error("Failed to load job.", e);
            throw new DAOException(e);
        }
    }

    /**
     * <p>
     * 指定されたジョブ登録用キーに該当するジョブを取得する。該当データがない場合は null が返る。
     * @param jobKey ジョブ登録用キー
     * @return ジョブ
     */
    public static AbstractJob loadJob(String jobKey) {

        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
            // Keys are not unique in the schema. If several live rows share a key, JobHandler
            // returns only the first one the database delivers.
            return q.query("select * from TBL_BRD_JOB where JOB_KEY=? and DEL_FLAG=0", new JobHandler(), new Object[] { jobKey });

        } catch (SQLException e) {
            log.error("Failed to load job.", e);
            throw new DAOException(e);
        }
    }

    /**
     * <p>
     * 指定されたジョブを削除する。
     * @param jobId ジョブ ID
     * @param acct アカウント
     * @return 成功時には true、失敗時には false。
     */
    public static boolean deleteJob(long jobId, Account acct) {

        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
            // Soft delete: the row stays in place with DEL_FLAG 1 plus the deleting account and
            // time, and loadJobWithDeleted can still read it. Deleting an already deleted or
            // unknown ID changes nothing and returns false.
            return 1 == q
                .update(
                    "update TBL_BRD_JOB set DEL_FLAG=1, DEL_ACCOUNT=?,DEL_DATE=? where ID=? and DEL_FLAG=0", new Object[] {
                            acct.getId(), DateUtil.serializeDate(), jobId });

        } catch (SQLException e) {
            log.error("Failed to delete job.", e);
            throw new DAOException(e);
        }
    }

    /**
     * <p>
     * 指定された OWNER_OBJECT_ID に対応するカテゴリーのジョブを削除する。
     * 
     * @param category ジョブのカテゴリー
     * @param ownerObjectId 所属オブジェクト ID
     * @param acct アカウント
     * @return 削除件数がちょうど 1 件なら true、それ以外は false。
     */
    public static boolean deleteJobs(AbstractJob.Category category, long ownerObjectId, Account acct) {

        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
            // Every matching live row is flagged, but the result is true only for a count of one.
            // For example, if three jobs share the category and owner, all three are deleted and
            // false is returned; if none match, false is returned as well.
            return 1 == q.update(
                "update TBL_BRD_JOB set DEL_FLAG=1, DEL_ACCOUNT=?,DEL_DATE=? where CATEGORY=? and OWNER_OBJECT_ID=? and DEL_FLAG=0", new Object[] {
                        acct.getId(), DateUtil.serializeDate(), category.getCode(), ownerObjectId });

        } catch (SQLException e) {
            log.error("Failed to delete jobs.", e);
            throw new DAOException(e);
        }
    }

    /**
     * <p>
     * 指定された OWNER_OBJECT_ID に対応するカテゴリーに登録されたジョブを取得する。
     * ID で昇順ソートされる。
     * 
     * @param category ジョブのカテゴリー
     * @param ownerObjectId 所属オブジェクト ID
     */
    public static List<AbstractJob> loadJobs(AbstractJob.Category category, long ownerObjectId) {

        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
            // JobListHandler returns an empty list, not null, when nothing matches.
            return q
                .query(
                    "select * from TBL_BRD_JOB where CATEGORY=? and OWNER_OBJECT_ID=? and DEL_FLAG=0 order by ID",
                    new JobListHandler(), new Object[] { category.getCode(), ownerObjectId });

        } catch (SQLException e) {
            log.error("Failed to load jobs.", e);
            throw new DAOException(e);
        }
    }

    /**
     * <p>
     * 指定された バインダージョブの key が既に存在するかどうか調べる。
     * @return 既に存在するなら true。
     */
    public static boolean isKeyExist(String key) {

        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
            // Only live rows are counted, so a key used by a soft-deleted job counts as free.
            return 0 < q.query("select count(*) from TBL_BRD_JOB where JOB_KEY=? and DEL_FLAG=0",
                ImprovedScalarHandler.integerHandler, new Object[] { key });

        } catch (SQLException e) {
            log.error("Failed to check job key.", e);
            throw new DAOException(e);
        }
    }

    /**
     * Builds a single job from the first row of a result, or returns null for an empty result.
     */
    private static class JobHandler implements ResultSetHandler<AbstractJob> {

        @Override
        public AbstractJob handle(ResultSet rs) throws SQLException {

            if (!rs.next()) {
                return null;
            }
            return handleResult(rs);
        }
    }

    /**
     * Builds one job per row, in the order the query returns them.
     */
    private static class JobListHandler implements ResultSetHandler<List<AbstractJob>> {

        @Override
        public List<AbstractJob> handle(ResultSet rs) throws SQLException {

            List<AbstractJob> list = Lists.newArrayList();
            while (rs.next()) {
                list.add(handleResult(rs));
            }
            return list;
        }
    }

    /**
     * Expects the cursor to already sit on a row, so both handlers advance it before calling this.
     * It reads only the current row, and CATEGORY is not read back onto the job.
     */
    private static AbstractJob handleResult(ResultSet rs) throws SQLException {

        // クラス名からジョブを生成
        AbstractJob job = JobFactory.newJob(rs.getString("CLASS_NAME"));
        job.setId(rs.getLong("ID"));
        job.setKey(rs.getString("JOB_KEY"));
        job.setName(rs.getString("NAME"));
        // Any stored value other than 1 reads back as disabled.
        job.setEnabled(rs.getInt("ENABLED") == 1);
        job.setDescription(rs.getString("DESCRIPTION"));
        job.setExecuteThreshold(rs.getInt("EXECUTE_THRESHOLD"));
        job.setStartDelayThreshold(rs.getInt("START_DELAY_THRESHOLD"));
        job.setNoReactionThreshold(rs.getInt("NO_REACTION_THRESHOLD"));
        job.setForceStopThreshold(rs.getInt("FORCE_STOP_THRESHOLD"));
        job.setOwnerObjectId(rs.getLong("OWNER_OBJECT_ID"));
        job.setProps(JSONObject.fromString(rs.getString("PROPS")));
        job.setUpdDate(rs.getString("UPD_DATE"));
        // The accounts are set from their numeric IDs here, while insert and update pass the
        // Account objects.
        job.setUpdAccount(rs.getInt("UPD_ACCOUNT"));
        job.setRegDate(rs.getString("REG_DATE"));
        job.setRegAccount(rs.getInt("REG_ACCOUNT"));
        return job;
    }

    /**
     * <p>
     * ジョブ検索結果を JavaBean 化したクラス。
     */
    public static class SimpleJobBean {

        long id;
        String jobKey;
        String name;
        String type;
        int enabled;
        long binderId;
        String binderName;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getEnabled() {
            return enabled;
        }

        public void setEnabled(int enabled) {
            this.enabled = enabled;
        }

        public long getBinderId() {
            return binderId;
        }

        public void setBinderId(long binderId) {
            this.binderId = binderId;
        }

        public String getBinderName() {
            return binderName;
        }

        public void setBinderName(String binderName) {
            this.binderName = binderName;
        }

        public String getJobKey() {
            return jobKey;
        }

        public void setJobKey(String jobKey) {
            this.jobKey = jobKey;
        }
    }

    /**
     * Built on the first call to searchBinderJobs and reused afterwards, so a later change to the
     * max-suggestions setting or the database does not reach an already built statement.
     */
    private static volatile String searchJobSQL = null;
    private final static int MAX_SUGGESTIONS = 20; // 最大サジェスト数の既定値

    /**
     * 入力文字列をジョブ ID、ジョブ登録用キー、ジョブ名、バインダー名のいずれかに含むバインダージョブを探す
     * 
     * @param keyword 入力文字列
     * @return バインダージョブのリスト
     */
    public static List<SimpleJobBean> searchBinderJobs(String keyword) {

        if (searchJobSQL == null) {
            // ジョブ検索時の最大サジェスト数
            Configuration defaults = Application.getHibikiApplication().getSystemDefault();
            int maxSuggestions =
                defaults.defaultInt("hibiki.brd.scheduledJob.schedule.job-search.max-suggestions", MAX_SUGGESTIONS);
            // Zero or a negative setting falls back to 20. For example, a setting of 0 logs a
            // warning and returns at most 20 rows.
            if (maxSuggestions < 1) {
                log.warn(String.format(
                    "hibiki.brd.scheduledJob.schedule.job-search.max-suggestions is too small(%d).use %d as default.",
                    maxSuggestions, MAX_SUGGESTIONS));
                maxSuggestions = MAX_SUGGESTIONS;
            }

            StringBuilder builder = new StringBuilder();

            // 件数制限のためサブクエリで囲む
            builder.append("select * from ( ");

            // 以下の要素を ID の昇順でソートする
            // 検索対象: ジョブID、ジョブ登録用キー、ジョブ名、バインダー名
            builder.append("select job.ID, job.JOB_KEY, job.NAME, job.ENABLED, job.CLASS_NAME TYPE, brd.BINDER_ID, brd.NAME binderName ");
            builder.append("from TBL_BRD_JOB job, TBL_BRD_BINDER brd ");

            // 各 like 句の後に "ESCAPE '$'" を埋め込む
            builder.append("where (CONCAT(job.ID, '') like ? %s or job.JOB_KEY like ? %s or job.NAME like ? %s or brd.NAME like ? %s )  ");

            // 標準の BRD バインダーのジョブのみを表示
            builder.append("and job.DEL_FLAG=0 and brd.DEL_FLAG=0 and job.CATEGORY=0 and job.OWNER_OBJECT_ID=brd.BINDER_ID order by job.ID ");

            // The row limit goes outside the subquery so that it applies after the ID ordering.
            // Oracle's ROWNUM then keeps the lowest IDs.
            builder.append(") ");

            // 取得件数をLimit
            try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
                if (DatabaseSessionJDBC.isOracle(db.getConnection())) {
                    builder.append("where ROWNUM <= " + maxSuggestions);
                } else {
                    // The derived table gets an alias here, in the form that LIMIT syntax uses.
                    builder.append(" AS T LIMIT " + maxSuggestions);
                }
            }

            // like 句のエスケープ文字を指定
            final String replace = "ESCAPE '$'";
            searchJobSQL = String.format(builder.toString(), replace, replace, replace, replace);
        }

        // 部分一致検索する
        try {

            // ESCAPE '$' 宣言に合わせて、エスケープ文字とワイルドカードをエスケープする
            String escaped = String.valueOf(keyword).replace("$", "$$").replace("%", "$%").replace("_", "$_");
            keyword = "%" + escaped + "%";

            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
            return q
                .query(searchJobSQL, new ImprovedBeanListHandler<SimpleJobBean>(SimpleJobBean.class), new Object[] {
                        keyword, keyword, keyword, keyword });

        } catch (SQLException e) {
            log.error("Failed to search jobs.", e);
            throw new DAOException(e);
        }
    }

    /**
     * <p>
     * JSONオブジェクトからバインダージョブを復元します。
     * 
     * @param json 復元するバインダージョブの定義が含まれるJSONオブジェクト
     */
    public static void restoreBinderJobFormJson(JSONObject json) {

        // Uses the same column list as insert, but the ID comes from the JSON instead of the
        // sequence, so a restore reuses the original ID.
        String sql =
            "insert into TBL_BRD_JOB("
                    + "ID, JOB_KEY, NAME, ENABLED, CATEGORY, DESCRIPTION, "
                    + "EXECUTE_THRESHOLD, START_DELAY_THRESHOLD, NO_REACTION_THRESHOLD, FORCE_STOP_THRESHOLD, "
                    + "OWNER_OBJECT_ID, CLASS_NAME, PROPS, UPD_ACCOUNT, UPD_DATE, REG_ACCOUNT, REG_DATE, DEL_FLAG) "
                    + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        try {

            List<Object> binds = new ArrayList<Object>();
            binds.add(json.getLong("id"));
            // optString gives an empty string for a missing key, and trimToNull then stores NULL,
            // matching how insert stores blank values.
            binds.add(StringUtils.trimToNull(json.optString("key")));
            binds.add(json.getString("name"));
            binds.add(json.getBoolean("enabled") ? 1 : 0);
            // Restored jobs always get the binder category, whatever category the JSON describes.
            binds.add(AbstractJob.Category.BINDER.getCode());
            binds.add(StringUtils.trimToNull(json.optString("description")));
            binds.add(json.getInt("executeThreshold"));
            binds.add(json.getInt("startDelayThreshold"));
            binds.add(json.getInt("noReactionThreshold"));
            // FORCE_STOP_THRESHOLD is always written as 0 here; the JSON is not read for it.
            binds.add(0);
            binds.add(json.getLong("ownerObjectId"));
            // This value ends up in CLASS_NAME, so it must be a descriptor JobFactory can build,
            // or later loads of this row will fail.
            binds.add(json.getString("typeDescriptor"));
            binds.add(json.getJSONObject("props").toString());
            // The original audit accounts and dates are copied from the JSON rather than taken
            // from the current time.
            binds.add(json.getInt("updAccount"));
            binds.add(json.getString("updDate"));
            binds.add(json.getInt("regAccount"));
            binds.add(json.getString("regDate"));
            binds.add(0);

            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
            q.update(sql, binds.toArray());

        } catch (SQLException e) {
            log.error("Failed to restore job.", e);
            throw new DAOException(e);
        }
    }
}
