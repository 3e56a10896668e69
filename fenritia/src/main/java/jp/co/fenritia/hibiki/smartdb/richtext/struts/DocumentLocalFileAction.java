/*
 * Serves files embedded in rich-text items: it shows the upload screen, saves uploaded files into
 * the session's temporary directory, and streams stored or temporary files back through a
 * "download" forward. Uploads from the plain form (upload) and from the editor dialog
 * (uploadFromFCK) follow the same path. A random UUID is set on the bean, the file is saved to the
 * path the bean derives, image uploads are checked by actually decoding them, and a download URL
 * built from composeDownloadName is returned. download parses that name back to find the file.
 * dispatchMethod picks the function name, and beforeDispatch runs the item-level permission check
 * whenever binder and item ids are present.
 */
package jp.co.fenritia.hibiki.smartdb.richtext.struts;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Iterator;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.richtext.helper.DocumentLocalFileBean;
import jp.co.fenritia.hibiki.smartdb.richtext.helper.LocalFileBean;
import jp.co.fenritia.hibiki.smartdb.richtext.helper.RichTextUtil;
import jp.co.fenritia.hibiki.smartdb.richtext.helper.SmartDBLocalFileBean;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.downloader.TargetFile;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.HibikiActionForm;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.ResizeImage;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import net.sf.json.JSONObject;

import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;

/**
 * ファイルのアップロード、ダウンロードのAction
 */
public class DocumentLocalFileAction extends HibikiDispatchAction {

    // ロガー
    private static Log log = LogFactory.getLog(DocumentLocalFileAction.class);
    /**
     * Read once when the class loads; only used to look up whether image downloads need a per-item
     * visibility check.
     */
    private static Configuration config = Application.getHibikiApplication().getSystemDefault();
    /**
     * Result codes reported to the editor page: 0 on success, 1 with a message in errMsg, 202 when
     * the type check fails without a message, and 203 as the starting value in uploadFromFCK.
     */
    public static final int FCK_ERROR_NUMBER_OK = 0;
    public static final int FCK_ERROR_NUMBER_CUSTOM = 1;
    public static final int FCK_ERROR_NUMBER_RENAMED = 201;
    public static final int FCK_ERROR_NUMBER_INVALID_FILE_TYPE = 202;
    public static final int FCK_ERROR_NUMBER_PERMISSION_DENIED = 203;

    /**
     * Used by dispatchMethod when the form stored in the request attribute has no func set, so a
     * request with only a name parameter is served as a download.
     */
    public String defaultFunctionName() {
        return "download";
    }
    
    /**
     * ファイルのアップロード画面を表示
     */
    public ActionForward edit(ActionMapping mapping, ActionForm aForm, HttpServletRequest request,
                                  HttpServletResponse response) throws Exception {
        DocumentLocalFileForm form = (DocumentLocalFileForm)aForm;
        DocumentLocalFileBean bean = new DocumentLocalFileBean();
        bean.setBinderId(form.getBinderId());
        bean.setRecordId(form.getRecordId());
        // The item id comes from parsing rte, not from the form's itemId field, and becomes 0 when
        // rte does not have the "i{binder}_{item}" shape.
        bean.setItemId(getItemIdFromRte(form.getRte()));
        request.setAttribute("bean", bean);

        return mapping.findForward("upload");
    }
    
    // "i{バインダID}_{項目ID}" 形式のrteから項目IDを取り出す。取り出せない場合は0
    private int getItemIdFromRte(String rte) {
        int itemId = 0;
        // rte must not be null, since startsWith is called on it directly. Example: "i12_34" gives
        // the parts ["12","34"], binder 12 is greater than 0, so the result is 34. "i0_34" and
        // "x12_34" both give 0.
        if (rte.startsWith("i")) {
            String[] arr = rte.substring(1).split("_");
            if (arr.length == 2) {
                try {
                    long binderId = Long.parseLong(arr[0]);
                    if (binderId > 0L) {
                        // Non-numeric text on either side, such as "i12_3a", throws
                        // NumberFormatException, which the catch turns into 0.
                        itemId = Integer.parseInt(arr[1]);
                    }
                } catch (NumberFormatException e) {
                    itemId = 0;
                }
            }
        }
        return itemId;
    }
    
