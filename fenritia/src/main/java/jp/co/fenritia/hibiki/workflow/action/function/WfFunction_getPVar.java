/*
 * Implements a workflow value that reads a process variable by the name stored in its "name"
 * attribute. It has one subclass per result type. Factory chooses the subclass from the value type
 * the enclosing element expects and then loads the node into it. Every subclass reads through the
 * shared generic getValue, which falls back to a type-specific default whenever the variable is
 * missing, null or holds an object of another class. UnknownType resolves the variable's declared
 * type when it runs, so it serves slots that accept any value.
 */
package jp.co.fenritia.hibiki.workflow.action.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfAccountValue;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlLoadable;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlLoadableFactory;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingInvalidActionException;
import jp.co.fenritia.hibiki.workflow.action.WfBooleanValue;
import jp.co.fenritia.hibiki.workflow.action.WfNumberValue;
import jp.co.fenritia.hibiki.workflow.action.WfStringValue;
import jp.co.fenritia.hibiki.workflow.action.WfValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunction;
import jp.co.fenritia.hibiki.workflow.process.WfPVarDefinition;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.w3c.dom.Node;

public abstract class WfFunction_getPVar extends WfAbstractFunction
{

  @Override
  public String getNodeName()
  {
    return "変数";
  }

  public static class Factory implements WfActionXmlLoadableFactory {
    public WfActionXmlLoadable load(Node node, Class<? extends WfActionXmlLoadable> expected) throws WfActionXmlParsingException {
      WfActionXmlLoadable ins;
      // Order matters: the specific boolean, number, account and string interfaces are tested
      // before plain WfValue, so only a slot that accepts any value gets an UnknownType; a class
      // outside WfValue is rejected as an invalid child.
      if (WfBooleanValue.class.isAssignableFrom(expected))
        ins = new WfFunction_getPVar.BooleanType();
      else if (WfNumberValue.class.isAssignableFrom(expected))
        ins = new WfFunction_getPVar.NumberType();
      else if (WfAccountValue.class.isAssignableFrom(expected))
        ins = new WfFunction_getPVar.AccountType();
      else if (WfStringValue.class.isAssignableFrom(expected))
      {
        ins = new StringType();
      } else {
        if (WfValue.class.isAssignableFrom(expected)) {
          ins = new UnknownType();
        } else {
          throw new WfActionXmlParsingInvalidActionException.INVALID_CHILD(node, expected);
        }
      }
      // The variable name is read from the node only after the subclass is chosen, so a missing
      // "name" attribute fails at this point.
      ins.load(node);
      return ins;
    }

    public List<Class<? extends WfActionXmlLoadable>> getLoadableClasses() {
      // Lists the four typed subclasses only; UnknownType is not included.
      List<Class<? extends WfActionXmlLoadable>> list = new ArrayList<Class<? extends WfActionXmlLoadable>>();
      list.add(WfFunction_getPVar.BooleanType.class);
      list.add(WfFunction_getPVar.NumberType.class);
      list.add(WfFunction_getPVar.AccountType.class);
      list.add(WfFunction_getPVar.StringType.class);
      return list;
    }
  }

  public static class BooleanType extends WfFunction_getPVar implements WfBooleanValue
  {
    @Override
    public Boolean getValue(WorkflowContext context) {
      return getValue(context, "boolean", Boolean.FALSE);
    }

    @Override
    public String getType(WorkflowDefinitionContext context)
    {
      return "boolean";
    }
  }

  public static class StringType extends WfFunction_getPVar
    implements WfStringValue
  {
    public String getValue(WorkflowContext context)
    {
      return getValue(context, "string", "");
    }

    @Override
    public String getType(WorkflowDefinitionContext context)
    {
      return "string";
    }
  }

  public static class AccountType extends WfFunction_getPVar
    implements WfAccountValue
  {
    public AccountList getValue(WorkflowContext context)
    {
      return getValue(context, "account", new AccountList());
    }

    @Override
    public String getType(WorkflowDefinitionContext context)
    {
      return "account";
    }
  }

  public static class NumberType extends WfFunction_getPVar implements WfNumberValue
  {

