/*
 * Holds the state of the running application that Application.init1 builds from the servlet
 * context (null outside a web container), hibiki.properties and the located hibiki.xml. The
 * constructor reads hibiki.xml and default.xml, makes sure the data directory exists and seeds its
 * format files. start() then sets the default time zone, registers every connection pool of
 * hibiki.xml, checks the platform tables over the default pool and creates the managers and the
 * module registration. The getters hand out these fields, so the managers are null until start has
 * run. stop() ends the registered daemon threads and the message queue if it was ever started.
 */
package jp.co.fenritia.insuite.system;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.conf.impl.XmlConfiguration;
import jp.co.fenritia.insuite.common.menu.MenuManager;
import jp.co.fenritia.insuite.common.menu.SideMenuManager;
import jp.co.fenritia.insuite.common.role.AuthorityManager;
import jp.co.fenritia.insuite.common.role.RoleManager;
import jp.co.fenritia.insuite.common.search.Indexer;
import jp.co.fenritia.insuite.common.session.SessionManager;
import jp.co.fenritia.insuite.common.settings.SettingPanelsContainer;
import jp.co.fenritia.insuite.mq.MessageQueueManager;
import jp.co.fenritia.insuite.plugin.HibikiPluginManager;
import jp.co.fenritia.insuite.system.conf.HibikiConfig;
import jp.co.fenritia.insuite.system.lock.LockManager;
import jp.co.fenritia.insuite.system.mail.Mail;
import jp.co.fenritia.insuite.system.mail.impl.MailImpl;
import jp.co.fenritia.insuite.system.rdb.ConnectionPool;
import jp.co.fenritia.insuite.system.rdb.DBConnectionPoolConfig;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * The application: reads the configuration, opens the connection pools of hibiki.xml, creates the
 * platform tables and managers, and keeps the modules and daemon threads.
 */
public class HibikiApplicationImpl extends Application {

	private static final Log log = LogFactory.getLog(HibikiApplicationImpl.class);

	/**
	 * Null for the command-line tools; that makes isStandAlone true and makes seedDataDirectory
	 * copy nothing.
	 */
	private final ServletContext servletContext;
	private final Properties properties;
	private final HibikiConfig configurations;
	private final File confDirectory;
	private final Configuration systemDefault;
	private final String dataDirectory;

	/**
	 * Assigned only in start(), so before start, or after a start that threw part way, some of
	 * these are still null and their getters return null.
	 */
	private LockManager lockManager;
	private InsuiteAccountManager accountManager;
	private RoleManager roleManager;
	private AuthorityManager authorityManager;
	private SessionManager sessionManager;
	private MenuManager menuManager;
	private SideMenuManager sideMenuManager;
	private Indexer indexer;
	private Mail mailManager;
	private MessageQueueManager messageQueueManager;
	private HibikiVelocityEngine velocityEngine;
	private HibikiPluginManager pluginManager;
	private ModuleRegistration moduleRegistration;
	/**
	 * Filled by registerDaemonThread and emptied by stop once every thread has been told to
	 * terminate.
	 */
	private final List<DaemonThread> daemonThreads = new ArrayList<DaemonThread>();

	HibikiApplicationImpl(ServletContext servletContext, Properties properties, File hibikiXml) throws Exception {
		this.servletContext = servletContext;
		this.properties = properties;
		this.configurations = HibikiConfig.load(hibikiXml);
		// default.xml and every name given to getConfFile or getConfigFile are resolved in the
		// directory that holds hibiki.xml.
		this.confDirectory = hibikiXml.getParentFile();
		this.systemDefault = new XmlConfiguration(new File(confDirectory, "default.xml"));
		File data = configurations.getSystemConfig().getDataDirectory();
		// Passes when the directory exists or mkdirs creates it; a path that exists as a plain
		// file fails both tests and throws.
		if (!data.isDirectory() && !data.mkdirs()) {
			throw new IllegalStateException("cannot create the data directory " + data.getAbsolutePath());
		}
		this.dataDirectory = data.getAbsolutePath();
		// Runs on every construction but copies only once, because seedDataDirectory returns as
		// soon as the format directory exists.
		seedDataDirectory(new File(data, "format"), "/WEB-INF/data/format/");
	}

