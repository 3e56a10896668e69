/*
 * Ties the application's life to the servlet container's. On start it initializes Application,
 * then calls each module's WebApplicationListener in registration order. On stop it calls them in
 * reverse order, then terminates Application. A failing listener is logged and skipped, but a
 * failing Application.init stops startup.
 */
package jp.co.fenritia.insuite.system;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts the application with the web application (Application.init, then every module's
 * WebApplicationListener) and stops it with the web application.
 */
public class HibikiServletContextListener implements ServletContextListener {

	private static final Log log = LogFactory.getLog(HibikiServletContextListener.class);

	@Override
	public void contextInitialized(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		try {
			Application.init(context);
		} catch (Exception e) {
			log.fatal("failed to start the application", e);
			// Rethrown unchecked so the container sees that the web application failed to start,
			// instead of running with no initialized Application.
			throw new IllegalStateException("failed to start the application", e);
		}
		for (WebApplicationListener l : listeners()) {
			try {
				l.webApplicationInitialized(context);
			} catch (RuntimeException e) {
				log.error("failed to start " + l.getClass().getName(), e);
			}
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		// Nothing to stop if Application reports it was never initialized, since listeners() reads
		// the running application.
		if (!Application.isInitialized()) {
			return;
		}
		List<WebApplicationListener> list = listeners();
		// Reverse order, so each listener stops before those started ahead of it.
		for (int i = list.size() - 1; i >= 0; i--) {
			try {
				list.get(i).webApplicationDestroyed(context);
			} catch (RuntimeException e) {
				log.error("failed to stop " + list.get(i).getClass().getName(), e);
			}
		}
		Application.terminate();
	}

	private static List<WebApplicationListener> listeners() {
		return ((HibikiApplicationImpl) Application.getHibikiApplication()).getModuleRegistration().getWebApplicationListeners();
	}
}
