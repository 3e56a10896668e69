/*
 * Builds a GetFormOption when the resource is created and, on GET, returns the Form that
 * FormUtil.getForm makes from it. The activity constructor requires the activity to have a binder
 * id and a document id. The binder constructor loads the document only for VIEW and UPDATE. No
 * audit record is written here, unlike in the other resources.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.Activity;
import jp.co.fenritia.hibiki.rest.v1.bean.Binder;
import jp.co.fenritia.hibiki.rest.v1.bean.Document;
import jp.co.fenritia.hibiki.rest.v1.bean.Form;
import jp.co.fenritia.hibiki.rest.v1.util.DocumentUtil;
import jp.co.fenritia.hibiki.rest.v1.util.FormUtil;
import jp.co.fenritia.hibiki.rest.v1.util.GetFormOption;
import jp.co.fenritia.hibiki.rest.v1.util.GetFormOption.GetFormFunc;

import org.apache.axis.utils.StringUtils;

public class FormResource extends _Resource {

	private final GetFormOption options;

	public FormResource(UriInfo uriInfo, Request request, Activity activity, String func) throws Exception {
		super(uriInfo, request);
		// Rejected with 404 in the constructor, so getForm never runs for an activity lacking
		// either id.
		if (activity.getBinderId() == null || activity.getDocumentId() == null) {
			throw new RestErrorException(HttpServletResponse.SC_NOT_FOUND, "There is no Document with this activity "
					+ activity.getId());
		}

		// "preview" is accepted here, unlike in DocumentResource. Anything else, including a
		// different letter case, defaults to VIEW.
		if (!StringUtils.isEmpty(func) && (func.matches("insert|view|update|preview"))) {
			GetFormFunc funcType = GetFormFunc.valueOf(func.toUpperCase());
			this.options = new GetFormOption().setActivity(activity).setFunc(funcType);
		} else {
			this.options = new GetFormOption().setActivity(activity).setFunc(GetFormFunc.VIEW);
		}
	}

	public FormResource(UriInfo uriInfo, Request request, Binder binder, int documentId, String func) throws Exception {
		super(uriInfo, request);

		// Without a recognised function, no func is set on the options at all, unlike the activity
		// constructor's VIEW default.
		if (StringUtils.isEmpty(func) || !(func.matches("insert|view|update|preview"))) {
			this.options = new GetFormOption().setBinder(binder);
		} else {
			GetFormFunc funcType = GetFormFunc.valueOf(func.toUpperCase());
			// INSERT and PREVIEW build the form without loading a document. VIEW and UPDATE load
			// it first, and a RestErrorException from that lookup escapes the constructor.
			if (GetFormFunc.INSERT == funcType || GetFormFunc.PREVIEW == funcType) {
				this.options = new GetFormOption().setBinder(binder).setFunc(funcType);
			} else {
				Document document = DocumentUtil.selectDocument(binder, null, String.valueOf(documentId));
				this.options = new GetFormOption().setBinder(binder).setDocument(document).setFunc(funcType);
			}
		}
	}

	@GET
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Form getForm(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {

		try {
			Form form = FormUtil.getForm(options);
			return form;
		} catch (RestErrorException e) {
			RestSessionFilter.sendError(e, req, res);
			return null;
		}
	}
}
