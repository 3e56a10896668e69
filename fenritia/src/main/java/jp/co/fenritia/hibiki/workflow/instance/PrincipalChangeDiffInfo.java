/*
 * Compares two per-row snapshots of principals and proxies. For each row whose account ID set
 * changed, it records which IDs were added and which were removed, together with the changer,
 * date, step and stand point taken from a PrincipalChangeInfo. Per-row getters serve templates and
 * return empty lists for untouched rows, while the parameterless getters merge the additions or
 * deletions of every row. For multi-step approval tasks, the title and group lookups go through
 * the step at stepIndex of the WfActivity_DocumentApprovalMultiStep definition.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.smartdb.ActivityStep;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.DateUtil;

/**
 * 【プロセス画面】ワークフロー - 担当者変更情報に変更前後の担当者・代行者情報を持たせたモデル
 *
 * モデル：WorkFlow > ProcessRunning > Process > InParts > ActivityProperty#ChangedPrincipalEdit
 *
 */
@SuppressWarnings("serial")
public class PrincipalChangeDiffInfo implements Serializable {

    /** シリアルバージョンID */
    private static final long serialVersionUID = 1L;

    /** タスク */
    private WfStartedActivity activity;

    /** 変更実施者 */
    private Account changer;

    /** 変更日付 */
    private Date date;

    /** ステップ番号 */
    private int stepIndex = 0;

    /** 変更前の担当者・代行者 */
    private SortedMap<Integer, PrincipalAndProxy> base;

    // 変更で追加・削除された担当者・代行者（行番号ごと）
    private Map<Integer, AccountList> addedPrincipals = Maps.newTreeMap();

    /**
     * All four maps are keyed by row number in ascending order. A row appears only when its
     * principal or proxy ID set changed, and then in both maps of that pair, even if one side is
     * empty.
     */
    private Map<Integer, AccountList> deletedPrincipals = Maps.newTreeMap();

    private Map<Integer, AccountList> addedProxies = Maps.newTreeMap();

    private Map<Integer, AccountList> deletedProxies = Maps.newTreeMap();

    /**
     * Copied from the change info; getStandPointLabel uses it to choose the label.
     */
    private PrincipalChangeInfo.StandPoint standPoint;

    /**
     * The definition's individual activity; isMultiStep tests it and the multi-step getters cast
     * it.
     */
    private WfIndividualActivity individual = null;

    /**
     * Rows come from before only, so a row present only in after is ignored, and after must hold
     * every row of before because its entry is dereferenced without a check.
     */
    public PrincipalChangeDiffInfo(WfStartedActivity activity,
            PrincipalChangeInfo changeInfo,
            SortedMap<Integer, PrincipalAndProxy> before,
            SortedMap<Integer, PrincipalAndProxy> after) {

        this.activity = activity;
        this.individual = activity.getActivityDefinition()
                .getIndividualActivity();
        this.changer = changeInfo.getChanger();
        this.date = changeInfo.getDate();
        this.stepIndex = changeInfo.getStepIndex();
        this.standPoint = changeInfo.getStandPoint();

        // Keeps the caller's map itself; getUnchangedPrincipals and getUnchangedProxies read it
        // later.
        this.base = before;

        before.keySet().forEach(rowId -> {
            PrincipalAndProxy pp1 = before.get(rowId);
            PrincipalAndProxy pp2 = after.get(rowId);

            // 担当者
            Set<Integer> principals1 = pp1.getPrincipals().getIdSet();
            Set<Integer> principals2 = pp2.getPrincipals().getIdSet();

            // Sets are compared by account ID: before {1,2,3} and after {2,3,4} store added {4}
            // and deleted {1}, and before {1,2} with after {1} stores added {} and deleted {2}.
            if (!principals1.equals(principals2)) {
                // 担当者の変更があった

                this.addedPrincipals.put(rowId,
                        new AccountList(
                                Ints.toArray(Sets.difference(principals2, principals1))));

                this.deletedPrincipals.put(rowId,
                        new AccountList(
                                Ints.toArray(Sets.difference(principals1, principals2))));
            }

            // 代行者
            Set<Integer> proxies1 = pp1.getProxies().getIdSet();
            Set<Integer> proxies2 = pp2.getProxies().getIdSet();

            if (!proxies1.equals(proxies2)) {
                // 代行者の変更があった

                this.addedProxies.put(rowId,
                        new AccountList(Ints.toArray(Sets.difference(proxies2, proxies1))));

                this.deletedProxies.put(rowId,
                        new AccountList(Ints.toArray(Sets.difference(proxies1, proxies2))));
            }
        });
    }

