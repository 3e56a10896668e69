/*
 * Stand-in for the sign-in service, which is not part of this application: checks a login id and
 * password against the account tables and starts a session.
 */
package jp.co.fenritia.insuite.common.session;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;

/**
 * GET shows login.html; POST (loginId, password, returnUrl) signs in and goes to returnUrl (a path
 * of this application) or to the top page.
 */
@WebServlet("/login")
public class StandInLoginServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Object returnUrl = request.getAttribute(SessionValidator.ATTR_RETURN_URL);
		if (returnUrl == null) {
			returnUrl = request.getParameter(SessionValidator.ATTR_RETURN_URL);
		}
		response.sendRedirect(request.getContextPath() + "/login.html"
				+ (returnUrl != null ? "?returnUrl=" + URLEncoder.encode(returnUrl.toString(), "UTF-8") : ""));
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		if (request.getParameter("loginId") == null) {
			// a screen's own POST forwarded here without a session: show the sign-in page
			doGet(request, response);
			return;
		}
		String returnUrl = request.getParameter(SessionValidator.ATTR_RETURN_URL);
		try {
			Account account = Application.getHibikiApplication().getAccountManager()
					.verifyPassword(request.getParameter("loginId"), request.getParameter("password"));
			if (account == null) {
				response.sendRedirect(request.getContextPath() + "/login.html?error=1"
						+ (returnUrl != null ? "&returnUrl=" + URLEncoder.encode(returnUrl, "UTF-8") : ""));
				return;
			}
			Application.getHibikiApplication().getSessionManager().loadOrCreateDefaultSession(request, account, response);
		} catch (Exception e) {
			throw new IOException("sign-in failed", e);
		}
		boolean local = returnUrl != null && returnUrl.startsWith(request.getContextPath() + "/") && !returnUrl.startsWith("//")
				&& !returnUrl.startsWith("/\\");
		response.sendRedirect(local ? returnUrl : StringUtils.defaultIfEmpty(request.getContextPath(), "") + "/");
	}
}
