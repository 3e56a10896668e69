/*
 * Serves one document rendered as a PDF and caches its files under a directory derived from the
 * request path. The constructor fixes the download name and prepares the cache directory before
 * any request is handled. getAAttach then passes the binder, document and that directory to
 * PDFDocumentUtil and wraps the result, with the parsed If-Modified-Since date, through the
 * inherited response helper.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import java.io.File;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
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
import jp.co.fenritia.hibiki.rest.v1.util.PDFDocumentUtil;

public class PDFDocumentResource extends _Resource {
	// Data
	Binder	binder;
	View	view;
	Document	document;
	File	cache;
	String	name;
	
	/**
	 * 
	 * @param uriInfo uriInfo
	 * @param request Context
	 * @param binder Binder
	 * @param view View
	 * @param document Document
	 * @param baseDir base directory of the PDF cache
	 */
	public PDFDocumentResource(UriInfo uriInfo, Request request,
			Binder binder, View view, Document document, File baseDir
	) {
		super(uriInfo, request);
		this.binder = binder;
		this.view = view;
		this.document = document;
		// The last segment of the request path becomes the download name; for a path ending in
		// docs/12.pdf the name is 12.pdf.
		this.name = new File(uriInfo.getPath()).getName();
		File restDir = new File(baseDir, "rest");
		restDir.mkdirs();
		// The whole request path is nested under rest, so each URL gets its own cache directory,
		// for example baseDir/rest/docs/12.pdf/pdf.
		File pathDir = new File(restDir, uriInfo.getPath());
		// A path whose .. segments climb out of rest is refused with 404 before pathDir or its pdf
		// directory is created.
		if (!pathDir.toPath().normalize().startsWith(restDir.toPath().normalize())) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		pathDir.mkdirs();
		File pdfDir = new File(pathDir, "pdf");
		pdfDir.mkdirs();
		this.cache = pdfDir;
	}
	
	/**
	 * Return the document rendered as PDF.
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
			// span is passed through unchanged and is null when the query parameter is absent.
			Attach pdf = PDFDocumentUtil.getFile(binder, document, cache, span);
			pdf.setName(name);
			pdf.setContentType("application/pdf");
			return response(pdf, modified);
		} catch (RestErrorException e) {
			// The error is written straight to the servlet response, so null is returned in place
			// of an entity.
			RestSessionFilter.sendError(e, req, res);
			return null;
		}
	}
	
}
