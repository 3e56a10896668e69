package jp.co.fenritia.hibiki.smartdb.tool;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line tool's start: the servlet API jars of the Tomcat that holds the webapp.
 */
public class MainTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void webappNamedWithoutAParentGoesOnToTheTomcatHome() throws Exception {
		File tomcat = folder.newFolder("tomcat");
		File servlet = new File(folder.newFolder("tomcat", "lib"), "servlet-api.jar");
		File jsp = new File(servlet.getParentFile(), "jsp-api.jar");
		servlet.createNewFile();
		jsp.createNewFile();
		// the Tomcat home as the tool's prompt takes it, when none is found above the webapp
		String old = System.setProperty("catalina.home", tomcat.getPath());
		try {
			Method m = Main.class.getDeclaredMethod("findServletAPI", File.class);
			m.setAccessible(true);
			// as typed in the Tomcat's webapps directory
			assertArrayEquals(new File[] { servlet, jsp }, (File[]) m.invoke(null, new File("hibiki")));
		} finally {
			if (old == null) {
				System.clearProperty("catalina.home");
			} else {
				System.setProperty("catalina.home", old);
			}
		}
	}
}
