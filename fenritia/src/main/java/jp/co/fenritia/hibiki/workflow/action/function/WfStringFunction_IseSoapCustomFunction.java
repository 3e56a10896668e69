/*
 * Implements a string workflow function that evaluates one string-valued argument and passes it to
 * CustomFunction.ActionOfEventHandler. It returns that handler's result unchanged as the
 * function's string value. Argument typing and definition checks are left to the one-argument base
 * class.
 */
package jp.co.fenritia.hibiki.workflow.action.function;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfStringValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunctionWithOneArgument;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.soap.DA.API.Hibiki.SDB.WSDL.CustomFunction;

public class WfStringFunction_IseSoapCustomFunction extends WfAbstractFunctionWithOneArgument<WfStringValue>
    implements WfStringValue
{
  @Override
  public String getNodeName()
  {
    return "ISESOAP";
  }

  @Override
  public final String getType(WorkflowDefinitionContext context)
  {
    return "string";
  }

  @Override
  protected String getMessageKeyForLocalizedDefinitionHtml()
  {
    return "jp.co.fenritia.hibiki.workflow.action.function.WfStringFunction_IseSoapCustomFunction-BODY";
  }
 
  @Override
  public String getValue(WorkflowContext context)
  {
    // The argument is evaluated against the current workflow context before the handler runs, so
    // it sees the run's present values.
    String argument = getValue().getValue(context);
    // A new handler instance is created on every evaluation, and its result, including any
    // exception it throws, passes straight to the caller.
    return new CustomFunction.ActionOfEventHandler().execute(argument);
  }

  @Override
  public void check(WorkflowDefinitionContext context) throws ActionErrorException {
    super.check(context);
  }
  
  @Override
  protected Class<WfStringValue> getArgumentClass() {
    // Only string-valued expressions are accepted as the argument, matching the String that
    // execute receives.
    return WfStringValue.class;
  }

}
