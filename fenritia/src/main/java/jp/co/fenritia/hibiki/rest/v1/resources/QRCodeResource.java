package jp.co.fenritia.hibiki.rest.v1.resources;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.QRCode;

/**
 * Sub-resource that renders text as a QR code, either as a PNG download or as a bean in XML or
 * JSON.
 */
public class QRCodeResource extends _Resource {
	// Data
	String	text;
	int	size;
	
	/**
	 * 
	 * @param uriInfo uriInfo
	 * @param request Context
	 * @param text QRCode text
	 * @param size QRCode size, clamped to 1..4
	 */
	public QRCodeResource(UriInfo uriInfo, Request request, String text, int size) {
		super(uriInfo, request);
		this.text = text;
		// e.g. 0 or any negative size gives 1, and 9 gives 4.
		this.size = Math.min(Math.max(size, 1), 4);
	}
	
	/**
	 * Return the QR code image as a PNG attachment.
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @return Response
	 * @throws Exception
	 */
	@GET
	@Produces({MediaType.APPLICATION_OCTET_STREAM})
	public Response getAAttach(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		try {
			QRCode qrcode = new QRCode(text, size);
			// The download filename is always qrcode.png, whatever the text.
			return Response.ok(qrcode.getBinary(), MediaType.APPLICATION_OCTET_STREAM)
	                .header("content-disposition","attachment; filename = qrcode.png") 
	                .build();
		} catch (RestErrorException e) {
			RestSessionFilter.sendError(e, req, res);
			return null;
		}
	}
	

	/**
	 * Return the data representing the QR code.
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @return QRCode
	 * @throws Exception
	 */
	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public QRCode getBAttach(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		try {
			// Both GETs build a new QRCode per request. JAX-RS picks between them by matching the
			// Accept header against their @Produces types.
			return new QRCode(text, size);
		} catch (RestErrorException e) {
			RestSessionFilter.sendError(e, req, res);
			return null;
		}
	}
}
