/*
 * Acts as the single entry point for the workflow's external-integration screens. After verifying
 * the session, it places an optional flag, the action itself and an HtmlTool on the request. It
 * then forwards to whichever forward the "page" parameter names, so each screen is chosen by
 * request rather than fixed in code.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.workflow.util.HtmlTool;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * ワークフロー　外部連携用Action
 *
 * どの画面もWorkflowWidgetAction経由で処理する形をとる
 */
public class WorkflowWidgetAction extends Action {

	/**
	 * 外部連携用のメインの処理。
	 * どの画面表示も経由する。
	 * 
	 * パラーメータ(page)でどの画面を表示するかを受け取るので
	 * forwardnameが決まっていない(画面指定で決まる)
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm,
				HttpServletRequest request, HttpServletResponse response) throws Exception {

		// セッション検証
	    Session session = SessionValidator.verifySession(request);
	    if (session == null) {
	        // Without a valid session, the forward name comes from SessionValidator.startLiaison
	        // and the page parameter is ignored.
	        return mapping.findForward(SessionValidator.startLiaison(request));
	    }
	    
	    //パラメータ指定時のみrequestにプロセス選択画面の固有情報をセット
	    if(Boolean.valueOf(request.getParameter("processSelectOnlyOne"))){
	    	// Only "true" in any letter case sets the attribute; any other value leaves it absent
	    	// rather than false.
	    	request.setAttribute("processSelectOnlyOne", true);
	    }
	    
	    //Action自身をリクエストスコープにセット
	    request.setAttribute("action", this);
	    
	    //HtmlToolをリクエストにセット
	    HtmlTool.setToRequest(request);
	    
	    //リクエストにパラメータがくるのでforward先で受け取ればそれぞれの画面が表示できる
	    return mapping.findForward(request.getParameter("page"));
	}
	
}
