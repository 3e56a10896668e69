package jp.co.fenritia.insuite.common.itsukushima;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.system.Application;

/**
 * Builds the address of the groupware's login reflector, which logs the user in and sends the
 * browser back to the requested page.
 */
public final class RedirectToRefrector {

	/** The reflector, below the groupware base URL of hibiki.xml (itsukushima.baseUrl). */
	public static final String REFLECTOR_PATH = "/cgi-bin/custom/refrector.cgi";

	private RedirectToRefrector() {
	}

	public static String getRedirectURL(HttpServletRequest request) {
		StringBuffer back = request.getRequestURL();
		if (request.getQueryString() != null) {
			back.append('?').append(request.getQueryString());
		}
		String base = Application.getHibikiApplication().getConfigurations().getItsukushimaConfig().getBaseUrl();
		return base + REFLECTOR_PATH + "?url=" + URLEncoder.encode(back.toString(), StandardCharsets.UTF_8);
	}
}
