package jp.co.fenritia.insuite.system.mobile;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.system.mobile.impl.InternetExplorer;

public class MobileUserAgentManager {

	private static final MobileUserAgent INTERNET_EXPLORER = new InternetExplorer();

	private MobileUserAgentManager() {
	}

	/**
	 * The special browser the request comes from, or null for any other browser.
	 */
	public static MobileUserAgent getMobileUserAgent(HttpServletRequest request) {
		String ua = request != null ? request.getHeader("User-Agent") : null;
		if (ua != null && (ua.contains("MSIE") || ua.contains("Trident/"))) {
			return INTERNET_EXPLORER;
		}
		return null;
	}
}
