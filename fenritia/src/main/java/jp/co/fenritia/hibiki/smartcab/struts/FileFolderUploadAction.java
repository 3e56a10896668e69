/*
 * Drives the upload dialog for a file-folder item of a cabinet form, keeping each user's picked
 * files as temporary files until they are committed. Every public handler follows the same path:
 * verify the session, build an UploadUtils from the form's target (or forward to "error" when
 * there is none), refresh the session directory, then list, add, prune, remove or commit temporary
 * files. Drag-and-drop uploads share state through a session attribute whose key comes from the
 * dndSessionKey request parameter. prepareForDnd clears that list of error messages, each add call
 * appends to it, and loadAfterDnd shows it with the file list.
 */
package jp.co.fenritia.hibiki.smartcab.struts;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.downloader.TargetFile;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.uploader.InvalidFileException;
import jp.co.fenritia.insuite.common.uploader.TemporaryFile;
import jp.co.fenritia.insuite.common.uploader.UploadUtils;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Each public handler returns a forward to "error", "upload_form", "download" or "commit", or
 * returns null after writing the response itself. The limit, size and drag-and-drop settings come
 * from the form item that getFormItem resolves.
 */
public class FileFolderUploadAction extends HibikiDispatchAction {

    /** Log. */
    private static Log log = LogFactory
        .getLog(FileFolderUploadAction.class);

    /**
     * Names the request parameter whose value is used as the session attribute key for the
     * drag-and-drop error message list.
     */
    private static final String PARAM_DND_SESSION_KEY = "dndSessionKey";

    /**
     * Configuration key read by commit; its value is passed to the view only when the key is set.
     */
    public static final String CONF_FILEFOLDER_INLINE_OPTION = "hibiki.brd.filefolder-item.documentview.open-in-browser";

    /**
     * Null until the first refreshNfs call reads the configuration; after that the value is cached
     * in this instance and never read again.
     */
    private Boolean refreshNfs  = null;

    /**
     * メソッド未指定時に呼ばれるメソッド名を返す。
     */
    public String defaultFunctionName() {

        // Used as the handler when the request names no method, so a plain request lists the
        // current temporary files.
        return "load";
    }

    /**
     * Utilクラスを生成する。<br>
     *
     * @param session
     *            セッション
     * @param target
     *            ID
     * @return Utilクラス
     */
    protected UploadUtils getUploadUtils(Session session, String target) {

        // Every handler gets its UploadUtils through this method, via getUploadUtilsFromRequest,
        // so it is the one place where the session and target are bound together.
        UploadUtils uploadUtils = new UploadUtils(session, target);

        return uploadUtils;
    }

    /**
     * リクエストから情報を取得して処理する。
     *
     * @param request
     *            リクエスト
     * @param actionForm
     *            ActionForm
     * @param session
     *            セッション
     * @return Utilクラス（target未指定時はnull）
     */
    private UploadUtils getUploadUtilsFromRequest(HttpServletRequest request,
            FileFolderUploadForm actionForm, Session session) throws Exception {

        UploadUtils uploadUtils;

        String target = actionForm.getTarget();

        // The form is stored on the request only when a target exists; with a null target the
        // caller gets null and forwards to "error" without touching any files.
        if ( target != null ) {
            request.setAttribute("actionForm", actionForm);
            uploadUtils = getUploadUtils(session, target);
        }
        else {
            log.fatal("No target name for file download.");
            uploadUtils = null;
        }

        return uploadUtils;
    }

