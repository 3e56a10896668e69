package jp.co.fenritia.insuite.system;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.menu.MenuManager;
import jp.co.fenritia.insuite.common.menu.SideMenuManager;
import jp.co.fenritia.insuite.common.role.AuthorityManager;
import jp.co.fenritia.insuite.common.role.RoleManager;
import jp.co.fenritia.insuite.common.search.Indexer;
import jp.co.fenritia.insuite.common.session.SessionManager;
import jp.co.fenritia.insuite.mq.MessageQueueManager;
import jp.co.fenritia.insuite.plugin.HibikiPluginManager;
import jp.co.fenritia.insuite.system.conf.HibikiConfig;
import jp.co.fenritia.insuite.system.lock.LockManager;
import jp.co.fenritia.insuite.system.mail.Mail;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * The running application as the modules see it: configuration, directories, databases and the
 * platform's managers.
 */
public interface HibikiApplication {

	/**
	 * @return a new session on the application's database ("hibikidb"); the caller closes it
	 */
	DatabaseSession getDatabaseSession();

	/**
	 * @param dataSource a data source of hibiki.xml, such as "isdb" or "hibikiseq"
	 */
	DatabaseSession getDatabaseSession(String dataSource);

	/**
	 * @return a pooled connection to the application's database; closing it gives it back
	 */
	Connection getDBConnection() throws SQLException;

	String getDatabaseProductName() throws SQLException;

	String getDatabaseProductName(String dataSource) throws SQLException;

	long getNextSequentialNumber(String sequenceName) throws SQLException;

	/**
	 * @return default.xml of the conf directory
	 */
	Configuration getSystemDefault();

	/**
	 * @return hibiki.xml
	 */
	HibikiConfig getConfigurations();

	/**
	 * @return hibiki.properties, with hibiki.conf as the absolute path of hibiki.xml
	 */
	Properties getProperties();

	String getDataDirectory();

	File getConfDirectory();

	File getConfFile(String name);

	/**
	 * @return the first of the named files that exists in the conf directory, or null
	 */
	File getConfigFile(String... names);

	/**
	 * @return the XML configuration read from the file, or null if it cannot be read
	 */
	Configuration loadXmlConfig(File file);

	TimeZone getSystemTimeZone();

	Locale getSystemLocale();

	/**
	 * @return null when the application runs outside a web container
	 */
	ServletContext getServletContext();

	/**
	 * @return true outside a web container (command-line tools and the stand-alone API)
	 */
	boolean isStandAlone();

	AccountManager getAccountManager();

	RoleManager getRoleManager();

	AuthorityManager getAuthorityManager();

	SessionManager getSessionManager();

	LockManager getLockManager();

	Mail getMailManager();

	MessageQueueManager getMessageQueueManager();

	Indexer getIndexer();

	MenuManager getMenuManager();

	SideMenuManager getSideMenuManager();

	HibikiVelocityEngine getVelocityEngine();

	HibikiPluginManager getPluginManager();

	/**
	 * @return the component of that type registered at start (in the S2 container), or null
	 */
	Object getInstance(Class<?> type);

	/**
	 * Keeps the (already started) thread so that it is terminated when the application stops.
	 */
	void registerDaemonThread(DaemonThread thread);
}
