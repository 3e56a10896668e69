/*
 * Workflow statement that always fails when run, throwing a RuntimeException with a fixed message.
 * It takes no parameters: check and load do nothing, and appendChildNode writes an empty element
 * named exception.
 */
package jp.co.fenritia.hibiki.workflow.action.statement;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.w3c.dom.Node;

/**
 * ランタイムエラーを発生させます。
 * 
 */
public class WfStatement_throwException extends WfAbstractStatement {

	/**
    * {@inheritDoc}
    */
    @Override
	public String getNodeName() {
        return "exception";
    }
	@Override
	public void check(WorkflowDefinitionContext context)
			throws ActionErrorException {
	}

	/**
     * 例外を投げます。
     * 
     */
	@Override
	public void handle(WorkflowContext context){
    	// Unchecked, so it propagates out of handle without a throws clause.
    	throw new RuntimeException("WfStatement_throwException");
	}

	@Override
	public void load(Node node) throws WfActionXmlParsingException {
	}

		/**
         * アバウト用の画面表示をlocalizeするためのメッセージキーを返します。
         * 
         * @return 画面表示のメッセージキー
         */

    @Override
	public String toLocalizedDefinitionHtml() {
		String messageKeyOfBody = "jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_throwException-BODY";
		// The body takes no parameters, so only the message key is passed.
		return WfActionUtil.toLocalizedDefinitionHtmlOfStatement(messageKeyOfBody);
	}

	@Override
	public void appendChildNode(Node parent) {
		WfActionUtil.appendChildNode(parent, getNodeName(), null);
	}

}
