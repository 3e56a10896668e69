/*
 * Exports and imports workflow process definitions as XML through Struts dispatch methods.
 * doExport loads a definition through SessionUtil using the form's transaction ID, checks export
 * authority, and writes the XML as UTF-8 to a temporary file owned by the session. It then
 * forwards to the download view with a TargetFile. Import runs in two requests: setupImport checks
 * authority and shows the upload form with a transaction ID. doImport checks authority again,
 * parses the upload (merging into the session's definition or building a new one), saves it as a
 * draft revision, stores it under a fresh transaction ID and redirects to the editor. Audit fields
 * are put on the request as each step succeeds.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import java.io.File;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.util.WfAccountUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.downloader.TargetFile;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;

/**
 * 入出力画面のアクション。 インポートと、エクスポートを行う。
 *
 */
public class ProcessIOAction extends HibikiDispatchAction {

    /** トランザクションID */
    private static final String TRANSACTION_ID = "transactionId";

    /**
     * デフォルト処理メソッド名の取得.
     *
     * @return String 選択画面表示
     */
    @Override
    public String defaultFunctionName() {
        // The dispatcher runs the method with this name when the request does not name one.
        return "setup";
    }

    /**
     * 定義エクスポートを行う
     * 
     * @return ダウンロードページ
     */
    public ActionForward doExport(ActionMapping mapping, ActionForm _form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ProcessIOForm form = (ProcessIOForm) _form;

        Session session = SessionValidator.getSession(request);

        // 編集側の定義がすでにセッションに存在するならば、セッションから取り出す。
        SessionUtil sessionUtil = new SessionUtil(session, form.getTransactionId());
        // Puts the transaction ID in use on the request, so the view and later requests can refer
        // to the same definition held in the session.
        request.setAttribute(TRANSACTION_ID, sessionUtil.getTransactionId());

        // AUDIT情報
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "procDefExport", "Wf");

        // 展開も兼ねてセッションから読み込む
        WfProcessDefinitionFacade facade = sessionUtil.loadProcessFacade(form.getNumber(), form.getRevisionStatus());
        // A null facade means nothing was found for this number and revision status. By this point
        // only the operation audit field has been set; objective, revision and result have not.
        if (facade == null) {
            throw new ActionErrorException("error.noProcessDefinition", "Wf");
        }
        // Objective and revision can only be recorded once the facade is known, so these calls
        // come after the null check.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(facade.getNumber()), "Wf");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.revision, String.valueOf(facade.getRevision()), "Wf");

        // 権限チェック
        Account user = SessionValidator.getAccount(request);
        // The authority check needs the loaded facade, so it runs after loading; a denied user
        // gets an error before any file is written.
        if (!ProcessAuthorityManager.canExportDefinition(facade, user)) {
            throw new ActionErrorException("process.error.definition.accessDenied.export", "Wf");
        }

        // ファイル名作成
        String fname = "process_" + facade.getRevisionStatus() + "_" + facade.getNumber() + ".xml";

        // ファイル出力
        File file = session.getTemporaryFile(fname);
        // The whole XML is built in memory as a string, then written to the session's temporary
        // file as UTF-8.
        String xml = ProcessUtil.exportXml(facade);
        FileUtils.writeStringToFile(file, xml, "UTF-8");

        // The result is recorded as OK only after the write succeeds; if the write throws, no
        // result field is set.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "Wf");

        TargetFile f = new TargetFile();
        // The download name is the same one used for the temporary file; for example, revision
        // status DRAFT and number 12 give process_DRAFT_12.xml.
        f.setOriginalFilename(fname);

        // 物理ファイル名
        f.setRepositoryFileId(file.getAbsolutePath());

        // The download view reads targetFile; its repository file ID holds the absolute path of
        // the temporary file.
        request.setAttribute("targetFile", f);
        request.setAttribute("isOctetStream", Boolean.TRUE);

        log.info("exported process definition" + facade.getRevisionStatus() + " [" + facade.getNumber() + "].");

