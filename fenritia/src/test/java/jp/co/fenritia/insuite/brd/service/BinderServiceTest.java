/*
 * Tests creating, loading and deleting binders, the permission check on deletion, sorting by
 * parent, and looking up deleted binders, all against a running test application. The class setup
 * starts the test application and initialises Application once before any test, and the teardown
 * stops it. Each test signs in through TestBinders before creating binders, because creation and
 * deletion act as the signed-in account. Each test deletes what it created in a finally block, so
 * a failed assertion leaves no binder behind for the next test.
 */
package jp.co.fenritia.insuite.brd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderComparator;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A binder created, read and deleted as the binder screen and the Java API do.
 */
public class BinderServiceTest {

	@BeforeClass
	public static void start() throws Exception {
		// Started first, so Application.init runs against the running test application.
		TestApplication.start(2525);
		Application.init(null);
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
	}

	@Test
	public void binderIsCreatedReadAndDeleted() throws Exception {
		TestBinders.signIn("admin");
		Binder binder = TestBinders.create("test binder", "title", "Text", "price", "Number");
		try {
			// Loaded again through the binder factory instead of reusing the object create
			// returned, so the assertions check what was persisted.
			Binder read = BRD.getBinderFactory().loadBinder(binder.getId());
			assertEquals("test binder", read.getName());
			assertEquals("Number", read.getSmartCabinet().getForm(false).findItem("price").getTypeDescriptor());

			// The delete goes through the Java API. A fresh API instance then shows that
			// loadBinder gives null for the removed id.
			new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getBinderManager().deleteBinder(binder.getId());
			assertNull(new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getBinderManager().loadBinder(binder.getId()));
		} finally {
			// Still runs if an assertion fails before the API delete, so the binder is not left
			// behind.
			TestBinders.delete(binder);
		}
	}

	@Test
	public void userWithoutRightsCannotDelete() throws Exception {
		TestBinders.signIn("admin");
		Binder binder = TestBinders.create("admin's binder");
		try {
			// The binder belongs to admin, so switching to another account before calling the
			// service makes this delete one that account has no rights to.
			TestBinders.signIn("tanaka");
			DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
			try {
				// The call must throw. Reaching fail() means the permission check let the delete
				// through.
				BinderService.singleton.delete(db, binder);
				fail();
			} catch (ActionErrorException e) {
				assertEquals("Error.message.accessDenied", e.getKey());
			} finally {
				// The test opened this database session itself, so it closes it whatever the
				// outcome.
				db.close();
			}
		} finally {
			// Signs back in as admin because cleanup has to run as the binder's creator.
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		}
	}

	@Test
	public void bindersUnderTheRootSortByParentEitherWay() throws Exception {
		TestBinders.signIn("admin");
		Binder a = TestBinders.create("binder a");
		Binder b = TestBinders.create("binder b");
		try {
			BinderComparator byParent = new BinderComparator("parent", 1);
			// Checks that the comparison is antisymmetric. For two binders under the same root,
			// compare(a, b) and compare(b, a) must have opposite signs, such as -1 and 1, or both
			// be 0.
			assertEquals(-Integer.signum(byParent.compare(a, b)), Integer.signum(byParent.compare(b, a)));
		} finally {
			TestBinders.delete(a);
			TestBinders.delete(b);
		}
	}

	@Test
	public void aLiveBinderIsNotFoundAmongDeletedOnes() throws Exception {
		TestBinders.signIn("admin");
		Binder binder = TestBinders.create("live binder");
		try {
			assertNotNull(BRD.getBinderDAO().findById(binder.getId()));
			// The plain lookup finds the live binder, while the lookup with the extra argument 1,
			// the one among deleted binders the test name refers to, must give null for the same
			// id.
			assertNull(BRD.getBinderDAO().findById(binder.getId(), Integer.valueOf(1)));
		} finally {
			TestBinders.delete(binder);
		}
	}
}
