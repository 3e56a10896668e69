/*
 * Snapshot of one principal change: who made it, when, at which step, from which stand point, and
 * each row's principals and proxies beforehand. It converts to and from a bean map for
 * XMLEncodable. toBean stores the changer by ID, the date as DateUtil's serialized string, the
 * stand point by enum name and each row as its PrincipalAndProxy bean; fromBean reverses each step
 * and reloads the changer account by ID. PrincipalChangeDiffInfo pairs these values with an
 * after-state.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

import jp.co.fenritia.hibiki.workflow.util.XMLEncodable;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateUtil;

/**
 * セッションスコープに持つ担当者情報を担当者変更後にDBへ登録するか判断するためのモデル。
 * モデル: WorkFlow > ProcessRunning > Process > InParts
 * > ActivityProperty#ChangedPrincipalEdit
 *
 */
public class PrincipalChangeInfo implements XMLEncodable {

    /** シリアルバージョンID */
    private static final long serialVersionUID = 1L;

    /** 変更実施者 */
    private Account changer;

    /** 変更日付 */
    private Date date;

    /** ステップ番号 */
    private int stepIndex = 0;

    /** 変更前の担当者・代行者 */
    private SortedMap<Integer, PrincipalAndProxy> before;

    /**
     * 担当者一括変更の対象項目
     * ・システム管理者 (INSTANCE_ADMIN)
     * ・代行者 (GLOBAL_PROXY)
     */
    public enum StandPoint {
        /** システム管理者 */
        INSTANCE_ADMIN,
        /** 代行者 */
        GLOBAL_PROXY
    }

    /** 変更の切り口 */
    private StandPoint standPoint = StandPoint.INSTANCE_ADMIN;

    /**
     * Needs changer, date, stand point and before all set, as each is dereferenced; row numbers
     * stay Integer map keys.
     */
    @Override
    public Map<String, Object> toBean() {
        Map<String, Object> bean = new HashMap<>();
        bean.put("changer", this.changer.getId());
        bean.put("date", DateUtil.serializeDate(this.date));
        bean.put("stepIndex", this.stepIndex);
        bean.put("standPoint", this.standPoint.toString());

        Map<Integer, Object> map = Maps.newHashMap();
        this.before.forEach((k, v) -> {
            map.put(k, v.toBean());
        });
        bean.put("before", map);

        return bean;
    }

    @Override
    public void fromBean(Map<String, Object> bean) {
        // 変更実施者
        int changerId = (int) bean.get("changer");
        // If the account cannot be loaded, IllegalStateException is thrown with the database
        // error as its cause.
        try {
            this.changer = Application.getHibikiApplication()
                    .getAccountManager().getAccountInstance(changerId);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }

        // 変更日付
        this.date = DateUtil.parseDateString((String) bean.get("date"));

        // ステップ番号
        this.stepIndex = (int) bean.get("stepIndex");

        // A missing stand point keeps the default INSTANCE_ADMIN; a name matching no constant
        // makes valueOf throw IllegalArgumentException.
        String standPointStr = (String) bean.get("standPoint");
        if (standPointStr != null) {
            this.standPoint = StandPoint.valueOf(standPointStr);
        }

        // 担当者・代行者変更前
        this.before = Maps.newTreeMap();
        @SuppressWarnings("unchecked")
        Map<Integer, Map<String, Object>> beanMap = (Map<Integer, Map<String, Object>>) bean
                .get("before");

        // Rows are rebuilt into a new TreeMap, so they come back in ascending row order whatever
        // map type the bean held; each value is an inner bean from PrincipalAndProxy.toBean.
        beanMap.forEach((k, v) -> {
            PrincipalAndProxy pp = new PrincipalAndProxy();
            pp.fromBean(v);

            this.before.put(k, pp);
        });
    }

    public Account getChanger() {
        return this.changer;
    }

    public void setChanger(Account changer) {
        this.changer = changer;
    }

    public Date getDate() {
        return this.date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public SortedMap<Integer, PrincipalAndProxy> getBefore() {
        return this.before;
    }

    /**
     * Stores the given map itself; toBean and PrincipalChangeDiffInfo read from it later.
     */
    public void setBefore(SortedMap<Integer, PrincipalAndProxy> before) {
        this.before = before;
    }

    public int getStepIndex() {
        return this.stepIndex;
    }

    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    public StandPoint getStandPoint() {
        return this.standPoint;
    }

    public void setStandPoint(StandPoint standPoint) {
        this.standPoint = standPoint;
    }
}
