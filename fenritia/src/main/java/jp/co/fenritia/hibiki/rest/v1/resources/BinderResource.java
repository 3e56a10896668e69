/*
 * Handles a single binder addressed by id. GET fetches it through BinderUtil.selectBinder and
 * writes an audit record the same way the attachment resources do. The PUT handlers pass a Binder
 * to the private putAndGetResponse, and neither PUT nor DELETE calls BinderUtil.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import java.util.Date;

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

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.system.RestParamContext;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.Binder;
import jp.co.fenritia.hibiki.rest.v1.util.BinderUtil;
import jp.co.fenritia.insuite.common.session.SessionValidator;

public class BinderResource extends _Resource {
      
  /**
   * Binder id from the path, used as the selectBinder argument and as the audit target.
   */
  String id;
  
  public BinderResource(UriInfo uriInfo, Request request, String id) {
    super(uriInfo, request);
    this.id = id;
  }
  
  /**
   * On RestErrorException the error goes to the servlet response and null is returned; other
   * exceptions propagate after the finally block has logged.
   */
  @GET
  @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
  public Binder getBinder(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
    // 操作ログ記録
    AuditBean auditBean = new AuditBean();
    try {
      Binder binder = BinderUtil.selectBinder(id);
      auditBean.setResult(AuditBean.OperationResult.OK);
      return binder;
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
      auditBean.setOperation("restApiGetBinder");
      // String.valueOf turns a null id into the text "null" for the target.
      auditBean.setTarget(String.valueOf(id));
      AuditUtil.logWithoutReq(auditBean);
    }
  }
  
  /**
   * Takes an XML body, unwraps the JAXB element with getValue and passes the Binder on to
   * putAndGetResponse.
   */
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
  @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
  public Binder deleteBinder() {
    Binder b = null;
    if (b == null) {
      throw new NotFoundException("No such Contact.");
    }
    return b;
  }
}
