/*
 * Holds the SMTP server settings read by MailImpl.createSession. The defaults are host localhost
 * on port 25, with no HELO name.
 */
package jp.co.fenritia.insuite.system.mail.impl;

/**
 * 送信に使う SMTP サーバ (hibiki.xml のメール設定)。
 */
public class SmtpConfig {

	private String hostname = "localhost";
	private int port = 25;
	/** HELO で名乗るホスト名。null なら JavaMail が決める */
	private String localhost;

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getLocalhost() {
		return localhost;
	}

	public void setLocalhost(String localhost) {
		this.localhost = localhost;
	}
}
