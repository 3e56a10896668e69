package jp.co.fenritia.insuite.system.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.logging.LogFactory;

/**
 * Gives a SOAP request the account of its caller, as the Struts actions do: the session of its
 * cookie, else HTTP basic authentication. The web services create documents as the account of the
 * running thread; a caller that gives neither works with the member ids it passes only.
 */
public class WebServiceSessionFilter implements Filter {

	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest http = (HttpServletRequest) request;
		try {
			if (SessionValidator.verifySession(http) == null) {
				SessionValidator.verifyBasicAuth(http);
			}
		} catch (Exception e) {
			LogFactory.getLog(WebServiceSessionFilter.class).warn("caller of " + http.getRequestURI() + " not signed in", e);
		}
		chain.doFilter(request, response);
	}

	public void destroy() {
	}
}
