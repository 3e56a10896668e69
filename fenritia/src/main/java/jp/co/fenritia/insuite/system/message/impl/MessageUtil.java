/*
 * Decides which notification methods are usable and which are the defaults, and finds message
 * template files. The valid set is mail plus whatever Chiwawa and HTTP settings enable. The
 * default set is the configured codes filtered by that valid set. getTemplate searches by file
 * name first and location second, and MailImpl calls it for mail subjects and bodies.
 */
package jp.co.fenritia.insuite.system.message.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaConfig;
import jp.co.fenritia.insuite.system.message.impl.http.HttpConfig;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 通知方法の有効・既定の判定。
 */
public class MessageUtil {

	/** 既定の通知方法 (カンマ区切りのコード) */
	private static final String DEFAULT_TYPES_KEY = "system.message.default-types";

	/**
	 * 利用可能な通知方法。メールは常に有効、Chiwawa と HTTP は設定で有効にする。
	 */
	public static Set<MessageType> getValidMessageTypes() {
		// Insertion order puts MAIL first, then CHIWAWA, then HTTP.
		Set<MessageType> types = new LinkedHashSet<MessageType>();
		types.add(MessageType.MAIL);
		if (ChiwawaConfig.isChiwawaEnabled()) {
			types.add(MessageType.CHIWAWA);
		}
		if (HttpConfig.isHttpMessageEnabled()) {
			types.add(MessageType.HTTP);
		}
		return types;
	}

	public static boolean isValidMessageType(String code) {
		MessageType type = MessageType.fromCode(code);
		return type != null && getValidMessageTypes().contains(type);
	}

	/**
	 * 既定の通知方法。設定のうち利用可能なものだけを返す。
	 */
	public static Set<MessageType> getDefaultMessageTypes() {
		// When the key is absent, the default is "mail" alone.
		String codes = Application.getHibikiApplication().getSystemDefault().defaultString(DEFAULT_TYPES_KEY, "mail");
		Set<MessageType> valid = getValidMessageTypes();
		Set<MessageType> types = new LinkedHashSet<MessageType>();
		for (String code : codes.split(",")) {
			MessageType type = MessageType.fromCode(code);
			// Example: "mail,http,fax" with HTTP disabled gives {MAIL}. The unknown "fax" becomes
			// null, which the valid set never contains. The result can be empty if only disabled
			// types are listed.
			if (valid.contains(type)) {
				types.add(type);
			}
		}
		return types;
	}

	public static Set<String> getDefaultMessageTypeStrings() {
		Set<String> codes = new LinkedHashSet<String>();
		for (MessageType type : getDefaultMessageTypes()) {
			codes.add(type.toString());
		}
		return codes;
	}

	public static boolean isDefaultMessageType(MessageType type) {
		return getDefaultMessageTypes().contains(type);
	}

	/**
	 * 画面表示用の通知方法名。
	 */
	public static String getMessageTypeName(MessageType type) {
		return new HibikiMessageTool().get("MessageType." + type, "HBK");
	}

	/**
	 * メッセージテンプレート (Velocity) の本文を返す。見つからなければ null。
	 * <p>
	 * ファイル名は resource_言語.part、resource_システム言語.part、resource.part の順に探す。
	 * 場所は データディレクトリ/custom-templates/種別/、同 mail/、データディレクトリ (バインダ通知のテンプレートは
	 * データディレクトリからの相対パス)、クラスパスの /message-templates/種別/、同 mail/ の順。
	 * Chiwawa 用が無ければメール用を使う。
	 */
	public static String getTemplate(MessageType type, String resource, Locale locale, String part) throws IOException {
		String dataDir = Application.getHibikiApplication().getDataDirectory();
		File custom = new File(dataDir, "custom-templates");
		// The set collapses the first two names when the locale's language equals the system
		// language.
		Set<String> names = new LinkedHashSet<String>();
		// Example: resource "notice", locale ja, system locale en, part "msg" gives notice_ja.msg,
		// then notice_en.msg, then notice.msg.
		names.add(resource + "_" + locale.getLanguage() + "." + part);
		names.add(resource + "_" + Application.getHibikiApplication().getSystemLocale().getLanguage() + "." + part);
		names.add(resource + "." + part);
		// The name is the outer loop, so a more specific name anywhere, even on the classpath,
		// beats a less specific name in the custom directories.
		for (String name : names) {
			// For each name the order is custom-templates/type, then custom-templates/mail, then
			// the data directory itself. Files are read as UTF-8.
			for (File dir : new File[] { new File(custom, type.toString()), new File(custom, "mail"), new File(dataDir) }) {
				File file = new File(dir, name);
				if (file.isFile()) {
					return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
				}
			}
			// Classpath resources are tried after all directories for the same name. For MAIL both
			// paths are the same.
			for (String path : new String[] { "/message-templates/" + type + "/" + name, "/message-templates/mail/" + name }) {
				try (InputStream in = MessageUtil.class.getResourceAsStream(path)) {
					if (in != null) {
						return IOUtils.toString(in, StandardCharsets.UTF_8);
					}
				}
			}
		}
		return null;
	}
}
