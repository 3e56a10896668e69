/*
 * Serves ajax requests by loading the class named in the clazz request parameter, calling its
 * method named by the method parameter reflectively, and writing the returned value to the
 * response. dispatchMethod wraps the inherited dispatch so that any exception, including the error
 * each reflection failure in ajax is turned into, becomes an HTTP 400 carrying the exception
 * message. It always returns null, so what is written here is the whole reply.
 */
package jp.co.fenritia.hibiki.smartdb.ajaxapi;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import net.sf.json.JSONObject;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AjaxAction extends HibikiDispatchAction {
	/**
	 * Shared logger; ajax also passes it to each invoked method as that method's Log argument.
	 */
	protected static Log log = LogFactory.getLog(AjaxAction.class);

	public String defaultFunctionName() {
        return "ajax";
    }
	
	@Override
	protected ActionForward dispatchMethod(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response, String methodName)
            throws IOException {
		try{
			ActionForward forward = super.dispatchMethod(mapping, _actionForm, request, response, methodName);
			// A forward named noSession is turned into an exception, so the caller gets a 400
			// instead of being forwarded.
			if(forward!=null&&forward.getName().equals("noSession")){
				throw new ActionErrorException("error.logout.invalidSession", "HBK");
			}
		}catch (Exception e){
			// Every failure, from the dispatch or from the check above, ends here, and its message
			// reaches the client as the error text.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		}
		// Null tells Struts not to forward, since the reply has already been written or an error
		// sent.
		return null;
	}

	public ActionForward ajax(ActionMapping mapping,
            ActionForm _actionForm,
            HttpServletRequest request,
            HttpServletResponse response)
     throws Exception{
		SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
		String className = request.getParameter("clazz");
		String methodName = request.getParameter("method");
		@SuppressWarnings("unchecked")
		String query = ToStringBuilder.reflectionToString(request.getParameterMap());
		if (className==null){
			throw new Exception("java class for ajax was not passed in");	
		}
		if (methodName==null){
			throw new Exception(
					"java method for ajax class \""
						+ className +"\" was not passed in"
			);			
		}
		try {
			// Passing false loads the class without running its static initializers at this point.
			Class<?> clazz = Class.forName(className, false, AjaxAction.class.getClassLoader());
			// Only a method declared on the class itself, not an inherited one, with exactly these
			// four parameter types is found; any other shape ends in NoSuchMethodException.
			Method method = 
				clazz.getDeclaredMethod(methodName, 
						SmartdbAPI.class, Log.class,
						HttpServletRequest.class, HttpServletResponse.class);
			// A fresh instance is made for each request and needs an accessible no-argument
			// constructor.
			Object instance = clazz.newInstance();
			Object value = method.invoke(instance, api, log, request, response);
			// A String is sent as UTF-8 plain text and a Map as a JSON object; null or any other
			// type writes nothing, leaving the response to whatever the invoked method wrote
			// itself.
			if (value!=null){
				if (value instanceof String){
					response.setContentType("text/plain");
					Writer o = new OutputStreamWriter(
            			response.getOutputStream(),
            			"UTF8");
					o.write((String)value);
					o.flush();
				} else 	if (value instanceof Map){
					response.setContentType("application/json");
					Writer o = new OutputStreamWriter(
            			response.getOutputStream(),
            			"UTF8");
					// For example, a map with key count and value 3 is written as {"count":3}.
					JSONObject json = 
						JSONObject.fromMap((Map<?,?>)value);
					json.write(o);
					o.flush();
				}
			}
			return null;
		} catch (ClassNotFoundException e){
			// Each catch logs the detail together with the query, then rethrows a shorter message
			// with the cause; dispatchMethod sends that message as the 400 text.
			log.warn(
					String.format(
							"Ajax custom class \"%s\" was not found, query=%s",
							className,
							query
					)
			);
			throw new Exception(
					String.format(
							"java class \"%s\" was not found",
							className
					),
					e
			);			
		} catch (InstantiationException e) {
			log.warn(
					String.format(
							"Ajax custom class \"%s\" has no default public constructor, query=%s",
							className,
							query
					)
			);
			throw new Exception(
					String.format(
							"java class \"%s\" has no default public constructor",
							className
					),
					e
			);			
		} catch (IllegalAccessException e) {
			log.warn(
					String.format(
							"Call java method \"%s#%s\" failed, query=%s",
							className,
							methodName,
							query
					),
					e
			);
			throw new Exception(
					String.format(
							"call java method \"%s#%s\" failed",
							className,
							methodName
					),
					e
			);
		} catch (SecurityException e) {
			log.warn(
					String.format(
							"java method \"%s#%s\" for ajax not accessible, query=%s",
							className,
							methodName,
							query
					),
					e
			);
			throw new Exception(
					String.format(
							"java method \"%s#%s\" not accessible",
							className,
							methodName
					),
					e
			);
		} catch (NoSuchMethodException e) {
			log.warn(
					String.format(
							"java method \"%s\" not in class \"%s\", query=%s",
							methodName,
							className,
							query
					),
					e
			);			
			throw new Exception(
					String.format(
							"java method \"%s\" not in class \"%s\"",
							methodName,
							className
					),
					e
			);			
		} catch (IllegalArgumentException e) {
			log.warn(
					String.format(
							"java method \"%s\" in class \"%s\" was defined in wrong typed parameters, query=%s",
							methodName,
							className,
							query
					),
					e
			);						
			throw new Exception(
					String.format(
							"java method \"%s\" in class \"%s\" was wrong defined",
							methodName,
							className
					),
					e
			);						
		} catch (InvocationTargetException e) {
			// Reached when the invoked method itself throws; the thrown exception is this one's
			// cause.
			log.warn(
					String.format(
							"Call java method \"%s#%s\" failed, query=%s",
							className,
							methodName,
							query
					),
					e
			);
			throw new Exception(
					String.format(
							"call java method \"%s#%s\" failed",
							className,
							methodName
					),
					e
			);
		}  
		
	}
}