	/**
	 * Copies the files the war ships under {@code resourceDir} (the system decoration formats of item
	 * styles, *.sfd) into a data subdirectory that does not exist yet.
	 */
	private void seedDataDirectory(File dir, String resourceDir) throws IOException {
		java.util.Set<String> paths = servletContext != null ? servletContext.getResourcePaths(resourceDir) : null;
		// Checked in this order so that nothing is created when there is nothing to copy: an
		// existing directory, no servlet context or no shipped resources each return before
		// mkdirs.
		if (dir.exists() || paths == null || !dir.mkdirs()) {
			return;
		}
		for (String path : paths) {
			try (InputStream in = servletContext.getResourceAsStream(path)) {
				// The target name is the part after the last slash, e.g.
				// "/WEB-INF/data/format/a.sfd" becomes "a.sfd"; the directory was just created, so
				// Files.copy finds no existing target.
				Files.copy(in, new File(dir, path.substring(path.lastIndexOf('/') + 1)).toPath());
			}
		}
	}

	void start() throws Exception {
		// the system's time zone (hibiki.xml) is the server's: cron triggers and dates built without a zone use it
		TimeZone.setDefault(configurations.getSystemConfig().getTimeZone());
		Map<String, DBConnectionPoolConfig> pools = configurations.getDbConnectionPoolConfigMap();
		// The default pool is required because getDBConnection, the table check and describe all
		// use it; the check comes before any pool is registered.
		if (!pools.containsKey(ConnectionPool.DEFAULT)) {
			throw new IllegalStateException("hibiki.xml defines no database " + ConnectionPool.DEFAULT);
		}
		for (Map.Entry<String, DBConnectionPoolConfig> e : pools.entrySet()) {
			ConnectionPool.register(e.getKey(), new ConnectionPool(e.getValue()));
		}
		try (Connection conn = getDBConnection()) {
			// Boolean.valueOf is true only for "true" in any case, so setting the property to
			// "false" or to any other text skips the table check; the connection is still borrowed
			// and returned.
			if (Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup", "true"))) {
				HbkTables.requireTables(conn);
			}
		}
		velocityEngine = new HibikiVelocityEngine(servletContext, dataDirectory);
		lockManager = new LockManager();
		roleManager = new RoleManager();
		authorityManager = new AuthorityManager();
		sessionManager = new SessionManager();
		menuManager = new MenuManager();
		sideMenuManager = new SideMenuManager();
		indexer = new Indexer();
		mailManager = new MailImpl(configurations.getMailConfig());
		pluginManager = new HibikiPluginManager();
		accountManager = new InsuiteAccountManager();
		accountManager.init(dataDirectory, servletContext);
		// The module registration gets the same menu managers and settings container that the
		// modules fill when Application.init starts them later.
		moduleRegistration = new ModuleRegistration(servletContext, this, menuManager, sideMenuManager,
				SettingPanelsContainer.getInstance());
	}

	void stop() {
		// Every thread is flagged and interrupted before any join, so they wind down together;
		// each join then waits at most 10 seconds for its thread.
		for (DaemonThread t : daemonThreads) {
			t.terminate();
		}
		for (DaemonThread t : daemonThreads) {
			try {
				t.join(10000L);
			} catch (InterruptedException e) {
				// Sets the interrupt flag again so that the caller of stop can still see it.
				Thread.currentThread().interrupt();
			}
		}
		daemonThreads.clear();
		// The field is null when getMessageQueueManager was never called, so a broker is stopped
		// only if it was started; a failure is logged so that stop still returns normally.
		if (messageQueueManager != null) {
			try {
				messageQueueManager.stop();
			} catch (Exception e) {
				log.error("failed to stop the message queue", e);
			}
		}
	}

	/**
	 * @return the database connected to (read live) and the configuration read
	 */
	String describe() {
		// Borrows its own connection; an SQLException becomes text so that the start-up log line
		// is still written. moduleRegistration is read unguarded, so this is called only after
		// start.
		String db;
		try (Connection conn = getDBConnection()) {
			DatabaseMetaData md = conn.getMetaData();
			db = md.getDatabaseProductName() + " " + md.getDatabaseProductVersion() + " at " + md.getURL() + " as "
					+ md.getUserName();
		} catch (SQLException e) {
			db = "unavailable (" + e.getMessage() + ")";
		}
		return String.format("database %s; configuration %s (data sources %s), %s; data directory %s; "
				+ "locale %s, time zone %s; %s; modules %s",
				db, properties.getProperty("hibiki.conf"), configurations.getDbConnectionPoolConfigMap().keySet(),
				new File(confDirectory, "default.xml"), dataDirectory, getSystemLocale(), getSystemTimeZone().getID(),
				isStandAlone() ? "stand-alone" : "web application " + servletContext.getContextPath(),
				moduleRegistration.getModuleProperties());
	}

	ModuleRegistration getModuleRegistration() {
		return moduleRegistration;
	}

