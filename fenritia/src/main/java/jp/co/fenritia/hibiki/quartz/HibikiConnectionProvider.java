package jp.co.fenritia.hibiki.quartz;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.conf.HibikiConfig;
import jp.co.fenritia.insuite.system.rdb.DBConnectionPoolConfig;

import org.quartz.utils.ConnectionProvider;

/**
 * Connections of the Quartz data source "hibikidb": the application's pool when running in the
 * application, or else the "hibikidb" pool settings of hibiki.xml (Quartz property
 * org.quartz.dataSource.hibikidb.xmlFile, used by the command-line tool).
 */
public class HibikiConnectionProvider implements ConnectionProvider {

	private HibikiApplication hibiki;

	private DBConnectionPoolConfig config;

	/** For Quartz, which then sets xmlFile. */
	public HibikiConnectionProvider() {
	}

	public HibikiConnectionProvider(HibikiApplication hibiki) {
		this.hibiki = hibiki;
	}

	public void setXmlFile(String xmlFile) throws Exception {
		config = (DBConnectionPoolConfig) HibikiConfig.load(new File(xmlFile)).getDbConnectionPoolConfigMap().get("hibikidb");
	}

	@Override
	public Connection getConnection() throws SQLException {
		if (hibiki != null) {
			return hibiki.getDBConnection();
		}
		return DriverManager.getConnection(config.getUrl(), config.getUser(), config.getPassword());
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void initialize() {
	}
}
