/*
 * Builds the binder list screens as a Struts dispatch action. The list method resolves a view id,
 * checks the binder license and puts display flags on the request. It then either forwards to
 * search or dispatches to the method of the same name: normal, favorite, recentPage or popular.
 * Each of these views sorts its list with binderService.sortBinder, loads it into the form's
 * PageBean, stores it as the "list" attribute, sets the top menu and forwards to the mapping of
 * the same name. normal and favorite also record audit values and apply the configured page size,
 * and three views keep only configured columns that appear in their default column string.
 */
package jp.co.fenritia.insuite.brd.action;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.helper.BackgroundJobOnOffSetting;
import jp.co.fenritia.hibiki.smartdb.license.LicenseChecker;
import jp.co.fenritia.hibiki.smartdb.license.LicenseManager;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.brd.binder.impl.UnsavedBinder;
import jp.co.fenritia.insuite.brd.form.BinderListForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.FavoriteService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.PageBean;
import jp.co.fenritia.insuite.common.menu.MenuManager;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * バインダー一覧表示用のアクション.
 *
 */
public class BinderListAction extends _BRDDispatchAction {

  /** デフォルトの表示種類 */
  private static final String DEFAULT_VIEW_ID = "normal";

  /** バインダーサービス */
  private final BinderService binderService = BinderService.singleton;

  /** お気に入りサービス */
  private final FavoriteService favoriteService = new FavoriteService();

  //一覧画面のコラムを決定する設定のコンフィグキー
  private static final String FAVORITE_BINSERLIST_COLUMNS = "hibiki.brd.binder-list-view.favorite";
  /**
   * Each key holds a comma-separated column list for one view; unknown names in the setting are
   * dropped because the matching DEFAULT_* string acts as the allowed set.
   */
  private static final String NORMAL_BINDERLIST_COLUMNS = "hibiki.brd.binder-list-view.normal";
  private static final String RECENT_BINDERLIST_COLUMNS = "hibiki.brd.binder-list-view.recent";

  /**
   * Used both as the fallback when the setting is absent and as the allowed column set for the
   * normal view.
   */
  public static final String DEFAULT_NORMAL_BINDERLIST_COLUMNS ="name,parent,owner,restrictView,operation";

  public static final String CONF_BINDER_LINK_POPUP = "hibiki.brd.binder.link.popup";
  public static final String CONF_BINDER_LINK_MULTIPLE_POPUP = "hibiki.brd.binder.link.popup.multiple";
  public static final String DEFAULT_FAVORITE_BINDERLIST_COLUMNS = "name,pickupFavoriteDate,parent,owner,operation";
  public static final String DEFAULE_RECENT_BINDERLIST_COLUMNS = "name,pickupDate,parent,owner,operation";

  /** ポートレットのページサイズ定数 */
	protected static final String PORTLET_PAGE_NUMBERPERPAGE = "page.numberPerPage";
  
  /**
   * Read once when the class is loaded; favorite and list each fetch their own Configuration
   * instead of using this field.
   */
  private static Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected String defaultFunctionName() {
    // list rewrites a resolved view id equal to this value to "normal", so dispatching never
    // re-enters list.
    return "list";
  }

