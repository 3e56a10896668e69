/*
 * Serves a delegation settings screen for a group. It reads the group's delegation head, its
 * per-level delegation rows and its route names through SanctionDelegationManager and the route
 * hierarchy DAO. It returns these as JSDelegation, JSDelegationDetail or map objects that carry
 * ready-made HTML and script fragments. Edited rows come back as JSON and are parsed into Header
 * and Detail beans, whose Converter base copies their properties by reflection onto
 * SanctionDelegation and SanctionDelegDetail before manager.save runs. getDetail returns a
 * comma-joined maxUpdDate, and save splits a comma-separated maxUpdDate into the dates it passes
 * to manager.save.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.dwr;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionDelegationHelper;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionDelegationManager;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionHierarchyManager;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionRouteHierarchyDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionDelegDetail;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionDelegInfoHead;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionDelegation;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionDelegationHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRoute;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.hibiki.toolbox.html.HibikiVm;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.form.HtmlAccountListPicker;
import jp.co.fenritia.insuite.common.form.HtmlSelectElement;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.conf.HibikiConfig;
import jp.co.fenritia.insuite.system.mail.Mail;
import jp.co.fenritia.insuite.system.mail.MailException;
import jp.co.fenritia.insuite.system.mail.impl.MailUtil;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateSelector;
import jp.co.fenritia.insuite.system.utils.ImageUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import net.sf.json.JSONArray;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.util.StringUtil;

/**
 * 決裁代行設定のリモートクラスになります。
 */
public class DelegationRemote {

	// ################################
	// ##### static properties
	// ################################

	/** for logging */
	final private static Log log = LogFactory.getLog(DelegationRemote.class);
	
	/**
	 * Passed as the extra second argument to the formatter's escape calls when routeName is built;
	 * routeFullName is escaped without it.
	 */
	private static int MAX_PATTERN_NAME = 70;

	// ################################
	// ##### property
	// ################################

	/** マネージャ */
	private SanctionDelegationManager manager;
	/**
	 * Obtained for the constructor's generationId and used for every account lookup here (names,
	 * links, mail sender and recipients, JSON conversion), even in methods that take their own
	 * generationId.
	 */
	private AccountManager accountManager;
	/**
	 * Renders account links and icons for getAccountNameLink and getGroupName.
	 */
	private HibikiVm htmlHelper;
	/**
	 * Instance formatter used only for the two-argument escape calls; plain escaping goes through
	 * StringFormatter's static escapeXml.
	 */
	private StringFormatter formatter;

	// ################################
	// ##### constructors
	// ################################

	/**
	 * コンストラクタ。とりあえず作成するだけ
	 */
	public DelegationRemote(int generationId) {
		// The account manager is tied to the generationId given here, while the delegation manager
		// comes from Sanction.getInstance() and is not tied to a generation.
		this.accountManager = Sanction.getAccountManager(generationId);
		this.htmlHelper = HibikiVm.getInstance();
		this.manager = Sanction.getInstance().getSanctionDelegManager();
		this.formatter = new StringFormatter();
	}

	// ################################
	// ##### properties
	// ################################

	/**
	 * 決裁代行設定の基本情報を取得
	 * 
	 * @param gid
	 * @param generationId 
	 * @return
	 */
	public JSDelegation getBasicInfo(int gid, int generationId) throws SanctionException {
		// Fills the result in one pass: principal and proxy HTML strings with their id lists in
		// the same order, then the group label, then level ids and escaped titles in parallel
		// lists.
		JSDelegation result = new JSDelegation();
		// 基本情報を取得
		SanctionDelegInfoHead _info = manager.getDelegInfoHead(gid, generationId);
		// 代行情報を再構築
		manager.rebuildDelegHierarchy(gid, generationId);
		// 所有者のHTML
		StringBuilder principalsHtml = new StringBuilder();
		// Each principal adds a name link followed by &nbsp;, so the string ends with a trailing
		// &nbsp; and is empty when there are no principals; principalId receives the ids in the
		// same order.
		for(Account _account : _info.getPp().getPrincipals().getObjectList()){
			principalsHtml.append(getAccountNameLink(_account)).append("&nbsp;");
			result.principalId.add(_account.getId());
		}
		// 副代行者のHTML
		StringBuilder proxyHtml = new StringBuilder();
		// Same build as for principals, applied to the proxies list.
		for(Account _account : _info.getPp().getProxies().getObjectList()){
			proxyHtml.append(getAccountNameLink(_account)).append("&nbsp;");
			result.proxyId.add(_account.getId());
		}
		result.principal = principalsHtml.toString();
		result.proxy = proxyHtml.toString();
		// グループを取得
		result.group = getGroupName(gid);
		// get levels
		for(SanctionLevel _level : _info.getLevels()){
			// levelId and levelName grow together, so index i of each describes the same level;
			// titles are XML-escaped and ids are not.
			result.levelId.add(_level.getLevelId());
			result.levelName.add(StringFormatter.escapeXml(_level.getLevelTitle()));
		}

		return result;
	}

