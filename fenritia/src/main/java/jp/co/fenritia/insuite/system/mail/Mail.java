package jp.co.fenritia.insuite.system.mail;

import java.io.Serializable;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * テンプレートメールの送信。
 * <p>
 * resource はメッセージテンプレートの名前で、件名は resource.subject、本文は resource.msg の Velocity テンプレート。
 * parameter の "noVelocity.fixedMailSubject" / "noVelocity.fixedMailBody" があれば、テンプレートの代わりにその文字列を
 * そのまま使う。"forceTemplateLocale" (Locale) があれば宛先の言語の代わりにその言語のテンプレートを使う。
 * "invalidRecipientNotificationMail" (Velocity テンプレート文字列) があれば、送れなかった宛先 ($invalidRecipients) を
 * その本文で差出人に知らせる。テンプレートでは parameter の値と $recipient (Account または宛先アドレス)、$sender が使える。
 */
public interface Mail {

	void sendMessage(String resource, Map<String, Object> parameter, AccountList recipients, Account sender,
			boolean sendMyself) throws MailException;

	void sendMessage(String resource, Map<String, Object> parameter, AccountList recipients, String[] customRecipients,
			Account sender, boolean sendMyself) throws MailException;

	/**
	 * @param fileAttachment 添付ファイル (null 可)
	 * @param customRecipients アカウント以外の宛先アドレス (null 可)
	 * @param sendMyself false なら差出人自身には送らない
	 * @param replyTo Reply-To アドレス (null なら差出人のアドレス)
	 * @param handler 宛先ごとの展開前の処理 (null 可)
	 */
	void sendMessage(String resource, Map<String, Object> parameter, FileAttachment[] fileAttachment,
			AccountList recipients, String[] customRecipients, Account sender, boolean sendMyself, String replyTo,
			MailVelocityContextHandler handler) throws MailException;

	/**
	 * 送信を禁止したアドレスなら true。
	 */
	boolean isBlocked(String address);

	/**
	 * リポジトリ上のファイルの添付。
	 */
	public static class FileAttachment implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String repositoryFileId;
		private final String filename;

		public FileAttachment(String repositoryFileId, String filename) {
			this.repositoryFileId = repositoryFileId;
			this.filename = filename;
		}

		public String getRepositoryFileId() {
			return repositoryFileId;
		}

		public String getFilename() {
			return filename;
		}
	}
}
