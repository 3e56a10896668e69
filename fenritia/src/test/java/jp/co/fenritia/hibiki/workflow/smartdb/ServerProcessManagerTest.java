/*
 * Exercises the workflow engine end to end and in parts. build makes a process definition in
 * memory, and define saves it as a draft and opens it. Processes are then started, worked and
 * cleaned up through the server-side ProcessManager, the REST and SOAP helpers and the Struts
 * actions, with requests and responses faked by dynamic proxies. Tests that wait on the engine
 * poll and close the thread-local Hibernate session each round, so every read sees the process
 * anew. They end by aborting, purging and deleting what they made. Other tests build steps and
 * started activities in memory to check route, history and comment-request rules without running a
 * process.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.api.workflow.ActivityInstance;
import jp.co.fenritia.hibiki.api.workflow.ProcessInstance;
import jp.co.fenritia.hibiki.api.workflow.ProcessManager;
import jp.co.fenritia.hibiki.api.workflow.ProcessPriority;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.soap.ProcessManagerWebService;
import jp.co.fenritia.hibiki.soap.workflow.ProcessStatus;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.instance.AskedForComment;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalChangeDiffInfo;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.ActivityValidationException;
import jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryResult;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryUtils;
import jp.co.fenritia.hibiki.workflow.search.StartedProcessQueryFinder;
import jp.co.fenritia.hibiki.workflow.struts.PageBean;
import jp.co.fenritia.hibiki.workflow.util.InvalidParametersException;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.util.SearchCondition;
import jp.co.fenritia.hibiki.workflow.util.WfAccountUtil;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.FilterCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;
import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import net.sf.json.JSONObject;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A one-task process defined and opened as the process editor does, then started and executed
 * through the Java API as the REST process and activity resources do.
 */
