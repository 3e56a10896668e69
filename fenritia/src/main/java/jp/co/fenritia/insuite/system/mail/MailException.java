/*
 * Checked exception for a failed mail send, carrying only a message text.
 */
package jp.co.fenritia.insuite.system.mail;

/**
 * メール送信の失敗。
 */
public class MailException extends Exception {

	private static final long serialVersionUID = 1L;

	public MailException(String message) {
		super(message);
	}
}
