package jp.co.fenritia.hibiki.workflow.action;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;

/**
 * WFアクションXML構成要素のうち値に変換されるものの基底インターフェース
 * 
 * @param T 値を表すクラス
 * 
 */
public interface WfValue<T>
    extends WfActionXmlLoadable {

    /**
     * 値の型名を返す
     * 
     * @param context
     * @return 型名
     */
    public String getType(WorkflowDefinitionContext context);

    /**
     * 値を返す
     * 
     * @param context
     * @return 値
     */
    public T getValue(WorkflowContext context);
}
