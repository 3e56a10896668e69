/*
 * Struts dispatch action that lets a user list, compare, restore, download and delete saved
 * backups of one binder's definition. Each public handler casts the form, takes the account from
 * SessionValidator, records operation and objective audit values on the request, loads the binder
 * by the form's id and calls authorityCheck before touching backups through
 * BinderDefinitionBackupUtil. A missing binder or a lack of edit right throws in authorityCheck,
 * so no backup work happens. revert, export and delete act only when authorityCheck returns true,
 * while list and itemDiff ignore that result. list, revert and delete end in setDataToRequest for
 * the "list" view; export writes the zip straight into the response.
 */
package jp.co.fenritia.insuite.brd.action;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.impl.BinderDefinitionBackupData;
import jp.co.fenritia.insuite.brd.form.BinderDefinitionBackupForm;
import jp.co.fenritia.insuite.brd.service.BinderDefinitionBackupUtil;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.menu.MenuManager;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * バインダー定義のバックアップ（一覧・差分・復元・エクスポート・削除）を扱うアクションクラス
 */
public class BinderDefinitionBackupAction extends _BRDDispatchAction {

    /**
     * Shared logger; in export, a failed copy of the backup file is logged here and then rethrown.
     */
    protected static final Log log = LogFactory.getLog(BinderDefinitionBackupAction.class);

    /**
     * Returns "list", naming the list handler as this action's default function.
     */
    @Override
    protected String defaultFunctionName() {
        return "list";
    }

    /**
     * Passes menuId and a single binderId parameter built from the binder's id, so id 42 becomes
     * "42". The binder must be non-null; callers reach this only after authorityCheck, which
     * throws on a null binder.
     */
    private void setTopMenu(HttpServletRequest request, String menuId, Binder binder) {
        MenuManager menuManager = Application.getHibikiApplication().getMenuManager();
        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("binderId", String.valueOf(binder.getId()));

        menuManager.setMenuToRequestById( request, "BRDExportDefinitions", menuId, parameterMap);
    }

    /**
     * Restores the binder definition to the backup named by selectedBackupKey, which is also the
     * audit target. When the lock check returns false, nothing is reverted, no "reverted"
     * attribute or OK result is set, and the list page is still rebuilt.
     */
    public ActionForward revert(ActionMapping mapping, ActionForm _form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        BinderDefinitionBackupForm actionForm = (BinderDefinitionBackupForm) _form;

        // セッションを取得する
        Session session = SessionValidator.getRequestSession();
        Account viewer = SessionValidator.getRequestAccount();
        String selectedKey = actionForm.getSelectedBackupKey();

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "BinderDefinitionBackupRevert",
                "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
                String.valueOf(actionForm.getBinderId()), "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, selectedKey,
                "BRD");

