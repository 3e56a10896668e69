/*
 * String conditions between two string expressions, A and B. getValue evaluates both and passes
 * them to the subclass. EQ and NE test exact, case-sensitive equality through compareTo, CONTAINS
 * tests that B occurs as a substring of A, and MATCHES treats B as a regular expression searched
 * for within A.
 */
package jp.co.fenritia.hibiki.workflow.action.function;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfBooleanValue;
import jp.co.fenritia.hibiki.workflow.action.WfStringValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunctionWithTwoArguments;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

public abstract class WfBooleanFunction_compareToString extends WfAbstractFunctionWithTwoArguments<WfStringValue>
implements WfBooleanValue {

	final public String getType(WorkflowDefinitionContext context) { return "boolean"; }

	protected abstract boolean isTrue(String string1, String string2);

	public static class EQ extends WfBooleanFunction_compareToString {
		public String getNodeName() { return "文字列AとBは等しい"; }
		@Override
		protected String getMessageKeyForLocalizedDefinitionHtml() { return "jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_compareToString-BODY-EQ"; }
		@Override
		protected boolean isTrue(String string1, String string2) {
			// compareTo returns zero only for identical character sequences, so "abc" and "ABC"
			// are not equal.
			int result = string1.compareTo(string2);
			return result == 0;
		}
	}

	public static class NE extends WfBooleanFunction_compareToString {
		public String getNodeName() { return "文字列AとBは異なる"; }
		@Override
		protected String getMessageKeyForLocalizedDefinitionHtml() { return "jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_compareToString-BODY-NE"; }
		@Override
		protected boolean isTrue(String string1, String string2) {
			int result = string1.compareTo(string2);
			return result != 0;
		}
	}

	public static class CONTAINS extends WfBooleanFunction_compareToString {
		public String getNodeName() { return "文字列AはBを含む"; }
		@Override
		protected String getMessageKeyForLocalizedDefinitionHtml() { return "jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_compareToString-BODY-CONTAINS"; }
		@Override
		protected boolean isTrue(String string1, String string2) {
			// Substring test with A as the container; an empty B gives true because every string
			// contains the empty string.
			return string1.contains(string2);
		}
	}


	public static class MATCHES extends WfBooleanFunction_compareToString {
		public String getNodeName() { return "文字列Aが正規表現Bに一致する"; }
		@Override
		protected String getMessageKeyForLocalizedDefinitionHtml() { return "jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_compareToString-BODY-MATCHES"; }
		@Override
		protected boolean isTrue(String string1, String string2) {
			// 改行も含めて、一部分に一致すれば真とする
			Pattern p = Pattern.compile(string2, Pattern.DOTALL);
			// The pattern is compiled on every evaluation; e.g. A "a\nb" with B "a.b" is true, and
			// a malformed B throws PatternSyntaxException.
			Matcher m = p.matcher(string1);
			return m.find();
		}
	}

	public void check(WorkflowDefinitionContext context) throws ActionErrorException {
		super.check(context);
	}


	/**
	 * Evaluates A before B; A is the searched text and B the searched-for text or pattern.
	 */
	public Boolean getValue(WorkflowContext context) {
		String string1 = this.getValue1().getValue(context);
		String string2 = this.getValue2().getValue(context);
		return isTrue(string1 , string2);
	}

	@Override
	protected abstract String getMessageKeyForLocalizedDefinitionHtml() ;

	@Override
	protected Class<WfStringValue> getArgumentClass() { return WfStringValue.class; }
}