        return mapping.findForward("download");
    }

    /**
     * 選択画面表示
     */
    public ActionForward setupImport(ActionMapping mapping, ActionForm _form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ProcessIOForm form = (ProcessIOForm) _form;
        Session session = SessionValidator.getSession(request);
        Account account = SessionValidator.getAccount(request);

        // 既存定義か新規か判定する。
        form.setExists(form.getNumber() != 0);
        SessionUtil sessionUtil;
        // Number 0 means a new import. Any other number means overwriting the definition held in
        // the session under the form's transaction ID.
        if (form.isExists()) {
            sessionUtil = new SessionUtil(session, form.getTransactionId());
            WfProcessDefinitionFacade facade = sessionUtil.loadFromSession();
            if (facade == null) {
                throw new ActionErrorException("error.noProcessDefinition", "Wf");
            }
            validateImportAuthority(facade, account);
        } else {
            // A null transaction ID makes SessionUtil issue a new one, so a new import does not
            // reuse any earlier session entry.
            sessionUtil = new SessionUtil(session, null);
            validateImportAuthority(account);
        }

        // The setup view receives the transaction ID so the later doImport request can find the
        // same session entry.
        request.setAttribute(TRANSACTION_ID, sessionUtil.getTransactionId());

        return mapping.findForward("setup");
    }

    /**
     * プロセス定義の新規インポートに対する権限の検査。
     * 
     * @param account
     */
    private void validateImportAuthority(Account account) throws RoleException {
        // A new import only needs the account-level import right; no definition is involved.
        if (!ProcessAuthorityManager.canImportDefinition(account)) {
            throw new ActionErrorException("process.error.definition.accessDenied.import", "Wf");
        }
    }

    /**
     * 既存のプロセス定義への上書きインポートに対する権限の検査。
     * 
     * @param facade セッションに保存された定義
     * @param account
     */
    private void validateImportAuthority(WfProcessDefinitionFacade facade, Account account) throws RoleException {
        // The edit right is checked against the definition returned by loadRefreshedDefinition for
        // the session copy, not against the session copy itself.
        WfProcessDefinitionManager man = new WfProcessDefinitionManager();
        WfProcessDefinition processRefresh = man.loadRefreshedDefinition(facade.getProcessDefinition());
        if (!ProcessAuthorityManager.canEditDefinition(processRefresh, account)) {
            throw new ActionErrorException("process.error.definition.accessDenied.import", "Wf");
        }
    }

    /**
     * XMLのインポート処理を行う。 Session(DB)からオブジェクトを取り出して、マージ・インポートする
     * 
     * @return 編集ページ
     */
    public ActionForward doImport(ActionMapping mapping, ActionForm _form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ProcessIOForm form = (ProcessIOForm) _form;
        Session session = SessionValidator.getSession(request);
        SessionUtil sessionUtil = new SessionUtil(session, form.getTransactionId());
        // This stays null for a new import and is read only in the merge branch below.
        WfProcessDefinitionFacade oldFacade = null;

        Account account = SessionValidator.getAccount(request);

        // AUDIT情報
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "procDefImport", "Wf");

        // The flag is recomputed from number rather than taken as submitted, so the authority
        // branch and the parse branch below always agree.
        form.setExists(form.getNumber() != 0);
        if (form.isExists()) {
            oldFacade = sessionUtil.loadFromSession();
            if (oldFacade == null) {
                throw new ActionErrorException("error.noProcessDefinition", "Wf");
            }
            // Authority is checked again on submit, not only in setupImport, because this request
            // can arrive on its own.
            validateImportAuthority(oldFacade, account);
        } else {
            validateImportAuthority(account);
        }

        // ＸＭＬファイルをアップロード
        FormFile up = form.getUploadFile();
        // Both a missing upload and a zero-byte upload return to setup with a message. A named but
        // empty file gives emptyImportFile, and no file name gives noImportFile. Nothing is saved
        // in either case and no result is audited.
        if ((up == null) || (up.getFileSize() == 0)) {
            ActionMessages messages = getActionMessages(request);
            if (up != null && !StringUtils.isEmpty(up.getFileName())) {
                messages.add("file", new HibikiActionMessage("process.message.emptyImportFile", "Wf"));
            } else {
                messages.add("file", new HibikiActionMessage("process.message.noImportFile", "Wf"));
            }
            return mapping.findForward("setup");
        }

        String xml;
        InputStream in = null;
        try {
            in = up.getInputStream();
            // The whole upload is read as a UTF-8 string. The finally block closes the stream and
            // releases the upload even if reading fails.
            xml = IOUtils.toString(in, "UTF-8");
        } finally {
            IOUtils.closeQuietly(in);
            // アップロードファイルをrelease
            up.destroy();
        }

        // XMLをParse
        WfProcessDefinitionFacade facade = null;
        try {
            // An overwrite merges the parsed settings into oldFacade, while a new import builds a
            // definition from the XML alone.
            if (form.isExists()) {
                // XMLをParseして設定値をマージする
                facade = ProcessUtil.loadXml(oldFacade, xml);
            } else {
                // 全く新しく読み込む。
                facade = ProcessUtil.importXml(xml);
            }
        } catch (RuntimeException e) {
            // Only RuntimeException is caught here; it sends the user back to setup with
            // errorImportFile. Checked exceptions propagate.
            log.error("there's an exception", e);

            ActionMessages messages = getActionMessages(request);
            messages.add("file", new HibikiActionMessage("process.message.errorImportFile", "Wf"));
            return mapping.findForward("setup");
        }

        // インポートを実行
        WfAccountUtil.addAdminRole(facade, account);

        WfProcessDefinitionManager man = new WfProcessDefinitionManager();
        // The save runs after addAdminRole has been applied to the facade for the importing
        // account, so the stored draft carries that change.
        man.saveAsDraftedRevision(facade, account);

        // AUDIT情報
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(facade.getNumber()), "Wf");
        // Objective and revision are read after the save, so any number or revision the save
        // assigns is what gets recorded.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.revision, String.valueOf(facade.getRevision()), "Wf");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "Wf");

        // 新しいtransactionIdを発行する
        sessionUtil = new SessionUtil(session, null);
        // インポートしたファイルの内容を再びセッションに登録
        sessionUtil.setToSession(facade);

        // 新しいtransactionIdで編集画面へリダイレクト
        ResponseWrapper.sendAbsoluteRedirect(response, "WfProcess.do?func=edit&" + TRANSACTION_ID + "=" + sessionUtil.getTransactionId() + "&"
                + "number=" + facade.getNumber() + "&" + "revisionStatus=" + WfProcessDefinition.RevisionStatus.DRAFT.name());

        // Returns null because the response already carries a redirect. For example, transaction
        // ID abc and number 12 redirect to
        // WfProcess.do?func=edit&transactionId=abc&number=12&revisionStatus=DRAFT.
        return null;

    }

}
