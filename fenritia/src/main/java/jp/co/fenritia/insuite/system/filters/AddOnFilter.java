package jp.co.fenritia.insuite.system.filters;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import jp.co.fenritia.insuite.common.session.SessionValidator;

/**
 * The filter of web.xml that runs the filters the modules register at start-up, in the order of
 * registration, before the rest of the chain; at the end of each request it clears the request,
 * session and account kept for the thread.
 */
public class AddOnFilter implements Filter {

	private static final List<Filter> filters = new CopyOnWriteArrayList<Filter>();

	public static void registFilter(Filter filter) {
		filters.add(filter);
	}

	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest request, ServletResponse response, final FilterChain chain)
			throws IOException, ServletException {
		final Filter[] current = filters.toArray(new Filter[0]);
		try {
			new FilterChain() {
				private int next;

				public void doFilter(ServletRequest req, ServletResponse res) throws IOException, ServletException {
					if (next < current.length) {
						current[next++].doFilter(req, res, this);
					} else {
						chain.doFilter(req, res);
					}
				}
			}.doFilter(request, response);
		} finally {
			// the request ends here: the thread keeps none of its request, session and account
			SessionValidator.clearThreadLocalValues();
		}
	}

	public void destroy() {
		for (Filter f : filters) {
			f.destroy();
		}
		filters.clear();
	}
}
