/*
 * Struts dispatch action for a binder's item control definition screens. Each method takes the
 * ItemControlForm, reads its binder and cabinet, and passes the work to a new ItemControlManager,
 * turning the key it returns into a forward. Insert requests reuse the update paths. doInsert goes
 * to doUpdate, which writes only on a POST that holds the binder definition lock and then shows
 * the list. insert goes to update, which opens the edit screen with the available filters. The
 * three button actions give no forward and leave the response to the manager.
 */
package jp.co.fenritia.hibiki.smartdb.itemcontrol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 必須入力定義、表示制御定義処理アクションクラス. <br>
 */
public class ItemControlAction extends _BRDDispatchAction {

    /** 利用可能なフィルタリスト. */
    private static final String REQ_AVAILABLE_FILTERS = "availableFilters";

    /**
     * 登録処理。更新処理に委譲する。
     *
     * @param mapping ActionMapping
     * @param _actionForm ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception Exception
     */
    public ActionForward doInsert(final ActionMapping mapping,
            final ActionForm _actionForm,
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws Exception {
        // Registration and update share one path, including the POST and lock checks in doUpdate.
        return this.doUpdate(mapping, _actionForm, request, response);
    }

    /**
     * 更新処理。POST時かつバインダー定義ロックが取得できた場合のみ更新し、一覧を表示する。
     *
     * @param mapping ActionMapping
     * @param _actionForm ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception Exception
     */
    public ActionForward doUpdate(final ActionMapping mapping,
            final ActionForm _actionForm,
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws Exception {
    	// The session is read before the method check and is passed only to the write.
    	Session session = SessionValidator.getRequestSession();

        ItemControlForm actionForm = (ItemControlForm) _actionForm;
        // Any method other than POST skips the write but still falls through to the list, so a
        // plain GET to this action does not change definitions.
        if ("POST".equalsIgnoreCase(request.getMethod())) {
        	Binder binder = actionForm.getBinder();
        	// The lock check gets the request, the binder and the current account. When it fails,
        	// nothing is written and the list is shown as on a GET.
        	boolean err = !BinderService.singleton.checkBinderDefLock(request,binder,SessionValidator.getRequestAccount());

        	if(!err){
				ItemControlManager itemControlManager = new ItemControlManager();
				itemControlManager.doUpdate(actionForm, request, response, session);
        	}
        }

        // Reached on every path that does not throw, so the caller lands on the list whether the
        // write happened, was refused or was skipped.
        return this.list(mapping, actionForm, request, response);
    }

    /**
     * 登録画面表示。更新画面表示に委譲する。
     *
     * @param mapping ActionMapping
     * @param _actionForm ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception Exception
     */
    public ActionForward insert(final ActionMapping mapping,
            final ActionForm _actionForm,
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws Exception {
        return this.update(mapping, _actionForm, request, response);
    }

    /**
     * 必須入力定義、表示制御定義一覧表示アクション.
     *
     * @param mapping ActionMapping
     * @param _actionForm ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception Exception
     */
    public ActionForward list(final ActionMapping mapping,
            final ActionForm _actionForm,
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws Exception {
        Account account = SessionValidator.getRequestAccount();
        Session session = SessionValidator.getRequestSession();

        ItemControlForm actionForm = (ItemControlForm) _actionForm;
        Binder binder = actionForm.getBinder();

        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm form = cabinet.getForm();

        // With no form there is nothing to list. A message localized for the request's locale is
        // put in the request, and the error-page forward is returned before the lock check and the
        // manager run.
        if (form == null) {
            request.setAttribute("errorMessage",
                    new HibikiMessageTool(SessionValidator.getRequestLocale())
                            .get("Document.message.noForm", "BRD"));
            return mapping.findForward("error-page");
        }
        // バインダー定義ロックを確認する
    	BinderService.singleton.checkBinderDefLock(request,binder,SessionValidator.getRequestAccount());

        String forwardKey = "";

        ItemControlManager itemControlManager = new ItemControlManager();
        // The manager builds the view and chooses the forward by returning its key.
        forwardKey = itemControlManager.view(actionForm, request, response, account, session, binder);

        return mapping.findForward(forwardKey);
    }

    /**
     * 必須入力定義、表示制御定義保存アクション.
     *
     * @param mapping ActionMapping
     * @param _actionForm ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception Exception
     */
    public ActionForward save(final ActionMapping mapping,
            final ActionForm _actionForm,
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws Exception {

        String forwardKey = "";
        Account account = SessionValidator.getRequestAccount();
        Session session = SessionValidator.getRequestSession();

        ItemControlForm actionForm = (ItemControlForm) _actionForm;
        Binder binder = actionForm.getBinder();
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm form = cabinet.getForm();

        // Unlike list, a missing form here throws ActionErrorException with the same message key
        // instead of forwarding to the error page.
        if (form == null) {
            throw new ActionErrorException("Document.message.noForm", "BRD");
        }

        ItemControlManager itemControlManager = new ItemControlManager();
        // The manager performs the save and returns the key of the forward to use.
        forwardKey = itemControlManager.save(actionForm, request, response, account, session);

        return mapping.findForward(forwardKey);
    }

    /**
     * 必須入力定義、表示制御定義更新アクション.
     *
     * @param mapping ActionMapping
     * @param _actionForm ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception Exception
     */
    public ActionForward update(final ActionMapping mapping,
            final ActionForm _actionForm,
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws Exception {
        String forwardKey = "";
        Account account = SessionValidator.getRequestAccount();
        Session session = SessionValidator.getRequestSession();

        ItemControlForm actionForm = (ItemControlForm) _actionForm;
        Binder binder = actionForm.getBinder();
        SmartCabinet cabinet = binder.getSmartCabinet();

        // Starts as an empty list so the edit screen still opens when the filter factory fails.
        List<? extends DataFilter> filterList = new ArrayList<DataFilter>();

        // Any exception while loading filters is only logged, and update goes on with the empty
        // list.
        try {
            filterList = cabinet.getManager().getDataFilterFactory()
                    .getAvailableFilters(cabinet, account);
        } catch (Exception e) {
            // エラーが発生しても続行する
            log.error("Failed to load Filter definition file", e);
        }

        request.setAttribute(REQ_AVAILABLE_FILTERS, filterList);

        ItemControlManager itemControlManager = new ItemControlManager();
        // The same list goes to the request attribute and to the manager, so both see the same
        // filters.
        forwardKey = itemControlManager.update(actionForm, request, response, account, session, filterList);

        return mapping.findForward(forwardKey);
    }

    /**
     * 判定ボタン　アクション.
     *
     * @param mapping ActionMapping
     * @param _actionForm ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception Exception
     */
    public ActionForward getTriggerItemList(final ActionMapping mapping,
            final ActionForm _actionForm,
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws Exception {
        ItemControlManager itemControlManager = new ItemControlManager();
        itemControlManager.getTriggerItemList(mapping, _actionForm, request, response);
        // Returning null tells Struts not to forward; the manager call is left to produce the
        // response.
        return null;
    }

    /**
     * 選択肢リスト作成ボタン　アクション.
     *
     * @param mapping ActionMapping
     * @param _actionForm ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws BinderException BinderException
     * @throws IOException IOException
     */
    public ActionForward getSelectOptionList(final ActionMapping mapping,
                final ActionForm _actionForm,
                final HttpServletRequest request,
                final HttpServletResponse response)
                throws BinderException, IOException {
        ItemControlManager itemControlManager = new ItemControlManager();
        itemControlManager.getSelectOptionList(mapping, _actionForm, request, response);
        // As in getTriggerItemList, null means no forward; only BinderException and IOException
        // can leave this method.
        return null;
    }

    /**
     * 範囲選択フォーム作成ボタン　アクション.
     *
     * @param mapping ActionMapping
     * @param _actionForm ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws BinderException BinderException
     * @throws IOException IOException
     */
    public ActionForward getValueCheckFilterList(final ActionMapping mapping,
            final ActionForm _actionForm,
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws BinderException, IOException {
        ItemControlManager itemControlManager = new ItemControlManager();
        itemControlManager.getValueCheckFilterList(mapping, _actionForm, request, response);
        // Null again means no forward; the manager call handles the request and response.
        return null;
    }

}
