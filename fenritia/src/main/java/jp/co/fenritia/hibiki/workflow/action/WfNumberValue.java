package jp.co.fenritia.hibiki.workflow.action;

import java.math.BigDecimal;

/**
 * WFアクションXML構成要素のうち、数値(decimal)に変換されるものを表すインターフェース
 * 
 *
 */
public interface WfNumberValue
    extends WfValue<BigDecimal> {

    /** デフォルト精度 */
    int DEFAULT_PRECISION = 38;

}