	/**
	 * 決裁代行設定の詳細情報を取得
	 * 
	 * @param gid
	 * @param generationId 
	 * @param levelId
	 * @param isEditMode
	 * @return
	 */
	public Map<String, Object> getDetail(int gid, int generationId, int levelId, boolean isEditMode) throws SanctionException {
		// The map has two keys: maxUpdDate, which holds the manager's update dates joined with
		// commas, and delegationDetail, a row list that is put into the map before it is filled,
		// so the early return below still returns an empty list.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("maxUpdDate", StringUtils.join(manager.getMaxUpdDate(gid, levelId, generationId), ","));
		// 代行情報からデータを取得
		SanctionDelegationHierarchy detailHierarchy = manager.getDelegHierarchy(gid, levelId, generationId);
		List<SanctionDelegation> delegs = detailHierarchy.getDelegs();

		List<JSDelegationDetail> delegationDetail = new ArrayList<JSDelegationDetail>();
		result.put("delegationDetail", delegationDetail);

		// With no delegations the map still holds maxUpdDate and an empty delegationDetail list.
		if(delegs == null) {
			return result;
		}
		SanctionHierarchyManager hierarchyManager = Sanction.getInstance().getSanctionHierarchyManager();
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		SanctionRouteHierarchyDAO routeDao = SanctionRouteHierarchyDAO.getInstance();
		// ルートごとのコース名を作成
		Map<Long, SanctionRoute> routes = detailHierarchy.getRoutes();
		// Ids of every route in the hierarchy are collected once, so the three lookups below each
		// run a single time for all rows instead of once per detail.
		List<Long> routeIds = new ArrayList<Long>();
		for(SanctionRoute r : routes.values()){ // Long型に変換
			routeIds.add(r.getRouteId());
		}
		// 取得する
		Map<Long,SanctionRoute> routesIncludeChildren = routeDao.getSanctionRouteMapWithHierarchy(q , routeIds , generationId);
		// 決裁段階の一覧を取得する
		List<SanctionLevel> sanctionLevels = hierarchyManager.getSanctionLevelList(q,generationId);
		// 確認ルートの情報を取得する
		Map<Long , Map<Long , SanctionRouteLevel>> confirmInfos = routeDao.getConfirmInfo(q , routeIds , generationId);
		// 結果を作成
		for(int i = 0 ; i < delegs.size() ; i++) {
			// Rows follow the order of delegs. A row's routeId, routeName, routeFullName and
			// unaffected lists get one entry each per detail, so equal indexes refer to the same
			// route.
			SanctionDelegation delegation = delegs.get(i);
			JSDelegationDetail row = new JSDelegationDetail();
			
			if(delegation != null && delegation.getDetails() != null) {
				for(SanctionDelegDetail detail : delegation.getDetails()){
					SanctionRoute route = routes.get(detail.getRouteId());
					// Uses the private map-only name builder, so every parent on the route's path
					// must also be present in the hierarchy's routes map.
					String patternName = getPatternName(routes, route.getRouteId(), null);
					row.routeId.add(route.getRouteId());
					row.routeName.add(formatter.escapeXml2(patternName, MAX_PATTERN_NAME));
					row.routeFullName.add(StringFormatter.escapeXml(patternName));
					// The unaffected check receives the entry from the DAO's with-hierarchy map,
					// not the hierarchy's own route, together with all levels and the confirm
					// info.
					SanctionRoute _r = routesIncludeChildren.get(detail.getRouteId());
					// 影響有無を詳しく調べる(ルートが存在しないなどはここで処理する)
					boolean isUnaffected = SanctionDelegationHelper.SanctionDelegationHelperImpl.isUnaffected(_r , levelId , sanctionLevels , confirmInfos);
					row.unaffected.add(isUnaffected);
				}
			}
			
			Account delegationAccount = delegation.getDelegAccount();
			// The picker name account<delegId> gives each row its own form field; at most one
			// account can be chosen, and the current delegate is preselected.
			String accountPickerName = "account" + delegation.getDelegId();
			String accountPickerHtml = getAccountPicker(accountPickerName, 1, delegationAccount.getId());
			row.delegId = delegation.getDelegId();
			row.validFlg = delegation.getValidFlg();
			row.accountId = delegationAccount.getId();
			// Edit mode gets the picker HTML and view mode gets a name link.
			row.account = isEditMode ? accountPickerHtml : getAccountNameLink(delegationAccount);
			row.delegStart = delegation.getDelegStart();
			row.delegEnd = delegation.getDelegEnd();
			// In view mode each date keeps its first ten characters with '-' turned into '/', so a
			// value starting yyyy-MM-dd shows as yyyy/MM/dd, and a missing date leaves its side
			// blank around the full-width tilde. Edit mode renders select boxes under the prefix
			// period_<delegId> instead.
			row.period = isEditMode ? renderYMD("period_"+delegation.getDelegId(),delegation.getDelegStartSelector(),delegation.getDelegEndSelector()):
					(StringUtil.isEmpty(delegation.getDelegStart()) ? "" : delegation.getDelegStart().substring(0, 10).replace('-', '/')) + " \uff5e " +
					(StringUtil.isEmpty(delegation.getDelegEnd()) ? "" : delegation.getDelegEnd().substring(0, 10).replace('-', '/'));
			if(isEditMode){
				// The keys period_<delegId>_from and _to match the select names that renderYMD
				// builds from the same prefix, so the calendar object and callback defined by
				// these scripts reach that row's year, month and day fields.
				row.peroidJs.add(getCalendarJsScript("period_"+delegation.getDelegId()+"_from",SessionValidator.getRequestSession().getLocale().getLanguage()));
				row.peroidJs.add(getCalendarJsScript("period_"+delegation.getDelegId()+"_to",SessionValidator.getRequestSession().getLocale().getLanguage()));
			}
			//期間が無ければ期間の文字を表示させる
			if(row.period.equals(" \uff5e ")){
				 HibikiMessageTool tool = new HibikiMessageTool();
				 row.period = tool.get("Sanction.Delegation.message.period.null", "BRD_Sanction");
				}
			//書き込み者
			row.lastUpdate = getAccountNameLink((int)delegation.getUpdAccount()) 
								+ "<br />" 
								+ delegation.getUpdDate().substring(0, 16).replace('-', '/');

			// lastUpdate, set just above, joins the updater's name link with the first sixteen
			// characters of the update date, '-' replaced by '/', so a yyyy-MM-dd HH:mm value
			// shows as yyyy/MM/dd HH:mm. An updater id that cannot be resolved raises
			// SanctionException -4.
			delegationDetail.add(row);
			}
		
			
			return result;
		}
	
	

	/**
	 * カレンダー表示用のHTMLを取得します。
	 * 
	 * @param idkey
	 * @param lang
	 * @return
	 */

