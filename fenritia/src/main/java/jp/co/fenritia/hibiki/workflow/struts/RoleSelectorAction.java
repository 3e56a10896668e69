/*
 * Handles the shared role-selector screen. Without a valid session it forwards to the session
 * start flow. On a "commit" action it either rejects several roles in single-select mode or joins
 * the checked roles into a result string. Every path that has a session then publishes commitOK
 * and the role list for the selected group and forwards to "result".
 */
package jp.co.fenritia.hibiki.workflow.struts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.role.RoleManager;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * 共通ロールセレクター画面
 */
public class RoleSelectorAction extends Action {
	/** ログ */
	private static Log log = LogFactory.getLog(RoleSelectorAction.class);

  public ActionForward execute(
    ActionMapping mapping, ActionForm form,
    HttpServletRequest request,HttpServletResponse response
	) throws Exception {
		RoleSelectorForm sForm;
		boolean commitOK = false;

    // アクター取得
    Session session = SessionValidator.verifySession(request);
    // The forward name comes from SessionValidator.startLiaison, so the role list is never built
    // for an unauthenticated request.
    if(session == null){
      return mapping.findForward(SessionValidator.startLiaison(request));
    }

    // フォーム
    sForm = (RoleSelectorForm)form;

    // 処理
    String action = sForm.getSelectAction();
    if (action != null) {
      if (action.equals("commit")) {
      	// 決定ボタン押下時（選択ロール確定）

      	// 単一選択時のチェック
        if (sForm.getSelectorMode() == 1 && sForm.getChkRole().size() > 1) {
      	  ActionMessages messages = new ActionMessages();
      	  messages.add("error", new ActionMessage("accountSelector.message.tooManyAccounts", 1, 1));
      	  saveMessages(request, messages);

      	  // 複数のロールが指定されたので、画面戻し
      	  commitOK = false;
      	} else {
	      	// 選択ロールの確定
	      	String names = "";
	      	// Only the map's keys are read, so a key counts as selected whatever its Boolean value
	      	// is. Keys come out in the map's own order.
	      	Object keys[] = sForm.getChkRole().keySet().toArray();
	      	for (int i=0; i<keys.length; i++) {
	      		if (i > 0) names += ";";

	      		// Each key must be a loadable class name, or ClassNotFoundException propagates.
	      		// For keys X and Y the result reads "X,labelX;Y,labelY", with each label taken
	      		// from the message tool.
	      		Class<?> classObj = Class.forName((String)keys[i]);
	      		names += classObj.getName() + "," + Workflow.MESSAGE_TOOL.get(classObj.getName(), "Wf");
	      	}

	      	sForm.setResultRoles(names);
	      	commitOK = true;
      	}
      }
    }

    // Set on every path that reaches here, so the view sees false for non-commit requests and for
    // rejected multiple selections.
    request.setAttribute("commitOK", commitOK);
    request.setAttribute("roleList", new RoleManager().getRoleList(sForm.getRoleGroup()));

    return mapping.findForward("result");
  }
}
