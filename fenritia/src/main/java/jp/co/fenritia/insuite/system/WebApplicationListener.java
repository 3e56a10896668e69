package jp.co.fenritia.insuite.system;

import javax.servlet.ServletContext;

/**
 * A module's hook into the web application's life: called after Application.init has started
 * every module, and before Application.terminate when the web application stops. Listeners are
 * named in the module descriptors (see ModuleRegistration).
 */
public interface WebApplicationListener {

	void webApplicationInitialized(ServletContext context);

	void webApplicationDestroyed(ServletContext context);
}
