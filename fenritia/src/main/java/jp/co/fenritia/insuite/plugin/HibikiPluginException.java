/*
 * Checked failure of a plugin action, carrying only the underlying cause.
 */
package jp.co.fenritia.insuite.plugin;

/**
 * プラグインの処理の失敗。
 */
public class HibikiPluginException extends Exception {

	private static final long serialVersionUID = 1L;

	public HibikiPluginException(Throwable cause) {
		super(cause);
	}
}
