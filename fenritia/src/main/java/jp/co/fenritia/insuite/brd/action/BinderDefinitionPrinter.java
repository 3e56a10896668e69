/*
 * Contract returning the Velocity template name that prints binder definitions.
 */
package jp.co.fenritia.insuite.brd.action;

public interface BinderDefinitionPrinter {

    /**
     * バインダー定義を出力しているVelocityのテンプレートファイル名を返します。
     * @return テンプレートファイル名
     */
    String getVelocityTemplateName();

}
