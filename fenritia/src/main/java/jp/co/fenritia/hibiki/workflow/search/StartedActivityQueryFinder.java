/*
 * Builds and runs one SQL query that returns the ids of started activities (tbl_wf_iactv rows
 * joined to their process in tbl_wf_iprc) matching the filters set through the fluent with...
 * methods and the filters inherited from the process finder. The with... calls only store state in
 * fields; search calls build, which reads that state. Each where fragment is appended to baseSql
 * at the same moment its bind values go onto one shared list, so the values stay in the order of
 * the ? markers. Sorting by an account key adds a second subquery over an account sort cache,
 * joined to the filtered ids. On Oracle a ProcessQueryHandler reads the result; elsewhere the ids
 * come back as a long list and the total from found_rows().
 */
package jp.co.fenritia.hibiki.workflow.search;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.instance.AskedForCommenter;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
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

/**
 * 任意のプロセス条件に対して、アクティビティを検索する.
 */
public class StartedActivityQueryFinder extends StartedProcessQueryFinder {
  private final Log log = LogFactory.getLog(StartedActivityQueryFinder.class);
  /**
   * Statuses collected by withActivityStatus; null or empty means no activity status filter, both
   * in the main where clause and in the account sort subqueries.
   */
  protected List<WfStartedActivity.StartedActivityStatus> activityStatus;
  /**
   * Accumulated across calls rather than replaced; in WORKLIST mode, together with
   * waitingCommenter, it switches build to the owner-or-waiting-commenter condition.
   */
  private AccountList activityPrincipalAccounts;
  private AccountList activityProxyAccounts;
  /**
   * Unlike the principal and proxy lists, this one is replaced on each call, and it is matched
   * against either the owner or the proxy column of the worklist.
   */
  private AccountList activityPrincipalOrProxyAccounts;
  /**
   * Defaults to WORKLIST; set to null, build adds no principal, proxy, commenter or user mode
   * condition at all.
   */
  private ActivitySearchTarget searchTarget = ActivitySearchTarget.WORKLIST;
  /**
   * Used only in WORKLIST mode and only when principal accounts are also set; otherwise it is
   * ignored.
   */
  private Account waitingCommenter;

  /**
   * Returns this so calls can be chained; the commenter's id is bound together with the waiting
   * comment status.
   */
  public StartedActivityQueryFinder withWaitingCommenter(Account commenter) {
    this.waitingCommenter = commenter;
    return this;
  }

  public StartedActivityQueryFinder withSearchTarget(ActivitySearchTarget searchTarget) {
    this.searchTarget = searchTarget;
    return this;
  }

  /**
   * Adds to any accounts given before, so two calls filter on the union of both lists.
   */
  public StartedActivityQueryFinder withActivityPrincipalAccounts(AccountList principalAccounts) {
    if (activityPrincipalAccounts == null) {
      activityPrincipalAccounts = new AccountList();
    }
    activityPrincipalAccounts.addAll(principalAccounts);
    return this;
  }

  public StartedActivityQueryFinder withActivityProxyAccounts(AccountList proxyAccounts) {
    if (activityProxyAccounts == null) {
      activityProxyAccounts = new AccountList();
    }
    activityProxyAccounts.addAll(proxyAccounts);
    return this;
  }

  public StartedActivityQueryFinder withActivityPrincipalOrProxyAccounts(AccountList principalOrProxyAccounts) {
    this.activityPrincipalOrProxyAccounts = principalOrProxyAccounts;
    return this;
  }

  /**
   * Appends to earlier calls; a call with no arguments still creates an empty list, which build
   * treats as no filter.
   */
  public StartedActivityQueryFinder withActivityStatus(WfStartedActivity.StartedActivityStatus... status) {
    if (activityStatus == null) {
      activityStatus = Lists.newArrayList();
    }
    for (WfStartedActivity.StartedActivityStatus s : status) {
      activityStatus.add(s);
    }
    return this;
  }

