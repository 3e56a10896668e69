package jp.co.fenritia.hibiki.workflow.instance;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.platform.entity.EntityEvent;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleRobot;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.struts.ActivityDefinitionForm;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMapping;
import org.hibernate.Session;

/**
 * サブプロセス起動ロボット: starts the configured subprocesses and, unless its wait mode is NOWAIT,
 * waits for their end (all of them for AND, the first for OR) before it finishes.
 */
public class WfActivity_SubprocessRobot extends WfActivity_SimpleRobot {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(WfActivity_SubprocessRobot.class);

	private SubprocessSettings settings = new SubprocessSettings();

	@Override
	public void start(WorkflowContext context) {
		if (settings.getWaitMode() == SubprocessSettings.WaitMode.NOWAIT) {
			// Finishes at once like any robot, after starting the subprocesses in main.
			super.start(context);
			return;
		}
		context.executeEventHandler(getEventHandler_onStart(), "onStart");
		// Leaves the activity waiting for the end events of the subprocesses.
		settings.createSubprocesses(context);
	}

	@Override
	protected void main(WorkflowContext context) {
		settings.createSubprocesses(context);
	}

	@Override
	public void handle(Session session, EntityEvent event, WfStartedActivity activity) {
		if (event instanceof ProcessEndEvent) {
			settings.handleProcessEndEvent(this, session, (ProcessEndEvent) event, activity, log);
		} else {
			super.handle(session, event, activity);
		}
	}

	/** The wait mode as "WaitMode.AND", "WaitMode.OR" or "WaitMode.NOWAIT". */
	public String getWaitType() {
		return "WaitMode." + settings.getWaitMode().name();
	}

	public void setWaitType(String waitType) {
		settings.setWaitMode(waitType);
	}

	/** The subprocesses still waited for. */
	public List<Long> getWaitForProcesses(WorkflowContext context) {
		return SubprocessSettings.getWaitForProcesses(context);
	}

	/** The definitions of the subprocesses to start, in order. */
	public List<WfProcessDefinition> getSubprocessDefinitions() {
		return settings.getSubprocessDefinitions();
	}

	/** The pVar mappings named mapping_start_n or mapping_end_n (n from 1). */
	public List<Map.Entry<String, String>> getMapping(String name) {
		return settings.getMapping(name);
	}

	/** The event handler XML named start_n or end_n (n from 1). */
	public String getEventhandler(String name) {
		return settings.getEventhandler(name);
	}

	@Override
	public void fromBean(Map<String, Object> bean) {
		super.fromBean(bean);
		settings = SubprocessSettings.fromBean(bean);
	}

	@Override
	public Map<String, Object> toBean() {
		Map<String, Object> bean = super.toBean();
		settings.putToBean(bean);
		return bean;
	}

	@Override
	public void resetForStrutsForm(ActionMapping mapping, HttpServletRequest request) {
		super.resetForStrutsForm(mapping, request);
		settings.resetForStrutsForm(mapping, request);
	}

	@Override
	protected boolean executeIndividualMethodForSubclass(String methodName, String optionParam, ActionMapping mapping,
			ActivityDefinitionForm adForm, HttpServletRequest request, HttpServletResponse response,
			WfProcessDefinitionFacade processDef) {
		if ("setSubEventhandlerXml".equals(methodName)) {
			settings.handleEventHandlerUpload(request, optionParam, log);
			return true;
		}
		return super.executeIndividualMethodForSubclass(methodName, optionParam, mapping, adForm, request, response, processDef);
	}

	@Override
	protected void validate(WorkflowDefinitionContext context, Validator validator) throws ActionErrorException {
		super.validate(context, validator);
		settings.validate(context, validator);
	}
}
