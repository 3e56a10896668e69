/*
 * Builds a new process definition in memory with one approval-route activity set to route 7,
 * places that activity between the start and end activities, and saves the definition as a drafted
 * revision. It then reads TBL_SAC_ROUTE_PROCESS directly to check that the stored revision's id is
 * linked to route 7. The test application is started once before the class and stopped after it,
 * so every test in the class shares one running instance.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import static org.junit.Assert.assertEquals;

import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A process with an approval-route step, saved as the process editor saves it, is linked to its
 * route under its own definition id (the link a start from a document looks the route up by).
 */
public class RouteProcessLinkTest {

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
	public void savedRevisionIsLinkedToItsRoute() throws Exception {
		Account admin = TestBinders.signIn("admin");
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		// createLatestRevisionCopy(-1) yields a new definition, and loadFacade wraps it for
		// editing. Every change below stays in memory until saveAsDraftedRevision stores it.
		WfProcessDefinitionFacade process = man.loadFacade(man.createLatestRevisionCopy(-1));
		process.setTitle("route step");
		process.setPhoneticTitle("route step");
		WfActivityDefinition<WfActivity_SanctionRoute> step = process.addActivity(1, WfActivity_SanctionRoute.class);
		step.getIndividualActivity().setRouteId(7);
		// The two arrows make the route step the only path from start to end.
		process.putArrow(process.getStartActivity(), step);
		process.putArrow(step, process.getEndActivity());
		man.saveAsDraftedRevision(process, admin);
		// The id is read back from the stored draft, found by the process number, because the link
		// row is keyed by the saved revision's id.
		long id = man.loadDraftedRevision(process.getNumber()).getId();
		try {
			// Only an undeleted link row (DEL_FLAG=0) counts. If no row exists, route is null and
			// intValue throws, so the test fails with an exception rather than an assertion
			// message.
			Number route = new DatabaseSessionQueryRunner().query(
					"select ROUTE_ID from TBL_SAC_ROUTE_PROCESS where PROCESS_ID=? and DEL_FLAG=0",
					new ScalarHandler<Number>(), id);
			assertEquals(7, route.intValue());
		} finally {
			// The drafted definition is deleted even when the check fails, so later runs do not
			// find it.
			man.delete(id, admin);
		}
	}
}
