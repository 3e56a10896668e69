/*
 * Searches binders by name or by full text, then prepares the "result" view: a paged list, display
 * columns, audit values and an owner pulldown. search() resolves the search root, uses
 * searchBinder() for mode 1 or fullTextSearch() for mode 2, and throws ActionErrorException for
 * any other mode. Results go into the form's PageBean and the "list" request attribute. Both
 * search paths and the pulldown filters read the requesting account from SessionValidator, so they
 * need an account bound to the current request. Full-text limit, cancellation and access outcomes
 * reach the view through the "msgOverLimit" request attribute.
 */
package jp.co.fenritia.insuite.brd.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderFinder;
import jp.co.fenritia.insuite.brd.binder.BinderFinderCriteria;
import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.brd.binder.impl.AcrossBinderFullTextFinder;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.brd.form.BinderSearchForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.FavoriteService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.utils.InvisibleAccountFilterUtil;
import jp.co.fenritia.insuite.common.action.InvisibleAccountFilter;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.PageBean;
import jp.co.fenritia.insuite.common.menu.MenuManager;
import jp.co.fenritia.insuite.common.search.AbstractFilter;
import jp.co.fenritia.insuite.common.search.ContentMapException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts dispatch action for the binder search screen; list and search lead to the same handler.
 */
public class BinderSearchAction extends _BRDDispatchAction {

    /**
     * Shared service used for sorting name-search results and for resolving the full-text search
     * root by id.
     */
    private final BinderService binderService = BinderService.singleton;

    /**
     * Used only when the owner target is -2, to load the current account's favorite binders.
     */
    private final FavoriteService favoriteService = new FavoriteService();

    /**
     * System configuration key for a comma-separated list of result columns; the constant below is
     * the fallback and also the allowed set.
     */
    private static final String SEARCH_BINDERLIST_COLUMNS = "hibiki.brd.binder-list-view.normal";
    // 既定の表示カラム文字列(カラムの順序を含む)
    public static final String DEFAULT_SEARCH_BINDERLIST_COLUMNS = "name,parent,owner,restrictView,operation";

    /**
     * Read once when the class loads, so every request uses the same system default configuration
     * object.
     */
    private static Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();

    /** 無効アカウントを選択できるかの設定キー */
    protected static final String CONF_SELECT_DISABLED_ACCOUNTS = "system.account.selector.select-disabled";
    /** 使用禁止アカウントを選択できるかの設定キー */
    protected static final String CONF_SELECT_RESTRICTED_ACCOUNTS = "system.account.selector.select-restricted";

    @Override
    protected String defaultFunctionName() {
	    return "search";
    }

    /**
     * Alias for search(), with the same form, request attributes and forward.
     */
    public ActionForward list(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return search(mapping, _actionForm, request, response);
    }
    public ActionForward search(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

        Account account = SessionValidator.getRequestAccount();
        BinderSearchForm actionForm = (BinderSearchForm) _actionForm;
        //検索ルートが未指定(-1)のときは現在のフォルダを使う
        long searchRootBinder = (actionForm.getSearchRootBinderId() == -1) ? actionForm.getBinderId() : actionForm.getSearchRootBinderId();
        // The resolved id is written back because fullTextSearch() and searchBinder() read the
        // root from the form rather than from this local value.
        actionForm.setSearchRootBinderId(searchRootBinder);
        Collection<?> results;

        //フォルダ名検索のとき
        if(actionForm.getSearchMode() == 1){

            // 監査ログ処理
            if ("POST".equalsIgnoreCase(request.getMethod())) {
                // Audit values are set only for POST requests; the objective is the resolved root
                // id, not the raw form value.
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "binderSearch", "BRD");
                // Audit ログ取得対象
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(searchRootBinder), "BRD");
            }
            BinderList binderList = searchBinder(request, actionForm);
            results = binderService.sortBinder(binderList, actionForm.getSort());

