/*
 * Wraps the shared file-download action to add audit entries for this module. The operation is
 * recorded first. The target file must already be in the request attribute "targetFile", and its
 * name and repository id are recorded before the superclass streams it. A successful result is
 * recorded only after the superclass returns normally.
 */
package jp.co.fenritia.insuite.brd.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.insuite.common.downloader.TargetFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * ファイルダウンロードAction<br>
 *
 */
public class FileDownloadAction extends
        jp.co.fenritia.insuite.common.action.FileDownloadAction {

    private static Log log = LogFactory.getLog(FileDownloadAction.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // 操作種別の設定
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "fileDownload",
                "BRD");

        // The file is taken from a request attribute set earlier in the request, not from a
        // parameter.
        TargetFile targetFile = (TargetFile) request.getAttribute("targetFile");
        if (targetFile == null) {
            FileDownloadAction.log.warn("Invalid request for FileDownloadAction");
            // Without a target file the request goes to the "error" forward; the audit entry then
            // has an operation but no target or result.
            return mapping.findForward("error");
        }

        // 対象ファイルの設定
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
                targetFile.getOriginalFilename(),
                "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target,
                targetFile.getRepositoryFileId(),
                "BRD");

        // 実処理
        ActionForward forward = super.execute(mapping, form, request, response);

        // 操作結果OKの設定
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
                "BRD");

        // Returns whatever the superclass decided; if the superclass throws, the OK result above
        // is never recorded.
        return forward;
    }

}
