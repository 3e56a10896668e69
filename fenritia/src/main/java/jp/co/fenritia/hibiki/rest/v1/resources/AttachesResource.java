/*
 * Root resource for /attaches. GET lists the attachments, a multipart POST uploads files, and
 * three multipart POSTs under the part paths echo back field text and file names. The {attach}
 * locator hands single-attachment requests to a new AttachResource. The list and upload handlers
 * follow AttachResource's audit pattern but record one target per attachment, formatted as
 * id(name). On RestErrorException they send the error through RestSessionFilter.sendError and
 * return null.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.Attach;
import jp.co.fenritia.hibiki.rest.v1.bean.JaxbList;
import jp.co.fenritia.hibiki.rest.v1.util.AttachUtil;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("/attaches")
public class AttachesResource {
  /**
   * Injected per request and passed explicitly into each AttachResource that getAttach builds.
   */
  @Context
  UriInfo uriInfo;
  @Context
  Request request;
  
  @GET
  @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
  public List<Attach> getAttaches(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
    // 操作ログ記録
    AuditBean auditBean = new AuditBean();
    // Starts as an empty list so the loop in finally logs no targets when selectAttaches throws.
    List<Attach> attaches = new ArrayList<Attach>();
    try {
      attaches = AttachUtil.selectAttaches();
      auditBean.setResult(AuditBean.OperationResult.OK);
      return attaches;
      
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
      auditBean.setOperation("restApiGetAttaches");
      List<String> idList = new ArrayList<String>();
      // Attachments 10 "a.txt" and 11 "b.png" give the targets "10(a.txt)" and "11(b.png)".
      for (Attach a : attaches) {
        idList.add(a.getId() + "(" + a.getName() + ")");
      }
      auditBean.setTargets(idList.toArray(new String[0]));
      AuditUtil.logWithoutReq(auditBean);
    }
  }
  
  @POST
  @Path("part")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  public String post( @FormDataParam("part") String s) {
    // Returns the text of the "part" field unchanged.
    return s;
 }
  
  @POST
  @Path("part-file-name")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  public String post( @FormDataParam("part") String s, @FormDataParam("part") FormDataContentDisposition d) {
      // Joins the field text and its file name with a colon: text "hello" from file x.txt gives
      // "hello:x.txt".
      return s + ":" + d.getFileName();
  }
  
  @POST
  @Path("xml-jaxb-part")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  public String post( @FormDataParam("string") String s, @FormDataParam("string") FormDataContentDisposition sd,
                    @FormDataParam("bean") FormDataContentDisposition bd) {
      // Returns the "string" field's text, its file name and the "bean" part's file name,
      // separated by colons; the bean part's content is not read.
      return s + ":" + sd.getFileName() + ":" + bd.getFileName();
  }
  
  
  /**
   * Hands the whole multipart body to AttachUtil.fileUpload; the finally block expects the result
   * to be either a JaxbList of Attach beans or a single Attach.
   */
  @POST
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
  public Object fileUpload(@Context HttpServletRequest req, @Context HttpServletResponse res, FormDataMultiPart multiPart) throws Exception {
    // 操作ログ記録
    AuditBean auditBean = new AuditBean();
    // Stays null when the upload throws, which leaves the target list empty.
    Object o = null;
    try {
      o = AttachUtil.fileUpload(multiPart);
      auditBean.setResult(AuditBean.OperationResult.OK);
      return o;
      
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
      auditBean.setOperation("restApiPostFileUpload");
      List<String> idList = new ArrayList<String>();
      if (o != null) {
        List<Attach> attachList = new ArrayList<Attach>();
        // A list result adds one target per attachment; any other non-null result is taken as a
        // single Attach.
        if (o instanceof JaxbList) {
          attachList = ((JaxbList<Attach>) o).getList();
        } else {
          attachList.add((Attach)o);
        }
        for (Attach a : attachList) {
          idList.add(a.getId() + "(" + a.getName() + ")");
        }
      }
      auditBean.setTargets(idList.toArray(new String[0]));
      AuditUtil.logWithoutReq(auditBean);
    }
  }
  
  /**
   * Defines the next nested resource in the context responsible to serve requests at '/attaches/{attach}' URI
   * It is responsible to decode path param and pass it to matched resource instance.
   */
  @Path("{attach}")
  public AttachResource getAttach(@PathParam("attach") String key) {
    // A fresh AttachResource per request carries the raw path segment as its key.
    return new AttachResource(uriInfo, request, key);
  }
}
