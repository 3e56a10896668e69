/*
 * Base visitor that walks a tree without computing anything: every overload, the SimpleNode
 * fallback included, forwards to defaultVisit. Overriding a single overload therefore changes the
 * handling of that node type only, while the remaining node types are still traversed down to
 * their children.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna.expression;

public class CodeGeneratorDefaultVisitor implements CodeGeneratorVisitor {

	/**
	 * Visits the children with the same data object and returns that object. Whatever the children
	 * produce is not collected here; only changes made to data itself carry back to the caller.
	 */
	public Object defaultVisit(SimpleNode node, Object data) {
		node.childrenAccept(this, data);
		return data;
	}

	public Object visit(SimpleNode node, Object data) {
		return defaultVisit(node, data);
	}

	public Object visit(ASTCompile node, Object data) {
		return defaultVisit(node, data);
	}

	public Object visit(ASTExpression node, Object data) {
		return defaultVisit(node, data);
	}

	public Object visit(ASTAdditiveExpression node, Object data) {
		return defaultVisit(node, data);
	}

	public Object visit(ASTMultiplicativeExpression node, Object data) {
		return defaultVisit(node, data);
	}

	public Object visit(ASTUnaryExpression node, Object data) {
		return defaultVisit(node, data);
	}

	public Object visit(ASTIntegerLiteral node, Object data) {
		return defaultVisit(node, data);
	}

	public Object visit(ASTNumericLiteral node, Object data) {
		return defaultVisit(node, data);
	}

	public Object visit(ASTStringLiteral node, Object data) {
		return defaultVisit(node, data);
	}

	public Object visit(ASTItemRef node, Object data) {
		return defaultVisit(node, data);
	}

	public Object visit(ASTFunction node, Object data) {
		return defaultVisit(node, data);
	}

	public Object visit(ASTFunctionName node, Object data) {
		return defaultVisit(node, data);
	}
}
