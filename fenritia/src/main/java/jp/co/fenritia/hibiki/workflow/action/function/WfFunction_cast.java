/*
 * Provides workflow functions that convert the value of a single argument expression to a number,
 * a string or an account list. The argument is evaluated first, and the result is then passed
 * through a package-private cast method that fixes a default for null. ToNumber and ToString
 * accept any WfValue argument through the shared base class. ToAccount extends the one-argument
 * base directly and accepts only a string-valued argument.
 */
package jp.co.fenritia.hibiki.workflow.action.function;

import java.math.BigDecimal;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfAccountValue;
import jp.co.fenritia.hibiki.workflow.action.WfNumberValue;
import jp.co.fenritia.hibiki.workflow.action.WfStringValue;
import jp.co.fenritia.hibiki.workflow.action.WfValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunctionWithOneArgument;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;

import org.apache.commons.lang.StringUtils;

public abstract class WfFunction_cast extends WfAbstractFunctionWithOneArgument<WfValue>
{

  @Override
  protected Class<WfValue> getArgumentClass()
  {
    return WfValue.class;
  }

  @Override
  public void check(WorkflowDefinitionContext context)
    throws ActionErrorException {
    super.check(context);
  }

  public static class ToNumber extends WfFunction_cast implements WfNumberValue
  {

    @Override
    public String getNodeName()
    {
      return "数値に変換";
    }

    @Override
    public final String getType(WorkflowDefinitionContext context)
    {
      return "number";
    }

    @Override
    protected String getMessageKeyForLocalizedDefinitionHtml()
    {
      return "jp.co.fenritia.hibiki.workflow.action.function.WfFunction_cast.ToNumber";
    }

    /**
     * Null and blank strings become 0, and booleans map true to -1 and false to 0. An account list
     * yields its first id, or 0 when empty. Any other string is parsed, and every other type
     * raises an IllegalStateException.
     */
    BigDecimal cast(Object value)
    {
      if (value == null)
      {
        return BigDecimal.ZERO;
      }

      if (value instanceof BigDecimal)
      {
        return (BigDecimal)value;
      }

      if (value instanceof Boolean)
      {
        // Example: TRUE gives -1 and FALSE gives 0, so a true value is not read as 1.
        return Boolean.TRUE.equals(value)
            ? BigDecimal.valueOf(-1L) : BigDecimal.ZERO;
      }

      if (value instanceof AccountList)
      {
        List<Integer> list = ((AccountList)value).getIdList();
        // Only the first id counts; a list with ids 12 and 34 converts to 12.
        return list.isEmpty() ? BigDecimal.ZERO
            : BigDecimal.valueOf(list.get(0).intValue());
      }

      if (value instanceof String)
      {
        String source = value.toString();
        // Surrounding whitespace is stripped first, so "  42 " parses as 42 and a string of only
        // spaces takes the blank-to-zero path.
        source = StringUtils.stripToEmpty(source);
        if ("".equals(source))
        {
          return BigDecimal.ZERO;
        }
        BigDecimal result = DynaChangeHandler.parseAsBigDecimal(source);
        if (result == null) {
          String key = "jp.co.fenritia.hibiki.workflow.action.function.WfFunction_cast.ToNumber.error.NumberFormatException";
          // An unparsable string is reported with the original unstripped value as the message
          // argument, and the error propagates out of getValue.
          throw new ActionErrorException(key, "Wf", value);
        }
        return result;
      }


      throw new IllegalStateException("The type of this value(" + value +
                                      ") is unknown ! " +
                                      "class:" +
                                      value.getClass().getName());
    }

    public BigDecimal getValue(WorkflowContext context)
    {
      return cast(getValue().getValue(context));
    }
  }

  public static class ToString extends WfFunction_cast implements WfStringValue
  {

    @Override
    public String getNodeName()
    {
      return "文字列に変換";
    }

    @Override
    public final String getType(WorkflowDefinitionContext context)
    {
      return "string";
    }

    @Override
    protected String getMessageKeyForLocalizedDefinitionHtml()
    {
      return "jp.co.fenritia.hibiki.workflow.action.function.WfFunction_cast.ToString";
    }

    /**
     * Null becomes the empty string; anything else uses its own toString, so a BigDecimal keeps
     * its scale, e.g. 1.50 stays "1.50".
     */
    String cast(Object value)
    {
      if (value == null)
      {
        return "";
      }

      return value.toString();
    }

    public String getValue(WorkflowContext context)
    {
      return cast(getValue().getValue(context));
    }
  }

  public static class ToAccount extends WfAbstractFunctionWithOneArgument<WfStringValue> implements WfAccountValue
  {

    @Override
    public String getNodeName()
    {
      return "アカウントに変換";
    }

    @Override
    public final String getType(WorkflowDefinitionContext context)
    {
      return "account";
    }

    @Override
    protected String getMessageKeyForLocalizedDefinitionHtml()
    {
      return "jp.co.fenritia.hibiki.workflow.action.function.WfFunction_cast.ToAccount";
    }

    /**
     * Builds the account list from the string form of the value; null, or any exception thrown by
     * the AccountList constructor, gives an empty list instead of an error.
     */
    AccountList cast(Object value)
    {
      if (value == null)
      {
        return new AccountList();
      }
      try
      {
        return new AccountList(value.toString());
      }
      catch (Exception e) {
      }

      return new AccountList();
    }


    public AccountList getValue(WorkflowContext context)
    {
      return cast(getValue().getValue(context));
    }

    @Override
    public void check(WorkflowDefinitionContext context)
      throws ActionErrorException {
      super.check(context);
    }

    @Override
    protected Class<WfStringValue> getArgumentClass()
    {
      return WfStringValue.class;
    }
  }
}
