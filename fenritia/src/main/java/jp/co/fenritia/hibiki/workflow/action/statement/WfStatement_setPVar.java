/*
 * Workflow statement that assigns the result of a value expression to a named process variable.
 * load reads the name attribute and a single child element turned into a WfValue subclass, and
 * appendChildNode writes them back in the same form. check validates the expression and then
 * checks the variable against the expression's type. handle evaluates the value against the
 * run-time context and stores the result.
 */
package jp.co.fenritia.hibiki.workflow.action.statement;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.WfValue;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.w3c.dom.Node;

/**
 * 変数に式の値を代入します。
 * 
 */
public class WfStatement_setPVar extends WfAbstractStatement {

	@Override
	public String getNodeName() {
        return "変数代入";
    }
    private String pVarName = null;
    private WfValue<?> value = null;
    public WfStatement_setPVar(){
    }
    public WfStatement_setPVar(String name, WfValue value) {
        this.pVarName = name;
        this.value  = value;
    }
	@Override
	public void handle(WorkflowContext context) {
		// The value is evaluated on each run, so the stored result reflects the context at that
		// moment.
		context.setPVarValue(pVarName, value.getValue(context)); 
		// TODO 変数の型の検査
	}
	@Override
	public void load(Node node) throws WfActionXmlParsingException {
		pVarName = WfActionUtil.getAttributeValueStrictly(node, "name");
		Node children = WfActionUtil.getChildNodeStrictly(node);
		// The child element decides which WfValue subclass is created.
		value = WfActionUtil.createConcreteInstanace(children, WfValue.class);
	}

	public String getName(){
	    return pVarName;
	}
	
	public WfValue getValue() {
		return value;
	}

	/**
	 * アバウト用の画面表示をlocalizeするためのメッセージキーを返します。
	 * 
	 */
    @Override
	public String toLocalizedDefinitionHtml() {
    	String key = "jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_setPVar-BODY";
    	Object[] args= new Object[2];
    	args[0]= WfActionUtil.getWFActionLiteral(pVarName);
    	// The WfValue itself is passed as the second argument for rendering.
    	args[1]= value;
    	String result = WfActionUtil.toLocalizedDefinitionHtmlOfStatement(key, args);
    	return result;
     }
	@Override
	public void appendChildNode(Node parent) {
		Node me = WfActionUtil.appendChildNode(parent, getNodeName(), null);
		WfActionUtil.appendAttributeToNode(me, "name", pVarName);
		WfActionUtil.appendChildNode(me, null, value);
	}
	@Override
	public void check(WorkflowDefinitionContext context)
			throws ActionErrorException {
		// The expression is checked first because its type is then needed to match the variable.
		value.check(context);// 式の正しさの検査
		// 変数が存在すること、代入先の データ型が一致していること(common)
		WfActionUtil.checkPVar(context, pVarName, value.getType(context));
	}
	
}
