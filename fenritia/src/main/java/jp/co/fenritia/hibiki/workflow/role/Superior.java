/*
 * Resolves a role to the superiors of the accounts that another role yields. By default these are
 * the principal superiors of the previous task's executor. Subclasses choose the source role and
 * the superior type, and all of them share the protected lookup. That lookup queries each source
 * account's superiors relative to the process starter and merges the results. Any lookup warning
 * is passed to the context as an informational message.
 */
package jp.co.fenritia.hibiki.workflow.role;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.soap.DA.API.Hibiki.SDB.WSDL.CustomFunction;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringUtils;

public class Superior implements Role  {

//-------------------------------------------------------------------------------
//public method
//-------------------------------------------------------------------------------

	@Override
	public AccountList toAccountList(WorkflowContext context) {
        return toAccountList(new PreviousTaskExecutor(), context, Account.SuperiorType.PRINCIPAL);
	}

//-------------------------------------------------------------------------------
//protected method
//-------------------------------------------------------------------------------

	protected AccountList toAccountList(Role targetRole, WorkflowContext context, Account.SuperiorType type) {
		AccountList list = new AccountList();
		AccountList sourceList = targetRole.toAccountList(context);
		// The starter is resolved once and then passed to every lookup, along with each source
		// account.
		Account starter = new ProcessStarter().getAccount(context);
		for (Account source : sourceList.getObjectList()) {
			CustomFunction.GetSuperior.Result result = new CustomFunction.GetSuperior().execute(source, starter, type);
			// A warning does not stop resolution; the superiors that were found are still added
			// below.
			if (StringUtils.isNotEmpty(result.warning)) {
                // The warning text, the source name and the joined superior names are XML-escaped
                // before they are placed into the localized message.
                String escapedWarning = StringFormatter.escapeXml(result.warning);
                String escapedSourceName = StringFormatter.escapeXml(source.getName());
                StringBuilder buf = new StringBuilder();
                // Joins the superior names with commas; for example, accounts named A and B give
                // "A,B".
                for (Account a : result.superiors.getObjectList()) {
                    if (buf.length() > 0) buf.append(",");
                    buf.append(a.getName());
                }
                String escapedSuperiorNames = StringFormatter.escapeXml(buf.toString());
                String key = "jp.co.fenritia.hibiki.workflow.role.Superior.warning";
                String msg = Workflow.MESSAGE_TOOL.get(
                        key,
                        "Wf",
                        escapedWarning,
                        escapedSourceName,
                        escapedSuperiorNames);
                context.setInfomationMessage(msg);
			}
            // Superiors are appended in source-account order, and an empty source list yields an
            // empty result.
            list.addAll(result.superiors);
		}
		return list;
	}

	/**
	 * Validation adds no checks for this role or its subclasses.
	 */
	@Override
	public void validate(WorkflowDefinitionContext context, Validator validator, String propertyName) { }
}
