package jp.co.fenritia.insuite.brd.form;

/**
 * メタブロックのプロパティを表すインタフェース。
 *
 */
public interface MetaBlockProperty {

    /**
     * プロパティのID。
     */
    public String getId();

    /**
     * プロパティのVelocityテンプレート名。
     */
    public String getVelocityTemplateName();

}
