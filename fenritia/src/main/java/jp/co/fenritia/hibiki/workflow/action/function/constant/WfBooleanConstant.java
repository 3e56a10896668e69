/*
 * Holds a fixed true or false value, read from and written to its element text; getValue(context)
 * returns it whatever the context.
 */
package jp.co.fenritia.hibiki.workflow.action.function.constant;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfBooleanValue;
import jp.co.fenritia.hibiki.workflow.action.WfValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfBaseConstant;

import org.apache.commons.lang.StringUtils;

/**
 * A boolean literal constant ("true" or "false").
 */
public class WfBooleanConstant extends WfBaseConstant<Boolean> implements WfBooleanValue {

    @Override
    public final String getType(WorkflowDefinitionContext definitionContext) {
        return "boolean";
    }

    @Override
    public String getNodeName() {
        return "真偽値";
    }

    public WfBooleanConstant() {
        // Defaults to FALSE, so a constant that is never loaded yields false rather than null.
        super(Boolean.FALSE);
    }

    public WfBooleanConstant(Boolean value) {
        super(value);
    }

    @Override
    protected Boolean deserializeValue(String value) {
        // Boolean.valueOf ignores case and gives false for anything but "true": " TRUE " reads as
        // true after strip, while "yes", empty or missing text reads as false.
        return Boolean.valueOf(StringUtils.strip(value));
    }

    @Override
    protected String serializeValue(Boolean value) {
        // Writes "true" or "false"; a null value is written as "null", which reads back as false.
        return String.valueOf(value);
    }

    @Override
    protected String toLocalizedDefinitionHtmlOfValue(Boolean value) {
        // Shows the same text that is stored in the element, so the definition displays "true" or
        // "false".
        return WfActionUtil.getWFActionLiteral(serializeValue(value));
    }

    @Override
    public Boolean getValue(WorkflowContext context) {
        return getValue();
    }

    @Override
    public Class<? extends WfValue<?>> getReturnClass() {
        return WfBooleanValue.class;
    }
}