    /**
     * ファイルのダウンロード(表示)
     */
    public ActionForward download(ActionMapping mapping, ActionForm aForm, HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        DocumentLocalFileForm form = (DocumentLocalFileForm)aForm;
        String name = form.getName();
        DocumentLocalFileBean bean = new DocumentLocalFileBean();
        SmartDBLocalFileBean sdbLocalBean = new SmartDBLocalFileBean();
        // The name is first tried in the document format and then in the SmartDB format. A name
        // that fits neither leads to a null return with nothing written.
        if (bean.parseDownloadName(name)) {
            // With no UUID, the file lives in the stored data directory. With a UUID, it is a
            // fresh upload that sits in the current session's temporary directory, which is where
            // upload saved it.
            if (StringUtils.isEmpty(bean.getUuid())) {
                bean.setDataDirectory();
                bean.getBaseDirectory();
            } else {
                Session session = SessionValidator.getSession(request);
                String baseDirectory = session.getTemporaryDirname();
                bean.setBaseDirectory(baseDirectory);
            }

            // The path is derived only after the base directory is set on the bean, so this call
            // has to come after the branch above.
            File file = bean.getDownloadFile();
            if (file.exists()) {
                // The visibility check runs only when the parsed serial is positive and the
                // configuration flag is on (it defaults to off). A denied request is logged and
                // returns null, so nothing is sent.
                if (bean.getSerial() > 0L) {
                    boolean needCheckPermission = config.getBoolean("hibiki.brd.richtext.enable-image-permission-check", false);
                    if (needCheckPermission) {
                        Account account = SessionValidator.getAccount(request);
                        boolean isViewable = getItemVisibility(bean.getBinderId(), bean.getRecordId(), bean.getItemId(), account);
                        if (!isViewable) {
                            log.info(String.format("Authority violate, file: \"%s\", user %d.", form.getName(), account.getId()));
                            return null;
                        }
                    }
                }

                // The "download" forward reads these request attributes: the absolute file path as
                // the repository id, the original base filename, and isOctetStream=false so the
                // file is served as itself rather than as a binary attachment.
                TargetFile targetFile = new TargetFile();
                targetFile.setRepositoryFileId(file.getAbsolutePath());
                targetFile.setOriginalFilename(bean.getBaseFilename());
                request.setAttribute("targetFile", targetFile);
                request.setAttribute("isOctetStream", Boolean.FALSE);
                return mapping.findForward("download");
            }
        } else if (sdbLocalBean.parseDownloadName(name)) {
            // In this format the check depends only on the configuration flag, and the repository
            // id is the bean's file id rather than a local path.
            boolean needCheckPermission = config.getBoolean("hibiki.brd.richtext.enable-image-permission-check", false);
            if (needCheckPermission) {
                Account account = SessionValidator.getAccount(request);
                boolean isViewable = getItemVisibility(sdbLocalBean.getBinderId(), sdbLocalBean.getRecordId(), sdbLocalBean.getItemId(), account);
                if (!isViewable) {
                    log.info(String.format("Authority violate, file: \"%s\", user %d.", form.getName(), account.getId()));
                    return null;
                }
            }
            TargetFile targetFile = new TargetFile();
            targetFile.setRepositoryFileId(sdbLocalBean.getFileId());
            targetFile.setOriginalFilename(sdbLocalBean.getBaseFilename());
            request.setAttribute("targetFile", targetFile);
            request.setAttribute("isOctetStream", Boolean.FALSE);
            return mapping.findForward("download");
        }

        // This is reached for an unparseable name or a document-format file that does not exist on
        // disk.
        return null;
    }

