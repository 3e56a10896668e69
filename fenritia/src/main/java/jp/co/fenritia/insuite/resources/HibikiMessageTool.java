/*
 * Reads message texts through CustomResources, so custom overrides apply. The bundle defaults to
 * HBK. When no locale was given, the request locale is resolved anew on each call. Every get
 * overload ends in get(Locale, String, String, Object...).
 */
package jp.co.fenritia.insuite.resources;

import java.util.Locale;

import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.struts.util.MessageResources;

/**
 * メッセージリソース (カスタムリソースを含む) からテキストを取る。Velocity テンプレートでも使う。
 * ロケールを指定せずに作ったものは、呼ばれた時点のリクエストのロケールを使う。
 * 見つからないキーは null を返す (呼び出し側が null を見て既定の文言を使う)。
 */
public class HibikiMessageTool {

	/** バンドル省略時のバンドル */
	private static final String DEFAULT_BUNDLE = "HBK";

	/**
	 * Null means use the request locale current at each call.
	 */
	private final Locale locale;

	public HibikiMessageTool() {
		this(null);
	}

	public HibikiMessageTool(Locale locale) {
		this.locale = locale;
	}

	private Locale getLocale() {
		return locale != null ? locale : SessionValidator.getRequestLocale();
	}

	public MessageResources getMessageResources() {
		return getMessageResources(DEFAULT_BUNDLE);
	}

	public MessageResources getMessageResources(String bundle) {
		return CustomResources.getInstance().getMessageResources(bundle);
	}

	public String get(String key) {
		return get(getLocale(), key, DEFAULT_BUNDLE, (Object[]) null);
	}

	public String get(String key, String bundle) {
		return get(getLocale(), key, bundle, (Object[]) null);
	}

	public String get(String key, String bundle, Object... args) {
		return get(getLocale(), key, bundle, args);
	}

	public String get(Locale locale, String key) {
		return get(locale, key, DEFAULT_BUNDLE, (Object[]) null);
	}

	public String get(Locale locale, String key, String bundle) {
		return get(locale, key, bundle, (Object[]) null);
	}

	public String get(Locale locale, String key, String bundle, Object... args) {
		MessageResources resources = getMessageResources(bundle);
		// Null args use the plain lookup. get(key, bundle, args) called with no varargs passes an
		// empty array, not null, and so takes the formatting lookup.
		return args == null ? resources.getMessage(locale, key) : resources.getMessage(locale, key, args);
	}
}
