/*
 * Guards and dispatches requests for the sanction screens, which use Struts. Before each dispatch
 * it requires the session account to be a sanction administrator, unless the request carries the
 * no-check attribute. Forms flagged as Ajax then go through a wrapper that turns handler
 * exceptions and a "noSession" forward into an error body. The ajax helpers set an "ajaxStatus"
 * response header to success, message, error or json. All of them except ajaxSuccess write the
 * body themselves and return null, so Struts renders no forward. Every action form passed in must
 * be a SanctionForm.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.common;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.sanction.authority.SanctionAuthorityManager;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import net.sf.json.JSONObject;

import org.apache.axis.utils.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class SanctionAction extends HibikiDispatchAction {
	
	protected static Log log = LogFactory.getLog(SanctionAction.class);
	
	/**
	 * Only the presence of this request attribute matters, not its value; any non-null value skips
	 * the administrator lookup.
	 */
	protected static final String REQUEST_NO_AUTHORITY_CHECK = "noAuthorityCheck";

	@Override
	protected void beforeDispatch(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response,
			String methodName) {
		
		super.beforeDispatch(mapping, actionForm, request, response, methodName);
		
		Account account = SessionValidator.getAccount(request);
		
		// When the attribute is set, check starts true and the role lookup below is never made.
		boolean check = (request.getAttribute(REQUEST_NO_AUTHORITY_CHECK) != null);
		if(!check){
			try {
				check = SanctionAuthorityManager.isSanctionAdministrator(account);
			} catch (RoleException e) {
				// The RoleException is only logged and check stays false, so a failed lookup ends
				// in the access error below rather than letting the request through.
				log.error(e);
			}
		}
		
		// Throwing here happens before the handler method runs, so a refused request never reaches
		// it.
		if (!check) {
			throw new ActionErrorException("error.message.noPermissionToAccess",
					"HBK");
		}
		
	}
	
	/**
	 * デフォルトの実行関数名<br />
	 * 元のHibikiActionFormとの整合性を保つ為にメソッド作成
	 */
	public String defaultFunctionName(){
		// The base returns null; subclasses override it to name their default handler.
		return null;
	}
	
	/* (非 Javadoc)
	 * 
	 * ajax処理振分をおこなう
	 * リクエストフォームがAjax問合せだった場合
	 * JSONオブジェクトを返す
	 * 
	 * @see org.apache.struts.action.DispatchAction#dispatchMethod(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String)
	 */
	@Override
	protected ActionForward dispatchMethod(ActionMapping mapping,
			ActionForm actionForm, HttpServletRequest request ,HttpServletResponse response,String methodName) throws Exception {
		
		// The cast means a form that is not a SanctionForm fails with ClassCastException before
		// any dispatch.
		SanctionForm form = (SanctionForm)actionForm;
		if(form.isAjax()){
			return dispatchAjaxMethod(mapping ,form, request ,response, methodName);
		}
		return super.dispatchMethod(mapping, actionForm, request, response, methodName);
	}
	
	/**
	 * リクエストフォームがAjax問合せだった場合
	 * JSONオブジェクトを返す共通ルーチン
	 * 
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @param methodName
	 */
	protected ActionForward dispatchAjaxMethod(ActionMapping mapping ,SanctionForm form,
			HttpServletRequest request ,HttpServletResponse response, String methodName) {
		
		try {
			ActionForward forward = super.dispatchMethod(mapping, form, request, response, methodName);
			// A null forward, where the handler already wrote the response, passes through
			// unchanged, as does any forward not named "noSession". Only "noSession" is rewritten
			// into an error body with that text.
			if(forward == null || !"noSession".equals(forward.getName())){
				return forward;
			}
			return ajaxError(response, "noSession");
			
		} catch (Exception e) {
			// Any exception from the handler becomes an error response here, so an Ajax caller
			// gets error text instead of the exception reaching Struts.
			return ajaxError(response, e);
		}
	}
	
	/**
	 * JSONObjectオブジェクトを「forwardName」に従って返す。
	 * レスポンスヘッダーにはAjaxのステータスが渡される
	 * 
	 * @param mapping
	 * @param response
	 * @param forwardName
	 */
	public ActionForward ajaxSuccess(ActionMapping mapping,
			HttpServletResponse response, String forwardName) {
        // If no forward of that name is configured, findForward yields null, and that null is
        // returned with the success header still set.
        return ajaxSuccess(mapping, response, mapping.findForward(forwardName));
    }
	
	/**
	 * JSONObjectオブジェクトを「forward」に従って返す。
	 * レスポンスヘッダーにはAjaxのステータスが渡される
	 *  
	 * @param mapping
	 * @param response
	 * @param forward
	 */
	public ActionForward ajaxSuccess(ActionMapping mapping,HttpServletResponse response, ActionForward forward) {
        response.setHeader("ajaxStatus", "success");
        return forward;
	}
	
	/**
	 * メッセージを画面に開示し、処理は継続させる
	 *
	 * @param response
	 * @param message
	 */
	public ActionForward ajaxMessage(HttpServletResponse response,String message) {
        response.setHeader("ajaxStatus", "message");
        try {
            // Writes the text as is and flushes, which commits the response. An IOException is
            // only logged, and the caller still gets null.
            response.getWriter().write(message);
            response.flushBuffer();
        } catch (IOException e) {
            log.error("## SanctionAction ajaxMessage is error! when write a message to response", e);
        }
        return null;
	}
	
	/**
	 * エラーメッセージを返す。
	 * 
	 * @param response
	 * @param errorException
	 */
	public ActionForward ajaxError(HttpServletResponse response, Exception errorException) {
		response.setHeader("ajaxStatus", "error");
		try {
			if (errorException != null) {
				log.error("## SanctionAction ajaxError is error! when write a message to response", errorException);
			}
			// The message is taken from the exception, so the client sees the raw exception text
			// unless it is empty.
			String error = errorException.getMessage();
			// A null or empty message is replaced with fixed text, so the client never receives an
			// empty error body.
			if(StringUtils.isEmpty(error)){
				error = "Ajax error! Please find log!";
			}
			// Discarding buffered output drops anything the handler already wrote, so only the
			// error text is sent. If the response is already committed, the servlet API throws
			// IllegalStateException, which is caught and logged below.
			response.resetBuffer();
			response.getWriter().write(error);
			response.flushBuffer();
		} catch (Exception e) {
			log.error("## SanctionAction ajaxError is error! when write a message to response", e);
		}
		return null;
	}
	
	/**
	 * エラーメッセージを返す。
	 * 
	 * @param response
	 * @param error
	 */
	public ActionForward ajaxError(HttpServletResponse response, String error) {
		// Passes no exception, so this overload logs nothing unless writing fails.
		return ajaxError(response, error, null);
	}
	
	/**
	 * エラーメッセージを返す。
	 * 
	 * @param response
	 * @param error
	 * @param errorException
	 */
	public ActionForward ajaxError(HttpServletResponse response, String error, Exception errorException) {
		response.setHeader("ajaxStatus", "error");
		try {
			if (errorException != null) {
				log.error("## SanctionAction ajaxError is error! when write a message to response", errorException);
			}
			response.resetBuffer();
			response.getWriter().write(error);
			response.flushBuffer();
		} catch (Exception e) {
			log.error("## SanctionAction ajaxError is error! when write a message to response", e);
		}
		return null;
	}
	
	/**
	 * JSONObjectオブジェクトをそのまま返す
	 * 
	 * @param response
	 * @param json
	 */
	public ActionForward ajaxJSON(HttpServletResponse response,JSONObject json) {
        response.setHeader("ajaxStatus", "json");
        try {
            // The whole object is serialized with toString and written as the body in one call.
            response.getWriter().write(json.toString());
            response.flushBuffer();
        } catch (IOException e) {
            log.error("## SanctionAction ajaxJSON is error! when write a jsons string to response", e);
        }
        return null;
	}
}