  @Override
  public ProcessQueryResult search(final DatabaseSession db) throws SQLException {
    ProcessQueryBuilder builder = build();
    // The handler is keyed on the iactv_id column that build selects in both its query shapes.
    ProcessQueryHandler handler = new ProcessQueryHandler("iactv_id", builder.extraRowFlag);
    DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
    // Oracle returns the page and the row count through the handler; other databases need the two
    // separate queries below.
    if (ProcessQueryUtils.isOracle()) {
      ProcessQueryResult queryResult = q.query(
              builder.getSql(),
              handler,
              builder.getBinds());
      return queryResult;
    } else {
      // Only the result object is taken from the handler here; the rows are read by the scalar
      // list handler instead.
      ProcessQueryResult queryResult = handler.getInstanceQueryResult();

      queryResult.idListResult = (List) q.query(
              builder.getSql(),
              (ResultSetHandler) ImprovedScalarListHandler.longListHandler,
              builder.getBinds());

      // found_rows() reports a count tied to the previous statement on the same connection, so it
      // is run through the same runner right after the id query.
      queryResult.foundRows = (Integer) q.query(
              "select found_rows()",
              (ResultSetHandler) ImprovedScalarHandler.integerHandler);
      return queryResult;
    }
  }

  /**
   * PreparedStatement で利用できる形式の SQL と、その断片（?の部分）の組み合わせを生成する。
   * 
   * @return PreparedStatement で利用できる形式の SQL と、その断片（?の部分）の組み合わせ
   */
  private ProcessQueryBuilder build() {
    // Shared by every helper below; each helper adds values in the same order its ? markers appear
    // in the text it returns.
    List<Object> binds = Lists.newArrayList();
    // Every later condition is appended as " and ..." after the leading 1=1.
    StringBuilder baseSql = new StringBuilder();// これがwhere内に含める処理後のSQL

    // select句
    List<String> selectFlds = Lists.newArrayList();
    selectFlds.add("iactv.iactv_id");

    // from句
    List<String> froms = Lists.newArrayList();
    String propName = null;
    // Date limit and priority are stored as named process property rows, so sorting on them needs
    // a join to that property table.
    if (sorter != null) {
      if ("prc_date_limit".equals(sorter.key)) {
        propName = "dateLimit";
      } else if ("prc_priority".equals(sorter.key)) {
        propName = "priority";
      }
    }

    if (propName != null) {
      // A left join keeps processes that lack the property; their sort_val is then null and the
      // null ordering below places them.
      froms.add(String.format(
              "tbl_wf_iprc iprc left join tbl_wf_iprc_property iprc_prop on iprc.IPRC_ID = iprc_prop.IPRC_ID and iprc_prop.name='%s'",
              propName));
    } else {
      froms.add("tbl_wf_iprc iprc");
    }
    froms.add("tbl_wf_iactv iactv");

    baseSql.append(" 1=1");
    baseSql.append(" and iprc.iprc_id=iactv.iprc_id");

    // 必要な場合テーブルを結合する
    if (sorter != null && StringUtils.equals("actv_title", sorter.key)) {
      froms.add("tbl_wf_def_actv actv");
      baseSql.append(" and iactv.def_actv_id=actv.def_actv_id");
    }

    // 必要な場合テーブルを結合する
    if (StringUtils.isNotEmpty(title) ||
            globalProxyRoleAccount != null ||
            CollectionUtils.isNotEmpty(processDefinitionNumberList) ||
            (searchTarget == ActivitySearchTarget.ACTIVITY_HISTORY && StartedProcessAccessMode.USER_MODE.equals(startedProcessAccessMode)) ||
            (sorter != null && (StringUtils.equals("prc_phonetic_title", sorter.key) ||
            StringUtils.equals("prc_title", sorter.key)))) {
      // proc is joined whenever a later fragment refers to it: the title match, the INSTANCE_ADMIN
      // role check, the definition number filter, the user mode role check in ACTIVITY_HISTORY,
      // and the process title sorts.
      froms.add("tbl_wf_def_prc proc");
      baseSql.append(" and iprc.def_prc_id=proc.def_prc_id");
    }

    // プロセスステートフィルター
    if (CollectionUtils.isNotEmpty(processStatus)) {
      baseSql.append(" and ").append(makeProcessStatusCondSql(processStatus));
    }

    if (CollectionUtils.isNotEmpty(activityStatus)) {
      // The status values are written into the SQL as quoted literals, so this adds nothing to
      // binds.
      baseSql.append(" and ").append(makeActivityStatusCondSql("iactv", activityStatus));
    }

    if (StringUtils.isNotEmpty(title)) {// タイトル
      // The title matches if it is found in the process instance title, the activity title or the
      // definition title; each addLike_substring call adds its own bind value.
      StringBuilder sqlTitle = new StringBuilder();
      sqlTitle.append(SqlUtil.addLike_substring("iprc.iprc_title", binds, title));
      sqlTitle.append(" or ");
      sqlTitle.append(SqlUtil.addLike_substring("iactv.iactv_title", binds, title));
      sqlTitle.append(" or ");
      sqlTitle.append(SqlUtil.addLike_substring("proc.prc_title", binds, title));
      baseSql.append(String.format(" and (%s)", sqlTitle.toString()));
    }

    if (searchTarget != null) {
      if (searchTarget == ActivitySearchTarget.WORKLIST) {
        // The worklist then shows activities owned by the given principals (after expansion)
        // together with activities where the commenter's comment is still waiting.
        if (waitingCommenter != null && activityPrincipalAccounts != null) {
          List<Integer> ownerIdList = ProcessQueryUtils.expandSuperordinateAccountList(activityPrincipalAccounts);
          if (ProcessQueryUtils.isOracle()) {
            StringBuilder ownerSql = new StringBuilder();
            ownerSql.append("select account.iactv_id from tbl_wf_worklist_accounts account ");
            // Owner id binds are added before the commenter id and status, matching the text order
            // of ownerSql then commentSql.
            ownerSql.append(" where ").append(WhereinClipper.singleton.makeSQL(ownerIdList, "account.owner_mid", binds));
            StringBuilder commentSql = new StringBuilder();
            commentSql.append("select commenter.iactv_id from tbl_wf_worklist_commenters commenter");
            commentSql.append(" where commenter.commenter_mid = ?");
            binds.add(waitingCommenter.getId());
            commentSql.append(" and commenter.comment_status = ?");
            binds.add(AskedForCommenter.COMMENT_STATUS_WAITING);

            // Oracle puts both subqueries inside one in list with union all; a duplicate id from
            // both sides still matches the row only once.
            baseSql.append(String.format(" and (iactv.iactv_id in (%s union all %s))", ownerSql.toString(), commentSql.toString()));
          } else {
            StringBuilder ownerSql = new StringBuilder();
            ownerSql.append("select account.iactv_id from tbl_wf_worklist_accounts account ");
            ownerSql.append(" where ").append(WhereinClipper.singleton.makeSQL(ownerIdList, "account.owner_mid", binds));
            StringBuilder commentSql = new StringBuilder();
            commentSql.append("select commenter.iactv_id from tbl_wf_worklist_commenters commenter");
            commentSql.append(" where commenter.commenter_mid = ?");
            binds.add(waitingCommenter.getId());
            commentSql.append(" and commenter.comment_status = ?");
            binds.add(AskedForCommenter.COMMENT_STATUS_WAITING);

            // Other databases test the two subqueries as separate in conditions joined by or.
            baseSql.append(String.format(" and (iactv.iactv_id in (%s) or iactv.iactv_id in (%s))", ownerSql.toString(), commentSql.toString()));
          }
        } else {
          // Without a commenter, the principal, proxy and principal-or-proxy lists apply as
          // separate conditions joined by and.
          generatePrincipalAndProxy(baseSql, binds);
        }
      } else if (searchTarget == ActivitySearchTarget.ACTIVITY_HISTORY) {
        generatePrincipalAndProxy(baseSql, binds);
        if (StartedProcessAccessMode.USER_MODE.equals(startedProcessAccessMode)) {
          // In user mode the history is limited to activities the requesting account may see,
          // using the accounts that expandSuperordinateAccountList returns for it.
          Account viewer = SessionValidator.getRequestAccount();
          AccountList al = new AccountList();
          al.add(viewer);
          List<Integer> accountIdList = ProcessQueryUtils.expandSuperordinateAccountList(al);
          baseSql.append(String.format(" and (%s)", generateUserModeCondition(viewer, accountIdList, binds)));

        }
      }
    }
    if (starterAccounts != null && !starterAccounts.isEmpty()) {
      // Starters are expanded with the subordinate user expansion, unlike the superordinate
      // expansion used for the other account filters.
      List<Integer> accountIdList = ProcessQueryUtils.expandSubordinateUserAccountList(starterAccounts);
      baseSql.append(" and ").append(WhereinClipper.singleton.makeSQL(accountIdList, "iprc.iprc_starter", binds));
    }

    if (globalProxyRoleAccount != null) {
      AccountList acs = new AccountList();
      acs.add(globalProxyRoleAccount);
      List<Integer> accountIdList = ProcessQueryUtils.expandSuperordinateAccountList(acs);
      // Keeps processes whose definition's account set grants the INSTANCE_ADMIN role to any
      // expanded id of globalProxyRoleAccount; the role id is written as an integer literal, not
      // bound.
      baseSql.append(" and exists (select 'x' from tbl_wf_def_prc_to_accounts account");
      baseSql.append(" where proc.account_set_id=account.account_set_id");
      baseSql.append(" and ").append(String.format("account.role_type=%d", ProcessDefinitionRole.INSTANCE_ADMIN.getId()));
      baseSql.append(" and ").append(WhereinClipper.singleton.makeSQL(accountIdList, "account.mid", binds));
      baseSql.append(")");
    }

    if (StringUtils.isNotEmpty(startDateFrom)) {
      // From dates are inclusive and to dates exclusive, and both are bound as the given strings.
      baseSql.append(" and iprc.start_date >= ?");
      binds.add(startDateFrom);
    }

    if (StringUtils.isNotEmpty(startDateTo)) {
      baseSql.append(" and iprc.start_date < ?");
      binds.add(startDateTo);
    }

    if (StringUtils.isNotEmpty(activityStartDateFrom)) {
      baseSql.append(" and iactv.iactv_start_date >= ?");
      binds.add(activityStartDateFrom);
    }

    if (StringUtils.isNotEmpty(activityStartDateTo)) {
      baseSql.append(" and iactv.iactv_start_date < ?");
      binds.add(activityStartDateTo);
    }

    if (CollectionUtils.isNotEmpty(processDefinitionNumberList)) {
      baseSql.append(" and ").append(WhereinClipper.singleton.makeSQL(processDefinitionNumberList, "proc.prc_no", binds));
    }

    if (BooleanUtils.isTrue(excludeSubProcess)) {
      // Drops process instances whose id appears as isub_prc_id in tbl_wf_subprocess.
      baseSql.append(" and not exists (select 'x' from tbl_wf_subprocess where iprc.iprc_id=isub_prc_id)");
    }
    List<String> flds = Lists.newArrayList();
    List<String> ons = Lists.newArrayList();
    // Last key in every ORDER BY, so rows with equal sort_val keep a fixed order across pages
    // fetched with offset and limit.
    String uniqueSortKey = "iactv_id";

    StringBuilder sortSql = new StringBuilder();
    // ソート条件ごとの sql を生成
    boolean hasMultiSort = false;
    boolean needJoinForSort = false;
    if (sorter != null) {
      // The three account keys need a separate sort subquery; every other key is read as a
      // sort_val column of the main select.
      if ((StringUtils.equals("owner_mid", sorter.key)
              || StringUtils.equals("iprc_starter", sorter.key)
              || StringUtils.equals("iexec_executor", sorter.key)) == false) {
        if (StringUtils.equals("iactv_start_date", sorter.key)) {
          selectFlds.add("iactv.iactv_start_date as sort_val");
        } else if (StringUtils.equals("prc_phonetic_title", sorter.key)) {
          selectFlds.add("proc.prc_phonetic_title as sort_val");
        } else if (StringUtils.equals("prc_title", sorter.key)) {
          selectFlds.add("proc.prc_title as sort_val");
        } else if (StringUtils.equals("actv_title", sorter.key)) {
          selectFlds.add("actv.actv_title as sort_val");
        } else if (StringUtils.equals("prc_date_limit", sorter.key)) {
          selectFlds.add("iprc_prop.value as sort_val");
        } else if (StringUtils.equals("prc_priority", sorter.key)) {
          selectFlds.add("iprc_prop.value as sort_val");
        } else if (StringUtils.startsWith(sorter.key, "iactv")) {
          // Any other key starting with iactv is read from the activity row, all others from the
          // process row; for example iprc_title becomes iprc.iprc_title as sort_val.
          selectFlds.add(String.format("iactv.%s as sort_val", toColumnName(sorter.key)));
        } else {
          selectFlds.add(String.format("iprc.%s as sort_val", toColumnName(sorter.key)));
        }
      } else {
        needJoinForSort = true;
        if (StringUtils.equals("owner_mid", sorter.key)) {
          // Joins the cache row for the account on the sort key column; here owner_mid of the
          // worklist row a.
          ons.add(String.format("%s=c.mid", sorter.key));
          List<String> fragments = Lists.newArrayList();
          fragments.add("t.iactv_id=a.iactv_id");
          // The sort subquery repeats only the activity status filter; other filters reach the
          // result through the join to the main query.
          filterByActivityStatus("t", fragments, binds);

          if (ProcessQueryUtils.isOracle()) {
            // Oracle gives each activity its lowest three owner sort levels; for levels 3, 120 and
            // 500 the rank 1 row holds sort_val 3, sort_val_m1 120 and sort_val_m2 500.
            hasMultiSort = true;
            flds.add("t.iactv_id");
            flds.add("c.sort_level as sort_val");
            flds.add("lead(sort_level, 1) over (partition by t.iactv_id order by c.sort_level) sort_val_m1");
            flds.add("lead(sort_level, 2) over (partition by t.iactv_id order by c.sort_level) sort_val_m2");
            flds.add("row_number() over (partition by t.iactv_id order by c.sort_level) as eachrank");
            sortSql.append(String.format("select %s from %s t, %s a left join %s c on %s where %s",
                    Joiner.on(", ").join(flds),
                    "tbl_wf_iactv",
                    "tbl_wf_worklist_accounts",
                    "SYN_HBK_ACCOUNT_SORT_CACHE",
                    Joiner.on(" and ").join(ons),
                    Joiner.on(" and ").join(fragments)));
          } else {
            flds.add("t.iactv_id");
            int siz = 7;
            // Pads each sort level to 7 digits so string order matches numeric order, joins them
            // lowest first and keeps the first three levels, 23 characters with the commas. For
            // levels 120 and 3 the value is "0000003,0000120", so activities compare by their
            // lowest levels in turn.
            flds.add(String.format("substring(group_concat(lpad(c.sort_level, %d, 0) order by c.sort_level), 1, %d) sort_val", siz, 3*siz+2));
            sortSql.append(String.format("select %s from %s t, %s a left join %s c on %s where %s group by t.iactv_id",
                    Joiner.on(", ").join(flds),
                    "tbl_wf_iactv",
                    "tbl_wf_worklist_accounts",
                    "SYN_HBK_ACCOUNT_SORT_CACHE",
                    Joiner.on(" and ").join(ons),
                    Joiner.on(" and ").join(fragments)));

          }
        }
        // プロセス開始者
        if (StringUtils.equals("iprc_starter", sorter.key)) {
          List<String> fragments = Lists.newArrayList();
          // Each activity is paired with its process to reach the starter, then min(sort_level)
          // gives one value per activity.
          fragments.add("t.iprc_id=a.iprc_id");
          filterByActivityStatus("t", fragments, binds);
          flds.add("t.iactv_id");
          flds.add("min(sort_level) sort_val");
          ons.add(String.format("%s=c.mid", sorter.key));
          sortSql.append(String.format("select %s from %s t, %s a left join %s c on %s where %s group by t.iactv_id",
                  Joiner.on(", ").join(flds),
                  "tbl_wf_iactv",
                  "tbl_wf_iprc",
                  "SYN_HBK_ACCOUNT_SORT_CACHE",
                  Joiner.on(" and ").join(ons),
                  Joiner.on(" and ").join(fragments)));
        }
        // 実行者
        if (StringUtils.equals("iexec_executor", sorter.key)) {
          List<String> fragments = Lists.newArrayList();
          // Pairs each activity with its execution rows in tbl_wf_iexec; with several executors
          // the lowest sort_level wins.
          fragments.add("t.iactv_id=a.iactv_id");
          filterByActivityStatus("t", fragments, binds);
          flds.add("t.iactv_id");
          flds.add("min(sort_level) sort_val");
          ons.add(String.format("%s=c.mid", sorter.key));
          sortSql.append(String.format("select %s from %s t, %s a left join %s c on %s where %s group by t.iactv_id",
                  Joiner.on(", ").join(flds),
                  "tbl_wf_iactv",
                  "tbl_wf_iexec",
                  "SYN_HBK_ACCOUNT_SORT_CACHE",
                  Joiner.on(" and ").join(ons),
                  Joiner.on(" and ").join(fragments)));
        }
      }
    } else {
      // ソート条件なし
      selectFlds.add("iactv.iactv_id sort_val");
    }

    // Froms are comma joined, and their join conditions were put into baseSql above.
    String selectSql = String.format("select %s from %s where %s",
            Joiner.on(",").join(selectFlds),
            Joiner.on(",").join(froms),
            baseSql.toString());

    // The filtered ids and the sort subquery are joined on iactv_id; because it is an inner join,
    // only ids present in both are returned.
    if (needJoinForSort) {
      // sort 条件によるsql文の生成作業.
      List<String> orderSelectFlds = Lists.newArrayList();
      List<String> orderByFlds = Lists.newArrayList();
      orderSelectFlds.add("s.sort_val sort_val");
      orderByFlds.add(String.format("sort_val %s", sorter.sortType.toString()));
      if (hasMultiSort) {
        orderSelectFlds.add("s.sort_val_m1 sort_val_m1");
        orderSelectFlds.add("s.sort_val_m2 sort_val_m2");
        orderByFlds.add(String.format("sort_val_m1 %s", sorter.sortType.toString()));
        orderByFlds.add(String.format("sort_val_m2 %s", sorter.sortType.toString()));
      }
      // The tie-breaker comes after every sort level and uses the same direction.
      orderByFlds.add(String.format("%s %s", uniqueSortKey, sorter.sortType.toString()));

      String joinSql = String.format("select b.iactv_id, %s from (%s) b join (%s) s on b.iactv_id=s.iactv_id",
              Joiner.on(",").join(orderSelectFlds),
              selectSql,
              sortSql.toString());
      if (hasMultiSort) {
        // Keeps only the rank 1 row per activity, so each activity appears once even with several
        // owners.
        joinSql = joinSql.concat(" and s.eachrank=1");
      }
      // The outer select wraps the join so ORDER BY can use the sort_val aliases directly.
      String orderBySql = String.format("select * from (%s) dummy order by %s",
              joinSql,
              Joiner.on(",").join(orderByFlds));

      // The builder receives the ordered SQL, the binds and the paging values; search then reads
      // its SQL and binds.
      ProcessQueryBuilder builder = new ProcessQueryBuilder("iactv_id", offset, limit);
      builder.build(orderBySql, binds);
      if (log.isTraceEnabled()) {
        // fillSql merges binds into the text only for trace output, and the cost is paid only when
        // trace is on.
        log.trace(CABHelper.fillSql(builder.getSql(), binds));
      }
      return builder;
    } else {
      String orderBySql;
      String sortStr = null;
      if (ProcessQueryUtils.isOracle()) {
        // Nulls go last on every path; on MySQL isnull(sort_val)-1 is 0 for null and -1 otherwise,
        // so ascending order puts non-null rows first.
        sortStr = " sort_val %s nulls last, iactv_id %s";
      } else if (ProcessQueryUtils.isMySQL()) {
        sortStr = " isnull(sort_val)-1, sort_val %s, iactv_id %s";
      } else {
        sortStr = " sort_val %s, iactv_id %s";
      }

      // ソート条件なしの場合は DB 既定の並び順
      String sortType = sorter != null ? sorter.sortType.toString() : "";
      // sortStr is joined into the format text, so its two %s take the direction for sort_val and
      // then for iactv_id.
      orderBySql = String.format("select b.iactv_id, b.sort_val from (%s) b order by " + sortStr,
              selectSql,
              sortType,
              sortType);
      ProcessQueryBuilder builder = new ProcessQueryBuilder("iactv_id", offset, limit);
      builder.build(orderBySql, binds);
      if (log.isTraceEnabled()) {
        log.trace(CABHelper.fillSql(builder.getSql(), binds));
      }
      return builder;
    }
  }

