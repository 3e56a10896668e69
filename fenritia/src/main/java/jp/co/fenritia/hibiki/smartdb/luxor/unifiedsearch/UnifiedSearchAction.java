/*
 * Serves the unified search screen through Struts dispatch: list fills the form's request
 * attributes and forwards to the "list" or "portlet" view, doSearch runs the full-text search and
 * forwards to "result" or writes the error JSON, and duiAccountProvider answers account lookups as
 * JSON. dispatchMethod wraps every handler call. When the full-text executor reports the Lucene
 * service it redirects to the binder list search view instead. For htmlPart=true requests it turns
 * exceptions and a "noSession" forward into JSON error bodies. The forwardJSON overloads write to
 * the response directly and return null, so Struts renders no view.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.unifiedsearch;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.imp.IMP;
import jp.co.fenritia.hibiki.imp.category.AppCategory;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorConfig;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorTool;
import jp.co.fenritia.hibiki.smartdb.luxor.dui.AccountProvider;
import jp.co.fenritia.hibiki.smartdb.luxor.tool.DUITool;
import jp.co.fenritia.hibiki.smartdb.luxor.tool.DateSpanTool;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.itsukushima.RedirectToRefrector;
import jp.co.fenritia.insuite.common.menu.MenuManager;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.session.InsuiteSSO;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.ArrayUtil;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 統合検索フォームアクション
 */
public class UnifiedSearchAction extends _BRDDispatchAction {
    /**
     * Configuration key read in doSearch; when it is absent the binderLinkPopup attribute defaults
     * to true.
     */
    public static final String CONF_BINDER_LINK_POPUP = "hibiki.brd.binder.link.popup";

    /**
     * Makes list, the form display, the default function name.
     */
    @Override
    public String defaultFunctionName() {
        return "list";
    }

    @Override
    protected ActionForward dispatchMethod(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response, String methodName) throws Exception {
        // StringUtils.contains returns false for a null header, so only requests whose User-Agent
        // contains "MSIE 8" get X-XSS-Protection set to 0.
        if (StringUtils.contains(request.getHeader("User-Agent"), "MSIE 8")) {
            response.setHeader("x-xss-Protection" , "0");
        }
        // With the Lucene service active no handler method runs at all: the browser is redirected
        // to the binder list search view with an empty binderId, and null tells Struts the
        // response is already done.
        if (FullTextSearchExecutor.getInstance().isLuceneService()) {
            ResponseWrapper.sendAbsoluteRedirect(response, "BRDBinderList.do?func=list&viewId=search&defaultViewId=favorite&sideMenu=true&binderId=");
            return null;    // リダイレクト時にreturn null
        }
        // For htmlPart=true the caller always gets JSON on failure, with keys error and
        // error_code, instead of an error page or a forwarded login page.
        if ("true".equalsIgnoreCase(request.getParameter("htmlPart"))) {
            ActionForward forward = null;
            try {
                forward = super.dispatchMethod(mapping, _actionForm, request, response, methodName);
            } catch (Exception e) {
                JSONObject result = new JSONObject();
                result.put("error", LuxorTool.getErrorMessage(10001));
                result.put("error_code", 10001);
                log.error("System error", e);
                return forwardJSON(result, response);
            }
            // A forward named "noSession", matched case-insensitively, becomes error code 10005.
            // Any other forward is returned unchanged, including null from handlers that already
            // wrote the response.
            if (forward != null && "noSession".equalsIgnoreCase(forward.getName())) {
                JSONObject result = new JSONObject();
                result.put("error", LuxorTool.getErrorMessage(10005));
                result.put("error_code", 10005);
                if (InsuiteSSO.isInsuiteSSO()) {
                    // SSO設定時はリダイレクトアドレスを返す
                    String location = RedirectToRefrector.getRedirectURL(request);
                    // redirectIseLogin is only present when SSO is configured, so clients must
                    // treat the key as optional.
                    result.put("redirectIseLogin", location);
                }
                return forwardJSON(result, response);
            } else {
                return forward;
            }
        } else {
            // Full-page requests go to the base dispatcher untouched, and their exceptions
            // propagate from here.
            return super.dispatchMethod(mapping, _actionForm, request, response, methodName);
        }
    }

    private ActionForward forwardJSON(JSONObject result, HttpServletResponse response) throws IOException {
        // Serializes the object and delegates to the String overload, which does the writing.
        return forwardJSON(result.toString(), response);
    }

