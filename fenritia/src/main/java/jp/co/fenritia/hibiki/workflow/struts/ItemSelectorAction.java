/*
 * Struts action that, once the session is verified, turns request parameters into request
 * attributes for the "result" forward. It builds a map from each comma-separated binder id to the
 * binder found for it, and a list of the "checkedItem" values. It also splits the "itemTypes" and
 * "docPverPairs" parameters on commas into lists, dropping empty pieces. Each attribute is set
 * even when its parameter is absent, as an empty map or list.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ItemSelectorAction extends Action {

	@Override
    public ActionForward execute(
    		ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response) throws Exception {
		Session session = SessionValidator.verifySession(request);
		if (session == null) {
			// With no valid session, it forwards to the name startLiaison returns and sets no
			// attributes.
			return mapping.findForward(SessionValidator.startLiaison(request));
		}

		request.setAttribute("selector", request.getParameter("selector"));
		Map<String, Binder> binderMap = Maps.newHashMap();
		String binderIds = request.getParameter("binderIds");
		// defaultString turns a missing parameter into "", whose split yields [""], which the
		// isEmpty check skips; "3,,7" gives keys "3" and "7".
		for (String binderId : StringUtils.defaultString(binderIds).split(",")) {
			if (!StringUtils.isEmpty(binderId)) {
				// A non-numeric id makes Long.parseLong throw NumberFormatException out of
				// execute; a repeated id overwrites the same key.
				binderMap.put(binderId, BinderService.singleton.findById(Long.parseLong(binderId)));
			}
		}
		request.setAttribute("binderMap", binderMap);
		String[] checkedItemArr = request.getParameterValues("checkedItem");
		List<String> checkedItems = Lists.newArrayList();
		// Without this branch the view still gets an empty, non-null list when no box is checked.
		if (checkedItemArr != null) {
			checkedItems = Lists.newArrayList(checkedItemArr);
		}
		request.setAttribute("checkedItemList", checkedItems);

		String itemTypeStr = request.getParameter("itemTypes");
		List<String> itemTypes = Lists.newArrayList();
		if (itemTypeStr != null) {
			for (String type : itemTypeStr.split(",")) {
				if (!StringUtils.isEmpty(type)) {
					itemTypes.add(type);
				}
			}
		}
		request.setAttribute("itemTypeList", itemTypes);

		String docPverPairStr = request.getParameter("docPverPairs");
		List<String> docPverList = Lists.newArrayList();
		if (docPverPairStr != null) {
			// "a,,b" becomes [a, b]; missing parameter leaves the list empty.
			for (String pair : docPverPairStr.split(",")) {
				if (!StringUtils.isEmpty(pair)) {
					docPverList.add(pair);
				}
			}
		}
		request.setAttribute("docPverList", docPverList);
		return mapping.findForward("result");
	}
}