	private String getCalendar(String idkey , String lang) {
		
        // Builds a calendar icon link and a hidden popup container. The onclick passes the
        // window-level <idkey>CObj created by getCalendarJsScript and the current values of
        // <idkey>_Y, _M and _D, so both methods must be given the same key. The tooltip text uses
        // the request locale.
        Locale l = SessionValidator.getRequestLocale() ;
        HibikiMessageTool msg = new HibikiMessageTool(l);
        final HttpServletRequest request = SessionValidator.getRequestContext();
        StringBuilder sb = new StringBuilder();
        
        sb.append("<a id='" + idkey +"_Picker" + "' href='javascript:void(0);' onclick=\"fncPopup2(event, " + idkey + "CObj, " + 
			        "'" + idkey +"_Cal'" + ", " + "'" + idkey +"_Picker'" + ", $('" + idkey +"_Y'" + ").value, $('" + idkey +"_M'" + ").value, $('" + idkey +"_D'" + ").value)\">");
		// The icon URL is chosen using the request's User-Agent header; when there is no request
		// context, null is passed instead.
		sb.append("<img src=\"")
        .append(ImageUtil.imageURL("calendar/ico_hibiki_calendar", request!=null?request.getHeader("User-Agent"):null))
        .append("\" border=\"0\" align=\"absmiddle\" title=\"" + msg.get("Calendar.title.input") + "\"></a>");

        // The popup container <idkey>_Cal starts hidden, and the callback's fncClose call targets
        // this same id.
        sb.append("&nbsp;&nbsp;<div id='" +idkey +"_Cal" + "' style=\"display:none\" class=\"calender_fixed\"></div>");

        return sb.toString();
	}
	
	public String getCalendarJsScript(String key, String lang){
		
		StringBuilder sb = new StringBuilder();
		
        // Defines two globals per key: <key>CObj, a Cal bound to container <key>_Cal and language
        // lang, and myFncSet<key>, the callback named inside the Cal constructor string.
        sb.append("window." + key + "CObj = new Cal('" + key + "_Cal'," + "'" + key +"CObj'," + "'" + key +"'," + " '" + lang +"', 'myFncSet" + key + "(" + key +"CObj)');");
        sb.append("window.myFncSet" + key + "=function(obj){");
        sb.append("fncClose('"+ key +"_Cal');");
        // The callback closes the popup and writes the zero-padded year, month and day into
        // <key>_Y, _M and _D; nowMonth gets 1 added, so a zero-based month 0 is written as 01.
        sb.append("document.getElementById('" + key + "_Y" +"').value = zeroPadding(obj.nowYear, 4);");
        sb.append("document.getElementById('" + key + "_M" +"').value = zeroPadding(obj.nowMonth+1, 2);");
        sb.append("document.getElementById('" + key + "_D" +"').value = zeroPadding(obj.nowDay, 2);");
        sb.append("}");
		
		return sb.toString();
	}
	
	 /**
	  * Renders from and to date pickers with one HtmlSelectElement reused by renaming it and
	  * reassigning its options. Names become <priex>_from and <priex>_to, and each toString suffix
	  * (_Y, _M, _D) marks the date part.
	  */
	 public String renderYMD(String priex, DateSelector fromDate, DateSelector toDate) {
	        HibikiMessageTool tool = new HibikiMessageTool();
	        StringBuilder sb = new StringBuilder();
	        HtmlSelectElement select = new HtmlSelectElement();
	        Session session = SessionValidator.getRequestSession();

	        List<String> years = new ArrayList<String>();
	        years.add("----");
	        // The year range is taken from the first and last of fromDate's year choices: first y1
	        // and last y2 give y1 through y2, padded to four digits. If the first exceeds the
	        // last, a fixed unpadded run from 1971 through 2019 is used. The same list serves both
	        // pickers.
	        int year1 = (Integer) fromDate.getYearChoices().get(0);
	        int year2 = (Integer) fromDate.getYearChoices().get(fromDate.getYearChoices().size() - 1);
	        if (year1 <= year2) {
	            for (int i = year1; i <= year2; i++) {
	            	years.add(StringFormatter.zeroPadding(i, 4));
	            }
	        } else {
	            for (int i = 1971; i < 2020; i++) {
	                years.add(String.valueOf(i));
	            }
	        }

	        List<String> months = new ArrayList<String>();
	        months.add("--");
	        // Months and days each start with a blank placeholder entry, and days always run 01 to
	        // 31 with no per-month limit applied here.
	        for (int i = 1; i < 13; i++) {
	            months.add((i < 10 ? "0" : "") + String.valueOf(i));
	        }

	        List<String> days = new ArrayList<String>();
	        days.add("--");
	        for (int i = 1; i < 32; i++) {
	            days.add((i < 10 ? "0" : "") + String.valueOf(i));
	        }
	        
	        sb.append("<div class='DateSpanPicker'>");
        //期限の開始年月日のセレクトボックスの表示
	        select.setName(priex + "_from");
	        select.setOptions(years);
	        // A value is preselected only when fromDate has a date; month and day are formatted
	        // with %02d to match option text such as 03.
	        if (fromDate.getSelectedDate() != null) {
	            select.setSelected(fromDate.getSelectedYear());
	        }
	        sb.append(select.toString("_Y"));
	        sb.append(tool.get("format.suffix.year"));

	        select.setOptions(months);
	        if (fromDate.getSelectedDate() != null) {
	            select.setSelected(String.format("%02d", fromDate.getSelectedMonth()));
	        }
	        sb.append(select.toString("_M"));
	        sb.append(tool.get("format.suffix.month"));

	        select.setOptions(days);
	        if (fromDate.getSelectedDate() != null) {
	            select.setSelected(String.format("%02d", fromDate.getSelectedDayOfMonth()));
	        }
	        sb.append(select.toString("_D"));
	        sb.append(tool.get("format.suffix.day"));
	        // select.getName() is still <priex>_from at this point, so this calendar link fills
	        // the from fields.
	        sb.append(getCalendar(select.getName(),session.getLocale().getLanguage()));
	        
	        sb.append("<label style=\"padding: 0px 5px\">");
	        sb.append(tool.get("label.value.range"));
	        sb.append("</label>");
	        // Clears the leftover from-day selection, so the to selects start unselected when
	        // toDate has no date.
	        select.setSelected(null);
	        select.setName(priex + "_to");
        //期限の終了年月日のセレクトボックスの表示
	        select.setOptions(years);
	        if (toDate.getSelectedDate() != null) {
	            select.setSelected(toDate.getSelectedYear());
	        }
	        sb.append(select.toString("_Y"));
	        sb.append(tool.get("format.suffix.year"));
	        
	        select.setOptions(months);
	        if (toDate.getSelectedDate() != null) {
	            select.setSelected(String.format("%02d", toDate.getSelectedMonth()));
	        }
	        sb.append(select.toString("_M"));
	        sb.append(tool.get("format.suffix.month"));
	        select.setOptions(days);
	        if (toDate.getSelectedDate() != null) {
	            select.setSelected(String.format("%02d", toDate.getSelectedDayOfMonth()));
	        }
	        sb.append(select.toString("_D"));
	        sb.append(tool.get("format.suffix.day"));
	        // The name is now <priex>_to, so this calendar link fills the end fields.
	        sb.append(getCalendar(select.getName(),session.getLocale().getLanguage()));
	        sb.append("</div>");
	        // An empty error box with id <priex>_errorMessage follows the pickers.
	        sb.append(String.format("<div id=%s class='ErrorMessage'></div>",priex + "_errorMessage"));
	        return sb.toString();
	    }
	