	/**
	 * @return the account manager over the groupware account tables
	 */
	public InsuiteAccountManager findInsuiteAccountManager() {
		return accountManager;
	}

	@Override
	public DatabaseSession getDatabaseSession() {
		return getDatabaseSession(ConnectionPool.DEFAULT);
	}

	@Override
	public DatabaseSession getDatabaseSession(String dataSource) {
		try {
			return new DatabaseSession(dataSource);
		} catch (SQLException e) {
			throw new IllegalStateException("cannot connect to the data source " + dataSource, e);
		}
	}

	@Override
	public Connection getDBConnection() throws SQLException {
		// Each call borrows a connection from the default pool; it goes back to the pool only when
		// the caller closes it.
		return ConnectionPool.get(ConnectionPool.DEFAULT).getConnection();
	}

	@Override
	public String getDatabaseProductName() throws SQLException {
		return getDatabaseProductName(ConnectionPool.DEFAULT);
	}

	@Override
	public String getDatabaseProductName(String dataSource) throws SQLException {
		// The connection is held just long enough to read the product name and is returned by
		// try-with-resources.
		try (Connection conn = ConnectionPool.get(dataSource).getConnection()) {
			return conn.getMetaData().getDatabaseProductName();
		}
	}

	@Override
	public long getNextSequentialNumber(String sequenceName) throws SQLException {
		return SequentialNumber.next(sequenceName);
	}

	@Override
	public Configuration getSystemDefault() {
		return systemDefault;
	}

	@Override
	public HibikiConfig getConfigurations() {
		return configurations;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public String getDataDirectory() {
		return dataDirectory;
	}

	@Override
	public File getConfDirectory() {
		return confDirectory;
	}

	@Override
	public File getConfFile(String name) {
		return new File(confDirectory, name);
	}

	@Override
	public File getConfigFile(String... names) {
		// Names are tried in the order given, e.g. getConfigFile("a.xml", "b.xml") returns b.xml
		// when only b.xml exists.
		for (String name : names) {
			File f = getConfFile(name);
			if (f.isFile()) {
				return f;
			}
		}
		return null;
	}

	@Override
	public Configuration loadXmlConfig(File file) {
		try {
			// Any read or parse error is logged and turned into null, so callers must check the
			// result.
			return new XmlConfiguration(file);
		} catch (Exception e) {
			log.error("failed to read " + file, e);
			return null;
		}
	}

	@Override
	public TimeZone getSystemTimeZone() {
		// Read from hibiki.xml on each call; it is the same zone that start() installed as the JVM
		// default.
		return configurations.getSystemConfig().getTimeZone();
	}

	@Override
	public Locale getSystemLocale() {
		return configurations.getSystemConfig().getLocale();
	}

	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}

	@Override
	public boolean isStandAlone() {
		return servletContext == null;
	}

	@Override
	public AccountManager getAccountManager() {
		return accountManager;
	}

	@Override
	public RoleManager getRoleManager() {
		return roleManager;
	}

	@Override
	public AuthorityManager getAuthorityManager() {
		return authorityManager;
	}

	@Override
	public SessionManager getSessionManager() {
		return sessionManager;
	}

	@Override
	public LockManager getLockManager() {
		return lockManager;
	}

	@Override
	public Mail getMailManager() {
		return mailManager;
	}

	/**
	 * The embedded message broker is started on first use.
	 */
	@Override
	public synchronized MessageQueueManager getMessageQueueManager() {
		// Synchronized, so concurrent first callers create one broker; if creation throws, the
		// field stays null and the next call tries again.
		if (messageQueueManager == null) {
			try {
				messageQueueManager = new MessageQueueManager(dataDirectory);
			} catch (Exception e) {
				throw new IllegalStateException("cannot start the message queue", e);
			}
		}
		return messageQueueManager;
	}

	@Override
	public Indexer getIndexer() {
		return indexer;
	}

	@Override
	public MenuManager getMenuManager() {
		return menuManager;
	}

	@Override
	public SideMenuManager getSideMenuManager() {
		return sideMenuManager;
	}

	@Override
	public HibikiVelocityEngine getVelocityEngine() {
		return velocityEngine;
	}

	@Override
	public HibikiPluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public Object getInstance(Class<?> type) {
		S2Container container = SingletonS2ContainerFactory.getContainer();
		// hasComponentDef is checked first so that an unregistered type gives null instead of the
		// container's lookup error.
		return container.hasComponentDef(type) ? container.getComponent(type) : null;
	}

	@Override
	public synchronized void registerDaemonThread(DaemonThread thread) {
		daemonThreads.add(thread);
	}
}
