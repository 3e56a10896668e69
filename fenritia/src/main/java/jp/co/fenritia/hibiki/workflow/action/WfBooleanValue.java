package jp.co.fenritia.hibiki.workflow.action;

/**
 * WFアクションXML構成要素のうち、boolean値に変換されるものを表すインターフェース
 * 
 *
 */
public interface WfBooleanValue
    extends WfValue<Boolean> {
}