  /**
   * The key goes straight into the SQL text, so only a letter or underscore followed by letters,
   * digits and underscores is accepted; for example "a-b" or null throws IllegalArgumentException.
   */
  private static String toColumnName(String key) {
    if (key == null || !key.matches("[A-Za-z_][A-Za-z0-9_]*")) {
      throw new IllegalArgumentException("invalid sort key: " + key);
    }
    return key;
  }

  /**
   * Returns one or-joined condition; on Oracle the executor and worklist checks become one in list
   * with union all, elsewhere they are exists subqueries.
   */
  private String generateUserModeCondition(Account viewer, List<Integer> accountIdList, List<Object> binds) {
    List<String> userModeCond = Lists.newArrayList();

    if (ProcessQueryUtils.isOracle()) {
      String starterSql = "iprc.iprc_starter=?";
      // The viewer id is bound twice, once for the starter test and once for the executor test.
      binds.add(viewer.getId());

      List<String> cond = Lists.newArrayList();
      cond.add("iexec.iexec_executor=?");
      binds.add(viewer.getId());
      cond.add(WhereinClipper.singleton.makeSQL(accountIdList, "iexec.iexec_src_account", binds));
      String executorSql = String.format("select iexec.iactv_id from tbl_wf_iexec iexec where %s", Joiner.on(" or ").join(cond));

      String principalOrProxySql = String.format("select account.iactv_id from tbl_wf_worklist_accounts account where %s or %s",
              WhereinClipper.singleton.makeSQL(accountIdList, "account.owner_mid", binds),
              WhereinClipper.singleton.makeSQL(accountIdList, "account.proxy_mid", binds));
      String roleSql = getUserModeRoleSql(accountIdList, binds);
      // Bind order is starter, executor, source accounts, owners, proxies, then role ids, the same
      // order as the text.
      return String.format("%s or iactv.iactv_id in (%s union all %s) or %s", starterSql, executorSql, principalOrProxySql, roleSql);
    }

    // The parts are built in the order they are joined, so their binds already match the
    // placeholder order.
    userModeCond.add(getUserModeRoleSql(accountIdList, binds));
    userModeCond.add(generateStarterOrExecutorBy(viewer, accountIdList, binds));
    userModeCond.add(generatePrincipalOrProxySql(accountIdList, binds));
    return Joiner.on(" or ").join(userModeCond);
  }