    /**
     * ファイルをダウンロードする。
     */
    public ActionForward download(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        FileFolderUploadForm actionForm = (FileFolderUploadForm) form;

        /* セッションチェック */
        Session session = SessionValidator.verifySession(request);

        UploadUtils uploadUtils = getUploadUtilsFromRequest(request,
                actionForm, session);

        if ( uploadUtils == null )
            return mapping.findForward("error");

        // The session directory is refreshed before the temporary file is looked up, as in every
        // other handler.
        refreshNfs(session);

        // The param field carries the temporary file id here; a missing or non-numeric value
        // throws NumberFormatException out of the handler.
        int fileId = Integer.parseInt(actionForm.getParam());
        TemporaryFile tmpFile = uploadUtils.getTemporaryFile(fileId);

        if ( tmpFile == null ) {
            log.error("Failed to fetch temporary file: tmpId="
                    + String.valueOf(fileId));
            return mapping.findForward("error");
        }

        // The download view receives the stored file location and the name the client uploaded
        // under, and isOctetStream marks the response for download.
        TargetFile targetFile = new TargetFile();
        targetFile.setRepositoryFileId(tmpFile.getFilenameFromSessionDirectoryOrRepository());
        targetFile.setOriginalFilename(tmpFile.getClientFilename());

        request.setAttribute("targetFile", targetFile);

        request.setAttribute("isOctetStream", Boolean.TRUE);

        return mapping.findForward("download");
    }

    /**
     * 一時保存ファイルの一覧を読み込む。
     *
     * @param mapping
     *            ActionMapping
     * @param form
     *            ActionForm
     * @param request
     *            リクエスト
     * @param response
     *            レスポンス
     * @return フォワード先
     */
    public ActionForward load(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        FileFolderUploadForm actionForm = (FileFolderUploadForm) form;

        /* セッションチェック */
        Session session = SessionValidator.verifySession(request);

        UploadUtils uploadUtils = getUploadUtilsFromRequest(request,
                actionForm, session);

        if ( uploadUtils == null )
            return mapping.findForward("error");

        refreshNfs(session);

        // The upload set is opened before the list is read and pruned; prepareForDnd follows the
        // same order.
        uploadUtils.open();

        List<TemporaryFile> tmpFiles = removeInvalidFiles(actionForm, uploadUtils);

        doSort(actionForm, tmpFiles);

        request.setAttribute("tmpFiles", tmpFiles);

        setDndInfo(request, actionForm, tmpFiles);

        return mapping.findForward("upload_form");
    }

    /** フォームのIDリストに含まれない一時保存ファイルを除去する。 */
    private List<TemporaryFile> removeInvalidFiles(
            FileFolderUploadForm actionForm, UploadUtils uploadUtils)
            throws IOException {

        // Prunes the temporary files to those whose ids appear in the form's comma-separated id
        // list and returns the survivors. A null or empty list removes every file. Each entry goes
        // through Integer.parseInt unchanged, so an entry such as " 5" with a space throws
        // NumberFormatException.
        List<TemporaryFile> tmpFiles = uploadUtils.getTemporaryFiles(false,
                false);
        List<Integer> ids = new ArrayList<Integer>();
        if ( !StringUtils.isEmpty(actionForm.getIds()) ) {
            for ( String idStr : actionForm.getIds().split(",") ) {
                ids.add(Integer.parseInt(idStr));
            }
        }

        // Example: ids "3,5" with temporary files 3, 4 and 5 marks file 4 as removed and drops it,
        // so the returned list holds only 3 and 5.
        Iterator<TemporaryFile> it = tmpFiles.iterator();
        while ( it.hasNext() ) {
            TemporaryFile tmpFile = it.next();
            if ( !ids.contains(tmpFile.getId()) ) {
                uploadUtils.markAsRemoved(String.valueOf(tmpFile.getId()));
                // The file is also taken out of the returned list, so callers see the same set
                // that the upload store keeps.
                it.remove();
            }
        }

        return tmpFiles;
    }

