/*
 * Lets a system administrator view and replace the list of workflow proxy initiators. view and
 * update each test isSystemAdministrator on the request's login account. A non-administrator gets
 * the "system.proxies.accessDenied" error, bundle "Wf" and the "access-denied" forward. update
 * joins the posted "proxies" values, turns them into a sorted AccountList, saves them through
 * ProcessAuthorityManager.saveProcessProxies and records audit values. Both methods place the list
 * under PROXIES and forward to "edit".
 */
package jp.co.fenritia.hibiki.workflow.struts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.settings.SettingPanelsContainer;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * ワークフロー代理起案者設定Action
 */
public class WorkflowProxiesAction extends HibikiDispatchAction {

    //必ず定数をパラメータで使うようにすること
    private final static String PROXIES = "proxies";
    /**
     * Separator used to join the posted proxy values into the single string given to AccountList's
     * string constructor.
     */
    private static char accountListSeparator = ',';
    
    @Override
    public String defaultFunctionName() {
        return "view";
    }
    
    /**
     * パネルのアクセス権設定の表示
     */
    public ActionForward view(ActionMapping mapping, ActionForm actionForm,
                        HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        Account loginAccount = SessionValidator.getRequestAccount();
        // Runs before the permission test, so the access-denied forward also has the setting
        // panels on the request.
        SettingPanelsContainer.setToRequest(request);

//      ハイパーリンクを直接たたいてくる場合もあるので、ActionFormは使わない
//      ActionForm名も重複するのをさけるためにフレームワーク名がつく
        if(!loginAccount.isSystemAdministrator()) {
            ActionMessages msgs = getActionMessages(request);
            msgs.add("error", new ActionMessage("system.proxies.accessDenied"));
            request.setAttribute("bundle", "Wf");
            return mapping.findForward("access-denied");
        }
        // Loaded through getProcessProxy, the read counterpart of saveProcessProxies in update.
        AccountList proxies = ProcessAuthorityManager.getProcessProxy();
        
        //アカウント（管理者id）の無効ユーザーに\マークを付与
        ProcessTool.adjustInvalidateAccount(proxies);
        
        request.setAttribute(PROXIES, proxies);
        return mapping.findForward("edit");
    }
    
    
    /**
     * パネルのアクセス権設定の更新
     */
    public ActionForward update(ActionMapping mapping, ActionForm actionForm,
                        HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Fetched up front because both the denied path and the success path add to it.
        ActionMessages msgs = getActionMessages(request);
        Account loginAccount = SessionValidator.getRequestAccount();
        SettingPanelsContainer.setToRequest(request);
        // The operation is placed on the request ahead of the permission test, so denied requests
        // carry it too; the OK result is only set after saving.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "authProcProxy", "Wf");

        if(!loginAccount.isSystemAdministrator()) {
            msgs.add("error", new ActionMessage("system.proxies.accessDenied"));
            request.setAttribute("bundle", "Wf");
            return mapping.findForward("access-denied");
        }

        AccountList proxies = new AccountList();
        // No posted "proxies" values means a null array, which StringUtils.join turns into null;
        // the list then stays empty and that empty list is saved. For example, posted "p1" and
        // "p2" become "p1,p2".
        String params = StringUtils.join(request.getParameterValues("proxies"), accountListSeparator);
        
        if(params != null) {
            proxies.addAll(new AccountList(params));
            // Clears the sorted flag, then calls AccountList.sort with true.
            proxies.setSorted(false);
            AccountList.sort(proxies, true);
        }
        
        //アカウント（管理者id）の無効ユーザーにFlgの更新
        ProcessTool.adjustInvalidateAccount(proxies);
        
        // If the save throws, the OK audit result and the receipt message are never added.
        ProcessAuthorityManager.saveProcessProxies(proxies, loginAccount);
        
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "Wf");
        msgs.add("receipt", new ActionMessage("system.proxies.saved"));
        // The view shows the list built from this request rather than one re-read from storage.
        request.setAttribute(PROXIES, proxies);
        return mapping.findForward("edit");
    }
}
