/*
 * Starts the command line tool once the class path it needs is in place. main loads saved answers
 * from .smartdb-tool/defaults under the user home, gets the webapp directory from the
 * hibiki.webapp.home property or a prompt, and addLibraries then adds container jars, the webapp's
 * jars and classes, module jars and custom entries to this class's loader. Only after that is Tool
 * created and run, interactively or for one command, and the defaults that promptFile filled are
 * saved at the end.
 */
package jp.co.fenritia.hibiki.smartdb.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jline.CandidateListCompletionHandler;
import jline.ConsoleReader;
import jline.FileNameCompletor;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.conf.HibikiConfig;
import jp.co.fenritia.insuite.system.utils.ResourceUtil;

/** command line client interface
 * 
 */
public class Main {

	/** default properties */
	public static final Properties defaults = new Properties();
	
	/**
	 * A missing file leaves defaults empty and a read failure only warns, so the tool still
	 * starts.
	 */
	private static void initDefaults() {
		String home = System.getProperty("user.home");
		if (home != null) {
			File dir = new File(home, ".smartdb-tool");
			dir.mkdir();
			File defaultsFile = new File(dir, "defaults");
			if (defaultsFile.exists()) {
				try {
					FileInputStream in = new FileInputStream(defaultsFile);
					try {
						defaults.load(in);
					} finally {
						in.close();
					}
				} catch (Exception ex) {
					System.err.println("WARN: failed to load user default values");
				}
			}
		}
	}
	
	/**
	 * Overwrites the file with every entry in defaults, including values typed at promptFile, so
	 * the next run offers them again.
	 */
	private static void saveDefaults() {
		String home = System.getProperty("user.home");
		if (home != null) {
			File dir = new File(home, ".smartdb-tool");
			dir.mkdir();
			File defaultsFile = new File(dir, "defaults");
			try {
				FileOutputStream out = new FileOutputStream(defaultsFile);
				try {
					defaults.store(out, "default values for the smartdb-tool");
				} finally {
					out.close();
				}
			} catch (Exception ex) {
				System.err.println("WARN: failed to save user default values");
			}
		}
	}
	