	/**
	 * 最上位階層のルートIDを取得する
	 * 
	 * @param gid
	 * @param generationId 
	 * @param levelId
	 * @param categoryString
	 * @return
	 */
	public List<Long> getTopPatterns(int gid, int generationId, int levelId , String categoryString) throws SanctionException {
		// categoryString is a comma list of numeric ids, so "3,5" gives [3, 5]; any non-numeric or
		// empty piece makes Long.parseLong throw NumberFormatException.
		String[] categoryStringArray = categoryString.split(",");
		Long[] catgorys = new Long[categoryStringArray.length];
		for(int i = 0 ; i < categoryStringArray.length ; i++){
			catgorys[i] = Long.parseLong(categoryStringArray[i]);
		}
		
		SanctionRouteHierarchyManager manger = Sanction.getInstance().getSanctionRouteHierarchyManager();
		// 9 and -1 are passed unchanged to the route hierarchy manager, together with the parsed
		// categories and levelId.
		SanctionRouteHierarchy routeHierarchy = manger.getSanctionRouteHierarchy(generationId, 9, catgorys, levelId, -1);
		List<Long> result = new ArrayList<Long>();
		List<SanctionRoute> routes = routeHierarchy.getRoutes();
		if(routes != null){
			for(SanctionRoute route : routes){
				// Only depth-1 routes are returned, in hierarchy order; a null route list gives an
				// empty result.
				if(route.getDepth() == 1){
					result.add(route.getRouteId());
				}
			}
		}
		return result;
	}

	/**
	 * JSDelegationDetailのルート名を取得する。
	 * 
	 * @param gid
	 * @param generationId 
	 * @param levelId
	 * @param routeId
	 * @return
	 */
	public JSDelegationDetail getPatternName(int gid, int generationId, int levelId, long[] routeId) throws SanctionException {

		// 代行情報からデータを取得
		SanctionDelegationHierarchy detailHierarchy = manager.getDelegHierarchy(gid, levelId, generationId);
		// Loads the same hierarchy, with-hierarchy route map, level list and confirm info as
		// getDetail, then answers only for the requested ids.
		SanctionHierarchyManager hierarchyManager = Sanction.getInstance().getSanctionHierarchyManager();
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		SanctionRouteHierarchyDAO routeDao = SanctionRouteHierarchyDAO.getInstance();
		// ルートごとのコース名を作成
		Map<Long, SanctionRoute> routes = detailHierarchy.getRoutes();
		List<Long> routeIds = new ArrayList<Long>();
		for(SanctionRoute r : routes.values()){ // Long型に変換
			routeIds.add(r.getRouteId());
		}
		// 取得する
		Map<Long,SanctionRoute> routesIncludeChildren = routeDao.getSanctionRouteMapWithHierarchy(q , routeIds , generationId);
		// 決裁段階の一覧を取得する
		List<SanctionLevel> sanctionLevels = hierarchyManager.getSanctionLevelList(q,generationId);
		// 確認ルートの情報を取得する
		Map<Long , Map<Long , SanctionRouteLevel>> confirmInfos = routeDao.getConfirmInfo(q , routeIds , generationId);
		// 結果を作成
		JSDelegationDetail result = new JSDelegationDetail();
		for(long id : routeId) {
			// Ids that are not in the hierarchy's route map are skipped, so the result lists can
			// be shorter than routeId. All five lists get one entry per kept id, which keeps their
			// indexes aligned.
			SanctionRoute route = routes.get(id);
			if(route == null){
				continue;
			}
			SanctionRoute _r = routesIncludeChildren.get(id);
			// 影響有無を詳しく調べる(ルートが存在しないなどはここで処理する)
			boolean isUnaffected = SanctionDelegationHelper.SanctionDelegationHelperImpl.isUnaffected(_r , levelId , sanctionLevels , confirmInfos);
			// Uses the delete-tolerant name builder, which fetches any missing parent and adds it
			// to routes.
			String patternName = getPatternNameWithDelete(routes, id, null, generationId);
			result.routeId.add(id);
			// Unlike getDetail, routeName here uses formatter.escapeXml with the limit rather than
			// escapeXml2.
			result.routeName.add(formatter.escapeXml(patternName, MAX_PATTERN_NAME));
			result.routeFullName.add(StringFormatter.escapeXml(patternName));
			result.delFlag.add(route.getDelFlg());
			result.unaffected.add(isUnaffected);
		}
		return result;
	}

	/**
	 * 親ルートをたどってルートのコース名を作成します。
	 * 
	 * @param routes
	 * @param routeId
	 * @param title
	 * @return
	 */
	private String getPatternName(Map<Long, SanctionRoute> routes, long routeId, String title) {

		// Recurses up through parent ids, wrapping the title built so far in parentheses after
		// each ancestor's title. For C under B under A the name grows from "C" to "B(C)" to
		// "A(B(C))", and the walk stops at a parent id of 0 or less. Every route on the path must
		// be in routes.
		SanctionRoute route = routes.get(routeId);
		String thisTitle = route.getRouteTitle();

		if(title != null) {
			thisTitle = thisTitle.concat("(").concat(title).concat(")");
		}
		if(route.getParentId() > 0) {
			return getPatternName(routes, route.getParentId(), thisTitle);
		}
		else {
			return thisTitle;
		}
	}

