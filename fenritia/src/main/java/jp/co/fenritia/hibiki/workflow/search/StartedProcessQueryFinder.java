/*
 * Builds and runs SQL searches for started process instances in tbl_wf_iprc joined with their
 * definitions in tbl_wf_def_prc. Callers chain the with… setters, which store filter state on the
 * instance and return it, and then call search or searchIds. Both paths pass through
 * generateConditionSql, which appends WHERE fragments and pushes bind values onto one shared list
 * in placeholder order. search also wraps the query in a sort subquery and hands it to
 * ProcessQueryBuilder with the offset and limit. On Oracle a result handler reads the rows;
 * otherwise it reads the ID list and then runs found_rows() for the total.
 */
package jp.co.fenritia.hibiki.workflow.search;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;

import jp.co.fenritia.hibiki.api.common.criteria.HbkCriteria;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.SqlUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartedProcessQueryFinder {
    private final Log log = LogFactory.getLog(StartedProcessQueryFinder.class);

    /**
     * 表示モード
     */
    protected StartedProcessAccessMode startedProcessAccessMode;

    /**
     * Null or empty means no status filter; withProcessStatus appends to this list on each call,
     * so the statuses from several calls are combined.
     */
    protected List<WfStartedProcess.StartedProcessStatus> processStatus;
    /**
     * These accounts are expanded with expandSubordinateUserAccountList before being matched
     * against iprc.iprc_starter.
     */
    protected AccountList starterAccounts;
    /**
     * Date bounds are bound as given: each From is inclusive (>=) and each To is exclusive (<),
     * and an empty string skips that bound.
     */
    protected String startDateFrom;
    protected String startDateTo;

    protected String finishedDateFrom;
    protected String finishedDateTo;

    /**
     * A process matches when at least one of its activities has iactv_start_date inside this
     * range.
     */
    protected String activityStartDateFrom;
    protected String activityStartDateTo;

    protected String title;

    /**
     * Matched against proc.prc_no; values appended across calls are kept as given, including
     * duplicates.
     */
    protected List<Integer> processDefinitionNumberList;

    /**
     * With the default empty key, build finds that "" does not match \w+ (at least one character
     * is required) and sorts by iprc_id ascending.
     */
    protected QuerySorter sorter = new QuerySorter("", HbkCriteria.SortType.ASC);

    /**
     * 管理者権限で参照する場合に使う
     */
    protected Account globalProxyRoleAccount;

    protected int offset;

    protected Integer limit;

    /**
     * Boxed so it can stay unset; BooleanUtils.isTrue treats null as false, so sub-processes are
     * included by default.
     */
    protected Boolean excludeSubProcess;

    public StartedProcessQueryFinder excludeSubProcess(boolean excludeSubProcess) {
        this.excludeSubProcess = excludeSubProcess;
        return this;
    }

    public StartedProcessQueryFinder withOffsetLimit(int offset, Integer limit) {
        this.offset = offset;
        this.limit = limit;
        return this;
    }

    public StartedProcessQueryFinder withStartedProcessViewMode(StartedProcessAccessMode mode) {
        this.startedProcessAccessMode = mode;
        return this;
    }

    /**
     * Appends rather than replaces, so earlier numbers stay in the filter.
     */
    public StartedProcessQueryFinder withProcessDefinitionNumbers(int... processDefinitionNumbers) {
        if (processDefinitionNumberList == null) {
            processDefinitionNumberList = Lists.newArrayList();
        }
        for (int num : processDefinitionNumbers) {
            processDefinitionNumberList.add(num);
        }
        return this;
    }

    public StartedProcessQueryFinder orderBy(String key, HbkCriteria.SortType sortType) {
        this.sorter = new QuerySorter(key, sortType);
        return this;
    }

    public StartedProcessQueryFinder withGlobalProxyRoleAccount(Account globalProxyRoleAccount) {
        this.globalProxyRoleAccount = globalProxyRoleAccount;
        return this;

    }

    public StartedProcessQueryFinder withTitle(String title) {
        this.title = title;
        return this;
    }

    public StartedProcessQueryFinder withStartDateRange(String from, String to) {
        this.startDateFrom = from;
        this.startDateTo = to;
        return this;
    }

    public StartedProcessQueryFinder withFinishedDateRange(String from, String to) {
        this.finishedDateFrom = from;
        this.finishedDateTo = to;
        return this;
    }

    /**
     * Adds to any accounts already set rather than replacing them.
     */
    public StartedProcessQueryFinder withStarters(AccountList starters) {
        if (starterAccounts == null) {
            starterAccounts = new AccountList();
        }
        starterAccounts.addAll(starters);
        return this;
    }

    public StartedProcessQueryFinder withActivityStartDateRange(String from, String to) {
        this.activityStartDateFrom = from;
        this.activityStartDateTo = to;
        return this;
    }

    public StartedProcessQueryFinder withProcessStatus(WfStartedProcess.StartedProcessStatus... status) {
        if (processStatus == null) {
            processStatus = Lists.newArrayList();
        }
        for (WfStartedProcess.StartedProcessStatus s : status) {
            processStatus.add(s);
        }
        return this;
    }

    /**
     * The key is used as a column name under the iprc alias unless build maps it to a special
     * expression.
     */
    class QuerySorter {

        String key;
        HbkCriteria.SortType sortType;

        QuerySorter(String key, HbkCriteria.SortType sortType) {
            this.key = key;
            this.sortType = sortType;
        }
    }

    public enum StartedProcessAccessMode {

        /**
         * 一般のユーザーのアクセスモード
         */
        USER_MODE,

        /**
         * 管理者のアクセスモード
         */
        ADMIN_MODE;

    }

    /**
     * 条件に合うプロセスを検索する
     * 
     * @param db
     * @throws SQLException
     */
    public ProcessQueryResult search(DatabaseSession db) throws SQLException {

        // build fills its own bind list, so each search call produces fresh SQL and binds from the
        // current field values.
        ProcessQueryBuilder builder = this.build();

        ProcessQueryHandler handler = new ProcessQueryHandler("iprc_id", builder.extraRowFlag);
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        if (ProcessQueryUtils.isOracle()) {
            // Oracleの場合
            ProcessQueryResult queryResult = q.query(builder.getSql(), handler,
                    builder.getBinds());
            return queryResult;
        } else {
            // Oracle以外場合
            // idのリストを保存する
            // 総件数を取得する
            ProcessQueryResult queryResult = handler.getInstanceQueryResult();
            // The found_rows() query runs right after the ID query on the same session, so it
            // reports the total for that query; running anything between the two would change the
            // count.
            queryResult.idListResult = (List<Long>) q.query(builder.getSql(),
                    (ResultSetHandler) ImprovedScalarListHandler.longListHandler, builder.getBinds());
            queryResult.foundRows = (Integer) q.query("select found_rows()",
                    (ResultSetHandler) ImprovedScalarHandler.integerHandler);
            return queryResult;
        }

    }

    /**
     * 条件に合うプロセスのIDのみを取得する
     * 
     * @param db
     * @return
     * @throws SQLException
     */
    public List<Long> searchIds(DatabaseSession db) throws SQLException {

        // Unlike search, this uses no sort subquery, offset, limit or ProcessQueryBuilder and
        // returns every matching ID.
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

        // bindsのリスト
        List<Object> binds = Lists.newArrayList();

        // join句のrelationsのリスト
        List<String> froms = Lists.newArrayList();
        froms.add("tbl_wf_iprc iprc");
        froms.add("tbl_wf_def_prc proc");

        String condSql = this.generateConditionSql(binds);

        // 最終のSQL生成
        String selectSql = String.format("select iprc.iprc_id from %s where %s",
                Joiner.on(",").join(froms), condSql);

        return (List<Long>) q.query(selectSql, (ResultSetHandler) ImprovedScalarListHandler.longListHandler,
                binds.toArray());

    }

    /**
     * Fragments and bind values are appended together, so the order of the blocks decides the
     * order of the binds. Moving a block without its binds.add calls would shift every later
     * placeholder onto the wrong value.
     */
    private String generateConditionSql(List<Object> binds) {
        StringBuilder baseSql = new StringBuilder();
        // The join condition comes first so every later fragment can safely start with " and ".
        baseSql.append("iprc.def_prc_id= proc.def_prc_id ");

        // 状態フィルターのある場合
        if (processStatus != null && !processStatus.isEmpty()) {
            // Status values are inlined as quoted literals rather than bound.
            baseSql.append(" and ").append(makeProcessStatusCondSql(processStatus));
        }

        // タイトルフィルタがある場合
        if (StringUtils.isNotEmpty(title)) {
            StringBuilder sqlTitle = new StringBuilder();
            // addLike_substring is called once per column with the same title, so the title is
            // bound twice; the OR is wrapped in parentheses so it does not break out of the
            // surrounding ANDs.
            sqlTitle.append(SqlUtil.addLike_substring("iprc.iprc_title", binds, this.title));
            sqlTitle.append(" or ");
            sqlTitle.append(SqlUtil.addLike_substring("proc.prc_title", binds, this.title));
            baseSql.append(String.format(" and (%s)", sqlTitle.toString()));
        }

        // 終了日がある場合
        if (StringUtils.isNotEmpty(finishedDateFrom)) {
            baseSql.append(" and iprc.end_date >= ?");
            binds.add(finishedDateFrom);
        }
        if (StringUtils.isNotEmpty(finishedDateTo)) {
            baseSql.append(" and iprc.end_date < ?");
            binds.add(finishedDateTo);
        }

        // 一般ユーザー

        if (startedProcessAccessMode != null
                && startedProcessAccessMode == StartedProcessAccessMode.USER_MODE) {
            // 表示モードで一般モードの場合

            Account viewer = SessionValidator.getRequestAccount();
            // The viewer's own account list is expanded with expandSuperordinateAccountList, and
            // the resulting IDs are reused both for the role check and for the executor
            // source-account check.
            AccountList al = new AccountList();
            al.add(viewer);
            List<Integer> accountIdList = ProcessQueryUtils.expandSuperordinateAccountList(al);

            baseSql.append(" and (");
            // A user sees a process if an account in the expanded list holds INSTANCE_ADMIN or
            // INSTANCE_EXTRA_VIEWER on its definition number, or if the viewer started it or
            // executes one of its activities.
            baseSql.append(
                    "exists(select 'x' from tbl_wf_prc_no_to_accounts account where proc.prc_no = account.prc_no ");
            baseSql.append(
                    String.format(
                            " and account.role_type in (%d, %d)",
                            ProcessDefinitionRole.INSTANCE_ADMIN.getId(),
                            ProcessDefinitionRole.INSTANCE_EXTRA_VIEWER.getId()));
            baseSql.append(" and ").append(
                    WhereinClipper.singleton.makeSQL(accountIdList, "account.mid", binds)).append(
                    ")");

            // The starter/executor binds are added after the role-check IN binds, matching the
            // order of their placeholders in the SQL.
            baseSql.append(
                    String.format(
                            " or (%s)",
                            generateStarterOrExecutorBy(viewer, accountIdList,
                                    binds)))
                    .append(")");

        }

        // startersがある場合
        if (starterAccounts != null && !starterAccounts.isEmpty()) {
            List<Integer> accountIdList = ProcessQueryUtils.expandSubordinateUserAccountList(starterAccounts);
            baseSql.append(" and ").append(
                    WhereinClipper.singleton.makeSQL(accountIdList, "iprc.iprc_starter", binds));
        }

        /*
         * 管理者モードでプロセスが見れるようにする
         */
        if (globalProxyRoleAccount != null) {
            // This condition is ANDed with the others, so if USER_MODE is also set both checks
            // must pass. It checks INSTANCE_ADMIN through proc.account_set_id in
            // tbl_wf_def_prc_to_accounts rather than through prc_no.
            AccountList acs = new AccountList();
            acs.add(globalProxyRoleAccount);
            List<Integer> accountIdList = ProcessQueryUtils.expandSuperordinateAccountList(acs);

            baseSql.append(" and exists(select 'x' from tbl_wf_def_prc_to_accounts account");
            baseSql.append(" where proc.account_set_id=account.account_set_id");
            baseSql.append(" and ").append(
                    String.format("account.role_type=%d",
                            ProcessDefinitionRole.INSTANCE_ADMIN.getId()));
            baseSql.append(" and ").append(
                    WhereinClipper.singleton.makeSQL(accountIdList, "account.mid", binds));
            baseSql.append(")");

        }

        // 開始日
        if (StringUtils.isNotEmpty(startDateFrom)) {
            baseSql.append(" and iprc.start_date>=?");
            binds.add(startDateFrom);
        }
        // 開始日
        if (StringUtils.isNotEmpty(startDateTo)) {
            baseSql.append(" and iprc.start_date<?");
            binds.add(startDateTo);
        }
        // An activity of the process started within the range
        if (StringUtils.isNotEmpty(activityStartDateFrom) || StringUtils.isNotEmpty(activityStartDateTo)) {
            // Both activity bounds sit in one EXISTS, so they must hold for the same activity, not
            // for two different ones.
            baseSql.append(" and exists(select 'x' from tbl_wf_iactv iactv where iprc.iprc_id=iactv.iprc_id");
            if (StringUtils.isNotEmpty(activityStartDateFrom)) {
                baseSql.append(" and iactv.iactv_start_date>=?");
                binds.add(activityStartDateFrom);
            }
            if (StringUtils.isNotEmpty(activityStartDateTo)) {
                baseSql.append(" and iactv.iactv_start_date<?");
                binds.add(activityStartDateTo);
            }
            baseSql.append(")");
        }

        // プロセス定義
        if (processDefinitionNumberList != null && !processDefinitionNumberList.isEmpty()) {
            baseSql.append(
                    " and ")
                    .append(
                            WhereinClipper.singleton.makeSQL(processDefinitionNumberList,
                                    "proc.prc_no", binds));
        }

        // サブプロセスを除く
        if (BooleanUtils.isTrue(excludeSubProcess)) {
            // Drops any instance whose ID appears as isub_prc_id in tbl_wf_subprocess.
            baseSql.append(" and not exists (select 'x' from tbl_wf_subprocess where iprc.iprc_id=isub_prc_id)");
        }
        return baseSql.toString();
    }

    /**
     * 検索用のSQLを組み立てる
     * 
     * @return
     */
    private ProcessQueryBuilder build() {

        // bindsのリスト
        List<Object> binds = Lists.newArrayList();
        // select句のrelationのリスト
        List<Object> selectFlds = Lists.newArrayList();

        // The outer query reads iprc_id from this first column and sort_val from the column added
        // below.
        selectFlds.add("iprc.iprc_id");
        // join句のrelationsのリスト
        List<String> froms = Lists.newArrayList();
        froms.add("tbl_wf_iprc iprc");
        froms.add("tbl_wf_def_prc proc");

        String condSql = this.generateConditionSql(binds);

        // ソート処理
        if (this.sorter != null) {
            // Maps WORKING to 0, FINISHED to 1, BROKEN to 2 and any other status to 3, so an
            // ascending sort lists working processes first.
            if (StringUtils.equals("iprc_status", this.sorter.key)) {
                // ステータスの場合
                String sort_val = String.format(
                        "case iprc_status when '%s' then 0 when '%s' " +
                                "then 1 when '%s' then 2 else 3 end as sort_val",
                        WfStartedProcess.StartedProcessStatus.WORKING.toString(),
                        WfStartedProcess.StartedProcessStatus.FINISHED.toString()
                        ,
                        WfStartedProcess.StartedProcessStatus.BROKEN.toString());
                selectFlds.add(sort_val);
            } else if (StringUtils.equals("prc_phonetic_title", this.sorter.key)) {
                // ふりがなの場合
                selectFlds.add("proc.prc_phonetic_title sort_val");
            } else if (StringUtils.equals("prc_title", this.sorter.key)) {
                // タイトルの場合
                selectFlds.add("proc.prc_title sort_val");
            } else if (this.sorter.key != null && !this.sorter.key.matches("\\w+")) {
                // 列名として使えない文字を含むキーはIDで並べる
                selectFlds.add(String.format("iprc.%s sort_val", "iprc_id"));
            } else {
                // それ以外の場合
                selectFlds.add(String.format("iprc.%s sort_val", this.sorter.key));
            }
        } else {

            selectFlds.add(String.format("iprc.%s sort_val", "iprc_id"));
        }

        // SQL生成
        String selectSql = String.format("select %s from %s where %s",
                Joiner.on(",").join(selectFlds),
                Joiner.on(",").join(froms), condSql.toString());

        // ソート
        String sortStr = null;
        if (ProcessQueryUtils.isOracle()) {
            // Oracle puts null sort values last through "nulls last".
            sortStr = "sort_val %s nulls last, iprc_id %s";
        } else if (ProcessQueryUtils.isMySQL()) {
            // isnull(sort_val)-1 is -1 for a value and 0 for null, and this term is always
            // ascending, so nulls come last even when sort_val is sorted DESC.
            sortStr = "isnull(sort_val)-1, sort_val %s, iprc_id %s";
        }
        // The sort type fills both %s: the first orders sort_val and the second orders the iprc_id
        // tie-breaker, so equal sort values keep a stable order.
        String orderBySql = String.format("select b.iprc_id, b.sort_val from (%s) b order by "
                + sortStr,
                selectSql,
                this.sorter.sortType.toString(), this.sorter.sortType.toString());

        // The builder receives the ordered SQL and binds and applies offset and limit around it,
        // keyed on iprc_id.
        ProcessQueryBuilder builder = new ProcessQueryBuilder("iprc_id", offset, limit);
        builder.build(orderBySql, binds);

        if (log.isTraceEnabled()) {
            // fillSql renders the SQL with its binds only when trace logging is on, so the cost is
            // skipped otherwise.
            log.trace(CABHelper.fillSql(builder.getSql(), binds));
        }

        return builder;

    }

    /**
     * Each status is quoted through its toString. A single status gives "iprc.iprc_status='X'";
     * two give "iprc.iprc_status in('X','Y')". The caller only invokes this with a non-empty list.
     */
    protected static String makeProcessStatusCondSql(List<WfStartedProcess.StartedProcessStatus> processStatus) {
        List<String> status = Lists.newArrayList();
        CollectionUtils.collect(processStatus, new Transformer() {

            @Override
            public Object transform(Object o) {
                return String.format("'%s'", ((WfStartedProcess.StartedProcessStatus) o).toString());
            }
        }, status);

        if (status.size() == 1) {
            return String.format("iprc.iprc_status=%s", status.get(0));
        } else {
            return String.format("iprc.iprc_status in(%s)", Joiner.on(",").join(status));
        }

    }

    /**
     * ログイン者が申請者か業務実行者であることの条件を作る
     * 
     * @param viewer
     * @return
     */
    private static String generateStarterOrExecutorBy(Account viewer,
            List<Integer> accountIdList, List<Object> binds) {
        // Adds two placeholders for the viewer's ID, one for the starter and one for the executor,
        // followed by the IN binds over iexec_src_account, in that order.
        StringBuilder sql = new StringBuilder();
        // 申請者
        sql.append("iprc.iprc_starter = ?");
        binds.add(viewer.getId());
        // 業務実行者
        sql.append(
                " or exists(select 'x' from tbl_wf_iactv iactv, tbl_wf_iexec iexec");
        // An activity counts when any of its executions has the viewer as executor or has a source
        // account in the expanded list.
        sql.append(" where iprc.iprc_id=iactv.iprc_id");
        sql.append(" and iactv.iactv_id=iexec.iactv_id ");
        sql.append(" and (iexec.iexec_executor=? ");
        binds.add(viewer.getId());
        sql.append(" or").append(
                WhereinClipper.singleton.makeSQL(accountIdList,
                        "iexec.iexec_src_account", binds)).append("))");
        return sql.toString();
    }

}
