/*
 * Serves the Struts screens and Ajax calls that list, preview, show, create, save and delete the
 * interface definitions of a binder's master. Every call first passes beforeDispatch, which
 * requires setting-form edit rights on the binder and, for the detail, create, copy, delete and
 * save names, master administrator rights as well. The page actions put the binder, its interfaces
 * and master, and for detail the editing candidates, into request attributes and forward to a
 * view. Delete and save instead write JSON straight to the response and return null. Each action
 * records audit operation, objective, target and result values on the request as it goes.
 */
package jp.co.fenritia.hibiki.smartdb.master.struts;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.master.Interface;
import jp.co.fenritia.hibiki.smartdb.master.InterfaceDAO;
import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.hibiki.smartdb.master.MasterAdministrators;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterDAO;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterImpl;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * マスターインターフェースデータの設定に関するアクション
 */
public class InterfaceAction extends HibikiDispatchAction {

	/**
	 * Used when the request names no dispatch method, so a bare request shows the interface list.
	 */
	public String defaultFunctionName() {
		return "list";
	}

	/**
	 * Runs before every dispatched method. A user without setting-form edit rights on the binder
	 * is refused outright. isMasterAdministrator is stored for the views before the admin-only
	 * names are checked, so list and preview still render with the flag false. A RoleException
	 * while reading administrators is logged and becomes the same access-denied error.
	 */
	@Override
	protected void beforeDispatch(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response,
			String methodName) {
		InterfaceForm actionForm = (InterfaceForm) form;
		long binderId = actionForm.getBinderId();
		Binder binder = BRD.getBinderDAO().findById(binderId);
		Account account = SessionValidator.getAccount(request);
		BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
		if (!bac.isSettingFormEditable()) {
			throw new ActionErrorException("Error.message.accessDenied",
					"BRD");
		}

		try {
			boolean isMasterAdministrator = MasterAdministrators.getInstance()
					.isAdministrator(account);
			request.setAttribute("isMasterAdministrator",
					isMasterAdministrator);
			if (isAdminOperation(methodName) && !isMasterAdministrator) {
				throw new ActionErrorException("Error.message.accessDenied",
						"BRD");
			}
		} catch (RoleException e) {
			log.error("Failed to get master administrator", e);
			throw new ActionErrorException("Error.message.accessDenied",
					"BRD");
		}

		super.beforeDispatch(mapping, form, request, response, methodName);
	}

	/**
	 * String.matches must match the whole name, so this is true only for exactly detail, create,
	 * copy, delete or save; list and printPreview give false and stay open to anyone who passed
	 * the binder check.
	 */
	private boolean isAdminOperation(String methodName) {
		return methodName.matches("^detail|create|copy|delete|save$");
	}