    /**
     * 一時保存ファイルを追加する。
     *
     * @param mapping
     *            ActionMapping
     * @param form
     *            ActionForm
     * @param request
     *            リクエスト
     * @param response
     *            レスポンス
     * @return フォワード先（DnDの場合はnull）
     */
    public ActionForward add(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        FileFolderUploadForm actionForm = (FileFolderUploadForm) form;

        /* セッションチェック */
        Session session = SessionValidator.verifySession(request);

        UploadUtils uploadUtils = getUploadUtilsFromRequest(request,
                actionForm, session);

        if ( uploadUtils == null )
            return mapping.findForward("error");

        // Extensions are set before saving so that saveToTemporaryFile checks the new file against
        // them.
        uploadUtils.setAcceptableExtensions(actionForm.getAcceptableExtensions());

        refreshNfs(session);

        String dndSessionKey = request.getParameter(PARAM_DND_SESSION_KEY);

        HibikiMessageTool messageTool = new HibikiMessageTool();
        List<String> errorMsgs = new ArrayList<String>();

        String messageKey = null;

        /*
         * DnDの場合、IDリストに含まれない既存ファイルを除去し、
         * 上限件数に達していればこれ以上アップロードしない。
         */
        if ( Boolean.valueOf(request.getParameter("byDnd"))
                && Boolean.valueOf(request.getParameter("removeInvalidFiles")) ) {

            removeInvalidFiles(actionForm, uploadUtils);

            // エラーメッセージ格納先のセッションを削除
            session.removeAttribute(dndSessionKey);

            // 上限件数以上かどうか判定
            if ( !StringUtils.isEmpty(actionForm.getIds()) ) {
                // The limit is counted from the id list the client sent. With ids "3,5,8" and
                // maxSelect 3, uploadCount 3 reaches the limit, so the file is not saved. A
                // maxSelect of 0 or less means no limit here.
                int uploadCount = actionForm.getIds().split(",").length;
                int maxSelect = getFormItem(actionForm).getMaxSelect();
                if ( maxSelect > 0 && uploadCount >= maxSelect ) {
                    messageKey = "FileUpload.message.dnd.uploadLimit";
                    // 既に上限超過が通知済みのときはエラーメッセージは出さない
                    if ( !Boolean.valueOf(request
                            .getParameter("isOverMaxSelect")) )
                        errorMsgs.add(messageTool.get(
                                "FileUpload.message.dnd.uploadLimit", "HBK",
                                maxSelect));
                }
            }

        }

        // Saving is skipped entirely when the upload limit was reached above.
        if ( messageKey == null ) {
            FormFile formFile = actionForm.getUploadFile();
            String clientFileName = actionForm.getClientFilename();

            // upload on local...
            try {
				// An explicit client filename takes precedence; the multipart file's own name is
				// used only when none was sent.
				if (formFile != null && StringUtils.isEmpty(clientFileName) ) {
					clientFileName = formFile.getFileName();
				}

				FileFolderItem item = getFormItem(actionForm);

                // Each of the three caught exception types becomes a message key, with
                // InvalidFileException supplying its own resource name. Any other exception
                // propagates out of the handler.
                uploadUtils.saveToTemporaryFile(session, formFile,
                        clientFileName, item.getMaxFileSizeVal(), actionForm.getMultiple());
            }
            catch ( InvalidFileException e ) {
                messageKey = e.getResourceName();
            }
            catch ( IOException e ) {
                messageKey = "FileUpload.message.invalidFile";
            }
            catch ( ActionErrorException e) {
                messageKey = "error.message.exception";
            }

            if ( messageKey != null ) {
                // The message is the resolved text followed by the file name in full-width
                // parentheses, for example "text（a.pdf）".
                String message = String.format("%s（%s）",
                        messageTool.get(messageKey), clientFileName);
                errorMsgs.add(message);
            }
        }

        // The list is read again after saving so that the response includes the file just added.
        List<TemporaryFile> tmpFiles = uploadUtils
                .getTemporaryFiles(false, false);
        doSort(actionForm, tmpFiles);

        if ( "true".equals(request.getParameter("byDnd")) ) {
            // popが指定されておらずエラーもない場合はアップロードを確定する
            if ( StringUtils.isEmpty(request.getParameter("pop"))
                    && messageKey == null ) {
                uploadUtils.close();
                uploadUtils.setUpdateFlag();
                uploadUtils.setDirtyFlag(true);
            }

            // DnDの場合は、sessionからメッセージを取得
            List<String> sessionMessages = (List<String>) session
                    .getAttribute(dndSessionKey);
            if ( sessionMessages != null )
                errorMsgs.addAll(sessionMessages);
            session.setAttribute(dndSessionKey, errorMsgs);

            // The JSON holds the success flag, all accumulated messages, the limit flag, each
            // remaining file's id, extension and client name, and the JS-escaped target and param.
            JSONObject result = new JSONObject();
            result.put("isSuccess", messageKey == null);
            result.put("errorMsgs", errorMsgs);
            result.put("isOverMaxSelect", "FileUpload.message.dnd.uploadLimit"
                    .equals(messageKey));
            List<Map<String, String>> files = new ArrayList<Map<String, String>>();
            for ( TemporaryFile file : tmpFiles ) {
                Map<String, String> fileObj = new HashMap<String, String>();
                fileObj.put("index", "" + file.getId());
                fileObj.put("extension", file.getExtension());
                fileObj.put("clientFilename", file.getClientFilename());
                files.add(fileObj);
            }
            result.put("files", files);
            result.put("target",
                    StringFormatter.escapeJSString(actionForm.getTarget()));
            result.put("param",
                    StringFormatter.escapeJSString(actionForm.getParam()));
            response.setContentType("text/html;charset=utf-8");
            PrintWriter writer = response.getWriter();
            try {
                writer.write(result.toString().replace("&", "\\u0026")
                        .replace("<", "\\u003c").replace(">", "\\u003e"));
                writer.flush();
            }
            finally {
                writer.close();
            }

            // Returning null tells Struts that the response has already been written.
            return null;
        }
        // Outside drag-and-drop, the same form is shown again with the list and any error
        // messages.
        request.setAttribute("tmpFiles", tmpFiles);
        request.setAttribute("errorMsgs", errorMsgs);

        setDndInfo(request, actionForm, tmpFiles);

        return mapping.findForward("upload_form");
    }

