package jp.co.fenritia.insuite.system;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * A module descriptor: a properties file with the module's name, version and build, and the
 * startup classes that ModuleRegistration creates: "components" (class names, each optionally
 * followed by "#" and the method to call once created) and "listeners" (WebApplicationListener
 * classes), separated by commas.
 */
public class ModuleProperties {

	private final Properties properties = new Properties();

	/**
	 * @param resource the path of the descriptor on the class path
	 */
	public ModuleProperties(String resource) throws IOException {
		this(ModuleProperties.class.getClassLoader().getResource(resource), resource);
	}

	ModuleProperties(URL url, String name) throws IOException {
		if (url == null) {
			throw new IOException("module descriptor not found: " + name);
		}
		try (InputStream in = url.openStream()) {
			properties.load(in);
		}
	}

	public String getName() {
		return properties.getProperty("name");
	}

	public String getVersion() {
		return properties.getProperty("version");
	}

	/**
	 * @return the build, or null if the descriptor has none
	 */
	public String getBuild() {
		return StringUtils.trimToNull(properties.getProperty("build"));
	}

	List<String> getComponents() {
		return split("components");
	}

	List<String> getListeners() {
		return split("listeners");
	}

	private List<String> split(String key) {
		String v = properties.getProperty(key);
		return v == null ? Collections.<String>emptyList() : Arrays.asList(StringUtils.split(v, ", \t\r\n"));
	}

	@Override
	public String toString() {
		return getName() + " " + getVersion();
	}
}
