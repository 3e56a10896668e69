package jp.co.fenritia.insuite.system.conf;

/**
 * The groupware server (<code>itsukushima/baseUrl</code> of hibiki.xml).
 */
public class ItsukushimaConfig {

	private final String baseUrl;

	ItsukushimaConfig(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * @return the groupware's base URL without a trailing "/", or null if not configured
	 */
	public String getBaseUrl() {
		return baseUrl != null && baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
	}
}
