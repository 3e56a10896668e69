/*
 * Handles the temporary upload screen for one named target. It checks the session, builds an
 * UploadUtils for the form's target, applies the form's allowed extensions, then dispatches on the
 * form's action. A dl request hands one temporary file to the download forward. Otherwise, GET
 * opens the temporary files and POST adds, commits or removes files. Unless a dl request or a
 * successful commit leaves early, the temporary file list goes into the request as tmpFiles with
 * any error messages, and the upload_form view shows them.
 */
package jp.co.fenritia.hibiki.smartdb.docexport.definition.struts;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.downloader.TargetFile;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.FileUploadForm;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.uploader.InvalidFileException;
import jp.co.fenritia.insuite.common.uploader.TemporaryFile;
import jp.co.fenritia.insuite.common.uploader.UploadUtils;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * ファイル一時アップロード要求を処理するクラス。
 * ファイルの一時ファイル形式アップロード、ファイルのアップロードコミットを行う。
 * ファイルが指定された拡張子の場合のみファイルを受け付ける。そうでない場合、
 * ActionMessage を作成して返却する。
 * <p>呼出し要求種別は以下の通りである。
 * <ul>
 * <li>action == add : 新しく、一時ファイルにファイルをアップロードする</li>
 * <li>action == commit : ファイルアップロード確定(アップロード済みファイルをすべて追加)要求</li>
 * <li>action == remove : 一時ファイルを削除済みとしてマークする</li>
 * <li>action == dl : 一時ファイルをダウンロードする</li>
 * </ul>
 * 一時ファイル一覧を request の tmpFiles という名前にセットし、遷移先 JSP に渡す。<br/>
 * 参照される属性<br/>
 * - request の tmpFiles という名前にセットされた一時ファイルのリスト(List&lt;TemporaryFile&gt;)。<br>
 */
public class FileUploadAction extends Action {
    private static Log log = LogFactory.getLog(FileUploadAction.class);

    /**
     * 一時ファイルアップロードされたファイルを一時ファイルから取得しクライアントに対し送信する。
     * @param mapping ActionMapping
     * @param actionForm FileUploadForm(ActionForm)
     * @param request リクエスト
     * @param response レスポンス
     * @param uploadUtils アップロードされたファイルを管理するヘルパ。
     * @return ActionForward 一時ファイルが取得できた場合は download、できなかった場合は error の遷移先。
     */
    private ActionForward downloadTemporaryFile(
            ActionMapping mapping,
            FileUploadForm actionForm,
            HttpServletRequest request,
            HttpServletResponse response,
            UploadUtils uploadUtils) {
        
        // The form's param must hold a numeric temporary file id; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException out of execute.
        int fileId = Integer.parseInt(actionForm.getParam());
        TemporaryFile tmpFile = uploadUtils.getTemporaryFile(fileId);
        if (tmpFile == null) {
            log.error("Failed to fetch temporary file: tmpId=" + String.valueOf(fileId));
            return mapping.findForward("error");
        }
        // Both attributes are set for the download forward: targetFile pairs the stored file
        // location with the name the client uploaded it under.
        TargetFile targetFile = new TargetFile();
        targetFile.setRepositoryFileId(tmpFile.getFilenameFromSessionDirectoryOrRepository());
        targetFile.setOriginalFilename(tmpFile.getClientFilename());
        request.setAttribute("targetFile", targetFile);
        request.setAttribute("isOctetStream", Boolean.TRUE);
        return mapping.findForward("download");
    } // downloadTemporaryFile()

    /**
     * リポジトリアクセスを行う UploadUtils オブジェクトを生成して返す。
     * <p>
     * 中身の UploadUtils を変えたい場合は本メソッドを override する。
     */
    protected UploadUtils getUploadUtils(Session session, String target) {
        // Called once per execute, so each request works with a new UploadUtils bound to its own
        // session and target.
        return new UploadUtils(session, target);
    }

