/*
 * Entry point of the app module. When the INSUITE_CORE license is missing and
 * hibiki.standalone.use-with-insuite is anything but "true", it forwards to topFrame. Otherwise it
 * redirects to the app list with the my_app search type.
 */
package jp.co.fenritia.hibiki.imp.struts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.license.LicenseManager;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TopPageAction extends HibikiDispatchAction {

	@Override
	public String defaultFunctionName() {
		return "top";
	}

	public ActionForward top(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The flag is compared as the exact string "true"; a missing entry defaults to "true" and
		// so leads to the redirect.
		if (!LicenseManager.getInstance().getLicenseChecker(LicenseManager.CheckFor.INSUITE_CORE).hasLicense()
				&& !Application.getHibikiApplication().getSystemDefault()
						.getString("hibiki.standalone.use-with-insuite", "true").equals("true")) {
			return mapping.findForward("topFrame");
		}

		// AppListForm.setSearchType turns "my_app" into MY_APP. The null return means no forward
		// follows the redirect.
		ResponseWrapper.sendAbsoluteRedirect(response, "IMPAppList.do?searchType=my_app");
		return null;
	}
}
