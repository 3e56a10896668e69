package jp.co.fenritia.hibiki.workflow.action;

/**
 * WFアクションXML構成要素のうち、String値に変換されるものを表すインターフェース
 * 
 *
 */
public interface WfStringValue
    extends WfValue<String> {
}
