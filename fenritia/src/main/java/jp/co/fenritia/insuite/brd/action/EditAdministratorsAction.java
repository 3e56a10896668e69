/*
 * Lets a system administrator view and replace the list of administrators for this module. A GET
 * loads the saved list. A POST takes the list an account selector kept in the session under
 * brdAdministrators, sorts it and, when the action is commit, saves it and records a successful
 * audit result. Whatever list results is put in both the request (for the screen) and the session
 * (for the next round trip). Users who are not system administrators are sent to access-denied
 * with a message.
 */
package jp.co.fenritia.insuite.brd.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.form.EditAdministratorsForm;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.role.SystemAdministrators;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.settings.SettingPanelsContainer;
import jp.co.fenritia.insuite.smartcab.CAB;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * 管理者編集Action<br>
 *
 */
public class EditAdministratorsAction extends _BRDDispatchAction {

    /**
     * アカウントセレクターで使用するセッションキー
     */
    private static final String ACCOUNT_SELECTOR_ADMINISTRATORS = "brdAdministrators";

    /**
     * 管理者の一覧を編集する。
     *
     * @param mapping アクションマッピング
     * @param form フォーム
     * @param request HTTPリクエスト
     * @param response HTTPレスポンス
     * @return ActionForward Actionがどの遷移先にフォワードするかを表す
     * @throws Exception 例外
     */
    public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Messages gathered here are saved once, either on the access-denied path or at the end.
        ActionMessages messages = new ActionMessages();

        // 現在有効なアカウントとセッションの取得
        Account account = SessionValidator.getRequestAccount();
        // The session carries the edited list between requests, so every POST sees what the
        // selector left there.
        Session session = SessionValidator.getRequestSession();

        // フォームの取得
        EditAdministratorsForm actionForm = (EditAdministratorsForm) form;

        // 監査ログ
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            String op = actionForm.getAction();
            if ("commit".equalsIgnoreCase(op)) {
                // The audit operation is tagged before the permission check, so a denied commit
                // attempt is still logged with this operation.
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "authAdmin",
                        "BRD");
            }
        }

        // 管理者リストの取得
        SystemAdministrators systemAdministrators = BRD.getSystemAdministrators();

        // セッティングパネルの表示制御可視化
        SettingPanelsContainer.setToRequest(request);
        // 権限が無いとき、エラー
        if (!account.isSystemAdministrator()) {
            // The message goes under the "error" key, and the "access-denied" forward is returned
            // before any list is read or saved.
            messages.add("error", new ActionMessage("EditAdministrators.message.accessDenied"));
            saveMessages(request, messages);

            return mapping.findForward("access-denied");
        }

        // Stays null for methods other than GET or POST, and on a POST when the session holds no
        // list.
        AccountList administrators = null;
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            // 管理者アカウントの取得
            administrators = systemAdministrators.getAdministrators();
        } else if ("POST".equalsIgnoreCase(request.getMethod())) {
            // On POST the session list, not the form, is the source of truth for who the
            // administrators are.
            administrators = (AccountList) session.getAttribute(ACCOUNT_SELECTOR_ADMINISTRATORS);

            // ソートをかける
            if (administrators != null) {
                administrators.setSorted(false);
                // The sorted flag is reset before sorting, so the list is sorted again on each
                // POST.
                AccountList.sort(administrators, true);
            }

            // 要求された動作を行う
            // ・commit: 設定を保存する
            String action = actionForm.getAction();
            if ("commit".equalsIgnoreCase(action)) {
                // セッションから取得した管理者リストを保存
                systemAdministrators.saveAdministrators(administrators, account);

                // The OK result is recorded only after saveAdministrators returns; if that call
                // throws, no result is set.
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
                        "BRD");

                // The receipt message is added only on commit; other POST actions just redisplay
                // the session list.
                messages.add("receipt", new ActionMessage("EditAdministrators.message.receipt"));
            }
        }

        // 無効なアカウントの除外
        if (CAB.getInstance().getShowInvalidAccount().equals("none") && (administrators != null)) {
            // Invalid accounts are purged only when the cabinet setting is "none", and only after
            // any save above.
            administrators.purgeInvalidAccountStrict();
        }

        // リクエストに管理者アカウントリストを加え、設定画面に表示させる
        request.setAttribute(ACCOUNT_SELECTOR_ADMINISTRATORS, administrators);

        // アカウントリストをセッションに登録
        session.setAttribute(ACCOUNT_SELECTOR_ADMINISTRATORS, administrators);

        // Saves the receipt message, or an empty set, to the request.
        saveMessages(request, messages);
        // 管理者設定画面に表示
        return mapping.findForward("edit");
    }

}
