/*
 * Returns one category through CategoryUtil.selectCategory, looked up by the id fixed at
 * construction; it writes no audit record and lets every exception propagate.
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

import jp.co.fenritia.hibiki.rest.v1.bean.Category;
import jp.co.fenritia.hibiki.rest.v1.util.CategoryUtil;

public class CategoryResource extends _Resource {
      
  /**
   * Set from the path by the CategoriesResource locator and never changed.
   */
  private final long categoryId;
  @Context
  UriInfo uriInfo;
  @Context
  Request request;
  
  public CategoryResource(UriInfo uriInfo, Request request, long categoryId) {
    super(uriInfo, request);
    this.categoryId = categoryId;
  }
  
  @GET
  @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
  public Category getCategory(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
    Category category = CategoryUtil.selectCategory(categoryId);
    return category;
  }
}
