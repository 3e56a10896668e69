/*
 * Struts dispatch action for the screen where system administrators view and replace the list of
 * sanction administrators. Both view and update first put the settings panels on the request. They
 * then send any account that is not a system administrator to the access-denied forward with a
 * Wf-bundle error message. view loads the current list from SanctionAuthorityManager. update
 * rebuilds the list from the submitted account parameters, saves it with the acting account,
 * records audit values and shows the edit forward with the saved list.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.authority;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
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
 * 稟議承認 管理者の設定アクション。
 */
public class SanctionAdministratorsAction extends HibikiDispatchAction {

    /**
     * Used both as the request parameter that carries the submitted accounts and as the request
     * attribute the edit page reads the list from.
     */
    private static final String ADMINISTRATORS  = "administrators";


    /**
     * Joins the submitted values into one string, which the AccountList string constructor then
     * takes.
     */
    private static char accountListSeparator= ',';
    
    /**
     * @return defaultFunctionName
     */
    public String defaultFunctionName() {
        // Requests that name no dispatch function are handled by view.
        return "view";
    }


    /**
     * ビューアクションをコントロールします。
     * 
     * @param mapping ActionMapping
     * @param form ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * 
     */
    @SuppressWarnings("unused")
    public ActionForward view(
        ActionMapping mapping,
        ActionForm form, 
        HttpServletRequest request,
        HttpServletResponse response) throws Exception {

        Account account = SessionValidator.getRequestAccount();
        
        SettingPanelsContainer.setToRequest(request);

        // Only system administrators, not sanction administrators, may see or change this list.
        if (!account.isSystemAdministrator()){

            ActionMessages messages = getActionMessages(request);
            messages.add("error", new ActionMessage("system.administrators.accessDenied"));

            request.setAttribute("bundle", "Wf");
            return mapping.findForward("access-denied");
        }
        
        AccountList administrators = SanctionAuthorityManager.getSanctionAdministrators();   
            
        request.setAttribute(ADMINISTRATORS, administrators);  
       
        return mapping.findForward("edit");
    }


    /**
     * @param mapping ActionMapping
     * @param form ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward update(
        ActionMapping mapping,
        ActionForm form, 
        HttpServletRequest request,
        HttpServletResponse response) throws Exception {

        ActionMessages messages = getActionMessages(request);
        Account account = SessionValidator.getRequestAccount();
        
        SettingPanelsContainer.setToRequest(request);

        // The operation is recorded before the permission check, so a denied request still carries
        // it; the OK result is set only after the save succeeds.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "authProcAdmin", "Wf");
        
        if (!account.isSystemAdministrator()){

            messages.add("error", new ActionMessage("system.administrators.accessDenied"));

            request.setAttribute("bundle", "Wf");
            return mapping.findForward("access-denied");
        }
        AccountList administrators = new AccountList();        
        // Several values of the administrators parameter become one comma-separated string. With
        // no such parameter, StringUtils.join returns null, the block below is skipped, and an
        // empty list is saved.
        String administratorNames =  StringUtils.join(request.getParameterValues(ADMINISTRATORS), accountListSeparator);

        if( administratorNames!= null ){

            administrators.addAll( new AccountList(administratorNames) );
            administrators.setSorted(false);
            AccountList.sort(administrators, true);    
        }
         

        // The logged-in account is passed as the updater; a RoleException from the save leaves the
        // OK result unset and escapes the action.
        SanctionAuthorityManager.saveSanctionAdministrators(administrators, account);
        
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "Wf");

        messages.add("receipt", new ActionMessage("system.setting.sanction.administrators.saved"));
        
        // The edit forward shows the list just built from the request rather than a reloaded one.
        request.setAttribute(ADMINISTRATORS, administrators);        

        return mapping.findForward("edit");
    }

}
