/*
 * Manages the document-export definitions of one binder, each an uploaded Excel template with an
 * export button name, an optional file name, a password, an availability flag and a download
 * restriction. Definitions live in two stores: a base copy kept with the binder and a working copy
 * in the user's session. editList copies base into the session, and insert/update show the entry
 * forms. doInsert/doUpdate validate and write into the session copy, and saveList applies
 * availability, order and removals before copying the session back to base. list then drops the
 * session copy and shows the base. Most handlers load the binder from the form's binderId and call
 * the binder definition lock check before acting.
 */
package jp.co.fenritia.hibiki.smartdb.docexport.definition.struts;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.docexport.definition.DocExportDefinition;
import jp.co.fenritia.hibiki.smartdb.docexport.definition.DocExportDefinitionDAO;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.downloader.TargetFile;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;

/**
 * Public dispatch methods are one-line wrappers that pass a fresh ActionMessages to a private
 * overload, so failure paths such as doInsert or saveList can call the overload with messages they
 * have already collected.
 */
public class DocExportDefinitionAction extends _BRDDispatchAction {

    /**
     * Appended to either the session temporary directory or the cabinet base directory in download
     * to locate stored template files.
     */
    public static final String BASE_DIR = "/doc-export";
    public static final String SLASH = "/";
    /**
     * Stored templates are named by id plus this suffix whatever the uploaded extension was; the
     * original name is kept as the template filename and handed back on download.
     */
    public static final String TEMPLATE_FILE_TYPE = ".dat";

    // 受け取り可能なExcelファイルの拡張子
    public static final List<String> EXTENSIONS = new ArrayList<String>(Arrays.asList("xlsx","xls"));

    public ActionForward list(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
                              HttpServletResponse response) throws Exception {

        return list(mapping, _actionForm, request, response, new ActionMessages());
    }

    /**
     * Clears the session working copy before showing the base definitions, so reaching this page
     * discards any unsaved session edits; saveList calls it after copying the session to base and
     * passes its own messages through.
     */
    private ActionForward list(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
                               HttpServletResponse response, ActionMessages messages) throws Exception {

        DocExportDefinitionForm actionForm = (DocExportDefinitionForm) _actionForm;

        long binderId = actionForm.getBinderId();
        Binder binder = BRD.getBinderFactory().loadBinder(binderId);

        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm form = cabinet.getForm();

        // doInsert and doUpdate set this flag to true.
        actionForm.setEdited(false);

        // A cabinet without a form shows an error and the noForm flag and returns before the lock
        // check and before the session copy is cleared.
        if (form == null) {
            request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.message.noForm", "BRD"));
            request.setAttribute("noForm", true);
            return mapping.findForward("list");
        }

        // The result is not used here, unlike doInsert and doUpdate, where a false result turns
        // the request into a 400 response.
        BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

        // Must run before the base load; otherwise stale session definitions would remain for the
        // next edit session.
        DocExportDefinitionDAO.deleteDefinitionsFromSession(binder);

        List<? extends DocExportDefinition> definitions = DocExportDefinitionDAO.loadAllDefinitionsFromBase(binder);
        request.setAttribute("allDefinitions", definitions);

        saveMessages(request, messages);

        return mapping.findForward("list");
    }

    // Functionを新規登録する
    public ActionForward insert(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
                                HttpServletResponse response) throws Exception {

        return insert(mapping, _actionForm, request, response, new ActionMessages());
    }

    /**
     * Shows the empty entry form; doInsert re-enters here with its validation messages after
     * setting status 400.
     */
    private ActionForward insert(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
                                 HttpServletResponse response, ActionMessages messages) throws Exception {

        DocExportDefinitionForm actionForm = (DocExportDefinitionForm) _actionForm;

        long binderId = actionForm.getBinderId();
        Binder binder = BRD.getBinderFactory().loadBinder(binderId);

        BinderService.singleton.checkBinderDefLock(request,binder,SessionValidator.getRequestAccount());

        saveMessages(request, messages);

        return mapping.findForward("insert");
    }

