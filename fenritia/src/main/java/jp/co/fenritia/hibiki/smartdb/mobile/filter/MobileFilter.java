/*
 * Sends GET requests that come from a mobile browser and open certain desktop pages over to the
 * matching page under /mobile, and lets every other request through unchanged. doFilter takes the
 * action from the last path segment and checks the func parameter. It then asks one of the
 * getRedirect*URL helpers to build the target URL, and addParameters carries toolBar=off across.
 * The device test reads a configurable user-agent rule set from the system default configuration
 * and falls back to a fixed rule when none is set. A redirect is sent only when the session
 * verifies; otherwise the request goes down the filter chain as usual.
 */
package jp.co.fenritia.hibiki.smartdb.mobile.filter;

import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.session.InsuiteSSO;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MobileFilter implements Filter {

	/**
	 * Slots, in order: context path, activity id, and the answerComment value ("true" or empty).
	 */
	private static final String MOBILE_APPROVE = "%s/mobile/activity/%s?answerComment=%s";
	/**
	 * Slots: context path, binderId, recordId, activity id, func.
	 */
	private static final String MOBILE_DOCUMENT_WITH_ACTIVITY = "%s/mobile/binder/%s/document/%s/activity/%s/%s";
	/**
	 * Same as the activity form but without the activity segment: context path, binderId,
	 * recordId, func.
	 */
	private static final String MOBILE_DOCUMENT = "%s/mobile/binder/%s/document/%s/%s";
	private static final String MOBILE_SUMMARY_NOTIFY_SETTINGS = "%s/mobile/settings/summaryNotify";
	private static final Log log = LogFactory.getLog(MobileFilter.class);
	/**
	 * Key in the system default configuration whose value holds the user-agent rules read by
	 * isMobileDevice.
	 */
	private static final String SYSTEM_MOBILE_USERAGENT = "system.mobile.UserAgent";
	

	/**
	 * The filter holds no resources, so there is nothing to release.
	 */
	@Override
	public void destroy() {
		
	}

	@Override
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
					throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		String uri = request.getRequestURI();
		// The action is everything after the last '/', so "/app/WorkList.do" gives "WorkList.do";
		// a URI with no '/' gives idx -1, and the whole URI is used.
		int idx = uri.lastIndexOf('/');
		String action = uri.substring(idx + 1);
		String userAgent = request.getHeader("user-agent");
		String url = null;

		// GETメソッドでモバイルからのアクセスの場合チェック実施
		if ("GET".equalsIgnoreCase(request.getMethod()) && isMobileDevice(userAgent)) {
    		// Each action redirects only for its own func value; for any other action or func, url
    		// stays null and the request passes through below.
    		switch (action) {
        		case "WorkList.do": 		//連続承認 一覧画面
        			if ("sequent".equals(request.getParameter("func"))) {
        				url = getRedirectApproveURL(request, response);
        			}
        			break;
        		case "WfWorkflowList.do":
        			if("operation".equals(request.getParameter("func"))) {
        				url = getRedirectApproveURL(request, response);
           			}
        			break;
        		case "BRDDocument.do":		//受信箱 一覧画面⇒詳細画面
        			if ("view".equals(request.getParameter("func")) || "simpleView".equals(request.getParameter("func"))) {
            			url = getRedirectDocumentURL(request, response, "view");
        			}
        			break;
        		case "WfSummaryNotifySetup.do":  //申請サマリ通知
        			// A missing func counts the same as "edit", so a bare WfSummaryNotifySetup.do
        			// is redirected too.
        			if ("edit".equals(request.getParameter("func")) || request.getParameter("func") == null) {
        				url = getRedirectSummaryNotifySettingsURL(request, response);
        			}
        			break;
        		default:
        			break;
    		}
		}

		// No target URL means this request is not one to redirect, so it continues down the chain
		// untouched.
		if (StringUtils.isEmpty(url)) {
			filterChain.doFilter(request, servletResponse);
			return;
		}

		Session session = null;
		// If verification throws, session stays null and the request is passed on instead of
		// redirected.
		try {
			session = SessionValidator.verifySession(request);
		} catch (Exception e) {
		}

		try {
			if (session != null) {
				// The pending SSO cookie is set before the redirect so that it goes out on the
				// redirect response itself.
				if(InsuiteSSO.isInsuiteSSO()) {
					InsuiteSSO.setPendingCookieToResponse(session, request, response);
				}

				if(log.isTraceEnabled())
					log.trace("MobileFilter. sendRedirect to: " + url);
				ResponseWrapper.sendAbsoluteRedirect(response, url);
				return;
			}
		} catch (Exception e) {
			// A failure here is only logged; control drops to the chain call below, so the user
			// gets the desktop page instead.
			log.error("Failed to sentRedirect to " + url, e);
		}
		filterChain.doFilter(request, servletResponse);
	}


	/**
	 * Without a configured rule this falls back to isDefaultMobileDevice. Otherwise commas
	 * separate alternative rules, and the spaces inside a rule separate words that must all
	 * appear, matched case-insensitively. For "iPhone, Android Mobile", a user agent matches if it
	 * contains "iphone", or if it contains both "android" and "mobile". A null user agent never
	 * matches a rule, and a value made only of commas yields no rules, so it returns false.
	 */
	private boolean isMobileDevice(String userAgent) {
		// システムデフォルトから、useragentの設定を取得
		Configuration config = Application.getHibikiApplication().getSystemDefault();
		String userAgentPatterns = config.defaultString(SYSTEM_MOBILE_USERAGENT, null);

		// 設定がない場合はデフォルトの判定を行う
		if (StringUtils.isBlank(userAgentPatterns)) {
			return isDefaultMobileDevice(userAgent);
		}

		/*
		 * 設定はカンマ区切りで複数の条件を受け取り、各条件内は空白区切りのキーワードとする。
		 * 
		 * "," = OR検索、" " = AND検索
		 * いずれかの条件のキーワードをすべて含む場合、trueとする。
		 */

		/* Userソースがデバイスで設定されている文字列を含んでいるか */
		Iterable<String> patternsList = Splitter.on(',').trimResults().omitEmptyStrings().split(userAgentPatterns);
		/* (一つ以上の)カテゴリーのうち、１つのカテゴリーに属するか */
		return Iterables.any(patternsList, new Predicate<String>() {
			// １つのカテゴリーでの検索
			public boolean apply(final String input) {
				// カテゴリーを単語に分割
				Iterable<String> patterns = Splitter.on(' ').trimResults().omitEmptyStrings().split(input);
				// ｛複数の｝条件がすべてあるかどうか確認
				return Iterables.all(patterns, new Predicate<String>() {
					// カテゴリー内でのAND検索
					public boolean apply(final String input) {
						// ｛大文字・小文字を無視して｝文字列の中に含まれているかどうか確認
						return (userAgent != null && userAgent.toLowerCase().contains(input.toLowerCase()));
					}
				});
			}
		});
	}

	/**
	 * && binds tighter than ||, so this reads iPhone OR iPod OR (Android AND Mobile): an Android
	 * agent without "Mobile" does not match, and a null agent matches nothing.
	 */
	private boolean isDefaultMobileDevice(String userAgent) {
		return StringUtils.containsIgnoreCase(userAgent, "iPhone") ||
				StringUtils.containsIgnoreCase(userAgent, "iPod") ||
				StringUtils.containsIgnoreCase(userAgent, "Android") && StringUtils.containsIgnoreCase(userAgent, "Mobile");
	}

	/**
	 * With context "/app", binderId 5 and recordId 7, no activityId gives
	 * "/app/mobile/binder/5/document/7/view", and activityId 3 gives
	 * "/app/mobile/binder/5/document/7/activity/3/view"; a missing binderId or recordId is
	 * formatted as the text "null".
	 */
	private String getRedirectDocumentURL(HttpServletRequest request, HttpServletResponse response, String func) throws IOException {
		String url;
		String actvId = request.getParameter("activityId");
		if (StringUtils.isEmpty(actvId)) {
			url = String.format(MOBILE_DOCUMENT, request.getContextPath(), request.getParameter("binderId"),
					request.getParameter("recordId"), func);
		} else {
			url = String.format(MOBILE_DOCUMENT_WITH_ACTIVITY, request.getContextPath(), request.getParameter("binderId"),
					request.getParameter("recordId"), actvId, func);
		}

		return addParameters(request, url);
	}

	/**
	 * activityId 3 with operation=readyComment gives "/app/mobile/activity/3?answerComment=true";
	 * any other operation leaves answerComment empty.
	 */
	private String getRedirectApproveURL(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String url = String.format(MOBILE_APPROVE, request.getContextPath(), request.getParameter("activityId"),
				"readyComment".equals(request.getParameter("operation")) ? "true" : "");
		return addParameters(request, url);
	}

	private String getRedirectSummaryNotifySettingsURL(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String url = String.format(MOBILE_SUMMARY_NOTIFY_SETTINGS, request.getContextPath());
		return addParameters(request, url);
	}

	/**
	 * Adds toolBar=off only when the request asked for it, using '&' if the URL already has a
	 * query: "/app/mobile/activity/3?answerComment=" becomes "...answerComment=&toolBar=off",
	 * while "/app/mobile/settings/summaryNotify" becomes "...summaryNotify?toolBar=off".
	 */
	private String addParameters(HttpServletRequest request, String url) {
		if ("off".equals(request.getParameter("toolBar"))) {
			String joiner = url.contains("?") ? "&" : "?";
			return String.format("%s%stoolBar=off", url, joiner);
		}
		return url;
	}

	/**
	 * The config is ignored; the filter keeps no instance state, and all its settings are read per
	 * request.
	 */
	@Override
	public void init(FilterConfig fc) throws ServletException {

	}

}