	/**
	 * Shows the binder's interfaces together with its master. The boolean from the definition-lock
	 * check is not consulted here, so the list renders either way.
	 */
	public ActionForward list(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Account loginUser = SessionValidator.getRequestAccount();
		InterfaceForm actionForm = (InterfaceForm) form;
		long binderId = actionForm.getBinderId();
		Binder binder = BinderService.singleton.findById(binderId);

		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.operation, "listInterface", "BRD");
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.objective, String.valueOf(binderId),
				"BRD");

		BinderService.singleton.checkBinderDefLock(request, binder, loginUser);

		List<Interface> interfaces = binder.getInterfaces();
		request.setAttribute("interfaces", interfaces);
		request.setAttribute("binder", binder);
		request.setAttribute("master", binder.getMaster());

		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
				"BRD");

		return mapping.findForward("list");
	}

	/**
	 * Same steps as list, logged under the same listInterface operation, but without the master
	 * attribute and forwarding to the print preview view.
	 */
	public ActionForward printPreview(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Account loginUser = SessionValidator.getRequestAccount();
		InterfaceForm actionForm = (InterfaceForm) form;
		long binderId = actionForm.getBinderId();
		Binder binder = BinderService.singleton.findById(binderId);

		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.operation, "listInterface", "BRD");
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.objective, String.valueOf(binderId),
				"BRD");

		BinderService.singleton.checkBinderDefLock(request, binder, loginUser);

		List<Interface> interfaces = binder.getInterfaces();
		request.setAttribute("interfaces", interfaces);
		request.setAttribute("binder", binder);

		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
				"BRD");

		return mapping.findForward("printPreview");
	}

	/**
	 * Prepares the edit form for one interface. A failed lock check is audited as NG and falls
	 * back to the list screen. A binder with no master forwards to detail with only the binder
	 * attribute set and no result recorded. Otherwise intf is either a fresh Interface for the
	 * create function or the one stored under the form's key, and the view also gets the mode-1
	 * form items as reference columns and the filters usable with master columns.
	 */
	public ActionForward detail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Account loginUser = SessionValidator.getRequestAccount();
		InterfaceForm actionForm = (InterfaceForm) form;
		long binderId = actionForm.getBinderId();

		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.objective, String.valueOf(binderId),
				"BRD");

		Binder binder = BinderService.singleton.findById(binderId);
		request.setAttribute("binder", binder);

		if (!BinderService.singleton.checkBinderDefLock(request, binder,
				loginUser)) {
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.result, AuditBean.OperationResult.NG,
					"BRD");
			return list(mapping, form, request, response);
		}

		Master master = binder.getMaster();
		if (master == null) {
			return mapping.findForward("detail");
		}

		request.setAttribute("master", master);

		Interface intf;
		// Chosen by the func value, not by the dispatch name, so the create action shows an empty
		// form only when func is also create.
		if (StringUtils.equals("create", actionForm.getFunc())) {
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.operation, "createInterface", "BRD");
			// 作成画面
			intf = new Interface();
			intf.setBinderId(binderId);
		} else {
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.operation, "viewInterface", "BRD");
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.target, actionForm.getKey(), "BRD");
			// 詳細画面
			String key = actionForm.getKey();
			intf = new InterfaceDAO(binderId).loadInterface(key);
		}
		request.setAttribute("intf", intf);

		// set reference column candidates (form items of mode 1)
		List<FormItem> referCandidates = Lists.newArrayList();
		// With no form on the cabinet the candidate list stays empty but is still set, so the view
		// always gets a list.
		SmartForm smartForm = binder.getSmartCabinet().getForm();
		if (smartForm != null) {
			for (FormItem item : smartForm.getItemList()) {
				if (item.getMode() == 1) {
					referCandidates.add(item);
				}
			}
		}
		request.setAttribute("referCandidates", referCandidates);

		// make filter candidates
		List<DataFilterImpl> filterList = DataFilterDAO.getAllFilters(binder.getSmartCabinet());
		Predicate<DataFilterImpl> isMasterColumnFilter = new Predicate<DataFilterImpl>() {
			@Override
			public boolean apply(DataFilterImpl input) {
				return isPureMasterFilter(master, input);
			}
		};
		Function<DataFilterImpl, Integer> useFilterIdAsMapKey = new Function<DataFilterImpl, Integer>() {
			@Override
			public Integer apply(DataFilterImpl input) {
				return input.getId();
			}
		};
		// Keeps only filters whose every record uses a mode 1 or 2 item and indexes them by filter
		// id in the filter list's order; uniqueIndex throws IllegalArgumentException if two kept
		// filters share an id.
		ImmutableMap<Integer, DataFilterImpl> filterMap = FluentIterable.from(filterList)
				.filter(isMasterColumnFilter)
				.uniqueIndex(useFilterIdAsMapKey);
		request.setAttribute("filterCandidates", filterMap);

		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
				"BRD");

		return mapping.findForward("detail");
	}

	/**
	 * A filter with no records passes, since the loop never runs. A single record with no form
	 * item, or with an item whose mode is neither 1 nor 2, such as 3, rejects the whole filter.
	 */
	private boolean isPureMasterFilter(Master master, DataFilterImpl filter) {
		List<DataFilterRecord> flist = filter.getFilterRecordList();
		for (DataFilterRecord f : flist) {
			FormItem item= f.getFormItem();
			// every record must refer to a form item of mode 1 or 2
			if (item == null ||
					(item.getMode() != 1 &&
					item.getMode() != 2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shares detail's screen; whether a new Interface is built depends on the func value in the
	 * form.
	 */
	public ActionForward create(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		return detail(mapping, form, request, response);
	}

	/**
	 * Deletes the interface named by the origKey request parameter, not the form's key. A locked
	 * binder gets the plain text "Binder is locked." with no content type. Otherwise the reply is
	 * JSON whose error is empty on success or holds the failure text, and which carries exception
	 * only when the DAO call threw.
	 */
	public ActionForward delete(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Account loginUser = SessionValidator.getRequestAccount();
		String error;
		String exception=null;
		InterfaceForm actionForm = (InterfaceForm) form;
		long binderId = actionForm.getBinderId();
		String origKey = request.getParameter("origKey");

		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.objective, String.valueOf(binderId),
				"BRD");
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.operation, "deleteInterface", "BRD");
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.target, origKey, "BRD");

		Binder binder = BinderService.singleton.findById(binderId);
		if (!BinderService.singleton.checkBinderDefLock(request, binder,
				loginUser)) {
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.result, AuditBean.OperationResult.NG,
					"BRD");
			Writer out = new OutputStreamWriter(response.getOutputStream(),
					"UTF-8");
			out.write("Binder is locked.");
			out.flush();
			// Null tells Struts the response is already written, so no view is forwarded.
			return null;
		}

		try {
			// A non-null string from the DAO is a refusal rather than an exception, so it is
			// logged at info and sent back as the error text.
			error = new InterfaceDAO(binderId).deleteInterface(origKey);
			if (error != null) {
				AuditUtil.setAuditValueToRequest(request,
						AuditConfig.AuditField.result, AuditBean.OperationResult.NG,
						"BRD");
				log.info(String.format("Failed on delete interface %d:%s: %s",
						binderId, origKey, error));
			} else {
				AuditUtil.setAuditValueToRequest(request,
						AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
						"BRD");
				log.info(String.format("Delete interface %d:%s: successful",
						binderId, origKey));
			}
		} catch (Exception e) {
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.result, AuditBean.OperationResult.NG,
					"BRD");
			error = String
					.format("Error on delete interface %d:%s", binderId, origKey);
			exception = e.getMessage();
			log.error(error, e);
		}
		JSONObject data = new JSONObject();
		// defaultString turns a null error into an empty string, so the error key is always
		// present and is empty on success.
		data.put("error", org.apache.commons.lang.StringUtils.defaultString(error));
		if(exception!=null)data.put("exception",exception);
		response.setContentType("application/json; charset=utf-8");
		Writer o = new OutputStreamWriter(response.getOutputStream(),"UTF-8");
		data.write(o);
		o.flush();
		return null;
	}

	/**
	 * Parses the interfaceInJSON parameter. It inserts the interface when origKey is empty and
	 * otherwise updates the one stored under origKey, refusing a key already used by another
	 * interface. The reply is JSON holding either a localized duplicate-key message under error or
	 * the reloaded interface under interface. A locked binder gets {"error": "Binder is locked."}
	 * without a content type.
	 */
	public ActionForward save(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Account loginUser = SessionValidator.getRequestAccount();
		Account account = SessionValidator.getAccount(request);
		String json = request.getParameter("interfaceInJSON");
		String origKey = request.getParameter("origKey");
		Interface intf = Interface.fromJSON(JSONObject.fromString(json));
		InterfaceForm actionForm = (InterfaceForm) form;
		long binderId = actionForm.getBinderId();

		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.objective, String.valueOf(binderId),
				"BRD");
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.operation, "saveInterface", "BRD");
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.target, origKey, "BRD");

		Binder binder = BinderService.singleton.findById(binderId);
		if (!BinderService.singleton.checkBinderDefLock(request, binder,
				loginUser)) {
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.result, AuditBean.OperationResult.NG,
					"BRD");
			Writer out = new OutputStreamWriter(response.getOutputStream(),
					"UTF-8");
			JSONObject data = new JSONObject();
			data.put("error", "Binder is locked.");
			data.write(out);
			out.flush();
			return null;
		}

		InterfaceDAO dao = new InterfaceDAO(binderId);
		Interface tmpIntf = dao.loadInterface(intf.getKey());
		boolean keyDuplicated = false;

		if (StringUtils.isEmpty(origKey)) {
			// 作成
			if (tmpIntf != null && tmpIntf.getKey().equals(intf.getKey())) {
				keyDuplicated = true;
			} else {
				// 保存処理
				intf.setId(dao.nextInterfaceId(binderId));
				dao.insertInterface(intf, account);
			}
		} else {
			// 編集
			if (tmpIntf != null && tmpIntf.getKey().equals(intf.getKey())
					&& !tmpIntf.getKey().equals(origKey)) {
				keyDuplicated = true;
			} else {
				// 保存処理
				dao.updateInterface(intf, origKey, account);
			}
		}

		response.setContentType("application/json; charset=utf-8");
		Writer out = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
		JSONObject data = new JSONObject();
		if (keyDuplicated) {
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.result, AuditBean.OperationResult.NG,
					"BRD");
			HibikiMessageTool msgTool = new HibikiMessageTool(SessionValidator.getRequestLocale());
			String errMsg = msgTool.get("Master.interface.save.inputError.key.duplicated", "BRD_Master", intf.getKey());
			data.put("error", errMsg);
		} else {
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
					"BRD");
			// Reloaded by key after the write so the reply reflects the stored interface rather
			// than the parsed input.
			intf = dao.loadInterface(intf.getKey());
			data.put("interface", intf.toJSON());
		}
		data.write(out);
		out.flush();
		return null;
	}
}
