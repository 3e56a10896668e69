/*
 * Streams the text extracted from an attached file back as UTF-8 plain text. download takes the
 * file path from the attach parameter, gets its text as a char array from CABHelper and writes it
 * out in 8192-character chunks, each encoded to UTF-8 bytes. Errors before streaming are answered
 * through error and forwardJSON as a JSON object with a status, and every path returns a null
 * forward because the response is written directly.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.api;

import java.io.BufferedOutputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 添付ファイルテキストダウンロード
 * 
 *
 */
public class FileDownload {
    
    /**
     * Name of the request parameter holding the path of the file whose text is extracted.
     */
    public static final String TARGET_FILE = "attach";
    public static final String IS_OCTET_STREAM = "isOctetStream";
    
    private static Log log = LogFactory.getLog(FileDownload.class);

    /**
     * ファイルダウンロードアクション
     * 
     * @param mapping
     *            ActionMapping
     * @param aform
     *            ActionForm
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward download(ActionMapping mapping, ActionForm aform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        SessionValidator.getAccount(request);

        String targetFilePath = request.getParameter(TARGET_FILE);
        // A missing, empty or whitespace-only path is rejected with 400 before any extraction.
        if (StringUtils.isBlank(targetFilePath)) {
            String message = "Invalid request for FileDownloadAction: targetFileName is blank: " + targetFilePath;
            String errorMessage = "targetFilePath=" + targetFilePath; 
            return error(message, errorMessage, response, HttpServletResponse.SC_BAD_REQUEST);
        }

        char[] fileTextChars;
        try {
            // Any exception from extraction, not only a missing file, is reported as not found
            // with status 500.
            fileTextChars = CABHelper.extractDehenkenText(targetFilePath);
        } catch (Exception e) {
            String message = targetFilePath + " is not found.";
            String errorMessage = "targetFilePath=" + targetFilePath;
            return error(message, errorMessage, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        response.setContentType("text/plain; charset=UTF-8");

        Reader in = null;
        OutputStream out = null;
        try {
            int count = 0;
            int contentLength = 0;
            out = new BufferedOutputStream(response.getOutputStream());
            // A null text array skips the loop, so the reply is an empty body with length 0.
            if (fileTextChars != null) {
                in = new CharArrayReader(fileTextChars);
                // Chunk size is counted in chars; the UTF-8 bytes written for a chunk can be up to
                // three times that, since each char encodes to one to three bytes.
                char[] data = new char[8192];
                byte[] buf = null;
                // The first pass has count 0 and writes nothing; each later pass writes the chunk
                // read on the previous pass, and the loop ends once read returns -1, so an empty
                // array sends no bytes.
                do {
                    if (count > 0) {
                        try {
                            String str = new String(data, 0, count);
                            buf = str.getBytes("UTF-8");
                            // contentLength totals encoded bytes, not chars: a chunk holding aé
                            // adds 3.
                            contentLength += buf.length;
                            out.write(buf, 0, buf.length);
                            if (log.isTraceEnabled()) {
                                log.trace("count=" + String.valueOf(count) + "bytes sent.");
                            }
                        } catch (IOException e) {
                            if (log.isErrorEnabled()) {
                                log.error("FileDownload#download", e);
                            }
                            // A write failure mid-stream switches to a JSON error with neither
                            // message field, that is an empty object with status 500.
                            return error(null, null, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        }
                    }
                    count = in.read(data, 0, data.length);
                } while (count != -1);
            }
            response.setContentLength(contentLength);
            out.flush();
        } catch (IOException e) {
            log.error(FileDownload.class, e);
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            // any other failure while sending also ends with no forward
            return null;
        }
    }
    
    /**
     * Logs and adds message under error, and adds errorMessage under error_message, each only when
     * non-null; the status is set in every case.
     */
    private ActionForward error(String message, String errorMessage, HttpServletResponse response, int status) throws IOException {
        JSONObject result = new JSONObject();
        if (message != null) { 
            log.error(message);
            result.put("error", message);
        }
        if (errorMessage != null) { 
            result.put("error_message", errorMessage);
        }
        response.setStatus(status);
        return forwardJSON(result.toString(), response);
    }
    
    private ActionForward forwardJSON(String result, HttpServletResponse response) throws IOException {
        response.setContentType("application/json; charset=utf-8");
        PrintWriter out = response.getWriter();
        out.write(result);
        out.flush();
        return null;
    }
}
