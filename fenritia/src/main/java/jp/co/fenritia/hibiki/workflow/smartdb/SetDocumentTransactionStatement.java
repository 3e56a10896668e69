/*
 * Workflow statement that applies several document updates together as the executing user. load
 * turns each child element into a Wf_DocumentUpdate in the setters array. check, appendChildNode
 * and the HTML view walk that array in order and delegate to each update, so load must run before
 * any of them. handle passes the whole array to SetDocumentDataStatement.setInOneTransaction.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.util.List;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.statement.WfAbstractStatement;
import jp.co.fenritia.hibiki.workflow.role.CurrentExecutor;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.w3c.dom.Node;

public class SetDocumentTransactionStatement extends WfAbstractStatement {

	public static final String TAG_NAME = "文書代入";

	/**
	 * Null until load runs; its order follows the child elements.
	 */
	private Wf_DocumentUpdate[] setters;

	public SetDocumentTransactionStatement() {
	}

	@Override
	public void appendChildNode(Node parent) {
		Node myNode = WfActionUtil.appendChildNode(parent, getNodeName(), null);
		for (Wf_DocumentUpdate s : setters) {
			WfActionUtil.appendChildNode(myNode, null, s);
		}
	}

	@Override
	public void check(WorkflowDefinitionContext context)
			throws ActionErrorException {
		for (Wf_DocumentUpdate s : setters) {
			s.check(context);
		}
	}

	@Override
	public String getNodeName() {
		return TAG_NAME;
	}

	@Override
	public void handle(WorkflowContext context) {
		// Updates are made as the current executor's account; without one, the action fails before
		// anything is changed.
		Account user = new CurrentExecutor().getAccount(context);
		if (user == null) {
			throw new IllegalStateException(
					"could not determine update user account");
		}
		try {
			// Any exception from the batch is reported through context.error and not rethrown, so
			// the workflow continues after a failed update.
			SetDocumentDataStatement.setInOneTransaction(setters, context, user);
		} catch (Exception e) {
			context.error("failed to change data records", e);
		}
	}

	@Override
	public void load(Node node) throws WfActionXmlParsingException {
		List<?> children = WfActionUtil
				.createChildNodeListStrictly(node, Wf_DocumentUpdate.class);
		// The presized array is filled by toArray, which returns that same array when it fits.
		setters = new Wf_DocumentUpdate[children.size()];
		setters = children.toArray(setters);
	}

	@Override
	public String toLocalizedDefinitionHtml() {
		String HEAD = Workflow.MESSAGE_TOOL.get(
				"jp.co.fenritia.hibiki.workflow.smartdb.SetDocumentTransactionStatement-HEAD"
				, "Wf");
		
		StringBuilder buf = new StringBuilder();
		buf.append("<!-- SetDocumentTransaction BEGIN -->");
		buf.append("<table bgcolor='#F0F0F0' border=0 cellspacing=0 cellpadding=2>\n");
		buf.append("<tr valign=\"top\"><td colspan=\"2\">");
		buf.append(HEAD);
		buf.append("</td></tr>");
		// Updates are numbered from 1 in the rendered list.
		int i = 1;
		for (Wf_DocumentUpdate statement : setters) {
			buf.append("<!-- SetDocumentDataStatement BEGIN -->");
			buf.append("<tr valign=\"top\"><td>" + i + ".</td><td>\n");
			buf.append(statement.toLocalizedDefinitionHtml());
			buf.append("</td></tr>");
			buf.append("<!-- SetDocumentDataStatement END -->\n");
			i++;
		}
		buf.append("</table>");
		buf.append("<!-- SetDocumentTransaction END -->\n");
		return buf.toString();
	}

}
