/*
 * Provides string-valued workflow functions that take a variable number of string arguments and
 * turn them into one string. getValue passes the argument list from getValues to the subclass's
 * getConcatString and returns its result. CONCAT joins the arguments in list order.
 */
package jp.co.fenritia.hibiki.workflow.action.function;

import java.util.List;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfStringValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunctionWithVariableLengthArguments;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

/**
 * <title>WfStringFunction_convertWithStrings.java WF用文字列関数-引数を文字列として変換処理を行う系</title>
 * <p>
 * WF用文字列関数-引数を文字列として変換処理を行う系
 * </p>
**/
public abstract class WfStringFunction_convertWithStrings extends WfAbstractFunctionWithVariableLengthArguments<WfStringValue>
	implements WfStringValue
{
    public final String getType(WorkflowDefinitionContext context)
    {
        return "string";
    }

    /**
     * <code>CONCAT</code>は文字列<code>WfString</code>を変数引数モードで連結を行い、
     * 新たな文字列<code>WfString</code>として返す.
     */
    public static class CONCAT extends WfStringFunction_convertWithStrings
    {
        protected String getMessageKeyForLocalizedDefinitionHtml()
        {
            return "jp.co.fenritia.hibiki.workflow.action.function.WfStringFunction_concat";
        }

		public String getNodeName() {
			return "文字列連結";
		}

        /**
         * Appends each argument's evaluated value in list order, so "ab" and "cd" give "abcd" and
         * an empty list gives "". A null value is appended as the text "null".
         */
        public String getConcatString(WorkflowContext context, java.util.List<WfStringValue> values)
        {
            StringBuilder sb = new StringBuilder();
            for (WfStringValue st : values)
            {
                sb.append(st.getValue(context));
            }
            return sb.toString();
        }
    }

    public String getValue(WorkflowContext context)
    {
        // String.valueOf(Object) turns a null result from getConcatString into the text "null"
        // rather than returning null.
        return String.valueOf(getConcatString(context, getValues()));
    }

    /**
     * Tells the variable-length base class that every argument must be a WfStringValue.
     */
    protected Class<WfStringValue> getArgumentClass()
    {
        return WfStringValue.class;
    }

    /**
     * Each subclass decides here how the evaluated argument list becomes a single string.
     */
    public abstract String getConcatString(WorkflowContext context, java.util.List<WfStringValue> values);

	@Override
	public void check(WorkflowDefinitionContext context) throws ActionErrorException {
		// Adds no checks of its own and only delegates to the superclass.
		super.check(context);
	}
}