    // 登録時に入力値チェックを行う（使用箇所はdoInsert）
    private boolean validityCheck(DocExportDefinitionForm actionForm, ActionMessages messages) {

        Boolean ok = true;

        String exportButtonName = actionForm.getExportButtonName();
        // trimToNull makes a name of only spaces, such as "  ", count as missing.
        if(StringUtils.trimToNull(exportButtonName) == null) {
            messages.add("exportButtonName", new ActionMessage(
                    "DocExport.message.mustInputExportButtonName"));
            ok = false;
        }

        // ファイル名をspecifyするとき、ファイル名未入力はNG
        if (actionForm.isCustomExportFilename()) {
            String exportFileName = actionForm.getExportFileName();
            if(StringUtils.trimToNull(exportFileName) == null) {
                messages.add("exportFileName", new ActionMessage(
                        "DocExport.message.mustInputExportFileName"));
                ok = false;
            }
        }

        FormFile upFile = actionForm.getUploadFile();
        // A chosen file with a name but zero bytes gives emptyFile; no file at all gives noFile,
        // so the user learns which case happened.
        if(upFile == null || upFile.getFileSize() == 0) { // ファイル指定なし
            if (upFile != null && !StringUtils.isEmpty(upFile.getFileName())) {
                messages.add("file", new ActionMessage("DocExport.error.emptyFile"));
            } else {
                messages.add("file", new ActionMessage("DocExport.error.noFile"));
            }
            ok = false;
        }
        else {
            // getExtension("report.xlsx") gives "xlsx" and passes; a name without an extension,
            // such as "report", gives "" and is rejected before the workbook is ever opened.
            if (!EXTENSIONS.contains(FilenameUtils.getExtension(upFile.getFileName()).toLowerCase())) {
                // 拡張子でxlsx,xlsではない場合
                messages.add("file", new ActionMessage("DocExport.error.cannotParseFile"));
                ok = false;
            } else {
                // Sheet名に禁則文字が含まれるかどうかの確認
                ok = validateSheetName(messages, upFile) && ok;
            }
        }
        return ok;
    }

    // Sheet名がガイドに準拠しているかの確認
    private Boolean validateSheetName(ActionMessages messages, FormFile upFile) {
        Boolean ok = true;

        if (upFile == null) { return ok; } // upFileがnullの場合処理なし

        // try-with-resources closes the upload stream whether parsing succeeds or throws.
        try (InputStream inputStream = upFile.getInputStream()) {
            Workbook templateWorkbook = WorkbookFactory.create(inputStream);

            for (int i = 0; i < templateWorkbook.getNumberOfSheets(); i++) {
                Sheet sheet = templateWorkbook.getSheetAt(i);
                // Sheet名に【】「」が含まれている場合ガイドに準拠していないため許容しない
                if (StringUtils.containsAny(sheet.getSheetName(), "【】「」")) {
                    messages.add("file", new ActionMessage("DocExport.error.invalidSheetName"));
                    ok = false;
                    break;
                }
            }
        } catch (Exception e) {
            // Excelとして読み込めない場合
            messages.add("file", new ActionMessage("DocExport.error.cannotParseFile"));
            ok = false;
        }
        return ok;
    }

    // Functionを更新する
    public ActionForward update(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
                                HttpServletResponse response) throws Exception {

        return update(mapping, _actionForm, request, response, new ActionMessages());
    }

    /**
     * On GET with a positive id, fills the form from the session copy of that definition. On POST,
     * the path doUpdate takes after a failure, the posted form values are kept, so the user's
     * input is shown again together with the errors.
     */
    private ActionForward update(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
                                 HttpServletResponse response, ActionMessages messages) throws Exception {

        DocExportDefinitionForm actionForm = (DocExportDefinitionForm) _actionForm;

        long binderId = actionForm.getBinderId();
        Binder binder = BRD.getBinderFactory().loadBinder(binderId);

        BinderService.singleton.checkBinderDefLock(request,binder,SessionValidator.getRequestAccount());

        if ("GET".equalsIgnoreCase(request.getMethod())) {
            if (actionForm.getDocExportDefinitionId() > 0) {
                int docExportDefId = actionForm.getDocExportDefinitionId();
                DocExportDefinition definition = DocExportDefinitionDAO.loadDefinitionFromSession(binder, docExportDefId);
                actionForm.setDescription(definition.getDescription());
                actionForm.setExportButtonName(definition.getExportButtonName());
                actionForm.setExportFileName(definition.getExportFileName());
                actionForm.setFileEdited(definition.isFileEdited());
                actionForm.setExcelPassWord(definition.getExcelPassWord());
                actionForm.setDocExportDefinitionId(definition.getId());
                actionForm.setAvailable(definition.isAvailable());
                actionForm.setRestrictDownLoad(definition.getRestrictDownLoad());
                actionForm.setShowPassWord(definition.isShowPassWord());
                actionForm.setCustomExportFilename(definition.isCustomExportFilename());
                // The template name goes into a request attribute rather than the form, because
                // the form carries only the upload file itself.
                request.setAttribute("templateFilename", definition.getTemplateFilename());
            }
        }

        saveMessages(request, messages);

        return mapping.findForward("update");
    }

