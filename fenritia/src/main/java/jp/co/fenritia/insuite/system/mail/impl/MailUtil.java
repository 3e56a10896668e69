/*
 * Resolves mail recipients and merges Velocity template strings. getRecipients turns an account
 * list and loose addresses into a deduplicated send list. getRecipientCount and MailImpl both rely
 * on it, so the count matches what is sent. merge evaluates templates on one shared engine that is
 * configured once when the class loads.
 */
package jp.co.fenritia.insuite.system.mail.impl;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.CommonsLogLogChute;

/**
 * メール宛先とメッセージテンプレートの処理。
 */
public class MailUtil {

	/** 文字列テンプレートを展開するエンジン */
	private static final VelocityEngine engine = new VelocityEngine();
	static {
		// Velocity's own log messages go through commons-logging.
		engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, CommonsLogLogChute.class.getName());
		engine.init();
	}

	/**
	 * 1 件のメールアドレス (user@domain) として正しくなければ AddressException。
	 */
	public static void validateMailAddress(String address) throws AddressException {
		// Strict parsing, so a bare name or a list of several addresses throws.
		new InternetAddress(address, true);
	}

	/**
	 * 1 通の通知で送れる宛先数の上限 (system.mail.max-recipients)。
	 */
	public static int getMaximimumRecipientCountSetting() {
		return Application.getHibikiApplication().getSystemDefault().defaultInt("system.mail.max-recipients", 1000);
	}

	/**
	 * 実際に送る宛先の数。グループはユーザに展開し、重複は 1 件と数える。
	 */
	public static int getRecipientCount(Account sender, boolean sendMyself, AccountList recipients, String[] customRecipients) {
		// Builds the full list just to count it, so groups are expanded and disabled, deleted and
		// duplicate accounts are left out as when sending.
		return getRecipients(sender, sendMyself, recipients, customRecipients).size();
	}

	/**
	 * 宛先一覧: ユーザアカウント (停止・削除を除く) と、アカウント以外の宛先アドレス。
	 */
	static List<Object> getRecipients(Account sender, boolean sendMyself, AccountList recipients, String[] customRecipients) {
		List<Object> result = new ArrayList<Object>();
		if (recipients != null) {
			AccountList users;
			try {
				// The null argument is passed to getDirectorySubAccount as is; any failure becomes
				// an unchecked exception.
				users = recipients.getDirectorySubAccount(null);
			} catch (Exception e) {
				throw new IllegalStateException("failed to expand recipients", e);
			}
			Set<Integer> ids = new LinkedHashSet<Integer>();
			for (Account account : users.getObjectList()) {
				// When sendMyself is false, sender must not be null, since its id is read for
				// every account.
				if (account.getStatus() == Acct.STATUS_DISABLED || account.getStatus() == Acct.STATUS_DELETED || !sendMyself && account.getId() == sender.getId()) {
					continue;
				}
				// Deduplication is by account id, and the first occurrence keeps its place in the
				// order.
				if (ids.add(account.getId())) {
					result.add(account);
				}
			}
		}
		if (customRecipients != null) {
			Set<String> addresses = new LinkedHashSet<String>();
			for (String address : customRecipients) {
				if (StringUtils.isNotBlank(address)) {
					addresses.add(address.trim());
				}
			}
			result.addAll(addresses);
		}
		return result;
	}

	/**
	 * Velocity テンプレート文字列を parameter で展開する。template が null なら null。
	 */
	public static String getTemplatedMessageFromString(String template, Map<String, Object> parameter) {
		if (template == null) {
			return null;
		}
		// The map is copied so the caller's map is not changed by the merge.
		return merge(template, new VelocityContext(new HashMap<String, Object>(parameter)));
	}

	static String merge(String template, VelocityContext ctx) {
		StringWriter writer = new StringWriter();
		// "message" is only the log tag Velocity uses when reporting errors in this template.
		engine.evaluate(ctx, writer, "message", template);
		return writer.toString();
	}
}
