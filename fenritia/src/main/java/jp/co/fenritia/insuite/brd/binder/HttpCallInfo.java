/*
 * Serializable holder for the settings of one HTTP call. Each field is written and read only
 * through its own getter and setter pair, which store and return the value as given, with no
 * checks, copies or defaults.
 */
package jp.co.fenritia.insuite.brd.binder;

import java.io.Serializable;

/**
 * HTTP call of a binder notification: method (GET, POST, PUT or DELETE), URL and body templates,
 * headers ("name=value" per line), content type and optional basic authentication.
 */
public class HttpCallInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String method;
	private String url;
	/**
	 * Primitive, so it reads false until set; the username and password are kept whatever this
	 * flag says.
	 */
	private boolean basicAuth;
	private String username;
	private String password;
	private String contentType;
	private String header;
	private String body;

	public String getMethod() {
		return method;
	}

	/**
	 * Any string is stored; nothing here limits it to the four methods named above.
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isBasicAuth() {
		return basicAuth;
	}

	public void setBasicAuth(boolean basicAuth) {
		this.basicAuth = basicAuth;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
