package jp.co.fenritia.hibiki.workflow.smartdb;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import jp.co.fenritia.hibiki.api.workflow.ActivityInstance;
import jp.co.fenritia.hibiki.api.workflow.ProcessInstance;
import jp.co.fenritia.hibiki.api.workflow.ProcessManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.soap.workflow.ProcessStatus;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;
import jp.co.fenritia.insuite.system.message.impl.MessageType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A one-task process defined as the process editor does, started and executed through the Java
 * API as the REST process and activity resources do.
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

	/** An opened process: start, a task of yamada's, end. */
	private static WfProcessDefinitionFacade define(Account admin) throws Exception {
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinitionFacade process = man.loadFacade(man.createLatestRevisionCopy(-1));
		// the basic settings that the process editor requires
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
		process.putArrow(process.getStartActivity(), task);
		process.putArrow(task, process.getEndActivity());
		man.saveAsDraftedRevision(process, admin);
		process = man.loadFacade(man.loadDraftedRevision(process.getNumber()));
		process.setOpenStatus(WfProcessDefinition.OpenStatus.OPENED);
		man.saveAsLatestRevision(process, admin);
		return process;
	}

	@Test(timeout = 60000)
	public void startedTaskIsExecutedByItsPrincipalAndTheProcessFinishes() throws Throwable {
		try { x(); } catch (Throwable t) { System.out.println("DBG " + t.getClass() + " " + t.getMessage()); for (StackTraceElement e : t.getStackTrace()) System.out.println("  " + e); for (Throwable c = t.getCause(); c != null; c = c.getCause()) System.out.println("CAUSE " + c); throw t; }
	}
	public void x() throws Exception {
		WfProcessDefinitionFacade process = define(TestBinders.signIn("admin"));
		ProcessManager pm = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000000).getProcessManager();
		ProcessInstance started = pm.startProcess(process.getNumber(), "please check", "comment");

		TestBinders.signIn("yamada");
		ProcessManager yamada = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, 1000011).getProcessManager();
		List<ActivityInstance> worklist = yamada.getWorklist(0, null);
		for (int i = 0; i < 50 && worklist.isEmpty(); i++) {
			Thread.sleep(100);
			worklist = yamada.getWorklist(0, null);
		}
		assertEquals(1, worklist.size());
		ActivityInstance activity = worklist.get(0);
		assertEquals("check", activity.getDefinition().getTitle());
		assertEquals("please check", activity.getProcessInstance().getTitle());
		String button = ((WfActivity_SimpleTask) process.getActivityUnmodifiableList().get(1).getIndividualActivity())
				.getHandleButtons().get(0).getButtonName();
		yamada.fireButtonClickEventAsPrincipal(activity, button, "done", 1);
		ProcessInstance done = pm.getProcessInstance(started.getId());
		for (int i = 0; i < 50 && done.getStatus() != ProcessStatus.FINISHED; i++) {
			Thread.sleep(100);
			done = pm.getProcessInstance(started.getId());
		}
		assertEquals(ProcessStatus.FINISHED, done.getStatus());
	}
}
