/*
 * AND and OR over any number of boolean expressions. getValue passes the stored arguments to
 * isTrue, which evaluates them in order and stops early: AND at the first false and OR at the
 * first true, so later arguments are not evaluated once the result is known. With no arguments,
 * AND yields true and OR yields false.
 */
package jp.co.fenritia.hibiki.workflow.action.function;

import java.util.List;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfBooleanValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunctionWithVariableLengthArguments;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

public abstract class WfBooleanFunction_logicOperation extends WfAbstractFunctionWithVariableLengthArguments<WfBooleanValue> implements
		WfBooleanValue {

	@Override
	public final String getType(WorkflowDefinitionContext context) {
		return "boolean";
	}

	public static class AND extends WfBooleanFunction_logicOperation {

		@Override
		public String getNodeName() {
			return "AND";
		}

		@Override
		public boolean isTrue(WorkflowContext context , List<WfBooleanValue> values)  {
			// E.g. arguments [true, false, x]: x is never evaluated and the result is false.
			for( WfBooleanValue b : values ) {
				if( ! b.getValue(context)) {
					return false;
				}
			}
			return true;
		}

		@Override
		protected String getMessageKeyForLocalizedDefinitionHtml() {
			return "jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_logicOperation-AND";
		}

	}

	public static class OR extends WfBooleanFunction_logicOperation {

		@Override
		public String getNodeName() {
			return "OR";
		}

		@Override
		public boolean isTrue(WorkflowContext context , List<WfBooleanValue> values) {
			// E.g. arguments [false, true, x]: returns true at the second argument without
			// evaluating x.
			for( WfBooleanValue b : values ) {
				if( b.getValue(context)) {
					return true;
				}
			}
			return false;
		}

		@Override
		protected String getMessageKeyForLocalizedDefinitionHtml() {
			return "jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_logicOperation-OR";
		}

	}

	@Override
	protected Class<WfBooleanValue> getArgumentClass() {
		return WfBooleanValue.class;
	}


	@Override
	public Boolean getValue(WorkflowContext context) {
		// Passes the stored arguments in their stored order, which sets the evaluation order for
		// short-circuiting.
		return isTrue(context  , getValues());
	}

	/**
	 * 条件式を実装
	 *
	 * @return TRUE = 条件に合致
	 */
	public abstract boolean isTrue(WorkflowContext context , List<WfBooleanValue> values);


	@Override
	public void check(WorkflowDefinitionContext context) throws ActionErrorException {
		super.check(context);
	}
}
