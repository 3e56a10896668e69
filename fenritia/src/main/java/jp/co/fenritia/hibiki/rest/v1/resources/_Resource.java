/*
 * Base class for the REST resources, holding UriInfo and Request and turning an Attach into a file
 * download. response compares the client's If-Modified-Since date with the attachment's creation
 * date and answers 304 when the cached copy is current. Otherwise it streams the stored file from
 * FileDAO with Last-Modified and content-disposition headers.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.v1.bean.Attach;
import jp.co.fenritia.hibiki.rest.v1.util.WebUtil;
import jp.co.fenritia.insuite.system.file.FileDAO;

import org.apache.commons.lang.StringUtils;

/**
 * REST API のリソースクラスの基底クラスです.
 */
public class _Resource {

	@Context
	protected UriInfo uriInfo;

	@Context
	protected Request request;

    public static final String APPLICATION_PDF = "application/pdf";

    public _Resource(UriInfo uriInfo, Request request) {
        this.uriInfo = uriInfo;
        this.request = request;
    }

    /**
     * To service single object representation by GET method.
     *
     * @param attach jp.co.fenritia.hibiki.rest.v1.bean.Attach instance
     * @param modified java.util.Date instance which is given by HTTP Header If-Modified-Since
     * @return javax.ws.rs.core.Response instance
     * @exception Exception
     */
    protected Response response(Attach attach, Date modified) throws Exception {

	    if (attach == null) {
	    	throw new RestErrorException(HttpServletResponse.SC_NOT_FOUND, "Resource is null");
	    }

	    // クライアントのキャッシュが最新の場合は 304 を返す.
		if (notModified(attach.getCreated_at(), modified)) {

			return Response.notModified().build();
		}

		String type = attach.getContentType();

		// isEmpty treats both null and "" as empty, so either one falls back to
		// application/octet-stream.
		if (StringUtils.isEmpty(type)) {

    	    type = javax.ws.rs.core.MediaType.APPLICATION_OCTET_STREAM;
		}

		String fileId = attach._getPath();

		// URLEncoder turns spaces into + and leaves * unchanged, so both are rewritten to percent
		// form: a name "a b*.pdf" becomes a%20b%2A.pdf. A null name is encoded as the text null.
		String name = URLEncoder.encode(String.valueOf(attach.getName()), "UTF-8").replace("+", "%20").replace("*", "%2A");
		try {
			InputStream in = FileDAO.getInstance().openInputStream(fileId);

			return Response.ok(in, type).
					header(HttpHeaders.LAST_MODIFIED, WebUtil.format(attach.getCreated_at())).
					header("content-disposition", "attachment; filename=\"" + name + "\"; filename*=UTF-8''" + name).build();
		} catch (FileNotFoundException e) {
			throw new RestErrorException(HttpServletResponse.SC_NOT_FOUND, "Resource " + fileId + " not found");
		}
	}

    /**
     * True only when both dates exist and the client's date is equal to or later than the creation
     * date. With creation at 10:00, If-Modified-Since 10:00 gives compareTo 0 and a 304, while
     * 09:59 gives -1 and the full file.
     */
    private boolean notModified(Date orig, Date cach) {
    	if (orig == null || cach == null) return false;
    	return 0 <= cach.compareTo(orig);
    }
}