    /**
     * DnDでのアップロード後、セッションに保存したメッセージとともに一覧を表示する。
     */
    public ActionForward loadAfterDnd(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        FileFolderUploadForm actionForm = (FileFolderUploadForm) form;

        /* セッションチェック */
        Session session = SessionValidator.verifySession(request);

        UploadUtils uploadUtils = getUploadUtilsFromRequest(request,
                actionForm, session);

        if ( uploadUtils == null )
            return mapping.findForward("error");

        refreshNfs(session);

        List<TemporaryFile> tmpFiles = uploadUtils.getTemporaryFiles(false,
                false);
        doSort(actionForm, tmpFiles);
        request.setAttribute("tmpFiles", tmpFiles);

        String dndSessionKey = request.getParameter(PARAM_DND_SESSION_KEY);
        // The attribute is null if no drag-and-drop add ran under this key or prepareForDnd
        // cleared it; the view then gets null for errorMsgs.
        List<String> errorMsgs = (List<String>) session
                .getAttribute(dndSessionKey);
        request.setAttribute("errorMsgs", errorMsgs);

        setDndInfo(request, actionForm, tmpFiles);

        return mapping.findForward("upload_form");
    }

    /**
     * DnDでのアップロード前に、不要な一時保存ファイルと
     * セッション上のエラーメッセージを削除する
     */
    public ActionForward prepareForDnd(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        FileFolderUploadForm actionForm = (FileFolderUploadForm) form;

        /* セッションチェック */
        Session session = SessionValidator.verifySession(request);

        UploadUtils uploadUtils = getUploadUtilsFromRequest(request,
                actionForm, session);

        if ( uploadUtils == null )
            return mapping.findForward("error");

        refreshNfs(session);

        // Called before a drag-and-drop batch. It opens the set, prunes files not in the id list
        // and clears the session messages, then returns null without writing a body.
        uploadUtils.open();

        removeInvalidFiles(actionForm, uploadUtils);

        String dndSessionKey = request.getParameter(PARAM_DND_SESSION_KEY);
        session.removeAttribute(dndSessionKey);

        return null;
    }

