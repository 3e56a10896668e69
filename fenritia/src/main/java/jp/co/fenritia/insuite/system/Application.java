package jp.co.fenritia.insuite.system;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.system.plugin.ExtensionPropertyRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * Starts and stops the application and hands out the running instance.
 * <p>
 * init1() starts the framework: it reads hibiki.properties, hibiki.xml and default.xml, opens the
 * connection pools, checks the platform tables and creates the platform's managers. init() also
 * starts the modules (see ModuleRegistration). Both may be called more than once; what is already
 * running is kept.
 */
public abstract class Application implements HibikiApplication {

	private static final Log log = LogFactory.getLog(Application.class);

	private static HibikiApplicationImpl instance;

	private static boolean modulesStarted = false;

	/**
	 * Starts the application and its modules.
	 *
	 * @param servletContext the web application, or null for the command-line tools
	 */
	public static synchronized void init(ServletContext servletContext) throws Exception {
		init1(servletContext);
		if (!modulesStarted) {
			// set first, so that a module calling init while it starts does not start them again
			modulesStarted = true;
			try {
				instance.getModuleRegistration().start();
			} catch (Exception e) {
				terminate();
				throw e;
			}
			log.info("Application started: " + instance.describe());
		}
	}

	/**
	 * Starts the framework only, outside a web container.
	 */
	public static synchronized void init1() throws Exception {
		init1(null);
	}

	private static void init1(ServletContext servletContext) throws Exception {
		if (instance != null) {
			return;
		}
		Properties props = new Properties();
		URL url = Application.class.getResource("/hibiki.properties");
		if (url != null) {
			try (InputStream in = url.openStream()) {
				props.load(in);
			}
		}
		File hibikiXml = locateHibikiXml(props, url, servletContext);
		props.setProperty("hibiki.conf", hibikiXml.getAbsolutePath());

		HibikiApplicationImpl app = new HibikiApplicationImpl(servletContext, props, hibikiXml);
		instance = app;
		try {
			// before start: the account manager may synchronize the accounts, which looks up components
			SingletonS2ContainerFactory.init();
			app.start();
			S2Container container = SingletonS2ContainerFactory.getContainer();
			container.register(new ExtensionPropertyRegistry());
			container.register(app.getModuleRegistration());
		} catch (Exception e) {
			instance = null;
			app.stop();
			SingletonS2ContainerFactory.destroy();
			throw e;
		}
		log.info("Framework started: " + app.describe());
	}

	/**
	 * hibiki.xml is the system property hibiki.conf, else hibiki.conf of hibiki.properties, else
	 * WEB-INF/conf/hibiki.xml. A relative path is taken from the web application's directory (the
	 * servlet context's, or the one whose WEB-INF/classes holds hibiki.properties).
	 */
	private static File locateHibikiXml(Properties props, URL propertiesUrl, ServletContext servletContext) throws Exception {
		String path = System.getProperty("hibiki.conf", props.getProperty("hibiki.conf", "WEB-INF/conf/hibiki.xml"));
		File file = new File(path);
		if (!file.isAbsolute()) {
			File webapp = null;
			if (servletContext != null && servletContext.getRealPath("/") != null) {
				webapp = new File(servletContext.getRealPath("/"));
			} else if (propertiesUrl != null && "file".equals(propertiesUrl.getProtocol())) {
				webapp = new File(propertiesUrl.toURI()).getParentFile().getParentFile().getParentFile();
			}
			if (webapp != null) {
				file = new File(webapp, path);
			}
		}
		if (!file.isFile()) {
			throw new IllegalStateException("hibiki.xml not found: " + file.getAbsolutePath());
		}
		return file;
	}

	/**
	 * @return the running application
	 * @throws IllegalStateException before init
	 */
	public static Application getHibikiApplication() {
		Application app = instance;
		if (app == null) {
			throw new IllegalStateException("Application is not initialized");
		}
		return app;
	}

	static synchronized boolean isInitialized() {
		return instance != null;
	}

	public static Application getInstance() {
		return getHibikiApplication();
	}

	/**
	 * Stops the modules, the daemon threads and the connection pools.
	 */
	public static synchronized void terminate() {
		if (instance == null) {
			return;
		}
		HibikiApplicationImpl app = instance;
		if (modulesStarted) {
			app.getModuleRegistration().terminate();
			modulesStarted = false;
		}
		app.stop();
		instance = null;
		SingletonS2ContainerFactory.destroy();
		log.info("Application terminated");
	}

	/**
	 * @return the Struts message resources registered under the key (for example "BRD"), or the
	 *         bundle jp.co.fenritia.insuite.resources.&lt;key&gt;_Resources outside Struts
	 */
	public MessageResources getMessageResources(String key) {
		ServletContext context = getServletContext();
		Object resources = context == null ? null : context.getAttribute(key);
		if (resources instanceof MessageResources) {
			return (MessageResources) resources;
		}
		return MessageResources.getMessageResources("jp.co.fenritia.insuite.resources." + key + "_Resources");
	}
}