	/** prompt for a boolean value, asking again until Y or N is entered.
	 * @param def the preset answer, also returned on error
	 */
	public static boolean promptBoolean(String message,boolean def) {
		try {
			ConsoleReader reader = new ConsoleReader();
			
			reader.printString("* " + message);
			reader.printNewline();
			
			/* preset the default answer */
			reader.putString(def ? "Y" : "N");
			// A null line, as at end of input, returns def; any answer other than Y or N in either
			// case asks again by recursion.
			String s = reader.readLine();
			if (s == null) {
				return def;
			}
			if ("Y".equalsIgnoreCase(s)) {
				return true;
			} else if ("N".equalsIgnoreCase(s)) {
				return false;
			} else {
				return promptBoolean(message,def);
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
			return def;
		}
	}
	
	/**
	 * prompt the user for a file or directory, falling back to the named system property.
	 * If the property is not found, ask the user for it.
	 */
	public static File promptFile(String name,String message) {
		// A set system property wins over the saved default and the prompt and is not stored; e.g.
		// -Dcatalina.home=/opt/tc returns /opt/tc without input.
		String r = System.getProperty(name);
		if (r != null) {
			return new File(r);
		}
		try {
			ConsoleReader reader = new ConsoleReader();
			
			reader.printString("* " + message);
			reader.printNewline();
			
			reader.printString("* " + name + " = ");
			String defaultValue = defaults.getProperty(name);
			if (defaultValue != null && defaultValue.length() > 0) {
				reader.putString(defaultValue);
			} else {
				reader.putString("");
			}
			reader.setCompletionHandler(new CandidateListCompletionHandler());
			reader.addCompletor(new FileNameCompletor());
			String s = reader.readLine();
			// A null line at end of input makes Properties.put throw, which the catch turns into
			// the Please set message.
			defaults.put(name, s);
			return new File(s);
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
			throw new IllegalStateException("Please set " + name);
		}
	}

	/** find the hibiki webapp directory using properties, requesting one if necessary.
	 * 
	 */
	private static File findHibiki() {
		File fhome = promptFile("hibiki.webapp.home", "Specify the Hibiki webapp directory");
		if (!fhome.isDirectory()) {
			throw new IllegalStateException(fhome.getAbsolutePath() + " is not a directory. Please check hibiki.webapp.home");
		}
		return fhome;
	}

	/** find the servlet-api .jar, falling back to a property specified by the user as necessary.
	 * For example, in Apache Tomcat the file is located in an oracular location determined solely by experience
	 * with Tomcat.
	 */
	private static File[] findServletAPI(File hibiki) {
		// Takes the grandparent of the normalized webapp path as the container home, e.g.
		// /opt/tc/webapps/app gives /opt/tc.
		File catHome = hibiki.getAbsoluteFile().toPath().normalize().toFile().getParentFile().getParentFile();
		
		File[] jars = findTomcatServletJars(catHome);
		if (jars != null) {
			return jars;
		}
		// Reached only when the derived home fits no known layout; this second lookup may still
		// give null, which addLibraries reports.
		catHome = promptFile("catalina.home","Specify the Tomcat home directory");
		if (!catHome.isDirectory()) {
			throw new IllegalStateException(catHome.getAbsolutePath() + " is not a directory. Please check catalina.home");
		}
		return findTomcatServletJars(catHome);
	}

	/**
	 * Tries three layouts in order and returns the first match: common/lib/servlet.jar alone, then
	 * the servlet-api and jsp-api pair under lib, then the same pair under common/lib; a pair
	 * needs both files, and null means no match.
	 */
	protected static File[] findTomcatServletJars(File catHome) {
		File jar = new File(catHome,"common/lib/servlet.jar");
		if (jar.exists()) {
			return new File[] { jar };
		}
		
		File jar1 = new File(catHome,"lib/servlet-api.jar");
		File jar2 = new File(catHome,"lib/jsp-api.jar");
		if (jar1.exists() && jar2.exists()) {
			return new File[] { jar1, jar2 };
		}
		
		jar1 = new File(catHome,"common/lib/servlet-api.jar");
		jar2 = new File(catHome,"common/lib/jsp-api.jar");
		if (jar1.exists() && jar2.exists()) {
			return new File[] { jar1, jar2 };
		}
		
		return null;
	}
	
	/**
	 * Filled by getHibikiProperties; findHibikiModuleDirectory reads it directly, relying on
	 * findHibikiXml to have filled it first.
	 */
	private static Properties hibikiProps;
	
	/**
	 * Prefers hibiki.properties from the class path; if it is absent or unreadable the error is
	 * dropped and the application is started with init(null) to supply properties, and only that
	 * failing is fatal.
	 */
	private synchronized static Properties getHibikiProperties() {
		if(hibikiProps != null) {
			return hibikiProps;
		}
		
		try {
			InputStream in = Application.class.getResourceAsStream("/hibiki.properties");
			if (in != null) {
				Properties props = new Properties();
				try {
					props.load(in);
					hibikiProps = props;
				} finally {
					in.close();
				}
				return props;
			}
		} catch (Exception e) {}
		
		try {
			Application.init(null);
			return hibikiProps = Application.getHibikiApplication().getProperties();
		} catch(Exception e) {
			throw new RuntimeException("failed to start Hibiki when trying to read hibiki.properties", e);
		}
	}
	
	public static File findHibikiXml() {
		// Needs hibiki.conf in the properties; without it the null path makes the File constructor
		// throw.
		return new File(getHibikiProperties().getProperty("hibiki.conf"));
	}
	
	private static File findHibikiModuleDirectory() throws Exception {
		HibikiConfig hibikiXml = HibikiConfig.load(findHibikiXml());
		// A module directory set in the config wins; otherwise hibiki.modules is read through
		// ResourceUtil with /var/hibiki/modules passed as the fallback.
		if(hibikiXml.getModuleDirectory() != null) {
			return new File(hibikiXml.getModuleDirectory());
		}
		
		return new File(ResourceUtil.getString(hibikiProps, "hibiki.modules", "/var/hibiki/modules"));
	}
	
	/** bootstrap the classpath using some jar files from servlet containers.
	 * 
	 */
	private static void addLibraries(File hibiki) {
		// Adds in a fixed order: servlet jars, WEB-INF/lib jars, WEB-INF/classes, module jars,
		// custom entries; a URLClassLoader searches URLs in the order added, so earlier ones win
		// for duplicate classes. Missing servlet jars, lib or classes are fatal, while module and
		// custom entry failures only print.
		ClassLoader loader = Main.class.getClassLoader();
		try {
			// addURL is protected, hence the reflection; the loader must be a URLClassLoader or
			// each invoke fails.
			Method addUrl = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			addUrl.setAccessible(true);
			
			File[] f = findServletAPI(hibiki);
			if (f == null) {
				throw new IllegalStateException("cannot find servlet/jsp support jars");
			}
			try {
				for (File j : f) {
					addUrl.invoke(loader, j.toURI().toURL());
				}
			} catch (Exception ex) {
				throw new IllegalStateException("failed to add class files to ClassLoader " + loader + " " + ex);
			}

			File mods = new File(new File(hibiki, "WEB-INF"), "lib");
			if (!mods.exists()) {
				throw new IllegalStateException("cannot find " + mods.getAbsolutePath());
			}
			
			File[] files = mods.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".jar");
				}
			});
			if (files.length > 0) {
				try {
					for (File file : files) {
						addUrl.invoke(loader, file.toURL());
					}
				} catch (Exception ex) {
					throw new IllegalStateException("failed to add jar files to ClassLoader " + loader + " " + ex);
				}
			}
			
			File classes = new File(mods.getParentFile(), "classes");
			if (!classes.isDirectory()) {
				throw new IllegalStateException(classes.getAbsolutePath() + " is not a directory");
			}
			try {
				addUrl.invoke(loader, classes.toURL());
			} catch (Exception ex) {
				throw new IllegalStateException("failed to add class files to ClassLoader " + loader + " " + ex);
			}
			
			try {
				// Loads three expected classes through this class's loader so a wrong directory
				// fails early with one clear message.
				Class.forName("javax.servlet.ServletRequest");
				Class.forName("org.apache.commons.lang.StringUtils");
				Class.forName("jp.co.fenritia.insuite.system.HibikiApplication");
			} catch (ClassNotFoundException ex) {
				throw new IllegalStateException("failed to load class " + ex.getMessage());
			}
			
			try {
				// add also system hibiki modules
				File hibikiMods = findHibikiModuleDirectory();			
				if (hibikiMods != null && hibikiMods.exists()) {
					File[] hibikiModFiles = hibikiMods.listFiles(new FilenameFilter() {
						public boolean accept(File dir, String name) {
							return name.endsWith(".jar");
						}					
					});
					if (hibikiModFiles.length > 0) {
						try {
							for (File file : hibikiModFiles) {
								addUrl.invoke(loader, file.toURL());
							}
						} catch (Exception ex) {
							throw new IllegalStateException("failed to add jar files to ClassLoader " + loader + " " + ex);
						}
					}
				}
			} catch(Exception e) {
				System.err.println("failed to add Hibiki Modules to classpath" + e);
			}
			
			File customClasspath = new File(hibiki, "/.#customclasspath");
			if (customClasspath.exists()) {
				for (File f1 : loadCustomClassPathFile(customClasspath)) {
					try {
						addUrl.invoke(loader, f1.toURL());
					} catch (Exception e) {
						System.err.println("failed to add .#customclasspath entry '" + f1 + "' to ClassLoader " + loader + " " + e);
					}
				}
			}
			
		} catch (NoSuchMethodException ex) {
			throw new IllegalStateException("failed to add to ClassLoader " + ex.getMessage());
		}
	}
	
	/**
	 * Reads one path per line, skips lines starting with #, turns backslashes into slashes and
	 * keeps only existing paths, e.g. C:\lib\x.jar becomes C:/lib/x.jar; a read error prints and
	 * returns what was read so far.
	 */
	private static List<File> loadCustomClassPathFile(File cpFile) {
		List<File> rc = new ArrayList<File>();
		
		FileReader reader = null;
		try {
			reader = new FileReader(cpFile);
			LineNumberReader lr = new LineNumberReader(reader);
			String line = null;
			while ((line = lr.readLine()) != null) {
				if (line.startsWith("#")) {
					continue;
				}
				line = line.replace('\\', '/');
				File f = new File(line);
				if (f.exists()) {
					rc.add(f);
				}
			}
		} catch (IOException ioEx) {
			System.err.println("problem reading " + cpFile + ": " + ioEx);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {}
			}
		}
		return rc;
	}
	
	/** entry point
	 * 
	 * @param argv
	 * @throws Exception
	 */
	public static void main(String[] argv) throws Exception {
		try {
			initDefaults();
			File hibiki = findHibiki();
			addLibraries(hibiki);
			
			Tool t = new Tool();
			t.init();
			// No arguments starts the interactive loop; otherwise argv runs as one command and the
			// application is then terminated, ignoring its errors.
			if (argv.length == 0) {
				t.run();
			} else {
				t.runCommand(argv);
				try {
					Application.terminate();
				} catch (Exception e) {}
			}
		} catch (IllegalStateException ex) {
			System.err.println("ERROR: " + ex.getMessage());
		}
		saveDefaults();
	}
}
