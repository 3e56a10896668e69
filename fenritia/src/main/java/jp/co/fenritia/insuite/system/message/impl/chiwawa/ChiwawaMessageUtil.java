/*
 * Builds Chiwawa messages from accounts and templates and queues them on SimpleMessageQueue. Each
 * account is turned into a Chiwawa key: a user's login ID, or, for any other type, its numeric ID
 * as a string. post is the shared sender that the queued messages call when run. It reads the API
 * URL and token, writes the message as JSON by field, and POSTs it.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.mail.impl.MailUtil;
import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.message.impl.MessageUtil;
import jp.co.fenritia.insuite.system.message.impl.SimpleMessageQueue;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Chiwawa メッセージの作成と送信。
 */
public class ChiwawaMessageUtil {

	private static final Log log = LogFactory.getLog(ChiwawaMessageUtil.class);

	/** メッセージはフィールドをそのまま JSON にする */
	private static final ObjectMapper mapper = new ObjectMapper()
			.setVisibility(JsonMethod.ALL, Visibility.NONE)
			.setVisibility(JsonMethod.FIELD, Visibility.ANY)
			.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

	/**
	 * アカウント ID から Chiwawa 上の外部キーへの対応。ユーザはログイン ID、グループはアカウント ID。
	 */
	public static Map<Integer, String> getExternalKeyMap(AccountList accounts) {
		// The map is keyed by account ID, so if an ID appears twice the last account wins.
		Map<Integer, String> map = new HashMap<Integer, String>();
		for (Account account : accounts.getObjectList()) {
			// A non-user account with ID 42 maps to "42".
			map.put(account.getId(), account.getType() == Acct.TYPE_USER ? account.getLoginId() : String.valueOf(account.getId()));
		}
		return map;
	}

	/**
	 * 停止 (8)・削除 (9) されていないアカウントなら true。
	 */
	public static boolean isValidAccount(Account account) {
		return account.getStatus() != Acct.STATUS_DISABLED && account.getStatus() != Acct.STATUS_DELETED;
	}

	/**
	 * メッセージテンプレートを宛先の言語で展開する。part は "subject" または "msg"。
	 */
	public static String getMessageText(Account recipient, String resource, String part, Map<String, Object> parameters)
			throws IOException {
		// A Locale under "forceTemplateLocale" overrides the recipient's locale. A value of any
		// other type there is ignored.
		Object forced = parameters.get("forceTemplateLocale");
		Locale locale = forced instanceof Locale ? (Locale) forced : recipient.getLocale();
		String template = MessageUtil.getTemplate(MessageType.CHIWAWA, resource, locale, part);
		// A missing template becomes a FileNotFoundException, which is an IOException, naming
		// resource.part, for example "notice.subject".
		if (template == null) {
			throw new FileNotFoundException("message template is not found: " + resource + "." + part);
		}
		// Trims surrounding whitespace from the expanded text.
		return StringUtils.trim(MailUtil.getTemplatedMessageFromString(template, parameters));
	}

	/**
	 * URL を開くボタン。表示名はメッセージリソースから宛先の言語で取る。
	 */
	public static ChiwawaAction createOpenUrlAction(Account recipient, String url, String key, String bundle) {
		// Unlike the button that createSimpleMessageAndEnqueue builds, this one also sets the link
		// style.
		ChiwawaAction action = new ChiwawaAction();
		action.setActionType(ChiwawaAction.ChiwawaActionType.inAppBrowser);
		action.setActionUrl(url);
		action.setAuthType(ChiwawaAction.ChiwawaAuthType.sdb);
		action.setButtonTitle(new HibikiMessageTool(recipient.getLocale()).get(key, bundle));
		action.setDisplaysIn(ChiwawaAction.ChiwawaDisplaysIn.both);
		action.setStyle(ChiwawaAction.ChiwawaStyle.link);
		return action;
	}

