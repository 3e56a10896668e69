/*
 * One-method callback taking the same four arguments as Action.execute, returning nothing and
 * declaring no checked exceptions.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public interface Option {

	void executeOptionalMethod(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response);
}
