/*
 * Prepares the history process list screen. It reads the session owner, configuration defaults and
 * request parameters, checks the requested list columns, and stores every result as a request
 * attribute before forwarding to a JSP view. The method runs once from top to bottom. The date
 * range, the column lists for the running and completed tabs, and the SSO redirect URL are each
 * worked out on their own and only meet in the request. Column names are checked against
 * ITEMS_RUNNING and ITEMS_END; invalid names are dropped and logged, not rejected, and isPortlet
 * picks the historyPortlet or history forward at the end.
 */
package jp.co.fenritia.hibiki.smartdb.processlist.struts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.processlist.ProcessListUtil;
import jp.co.fenritia.hibiki.toolbox.html.DateSpanPicker;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.itsukushima.RedirectToRefrector;
import jp.co.fenritia.insuite.common.session.InsuiteSSO;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 履歴プロセスリストを表示する
 */
public class HistoryAction extends HibikiDispatchAction {
	/**
	 * Compared case-insensitively with the isPortlet parameter, so "TRUE" also selects the portlet
	 * view, and a missing parameter gives false.
	 */
	private static final String IS_PORTLET = "true";//ポータルからの表示カレントリスト画面の時

	/**
	 * Returns "history", the name of the handler method below, as the default function name.
	 */
	public String defaultFunctionName() {
		return "history";
	}

