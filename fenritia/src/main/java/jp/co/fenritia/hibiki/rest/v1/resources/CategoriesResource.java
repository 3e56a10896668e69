/*
 * Root resource for /categories. GET returns a filtered, paged list of categories from
 * CategoryUtil.selectCatagories, and the {categoryId} locator builds a CategoryResource for
 * single-category requests. Both handlers write an audit record without targets. When
 * RestErrorException is thrown, the record is marked NG and the error is sent through
 * RestSessionFilter.sendError.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.Category;
import jp.co.fenritia.hibiki.rest.v1.util.CategoryUtil;
import jp.co.fenritia.insuite.common.session.SessionValidator;

@Path("/categories")
public class CategoriesResource {
  /**
   * Injected per request and passed into each CategoryResource the locator builds.
   */
  @Context
  UriInfo uriInfo;
  @Context
  Request request;
  
  /**
   * Absent parent, offset and limit parameters arrive as 0 because they are primitives, while
   * depth defaults to 1; a non-numeric value fails conversion before the method runs.
   */
  @GET
  @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
  public List<Category> getCategories(@Context HttpServletRequest req, @Context HttpServletResponse res, 
                                      @QueryParam("keyword") String keyword, 
                                      @QueryParam("parent") long parent, 
                                      @QueryParam("depth") @DefaultValue("1")int depth, 
                                      @QueryParam("ids") String ids, 
                                      @QueryParam("offset") int offset, 
                                      @QueryParam("limit") int limit) throws Exception {
    // 操作ログ記録
    AuditBean auditBean = new AuditBean();
    try {
      // The argument order differs from the parameter list: parent, depth, ids, keyword, offset,
      // limit.
      List<Category> categories = CategoryUtil.selectCatagories(parent, depth, ids, keyword, offset, limit);
      auditBean.setResult(AuditBean.OperationResult.OK);
      return categories;
      
    } catch (RestErrorException e) {
      // 操作ログエラー記録
      auditBean.setException(e);
      auditBean.setResult(AuditBean.OperationResult.NG);
      RestSessionFilter.sendError(e, req, res);
      return null;
    } finally {
      // 操作ログ記録
      auditBean.setWhen(new java.util.Date());
      auditBean.setWhere(req.getRemoteAddr());
      auditBean.setWho(SessionValidator.getAccount(req));

      auditBean.setModule("RESTAPI");
      auditBean.setOperation("restApiGetCategories");
      AuditUtil.logWithoutReq(auditBean);
    }
  }
  
  /**
   * Defines the next nested resource in the context responsible to serve requests at '/categories/{categoryId}' URI
   * It is responsible to decode path param and pass it to matched resource instance.
   */
  @Path("{categoryId}")
  public CategoryResource getCategory(@Context HttpServletRequest req, @Context HttpServletResponse res, @PathParam("categoryId") long categoryId) throws Exception {
    // 操作ログ記録
    AuditBean auditBean = new AuditBean();
    // A categoryId that is not a number fails path-parameter conversion, which JAX-RS answers with
    // 404 before this method runs.
    try {
      // This audit record covers only building the sub-resource and is written before the GET on
      // CategoryResource runs, so OK does not mean the category was found.
      CategoryResource resource = new CategoryResource(uriInfo, request, categoryId);
      auditBean.setResult(AuditBean.OperationResult.OK);
      return resource;
    } catch (RestErrorException e) {
      // 操作ログエラー記録
      auditBean.setException(e);
      auditBean.setResult(AuditBean.OperationResult.NG);
      RestSessionFilter.sendError(e, req, res);
      return null;
    } finally {
      // 操作ログ記録
      auditBean.setWhen(new java.util.Date());
      auditBean.setWhere(req.getRemoteAddr());
      auditBean.setWho(SessionValidator.getAccount(req));

      auditBean.setModule("RESTAPI");
      auditBean.setOperation("restApiGetCategory");
      AuditUtil.logWithoutReq(auditBean);
    }
  }
}
