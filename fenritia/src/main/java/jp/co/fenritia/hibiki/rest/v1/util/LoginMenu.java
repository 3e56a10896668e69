/*
 * A Struts action that copies the login and link parameters from the request into request
 * attributes of the same names, substituting a default for each missing or empty value, and then
 * forwards to the "menu" mapping.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.utils.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LoginMenu extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		getParam(request, "name", "");
		getParam(request, "user", "");
		getParam(request, "pass", "");
		getParam(request, "insuite", "http://portal.example");
		getParam(request, "smartdb", "http://portal.example");
		getParam(request, "shoprun", "https://store.example");
		getParam(request, "icp", "https://content.example");
		// With a null default, an absent "auto" parameter sets a null attribute, which the servlet
		// API treats as removing it.
		getParam(request, "auto", null);
		return mapping.findForward("menu");
	}

	private String getParam(HttpServletRequest request, String key,String default_value) {
		String result = request.getParameter(key);
		// An empty value counts as missing, so a request with "insuite=" and no value still gets
		// the default URL.
		if (StringUtils.isEmpty(result)) {
			result = default_value;
		}
		request.setAttribute(key, result);
		return result;
	}
}