  private String getUserModeRoleSql(List<Integer> accountIdList, List<Object> binds) {
    // Refers to proc, which build joins whenever user mode is used in ACTIVITY_HISTORY; the viewer
    // passes if any expanded id holds the INSTANCE_ADMIN or INSTANCE_EXTRA_VIEWER role for the
    // process number.
    String roleSql = String.format("exists(select 'x' from tbl_wf_prc_no_to_accounts " +
            "account where proc.prc_no=account.prc_no and account.role_type in " +
            "(%d, %d) and %s)",
            ProcessDefinitionRole.INSTANCE_ADMIN.getId(),
            ProcessDefinitionRole.INSTANCE_EXTRA_VIEWER.getId(),
            WhereinClipper.singleton.makeSQL(accountIdList, "account.mid", binds));
    return roleSql;
  }

  /**
   * True if the viewer started the process, executed the activity, or any expanded id is the
   * execution's source account.
   */
  private static String generateStarterOrExecutorBy(Account viewer, List<Integer> accountIdList, List<Object> binds) {
    List<String> cond = Lists.newArrayList();
    cond.add("iprc.iprc_starter=?");
    binds.add(viewer.getId());

    String subCond = "iexec.iexec_executor=?";
    binds.add(viewer.getId());

    subCond = subCond +
            String.format(" or (%s)", WhereinClipper.singleton.makeSQL(accountIdList, "iexec.iexec_src_account", binds));

    cond.add(String.format("exists(select 'x' from tbl_wf_iexec iexec where iactv.iactv_id=iexec.iactv_id and (%s))", subCond));
    return Joiner.on(" or ").join(cond);
  }

