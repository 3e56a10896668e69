/*
 * Negates a single boolean expression: getValue evaluates its one argument against the
 * WorkflowContext and returns the opposite value.
 */
package jp.co.fenritia.hibiki.workflow.action.function;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfBooleanValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunctionWithOneArgument;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

public class WfBooleanFunction_not extends WfAbstractFunctionWithOneArgument<WfBooleanValue> implements WfBooleanValue {
	final public String getType(WorkflowDefinitionContext context) { return "boolean"; }

	@Override
	public String getNodeName() { return "NOT"; }


	/**
	 * Leaves the argument unset; getValue reads it through getValue(), so it must be set before
	 * evaluation.
	 */
	public WfBooleanFunction_not() {
	}


	/**
	 * Stores the argument through setValue, the same slot getValue reads from.
	 */
	public WfBooleanFunction_not(WfBooleanValue value) {
		this.setValue(value);
	}


	@Override
	public void check(WorkflowDefinitionContext context) throws ActionErrorException {
		super.check(context);
	}

	public Boolean getValue(WorkflowContext context) {

		boolean bValue1 = this.getValue().getValue(context);
		// E.g. an argument evaluating to true gives false.
		return !bValue1;
	}

	@Override
	protected Class<WfBooleanValue> getArgumentClass() { return WfBooleanValue.class; }

	@Override
	protected String getMessageKeyForLocalizedDefinitionHtml() { return "jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_not-BODY"; }
}
