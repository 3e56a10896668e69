/*
 * Condition that is true when the current started activity reports every row executed; it takes no
 * arguments. getValue reads the started activity from the WorkflowContext. load ignores the XML
 * node's content and appendChildNode writes an element named after getNodeName with null content,
 * so saving and loading carry no data.
 */
package jp.co.fenritia.hibiki.workflow.action.function;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.WfBooleanValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunction;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.w3c.dom.Node;

public class WfBooleanFunction_isExecutedAllRows extends WfAbstractFunction implements WfBooleanValue {
	final public String getType(WorkflowDefinitionContext context) { return "boolean"; }

	public String getNodeName() { return "全ての担当グループが実施済みか"; }


	public WfBooleanFunction_isExecutedAllRows() {
	}


	/**
	 * Left empty because there are no arguments to validate.
	 */
	@Override
	public void check(WorkflowDefinitionContext context) throws ActionErrorException {
	}

	public Boolean getValue(WorkflowContext context) {
		WfStartedActivity activityIns = context.getStartedActivity();
		boolean result = activityIns.isExecutedAllRows();
		return result;
	}

	@Override
	public void load(Node node) throws WfActionXmlParsingException {
	}

	@Override
	public void appendChildNode(Node parent) {
		WfActionUtil.appendChildNode(parent, getNodeName(), null);
	}

	public String toLocalizedDefinitionHtml() {
		String messageKeyOfBody = "jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_isExecutedAllRows-BODY";
		// Uses the function-style HTML helper with only a body message key, since there are no
		// arguments to render.
		return WfActionUtil.toLocalizedDefinitionHtmlOfFunction(messageKeyOfBody);
	}
}