	/**
	 * ルートが消されているかもしれないので、消されていても大丈夫なように
	 * 改良されたルートのコース名作成メソッド
	 * 
	 * @param routes
	 * @param routeId
	 * @param title
	 * @param generationId 
	 * @return
	 * @throws SanctionException 
	 */
	private String getPatternNameWithDelete(Map<Long, SanctionRoute> routes, long routeId, String title, int generationId) throws SanctionException {

		// Same naming walk as getPatternName, except that a route missing from routes is loaded by
		// id through the manager, with true as the last argument, and stored into routes. The
		// caller's map therefore grows, and later calls reuse the loaded routes.
		SanctionRoute route = routes.get(routeId);
		if(route == null){
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
			List<Long> _routeIds = new ArrayList<Long>();
			_routeIds.add(routeId);
			Map<Long,SanctionRoute> _r = manager.getSanctionRoutesByIds(q, _routeIds, generationId, true);
			route = _r.get(routeId);
			if(route != null){
				routes.put(routeId, route);
			}
		}
		String thisTitle = route.getRouteTitle();

		if(title != null) {
			thisTitle = thisTitle.concat("(").concat(title).concat(")");
		}
		if(route.getParentId() > 0) {
			return getPatternNameWithDelete(routes, route.getParentId(), thisTitle, generationId);
		}
		else {
			return thisTitle;
		}
	}

	/**
	 * 決裁代行設定の設定内容を保存
	 * 
	 * @param gid
	 * @param generationId 
	 * @param levelId
	 * @param maxUpdDate
	 * @param delegationListJson
	 * @param patternListJson
	 * @return
	 */
	public int save(int gid, int generationId, Long levelId, String maxUpdDate, String delegationListJson, String patternListJson) throws SanctionException {
		
		// 86399000 ms is 86399 seconds, one second short of a day; added to an end date at
		// 00:00:00 it gives 23:59:59 of that day, so the whole end day is covered.
		int ENDDATE_TIME_OFFSET = 86399000;
		//楽観排他制御のためのトランザクションの確認keyを代行者と代行ルートで保持する
		String[] dates = maxUpdDate.length() <= 1 ? new String[]{"",""} : maxUpdDate.split(",", -1);

		// 代行リストのJSONから代行リストを作成する
		List<SanctionDelegation> delegation = headerJsonToObject(delegationListJson);
		// Only delegations whose end selector holds a date are shifted; start dates are left
		// unchanged.
		for (SanctionDelegation d : delegation) {
	        if (d.getDelegEndSelector().getSelectedDate() != null) {
	            Date fixedDate = d.getDelegEndSelector().getSelectedDate();
	            fixedDate = DateUtils.addMilliseconds(fixedDate, ENDDATE_TIME_OFFSET);
	            d.getDelegEndSelector().setSelectedDate(fixedDate);
	        }
		}

		// 代行ルート明細リストのJSONから代行ルート明細リストを作成する
		List<SanctionDelegDetail> delegationDetail = detailJsonToObject(patternListJson);
		
		// Conversion errors surface as SanctionException -3 or -4 before manager.save is called.
		return manager.save(gid, levelId, delegation, delegationDetail, generationId, dates);

	}

	/**
	 * JSONで設定された代行リストのヘッダーをオブジェクトに変換します。
	 * 
	 * @param json
	 * @return
	 * @throws SanctionException
	 */
	@SuppressWarnings("unchecked")
	private List<SanctionDelegation> headerJsonToObject(String json) throws SanctionException{
		// A null json gives an empty list; otherwise each array element is read as a Header bean.
		List<SanctionDelegation> result = new ArrayList<SanctionDelegation>();
		if(json == null){
			return result;
		}
		//json構造体の読み込み
		Object[] jsHeaders = JSONArray.toArray(JSONArray.fromString(json), Header.class);
		for(Object object : jsHeaders){
			Header<SanctionDelegation> jsHeader = (Header<SanctionDelegation>) object;
			SanctionDelegation delegation= null;
			try {
				// group and delegAccount are left out of the reflective copy because Header holds
				// them as int ids, while the delegation takes account objects, which are set
				// below. Any copy failure becomes SanctionException -3.
				delegation = jsHeader.toObject(SanctionDelegation.class, new String[]{"group", "delegAccount"});
			} catch (Exception e) {
				throw new SanctionException(-3, e);
			}
			try {
				delegation.setGroup(accountManager.getAccountInstance(jsHeader.getGroup()));
				delegation.setDelegAccount(accountManager.getAccountInstance(jsHeader.getDelegAccount()));
				// A "-" date from the client is stored as null, after the copy has already set it.
				if ("-".equals(jsHeader.getDelegStart())) {
					delegation.setDelegStart(null);
				}
				if ("-".equals(jsHeader.getDelegEnd())) {
					delegation.setDelegEnd(null);
				}
			} catch (Exception e) {
				log.error("Fail to get insuite account.", e);
				// Account lookup failures are logged and then rethrown as SanctionException -4.
				throw new SanctionException(-4, e);
			}
			result.add(delegation);
		}

		return result;
	}

	/**
	 * JSONで設定された代行ルート明細リストをオブジェクトに変換します。
	 * 
	 * @param json
	 * @return
	 * @throws SanctionException
	 */
	@SuppressWarnings("unchecked")
	private List<SanctionDelegDetail> detailJsonToObject(String json) throws SanctionException {
		// 受け取ったJSONからSanctionDelegDetailのリストを作成して返す
		List<SanctionDelegDetail> result = new ArrayList<SanctionDelegDetail>();

	    // Every failure, from JSON parsing to the reflective copy, becomes SanctionException -3;
	    // all four Detail properties are copied and none are excluded.
	    try {
			if(json == null){
				return result;
			}
			//json構造体の読み込み
			Object[] jsDetails = JSONArray.toArray(JSONArray.fromString(json), Detail.class);
			
			for(Object object : jsDetails){
				Detail<SanctionDelegDetail> jsDetail = (Detail<SanctionDelegDetail>) object;
				SanctionDelegDetail delegationDetail = jsDetail.toObject(SanctionDelegDetail.class);
				
				result.add(delegationDetail);
			}
			return result;

	    } catch (Exception e) {
			throw new SanctionException(-3, e);
	    }

	}