  /**
   * バインダー一覧を表示する.
   * <p>指定された表示種別の表示にフォワードする。
   */
  public ActionForward list(ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    
    request.setAttribute("hasWritableCabinet", new Boolean(binderService.hasWritableCabinet()));

    BinderListForm _form = (BinderListForm) form;
    // Resolution order is the form's viewId, then its defaultViewId, then "normal"; for example,
    // an empty viewId with defaultViewId "favorite" gives "favorite".
    String func = StringUtils.defaultIfEmpty(
                    _form.getViewId(),
                    StringUtils.defaultIfEmpty(_form.getDefaultViewId(), DEFAULT_VIEW_ID));
    if (func.equals(defaultFunctionName())) {
      func = DEFAULT_VIEW_ID;
    }
    
    // ライセンスチェック
    checkLicense(request, func);

    // バルク/CSV登録のバックグラウンドONOFF設定を取得してrequestにしまう
    boolean isBulkBackground = BackgroundJobOnOffSetting.isBulkOperationBackgroundEnabled();
    boolean isCsvBackground = BackgroundJobOnOffSetting.isCsvBackgroundEnabled();
    request.setAttribute("isBulkBackground", isBulkBackground);
    request.setAttribute("isCsvBackground", isCsvBackground);

    //バインダー名押下時の表示
    Configuration conf = Application.getHibikiApplication().getSystemDefault();
    // Both popup flags default to true when their keys are not configured.
    Boolean binderLinkPopup = conf.defaultBoolean(CONF_BINDER_LINK_POPUP, true);
    request.setAttribute("binderLinkPopup", binderLinkPopup);
    Boolean binderLinkMultiplePopup = conf.defaultBoolean(CONF_BINDER_LINK_MULTIPLE_POPUP, true);
    request.setAttribute("binderLinkMultiplePopup", binderLinkMultiplePopup);
    
    // "search" is handled here rather than by dispatch; with the Luxor service the request is
    // forwarded at servlet level and null is returned so that Struts does no further forwarding.
    if (func.equals("search")) {
      if (FullTextSearchExecutor.getInstance().isLuxorService()) {
        String path = FullTextSearchExecutor.getInstance().getService().getUnifiedSearchDispatchPath();
        request.getRequestDispatcher(path).forward(request, response);
        return null;
      } else {
        return mapping.findForward(func);
      }
    } else {
      // Invokes this class's method whose name equals func, for example "popular" runs popular().
      return dispatchMethod(mapping, form, request, response, func);
    }
  }