    public ActionForward execute(
            ActionMapping mapping,
            ActionForm aform,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        // セッションを取得します。セッションが未確立であった場合はログイン画面へ
        // リダイレクトします。
        Session session = SessionValidator.verifySession(request);
        // With no session, nothing is processed; the request goes to whatever forward name
        // startLiaison returns.
        if (session == null) {
            return mapping.findForward(SessionValidator.startLiaison(request));
        }

        ActionMessages messages = new ActionMessages();
        FileUploadForm actionForm = (FileUploadForm)aform;
        // Set before the target check, so the error view can still read the form.
        request.setAttribute("actionForm", actionForm);
        // A null target is treated as fatal and goes to the error forward before any UploadUtils
        // is built.
        if (actionForm.getTarget() == null) {
            log.fatal("No target name for FileUploadAction.");
            return mapping.findForward("error");
        }
        UploadUtils uploadUtils = getUploadUtils(session, actionForm.getTarget());
        // A missing action becomes "form", which matches no POST branch, so such a request only
        // lists the temporary files.
        String action = actionForm.getAction() != null ? actionForm.getAction() : "form";

        // Set before dispatch, so the extension rule covers every save made later in this request.
        uploadUtils.setAcceptableExtensions(actionForm.getAcceptableExtensions());
        // dl is checked before the HTTP method, so a download works for GET and POST alike and
        // skips the file listing.
        if ("dl".equals(action)) {
            return downloadTemporaryFile(
                    mapping, actionForm, request, response, uploadUtils);
        }
        // Methods other than GET and POST fall through to the listing without touching the
        // temporary files.
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            // GET時には一時ファイルのオープンを行う。
            uploadUtils.open();
        } else if ("POST".equalsIgnoreCase(request.getMethod())) {
            if (action.equals("add")) {
                try {
                    // Failures do not abort the request. Each caught failure becomes an "error"
                    // message, and the form is shown again with the list.
                    uploadUtils.saveToTemporaryFile(session, actionForm);
                } catch (InvalidFileException e) {
                    messages.add(
                            "error", new ActionMessage(e.getResourceName()));
                } catch (IOException e) {
                    messages.add(
                            "error", new ActionMessage("FileUpload.message.invalidFile"));
                } catch (ActionErrorException e) {
                    messages.add("error", new HibikiActionMessage(e));
                }
            } else if (action.equals("commit")) {
                try {
                    // A commit first saves any file posted with the same request, then closes. The
                    // result of close becomes the dirty flag, while the update flag is set either
                    // way.
                    uploadUtils.saveToTemporaryFile(session, actionForm);
                    boolean realUpdated = uploadUtils.close();
                    uploadUtils.setUpdateFlag();
                    uploadUtils.setDirtyFlag(realUpdated);
                    // Only a commit with no exception leaves through the commit forward. Any
                    // caught failure drops through and shows the upload form again with its
                    // message.
                    return mapping.findForward("commit");
                } catch (InvalidFileException e) {
                    messages.add(
                            "error",
                            new ActionMessage(e.getResourceName()));
                } catch (IllegalArgumentException e) {
                    // Unlike add, commit also turns an IllegalArgumentException into the generic
                    // invalid-file message.
                    messages.add(
                            "error",
                            new ActionMessage("FileUpload.message.invalidFile"));
                } catch (IOException e) {
                    messages.add(
                            "error",
                            new ActionMessage("FileUpload.message.invalidFile"));
                } catch (ActionErrorException e) {
                    messages.add("error", new HibikiActionMessage(e));
                }
            } else if (action.equals("remove")) {
                // No catch here, so any exception from markAsRemoved propagates out of execute.
                uploadUtils.markAsRemoved(actionForm);
            }
        }

        // Built after the action has run, so the list reflects the add, commit failure or removal
        // just made.
        List<TemporaryFile> tmpFiles = uploadUtils.getTemporaryFiles(false, false);
        request.setAttribute("tmpFiles", tmpFiles);
        
        // Struts drops the messages attribute when the set is empty, so a clean request shows no
        // stale errors.
        saveMessages(request, messages);

        return mapping.findForward("upload_form");
    } // execute()

} // FileUploadAction
