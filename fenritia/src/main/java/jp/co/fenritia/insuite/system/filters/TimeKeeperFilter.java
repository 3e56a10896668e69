package jp.co.fenritia.insuite.system.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.system.utils.DAProf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Times every request: a root {@link DAProf} step is kept in the request while it runs, and the
 * finished tree is logged. Work outside requests logs its own steps with
 * {@link #logProfileInfo(DAProf)}.
 */
public class TimeKeeperFilter implements Filter {

	private static final Log log = LogFactory.getLog(TimeKeeperFilter.class);

	/** The request attribute that DAProf reads the request's root step from. */
	private static final String REQUEST_KEY = "StrutsDAProf";

	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		DAProf prof = new DAProf(((HttpServletRequest) request).getRequestURI()).start();
		request.setAttribute(REQUEST_KEY, prof);
		try {
			chain.doFilter(request, response);
		} finally {
			prof.finish();
		}
	}

	public void destroy() {
	}

	/**
	 * Logs a finished tree of steps.
	 */
	public static void logProfileInfo(DAProf prof) {
		if (prof != null && log.isInfoEnabled()) {
			log.info(prof);
		}
	}
}
