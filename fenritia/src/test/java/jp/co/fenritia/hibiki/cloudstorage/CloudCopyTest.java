/*
 * Checks that AzureStorageDAO uploads a file, reports it as existing and downloads the same bytes
 * again. Setup starts the test application and makes a temporary directory. If nothing answers on
 * local port 10000, it starts an azurite-blob process storing under that directory and waits up to
 * 30 seconds for it. Teardown stops only a process it started, deletes the directory and then
 * stops the application.
 */
package jp.co.fenritia.hibiki.cloudstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An attachment's file copied to the cloud storage of azure.xml (Azurite, that bin/services.sh starts, or else this
 * test) as the upload queue watcher copies it, and read back under the id the document then keeps.
 */
public class CloudCopyTest {

	private static Process azurite;

	private static Path dir;

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
		dir = Files.createTempDirectory("cloud-test");
		if (!answers()) {
			azurite = new ProcessBuilder(new File("../target/azurite/node_modules/.bin/azurite-blob").getAbsolutePath(),
					"--blobHost", "localhost", "--blobPort", "10000", "--location", dir.resolve("azurite").toString(),
					"--skipApiVersionCheck", "--loose", "--disableTelemetry").inheritIO().start();
			for (int i = 0; i < 30 && !answers(); i++) {
				Thread.sleep(1000);
			}
		}
	}

	/**
	 * Any HTTP answer counts as up, whatever its status; only a failed connection or read gives
	 * false.
	 */
	private static boolean answers() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:10000/").openConnection();
			c.getResponseCode();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			if (azurite != null) {
				azurite.destroy();
			}
			// deleteQuietly swallows failures, so teardown always goes on to the application stop.
			FileUtils.deleteQuietly(dir.toFile());
		} finally {
			TestApplication.stop();
		}
	}

	@Test
	public void copiedFileComesBack() throws Exception {
		AzureStorageDAO dao = new AzureStorageDAO();
		assertTrue(dao.isValid());
		Path file = dir.resolve("file_1_1_1_1.dat");
		// The nanoTime suffix gives each run different contents, so a blob left over from an
		// earlier run cannot make the comparison pass.
		Files.write(file, ("invoice " + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
		String id = dao.upload(file);
		assertTrue(id, id.endsWith(".dat") && dao.exists(id));
		Path back = dao.download(id, dir.resolve("back/" + id));
		assertEquals(new String(Files.readAllBytes(file), StandardCharsets.UTF_8),
				new String(Files.readAllBytes(back), StandardCharsets.UTF_8));
	}
}
