package jp.co.fenritia.insuite.common.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.HibikiActionForm;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionException;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.actions.DispatchAction;

/**
 * Base of the Struts actions: runs the method named by the request parameter of the mapping
 * ("func" when the mapping names none), or defaultFunctionName() when the request names none, for
 * a verified session only. Without a session it returns the forward that starts the login.
 * An ActionErrorException from the method is shown through the "error" forward when the mapping
 * has one.
 */
public abstract class HibikiDispatchAction extends DispatchAction {

	/**
	 * The function run when the request names none.
	 */
	public String defaultFunctionName() {
		return null;
	}

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		try {
			return super.execute(mapping, form, request, response);
		} catch (ActionErrorException e) {
			ActionForward error = mapping.findForward("error");
			if (error == null) {
				throw e;
			}
			ActionMessages errors = new ActionMessages();
			e.addToActionErrorsForProperty(errors, "error");
			saveErrors(request, errors);
			request.setAttribute("actionErrorException", e);
			return error;
		}
	}

	@Override
	protected String getParameter(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		return mapping.getParameter() != null ? mapping.getParameter() : "func";
	}

	@Override
	protected ActionForward dispatchMethod(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response, String name) throws Exception {
		boolean byDefault = false;
		if (StringUtils.isEmpty(name) || "null".equalsIgnoreCase(name)) {
			name = defaultFunctionName();
			byDefault = true;
		}
		if (form instanceof HibikiActionForm) {
			((HibikiActionForm) form).setFunc(name);
		}
		Session session;
		try {
			session = SessionValidator.verifySession(request);
		} catch (ActionErrorException e) {
			throw e;
		} catch (Exception e) {
			if (!(e instanceof SessionException)) {
				log.error("error trying to verify session", e);
				throw new ActionErrorException(e, "error.message.exception", "HBK");
			}
			session = null;
		}
		if (session == null) {
			return mapping.findForward(SessionValidator.startLiaison(request));
		}
		setLocale(request, session.getLocale());
		request.setAttribute("actionForm", form);
		// the actions' checks add their messages to the list kept under "actionMessages"
		ProcessTool.getActionMessages(request);
		beforeDispatch(mapping, form, request, response, name);
		if (byDefault && name != null && !hasMethod(name)) {
			// a default function with no method of its own is the page of the forward of that name
			return mapping.findForward(name);
		}
		return super.dispatchMethod(mapping, form, request, response, name);
	}

	private boolean hasMethod(String name) {
		try {
			getMethod(name);
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/**
	 * Runs after the session check and before the method; subclasses check rights or prepare the
	 * request here.
	 */
	protected void beforeDispatch(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response, String func) {
	}

	/**
	 * The request's own message list ("actionMessages", shared with ProcessTool), so that messages added by several
	 * steps all reach the view whatever the action saves as Struts messages.
	 */
	protected ActionMessages getActionMessages(HttpServletRequest request) {
		return ProcessTool.getActionMessages(request);
	}
}
