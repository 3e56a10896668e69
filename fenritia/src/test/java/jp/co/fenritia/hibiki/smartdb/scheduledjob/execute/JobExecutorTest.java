/*
 * Creates a binder with two documents and a filter named "all", builds a DocumentUpdateJob from
 * parameters given through a fake request, saves the job, queues it, and runs one dequeue pass of
 * the JobExecutor singleton. It then checks that the execute record is finished and successful,
 * and that the title of both documents is now "done". The executor's private thread pool is
 * replaced with a single-thread pool, so the test can shut the pool down and wait for the job to
 * end before it checks anything. The application starts and stops inside the test, and the finally
 * block removes the execute records, the job and the binder.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.execute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.AbstractJob;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobExecuteRecord;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobFactory;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobExecuteRecordDAO;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.Test;

/**
 * A document update job of a binder, saved from the job definition screen's parameters, queued by
 * hand and run by the job executor as its loop runs a queued job.
 */
public class JobExecutorTest {

	@Test
	public void queuedUpdateJobUpdatesDocumentsAndWritesRecord() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
		Account admin = TestBinders.signIn("admin");
		Binder binder = TestBinders.create("job test", "title", "Text", "price", "Number");
		Long jobId = null;
		try {
			// Documents are written through the server-side API as account 1000000. Each record id
			// is kept so that every document can be reloaded after the job runs.
			DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getDocumentManager();
			long[] ids = new long[2];
			for (int i = 0; i < 2; i++) {
				APIDocument doc = dm.newDocument(binder.getId());
				doc.setText("title", "t" + i);
				dm.saveDocument(doc);
				ids[i] = doc.getRecordId();
			}
			SmartCabinet cabinet = binder.getSmartCabinet();
			// The filter is saved without setting any condition. The job selects documents through
			// this filter, and the assertions expect both documents to be updated.
			DataFilter filter = cabinet.getManager().getDataFilterFactory().create(cabinet);
			filter.setName("all");
			cabinet.getManager().getDataFilterFactory().save(filter, admin);

			// as JobDefinitionAction.save does with the screen's parameters
			Map<String, String> params = new HashMap<String, String>();
			params.put("job.id", "0");
			params.put("job.name", "update titles");
			params.put("job.enabled", "true");
			params.put("job.ownerObjectId", String.valueOf(binder.getId()));
			params.put("job.executorType", "updAccount");
			params.put("filterOperator", "1");
			params.put("selectedFilters", String.valueOf(filter.getId()));
			// The items JSON names the title item by its form id and gives the value it is set to.
			params.put("DocumentUpdateJob.itemsJson", "[{\"itemId\":" + cabinet.getForm(false).findItem("title").getId()
					+ ",\"value\":\"done\"}]");
			AbstractJob job = JobFactory.newJob("DocumentUpdateJob");
			// The proxy request answers getParameter from the map, and answers getParameterValues
			// with a one-element array when the key is present. Any other method, or a key that is
			// absent, gives null.
			job.parseHttpParameters((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> m.getName().equals("getParameter")
							? params.get(args[0]) : m.getName().equals("getParameterValues") && params.containsKey(args[0])
									? new String[] { params.get(args[0]) } : null));
			// validate returns a list of problems, so an empty list means the parsed parameters
			// make a complete job.
			assertTrue(job.validate().isEmpty());
			assertTrue(JobDAO.saveJob(job, admin));
			// The id is taken from the stored job, which is the first entry of the binder's job
			// list.
			jobId = JobDAO.loadJobs(job.getCategory(), binder.getId()).get(0).getId();

			// one pass of the daemon's loop; the daemon itself would wait for the fail-over lock that
			// a running server holds
			JobExecutor executor = JobExecutor.getInstance();
			// Replacing threadPool through reflection gives the executor a pool that this test
			// owns. Shutting that pool down and awaiting its termination then waits for the queued
			// job's run to end.
			Field pool = JobExecutor.class.getDeclaredField("threadPool");
			pool.setAccessible(true);
			pool.set(executor, Executors.newSingleThreadExecutor());
			Method dequeueAndExecute = JobExecutor.class.getDeclaredMethod("dequeueAndExecute");
			dequeueAndExecute.setAccessible(true);
			// The job is queued before the pass so that dequeueAndExecute has something to take.
			JobQueue.enqueue(jobId, admin);
			dequeueAndExecute.invoke(executor);
			((ExecutorService) pool.get(executor)).shutdown();
			// If the pool has not terminated within 60 seconds, the test fails here instead of
			// reading a record that may be incomplete.
			assertTrue(((ExecutorService) pool.get(executor)).awaitTermination(60, TimeUnit.SECONDS));

			// ScalarHandler returns the first row's ID in whatever numeric type the driver uses,
			// so the value is cast to Number before longValue.
			long recordId = ((Number) new DatabaseSessionQueryRunner().query(
					"select ID from TBL_BRD_JOB_EXECUTE_RECORD where JOB_ID=?", new ScalarHandler<Object>(), jobId)).longValue();
			JobExecuteRecord record = JobExecuteRecordDAO.loadById(recordId);
			assertEquals(JobExecuteRecord.ExecuteStatus.FINISHED, record.getStatus());
			assertEquals(JobExecuteRecord.ExecuteResult.SUCCESS, record.getResultCode());
			// Each saved document is reloaded by its record id, so a document the filter missed
			// would still show "t0" or "t1".
			for (long id : ids) {
				assertEquals("done", dm.loadDocument(binder.getId(), id).getText("title"));
			}
		} finally {
			// jobId stays null if setup failed before the job was saved, and in that case there
			// are no job rows to delete.
			if (jobId != null) {
				DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
				q.update("delete from TBL_BRD_JOB_EXECUTE_RECORD where JOB_ID=?", jobId);
				q.update("delete from TBL_BRD_JOB where ID=?", jobId);
			}
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
			TestApplication.stop();
		}
	}
}
