/*
 * Serves binder graph screens: view and refresh run the same data preparation and differ only in
 * the forward they return. _getData marks the form context, records audit entries for the
 * operation and target binder, then runs the inherited list logic to fill the request. The OK
 * result is recorded only after list returns, so if list throws, no result entry is written.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.documentlist.form.DocumentListForm;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GraphAction extends AbstractDocumentList {

	public GraphAction() {
	}
	
	public ActionForward view(
			ActionMapping mapping,
			ActionForm _actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		_getData(mapping, _actionForm, request, response);
		return mapping.findForward("view");
	}
	
	public ActionForward refresh(
			ActionMapping mapping,
			ActionForm _actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		_getData(mapping, _actionForm, request, response);
		return mapping.findForward("refresh");
	}
	
	private void _getData(
	        ActionMapping mapping,
			ActionForm _actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		DocumentListForm actionForm = (DocumentListForm) _actionForm;
		// The context is set before super.list so the inherited listing runs in graph mode.
		actionForm.setContext("viewGraph"); // set context
		
		// set audit values
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "graphView", "BRD");
		// The binder id is recorded as the audit objective as a string, for example binder 42
		// becomes "42".
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
		super.list(mapping, actionForm, request, response);
		// Reached only when super.list completes without throwing.
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
	}

}