    /**
     * 指定された一時保存ファイルを削除する。
     *
     * @param mapping
     *            ActionMapping
     * @param form
     *            ActionForm
     * @param request
     *            リクエスト
     * @param response
     *            レスポンス
     * @return フォワード先
     */
    public ActionForward remove(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        FileFolderUploadForm actionForm = (FileFolderUploadForm) form;

        // セッションチェック
        Session session = SessionValidator.verifySession(request);

        UploadUtils uploadUtils = getUploadUtilsFromRequest(request,
                actionForm, session);

        if ( uploadUtils == null )
            return mapping.findForward("error");

        refreshNfs(session);

        // The param field carries the id of the single temporary file to remove; the list is then
        // re-read so the view reflects the removal.
        uploadUtils.markAsRemoved(actionForm.getParam());

        List<TemporaryFile> tmpFiles = uploadUtils.getTemporaryFiles(false,
                false);
        doSort(actionForm, tmpFiles);
        request.setAttribute("tmpFiles", tmpFiles);

        setDndInfo(request, actionForm, tmpFiles);

        return mapping.findForward("upload_form");
    }

    /**
     * 確定時は一時保存ファイルを追加し、すべて確定状態に変更する。<br>
     *
     * @param mapping
     *            ActionMapping
     * @param form
     *            ActionForm
     * @param request
     *            リクエスト
     * @param response
     *            レスポンス
     * @return フォワード先
     */
    public ActionForward commit(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        FileFolderUploadForm actionForm = (FileFolderUploadForm) form;

        // セッションチェック
        Session session = SessionValidator.verifySession(request);

        UploadUtils uploadUtils = getUploadUtilsFromRequest(request,
                actionForm, session);

        if ( uploadUtils == null )
            return mapping.findForward("error");

        uploadUtils.setAcceptableExtensions(actionForm.getAcceptableExtensions());

        refreshNfs(session);

        List<String> errorMsgs = new ArrayList<String>();

        String messageKey = null;

        FormFile formFile = actionForm.getUploadFile();

        // upload on local...
        try {
            // close runs only after a successful save, and its return value becomes the dirty
            // flag. If saving throws, neither close nor the flags are applied.
            FileFolderItem item = getFormItem(actionForm);
            uploadUtils.saveToTemporaryFile(session, formFile, actionForm
                    .getClientFilename(), item.getMaxFileSizeVal(), actionForm.getMultiple());

            boolean realUpdated = uploadUtils.close();
            uploadUtils.setUpdateFlag();
            uploadUtils.setDirtyFlag(realUpdated);
        }
        catch ( InvalidFileException e ) {
            messageKey = e.getResourceName();
        }
        catch ( IOException e ) {
            messageKey = "FileUpload.message.invalidFile";
        }
        catch ( ActionErrorException e ) {
            messageKey = "error.message.exception";
        }

        HibikiMessageTool messageTool = new HibikiMessageTool();
        // エラーがあった場合はメッセージを追加
        if ( messageKey != null ) {
            // Unlike add, the error text here uses the name of the uploaded file itself rather
            // than the client filename field.
            String message = String.format("%s（%s）",
                    messageTool.get(messageKey), formFile.getFileName());
            errorMsgs.add(message);
        }

        request.setAttribute("errorMsgs", errorMsgs);

        List<TemporaryFile> tmpFiles = uploadUtils
                .getTemporaryFiles(false, false);
        doSort(actionForm, tmpFiles);
        request.setAttribute("tmpFiles", tmpFiles);

        Configuration conf = Application.getHibikiApplication()
                .getSystemDefault();
        // The inline option is set on the request only when the configuration defines it.
        String fileFolderInlineOption = conf.getString(CONF_FILEFOLDER_INLINE_OPTION);
        if ( fileFolderInlineOption != null )
            request.setAttribute("fileFolderInlineOption", fileFolderInlineOption);

        setDndInfo(request, actionForm, tmpFiles);

        // With no errors the flow moves on to the "commit" view; otherwise the upload form is
        // shown again with the messages.
        return errorMsgs.isEmpty() ? mapping.findForward("commit") : mapping
                .findForward("upload_form");
    }