    private ActionForward forwardJSON(String result, HttpServletResponse response) throws IOException {
        // Sets the content type before getWriter so the writer encodes in UTF-8. Returning null
        // tells Struts the body is complete and no forward should follow.
        response.setContentType("application/json; charset=utf-8");
        PrintWriter out = response.getWriter();
        out.write(result);
        out.flush();
        return null;
    }

    /**
     * フォーム表示
     *
     * @param mapping
     * @param actionForm
     * @param request
     * @param response
     * @return 画面遷移先
     * @throws Exception
     */
    public ActionForward list(ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        UnifiedSearchForm _actionForm = (UnifiedSearchForm)actionForm;
        Account account = SessionValidator.getRequestAccount();

        // IMP
        boolean impEnable = Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.imp.enable", false);
        request.setAttribute("impEnable", impEnable);

        // 業務プロセス
        boolean processEnable = true;
        String sideMenuHide = Application.getHibikiApplication().getSystemDefault().getString("hibiki.side-menu.hide");
        if(!StringUtils.isEmpty(sideMenuHide)){
            // The process menu stays enabled unless the lowercased hide setting contains
            // "jp.co.fenritia.hibiki.workflow.top". For example,
            // "JP.CO.FENRITIA.HIBIKI.WORKFLOW.TOP,x" gives false, and an empty or absent setting
            // keeps true.
            processEnable = sideMenuHide.toLowerCase().indexOf("jp.co.fenritia.hibiki.workflow.top") < 0;
        }
        request.setAttribute("processEnable", processEnable);

        // 選択されている対象（一部）
        List<String> selectedTargetFuncs = new ArrayList<String>();
        String selectedTargetFuncsString = request.getParameter("selectedTargetFuncs");

        // An explicit selectedTargetFuncs parameter takes precedence over from. Each
        // comma-separated entry that LuxorClient.Component.contains rejects is dropped, and
        // accepted entries keep their order and duplicates.
        if (!StringUtils.isEmpty(selectedTargetFuncsString)) {
            String[] splits = selectedTargetFuncsString.split(",");

            for (String split : splits) {
                if (LuxorClient.Component.contains(split)) {
                    selectedTargetFuncs.add(split);
                }
            }
        } else if (!StringUtils.isEmpty(request.getParameter("from"))) {
            // 起動元に応じたデフォルトの検索対象

            String from = request.getParameter("from");
            String targetFunc = null;
            // from is known to be non-empty here, so the string switch cannot hit null. Only these
            // four launch points read a configured default list; any other value leaves targetFunc
            // null and the selection empty.
            switch (from) {
            case "binderSideMenu":
                targetFunc = Application.getHibikiApplication().getSystemDefault().defaultString("system.unifiedSearch.selected-target-funcs.binder-sideMenu", "binder,document");
                break;
            case "binderListTabMenu":
                targetFunc = Application.getHibikiApplication().getSystemDefault().defaultString("system.unifiedSearch.selected-target-funcs.binder-tabMenu", "binder,document");
                break;
            case "processSideMenu":
                targetFunc = Application.getHibikiApplication().getSystemDefault().defaultString("system.unifiedSearch.selected-target-funcs.process-sideMenu", "process");
                break;
            case "impSideMenu":
                targetFunc = Application.getHibikiApplication().getSystemDefault().defaultString("system.unifiedSearch.selected-target-funcs.imp-sideMenu", "imp");
                break;
            }

            if (targetFunc != null) {
                // These configured values are used exactly as split, without the Component check
                // applied to the explicit parameter.
                selectedTargetFuncs = ArrayUtil.asList(targetFunc.split(","));
            }
        }
        request.setAttribute("selectedTargetFuncs", selectedTargetFuncs);

        // 選択されているバインダ
        long binderId = 0;
        if (!StringUtils.isEmpty(request.getParameter("binderId"))) {
            // A non-numeric binderId throws NumberFormatException; under htmlPart=true that
            // surfaces as the 10001 JSON error. 0 stands for no selected binder.
            binderId = Long.valueOf(request.getParameter("binderId"));
        }
        request.setAttribute("selectedBinderId", binderId);

        // 検索条件開閉状態
        boolean openSearchForm = false;
        if (!StringUtils.isEmpty(request.getParameter("openSearchForm"))) {
            // Boolean.valueOf is true only for "true" in any case, so any other non-empty value
            // closes the form.
            openSearchForm = Boolean.valueOf(request.getParameter("openSearchForm"));
        }
        request.setAttribute("openSearchForm", openSearchForm);

        // IMPアプリカテゴリ一覧
        List<AppCategory> appCategoryList = IMP.getInstance().getAppCategoryManager().getAppCategoryList();
        request.setAttribute("appCategoryList", appCategoryList);

        // 対象groups
        request.setAttribute("targetGroups", getTargetGroups(account));

        // メニュー設定
        setTopMenu(request, "search");

        // 期間ツール
        request.setAttribute("dateSpanTool", new DateSpanTool());

        // DUIツール
        DUITool dui = DUITool.create();
        request.setAttribute("dui", dui);

        // portlet=true, in any case, selects the "portlet" forward; a missing parameter or any
        // other value gives "list".
        if (Boolean.valueOf(request.getParameter("portlet"))) {
            return mapping.findForward("portlet");
        } else {
            return mapping.findForward("list");
        }
    }

