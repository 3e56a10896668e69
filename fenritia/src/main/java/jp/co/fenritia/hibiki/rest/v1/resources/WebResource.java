package jp.co.fenritia.hibiki.rest.v1.resources;

import java.io.File;
import java.net.URI;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.Attach;
import jp.co.fenritia.hibiki.rest.v1.util.WebUtil;

/**
 * REST API の Web画面連携定義クラス.
 *
 *
 * 以下は注意．
 * 1._Resource から継承した WebResource のコンストラクタは、親クラスである_Resource コンストラクタを呼び出す
 *    必要がある.
 */
public class WebResource extends _Resource {

	URI uri;
	File cache;

	/**
	 * WebResource のコンストラクタです.
	 *
	 * @param uriInfo URI情報
	 * @param request jersey request
	 * @param uri0 取得対象の URI
	 * @param cache0 キャッシュの親ディレクトリ. この下の rest/(URIのパス) をキャッシュとして使う.
	 */
	public WebResource(UriInfo uriInfo, Request request,
			URI uri0, File cache0) {
		super(uriInfo, request);
		uri = uri0;
		// The cache directory is cache0/rest/<request path>. For example, cache0 /var/cache and
		// path web/a/b give /var/cache/rest/web/a/b. The mkdirs results are ignored, so an
		// existing directory is reused.
		File resource_cache = new File(cache0, "rest");
		resource_cache.mkdirs();
		File dir = new File(resource_cache, uriInfo.getPath());
		if (!dir.toPath().toAbsolutePath().normalize()
				.startsWith(resource_cache.toPath().toAbsolutePath().normalize())) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		dir.mkdirs();
		cache = dir;
	}

	/**
	 * 表示コンテンツを取得するメソッドです.
	 * @param span コンテンツのキャッシュの有効期限.
	 * @param if_modified_since HTTP ヘッダ If-Modified-Since の値.
	 * @return javax.ws.rs.core.Response
	 * @throws Exception 検証エラー(null 返却)、それ以外の Exception は再スローする.
	 */
	@GET
	@Produces("application/octet-stream")
	public Response getAAttach(
			@Context HttpServletRequest req,
			@Context HttpServletResponse res,
			@QueryParam("span") Integer span,
			@HeaderParam("If-Modified-Since") String if_modified_since)
	throws Exception {

		// span is null when the query parameter is absent, and if_modified_since is null when the
		// header is absent. Both are passed to WebUtil unchecked.
		try {

			// If-Modified-Since の日時を取得.
			Date modified = WebUtil.parse(if_modified_since);

			// 現在の表示コンテンツを取得し、Response を作成します.
			return response(WebUtil.getFile(uri, cache, span), modified);

		} catch (RestErrorException e) {
			// 例外情報からエラーレスポンスを返す
			RestSessionFilter.sendError(e, req, res);
		}
		return null;
	}

	/**
	 * 表示コンテンツ情報を取得するメソッドです.
	 *
	 * @param span コンテンツのキャッシュの有効期限.
	 * @return 表示コンテンツ情報
	 * @throws Exception 検証エラー(null 返却)、それ以外の Exception は再スローする.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Attach getBAttach(
			@Context HttpServletRequest req,
			@Context HttpServletResponse res,
			@QueryParam("span") Integer span)
	throws Exception {

		// This does the same lookup as getAAttach, but it is chosen for XML or JSON Accept headers
		// and returns the Attach description instead of the content.
		try {

			// 現在の表示コンテンツ情報を取得します.
			return WebUtil.getFile(uri, cache, span);

		} catch (RestErrorException e) {
			// 例外情報からエラーレスポンスを返す
			RestSessionFilter.sendError(e, req, res);
		}
		return null;
	}


}
