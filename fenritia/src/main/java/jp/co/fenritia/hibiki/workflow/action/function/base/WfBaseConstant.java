package jp.co.fenritia.hibiki.workflow.action.function.base;

import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.WfValue;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.w3c.dom.Node;

/**
 * A constant value, written as the text of its element.
 *
 * @param <T> the type of the value
 */
public abstract class WfBaseConstant<T> extends WfAbstractFunction {

	private T value;

	protected WfBaseConstant(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	/** The value of the element text. */
	protected abstract T deserializeValue(String value);

	/** The element text of the value. */
	protected abstract String serializeValue(T value);

	protected abstract String toLocalizedDefinitionHtmlOfValue(T value);

	/** The value interface this constant implements. */
	public abstract Class<? extends WfValue<?>> getReturnClass();

	@Override
	public void load(Node node) throws WfActionXmlParsingException {
		value = deserializeValue(node.getTextContent());
	}

	/**
	 * A constant depends on nothing in the definition.
	 */
	@Override
	public void check(WorkflowDefinitionContext context) throws ActionErrorException {
	}

	@Override
	public void appendChildNode(Node parent) {
		WfActionUtil.appendChildNode(parent, getNodeName(), null).setTextContent(serializeValue(value));
	}

	@Override
	public String toLocalizedDefinitionHtml() {
		return toLocalizedDefinitionHtmlOfValue(value);
	}
}
