/*
 * Serves a single view inside a binder as a sub-resource. The constructor stores the owning Binder
 * and the view id, and the GET handler loads the view through ViewUtil.selectView and returns it
 * as XML or JSON. A RestErrorException from the lookup is turned into an error response by
 * RestSessionFilter.sendError, and the handler then returns null.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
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
import jp.co.fenritia.hibiki.rest.v1.bean.View;
import jp.co.fenritia.hibiki.rest.v1.util.ViewUtil;

/**
 * /binders/:binder_id/views/:view_id のリソースクラス.
 *
 * 以下は注意．
 * 1._Resource から継承した ViewResource のコンストラクタは、親クラスである_Resource のコンストラクタを呼び出す
 *    必要がある.
 */
public class ViewResource extends _Resource {

	/**
	 * The binder and view id are supplied by whoever creates this sub-resource; getView passes
	 * both to ViewUtil to locate the view.
	 */
	Binder binder;
	String id;

	public ViewResource(
			UriInfo uriInfo, Request request,
			Binder binder, String id) {
		// The parent constructor must run first so that uriInfo and request are set for code
		// inherited from _Resource.
		super(uriInfo, request);

		this.binder = binder;
		this.id = id;

	}


	@GET
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public View getView(
			@Context HttpServletRequest req,
			@Context HttpServletResponse res)
	throws Exception {

		try {
			View view = ViewUtil.selectView(binder, id);
			// The result of _getItems is set back through setItems before the view is returned, so
			// the items travel with the serialized view.
			view.setItems(view._getItems());
			return view;

		} catch (RestErrorException e) {
			// 例外情報からエラーレスポンスを返す
			RestSessionFilter.sendError(e, req, res);

		}
		return null;
	}


	@PUT
	@Consumes(MediaType.APPLICATION_XML)
	public Response putBinder(JAXBElement<Binder> jaxbBinder) {
		Binder b = jaxbBinder.getValue();
		return putAndGetResponse(b);
	}

	@PUT
	public Response putBinder(@Context HttpHeaders herders) {
		RestParamContext.getParamMultiMap();
		Binder b = null;
		return putAndGetResponse(b);
	}

	private Response putAndGetResponse(Binder b) {
		Response res = null;

		return res;
	}

	@DELETE
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Binder deleteBinder() {
		Binder b = null;
		if (b == null) {
			throw new NotFoundException("No such Contact.");
		}
		return b;
	}

}
