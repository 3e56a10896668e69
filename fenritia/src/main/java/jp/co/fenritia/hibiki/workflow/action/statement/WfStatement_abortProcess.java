/*
 * Workflow statement that ends the running process instance by throwing AbortProcessException,
 * which carries who finished it, when, and why. The reason is optional: load, appendChildNode,
 * check and the HTML rendering all handle its absence, and handle then falls back to a localized
 * default text.
 */
package jp.co.fenritia.hibiki.workflow.action.statement;

import java.util.Map;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.AbortProcessException;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.WfStringValue;
import jp.co.fenritia.hibiki.workflow.role.CurrentExecutor;
import jp.co.fenritia.hibiki.workflow.role.PreviousTaskExecutor;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.w3c.dom.Node;

/**
 * プロセスインスタンスを強制終了させる。
 */
public class WfStatement_abortProcess extends WfAbstractStatement {

    public String getNodeName() {
        return "プロセス強制終了";
    }

    private static String ARG_NODE_REASON = "理由";

    // オプション。セットしなかった場合はデフォルト値が使用される。
    WfStringValue reason = null;

    public WfStatement_abortProcess() { }

    public WfStatement_abortProcess(WfStringValue reason) {
        this.reason = reason;
    }

    public void check(WorkflowDefinitionContext context) throws ActionErrorException {
        if (reason != null) {
            reason.check(context);
        }
    }

    /**
     * プロセスを強制終了させる。
     * AbortProcessException例外を投げる。
     */
    public void handle(WorkflowContext context) {

        context.getStartedActivity();

        // The finisher is the current executor, or the executor of the previous task when there is
        // none; if both lookups give null, the exception carries null.
        Account finisher = new CurrentExecutor().getAccount(context);
        if (finisher == null) {
            finisher = new PreviousTaskExecutor().getAccount(context);
        }

        String endDate = DateUtil.serializeDate();

        // 必須項目じゃないので、入力なしの場合はデフォルト値を自動補完
        String reason;
        if (this.reason == null) {
            String key = "jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_abortProcess-DefaultReason";
            reason = Workflow.MESSAGE_TOOL.get(key, "Wf");
        } else {
            reason = this.reason.getValue(context);
        }

        // handle never returns normally; it always ends by throwing.
        throw new AbortProcessException(finisher, endDate, reason);
    }

    public void load(Node node) throws WfActionXmlParsingException {
        Map<String, Node> args = WfActionUtil.getChildNodeMap(node, ARG_NODE_REASON);

        // A missing reason element, or one with no child value, leaves reason null, so handle uses
        // the default message.
        Node reasonParent = args.get(ARG_NODE_REASON);
        if (reasonParent != null) {
            Node reasonChild = WfActionUtil.getChildNode(reasonParent);
            if (reasonChild != null) {
                reason = WfActionUtil.createConcreteInstanace(reasonChild, WfStringValue.class);
            }
        }
    }

    public String toLocalizedDefinitionHtml() {
        String key = "jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_abortProcess-BODY";
        String msg = WfActionUtil.toLocalizedDefinitionHtmlOfStatement(key);

        // The reason's own HTML is appended in parentheses after the body text.
        if (reason != null) {
            msg += " (" + reason.toLocalizedDefinitionHtml() + ")";
        }

        return msg;
    }

    public void appendChildNode(Node parent) {

        Node me = WfActionUtil.appendChildNode(parent, getNodeName(), null);
        // No reason element is written when reason is null, which matches how load treats an
        // absent element.
        if (reason != null) {
            WfActionUtil.appendChildNode(me, ARG_NODE_REASON, reason);
        }
    }
}
