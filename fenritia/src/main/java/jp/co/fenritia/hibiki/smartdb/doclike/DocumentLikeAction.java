/*
 * Struts dispatch action for document likes. markDocumentLike adds or removes the current
 * account's like on a record and writes the integer result as plain text. docLikeInfo checks that
 * the binder exists, is not a cabinet, is visible to the account and is not the invisible type,
 * and that the record is viewable. It then stores the binder, record, like definition and the user
 * list in the request. docLikeSearch only refreshes the user list for the requested page. Both use
 * setAttribute, which pages the list at 20 users.
 */
package jp.co.fenritia.hibiki.smartdb.doclike;

import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.system.rdb.TwoScalars;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 文書Likeアクション。
 */
public class DocumentLikeAction extends _BRDDispatchAction {

  /**
   * いいね！追加・解除動作。
   * @param mapping ActionMapping
   * @param _actionForm ActionForm
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @return ActionForward
   * @throws Exception e
   */
  public ActionForward markDocumentLike(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    Account account = SessionValidator.getAccount(request);
    DocumentLikeForm actionForm = (DocumentLikeForm) _actionForm;
    long binderId = actionForm.getBinderId();
    long recordId = actionForm.getRecordId();
    int likeId = actionForm.getLikeId();
    String action = actionForm.getAction();
    // If the action is neither value, nothing changes and "0" is written.
    int result = 0;
    if (StringUtils.equals(action, "addDocumentLike")) {
      // いいね！追加
      result = DocumentLikeUtils.addDocumentLike(binderId, recordId, likeId, account.getId());
    } else if (StringUtils.equals(action, "removeDocumentLike")) {
      // いいね！解除
      result = DocumentLikeUtils.removeDocumentLike(binderId, recordId, likeId, account.getId());
    }
    // The result goes straight into the response body. Returning null tells Struts no forward
    // follows.
    response.setContentType("text/plain");
    PrintWriter writer = response.getWriter();
    writer.format("%d", result);
    writer.flush();
    return null;
  }

  /**
   * いいね!テーブル情報二覧画面表示動作。
   * @param mapping ActionMapping
   * @param _actionForm ActionForm
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @return ActionForward
   * @throws Exception e
   */
  public ActionForward docLikeInfo(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    Account account = SessionValidator.getRequestAccount();
    DocumentLikeForm actionForm = (DocumentLikeForm) _actionForm;
    Binder binder = BinderService.singleton.findById(actionForm.getBinderId());
    // A missing binder or a cabinet-type binder raises the no-binder error.
    if (binder == null || binder.getType() == Binder.TYPE_CABINET) { throw new ActionErrorException(
        "Document.message.noBinder", "BRD"); }
    BinderAuthorityChecker binderAuthorityChecker = binder.getAuthorityChecker(account);
    // Both conditions must hold; otherwise the access-denied error at the end is thrown.
    if (binderAuthorityChecker.isVisible() && binder.getType() != Binder.TYPE_INVISBLE) {
      DataRecord data = binder.getSmartCabinet().getDatabase().get(actionForm.getRecordId(), account, null);
      // When no document checker is returned, the viewable check is skipped.
      DocumentAuthorityChecker authorityChecker = binder.getAuthorityChecker(account).getDocumentAuthorityChecker(data);
      // 文書アクセス権限チェック
      if (authorityChecker != null && !authorityChecker.isViewable()) throw new ActionErrorException(
          "Error.message.accessDenied", "BRD");
      request.setAttribute("binder", binder);
      request.setAttribute("dataRecord", data);
      request.setAttribute("docLike",
          DocumentLikeUtils.getDocumentLike(binder.getSmartCabinet().getForm(), actionForm.getLikeId()));
      setAttribute(actionForm, request);
      return mapping.findForward("info");
    }
    throw new ActionErrorException("Error.message.accessDenied", "BRD");
  }

  /**
   * いいね!テーブル情報二覧検索。
   * @param mapping ActionMapping
   * @param _actionForm ActionForm
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @return ActionForward
   * @throws Exception e
   */
  public ActionForward docLikeSearch(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    DocumentLikeForm actionForm = (DocumentLikeForm) _actionForm;
    setAttribute(actionForm, request);
    return mapping.findForward("result");
  }

  /**
   * Like一覧を設定。
   * @param actionForm DocumentLikeForm
   * @param request HttpServletRequest
   * @throws Exception Exception
   */
  private void setAttribute(DocumentLikeForm actionForm, HttpServletRequest request) throws Exception {
    int curPage = actionForm.getCurPage();
    SortBean sort = actionForm.getSort();
    int[] gids = actionForm.getTargetGroups();

    // A null target-group array means no group filter. Sorting and the page number come from the
    // form.
    TwoScalars<Integer, List<DocumentLikeUserBean>> result = DocumentLikeUtils.getDocumentLikeUser(
        actionForm.getBinderId(),
        actionForm.getRecordId(),
        actionForm.getLikeId(),
        sort.getKey(),
        sort.getOrder(),
        gids == null ? null : new AccountList(gids), curPage);
    // A null total is treated as 0 users.
    int count = result.getScalar1() == null ? 0 : (int) result.getScalar1();
    request.setAttribute("count", count);
    request.setAttribute("userList", result.getScalar2());
    // 1ページあたり20件
    request.setAttribute("startIndex", ((1 + (curPage - 1) * 20)));
    // The end index is the smaller of the total and page times 20: with 45 users, page 2 ends at
    // 40 and page 3 at 45.
    request.setAttribute("endIndex", count > curPage * 20 ? curPage * 20
        : count);
    // Dividing by 20.0 keeps the fraction, so 45 users make 3 pages and 0 users make 0.
    request.setAttribute("pageNum", (int) Math
        .ceil((count / 20.0)));
  }

  /**
   * Forwards to the icon mapping without setting any request attributes.
   */
  public ActionForward selectIcon(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    DocumentLikeForm actionForm = (DocumentLikeForm) _actionForm;
    
    return mapping.findForward("icon");
  }
}
