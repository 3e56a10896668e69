/*
 * Sends template mails through JavaMail. sendMessage resolves the recipients and checks that the
 * body template exists, then hands a copy of the parameters to a new SendTemplateMessageThread and
 * returns without waiting. The thread builds the From and Reply-To addresses once. For each
 * recipient it merges the subject and body in that recipient's locale and sends one message. It
 * ends with an optional notice to the sender listing the recipients that failed. Each send opens
 * its own SMTP transport over a session built from MailConfig's SmtpConfig.
 */
package jp.co.fenritia.insuite.system.mail.impl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.mail.Mail;
import jp.co.fenritia.insuite.system.mail.MailException;
import jp.co.fenritia.insuite.system.mail.MailVelocityContextHandler;
import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.message.impl.MessageUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;

/**
 * JavaMail でテンプレートメールを送る。宛先ごとの展開と SMTP 送信は送信スレッドで行う。
 */
public class MailImpl implements Mail {

	private static final Log log = LogFactory.getLog(MailImpl.class);

	private static final String FIXED_SUBJECT = "noVelocity.fixedMailSubject";
	private static final String FIXED_BODY = "noVelocity.fixedMailBody";

	private final MailConfig config;

	public MailImpl(MailConfig config) {
		this.config = config;
	}

	@Override
	public void sendMessage(String resource, Map<String, Object> parameter, AccountList recipients, Account sender,
			boolean sendMyself) throws MailException {
		sendMessage(resource, parameter, null, recipients, null, sender, sendMyself, null, null);
	}

	@Override
	public void sendMessage(String resource, Map<String, Object> parameter, AccountList recipients,
			String[] customRecipients, Account sender, boolean sendMyself) throws MailException {
		sendMessage(resource, parameter, null, recipients, customRecipients, sender, sendMyself, null, null);
	}

	@Override
	public void sendMessage(String resource, Map<String, Object> parameter, FileAttachment[] fileAttachment,
			AccountList recipients, String[] customRecipients, Account sender, boolean sendMyself, String replyTo,
			MailVelocityContextHandler handler) throws MailException {
		// Groups are expanded, disabled and deleted accounts are dropped, and duplicates are
		// removed here; with no one left, nothing is checked or started.
		List<Object> to = MailUtil.getRecipients(sender, sendMyself, recipients, customRecipients);
		if (to.isEmpty()) {
			return;
		}
		// Only the body template is checked, and only in the system locale, so a missing template
		// fails the caller at once instead of failing every recipient in the thread; a fixed body
		// skips the check.
		if (parameter.get(FIXED_BODY) == null) {
			try {
				if (MessageUtil.getTemplate(MessageType.MAIL, resource, Application.getHibikiApplication().getSystemLocale(), "msg") == null) {
					throw new MailException("mail template is not found: " + resource);
				}
			} catch (IOException e) {
				throw new MailException("failed to read mail template " + resource + ": " + e);
			}
		}
		// The parameter map is copied so that later changes to the caller's map do not reach the
		// thread; the values themselves are shared. Errors after this point are only logged by the
		// thread.
		new SendTemplateMessageThread(resource, new HashMap<String, Object>(parameter), fileAttachment, to, sender,
				replyTo, handler).start();
	}