    // Functionを登録する : エラー時はステータス400とエラーメッセージを返す
    public ActionForward doInsert(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
                                  HttpServletResponse response) throws Exception {

        return doInsert(mapping, _actionForm, request, response, new ActionMessages());
    }

    /**
     * Validates the posted form and, on success, stores the new definition in the session and
     * returns the refreshed edit-list table. Any other outcome, including a GET, answers 400 with
     * the entry form.
     */
    private ActionForward doInsert(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
                                   HttpServletResponse response, ActionMessages messages) throws Exception {

        DocExportDefinitionForm actionForm = (DocExportDefinitionForm) _actionForm;
        Account account = SessionValidator.getRequestAccount();

        long binderId = actionForm.getBinderId();
        Binder binder = BRD.getBinderFactory().loadBinder(binderId);
        // A null binder only skips this attribute; the later calls still receive the null binder.
        if (binder != null) {
            // binderが取得できた場合
            request.setAttribute("binder", binder);
        }

        boolean err = false;
        // A failed lock check marks the request as failed, but validation below still runs so its
        // messages are collected too.
        err = !BinderService.singleton.checkBinderDefLock(request,binder,SessionValidator.getRequestAccount());

        actionForm.setEdited(true);

        if ("POST".equalsIgnoreCase(request.getMethod())) {
            // validityCheck is evaluated first so it always runs; the earlier lock result is then
            // ORed in.
            err = !validityCheck(actionForm, messages) || err;

            if (!err) {
                DocExportDefinition definition = constructDefinitionData(binder, actionForm, messages);

                DocExportDefinitionDAO.saveDefinitionToSession(definition, binderId, account);

                // The new id goes to the front of the session sort order, so the new definition is
                // listed first; for example ["3","5"] becomes ["7","3","5"] for id 7.
                List<String> preDefIds = DocExportDefinitionDAO.loadDefinitionsSortFromSession(binder);
                preDefIds.add(0, "" + definition.getId());
                DocExportDefinitionDAO.saveDefinitionsSortToSession(binderId, preDefIds);

                request.setAttribute("definition", definition);

                // Audit target and OK result are recorded only on the success path.
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(definition.getId()), "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                return displayEditListTable(mapping, request, messages, binder);
            }
        }

        // Reached on validation or lock failure and on any non-POST request; the entry form is
        // shown again with the collected messages.
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        return insert(mapping, actionForm, request, response, messages);
    }

    // フォームの入力値から定義データを組み立てる
    private DocExportDefinition constructDefinitionData(Binder binder, DocExportDefinitionForm actionForm, ActionMessages messages) throws Exception {
        DocExportDefinition definition;

        int docExportDefId = actionForm.getDocExportDefinitionId();
        if (docExportDefId != 0) {
            definition = DocExportDefinitionDAO.loadDefinitionFromSession(binder, docExportDefId);
        } else {
            definition = new DocExportDefinition();
        }

        definition.setId(actionForm.getDocExportDefinitionId());
        definition.setDescription(StringUtils.trim(actionForm.getDescription()));
        definition.setExportButtonName(StringUtils.trim(actionForm.getExportButtonName()));
        definition.setExportFileName(StringUtils.trim(actionForm.getExportFileName()));
        definition.setFileEdited(actionForm.isFileEdited());
        definition.setCustomExportFilename(actionForm.isCustomExportFilename());
        // Password and show-password are taken from the form only when file editing is off; with
        // file editing on they are reset to "" and false.
        if (!actionForm.isFileEdited()) { // ファイル編集をしない場合のみ設定する
            definition.setExcelPassWord(StringUtils.trim(actionForm.getExcelPassWord()));
            definition.setShowPassWord(actionForm.isShowPassWord());
        } else {
            definition.setExcelPassWord("");
            definition.setShowPassWord(false);
        }
        definition.setAvailable(actionForm.isAvailable());
        definition.setRestrictDownLoad(actionForm.getRestrictDownLoad());

        FormFile upFile = actionForm.getUploadFile();
        // Only a non-empty upload replaces the template; otherwise the template name of the loaded
        // definition stays, which validityCheckForDefinition then relies on.
        if (upFile != null && upFile.getFileSize() != 0) { // 新規ファイルが指定された場合
            definition.setUploadFile(upFile);
            definition.setTemplateFilename(upFile.getFileName());
        }

        // Restriction value 1 with a viewer list turns the posted ids into integers, e.g.
        // ["12","40"] becomes [12, 40]; a non-numeric entry makes Integer.valueOf throw. Any other
        // restriction value, or no viewer list, leaves an empty list.
        if (actionForm.getRestrictDownLoad() == 1 && actionForm.getViewer() != null) { // 特定ユーザーにダウンロードを許可する
            List<Integer> list = Lists.newArrayList();
            for (String s : actionForm.getViewer()) {
                list.add(Integer.valueOf(s));
            }
            definition.setViewer(list);
        } else {
            definition.setViewer(new ArrayList<Integer>());
        }
        return definition;
    }