  private String generatePrincipalOrProxySql(List<Integer> accountIdList, List<Object> binds) {
    List<String> wheres = Lists.newArrayList();
    wheres.add("account.iactv_id=iactv.iactv_id");
    // Arguments are evaluated left to right, so owner binds come before proxy binds, matching the
    // text.
    wheres.add(String.format("(%s or %s)",
            WhereinClipper.singleton.makeSQL(accountIdList, "account.owner_mid", binds),
            WhereinClipper.singleton.makeSQL(accountIdList, "account.proxy_mid", binds)));
    return String.format("exists(select 'x' from tbl_wf_worklist_accounts account where %s)", Joiner.on(" and ").join(wheres));
  }

  /**
   * Each list that is set and not empty adds its own condition with and; with two lists set, an
   * activity must meet both.
   */
  private void generatePrincipalAndProxy(StringBuilder baseSql, List<Object> binds) {
    if (activityPrincipalOrProxyAccounts != null && !activityPrincipalOrProxyAccounts.isEmpty()) {
      List<Integer> accountIdList = ProcessQueryUtils.expandSuperordinateAccountList(activityPrincipalOrProxyAccounts);
      baseSql.append(String.format(" and (%s)", generatePrincipalOrProxySql(accountIdList, binds)));
    }
    if (activityPrincipalAccounts != null && !activityPrincipalAccounts.isEmpty()) {
      List<Integer> accountIdList = ProcessQueryUtils.expandSuperordinateAccountList(activityPrincipalAccounts);
      String principalSql = generateActivityPrincipalSql(accountIdList, binds);
      baseSql.append(String.format(" and (%s)", principalSql));
    }
    if (activityProxyAccounts != null && !activityProxyAccounts.isEmpty()) {
      List<Integer> accountIdList = ProcessQueryUtils.expandSuperordinateAccountList(activityProxyAccounts);
      String proxySql = generateActivityProxySql(accountIdList, binds);
      baseSql.append(String.format(" and (%s)", proxySql));
    }
  }

