package jp.co.fenritia.insuite.common.client;

import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Calls of the groupware's web API.
 */
public final class InsuiteApiUtil {

	private static final Log log = LogFactory.getLog(InsuiteApiUtil.class);

	/** Answers the time of the last account change, as yyyy/MM/dd-HH:mm:ss. */
	public static final String ACCOUNT_LAST_MODIFIED_PATH = "/cgi-bin/custom/account_last_modified.cgi";

	private InsuiteApiUtil() {
	}

	public static String getInsuiteAccountLastModified() {
		return get(ACCOUNT_LAST_MODIFIED_PATH);
	}

	/**
	 * The last account change of one organisation generation.
	 */
	public static String getInsuiteAccountLastModified(int generationId) {
		return get(ACCOUNT_LAST_MODIFIED_PATH + "?msid=" + generationId);
	}

	/**
	 * The trimmed body of a GET on the groupware, or null when the call fails.
	 */
	private static String get(String path) {
		try (CloseableHttpClient client = HttpClients.createSystem()) {
			String base = Application.getHibikiApplication().getConfigurations().getItsukushimaConfig().getBaseUrl();
			HttpResponse response = client.execute(new HttpGet(base + path));
			String body = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || body.isEmpty()) {
				log.warn("groupware API " + path + " answered " + response.getStatusLine());
				return null;
			}
			return body;
		} catch (Exception e) {
			log.error("failed to call groupware API " + path, e);
			return null;
		}
	}
}
