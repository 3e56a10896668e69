package jp.co.fenritia.hibiki.smartdb.sanction;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionForm;

/**
 * 回覧処理フォームクラスです。
 */
public class SanctionRouteProcessForm extends SanctionForm {

    /**
     * Serial UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * ルートID
     */
    private long routeId = 0;

    /**
     * 名称<br>
     */
    private String title = null;

    /**
     * 表記読み<br>
     */
    private String phoneticTitle = null;

    /**
     * ルート名称<br>
     */
    private String routeTitle = null;

    /**
     * バインダーID<br>
     */
    private Long binderId = null;
    
    /**
     * テンプレートID
     */
    private long templateId = 0;

    /**
     * routeId を取得します。
     * 
     * @return routeId
     */
    public long getRouteId() {
        return routeId;
    }

    /**
     * routeId を設定します。
     * 
     * @param routeId routeId
     */
    public void setRouteId(long routeId) {
        this.routeId = routeId;
    }

    /**
     * タイトルを取得します
     */
    public String getTitle() {
        return title;
    }

    /**
     * routeTitle を設定します。
     * 
     * @param routeTitle routeTitle
     */
    public void setRouteTitle(String routeTitle) {
        this.routeTitle = routeTitle;
    }

    /**
     * routeTitle を取得します。
     * 
     * @return routeTitle
     */
    public String getRouteTitle() {
        return routeTitle;
    }

    /**
     * タイトルを設定します
     * 
     * @param title タイトル
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * binderId を取得します。
     * 
     * @return binderId
     */
    public Long getBinderId() {
        return binderId;
    }

    /**
     * binderId を設定します。
     * 
     * @param binderId binderId
     */
    public void setBinderId(Long binderId) {
        this.binderId = binderId;
    }

    /**
     * 表記読みを取得します
     */
    public String getPhoneticTitle() {
        return phoneticTitle;
    }

    /**
     * 表記読みを設定します
     * 
     * @param phoneticTitle 表記読み
     */
    public void setPhoneticTitle(String phoneticTitle) {
        this.phoneticTitle = phoneticTitle;
    }
    
    /**
     * テンプレートID を取得します
     */
    public long getTemplateId() {
        return templateId;
    }

    /**
     * テンプレートID を設定します
     * 
     * @param templateId テンプレートID
     */
    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    /**
     * ルートIDとテンプレートIDの範囲を検証します。
     */
    public boolean isValid() {
        // routeId must lie between 0 and 9999999999 inclusive, that is, at most ten decimal
        // digits. The default 0 passes.
        if (routeId < 0 || routeId > 9999999999L) return false;
        // templateId has only a lower bound, so any non-negative value, including the default 0,
        // is accepted.
        if (templateId < 0) return false;
        return true;
    }

}
