/*
 * Checks that saving an export definition to the session's working area fails with
 * SmartCabinetException when a directory already occupies the definition's file path. The server
 * starts and admin signs in once per class, and the test makes and deletes its own binder.
 */
package jp.co.fenritia.hibiki.smartdb.docexport.definition;

import java.io.File;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An Excel export definition saved to the session's working copy, as the definitions screen saves it.
 */
public class DocExportDefinitionDAOTest {

	private static Account admin;

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
		admin = TestBinders.signIn("admin");
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
	}

	@Test(expected = SmartCabinetException.class)
	public void saveFailsWhenTheDefinitionFileCannotBeWritten() throws Exception {
		Binder binder = TestBinders.create("doc export save", "title", "Text");
		try {
			DocExportDefinition definition = new DocExportDefinition();
			// The id 1 is part of the file name: the binder id followed by "1" and FILE_SUFFIX, so
			// binder 42 gives "421" plus the suffix.
			definition.setId(1);
			// a directory stands where the definition's file goes
			new File(DocExportDefinitionDAO.normalizeDocExportDirectory(SessionValidator.getRequestSession().getTemporaryDirname()),
					binder.getId() + "1" + DocExportDefinitionDAO.FILE_SUFFIX).mkdirs();
			// The exception from this call passes through the finally to the expected clause,
			// after the binder is deleted.
			DocExportDefinitionDAO.saveDefinitionToSession(definition, binder.getId(), admin);
		} finally {
			TestBinders.delete(binder);
		}
	}
}
