/*
 * Root resource at "/groups" that returns the list from GroupUtil.selectGroups() as XML or JSON.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.Group;
import jp.co.fenritia.hibiki.rest.v1.util.GroupUtil;

@Path("/groups")
public class GroupsResource {

	@Context
	UriInfo uriInfo;

	@Context
	Request request;

	@GET
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public List<Group> getAttaches(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		try {
			// A RestErrorException becomes an error response through RestSessionFilter.sendError,
			// and null is returned in place of the list.
			return GroupUtil.selectGroups();
		} catch (RestErrorException e) {
			RestSessionFilter.sendError(e, req, res);
			return null;
		}
	}
}
