package jp.co.fenritia.insuite.system;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ExceptionHandler;
import org.apache.struts.config.ExceptionConfig;

/**
 * Struts exception handler that logs the exception before the error page is shown. A client that
 * closed the connection is not an error and is not logged.
 */
public class LoggingExceptionHandler extends ExceptionHandler {

	/** Class name of the exception Tomcat throws when the client has gone away. */
	public static final String CLIENT_ABORT_EXCEPTION = "org.apache.catalina.connector.ClientAbortException";

	private static final Log log = LogFactory.getLog(LoggingExceptionHandler.class);

	@Override
	public ActionForward execute(Exception ex, ExceptionConfig ae, org.apache.struts.action.ActionMapping mapping,
			ActionForm formInstance, HttpServletRequest request, HttpServletResponse response) throws ServletException {
		if (!CLIENT_ABORT_EXCEPTION.equals(ex.getClass().getName())) {
			log.error(request.getRequestURI(), ex);
		}
		return super.execute(ex, ae, mapping, formInstance, request, response);
	}
}