    /**
     * The root binder is matched by id against the singleton instead of being loaded. A load
     * failure or a null binder becomes an ActionErrorException. For a visible binder, the record
     * is fetched for the account and CABHelper decides view permission for the item with no target
     * element. Otherwise the result is false.
     */
    private boolean getItemVisibility(long binderId, long recordId, int itemId, Account account) throws Exception {
        // バインダ、レコードの取得
        Binder binder = null;
        try {
            if (binderId == RootBinder.singleton.getId()) {
                binder = RootBinder.getInstance();
            } else {
                binder = BRD.getBinderFactory().loadBinder(binderId);
            }
        } catch (BinderException e) {
            log.error("failed to load binder " + binderId, e);
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }

        if (binder == null) {
            if (log.isDebugEnabled()) {
                log.debug("Binder is not found (binderId=" + binderId);
            }
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }

        BinderAuthorityChecker binderAuthChecker = binder.getAuthorityChecker(account);
        if (binderAuthChecker != null && binderAuthChecker.isVisible()) {
            SmartCabinet cabinet = binder.getSmartCabinet();
            FormItem item = cabinet.getForm().findItem(itemId);
            DataRecord record = cabinet.getDatabase().get(recordId, account, null);

            return CABHelper.verifyAuthorityAndAdjustFilterRecordData(binder, record, item, true, null);
        }
        return false;
    }

    /**
     * ファイルのアップロード
     */
    public ActionForward upload(ActionMapping mapping, ActionForm aForm, HttpServletRequest request,
                                HttpServletResponse response)
    throws UnsupportedEncodingException, BinderException {
        Session session = SessionValidator.getSession(request);
        DocumentLocalFileForm form = (DocumentLocalFileForm)aForm;
        FormFile formFile = form.getFormFile();
        DocumentLocalFileBean bean = new DocumentLocalFileBean();
        bean.setBinderId(form.getBinderId());
        bean.setRecordId(form.getRecordId());
        bean.setItemId(form.getItemId());

        // Each upload gets a new UUID, so names in the session's temporary directory differ per
        // upload, and download later takes its temporary-directory branch for them.
        bean.setUuid(UUID.randomUUID().toString());
        // The client filename is parsed into the bean before the bean is asked for the file path
        // and the download name.
        bean.parseClientFilename(form.getClientFilename());

        bean.setBaseDirectory(session.getTemporaryDirname());

        ActionMessages messages = getActionMessages(request);
        File file = null;
        try {
            // The file is saved first and then checked. saveUploadedFile returns null when no file
            // was chosen, and that case falls to the else branch like a failed check.
            file = saveUploadedFile(formFile, bean);
            if (file != null && checkFileType(file, form.getType(), messages)) {
                    log.trace("Successfully saved upload file:" + form.getClientFilename());
                    // The relative URL carries the composed download name, so a later download
                    // request can find this same file.
                    request.setAttribute("imgUrl", ("DocumentLocalFile.do?name=" + bean.composeDownloadName()));
                    return mapping.findForward("ok");
            } else {
                // A file that fails the type check has already been written, so it is removed here
                // rather than left in the temporary directory.
                if (file != null && file.exists()) {
                    file.delete();

                }
            }
        } catch (IOException e) {
            log.error("Failed to save upload file:" + form.getClientFilename(), e);
            messages.add("error", new ActionMessage("Document.message.fileUpload.save", StringFormatter.escapeXml(form.getClientFilename()), bean.composeDownloadName()));
        }

        // Any failure returns to the upload screen, where the error messages added above are
        // shown.
        return mapping.findForward("upload");
    }


