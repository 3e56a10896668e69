/*
 * A queued HTTP call built through setters. When run it opens a client, applies the timeout, the
 * headers, optional Basic auth and a body for POST or PUT. It then executes the request and logs
 * the status. Any Exception is caught and logged inside run.
 */
package jp.co.fenritia.insuite.system.message.impl.http;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * バインダ通知の HTTP 呼び出し。SimpleMessageQueue から送信される。
 */
public class HttpMessage implements Runnable {

	private static final Log log = LogFactory.getLog(HttpMessage.class);

	public enum Method {
		GET, POST, PUT, DELETE
	}

	private final String url;
	/**
	 * POST unless setMethod changes it.
	 */
	private Method method = Method.POST;
	private Map<String, String> header;
	private String contentType;
	private String body;
	private boolean basicAuth;
	private String username;
	private String password;

	public HttpMessage(String url) {
		this.url = url;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public void setHeader(Map<String, String> header) {
		this.header = header;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setBasicAuth(boolean basicAuth) {
		this.basicAuth = basicAuth;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public void run() {
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			int timeout = HttpConfig.getTimeout();
			// The enum name is used as the HTTP verb, so GET stays "GET".
			RequestBuilder builder = RequestBuilder.create(method.name()).setUri(url)
					.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
			if (header != null) {
				for (Map.Entry<String, String> e : header.entrySet()) {
					// Headers are added, not replaced. A map entry and a later header of the same
					// name are both sent.
					builder.addHeader(e.getKey(), e.getValue());
				}
			}
			if (basicAuth) {
				// A null part becomes empty, so user "a" with no password gives the credential
				// "a:".
				String credential = (username == null ? "" : username) + ":" + (password == null ? "" : password);
				builder.addHeader("Authorization", "Basic " + Base64.encodeBase64String(credential.getBytes(StandardCharsets.UTF_8)));
			}
			// A body is sent only with POST or PUT; for GET or DELETE it is ignored.
			if (body != null && (method == Method.POST || method == Method.PUT)) {
				// A null or empty content type means text/plain in UTF-8. Otherwise the type is
				// parsed, and a parse error is caught and logged below.
				ContentType type = contentType == null || contentType.isEmpty()
						? ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8) : ContentType.parse(contentType);
				// A parsed type without a charset gets UTF-8, so "application/json" is sent as
				// application/json; charset=UTF-8.
				if (type.getCharset() == null) {
					type = type.withCharset(StandardCharsets.UTF_8);
				}
				builder.setEntity(new StringEntity(body, type));
			}
			HttpUriRequest request = builder.build();
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// Consumes the response body so the connection is released.
			EntityUtils.consumeQuietly(response.getEntity());
			// 4xx and 5xx are logged as warnings; anything lower is logged at debug level.
			if (status >= 400) {
				log.warn(String.format("http-call %s %s returned %d.", method, url, status));
			} else {
				log.debug(String.format("http-call %s %s returned %d.", method, url, status));
			}
		} catch (Exception e) {
			// The error is logged, not rethrown, so it does not leave run.
			log.error(String.format("http-call %s %s failed.", method, url), e);
		}
	}
}
