/*
 * Prepares the completed-process list screen by turning configuration and request parameters into
 * request attributes for a JSP view, then forwarding to myDoneListPortlet or myDoneList. It first
 * checks the display-tab setting against process and activity, to decide whether both tabs are
 * shown and which one comes first. The list columns are then filtered against ITEMS in the same
 * way, with a fixed list used when nothing valid remains. Page size, the default start-date range,
 * the detail-search and search-result flags, the time zone and the SSO redirect data follow, and
 * only the final forward depends on isPortlet.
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
import jp.co.fenritia.insuite.common.itsukushima.RedirectToRefrector;
import jp.co.fenritia.insuite.common.session.InsuiteSSO;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 完了プロセスリストを表示する
 */
public class MyDoneProcessesListAction extends HibikiDispatchAction {
	/**
	 * Compared case-insensitively with the isPortlet parameter, so a missing parameter gives false
	 * and "TRUE" counts as true.
	 */
	private static final String IS_PORTLET = "true";//ポータルからの表示カレントリスト画面の時

	/**
	 * Returns "doneProcessesList", the name of the handler method below, as the default function
	 * name.
	 */
	public String defaultFunctionName() {
		return "doneProcessesList";
	}

	/**
	 * 完了のリストの初期表示画面
	 */
	public ActionForward doneProcessesList(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		//パラメータのdisplayItemsで正しい値が設定されたか否か
		boolean isPortletUrlSetted = true;
		//完了の「意思」「非定型」のタブを制御する。
		final String[] Show_NewAndOld_ITEMS = new String[]{"process","activity"};
		// A comma-separated list of tab names; the default, process, gives a single tab. Example:
		// "activity,process" keeps both, sets showNewAndOld to "true" and sets firstTab to
		// "activity".
		String showNewAndOld = Application.getHibikiApplication().getSystemDefault().
				getString("hibiki.process.new-ui-setting.display-tab.myDone","process");
		//まず間違い値を判定して、削除する
		List<String> canNotDisplayItemsTab = new ArrayList<String>();
		// 空白を除去する
		showNewAndOld = showNewAndOld.replace(" ", "");
		//元データを配列にセットする
		String[] itemsTab = showNewAndOld.split(",");
		// Invalid tab names are removed from the new arrays that removeElement returns, so
		// itemsTab and the loop over it stay intact. Example: "process,foo" leaves only process,
		// logs [foo], and so sets showNewAndOld to "false".
		String[] canDisplayItemsTab = itemsTab;
		if(!StringUtils.isBlank(showNewAndOld)) {
			for(int i = 0; i < itemsTab.length; i ++) {
				//リストにより指定の値が取得できない場合
				if(!Arrays.asList(Show_NewAndOld_ITEMS).contains(itemsTab[i])) {
					//あれば削除する
					canDisplayItemsTab = (String[])ArrayUtils.removeElement(canDisplayItemsTab, itemsTab[i]);
					//内部のcanNotDisplayItemsリストに追加
					canNotDisplayItemsTab.add(itemsTab[i]);
				}
			}
		}
		//全ての入力値が正しくない場合
		//canDisplayItemsTab=0,不正値の場合は既定値で"process"を設定する
		if(canDisplayItemsTab.length == 0) {
			//既定値をセットする
			canDisplayItemsTab = "process".split(",");
		}
		//canDisplayItemsTab>2:間違い値の設定
		if(canDisplayItemsTab.length > 2) {
			// Three or more valid names only log this warning. Because the length is not 2,
			// showNewAndOld is then set to "false" below.
			log.warn("Only two legal values can be setted in hibiki.process.new-ui-setting.display-tab.myDone.");
		}
		// A repeated valid name such as "process,process" passes the check. It is logged but still
		// counts as two, so showNewAndOld becomes "true" with firstTab set to process.
		if(canDisplayItemsTab.length == 2 && canDisplayItemsTab[0].equals(canDisplayItemsTab[1])) {
			log.warn("The two values of hibiki.process.new-ui-setting.display-tab.myDone can't be the same.");
		}
		// Only a count of exactly two enables both tabs. firstTab tells the view which of the two
		// comes first and is not set in any other case.
		if(canDisplayItemsTab.length == 2) {
			request.setAttribute("showNewAndOld", "true");
			request.setAttribute("firstTab", canDisplayItemsTab[0]);
		} else {
			request.setAttribute("showNewAndOld", "false");
		}
		//canNotDisplayItemsTabが一つ以上の場合、既定値xml間違い場合
		if(canNotDisplayItemsTab.size() > 0) {
			log.warn("Illegal value of hibiki.process.new-ui-setting.display-tab.myDone " +
					canNotDisplayItemsTab.toString() + " exist in the default.xml");
		}
		//ITEM_NAME_MAPをセットする
		request.setAttribute("ITEM_NAME_MAP", ProcessListUtil.ITEM_NAME_MAP_MY_DONE);
		// A non-blank displayItems parameter, as sent by a portlet URL, overrides the myDone
		// column setting. isPortletUrlSetted then stays true and selects the portlet-URL wording
		// of the warning below.
		String displayItems = request.getParameter("displayItems");
		if(StringUtils.isBlank(displayItems)) {
			isPortletUrlSetted = false;
			displayItems = Application.getHibikiApplication().getSystemDefault().getString("hibiki.process.new-ui-setting.list-view.myDone", "iprc_title,actv_title,princ_owner,prc_title,starter,start_date");
		}
		List<String> canNotDisplayItems = new ArrayList<String>();
		// 空白を除去する
		displayItems = displayItems.replace(" ", "");
		//元データを配列にセットする
		String[] items = displayItems.split(",");
		// The same filtering as for the tab setting: names outside ITEMS are dropped and
		// collected, and if none remain the fixed default list is used, so items is always set.
		// Example: "end_date,bar" gives "end_date" and logs [bar].
		String[] canDisplayItems = items;
		if(!StringUtils.isBlank(displayItems)) {
			for(int i = 0; i < items.length; i ++) {
				//リストにより指定の値が取得できない場合
				if(!Arrays.asList(ITEMS).contains(items[i])) {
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
			canDisplayItems = "iprc_title,actv_title,princ_owner,prc_title,starter,start_date".split(",");
		}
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
				log.warn("Illegal value of doneprocesseslist " +
						canNotDisplayItems.toString() + " exist in the default.xml");
			}
		}
		// 詳細検索"開く折りたたむ"の効果
		boolean isDetailSearchOpened = Application.getHibikiApplication().getSystemDefault().getBoolean(
				"hibiki.process.new-ui-setting.detail-search-opened.myDone", false);
		// Defaults to false when the key is missing, while isDefaultClickSearchButton below
		// defaults to true.
		request.setAttribute("isDetailSearchOpened", isDetailSearchOpened);

		// 表示結果を表示する、表示結果を表示しないフラグを既定値xmlで定義する。
		boolean isDefaultClickSearchButton = Application.getHibikiApplication().
				getSystemDefault().getBoolean("hibiki.process.new-ui-setting.display-search-result.myDone", true);
		request.setAttribute("isDefaultClickSearchButton", isDefaultClickSearchButton);

		//ページ数の制御：不正値の場合はworkflow.work-done.page-size(既定値20)
		String pageSize = request.getParameter("pageSize");
		// The pageSize attribute is set only when the parameter is present. Any integer that
		// parses, including 0 or a negative one, is passed through unchanged. Only a non-numeric
		// value such as "abc" falls back to workflow.work-done.page-size, which is itself 20 when
		// unset.
		if(!StringUtils.isBlank(pageSize)) {
			int pSize = 0;
			try {
				pSize = Integer.parseInt(pageSize);
			} catch(Exception e) {
				pSize = Application.getHibikiApplication().getSystemDefault().defaultInt("workflow.work-done.page-size", 20);
			}
			request.setAttribute("pageSize", pSize);
		}
		// 完了の「意思・非定型」リストの初期表示検索基準値
		String doneStartDateRange = Application.getHibikiApplication().getSystemDefault()
				.getString("hibiki.process.new-ui-setting.startDateDefaultRange.myDone", "0");
		//既定値は0日
		int dateRange = 0;
		// A non-numeric range setting keeps dateRange at 0 after logging a warning, which turns
		// off the default start-date range.
		try {
			dateRange = Integer.parseInt(doneStartDateRange);
		} catch(Exception e) {
			log.warn("Illegal value of doneStartDateRange "+ doneStartDateRange +" exist in the default.xml");
		}
		// プロセスリスト画面はメインウィンドウかポータル表示かを判断
		boolean isPortlet = IS_PORTLET.equalsIgnoreCase(request.getParameter("isPortlet"));
		// Used only to expose the flag to the view and to choose the forward at the end.
		request.setAttribute("isPortlet", isPortlet);

		DateSpanPicker dateSpanProcStartDate = new DateSpanPicker("dateSpanProcStartDate");
		//上記設定値の日数(今日~基準値)
		if (dateRange > 0) {
			// Example: a range of 30 fills the picker from 30 days before today up to today. Both
			// dates are formatted as yyyy-MM-dd in the request time zone, which is taken from the
			// calendar.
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
			// Zero and negative ranges also land here and leave the start-date picker empty.
			request.setAttribute("searchByDateRange", false);
		}
		request.setAttribute("dateSpanProcStartDate", dateSpanProcStartDate);
		//系統@終了日時
		DateSpanPicker dateSpanProcEndDate = new DateSpanPicker("dateSpanProcEndDate");
		request.setAttribute("dateSpanProcEndDate", dateSpanProcEndDate);
		//日付フォームの初期値をリクエストから設定する
		dateSpanProcEndDate.setValues(request, true);
		// プロセスタイトルをリンクとして表示するか否か
		boolean displayProcessTitleWithLink = ProcessListUtil.displayProcessTitleWithLink();
		request.setAttribute("displayProcessTitleWithLink", displayProcessTitleWithLink);
		// ユーザへタイムゾーンパラメータをセットする
		request.setAttribute("userTimezone", DateUtil.getCustomTimeZoneId(SessionValidator.getRequestTimeZone()));
		// widgetに秒を表示するか否か
		request.setAttribute("isDisplaySeconds",
				Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.brd.workflow.date.displaySeconds", false));
		/*
		 * 社内SSOかどうかの判断をJSP側に連携
		 * →有の場合、URL補整（リフレクタ）必要
		 * 無の場合（スタンドアロン）、URL補整（リフレクタ）不要
		 */
		if (InsuiteSSO.isInsuiteSSO()) {
			// start session liaison
			SessionValidator.startLiaison(request);
			// Only under SSO is the liaison started and the reflector URL computed from the
			// request; otherwise redirectIseLogin stays unset.
			String location = RedirectToRefrector.getRedirectURL(request);
			request.setAttribute("redirectIseLogin",location);
		}
		//ポータルの場合
		if (isPortlet) {
			// Both forwards get the same attributes; only the view name differs.
			return mapping.findForward("myDoneListPortlet");
		}
		//ポータル以外の場合
		return mapping.findForward("myDoneList");
	}

	//完了のチェックボックスリスト
	public static final String[] ITEMS = { "prc_title","iprc_title", "actv_title", "iactv_start_date", "owner","princ_owner", "starter", "start_date", "end_date" };
}
