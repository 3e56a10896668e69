/*
 * Keeps contributions by point name, in the order they arrive, and tells each point's listeners of
 * each one. Contributions from class-path resources and from later calls both go through
 * addExtensionProperty, and one lock on the registry guards both maps.
 */
package jp.co.fenritia.insuite.system.plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All contributions to extension points. The modules' contributions are read from every
 * {@value #RESOURCE} on the class path, one "extension-point = value[;attributes]" a line (a
 * point may be named on several lines, # starts a comment); modules add more at start-up.
 */
public class ExtensionPropertyRegistry {

	private static final Log log = LogFactory.getLog(ExtensionPropertyRegistry.class);

	public static final String RESOURCE = "extension-points.properties";

	private final Map<String, List<ExtensionProperty>> properties = new LinkedHashMap<String, List<ExtensionProperty>>();
	private final Map<String, List<ExtensionPointListener>> listeners = new LinkedHashMap<String, List<ExtensionPointListener>>();

	public ExtensionPropertyRegistry() {
		try {
			// getResources finds the file in every jar and directory the class loader sees, so
			// each module may ship its own.
			Enumeration<URL> urls = ExtensionPropertyRegistry.class.getClassLoader().getResources(RESOURCE);
			while (urls.hasMoreElements()) {
				load(urls.nextElement());
			}
		} catch (IOException e) {
			// A malformed line is not caught here: its IllegalArgumentException leaves the
			// constructor unwrapped.
			throw new IllegalStateException("failed to read " + RESOURCE, e);
		}
	}

	public void load(URL url) throws IOException {
		try (InputStream in = url.openStream();
				BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				// "com.A = com.B;kind=x" gives point "com.A", value "com.B" and attributes
				// "kind=x", with the URL kept as contributor. A line without '=' has an empty
				// value, which ExtensionProperty refuses.
				String value = StringUtils.substringAfter(line, "=");
				addExtensionProperty(new ExtensionProperty(StringUtils.substringBefore(line, "="), url.toString(),
						StringUtils.substringBefore(value, ";"), StringUtils.substringAfter(value, ";")));
			}
		}
	}

	public void addExtensionProperty(ExtensionProperty p) {
		List<ExtensionPointListener> toTell;
		synchronized (this) {
			List<ExtensionProperty> list = properties.get(p.getExtensionPoint());
			if (list == null) {
				list = new ArrayList<ExtensionProperty>();
				properties.put(p.getExtensionPoint(), list);
			}
			list.add(p);
			// The append and the copy happen under the same lock as addListener's add and
			// snapshot, so each listener hears of p exactly once: either here or from
			// addListener's replay.
			toTell = new ArrayList<ExtensionPointListener>(listeners(p.getExtensionPoint()));
		}
		log.debug("extension " + p);
		// Listeners are called outside the lock, so a listener may call back into the registry.
		for (ExtensionPointListener l : toTell) {
			l.extensionWasAdded(p);
		}
	}

	/**
	 * @return the contributions to the extension point in the order they were made; empty when
	 *         there are none
	 */
	public synchronized List<ExtensionProperty> getProperties(String extensionPoint) {
		List<ExtensionProperty> list = properties.get(extensionPoint);
		// A copy, so callers may change or keep it while contributions are added.
		return (list == null) ? new ArrayList<ExtensionProperty>() : new ArrayList<ExtensionProperty>(list);
	}

	public void addListener(ExtensionPointListener listener, String extensionPoint) {
		List<ExtensionProperty> existing;
		synchronized (this) {
			listeners(extensionPoint).add(listener);
			existing = getProperties(extensionPoint);
		}
		for (ExtensionProperty p : existing) {
			listener.extensionWasAdded(p);
		}
	}

	/**
	 * The caller must hold the lock; an empty list is made and stored on first use.
	 */
	private List<ExtensionPointListener> listeners(String extensionPoint) {
		List<ExtensionPointListener> list = listeners.get(extensionPoint);
		if (list == null) {
			list = new ArrayList<ExtensionPointListener>();
			listeners.put(extensionPoint, list);
		}
		return list;
	}
}