    /**
     * 対象グループリスト取得
     *
     * @param account
     * @return 対象グループリスト（取得失敗時は空）
     */
    private AccountList getTargetGroups(Account account) {
        // A failure while loading the superordinate accounts is logged and yields an empty list,
        // so the form still renders without groups.
        try {
            return account.getSuperordinateAccountList(0);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new AccountList();
        }
    }

    /**
     * 検索実行
     *
     * @param mapping
     * @param actionForm
     * @param request
     * @param response
     * @return JSPファイル
     * @throws Exception
     */
    public ActionForward doSearch(ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        UnifiedSearchForm _actionForm = (UnifiedSearchForm) actionForm;
        Account account = SessionValidator.getRequestAccount();

        // The whole request travels in extParam under the key "request"; no form field is copied
        // into the parameter here.
        FullTextSearchExecutor.SearchParameter param = new FullTextSearchExecutor.SearchParameter("UnifiedSearch", account);
        param.getExtParam().put("request", request);
        JSONObject result = (JSONObject)FullTextSearchExecutor.getInstance().search(param);

        // optString returns "" for a missing key, so only a non-empty error_code counts as
        // failure. In that case the JSON is written directly and no JSP is rendered.
        if (!StringUtils.isEmpty(result.optString("error_code"))) {
            return forwardJSON(result, response);
        } else {
            // The display flags are read from LuxorConfig on every search, so configuration
            // changes show on the next request.
            request.setAttribute("displayShortMessage", LuxorConfig.getInstance().displayShortMessage());
            request.setAttribute("displayBinderRelatedInfo", LuxorConfig.getInstance().displayBinderRelatedInfo());
            request.setAttribute("displayDocumentRelatedInfo", LuxorConfig.getInstance().displayDocumentRelatedInfo());
            request.setAttribute("displayProcessRelatedInfo", LuxorConfig.getInstance().displayProcessRelatedInfo());
            request.setAttribute("displayImpRelatedInfo", LuxorConfig.getInstance().displayImpRelatedInfo());
            request.setAttribute("luxorTool", new LuxorTool());

            request.setAttribute("result", result);

            Configuration conf = Application.getHibikiApplication().getSystemDefault();
            Boolean binderLinkPopup = conf.defaultBoolean(CONF_BINDER_LINK_POPUP, true);
            request.setAttribute("binderLinkPopup", binderLinkPopup);

            return mapping.findForward("result");
        }
    }

    /**
     * 対象グループ取得
     *
     * @param mapping
     * @param actionForm
     * @param request
     * @param response
     * @return JSON
     * @throws Exception
     */
    public ActionForward duiAccountProvider(ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject args = requestParamsToJSONObject(request);
        // Every request parameter is handed to AccountProvider as JSON, and its reply is written
        // back unchanged.
        JSONObject result = new AccountProvider().search(args, request);

        return forwardJSON(result, response);
    }

    /**
     * Single-valued parameters become plain strings and multi-valued ones stay arrays; for example
     * q=a&id=1&id=2 gives q:"a" and id:["1","2"].
     */
    private JSONObject requestParamsToJSONObject(HttpServletRequest request) {
        JSONObject args = new JSONObject();
        @SuppressWarnings("unchecked")
        Map<String, ?> params = request.getParameterMap();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            String key = entry.getKey();
            String[] values = (String[])entry.getValue();
            if (values != null && values.length == 1) {
                args.put(key, values[0]);
            } else {
                args.put(key, values);
            }
        }
        return args;
    }

    /**
     * メニューへの対応
     *
     * @param request
     * @param menuId
     */
    private void setTopMenu(HttpServletRequest request, String menuId) {
        MenuManager menuManager = Application.getHibikiApplication().getMenuManager();
        // Registers the item menuId of the BRDBinderList menu on the request, so this screen is
        // placed within the binder list's menu.
        menuManager.setMenuToRequestById(request, "BRDBinderList", menuId);
    }
}
