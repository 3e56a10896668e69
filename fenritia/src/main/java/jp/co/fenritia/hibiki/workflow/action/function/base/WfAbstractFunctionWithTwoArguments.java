package jp.co.fenritia.hibiki.workflow.action.function.base;

import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlLoadable;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.WfValue;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.w3c.dom.Node;

/**
 * A function of two arguments A and B, written as the children &lt;A&gt; and &lt;B&gt; of its
 * element, each holding one action.
 *
 * @param <T> the value type of both arguments
 */
public abstract class WfAbstractFunctionWithTwoArguments<T extends WfValue> extends WfAbstractFunction {

	private static final String[] ARGUMENT_NAMES = { "A", "B" };

	private T value1;

	private T value2;

	public T getValue1() {
		return value1;
	}

	public void setValue1(T value1) {
		this.value1 = value1;
	}

	public T getValue2() {
		return value2;
	}

	public void setValue2(T value2) {
		this.value2 = value2;
	}

	/** The class both arguments must have. */
	protected abstract Class<T> getArgumentClass();

	/** The message of the definition HTML, with the arguments as {0} and {1}. */
	protected abstract String getMessageKeyForLocalizedDefinitionHtml();

	@Override
	public void load(Node node) throws WfActionXmlParsingException {
		T[] values = WfActionUtil.loadArgumentNodes(getArgumentClass(), node, ARGUMENT_NAMES);
		value1 = values[0];
		value2 = values[1];
	}

	@Override
	public void check(WorkflowDefinitionContext context) throws ActionErrorException {
		value1.check(context);
		value2.check(context);
	}

	@Override
	public void appendChildNode(Node parent) {
		WfActionUtil.appendChildNodeAndArgumentNodes(getArgumentClass(), parent, getNodeName(), ARGUMENT_NAMES,
				new WfActionXmlLoadable[] { value1, value2 });
	}

	@Override
	public String toLocalizedDefinitionHtml() {
		return WfActionUtil.toLocalizedDefinitionHtmlOfFunction(getMessageKeyForLocalizedDefinitionHtml(), value1, value2);
	}
}
