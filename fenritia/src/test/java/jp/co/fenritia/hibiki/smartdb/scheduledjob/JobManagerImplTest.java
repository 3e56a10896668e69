/*
 * Feeds one exported job, given as a JSON object, to JobManagerImpl.saveJobs for a newly created
 * binder. It then loads that binder's jobs through JobDAO and checks that there is exactly one,
 * with the exported name, owned by the binder. The application is started inside the test and
 * stopped at the end of its finally block, after the job rows and the binder have been removed.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobDAO;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import net.sf.json.JSONObject;

import org.junit.Test;

/**
 * A job of another binder's exported definitions (job/jobs.json) saved into a binder as the definitions import
 * does: the job is made, owned by the importing binder.
 */
public class JobManagerImplTest {

	@Test
	public void importedJobIsOwnedByTheImportingBinder() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
		Account admin = TestBinders.signIn("admin");
		// TestBinders.create takes the binder name followed by pairs of item name and item type.
		Binder binder = TestBinders.create("job import test", "title", "Text");
		try {
			// The export carries its own id and the ownerObjectId 10001. The assertions expect the
			// saved job to take the importing binder's id as its owner instead.
			JSONObject exported = JSONObject.fromString("{\"id\":1003,\"name\":\"Delete cancelled orders\","
					+ "\"enabled\":true,\"ownerObjectId\":10001,\"executeThreshold\":0,\"startDelayThreshold\":0,"
					+ "\"noReactionThreshold\":0,\"typeDescriptor\":\"DocumentDeleteJob\",\"props\":{\"sendSuccessMail\":false,"
					+ "\"executorType\":\"updAccount\",\"filterIds\":\"\",\"recipientsTypes\":[\"updAccount\"],"
					+ "\"filterOperator\":0,\"thresholdEnabled\":false,\"sendFailMail\":true}}");
			new JobManagerImpl().saveJobs(Collections.singletonList(exported), binder, admin);

			// Jobs are loaded by the BINDER category and the binder's id. A job stored under any
			// other owner would not be returned, and the size check would fail.
			List<AbstractJob> jobs = JobDAO.loadJobs(AbstractJob.Category.BINDER, binder.getId());
			assertEquals(1, jobs.size());
			assertEquals("Delete cancelled orders", jobs.get(0).getName());
			assertEquals(binder.getId(), jobs.get(0).getOwnerObjectId());
		} finally {
			// Job rows are deleted by owner id before the binder is deleted, so no job still
			// points at it.
			new DatabaseSessionQueryRunner().update("delete from TBL_BRD_JOB where OWNER_OBJECT_ID=?", binder.getId());
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
			TestApplication.stop();
		}
	}
}
