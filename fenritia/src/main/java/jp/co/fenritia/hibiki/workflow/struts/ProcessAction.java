/*
 * Serves the process definition screens as a Struts dispatch action, with show as the default
 * function. Read functions resolve a revision either from the database or from the facade held in
 * the session, check view rights, and forward to a page. Editing functions on activities and
 * arrows pass the facade around through SessionUtil, keyed by the form's transaction id, so each
 * request continues where the previous one left off. Persisting functions record audit operation,
 * objective and revision on the request before acting and the result afterwards. After writing,
 * they usually put the facade into a fresh transaction slot and hand its id to the page. Result
 * messages for frame pages go into one shared session attribute; a later flow or frames request
 * reads them and then removes them.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig.AuditField;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.WfActivity_Null;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.WfTransitionArrow;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.util.WfAccountUtil;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Struts dispatch action for process definition screens. Editing steps load the draft facade from
 * the session slot named by the transaction id, change it, and write it back. Only save, publish,
 * open, close, delete, engage, copy and the first edit write to the database.
 */
public class ProcessAction extends HibikiDispatchAction {

	/**
	 * Request attribute set to true by every function that writes to the database (save, publish,
	 * open, close, delete, engage, copy), so the rendered page can react to a stored change.
	 */
	private static final String REFRESH_OPENER_WINDOW = "refreshOpenerWindow";

	/**
	 * Used both as a request parameter and as a request attribute. It is set to TRUE when the
	 * focused item in the right pane changes, or passed through when a request carries the
	 * parameter value "true".
	 */
	private static final String RELOAD_RIGHT_URL = "reloadRightUrl";

	/**
	 * Request attribute carrying the id of the session slot that holds the facade. The page sends
	 * it back in the form, and that is how the next request reaches the same facade.
	 */
	private static final String TRANSACTION_ID = "transactionId";

	/**
	 * Request attribute with the facade the page renders. It is normally non-null, but the frames
	 * footer path can set it to null when the saved revision is gone.
	 */
	private static final String PROCESS = "process";

	/**
	 * A single session attribute shared by all windows of the session. Each save replaces the
	 * previous messages rather than adding to them.
	 */
	private static final String ACTION_MESSAGE_IN_SESSION = "actionMessagesInSession";

	/**
	 * Request attribute holding a ProcessTool built from the current session. The page templates
	 * use it under this name.
	 */
	private static final String PROCESS_TOOL = "processTool";

	@Override
	public String defaultFunctionName() {
		// When the request names no function, the dispatch falls back to show.
		return "show";
	}

