/*
 * Base for number functions that take one number argument. getValue reads the argument's number
 * from the workflow context, replaces null with zero, and returns whatever the subclass's calc
 * makes of it. check defers to the one-argument base class, and getArgumentClass declares the
 * argument as number-typed. ROUND0 is the calc shown here, cutting to scale 0.
 */
package jp.co.fenritia.hibiki.workflow.action.function;

import java.math.BigDecimal;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfNumberValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunctionWithOneArgument;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

public abstract class WfNumberFunction_calcWithOneNumber extends WfAbstractFunctionWithOneArgument<WfNumberValue> implements WfNumberValue
{

  @Override
  public final String getType(WorkflowDefinitionContext context)
  {
    return "number";
  }

  /**
   * Cuts toward zero at scale 0: 2.7 gives 2 and -2.7 gives -2, unlike floor.
   */
  public static class ROUND0 extends WfNumberFunction_calcWithOneNumber
  {

    @Override
    public String getNodeName()
    {
      return "切り捨て";
    }

    @Override
    protected String getMessageKeyForLocalizedDefinitionHtml()
    {
      return "jp.co.fenritia.hibiki.workflow.action.function.WfNumberFunction_calc-ROUND0";
    }

    @Override
    protected BigDecimal calc(BigDecimal number)
    {
      // setScale returns a new BigDecimal and leaves the argument unchanged: 5.00 gives 5, and
      // -0.9 gives 0.
      BigDecimal roundNumber = number.setScale(0, BigDecimal.ROUND_DOWN);
      return roundNumber;
    }
  }

  @Override
  public BigDecimal getValue(WorkflowContext context)
  {
    // The argument reaches calc with null taken as zero, as in the two-number functions.
    BigDecimal number = getValue().getValue(context);
    return calc(number != null ? number : BigDecimal.ZERO);
  }

  /**
   * Subclasses always receive a non-null number here, because getValue substitutes zero for null.
   */
  protected abstract BigDecimal calc(BigDecimal number);

  @Override
  public void check(WorkflowDefinitionContext context)
    throws ActionErrorException
  {
    super.check(context);
  }

  @Override
  protected Class<WfNumberValue> getArgumentClass()
  {
    return WfNumberValue.class;
  }
}