    /**
     * DnD処理のための設定をリクエストに入れる
     */
    private void setDndInfo(HttpServletRequest request,
            FileFolderUploadForm form, List<TemporaryFile> tmpFiles)
            throws Exception {

        FileFolderItem item = getFormItem(form);

        request.setAttribute("dndEnabled", item.isDndEnabled());

        int maxSelect = item.getMaxSelect();
        // A maxSelect of 0 is shown as 1024. currentMax is the number of slots left, with -1
        // standing for none. Example: maxSelect 5 with 3 files gives 2; with 5 files it gives -1;
        // with maxSelect 0 and 4 files it gives 1020.
        maxSelect = maxSelect == 0 ? 1024 : maxSelect;

        int remainCount = maxSelect - tmpFiles.size();

        request.setAttribute("maxSelect", maxSelect);
        request.setAttribute("currentMax", remainCount == 0 ? -1 : remainCount);
    }

    /**
     * フォームから該当するファイルフォルダ部品アイテムを取得する
     *
     * @throws BinderException
     */
    private FileFolderItem getFormItem(FileFolderUploadForm form)
            throws BinderException {

        // 形式は「?XXXX_YYYY」で、XXXX部分がキャビネットID、YYYY部分がアイテムID
        String target = form.getTarget();
        // When the form has no positive binder id, it is derived from the target. For target
        // "?12_34", the part before "_" is "?12", dropping the first character gives cabinet id
        // 12, and that is mapped to a binder id. The item id is 34.
        long binderId = form.getBinderId(); // BinderIdを持っている場合はそのまま
        if ( binderId <= 0L ) {
            long cabinetId = Long.valueOf(target.split("_")[0].substring(1));
            binderId = BRD.getBinderDAO().getBinderIdFromDbId(cabinetId);
        }

        // ファイルフォルダ部品アイテムとして読み込み
        int itemId = Integer.valueOf(target.split("_")[1]);
        Binder binder = BinderService.singleton.findById(binderId);
        SmartCabinet cabinet = binder.getSmartCabinet();
        // The cast throws ClassCastException if the item with this id is not a file-folder item.
        FileFolderItem item = (FileFolderItem) cabinet.getForm().findItem(
                itemId);

        return item;
    }

    /**
     * ソート
     */
    private void doSort(FileFolderUploadForm actionForm,
            List<TemporaryFile> tmpFiles) {

        // Sorting by name uses String.compareTo, which is case-sensitive and in code-unit order.
        // Without it, the list keeps the order getTemporaryFiles returned.
        if ( actionForm.isSortByFileName() ) {
            Collections.sort(tmpFiles, new Comparator<TemporaryFile>() {

                public int compare(TemporaryFile f1, TemporaryFile f2) {

                    return f1.getClientFilename().compareTo(
                            f2.getClientFilename());
                }
            });
        }
        // Descending order reverses whichever order results, so with name sorting off it reverses
        // the stored order.
        if ( !actionForm.isAscendingOrder() ) {
            Collections.reverse(tmpFiles);
        }
    }

	/**
	 * 現在使用しているセッションフォルダをキャッシュと同期する処理
	 */
	private void refreshNfs(Session session) {
		// The setting defaults to true, and any exception while reading it also yields true. So
		// the refresh is skipped only when the setting is explicitly false.
		if (refreshNfs == null) {
			Configuration conf = Application.getHibikiApplication()
					.getSystemDefault();
			try {
				refreshNfs = conf.getBoolean("hibiki.brd.fileUpload.refreshNfs.enable", Boolean.TRUE);
			} catch (Exception e) {
				refreshNfs = true;
			}
		}
		if (!refreshNfs) {
			return;
		}
		// The file path is built under the session's temporary directory, so the refresh targets
		// the directory holding this user's temporary uploads.
		FileUtil.getNfsSafeFileByForce(new File(session.getTemporaryDirname() + "/.dummy"));
	}
}