    // Functionを更新する : エラー時はステータス400とエラーメッセージを返す
    public ActionForward doUpdate(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
                                  HttpServletResponse response) throws Exception {

        return doUpdate(mapping, _actionForm, request, response, new ActionMessages());
    }

    /**
     * Builds the definition before validating it, unlike doInsert, so the file rule can accept the
     * template already stored on the definition when no new file is uploaded.
     */
    private ActionForward doUpdate(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response,
                                   ActionMessages messages) throws Exception {

        DocExportDefinitionForm actionForm = (DocExportDefinitionForm) _actionForm;
        Account account = SessionValidator.getRequestAccount();

        long binderId = actionForm.getBinderId();
        Binder binder = BRD.getBinderFactory().loadBinder(binderId);

        boolean err = false;
        err = !BinderService.singleton.checkBinderDefLock(request,binder,SessionValidator.getRequestAccount());

        actionForm.setEdited(true);

        if ("POST".equalsIgnoreCase(request.getMethod())) {
            DocExportDefinition definition = constructDefinitionData(binder, actionForm, messages);
            err = !validityCheckForDefinition(definition, messages) || err;

            if (!err) {
                DocExportDefinitionDAO.saveDefinitionToSession(definition, binderId, account);
                request.setAttribute("definition", definition);
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(definition.getId()), "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                return displayEditListTable(mapping, request, messages, binder);
            }
        }

        // The request is a POST here, so update keeps the posted values instead of reloading the
        // session copy.
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        return update(mapping, actionForm, request, response, messages);
    }

    /**
     * Returns the table fragment rebuilt from the session copy, so the edit list reflects the
     * definition just saved.
     */
    private ActionForward displayEditListTable(ActionMapping mapping, HttpServletRequest request, ActionMessages messages, Binder binder) {

        List<? extends DocExportDefinition> defs = DocExportDefinitionDAO.loadAllDefinitionsFromSession(binder);
        request.setAttribute("allDefinitions", defs);

        saveMessages(request, messages);
        return mapping.findForward("editlist-table");
    }

    /**
     * Uses the same button and file name rules as validityCheck, but the file rule looks at the
     * definition's template filename. An update without a new upload therefore passes when a
     * template already exists, and sheet names are checked only when the definition holds an
     * upload.
     */
    private boolean validityCheckForDefinition(DocExportDefinition definition, ActionMessages messages) {

        Boolean ok = true;

        String exportButtonName = definition.getExportButtonName();
        if(StringUtils.trimToNull(exportButtonName) == null) {
            messages.add("exportButtonName", new ActionMessage(
                    "DocExport.message.mustInputExportButtonName"));
            ok = false;
        }

        // ファイル名をspecifyするとき、ファイル名未入力はNG
        if (definition.isCustomExportFilename()) {
            String exportFileName = definition.getExportFileName();
            if(StringUtils.trimToNull(exportFileName) == null) {
                messages.add("exportFileName", new ActionMessage(
                        "DocExport.message.mustInputExportFileName"));
                ok = false;
            }
        }

        // ファイルアップロード未登録チェック
        String upFileName = definition.getTemplateFilename();
        if (StringUtils.trimToNull(upFileName) == null){
            messages.add("file", new ActionMessage("DocExport.error.noFile"));
            ok = false;
        } else {
            // Called before "&& ok" so that the sheet check still runs after earlier failures.
            ok = validateSheetName(messages, definition.getUploadFile()) && ok;
        }
        return ok;
    }

