package jp.co.fenritia.hibiki.workflow.action.function.base;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlLoadable;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.WfValue;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.w3c.dom.Node;

/**
 * A function of one or more arguments, written as the children of its element.
 *
 * @param <T> the value type of the arguments
 */
public abstract class WfAbstractFunctionWithVariableLengthArguments<T extends WfValue> extends WfAbstractFunction {

	private List<T> values = new ArrayList<T>();

	public List<T> getValues() {
		return values;
	}

	/** The class every argument must have. */
	protected abstract Class<T> getArgumentClass();

	/** The message put between the arguments in the definition HTML. */
	protected abstract String getMessageKeyForLocalizedDefinitionHtml();

	@Override
	public void load(Node node) throws WfActionXmlParsingException {
		values = WfActionUtil.createChildNodeListStrictly(node, getArgumentClass());
	}

	@Override
	public void check(WorkflowDefinitionContext context) throws ActionErrorException {
		for (T value : values) {
			value.check(context);
		}
	}

	@Override
	public void appendChildNode(Node parent) {
		WfActionUtil.appendChildNodeList(parent, getNodeName(), values);
	}

	@Override
	public String toLocalizedDefinitionHtml() {
		return WfActionUtil.toLocalizedDefinitionHtmlOfVarArgs(getMessageKeyForLocalizedDefinitionHtml(),
				values.toArray(new WfActionXmlLoadable[values.size()]));
	}
}
