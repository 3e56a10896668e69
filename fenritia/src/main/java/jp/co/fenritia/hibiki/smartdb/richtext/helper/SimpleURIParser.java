/*
 * Splits a relative URL into an action part and an ordered map of query parameters, and builds the
 * string back from them. Before splitting, getUriPath drops a leading contextUrl or baseUrl, so
 * those setters must be called before parse for that to take effect. A successful parse clears the
 * previous action and parameters, while put, setAction and the live map returned by getParamsMap
 * change what compose and getParamsString produce later.
 */
package jp.co.fenritia.hibiki.smartdb.richtext.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * simple URI parser, just do parse and compose
 *
 */
public class SimpleURIParser {
	private static final long serialVersionUID = 1L;
	private static final String UTF8 = "UTF-8";
	/**
	 * Insertion order is kept, so compose writes parameters in the order they were parsed or put.
	 */
	private LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
	private String action;
	private String contextUrl;
	private String baseUrl;

	public SimpleURIParser() {
	}

	public void parse(String url, boolean decodeIt) {
		String uri = getUriPath(url);
		// A null url returns here, before clear(), so the earlier action and parameters stay as
		// they were.
		if (uri == null) {
			return;
		}

		this.clear();
		// Splits only at the first '?', so any later '?' stays in the query; "a.do?x=1&y" gives
		// action "a.do", x="1" and y=null.
		String[] arr = uri.split("\\?", 2);
		String s;
		if (arr.length > 0) {
			action = arr[0];
		}
		if (arr.length > 1) {
			arr = arr[1].split("&");
			for (String item : arr) {
				// With a limit of 2, a value that holds '=' stays whole: "k=a=b" gives key "k" and
				// value "a=b".
				String[] nvPair = item.split("=", 2);
				if (nvPair == null) {
					continue;
				} else {
					if (nvPair.length == 2) {
						if (decodeIt) {
							try {
								s = URLDecoder.decode(nvPair[1], UTF8);
							} catch (UnsupportedEncodingException e) {
								s = nvPair[1];
							}
						} else {
							s = nvPair[1];
						}
						map.put(nvPair[0], s);
					} else {
						// A key with no '=' is stored with a null value, and compose writes it
						// back as a bare key.
						map.put(nvPair[0], null);
					}
				}
			}
		}
	}

	public void clear() {
		action = null;
		map.clear();
	}

	public String compose(boolean encodeIt) {
		StringBuilder sb = new StringBuilder();
		String s;
		int count = 0;
		if (action != null && action.length() > 0) {
			sb.append(action);
		}
		if (map.size() > 0) {
			// The '?' is added whenever there are parameters, even when the action is empty.
			sb.append('?');
		}
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (count > 0) {
				sb.append('&');
			}
			// keys are assumed to be already escaped
			sb.append(entry.getKey());
			if (entry.getValue() != null) {
				if (encodeIt) {
					try {
						// URLEncoder applies form encoding, so a space becomes '+'.
						s = URLEncoder.encode(entry.getValue(), UTF8);
					} catch (UnsupportedEncodingException e) {
						s = entry.getValue();
					}
				} else {
					s = entry.getValue();
				}
				sb.append('=').append(s);
			}
			count++;
		}
		return sb.toString();
	}

	private String getUriPath(String url) {
		String uri;
		if (url == null) {
			return null;
		} else if (url.startsWith("/")) {
			// absolute path
			String path = StringUtils.substringBeforeLast(url, "/") + '/';
			String action = url.substring(path.length());
			// strip the directory part when it matches the context or base url
			if (contextUrl != null && contextUrl.endsWith(path)) {
				uri = action;
			} else if (baseUrl != null && baseUrl.endsWith(path)) {
				uri = action;
			} else {
				uri = url;
			}
		} else if (contextUrl != null && url.startsWith(contextUrl)) {
			// The contextUrl branch also drops one leading '/', unlike the baseUrl branch.
			uri = url.substring(contextUrl.length());
			if (uri.startsWith("/")) {
				uri = uri.substring(1);
			}
		} else if (baseUrl != null && url.startsWith(baseUrl)) {
			uri = url.substring(baseUrl.length());
		} else {
			uri = url;
		}
		return uri;
	}

	/**
	 * Same joining as compose, but without the action, the '?' and any encoding.
	 */
	public String getParamsString() {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (count > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey());
			if (entry.getValue() != null) {
				sb.append('=').append(entry.getValue());
			}
			count++;
		}
		return sb.toString();
	}

	public String get(String key) {
		return map.get(key);
	}

	public String put(String key, String value) {
		return map.put(key, value);
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public int sizeOfParams() {
		return map.size();
	}

	/**
	 * Returns the live map, not a copy, so changes to it show up in later compose calls.
	 */
	public LinkedHashMap<String, String> getParamsMap() {
		return map;
	}


	public String getContextUrl() {
		return contextUrl;
	}


	public void setContextUrl(String contextUrl) {
		this.contextUrl = contextUrl;
	}


	public String getBaseUrl() {
		return baseUrl;
	}


	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}


}