  /**
   * バインダー一覧の指定されたパラメータのバインダーオブジェクトを取得する.
   */
  public ActionForward normal(ActionMapping mapping,
                            ActionForm form,
                            HttpServletRequest request,
                            HttpServletResponse response) throws Exception {

    BinderListForm _form = (BinderListForm) form;

    // With no sort key, the view sorts by name with direction 1; favorite and recentPage use -1
    // for pickupDate instead.
    if (_form.getSort().getKey().equals(""))
      _form.setSort("name",1);
    
    // 通常バインダー一覧表示項目を設定から読み込み
    String normalBinderListlColumns = systemDefault.getString(NORMAL_BINDERLIST_COLUMNS, DEFAULT_NORMAL_BINDERLIST_COLUMNS);
    // The result follows the setting's order and keeps duplicates; for example, "owner,foo,name"
    // yields [owner, name].
    String[] settingNormalColumns = normalBinderListlColumns.split(",");
    String[] testNormalColumns = DEFAULT_NORMAL_BINDERLIST_COLUMNS.split(",");
    ArrayList<String> normalColumns = new ArrayList<String>();
    for(String settingNormalColumn : settingNormalColumns){
    	// デフォルトになくて、設定値にあるものはsettingNormalColumnsから削除(設定値が存在しないバインダーを飛ばすため)
    	if(ArrayUtils.contains(testNormalColumns, settingNormalColumn)){
        	normalColumns.add(settingNormalColumn);
    	}
    }
    request.setAttribute("normalColumns", normalColumns);

    // 監査ログ設定
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "binderList", "BRD");
    // The audit objective is the requested binder id, recorded before the binder is looked up.
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(_form.getBinderId()), "BRD");

    //requestにバインダーのリストを取得
    Binder binder = binderService.findById(_form.getBinderId());
    
    //トップページが表示対象バインダーの場合、getParent()時にUnsavedBinderが返るため
    binder = (binder instanceof UnsavedBinder)? RootBinder.singleton : binder;
    
    // A null result from findById ends the request with the noCabinet error, after the form has
    // already been given the null binder.
    _form.setBinder(binder);
    if(binder == null)
       throw new ActionErrorException("Cabinet.message.noCabinet","BRD");
    
    // The child list is filtered again by type and then sorted before paging.
    BinderList list = binderService.findVisibleChild(binder.getId());

    //削除されたものは2重で保険をかける
    list = removeAllInvisibleBinders(list);
 
    list = binderService.sortBinder(list, _form.getSort());
    PageBean<Binder> page = _form.getPage();

    //ポートレットのページ制御取得
    setPageSize(request,page);
    // The page size is set before the collection is loaded into the page bean.
    page.setCollection(list);

    // The request gets the whole sorted list, while the page bean holds the paging position over
    // it.
    request.setAttribute("list", list);

    //子バインダー情報追加ログ
    if(AuditUtil.isBinderListDetails("BRD")){
        //監査ログ設定
        List<Binder> alist = page.getSubCollection(); 
        // Audit targets are only the binders on the current page; an empty page leaves the targets
        // field unset.
        String[] ids = new String[alist.size()];
        for(int i=0;i<alist.size(); i++){
          ids[i] = String.valueOf(alist.get(i).getId());
        }
        if(ids != null && ids.length > 0){
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.targets, ids,"BRD");
        }
    }

    //バインダーのパスを取得 (cabinetは成形シマス)
    ArrayList<Binder> parent_list = new ArrayList<Binder>();
    // The attribute refers to the same ArrayList that is filled below, so the entries added later
    // are visible through it.
    request.setAttribute("parent_list",parent_list);
    Binder p = binder;
    // Walking up and inserting at index 0 builds a breadcrumb from the top down; for C under B
    // under A under the root, the list becomes [A, B, C], and the RootBinder itself is excluded.
    while(p != null && ! (p instanceof RootBinder)){
      parent_list.add(0,p);
      p = p.getParent();
    }

    //マネージャーからメニューを取得
    setTopMenu(request, "normal");

    //監査ログ設定
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
    return mapping.findForward("normal");
  }
  
  /**
   * バインダーリストから種別が表示対象（1, 2）でないものを除外.
   */
  private BinderList removeAllInvisibleBinders(BinderList list){
	  // Returns a new list in the original order and leaves the input untouched; any type other
	  // than TYPE_BINDER or TYPE_CABINET is dropped.
	  BinderList filtered = new BinderList();
	  
	  for(Binder b : list.getObjectList()){
		  if((b.getType() == Binder.TYPE_BINDER
	             || b.getType() == Binder.TYPE_CABINET)){
			  
			 filtered.add(b);
		  }
	  }
	  return filtered;
  }


  /**
   * お気に入り表示モード
   */
  public ActionForward favorite(ActionMapping mapping,
                                ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response) throws Exception {
    BinderListForm _form = (BinderListForm) form;

    // Favorites are looked up without an explicit account argument.
    List<PickupBinder> list = favoriteService.findByAccount();
    //空の場合、デフォルトViewに一度だけリダイレクト
    if(list.size() == 0 && StringUtils.isEmpty(_form.getViewId())){
        return normal(mapping, form, request, response);
    }

    //ソートがセットされていなければpickupDate（お気に入り登録日順）
    if (_form.getSort().getKey().equals("")){
        _form.setSort("pickupDate",-1);
    }

    //お気に入りバインダー一覧表示項目を設定から読み込み
    Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();
    String favoriteBinderList = systemDefault.getString(FAVORITE_BINSERLIST_COLUMNS, DEFAULT_FAVORITE_BINDERLIST_COLUMNS);
    String[] settingFavoriteColumns = favoriteBinderList.split(",");
    String[] testFavoriteColumns = DEFAULT_FAVORITE_BINDERLIST_COLUMNS.split(",");
    ArrayList<String> favoriteColumns = new ArrayList<String>();
    for(String settingFavoriteColumn : settingFavoriteColumns){
    	// デフォルトになくて、設定値にあるものはsettingFavoriteColumnsから削除(設定値が存在しないバインダーを飛ばすため)
    	if(ArrayUtils.contains(testFavoriteColumns, settingFavoriteColumn)){
    		// Only this column name is rewritten, so the view reads the favorite date from the key
    		// under which the page bean holds it.
    		if(settingFavoriteColumn.equals("pickupFavoriteDate")){
    			// お気に入りのPageBeanに登録されたお気に入り日時は"pickupDate.favorite"
    			// の形で保持されているためsettingFavoriteColumnは変換する必要がある
    			settingFavoriteColumn = "pickupDate.favorite";
    		}
        	favoriteColumns.add(settingFavoriteColumn);
    	}
    }
	request.setAttribute("favoriteColumns", favoriteColumns);

    // 監査ログ設定
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "binderPickupList", "BRD");

    //ソート
    list = binderService.sortBinder(list, _form.getSort());
    //ページビーン
    PageBean<PickupBinder> page = _form.getPage();

    //ポートレットのページ制御取得
    setPageSize(request,page);
    page.setCollection(list);

    if(AuditUtil.isBinderListDetails("BRD")){
        //監査ログ設定
        List<PickupBinder> binderIdList = page.getSubCollection();
        String[] ids = new String[binderIdList.size()];
        for(int i=0; i<binderIdList.size() ;i++){
          PickupBinder p = binderIdList.get(i);
          // Favorite entries are audited by their binderId rather than by the id of the pickup
          // entry.
          ids[i] = String.valueOf(p.getBinderId());
        }
        if(ids != null && ids.length > 0){
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.targets, ids,"BRD");
        }
    }


    //監査ログ設定
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

    // The attribute is set after paging, but it is still the full sorted list.
    request.setAttribute("list", list);


    //マネージャーからメニューを取得
    setTopMenu(request, "favorite");
    return mapping.findForward("favorite");
  }

  /**
   * 最近のページタブ
   */
  public ActionForward recentPage(ActionMapping mapping,
                                ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response) throws Exception {

    BinderListForm _form = (BinderListForm) form;

    //ソートがセットされていなければpickupDate（日付の新しい順）
    if (_form.getSort().getKey().equals(""))
        _form.setSort("pickupDate",-1);

    // バインダー情報取得
    Binder binder = binderService.findById(_form.getBinderId());
    // There is no null check here; a missing binder only yields an empty breadcrumb, because the
    // loop below stops on null.
    _form.setBinder(binder);

    Account account = SessionValidator.getRequestAccount();

    //最近のページ一覧を表示
    List<PickupBinder> list = binderService.getRecentlyUsed(account);
    //ソート
    list = binderService.sortBinder(list, _form.getSort());
    //ページビーン
    PageBean<PickupBinder> page = _form.getPage();
    // setPageSize is not called here, so this page bean keeps its own page size.
    page.setCollection(list);
    request.setAttribute("list", list);
    
	//最近のページバインダー一覧表示項目を設定から読み込み
	String recentBinderList = systemDefault.getString(RECENT_BINDERLIST_COLUMNS, DEFAULE_RECENT_BINDERLIST_COLUMNS);
	String[] settingRecentColumns = recentBinderList.split(",");
	String[] testRecentColumns = DEFAULE_RECENT_BINDERLIST_COLUMNS.split(",");
	ArrayList<String> recentColumns = new ArrayList<String>();
	for(String settingRecentColumn : settingRecentColumns){
		// デフォルトになくて、設定値にあるものはsettingRecentColumnsから削除(設定値が存在しないバインダーを飛ばす
		if(ArrayUtils.contains(testRecentColumns,settingRecentColumn)){
			recentColumns.add(settingRecentColumn);
			}
		}
	request.setAttribute("recentColumns", recentColumns);

    //バインダーのパスを取得 (cabinetは成形シマス)
    ArrayList<Binder> parent_list = new ArrayList<Binder>();
    request.setAttribute("parent_list",parent_list);

    Binder p = binder;

    // This breadcrumb loop stops at the first binder the account cannot see; that binder is still
    // included because the add comes before the check.
    while (p != null && !(p instanceof RootBinder)) {
      parent_list.add(0, p);
      BinderAuthorityChecker checker = p.getAuthorityChecker(account);
      if (!checker.isVisible()) {
          //一番上のバインダーよりさらに上の階層をチェックしている場合、ループを抜ける
          break;
      }
      p = p.getParent();
    }

    //マネージャーからメニューを取得
    setTopMenu(request, "recentPage");
    return mapping.findForward("recentPage");
  }

  /**
   * 人気のページ
   */
  public ActionForward popular(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response) throws Exception {
    BinderListForm _form = (BinderListForm) form;

    // popular sorts by name ascending by default and does no column filtering, audit logging or
    // page sizing.
    if (_form.getSort().getKey().equals(""))
        _form.setSort("name",1);

    Account account = SessionValidator.getRequestAccount();

    //人気のページを表示
    List<PickupBinder> list = binderService.getPopularBinder(account);
    //ソート
    list = binderService.sortBinder(list, _form.getSort());
    //ページビーン
    PageBean<PickupBinder> page = _form.getPage();
    page.setCollection(list);

    request.setAttribute("list", list);

    //マネージャーからメニューを取得
    setTopMenu(request, "popular");
    return mapping.findForward("popular");
  }

  /**
   * トップメニューを取り込む.
   *
   * @param request
   * @param menuId
   */
  private void setTopMenu(HttpServletRequest request, String menuId) {

    MenuManager menuManager = Application.getHibikiApplication().getMenuManager();

    // Every view uses the "BRDBinderList" menu group, and the menu id selects which tab is shown.
    menuManager.setMenuToRequestById(request, "BRDBinderList", menuId);
  }