    public WfStartedActivity getActivity() {
        return this.activity;
    }

    public long getActivityId() {
        return this.activity.getId();
    }

    /**
     * 変更日付（ミリ秒）を返す（テンプレートから呼ぶ）
     *
     * @return 変更日付（ミリ秒）
     */
    public long getDateMillis() {
        return this.date.getTime();
    }

    /**
     * 変更実施者を返す
     *
     * @return 変更実施者
     */
    public Account getChanger() {
        return this.changer;
    }

    /**
     * 変更日付を返す
     *
     * @return 変更日付
     */
    public Date getDate() {
        return this.date;
    }

    /**
     * 変更日付文字列を返す（テンプレートから呼ぶ）
     *
     * @return 変更日付文字列
     */
    public String getDateString() {
        // formatLongDate is given the serialized date string rather than the Date.
        return new ProcessTool().formatLongDate(DateUtil.serializeDate(this.date));
    }

    /**
     * ステップ番号を返す
     *
     * @return ステップ番号
     */
    public int getStepIndex() {
        return this.stepIndex;
    }

    /**
     * Rows with no change have no map entry, so the per-row getters return an empty list for them
     * instead of null.
     */
    private AccountList defaultAccountList(AccountList value) {
        // null の場合は空リスト
        return value == null ? new AccountList() : value;
    }

    /**
     * 担当者の変更後に新たに加わった担当者を返す（テンプレートから呼ぶ）
     *
     * @param rowNumber 行番号
     * @return 担当者の変更後に新たに加わった担当者
     */
    public AccountList getAddedPrincipals(int rowNumber) {
        return defaultAccountList(this.addedPrincipals.get(rowNumber));
    }

    /**
     * 担当者の変更後に削除された担当者を返す（テンプレートから呼ぶ）
     *
     * @param rowNumber 行番号
     * @return 担当者の変更後に削除された担当者
     */
    public AccountList getDeletedPrincipals(int rowNumber) {
        return defaultAccountList(this.deletedPrincipals.get(rowNumber));
    }

    /**
     * 代行者の変更後に新たに加わった代行者を返す（テンプレートから呼ぶ）
     *
     * @param rowNumber 行番号
     * @return 代行者の変更後に新たに加わった代行者
     */
    public AccountList getAddedProxies(int rowNumber) {
        return defaultAccountList(this.addedProxies.get(rowNumber));
    }

    /**
     * 代行者の変更後に削除された代行者を返す（テンプレートから呼ぶ）
     *
     * @param rowNumber 行番号
     * @return 代行者の変更後に削除された代行者
     */
    public AccountList getDeletedProxies(int rowNumber) {
        return defaultAccountList(this.deletedProxies.get(rowNumber));
    }

    /**
     * 担当者変更前から変更のなかった担当者を返す（テンプレートから呼ぶ）
     *
     * @param rowNumber 行番号
     * @return 担当者変更前から変更のなかった担当者
     */
    public AccountList getUnchangedPrincipals(int rowNumber) {
        // Works on a clone so the stored before-state stays intact, and the row must exist in
        // base; base {1,2,3} with added {4} and deleted {1} leaves {2,3}.
        AccountList basePrincipals = this.base.get(rowNumber).getPrincipals()
                .clone();

        // 担当者変更前アカウントから追加者／削除者を除く
        basePrincipals.removeAll(this.getAddedPrincipals(rowNumber));
        basePrincipals.removeAll(this.getDeletedPrincipals(rowNumber));

        return basePrincipals;
    }

    /**
     * 代行者変更前から変更のなかった代行者を返す（テンプレートから呼ぶ）
     *
     * @param rowNumber 行番号
     * @return 代行者変更前から変更のなかった代行者
     */
    public AccountList getUnchangedProxies(int rowNumber) {
        // Same as for principals: a clone of the before-state proxies minus the added and deleted
        // ones, and the row must exist in base.
        AccountList baseProxies = this.base.get(rowNumber).getProxies().clone();

        // 代行者変更前アカウントから追加者／削除者を除く
        baseProxies.removeAll(this.getAddedProxies(rowNumber));
        baseProxies.removeAll(this.getDeletedProxies(rowNumber));

        return baseProxies;
    }

