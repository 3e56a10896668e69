package jp.co.fenritia.hibiki.smartdb.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.APIItemDataMap;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBinder;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIForm;
import jp.co.fenritia.hibiki.smartdb.background.bean.CSVExportBean;
import jp.co.fenritia.hibiki.smartdb.background.bean.CSVFileBean;
import jp.co.fenritia.hibiki.smartdb.background.service.CSVExportService;
import jp.co.fenritia.hibiki.smartdb.background.struts.CSVExportManagementAction;
import jp.co.fenritia.hibiki.smartdb.background.struts.CSVExportManagementForm;
import jp.co.fenritia.hibiki.smartdb.csv.CSVForm;
import jp.co.fenritia.hibiki.smartdb.csv.background.CSVService;
import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeLayoutBlock;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.impl.DataRecordSetDumper;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.csv.CSVWriter;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A CSV export of a view queued as the CSV screen does in background mode (the test configuration turns
 * hibiki.brd.background.csvExport.backgroundEnable on), written by the job watcher's worker and listed with its file
 * as the CSV export management screen lists it.
 */
public class CSVExportBackgroundTest {

	private static Binder binder;

	private static Account admin;

	private static JobManager jobs;

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
		admin = TestBinders.signIn("admin");
		binder = TestBinders.create("background csv test", "title", "Text");
		// as the web application starts it (a test runs stand-alone, where the module start leaves it out)
		jobs = new JobManager();
		jobs.init(false);
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			jobs.terminate();
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		} finally {
			TestApplication.stop();
		}
	}

	@Test
	public void queuedExportIsWrittenInTheBackground() throws Exception {
		assertTrue(CSVExportService.isBackground());
		queueExport();
		CSVExportBean job = waitForLatestJob();
		assertNotNull(job);
		assertEquals(JobManager.OperationStatus.COMPLETED.intValue(), job.getStatus());
		List<CSVFileBean> files = new CSVExportService().getCSVFiles(Collections.singletonList(job.getJobId())).get(job.getJobId());
		assertEquals(1, files.size());
		String csv = FileUtils.readFileToString(new File(files.get(0).getPath()), StandardCharsets.UTF_8);
		assertTrue(csv, csv.contains("apple") && csv.contains("pear"));
	}

	@Test
	public void resumedJobCopiesTheRowsOfItsPartFileUnchanged() throws Exception {
		// a finished page's part file as the export writes it, with values that CSV quotes
		File part = File.createTempFile("main_", ".csv_part_1");
		try (Writer out = new OutputStreamWriter(new FileOutputStream(part), StandardCharsets.UTF_8)) {
			new CSVWriter(out).writeLine("apple, pear", "say \"hi\"", "two\nlines", "");
		}
		StringWriter resumed = new StringWriter();
		assertTrue(DataRecordSetDumper.readFromPartFile(part.getPath(), new CSVWriter(resumed), "UTF-8"));
		assertEquals(FileUtils.readFileToString(part, StandardCharsets.UTF_8), resumed.toString());
		part.delete();
	}

	@Test
	public void jobFoundLockedRunsOnceItsLockIsFree() throws Exception {
		// the watcher skips its passes while its stop file exists, so the job's lock is taken before it sees the job
		File stop = new File(Application.getHibikiApplication().getDataDirectory(), "background/stop");
		stop.getParentFile().mkdirs();
		stop.createNewFile();
		ReadWriteLock lock;
		try {
			queueExport();
			lock = Application.getHibikiApplication().getLockManager().getLock("BACKGROUND_JOB_" + latestJob().getJobId(), false, 180);
			assertTrue(lock.tryLock());
		} finally {
			stop.delete();
		}
		Thread.sleep(3000); // a few passes of the watcher (one a second) find the job locked
		lock.unlock();
		assertEquals(JobManager.OperationStatus.COMPLETED.intValue(), waitForLatestJob().getStatus());
	}

	@Test
	public void exportFileIsDownloadedOnlyByTheJobsAccount() throws Exception {
		queueExport();
		CSVExportBean job = waitForLatestJob();
		CSVFileBean file = new CSVExportService().getCSVFiles(Collections.singletonList(job.getJobId())).get(job.getJobId()).get(0);
		assertNull(download(admin, job, file));
		Account yamada = Application.getHibikiApplication().getAccountManager().findByLoginId("yamada");
		assertEquals("filedown_error", download(yamada, job, file));
	}

	@Test
	public void zipOfAllBlocksLeavesOutTheListBlockWhileExtraFilesAreOff() throws Exception {
		Binder list = TestBinders.create("background csv list test", "title", "Text");
		try {
			// as the form designer adds a list block with one text item (the binder's "CSV export of extra files" is off)
			SmartForm form = list.getSmartCabinet().getForm();
			ListTypeLayoutBlock block = new ListTypeLayoutBlock(form);
			block.setId(form.getNextBlockId());
			block.setColumns(1);
			block.setContainerItemId(form.getNextItemId());
			FormItem item = form.getFactory().createFormItem(form, block, "Text");
			item.setId(form.getNextItemId());
			item.setHandle("line");
			item.setTitle("line");
			item.setPropertiesOnCommit();
			block.insertItem(0, item, 1, 1);
			form.getBlockList().addBlock(block);
			BinderService.requireMemberTable(list, form);
			new ServerAPIBinder(list).saveForm(new ServerAPIForm(form));
			DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, admin.getId()).getDocumentManager();
			ServerAPIDocument doc = (ServerAPIDocument) dm.newDocument(list.getId());
			doc.setText("title", "order");
			APIItemDataMap row = doc.createDefaultItemRowValues(String.valueOf(block.getId()));
			row.setText("line", "pen");
			doc.setListOfItemRowValues(String.valueOf(block.getId()), Collections.singletonList(row));
			dm.saveDocument(doc);

			// the documents the document list found, exported as one ZIP of all blocks without a view, as the
			// background CSV screen posts it
			CSVForm csv = new CSVForm();
			csv.setBinderId(list.getId());
			csv.setCharset("UTF-8");
			List<String> params = Arrays.asList("selectedTypes", "all", "selectedBlocks", "0", "title", "all blocks export");
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
						int i = params.indexOf(args != null && args.length > 0 ? args[0] : null);
						return m.getName().equals("getParameter") && i >= 0 && i % 2 == 0 ? params.get(i + 1) : null;
					});
			CSVService.getInstance().insert(csv, admin, request, Collections.singletonList(doc.getRecordId()), list);
			CSVExportBean job = waitForLatestJob(list);
			assertEquals(JobManager.OperationStatus.COMPLETED.intValue(), job.getStatus());
			CSVFileBean file = new CSVExportService().getCSVFiles(Collections.singletonList(job.getJobId())).get(job.getJobId()).get(0);
			List<String> entries = new ArrayList<String>();
			try (ZipFile zip = new ZipFile(file.getPath())) {
				zip.stream().forEach(e -> entries.add(e.getName()));
			}
			assertEquals(entries.toString(), 1, entries.size());
			assertTrue(entries.toString(), entries.get(0).startsWith("main_"));
		} finally {
			TestBinders.signIn("admin");
			TestBinders.delete(list);
		}
	}

	/** The forward of the management screen's download of the job's file as the account, null when the file is sent. */
	private String download(Account account, CSVExportBean job, CSVFileBean file) throws Exception {
		CSVExportManagementForm form = new CSVExportManagementForm();
		form.setJobId(job.getJobId());
		form.setFilePath(file.getPath());
		form.setFileName(file.getFileName());
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("filedown_error", "/error.vm", false));
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> m.getName().equals("getAttribute") && Account.class.getName().equals(args[0]) ? account : null);
		ServletOutputStream out = new ServletOutputStream() {
			@Override
			public void write(int b) {
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		};
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, m, args) -> m.getName().equals("getOutputStream") ? out : null);
		ActionForward forward = new CSVExportManagementAction().fileDownload(mapping, form, request, response);
		return forward == null ? null : forward.getName();
	}

	/** Queues an export of a view of two new documents, as the background CSV screen posts it. */
	private void queueExport() throws Exception {
		DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, admin.getId()).getDocumentManager();
		for (String title : new String[] { "apple", "pear" }) {
			APIDocument doc = dm.newDocument(binder.getId());
			doc.setText("title", title);
			dm.saveDocument(doc);
		}
		SmartCabinet cabinet = binder.getSmartCabinet();
		TableViewFactory views = cabinet.getManager().getTableViewFactory();
		TableView view = views.create(cabinet);
		view.setName("titles");
		view.setDisplay(true);
		TableViewColumn column = view.createNewColumn();
		column.setFormItem(cabinet.getForm(false).findItem("title"));
		view.getColumnList().add(column);
		views.save(view, admin);
		int viewId = views.getNormalGroupVisibleViews(cabinet, admin).get(0).getId();

		// the export form as the background CSV screen posts it
		CSVForm form = new CSVForm();
		form.setBinderId(binder.getId());
		form.setViewId(viewId);
		form.setCharset("UTF-8");
		List<String> params = Arrays.asList("viewId", String.valueOf(viewId), "selectedTypes", "mainForm",
				"selectedBlocks", "0", "title", "titles export");
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					int i = params.indexOf(args != null && args.length > 0 ? args[0] : null);
					return m.getName().equals("getParameter") && i >= 0 && i % 2 == 0 ? params.get(i + 1) : null;
				});
		CSVService.getInstance().insert(form, admin, request, (List<Long>) null, binder);
	}

	/** The newest export job of the test binder. */
	private CSVExportBean latestJob() throws Exception {
		return latestJob(binder);
	}

	/** The newest export job of the binder. */
	private CSVExportBean latestJob(Binder binder) throws Exception {
		JobCriteria criteria = new JobCriteria();
		criteria.setAccountId(admin.getId());
		CSVExportBean job = null;
		for (CSVExportBean b : new CSVExportService().getOperationList(criteria)) {
			if (b.getBinderId() == binder.getId() && (job == null || b.getJobId() > job.getJobId())) {
				job = b;
			}
		}
		return job;
	}

	/** The newest export job of the test binder once it is completed, or as it is after a minute. */
	private CSVExportBean waitForLatestJob() throws Exception {
		return waitForLatestJob(binder);
	}

	/** The newest export job of the binder once it is completed, or as it is after a minute. */
	private CSVExportBean waitForLatestJob(Binder binder) throws Exception {
		CSVExportBean job = latestJob(binder);
		for (int i = 0; i < 60 && (job == null || job.getStatus() != JobManager.OperationStatus.COMPLETED.intValue()); i++) {
			Thread.sleep(1000);
			job = latestJob(binder);
		}
		return job;
	}
}
