package jp.co.fenritia.insuite.system.conf;

import jp.co.fenritia.insuite.system.Application;

/**
 * Switches of default.xml that several modules test.
 */
public final class DefaultConfig {

	private DefaultConfig() {
	}

	/**
	 * @return true when the groupware (its accounts and SOAP server) is integrated:
	 *         system.insuite.enable, default false
	 */
	public static boolean isInsuiteEnabled() {
		return Application.getHibikiApplication().getSystemDefault().defaultBoolean("system.insuite.enable", false);
	}

	/**
	 * @return system.debug, default false
	 */
	public static boolean isDebug() {
		return Application.getHibikiApplication().getSystemDefault().defaultBoolean("system.debug", false);
	}
}