	/**
	 * 代行設定のメールを送信します。
	 * 
	 * @param generationId 
	 * @param defaultGroutId 
	 * @param principals
	 * @param accounts
	 * @param senderId
	 * @param mailMessage
	 * @return 正常終了の場合、0
	 */
	public int sendMail(int generationId, int defaultGroutId, int[] principals, int[] accounts, int senderId, String mailMessage) throws SanctionException {

        // sender account: the signed-in account, whatever senderId names
        Account sender = null;
        try {
            sender = accountManager.getAccountInstance(SessionValidator.getRequestSession().getOwner());
        } catch (Exception e) {
            log.error("Fail to get insuite account.", e);
            throw new SanctionException(-4, e);
        }

        // 所有者宛メールはアカウントマネージャーから取得
        AccountList recipientPrincipals = accountManager.createAccountList();
        // Principals go into their own list, and accounts already in that list are left out of
        // recipients, so a principal receives only the principal mail.
        for(int p : principals) {
            recipientPrincipals.add(p) ;
        }

        AccountList recipients = accountManager.createAccountList();
        for(int account:accounts){
        	if (recipientPrincipals.indexOfId(account)<0){
        		// 所有者以外が対象
        		recipients.add(account);
        	}
        }

        // 送信者本人も受信者に含む。
        boolean sendMyself = true;
        String velocityResourceName = "DelegationSetupNotice";

        // Velocityテンプレートを使ってメールを送信する。
        // 宛先と送信者は InsuiteのAccountからアドレスを決める。
        // メール送付に失敗の場合、そのログを出力。
        try {
            // Both sends use the DelegationSetupNotice template with different parameters:
            // non-principal recipients get the confirmation screen URL and principals get the main
            // settings URL. A MailException from either send stops the method and becomes
            // SanctionException -15, so if the first send fails the principals get nothing.
            Mail mail = Application.getHibikiApplication().getMailManager();

			// 代行設定者宛てにメールを送信
            Map<String, Object> Parameter = getMailParameter(generationId, defaultGroutId, principals, mailMessage);
            mail.sendMessage(velocityResourceName, Parameter, recipients, sender, sendMyself);
			
			// 所有者宛てにメールを送信 
			Parameter = getMailParameterForPrincipals(generationId, defaultGroutId, principals, mailMessage);
			mail.sendMessage(velocityResourceName, Parameter, recipientPrincipals, sender, sendMyself);
			
            // 0 is the only normal return value.
            return 0;

        } catch (MailException mailException) {
			// 送れなかったら、そのログを出力
			log.error("failed to send delegation mail message.", mailException);
			throw new SanctionException(-15, mailException);
        }

	}

	/**
	 * アカウントピッカーHTMLを取得します。
	 *
	 * @param name パラメータ名
	 * @param maxSelected 選択上限
	 * @param accounts アカウント
	 * @return アカウントピッカーHTML
	 */
	public String getAccountPicker(String name, int maxSelected, int ... accounts) {
		// Delegates with a null display type, which leaves the picker's default.
		return getAccountPicker(null , name , maxSelected , accounts);
	}

	/**
	 * アカウントピッカーHTMLを取得します。
	 *
	 * @param displayType 表示タイプ
	 * @param name パラメータ名
	 * @param maxSelected 選択上限
	 * @param accounts アカウント
	 * @return アカウントピッカーHTML
	 */
	public String getAccountPicker(Integer displayType, String name, int maxSelected, int ... accounts) {
		// Each given id is preselected; the selector type is always 1, and the display type is set
		// only when it is non-null.
		HtmlAccountListPicker picker = new HtmlAccountListPicker(name);
		for (int account:accounts) {
			picker.addAccount(account);
		}
		picker.setMaxSelected(maxSelected);
		picker.setSelectorType(1);
		if (displayType!=null) {
			picker.setDisplayType(displayType);
		}
		return picker.toString();
	}

	/**
	 * メール用のパラメータを作成します。</br>
	 * <ul>
	 *   <li>url</li>
	 *   <li>principals</li>
	 *   <li>message</li>
	 * </ul>
	 * 
	 * @param generationId 
	 * @param defaultGroutId 
	 * 
	 * @param principals 所有者
	 * @param mailMessage
	 * @return
	 * @throws SanctionException 
	 */
	private Map<String, Object> getMailParameter(int generationId, int defaultGroutId, int[] principals, String mailMessage) throws SanctionException {
		// Non-principal variant: the url parameter points to the confirmation screen.
		boolean isForPrincipals = false;
		return getMailParameter(isForPrincipals, generationId, defaultGroutId, principals, mailMessage);
	}

	private Map<String, Object> getMailParameterForPrincipals(int generationId, int defaultGroutId, int[] principals, String mailMessage) throws SanctionException {
		// Principal variant: the url parameter points to the main settings screen and carries
		// generationId and defaultGroupId.
		boolean isForPrincipals = true;
		return getMailParameter(isForPrincipals, generationId, defaultGroutId, principals, mailMessage);
	}

	private Map<String, Object> getMailParameter(boolean isForPrincipals, int generationId, int defaultGroutId, int[] principals, String mailMessage) throws SanctionException {
		
		Map<String, Object> velocityParameter = new HashMap<String, Object>();
		try {
			// Builds the message, url and principals values for the template; url is the
			// configured context URL followed by the screen path and query.
			HibikiConfig conf = Application.getHibikiApplication().getConfigurations();
			String contextUrl = conf.getSystemConfig().getContextUrl();
			
			// parameter for velocity
			velocityParameter.put("message", mailMessage);
			if(isForPrincipals) {
				velocityParameter.put("url", contextUrl + "BRDSanctionDelegation.do?func=main&binderId=&generationId="+generationId+"&defaultGroupId="+defaultGroutId);
			} else {
				velocityParameter.put("url", contextUrl + "BRDSanctionDelegationConfirm.do?func=confirm&generationId="+generationId);
			}

			// 所有者宛てにメールを送信する際に利用する変数
			StringBuilder principalsStr = new StringBuilder();
			for (int principal : principals){
				// Names are joined with a trailing comma, which the substring below drops, so
				// names A and B give "A,B". With no principals the substring gets end index -1 and
				// throws, and the catch turns that into SanctionException -4, the same code as a
				// failed account lookup.
				principalsStr.append(accountManager.getAccountInstance(principal).getName()).append(",");
			}
			velocityParameter.put("principals", principalsStr.substring(0, principalsStr.length()-1));
		} catch (Exception e) {
			log.error("Fail to get insuite account.", e);
			throw new SanctionException(-4, e);
		}
		return velocityParameter;
	}

	/**
	 * アカウントアイコン付きアカウント表示リンクを取得します。
	 *
	 * @param account アカウントID
	 * @return アカウントアイコン付きアカウント表示リンク
	 * @throws SanctionException 
	 */
	private String getAccountNameLink(int account) throws SanctionException {
		try{
			// Any failure while resolving the id is logged and rethrown as SanctionException -4.
			return getAccountNameLink(accountManager.getAccountInstance(account));
		} catch(Exception e){
			log.error("Fail to get insuite account.", e);
    		throw new SanctionException(-4, e);
    	}
	}

