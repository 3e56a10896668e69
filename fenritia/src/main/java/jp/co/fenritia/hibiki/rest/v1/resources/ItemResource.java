package jp.co.fenritia.hibiki.rest.v1.resources;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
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
import jp.co.fenritia.hibiki.rest.v1.bean.Binder;
import jp.co.fenritia.hibiki.rest.v1.bean.Document;
import jp.co.fenritia.hibiki.rest.v1.bean.Item;
import jp.co.fenritia.hibiki.rest.v1.bean.View;
import jp.co.fenritia.hibiki.rest.v1.util.ItemUtil;

/**
 * Sub-resource for one item. It is built either from binder, view, document and id, which are
 * looked up on each GET, or from an item already loaded. In the second case those four fields stay
 * null.
 */
public class ItemResource extends _Resource {
	// Data
	Binder	binder;
	View	view;
	Document	document;
	String	id;
	
	// Preloaded item
	private Item item;
	
	/**
	 * 
	 * @param uriInfo uriInfo
	 * @param request Context
	 * @param binder Binder
	 * @param view View
	 * @param document Document
	 * @param id Item ID
	 */
	public ItemResource(UriInfo uriInfo, Request request,
			Binder binder, View view, Document document, String id
	) {
		super(uriInfo, request);
		this.binder = binder;
		this.view = view;
		this.document = document;
		this.id = id;
	}
	
    /**
     * Constructor for an already loaded item.
     * @param uriInfo uriInfo
     * @param request Context
     * @param item Item
     */
	public ItemResource(UriInfo uriInfo,
			Request request, Item item
	) {
		super(uriInfo, request);
		// Only the item is set here, so getView has to return before the lookup whenever this
		// constructor was used.
		this.item = item;
	}

	/**
	 * Return the preloaded item, or the item identified by the id.
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @return Item
	 * @throws Exception
	 */
	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Item getView(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		// A preloaded item is returned as is, without a lookup. View, document and id are read
		// only when it is null.
		if (item != null) return item;
		
		try {
			return ItemUtil.selectItem(view, document, id);
		} catch (RestErrorException e) {
			// The error reply goes out through RestSessionFilter, and the null returned afterwards
			// carries no item. Exceptions other than RestErrorException propagate.
			RestSessionFilter.sendError(e, req, res);
			return null;
		}
	}
	
	/**
	 * PUT with an XML body; no update is performed and no response is built.
	 * @param jaxbBinder Binder
	 * @return Response
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_XML)
	public Response putBinder(JAXBElement<Binder> jaxbBinder) {
		Binder b = jaxbBinder.getValue();
		return putAndGetResponse(b);
	}
	
	/**
	 * PUT with request parameters; no update is performed and no response is built.
	 * @param herders HttpHeaders
	 * @return Response
	 */
	@PUT
	public Response putItem(@Context HttpHeaders herders) {
		RestParamContext.getParamMultiMap();
		Binder b = null;
		return putAndGetResponse(b);
	}
	
	private Response putAndGetResponse(Binder b) {
		Response res = null;
		
		return res;
	}
	
}