    public BigDecimal getValue(WorkflowContext context)
    {
      return getValue(context, "number", BigDecimal.ZERO);
    }

    @Override
    public String getType(WorkflowDefinitionContext context)
    {
      return "number";
    }
  }

  public static class UnknownType extends WfFunction_getPVar
    implements WfValue
  {
    public Object getValue(WorkflowContext context)
    {
      // The declared type is looked up when the function runs, and an undefined variable is
      // reported through the context and gives null rather than a default.
      WfPVarDefinition pdef = context.loadPVarDefinition(getPVarName());
      if (pdef == null) {
        context.error("no pvar named " + getPVarName());
        return null;
      }

      String type = pdef.getType();

      if ("account".equals(type)) {
        return getValue(context, type, new AccountList());
      }

      if ("boolean".equals(type))
        return getValue(context, type, Boolean.FALSE);
      if ("number".equals(type))
        return getValue(context, type, BigDecimal.ZERO);
      // No default exists for this type, so the generic getValue returns whatever object is stored
      // without a class check.
      if ("brd_doc".equals(type))
        return getValue(context, type, null);
      if ("string".equals(type))
      {
        return getValue(context, type, "");
      }

      // Declared types outside these five are reported and give null.
      context.error("unsupported pvar type " + type + " for pvar " + pdef.getName());
      return null;
    }

    public String getType(WorkflowDefinitionContext context)
    {
      // At definition time the type comes from getPVarDefinition, and an unknown name throws an
      // ActionErrorException. Because check calls getType, check fails the same way for an
      // undefined variable.
      WfPVarDefinition pdef = context.getPVarDefinition(getPVarName());
      if (pdef == null) {
        throw new ActionErrorException("error.noPVar", "Wf", getPVarName());
      }
      return pdef.getType();
    }
  }

  private String pVarName = null;

  public String getPVarName()
  {
    return this.pVarName;
  }

  public void setPVarName(String pVarName) {
    this.pVarName = pVarName;
  }

  @Override
  public void load(Node node)
    throws WfActionXmlParsingException {
    String pVarName = WfActionUtil.getAttributeValueStrictly(node, "name");
    this.pVarName = pVarName;
  }

  @Override
  public String toLocalizedDefinitionHtml()
  {
    String key = "jp.co.fenritia.hibiki.workflow.action.function.WfFunction_getPVar-VARIABLE";
    String MSG_VAR = WfActionUtil.getLocalizedMessage(key);
    return "<span class=\"WFActionVariable\">[" + StringFormatter.escapeXml(this.pVarName) + "(" + MSG_VAR + ")]</span>";
  }

  @Override
  public void appendChildNode(Node parent) {
    Node myNode = WfActionUtil.appendChildNode(parent, getNodeName(), null);
    WfActionUtil.appendAttributeToNode(myNode, "name", this.pVarName);
  }

  /**
   * Returns defaultValue when the definition is missing (also logged), when the stored value is
   * null, or when the value is not an instance of the default's class. Example: a number variable
   * holding the String "5" gives BigDecimal.ZERO. A null default turns the class check off and
   * returns the raw value.
   */
  protected <T> T getValue(WorkflowContext context, String typeName, T defaultValue)
  {
    WfPVarDefinition pvar = context.loadPVarDefinition(this.pVarName);
    if (pvar == null) {
      context.error("no " + typeName + " pVar " + this.pVarName);
      return defaultValue;
    }
    Object obj = context.getPVarValue(pvar);
    if (obj == null) {
      return defaultValue;
    }

    // This test has to come before getClass, which cannot be called on a null default.
    if (defaultValue == null) {
      return (T)obj;
    }
    if (defaultValue.getClass().isInstance(obj)) {
      return (T)obj;
    }
    return defaultValue;
  }

  public abstract String getType(WorkflowDefinitionContext context);

  public void check(WorkflowDefinitionContext context)
    throws ActionErrorException {
    // Checks the named variable against the type this subclass reports, so a StringType bound to a
    // number variable is caught at definition time.
    WfActionUtil.checkPVar(context, this.pVarName, getType(context));
  }
}
