/*
 * Struts action for the organisation hierarchy screen; its one handler, init, forwards to the
 * "hierarchy" mapping without reading the form or request.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionAction;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 組織階層
 *
 */
public class SanctionHierarchyAction extends SanctionAction {

    /**
     * デフォルトファンクション
     */
    @Override
    public String defaultFunctionName() {
        // Names init as the handler to use by default.
        return "init";
    }

    /**
     * 一覧
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @throws Exception
     */
    public ActionForward init(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return mapping.findForward("hierarchy");
    }

}
