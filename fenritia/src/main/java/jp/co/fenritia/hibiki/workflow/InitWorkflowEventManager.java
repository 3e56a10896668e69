/*
 * Ties the workflow event manager to the web application lifecycle, initializing it at startup and
 * terminating the shared instance at shutdown.
 */
package jp.co.fenritia.hibiki.workflow;

import javax.servlet.ServletContext;

import jp.co.fenritia.hibiki.workflow.notify.WorkflowEventManager;
import jp.co.fenritia.insuite.system.WebApplicationListener;

public class InitWorkflowEventManager implements WebApplicationListener {

	@Override
	public void webApplicationInitialized(ServletContext context) {

		WorkflowEventManager.init();
	}

	@Override
	public void webApplicationDestroyed(ServletContext context) {
		WorkflowEventManager.getInstance().terminate();
	}
}