	/**
	 * 添付の更新を送る。recipients が null なら、その添付を受け取った全員が対象。
	 */
	public static void enqueueAttachmentRefreshMessage(ChiwawaAttachmentRefreshMessage message, AccountList recipients) {
		// With null recipients, users and groups stay null and are left out of the JSON. An empty
		// list instead gives empty sets, which are sent as empty arrays.
		if (recipients != null) {
			Set<String> users = new LinkedHashSet<String>();
			Set<String> groups = new LinkedHashSet<String>();
			collectKeys(recipients, users, groups);
			message.setRecipients(users, groups);
		}
		// Only queues the message; the HTTP call happens later, when the queue runs it.
		SimpleMessageQueue.instance.enqueue(message);
	}

	/**
	 * 件名と本文だけのメッセージを宛先全員に 1 通で送る。url があれば開くボタンを付ける。
	 */
	public static void createSimpleMessageAndEnqueue(String attachmentId, AccountList recipients, String title, String text,
			String url, String urlTitle) {
		Set<String> users = new LinkedHashSet<String>();
		Set<String> groups = new LinkedHashSet<String>();
		collectKeys(recipients, users, groups);
		// Every account may have been filtered out as disabled, deleted or blank-keyed. Then
		// nothing is queued and only an info line is logged.
		if (users.isEmpty() && groups.isEmpty()) {
			log.info(String.format("No recipients. AttachmentId: %s. Skip.", attachmentId));
			return;
		}
		ChiwawaAttachment attachment = new ChiwawaAttachment().setAttachmentId(attachmentId);
		attachment.setTitle(title);
		attachment.setText(text);
		// With a null url no button is added, and urlTitle is not used.
		if (url != null) {
			ChiwawaAction action = new ChiwawaAction();
			action.setActionType(ChiwawaAction.ChiwawaActionType.inAppBrowser);
			action.setActionUrl(url);
			action.setAuthType(ChiwawaAction.ChiwawaAuthType.sdb);
			action.setButtonTitle(urlTitle);
			action.setDisplaysIn(ChiwawaAction.ChiwawaDisplaysIn.both);
			attachment.addAction(action);
		}
		ChiwawaMessage message = new ChiwawaMessage();
		// The event ID reuses the attachment ID.
		message.setEventId(attachmentId);
		message.addAttachment(attachment);
		message.setUsers(users);
		message.setGroups(groups);
		message.setToTaskList(false);
		SimpleMessageQueue.instance.enqueue(message);
	}

	private static void collectKeys(AccountList accounts, Set<String> users, Set<String> groups) {
		Map<Integer, String> keys = getExternalKeyMap(accounts);
		for (Account account : accounts.getObjectList()) {
			// trimToNull turns a blank key, such as a user with an empty login ID, into null, so
			// the account is skipped.
			String key = StringUtils.trimToNull(keys.get(account.getId()));
			if (key == null || !isValidAccount(account)) {
				continue;
			}
			(account.getType() == Acct.TYPE_USER ? users : groups).add(key);
		}
	}

	/**
	 * メッセージを JSON にして Chiwawa API へ POST する。失敗はログに出す。
	 */
	static void post(String path, Object message) {
		// An empty API URL drops the message with a warning; it is not retried.
		String url = ChiwawaConfig.getApiUrl();
		if (url.isEmpty()) {
			log.warn("system.message.chiwawa.api-url is not set. Skip.");
			return;
		}
		// Each call opens its own client, which try-with-resources closes afterwards.
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpPost post = new HttpPost(url + path);
			String token = ChiwawaConfig.getApiToken();
			if (!token.isEmpty()) {
				post.setHeader("Authorization", "Bearer " + token);
			}
			post.setEntity(new StringEntity(mapper.writeValueAsString(message), ContentType.APPLICATION_JSON));
			HttpResponse response = client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			// Consumes the response body so the connection is released before the client closes.
			EntityUtils.consumeQuietly(response.getEntity());
			// Any status of 300 or above, redirects included, is only logged; 2xx is silent.
			if (status >= 300) {
				log.warn(String.format("Chiwawa %s returned %d.", url + path, status));
			}
		} catch (Exception e) {
			// Serialization and connection errors alike are logged here and do not reach the queue
			// that called run.
			log.error("failed to send a message to Chiwawa: " + url + path, e);
		}
	}
}
