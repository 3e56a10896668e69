/*
 * Evaluates an expression tree to a value. Wrapper, literal and unary nodes are reduced through
 * CodeGeneratorVisitorHelper. Additive and multiplicative chains fold left to right through
 * binaryOperation. Item references and function calls are resolved by the handler, with the
 * caller's data passed along for item lookup. Arithmetic runs in BigDecimal, and each result is
 * narrowed to Integer, Long, Double or BigDecimal.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna.expression;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import jp.co.fenritia.insuite.smartcab.helper.BigDecimalUtil;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeExpressionHandler;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;

import org.apache.commons.lang.StringUtils;

public class CodeGeneratorVisitorEval implements CodeGeneratorVisitor
{
  /**
   * binaryOperation works without a handler, but the ASTFunction and ASTItemRef visits call it
   * directly.
   */
  private final DynaChangeExpressionHandler handler;

  public CodeGeneratorVisitorEval(DynaChangeExpressionHandler handler)
  {
    this.handler = handler;
  }

  /**
   * Fallback for nodes that match no specific overload; such nodes evaluate to null.
   */
  public Object visit(SimpleNode node, Object data)
  {
    return null;
  }

  public Object visit(ASTCompile node, Object data)
  {
    return CodeGeneratorVisitorHelper.makeObjectData(this, node, data);
  }

  public Object visit(ASTExpression node, Object data)
  {
    return CodeGeneratorVisitorHelper.makeObjectData(this, node, data);
  }

  public Object visit(ASTAdditiveExpression node, Object data)
  {
    CodeGeneratorVisitorHelper.AdditiveData additive = CodeGeneratorVisitorHelper.makeAdditiveData(this, node, data);
    Object result = null;
    // n operands come with n-1 operators, and operator i-1 sits between operands i-1 and i. So "1
    // - 2 + 3" folds as (1 - 2) + 3 = 2, keeping left associativity. No operands gives null.
    for (int i = 0; i < additive.getCount(); i++)
    {
      Object obj = additive.getObjectList().get(i);
      if (i == 0)
      {
        result = obj;
      }
      else
      {
        String op = (String)additive.getOperatorList().get(i - 1);
        result = binaryOperation(op, result, obj);
      }
    }
    return result;
  }

  public Object visit(ASTMultiplicativeExpression node, Object data)
  {
    CodeGeneratorVisitorHelper.MultiplicativeData multiplicative = CodeGeneratorVisitorHelper.makeMultiplicativeData(this, node, data);
    Object result = null;
    // Same left fold as the additive case. If operands parse to 7 and 2, "7 / 2" gives
    // 3.50000000000000000000, which is narrowed to Double 3.5 before the next operator is applied.
    for (int i = 0; i < multiplicative.getCount(); i++)
    {
      Object obj = multiplicative.getObjectList().get(i);
      if (i == 0)
      {
        result = obj;
      }
      else
      {
        String op = (String)multiplicative.getOperatorList().get(i - 1);
        result = binaryOperation(op, result, obj);
      }
    }
    return result;
  }

  public Object visit(ASTUnaryExpression node, Object data)
  {
    return CodeGeneratorVisitorHelper.makeUnaryData(this, node, data).getObject();
  }

  public BigInteger visit(ASTIntegerLiteral node, Object data)
  {
    return CodeGeneratorVisitorHelper.makeBigInteger(this, node, data);
  }

  public BigDecimal visit(ASTNumericLiteral node, Object data)
  {
    return CodeGeneratorVisitorHelper.makeBigDecimal(this, node, data);
  }

  public Object visit(ASTStringLiteral node, Object data)
  {
    return CodeGeneratorVisitorHelper.makeString(this, node, data);
  }

  @SuppressWarnings("deprecation")
  public Object visit(ASTFunction node, Object data)
  {
    CodeGeneratorVisitorHelper.FunctionData function = CodeGeneratorVisitorHelper.makeFunctionData(this, node, data);
    // The evaluated arguments are passed as an array in source order.
    return handler.callFunction(function.getFunctionName(), function.getObjectList().toArray(), 0L);
  }

  public Object visit(ASTFunctionName node, Object data)
  {
    return CodeGeneratorVisitorHelper.makeFunctionName(this, node, data);
  }

  @SuppressWarnings("deprecation")
  public Object visit(ASTItemRef node, Object data)
  {
    // data is the context passed into the walk, handed to the handler together with the referenced
    // item id.
    return handler.getItemValue(data, CodeGeneratorVisitorHelper.makeItemRefData(this, node, data).getItemId());
  }

  /**
   * Tries exact int, then exact long, then double, and keeps the BigDecimal only when the double
   * would overflow. For example, 5.00 becomes Integer 5, 3000000000 becomes Long, 0.1 becomes
   * Double, and 1E400 stays BigDecimal. Any nonzero fraction fails both exact conversions and so
   * ends up a Double.
   */
  private Number getNarrowNumber(Object num)
  {
    if (num == null)
    {
      return null;
    }
    // BigDecimal has no form for NaN or infinity, so these values, which the division-by-zero
    // branch produces, are returned before conversion.
    if (num instanceof Double && (((Double)num).isInfinite() || ((Double)num).isNaN()))
    {
      return (Double)num;
    }
    Number result;
    BigDecimal big = BigDecimalUtil.convertObjectToBigDecimal(num);
    try
    {
      result = big.intValueExact();
    }
    catch (ArithmeticException intException)
    {
      try
      {
        result = big.longValueExact();
      }
      catch (ArithmeticException longException)
      {
        try
        {
          double d = big.doubleValue();
          if (d == Double.NEGATIVE_INFINITY || d == Double.POSITIVE_INFINITY)
          {
            // Thrown so that an overflowing value falls into the catch below and is kept as the
            // BigDecimal.
            throw new ArithmeticException();
          }
          result = d;
        }
        catch (ArithmeticException doubleException)
        {
          result = big;
        }
      }
    }
    return result;
  }
  private Object binaryOperation(String operator, Object o1, Object o2)
  {
    // Operands are unwrapped through the handler first; with no handler they are used as given.
    Object obj1 = handler != null ? handler.getValue(o1) : o1;
    Object obj2 = handler != null ? handler.getValue(o2) : o2;
    Object result;
    // A null operand yields the other operand whatever the operator, so "5 - null" and "null - 5"
    // both give 5.
    if (obj1 == null)
    {
      result = obj2;
    }
    else if (obj2 == null)
    {
      result = obj1;
    }
    else if ((obj1 instanceof Double && Double.isNaN(((Double)obj1).doubleValue()))
        || (obj2 instanceof Double && Double.isNaN(((Double)obj2).doubleValue())))
    {
      result = Double.NaN;
    }
    else if (operator.equals("+") && (!(obj1 instanceof Number) || !(obj2 instanceof Number)))
    {
      result = StringUtils.join(new Object[] { obj1, obj2 });
    }
    else
    {
      try{
        BigDecimal n1 = DynaChangeHandler.parseAsBigDecimal(null, obj1);
        BigDecimal n2 = DynaChangeHandler.parseAsBigDecimal(null, obj2);
        // A parse that yields null counts as zero.
        if (n1 == null) n1 = BigDecimal.ZERO;
        if (n2 == null) n2 = BigDecimal.ZERO;
        if (operator.equals("+"))
        {
          result = n1.add(n2);
        }
        else if (operator.equals("-"))
        {
          result = n1.subtract(n2);
        }
        else if (operator.equals("*"))
        {
          result = n1.multiply(n2);
        }
        else if (operator.equals("/"))
        {
          // signum ignores scale, so a zero divisor of any scale takes this
          // branch. In it, 0/0 gives NaN, a negative dividend gives -Infinity, and anything else
          // gives +Infinity.
          if (n2.signum() == 0)
          {
            if (n1.signum() == 0)
            {
              result = Double.NaN;
            }
            else if (n1.signum() == -1)
            {
              result = Double.NEGATIVE_INFINITY;
            }
            else
            {
              result = Double.POSITIVE_INFINITY;
            }
          }
          else
          {
            // Quotients keep 20 decimal places, rounded half-even, so 1 / 3 becomes
            // 0.33333333333333333333 before narrowing to a Double.
            result = n1.divide(n2, 20, RoundingMode.HALF_EVEN);
          }
        }
        else if (operator.equals("%"))
        {
          // BigDecimal.remainder takes the sign of the dividend, so -7 % 3 gives -1. A zero
          // divisor throws ArithmeticException, which is turned into NaN below.
          result = n1.remainder(n2);
        }
        else
        {
          // This exception is not caught here, so it reaches whoever started the visit.
          throw new IllegalArgumentException("Unknown operation: " + operator);
        }
        // Every arithmetic result, including the Double special values from division, goes through
        // narrowing.
        result = getNarrowNumber(result);
      }
      catch(ArithmeticException e)
      {
        // Arithmetic failures such as a remainder by zero evaluate to NaN instead of propagating.
        result = Double.NaN;
      }
      catch(NumberFormatException e)
      {
        // Operands that cannot be parsed as numbers also evaluate to NaN.
        result = Double.NaN;
      }
    }
    return result;
  }
}
