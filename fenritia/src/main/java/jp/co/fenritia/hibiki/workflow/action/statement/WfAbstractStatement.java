/*
 * Base type for workflow statements. Each subclass runs its step through handle, reads and writes
 * its own XML element (named by getNodeName) through load and appendChildNode, validates itself
 * against a definition context in check, and renders localized HTML for display. Only abstract
 * declarations are present, so all behavior lives in subclasses.
 */
package jp.co.fenritia.hibiki.workflow.action.statement;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfAbstractAction;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.WfLocalizedDefinitionHtml;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.w3c.dom.Node;

public abstract class WfAbstractStatement extends WfAbstractAction implements
        WfLocalizedDefinitionHtml {

    abstract public void handle(WorkflowContext context);

    @Override
    abstract public void load(Node node) throws WfActionXmlParsingException;

    @Override
    abstract public void check(WorkflowDefinitionContext defContext)
            throws ActionErrorException;

    @Override
    abstract public String getNodeName();

    @Override
    abstract public String toLocalizedDefinitionHtml();

    @Override
    abstract public void appendChildNode(Node parent);

}