/**
 * ページサイズを設定する（ポートレットの場合はリクエストの指定値、それ以外はシステム設定値）
 * @param request
 * @param page
 */
protected void setPageSize(HttpServletRequest request,PageBean<?> page){
	String portLetPageSize = request.getParameter(PORTLET_PAGE_NUMBERPERPAGE);

	// Boolean parsing counts only "true", in any case, as true; a missing or other value is false.
	Boolean bPortlet = (request.getParameter("portlet") == null)? false : new Boolean(request.getParameter("portlet")).booleanValue();

	int numberPerPage = 0;

	// The request's size is used only for portlet requests with a non-blank value; otherwise
	// "brd.binderPageSize" is taken from the system settings.
	if(bPortlet && (portLetPageSize != null && StringUtil.wtrim(portLetPageSize).length() > 0)){
		try{
			numberPerPage = Integer.parseInt(portLetPageSize);
		}catch(NumberFormatException ex){
			// An unparseable value leaves 0, which keeps the page bean's existing size.
			numberPerPage = 0;
		}
	} else {
		try{
			numberPerPage = Integer.parseInt(systemDefault.getString("brd.binderPageSize"));
		}catch(NumberFormatException ex){
			numberPerPage = 0;
		} catch(Exception ex) {
			// Any other failure while reading the setting is logged and numberPerPage stays 0.
			log.error(null, ex);
		}
	}
	// Only positive sizes are applied; for example, "20" sets 20 per page, while "-5" or "abc"
	// changes nothing.
	if(numberPerPage > 0)
		page.setNumberPerPage(numberPerPage);
}

/**
 * ライセンスをチェックする.
 *
 * @param request
 * @param func
 */
protected void checkLicense(HttpServletRequest request, String func) {

  LicenseManager man = LicenseManager.getInstance();
  // The license file is read again for every view except search, which uses the state already
  // loaded.
  if (! "search".equals(func)) {
	  man.readLicenseFile();
  }
  LicenseChecker checker = man.getLicenseChecker(LicenseManager.CheckFor.BINDER);

  // When binder creation is no longer allowed, the list shows the licenseNotice message and the
  // view gets the maxBinderNumOfLicense flag; listing itself still goes on.
  if (!checker.canCreate()) {
    // 新規作成期限を過ぎたら、お知らせを出す.
    ActionMessages messages = new ActionMessages();
    messages.add("licenseNotice", new ActionMessage("Binder.list.message.licenseNotice"));
    saveMessages(request, messages);
    request.setAttribute("maxBinderNumOfLicense", true);
  }
}

}
