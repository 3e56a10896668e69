package jp.co.fenritia.hibiki.workflow.action.function.base;

import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.WfValue;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.w3c.dom.Node;

/**
 * A function of one argument, written as its element with the argument as the only child.
 *
 * @param <T> the value type of the argument
 */
public abstract class WfAbstractFunctionWithOneArgument<T extends WfValue> extends WfAbstractFunction {

	private T value;

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	/** The class the argument must have. */
	protected abstract Class<T> getArgumentClass();

	/** The message of the definition HTML, with the argument as {0}. */
	protected abstract String getMessageKeyForLocalizedDefinitionHtml();

	@Override
	public void load(Node node) throws WfActionXmlParsingException {
		value = WfActionUtil.createChildNodeStrictly(node, getArgumentClass());
	}

	@Override
	public void check(WorkflowDefinitionContext context) throws ActionErrorException {
		value.check(context);
	}

	@Override
	public void appendChildNode(Node parent) {
		WfActionUtil.appendChildNode(parent, getNodeName(), value);
	}

	@Override
	public String toLocalizedDefinitionHtml() {
		return WfActionUtil.toLocalizedDefinitionHtmlOfFunction(getMessageKeyForLocalizedDefinitionHtml(), value);
	}
}
