/*
 * Holds a fixed decimal number, read from and written to its element text, where null stands for
 * no number; getValue(context) returns it whatever the context.
 */
package jp.co.fenritia.hibiki.workflow.action.function.constant;

import java.math.BigDecimal;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfNumberValue;
import jp.co.fenritia.hibiki.workflow.action.WfValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfBaseConstant;

import org.apache.commons.lang.StringUtils;

/**
 * A number literal constant.
 */
public class WfNumberConstant extends WfBaseConstant<BigDecimal> implements WfNumberValue {

    @Override
    public final String getType(WorkflowDefinitionContext definitionContext) {
        return "number";
    }

    @Override
    public String getNodeName() {
        return "数値";
    }

    public WfNumberConstant() {
        // Starts with no number; the element is then written with empty text.
        super(null);
    }

    public WfNumberConstant(BigDecimal value) {
        super(value);
    }

    @Override
    protected BigDecimal deserializeValue(String value) {
        // stripToNull turns blank text into null, so an empty element loads as no number instead
        // of making BigDecimal throw; other non-numeric text still throws NumberFormatException.
        String s = StringUtils.stripToNull(value);
        return (s == null) ? null : new BigDecimal(s);
    }

    @Override
    protected String serializeValue(BigDecimal value) {
        // toPlainString writes no exponent, so text "1E+3" is saved back as "1000"; null writes
        // empty text, which deserializeValue reads back as null.
        return (value == null) ? "" : value.toPlainString();
    }

    @Override
    protected String toLocalizedDefinitionHtmlOfValue(BigDecimal value) {
        return WfActionUtil.getWFActionLiteral(serializeValue(value));
    }

    @Override
    public BigDecimal getValue(WorkflowContext context) {
        return getValue();
    }

    @Override
    public Class<? extends WfValue<?>> getReturnClass() {
        return WfNumberValue.class;
    }
}