	/**
	 * アカウントアイコン付きアカウント表示リンクを取得します。
	 *
	 * @param account アカウントオブジェクト
	 * @return アカウントアイコン付きアカウント表示リンク
	 */
	private String getAccountNameLink(Account account) {
		// Active accounts get the strict link form; every other status gets the plain one.
		if (account.getStatus()==Acct.STATUS_ACTIVE) {
		    return htmlHelper.accountNameLinkStrict(account);
		}
		return htmlHelper.accountNameLink(account);
	}

	/**
	 * グループアカウント付きアカウント表示リンクを取得します。
	 *
	 * @param accountId アカウントID
	 * @return アカウントアイコン付きアカウント表示リンク
	 * @throws SanctionException 
	 */
	private String getGroupName(int accountId) throws SanctionException {
    	try{
    		// Produces the icon, a non-breaking space, then the XML-escaped account name; any
    		// failure becomes SanctionException -4.
    		Account account = accountManager.getAccountInstance(accountId);
    		return htmlHelper.accountIcon(account).concat("&nbsp;").concat(
    		 StringFormatter.escapeXml(account.getName()));
    	} catch(Exception e){
    		log.error("Fail to get insuite account.", e);
    		throw new SanctionException(-4, e);
    	}
	}

	public String getMailAccountPicker(String name, int ... accounts) {
		// Uses display type 4 and a selection limit taken from the mail recipient count setting.
		return getAccountPicker(Integer.valueOf(4), name,
				MailUtil.getMaximimumRecipientCountSetting(), accounts);
	}

	// ################################
	// ##### inner classes
	// ################################

	/**
	 * 決裁詳細画面 JSON
	 */
	public static class JSDelegation {

		// ################################
		// ##### property
		// ################################

		/** 所有者 */
		private String principal;
		/** 副代行者 */
		private String proxy;
		/** グループ */
		private String group;
		/** 読み取り専用の場合のHTML */
		private String readOnlyAccountHtml;
		/** 副代行者 ID*/
		private List<Integer> proxyId;
		/** 所有者 ID*/
		private List<Integer> principalId;
		/** 決裁段階ID */
		private List<Long> levelId = new ArrayList<Long>();
		/** 決裁段階名 */
		private List<String> levelName = new ArrayList<String>();

		// ################################
		// ##### constructor
		// ################################

		/**
		 * コンストラクタ
		 */
		JSDelegation() {
			// The id lists start empty so getBasicInfo can append to them at once; the level lists
			// are initialized where they are declared.
			this.principalId = new ArrayList<Integer>();
			this.proxyId = new ArrayList<Integer>();
		}
		
		// ################################
		// ##### property
		// ################################

		/**
		 * @return levelId
		 */
		public List<Long> getLevelId() {
			return levelId;
		}

		/**
		 * @return levelName
		 */
		public List<String> getLevelName() {
			return levelName;
		}
		
		/**
		 * @return principal
		 */
		public String getPrincipal() {
			return principal;
		}

		/**
		 * @return proxy
		 */
		public String getProxy() {
			return proxy;
		}

		/**
		 * @return group
		 */
		public String getGroup() {
			return group;
		}

		/**
		 * @return readOnlyAccountHtml
		 */
		public String getReadOnlyAccountHtml() {
			return readOnlyAccountHtml;
		}

		/**
		 * @return principalId
		 */
		public List<Integer> getPrincipalId() {
			return principalId;
		}

		/**
		 * @return proxyId
		 */
		public List<Integer> getProxyId() {
			return proxyId;
		}
	}

	/**
	 * 決裁代行設定画面 代行ルート一覧の明細 JSON
	 */
	public static class JSDelegationDetail {

		// ################################
		// ##### property
		// ################################

		/** アカウントID */
		private int accountId;
		/** ルートID */
		private List<Long> routeId = new ArrayList<Long>();
		/** ルートのコース名を取得する。 */
		private List<String> routeName = new ArrayList<String>();
		/** ルートのフルネームを取得する。 */
		private List<String> routeFullName = new ArrayList<String>();
		/** 決裁到達有無 **/
		private List<Boolean> unaffected = new ArrayList<Boolean>();
		/** ルート削除フラグ */
		private List<Integer> delFlag = new ArrayList<Integer>();
		/** 代行IDキー */
		private long delegId;
		/** 有効チェック */
		private int validFlg;
		/** 代行者 */
		private String account;
		/** 開始 */
		private String delegStart;
		/** 終了 */
		private String delegEnd;
		/** 最終更新 */
		private String lastUpdate;
		/** 表示期間 */
		private String period;
		/** 表示期間JS */
		private List<String> peroidJs = new ArrayList<String>();
		// ################################
		// ##### constructor
		// ################################

		/**
		 * コンストラクタ
		 */
		JSDelegationDetail() {
		}

		// ################################
		// ##### property
		// ################################

		/**
		 * @return routeId
		 */
		public List<Long> getRouteId() {
			// Read together with routeName, routeFullName, unaffected and delFlag by index.
			return routeId;
		}

		/**
		 * @return routeName
		 */
		public List<String> getRouteName() {
			return routeName;
		}

		/**
		 * @return routeFullName
		 */
		public List<String> getRouteFullName() {
			return routeFullName;
		}

		/**
		 * @return unaffected
		 */
		public List<Boolean> getUnaffected() {
			return unaffected;
		}
		/**
		 * @param unaffected セットする unaffected
		 */
		public void setUnaffected(List<Boolean> unaffected) {
			this.unaffected = unaffected;
		}
		/**
		 * @return delFlag
		 */
		public List<Integer> getDelFlag() {
			// Filled only by the public getPatternName; rows built by getDetail leave it empty.
			return delFlag;
		}
		
		/**
		 * @param delFlag セットする delFlag
		 */
		public void setDelFlag(List<Integer> delFlag) {
			this.delFlag = delFlag;
		}
		public long getDelegId() {
			return delegId;
		}

		public int getValidFlg() {
			return validFlg;
		}

		public String getAccount() {
			return account;
		}

		public String getLastUpdate() {
			return lastUpdate;
		}

