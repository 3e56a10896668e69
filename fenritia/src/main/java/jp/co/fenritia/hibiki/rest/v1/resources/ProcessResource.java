package jp.co.fenritia.hibiki.rest.v1.resources;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.JAXBElement;

import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.system.RestParamContext;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.Process;
import jp.co.fenritia.hibiki.rest.v1.util.ProcessUtil;

/**
 * Sub-resource for one process, identified by a numeric id. Only the GET methods reach
 * ProcessUtil.
 */
public class ProcessResource extends _Resource {
	// Object ID
	long id;
	
	/**
	 * 
	 * @param uriInfo uriInfo
	 * @param request Context
	 * @param id Process ID
	 */
	public ProcessResource(UriInfo uriInfo, Request request, long id) {
		super(uriInfo, request);
		this.id = id;
	}

	/**
	 * Return the data representing the process identified by the id.
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @return Process
	 * @throws Exception
	 */
	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Process getProcess(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		try {
			// A RestErrorException is reported through RestSessionFilter and null is returned.
			// Other exceptions propagate to the container.
			return ProcessUtil.selectProcess(id);
		} catch (RestErrorException e) {
			RestSessionFilter.sendError(e, req, res);
			return null;
		}
	}

	/**
	 * Return the execution history of the process identified by the id.
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @return Process
	 * @throws Exception
	 */
	@GET
	@Path("/execHistory")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Process getProcessHistoryList(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		try {
			// This is served under the execHistory subpath for the same process id. It returns the
			// same Process bean type as the plain GET, filled from the history query.
			return ProcessUtil.selectExecHistoryList(id);
		} catch (RestErrorException e) {
			RestSessionFilter.sendError(e, req, res);
			return null;
		}
	}
	
	/**
	 * PUT with an XML body; no update is performed and no response is built.
	 * @param jaxbProcess Process
	 * @return Response
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_XML)
	public Response putProcess(JAXBElement<Process> jaxbProcess) {
		Process p = jaxbProcess.getValue();
		return putAndGetResponse(p);
	}
	
	/**
	 * PUT with request parameters; no update is performed and no response is built.
	 * @param herders HttpHeaders
	 * @return Response
	 */
	@PUT
	public Response putBinder(@Context HttpHeaders herders) {
		RestParamContext.getParamMultiMap();
		Process p = null;
		return putAndGetResponse(p);
	}
	
	private Response putAndGetResponse(Process b) {
		Response res = null;
		
		return res;
	}
	
	/**
	 * HTTP DELETE for the process resource; always reports not found.
	 */
	@DELETE
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Process deleteBinder() {
		Process p = null;
		// p is always null at this point, so this DELETE always ends in NotFoundException (HTTP
		// 404), and the return is never reached.
		if (p == null) throw new NotFoundException("No such " + "Contact" + ".");
		return p;
	}
}