	/**
	 * 履歴リストの初期表示画面
	 */
	public ActionForward history(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		//パラメータのdisplayItemsで正しい値が設定されたか否か
		boolean isPortletUrlSetted = true;
		// Does for the completed tab what isPortletUrlSetted does for the running tab. It stays
		// true while the columns come from the request and becomes false once the configuration
		// fallback is used, and that choice decides which warning text is logged.
		boolean isPortletUrlSettedEnd = true;
		//ポータルからの表示時
		boolean isPortlet = IS_PORTLET.equalsIgnoreCase(request.getParameter("isPortlet"));
		request.setAttribute("isPortlet", isPortlet);
		Session session = SessionValidator.getSession(request);
		int myAccoutId = session.getOwner();
		// The owner account id of the validated session, passed to the view as myAccoutId.
		request.setAttribute("myAccoutId", myAccoutId);
		//意思・非定型のフラグ
		request.setAttribute("tab", "running".equals(request.getParameter("tab")));
		// 履歴の「意思・非定型」リストの初期表示検索基準値
		String startedStartDateRange = Application.getHibikiApplication().getSystemDefault()
				.getString("hibiki.process.new-ui-setting.startDateDefaultRange.history", "0");
		//既定値は0日
		int dateRange = 0;
		// A non-numeric setting leaves dateRange at 0 and only logs a warning, so the page then
		// opens without a start-date range.
		try {
			dateRange = Integer.parseInt(startedStartDateRange);
		} catch(Exception e) {
			log.warn("Illegal value of startedStartDateRange "+ startedStartDateRange +" exist in the default.xml");
		}
		DateSpanPicker dateSpanProcStartDate = new DateSpanPicker("dateSpanProcStartDate");
		//上記設定値の日数(今日~基準値)
		if (dateRange > 0) {
			// Today is taken in the request time zone. With a setting of 7, the picker is filled
			// from the date seven days back to today. The formatter gets the calendar's own zone,
			// so both yyyy-MM-dd strings are printed in the zone the subtraction used.
			Calendar cal = Calendar.getInstance(SessionValidator.getRequestTimeZone());
			Date today = cal.getTime();
			cal.add(Calendar.DATE,-dateRange);//本日の[基準値]日前の日付を求める
			Date pastDate = cal.getTime();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			format.setTimeZone(cal.getTimeZone());
			//系統@開始日時の初期値を設定
			dateSpanProcStartDate.setValues(format.format(pastDate), format.format(today));
			//基準値>0式の場合はtrueをセットする
			request.setAttribute("searchByDateRange", true);
		} else {
			// Zero, negative and unparsable settings all land here, and the start-date picker is
			// left empty.
			request.setAttribute("searchByDateRange", false);
		}
		request.setAttribute("dateSpanProcStartDate", dateSpanProcStartDate);
		//系統@終了日時
		DateSpanPicker dateSpanProcEndDate = new DateSpanPicker("dateSpanProcEndDate");
		request.setAttribute("dateSpanProcEndDate", dateSpanProcEndDate);
		//日付フォームの初期値をリクエストから設定する
		dateSpanProcEndDate.setValues(request, true);
		//title"詳細検索"画面の初期表示の開閉フラグ
		boolean isDetailSearchOpened = Application.getHibikiApplication().getSystemDefault().getBoolean(
				"hibiki.process.new-ui-setting.detail-search-opened.history",true);
		// Both this flag and isDefaultClickSearchButton below default to true when their keys are
		// missing from the configuration.
		request.setAttribute("isDetailSearchOpened", isDetailSearchOpened);

		// 表示結果を表示する、表示結果を表示しないフラグを既定値xmlで定義する。
		boolean isDefaultClickSearchButton = Application.getHibikiApplication().
				getSystemDefault().getBoolean("hibiki.process.new-ui-setting.display-search-result.history",true);
		request.setAttribute("isDefaultClickSearchButton", isDefaultClickSearchButton);
		//ITEM_NAME_MAPをセットする
		request.setAttribute("ITEM_NAME_MAP", ProcessListUtil.ITEM_NAME_MAP_HISTORY);
		//意思・非定型のタブ
		String displayItems = request.getParameter("displayItems");
		// A blank or missing parameter means the columns come from configuration. The flag is
		// cleared so that a later warning names default.xml and not the portlet URL.
		if(StringUtils.isBlank(displayItems)) {
			isPortletUrlSetted = false;
			displayItems = Application.getHibikiApplication().getSystemDefault().getString("hibiki.process.new-ui-setting.list-view.history-running", "iprc_title,actv_title,iactv_start_date,princ_owner,prc_title,starter,start_date");
		}
		// Collects every rejected name, repeats included, and is used only for the warning log.
		List<String> canNotDisplayItems = new ArrayList<String>();
		// 空白を除去する
		displayItems = displayItems.replace(" ", "");
		//元データを配列にセットする
		String[] items = displayItems.split(",");
		// canDisplayItems starts as the same array as items, but ArrayUtils.removeElement returns
		// a new array on each call, so items keeps its length and the loop index stays valid.
		// Example: "prc_title,foo,starter" gives the items attribute "prc_title,starter" and logs
		// [foo].
		String[] canDisplayItems = items;
		if(!StringUtils.isBlank(displayItems)) {
			// The loop meets each occurrence of an invalid name once, and each removeElement call
			// drops only the first remaining copy. So a bad name given twice is removed twice and
			// logged twice.
			for(int i = 0; i < items.length; i ++) {
				//リストにより指定の値が取得できない場合
				if(!Arrays.asList(ITEMS_RUNNING).contains(items[i])) {
					//あれば削除する
					canDisplayItems = (String[])ArrayUtils.removeElement(canDisplayItems, items[i]);
					//内部のcanNotDisplayItemsリストに追加
					canNotDisplayItems.add(items[i]);
				}
			}
		}
		//全ての入力値が正しくない場合
		if(canDisplayItems.length == 0) {
			//既定値をセットする
			canDisplayItems = "iprc_title,actv_title,iactv_start_date,princ_owner,prc_title,starter,start_date".split(",");
		}
		// After the fallback above the array is never empty here, so the items attribute is always
		// set, joined with commas and no spaces.
		if(canDisplayItems.length > 0) {
			// 空白はなし
			request.setAttribute("items", StringUtils.join(canDisplayItems, ","));
		}
		//canNotDisplayItemsが一つ以上の場合
		if(canNotDisplayItems.size() > 0) {
			//ポータルからのURL
			if(isPortletUrlSetted) {
				log.warn("Illegal param 'displayItems':" +
						canNotDisplayItems.toString() + " exist in the portlet url");
			} else {
				// 既定値xml間違い場合
				log.warn("Illegal value of history " +
						canNotDisplayItems.toString() + " exist in the default.xml");
			}
		}
		//完了のタブ
		String displayItemsEnd = request.getParameter("displayItems");
		// The completed tab reads the same displayItems request parameter as the running tab; only
		// the configuration key and the fallback list differ. A portlet URL value is therefore
		// checked against both lists. A name such as owner passes for the running tab but is
		// dropped and logged for the completed tab.
		if(StringUtils.isBlank(displayItemsEnd)) {
			isPortletUrlSettedEnd = false;
			displayItemsEnd = Application.getHibikiApplication().getSystemDefault().getString("hibiki.process.new-ui-setting.list-view.history-end", "iprc_title,actv_title,end_date,prc_title,starter,start_date");
		}
		List<String> canNotDisplayItemsEnd = new ArrayList<String>();
		// 空白を除去する
		displayItemsEnd = displayItemsEnd.replace(" ", "");
		//元データを配列にセットする
		String[] itemsEnd = displayItemsEnd.split(",");
		String[] canDisplayItemsEnd = itemsEnd;
		if(!StringUtils.isBlank(displayItemsEnd)) {
			for(int i = 0; i < itemsEnd.length; i ++) {
				//リストにより指定の値が取得できない場合
				if(!Arrays.asList(ITEMS_END).contains(itemsEnd[i])) {
					//あれば削除する
					canDisplayItemsEnd = (String[])ArrayUtils.removeElement(canDisplayItemsEnd, itemsEnd[i]);
					//内部のcanNotDisplayItemsリストに追加
					canNotDisplayItemsEnd.add(itemsEnd[i]);
				}
			}
		}
		//全ての入力値が正しくない場合
		if(canDisplayItemsEnd.length == 0) {
			//既定値をセットする
			canDisplayItemsEnd = "iprc_title,actv_title,end_date,prc_title,starter,start_date".split(",");
		}
		// The same fallback rule as for the running tab applies, so the itemsEnd attribute is set
		// in every case.
		if(canDisplayItemsEnd.length > 0) {
			// 空白はなし
			request.setAttribute("itemsEnd", StringUtils.join(canDisplayItemsEnd, ","));
		}
		//canNotDisplayItemsが一つ以上の場合
		if(canNotDisplayItemsEnd.size() > 0) {
			//ポータルからのURL
			if(isPortletUrlSettedEnd) {
				log.warn("Illegal param 'displayItems':" +
						canNotDisplayItemsEnd.toString() + " exist in the portlet url");
			} else {
				// 既定値xml間違い場合
				log.warn("Illegal value of history " +
						canNotDisplayItemsEnd.toString() + " exist in the default.xml");
			}
		}
		// プロセスタイトルをリンクとして表示するか否か
		boolean displayProcessTitleWithLink = ProcessListUtil.displayProcessTitleWithLink();
		request.setAttribute("displayProcessTitleWithLink", displayProcessTitleWithLink);
		// ユーザへタイムゾーンパラメータをセットする
		request.setAttribute("userTimezone", DateUtil.getCustomTimeZoneId(SessionValidator.getRequestTimeZone()));
		// widgetに秒を表示するか否か
		request.setAttribute("isDisplaySeconds",
				Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.brd.workflow.date.displaySeconds", false));
		// brdのファイル一覧ファイルフォルダ項目の表示オプション
		Configuration conf = Application.getHibikiApplication().getSystemDefault();
		// The single-argument lookup may return null. In that case the attribute is left unset
		// rather than set to null.
		String fileFolderInlineOption = conf.getString(CONF_FILEFOLDER_INLINE_OPTION);
		if(fileFolderInlineOption != null){
			request.setAttribute("fileFolderInlineOption", fileFolderInlineOption);
		}
		/*
		 * 社内SSOかどうかの判断をJSP側に連携
		 * →有の場合、URL補整（リフレクタ）必要
		 * 無の場合（スタンドアロン）、URL補整（リフレクタ）不要
		 */
		if (InsuiteSSO.isInsuiteSSO()) {
			// start session liaison
			SessionValidator.startLiaison(request);
			// Runs only in SSO mode, after startLiaison on the same request. In standalone mode
			// redirectIseLogin is never set.
			String location = RedirectToRefrector.getRedirectURL(request);
			request.setAttribute("redirectIseLogin",location);
		}
		//ポータルの場合
		if (isPortlet) {
			// The portlet and main-window views get the same attributes and differ only in the
			// forward name.
			return mapping.findForward("historyPortlet");
		}
		//ポータル以外の場合
		return mapping.findForward("history");
	}

	//意思・非定型のチェックボックスリスト
	public static final String[] ITEMS_RUNNING = { "prc_title","iprc_title", "actv_title", "iactv_start_date", "owner","princ_owner", "start_date","starter" };
	//完了のチェックボックスリスト
	public static final String[] ITEMS_END = { "prc_title","iprc_title", "actv_title", "start_date","end_date", "starter" };

	/**
	 * A configuration key whose value, when present, is passed to the view unchanged as
	 * fileFolderInlineOption.
	 */
	public static final String CONF_FILEFOLDER_INLINE_OPTION = "hibiki.brd.filefolder-item.documentlist.open-in-browser";
}