    /**
     * 担当者／代行者が変更されたインデックスを返す（テンプレートから呼ぶ）
     *
     * @return 担当者／代行者が変更されたインデックス
     */
    public List<Integer> getChangedRowNumbers() {
        // Union of the row keys of all four maps, without duplicates and in ascending order; added
        // principals in rows 2 and 5 plus deleted proxies in row 2 give [2, 5].
        return Stream.of(this.addedPrincipals, this.deletedPrincipals,
                this.addedProxies, this.deletedProxies)
                .flatMap(e -> e.keySet().stream())
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * マルチステップ承認タスクか否かを返す
     *
     * @return マルチステップ承認タスクか否か
     */
    public boolean isMultiStep() {
        return ProcessTool.isMultiStepTask(this.individual);
    }

    /**
     * 所属グループIDを返す（テンプレートから呼ぶ）
     *
     * @return 所属グループID
     */
    public int getOwnGroupId(int rowNumber) {
        // Valid only when isMultiStep is true, since individual is cast to the multi-step type
        // without a check.
        WfActivity_DocumentApprovalMultiStep task = (WfActivity_DocumentApprovalMultiStep) this.individual;
        ActivityStep step = task.getStep(this.activity, this.stepIndex);
        return step.getOwnGroupId(rowNumber);
    }

    /**
     * タスク名を返す（テンプレートから呼ぶ）
     *
     * @return タスク名
     */
    public String getActivityTitle() {
        // Multi-step tasks show the name of the step at stepIndex; other tasks show the definition
        // title.
        if (this.isMultiStep()) {
            WfActivity_DocumentApprovalMultiStep task = (WfActivity_DocumentApprovalMultiStep) this.individual;
            ActivityStep step = task.getStep(this.activity, this.stepIndex);
            return ProcessTool.getActivityStepName(step);
        } else {
            return this.activity.getActivityDefinition().getTitle();
        }
    }

    /**
     * 担当者変更によって新たに加わった担当者を返す（ワーカーから呼ぶ）
     *
     * @return 担当者変更によって新たに加わった担当者
     */
    public AccountList getAddedPrincipals() {
        AccountList result = new AccountList();
        // Stream.of on one collection yields a single element, the values collection, which
        // flatMap expands into each row's AccountList before addAll merges them.
        Stream.of(this.addedPrincipals.values()).flatMap(p -> p.stream())
                .forEach(result::addAll);
        return result;
    }

    /**
     * 担当者・代行者変更によって新たに加わった者を返す（ワーカーから呼ぶ）
     *
     * @return 担当者・代行者変更によって新たに加わった者
     */
    public AccountList getAddedPrincipalsAndProxies() {
        AccountList result = new AccountList();
        // Same merging as above, over both the principal and the proxy additions.
        Stream.of(this.addedPrincipals.values(), this.addedProxies.values())
                .flatMap(p -> p.stream())
                .forEach(result::addAll);
        return result;
    }

    /**
     * 担当者変更によって削除された担当者を返す（ワーカーから呼ぶ）
     *
     * @return 担当者変更によって削除された担当者
     */
    public AccountList getDeletedPrincipals() {
        AccountList result = new AccountList();
        Stream.of(this.deletedPrincipals.values()).flatMap(p -> p.stream())
                .forEach(result::addAll);
        return result;
    }

    /**
     * 担当者・代行者変更によって削除された者を返す（ワーカーから呼ぶ）
     *
     * @return 担当者・代行者変更によって削除された者
     */
    public AccountList getDeletedPrincipalsAndProxies() {
        AccountList result = new AccountList();
        Stream.of(this.deletedPrincipals.values(), this.deletedProxies.values())
                .flatMap(p -> p.stream())
                .forEach(result::addAll);
        return result;
    }

    public PrincipalChangeInfo.StandPoint getStandPoint() {
        return this.standPoint;
    }

    /**
     * テンプレートから呼ぶ。
     *
     * @return 担当者一括変更対象項目選択肢ラベル
     */
    public String getStandPointLabel() {
        HibikiMessageTool tool = new HibikiMessageTool();
        // INSTANCE_ADMIN takes the role's message key and any other stand point takes the proxy
        // settings key. The chosen text is then inserted into the stand point message, and both
        // lookups pass "Wf".
        String standPointStr = tool.get(this.standPoint.equals(PrincipalChangeInfo.StandPoint.INSTANCE_ADMIN)
                ? "jp.co.fenritia.hibiki.workflow.role.ProcessDefinitionRole$INSTANCE_ADMIN"
                : "system.setting.proxies",
                "Wf");
        return tool.get("process.instance.changePrincipal.standPoint", "Wf", standPointStr);
    }

}