public class ServerProcessManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
	}

	/** A new process: start, a task of yamada's (with the button "OK" if button), end. */
	private static WfProcessDefinitionFacade build(Account admin, boolean button) throws Exception {
		// Each call makes a new definition that is not yet saved. Callers either store it or, like
		// taskWithoutButtonCannotBeOpened, only try to open it.
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinitionFacade process = man.loadFacade(man.createLatestRevisionCopy(-1));
		// the basic settings that opening requires
		process.setTitle("one task");
		process.setPhoneticTitle("one task");
		// The given account is put in all three roles, so it may administer the process, manage
		// its instances and start it.
		for (ProcessDefinitionRole role : new ProcessDefinitionRole[] { ProcessDefinitionRole.ADMIN,
				ProcessDefinitionRole.INSTANCE_ADMIN, ProcessDefinitionRole.STARTER }) {
			process.setAccountList(role, new AccountList(new int[] { admin.getId() }));
		}
		process.setMessageTypes(Collections.singleton(MessageType.MAIL));
		WfActivityDefinition<WfActivity_SimpleTask> task = process.addActivity(1, WfActivity_SimpleTask.class);
		task.setTitle("check");
		// The task's first participant entry gets account 1000011 as its only principal, given as
		// a string id.
		task.getIndividualActivity().getParticipantList().get(0).setPrincipalAccountIds(new String[] { "1000011" });
		// Without a handle button the task cannot be opened, which taskWithoutButtonCannotBeOpened
		// relies on.
		if (button) {
			task.getIndividualActivity().addHandleButton("OK", null, null);
		}
		// The two arrows make the task the only path from start to end.
		process.putArrow(process.getStartActivity(), task);
		process.putArrow(task, process.getEndActivity());
		return process;
	}

	/** The process saved as a draft and opened, as the editor's commit and publish do. */
	private static WfProcessDefinitionFacade define(Account admin) throws Exception {
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinitionFacade process = build(admin, true);
		// The draft is saved and then loaded again, so the facade that is opened and saved as the
		// latest revision stands over the stored draft rather than the in-memory one.
		man.saveAsDraftedRevision(process, admin);
		process = man.loadFacade(man.loadDraftedRevision(process.getNumber()));
		process.setOpenStatus(WfProcessDefinition.OpenStatus.OPENED);
		man.saveAsLatestRevision(process, admin);
		return process;
	}

	@Test(timeout = 60000)
	public void startedTaskIsExecutedByItsPrincipalAndTheProcessFinishes() throws Exception {
		Account admin = TestBinders.signIn("admin");
		WfProcessDefinitionFacade process = define(admin);
		// Processes are started as account 1000000, which build placed in the starter role.
		ProcessManager pm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getProcessManager();
		// a priority, kept as a property of the started process
		ProcessInstance started = pm.startProcess(process.getNumber(), "please check", "comment",
				pm.newStartProcessOptions().setPriority(ProcessPriority.HIGH));
		try {
			// the task reaches yamada's worklist of this process once the process has started
			Account yamadaAccount = TestBinders.signIn("yamada");
			ProcessManager yamada = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000011).getProcessManager();
			List<ActivityInstance> worklist;
			// The task reaches the worklist asynchronously, so the loop waits in 100 ms steps. It
			// closes the thread-local session each round so the next read is not answered from the
			// old session. The 60-second test timeout bounds the wait.
			do {
				Thread.sleep(100);
				Workflow.closeThreadLocalHibernateSession();
				worklist = yamada.getWorklist(yamada.getProcessDefinition(process.getNumber()), 0, null);
			} while (worklist.isEmpty());
			assertEquals(1, worklist.size());
			assertEquals("check", worklist.get(0).getDefinition().getTitle());
			assertEquals(started.getId(), worklist.get(0).getProcessInstance().getId());
			// the one waiting activity, as the starter's regain button looks it up (the process has properties)
			assertEquals(worklist.get(0).getId(), ProcessUtil.getWaitingActivity(started.getId()).getId().longValue());

			// The principal presses the OK button that build added, with the comment "done" that
			// the done list must show later.
			yamada.fireButtonClickEventAsPrincipal(worklist.get(0), "OK", "done", 1);
			ProcessStatus status;
			do {
				Thread.sleep(100);
				// each request reads the process anew
				Workflow.closeThreadLocalHibernateSession();
				status = pm.getProcessInstance(started.getId()).getStatus();
			} while (status == ProcessStatus.WORKING);
			assertEquals(ProcessStatus.FINISHED, status);

			// yamada's done list, searched as WorkflowListAction.my_done does, shows the comment
			SearchCondition cond = new SearchCondition();
			cond.putValue("executingTypeCode", "");
			ProcessQueryResult done;
			// The session is closed in finally so its connection is released even if the search
			// throws.
			DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
			try {
				done = ProcessQueryUtils.convertToStartedExecutingRowQueryFinder(yamadaAccount, cond,
						new SortBean("tbl_wf_iexec.iexec_exec_date", 0), new PageBean()).search(db);
			} finally {
				db.close();
			}
			// The done list's id list and object list run in parallel, so the task's index in the
			// first finds its row in the second. An index of -1 would make get throw.
			int row = done.getIdListResult().indexOf(worklist.get(0).getId());
			assertEquals("done", ((WfStartedExecutingRow) done.getObjectListResult().get(row)).getComment());
		} finally {
			// Admin is signed in again because the body left account 1000011 signed in, and the
			// purge and delete run as admin.
			TestBinders.signIn("admin");
			pm.purgeFinishedProcesses(Collections.singletonList(started.getId()));
			new WfProcessDefinitionManager().delete(process.getProcessDefinition(), admin);
			Workflow.closeThreadLocalHibernateSession();
		}
	}

	@Test(timeout = 60000)
	public void restProcessListGivesOnePageWhenPerIsGiven() throws Exception {
		Account admin = TestBinders.signIn("admin");
		WfProcessDefinitionFacade process = define(admin);
		ProcessManager pm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getProcessManager();
		// Two processes are started so that one page of size one is smaller than the whole list.
		ProcessInstance first = pm.startProcess(process.getNumber(), "first", "comment", pm.newStartProcessOptions());
		ProcessInstance second = pm.startProcess(process.getNumber(), "second", "comment", pm.newStartProcessOptions());
		try {
			// Asks for page 2 with one process per page, which must hold exactly one process.
			// Other processes in the database can also be listed, so the whole list is only
			// checked for at least two.
			assertEquals(1, jp.co.fenritia.hibiki.rest.v1.util.ProcessUtil.selectProcesses(null, 2, 1).size());
			// without page and per the whole list
			assertTrue(jp.co.fenritia.hibiki.rest.v1.util.ProcessUtil.selectProcesses(null, 0, 0).size() >= 2);
		} finally {
			for (ProcessInstance started : new ProcessInstance[] { first, second }) {
				// Both processes are still running, so each one is aborted before the pair is
				// purged.
				pm.abortProcess(pm.getProcessInstance(started.getId()), "done");
			}
			Workflow.closeThreadLocalHibernateSession();
			pm.purgeFinishedProcesses(java.util.Arrays.asList(first.getId(), second.getId()));
			new WfProcessDefinitionManager().delete(process.getProcessDefinition(), admin);
			Workflow.closeThreadLocalHibernateSession();
		}
	}

	@Test(timeout = 60000)
	public void restStartedProcessesSortByStatus() throws Exception {
		Account admin = TestBinders.signIn("admin");
		WfProcessDefinitionFacade process = define(admin);
		ProcessManager pm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getProcessManager();
		ProcessInstance started = pm.startProcess(process.getNumber(), "sorted", "comment", pm.newStartProcessOptions());
		try {
			// The sort key "Status:ASC" must be accepted. Other started processes may exist, so
			// the check is only a total count of at least one.
			assertTrue(jp.co.fenritia.hibiki.rest.v1.util.ProcessUtil.searchStartedApplication("Status:ASC", 1,
					null, null, null, null, null, null, null, null, null).getTotalCount() >= 1);
		} finally {
			pm.abortProcess(pm.getProcessInstance(started.getId()), "done");
			Workflow.closeThreadLocalHibernateSession();
			pm.purgeFinishedProcesses(Collections.singletonList(started.getId()));
			new WfProcessDefinitionManager().delete(process.getProcessDefinition(), admin);
			Workflow.closeThreadLocalHibernateSession();
		}
	}

	@Test(timeout = 60000)
	public void searchWithAnActivityStartDateRangeListsOnlyProcessesWhoseActivityStartedInIt() throws Exception {
		Account admin = TestBinders.signIn("admin");
		WfProcessDefinitionFacade process = define(admin);
		ProcessManager pm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getProcessManager();
		ProcessInstance started = pm.startProcess(process.getNumber(), "arrived", "comment", pm.newStartProcessOptions());
		try {
			ProcessManager yamada = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000011).getProcessManager();
			// The loop waits until the task is on the worklist, so its activity has a start date
			// to search by.
			do {
				Thread.sleep(100);
				Workflow.closeThreadLocalHibernateSession();
			} while (yamada.getWorklist(yamada.getProcessDefinition(process.getNumber()), 0, null).isEmpty());
			// day is one day in milliseconds. The first window runs from now - day to now + day
			// and holds a task started at about now. The second runs from now + day to now + 2 *
			// day, which starts after any task started so far.
			long day = 24 * 60 * 60 * 1000L;
			long now = System.currentTimeMillis();
			DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
			try {
				// its task started today, not tomorrow
				assertEquals(Collections.singletonList(started.getId()), new StartedProcessQueryFinder()
						.withProcessDefinitionNumbers(process.getNumber())
						.withActivityStartDateRange(DateUtil.serializeDate(new Date(now - day)), DateUtil.serializeDate(new Date(now + day)))
						.searchIds(db));
				assertTrue(new StartedProcessQueryFinder().withProcessDefinitionNumbers(process.getNumber())
						.withActivityStartDateRange(DateUtil.serializeDate(new Date(now + day)), DateUtil.serializeDate(new Date(now + 2 * day)))
						.searchIds(db).isEmpty());
			} finally {
				db.close();
			}
		} finally {
			pm.abortProcess(pm.getProcessInstance(started.getId()), "done");
			Workflow.closeThreadLocalHibernateSession();
			pm.purgeFinishedProcesses(Collections.singletonList(started.getId()));
			new WfProcessDefinitionManager().delete(process.getProcessDefinition(), admin);
			Workflow.closeThreadLocalHibernateSession();
		}
	}

	@Test
	public void taskWithoutButtonCannotBeOpened() throws Exception {
		try {
			// Opening validates the activities. A task with no handle button throws
			// ActivityValidationException before fail() is reached.
			build(TestBinders.signIn("admin"), false).setOpenStatus(WfProcessDefinition.OpenStatus.OPENED);
			fail();
		} catch (ActivityValidationException e) {
			// The detail error holds the invalid parameters, and the first one names the missing
			// handleButton.
			InvalidParametersException detail = (InvalidParametersException) e.getDetailError();
			assertEquals("handleButton", detail.getInvalidParameters().get(0).getParameterName());
			// the holder of the errors has no message of its own, and can be logged
			assertNull(detail.getMessage());
		}
	}

	@Test
	public void startConditionMessageIsAnsweredOnceEscaped() throws Exception {
		Account admin = TestBinders.signIn("admin");
		Binder binder = TestBinders.create("start condition", "status", "Text");
		WfProcessDefinitionFacade process = null;
		try {
			// The document is saved with status "draft" so there is a document to ask about. The
			// filter below matches no document, this one included.
			DocumentManager dm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, admin.getId()).getDocumentManager();
			APIDocument doc = dm.newDocument(binder.getId());
			doc.setText("status", "draft");
			dm.saveDocument(doc);
			// a filter of no records joined by OR, which no document matches
			SmartCabinet cabinet = binder.getSmartCabinet();
			DataFilter filter = cabinet.getManager().getDataFilterFactory().create(cabinet);
			filter.setName("none");
			filter.setCondition(DataFilterImpl.COND_OR);
			cabinet.getManager().getDataFilterFactory().save(filter, admin);

			// the process linked to the binder with that start condition, as ProcessBasicInfoAction sets it
			WfProcessDefinitionManager man = new WfProcessDefinitionManager();
			process = build(admin, true);
			WfProcessDefinitionSmartDB binderInfo = new WfProcessDefinitionSmartDB();
			process.setBinderInfo(binderInfo);
			// The binder info links the process to the binder, names doc01 as the variable that
			// carries the document, and uses the status item as the title item.
			binderInfo.getIndividualSmartDB().setBinderId(binder.getId());
			binderInfo.getIndividualSmartDB().setTargetPVarName("doc01");
			binderInfo.getIndividualSmartDB().setTitleItemId(cabinet.getForm(false).findItem("status").getId());
			// With the start condition on, the process checks the document against the given
			// filter ids. This filter matches nothing, so the answer carries the start message.
			binderInfo.getIndividualSmartDB().setUseStartCondition(true);
			FilterCondition condition = new FilterCondition();
			condition.setFilterId(new int[] { filter.getId() });
			binderInfo.getIndividualSmartDB().setStartCondition(condition);
			// The message holds markup so that the test can see it come back escaped.
			binderInfo.getIndividualSmartDB().setStartMessage("Set <b>ready</b> first");
			man.saveAsDraftedRevision(process, admin);
			process = man.loadFacade(man.loadDraftedRevision(process.getNumber()));
			process.setOpenStatus(WfProcessDefinition.OpenStatus.OPENED);
			man.saveAsLatestRevision(process, admin);

			// the document page asks before it starts the process
			WorkflowDocumentForm form = new WorkflowDocumentForm();
			form.setBinderId(binder.getId());
			form.setRecordId(doc.getRecordId());
			String number = String.valueOf(process.getNumber());
			// The fake request answers only getParameter("startProcessNo"), with the process
			// number. The fake response hands out the one PrintWriter whose text is then parsed as
			// JSON.
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletRequest.class },
					(proxy, m, args) -> m.getName().equals("getParameter") && "startProcessNo".equals(args[0]) ? number : null);
			StringWriter out = new StringWriter();
			PrintWriter writer = new PrintWriter(out);
			HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletResponse.class }, (proxy, m, args) -> m.getName().equals("getWriter") ? writer : null);
			// The mapping is null because the answer is read only from what the action writes to
			// the response.
			new WorkflowDocumentAction().checkProcessStartCondition(null, form, request, response);
			JSONObject json = JSONObject.fromObject(out.toString());
			// match is false because the document does not meet the filter.
			assertEquals(false, json.get("match"));
			// one message, escaped (json-lib's put had added the escaped one beside the first)
			assertEquals("Set &lt;b&gt;ready&lt;/b&gt; first", json.get("message"));
		} finally {
			TestBinders.signIn("admin");
			if (process != null) {
				new WfProcessDefinitionManager().delete(process.getProcessDefinition(), admin);
			}
			Workflow.closeThreadLocalHibernateSession();
			TestBinders.delete(binder);
		}
	}

	@Test
	public void stepStoredWithoutOperationTypeIsASanctionWhenItsFirstButtonSaysSo() throws Exception {
		// The step gets two handle buttons with the actions APPROVE and REJECT. Once operationType
		// is gone, the first button's action is what decides the step's type.
		ActivityStep step = new ActivityStep("manager");
		step.addHandleButton("決裁", "", "APPROVE");
		step.addHandleButton("差戻し", "", "REJECT");
		// as stored before the operation type was kept
		Map<String, Object> bean = step.toBean();
		bean.remove("operationType");
		ActivityStep stored = new ActivityStep();
		// fromBean rebuilds the step from the map. With no operationType key, the first button's
		// APPROVE must give SANCTION.
		stored.fromBean(bean);
		assertEquals(ActivityStep.OperationType.SANCTION, stored.getOperationType());
	}

	@Test
	public void worklistOfNoneIsEmpty() throws Exception {
		Account admin = TestBinders.signIn("admin");
		try {
			ProcessManager pm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, admin.getId()).getProcessManager();
			// With both arguments 0, the worklist is expected to be an empty list, not null and
			// not an exception.
			assertEquals(0, pm.getWorklist(0, 0).size());
		} finally {
			Workflow.closeThreadLocalHibernateSession();
		}
	}

	@Test
	public void soapWorklistOfNoneIsEmpty() throws Exception {
		Account admin = TestBinders.signIn("admin");
		try {
			// The SOAP service takes the account id as its first argument and must return an empty
			// list for the same arguments.
			assertEquals(0, new ProcessManagerWebService().getWorklist(admin.getId(), 0, 0).size());
		} finally {
			Workflow.closeThreadLocalHibernateSession();
		}
	}

	@Test
	public void soapWorklistFromOffsetPastTheEndIsEmpty() throws Exception {
		Account admin = TestBinders.signIn("admin");
		try {
			// An offset far past the end, with a null limit, must give an empty list rather than
			// an error.
			assertEquals(0, new ProcessManagerWebService().getWorklist(admin.getId(), 1000000, null).size());
		} finally {
			Workflow.closeThreadLocalHibernateSession();
		}
	}

	@Test
	public void proxySettingSavedAgainUnchanged() throws Exception {
		TestBinders.signIn("admin");
		ProcessManager pm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getProcessManager();
		// Builds a proxy setting for account 1000011, with account 1000012 as its only proxy,
		// saved by account 1000000.
		jp.co.fenritia.hibiki.api.workflow.ProxySetting setting = pm.newProxySetting(SmartdbAPI.getAccount(1000011));
		setting.setEnabled(true);
		setting.setProxies(Collections.singletonList(SmartdbAPI.getAccount(1000012)));
		pm.saveProxySetting(setting);
		try {
			// nothing changed: the stored setting stays as it is
			pm.saveProxySetting(pm.getProxySetting(setting.getId()));
			assertEquals(1000000, pm.getProxySetting(setting.getId()).getUpdAccount().getId());
		} finally {
			// The setting is deleted even if the check fails.
			pm.deleteProxySetting(setting.getId());
		}
	}

	@Test(timeout = 60000)
	public void applyAgainShowsOnlyTheStartersOwnProcess() throws Exception {
		Account admin = TestBinders.signIn("admin");
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinitionFacade process = build(admin, true);
		// yamada may start the process too
		process.setAccountList(ProcessDefinitionRole.STARTER, new AccountList(new int[] { admin.getId(), 1000011 }));
		man.saveAsDraftedRevision(process, admin);
		process = man.loadFacade(man.loadDraftedRevision(process.getNumber()));
		process.setOpenStatus(WfProcessDefinition.OpenStatus.OPENED);
		man.saveAsLatestRevision(process, admin);
		ProcessManager pm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getProcessManager();
		ProcessInstance started = pm.startProcess(process.getNumber(), "admin's own", "comment", pm.newStartProcessOptions());
		try {
			// the start screen opened with admin's process to apply again, as its footer links it
			Account[] viewer = { admin };
			java.util.Map<String, Object> attributes = new java.util.HashMap<String, Object>();
			// The proxy keeps setAttribute values in a map and answers getAttribute from it,
			// except that the Account attribute gives the current viewer. Every other method
			// returns null.
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
						if (m.getName().equals("setAttribute")) {
							attributes.put((String) args[0], args[1]);
						} else if (m.getName().equals("getAttribute")) {
							return Account.class.getName().equals(args[0]) ? viewer[0] : attributes.get(args[0]);
						}
						return null;
					});
			jp.co.fenritia.hibiki.workflow.struts.StartConfirmForm form = new jp.co.fenritia.hibiki.workflow.struts.StartConfirmForm();
			form.setNumber(process.getNumber());
			form.setProcessId(started.getId());
			// findForward returns null, so the action's forward is dropped and only the request
			// attributes are checked.
			org.apache.struts.action.ActionMapping mapping = new org.apache.struts.action.ActionMapping() {
				@Override
				public org.apache.struts.action.ActionForward findForward(String name) {
					return null;
				}
			};
			new jp.co.fenritia.hibiki.workflow.struts.StartConfirmAction().show(mapping, form, request, null);
			// The action sets processInstance for a viewer who started that process.
			assertEquals("admin's own", ((ProcessInstance) attributes.get("processInstance")).getTitle());
			// yamada, who may start the process too, does not see admin's
			viewer[0] = TestBinders.signIn("yamada");
			// The attributes are cleared so that a processInstance left from the first call cannot
			// satisfy the null check.
			attributes.clear();
			new jp.co.fenritia.hibiki.workflow.struts.StartConfirmAction().show(mapping, form, request, null);
			assertNull(attributes.get("processInstance"));
		} finally {
			TestBinders.signIn("admin");
			pm.abortProcess(pm.getProcessInstance(started.getId()), "done");
			Workflow.closeThreadLocalHibernateSession();
			pm.purgeFinishedProcesses(Collections.singletonList(started.getId()));
			man.delete(process.getProcessDefinition(), admin);
			Workflow.closeThreadLocalHibernateSession();
		}
	}

	@Test
	public void historyRowOfALaterStepShowsItsOwnApprover() throws Exception {
		TestBinders.signIn("admin");
		Account suzuki = WfAccountUtil.getAccountInstance(1000012);
		Account tanaka = WfAccountUtil.getAccountInstance(1000013);
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinitionFacade process = man.loadFacade(man.createLatestRevisionCopy(-1));
		// The route activity exists only in memory. Its steps are set on a started activity that
		// is never saved.
		WfActivityDefinition<WfActivity_SanctionRoute> definition = process.addActivity(1, WfActivity_SanctionRoute.class);
		WfActivity_SanctionRoute route = definition.getIndividualActivity();
		WfStartedActivity activity = new WfStartedActivity();
		activity.setDefinition(definition);
		// a first step of yamada and suzuki (rows 0 and 1), then a step of tanaka (row 2)
		String date = DateUtil.serializeDate();
		ActivityStep first = new ActivityStep("first");
		first.setId(1);
		first.setStartDate(date);
		first.setStartRowNumber(0);
		// The first step holds two principals in group 2000011, on rows 0 and 1.
		first.addPp(2000011, new PrincipalAndProxy(WfAccountUtil.getAccountInstance(1000011), null));
		first.addPp(2000011, new PrincipalAndProxy(suzuki, null));
		ActivityStep second = new ActivityStep("second");
		second.setId(2);
		second.setStartDate(date);
		// The second step starts at row 2, after the first step's two rows, so its single
		// principal is row 2.
		second.setStartRowNumber(2);
		second.addPp(2000013, new PrincipalAndProxy(tanaka, null));
		route.setSteps(activity, Arrays.asList(first, second));
		// tanaka's approval in the second step
		WfStartedExecutingRow row = new WfStartedExecutingRow(2, activity, tanaka, "", date, null, "OK;1", "APPROVE");
		try {
			// Rendering must show the principal of row 2's own step. Showing account 1000012, the
			// first step's second principal, would fail the check.
			String html = route.renderPrincipalAndProxyArrayHistory(new ProcessTool(SessionValidator.getRequestSession()), row);
			assertTrue(html, html.contains(tanaka.getName()));
			assertFalse(html, html.contains(suzuki.getName()));
		} finally {
			Workflow.closeThreadLocalHibernateSession();
		}
	}

	@Test
	public void stoppingToAskOnAWaitingRowKeepsTheRequestsOfAnExecutedRow() throws Exception {
		TestBinders.signIn("admin");
		Account yamada = WfAccountUtil.getAccountInstance(1000011);
		Account suzuki = WfAccountUtil.getAccountInstance(1000012);
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinitionFacade process = man.loadFacade(man.createLatestRevisionCopy(-1));
		WfStartedActivity activity = new WfStartedActivity();
		activity.setDefinition(process.addActivity(1, WfActivity_SimpleTask.class));
		// a task of yamada (row 0) and suzuki (row 1), each asking tanaka for a comment
		activity.setPrincipalAndProxy(new PrincipalAndProxy[] { new PrincipalAndProxy(yamada, null), new PrincipalAndProxy(suzuki, null) });
		AccountList tanaka = new AccountList(new int[] { 1000013 });
		// Both requests go to the same commenter, account 1000013, and each is tagged with its
		// row, so removing by row has to tell them apart.
		activity.setAskedForComment(Arrays.asList(new AskedForComment(0, 0, yamada, tanaka, "row 0"),
				new AskedForComment(0, 1, suzuki, tanaka, "row 1")));
		try {
			// yamada has done row 0, then suzuki stops asking tanaka, as the ask-for-comments screen does
			activity.makeExecuted(0, yamada, "", DateUtil.serializeDate(), null, "OK;0", "APPROVE");
			// Removing commenter 1000013 from row 1 must drop only row 1's request. The assertions
			// expect row 0's request to stay in the history.
			activity.removeCommenters(Collections.singletonList(1000013), 1);
			List<AskedForComment> stored = activity.getAskedForCommentHistory();
			assertEquals(1, stored.size());
			assertEquals(0, stored.get(0).getRowNumber());
		} finally {
			Workflow.closeThreadLocalHibernateSession();
		}
	}

	@Test
	public void sanctionerAddedInTheStartersGroupLeavesALaterGroupsApprovalOnItsRow() throws Exception {
		Account admin = TestBinders.signIn("admin");
		Account yamada = WfAccountUtil.getAccountInstance(1000011);
		// the starter's sanction needs tanaka as added sanctioner
		WfActivity_SanctionRoute route = new WfActivity_SanctionRoute() {
			@Override
			public boolean isAdditionalSanctionerRequired(WfStartedActivity ins, Account user, ActivityStep step,
					jp.co.fenritia.hibiki.workflow.activity.data.HandleButton button) {
				return true;
			}

			@Override
			protected Map<Integer, AccountList> getAdditionalSanctioner(WfStartedActivity ins, Account user,
					ActivityStep step, int rowNumber) {
				return Collections.singletonMap(step.getOwnGroupId(rowNumber), new AccountList(new int[] { 1000013 }));
			}
		};
		// The route's first handle button, with the action APPROVE, is the one clicked below.
		route.addHandleButton("sanction", null, "APPROVE");
		WfStartedActivity activity = new WfStartedActivity();
		// a sanction step of admin's group (row 0) and yamada's group (row 1), then suzuki's step (row 2)
		String date = DateUtil.serializeDate();
		// The sanction step has the starter's group 2000000 on row 0 and group 2000011 on row 1.
		// The next step's group 2000012 starts at row 2.
		ActivityStep step = new ActivityStep("sanction");
		step.setId(1);
		step.setStartDate(date);
		step.setStartRowNumber(0);
		step.setOperationType(ActivityStep.OperationType.SANCTION);
		step.setGroupConsentType(ActivityStep.GroupConsentType.AND);
		step.addPp(2000000, new PrincipalAndProxy(admin, null));
		step.addPp(2000011, new PrincipalAndProxy(yamada, null));
		ActivityStep next = new ActivityStep("next");
		next.setId(2);
		next.setStartDate(date);
		next.setStartRowNumber(2);
		next.addPp(2000012, new PrincipalAndProxy(WfAccountUtil.getAccountInstance(1000012), null));
		// The steps are copied into an ArrayList, so the list is a modifiable copy rather than the
		// fixed-size view from Arrays.asList.
		List<ActivityStep> steps = new ArrayList<ActivityStep>(Arrays.asList(step, next));
		route.setSteps(activity, steps);
		try {
			// yamada's group has approved, then the starter sanctions
			activity.makeExecuted(1, yamada, "", date, null, "sanction;0", "APPROVE");
			// The click on row 0 with the first handle button runs the route's own click handling,
			// in a context over the thread-local session.
			route.doButtonClick(0, admin, "", date, null, new WorkflowContext(Workflow.getThreadLocalHibernateSession(), activity),
					activity, steps, 0, route.getHandleButtons().get(0), null, 0, null);
			// tanaka's row follows admin's and waits; yamada's approval stays with yamada's row
			assertEquals(2000000, step.getOwnGroupId(1));
			assertFalse(activity.isExecutedRow(1));
			assertEquals(2000011, step.getOwnGroupId(2));
			assertEquals(yamada.getId(), activity.getExecutingRowMap().get(2).getExecutor().getId());
			assertEquals(Integer.valueOf(2), activity.getExecutingRowMap().get(2).getRowNumber());
		} finally {
			Workflow.closeThreadLocalHibernateSession();
		}
	}

	@Test(timeout = 60000)
	public void historySortedByExecutorWithAPrincipalChangeStaysInExecutorOrder() throws Exception {
		Account admin = TestBinders.signIn("admin");
		WfProcessDefinitionFacade process = define(admin);
		ProcessManager pm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getProcessManager();
		ProcessInstance started = pm.startProcess(process.getNumber(), "changed", "comment", pm.newStartProcessOptions());
		try {
			ProcessManager yamada = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000011).getProcessManager();
			List<ActivityInstance> worklist;
			do {
				Thread.sleep(100);
				Workflow.closeThreadLocalHibernateSession();
				worklist = yamada.getWorklist(yamada.getProcessDefinition(process.getNumber()), 0, null);
			} while (worklist.isEmpty());
			// tanaka gives yamada's task to suzuki, as the change of principal screen does
			org.hibernate.Session session = Workflow.getThreadLocalHibernateSession();
			WfStartedActivity task = (WfStartedActivity) session.get(WfStartedActivity.class, worklist.get(0).getId());
			TreeMap<Integer, PrincipalAndProxy> pp = new TreeMap<Integer, PrincipalAndProxy>();
			// Row 0's principal becomes account 1000012, and account 1000013 is recorded as the
			// account that made the change.
			pp.put(0, new PrincipalAndProxy(new AccountList(new int[] { 1000012 }), null));
			new WfStartedProcessManager().changeActivityPrincipal(session, task, WfAccountUtil.getAccountInstance(1000013), pp);
			// Flushing before the session closes writes the change, so the history action below
			// reads it.
			session.flush();
			Workflow.closeThreadLocalHibernateSession();

			// the history list sorted by executor, ascending and descending
			for (int order : new int[] { 1, -1 }) {
				Map<String, Object> attributes = new java.util.HashMap<String, Object>();
				HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
							if (m.getName().equals("setAttribute")) {
								attributes.put((String) args[0], args[1]);
							} else if (m.getName().equals("getAttribute")) {
								// The Account attribute gives admin and the Session attribute
								// gives the current request session. Other keys are answered from
								// the map.
								if (Account.class.getName().equals(args[0])) {
									return admin;
								}
								if (jp.co.fenritia.insuite.common.session.Session.class.getName().equals(args[0])) {
									return SessionValidator.getRequestSession();
								}
								return attributes.get(args[0]);
							}
							return null;
						});
				jp.co.fenritia.hibiki.workflow.struts.HistoryListForm form = new jp.co.fenritia.hibiki.workflow.struts.HistoryListForm();
				form.setIprcId((int) started.getId());
				// The sort column is the executor of the executing rows, in the direction given by
				// order.
				form.setSort("tbl_wf_iexec.iexec_executor", order);
				org.apache.struts.action.ActionMapping mapping = new org.apache.struts.action.ActionMapping() {
					@Override
					public org.apache.struts.action.ActionForward findForward(String name) {
						return null;
					}
				};
				// The mapping's findForward returns null, so only the historyList attribute the
				// action sets is used.
				new jp.co.fenritia.hibiki.workflow.struts.HistoryListAction().list(mapping, form, request, null);
				List<?> history = (List<?>) attributes.get("historyList");
				List<Account> executors = new ArrayList<Account>();
				boolean change = false;
				// Each history entry is either a PrincipalChangeDiffInfo, whose changer stands as
				// its executor, or an Object[] holding the executing row at index 1.
				for (Object r : history) {
					if (r instanceof PrincipalChangeDiffInfo) {
						change = true;
						executors.add(((PrincipalChangeDiffInfo) r).getChanger());
					} else {
						executors.add(((WfStartedExecutingRow) ((Object[]) r)[1]).getExecutor());
					}
				}
				// The principal change must appear in the list, and there must be at least two
				// entries to compare.
				assertTrue(change);
				assertTrue(executors.size() >= 2);
				for (int i = 1; i < executors.size(); i++) {
					// Multiplying by order lets one check serve both directions. For example, in a
					// descending list a pair that compares 1 gives -1 after multiplying and
					// passes, while an out-of-order pair gives a positive value and fails.
					int compared = new CompareToBuilder().append(executors.get(i - 1), executors.get(i)).toComparison() * order;
					assertTrue(executors.toString(), compared <= 0);
				}
				// The session is closed after each direction, so the second pass reads the history
				// anew.
				Workflow.closeThreadLocalHibernateSession();
			}
		} finally {
			// Admin is signed in again before the process is aborted, purged and its definition
			// deleted.
			TestBinders.signIn("admin");
			pm.abortProcess(pm.getProcessInstance(started.getId()), "done");
			Workflow.closeThreadLocalHibernateSession();
			pm.purgeFinishedProcesses(Collections.singletonList(started.getId()));
			new WfProcessDefinitionManager().delete(process.getProcessDefinition(), admin);
			Workflow.closeThreadLocalHibernateSession();
		}
	}
}
