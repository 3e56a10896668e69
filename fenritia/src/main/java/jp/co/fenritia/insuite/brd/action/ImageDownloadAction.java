/*
 * Serves the image stored in one item of a binder record, or its thumbnail, by resolving the file
 * entry and passing a TargetFile to the "download" forward. The binder id falls back to one looked
 * up from the cabinet id. A record-level authority check runs only when a positive record id is
 * given. A missing session yields a 404, while a refused check or a missing image raises an
 * ActionErrorException.
 */
package jp.co.fenritia.insuite.brd.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.downloader.TargetFile;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.form.ImageDownloadForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ImageDownloadAction extends Action {

  private static final Log log = LogFactory.getLog(ImageDownloadAction.class);

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm _actionForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {

    // ---------- セッション検証 ----------
    Session session = SessionValidator.verifySession(request);
    if (session == null) {
      // sendError writes the response itself, so null is returned and Struts performs no forward.
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return null;
    }

    ImageDownloadForm actionForm = (ImageDownloadForm) _actionForm;
    // The same form object is exposed, so the binderId written back below is visible to the view.
    request.setAttribute("actionForm", actionForm);

    long binderId = actionForm.getBinderId();
    // binderId がセットされていない場合は、cabinetId から binderId を取得する。
    if (binderId <= 0) {
      long cabinetId = actionForm.getCabinetId();
      binderId = BRD.getBinderDAO().getBinderIdFromDbId(cabinetId);
      actionForm.setBinderId(binderId);
    }

    long recordId = actionForm.getRecordId();
    int itemId = actionForm.getItemId();
    int verNum = actionForm.getVerNum();
    // A thumbnail is served only when func is exactly "thumb"; a null func yields the full image.
    boolean isThumbnail = StringUtils.equals("thumb", actionForm.getFunc());

    // A record id of zero or less skips the authority check and goes straight to the file lookup.
    if (recordId > 0) {
      boolean granted =
          CABHelper.verifyAuthorityAndAdjustFilterRecordData(binderId, recordId, itemId, true,
              request.getParameter("target"));
      if (!granted) {
        Account account = SessionValidator.getAccount(request);
        log.info(String.format(
            "Image download denied, binderId %d, recordId %d, itemId %d, account %s",
            binderId, recordId, itemId, account));
        throw new ActionErrorException("Error.message.accessDenied", "BRD");
      }
    }

    // ファイル情報を取得する
    FileFolderData.FileEntry entry =
        CABHelper.getImageFileEntry(binderId, recordId, itemId, verNum,
            request.getParameter("target"), isThumbnail);
    // Both the entry and its repository file id must exist; the view receives only that id and the
    // original file name.
    if (entry != null && !StringUtils.isBlank(entry.getRepositoryFileId())) {
      TargetFile targetFile = new TargetFile();
      targetFile.setRepositoryFileId(entry.getRepositoryFileId());
      targetFile.setOriginalFilename(entry.getOriginalFilename());
      request.setAttribute("targetFile", targetFile);
      request.setAttribute("isOctetStream", new Boolean(false));
    } else {
      throw new ActionErrorException("smartcab.item.Image.message.noImage", "CAB");
    }
    return mapping.findForward("download");
  }

}
