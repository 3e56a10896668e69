/*
 * Checks that FileHistoryAction lets the signed-in account download a document's file only if that
 * account may view the document. The test creates a binder with a text item and a file upload
 * item, then restricts viewing to the document's registrant through the Java API. It saves a
 * document as admin and attaches a temporary file to the document's file upload data through the
 * database layer. download builds a request that carries only the session attribute, and a mapping
 * with the single download forward. A permitted call therefore returns that forward's name, and a
 * denied one throws.
 */
package jp.co.fenritia.insuite.smartcab.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.api.smartdb.SmartdbRole;
import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.form.FileHistoryForm;
import jp.co.fenritia.insuite.smartcab.impl.FileUploadData;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file of a file upload item of a document, downloaded from the document (CABFileHistory.do).
 */
public class FileHistoryActionTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
	}

	@Test
	public void fileOfADocumentIsDownloadedOnlyByAnAccountThatMayViewIt() throws Exception {
		Account admin = TestBinders.signIn("admin");
		Binder binder = TestBinders.create("file history test", "title", "Text", "attachment", "FileUpload");
		try {
			// documents viewable by their registrant only
			SmartdbAPI api = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, admin.getId());
			APIBinder apiBinder = api.getBinderManager().loadBinder(binder.getId());
			// Viewing is limited to the registrant, so the second account, which did not register
			// the document, must be denied.
			apiBinder.setDocumentViewableRoles(List.of(SmartdbRole.DOC_REG_ACCOUNT));
			api.getBinderManager().saveBinder(apiBinder);
			DocumentManager dm = api.getDocumentManager();
			APIDocument doc = dm.newDocument(binder.getId());
			doc.setText("title", "plan");
			dm.saveDocument(doc);
			// a file uploaded to the item (as FileUploadItem leaves it in the data), then the document saved
			SmartDatabaseImpl database = (SmartDatabaseImpl) binder.getSmartCabinet().getDatabase();
			// Loads the record through the database layer, so the file data changed below belongs
			// to the stored document rather than to the API object.
			DataRecord record = database.get(doc.getRecordId(), admin, null);
			FileUploadData data = (FileUploadData) record.getData(binder.getSmartCabinet().getForm().findItem("attachment"));
			File file = File.createTempFile("plan", ".txt");
			file.deleteOnExit();
			data.setCurrentFileData(FileUploadData.CURRENT_DATA_TEMP, 1, file.getAbsolutePath(), "plan.txt", admin);
			// The dirty flag is set so the changed file data is part of what update saves.
			data.setDirtyFlag(true);
			database.update(record, admin);

			FileHistoryForm form = new FileHistoryForm();
			// The form identifies the file upload data by its id and by the cabinet it belongs to;
			// that is all the action is given.
			form.setId(data.getId());
			form.setCabinetId(binder.getSmartCabinet().getId());
			// Admin, the registrant, gets the download forward.
			assertEquals("download", download(form));
			TestBinders.signIn("tanaka");
			try {
				// Same form, now as the second account. Reaching fail() would mean the view check
				// was skipped.
				download(form);
				fail();
			} catch (ActionErrorException e) {
				assertEquals("Error.message.accessDenied", e.getKey());
			}
		} finally {
			// Signs back in as admin because cleanup has to run as the binder's creator.
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		}
	}

	/** The forward of the download of the latest version as the signed-in account. */
	private String download(FileHistoryForm form) throws Exception {
		// The session is read from the thread at call time, so the result depends on the account
		// that signed in last.
		Session session = SessionValidator.getRequestSession();
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> m.getName().equals("getAttribute") && Session.class.getName().equals(args[0]) ? session : null);
		ActionMapping mapping = new ActionMapping();
		// The forward's path is never followed; only the forward's name is returned.
		mapping.addForwardConfig(new ActionForward("download", "/BRDFileDownload.do", false));
		// The response is null, so this path must not write to it.
		return new FileHistoryAction().execute(mapping, form, request, null).getName();
	}
}
