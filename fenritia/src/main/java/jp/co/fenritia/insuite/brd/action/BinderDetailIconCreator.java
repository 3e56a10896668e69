/*
 * Contract returning the Velocity template name that renders binder-detail icons.
 */
package jp.co.fenritia.insuite.brd.action;

public interface BinderDetailIconCreator {

    /**
     * バインダー詳細アイコンを出力しているVelocityのテンプレートファイル名を返します。
     * @return テンプレートファイル名
     */
    public String getVelocityTemplateName();

}