	/**
	 * Looks the name up by exact, case-sensitive comparison and returns null for no match, where
	 * valueOf would throw. With "DRAFT" it returns DRAFT. With "draft", an empty string or null it
	 * returns null, because no constant name equals those.
	 */
	private static WfProcessDefinition.RevisionStatus toRevisionStatus(String name) {
		for (WfProcessDefinition.RevisionStatus s : WfProcessDefinition.RevisionStatus.values()) {
			if (s.name().equals(name)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * プロセスの表示
	 */
	public ActionForward show(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response)
			throws IOException, RoleException, Exception {
		// Resolves a revision, sends drafts to edit or view, records audit values, checks view
		// rights, loads the facade and warns about conflicts. The facade is then placed in a new
		// session slot so the frame pages can find it by transaction id.
		ProcessForm form = (ProcessForm) actionForm;
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		Account user = SessionValidator.getAccount(request);
		WfProcessDefinition def = null;

		// With no or an unknown revision status, the latest revision is shown and the draft is used
		// only when no latest exists. An explicit DRAFT or LATEST loads only that revision.
		if (form.getRevisionStatus() == null || toRevisionStatus(form.getRevisionStatus()) == null) {
			// Passing a null number or an unknown status string therefore still shows the
			// published revision whenever one exists.
			def = man.loadLatestRevision(form.getNumber());

			if (def == null) {
				def = man.loadDraftedRevision(form.getNumber());
			}
		} else {
			// valueOf cannot throw here, because toRevisionStatus has already matched this exact
			// name to a constant.
			if (WfProcessDefinition.RevisionStatus.DRAFT == WfProcessDefinition.RevisionStatus.valueOf(form
					.getRevisionStatus())) {
				def = man.loadDraftedRevision(form.getNumber());
			} else if (WfProcessDefinition.RevisionStatus.LATEST == WfProcessDefinition.RevisionStatus.valueOf(form
					.getRevisionStatus())) {
				def = man.loadLatestRevision(form.getNumber());
			}
		}

		// This covers both an unknown number and a requested revision kind that does not exist,
		// for example revisionStatus=LATEST on a definition that has only a draft.
		if (def == null) {
			throw new ActionErrorException("error.noProcess",
					"Wf");
		}

		// A draft is never rendered here. Editors are redirected to the edit function, viewers to
		// the view function, and anyone else is refused.
		if (def.getRevisionStatus() == WfProcessDefinition.RevisionStatus.DRAFT) {
			// Edit rights are tested first, so a user who can both edit and view a draft always
			// lands on the edit function.
			if (ProcessAuthorityManager.canEditDefinition(def, user)) {
				ResponseWrapper.sendAbsoluteRedirect(response, "WfProcess.do?func=edit"
						+ "&number=" + form.getNumber()
						+ "&revisionStatus=" + WfProcessDefinition.RevisionStatus.DRAFT.name());
				// Returning null tells Struts that the response is already complete, so no forward
				// is rendered after the redirect.
				return null;
			} else if (ProcessAuthorityManager.canViewDefinition(def, user)) {
				ResponseWrapper.sendAbsoluteRedirect(response, "WfProcess.do?func=view"
						+ "&number=" + form.getNumber()
						+ "&revisionStatus=" + WfProcessDefinition.RevisionStatus.DRAFT.name());
				return null;
			} else {
				throw new ActionErrorException("process.error.definition.accessDenied.view",
						"Wf");
			}
		}

		// Operation, objective and revision are recorded before the permission check, so a refused
		// request still has them in the audit record.
		AuditUtil.setAuditValueToRequest(request, AuditField.operation, "procDefView",
				"Wf");
		AuditUtil.setAuditValueToRequest(request, AuditField.objective, String.valueOf(form.getNumber()),
				"Wf");
		AuditUtil.setAuditValueToRequest(request, AuditField.revision, String.valueOf(def.getRevision()),
				"Wf");

		// The audit values above are already on the request, so a refusal here is logged against
		// this process number and revision.
		if (!ProcessAuthorityManager.canViewDefinition(def, user)) {
			throw new ActionErrorException("process.error.definition.accessDenied.view",
					"Wf");
		}

		// The facade is built only after the rights check, so a refused request does not load the
		// full definition.
		WfProcessDefinitionFacade processFacade = man.loadFacade(def);

		// These messages belong to the request. They are later moved into the session for the flow
		// frame.
		ActionMessages messages = this.getActionMessages(request);
		// The conflict warning applies only to a published, open latest revision. A SQL failure is
		// only printed and does not block the view.
		if (def.getRevisionStatus() == WfProcessDefinition.RevisionStatus.LATEST
				&& def.getOpenStatus() == WfProcessDefinition.OpenStatus.OPENED) {
			try {

				// A false result means the definition has no row in the process-to-accounts table
				// (see checkConflictData).
				if (!checkConflictData(processFacade, user)) {
					log.warn("latest process definition [" + processFacade.getNumber() + "] has data confliction.");
					messages.add("flow", new ActionMessage("process.edit.alert.publishDefinitionConflictData2"));
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// The view page renders this facade, and the same object is stored in the session slot
		// below.
		request.setAttribute(PROCESS, processFacade);

		Session session = SessionValidator.getRequestSession();
		// The messages go to the session rather than the request because the view is a frame page.
		// The flow frame reads them later and then clears them.
		saveMessagesToSession(session, messages);

		// Session に保存
		SessionUtil sessionUtil = new SessionUtil(
				session,
				null);
		// A SessionUtil built with a null id allocates a new transaction slot, so every show
		// starts its own context, separate from other open windows.
		request.setAttribute(TRANSACTION_ID,
				sessionUtil.getTransactionId());
		// Later frame requests such as frames, flow or showSession read this facade back by the
		// transaction id placed on the request above.
		sessionUtil.setToSession(processFacade);

		// The OK result is set last, so it is recorded only when no earlier step threw.
		AuditUtil.setAuditValueToRequest(request, AuditField.result, AuditBean.OperationResult.OK,
				"Wf");

		return mapping.findForward("view");
	}

	/**
	 * プロセスの表示（セッションに保存されているキーを使って検索）
	 */
	public ActionForward showSession(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Renders a page purely from the facade in the session slot named by the form's
		// transaction id. No database access happens, and the form's mode picks the forward.
		ProcessForm form = (ProcessForm) actionForm;

		Session session = SessionValidator.getSession(request);
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		request.setAttribute(TRANSACTION_ID,
				sessionUtil.getTransactionId());
		// A null here means the slot was never filled or belongs to another session context, which
		// is reported as error.noProcess.
		WfProcessDefinitionFacade processFacade = sessionUtil.loadFromSession();
		if (processFacade == null) {
			throw new ActionErrorException("error.noProcess",
					"Wf");
		} else if (!ProcessAuthorityManager.canViewDefinition(processFacade,
				SessionValidator.getAccount(request))) {
			throw new ActionErrorException("process.error.definition.accessDenied.view",
					"Wf");
		}
		request.setAttribute(PROCESS, processFacade);
		request.setAttribute(TRANSACTION_ID,
				sessionUtil.getTransactionId());

		// The form's mode is used directly as the forward name.
		return mapping.findForward(form.getMode());
	}

	/**
	 * プロセスの編集
	 */
	public ActionForward edit(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Edit prefers the facade already in the session slot, so a page reload keeps unsaved
		// edits. Only when the slot is empty does it go to the database, under a per-number lock.
		ProcessForm form = (ProcessForm) actionForm;

		Session session = SessionValidator.getSession(request);
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		request.setAttribute(TRANSACTION_ID,
				sessionUtil.getTransactionId());
		Account user = SessionValidator.getAccount(request);
		// The operation is recorded before anything can fail, so every outcome of this request is
		// audited as procDefDraftEdit.
		AuditUtil.setAuditValueToRequest(request, AuditField.operation, "procDefDraftEdit",
				"Wf");

		WfProcessDefinitionFacade processFacade = sessionUtil.loadFromSession();
		if (processFacade == null) {
			// The lock is per process number, so two users opening edit at once cannot both create
			// a draft from the latest revision. It is released in finally, including when no
			// definition exists.
			ReadWriteLock lock = Application.getHibikiApplication().getLockManager()
					.getLock("editProcessDef_" + form.getNumber());
			lock.lock();
			try {
				// An existing draft is taken as-is, with no rights check here. The check after the
				// facade is stored covers this path and the session path alike.
				WfProcessDefinition def = man.loadDraftedRevision(form.getNumber());
				// With no draft, the latest revision is saved as a new draft and editing continues
				// on that. With neither a draft nor a latest revision, the request fails with
				// error.noProcess.
				if (def == null) {
					def = man.loadLatestRevision(form.getNumber());
					if (def == null) {
						throw new ActionErrorException("error.noProcess",
								"Wf");
					}
					// Edit rights are checked before saveAsDraftedRevision, so a user without
					// rights never causes a draft to be written.
					if (!ProcessAuthorityManager.canEditDefinition(def, user)) {
						throw new ActionErrorException("process.error.definition.accessDenied",
								"Wf");
					}
					man.saveAsDraftedRevision(def, user);
				}
				// This runs inside the lock, so the facade is built from the draft state this
				// request saw or created.
				processFacade = man.loadFacade(def);
			} finally {
				lock.unlock();
			}
		}
		// The objective and revision come from the facade, which may be the session copy or the
		// newly built one.
		AuditUtil.setAuditValueToRequest(request, AuditField.objective, String.valueOf(processFacade.getNumber()),
				"Wf");
		AuditUtil.setAuditValueToRequest(request, AuditField.revision, String.valueOf(processFacade.getRevision()),
				"Wf");
		request.setAttribute(PROCESS, processFacade);
		// The facade is stored before the rights check below. A refusal therefore still leaves the
		// facade in the slot.
		sessionUtil.setToSession(processFacade);

		// 権限チェック
		WfProcessDefinition processRefresh = man.loadRefreshedDefinition(processFacade.getProcessDefinition());
		// Rights are checked on the definition returned by loadRefreshedDefinition, not on the
		// facade in the session, and a failure produces the generic accessDenied key.
		if (!ProcessAuthorityManager.canEditDefinition(processRefresh, user)) {
			throw new ActionErrorException("process.error.definition.accessDenied",
					"Wf");
		}
		AuditUtil.setAuditValueToRequest(request, AuditField.result, AuditBean.OperationResult.OK,
				"Wf");

		return mapping.findForward("edit");
	}

	/**
	 * プロセス情報を表示
	 */
	public ActionForward view(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Uses the quick loader, so a session facade that matches the form number and status is
		// shown without a database read. On a mismatch, the slot is refreshed.
		ProcessForm form = (ProcessForm) actionForm;
		Session session = SessionValidator.getSession(request);
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		request.setAttribute(TRANSACTION_ID,
				sessionUtil.getTransactionId());
		Account user = SessionValidator.getAccount(request);
		WfProcessDefinitionFacade facade = loadQuickProcessFacade(
				sessionUtil,
				form);
		AuditUtil.setAuditValueToRequest(request, AuditField.operation, "procDefView",
				"Wf");

		// This function reports a missing definition with error.noProcessDefinition, whereas show
		// and showSession use error.noProcess.
		if (facade == null) {
			throw new ActionErrorException("error.noProcessDefinition",
					"Wf");
		}
		AuditUtil.setAuditValueToRequest(request, AuditField.objective, String.valueOf(facade.getNumber()),
				"Wf");
		AuditUtil.setAuditValueToRequest(request, AuditField.revision, String.valueOf(facade.getRevision()),
				"Wf");
		// View rights are checked on the loaded facade after the audit objective and revision are
		// set, so a refused request is still attributed to this definition.
		if (!ProcessAuthorityManager.canViewDefinition(facade, user)) {
			throw new ActionErrorException("process.error.definition.accessDenied.view",
					"Wf");
		}
		AuditUtil.setAuditValueToRequest(request, AuditField.result, AuditBean.OperationResult.OK,
				"Wf");
		request.setAttribute(PROCESS, facade);
		request.setAttribute(TRANSACTION_ID,
				sessionUtil.getTransactionId());
		// A fresh ProcessTool is built per request from the current session, not kept between
		// requests.
		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));

		return mapping.findForward("view");
	}

	/**
	 * プロセス情報の更新処理
	 */
	public ActionForward doCommit(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// On a failed check, the draft stays unsaved in its slot and the flow page shows the
		// messages. On success, the draft is written, reloaded, and moved to a new slot.
		ProcessForm form = (ProcessForm) actionForm;
		ActionMessages messages = this.getActionMessages(request);
		Session session = SessionValidator.getSession(request);
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		request.setAttribute(TRANSACTION_ID,
				sessionUtil.getTransactionId());
		// Saving always works on the draft revision held in the session under this transaction id.
		WfProcessDefinitionFacade process = sessionUtil.loadProcessFacade(form.getNumber(),
				WfProcessDefinition.RevisionStatus.DRAFT);
		AuditUtil.setAuditValueToRequest(request, AuditField.operation, "procDefDraftSave",
				"Wf");
		AuditUtil.setAuditValueToRequest(request, AuditField.objective, String.valueOf(process.getNumber()),
				"Wf");
		AuditUtil.setAuditValueToRequest(request, AuditField.revision, String.valueOf(process.getRevision()),
				"Wf");

		// 基本設定値のチェック
		String forward;
		// A false result forwards to flow without saving. Any messages added by the check are
		// shown there through the session.
		if (!validateProcessDefinition(process, messages)) {
			forward = "flow";
		} else { // チェックが成功した場合

			Account user = SessionValidator.getAccount(request);
			WfProcessDefinitionManager man = new WfProcessDefinitionManager();

			// 権限チェック
			WfProcessDefinition processRefresh = man.loadRefreshedDefinition(process.getProcessDefinition());
			// Rights are checked against the refreshed definition immediately before the write, so
			// the save is refused if rights were removed while the draft was being edited.
			if (!ProcessAuthorityManager.canEditDefinition(processRefresh, user)) {
				throw new ActionErrorException("process.error.definition.accessDenied",
						"Wf");
			}

			// DB への保存処理
			man.saveAsDraftedRevision(process, user);
			log.info("draft process definition [" + process.getNumber() + "] saved successfully.");
			// 新 TransactionId 作成
			request.removeAttribute(TRANSACTION_ID);
			sessionUtil = new SessionUtil(
					session,
					null);
			request.setAttribute(TRANSACTION_ID,
					sessionUtil.getTransactionId());

			// 保存したデータを再取得
			WfProcessDefinition def = man.loadDraftedRevision(process.getNumber());
			if (def == null) {
				throw new IllegalStateException("draft process definition not found for: " + process.getNumber());
			}
			process = man.loadFacade(def);

			// Session にも保存
			sessionUtil.setToSession(process);

			AuditUtil.setAuditValueToRequest(request, AuditField.result, AuditBean.OperationResult.OK,
					"Wf");

			messages.add("flow", new ActionMessage("process.edit.message.saveDraftDefinitionSuccessful"));

			// Tells the page that a database change happened after the draft was saved.
			request.setAttribute(REFRESH_OPENER_WINDOW, true);

			forward = "view";
		}

		// Both branches reach this point. On a failed check it is the unsaved session facade that
		// is rendered.
		request.setAttribute(PROCESS, process);
		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));
		// The messages go to the session because the flow frame reads them in a separate request.
		saveMessagesToSession(session, messages);

		return mapping.findForward(forward);
	}

	/**
	 * プロセスの設定値のチェック
	 * 
	 * @return true: 成功 false: 失敗
	 */
	private boolean validateProcessDefinition(
			WfProcessDefinitionFacade process,
			ActionMessages messages) {
		return true;
	}

	/**
	 * プロセスの編集画面のタブ用フレームページへ遷移
	 */
	public ActionForward frames(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Serves the frame pages of the editor from the session facade only. The forward parameter
		// chooses the page, and for flow and footer it also triggers extra work.
		ProcessForm form = (ProcessForm) actionForm;
		Session session = SessionValidator.getSession(request);
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		request.setAttribute(TRANSACTION_ID,
				sessionUtil.getTransactionId());
		// Unlike flow, frames never falls back to the database. An empty slot is an error.
		WfProcessDefinitionFacade process = sessionUtil.loadFromSession();
		if (process == null) {
			throw new ActionErrorException("error.noProcessDefinition",
					"Wf");
		}

		// The flag is passed through only for the exact parameter value "true". Other values,
		// including "TRUE", leave the attribute unset.
		if (StringUtils.equals(
				request.getParameter(RELOAD_RIGHT_URL),
				"true")) {
			request.setAttribute(RELOAD_RIGHT_URL,
					Boolean.TRUE);
		}

		request.setAttribute(PROCESS, process);

		// The forward parameter selects both the target page and the extra work: "flow" consumes
		// the messages saved in the session, "footer" replaces the session copy with the saved
		// one.
		String forward = request.getParameter("forward");

		// セッションに保存されている ActionMessage 情報をロード
		if (StringUtils.equals(
				forward,
				"flow")) {
			// The saved messages are added to the messages already on the request, and the session
			// copy is removed, so they are shown only once.
			ActionMessages savedMessages = loadMessagesFromSession(session);
			if (savedMessages != null) {
				ActionMessages messages = this.getActionMessages(request);
				messages.add(savedMessages);
				saveMessages(
						request,
						messages);

				// セッションに保存されている ActionMessage 情報を削除
				clearMessagesInSession(session);
			}
		}

		if (StringUtils.equals(
				forward,
				"footer")) {
			// Footer は DB に保存済みのプロセスを反映
			WfProcessDefinitionManager man = new WfProcessDefinitionManager();
			WfProcessDefinition def = null;
			// The revision kind to reload is taken from the session facade. A draft session copy
			// is compared with the saved draft, and anything else with the saved latest revision.
			if (process.getRevisionStatus() == WfProcessDefinition.RevisionStatus.DRAFT) {
				def = man.loadDraftedRevision(process.getNumber());
			} else {
				def = man.loadLatestRevision(process.getNumber());
			}
			// The footer shows what is saved in the database, not unsaved edits in the session. If
			// that revision no longer exists the attribute is set to null.
			request.setAttribute(PROCESS, def == null ? null : man.loadFacade(def));
		}
		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));

		// The forward parameter is used directly as the forward name, so only names mapped for
		// this action render a page.
		return mapping.findForward(forward);
	}

