/*
 * Tree node for an additive chain; jjtAccept hands itself to the visitor's ASTAdditiveExpression
 * overload, passing data through unchanged.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna.expression;

public class ASTAdditiveExpression extends SimpleNode {
	public ASTAdditiveExpression(int id) {
		super(id);
	}

	public ASTAdditiveExpression(CodeGenerator p, int id) {
		super(p, id);
	}

	public Object jjtAccept(CodeGeneratorVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
