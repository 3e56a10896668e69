/*
 * Picks the top-page frame view. It records whether an INSUITE_CORE license is present as the
 * hasInsuiteLicense request attribute, then forwards to "new_frame" or "frame" depending on
 * ProcessTool.isUseNewUI().
 */
package jp.co.fenritia.hibiki.workflow.struts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.license.LicenseManager;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TopPageAction extends HibikiDispatchAction {

    /**
     * トップページフレームをレンダリング.
     */
    public ActionForward frame(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // The license flag is set before the UI choice, so both frame views receive it.
        boolean hasInsuiteLicense = LicenseManager.getInstance().getLicenseChecker(LicenseManager.CheckFor.INSUITE_CORE).hasLicense();

        // Insuiteライセンス有無情報をセット
        request.setAttribute("hasInsuiteLicense", hasInsuiteLicense);

        // 新UIを使うかどうか判断して、遷移先を決定
        boolean newUI = ProcessTool.isUseNewUI();
        if (newUI) {
            return mapping.findForward("new_frame");
        }
        else {
            return mapping.findForward("frame");
        }
    }

    @Override
    public String defaultFunctionName() {
        // Requests without a function name are dispatched to frame.
        return "frame";
    }
}
