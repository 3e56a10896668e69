/*
 * Recalculates the dynamic items of a SmartDB document named by a workflow process variable. load
 * reads the "document" attribute into targetDocumentPVar, appendChildNode writes it back, and
 * check validates it as a "brd_doc" variable. At run time handle resolves the variable and the
 * executing account, then passes this statement as the only Wf_DocumentUpdate to
 * SetDocumentDataStatement.setInOneTransaction; handleDocumentUpdate performs the recalculation
 * for a given binder and record.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.statement.WfAbstractStatement;
import jp.co.fenritia.hibiki.workflow.role.CurrentExecutor;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;

import org.w3c.dom.Node;

public class DocumentRecalcStatement extends WfAbstractStatement implements Wf_DocumentUpdate {
	
	/**
	 * Process-variable name of the target document; it stays null until load sets it.
	 */
	private String targetDocumentPVar;

	/** タグ名 */
	public static final String TAG_NAME = "再計算";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void appendChildNode(Node parent) {
		Node myNode = WfActionUtil.appendChildNode(parent, getNodeName(), null);
		WfActionUtil.appendAttributeToNode(myNode, "document", targetDocumentPVar);
	}

	/**
	 * {@inheritDoc}<br>
	 * チェックの実体を実装する。
	 * 
	 * @throws ActionErrorException アクションの構成に誤りがある場合
	 */
	@Override
	public void check(WorkflowDefinitionContext context) throws ActionErrorException {
		WfActionUtil.checkPVar(context, targetDocumentPVar, "brd_doc");
	}

	@Override
	public String getNodeName() {
		return TAG_NAME;
	}

	/** {@inheritDoc} */
	@Override
	public void handle(WorkflowContext context) {
		// 更新対象のドキュメント
		String documentValue = (String) context.getPVarValue("brd_doc", targetDocumentPVar);
		// A null value means no record has been selected into the variable yet, so the error goes
		// to the context and nothing is updated.
		if (documentValue == null) {
			context.error("smartdb record not yet selected by pVar " + targetDocumentPVar);
			return;
		}

		// The record is only used here to name the document in the failure message below.
		BinderRecord record = new BinderRecord(documentValue);

		// 実行ユーザーを決定する
		Account user = new CurrentExecutor().getAccount(context);
		// Unlike a missing document, a missing executor is thrown rather than reported through the
		// context.
		if (user == null) {
			throw new IllegalStateException("could not determine update user account");
		}

		// Any exception from the transaction is caught and reported with the record, so handle
		// does not propagate it.
		try {
			SetDocumentDataStatement.setInOneTransaction(new Wf_DocumentUpdate[] { this }, context, user);
		}
		catch (Exception e) {
			context.error("failed to recalc DynaItems in " + record, e);
		}
	}

	/**
	 * {@inheritDoc}<br>
	 * ノードからインスタンスのメンバの値を設定する。
	 * 
	 * @throws WfActionXmlParsingException Node解析時に不正があった場合
	 */
	@Override
	public void load(Node node) throws WfActionXmlParsingException {
		String documentValue = WfActionUtil.getAttributeValueStrictly(node, "document");
		targetDocumentPVar = documentValue;
	}

	@Override
	public String toLocalizedDefinitionHtml() {
		String key = "jp.co.fenritia.hibiki.workflow.smartdb.DocumentRecalcStatement-BODY";
		String msg = WfActionUtil.toLocalizedDefinitionHtmlOfStatement(key,
			WfActionUtil.getWFActionLiteral(targetDocumentPVar));
		return msg;
	}
	
	@Override
	public String getTargetDocumentPVar() {
		return targetDocumentPVar;
	}

	// ドキュメントを読み込み、動的項目を再計算する
	@Override
	public boolean handleDocumentUpdate(Binder binder, DataRecord dr, BinderRecord record, Account user, WorkflowContext context) throws Exception {
		// The document is loaded with the given user's rights, and the result of updateDynaItems
		// is returned unchanged.
		SmartdbUtil util = new SmartdbUtil(user);
		return util.loadDocument(binder, dr).updateDynaItems();
	}

}