	/**
	 * system.mail.blocked-addresses (カンマ区切り) にあるアドレス、または "@ドメイン" のドメインのアドレスなら true。
	 */
	@Override
	public boolean isBlocked(String address) {
		String blocked = Application.getHibikiApplication().getSystemDefault().defaultString("system.mail.blocked-addresses", "");
		String a = address.trim().toLowerCase(Locale.ROOT);
		for (String entry : blocked.split(",")) {
			String e = entry.trim().toLowerCase(Locale.ROOT);
			if (e.length() > 0 && (e.startsWith("@") ? a.endsWith(e) : a.equals(e))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 1 回の sendMessage の送信スレッド。宛先ごとにテンプレートを展開して 1 通ずつ送る。
	 */
	public class SendTemplateMessageThread extends Thread {

		private final String resource;
		private final Map<String, Object> parameter;
		private final FileAttachment[] attachments;
		private final List<Object> recipients;
		private final Account sender;
		private final String replyTo;
		private final MailVelocityContextHandler handler;
		/** 展開中の宛先に付ける添付。preMerge で差し替えられる */
		private FileAttachment[] fileAttachment;

		/**
		 * Private, so the only way to start a send thread is through sendMessage.
		 */
		private SendTemplateMessageThread(String resource, Map<String, Object> parameter, FileAttachment[] attachments,
				List<Object> recipients, Account sender, String replyTo, MailVelocityContextHandler handler) {
			super("SendTemplateMessageThread-" + resource);
			this.resource = resource;
			this.parameter = parameter;
			this.attachments = attachments;
			this.recipients = recipients;
			this.sender = sender;
			this.replyTo = replyTo;
			this.handler = handler;
		}

		/**
		 * Meant to be called from MailVelocityContextHandler.preMerge; the value lasts only for
		 * the recipient being merged, because createContext resets it first.
		 */
		public void setFileAttachment(FileAttachment[] fileAttachment) {
			this.fileAttachment = fileAttachment;
		}

		@Override
		public void run() {
			// One session serves every message of this run, including the failure notice.
			Session session = createSession();
			InternetAddress senderAddress = null;
			InternetAddress from;
			InternetAddress reply;
			try {
				// A sender with no address leaves senderAddress null, which also turns off the
				// failure notice.
				if (StringUtils.isNotBlank(sender.getEmail())) {
					senderAddress = new InternetAddress(sender.getEmail().trim(), sender.getName(), "UTF-8");
				}
				Configuration sysDefault = Application.getHibikiApplication().getSystemDefault();
				String fromAddress = sysDefault.defaultString("system.mail.header.from.address", "");
				String fromName = sysDefault.defaultString("system.mail.header.from.name", "");
				// A configured From address replaces the sender's; its display name falls back to
				// the sender's name. When no From address is configured, from is the sender's
				// address, possibly null.
				from = fromAddress.isEmpty() ? senderAddress
						: new InternetAddress(fromAddress, fromName.isEmpty() ? sender.getName() : fromName, "UTF-8");
				// The reference comparison is true only when a configured From address replaced
				// the sender's. Replies then still go to the sender. When from is the sender's own
				// address, no Reply-To is set.
				reply = replyTo != null ? new InternetAddress(replyTo) : from != senderAddress ? senderAddress : null;
			} catch (UnsupportedEncodingException | AddressException e) {
				log.error("invalid sender address of mail " + resource, e);
				return;
			}

			List<String> invalidRecipients = new ArrayList<String>();
			// Each recipient is an Account or a plain address string from MailUtil.getRecipients;
			// a failure on one is logged and recorded, and the loop goes on to the next.
			for (Object recipient : recipients) {
				Account account = recipient instanceof Account ? (Account) recipient : null;
				String address = account != null ? account.getEmail() : (String) recipient;
				try {
					if (StringUtils.isBlank(address)) {
						throw new AddressException("no mail address");
					}
					// Strict parsing throws AddressException on a malformed address before the
					// block list or templates are consulted.
					InternetAddress to = new InternetAddress(address.trim(), true);
					if (isBlocked(address)) {
						throw new AddressException("blocked mail address", address);
					}
					VelocityContext ctx = createContext(recipient);
					Object forced = parameter.get("forceTemplateLocale");
					// A Locale under "forceTemplateLocale" wins. Otherwise an account uses its own
					// locale, and a plain address uses the sender's.
					Locale locale = forced instanceof Locale ? (Locale) forced
							: account != null ? account.getLocale() : sender.getLocale();
					// fileAttachment was set by createContext just above, possibly changed by
					// preMerge, so this recipient gets the attachments its handler chose.
					send(session, from, reply, to, text(FIXED_SUBJECT, locale, "subject", ctx), text(FIXED_BODY, locale, "msg", ctx), fileAttachment);
				} catch (Exception e) {
					log.warn(String.format("failed to send mail %s to %s.", resource, address), e);
					// Example: an account named Admin with no address is recorded as "Admin <>",
					// while a plain address is recorded as it stands.
					invalidRecipients.add(account != null ? account.getName() + " <" + StringUtils.defaultString(address) + ">" : address);
				}
			}

			// 送れなかった宛先を差出人に知らせる
			Object notice = parameter.get("invalidRecipientNotificationMail");
			// The notice is sent only when something failed, the parameter is a String template
			// and the sender has an address.
			if (!invalidRecipients.isEmpty() && notice instanceof String && senderAddress != null) {
				try {
					VelocityContext ctx = createContext(sender);
					ctx.put("invalidRecipients", invalidRecipients);
					// The subject comes from the same resource subject template in the sender's
					// locale, and the body is the notice template with $invalidRecipients added.
					// No Reply-To and no attachments are set.
					send(session, from, null, senderAddress, text(FIXED_SUBJECT, sender.getLocale(), "subject", ctx),
							MailUtil.merge((String) notice, ctx), null);
				} catch (Exception e) {
					log.error("failed to notify the sender of invalid recipients of mail " + resource, e);
				}
			}
		}

		private VelocityContext createContext(Object recipient) {
			// A fresh copy per recipient keeps values that preMerge puts into one context from
			// leaking into the next.
			VelocityContext ctx = new VelocityContext(new HashMap<String, Object>(parameter));
			ctx.put("recipient", recipient);
			ctx.put("sender", sender);
			// The reset must come before preMerge, or an attachment a handler chose for one
			// recipient would also go to the following ones.
			fileAttachment = attachments;
			if (handler != null) {
				handler.preMerge(this, ctx);
			}
			return ctx;
		}

		private String text(String fixedKey, Locale locale, String part, VelocityContext ctx) throws IOException {
			Object fixed = parameter.get(fixedKey);
			// A fixed value under the noVelocity key is used as is, without merging, for every
			// recipient.
			if (fixed != null) {
				return fixed.toString();
			}
			String template = MessageUtil.getTemplate(MessageType.MAIL, resource, locale, part);
			// Thrown as an IOException so the caller's per-recipient catch records the recipient
			// as failed.
			if (template == null) {
				throw new FileNotFoundException("mail template is not found: " + resource + "." + part);
			}
			return MailUtil.merge(template, ctx);
		}
	}

	/**
	 * Creates a new session from SmtpConfig each time it is called.
	 */
	private Session createSession() {
		SmtpConfig smtp = config.getSmtpConfig();
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", smtp.getHostname());
		props.setProperty("mail.smtp.port", String.valueOf(smtp.getPort()));
		if (smtp.getLocalhost() != null) {
			props.setProperty("mail.smtp.localhost", smtp.getLocalhost());
		}
		// Both the connect and the read timeout are 30000 ms (30 s), so a stalled SMTP server
		// fails that recipient instead of hanging the thread.
		props.setProperty("mail.smtp.connectiontimeout", "30000");
		props.setProperty("mail.smtp.timeout", "30000");
		return Session.getInstance(props);
	}

	private static void send(Session session, InternetAddress from, InternetAddress replyTo, InternetAddress to,
			String subject, String body, FileAttachment[] files) throws MessagingException, IOException {
		MimeMessage message = new MimeMessage(session);
		// With no From address, JavaMail's default From address of the session is used.
		if (from != null) {
			message.setFrom(from);
		} else {
			message.setFrom();
		}
		if (replyTo != null) {
			message.setReplyTo(new InternetAddress[] { replyTo });
		}
		message.setRecipient(Message.RecipientType.TO, to);
		// Line breaks are folded so the subject stays one header line; for example "Notice\r\nfor
		// you " becomes "Notice for you".
		message.setSubject(subject.trim().replaceAll("[\r\n]+", " "), "UTF-8");
		message.setSentDate(new Date());
		// Without attachments the message is plain UTF-8 text. With attachments the text is the
		// first part of a multipart, followed by one part per file.
		if (files == null || files.length == 0) {
			message.setText(body, "UTF-8");
		} else {
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(body, "UTF-8");
			multipart.addBodyPart(text);
			for (FileAttachment file : files) {
				MimeBodyPart part = new MimeBodyPart();
				part.attachFile(FileDAO.getInstance().getRepositoryFile(file.getRepositoryFileId()));
				// The filename is encoded as a UTF-8 "B" encoded word so non-ASCII names survive
				// in the header.
				part.setFileName(MimeUtility.encodeText(file.getFilename(), "UTF-8", "B"));
				multipart.addBodyPart(part);
			}
			message.setContent(multipart);
		}
		// Opens a connection for this one message and throws MessagingException on failure.
		Transport.send(message);
	}
}
