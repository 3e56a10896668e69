/*
 * Tree node for an item reference; jjtAccept dispatches to the visitor's ASTItemRef overload with
 * data unchanged.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna.expression;

public class ASTItemRef extends SimpleNode {
	public ASTItemRef(int id) {
		super(id);
	}

	public ASTItemRef(CodeGenerator p, int id) {
		super(p, id);
	}

	public Object jjtAccept(CodeGeneratorVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
