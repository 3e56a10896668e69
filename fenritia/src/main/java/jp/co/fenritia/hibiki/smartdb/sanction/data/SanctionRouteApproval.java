package jp.co.fenritia.hibiki.smartdb.sanction.data;

import java.io.Serializable;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionData;

/**
 * 承認経路の承認設定クラス
 *
 *
 */
public class SanctionRouteApproval extends SanctionData implements Serializable {

    /**
     * デフォルトシリアルID
     */
    private static final long serialVersionUID = 1L;

    /**
     * キーID
     */
    private long keyId = 0L;

    /**
     * 経路ID
     */
    private long routeId = 0L;

    /**
     * 上司承認
     */
    private boolean principalApproval = false;

    /**
     * 自身承認
     */
    private boolean selfApproval = false;


    /**
     * キーID取得
     * @return キーID
     */
    public long getKeyId() {
        return keyId;
    }

    /**
     * キーID設定
     * @param keyId
     */
    public void setKeyId(long keyId) {
        this.keyId = keyId;
    }

    /**
     * 経路ID取得
     * @return 経路ID
     */
    public long getRouteId() {
        return routeId;
    }

    /**
     * 経路ID設定
     * @param routeId
     */
    public void setRouteId(long routeId) {
        // SanctionRoute.getRouteApproval sets this, and the generation, when it creates the
        // instance lazily.
        this.routeId = routeId;
    }

    /**
     * 上司承認フラグ取得
     * @return 上司承認フラグ
     */
    public boolean isPrincipalApproval() {
        return principalApproval;
    }

    /**
     * 上司承認フラグ設定
     * @param principalApproval 上司承認フラグ
     */
    public void setPrincipalApproval(boolean principalApproval) {
        // Both approval flags default to false until set.
        this.principalApproval = principalApproval;
    }

    /**
     * 自身承認フラグ取得
     * @return 自身承認フラグ
     */
    public boolean isSelfApproval() {
        return selfApproval;
    }

    /**
     * 自身承認フラグ設定
     * @param selfApproval 自身承認フラグ
     */
    public void setSelfApproval(boolean selfApproval) {
        this.selfApproval = selfApproval;
    }
}
