/*
 * Reads the Chiwawa settings from the system default configuration. Each getter looks the
 * configuration up on every call instead of keeping a value.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;

/**
 * Chiwawa 連携の設定 (システム既定値)。
 */
public class ChiwawaConfig {

	private static Configuration config() {
		return Application.getHibikiApplication().getSystemDefault();
	}

	public static boolean isChiwawaEnabled() {
		return config().defaultBoolean("system.message.chiwawa.enable", false);
	}

	/**
	 * true ならグループ宛てをメンバー個人宛てに展開して送る。
	 */
	public static boolean isBreakdownGroup() {
		return config().defaultBoolean("system.message.chiwawa.breakdown-group", false);
	}

	/**
	 * Chiwawa から呼び戻す本システムの URL (末尾の / なし)。
	 */
	public static String getSmartdbContextUrl() {
		// An unset or empty setting falls back to the system's own context URL.
		String url = config().defaultString("system.message.chiwawa.smartdb-context-url", null);
		if (StringUtils.isEmpty(url)) {
			url = Application.getHibikiApplication().getConfigurations().getSystemConfig().getContextUrl();
		}
		return StringUtils.removeEnd(url, "/");
	}

	/** メッセージを送る Chiwawa API の URL (末尾の / なし) */
	static String getApiUrl() {
		// Defaults to "", which makes post skip sending with a warning.
		return StringUtils.removeEnd(config().defaultString("system.message.chiwawa.api-url", ""), "/");
	}

	/** Chiwawa API のアクセストークン */
	static String getApiToken() {
		// An empty token makes post send no Authorization header.
		return config().defaultString("system.message.chiwawa.api-token", "");
	}
}
