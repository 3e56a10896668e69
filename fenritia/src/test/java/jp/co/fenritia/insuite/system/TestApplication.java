/*
 * Starts and stops the framework around a test; start first ends any instance still running, and
 * stop deletes the temporary data directory that start made.
 */
package jp.co.fenritia.insuite.system;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * Starts the framework for a test with src/test/resources/hibiki-test/hibiki.xml, a new data
 * directory and the given SMTP port.
 */
public final class TestApplication {

	private TestApplication() {
	}

	public static Application start(int smtpPort) throws Exception {
		Application.terminate();
		System.setProperty("hibiki.conf", new File(TestApplication.class.getResource("/hibiki-test/hibiki.xml").toURI()).getPath());
		System.setProperty("hibiki.test.data", Files.createTempDirectory("hibiki-test").toString());
		System.setProperty("hibiki.test.smtp.port", String.valueOf(smtpPort));
		Application.init1();
		return Application.getHibikiApplication();
	}

	public static void stop() {
		Application.terminate();
		System.clearProperty("hibiki.conf");
		// clearProperty returns the removed value, which is the temporary directory's path;
		// deleteQuietly then removes that directory with its contents and ignores any failure.
		FileUtils.deleteQuietly(new File(System.clearProperty("hibiki.test.data")));
	}
}
