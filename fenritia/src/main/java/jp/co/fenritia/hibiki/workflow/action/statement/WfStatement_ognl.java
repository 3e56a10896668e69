/*
 * Workflow statement that evaluates a parsed OGNL expression against an ActivityData built from
 * the workflow context. The expression is parsed once in the constructor and evaluated on each
 * handle call, and an OgnlException is rethrown wrapped in a RuntimeException.
 */
package jp.co.fenritia.hibiki.workflow.action.statement;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.instance.ActivityData;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import ognl.Ognl;
import ognl.OgnlException;

import org.w3c.dom.Node;

public class WfStatement_ognl extends WfAbstractStatement {

    /**
     * Holds the parsed tree from Ognl.parseExpression, not the source text.
     */
    private Object expression;

    @Override
	public void appendChildNode(Node parent) {
        // Writing this statement to XML is unsupported and always throws.
        throw new UnsupportedOperationException();
    }

	@Override
	public void check(WorkflowDefinitionContext context)
			throws ActionErrorException {
	}

	@Override
	public String getNodeName() {
		return "仮WfStatement_ognl";
	}

	@Override
	public void handle(WorkflowContext context) {
	    try {
	        //XXX Ognlのコンテキストまわりは要設計。
            Ognl.getValue(expression, new ActivityData(context));
        } catch (OgnlException e) {
            throw new RuntimeException(e);
        }
	}

	@Override
	public void load(Node node) throws WfActionXmlParsingException {
		//TODO まったく未実装
		
	}

	@Override
	public String toLocalizedDefinitionHtml() {
		return "toLocalizedDefinitionHtml()未実装";
	}
	
	/**
	 * Parsing happens here, so syntax errors surface at construction as an OgnlException.
	 */
	public WfStatement_ognl(String expression) throws OgnlException {
        this.expression= Ognl.parseExpression(expression);
    }
	public WfStatement_ognl() {}
}
