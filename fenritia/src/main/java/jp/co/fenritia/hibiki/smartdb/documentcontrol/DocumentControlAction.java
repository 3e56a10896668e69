/*
 * Serves the web screens for a binder's hook scripts: a list of every hook type with its stored
 * state, an edit form for one type, saving its source and enabled flag, toggling the flag, and
 * managing the accounts that administer hooks. Each binder handler first verifies the session and
 * loads the binder named by the form. It then checks permission through DocumentControlPermission
 * and throws an access-denied error when refused. Handlers that change data also need
 * checkBinderDefLock to succeed and otherwise fall back to list. Views are chosen by the forwards
 * "list", "edit" and "editAdmin", with their data passed as request attributes.
 */
package jp.co.fenritia.hibiki.smartdb.documentcontrol;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.documentcontrol.SimpleDocumentActionHookPoint.HookType;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.settings.SettingPanelsContainer;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class DocumentControlAction extends _BRDDispatchAction {
	/**
	 * Used as both the request and the session attribute name, so the administrator list shown by
	 * a GET is the one a later POST reads back and commits.
	 */
	private static final String HOOKPOINTS_ACCOUNT_SELECTOR_ADMINISTRATORS = "hookpointsAdministrators";

    /** 一覧画面 */

    public ActionForward list(
            ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        SessionValidator.verifySession(request);

        Account loginUser = SessionValidator.getRequestAccount();
        DocumentControlForm cfrom = (DocumentControlForm)form;
        
        Binder binder = ServerService.getBinder(cfrom.getBinderId());

        //表示権チェック
        if (!DocumentControlPermission.isViewable(binder.getAuthorityChecker(loginUser),loginUser)) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
        
        // Computed apart from the view check because isEditable also requires membership in the
        // hook administrator role, so a user may see the list without being able to change it.
        request.setAttribute("isEditable", DocumentControlPermission.isEditable(binder.getAuthorityChecker(loginUser),loginUser));

        //バインダ定義のロック確認
        BinderService.singleton.checkBinderDefLock(request, binder, loginUser);

        List<SimpleDocumentActionHookPoint> hooks = Lists.newArrayList();
        // One hook per HookType constant, each loaded from storage, in enum declaration order.
        for( SimpleDocumentActionHookPoint.HookType hookType : HookType.values() ){
			SimpleDocumentActionHookPoint hook = new SimpleDocumentActionHookPoint(binder, hookType);
			hook.load();
			hooks.add(hook);
		}
		
		request.setAttribute("hooks", hooks);
        setXUACompatible(request);

        Configuration defaults = Application.getHibikiApplication().getSystemDefault();
        int maxJsLines = defaults.defaultInt("hibiki.brd.documentControl.list.maxJsLines", 15);
        // Values of 1 or less are replaced by 15: a configured 0 or 1 gives 15, while 20 stays 20.
        if(maxJsLines <= 1) maxJsLines = 15;
        request.setAttribute("maxJsLines", maxJsLines);
        return mapping.findForward("list");
    }

    /** 編集画面 */

    public ActionForward edit(
            ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        SessionValidator.verifySession(request);

        Account loginUser = SessionValidator.getRequestAccount();
        DocumentControlForm cfrom = (DocumentControlForm)form;
        
        Binder binder = ServerService.getBinder(cfrom.getBinderId());

        //編集権チェック
        if (!DocumentControlPermission.isEditable(binder.getAuthorityChecker(loginUser),loginUser)) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }

        //バインダ定義がロックできなければ一覧へ
        if(!BinderService.singleton.checkBinderDefLock(request, binder, loginUser)) {
            // Falls back to list, which repeats the session and permission checks before
            // rendering.
            return list(mapping, form, request, response);
        }

        // valueOf throws IllegalArgumentException when the form's hookType names no constant, and
        // NullPointerException when it is null.
        HookType hookType = HookType.valueOf(cfrom.getHookType());
		SimpleDocumentActionHookPoint hook = new SimpleDocumentActionHookPoint(binder, hookType);
		hook.load();

        // An "enabled" parameter overrides the stored flag for display only and nothing is saved
        // here; Boolean.parseBoolean gives true only for "true" in any letter case, so "yes"
        // yields false.
        String enabledStr = request.getParameter("enabled");
        if(!StringUtils.isEmpty(enabledStr)){
			hook.setEnabled(Boolean.parseBoolean(enabledStr));
		}

		request.setAttribute("hook", hook);
		setXUACompatible(request);
        return mapping.findForward("edit");
    }

    /** 保存 */

    public ActionForward save(
            ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        SessionValidator.verifySession(request);

        Account loginUser = SessionValidator.getRequestAccount();
        DocumentControlForm cfrom = (DocumentControlForm)form;
        
        Binder binder = ServerService.getBinder(cfrom.getBinderId());

        //編集権チェック
        if (!DocumentControlPermission.isEditable(binder.getAuthorityChecker(loginUser),loginUser)) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }

        //バインダ定義がロックできなければ一覧へ
        if(!BinderService.singleton.checkBinderDefLock(request, binder, loginUser)) {
            return list(mapping, form, request, response);
        }

        HookType hookType = HookType.valueOf(cfrom.getHookType());
		// The hook is not loaded first: the enabled flag and source both come from the form, so
		// the submitted values replace whatever is stored.
		SimpleDocumentActionHookPoint hook = new SimpleDocumentActionHookPoint(binder, hookType);

        hook.setEnabled(cfrom.isEnabled());
        hook.setSource(cfrom.getSource());
        hook.setUpdDate(new Date());
        hook.setUpdAccount(loginUser);

        ActionMessages messages = new ActionMessages();
        try{
			hook.save();
			messages.add("receipt", new HibikiActionMessage("DocumentControl.message.receipt", "DocumentControl"));
			// The edited flag is cleared only after a successful save and is set when the save
			// fails.
			cfrom.setEdited(false);
		}catch(ActionErrorException e){
			cfrom.setEdited(true);
			// The same error is attached under both the "receipt" and "source" keys.
			messages.add("receipt", new HibikiActionMessage(e));
			messages.add("source", new HibikiActionMessage(e));
		}
		
		saveMessages(request, messages);

        request.setAttribute("hook", hook);
        setXUACompatible(request);
        return mapping.findForward("edit");
    }

    /** 有効化/無効化 */

    public ActionForward enable(
            ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        SessionValidator.verifySession(request);

        Account loginUser = SessionValidator.getRequestAccount();
        DocumentControlForm cfrom = (DocumentControlForm)form;
        
        Binder binder = ServerService.getBinder(cfrom.getBinderId());

        //編集権チェック
        if (!DocumentControlPermission.isEditable(binder.getAuthorityChecker(loginUser),loginUser)) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }

        //バインダ定義がロックできなければ一覧へ
        if(!BinderService.singleton.checkBinderDefLock(request, binder, loginUser)) {
            return list(mapping, form, request, response);
        }

        ActionMessages messages = new ActionMessages();
		ActionForward forward = null;

		HookType hookType = HookType.valueOf(cfrom.getHookType());
		SimpleDocumentActionHookPoint hook = new SimpleDocumentActionHookPoint(binder, hookType);
		// Loaded first, unlike in save, so only the enabled flag changes and the stored source is
		// kept.
		hook.load();

        hook.setEnabled(cfrom.isEnabled());
        hook.setUpdDate(new Date());
        hook.setUpdAccount(loginUser);
        
        try{
			hook.save();
			// On success the list is rebuilt from storage and so shows the new state.
			forward = list(mapping, form, request, response);
			cfrom.setEdited(false);
		}catch(ActionErrorException e){
			cfrom.setEdited(true);
			messages.add("receipt", new HibikiActionMessage(e));
			messages.add("source", new HibikiActionMessage(e));
			// On failure edit reloads the hook from storage, so the form shows the stored flag
			// unless an "enabled" request parameter overrides it.
			forward = edit(mapping, form, request, response);
		}

        // Saved after list or edit returns; neither of them saves messages, so these errors reach
        // whichever view was chosen.
        saveMessages(request, messages);
        setXUACompatible(request);
        return forward;
    }

    private void setXUACompatible(HttpServletRequest request) {
        // X-UA-Compatible ヘッダは付与しない
    }

    /**
     * Manages the accounts in the hook administrator role; only a system administrator passes the
     * check at its start.
     */
    public ActionForward editAdmin(
            ActionMapping mapping, ActionForm _actionForm,  
            HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        ActionMessages messages = new ActionMessages();
        Account account = SessionValidator.getRequestAccount();
        Session session = SessionValidator.getRequestSession();

        if (!account.isSystemAdministrator()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }

        SettingPanelsContainer.setToRequest(request);

        AccountList hookpointsAdministrators = null;

        // A GET reads the stored administrators, while a POST works on the list an earlier request
        // left in the session.
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            hookpointsAdministrators = DocumentControlPermission.getAdministrators();

        } else if ("POST".equalsIgnoreCase(request.getMethod())) {
            String action = request.getParameter("action");

            hookpointsAdministrators = (AccountList) session.getAttribute(HOOKPOINTS_ACCOUNT_SELECTOR_ADMINISTRATORS);
            if (hookpointsAdministrators != null) {
                hookpointsAdministrators.setSorted(false);
                AccountList.sort(hookpointsAdministrators, true);
            }

            // Only the action "commit" persists the list, and the OK audit result is recorded only
            // when saveAdministrators returns without throwing; any other POST just redisplays the
            // session list.
            if ("commit".equalsIgnoreCase(action)) {
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "editAdmin_simplehooks", "BRD");
                DocumentControlPermission.saveAdministrators(hookpointsAdministrators, account);
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                messages.add("receipt", new HibikiActionMessage("DocumentControl.message.editAdmin.receipt", "DocumentControl"));
            }
        }

        // Purging runs after any commit, so it trims only what is shown and kept in the session,
        // not what was saved.
        if (CAB.getInstance().getShowInvalidAccount().equals("none") && hookpointsAdministrators != null) {            
            hookpointsAdministrators.purgeInvalidAccountStrict();
        }
        
        // Stored in both places so that the next POST starts from what this page displayed.
        request.setAttribute(HOOKPOINTS_ACCOUNT_SELECTOR_ADMINISTRATORS, hookpointsAdministrators);
        session.setAttribute(HOOKPOINTS_ACCOUNT_SELECTOR_ADMINISTRATORS, hookpointsAdministrators);

        saveMessages(request, messages);

        return mapping.findForward("editAdmin");
    }
}
