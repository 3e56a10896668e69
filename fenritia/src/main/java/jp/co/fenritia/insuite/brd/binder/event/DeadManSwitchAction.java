/*
 * Struts action that the scheduled URL fetch calls to hold or refresh the dead man switch lock,
 * wake threads waiting on the DeadManSwitchJob class monitor, and answer with an XML status.
 */
package jp.co.fenritia.insuite.brd.binder.event;

import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.quartz.fetch.Response;
import jp.co.fenritia.hibiki.quartz.fetch.ResponseXML;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;

import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeadManSwitchAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Fetched through the Quartz scheduler; touches the dead man switch lock
		// and wakes up threads waiting on DeadManSwitchJob.
		Response result = new Response();
		try {
			ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock(DeadManSwitchJob.lockName, false, 1L);
			// When tryLock returns false, update is called instead; an exception from either call
			// sets the status to ng rather than failing the request.
			if (!lock.tryLock()) {
				lock.update();
			}
			result.setStatus("ok");
		} catch (Exception e) {
			LogFactory.getLog(this.getClass()).warn("failed to lock or update the dead man switch", e);
			result.setStatus("ng");
		}

		// notifyAll runs whether or not the lock step succeeded, and it must hold the class
		// monitor or it throws IllegalMonitorStateException.
		synchronized (DeadManSwitchJob.class) {
			DeadManSwitchJob.class.notifyAll();
		}
		
		Writer writer = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
		response.setContentType("application/xml");
	    ResponseXML.writeXML(result, writer);
	    writer.flush();
		// Returning null tells Struts the response is already written, so no forward follows.
		return null;
	}
}
