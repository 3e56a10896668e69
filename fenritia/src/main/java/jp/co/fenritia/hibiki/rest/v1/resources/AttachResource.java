/*
 * Serves one attachment, addressed by the key path segment that AttachesResource hands in. It
 * answers GET, PUT and DELETE, plus POST requests that carry another verb in a "_method" field.
 * Every handler except the octet-stream GET builds an AuditBean, marks it OK after the AttachUtil
 * call succeeds or NG when it throws RestErrorException, and logs it with AuditUtil.logWithoutReq
 * from a finally block. On RestErrorException the error is written to the servlet response through
 * RestSessionFilter.sendError and the handler returns null. Other exceptions propagate, still
 * passing through the finally block with no result set.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import java.io.InputStream;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.system.RestParamContext;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.Attach;
import jp.co.fenritia.hibiki.rest.v1.util.AttachUtil;
import jp.co.fenritia.hibiki.rest.v1.util.WebUtil;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

public class AttachResource extends _Resource {
  /**
   * Attachment key taken from the URI; every AttachUtil call except the multipart POST insert uses
   * it to pick the record.
   */
  String key;
  /**
   * Passes the injected context on to _Resource and fixes the key for this request's instance.
   */
  public AttachResource(UriInfo uriInfo, Request request, String key) {
    super(uriInfo, request);
    this.key = key;
  }
  
  /**
   * Returns the attachment body; JAX-RS picks this method over getBAttach when the client accepts
   * an octet stream. The If-Modified-Since header is parsed by WebUtil.parse and handed, with the
   * selected attachment, to the inherited response helper. This handler writes no audit record.
   */
  @GET
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  public Response getAAttach(@Context HttpServletRequest req, @Context HttpServletResponse res, @HeaderParam("If-Modified-Since") String if_modified_since) throws Exception {
    Date modified;
    try {
      modified = WebUtil.parse(if_modified_since);
      return response(AttachUtil.selectAttach(key), modified);
    } catch (RestErrorException e) {
      // sendError writes the error straight to the servlet response, so the method has nothing
      // left to return but null.
      RestSessionFilter.sendError(e, req, res);
      return null;
    }
  }
  
  /**
   * Same path and verb as getAAttach, chosen when the client asks for XML or JSON; returns the
   * attachment's metadata bean.
   */
  @GET
  @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
  public Attach getBAttach(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
    // 操作ログ記録
    AuditBean auditBean = new AuditBean();
    // Starts empty so the finally block can still build a target when the lookup fails; a failed
    // lookup for key 123 logs "123()".
    String fileName = "";
    try {
      
      Attach attach = AttachUtil.selectAttach(key);
      auditBean.setResult(AuditBean.OperationResult.OK);
      fileName = attach.getName();
      return attach;
      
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
      auditBean.setOperation("restApiGetAttach");
      // For key 123 and file name report.pdf the target is "123(report.pdf)".
      auditBean.setTarget(key + "(" + fileName + ")");
      AuditUtil.logWithoutReq(auditBean);
    }
  }
  
  /**
   * Replaces the stored content of this attachment with the stream from the "media" form part and
   * returns the updated bean.
   */
  @PUT
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
  public Attach updateAttach(@Context HttpServletRequest req, @Context HttpServletResponse res, @FormDataParam("media") InputStream is) throws Exception {
    // 操作ログ記録
    AuditBean auditBean = new AuditBean();
    String fileName = "";
    try {
      
      Attach attach = AttachUtil.updateAttach(key, is);
      auditBean.setResult(AuditBean.OperationResult.OK);
      fileName = attach.getName();
      return attach;
      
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
      auditBean.setOperation("restApiPutAttach");
      auditBean.setTarget(key + "(" + fileName + ")");
      AuditUtil.logWithoutReq(auditBean);
    }
  }
  
  /**
   * Deletes the attachment and returns the removed bean, whose name then goes into the audit
   * target.
   */
  @DELETE
  @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
  public Attach deleteAttach(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
    // 操作ログ記録
    AuditBean auditBean = new AuditBean();
    String fileName = "";
    try {
      
      Attach attach = AttachUtil.deleteAttach(key);
      auditBean.setResult(AuditBean.OperationResult.OK);
      fileName = attach.getName();
      return attach;
      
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
      auditBean.setOperation("restApiDelAttach");
      auditBean.setTarget(key + "(" + fileName + ")");
      AuditUtil.logWithoutReq(auditBean);
    }
  }
  
  /**
   * Dispatches on the "_method" form field of a multipart request.
   */
  @POST
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
  public Attach postDocumentMultipart(@Context HttpServletRequest req, @Context HttpServletResponse res, @FormDataParam("media") InputStream is, @FormDataParam("media") FormDataContentDisposition disp, @FormDataParam("_method") String method) throws Exception {
    // 操作ログ記録
    AuditBean auditBean = new AuditBean();
    String fileName = "";
    try {
      Attach attach = null;
      // Matching ignores case, so "put" and "PUT" both update; a null _method matches no branch
      // and ends in the select below.
      if ("GET".equalsIgnoreCase(method)) {
        attach = AttachUtil.selectAttach(key);
      } else if ("POST".equalsIgnoreCase(method)) {
        // Creates a new attachment named after the uploaded part's file name; the key from the
        // path plays no part here.
        attach = AttachUtil.insertAttach(disp.getFileName(), is);
      } else if ("PUT".equalsIgnoreCase(method)) {
        attach = AttachUtil.updateAttach(key, is);
      } else if ("DELETE".equalsIgnoreCase(method)) {
        attach = AttachUtil.deleteAttach(key);
      } else {
        // A missing or unknown _method value reads the attachment, as a plain GET would.
        attach = AttachUtil.selectAttach(key);
      }
      auditBean.setResult(AuditBean.OperationResult.OK);
      fileName = attach.getName();
      return attach;
      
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
      // One operation name covers every tunnelled verb, so the log does not show which branch ran.
      auditBean.setOperation("restApiPostAttach");
      auditBean.setTarget(key + "(" + fileName + ")");
      AuditUtil.logWithoutReq(auditBean);
    }
  }
  
  /**
   * Dispatches on the "_method" request parameter.
   */
  @POST
  @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
  public Attach postDocument(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
    // 操作ログ記録
    AuditBean auditBean = new AuditBean();
    String fileName = "";
    try {
      // Read from the request parameters rather than a multipart field, and compared
      // case-sensitively below: "DELETE" deletes, but "delete" falls through to the select.
      String method = RestParamContext.getParamStringValue("_method");
      Attach attach = null;
      // Only GET and DELETE are recognised here; PUT or POST sent this way just read the
      // attachment.
      if ("GET".equals(method)) {
        attach = AttachUtil.selectAttach(key);
      } else if ("DELETE".equals(method)) {
        attach = AttachUtil.deleteAttach(key);
      } else {
        attach = AttachUtil.selectAttach(key);
      }
      auditBean.setResult(AuditBean.OperationResult.OK);
      fileName = attach.getName();
      return attach;
      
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
      auditBean.setOperation("restApiPostAttach");
      auditBean.setTarget(key + "(" + fileName + ")");
      AuditUtil.logWithoutReq(auditBean);
    }
  }
  
}
