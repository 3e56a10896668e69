/*
 * Struts dispatch action for the category administration screens. Every request first passes
 * through dispatchMethod, which may expose the selected CategoryItem, routes GET requests to tree,
 * and records audit values for the change operations. The named methods each hand the form to a
 * new CategoryAdminBL and forward to the view name it returns. list, home and tree instead put a
 * TreeView and a per-category authority map into the request and forward to list.
 */
package jp.co.fenritia.hibiki.smartdb.category;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.view.tree.TreeView;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class CategoryAdminAction extends HibikiDispatchAction {

	/**
	 * Matched with String.matches, so a function name must equal one alternative exactly. For
	 * example, doUpdate matches, but delete and confirm do not and are not audited.
	 */
	private static final String OPERATION_PATTERN = "doInsert|doUpdate|doDelete|update";

	public String defaultFunctionName() {
		return "list";
	}

	@Override
	protected ActionForward dispatchMethod(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response, String name) throws Exception {
		CategoryAdminForm caf = getForm(form);
		// A positive itemId means the screen was opened from a form item; that item is looked up
		// in the binder's form and exposed as the request attribute item.
		if (caf.getItemId() > 0) {
			CategoryItem item = (CategoryItem) BRD.getBinderFactory().loadBinder(caf.getBinderId()).getSmartCabinet()
					.getForm().findItem(caf.getItemId());
			request.setAttribute("item", item);
		}
		String method = request.getMethod();
		String func;
		// A GET request, or one with no method, always runs tree whatever function was requested,
		// so the change operations are reached only through other methods such as POST.
		if (StringUtils.isEmpty(method) || method.equalsIgnoreCase("GET")) {
			func = "tree";
		} else {
			func = name;
		}
		try {
			ActionForward f = super.dispatchMethod(mapping, form, request, response, func);
			// OK is recorded only when the call left no result, so an NG set earlier, for example
			// by doUpdate, is kept.
			if (func.matches(OPERATION_PATTERN)) {
				Object result = AuditUtil.getAuditValueFromRequest(request, AuditConfig.AuditField.result.name(), "BRD");
				if (result == null) {
					AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
							AuditBean.OperationResult.OK, "BRD");
				}
			}
			return f;
		} catch (ActionErrorException e) {
			throw e;
		} catch (Exception e) {
			if (func.matches(OPERATION_PATTERN)) {
				AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
						AuditBean.OperationResult.NG, "BRD");
				AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "BRD");
			}
			log.warn("failed at CategoryAdmin, func=" + caf.getFunc(), e);
			throw new ActionErrorException("error.category.notfound", "BRD_Category");
		} finally {
			// The audited object id is the form's categoryId for update and its changeId for the
			// other operations; this runs on success and failure alike.
			if (func.matches(OPERATION_PATTERN)) {
				String catId;
				if (func.matches("update")) {
					catId = String.valueOf(caf.getCategoryId());
				} else {
					catId = caf.getChangeId();
				}
				AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, catId, "BRD");
			}
		}

	}

	private CategoryAdminForm getForm(ActionForm form) {
		if (form instanceof CategoryAdminForm)
			return (CategoryAdminForm) form;
		return null;
	}

	private CategoryAdminBL getBL() {
		return new CategoryAdminBL();
	}

	/**
	 * カテゴリリスト表示
	 */
	public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		CategoryAdminForm caf = (CategoryAdminForm) form;
		CategoryAdminBL bl = new CategoryAdminBL();
		TreeView treeView = bl.getTreeView(caf);
		request.setAttribute("treeView", treeView);
		// Lists.transform gives a lazy view of the viewable element ids, read when getAuthMap
		// iterates over it; the map built for the request's account is stored as authMap.
		List<Long> categoryIds = Lists.transform(treeView.getViewableList(), new Function<TreeView.Element, Long>() {

			@Override
			public Long apply(TreeView.Element input) {
				return input.getId();
			}
		});
		Account account = SessionValidator.getAccount(request);
		request.setAttribute("authMap", CategoryDAO.singleton.getAuthMap(categoryIds, account));
		return mapping.findForward("list");
	}

	/**
	 * 追加画面
	 */
	public ActionForward insert(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return mapping.findForward(getBL().moveInsert(getForm(form), request, getActionMessages(request)));
	}

	/**
	 * カテゴリインサート
	 */
	public ActionForward doInsert(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "categoryInsert", "BRD");
		return mapping.findForward(getBL().doInsert(getForm(form), request, getActionMessages(request)));
	}

	/**
	 * 編集画面
	 */
	public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "categoryEdit", "BRD");
		return mapping.findForward(getBL().moveUpdate(getForm(form), request, getActionMessages(request)));
	}

	/**
	 * カテゴリアップデート
	 */
	public ActionForward doUpdate(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "categoryUpdate", "BRD");
		String forward = getBL().doUpdate(getForm(form), request, getActionMessages(request));
		// A forward of update is recorded as NG here, and that value survives because
		// dispatchMethod sets OK only when no result is present.
		if (forward.equals("update")) {
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.NG,
					"BRD");
		}
		return mapping.findForward(forward);
	}

	/**
	 * 削除カテゴリメッセージ表示
	 */
	public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return mapping.findForward(getBL().moveDelete(getForm(form), request, getActionMessages(request)));
	}

	/**
	 * 削除確認
	 */
	public ActionForward confirm(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return mapping.findForward(getBL().deleteConfirm(getForm(form), request, getActionMessages(request)));
	}

	/**
	 * カテゴリデリート
	 */
	public ActionForward doDelete(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "categoryDelete", "BRD");
		return mapping.findForward(getBL().doDelete(getForm(form), request, getActionMessages(request)));
	}

	/**
	 * Home表示
	 */
	public ActionForward home(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Same as list, except that the tree is redrawn from the form's current state with
		// reDrawTreeView instead of being built with getTreeView.
		TreeView view = getBL().reDrawTreeView(getForm(form));
		request.setAttribute("treeView", view);
		List<Long> categoryIds = Lists.transform(view.getViewableList(), new Function<TreeView.Element, Long>() {

			@Override
			public Long apply(TreeView.Element input) {
				return input.getId();
			}
		});
		Account account = SessionValidator.getAccount(request);
		request.setAttribute("authMap", CategoryDAO.singleton.getAuthMap(categoryIds, account));
		return mapping.findForward("list");
	}

	/**
	 * 遷移してきたカテゴリのTreeBuild
	 */
	public ActionForward tree(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		CategoryAdminBL bl = getBL();
		CategoryAdminForm caf = getForm(form);
		// The top and opened categories must be set on the form before reDrawTreeView reads them.
		// A null view adds a category not-found message but still forwards to list.
		bl.setTopCategory(caf, request);
		bl.setOpenedCategory(caf);
		TreeView view = bl.reDrawTreeView(caf);
		if (view != null) {
			request.setAttribute("treeView", view);
			List<Long> categoryIds = Lists.transform(view.getViewableList(), new Function<TreeView.Element, Long>() {

				@Override
				public Long apply(TreeView.Element input) {
					return input.getId();
				}
			});
			Account account = SessionValidator.getAccount(request);
			request.setAttribute("authMap", CategoryDAO.singleton.getAuthMap(categoryIds, account));
		} else {
			getActionMessages(request).add("category", new ActionMessage("error.category.notfound", "BRD_Category"));
		}
		return mapping.findForward("list");
	}
}
