package jp.co.fenritia.hibiki.workflow.smartdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;

import jp.co.fenritia.hibiki.api.workflow.ActivityInstance;
import jp.co.fenritia.hibiki.api.workflow.ProcessInstance;
import jp.co.fenritia.hibiki.api.workflow.ProcessManager;
import jp.co.fenritia.hibiki.api.workflow.ProcessPriority;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.soap.workflow.ProcessStatus;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.process.ActivityValidationException;
import jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryResult;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryUtils;
import jp.co.fenritia.hibiki.workflow.struts.PageBean;
import jp.co.fenritia.hibiki.workflow.util.InvalidParametersException;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.util.SearchCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;
import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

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
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinitionFacade process = man.loadFacade(man.createLatestRevisionCopy(-1));
		// the basic settings that opening requires
		process.setTitle("one task");
		process.setPhoneticTitle("one task");
		for (ProcessDefinitionRole role : new ProcessDefinitionRole[] { ProcessDefinitionRole.ADMIN,
				ProcessDefinitionRole.INSTANCE_ADMIN, ProcessDefinitionRole.STARTER }) {
			process.setAccountList(role, new AccountList(new int[] { admin.getId() }));
		}
		process.setMessageTypes(Collections.singleton(MessageType.MAIL));
		WfActivityDefinition<WfActivity_SimpleTask> task = process.addActivity(1, WfActivity_SimpleTask.class);
		task.setTitle("check");
		task.getIndividualActivity().getParticipantList().get(0).setPrincipalAccountIds(new String[] { "1000011" });
		if (button) {
			task.getIndividualActivity().addHandleButton("OK", null, null);
		}
		process.putArrow(process.getStartActivity(), task);
		process.putArrow(task, process.getEndActivity());
		return process;
	}

	/** The process saved as a draft and opened, as the editor's commit and publish do. */
	private static WfProcessDefinitionFacade define(Account admin) throws Exception {
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinitionFacade process = build(admin, true);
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
		ProcessManager pm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getProcessManager();
		// a priority, kept as a property of the started process
		ProcessInstance started = pm.startProcess(process.getNumber(), "please check", "comment",
				pm.newStartProcessOptions().setPriority(ProcessPriority.HIGH));
		try {
			// the task reaches yamada's worklist of this process once the process has started
			Account yamadaAccount = TestBinders.signIn("yamada");
			ProcessManager yamada = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000011).getProcessManager();
			List<ActivityInstance> worklist;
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
			DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
			try {
				done = ProcessQueryUtils.convertToStartedExecutingRowQueryFinder(yamadaAccount, cond,
						new SortBean("tbl_wf_iexec.iexec_exec_date", 0), new PageBean()).search(db);
			} finally {
				db.close();
			}
			int row = done.getIdListResult().indexOf(worklist.get(0).getId());
			assertEquals("done", ((WfStartedExecutingRow) done.getObjectListResult().get(row)).getComment());
		} finally {
			TestBinders.signIn("admin");
			pm.purgeFinishedProcesses(Collections.singletonList(started.getId()));
			new WfProcessDefinitionManager().delete(process.getProcessDefinition(), admin);
			Workflow.closeThreadLocalHibernateSession();
		}
	}

	@Test
	public void taskWithoutButtonCannotBeOpened() throws Exception {
		try {
			build(TestBinders.signIn("admin"), false).setOpenStatus(WfProcessDefinition.OpenStatus.OPENED);
			fail();
		} catch (ActivityValidationException e) {
			InvalidParametersException detail = (InvalidParametersException) e.getDetailError();
			assertEquals("handleButton", detail.getInvalidParameters().get(0).getParameterName());
			// the holder of the errors has no message of its own, and can be logged
			assertNull(detail.getMessage());
		}
	}
}
