/*
 * Struts action for the popup document selector. list copies the caller's selector callback
 * parameters and the open-in-browser setting into request attributes, prepares the form, and runs
 * the inherited list. It then sets the new-button flag from the binder's rights and adds the
 * linkage choices. listDiv reuses list but returns its own forward, noViewError sends
 * binder-selection requests back to list, and wait only forwards.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.documentlist.form.DocumentSelectorForm;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageUtils;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DocumentSelectorAction extends AbstractDocumentList {
	
	public static final String CONF_FILEFOLDER_INLINE_OPTION = "hibiki.brd.filefolder-item.documentlist.open-in-browser";
	
	//================================================================================
	// Actions
	//================================================================================
	
	@Override
	public ActionForward list(
			ActionMapping mapping,
			ActionForm _actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// These four values are passed through unchanged, so the selector page can call back and
		// rebuild the caller's query; an absent parameter is stored as null.
		request.setAttribute("onSelectorOpen", request.getParameter("onSelectorOpen"));
		request.setAttribute("onSelectorClose", request.getParameter("onSelectorClose"));
		request.setAttribute("selectorQueryString", request.getParameter("selectorQueryString"));
		request.setAttribute("selectorPostParams", request.getParameter("selectorPostParams"));
		
		Configuration conf = Application.getHibikiApplication().getSystemDefault();
		String fileFolderInlineOption = conf.getString(CONF_FILEFOLDER_INLINE_OPTION);
		// The attribute is set only when the configuration has the key, so the view sees it as
		// absent, not as null text.
		if (fileFolderInlineOption != null)
			request.setAttribute("fileFolderInlineOption", fileFolderInlineOption);
		
		DocumentSelectorForm actionForm = (DocumentSelectorForm) _actionForm;
		// Outside select view the navi part is hidden before listing.
		if (!actionForm.isSelectView())
			actionForm.getParts().setVisible("navi", Boolean.FALSE);

		actionForm.resolveSelectedRecordId();

		actionForm.setPopup(true);
		// Popup mode and the lazy-search flag are set before super.list so that the list run
		// already sees them.
		request.setAttribute("checkLazySearchValidity", true);
		if(request.getParameter("linkageId") != null){
			request.setAttribute("linkageId", request.getParameter("linkageId"));
		}
		ActionForward f = super.list(mapping, actionForm, request, response);
		
		// ビンダの権限によってボタン表示・非表示を制御.
		Binder binder = (Binder)request.getAttribute("binder");
		Account account = SessionValidator.getRequestAccount();
		BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
		// newButton is always set, to TRUE or FALSE, so the view never sees it unset.
		if(!bac.isDocumentCreatable()){
			request.setAttribute("newButton", Boolean.FALSE);
		}else{
			request.setAttribute("newButton", Boolean.TRUE);
		}
		//連携一覧選択肢を取得しセット.
		LinkageUtils.setLinkageListToRequst(request, binder);
		return f;
	}
	
	/**
	 * Sets listDivFlag before calling list so that run can see it, then drops list's forward and
	 * returns the listDiv one instead.
	 */
	public ActionForward listDiv(
			ActionMapping mapping,
			ActionForm _actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		request.setAttribute("listDivFlag", Boolean.TRUE);
		this.list(mapping, _actionForm, request, response);
		
		return mapping.findForward("listDiv");
	}
	
	@Override
	protected ActionForward noViewError(
			ActionMapping mapping,
			ActionForm _actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		DocumentSelectorForm actionForm = (DocumentSelectorForm) _actionForm;
		// When the form is selecting a binder, a missing view is not an error and the list forward
		// is used.
		if (actionForm.isSelectBinder())
			return mapping.findForward("list");
		else
			return super.noViewError(mapping, _actionForm, request, response);
	}
	
	public ActionForward wait(
			ActionMapping mapping,
			ActionForm _actionForm,
			HttpServletRequest request,
			HttpServletResponse response) {
		return mapping.findForward("wait");
	}

}
