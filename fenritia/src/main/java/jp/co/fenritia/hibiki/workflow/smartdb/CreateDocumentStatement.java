/*
 * Workflow step that creates a new record in a configured binder as the current executor, falling
 * back to the process starter. It stores "<binderId> <recordId>" in a process variable and links
 * the started process to the new record. load reads the binder id and the variable name from the
 * step's XML attributes, check validates the definition, and handle runs at execution. The stored
 * value has the form that BinderRecord's String constructor parses.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.statement.WfAbstractStatement;
import jp.co.fenritia.hibiki.workflow.role.CurrentExecutor;
import jp.co.fenritia.hibiki.workflow.role.ProcessStarter;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

/**
 * "document-create" steps for creating a new SmartDatabase record and binding it to current process.
 */
public class CreateDocumentStatement extends WfAbstractStatement {

	@Override
	public String getNodeName() {
		return TAG_NAME;
	}
	
	public static final String TAG_NAME = "文書作成";
	
    private static Log log = LogFactory.getLog(CreateDocumentStatement.class);

	private long binderId;
	private String pVarName;		// process variable name to store <binderId> <recordId>
	/**
	 * Not read by load; it can only be set through its setter. When true, newDocument is called
	 * without the create-permission check.
	 */
	private boolean skipCreateDocumentPermissionCheck;

	@Override
	public void handle(WorkflowContext context) {
		
		Account user = new CurrentExecutor().getAccount(context);
		if (user == null) {
			user = new ProcessStarter().getAccount(context);
			context.warn("failed to establish current user, using process starter " + user + " to create smartdb document");
		}
		
		try {
			Binder binder = BRD.getBinderFactory().loadBinder(binderId);
			
			SmartdbUtil util = new SmartdbUtil(user);
			// updateRecord persists the record before its id is read for the variable and the
			// link.
			SmartdbUtil.ExtDocument doc = util.newDocument(binder, !skipCreateDocumentPermissionCheck);
			util.updateRecord(binder, doc);
			
			// For example, binder 12 and new record 345 store "12 345".
			context.setPVarValue(pVarName, binderId + " " + doc.getRecord().getRecordId());
			
			LinkTables.linkProcessToDocument(context.getHibernateSession(), context.getStartedProcess().getId(), 
					binderId, doc.getRecord().getRecordId());
		} catch (ActionErrorException e) {
			// ActionErrorException is logged at info level with the process id and then wrapped.
			// Other runtime exceptions pass through unchanged, and checked ones are wrapped.
			log.info("process " + context.getStartedProcess().getId() + " failed to create a new document in binder " + binderId);
			throw new RuntimeException("failed to create a new document in binder " + binderId, e);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("failed to create a new document in binder " + binderId, e);
		}
	}

	@Override
	public void load(Node node) throws WfActionXmlParsingException {
		this.setBinderId(WfActionUtil.getLongAttributeValueStrictly(node, "binder-id"));
		this.setPVarName(WfActionUtil.getAttributeValueStrictly(node, "name"));
	}
	
	public long getBinderId() {
		return binderId;
	}
	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}
	
	public String getPVarName() {
		return pVarName;
	}
	public void setPVarName(String varName) {
		this.pVarName = varName;
	}
	
	@Override
	public void appendChildNode(Node parent) {
		// Always throws, so this step is never written back as a child node through this method.
		throw new UnsupportedOperationException();
	}

	@Override
	public void check(WorkflowDefinitionContext context) throws ActionErrorException {
		// Passes the variable name with "brd_doc" to Validations.checkPVar, then checks that the
		// binder id exists.
		Validations.checkPVar(context, pVarName, "brd_doc");
		Validations.checkBinderExists(binderId);
	}

	@Override
	public String toLocalizedDefinitionHtml() {
		// The locals shadow the fields. The localized body gets the variable name and the binder
		// id and is wrapped in a span whose class is the fully qualified class name.
		StringBuilder sb = new StringBuilder();
		String messageKeyOfBody ="jp.co.fenritia.hibiki.workflow.smartdb.CreateDocumentStatement-BODY";
		String pVarName = WfActionUtil.getWFActionLiteral(this.pVarName);
		String binderId = WfActionUtil.getWFActionLiteral(Long.toString(this.binderId));
		String MSG_BODY = WfActionUtil.getLocalizedMessage(messageKeyOfBody, pVarName, binderId);
		sb.append("<span class=\""+this.getClass().getName()+"\">\n");
		sb.append(MSG_BODY);
		sb.append("</span>\n");
		return sb.toString();
	}

	public void setSkipCreateDocumentPermissionCheck(boolean b) {
		this.skipCreateDocumentPermissionCheck = b;
	}
}
