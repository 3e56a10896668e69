/*
 * Prepares the started-process list screen by filling request attributes from configuration and
 * request parameters, then forwarding to myStartedPortlet or myStarted. A positive myStarted
 * start-date range fills the start-date picker with that many days back to today; otherwise the
 * picker stays empty. Requested column names are filtered against ITEMS: invalid ones are logged
 * and dropped, and a fixed default list replaces an empty result. Flags for detail search, search
 * results, sub-process display, seconds and time zone, plus the SSO redirect URL, are set along
 * the way.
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
 * 起票プロセスリストを表示する
 */
public class MyStartedAction extends HibikiDispatchAction {
	/**
	 * Compared case-insensitively with the isPortlet parameter, so any letter case of "true"
	 * selects the portlet view.
	 */
	private static final String IS_PORTLET = "true";//ポータルからの表示カレントリスト画面の時

	/**
	 * Returns "myStarted", the name of the handler method below, as the default function name.
	 */
	public String defaultFunctionName() {
		return "myStarted";
	}

	/**
	 * 起票リストの初期表示画面
	 */
	public ActionForward myStarted(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		//パラメータのdisplayItemsで正しい値が設定されたか否か
		boolean isPortletUrlSetted = true;
		//ポータルからの表示時
		boolean isPortlet = IS_PORTLET.equalsIgnoreCase(request.getParameter("isPortlet"));
		// False when the parameter is missing. It decides the forward at the end.
		request.setAttribute("isPortlet", isPortlet);
		// 起票の「意思・非定型」リストの初期表示検索基準値
		String startedStartDateRange = Application.getHibikiApplication().getSystemDefault()
				.getString("hibiki.process.new-ui-setting.startDateDefaultRange.myStarted", "0");
		//既定値は0日
		int dateRange = 0;
		// Values that cannot be parsed log a warning and keep 0, so no default date range is
		// applied.
		try {
			dateRange = Integer.parseInt(startedStartDateRange);
		} catch(Exception e) {
			log.warn("Illegal value of startedStartDateRange "+ startedStartDateRange +" exist in the default.xml");
		}
		//系統@開始日時の初期値、"dateSpanProcStartDate"はjsp画面のidに対応
		DateSpanPicker dateSpanProcStartDate = new DateSpanPicker("dateSpanProcStartDate");
		//上記設定値の日数(今日~基準値)
		if (dateRange > 0) {
			// Example: a range of 14 sets the picker from 14 days before today up to today. The
			// formatter is given the request time zone, the same zone the calendar was created in,
			// so both dates print as yyyy-MM-dd in that zone.
			Calendar cal = Calendar.getInstance(SessionValidator.getRequestTimeZone());
			Date today = cal.getTime();
			cal.add(Calendar.DATE,-dateRange);//本日の[基準値]日前の日付を求める
			Date pastDate = cal.getTime();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			format.setTimeZone(SessionValidator.getRequestTimeZone());
			//系統@開始日時の初期値を設定
			dateSpanProcStartDate.setValues(format.format(pastDate), format.format(today));
			//基準値>0式の場合はtrueをセットする
			request.setAttribute("searchByDateRange", true);
		} else {
			// Zero and negative ranges also take this branch and leave the picker empty.
			request.setAttribute("searchByDateRange", false);
		}
		//リクエストにセットする
		request.setAttribute("dateSpanProcStartDate", dateSpanProcStartDate);
		//系統@終了日時の初期値
		DateSpanPicker dateSpanProcEndDate = new DateSpanPicker("dateSpanProcEndDate");
		//リクエストにセットする
		request.setAttribute("dateSpanProcEndDate", dateSpanProcEndDate);
		//日付フォームの初期値をリクエストから設定する
		dateSpanProcEndDate.setValues(request, true);
		// 詳細検索"開く折りたたむ"の効果
		boolean isDetailSearchOpened = Application.getHibikiApplication().getSystemDefault().getBoolean(
				"hibiki.process.new-ui-setting.detail-search-opened.myStarted", false);
		request.setAttribute("isDetailSearchOpened", isDetailSearchOpened);

		// 表示結果を表示する、表示結果を表示しないフラグを既定値xmlで定義する。
		boolean isDefaultClickSearchButton = Application.getHibikiApplication().
				getSystemDefault().getBoolean("hibiki.process.new-ui-setting.display-search-result.myStarted", true);
		request.setAttribute("isDefaultClickSearchButton", isDefaultClickSearchButton);

		//ITEM_NAME_MAPをセットする
		request.setAttribute("ITEM_NAME_MAP", ProcessListUtil.ITEM_NAME_MAP_MY_STARTED);
		// A non-blank parameter, as sent by a portlet URL, replaces the myStarted column setting.
		// Otherwise the flag is cleared so that warnings name default.xml.
		String displayItems = request.getParameter("displayItems");
		if(StringUtils.isBlank(displayItems)) {
			isPortletUrlSetted = false;
			displayItems = Application.getHibikiApplication().getSystemDefault().getString("hibiki.process.new-ui-setting.list-view.myStarted", "iprc_title,actv_title,princ_owner,prc_title,start_date,reuse");
		}
		List<String> canNotDisplayItems = new ArrayList<String>();
		// 空白を除去する
		displayItems = displayItems.replace(" ", "");
		//元データを配列にセットする
		String[] items = displayItems.split(",");
		// removeElement returns a new array, so items keeps its length while canDisplayItems
		// shrinks. Example: "reuse,x,start_date" gives items "reuse,start_date" and logs [x].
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
			canDisplayItems = "iprc_title,actv_title,princ_owner,prc_title,start_date,reuse".split(",");
		}
		// The fallback above guarantees at least one element, so the items attribute is always
		// set.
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
				log.warn("Illegal value of mystarted " +
						canNotDisplayItems.toString() + " exist in the default.xml");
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
		// 関連プロセスを表示するか否か
		boolean displaySubProcess =
				Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.process.new-ui-setting.displaySubProcess.myStarted", false);
		// The attribute always gets the configured boolean, which is false when the key is
		// missing.
		if (displaySubProcess) {
			request.setAttribute("displaySubProcess", true);
		} else {
			request.setAttribute("displaySubProcess", false);
		}
		/*
		 * 社内SSOかどうかの判断をJSP側に連携
		 * →有の場合、URL補整（リフレクタ）必要
		 * 無の場合（スタンドアロン）、URL補整（リフレクタ）不要
		 */
		if (InsuiteSSO.isInsuiteSSO()) {
			// start session liaison
			SessionValidator.startLiaison(request);
			// Runs only under SSO, after the liaison is started on this request; in standalone
			// mode redirectIseLogin stays unset.
			String location = RedirectToRefrector.getRedirectURL(request);
			request.setAttribute("redirectIseLogin",location);
		}
		//ポータルの場合
		if (isPortlet) {
			// Both forwards get the same attributes; only the view name differs.
			return mapping.findForward("myStartedPortlet");
		}
		//ポータル以外の場合
		return mapping.findForward("myStarted");
	}

	//起票のチェックボックスリスト
	public static final String[] ITEMS = { "prc_title","iprc_title", "actv_title", "iactv_start_date", "owner","princ_owner", "start_date", "end_date", "reuse" };
}
