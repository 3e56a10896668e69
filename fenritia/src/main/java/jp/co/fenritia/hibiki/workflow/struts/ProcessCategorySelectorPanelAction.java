/*
 * Serves the category selector panel: it reads ids and options from the request, loads the panel
 * from ProcessCategorySelectorPanelManager, and forwards to the edit view.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.workflow.process.ProcessCategorySelectorPanelManager;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProcessCategorySelectorPanelAction extends HibikiDispatchAction {
	
	@Override
	public String defaultFunctionName() {
		return "edit";
	}
	
	public ActionForward edit(
			ActionMapping mapping,
			ActionForm _form,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// id, oldId and lockId must all be present and numeric; a missing or non-numeric value
		// makes Long.parseLong throw NumberFormatException before the panel is loaded.
		long categoryId = Long.parseLong(request.getParameter("id"));
		long oldId = Long.parseLong(request.getParameter("oldId"));
		long lockId = Long.parseLong(request.getParameter("lockId"));

		String searchCondition = request.getParameter("seachCondition");
		String operationMode = request.getParameter("operationMode");
		request.setAttribute("categoryPanel",
				ProcessCategorySelectorPanelManager.loadCategoryPanelInstance(
						categoryId,
						oldId,
						Long.valueOf(lockId),
						searchCondition,
						operationMode));
		return mapping.findForward("edit");
	}
}