    public ActionForward delete(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
                                HttpServletResponse response) throws Exception {

        return delete(mapping, _actionForm, request, response, new ActionMessages());
    }

    /**
     * Only forwards to "delete"; no binder is loaded and no lock check is made.
     */
    private ActionForward delete(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
                                 HttpServletResponse response, ActionMessages messages) throws Exception {

        return mapping.findForward("delete");
    }

    public ActionForward doDelete(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
                                  HttpServletResponse response) throws Exception {

        return mapping.findForward("delete");
    }

    /**
     * Needs a binder, a nonzero id and a non-blank "from" parameter; otherwise it forwards with no
     * targetFile set. "session" reads the session copy and its temporary file, and any other value
     * reads the base copy and the cabinet's stored file.
     */
    public ActionForward download(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
                                  HttpServletResponse response) throws Exception {

        DocExportDefinitionForm actionForm = (DocExportDefinitionForm) _actionForm;

        long binderId = actionForm.getBinderId();
        Binder binder = BRD.getBinderFactory().loadBinder(binderId);

        int docExportDefId = actionForm.getDocExportDefinitionId();
        String from = StringUtils.trimToNull(request.getParameter("from"));

        if (binder != null && docExportDefId != 0 && from != null) {
            DocExportDefinition definition;
            if ("session".equals(from)) {
                definition = DocExportDefinitionDAO.loadDefinitionFromSession(binder, docExportDefId);
            } else {
                definition = DocExportDefinitionDAO.loadDefinitionFromBase(binder, docExportDefId);
            }
            String temporaryFilename = definition.getTemplateFilename();
            String absoluteFilename;

            if ("session".equals(from)) {
                Session session = SessionValidator.getRequestSession();
                // For binder 12 and definition 3, this resolves to "<temporary
                // dir>/doc-export/123.dat".
                String docExportDirectory = session.getTemporaryDirname() + BASE_DIR;
                absoluteFilename = normalizeBaseDirectory(docExportDirectory)
                        + SLASH + generateTemporaryFilename(binderId, docExportDefId);
            } else {
                // For definition 3, this resolves to "<cabinet base dir>/doc-export/3.dat".
                String docExportDirectory = binder.getSmartCabinet().getBaseDirectory() + BASE_DIR;
                absoluteFilename = normalizeBaseDirectory(docExportDirectory)
                        + SLASH + docExportDefId + TEMPLATE_FILE_TYPE;
            }

            TargetFile targetFile = new TargetFile();
            // The browser receives the uploaded name, such as "template.xlsx", while the bytes
            // come from the ".dat" file at the repository path.
            targetFile.setOriginalFilename(temporaryFilename);
            targetFile.setRepositoryFileId(absoluteFilename);

            request.setAttribute("targetFile", targetFile);
            request.setAttribute("isOctetStream", true);
        }
        return mapping.findForward("download");
    }

    /**
     * Joins the two numbers with no separator; binder 12 and id 3 give "123.dat".
     */
    private String generateTemporaryFilename(long binderId, int id) {
        return binderId + "" + id + TEMPLATE_FILE_TYPE;
    }

    /**
     * Absolute paths are returned unchanged; a relative one such as "cab/doc-export" becomes
     * "<data directory>/cab/doc-export".
     */
    private String normalizeBaseDirectory(String baseDirectory) {
        if (baseDirectory.startsWith("/")) {
            return baseDirectory;
        }
        return Application.getHibikiApplication().getDataDirectory() + "/" + baseDirectory;
    }

    // EXPORT一覧（編集）画面を表示する
    public ActionForward editList(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
                                  HttpServletResponse response) throws Exception {

        return editList(mapping, _actionForm, request, response, new ActionMessages(), true);
    }