    /**
     * Returns null when there is no uploaded file or its filename is empty. Otherwise the stream
     * is copied to the path the bean gives and the stream is closed even if the copy throws. An
     * IOException reaches the caller.
     */
    private File saveUploadedFile(FormFile formFile, LocalFileBean bean) throws IOException {
        if (formFile != null && formFile.getFileName() != null && formFile.getFileName().length() > 0) {
            InputStream in = null;
            try {
                in = formFile.getInputStream();

                File file = bean.getDownloadFile();
                FileUtil.copyFileFromInputStream(in, file);
                return file;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        return null;
    }


    /**
     * Only the type "image" is validated; any other type, including null, passes. The steps run in
     * this order: an extension must exist, ResizeImage must map it to an image format name, and
     * the file must decode. Each failure adds its own error message and returns false.
     */
    private boolean checkFileType(File file, String type, ActionMessages messages) {

        if (file != null && StringUtils.equals(type, "image")) {
            String extension = FileUtil.getExtension(file);
            if (extension == null) {
                messages.add("error", new ActionMessage("Document.message.fileUpload.noExtension"));
                return false;
            }

            String imgType = ResizeImage.getType(extension);
            if (imgType == null) {
                // memo 画像でもサポートされていない拡張子の可能性もある。
                messages.add("error", new ActionMessage("Document.message.fileUpload.badExtension"));
                return false;
            }

            BufferedImage img = null;
            img = readImage(file, imgType);
            if (img == null) {
                messages.add("error", new ActionMessage("Document.message.fileUpload.format"));
                return false;
            }
        }
        return true;
    }


    /**
     * Each ImageIO reader registered for the format name is tried in turn. The first reader whose
     * read of image 0 finishes without an exception ends the loop. The result is null when the
     * file is missing, no reader exists, or every reader throws.
     */
    private BufferedImage readImage(File file, String type) {
        BufferedImage img = null;
        if (file != null && file.exists()) {
            // javadocを読む限り、ひとつも見つからない場合にnullにはならないらしい
            Iterator<ImageReader> itReader = ImageIO.getImageReadersByFormatName(type);

            while (itReader.hasNext()) {
                ImageReader reader = itReader.next();
                try {
                    ImageInputStream stream = null;
                    try {
                        stream = ImageIO.createImageInputStream(file);
                        reader.setInput(stream);
                        img = reader.read(0);
                    } finally {
                        if (stream != null) stream.close();
                    }
                } catch (Exception e) {
                    if (log.isTraceEnabled()) {
                        log.trace(String.format("Image/Reader mismatching: %s/%s, file: %s", type, reader.toString(), file.getName()), e);
                    }
                    // 有効なimageReaderを発見できない可能性もまだ捨てきれない。
                    continue;
                } finally {
                    // Each reader is disposed after its attempt, whether it succeeded or threw,
                    // and the stream is closed before that in its own finally.
                    reader.dispose();
                }
                // 有効なreaderが見つかったのでループ抜ける
                break;
            }
        }

        return img;
    }


    public ActionForward uploadFromFCK(ActionMapping mapping, ActionForm aForm, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // 何も設定せずにコンテンツを出力したらエラー扱い
        int errNo = FCK_ERROR_NUMBER_PERMISSION_DENIED;
        String fileUrl = "";
        String errMsg = "";

        try {
            // A request that is not multipart cannot carry a file, so it is reported as a custom
            // error with a short message.
            boolean isMultipart = FileUpload.isMultipartContent(request);
            if (!isMultipart) {
                errNo = FCK_ERROR_NUMBER_CUSTOM;
                errMsg = "no file";

            } else {

                Session session = SessionValidator.getSession(request);
                DocumentLocalFileForm form = (DocumentLocalFileForm)aForm;
                String fileName = null;

                // ckeditorとfckeditorでアップロードファイルのパラメータ名が異なる
                if(new RichTextUtil().isCKEDITOR()){
    	            fileName = "upload";
                }else{
    	            fileName = "NewFile";
    	        }
                // The file is taken straight from the multipart handler's file map under the
                // editor-specific parameter name, not from the form's formFile property.
                FormFile formFile = (FormFile)form.getMultipartRequestHandler().getFileElements().get(fileName);
                if (formFile == null) {
                    log.info("Target file is null.");
                    // This exception is caught by the outer Throwable handler, which reports its
                    // message to the editor without logging it as an error.
                    throw new ActionErrorException("Error.message.fileNotFound", "BRD");
                }

                DocumentLocalFileBean bean = new DocumentLocalFileBean();
                bean.setBinderId(form.getBinderId());
                bean.setRecordId(form.getRecordId());
                bean.setItemId(form.getItemId());

                bean.setUuid(UUID.randomUUID().toString());
                String clientFileName = form.getClientFilename();
                // When the form has no clientFilename, the uploaded file's own name is used, so
                // parseClientFilename always gets a name.
                if (clientFileName == null) clientFileName = formFile.getFileName();
                bean.parseClientFilename(clientFileName);

                bean.setBaseDirectory(session.getTemporaryDirname());

                ActionMessages messages = getActionMessages(request);
                File file = null;
                try {
                    file = saveUploadedFile(formFile, bean);
                    if (file != null && checkFileType(file, form.getType(), messages)) {
                        log.trace("Successfully saved upload file:" + clientFileName);
                        // Unlike upload, this URL includes the context path, because the editor
                        // inserts it into the page as it is.
                        fileUrl = request.getContextPath() + "/" + "DocumentLocalFile.do" + "?name=" + bean.composeDownloadName();
                        
                        errNo = FCK_ERROR_NUMBER_OK;
                    } else {
                        if (file != null && file.exists()) {
                            file.delete();
                        }

                        // The first "error" message key set by checkFileType is turned into text
                        // from the BRD_RichText bundle. A failure that left no message is reported
                        // as code 202.
                        Iterator<ActionMessage> messageIterator = messages.get("error");
                        if (messageIterator.hasNext()) {
                            errNo = FCK_ERROR_NUMBER_CUSTOM;
                            ActionMessage message = messageIterator.next();
                            errMsg = (new HibikiMessageTool()).get(message.getKey(), "BRD_RichText");
                        } else {
                            errNo = FCK_ERROR_NUMBER_INVALID_FILE_TYPE;
                        }
                    }

                } catch (IOException e) {
                    log.error("Failed to save upload file:" + clientFileName, e);
                    errNo = FCK_ERROR_NUMBER_CUSTOM;
                    errMsg = (new HibikiMessageTool()).get("Document.message.fileUpload.save", "BRD_RichText", StringFormatter.escapeXml(clientFileName), bean.composeDownloadName());
                }
            }

        } catch (Throwable e) {
            if (!(e instanceof ActionErrorException)) {
                log.error("failed to accept uploaded file from FCK", e);
            }
            errNo = FCK_ERROR_NUMBER_CUSTOM;
            errMsg = StringUtils.defaultIfEmpty(e.getLocalizedMessage(), e.toString());
        }

        String uploadimage = request.getParameter("uploadimage");
        //CKEDITORの画像アップロード(JSON応答)の処理はここから
    	if(new RichTextUtil().isCKEDITOR() && Boolean.valueOf(uploadimage)){
            response.setContentType("application/json; charset=utf-8");
            Writer out = response.getWriter();
            
            JSONObject json = new JSONObject();
            if(StringUtils.isBlank(errMsg)){
                json.put("uploaded", 1);
                json.put("fileName",fileUrl);
                json.put("url",fileUrl);
            }else{
                json.put("uploaded", 0);
                
                JSONObject err = new JSONObject();
                err.put("number", errNo);
                err.put("message", errMsg);

                json.put("error", err);
            }
            out.write(json.toString());
            out.flush();
        }else{
        //スクリプトでレスポンスを返す処理はここから
            // ContentTypeはUTF8でブラウザに要求
            response.setContentType("text/html;charset=utf-8");
            Writer out = response.getWriter();
            out.write("<script type='text/javascript'>\n");
            if(new RichTextUtil().isCKEDITOR()){
                //CKEDITOR
                out.write("parent.CKEDITOR.tools.callFunction( ");
                String callback = request.getParameter("CKEditorFuncNum");
                // スクリプトにそのまま出力するため数字以外は受け付けない
                if (!StringUtils.isNumeric(callback)) {
                    callback = null;
                }
                out.write(String.valueOf(callback));
                out.write(", '");
                out.write(fileUrl);
                out.write("', '");
            }else{
                //FCKEDITOR
                out.write("window.parent.OnUploadCompleted( ");
                // FCKeditor's OnUploadCompleted gets the code, the URL, an empty custom name and
                // the message. The CKEditor callFunction branch above gets the callback number,
                // the URL and the message.
                out.write(String.valueOf(errNo));
                out.write(", '");
                out.write(fileUrl);
                out.write("', '', '");
            }
            // The message is escaped for the single-quoted JavaScript string, and a null message
            // becomes "".
            out.write(StringEscapeUtils.escapeJavaScript(StringUtils.defaultString(errMsg)));
            out.write("'); \n</script>");
        }

        // The response has already been written directly, so no forward is returned.
        return null;
    }


    @Override
    protected ActionForward dispatchMethod(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response, String methodName)
    throws Exception {

        HibikiActionForm actionForm = null;
        // A form stored in the request attribute takes precedence, and its func decides the
        // method. If func is null, it falls back to "download" and is stored back on the form.
        // Otherwise, the method name supplied by the framework is recorded on the passed form.
        actionForm = (HibikiActionForm)request.getAttribute("actionForm");
        if (actionForm != null) {
            methodName = actionForm.getFunc();
            if (methodName == null) {
                methodName = defaultFunctionName();
                actionForm.setFunc(methodName);
            }
        } else {
            actionForm = (HibikiActionForm)form;
            if (actionForm != null) {
                actionForm.setFunc(methodName);
            }
        }

        if ("uploadFromFCK".equals(actionForm.getFunc())) {
            // セッションが無効な場合はその旨を画面に知らせる
            Session session = SessionValidator.verifySession(request);
            if (session == null) {
                Writer out = response.getWriter();
                response.setContentType("text/html;charset=utf-8");
                out.write("<script type='text/javascript'>\n");
                out.write("window.parent.OnUploadCompleted( ");
                out.write(String.valueOf(FCK_ERROR_NUMBER_CUSTOM));
                out.write(", '");
                out.write("', '', '");
                out.write(StringEscapeUtils.escapeJavaScript((new HibikiMessageTool()).get("smartdb.richtext.InsertImage.error.noSession", "BRD_RichText")));
                out.write("'); \n</script>");
                return null;
            }
        }

        return super.dispatchMethod(mapping, form, request, response, methodName);
    }

    @Override
    protected void beforeDispatch(ActionMapping mapping, ActionForm _actionForm,
                                  HttpServletRequest request, HttpServletResponse response, String methodName) {
        // The same lookup order as dispatchMethod: the request-attribute form, then the form
        // passed in.
        DocumentLocalFileForm form = (DocumentLocalFileForm) request.getAttribute("actionForm");
        if (form == null) {
            form = (DocumentLocalFileForm) _actionForm;
        }

        // A request whose form has binder id 0 or item id 0 skips this check. The fields default
        // to 0 when not sent, so a download carrying only a name relies on download's own checks.
        if (form.getBinderId() == 0 || form.getItemId() == 0) {
            return;
        }
        
        Account account = SessionValidator.getRequestAccount();

        // Every method other than edit, upload and uploadFromFCK is treated as a view. Those three
        // require edit rights, or create rights for record id 0.
        boolean forDownload = !("edit".equals(methodName) || "upload".equals(methodName) || "uploadFromFCK".equals(methodName));

        DocumentLocalFileBean bean = new DocumentLocalFileBean();
        bean.setBinderId(form.getBinderId());
        bean.setRecordId(form.getRecordId());
        bean.setItemId(form.getItemId());
        bean.setTarget(request.getParameter("target"));

        try {
            if (!isAccessible(bean, account, forDownload)) {
                log.info(String.format("Access denied at binder %d, record %d, item %d for user %s",
                        bean.getBinderId(), bean.getRecordId(), bean.getItemId(), account.toString()));
                throw new ActionErrorException("Error.message.accessDenied", "BRD");
            }
        } catch (ActionErrorException e) {
            throw e;
        } catch (Exception e) {
            log.info(String.format("Error on access binder %d, record %d, item %d, not existed?",
                    bean.getBinderId(), bean.getRecordId(), bean.getItemId()));
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
    }

    /**
     * @param bean
     * @param account
     * @param forDownload
     * @return アクセス可能な場合はtrue
     * @throws Exception
     */
    private boolean isAccessible(DocumentLocalFileBean bean, Account account, boolean forDownload) throws Exception {

        // If loadBinder gives null, the next call fails on it, and beforeDispatch reports that
        // failure as access denied.
        Binder binder = BRD.getBinderFactory().loadBinder(bean.getBinderId());

        if (!isItemAccessible(binder, account, bean.getRecordId(), bean.getItemId(), bean.getTarget(), forDownload)) {
            return false;
        }

        return true;
    }

    /**
     * 文書の権限チェックを行う。
     *
     * @param binder バインダ
     * @param account アカウント
     * @param recordId レコードID。新規登録画面の場合は空きレコードID。
     * @param forDownload
     *          表示権限もしくは編集権限の確認。<br>
     *          真の場合は表示権限、偽の場合は編集権限。
     * @return チェックOKの場合はtrue、権限無しの場合はfalse
     * @throws Exception
     */
    @SuppressWarnings("unused")
    private boolean isDocumentAccessible(Binder binder, Account account, long recordId, boolean forDownload) throws Exception {
        // スキャン権限の確認は処理の対象外とする

        BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
        if (!forDownload && recordId == 0) {
            // 新規登録画面からの照会
            return bac.isDocumentCreatable();
        }


        // The record is fetched for this account, and forDownload chooses between its view and
        // edit checks.
        DataRecord record = binder.getSmartCabinet().getDatabase().get(recordId, account, null);
        DocumentAuthorityChecker dac = bac.getDocumentAuthorityChecker(record);
        if (forDownload) {
            return dac.isViewable();
        } else {
            return dac.isEditable();
        }
    }


    /**
     * 項目の権限チェックを行う。
     *
     * @param binder バインダ
     * @param account アカウント
     * @param recordId レコードID。新規登録画面の場合は空きレコードID。
     * @param itemId 項目ID
     * @param target 項目のHTML要素のID
     * @param forDownload
     *          表示権限もしくは編集権限の確認。<br>
     *          真の場合は表示権限、偽の場合は編集権限。
     * @return チェックOKの場合はtrue、権限無しの場合はfalse
     * @throws Exception
     */
    private boolean isItemAccessible(Binder binder, Account account, long recordId, int itemId, String target, boolean forDownload) throws Exception {
        // スキャン権限の確認は処理の対象外とする

        SmartCabinet cabinet = binder.getSmartCabinet();
        // The item is looked up by id in the form's item map.
        FormItem item = cabinet.getForm().getItemMap().get(itemId);

        BinderAuthorityChecker bac = binder.getAuthorityChecker(account);

        // Record id 0 with an edit request means a new-record screen. Both binder-level create
        // rights and the item's own create rights are required.
        if (!forDownload && recordId == 0) {
            // 新規登録画面からの照会
            return bac.isDocumentCreatable() && item.canCreateIt(account, cabinet);
        }

        DataRecord record = cabinet.getDatabase().get(recordId, account, null);

        BinderAuthorityChecker binderAuthChecker = binder.getAuthorityChecker(account);
        if (binderAuthChecker != null && binderAuthChecker.isVisible()) {
            // For an existing record in a visible binder, CABHelper decides access for the item,
            // using forDownload for view versus edit and the target element id from the request.
            return CABHelper.verifyAuthorityAndAdjustFilterRecordData(binder, record, item, forDownload, target);
        }
        return false;
    }

}
