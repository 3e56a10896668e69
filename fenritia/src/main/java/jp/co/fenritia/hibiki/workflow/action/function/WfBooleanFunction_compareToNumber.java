/*
 * Numeric comparison conditions between two number expressions, A and B. getValue evaluates both
 * as BigDecimal and compares them with compareTo, then each subclass maps the sign of that result
 * to true or false for EQ, NE, GT, LT, GE and LE. Because BigDecimal.compareTo ignores scale, 2.0
 * and 2.00 count as equal here.
 */
package jp.co.fenritia.hibiki.workflow.action.function;

import java.math.BigDecimal;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfBooleanValue;
import jp.co.fenritia.hibiki.workflow.action.WfNumberValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunctionWithTwoArguments;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

public abstract class WfBooleanFunction_compareToNumber extends WfAbstractFunctionWithTwoArguments<WfNumberValue>
implements WfBooleanValue {

	/**
	 * Receives A.compareTo(B): negative when A is smaller, zero when equal, positive when larger.
	 */
	protected abstract boolean isTrue(int result);

	@Override
	protected abstract String getMessageKeyForLocalizedDefinitionHtml() ;

	public static class EQ extends WfBooleanFunction_compareToNumber {
		public String getNodeName() { return "数値AとBは等しい"; }
		@Override
		protected String getMessageKeyForLocalizedDefinitionHtml() { return "jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_compareToNumber-BODY-EQ"; }
		@Override
		protected boolean isTrue(int result) { return result == 0; }
	}

	public static class NE extends WfBooleanFunction_compareToNumber {
		@Override
		public String getNodeName() { return "数値AとBは異なる"; }
		@Override
		protected String getMessageKeyForLocalizedDefinitionHtml() { return "jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_compareToNumber-BODY-NE"; }
		/**
		 * E.g. A=1.50 and B=1.5 compare to 0, so NE is false despite the different scales.
		 */
		@Override
		protected boolean isTrue(int result) { return result != 0; }
	}

	public static class GT extends WfBooleanFunction_compareToNumber {
		@Override
		public String getNodeName() { return "数値AはBより大きい"; }
		@Override
		protected String getMessageKeyForLocalizedDefinitionHtml() { return "jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_compareToNumber-BODY-GT"; }
		/**
		 * E.g. A=3 and B=2 give a positive result, so GT is true.
		 */
		@Override
		protected boolean isTrue(int result) { return result > 0; }
	}

	public static class LT extends WfBooleanFunction_compareToNumber {
		@Override
		public String getNodeName() { return "数値AはBより小さい"; }
		@Override
		protected String getMessageKeyForLocalizedDefinitionHtml() { return "jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_compareToNumber-BODY-LT"; }
		/**
		 * E.g. A=2 and B=3 give a negative result, so LT is true.
		 */
		@Override
		protected boolean isTrue(int result) { return result < 0; }
	}

	public static class GE extends WfBooleanFunction_compareToNumber {
		@Override
		public String getNodeName() { return "数値AはB以上"; }
		@Override
		protected String getMessageKeyForLocalizedDefinitionHtml() { return "jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_compareToNumber-BODY-GE"; }
		/**
		 * E.g. A=B=5 gives 0, so GE is true while GT would be false.
		 */
		@Override
		protected boolean isTrue(int result) { return result >= 0; }
	}

	public static class LE extends WfBooleanFunction_compareToNumber {
		@Override
		public String getNodeName() { return "数値AはB以下"; }
		@Override
		protected String getMessageKeyForLocalizedDefinitionHtml() { return "jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_compareToNumber-BODY-LE"; }
		/**
		 * E.g. A=B=5 gives 0, so LE is true while LT would be false.
		 */
		@Override
		protected boolean isTrue(int result) { return result <= 0; }
	}

	/**
	 * Final so that every subclass reports the "boolean" type.
	 */
	final public String getType(WorkflowDefinitionContext context) { return "boolean"; }

	public void check(WorkflowDefinitionContext context) throws ActionErrorException {
		super.check(context);
	}


	public Boolean getValue(WorkflowContext context) {
		BigDecimal value1 = this.getValue1().getValue(context);
		BigDecimal value2 = this.getValue2().getValue(context);
		// compareTo is used rather than equals so that scale differences do not affect the
		// outcome.
		int result = value1.compareTo(value2);
		return isTrue(result);
	}

	/**
	 * Reports WfNumberValue as the argument class, so both arguments are number values.
	 */
	@Override
	protected Class<WfNumberValue> getArgumentClass() { return WfNumberValue.class; }
}