    /**
     * isFirst is true from the public entry point, so opening the edit list reloads the session
     * copy from base; with false it shows the session copy as it stands.
     */
    private ActionForward editList(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
                                   HttpServletResponse response, ActionMessages messages, boolean isFirst) throws Exception {

        DocExportDefinitionForm actionForm = (DocExportDefinitionForm) _actionForm;

        long binderId = actionForm.getBinderId();
        Binder binder = BRD.getBinderFactory().loadBinder(binderId);

        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm form = cabinet.getForm();

        // Set before the form check, so the page has the binder even on the noForm path.
        request.setAttribute("binder", binder);

        if (form == null) {
            request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.message.noForm", "BRD"));
            request.setAttribute("noForm", true);
            return mapping.findForward("list");
        }

        BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

        // 初回表示時のみ定義をセッションへコピーする
        if (isFirst) {
            DocExportDefinitionDAO.copyAllDefinitionsToSession(binder);
        }

        List<? extends DocExportDefinition> definitions = DocExportDefinitionDAO.loadAllDefinitionsFromSession(binder);
        request.setAttribute("allDefinitions", definitions);

        saveMessages(request, messages);

        return mapping.findForward("editlist");
    }


    // EXPORT一覧画面→保存
    public ActionForward saveList(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
                                  HttpServletResponse response) throws Exception {

        return saveList(mapping, _actionForm, request, response, new ActionMessages());
    }

    /**
     * On POST, applies the posted availability and row order to the session copy and drops
     * definitions no longer posted; it then copies the whole session copy to base and shows the
     * list page.
     */
    private ActionForward saveList(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
                                   HttpServletResponse response, ActionMessages messages) throws Exception {

        DocExportDefinitionForm actionForm = (DocExportDefinitionForm) _actionForm;
        actionForm.setEdited(false);

        Account account = SessionValidator.getRequestAccount();

        long binderId = actionForm.getBinderId();
        Binder binder = BRD.getBinderFactory().loadBinder(binderId);

        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm form = cabinet.getForm();

        if (form == null) {
            request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.message.noForm", "BRD"));
            request.setAttribute("noForm", true);
            return mapping.findForward("list");
        }

        BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

        if ("POST".equalsIgnoreCase(request.getMethod())) {

            HttpFormParameters params = HttpFormParameters.create(request);

            List<String> defIds = new ArrayList<>();
            List<String> defFileNameIds = new ArrayList<>();
            // getParameterValues gives null when no defId is posted, such as after every row was
            // removed; the empty list then makes the loop below delete every session definition.
            if ( params.getParameterValues("defId") != null) {   // 1つ以上定義が存在する場合
                defIds = Arrays.asList(params.getParameterValues("defId"));
            }
            // The posted order of defId values becomes the new sort order.
            for(String defId:defIds) {
                defFileNameIds.add(defId);
            }

            List<String> availables = new ArrayList<>();
            if (params.getParameterValues("available") != null) { // 1つ以上定義のチェックボックスがオンの場合
                availables = Arrays.asList(params.getParameterValues("available"));
            }

            // EXPORT一覧画面で有効/無しのステータスをセッションに保存する
            for (int i = 0; i < defIds.size(); i++) {

                String docExportDefIdStr = defIds.get(i);
                // A non-numeric defId makes Integer.valueOf throw and aborts the save.
                int docExportDefId = Integer.valueOf(defIds.get(i));

                DocExportDefinition definition = DocExportDefinitionDAO.loadDefinitionFromSession(binder, docExportDefId);

                if ( availables.contains(docExportDefIdStr) ) {
                    definition.setAvailable(true);
                } else {
                    definition.setAvailable(false);
                }
                DocExportDefinitionDAO.saveDefinitionToSession(definition, binderId, account);
            }

            DocExportDefinitionDAO.saveDefinitionsSortToSession(binderId, defFileNameIds);

            // Session definitions whose id was not posted are deleted, which is how rows removed
            // on screen disappear; ids are compared in string form against defIds.
            List<Integer> oldDefIds = DocExportDefinitionDAO.loadAllDefinitionIdsFromSession(binder);
            for (int id : oldDefIds) {
                if (!defIds.contains(String.valueOf(id))) {
                    DocExportDefinitionDAO.deleteDefinitionFromSession(binderId, id);
                }
            }
        }

        // Runs for any request method, copying whatever the session holds into base.
        DocExportDefinitionDAO.copyAllDefinitionsToBase(binder);

        saveMessages(request, messages);

        request.setAttribute("isSaved", true);
        // list then clears the session copy and redisplays from base; the isSaved attribute lets
        // the page show that the save happened.
        return list(mapping, actionForm, request, response, messages);
    }
}
