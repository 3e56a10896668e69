/*
 * Holds a string literal for workflow actions and keeps it in WfBaseConstant<String>.
 * serializeValue and deserializeValue pass the text through unchanged, and the HTML form shows it
 * escaped and quoted.
 */
package jp.co.fenritia.hibiki.workflow.action.function.constant;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfStringValue;
import jp.co.fenritia.hibiki.workflow.action.WfValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfBaseConstant;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

public class WfStringConstant extends WfBaseConstant<String> implements WfStringValue {

    //
    //---- パブリックメソッド --------------------------------------------------------------
    //

    @Override
    public final String getType(WorkflowDefinitionContext definitionContext) {
        return "string";
    }

    @Override
    public String getNodeName() {
        return "文字列";
    }

    public WfStringConstant() {
        // Starts with a null value until the base class sets one.
        super(null);
    }

    public WfStringConstant(String value) {
        super(value);
    }

    @Override
    protected String deserializeValue(String value) {
        return value;
    }

    @Override
    protected String serializeValue(String value) {
        return value;
    }

    @Override
    protected String toLocalizedDefinitionHtmlOfValue(String value) {
        // Wraps the XML-escaped text in double quotes so the literal reads as a quoted string in
        // the HTML.
        return "\"" + StringFormatter.escapeXml(value) + "\"";
    }

    @Override
    public String getValue(WorkflowContext context) {
        // Ignores the context and returns the string stored in WfBaseConstant.
        return getValue();
    }

    @Override
    public Class<? extends WfValue<?>> getReturnClass() {
        return WfStringValue.class;
    }

}
