/*
 * Implements the binary number operations: add, subtract, multiply, divide and remainder. Each
 * operation is a subclass that supplies only its node name, its message key and calc. The shared
 * getValue evaluates both number arguments in order, first then second, and passes them to calc.
 * Every calc first replaces a null operand with zero through nvl.
 */
package jp.co.fenritia.hibiki.workflow.action.function;

import java.math.BigDecimal;
import java.math.MathContext;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfNumberValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunctionWithTwoArguments;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

public abstract class WfNumberFunction_calcWithTwoNumbers extends WfAbstractFunctionWithTwoArguments<WfNumberValue>
  implements WfNumberValue
{
  @Override
  public final String getType(WorkflowDefinitionContext context)
  {
    return "number";
  }

  /**
   * Maps a null argument value to zero, so an unset operand behaves like 0 in every operation,
   * e.g. null + 5 gives 5.
   */
  private static BigDecimal nvl(BigDecimal n)
  {
    if (n == null) {
      return BigDecimal.ZERO;
    }
    return n;
  }

  public static class ADD extends WfNumberFunction_calcWithTwoNumbers
  {

    @Override
    public String getNodeName()
    {
      return "和AB";
    }

    @Override
    protected String getMessageKeyForLocalizedDefinitionHtml()
    {
      return "jp.co.fenritia.hibiki.workflow.action.function.WfNumberFunction_calc-ADD";
    }


    @Override
    protected BigDecimal calc(BigDecimal number1, BigDecimal number2)
    {
      return WfNumberFunction_calcWithTwoNumbers.nvl(number1).add(WfNumberFunction_calcWithTwoNumbers.nvl(number2));
    }
  }

  public static class SUBTRACT extends WfNumberFunction_calcWithTwoNumbers
  {

    @Override
    public String getNodeName()
    {
      return "差AB";
    }

    @Override
    protected String getMessageKeyForLocalizedDefinitionHtml()
    {
      return "jp.co.fenritia.hibiki.workflow.action.function.WfNumberFunction_calc-SUBTRACT";
    }


    @Override
    protected BigDecimal calc(BigDecimal number1, BigDecimal number2)
    {
      return WfNumberFunction_calcWithTwoNumbers.nvl(number1).subtract(WfNumberFunction_calcWithTwoNumbers.nvl(number2));
    }
  }

  public static class MULTIPLY extends WfNumberFunction_calcWithTwoNumbers
  {

    @Override
    public String getNodeName()
    {
      return "積AB";
    }

    @Override
    protected String getMessageKeyForLocalizedDefinitionHtml()
    {
      return "jp.co.fenritia.hibiki.workflow.action.function.WfNumberFunction_calc-MULTIPLY";
    }


    @Override
    protected BigDecimal calc(BigDecimal number1, BigDecimal number2)
    {
      return WfNumberFunction_calcWithTwoNumbers.nvl(number1).multiply(WfNumberFunction_calcWithTwoNumbers.nvl(number2));
    }
  }

  public static class DIVIDE extends WfNumberFunction_calcWithTwoNumbers
  {

    @Override
    public String getNodeName()
    {
      return "商AB";
    }

    @Override
    protected String getMessageKeyForLocalizedDefinitionHtml()
    {
      return "jp.co.fenritia.hibiki.workflow.action.function.WfNumberFunction_calc-DIVIDE";
    }


    @Override
    protected BigDecimal calc(BigDecimal number1, BigDecimal number2)
    {
      // Division is rounded to 38 significant digits so non-terminating results do not throw; 1 /
      // 3 gives 0.333… with 38 threes. A zero or null divisor still raises ArithmeticException
      // from BigDecimal.
      return WfNumberFunction_calcWithTwoNumbers.nvl(number1).divide(WfNumberFunction_calcWithTwoNumbers.nvl(number2),
          new MathContext(38));
    }
  }

  public static class REMAINDER extends WfNumberFunction_calcWithTwoNumbers
  {

    @Override
    public String getNodeName()
    {
      return "剰余AB";
    }

    @Override
    protected String getMessageKeyForLocalizedDefinitionHtml()
    {
      return "jp.co.fenritia.hibiki.workflow.action.function.WfNumberFunction_calc-REMAINDER";
    }


    @Override
    protected BigDecimal calc(BigDecimal number1, BigDecimal number2)
    {
      // BigDecimal remainder takes the sign of the dividend: -7 and 3 give -1, and 7 and -3 give
      // 1. A zero or null divisor raises ArithmeticException.
      return WfNumberFunction_calcWithTwoNumbers.nvl(number1).remainder(WfNumberFunction_calcWithTwoNumbers.nvl(number2));
    }
  }

  public BigDecimal getValue(WorkflowContext context)
  {
    // The first argument is evaluated before the second, which matters when an argument's
    // evaluation has side effects such as reported errors.
    return calc(getValue1().getValue(context), getValue2().getValue(context));
  }

  protected abstract BigDecimal calc(BigDecimal number1, BigDecimal number2);

  @Override
  public void check(WorkflowDefinitionContext context)
    throws ActionErrorException
  {
    super.check(context);
  }

  @Override
  protected Class<WfNumberValue> getArgumentClass()
  {
    // Restricts both arguments to number-valued expressions, which the base class can enforce when
    // it loads and checks them.
    return WfNumberValue.class;
  }
}
