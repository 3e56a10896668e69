package jp.co.fenritia.hibiki.smartdb.tool;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * System class loader for Main on Java 9 and later (-Djava.system.class.loader=this class): a URLClassLoader over
 * java.class.path whose parent is the platform loader, as the application class loader was up to Java 8, so that
 * Main is defined here and Main.addLibraries can extend it through addURL.
 */
public class ToolClassLoader extends URLClassLoader {

	public ToolClassLoader(ClassLoader parent) throws MalformedURLException {
		super(classPath(), parent.getParent());
	}

	private static URL[] classPath() throws MalformedURLException {
		String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[entries.length];
		for (int i = 0; i < entries.length; i++) {
			urls[i] = new File(entries[i]).toURI().toURL();
		}
		return urls;
	}
}
