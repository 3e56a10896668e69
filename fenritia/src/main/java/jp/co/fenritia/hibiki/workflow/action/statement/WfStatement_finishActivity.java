/*
 * Workflow statement that, when run, sets the finishing flag on the current simple-task activity
 * so it stops waiting and processing continues. It carries no data: load reads nothing and
 * appendChildNode writes an empty element. check forbids it in robot activities and in the onStart
 * and onEnd handlers.
 */
package jp.co.fenritia.hibiki.workflow.action.statement;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.w3c.dom.Node;

/**
 *  現在のアクティビティの実施待機状態を解除します。
 *
 */
public class WfStatement_finishActivity extends WfAbstractStatement{

	@Override
	public String getNodeName() {
		return "アクティビティ実施待機終了";
	}
	
	/**
	 * A second element name that identifies this statement besides the one from getNodeName.
	 */
	@Override
	public String[] getAliasNodeNames() {
		return new String[] { "アクティビティ終了" };
	}

	/**
	 * {@inheritDoc}
	 * @param context 
	 * 
	 */
	@Override
	public void check(WorkflowDefinitionContext context)
	throws ActionErrorException {
		WfActionUtil.checkNotToUseInRobotActivity(context, this);
		WfActionUtil.checkNotToUseInSpecifiedEventHandler(context, this, "onStart");
		WfActionUtil.checkNotToUseInSpecifiedEventHandler(context, this, "onEnd");
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	/* event発生時処理本体 */
	@Override
	public void handle(WorkflowContext context) {
		WfStartedActivity activityIns = context.getStartedActivity();
		WfActivityDefinition<?> activityDef = activityIns.getActivityDefinition();
		WfIndividualActivity ind = activityDef.getIndividualActivity();
		// Activities of any other type are left unchanged, so the statement has no effect there.
		if(ind instanceof WfActivity_SimpleTask){
			((WfActivity_SimpleTask)ind).setActivityFinishingFlag(context, true); 		// 処理を継続させる
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void load(Node node) throws WfActionXmlParsingException {
	}

	/**
	 * アバウト用の画面表示をlocalizeするためのメッセージキーを返します。
	 * 
	 */
	@Override
	public String toLocalizedDefinitionHtml() {
		String messageKeyOfBody = "jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_finishActivity-BODY";
		// The body takes no parameters, so only the message key is passed.
		return WfActionUtil.toLocalizedDefinitionHtmlOfStatement(messageKeyOfBody);
	}

	@Override
	public void appendChildNode(Node parent) {
		// Writes an empty element, which matches load reading nothing.
		WfActionUtil.appendChildNode(parent, getNodeName(), null);
	}
	
}
