/*
 * Static helpers for workflow search. They read system-default settings with fixed fallbacks,
 * detect the database product, and translate a UI `SearchCondition`, a `SortBean` and a `PageBean`
 * into finder objects for started activities, started processes and process definitions. The
 * setting readers log any exception and fall back to a default. Finders are filled through chained
 * `with*` calls. The activity and process converters share one paging and sorting helper. The
 * worklist converter starts from the history converter's result and adds its own conditions. Two
 * helpers expand account hierarchies into id lists.
 */
package jp.co.fenritia.hibiki.workflow.search;

import java.sql.SQLException;
import java.util.List;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.api.common.criteria.HbkCriteria;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.struts.PageBean;
import jp.co.fenritia.hibiki.workflow.util.SearchCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessQueryUtils {
    private static Log log = LogFactory.getLog(ProcessQueryUtils.class);

    public static boolean isEnableLimitEndDateRange() {
        // This is both the default passed to the lookup and the value returned if the lookup
        // throws.
        boolean isEnable = true;
        String key = "hibiki.process.history-list.limit-end-date-range.enable";
        try {
            isEnable = Application.getHibikiApplication().getSystemDefault().getBoolean(key, isEnable);
        } catch (Exception e) {
            log.error(String.format("Error on default setting %s", key), e);
        }
        return isEnable;
    }

    public static int getInitLimitEndDateRange() {
        int defaultValue = 7;
        int initDateRange = defaultValue;
        String key = "hibiki.process.history-list.limit-end-date-range.init-date-range";
        try {
            initDateRange = Application.getHibikiApplication().getSystemDefault().getInt(key, defaultValue);
            // Only 0 to 14 inclusive is accepted. For example, a configured 20 or -1 falls back to
            // 7.
            if (initDateRange < 0 || initDateRange > 14) {
                initDateRange = defaultValue;
            }
        } catch (Exception e) {
            log.error(String.format("Error on default setting %s", key), e);
        }
        return initDateRange;
    }

    /**
     * 履歴一覧の注意件数のしきい値を取得する
     */
    public static int getAttentionThreshold() {
        int defaultValue = 100000;
        int threshold = defaultValue;
        String key = "hibiki.process.history-list.attention-threshold";
        try {
            threshold = Application.getHibikiApplication().getSystemDefault().getInt(key, defaultValue);
            // Zero is kept, while any negative value reverts to 100000.
            if (threshold < 0) {
                threshold = defaultValue;
            }
        } catch (Exception e) {
            log.error(String.format("Error on default setting %s", key), e);
        }
        return threshold;
    }

    /**
     * oracleならば常に有効
     * mysqlならば設定値に従う
     * それ以外は無効
     */
    public static boolean isEnableTigerSearch() {
        try {
            // `isOracle` wraps a `SQLException` in a `RuntimeException`. Such a failure is logged
            // here and the search stays enabled.
            if (isOracle()) {
                return true;
            }
        } catch (Exception e) {
            log.error("Error on default setting \"hibiki.process.tiger-search.enable\"", e);
            return true;
        }
        try {
            // Only MySQL consults the setting, defaulting to true. Any other product falls through
            // to false.
            if (isMySQL()) {
                return Application.getHibikiApplication().getSystemDefault()
                        .getBoolean("hibiki.process.dolphin-search.enable", true);
            }
        } catch (Exception e) {
            log.error("Error on default setting \"hibiki.process.dolphin-search.enable\"", e);
            return true;
        }
        return false;
    }

    /**
     * UI条件とソート条件をフィルタクエリに変換する
     */
    public static StratedExecutingRowQueryFinder convertToStartedExecutingRowQueryFinder(Account user, SearchCondition cond, SortBean sorter, PageBean pageBean) {
        var finder = new StratedExecutingRowQueryFinder();
        // Covers the user's waiting and finished activities.
        finder.withActivityStatus(WfStartedActivity.StartedActivityStatus.WAITING, WfStartedActivity.StartedActivityStatus.FINISHED);
        finder.withActivityExecutor(user);
        if (StringUtils.isNotEmpty(cond.getExecutingTypeCode())) {
            // Example: `'A','B'` becomes `A,B` and splits into A and B. Pieces are not trimmed.
            String codes = StringUtils.remove(cond.getExecutingTypeCode(), "'"); // 'を除去してから分割する
            finder.withExecuteTypeCode(codes.split(","));
        }
        // `sorter` and `pageBean` are used unconditionally here, so neither may be null.
        withOffsetLimitAndSortCondition(finder, sorter, pageBean);
        return finder;
    }

    public static StartedActivityQueryFinder convertWorklistConditionToActivityQueryFinder(Account user, SearchCondition cond, SortBean sorter, PageBean pageBean) {
        // Built on the history conversion, so its filters, paging and sorting carry over before
        // the worklist target and statuses are set.
        var finder = convertToActivityQueryFinder(user, cond, sorter, pageBean);
        finder.withSearchTarget(StartedActivityQueryFinder.ActivitySearchTarget.WORKLIST);
        // 実行中
        finder.withProcessStatus(WfStartedProcess.StartedProcessStatus.WORKING);
        // 未対応
        finder.withActivityStatus(WfStartedActivity.StartedActivityStatus.WAITING);

        // The global-proxy sub-list filters by the chosen starters and owners. It reads its end
        // date from `searchProcStartDateEnd`, not from the `To` key the other converters use.
        if ("meGlobalProxy".equals(cond.getString("subListType"))) {
            finder.withStarters(cond.getAccountList("searchStartUserList"));				//起動者
            finder.withActivityPrincipalAccounts(cond.getAccountList("searchOwnerList"));	//アクティビティ担当者
            // 起動日
            finder.withStartDateRange(cond.getString("searchProcStartDateFrom"), cond.getString("searchProcStartDateEnd"));
        } else {
            // Otherwise the current user alone is the account filter. `meOwner` decides whether
            // they match as principal or as proxy.
            var al = new AccountList();
            al.add(user);
            if (BooleanUtils.isTrue(cond.getBoolean("meOwner"))) {
                finder.withActivityPrincipalAccounts(al); // 担当者
            } else {
                finder.withActivityProxyAccounts(al); // 代理者
            }
            if (BooleanUtils.isTrue(cond.getBoolean("meAskedForComment"))) {
                finder.withWaitingCommenter(user);
            }
        }
        return finder;
    }

    public static StartedActivityQueryFinder convertToActivityQueryFinder(Account user, SearchCondition cond, SortBean sorter, PageBean pageBean) {
        var finder = new StartedActivityQueryFinder();

        finder.withSearchTarget(StartedActivityQueryFinder.ActivitySearchTarget.ACTIVITY_HISTORY);

        // A one-user list shared by the "me" filters below.
        var al = new AccountList();
        al.add(user);

        // 実行中のみ
        if (BooleanUtils.isTrue(cond.getBoolean("running"))) {
            // 実行中
            finder.withProcessStatus(WfStartedProcess.StartedProcessStatus.WORKING);
            // 未対応
            finder.withActivityStatus(WfStartedActivity.StartedActivityStatus.WAITING);
        }

        // アクティビティ担当者/代理者
        if (BooleanUtils.isTrue(cond.getBoolean("searchMeActvOwnerProxy"))) {
            finder.withActivityPrincipalOrProxyAccounts(al);
        }
        // Applied independently of the "me" flag above, so both account filters may be set.
        if (cond.getAccountList("anyoneActvOwnerList") != null) {
            finder.withActivityPrincipalAccounts(cond.getAccountList("anyoneActvOwnerList"));
        }
        if (cond.getAccountList("anyoneActvProxyList") != null) {
            finder.withActivityProxyAccounts(cond.getAccountList("anyoneActvProxyList"));
        }
        // 起動者
        if (BooleanUtils.isTrue(cond.getBoolean("searchMeProcStarter"))) {
            finder.withStarters(al);
        }
        // Set independently of `searchMeProcStarter`, so both calls may happen.
        if (cond.getAccountList("anyoneProcStarterList") != null) {
            finder.withStarters(cond.getAccountList("anyoneProcStarterList"));
        }

        // 権限
        if (BooleanUtils.isTrue(cond.getBoolean("canAdminOnly"))) {
            finder.withGlobalProxyRoleAccount(user);
        }

        // プロセス名
        if (StringUtils.isNotEmpty(cond.getSearchTitle())) {
            finder.withTitle(cond.getSearchTitle());
        }

        // 運用者モード
        if (BooleanUtils.isTrue(cond.getBoolean("adminMode"))) {
            // A missing or false `adminMode` selects user mode.
            finder.withStartedProcessViewMode(StartedProcessQueryFinder.StartedProcessAccessMode.ADMIN_MODE);
        } else {
            finder.withStartedProcessViewMode(StartedProcessQueryFinder.StartedProcessAccessMode.USER_MODE);
        }

        // 起動日
        finder.withStartDateRange(cond.getString("searchProcStartDateFrom"), cond.getString("searchProcStartDateTo"));

        // ActivityStartDate
        finder.withActivityStartDateRange(cond.getString("searchActivityStartDateFrom"), cond.getString("searchActivityStartDateTo"));

        if (cond.getProcessDefinitionNumber() != null) {
            finder.withProcessDefinitionNumbers(cond.getProcessDefinitionNumber());
        }

        if (BooleanUtils.isTrue(cond.getBoolean("onlyRootProcess"))) {
            finder.excludeSubProcess(true);
        }

        // Paging and sorting are always applied, unlike the process converter, which skips them
        // when `sorter` or `pageBean` is null.
        withOffsetLimitAndSortCondition(finder, sorter, pageBean);
        return finder;
    }

    public static StartedProcessQueryFinder convertToProcessQueryFinder(Account user, SearchCondition cond, SortBean sorter, PageBean pageBean) {
        var finder = new StartedProcessQueryFinder();

        var al = new AccountList();
        al.add(user);

        // ステータス
        if (StringUtils.isNotEmpty(cond.getString("status"))) {
            // Example: `'WORKING'` loses its quotes and becomes the `WORKING` constant. `valueOf`
            // throws `IllegalArgumentException` for any piece that does not match a constant name
            // exactly, including one with spaces.
            String[] status = cond.getString("status").split(",");
            WfStartedProcess.StartedProcessStatus[] estatus = new WfStartedProcess.StartedProcessStatus[status.length];
            for (int i = 0; i < status.length; i++) {
                estatus[i] = WfStartedProcess.StartedProcessStatus.valueOf(StringUtils.remove(status[i], '\''));
            }
            finder.withProcessStatus(estatus);
        }
        // 起動者
        if (BooleanUtils.isTrue(cond.getBoolean("searchMeProcStarter"))) {
            finder.withStarters(al);
        }
        // Like the activity converter, both starter filters may be applied.
        if (cond.getAccountList("anyoneProcStarterList") != null) {
            finder.withStarters(cond.getAccountList("anyoneProcStarterList"));
        }

        // 権限
        if (BooleanUtils.isTrue(cond.getBoolean("canAdminOnly"))) {
            finder.withGlobalProxyRoleAccount(user);
        }

        // 運用者モード
        if (BooleanUtils.isTrue(cond.getBoolean("adminMode"))) {
            finder.withStartedProcessViewMode(StartedProcessQueryFinder.StartedProcessAccessMode.ADMIN_MODE);
        } else {
            finder.withStartedProcessViewMode(StartedProcessQueryFinder.StartedProcessAccessMode.USER_MODE);
        }

        // プロセス名
        if (StringUtils.isNotEmpty(cond.getSearchTitle())) {
            finder.withTitle(cond.getSearchTitle());
        }

        // 起動日
        finder.withStartDateRange(cond.getString("searchProcStartDateFrom"), cond.getString("searchProcStartDateTo"));

        // 終了日
        finder.withFinishedDateRange(cond.getString("searchProcEndDateFrom"), cond.getString("searchProcEndDateTo"));


        if (cond.getProcessDefinitionNumber() != null) {
            finder.withProcessDefinitionNumbers(cond.getProcessDefinitionNumber());
        }

        if (BooleanUtils.isTrue(cond.getBoolean("onlyRootProcess"))) {
            finder.excludeSubProcess(true);
        }

        // When either is missing, no offset, limit or ordering is set on the finder.
        if (sorter != null && pageBean != null) {
            withOffsetLimitAndSortCondition(finder, sorter, pageBean);
        }
        return finder;
    }

    /**
     * UI条件とソート条件をフィルタクエリに変換する
     */
    public static ProcessDefinitionQueryFinder convertToProcessDefinitionQueryFinder(Account user, SearchCondition cond, SortBean sorter, PageBean pageBean) {
        var finder = new ProcessDefinitionQueryFinder();
        // Robot accounts get no viewer restriction.
        if (!PrincipalAndProxy.isRobot(user)) {
            finder.withViewer(user);
        }

        // Passed even when the condition holds no category.
        finder.withCategory(cond.getString("searchCategory"));

        // 編集のみ
        if (BooleanUtils.isTrue(cond.getBoolean("editable"))) {
            finder.withAccessMode(ProcessDefinitionQueryFinder.AccessMode.EDITABLE);
        }
        // 自分登録のみ
        if (BooleanUtils.isTrue(cond.getBoolean("myself"))) {
            finder.withRegAccountId(user.getId());
        }

        // 起動可能のみ
        if (BooleanUtils.isTrue(cond.getBoolean("startableOnly"))) {
            // `startableOnly` takes precedence. Admin mode is only set, true or false, when it is
            // off.
            finder.withStartable(true);
        } else if (BooleanUtils.isTrue(cond.getBoolean("adminMode"))) {
            finder.withAdminMode(true);
        } else {
            finder.withAdminMode(false);
        }

        // オープンのみ
        if (BooleanUtils.isTrue(cond.getBoolean("openStatus"))) {
            finder.withOpenStatus(WfProcessDefinition.OpenStatus.OPENED);
        }

        // 最新のみ
        if (cond.getBoolean("showLatestOnly") != null) {
            if (cond.getBoolean("showLatestOnly")) { // 最新
                finder.withRevisionStatus(WfProcessDefinition.RevisionStatus.LATEST);
            } else { // 最新と草稿
                finder.withRevisionStatus(WfProcessDefinition.RevisionStatus.LATEST, WfProcessDefinition.RevisionStatus.DRAFT);
            }
        }

        // プロセス定義名
        if (StringUtils.isNotEmpty(cond.getSearchTitle())) {
            finder.withTitle(cond.getSearchTitle(), MatchMode.SUBSTRING);
        }

        // OFFSET & LIMIT
        finder.withOffsetLimit(pageBean.getFirstIndex() - 1, pageBean.getNumberPerPage());

        String key = sorter.getKey();
        // Keeps the text after the first dot, e.g. `x.title` becomes `title`. With no dot,
        // `indexOf` gives -1, so the whole key is kept. A null key throws here.
        key = StringUtils.substring(key, key.indexOf(".") + 1);

        // Order 1 sorts ascending and every other value sorts descending.
        HbkCriteria.SortType sortType = sorter.getOrder() == 1 ? HbkCriteria.SortType.ASC : HbkCriteria.SortType.DESC;
        finder.orderBy(key, sortType);

        return finder;

    }

    /**
     * The activity finders passed in must extend `StartedProcessQueryFinder`. The logic matches
     * the inline steps in the definition converter.
     */
    private static void withOffsetLimitAndSortCondition(StartedProcessQueryFinder finder, SortBean sorter, PageBean pageBean) {
        // OFFSET & LIMIT
        finder.withOffsetLimit(pageBean.getFirstIndex() - 1, pageBean.getNumberPerPage());
        String key = sorter.getKey();
        key = StringUtils.substring(key, key.indexOf(".") + 1);

        HbkCriteria.SortType sortType = sorter.getOrder() == 1 ? HbkCriteria.SortType.ASC : HbkCriteria.SortType.DESC;
        finder.orderBy(key, sortType);
    }

    /**
     * すべての部下の一覧
     */
    public static List<Integer> expandSubordinateUserAccountList(AccountList accounts) {
        var list = new AccountList();

        for (Account acc : accounts.getObjectList()) {
            // Only user-type accounts are kept themselves. Other account types contribute only
            // their subordinates.
            if (acc.getType() == Acct.TYPE_USER) { // すでにユーザ
                list.add(acc);
            }
            try {
                // A failed lookup is logged and that account's subordinates are left out, while
                // the loop continues.
                list.addAll(acc.getSubordinateAccountList(0));
            } catch (Exception e) {
                log.error("failed to get subordinate accounts for user " + acc, e);
            }
        }
        return list.getIdList();
    }

    /**
     * すべての上位の一覧を取り出す。
     */
    public static List<Integer> expandSuperordinateAccountList(AccountList accounts) {
        var list = new AccountList();
        for (Account acc : accounts.getObjectList()) {
            // Unlike the subordinate expansion, every input account is kept regardless of type.
            list.add(acc);
            try {
                // Failures are logged per account and the remaining accounts are still expanded.
                list.addAll(acc.getSuperordinateAccounts(0));
            } catch (Exception e) {
                log.error("failed to get superordinate accounts for user " + acc, e);
            }
        }
        return list.getIdList();
    }

    public static boolean isOracle() {
        try {
            return DatabaseSessionJDBC.isOracle(Application.getHibikiApplication().getDatabaseProductName());
        } catch (SQLException e) {
            // The checked `SQLException` becomes unchecked, so callers see a `RuntimeException`.
            throw new RuntimeException(e);
        }
    }

    public static boolean isMySQL() {
        try {
            return DatabaseSessionJDBC.isMysql(Application.getHibikiApplication().getDatabaseProductName());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