            //全文検索のとき
        }else if(actionForm.getSearchMode() == 2){

            try {
                LinkedHashSet<AcrossBinderFullTextFinder.DataRecordWithItemsFound> _results = fullTextSearch(actionForm);
                // Records beyond the limit, in iteration order, are dropped. "resultMax" is set
                // only in this branch, telling the view that the limit was reached.
                if(_results.size() > AbstractFilter.getLimit()) {
                    //limitに設定した件数以上になってしまった場合
                    Iterator<?> it = _results.iterator();
                    // Example: with a limit of 100 and 103 records, indexes 100, 101 and 102 are
                    // removed, keeping the first 100 in iteration order.
                    for (int i = 0; it.hasNext(); i++) {
                        it.next();
                        if (i >= AbstractFilter.getLimit()) it.remove();
                    }
                    request.setAttribute("resultMax", Integer.valueOf(AbstractFilter.getLimit()));
                }
                // The flag is read back from the request, and the message is set only when it is
                // present and true.
                Boolean overLimit = (Boolean) request.getAttribute("fullTextSearch_over_max-filtered");
                if (overLimit != null && overLimit.booleanValue()) {
                    HibikiMessageTool tool = new HibikiMessageTool();
                    String msg = tool.get("FullTextSearch.OverLimit.message", "BRD", Integer.valueOf(AbstractFilter.getLimit()));
                    request.setAttribute("msgOverLimit", msg);
                }

                // Both checks write the same attribute, so when both flags are true the
                // max-results message replaces the over-limit one.
                Boolean overMaxResults = (Boolean) request.getAttribute("fullTextSearch_over_max-results");
                if(overMaxResults != null && overMaxResults.booleanValue()) {
                    HibikiMessageTool tool = new HibikiMessageTool();
                    String msg = tool.get("FullTextSearch.OverMaxResults.message", "BRD");
                    request.setAttribute("msgOverLimit", msg);
                }

                results = _results;

            }catch(ContentMapException e) {
                //検索が中断された場合
                if (e.getType() == 90) {
                    results = Collections.emptySet();
                    HibikiMessageTool tool = new HibikiMessageTool();
                    String msg = tool.get("FullTextSearch.OverLimit.message.cancelled", "BRD");
                    request.setAttribute("msgOverLimit", msg);
                }else if(e.getType() == 100){
                    results = Collections.emptySet();
                    HibikiMessageTool tool = new HibikiMessageTool();
                    String msg = tool.get("FullTextSearch.OverAccess.message", "BRD");
                    request.setAttribute("msgOverLimit", msg);
                } else {
                    ActionErrorException.fire(e);
                    return null;
                }
            }
        }   else{
            // Any search mode other than 1 or 2 ends here, before paging or audit work.
            throw new ActionErrorException("BinderSearch.message.notFound", "BRD");
        }

        PageBean page = actionForm.getPage();
        // The page holds the full result collection; the audit code below reads only its current
        // sub-collection.
        page.setCollection(results);

        
        
        // 検索一覧の表示カラムの取得
        String searchBinderListlColumns = systemDefault.getString(SEARCH_BINDERLIST_COLUMNS, DEFAULT_SEARCH_BINDERLIST_COLUMNS);
        // The split does not trim, so an entry written with a leading space will not match an
        // allowed name and is dropped below.
        String[] settingSearchColumns = searchBinderListlColumns.split(",");

        //設定値のうち既定カラムに含まれるものだけを使う
        String[] testSearchColumns = DEFAULT_SEARCH_BINDERLIST_COLUMNS.split(",");

        // 表示カラムをコンバート
        ArrayList<String> searchColumns = new ArrayList<String>();
        // Configured order is kept but unknown names are discarded; for example "owner,name,size"
        // yields [owner, name].
        for (int i = 0; i < settingSearchColumns.length; i++) {
            if( ArrayUtils.contains(testSearchColumns, settingSearchColumns[i])) {
                searchColumns.add(settingSearchColumns[i]);
            }
        }
        request.setAttribute("searchColumns", searchColumns);

        if (actionForm.getSearchMode() == 1) {
            if ("POST".equalsIgnoreCase(request.getMethod())) {
                // 監査ログに検索結果のフォルダIDを出力する設定か
                if (AuditUtil.isBinderListDetails("BRD")) {
                    // フォルダ一覧の対象IDを取得
                    List<Binder> alist = page.getSubCollection();
                    // Only binders on the current page are logged as targets, not every match.
                    String[] ids = new String[alist.size()];
                    for (int i = 0; i < alist.size(); i++) {
                        ids[i] = String.valueOf(alist.get(i).getId());
                    }
                    // Targets are set only when the current page holds at least one binder.
                    if (ids != null && ids.length > 0) {
                        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.targets, ids, "BRD");
                    }
                }
                // The OK result is recorded for every POST name search that reaches this point,
                // including one with no matches.
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
            }
        }
        request.setAttribute("list", results);
        // Fills the owner pulldown for the result screen on every successful forward, in both
        // modes.
        actionForm.setTargetGroups(getTargetGroups(account));

        setTopMenu(request, "search");

        return mapping.findForward("result");
    }

    /**
     * Builds a full-text finder for the resolved root, the requesting account and the owner looked
     * up from the form's search target, and returns its records in the order the finder produces
     * them. The searcher null check runs after the owner lookup.
     */
    private LinkedHashSet<AcrossBinderFullTextFinder.DataRecordWithItemsFound> fullTextSearch(BinderSearchForm actionForm) throws Exception {
        Account searcher = SessionValidator.getRequestAccount();
        AccountManager acm =  Application.getHibikiApplication().getAccountManager();
        Account owner = acm.getAccountInstance(actionForm.getSearchTarget());
        if (searcher == null) throw new Exception("Account not known for full-text search.");

        Binder searchRoot = binderService.findById(actionForm.getSearchRootBinderId());
        // An id that finds no binder, such as 0, falls back to the root binder, so the search then
        // covers the whole tree.
        if (searchRoot == null) searchRoot = RootBinder.singleton ;

        AcrossBinderFullTextFinder finder = new AcrossBinderFullTextFinder(searchRoot, searcher, owner);
        // The form's AND flag is passed to the finder together with the raw search key.
        return finder.find(actionForm.getSearchKey(), actionForm.isUsingAND());
    }

    /**
     * Takes the account's superordinate accounts, drops disabled, deleted or restricted ones
     * according to the account's settings, then applies the pane filter for the binder search
     * pulldown. Any exception is logged and an empty list is returned, so the result page can
     * still render.
     */
    private AccountList getTargetGroups(Account account) {
        try {
            AccountList accountList =  account.getSuperordinateAccountList(0);
            AccountList accountListWithoutInvisible = this.filterInvisibleAccount(accountList);
            InvisibleAccountFilterUtil.filterAccounts(accountListWithoutInvisible, InvisibleAccountFilter.AccountPane.BINDER_LIST_SEARCH_PULLDOWN, account);
            return accountListWithoutInvisible;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new AccountList();
        }
    }

    /**
     * Builds name-search criteria from the form and runs them as the requesting account. Returns
     * null when the key is null or blank after wtrim, so no finder call is made.
     */
    private BinderList searchBinder(HttpServletRequest request,
            BinderSearchForm actionForm) throws BinderException {

        Account account = SessionValidator.getRequestAccount();

        String searchKey = actionForm.getSearchKey();
        int[] targetTypes = actionForm.getSearchTypes();
        if (searchKey == null) return null;

        String trimmed = StringUtil.wtrim(searchKey);
        if (trimmed.length() == 0) return null;

        BinderFinder finder = BRD.getBinderFinder();
        BinderFinderCriteria cri = finder.newCriteria();
        // Splits on whitespace, and each word becomes its own name criterion; for example "alpha
        // beta" adds "alpha" and "beta".
        String[] keywords = StringUtils.split(trimmed);
        if (keywords != null) {
            for(String k: keywords) {
                cri.addName(k);
            }
        }

        // With no types selected in the form, type 0 is added as the only type criterion.
        if (targetTypes != null) {
        for( int targetType: targetTypes) {
            cri.addType(targetType);
        }
        } else {
            cri.addType(0);
        }

        int searchTarget = actionForm.getSearchTarget();
        // Only positive values become an owner filter; -2 selects the favorites filter below, and
        // 0 or other values add no owner condition.
        if (searchTarget > 0) cri.addOwnerAccountId(searchTarget);

        long searchRootBinderId = actionForm.getSearchRootBinderId();
        // A root id of 0 or below leaves the criteria without a root, so the finder's own default
        // scope applies.
        if (searchRootBinderId > 0) {
            cri.setSearchRootBinderId(searchRootBinderId);
        }

        BinderList result = finder.find(cri, account);
        // お気に入りが検索対象のときはお気に入りのフォルダに絞り込む
        if (searchTarget == -2) {
            BinderList favList = new BinderList();
            favList.addAllPickupBinders(favoriteService.findByAccount());
            result.retainAll(favList);
        }

        return result;
    }

    /**
     * Marks the given menu entry on the "BRDBinderList" menu for the response.
     */
    private void setTopMenu(HttpServletRequest request, String menuId) {
          MenuManager menuManager = Application.getHibikiApplication().getMenuManager();
          menuManager.setMenuToRequestById(request, "BRDBinderList", menuId);
    }

    /**
     * 無効アカウントと使用禁止アカウントを一覧からフィルタリング
     * @param originalAccountList
     * @return フィルタリングされたアカウント一覧
     */
    private AccountList filterInvisibleAccount(AccountList originalAccountList) {

        if (originalAccountList == null) {
            return null;
        }

        // デフォルトはtrue
        boolean canSelectDisabled = true;
        boolean canSelectRestricted = true;
        // 設定取得
        canSelectDisabled = canSelectDisabledAccounts();
        canSelectRestricted = canSelectRestrictedAccounts();

        if (canSelectDisabled && canSelectRestricted) {
            // 無効と使用禁止アカウント一覧に表示したい場合
            return originalAccountList;
        }
        else {
            // ユーザーを一人ずつチェックして、一覧に追加
            AccountList tmpResult = new AccountList();

            for (Account account : originalAccountList.getObjectList()) {

                // Disallowing disabled accounts also hides accounts in the deleted status; the
                // restricted setting covers only the restricted status.
                if (!canSelectDisabled && (account.getStatus() == Acct.STATUS_DISABLED || account.getStatus() == Acct.STATUS_DELETED)
                    || !canSelectRestricted && account.getStatus() == Acct.STATUS_RESTRICTED) {
                    // 無効と使用禁止アカウント一覧に追加しない
                    continue;
                }
                // 一覧にアカウントを追加
                tmpResult.add(account);
            }

            return tmpResult;
        }
    }

    /**
     * 無効アカウントを選択できるかをアカウントの設定から取得
     *
     * @return 一覧に表示したい場合true
     */
    private static Boolean canSelectDisabledAccounts() {
        try {
            Configuration config = SessionValidator.getRequestAccount().getConfiguration();
            return config.getBoolean(CONF_SELECT_DISABLED_ACCOUNTS, true);
        }
        catch (Exception e) {
            log.error(null, e);
            // デフォルト値はtrue
            return true;
        }
    }

    /**
     * 使用禁止アカウントを選択できるかをアカウントの設定から取得
     *
     * @return 一覧に表示したい場合true
     */
    private static Boolean canSelectRestrictedAccounts() {
        try {
            Configuration config = SessionValidator.getRequestAccount().getConfiguration();
            return config.getBoolean(CONF_SELECT_RESTRICTED_ACCOUNTS, true);
        }
        catch (Exception e) {
            log.error(null, e);
            // デフォルト値はtrue
            return true;
        }
    }

}
