/*
 * Evaluates an OGNL expression against an ActivityData wrapper around the workflow context and
 * returns the result as a string. The expression comes either from the constructor or from the
 * "expr" attribute in load; both keep the raw text in source and the parsed tree in expression.
 * appendChildNode writes source back as "expr", so saving and loading round-trip. getValue passes
 * strings and characters through, returns null for null or on an OGNL error, and converts any
 * other type with toString after logging a warning.
 */
package jp.co.fenritia.hibiki.workflow.action.function;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingInvalidAttributeException;
import jp.co.fenritia.hibiki.workflow.action.WfStringValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunction;
import jp.co.fenritia.hibiki.workflow.instance.ActivityData;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import ognl.Ognl;
import ognl.OgnlException;

import org.w3c.dom.Node;

/**
 * <title>WfStringFunction_ognl.java WF用文字列関数</title>
 * <p>
 * WF用文字列関数
 * </p>
**/
public class WfStringFunction_ognl
        extends WfAbstractFunction
        implements WfStringValue
{
    /**
     * Raw expression text, kept for the HTML rendering and for writing the "expr" attribute.
     */
    private String source;
    /**
     * Parsed OGNL tree. It is typed Object because Ognl.parseExpression returns Object. It stays
     * null after the no-argument constructor until load runs.
     */
    private Object expression;

    public final String getType(WorkflowDefinitionContext context)
    {
        return "string";
    }

    public String getNodeName()
    {
        return "StringOgnl";
    }

    public WfStringFunction_ognl()
    {
    }

    /**
     * A parse error propagates as OgnlException to the caller, whereas load turns it into a
     * parsing exception.
     */
    public WfStringFunction_ognl(String expression) throws OgnlException
    {
        this.source = expression;
        this.expression = Ognl.parseExpression(expression);
    }

    public String getValue(WorkflowContext context)
    {
        // The activity is fetched before the try so that both the warning branch and the error
        // branch can log to it.
        WfStartedActivity activity = context.getStartedActivity();

        try
        {
            // A new ActivityData built from the context serves as the OGNL root on every
            // evaluation.
            Object o =  Ognl.getValue(this.expression, new ActivityData(context));

            if (o instanceof String)
            {
                return (String)o;
            }
            else if (o instanceof Character)
            {
                // A Character such as 'x' becomes "x".
                return String.valueOf(o);
            }

            if (o == null)
            {
                return null;
            }

            // For example, a result of Integer 42 logs this warning and then returns "42".
            activity.warn("unexpected non-string value for expression '" + expression + "' : " + o);

            return o.toString();
        }
        catch (OgnlException e)
        {
            // The error is only logged; control falls through to return null.
            activity.error("Error in evaluating string expression '" + this.expression + "' : " + e.toString());
        }

        return null;
    }

    public String toLocalizedDefinitionHtml()
    {
        // Escaping makes an expression such as a<b display literally instead of being read as
        // markup.
        return "<span class=\"WFActionLiteral\">OGNL型の文字列式[" + escapeHtml(this.source) + "]</span>";
    }

    /**
     * Escapes the five HTML-special characters &, <, >, " and '. For example a<b becomes a&lt;b. A
     * null source is rendered as "null".
     */
    private static String escapeHtml(String text)
    {
        if (text == null)
        {
            return "null";
        }
        // The input length is only an initial capacity; the builder grows when entities are added.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * This overload takes a process facade and does nothing; it is separate from
     * check(WorkflowDefinitionContext).
     */
    public void check(WfProcessDefinitionFacade processFacade) throws WfActionXmlParsingException
    {
    }

    public void load(Node node) throws WfActionXmlParsingException
    {
        String expr = WfActionUtil.getAttributeValueStrictly(node, "expr");
        // source is assigned before parsing, so after a parse failure it holds the rejected text
        // while expression keeps its previous value.
        this.source = expr;

        try
        {
            this.expression = Ognl.parseExpression(expr);
        }
        catch(OgnlException e)
        {
            // The thrown exception names the node, the "expr" attribute, the rejected text and the
            // expected kind "OgnlExpression".
            throw new WfActionXmlParsingInvalidAttributeException.INVALID_VALUE(node, "expr", expr, "OgnlExpression");
        }
    }

    public void appendChildNode(Node parent)
    {
        Node myNode = WfActionUtil.appendChildNode(parent, this.getNodeName(), null);
        // load() reads the expression back from the "expr" attribute
        WfActionUtil.appendAttributeToNode(myNode, "expr", this.source);
    }

	public void check(WorkflowDefinitionContext context)
			throws ActionErrorException {
	}
}