	/**
	 * セッションからを読み込み、セッションに存在しない場合、DB から情報を読み込む
	 */
	private WfProcessDefinitionFacade loadProcessFacade(
			SessionUtil sessionUtil,
			ProcessForm form) throws Exception {
		// In history mode the facade comes from the started process identified by processId. In
		// every other mode it comes from SessionUtil using the form's number and raw revision
		// status string.
		WfProcessDefinitionFacade facade;

		// 履歴から実行中プロセスを参照するモード
		if (StringUtils.equals(
				form.getMode(),
				"history")) {
			// This path ignores the transaction slot and the form number, so a history view shows
			// the definition bound to the running process.
			facade = ProcessUtil.loadProcessFacade(form.getProcessId());
		} else {
			facade = sessionUtil.loadProcessFacade(form.getNumber(),
					form.getRevisionStatus());
		}

		return facade;
	}

	/**
	 * セッションからを読み込み、セッションに存在しない、またはセッションキーと不一致の場合、DB から情報を読み込む
	 */
	private WfProcessDefinitionFacade loadQuickProcessFacade(
			SessionUtil sessionUtil,
			ProcessForm form) throws Exception {
		// A form number of 0 accepts whatever facade is in the session. Otherwise the number must
		// match, and so must the revision status when one is given. Any mismatch reloads from the
		// database and overwrites the session copy.
		WfProcessDefinitionFacade facade = sessionUtil.loadFromSession();
		if (facade != null) {
			boolean ok = true;

			// For example, form number 12 with revisionStatus DRAFT against a session facade for
			// 12 at LATEST fails the status test and reloads. With an empty revisionStatus the
			// same facade would be accepted.
			if (form.getNumber() == 0) {
				// A zero number skips every check, so callers that pass no number still get
				// whatever facade the slot holds.
				;
			} else {
				if (form.getNumber() != facade.getNumber()) {
					ok = false;
				} else {
					if (StringUtils.isNotEmpty(form.getRevisionStatus())
							&& !StringUtils.equals(
									form.getRevisionStatus(),
									facade.getRevisionStatus().name())) {
						ok = false;
					}
				}
			}

			if (ok) {
				return facade;
			}
		}

		facade = loadProcessFacade(
				sessionUtil,
				form);
		// The reloaded facade replaces the slot contents, so the next quick load with the same
		// form values matches without another read.
		sessionUtil.setToSession(facade);

		return facade;
	}