  /**
   * Takes binds only to match the other helpers; the status condition uses literals and never adds
   * to them.
   */
  private void filterByActivityStatus(String alias, List<String> fragments, List<Object> binds) {
    if (CollectionUtils.isNotEmpty(activityStatus)) {
      fragments.add(makeActivityStatusCondSql(alias, activityStatus));
    }
  }

  /**
   * Each status is written as its toString value in quotes; one status S gives
   * alias.iactv_status='S', two give alias.iactv_status in('S1','S2').
   */
  protected String makeActivityStatusCondSql(final String alias, List<WfStartedActivity.StartedActivityStatus> activityStatus) {
    List<String> status = Lists.newArrayList();
    CollectionUtils.collect(activityStatus, new Transformer() {
      @Override
      public Object transform(Object o) {
        return String.format("'%s'", ((WfStartedActivity.StartedActivityStatus) o).toString());
      }
    }, status);
    if (status.size() == 1) {
      return String.format("%s.iactv_status=%s", alias, status.get(0));
    } else {
      return String.format("%s.iactv_status in(%s)", alias, Joiner.on(",").join(status));
    }
  }

  /**
   * Matches activities with a worklist row whose owner_mid is any of the given ids.
   */
  private String generateActivityPrincipalSql(List<Integer> accountIdList, List<Object> binds) {
    StringBuilder sqlAct = new StringBuilder();
    sqlAct.append("exists (select 'x' from tbl_wf_worklist_accounts account");
    sqlAct.append(" where account.iactv_id = iactv.iactv_id");
    sqlAct.append(" and");
    sqlAct.append(WhereinClipper.singleton.makeSQL(accountIdList, "account.owner_mid", binds));
    sqlAct.append(")");
    return sqlAct.toString();
  }

  /**
   * Same shape as the principal condition, but on the proxy_mid column.
   */
  private String generateActivityProxySql(List<Integer> accountIdList, List<Object> binds) {
    StringBuilder sqlAct = new StringBuilder();
    sqlAct.append("exists (select 'x' from tbl_wf_worklist_accounts account");
    sqlAct.append(" where account.iactv_id = iactv.iactv_id");
    sqlAct.append(" and");
    sqlAct.append(WhereinClipper.singleton.makeSQL(accountIdList, "account.proxy_mid", binds));
    sqlAct.append(")");
    return sqlAct.toString();
  }

  /**
   * Chooses which account conditions build adds: WORKLIST uses the owner and commenter or the
   * principal and proxy lists, and ACTIVITY_HISTORY adds the user mode visibility check.
   */
  public enum ActivitySearchTarget {
    WORKLIST,
    ACTIVITY_HISTORY
  }
}
