/*
 * Displays and edits the key and label of one transition arrow in a workflow process definition,
 * as a Struts dispatch action. edit, update and view load the definition held in the session under
 * the form's transaction id through SessionUtil. history instead loads it by process id through
 * ProcessUtil. edit copies the arrow's current key and label into the form for the edit page.
 * update validates the submitted values and writes them into the session copy only when they
 * differ from the current ones. Each handler ends with error key error.invalidSession when no
 * definition is found.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfTransitionArrow;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class ArrowAction extends HibikiDispatchAction
{
	@Override
	public String defaultFunctionName()
	{
		return "view";
	}

	/**
	 * Read-only: unlike edit and update, it does not expose the transaction id to the page.
	 */
	public ActionForward view(final ActionMapping mapping, final ActionForm _form, final HttpServletRequest request,
		final HttpServletResponse response) throws Exception
	{
		final ArrowForm form = (ArrowForm) _form;
		final Session session = SessionValidator.getSession(request);
		final SessionUtil sessionUtil = new SessionUtil(session, form.getTransactionId());
		// 定義情報取得
		final WfProcessDefinitionFacade process = sessionUtil.loadFromSession();
		if (process == null)
			throw new ActionErrorException("error.invalidSession", "Wf");
		final WfTransitionArrow arrow = process.getArrow(form.getArrowId());
		request.setAttribute("arrow", arrow);
		request.setAttribute("processTool", new ProcessTool(session));
		return mapping.findForward("view");
	}

	/**
	 * Needs no transaction id, because the definition comes from ProcessUtil by the form's
	 * processId rather than from the session; it renders the same "view" forward.
	 */
	public ActionForward history(final ActionMapping mapping, final ActionForm _form, final HttpServletRequest request,
		final HttpServletResponse response) throws Exception
	{
		final ArrowForm form = (ArrowForm) _form;
		// 定義情報取得
		final WfProcessDefinitionFacade process = ProcessUtil.loadProcessFacade(form.getProcessId());
		if (process == null)
			throw new ActionErrorException("error.invalidSession", "Wf");
		final WfTransitionArrow arrow = process.getArrow(form.getArrowId());
		request.setAttribute("arrow", arrow);
		request.setAttribute("processTool", new ProcessTool(SessionValidator.getSession(request)));
		return mapping.findForward("view");
	}

	public ActionForward update(final ActionMapping mapping, final ActionForm _form, final HttpServletRequest request,
		final HttpServletResponse response) throws Exception
	{
		final ArrowForm form = (ArrowForm) _form;
		final Session session = SessionValidator.getSession(request);
		final SessionUtil sessionUtil = new SessionUtil(session, form.getTransactionId());
		// Puts the transaction id on the request so the edit page can keep addressing the same
		// session copy of the definition.
		request.setAttribute("transactionId", sessionUtil.getTransactionId());
		// 定義情報取得
		final WfProcessDefinitionFacade process = sessionUtil.loadFromSession();
		if (process == null)
			throw new ActionErrorException("error.invalidSession", "Wf");
		final ActionMessages messages = getActionMessages(request);

		// On failed validation the arrow is left untouched, yet the edit page is still shown with
		// the error messages.
		final boolean valid = validateInput(form, messages);
		if (valid)
		{
			final WfTransitionArrow arrow = process.getArrow(form.getArrowId());
			// Validation has already written the trimmed values into the form, so submitting "a1 "
			// against a stored key "a1" with an unchanged label counts as unchanged. That case
			// adds the arrow.same message and neither saves nor sets refreshProcess.
			if (StringUtils.equals(arrow.getKey(), form.getKey()) && StringUtils.equals(arrow.getLabel(), form.getLabel()))
			{
				messages.add("arrow", new ActionMessage("arrow.same"));
			} else
			{
				// The arrow is changed in place inside the loaded definition, which setToSession
				// then stores back under the same transaction id.
				arrow.setKey(form.getKey());
				arrow.setLabel(form.getLabel());
				sessionUtil.setToSession(process);
				request.setAttribute("refreshProcess", Boolean.TRUE);
			}
		}

		request.setAttribute("process", process);
		// Saves errors and the arrow.same notice alike, so the edit page shows whichever was
		// added.
		saveMessages(request, messages);
		request.setAttribute("processTool", new ProcessTool(session));
		return mapping.findForward("edit");
	}

	/**
	 * Checks the key and the label separately, so one submission can report errors on both fields.
	 * Each trimmed value is written back to the form only when that field passes. Key example:
	 * "_a1" has only allowed characters but starts with '_', so it gets invalidKeyFirstChars.
	 * "a-b" fails on '-' with invalidKeyChars, and then the first-character check is skipped.
	 */
	private boolean validateInput(final ArrowForm form, final ActionMessages messages)
	{
		boolean valid = true;
		final String validFirstChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		final String validChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890_";
		// A null, empty or whitespace-only key becomes null here and is reported as noKey.
		final String key = StringUtils.trimToNull(StringUtil.wtrim(form.getKey()));
		if (key == null)
		{
			messages.add("key", new ActionMessage("arrow.validate.message.noKey"));
			valid = false;
		} else if (key.length() <= 80)
		{
			// Stops at the first character outside letters, digits and '_', so only one
			// invalidKeyChars message is added.
			for (int index = 0; index < key.length(); index++)
				if (validChars.indexOf(key.charAt(index)) < 0)
				{
					messages.add("key", new ActionMessage("Error.message.invalidKeyChars"));
					valid = false;
					break;
				}

			// Reached only when every character passed; key is non-empty here, so charAt(0) is
			// safe.
			if (valid && validFirstChars.indexOf(key.charAt(0)) < 0)
			{
				messages.add("key", new ActionMessage("Error.message.invalidKeyFirstChars"));
				valid = false;
			}
			if (valid)
				form.setKey(key);
		} else
		{
			// Keys of 81 or more characters are rejected before any character check.
			messages.add("key", new ActionMessage("Error.message.stringTooLong"));
			valid = false;
		}
		final String label = StringUtils.trimToNull(StringUtil.wtrim(form.getLabel()));
		if (label == null)
		{
			messages.add("label", new ActionMessage("arrow.validate.message.noLabel"));
			valid = false;
		} else if (label.length() > 80)
		{
			// The label has the same 80-character limit as the key but no character rules.
			messages.add("label", new ActionMessage("Error.message.stringTooLong"));
			valid = false;
		} else
		{
			form.setLabel(label);
		}
		return valid;
	}

	/**
	 * Fills the form from the arrow in the session copy, so the edit page starts from the current
	 * key and label.
	 */
	public ActionForward edit(final ActionMapping mapping, final ActionForm _form, final HttpServletRequest request,
		final HttpServletResponse response) throws Exception
	{
		final ArrowForm form = (ArrowForm) _form;
		final Session session = SessionValidator.getSession(request);
		final SessionUtil sessionUtil = new SessionUtil(session, form.getTransactionId());
		request.setAttribute("transactionId", sessionUtil.getTransactionId());
		// 定義情報取得
		final WfProcessDefinitionFacade process = sessionUtil.loadFromSession();
		if (process == null)
			throw new ActionErrorException("error.invalidSession", "Wf");

		request.setAttribute("process", process);
		final WfTransitionArrow arrow = process.getArrow(form.getArrowId());
		form.setKey(arrow.getKey());
		form.setLabel(arrow.getLabel());
		request.setAttribute("processTool", new ProcessTool(session));
		return mapping.findForward("edit");
	}
}
