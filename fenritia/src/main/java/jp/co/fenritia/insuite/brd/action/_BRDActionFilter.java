package jp.co.fenritia.insuite.brd.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Hooks that _BRDDispatchAction calls around every dispatch. pre_filter always gets a null result
 * and null exception. post_filter gets the forward or the caught exception, and anything it throws
 * is only logged.
 */
public interface _BRDActionFilter {
    /**
     * アクションフィルタ（実行前）
     *
     * @param dispatchAction
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @param method
     * @param result
     * @param exp
     * @throws Exception
     */
    public void pre_filter(_BRDDispatchAction dispatchAction,
            ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res,
            String method,
            ActionForward result, Exception exp) throws Exception;

    /**
     * アクションフィルタ（実行後）
     *
     * @param dispatchAction
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @param method
     * @param result
     * @param exp
     * @throws Exception
     */
    public void post_filter(_BRDDispatchAction dispatchAction,
            ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res,
            String method,
            ActionForward result, Exception exp) throws Exception;
}
