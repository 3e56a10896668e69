package jp.co.fenritia.insuite.system.conf;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.fenritia.insuite.common.conf.impl.XmlConfiguration;
import jp.co.fenritia.insuite.system.mail.impl.MailConfig;
import jp.co.fenritia.insuite.system.rdb.DBConnectionPoolConfig;

/**
 * hibiki.xml, the installation's configuration: system settings (context URL, data directory,
 * time zone, locale, web service hosts, module directory), the named database connection pools
 * (<code>database/&lt;name&gt;/{url,user,password}</code>), the mail settings and
 * the groupware (itsukushima) URL.
 */
public class HibikiConfig extends XmlConfiguration {

	private final SystemConfig systemConfig = new SystemConfig(this);

	protected HibikiConfig(File file) throws Exception {
		super(file);
	}

	public static HibikiConfig load(File file) throws Exception {
		return new HibikiConfig(file);
	}

	/**
	 * @return the directory of add-on module jars, or null when hibiki.xml names none
	 */
	public String getModuleDirectory() {
		return getString("system.moduleDirectory");
	}

	public SystemConfig getSystemConfig() {
		return systemConfig;
	}

	public MailConfig getMailConfig() {
		MailConfig mail = new MailConfig();
		mail.setTemplateDirectory(getString("mail.templateDirectory"));
		mail.getSmtpConfig().setHostname(getString("mail.smtp.hostname", "localhost"));
		mail.getSmtpConfig().setPort(getInt("mail.smtp.port", 25));
		mail.getSmtpConfig().setLocalhost(getString("mail.smtp.localhost"));
		return mail;
	}

	public ItsukushimaConfig getItsukushimaConfig() {
		return new ItsukushimaConfig(getString("itsukushima.baseUrl"));
	}

	/**
	 * @return the connection pools by name (for example "hibikidb", "isdb", "hibikiseq"), in the
	 *         order of hibiki.xml
	 */
	public Map<String, DBConnectionPoolConfig> getDbConnectionPoolConfigMap() {
		Map<String, DBConnectionPoolConfig> map = new LinkedHashMap<String, DBConnectionPoolConfig>();
		for (String key : getKeys()) {
			if (!key.startsWith("database.") || !key.endsWith(".url")) {
				continue;
			}
			String name = key.substring("database.".length(), key.length() - ".url".length());
			String prefix = "database." + name + ".";
			DBConnectionPoolConfig c = new DBConnectionPoolConfig();
			c.setUrl(getString(key));
			c.setUser(getString(prefix + "user"));
			c.setPassword(getString(prefix + "password"));
			map.put(name, c);
		}
		return map;
	}
}
