/*
 * Implements a boolean workflow value whose result comes from an OGNL expression, evaluated
 * against an ActivityData view of the running workflow context. The expression text is read from
 * the "value" attribute by load or passed to the constructor, and is parsed once up front. The
 * text is kept for writing the node back and for the HTML rendering, while the parsed tree is used
 * for evaluation. Evaluation never throws: nulls, non-boolean results and OGNL errors all yield
 * false, and the last two also report an error on the started activity.
 */
package jp.co.fenritia.hibiki.workflow.action.function;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.WfBooleanValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunction;
import jp.co.fenritia.hibiki.workflow.instance.ActivityData;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import ognl.Ognl;
import ognl.OgnlException;

import org.w3c.dom.Node;

public class WfBooleanFunction_ognl extends WfAbstractFunction implements WfBooleanValue {

  /**
   * Raw expression text, as written back to the "value" attribute and shown in the HTML rendering;
   * it stays in step with the parsed form.
   */
  private String source;
  /**
   * Parsed OGNL tree produced by Ognl.parseExpression, reused for every evaluation so the text is
   * not parsed again per call.
   */
  private Object expression;
  
  
  public WfBooleanFunction_ognl()
  {
    
  }

  public WfBooleanFunction_ognl(String expression) throws OgnlException
  {
    this.source = expression;
    this.expression = Ognl.parseExpression(expression);
  }

  @Override
  public final String getType(WorkflowDefinitionContext context)
  {
    return "boolean";
  }

  @Override
  public String getNodeName() {
    return "論理型OGNL";
  }


  @Override
  public void load(Node node) throws WfActionXmlParsingException {
    String expressionString = WfActionUtil.getAttributeValueStrictly(node, "value");
    try
    {
      // Parsing happens before either field is assigned, so a syntax error leaves the previous
      // source and expression untouched and surfaces as a parsing exception.
      this.expression = Ognl.parseExpression(expressionString);
      this.source = expressionString;
    } catch (OgnlException e)
    {
      throw new WfActionXmlParsingException(e);
    }
  }


  @Override
  public String toLocalizedDefinitionHtml()
  {
    return "<span class=\"WFActionLiteral\">OGNL型の論理式[" + escapeHtml(source) + "]</span>";
  }

  private static String escapeHtml(String s)
  {
    // String.valueOf turns a null source into "null" rather than failing; "&" is replaced first so
    // the entities added afterwards are not escaped twice, e.g. "a<b" becomes "a&lt;b".
    return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
      .replace("\"", "&quot;").replace("'", "&#39;");
  }


  @Override
  public void appendChildNode(Node parent)
  {
    Node myNode = WfActionUtil.appendChildNode(parent, this.getNodeName(), null);
    WfActionUtil.appendAttributeToNode(myNode, "value", source);
  }


  @Override
  public void check(WorkflowDefinitionContext context)
    throws ActionErrorException {
  }

  @Override
  public Boolean getValue(WorkflowContext context)
  {
    WfStartedActivity activity = context.getStartedActivity();
    try {
      // A new ActivityData is wrapped around the context on each call, so the expression always
      // sees the current state of the run.
      Object o = Ognl.getValue(expression, new ActivityData(context));
      if (o instanceof Boolean) {
        return (Boolean)o;
      } else if (o == null) {
        return false;
      } else {
        // Any other type, such as a number or string, is reported on the activity and treated as
        // false instead of being coerced.
        activity.error("unexpected non-boolean value for expression '" + expression + "' : " + o);
        return false;
      }
    } catch (OgnlException e) {
      activity.error("Error in evaluating boolean expression '" + expression + "' : " + e.toString());
      return false;
    }
  }
}
