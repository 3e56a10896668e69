/*
 * Plain bean read by ConnectionPool's constructor. Fields stay null until set, and a null user or
 * password is then left out of the connection properties.
 */
package jp.co.fenritia.insuite.system.rdb;

/**
 * One data source of hibiki.xml: JDBC url, user and password.
 */
public class DBConnectionPoolConfig {

	private String url;
	private String user;
	private String password;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
