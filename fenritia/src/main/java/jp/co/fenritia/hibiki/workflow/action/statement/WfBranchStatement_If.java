/*
 * Models an if/else workflow step in which a boolean value chooses between two statement lists.
 * Instances are filled either by the three-argument constructor or by load from XML.
 * appendChildNode writes the same three child tag names that load looks up. check and
 * toLocalizedDefinitionHtml walk the condition and both blocks in the same order.
 */
package jp.co.fenritia.hibiki.workflow.action.statement;

import java.util.Map;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.WfBooleanValue;
import jp.co.fenritia.hibiki.workflow.action.WfStatementList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.w3c.dom.Node;

/**
 * 条件によって処理を分岐する
 */
public class WfBranchStatement_If extends WfAbstractStatement {

    /**
     * Element names used in the XML definition: the statement element itself and its condition,
     * true-branch and false-branch children.
     */
    public final static String TAGNAME_IF = "条件判定";
    public final static String TAGNAME_COND = "条件";
    public final static String TAGNAME_THEN = "真";
    public final static String TAGNAME_ELSE = "偽";

    @Override
    public String getNodeName() {
        return WfBranchStatement_If.TAGNAME_IF;
    }

    private WfBooleanValue condition;
    private WfStatementList thenBlock;
    private WfStatementList elseBlock;

    /**
     * Leaves the condition and both blocks null until load fills them.
     */
    public WfBranchStatement_If() {
    };

    public WfBranchStatement_If(WfBooleanValue condition, WfStatementList thenBlock, WfStatementList elseBlock) {
        this.condition = condition;
        this.thenBlock = thenBlock;
        this.elseBlock = elseBlock;
    }

    @Override
    public void handle(WorkflowContext context) {
        // The condition is evaluated against the runtime context on every call; when it is false
        // and no else block is set, nothing runs.
        if (condition.getValue(context)) {
            thenBlock.handle(context);
        } else {
            if (elseBlock != null) {
                elseBlock.handle(context);
            }
        }
    }

    /****************************************/
    /* load XML definition */
    /****************************************/

    @Override
    public void load(Node node) throws WfActionXmlParsingException {
        // Looks up the condition, then and else children by tag name. The child element of the
        // condition is then instantiated as a WfBooleanValue implementation.
        Map<String, Node> map = WfActionUtil.getChildNodeMapStrictly(node, TAGNAME_COND, TAGNAME_THEN, TAGNAME_ELSE);

        Node eCondition = WfActionUtil.getChildNodeStrictly(map.get(TAGNAME_COND));
        condition = WfActionUtil.createConcreteInstanace(eCondition, WfBooleanValue.class);

        thenBlock = WfActionUtil.createStatementList(map.get(TAGNAME_THEN));
        elseBlock = WfActionUtil.createStatementList(map.get(TAGNAME_ELSE));
    }

    public WfBooleanValue getCondition() {
        return condition;
    }

    public WfStatementList getElseBlock() {
        return elseBlock;
    }

    public WfStatementList getThenBlock() {
        return thenBlock;
    }

    @Override
    public String toLocalizedDefinitionHtml() {

        // Builds a two-column table. The condition spans both columns, and each block sits in the
        // right cell beside an empty grey cell that indents it. Labels come from the "Wf" message
        // resources under the keys below.
        StringBuffer buf = new StringBuffer();

        String KEY_HEAD = "jp.co.fenritia.hibiki.workflow.action.statement.WfBranchStatement_If-HEAD";
        String MSG_HEAD = Workflow.MESSAGE_TOOL.get(KEY_HEAD, "Wf");
        String KEY_COND = "jp.co.fenritia.hibiki.workflow.action.statement.WfBranchStatement_If-COND";
        String MSG_COND = Workflow.MESSAGE_TOOL.get(KEY_COND, "Wf");
        String KEY_THEN = "jp.co.fenritia.hibiki.workflow.action.statement.WfBranchStatement_If-THEN";
        String MSG_THEN = Workflow.MESSAGE_TOOL.get(KEY_THEN, "Wf");
        String KEY_ELSE = "jp.co.fenritia.hibiki.workflow.action.statement.WfBranchStatement_If-ELSE";
        String MSG_ELSE = Workflow.MESSAGE_TOOL.get(KEY_ELSE, "Wf");

        buf.append("<!-- Statement_If BEGIN -->\n");
        buf.append(MSG_HEAD + "<br>\n");
        buf.append("<table cellspacing=0 cellpadding=2>\n");
        buf.append("    <!-- condition start -->\n");
        buf.append("    <tr><td bgcolor='#F0F0F0' colspan=2>\n");
        buf.append("        <b>" + MSG_COND + "</b> :<br>\n");
        buf.append(condition.toLocalizedDefinitionHtml());
        buf.append("    </td></tr>\n");
        buf.append("    <!-- condition end -->\n");
        buf.append("    <!-- then start -->\n");
        buf.append("    <tr><td bgcolor='#F0F0F0' colspan=2>\n");
        buf.append("        <b>" + MSG_THEN + "</b>\n");
        buf.append("    </td></tr>\n");
        buf.append("    <tr><td bgcolor='#F0F0F0'>&nbsp</td><td>\n");
        buf.append(thenBlock.toLocalizedDefinitionHtml());
        buf.append("    </td></tr>\n");
        buf.append("    <!-- then end -->\n");
        buf.append("    <!-- else start -->\n");
        buf.append("    <tr><td bgcolor='#F0F0F0' colspan=2>\n");
        buf.append("        <b>" + MSG_ELSE + "</b>\n");
        buf.append("    </td></tr>\n");
        buf.append("    <tr><td bgcolor='#F0F0F0'>&nbsp</td><td>\n");
        buf.append(elseBlock.toLocalizedDefinitionHtml());
        buf.append("    </td></tr>\n");
        buf.append("    <!-- else end -->\n");
        buf.append("</table>\n");
        buf.append("<!-- Statement_If END -->\n");
        return buf.toString();
    }

    @Override
    public void appendChildNode(Node parent) {

        // Creates the statement element with no value, then nests the condition and both statement
        // lists under their tag names.
        Node myNode = WfActionUtil.appendChildNode(parent, getNodeName(), null);
        WfActionUtil.appendChildNode(myNode, TAGNAME_COND, condition);
        WfActionUtil.appendChildNodeList(myNode, TAGNAME_THEN, thenBlock);
        WfActionUtil.appendChildNodeList(myNode, TAGNAME_ELSE, elseBlock);
    }

    @Override
    public void check(WorkflowDefinitionContext context) throws ActionErrorException {
        // Validation goes into the condition first, then the true block, then the false block.
        condition.check(context);
        thenBlock.check(context);
        elseBlock.check(context);
    }
}
