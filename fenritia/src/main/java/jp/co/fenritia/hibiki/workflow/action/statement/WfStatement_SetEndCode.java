/*
 * Workflow statement that, when run, records a fixed end code on the workflow context. check
 * requires that end code to match a transition arrow of the current activity. The code comes
 * either from the constructor or from the "key" attribute, which load reads and appendChildNode
 * writes.
 */
package jp.co.fenritia.hibiki.workflow.action.statement;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivityUtil;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfTransitionArrow;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.w3c.dom.Node;

/**
 * 遷移先のエンドコードを選択する
 */
public class WfStatement_SetEndCode extends WfAbstractStatement {

    // タグ名
    public String getNodeName() {
        return "遷移先";
    }

    // 「どのエンドコードに遷移するか」の情報
    private String endCode = null;

    public WfStatement_SetEndCode() {
        super();
    }

    public WfStatement_SetEndCode(String constant) {
        endCode = constant;
    }

    /** 処理の実行 */
    public void handle(WorkflowContext context) {
        if (endCode == null)
            throw new IllegalStateException("missing endCode");
        context.setEndCode(endCode);
    }

    public void load(Node node) throws WfActionXmlParsingException {
        String endCode = WfActionUtil.getAttributeValueStrictly(node, "key");
        this.endCode = endCode;
    }

    public String getEndCode() {
        return endCode;
    }

    public String toLocalizedDefinitionHtml() {
        String messageKeyOfBody = "jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_SetEndCode-BODY";
        // The end code is formatted as a literal before it is inserted into the localized body
        // message.
        String endCode = WfActionUtil.getWFActionLiteral(this.getEndCode());
        return WfActionUtil.toLocalizedDefinitionHtmlOfStatement(messageKeyOfBody, endCode);
    }

    public void appendChildNode(Node parent) {
        // 自分自身を生成する
        Node child = WfActionUtil.appendChildNode(parent, getNodeName(), null);
        WfActionUtil.appendAttributeToNode(child, "key", endCode);
    }

    public void check(WorkflowDefinitionContext context) throws ActionErrorException {
        // タスク系アクティビティのonStartハンドラでは実行できない
        WfActivityDefinition<?> activityDef = context.getActivityDefinition();
        // For task-type activities the statement is rejected when it appears in the onStart event
        // handler; other activity types skip this restriction.
        if (WfIndividualActivityUtil.isTaskType(activityDef)) {
            WfActionUtil.checkNotToUseInSpecifiedEventHandlerInThisActivity(context, this, "onStart");
        }
        // エンドコードが存在するか
        WfProcessDefinitionFacade facade = context.getProcessDefinitionFacade();
        // The end code must resolve to a transition arrow of this activity; otherwise the error
        // carries the unknown code as its message argument.
        WfTransitionArrow arrow = facade.getArrow(activityDef, this.getEndCode());
        if (arrow == null) {
            String key = "jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_SetEndCode-ERR-NOT_EXIST";
            throw new ActionErrorException(key, "Wf", this.getEndCode());
        }
    }
}
