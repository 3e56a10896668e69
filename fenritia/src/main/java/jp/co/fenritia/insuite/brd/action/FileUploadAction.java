/*
 * Adds a record-level access check in front of the shared file upload and download action for
 * binder data. Requests with action "dl" and both binderId and recordId parameters are checked
 * against the binder record and item before being passed to the parent execute. Every other
 * request goes straight to the parent, including one with no action, which is treated as "form".
 * The parent obtains its UploadUtils through getUploadUtils, which supplies the binder-side one.
 */
package jp.co.fenritia.insuite.brd.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.service.UploadUtils;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.FileUploadForm;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class FileUploadAction extends jp.co.fenritia.insuite.common.action.FileUploadAction {

  Log log = LogFactory.getLog(FileUploadAction.class);

  /**
   * Supplies the binder-specific UploadUtils, built from the session and the target string.
   */
  @Override
  protected UploadUtils getUploadUtils(Session session, String target) {
    return new UploadUtils(session, target);
  }

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm aform, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    // ---------- セッション検証 ----------
    Session session = SessionValidator.verifySession(request);
    Account account = SessionValidator.getRequestAccount();
    // Without a valid session nothing is delegated; the request is forwarded to whatever forward
    // name startLiaison returns.
    if (session == null) {
      return mapping.findForward(SessionValidator.startLiaison(request));
    }
    FileUploadForm actionForm = (FileUploadForm) aform;
    String action = actionForm.getAction() != null ? actionForm.getAction() : "form";
    if ("dl".equals(action)) {
      String sBinderId = request.getParameter("binderId");
      String sRecordId = request.getParameter("recordId");
      String target = request.getParameter("target");
      // If either id is empty, this block is bypassed and the request falls through to the parent
      // execute below.
      if (StringUtils.isNotEmpty(sBinderId) && StringUtils.isNotEmpty(sRecordId)) {
        long binderId = Long.valueOf(sBinderId);
        long recordId = Long.valueOf(sRecordId);
        // The item id is the second underscore-separated token of target, so "item_12" gives 12.
        // Target must therefore be present and hold a number after its first underscore.
        int itemId = Integer.valueOf(target.split("_")[1]);
        if (CABHelper.verifyAuthorityAndAdjustFilterRecordData(binderId, recordId, itemId, true,
            target)) {
          return super.execute(mapping, aform, request, response);
        } else {
          log.info(String.format(
              "FileFloder data download denied. binderId %d, recordId %d, itemId %d, account %s",
              binderId, recordId, itemId, account));
          throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
      }
    }
    return super.execute(mapping, aform, request, response);
  }

}
