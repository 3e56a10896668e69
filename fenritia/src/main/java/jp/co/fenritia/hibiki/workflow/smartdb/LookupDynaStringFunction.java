/*
 * Evaluates a SmartDB dynamic-change expression against the record that a brd_doc process variable
 * points to and returns the result as a string. load and appendChildNode keep the variable name in
 * the document attribute and the expression in the element text. check validates the expression
 * against the binder at definition time, and getValue runs it against the stored record as the
 * acting user.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.WfStringValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunction;
import jp.co.fenritia.hibiki.workflow.role.CurrentExecutor;
import jp.co.fenritia.hibiki.workflow.role.ProcessStarter;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.struts.action.ActionMessage;
import org.w3c.dom.Node;

/** BRD動的置換対応用WF関数 */
public class LookupDynaStringFunction extends WfAbstractFunction implements WfStringValue {
    public static final String TAG_NAME = "文字列評価式";
    /**
     * Name of the brd_doc process variable holding the record reference string parsed by
     * BinderRecord.
     */
    private String targetDocumentPVar;
    /**
     * Expression text, stored as the element's text content rather than as an attribute.
     */
    private String expression;
    @Override
    public String getNodeName() {
        return TAG_NAME;
    }
    @Override
    public void check(WorkflowDefinitionContext context) throws ActionErrorException {
        WfActionUtil.checkPVar(context, targetDocumentPVar,
            "brd_doc");
        if (Validations.getPVarAndDocumentInfo(
            context.getProcessDefinitionFacade(), targetDocumentPVar) != null) {
            Binder b = Validations.checkBinderExists(context, targetDocumentPVar);
            ActionMessage msg;
            try {
                msg = new SmartdbUtil(null).checkDynaChangeExpression(b, expression);
            } catch (Exception e) {
                throw new ActionErrorException(e,
                    "smartcab.item.DynaChangeableLabel.message.invalidExpression", "CAB");
            }
            if (msg != null) {
                throw new ActionErrorException(msg.getKey(), "CAB", msg.getValues());
            }
        }
    }
    @Override
    public void load(Node node) throws WfActionXmlParsingException {
        targetDocumentPVar = WfActionUtil.getAttributeValueStrictly(node, "document");
        expression = XmlTools.getTextContent(node);
    }

	@Override
	public String getType(WorkflowDefinitionContext context) {
		return "string";
	}
	@Override
	public String getValue(WorkflowContext context) {
        String recordValue = (String) context.getPVarValue(
            "brd_doc", targetDocumentPVar);
        if (recordValue == null) {
            context.error("smartdb record not yet selected by pVar " + targetDocumentPVar);
            return null;
        } else {
            Account user = new CurrentExecutor().getAccount(context);
            // Without a current executor, the process starter's account is used to load the record
            // and evaluate, and a warning records which account ran the expression.
            if (user == null) {
                user = new ProcessStarter().getAccount(context);
                context.warn("failed to establish current user, "
                    + "using process starter " + user + " to execute " + expression);
            }
            BinderRecord record = new BinderRecord(recordValue);
            try {
                SmartdbUtil sdb = new SmartdbUtil(user);
                SmartdbUtil.ExtDocument doc = record.loadDocument(sdb, user);
                return doc.evaluateDynaChangeExpressionAsString(expression);
            } catch (Exception e) {
                context.error("failed to evaluate " + expression
                    + " in " + record, e);
            }
        }
        return "";
	}
   public void appendChildNode(Node parent) {
        Node myNode = WfActionUtil.appendChildNode(parent, getNodeName(), null);
        WfActionUtil.appendAttributeToNode(myNode, "document", targetDocumentPVar);
        // Writes the variable as an attribute and the expression as text, matching what load
        // reads.
        XmlTools.setTextContent(myNode, expression);
    }


	@Override
    public String toLocalizedDefinitionHtml() {
		return WfActionUtil.toLocalizedDefinitionHtmlOfStatement(
				"jp.co.fenritia.hibiki.workflow.smartdb.LookupDynaStringFunction-BODY",
				new Object[] {
					WfActionUtil.getWFActionLiteral(targetDocumentPVar),
					WfActionUtil.getWFActionLiteral(expression) });
    }


}
