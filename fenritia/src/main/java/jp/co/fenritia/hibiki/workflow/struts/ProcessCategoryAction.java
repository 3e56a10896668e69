/*
 * Handles requests for process categories, running list when no method is named. list, delete and
 * update end the same way: they put the category tree and the maximum size into request attributes
 * and forward to a view. delete and update first change categories through ProcessCategoryManager
 * under the request's account. bulk changes rights in bulk and writes a plain-text summary
 * straight to the response instead of forwarding. getProcessAuth turns the form's arrays of string
 * ids into integer lists for the category being saved.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.workflow.process.ProcessCategory;
import jp.co.fenritia.hibiki.workflow.process.ProcessCategoryManager;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProcessCategoryAction extends HibikiDispatchAction {
	
	private static final Log log = LogFactory.getLog(ProcessCategoryAction.class);
	
	@Override
	public String defaultFunctionName() {
		// Names the method that runs when the request gives none; here that is list.
		return "list";
	}
	
	public ActionForward delete(
			ActionMapping mapping,
			ActionForm _form,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ProcessCategoryForm f = (ProcessCategoryForm)_form;
		Account account = SessionValidator.getRequestAccount();
		List<Long> categoryIds = new ArrayList<Long>();
		// Splits the comma-separated ids: "3,7" gives [3, 7]. Any piece that is not a number, an
		// empty one included, makes Long.valueOf throw NumberFormatException before anything is
		// deleted.
		for (String id : f.getDeleteIds().split(",")) {
			if (id != null) {
				categoryIds.add(Long.valueOf(id));
			}
		}
		ProcessCategoryManager.delete(categoryIds, account);
		// Reloads the tree after the change with the form's opened ids, whereas list passes null.
		request.setAttribute("rootCategory", ProcessCategoryManager.loadTree(f.getOpenedIds()));
		request.setAttribute("maxSize", ProcessCategoryManager.categoryMaxSize());
		return mapping.findForward("update");
	}
	
	public ActionForward list(
			ActionMapping mapping,
			ActionForm _form,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		request.setAttribute("rootCategory", ProcessCategoryManager.loadTree(null));
		request.setAttribute("maxSize", ProcessCategoryManager.categoryMaxSize());
		return mapping.findForward("list");
	}
	
	/**
	 * 選択したカテゴリをユーザに対して一括権限更新を行う
	 * @param mapping
	 * @param _form
	 * @param request
	 * @param response
	 * @return null（結果はレスポンスに直接書き込む）
	 * @throws Exception
	 */
	public ActionForward bulk(
			ActionMapping mapping,
			ActionForm _form,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ProcessCategoryForm f = (ProcessCategoryForm)_form;
		Account account = SessionValidator.getRequestAccount();
		
		Map<String, List<Long>> result = new HashMap<String, List<Long>>();
		// bulkUpdateAuth fills result, keyed "category" and "process"; each key that is present
		// adds one message below.
		ProcessCategoryManager.bulkUpdateAuth(
				f.getCategoryId(),
				f.getBulkUpdateAuthType(),
				account,
				result);
		
		HibikiMessageTool text = new HibikiMessageTool();
		String responseText = "";
		String logInfo = "";
		// Example: a "category" list [1, 2] adds the category message with count 2 and a "<br/>",
		// and logs " update category ids:[1,2]".
		if (result.get("category") != null) {
			List<Long> category = result.get("category");
			responseText += text.get("process.category.bulkUpdateAuth.category.message",
					"Wf", category.size());
			responseText += "<br/>";
			logInfo += String.format(" update category ids:[%s]", StringUtils.join(category, ","));
		}
		if (result.get("process") != null) {
			List<Long> processNums = result.get("process");
			responseText += text.get("process.category.bulkUpdateAuth.process.message",
					"Wf", processNums.size());
			logInfo += String.format("update process ids:[%s]", StringUtils.join(processNums, ","));
		}
		log.info(logInfo);
		// The summary is written to the response here, and returning null tells Struts not to
		// forward anywhere.
		response.setContentType("text/plain; charset=utf-8");
		response.getWriter().print(responseText);
		return null;
	}
	
	public ActionForward update(
			ActionMapping mapping, 
			ActionForm _form, 
			HttpServletRequest request, 
			HttpServletResponse response) throws Exception {
		ProcessCategoryForm f = (ProcessCategoryForm)_form;
		Account account = SessionValidator.getRequestAccount();
		ProcessCategory c = new ProcessCategory(
				f.getCategoryId(), 
				f.getCategoryName(), 
				f.getCategoryParent(), 
				f.getCategorySort(),
				this.getProcessAuth(f));
		// A positive id updates the existing category using its old parent and sort; an id of 0 or
		// less inserts a new one.
		if(c.getId() > 0) {
			ProcessCategoryManager.update(
					c, 
					account, 
					f.getCategoryOldParent(), 
					f.getCategoryOldSort(),
					f.getCategoryMaxSort());
		} else {
			ProcessCategoryManager.insert(
					c, 
					account, 
					f.getCategoryMaxSort());
		}
		request.setAttribute("rootCategory", ProcessCategoryManager.loadTree(f.getOpenedIds()));
		request.setAttribute("maxSize", ProcessCategoryManager.categoryMaxSize());
		return mapping.findForward("update");
	}
	
	/**
	 * 権限リスト化する
	 * @param f
	 * @return 権限
	 */
	private ProcessCategory.ProcessAuth getProcessAuth(ProcessCategoryForm f) {
		// A null array leaves that right unset on the result. Every string is parsed with
		// Integer.valueOf, so a non-numeric id throws NumberFormatException and update stops
		// before any save. The form's modifier list becomes admin, executer becomes instanceAdmin,
		// and extra becomes extraViewer.
		ProcessCategory.ProcessAuth auth = new ProcessCategory.ProcessAuth();
		
		// プロセス閲覧
		if (f.getViewer() != null) {
			List<Integer> list = Lists.newArrayList();
			for (String s : f.getViewer()) {
				list.add(Integer.valueOf(s));
			}
			auth.setViewer(list);
		}
		
		// プロセス管理
		if (f.getModifier() != null) {
			List<Integer> list = Lists.newArrayList();
			for (String s : f.getModifier()) {
				list.add(Integer.valueOf(s));
			}
			auth.setAdmin(list);
		}
		
		// プロセスインスタンスの管理 
		if (f.getExecuter() != null) {
			List<Integer> list = Lists.newArrayList();
			for (String s : f.getExecuter()) {
				list.add(Integer.valueOf(s));
			}
			auth.setInstanceAdmin(list);
		}
		
		// プロセス実行
		if (f.getStarter() != null) {
			List<Integer> list = Lists.newArrayList();
			for (String s : f.getStarter()) {
				list.add(Integer.valueOf(s));
			}
			auth.setStarter(list);
		}
		
		// プロセス閲覧追加権限
		if (f.getExtra() != null) {
			List<Integer> list = Lists.newArrayList();
			for (String s : f.getExtra()) {
				list.add(Integer.valueOf(s));
			}
			auth.setExtraViewer(list);
		}
		
		return auth;
	}
}
