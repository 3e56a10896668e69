/*
 * Routes entry into the top frame. topPage sends an absolute redirect to IMPTopPage.do when the
 * system default hibiki.imp.enable is true and otherwise, like binderPage, sets hasInsuiteLicense
 * and forwards to "frame". frameHeader exposes isSystemAdmin for the header view. Each handler
 * works only through request attributes, forwards or the redirect.
 */
package jp.co.fenritia.insuite.brd.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.license.LicenseManager;
import jp.co.fenritia.insuite.brd.form.TopPageForm;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.PermissionChecker;
import jp.co.fenritia.insuite.system.SystemAdminPermission;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * トップページを表すアクション
 * 
 *
 */
public class TopPageAction extends HibikiDispatchAction
{
    /**
     * このActionメソッドのデフォルトの起動時のアクションを示すstringを指定する。
     */
    public String defaultFunctionName()
    {
        return "topPage";
    }

    public ActionForward topPage(ActionMapping mapping, ActionForm argForm, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        TopPageForm actionForm = (TopPageForm) argForm;
        // A missing form is replaced by a new one with style 0.
        if (actionForm == null)
        {
            actionForm = new TopPageForm();
            actionForm.setStyle(0);
        }

        // hibiki.imp.enable=trueの場合は直接IMPTopPageに飛ばす
        if (Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.imp.enable", false))
        {
            // Returning null after the redirect tells Struts the response is already handled, so
            // no forward is used; the setting counts as false when absent.
            ResponseWrapper.sendAbsoluteRedirect(response, "IMPTopPage.do");
            return null;
        }

        setLicenseInfo(request);

        return mapping.findForward("frame");
    }

    /**
     * Same steps as topPage but without the redirect check.
     */
    public ActionForward binderPage(ActionMapping mapping, ActionForm argForm, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        TopPageForm actionForm = (TopPageForm) argForm;
        if (actionForm == null)
        {
            actionForm = new TopPageForm();
            actionForm.setStyle(0);
        }

        setLicenseInfo(request);

        return mapping.findForward("frame");
    }

    public ActionForward frameHeader(ActionMapping mapping, ActionForm argForm, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // システム管理者ならSystem Setupのリンクを表示
        PermissionChecker checker = new SystemAdminPermission();
        // The permission is evaluated for the request's account and the result is stored as a
        // Boolean attribute.
        boolean isSystemAdmin = checker.check(new PermissionChecker.PermissionContext(SessionValidator.getRequestAccount()));
        request.setAttribute("isSystemAdmin", isSystemAdmin);

        return mapping.findForward("header");
    }

    /**
     * Reads whether the INSUITE core license is present and stores it as hasInsuiteLicense for the
     * frame view.
     */
    private void setLicenseInfo(HttpServletRequest request)
    {

        // INSUITE License の取得
        boolean insuiteLicense = LicenseManager.getInstance().getLicenseChecker(LicenseManager.CheckFor.INSUITE_CORE).hasLicense();
        request.setAttribute("hasInsuiteLicense", insuiteLicense);
    }
}
