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
	 * with a scheme is used as it is; one that starts with the context path is taken as from the server root.
	 */
	public static void sendAbsoluteRedirect(HttpServletResponse response, String url) throws IOException {
		if (!url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
			String contextUrl = Application.getHibikiApplication().getConfigurations().getSystemConfig().getContextUrl();
			// a path that already holds the context path ("/hibiki/mobile/...") is taken from there on
			String contextPath = java.net.URI.create(contextUrl).getPath();
			if (url.startsWith(contextPath)) {
				url = url.substring(contextPath.length());
			}
			url = contextUrl + (url.startsWith("/") ? url.substring(1) : url);
		}
		response.sendRedirect(url);
	}
}
