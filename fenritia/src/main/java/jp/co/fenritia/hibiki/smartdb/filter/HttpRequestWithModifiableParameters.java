/*
 * Wraps a servlet request so that later filters and servlets read parameters from a private copy
 * of the original parameter map. The setters can overwrite or add entries in that copy. Every
 * parameter getter here reads only from the copy, so values set earlier are what downstream code
 * sees.
 */
package jp.co.fenritia.hibiki.smartdb.filter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request wrapper whose parameters start as a copy of the wrapped request's and can be replaced
 * or added.
 */
public class HttpRequestWithModifiableParameters extends HttpServletRequestWrapper {

	private final Map<String, String[]> params;

	public HttpRequestWithModifiableParameters(HttpServletRequest request) {
		super(request);
		// A LinkedHashMap keeps the original parameter order for getParameterNames, and names
		// added later come after the original ones.
		this.params = new LinkedHashMap<String, String[]>(request.getParameterMap());
	}

	public void setParameter(String name, String value) {
		params.put(name, new String[] { value });
	}

	public void setParameter(String name, String[] values) {
		params.put(name, values);
	}

	/**
	 * Each value is stored as its string form; null stays null.
	 */
	public void setParameter(String name, Object[] values) {
		String[] strings = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			strings[i] = (values[i] == null) ? null : values[i].toString();
		}
		params.put(name, strings);
	}

	@Override
	public String getParameter(String name) {
		String[] values = params.get(name);
		// A name mapped to an empty array gives null, the same as a name that is absent.
		return (values == null || values.length == 0) ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		return params.get(name);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(params.keySet());
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// Callers get a read-only view and must use setParameter to change values.
		return Collections.unmodifiableMap(params);
	}
}
