/*
 * Defines a document task that adds approve, deny and turndown buttons and makes deny and turndown
 * finish the activity. New instances are set up in a fixed order: the buttons are added first,
 * then the superclass setup runs, then two event handlers are rewritten with finish-activity XML.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.util.List;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfEventHandler;
import jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_finishActivity;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;

/**
 * ドキュメント承認タスク
 *
 */
public class WfActivity_DocumentApprovalTask extends WfActivity_DocumentTask {

    private static final long serialVersionUID = 1L;

    /**
     * アクション項目を追加する。
     */
    protected void initHandleButtons() {

        // Each button gets a localized label and the same string for its two remaining arguments.
        super.addHandleButton(
                Workflow.MESSAGE_TOOL.get("activity.definition.handleButton.executingType.approve", "Wf"),
                "APPROVE", "APPROVE");

        super.addHandleButton(
                Workflow.MESSAGE_TOOL.get("activity.definition.handleButton.executingType.deny", "Wf"),
                "DENY", "DENY");
        // 差し戻し
        super.addHandleButton(
                Workflow.MESSAGE_TOOL.get("activity.definition.handleButton.executingType.TURNDOWN", "Wf"),
                "TURNDOWN", "TURNDOWN");

    }

    /**
     * 差し戻し、却下で強制終了する。
     *
     */
    protected void initEventHandlers(WfProcessDefinitionFacade facade) {
        List<WfEventHandler> list = this.getEventHandlers();
        // The handlers are taken by position, index 3 for deny and index 4 for turndown, not by
        // name, so the list must already have at least five entries in that order.
        WfEventHandler deny = list.get(3);
        WfEventHandler turndown = list.get(4);
        deny.setXml(getForceStopXML());
        turndown.setXml(getForceStopXML());
    }

    /**
     * 初期化
     */
    @Override
    protected void initForNewInstance(WfProcessDefinitionFacade facade) {
        // The buttons are added before the superclass setup, and the handlers are rewritten only
        // after it, when initEventHandlers reads the list.
        this.initHandleButtons();
        super.initForNewInstance(facade);
        this.initEventHandlers(facade);
    }

    /** アクティビティを終了させるアクションのXMLを返す。 */
    protected static String getForceStopXML() {
        // A default-constructed finish-activity statement, turned into XML for use as a handler
        // body.
        WfStatement_finishActivity action = new WfStatement_finishActivity();
        return WfActionUtil.toXMLString(action);
    }

}
