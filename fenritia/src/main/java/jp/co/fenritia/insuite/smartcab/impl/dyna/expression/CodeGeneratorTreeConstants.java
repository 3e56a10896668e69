/*
 * Numeric ids for the eleven node types, 0 through 10, each matching the AST class of the same
 * name.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna.expression;

public interface CodeGeneratorTreeConstants
{
  public int JJTCOMPILE = 0;
  public int JJTEXPRESSION = 1;
  public int JJTADDITIVEEXPRESSION = 2;
  public int JJTMULTIPLICATIVEEXPRESSION = 3;
  public int JJTUNARYEXPRESSION = 4;
  public int JJTINTEGERLITERAL = 5;
  public int JJTNUMERICLITERAL = 6;
  public int JJTSTRINGLITERAL = 7;
  public int JJTITEMREF = 8;
  public int JJTFUNCTION = 9;
  public int JJTFUNCTIONNAME = 10;

  /**
   * Indexed by the ids above, so jjtNodeName[JJTITEMREF] is "ItemRef"; the order must stay aligned
   * with those numbers.
   */
  public String[] jjtNodeName = {
    "Compile",
    "Expression",
    "AdditiveExpression",
    "MultiplicativeExpression",
    "UnaryExpression",
    "IntegerLiteral",
    "NumericLiteral",
    "StringLiteral",
    "ItemRef",
    "Function",
    "FunctionName",
  };
}