        Binder binder = BRD.getBinderFactory().loadBinder(actionForm.getBinderId());
        if (authorityCheck(binder, viewer, request)) {
            BinderDefinitionBackupData selected = BinderDefinitionBackupUtil.getBackupData(binder, selectedKey);
            boolean reverted = BinderDefinitionBackupUtil.revertToSeletedBackup(session, selected, binder);
            request.setAttribute("reverted", reverted);
            // Reloads the binder because the revert changed its stored definition, so
            // setDataToRequest reads the restored state instead of the object loaded before the
            // revert.
            binder = BRD.getBinderFactory().loadBinder(actionForm.getBinderId());
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
                    AuditBean.OperationResult.OK, "BRD");
        }

        setDataToRequest(binder, session, request);

        return mapping.findForward("list");
    }

    /**
     * Shows the backup list for the form's binder, plus a "noForm" flag when the binder has no
     * form to back up.
     */
    public ActionForward list(ActionMapping mapping, ActionForm _form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        BinderDefinitionBackupForm actionForm = (BinderDefinitionBackupForm) _form;

        // セッションを取得する
        Account viewer = SessionValidator.getRequestAccount();
        Session session = SessionValidator.getRequestSession();

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "BinderDefinitionBackupList",
                "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
                String.valueOf(actionForm.getBinderId()), "BRD");

        Binder binder = BRD.getBinderFactory().loadBinder(actionForm.getBinderId());
        // The return value is ignored, so another user's lock does not stop the listing; only the
        // exceptions for a missing binder or missing edit right do.
        authorityCheck(binder, viewer, request);

        // Runs before setDataToRequest, so the listing is read only after old backups have been
        // moved.
        BinderDefinitionBackupUtil.moveOldBackupToBakFolder(binder);

        setDataToRequest(binder, session, request);
        // The cabinet is tested for null first so that getForm is never called on a null cabinet.
        if (binder.getSmartCabinet() == null || binder.getSmartCabinet().getForm() == null) {
            request.setAttribute("noForm", true);
        }

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
                AuditBean.OperationResult.OK, "BRD");

        return mapping.findForward("list");
    }

    /**
     * Sets the "backup" menu, stores every backup as "backupListData", and adds "itemDiffMap" only
     * when at least two backups exist. That map compares the keys of elements 0 and 1; with three
     * backups, for example, the first two are compared and the third is not. A null list, or one
     * with a single entry, leaves no diff attribute.
     */
    private void setDataToRequest(Binder binder, Session session, HttpServletRequest request) throws Exception {
        // MenuBar 設定
        setTopMenu(request, "backup", binder);

        List<BinderDefinitionBackupData> list = BinderDefinitionBackupUtil.getAllBackupData(binder);
        request.setAttribute("backupListData", list);

        if (list != null && list.size() > 1) {
            request.setAttribute("itemDiffMap",
                    BinderDefinitionBackupUtil.getItemChangedDiff(session, list.get(0).getKey(), list.get(1).getKey(), binder));
        }
    }

    /**
     * Compares any two backups chosen by the caller and forwards to the "itemDiff" view instead of
     * the list.
     */
    public ActionForward itemDiff(ActionMapping mapping, ActionForm _form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        BinderDefinitionBackupForm actionForm = (BinderDefinitionBackupForm) _form;

        // セッションを取得する
        Account viewer = SessionValidator.getRequestAccount();
        Session session = SessionValidator.getRequestSession();

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "BinderDefinitionBackupDiff",
                "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
                String.valueOf(actionForm.getBinderId()), "BRD");

        Binder binder = BRD.getBinderFactory().loadBinder(actionForm.getBinderId());
        authorityCheck(binder, viewer, request);

        // Both keys come from raw request parameters, not from the form, and are passed on
        // unchecked; a missing one reaches the audit target as "null", e.g. "from null to null".
        String from = request.getParameter("from");
        String to = request.getParameter("to");

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, "from " + from + " to " + to,
                "BRD");

        Map<String, List<String>> itemDiffMap =
                BinderDefinitionBackupUtil.getItemChangedDiff(session, from, to, binder);

        request.setAttribute("itemDiffMap", itemDiffMap);

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
                AuditBean.OperationResult.OK, "BRD");

        return mapping.findForward("itemDiff");
    }

    /**
     * Sends the selected backup's zip file as a download and returns null, so Struts forwards
     * nowhere and the written response stands. When the lock check returns false, nothing is
     * written, no OK result is recorded and null is still returned.
     */
    public ActionForward export(ActionMapping mapping, ActionForm _form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        BinderDefinitionBackupForm actionForm = (BinderDefinitionBackupForm) _form;

        // セッションを取得する
        Account viewer = SessionValidator.getRequestAccount();
        String selectedKey = actionForm.getSelectedBackupKey();

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "binderExport",
                "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
                String.valueOf(actionForm.getBinderId()), "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, selectedKey,
                "BRD");

        Binder binder = BRD.getBinderFactory().loadBinder(actionForm.getBinderId());

        if (authorityCheck(binder, viewer, request)) {

            BinderDefinitionBackupData target =
                BinderDefinitionBackupUtil.getBackupData(binder, actionForm.getSelectedBackupKey());

            // ファイルのダウンロード

            // Headerの設定
            setupHeadersForDownload(request, response);

            // The zip file's own name is placed between double quotes as the suggested download
            // name, without any encoding.
            String cb = "attachment; filename=\"" + target.getZipFile().getName() + "\"";
            response.addHeader("Content-Disposition", cb);

            // The stream is opened before the try block, so a failure to open it throws before
            // there is anything to close.
            FileInputStream in = new FileInputStream(target.getZipFile());
            // A copy failure is logged and rethrown, so the OK result below is not recorded;
            // the stream is always closed in finally.
            try {
                IOUtils.copy(in, response.getOutputStream());
            } catch (Exception e) {
                log.error(e);
                throw e;
            } finally {
                in.close();
            }

            // Reached only after the whole file has been copied without an exception.
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
                    "BRD");
        }

        return null;
    }

    /**
     * ファイルダウンロード用ヘッダを設定します。
     */
    private void setupHeadersForDownload(HttpServletRequest request, HttpServletResponse response) {

        // ファイルの形式をセット
        response.setContentType("application/octet-stream");
        // The file bytes are sent unchanged, so the transfer encoding is declared binary.
        response.setHeader("Content-Transfer-Encoding", "binary");

        // IEの場合はキャッシュ制御ヘッダを空にし、それ以外はno-cacheを設定
        String ua = request.getHeader("User-Agent");
        // matches must cover the whole header, so it has to start with "Mozilla/" and contain MSIE
        // or Trident later on. For example, "Mozilla/5.0 (Windows NT 10.0; Trident/7.0; rv:11.0)"
        // matches, while a missing User-Agent header falls to the no-cache branch.
        if (ua != null && ua.matches("Mozilla/.*(MSIE|Trident).*")) {
            response.setHeader("Pragma", "");
            response.setHeader("Cache-Control", "");

        } else {
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache");
        }
    }

    /**
     * Deletes the backup named by deleteBackupKey, a form field separate from selectedBackupKey,
     * and stores the removed entry as "deleted". setDataToRequest runs afterwards whether or not
     * the delete happened, so the list page reflects the state left behind.
     */
    public ActionForward delete(ActionMapping mapping, ActionForm _form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        BinderDefinitionBackupForm actionForm = (BinderDefinitionBackupForm) _form;

        // セッションを取得する
        Account viewer = SessionValidator.getRequestAccount();
        Session session = SessionValidator.getRequestSession();

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "BinderDefinitionBackupDelete",
                "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
                String.valueOf(actionForm.getBinderId()), "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, actionForm.getDeleteBackupKey(),
                "BRD");

        Binder binder = BRD.getBinderFactory().loadBinder(actionForm.getBinderId());

        if (authorityCheck(binder, viewer, request)) {
            BinderDefinitionBackupData deleted = BinderDefinitionBackupUtil.deleteBackupData(binder,
                    actionForm.getDeleteBackupKey());
            request.setAttribute("deleted", deleted);
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
                    AuditBean.OperationResult.OK, "BRD");

        }
        setDataToRequest(binder, session, request);

        return mapping.findForward("list");
    }

    /**
     * 指定されたバインダーに対して操作権限を持っているかの判定結果を返します。
     *
     * @param binder 判定対象のバインダーオブジェクト
     * @param viewer 判定の対象となるアカウントオブジェクト
     * @param request リクエスト
     * @return 判定結果
     * @throws ActionErrorException バインダーが存在しない、アカウントが操作権限を持っていない場合この例外をスローします。
     */
    private static boolean authorityCheck(Binder binder, Account viewer, HttpServletRequest request) {
        // Checks run in a fixed order: binder existence, then edit right, then the definition
        // lock. The first two abort the handler with ActionErrorException, while a lock failure
        // only returns false and leaves each caller to decide whether to proceed.
        if (binder == null) {
            // バインダーがないので対象外とする
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }

        // Requires the setting-form edit right even for the read-only list and diff screens.
        if (!binder.getAuthorityChecker(viewer).isSettingFormEditable()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }

        // バインダー定義編集画面にすでに誰かが入っているかチェック。
        return BinderService.singleton.checkBinderDefLock(request, binder, viewer);
    }
}
