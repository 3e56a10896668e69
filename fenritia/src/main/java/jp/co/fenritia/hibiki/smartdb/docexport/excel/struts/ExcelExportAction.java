/*
 * Sends one record of a binder to the client as an Excel file built from a stored export
 * definition. exportDoc reads the binder, record and definition ids from request parameters and
 * loads the binder and definition. ExcelExportService writes the workbook into a temporary file in
 * the session's temporary directory. exportDoc then copies that file to the response under a
 * download header, with a content type chosen by the definition's extension. getFileName builds
 * the download name, either a fixed pattern or a custom name whose ${...} and %{...} placeholders
 * are resolved against the record; numberOfStr bounds those replacement loops.
 */
package jp.co.fenritia.hibiki.smartdb.docexport.excel.struts;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.docexport.definition.DocExportDefinition;
import jp.co.fenritia.hibiki.smartdb.docexport.definition.DocExportDefinitionDAO;
import jp.co.fenritia.hibiki.smartdb.docexport.excel.ExcelExportService;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action.AbstractDocumentList;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.FileDownloadAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ExcelExportAction extends AbstractDocumentList {

    /**
     * Prefix of the temporary workbook name; a newly issued transaction id follows it on each
     * export.
     */
    public static final String EXPORT_TMP_FILE_DIR = "tmpExcelExport";

    /**
     * Excel Export定義IDからExcel Exportテンプレートファイルを呼び出す
     */
    public ActionForward exportDoc(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Missing parameters leave these at 0 or null. A present but non-numeric value makes
        // valueOf throw before the try, so that error is not wrapped in ActionErrorException.
        long binderId = 0L;
        long recordId = 0L;
        int definitionId = 0;
        String currentPage = null;
        if (request.getParameter("binderId") != null) {
            binderId = Long.valueOf(request.getParameter("binderId"));
        }

        if (request.getParameter("recordId") != null) {
            recordId = Long.valueOf(request.getParameter("recordId"));
        }

        if (request.getParameter("docExportDefinitionId") != null) {
            definitionId = Integer.valueOf(request.getParameter("docExportDefinitionId"));
        }

        if (request.getParameter("currentPage") != null) {
            currentPage = request.getParameter("currentPage");
        }
        // Loaded outside the try, so failures here propagate unchanged and no temporary file
        // exists yet.
        Binder binder = BRD.getBinderFactory().loadBinder(binderId);
        DocExportDefinition definition = DocExportDefinitionDAO.loadDefinitionFromBase(binder, definitionId);

        File temporaryFile = null;
        OutputStream myout = null;
        FileInputStream fis = null;
        BufferedInputStream buff = null;
        try {
            // The service gets the ids rather than the loaded definition and fills this file; the
            // finally block deletes the file whatever happens.
            temporaryFile = new File(SessionValidator.getRequestSession().getTemporaryDirname() + "/" + EXPORT_TMP_FILE_DIR + SetToSessionHandler.issueTransactionId() + ".excel");
            ExcelExportService.exportDocToExcelByDefinitionId(binderId, recordId, definitionId, temporaryFile, currentPage);
            //filename
            String fileName = getFileName(binderId, recordId, definition);

            // An extension other than xls or xlsx leaves the content type unset after the download
            // header.
            FileDownloadAction.setupFileDownloadResponseHeader(request, response, fileName);
            //xlsを指定した場合
            if ("xls".equals(definition.getExtension())) {
                response.setContentType("application/vnd.ms-excel");
            //xlsxを指定した場合
            } else if ("xlsx".equals(definition.getExtension())) {
                response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            }
            response.setContentLength((int) temporaryFile.length());
            fis = new FileInputStream(temporaryFile);
            buff = new BufferedInputStream(fis);
            // Copies in 1024-byte chunks until the byte count k reaches the file size; for
            // example, a 2500-byte file is read as 1024, 1024 and 452 bytes.
            byte[] b = new byte[1024];
            long k = 0;
            myout = response.getOutputStream();
            while (k < temporaryFile.length()) {
                int j = buff.read(b, 0, 1024);
                k += j;
                myout.write(b, 0, j);
            }
            myout.flush();          
        } catch (Exception e) {
            log.error("Error occurred when exporting document to excel, binderId is " + binderId + ", recordId is " + recordId, e);
            throw new ActionErrorException("DocExport.button.error", "BRD_DocExport");
        } finally {
            // Streams are closed in the reverse order they were opened. A close failure is only
            // logged, and the temporary file is still deleted afterwards.
            try {
                if (buff != null) {
                    buff.close();
                }
                if (fis != null) {
                    fis.close();
                }
                if (myout != null) {
                    myout.close();
                }
            } catch (IOException e) {
                log.error("io close warn", e);
            }
            temporaryFile.delete();
        }

        // Null tells Struts the response is already written, so no forward follows.
        return null;
    }

    /**
     * The default name joins the button name, binder id and record id with underscores: button
     * Report, binder 12, record 34 and extension xlsx give Report_12_34.xlsx. A custom name has
     * its placeholders replaced only when both binder and record load; otherwise it is used with
     * its placeholders still in it.
     */
    private String getFileName(long binderId, long recordId, DocExportDefinition definition) {

        if (definition.isCustomExportFilename()) {
            Binder binder = null;
            DataRecordImpl refRecord = null;
            // DBからバインダを取得
            
            try {
                binder = BRD.getBinderFactory().loadBinder(binderId);

            } catch (BinderException e) {
                // A missing binder is only logged. The null binder then makes the record lookup
                // fail, which is also caught, so refRecord stays null.
                log.error("対象のバインダ（バインダID：" + binderId + "）が存在しません。");
            }
            Account viewer = SessionValidator.getRequestAccount();
            try {
                //データレコードを取得
                refRecord = (DataRecordImpl) binder.getSmartCabinet().getDatabase().get(recordId, viewer, null);
            } catch (Exception e) {
                log.error("failed to load doc record" + recordId);
            }

            String fileName = definition.getExportFileName() ;
            if (binder != null && refRecord != null) {
                //カスタムの置换
                int replaceNums = numberOfStr(fileName, "\\$");
                for (int i = 0; i < replaceNums; i++) {
                    int start = fileName.indexOf("${");
                    if (start < 0) {
                        break;
                    }
                    // The first } in the name may come before ${. In x}${a}, for example, it sits
                    // at 1, giving end 2 against start 2, so the search restarts from start to
                    // find this placeholder's closing brace.
                    int end = fileName.indexOf("}") + 1;
                    if (end <= start) {
                        end = fileName.indexOf("}", start) + 1;
                    }
                    String pattern = fileName.substring(start, end);
                    String replaceValue = ExcelExportService.getReplaceValueOfCustom(binder, refRecord, pattern);
                    fileName = fileName.replace(pattern, replaceValue);
                }
                //基本情報の置换
                int replaceBasicNums = numberOfStr(fileName, "\\%");
                for (int i = 0; i < replaceBasicNums; i++) {
                    int start = fileName.indexOf("%{");
                    if (start < 0) {
                        break;
                    }
                    int end = fileName.indexOf("}") + 1;
                    if (end < start) {
                        end = fileName.indexOf("}", start) + 1;
                    }
                    String pattern = fileName.substring(start, end);
                    String replaceValue = ExcelExportService.getReplaceValueOfBasic(binder, refRecord, pattern);
                    fileName = fileName.replace(pattern, replaceValue);
                }
            }
            return fileName + "." + definition.getExtension();
        }
        
        return definition.getExportButtonName() + "_" + binderId + "_" + recordId + "." + definition.getExtension();
        
    }
    
    
    
    /**
     * 获取文字列中含有指定的文字数量。
     * @param str 文字列
     * @param con 指定的文字
     * @return con数量
     */
    private static int numberOfStr(String str, String con) {
        // Counts by splitting on con as a regex: "${a}_${b}" split on \$ gives "", "{a}_" and
        // "{b}", three parts, so the result is 2. A null or blank string counts as 0.
        if (StringUtils.trimToNull(str) == null) {
            return 0;
        }
        if (str.endsWith(con)) {
            return str.split(con).length;
        } 
        return str.split(con).length - 1;
    }
}
