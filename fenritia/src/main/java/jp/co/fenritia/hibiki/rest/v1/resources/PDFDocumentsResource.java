package jp.co.fenritia.hibiki.rest.v1.resources;

import java.io.File;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.Attach;
import jp.co.fenritia.hibiki.rest.v1.bean.Binder;
import jp.co.fenritia.hibiki.rest.v1.bean.Document;
import jp.co.fenritia.hibiki.rest.v1.bean.View;
import jp.co.fenritia.hibiki.rest.v1.util.PDFDocumentConverter;
import jp.co.fenritia.hibiki.rest.v1.util.PDFDocumentUtil;

/**
 * Sub-resource that joins several documents into one PDF. Unlike the single-document resource, the
 * cache directory is used as given and is not created here.
 */
public class PDFDocumentsResource extends _Resource {
	// Data
	Binder	binder;
	View	view;
	List<Document> documents;
	File	cache;
	String	name;

	/**
	 * 
	 * @param uriInfo uriInfo
	 * @param request Context
	 * @param binder Binder
	 * @param view View
	 * @param documents List<Document>
	 * @param cache File
	 */
	public PDFDocumentsResource(UriInfo uriInfo, Request request,
			Binder binder, View view, List<Document> documents, File cache
	) {
		super(uriInfo, request);
		this.binder = binder;
		this.view = view;
		this.documents = documents;
		// The download name is the last segment of the request path, as for the single PDF.
		this.name = new File(uriInfo.getPath()).getName();
		this.cache = cache;
	}
	
	/**
	 * Return the documents joined into a single PDF.
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @param span Integer
	 * @param if_modified_since If-Modified-Since
	 * @return Response
	 * @throws Exception
	 */
	@GET
	public Response getAAttach(@Context HttpServletRequest req, @Context HttpServletResponse res, @QueryParam("span") Integer span, @HeaderParam("If-Modified-Since") String if_modified_since) throws Exception {
		try {
			Date modified = PDFDocumentUtil.parse(if_modified_since);
			// span is passed through unchanged and is null when the query omits it. The documents
			// list goes to the converter singleton as received.
			Attach pdf = PDFDocumentConverter.getSingleton().join(binder, documents, cache, span);
			pdf.setName(name);
			pdf.setContentType("application/pdf");
			return response(pdf, modified);
		} catch (RestErrorException e) {
			RestSessionFilter.sendError(e, req, res);
			return null;
		}
	}
	
}