		public int getAccountId() {
			return accountId;
		}

		//期間取得
		public String getPeriod() {
			return period;
		}
		//期間設定
		public void setPeriod(String period) {
				this.period = period;
		}

		public List<String> getPeroidJs() {
			// In edit mode it holds two scripts per row, from and to; in view mode it stays empty.
			return peroidJs;
		}

		public void setPeroidJs(List<String> peroidJs) {
			this.peroidJs = peroidJs;
		}

		/**
		 * @return delegStart
		 */
		public String getDelegStart() {
			return delegStart;
		}

		/**
		 * @param delegStart 設定する delegStart
		 */
		public void setDelegStart(String delegStart) {
			this.delegStart = delegStart;
		}

		/**
		 * @return delegEnd
		 */
		public String getDelegEnd() {
			return delegEnd;
		}

		/**
		 * @param delegEnd 設定する delegEnd
		 */
		public void setDelegEnd(String delegEnd) {
			this.delegEnd = delegEnd;
		}
	}

	/**
	 * 決裁代行設定画面 代行一覧ヘッダー JSON
	 */
	static public class Header<T> extends Converter<T>{

		// ################################
		// ##### property
		// ################################

		/** None PK of this table */
		private long keyId;
		/** 代行キーID */
		private long delegId;
		/** グループID */
		private int group;
		/** 代行者 */
		private int delegAccount;
		/** levelID */
		private long levelId;
		/** 更新対象フラグ */
		private int updateFlg;
		/** delegStart */
		private String delegStart;
		/** delegEnd */
		private String delegEnd;
		/** 有効 */
		private int validFlg;

		// ################################
		// ##### Properties
		// ################################
		

		public long getKeyId() {
			// Every field declared in Header except group and delegAccount is copied to
			// SanctionDelegation through matching getter and setter pairs, so each such name needs
			// a same-named writable property of a compatible type there.
			return keyId;
		}

		public void setKeyId(long keyId) {
			this.keyId = keyId;
		}

		public long getDelegId() {
			return delegId;
		}

		public void setDelegId(long delegId) {
			this.delegId = delegId;
		}

		public int getGroup() {
			// Group account id as sent by the client; headerJsonToObject resolves it to an account
			// object instead of copying it.
			return group;
		}

		public void setGroup(int group) {
			this.group = group;
		}

		public int getDelegAccount() {
			// Delegate account id, resolved the same way as group.
			return delegAccount;
		}

		public void setDelegAccount(int delegAccount) {
			this.delegAccount = delegAccount;
		}

		public long getLevelId() {
			return levelId;
		}

		public void setLevelId(long levelId) {
			this.levelId = levelId;
		}

		public int getValidFlg() {
			return validFlg;
		}

		public void setValidFlg(int validFlg) {
			this.validFlg = validFlg;
		}

		public void setUpdateFlg(int updateFlg) {
			this.updateFlg = updateFlg;
		}

		public int getUpdateFlg() {
			return updateFlg;
		}

		/**
		 * @return delegStart
		 */
		public String getDelegStart() {
			// May hold "-" from the client, which headerJsonToObject turns into null on the
			// converted delegation.
			return delegStart;
		}


		/**
		 * @param delegStart 設定する delegStart
		 */
		public void setDelegStart(String delegStart) {
			this.delegStart = delegStart;
		}


		/**
		 * @return delegEnd
		 */
		public String getDelegEnd() {
			return delegEnd;
		}


		/**
		 * @param delegEnd 設定する delegEnd
		 */
		public void setDelegEnd(String delegEnd) {
			this.delegEnd = delegEnd;
		}
	}

	/**
	 * 決裁代行設定画面 代行ルート一覧 JSON
	 */
	static public class Detail<T> extends Converter<T>{

		// ################################
		// ##### property
		// ################################

		//JS parser
		/**  HISTORY key*/
		private long keyId;
		/**  代行ID*/
		private long delegId;
		/** ルートID */
		private long routeId;
		/** 更新対象フラグ */
		private int updateFlg;

		// ################################
		// ##### Properties
		// ################################

		public void setKeyId(long keyId){
			// keyId, delegId, routeId and updateFlg are all copied into SanctionDelegDetail, with
			// no exclusions.
			this.keyId = keyId;
		}

		public long getKeyId() {
			return keyId;
		}

		public void setDelegId(long delegId){
			this.delegId = delegId;
		}

		public long getDelegId() {
			return delegId;
		}

		public void setRouteId(long routeId) {
			this.routeId = routeId;
		}

		public long getRouteId() {
			return routeId;
		}

		public void setUpdateFlg(int updateFlg) {
			this.updateFlg = updateFlg;
		}

		public int getUpdateFlg() {
			return updateFlg;
		}
	}
	
	/**
	 * 宣言されたフィールドをプロパティ経由で対象クラスのインスタンスへ複写します。
	 */
	static public class Converter<T>{

		public T toObject(Class<T> clazz, String[] without) throws Exception {
			
			// clazz needs an accessible no-argument constructor; any creation failure propagates
			// to the caller as an exception.
			T target = clazz.newInstance();			
			Class<?> thisClazz = this.getClass();
			
			// Only fields declared directly on the runtime subclass, such as Header or Detail, are
			// visited; Converter itself declares none.
			for(Field f : thisClazz.getDeclaredFields()){
				// 除外対象フィールドは除く
				if(isWithout(f.getName(), without)){
					continue;
				}
				// Both descriptors need standard getter and setter methods for the field name; if
				// one is missing the constructor throws IntrospectionException, which ends the
				// copy.
				PropertyDescriptor source = new PropertyDescriptor(f.getName(), thisClazz);
				PropertyDescriptor destination = new PropertyDescriptor(f.getName(), clazz);

				// The value read from this bean is written directly to the target, so the property
				// types must be assignable, for example long to long.
				destination.getWriteMethod().invoke(target, source.getReadMethod().invoke(this));
			}

			return target;
		}
		
		public T toObject(Class<T> clazz) throws Exception {
			return toObject(clazz, null);
		}
		
		private boolean isWithout(String field, String[] vals){
			// A null exclusion array excludes nothing, and matching is exact and case-sensitive.
			if(vals == null){
				return false;
			}
			for(String a : vals){
				if(a.equals(field)){
					return true;
				}
			}
			return false;
		}
	}

}
