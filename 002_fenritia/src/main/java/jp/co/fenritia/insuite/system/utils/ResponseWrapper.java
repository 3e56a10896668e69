package jp.co.fenritia.insuite.system.utils;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.system.Application;

public class ResponseWrapper {

	private ResponseWrapper() {
	}

	/**
	 * Redirects to a URL given relative to the application, made absolute with the configured
	 * context URL (which ends with "/"), so that the redirect is right behind a proxy too. A URL
	 * with a scheme is used as it is.
	 */
	public static void sendAbsoluteRedirect(HttpServletResponse response, String url) throws IOException {
		if (!url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
			url = Application.getHibikiApplication().getConfigurations().getSystemConfig().getContextUrl()
					+ (url.startsWith("/") ? url.substring(1) : url);
		}
		response.sendRedirect(url);
	}
}