	/**
	 * プロセスの編集画面 フロー部分
	 */
	public ActionForward flow(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Renders the flow frame. It uses loadProcessFacade rather than the quick loader, so
		// history mode can show the definition of a running process.
		ProcessForm form = (ProcessForm) actionForm;

		Session session = SessionValidator.getSession(request);
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		request.setAttribute(TRANSACTION_ID,
				sessionUtil.getTransactionId());
		WfProcessDefinitionFacade process = loadProcessFacade(
				sessionUtil,
				form);
		if (process == null) {
			throw new ActionErrorException("error.noProcessDefinition",
					"Wf");
		}
		
		Account user = SessionValidator.getAccount(request);
		// When the process id names a started process, only instance view rights are checked.
		// Without one, either view or edit rights on the definition are enough.
		WfStartedProcess processIns = ProcessUtil.getStartedProcessInfo(form.getProcessId());
		// getStartedProcessInfo is consulted with the raw processId, and a null result means no
		// started process, so the definition checks apply.
		if (processIns == null) {
			// Edit rights alone are enough here, so a user who may edit but not view a definition
			// can still see its flow.
			if (!ProcessAuthorityManager.canViewDefinition(process, user)
					&& !ProcessAuthorityManager.canEditDefinition(process, user)) {
				throw new ActionErrorException("process.error.definition.accessDenied.view",
						"Wf");
			}
		} else {
			if (!ProcessAuthorityManager.canViewInstance(processIns, user)) {
				throw new ActionErrorException("process.error.instance.accessDenied.view",
						"Wf");
			}
		}
		
		request.setAttribute(PROCESS, process);

		if (StringUtils.equals(
				request.getParameter(RELOAD_RIGHT_URL),
				"true")) {
			request.setAttribute(RELOAD_RIGHT_URL,
					Boolean.TRUE);
		}

		// セッションに保存されている ActionMessage 情報をロード
		ActionMessages messages = loadMessagesFromSession(session);
		if (messages != null) {
			saveMessages(
					request,
					messages);

			// セッションに保存されている ActionMessage 情報を削除
			clearMessagesInSession(session);
		}

		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));

		return mapping.findForward("flow");
	}

	/**
	 *　印刷ページ
	 */
	public ActionForward print(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Print goes through the same loading path as flow, including history mode, but always
		// checks definition view rights.
		ProcessForm form = (ProcessForm) actionForm;
		Session session = SessionValidator.getSession(request);
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		request.setAttribute(TRANSACTION_ID,
				sessionUtil.getTransactionId());
		WfProcessDefinitionFacade process = loadProcessFacade(
				sessionUtil,
				form);
		if (process == null) {
			throw new ActionErrorException("error.noProcessDefinition",
					"Wf");
		} else if (!ProcessAuthorityManager.canViewDefinition(process,
				SessionValidator.getAccount(request))) {
			throw new ActionErrorException("process.error.definition.accessDenied.view",
					"Wf");
		}

		// Print reuses the view mode with both print flags set, after the same view-permission
		// check as view.
		form.setMode("view");
		// The two print flags are set on the form, which the print page receives as the Struts
		// form bean.
		form.setDoPrint(true);
		form.setPrintPage(true);
		request.setAttribute(PROCESS, process);
		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));

		return mapping.findForward("print");
	}

	/**
	 * アクティビティの追加
	 */
	public ActionForward addActivity(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Every editing function below follows the same pattern. It fetches the DRAFT facade for
		// the form's number, refuses a missing facade or missing edit rights, changes the facade
		// in memory, and writes it back to the same slot.
		ProcessForm form = (ProcessForm) actionForm;

		Session session = SessionValidator.getSession(request);
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		request.setAttribute(TRANSACTION_ID,
				sessionUtil.getTransactionId());
		// Editing always targets the DRAFT revision, whatever revisionStatus the form carries.
		WfProcessDefinitionFacade process = sessionUtil.loadProcessFacade(form.getNumber(),
				WfProcessDefinition.RevisionStatus.DRAFT);
		if (process == null) {
			throw new ActionErrorException("error.noProcessDefinition",
					"Wf");
		} else if (!ProcessAuthorityManager.canEditDefinition(process,
				SessionValidator.getAccount(request))) {
			throw new ActionErrorException("process.error.definition.accessDenied.edit",
					"Wf");
		}

		// A new activity of the WfActivity_Null type is inserted at the form index and becomes the
		// focused item in the right pane.
		WfActivityDefinition activity = process.addActivity(
				form.getIndex(),
				WfActivity_Null.class);

		// Writing back to the same slot makes the next request with this transaction id see the
		// new activity. Nothing reaches the database until doCommit.
		sessionUtil.setToSession(process);

		// 画面に渡す ID のセット
		form.setFocus("activity");
		// The new activity's id is only available after addActivity has created it, so focus is
		// set afterwards.
		form.setFocusId(activity.getId());

		// The right pane is reloaded so that it shows the new activity's settings.
		request.setAttribute(
				RELOAD_RIGHT_URL,
				Boolean.TRUE);
		request.setAttribute(PROCESS, process);
		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));

		return mapping.findForward("flow");
	}
	
	/**
	 * アクティビティのコピー
	 */
	public ActionForward copyActivity(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ProcessForm form = (ProcessForm) actionForm;

		Session session = SessionValidator.getSession(request);
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		request.setAttribute(TRANSACTION_ID,
				sessionUtil.getTransactionId());
		WfProcessDefinitionFacade process = sessionUtil.loadProcessFacade(form.getNumber(),
				WfProcessDefinition.RevisionStatus.DRAFT);
		if (process == null) {
			throw new ActionErrorException("error.noProcessDefinition",
					"Wf");
		} else if (!ProcessAuthorityManager.canEditDefinition(process,
				SessionValidator.getAccount(request))) {
			throw new ActionErrorException("process.error.definition.accessDenied.edit",
					"Wf");
		}

		// The copy becomes the focused item, and the right pane is reloaded to show it.
		WfActivityDefinition copied = process.copyActivity(form.getActivityId());		

		// 画面に渡す ID のセット
		form.setFocus("activity");
		form.setFocusId(copied.getId());

		request.setAttribute(RELOAD_RIGHT_URL, Boolean.TRUE);
		
		sessionUtil.setToSession(process);

		request.setAttribute(PROCESS, process);
		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));

		return mapping.findForward("flow");
	}

	/**
	 * アクティビティの削除
	 */
	public ActionForward removeActivity(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ProcessForm form = (ProcessForm) actionForm;
		Session session = SessionValidator.getSession(request);
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		request.setAttribute(TRANSACTION_ID,
				sessionUtil.getTransactionId());
		WfProcessDefinitionFacade process = sessionUtil.loadProcessFacade(form.getNumber(),
				WfProcessDefinition.RevisionStatus.DRAFT);
		if (process == null) {
			throw new ActionErrorException("error.noProcessDefinition",
					"Wf");
		} else if (!ProcessAuthorityManager.canEditDefinition(process,
				SessionValidator.getAccount(request))) {
			throw new ActionErrorException("process.error.definition.accessDenied.edit",
					"Wf");
		}

		// The activity id string is parsed with Long.valueOf, so a non-numeric id throws
		// NumberFormatException before anything changes.
		WfActivityDefinition activity = process.getActivity(Long.valueOf(form.getActivityId()));
		// The index is taken before the removal, because indexOf no longer finds the activity
		// afterwards and the old slot is needed to pick the next focus.
		int index = process.getActivityUnmodifiableList().indexOf(activity);

		process.removeActivity(activity);

		// The removal is written back to the slot before the focus is worked out, so the focus
		// logic only reads the list.
		sessionUtil.setToSession(process);
		request.setAttribute(PROCESS, process);

		// 削除したアクティビティにフォーカスがある場合
		if ("activity".equals(form.getFocus()) && form.getFocusId() == activity.getId().longValue()) {
			// 同じ index を使う（削除後は次の activity がその位置に来る）
			WfActivityDefinition focus = process.getActivityUnmodifiableList().get(index);
			// 最後（End）の場合、一つ上を使う
			if (focus.isEndActivity()) {
				// Example with the list Start, A, B, End and B focused at index 2: after removal,
				// index 2 holds End, so focus moves to index 1, which is A. If A was the only
				// activity, index 1 is End and index 0 is Start, so focus falls back to the basic
				// tab.
				focus = process.getActivityUnmodifiableList().get(index - 1);
				if (focus.isStartActivity()) {
					focus = null;
				}
			}

			if (focus != null) {
				form.setFocusId(focus.getId());
			} else {
				// The basic tab shows the process itself, so no item id is needed and 0 is stored.
				form.setFocus("basic");
				form.setFocusId(0L);
			}

			// The right pane is reloaded only when the focus moved. Removing an unfocused activity
			// leaves the right pane as it is.
			request.setAttribute(
					RELOAD_RIGHT_URL,
					Boolean.TRUE);
		}

		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));

		return mapping.findForward("flow");
	}

	/**
	 * アクティビティの順番を上へ移動
	 */
	public ActionForward moveUpActivity(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ProcessForm form = (ProcessForm) actionForm;

		Session session = SessionValidator.getSession(request);
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		request.setAttribute(TRANSACTION_ID,
				sessionUtil.getTransactionId());
		WfProcessDefinitionFacade process = sessionUtil.loadProcessFacade(form.getNumber(),
				WfProcessDefinition.RevisionStatus.DRAFT);
		if (process == null) {
			throw new ActionErrorException("error.noProcessDefinition",
					"Wf");
		} else if (!ProcessAuthorityManager.canEditDefinition(process,
				SessionValidator.getAccount(request))) {
			throw new ActionErrorException("process.error.definition.accessDenied.edit",
					"Wf");
		}

		WfActivityDefinition activity = process.getActivity(Long.valueOf(form.getActivityId()));
		// indexOf returns -1 for an activity not in the list. Then both indexes passed to
		// swapActivity are out of range.
		int index = process.getActivityUnmodifiableList().indexOf(activity);
		// swapActivity reports whether the order changed. For the first activity the target index
		// is -1. The session is written only on a real change.
		boolean modified = process.swapActivity(
				index,
				index - 1);

		// Skipping the write leaves the slot unchanged when the activity is already at the top.
		if (modified) {
			sessionUtil.setToSession(process);
		}

		request.setAttribute(PROCESS, process);
		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));

		return mapping.findForward("flow");
	}

	/**
	 * アクティビティの順番を下へ移動
	 */
	public ActionForward moveDownActivity(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ProcessForm form = (ProcessForm) actionForm;

		Session session = SessionValidator.getSession(request);
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		request.setAttribute(TRANSACTION_ID,
				sessionUtil.getTransactionId());
		WfProcessDefinitionFacade process = sessionUtil.loadProcessFacade(form.getNumber(),
				WfProcessDefinition.RevisionStatus.DRAFT);
		if (process == null) {
			throw new ActionErrorException("error.noProcessDefinition",
					"Wf");
		} else if (!ProcessAuthorityManager.canEditDefinition(process,
				SessionValidator.getAccount(request))) {
			throw new ActionErrorException("process.error.definition.accessDenied.edit",
					"Wf");
		}

		WfActivityDefinition activity = process.getActivity(Long.valueOf(form.getActivityId()));
		// The position is taken from the same unmodifiable list that swapActivity reorders.
		int index = process.getActivityUnmodifiableList().indexOf(activity);
		// For the last activity the target index is one past the end. The session is written only
		// if swapActivity reports a change.
		boolean modified = process.swapActivity(
				index,
				index + 1);

		if (modified) {
			sessionUtil.setToSession(process);
		}

		request.setAttribute(PROCESS, process);
		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));

		return mapping.findForward("flow");
	}

	/**
	 * アクションの追加
	 */
	public ActionForward addArrow(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ProcessForm form = (ProcessForm) actionForm;

		Session session = SessionValidator.getSession(request);
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		request.setAttribute(TRANSACTION_ID,
				sessionUtil.getTransactionId());
		WfProcessDefinitionFacade process = sessionUtil.loadProcessFacade(form.getNumber(),
				WfProcessDefinition.RevisionStatus.DRAFT);
		if (process == null) {
			throw new ActionErrorException("error.noProcessDefinition",
					"Wf");
		} else if (!ProcessAuthorityManager.canEditDefinition(process,
				SessionValidator.getAccount(request))) {
			throw new ActionErrorException("process.error.definition.accessDenied.edit",
					"Wf");
		}

		// Both end points are looked up by parsing the form ids with Long.valueOf, so a
		// non-numeric id throws before any check.
		WfActivityDefinition from = process.getActivity(Long.valueOf(form.getActivityFrom()));
		WfActivityDefinition to = process.getActivity(Long.valueOf(form.getActivityTo()));

		ActionMessages messages = this.getActionMessages(request);

		// A duplicate connection or a start-to-end arrow only adds a message. The facade and the
		// slot stay unchanged in those cases.
		if (process.hasArrow(
				from,
				to)) {
			// 遷移元と遷移先の Activity が既にアクションで接続されている
			messages.add("flow", new ActionMessage("process.edit.message.arrowAlreadyConnected"));
		} else if (from.isStartActivity() && to.isEndActivity()) {
			// 遷移元が開始 Activity の場合は、遷移先は終了 Activity であってはならない
			messages.add("flow", new ActionMessage("process.edit.message.arrowInvalidStartToEnd"));
		} else {
			// Key and label stay null for a start activity and for the first arrow of any other
			// activity, so that arrow is stored with a null key. Only later arrows get a default_N
			// key.
			String key = null;
			String label = null;
			// 同じアクティビティに設定された予約済みアクションキーを持つアクションは存在しては行けません
			if (!from.isStartActivity() && process
					.getArrow(
							from,
							null) != null) {
				// Picks the lowest unused "default_N" key on this source activity. If default_1
				// and default_2 are taken, the key is default_3 and the label is the localized
				// default label followed by " (3)". The loop ends because each pass tries a higher
				// N.
				int i = 1;
				// The loop stops on the first free key, so a freed default_2 is reused before
				// default_4 is created.
				while (label == null) {
					key = "default_" + i;
					if (process.getArrow(
							from,
							key) == null) {
						label = Workflow.MESSAGE_TOOL.get(SessionValidator.getRequestLocale(),
								"arrow.defaultLabel",
								"Wf") + " (" + i + ")";
					}
					i++;
				}
			}

			// 開始 Activity の場合は、一つ遷移しか持ってはいけないので、既存の遷移を削除
			if (from.isStartActivity() && process
					.getArrowUnmodifiableCollection(from)
					.size() > 0) {
				// A start activity keeps at most one arrow, so the new arrow replaces any earlier
				// one instead of adding to it.
				for (WfTransitionArrow arrow : process.getArrowUnmodifiableCollection(from)) {
					process.removeArrow(arrow);
				}
			}

			WfTransitionArrow arrow = process.putArrow(
					from,
					to,
					key);
			if (label != null) {
				// Arrows added without a generated label keep the label putArrow gives them.
				arrow.setLabel(label);
			}

			sessionUtil.setToSession(process);

			// 画面に渡す ID のセット
			if (!from.isStartActivity()) {
				form.setFocus("arrow");
				form.setFocusId(arrow.getId());

				request.setAttribute(
						RELOAD_RIGHT_URL,
						Boolean.TRUE);
			}
		}

		// These messages are saved to the request rather than the session, because the flow page
		// is rendered directly by this response.
		this.saveMessages(
				request,
				messages);

		request.setAttribute(PROCESS, process);
		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));

		return mapping.findForward("flow");
	}

	/**
	 * アクションを変更
	 */
	public ActionForward changeArrow(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ProcessForm form = (ProcessForm) actionForm;

		Session session = SessionValidator.getSession(request);
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		request.setAttribute(TRANSACTION_ID,
				sessionUtil.getTransactionId());
		WfProcessDefinitionFacade process = sessionUtil.loadProcessFacade(form.getNumber(),
				WfProcessDefinition.RevisionStatus.DRAFT);
		if (process == null) {
			throw new ActionErrorException("error.noProcessDefinition",
					"Wf");
		} else if (!ProcessAuthorityManager.canEditDefinition(process,
				SessionValidator.getAccount(request))) {
			throw new ActionErrorException("process.error.definition.accessDenied.edit",
					"Wf");
		}

		// The arrow and both new end points are parsed with Long.valueOf from the form ids.
		WfTransitionArrow arrow = process.getArrow(Long.valueOf(form.getArrowId()));
		WfActivityDefinition from = process.getActivity(Long.valueOf(form.getActivityFrom()));
		WfActivityDefinition to = process.getActivity(Long.valueOf(form.getActivityTo()));

		// If the new end points are the same as the current ones, hasArrow finds the arrow itself,
		// and the change is refused with the already-connected message.
		if (process.hasArrow(
				from,
				to)) {
			// 遷移元と遷移先の Activity が既にアクションで接続されている
			ActionMessages messages = this.getActionMessages(request);
			messages.add("flow", new ActionMessage("process.edit.message.arrowAlreadyConnected"));
			saveMessages(
					request,
					messages);
		} else {

			// フォーカスしたアクションを保持
			boolean isHighlighted = "arrow".equals(form.getFocus()) && form.getFocusId() == arrow.getId().longValue();

			// Key and label are read before removal and copied onto the replacement arrow.
			// Changing the end points therefore keeps the arrow's identity for users while its id
			// changes.
			String key = arrow.getKey();
			String label = arrow.getLabel();

			process.removeArrow(arrow);
			// Removing and re-adding gives the arrow a new id. This is why the focus check above
			// runs before removal and the focus id is updated below.
			arrow = process.putArrow(
					from,
					to);
			arrow.setKey(key);
			arrow.setLabel(label);

			sessionUtil.setToSession(process);

			// Only a focused arrow needs its focus id updated. Other arrows keep the current focus
			// untouched.
			if (isHighlighted) {
				form.setFocusId(arrow.getId());
			}
		}

		request.setAttribute(PROCESS, process);
		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));

		return mapping.findForward("flow");
	}

	/**
	 * アクションの削除
	 */
	public ActionForward removeArrow(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ProcessForm form = (ProcessForm) actionForm;

		Session session = SessionValidator.getSession(request);
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		request.setAttribute(TRANSACTION_ID,
				sessionUtil.getTransactionId());
		// The DRAFT constant is exposed to the page under the name "DRAFT" before any check runs.
		request.setAttribute("DRAFT",
				WfProcessDefinition.RevisionStatus.DRAFT);
		WfProcessDefinitionFacade process = sessionUtil.loadProcessFacade(form.getNumber(),
				WfProcessDefinition.RevisionStatus.DRAFT);
		if (process == null) {
			throw new ActionErrorException("error.noProcessDefinition",
					"Wf");
		} else if (!ProcessAuthorityManager.canEditDefinition(process,
				SessionValidator.getAccount(request))) {
			throw new ActionErrorException("process.error.definition.accessDenied.edit",
					"Wf");
		}

		// The arrow is looked up by its parsed id, and getSource is read next, before removal.
		WfTransitionArrow arrow = process.getArrow(Long.valueOf(form.getArrowId()));
		// The source activity is read before the arrow is removed. If the removed arrow had the
		// focus, the focus moves to that source.
		WfActivityDefinition activity = arrow.getSource();

		process.removeArrow(arrow);

		// The removed arrow object still carries its id, so the comparison with the focus id works
		// after removal.
		if ("arrow".equals(form.getFocus()) && form.getFocusId() == arrow.getId().longValue()) {
			form.setFocus("activity");
			form.setFocusId(activity.getId());
			request.setAttribute(
					RELOAD_RIGHT_URL,
					Boolean.TRUE);
		}

		// The slot is written once, after both the removal and any focus change.
		sessionUtil.setToSession(process);

		request.setAttribute(PROCESS, process);
		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));

		return mapping.findForward("flow");
	}

	/**
	 * プロセス定義データの公開
	 */
	public ActionForward publish(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ProcessForm form = (ProcessForm) actionForm;

		Session session = SessionValidator.getSession(request);
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		// Publish asks SessionUtil for the LATEST revision of the form's number. The facade it
		// returns is the one that gets saved as latest.
		WfProcessDefinitionFacade process = sessionUtil.loadProcessFacade(form.getNumber(),
				WfProcessDefinition.RevisionStatus.LATEST);
		ActionMessages messages = this.getActionMessages(request);
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		AuditUtil.setAuditValueToRequest(request, AuditField.operation, "procDefPublish",
				"Wf");
		AuditUtil.setAuditValueToRequest(request, AuditField.objective, String.valueOf(process.getNumber()),
				"Wf");
		AuditUtil.setAuditValueToRequest(request, AuditField.revision, String.valueOf(process.getRevision()),
				"Wf");

		// 公開可能か
		String forward;
		// validatePublishable already sets OPENED on the facade. A failure leaves the facade in
		// the old slot and forwards back to edit with the messages.
		if (validatePublishable(process, messages)) {
			Account user = SessionValidator.getAccount(request);

			// 権限チェック
			WfProcessDefinition processRefresh = man.loadRefreshedDefinition(process.getProcessDefinition());
			if (!ProcessAuthorityManager.canEditDefinition(processRefresh, user)) {
				throw new ActionErrorException("process.error.definition.accessDenied",
						"Wf");
			}

			// OPENED is set again because this is the status that gets saved. Validation and the
			// permission check happen before anything is written.
			process.setOpenStatus(WfProcessDefinition.OpenStatus.OPENED);
			// The facade is written as the latest revision with the OPENED status just applied.
			man.saveAsLatestRevision(process, user);
			// The conflict check runs after the save, so the query sees the row just written. A
			// conflict marks the audit result NG and adds a warning, but the publish itself is
			// kept.
			if (!checkConflictData(process, user)) {
				AuditUtil.setAuditValueToRequest(request, AuditField.result, AuditBean.OperationResult.NG,
						"Wf");
				log.warn("latest process definition [" + process.getNumber()
						+ "] saved successfully but has data confliction.");
				messages.add("flow", new ActionMessage("process.edit.alert.publishDefinitionConflictData"));
			} else {
				AuditUtil.setAuditValueToRequest(request, AuditField.result, AuditBean.OperationResult.OK,
						"Wf");
				log.info("latest process definition [" + process.getNumber() + "] saved successfully.");
				messages.add("flow", new ActionMessage("process.edit.message.publishDefinitionSuccessful"));
			}

			request.setAttribute(REFRESH_OPENER_WINDOW, true);

			// Session に保存
			sessionUtil = new SessionUtil(
					session,
					null);
			request.setAttribute(TRANSACTION_ID,
					sessionUtil.getTransactionId());
			forward = "view";
		} else {
			request.setAttribute(TRANSACTION_ID,
					sessionUtil.getTransactionId());
			forward = "edit";
		}
		// The messages are saved in both cases, so the flow frame shows either the publish result
		// or the validation errors.
		saveMessagesToSession(session, messages);

		request.setAttribute(PROCESS, process);
		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));
		// This runs on both branches, so the slot that matches TRANSACTION_ID always receives the
		// facade that was rendered.
		sessionUtil.setToSession(process);

		return mapping.findForward(forward);
	}

	
	/**
	 * Returns false when this definition is LATEST, not CLOSED, and has no row in
	 * tbl_wf_prc_no_to_accounts. That counts as a data conflict. Any other state, including a
	 * draft or closed definition, returns true.
	 */
	private boolean checkConflictData(WfProcessDefinitionFacade fac, Account updUser) throws SQLException {

		// The query returns the process number only when all three conditions hold. For example,
		// number 5 at LATEST, OPENED, with no row in tbl_wf_prc_no_to_accounts gives 5, so the
		// method returns false.
		String sql = "select proc.prc_no from tbl_wf_def_prc proc where proc.prc_rev_status = 'LATEST' ";
		sql += " AND proc.prc_open_status != 'CLOSED' ";
		sql += " AND proc.prc_no = " + fac.getProcessDefinition().getNumber();
		sql += " AND proc.prc_no NOT IN (select DISTINCT prc_no from tbl_wf_prc_no_to_accounts)";

		Long procNo = new DatabaseSessionQueryRunner().query(
				sql,
				ImprovedScalarHandler.longHandler);
		// ImprovedScalarHandler.longHandler yields null when no row matches, and that is the
		// no-conflict case.
		if (procNo != null) {
			// プロセス定義データに許可OUを持っていない場合、処理しない。
			return false;
		} else {
			return true;
		}
	}

	/**
	 * プロセス定義の公開可能状態
	 * 
	 * @return true: 公開可能 false: 公開不可能
	 */
	private boolean validatePublishable(WfProcessDefinitionFacade process,
			ActionMessages messages) {
		// Publishability is tested by applying the OPENED status. An ActionErrorException supplies
		// its own message; any other exception is wrapped as a message and logged. Both report
		// false instead of propagating.
		try {
			// The check works by applying OPENED to the facade itself, so a successful check
			// leaves the facade already marked OPENED.
			process.setOpenStatus(WfProcessDefinition.OpenStatus.OPENED);
			return true;
		} catch (ActionErrorException e) {
			// getError supplies the message the exception carries, so the user sees the specific
			// reason the status was refused.
			messages.add("flow", e.getError());
			return false;
		} catch (Exception e) {
			messages.add("flow",
					new HibikiActionMessage(e));
			// Other exceptions are logged at info level with their stack trace and wrapped as a
			// HibikiActionMessage for display.
			log.info("failed to validate publishable status for process ",
					e);
			return false;
		}
	}

	/**
	 * プロセス定義データの削除 ドラフトか最新版か、にかかわらず削除
	 */
	public ActionForward delete(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Deletes whichever revision SessionUtil returns for the requested status, after an
		// edit-rights check against the refreshed definition.
		ProcessForm form = (ProcessForm) actionForm;
		Session session = SessionValidator.getSession(request);
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		Account user = SessionValidator.getAccount(request);

		// The form's status string is converted with SessionUtil's own converter before the
		// lookup.
		WfProcessDefinition.RevisionStatus status = SessionUtil.convertToRevisionStatus(form.getRevisionStatus());
		WfProcessDefinitionFacade process = sessionUtil.loadProcessFacade(form.getNumber(),
				status);
		// The audit operation follows the requested revision status, while the success message
		// follows the status of the definition actually loaded.
		if (form.getRevisionStatus().equals(WfProcessDefinition.RevisionStatus.DRAFT.name())) {
			AuditUtil.setAuditValueToRequest(request, AuditField.operation, "procDefDraftDrop",
					"Wf");
		} else {
			AuditUtil.setAuditValueToRequest(request, AuditField.operation,
					"procDefDelete",
					"Wf");
		}
		AuditUtil.setAuditValueToRequest(request, AuditField.objective, String.valueOf(process.getNumber()),
				"Wf");
		AuditUtil.setAuditValueToRequest(request, AuditField.revision, String.valueOf(process.getRevision()),
				"Wf");
		ActionMessages messages = this.getActionMessages(request);

		// 権限チェック
		WfProcessDefinition processRefresh = man.loadRefreshedDefinition(process.getProcessDefinition());
		if (!ProcessAuthorityManager.canEditDefinition(processRefresh, user)) {
			throw new ActionErrorException("process.error.definition.accessDenied",
					"Wf");
		}

		String msgKey;
		// The message key is chosen before the delete, based on the revision status of the facade
		// that was loaded.
		if (process.getRevisionStatus() == WfProcessDefinition.RevisionStatus.DRAFT) {
			msgKey = "process.edit.message.deleteDraftDefinitionSuccessful";
		} else {
			msgKey = "process.edit.message.deleteLatestDefinitionSuccessful";
		}
		// deleteWithCheck receives the plain definition from the facade, not the facade.
		man.deleteWithCheck(process.getProcessDefinition(),
				user);
		// OK is recorded only after deleteWithCheck returns. If it throws, no result is set on the
		// request.
		AuditUtil.setAuditValueToRequest(request, AuditField.result,
				AuditBean.OperationResult.OK,
				"Wf");
		messages.add("flow",
				new ActionMessage(msgKey));

		request.setAttribute(REFRESH_OPENER_WINDOW, true);

		// The deleted facade is still put in a new session slot so the view page can render the
		// result message for it.
		sessionUtil = new SessionUtil(session, null);
		sessionUtil.setToSession(process);
		request.setAttribute(TRANSACTION_ID, sessionUtil.getTransactionId());
		request.setAttribute(PROCESS, process);
		this.saveMessagesToSession(session,
				messages);

		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));

		return mapping.findForward("view");
	}

	/**
	 * セッションに ActionMessages を保存
	 */
	private void saveMessagesToSession(Session session,
			ActionMessages messages) {
		// Storing replaces any messages another request saved but no flow frame has read yet.
		session.setAttribute(
				ACTION_MESSAGE_IN_SESSION,
				messages);
	}

	/**
	 * セッションに保存されている ActionMessages を読み込む
	 */
	private ActionMessages loadMessagesFromSession(Session session) {
		try {
			// Any failure while reading the messages is logged and treated as no messages.
			return (ActionMessages) session.getAttribute(ACTION_MESSAGE_IN_SESSION);
		} catch (Exception e) {
			log.warn("Failed to load ActionMessage from session");
			return null;
		}
	}

	/**
	 * セッションに保存されている ActionMessages を削除
	 */
	private void clearMessagesInSession(Session session) {
		try {
			// The warning text is the same as in the loader, so a log line alone does not tell
			// which operation failed.
			session.removeAttribute(ACTION_MESSAGE_IN_SESSION);
		} catch (Exception e) {
			log.warn("Failed to load ActionMessage from session");
		}
	}

	/**
	 * プロセスデータを開く処理
	 */
	public ActionForward open(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Open reuses the publishability check of publish, but runs no conflict check afterwards.
		// On failure it still forwards to view with the messages and the facade in a new slot.
		ProcessForm form = (ProcessForm) actionForm;

		Session session = SessionValidator.getSession(request);
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		// Open and close both work on the LATEST revision for the form's number.
		WfProcessDefinitionFacade process = sessionUtil.loadProcessFacade(form.getNumber(),
				WfProcessDefinition.RevisionStatus.LATEST);
		AuditUtil.setAuditValueToRequest(request, AuditField.operation, "procDefOpen",
				"Wf");
		AuditUtil.setAuditValueToRequest(request, AuditField.objective, String.valueOf(process.getNumber()),
				"Wf");
		AuditUtil.setAuditValueToRequest(request, AuditField.revision, String.valueOf(process.getRevision()),
				"Wf");
		ActionMessages messages = this.getActionMessages(request);

		// 公開可能か
		if (validatePublishable(process, messages)) {
			// 権限チェック
			Account user = SessionValidator.getAccount(request);
			WfProcessDefinition processRefresh = man.loadRefreshedDefinition(process.getProcessDefinition());
			if (!ProcessAuthorityManager.canEditDefinition(processRefresh, user)) {
				throw new ActionErrorException("process.error.definition.accessDenied",
						"Wf");
			}

			// OPENED is set again after the check, so the saved status does not depend on what the
			// check left on the facade.
			process.setOpenStatus(WfProcessDefinition.OpenStatus.OPENED);
			man.saveAsLatestRevision(process, user);
			AuditUtil.setAuditValueToRequest(request, AuditField.result, AuditBean.OperationResult.OK,
					"Wf");
			log.info("latest process definition [" + process.getNumber() + "] set to opened.");
			messages.add("flow",
					new ActionMessage("process.edit.message.openLatestDefinitionSuccessful"));

			request.setAttribute(REFRESH_OPENER_WINDOW, true);
		}

		// A new slot is taken whether or not the open succeeded, so the view page always receives
		// a fresh transaction id.
		sessionUtil = new SessionUtil(session, null);
		request.setAttribute(TRANSACTION_ID, sessionUtil.getTransactionId());
		request.setAttribute(PROCESS, process);
		sessionUtil.setToSession(process);

		this.saveMessagesToSession(session,
				messages);

		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));

		return mapping.findForward("view");
	}

	/**
	 * プロセスの閉じる処理
	 */
	public ActionForward close(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Close loads the latest revision, checks edit rights, marks it CLOSED and saves it as
		// latest, then moves it to a new slot for the view page.
		ProcessForm form = (ProcessForm) actionForm;

		Session session = SessionValidator.getSession(request);
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());

		WfProcessDefinitionFacade process = sessionUtil.loadProcessFacade(form.getNumber(),
				WfProcessDefinition.RevisionStatus.LATEST);
		AuditUtil.setAuditValueToRequest(request, AuditField.operation, "procDefClose",
				"Wf");
		AuditUtil.setAuditValueToRequest(request, AuditField.objective, String.valueOf(process.getNumber()),
				"Wf");
		AuditUtil.setAuditValueToRequest(request, AuditField.revision, String.valueOf(process.getRevision()),
				"Wf");
		ActionMessages messages = this.getActionMessages(request);

		Account user = SessionValidator.getAccount(request);

		// 権限チェック
		WfProcessDefinition processRefresh = man.loadRefreshedDefinition(process.getProcessDefinition());
		if (!ProcessAuthorityManager.canEditDefinition(processRefresh, user)) {
			throw new ActionErrorException("process.error.definition.accessDenied",
					"Wf");
		}

		// Closing needs edit rights only. Unlike publish and open, no publishability check runs
		// first.
		process.setOpenStatus(WfProcessDefinition.OpenStatus.CLOSED);
		// A closed definition is excluded by the conflict query, because that query skips rows
		// whose open status is CLOSED.
		man.saveAsLatestRevision(process, user);
		AuditUtil.setAuditValueToRequest(request, AuditField.result, AuditBean.OperationResult.OK,
				"Wf");
		log.info("latest process definition [" + process.getNumber() + "] set to closed.");
		messages.add("flow",
				new ActionMessage("process.edit.message.closeLatestDefinitionSuccessful"));

		request.setAttribute(REFRESH_OPENER_WINDOW, true);

		sessionUtil = new SessionUtil(session, null);
		request.setAttribute(TRANSACTION_ID, sessionUtil.getTransactionId());
		request.setAttribute(PROCESS, process);
		sessionUtil.setToSession(process);

		this.saveMessagesToSession(session,
				messages);

		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));

		return mapping.findForward("view");
	}

	/**
	 * プロセスデータの編集権限を取得 最新版のドラフトがあれば一緒に更新する
	 */
	public ActionForward engage(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Engage works only from the session facade. An empty slot means the page's transaction id
		// is stale, and that is reported as error.invalidSession.
		Account user = SessionValidator.getAccount(request);
		ProcessForm form = (ProcessForm) actionForm;
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		Session session = SessionValidator.getSession(request);
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		WfProcessDefinitionFacade process = sessionUtil.loadFromSession();
		WfProcessDefinitionFacade facLatest;
		WfProcessDefinitionFacade facDraft;

		if (process == null) {
			throw new ActionErrorException("error.invalidSession",
					"Wf");
		}
		AuditUtil.setAuditValueToRequest(request, AuditField.operation, "procDefEngage",
				"Wf");
		AuditUtil.setAuditValueToRequest(request, AuditField.objective, String.valueOf(process.getNumber()),
				"Wf");
		AuditUtil.setAuditValueToRequest(request, AuditField.revision, String.valueOf(process.getRevision()),
				"Wf");

		// Engaging requires process administrator rights, not edit rights on this definition, so
		// an administrator can take over a definition they cannot edit yet.
		if (!ProcessAuthorityManager.isProcessAdministrator(user)) {
			throw new ActionErrorException("process.error.definition.accessDenied.engage",
					"Wf");
		}

		// The admin role is added to the session facade first. The branch below decides which
		// revisions are written.
		WfAccountUtil.addAdminRole(process, user);

		// The admin role is added to both the draft and the latest revision when both exist, so
		// the two revisions keep the same administrators.
		if (process.getRevisionStatus() == WfProcessDefinition.RevisionStatus.DRAFT) {
			// From a draft, the matching latest revision is loaded, given the same role, and saved
			// together with the draft.
			WfProcessDefinition defLatest = man.loadLatestRevision(process.getNumber());
			if (defLatest != null) {
				facLatest = man.loadFacade(defLatest);
				WfAccountUtil.addAdminRole(facLatest, user);
				// The draft facade and the latest facade are written in one call, so both carry
				// the new administrator.
				man.saveDraftedAndLatestRevision(process,
						facLatest,
						user);
			} else {
				man.saveAsDraftedRevision(process, user);
			}
			// 自分自身も保存
			man.saveAsDraftedRevision(process, user);
		} else {
			// From a latest revision, a matching draft is loaded if one exists, given the role,
			// and saved together with the latest.
			WfProcessDefinition defDraft = man.loadDraftedRevision(process.getNumber());
			if (defDraft != null) {
				facDraft = man.loadFacade(defDraft);
				WfAccountUtil.addAdminRole(facDraft, user);
				man.saveDraftedAndLatestRevision(facDraft,
						process,
						user);
			} else {
				// With no draft, only the latest revision is written.
				man.saveAsLatestRevision(process, user);
			}
		}

		AuditUtil.setAuditValueToRequest(request, AuditField.result, AuditBean.OperationResult.OK,
				"Wf");

		log.info("added administrator to edit process definition [" + process.getNumber() + "] authority.");

		ActionMessages messages = this.getActionMessages(request);
		messages.add("flow",
				new ActionMessage("process.edit.message.engagedSuccessful"));
		request.setAttribute(REFRESH_OPENER_WINDOW, true);

		// As in the other write functions, the updated facade moves to a new slot, and the page
		// gets the new id.
		sessionUtil = new SessionUtil(session, null);
		request.setAttribute(TRANSACTION_ID, sessionUtil.getTransactionId());
		request.setAttribute(PROCESS, process);
		sessionUtil.setToSession(process);

		this.saveMessagesToSession(session,
				messages);

		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));

		return mapping.findForward("view");
	}

	/**
	 * 複写
	 */
	public ActionForward reuse(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ProcessForm form = (ProcessForm) actionForm;

		Session session = SessionValidator.getSession(request);
		SessionUtil sessionUtil = new SessionUtil(
				session,
				form.getTransactionId());
		// The quick loader is used, so a form number of 0 copies whatever facade the slot holds.
		WfProcessDefinitionFacade process = loadQuickProcessFacade(
				sessionUtil,
				form);
		if (process == null) {
			throw new ActionErrorException("error.noProcessDefinition",
					"Wf");
		}
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		// Copying needs its own reuse right, checked separately from view and edit rights.
		if (!ProcessAuthorityManager.canReuseDefinition(process,
				SessionValidator.getAccount(request))) {
			throw new ActionErrorException("process.error.definition.accessDenied.reuse",
					"Wf");
		}

		WfProcessDefinition def;
		// The copy is taken from the same revision kind as the loaded facade. Any other status is
		// reported as a missing definition.
		if (process.getRevisionStatus() == WfProcessDefinition.RevisionStatus.LATEST) {
			// The copy is created from the form's number, not from the loaded facade's number.
			def = man.createLatestRevisionCopy(form.getNumber());
		} else if (process
				.getRevisionStatus() == WfProcessDefinition.RevisionStatus.DRAFT) {
			def = man.createDraftedRevisionCopy(form.getNumber());
		} else {
			throw new ActionErrorException("error.noProcessDefinition",
					"Wf");
		}

		// The copy gets its own number, which the log line and the form use below.
		WfProcessDefinitionFacade facade = man.loadFacade(def);
		HibikiMessageTool tool = new HibikiMessageTool();
		// The copy's title and phonetic title get the copy prefix. Category and properties are
		// taken from the source facade, and the copy is saved as a draft with the current user as
		// administrator.
		facade.setTitle(tool.get("prefix.copy") + facade.getTitle());
		facade.setPhoneticTitle(tool.get("prefix.copy") + facade.getPhoneticTitle());
		facade.setCategoryId(process.getCategoryId());
		facade.setProperties(process.getProperties());
		Account user = SessionValidator.getAccount(request);
		WfAccountUtil.addAdminRole(facade, user);
		// The copy is stored only as a draft, so it has no latest revision until it is published.
		man.saveAsDraftedRevision(facade, user);

		request.setAttribute(PROCESS, facade);

		// The log line records both numbers, the source from the form and the copy from the new
		// facade.
		log.info("copied process definition from [" + form.getNumber() + "] to [" + facade.getNumber() + "].");

		ActionMessages messages = this.getActionMessages(request);
		messages.add("flow",
				new ActionMessage("process.edit.message.copyDefinitionSuccessful"));
		request.setAttribute(REFRESH_OPENER_WINDOW, true);

		this.saveMessagesToSession(session,
				messages);

		// The form number is switched to the copy so the edit page that follows works on the new
		// definition, not the source.
		form.setNumber(facade.getNumber());

		// The copy goes into a new slot, and the edit page that follows continues with this
		// transaction id.
		sessionUtil = new SessionUtil(session, null);
		request.setAttribute(TRANSACTION_ID, sessionUtil.getTransactionId());
		sessionUtil.setToSession(facade);
		request.setAttribute(PROCESS, facade);

		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));

		return mapping.findForward("edit");
	}

	/**
	 * プロセス定義の全バージョンを表示
	 */
	public ActionForward revisions(ActionMapping mapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ProcessForm form = (ProcessForm) actionForm;

		Session session = SessionValidator.getSession(request);
		WfProcessDefinitionManager manager = new WfProcessDefinitionManager();
		// The view-rights check and the page header use the latest revision, so a definition that
		// has only a draft is reported as missing.
		WfProcessDefinition latestProcessDef = manager.loadLatestRevision(form.getNumber());
		WfProcessDefinitionFacade process = manager.loadFacade(latestProcessDef);
		if (process == null) {
			throw new ActionErrorException("error.noProcessDefinition",
					"Wf");
		}

		if (!ProcessAuthorityManager.canViewDefinition(process,
				SessionValidator.getAccount(request))) {
			throw new ActionErrorException("process.error.definition.accessDenied.view",
					"Wf");
		}

		// ドラフト以外のリビジョンのみを取得する
		List<WfProcessDefinition> processValidRevisions = Lists.newArrayList();
		// loadAllRevisions returns every revision of the number. Drafts are dropped, so only
		// published revisions appear in the list.
		for (WfProcessDefinition tempDef : manager.loadAllRevisions(form.getNumber())) {
			WfProcessDefinition.RevisionStatus revisionStatus = tempDef.getRevisionStatus();
			if (!WfProcessDefinition.RevisionStatus.DRAFT.equals(revisionStatus)) {
				processValidRevisions.add(tempDef);
			}
		}
		// The same filtered list feeds the form's paging and the "revisions" request attribute.
		form.getPage().setCollection(processValidRevisions);

		request.setAttribute(PROCESS, process);
		request.setAttribute("revisions", processValidRevisions);
		request.setAttribute(PROCESS_TOOL,
				new ProcessTool(session));

		return mapping.findForward("revisions");
	}
}
