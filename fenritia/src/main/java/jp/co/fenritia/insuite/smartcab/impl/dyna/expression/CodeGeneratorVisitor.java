/*
 * Double-dispatch contract for the tree: each node class's jjtAccept calls the overload for its
 * own type, and the SimpleNode overload covers any other node. Adding a node type means adding a
 * method here, in CodeGeneratorDefaultVisitor and in CodeGeneratorVisitorEval.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna.expression;

public interface CodeGeneratorVisitor
{
  public Object visit(SimpleNode node, Object data);

  public Object visit(ASTCompile node, Object data);

  public Object visit(ASTExpression node, Object data);

  public Object visit(ASTAdditiveExpression node, Object data);

  public Object visit(ASTMultiplicativeExpression node, Object data);

  public Object visit(ASTUnaryExpression node, Object data);

  public Object visit(ASTIntegerLiteral node, Object data);

  public Object visit(ASTNumericLiteral node, Object data);

  public Object visit(ASTStringLiteral node, Object data);

  public Object visit(ASTItemRef node, Object data);

  public Object visit(ASTFunction node, Object data);

  public Object visit(ASTFunctionName node, Object data);
}
