/*
 * Checks that cancelling an upload that replaces a stored file leaves the stored file in place. It
 * does this for both the common UploadUtils and the brd service class, which the helper accepts as
 * an UploadUtils. The class setup starts the test application and initialises Application, and
 * each test signs in to obtain the request session. The shared helper then runs one sequence:
 * store a file, open, save a replacement, open again, and expect only the stored file. The second
 * open, with no save before it, stands for the cancelled edit.
 */
package jp.co.fenritia.insuite.common.uploader;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;

import org.apache.commons.io.FileUtils;
import org.apache.struts.upload.DiskFile;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A single-file target that holds a stored file gets it back when a replacement is uploaded and the edit is
 * cancelled (the next open()).
 */
public class UploadUtilsTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2526);
		Application.init(null);
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
	}

	@Test
	public void cancelledReplacementKeepsTheStoredFile() throws Exception {
		TestBinders.signIn("admin");
		Session session = SessionValidator.getRequestSession();
		assertStoredFileKept(session, new UploadUtils(session, "single"));
	}

	@Test
	public void cancelledReplacementInABinderKeepsTheStoredFile() throws Exception {
		TestBinders.signIn("admin");
		Session session = SessionValidator.getRequestSession();
		// Fully qualified because its simple name matches this package's UploadUtils. The helper's
		// parameter type shows that it extends that class.
		assertStoredFileKept(session, new jp.co.fenritia.insuite.brd.service.UploadUtils(session, "brdsingle"));
	}

	private static void assertStoredFileKept(Session session, UploadUtils uploadUtils) throws Exception {
		// Seeds the target with the stored file stored.txt, whose size of 3 matches the three
		// bytes of "old".
		uploadUtils.putTemporaryFile(new ByteArrayInputStream("old".getBytes(StandardCharsets.UTF_8)), "file1",
				"stored.txt", 3, false, false);
		// The first open starts the edit with the stored file present.
		uploadUtils.open();
		File posted = File.createTempFile("posted", ".txt");
		FileUtils.writeStringToFile(posted, "new", StandardCharsets.UTF_8);
		DiskFile formFile = new DiskFile(posted.getPath());
		formFile.setFileName("new.txt");
		formFile.setFileSize(3);
		// Posts the replacement as a Struts DiskFile over a temporary file. Its size of 3 matches
		// the three bytes of "new".
		uploadUtils.saveToTemporaryFile(session, formFile, "new.txt", 0, 0);
		// Reopening without saving stands for the cancellation. The replacement must be dropped
		// and the stored file kept.
		uploadUtils.open();

		List<TemporaryFile> files = uploadUtils.getTemporaryFiles();
		// A single-file target holds one file, so a second entry would mean both files were kept.
		assertEquals(1, files.size());
		assertEquals("stored.txt", files.get(0).getClientFilename());
	}
}
