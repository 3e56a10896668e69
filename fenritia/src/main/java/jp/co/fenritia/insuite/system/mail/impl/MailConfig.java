/*
 * Holds the mail settings. These are an optional template directory and the SMTP server settings,
 * which start as a fresh SmtpConfig with its own defaults.
 */
package jp.co.fenritia.insuite.system.mail.impl;

/**
 * hibiki.xml のメール設定。
 */
public class MailConfig {

	/** 3.6 より前のメールテンプレートのディレクトリ。空なら 設定ディレクトリ/mail.templates */
	private String templateDirectory;
	private SmtpConfig smtpConfig = new SmtpConfig();

	public String getTemplateDirectory() {
		return templateDirectory;
	}

	public void setTemplateDirectory(String templateDirectory) {
		this.templateDirectory = templateDirectory;
	}

	public SmtpConfig getSmtpConfig() {
		return smtpConfig;
	}

	public void setSmtpConfig(SmtpConfig smtpConfig) {
		this.smtpConfig = smtpConfig;
	}
}
