/*
 * Reads from the system default configuration whether HTTP notifications are on (off by default)
 * and the timeout.
 */
package jp.co.fenritia.insuite.system.message.impl.http;

import jp.co.fenritia.insuite.system.Application;

/**
 * HTTP 呼び出しによる通知の設定。
 */
public class HttpConfig {

	public static boolean isHttpMessageEnabled() {
		return Application.getHibikiApplication().getSystemDefault().defaultBoolean("system.message.http.enable", false);
	}

	/** 接続・読み込みのタイムアウト (ミリ秒) */
	static int getTimeout() {
		// HttpMessage.run uses this one value for both the connect and the socket timeout.
		return Application.getHibikiApplication().getSystemDefault().defaultInt("system.message.http.timeout", 30000);
	}
}
