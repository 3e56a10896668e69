/*
 * Serves two title views: title forwards to the mapping named by the title parameter, and bar
 * checks a binder id, loads the binder, verifies the account can see it and forwards to "bar" with
 * the binder as a request attribute.
 */
package jp.co.fenritia.insuite.brd.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * タイトル画面のアクション
 *
 */
public class TitleAction extends _BRDDispatchAction
{
    public ActionForward title(ActionMapping mapping, ActionForm argForm, HttpServletRequest request, HttpServletResponse response) throws Exception
    {

        String title = request.getParameter("title");

        // The parameter is used directly as the forward name.
        return mapping.findForward(title);
    }

    public ActionForward bar(ActionMapping mapping, ActionForm argForm, HttpServletRequest request, HttpServletResponse response) throws Exception
    {

        SessionValidator.getAccount(request);

        String id = request.getParameter("binderId");

        // binderId is preferred; binder.id is read only when binderId is absent.
        if (id == null)
        {
            id = request.getParameter("binder.id");
        }

        // binderId が無いまたは、数値以外の場合、例外を返す
        if (StringUtils.isEmpty(id) || !StringUtils.isNumeric(id))
        {
            // isNumeric accepts digits only, so "-1" or "1.5" are rejected here; a digit string
            // too long for a long would instead fail in Long.valueOf with NumberFormatException.
            throw new ActionErrorException("DocumentList.message.noBinder", "BRD");
        }

        // Binderを取得
        Binder binder = BinderService.singleton.findById(Long.valueOf(id));
        if (null == binder)
        {
            throw new ActionErrorException("DocumentList.message.noBinder", "BRD");
        }

        Account account = SessionValidator.getAccount(request);

        BinderAuthorityChecker bac = binder.getAuthorityChecker(account);

        // Visibility is the only permission required; a binder the account cannot see gives the
        // access-denied error.
        if (!bac.isVisible())
        {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }

        request.setAttribute("binder", binder);

        return mapping.findForward("bar");

    }
}
