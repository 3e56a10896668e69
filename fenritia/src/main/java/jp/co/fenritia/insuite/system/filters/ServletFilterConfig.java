/*
 * Serves a filter's init parameters from a map that callers fill with setInitParameter, and
 * returns the servlet context given at construction.
 */
package jp.co.fenritia.insuite.system.filters;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

/**
 * The configuration of a filter that a module sets up in code instead of web.xml.
 */
public class ServletFilterConfig implements FilterConfig {

	private final ServletContext context;
	/**
	 * Keeps insertion order, so getInitParameterNames lists names as first set; setting a name
	 * again replaces its value.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public ServletFilterConfig(ServletContext context) {
		this.context = context;
	}

	public void setInitParameter(String name, String value) {
		parameters.put(name, value);
	}

	public String getFilterName() {
		// Every instance reports the same name, that of its runtime class.
		return getClass().getName();
	}

	public ServletContext getServletContext() {
		return context;
	}

	public String getInitParameter(String name) {
		return parameters.get(name);
	}

	public Enumeration<String> getInitParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}
}
