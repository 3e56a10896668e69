/*
 * Serves the REST endpoints under /binders for binders, their views, documents, comments,
 * attachments, item values and per-account read status. Most methods follow one shape: look up the
 * binder through BinderUtil, then the view and document from it, and either call a util class or
 * build a sub-resource that handles the rest of the path. A RestErrorException is turned into an
 * HTTP error by RestSessionFilter.sendError, and the method then returns null. Every audited
 * method fills an AuditBean in its finally block and logs it through AuditUtil.logWithoutReq. That
 * audit runs whether the call succeeded, failed with a RestErrorException, or threw something
 * else. The injected uriInfo and request fields are passed on to each sub-resource this class
 * constructs.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.system.RestParamContext;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.Activity;
import jp.co.fenritia.hibiki.rest.v1.bean.Attach;
import jp.co.fenritia.hibiki.rest.v1.bean.Binder;
import jp.co.fenritia.hibiki.rest.v1.bean.Comment;
import jp.co.fenritia.hibiki.rest.v1.bean.Document;
import jp.co.fenritia.hibiki.rest.v1.bean.DocumentReadCountSummary;
import jp.co.fenritia.hibiki.rest.v1.bean.DocumentReadInfo;
import jp.co.fenritia.hibiki.rest.v1.bean.DocumentReadStatus;
import jp.co.fenritia.hibiki.rest.v1.bean.Documents;
import jp.co.fenritia.hibiki.rest.v1.bean.DocumentsReadStatus;
import jp.co.fenritia.hibiki.rest.v1.bean.Form;
import jp.co.fenritia.hibiki.rest.v1.bean.Item;
import jp.co.fenritia.hibiki.rest.v1.bean.ItemValueCount;
import jp.co.fenritia.hibiki.rest.v1.bean.View;
import jp.co.fenritia.hibiki.rest.v1.util.APIUtil;
import jp.co.fenritia.hibiki.rest.v1.util.ActivityUtil;
import jp.co.fenritia.hibiki.rest.v1.util.AttachUtil;
import jp.co.fenritia.hibiki.rest.v1.util.BinderUtil;
import jp.co.fenritia.hibiki.rest.v1.util.CommentUtil;
import jp.co.fenritia.hibiki.rest.v1.util.DocumentReadInfoUtil;
import jp.co.fenritia.hibiki.rest.v1.util.DocumentUtil;
import jp.co.fenritia.hibiki.rest.v1.util.ViewUtil;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBinder;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadDefinition;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadUtils;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.media.multipart.MultiPart;

@Path("/binders")
public class BindersResource {

    /**
     * Injected by JAX-RS for the current request. It is handed to every sub-resource constructor
     * and read by getQRCode(int) to rebuild the document URL, so it must reflect the request being
     * served.
     */
    @Context
    UriInfo uriInfo;
    /**
     * Injected request context, passed unchanged to the sub-resources built below.
     */
    @Context
    Request request;

    /**
     * Lists binders, optionally under a parent, matching a keyword, filtered by type and favorite
     * flag, and paged by offset/limit. When the query has no parent or limit, those arrive as
     * null. When it has no favorite or offset, those arrive as false and 0.
     */
    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public List<Binder> getBinders(
        @Context HttpServletRequest req, @Context HttpServletResponse res,
        @QueryParam("parent") Long parent,
        @QueryParam("keyword") String keyword,
        @QueryParam("favorite") boolean favorite,
        @QueryParam("offset") int offset,
        @QueryParam("limit") Integer limit) throws Exception {
        
        // Filled in across try, catch and finally. Only the finally block writes it out, so each
        // request produces exactly one audit record.
        AuditBean auditBean = new AuditBean();
        // Starts as an empty list so the finally loop can still build audit targets when
        // selectBinders throws before assigning.
        List<Binder> binders = new ArrayList<>();

        try {
            // The "type" values come from RestParamContext rather than a @QueryParam, so a
            // multi-valued parameter such as type=1&type=3 is read as a list.
            List<String> typeList = RestParamContext.getParamStringValues("type");
            // Non-numeric type values are dropped by getIntegerList before the query, so
            // type=1&type=x filters by type 1 only.
            binders = BinderUtil.selectBinders(parent, keyword, getIntegerList(typeList), favorite, offset, limit);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return binders;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            // The error response is written here. The null return only ends the method. The audit
            // still runs in finally with result NG.
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetBinders");

            // On success this records the id of each returned binder. After a failure the list is
            // still empty, so the audit has no targets.
            List<String> idList = new ArrayList<String>();
            for (Binder b : binders) {
                idList.add(b.getId());
            }
            auditBean.setTargets(idList.toArray(new String[] {}));

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * Converts request strings to integers and keeps only those made entirely of digits. For
     * example ["2","abc","-1","07"] becomes [2, 7]. The sign makes "-1" non-numeric. A null input
     * yields an empty list, never null.
     */
    private List<Integer> getIntegerList(List<String> strings) {
        List<Integer> integers = Lists.newArrayList();
        if(strings == null) {
            return integers;
        }
        for (String s : strings) {
            // isNumeric accepts digits only, so negative, signed or decimal values are skipped
            // instead of making parseInt throw.
            if (StringUtils.isNumeric(s)) {
                integers.add(Integer.parseInt(s));
            }
        }
        return integers;
    }
    
    /**
     * Locator for a single binder. The BinderResource constructor does the lookup, so a missing or
     * inaccessible binder surfaces as the RestErrorException caught below.
     */
    @Path("{binder}")
    public BinderResource getBinder(
    @Context HttpServletRequest req, @Context HttpServletResponse res,
    @PathParam("binder") String binder) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        try{
            BinderResource resource = new BinderResource(uriInfo, request, binder);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return resource;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetBinderResource");
            auditBean.setTarget(binder);

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * Locator for a form. A positive activity id selects the activity's form, and the binder id in
     * the path is then used only for the audit. Otherwise the binder's form is used with the
     * optional document id and func. An absent document or activity query parameter arrives as 0.
     */
    @Path("{binder}/form")
    public FormResource getForm(
            @Context HttpServletRequest req, @Context HttpServletResponse res,
            @PathParam("binder") String binder_id,
            @QueryParam("document") int documentId,
            @QueryParam("func") String func,
            @QueryParam("activity") int activityId) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        try{
            FormResource resource;
            // activityId is 0 when the query omits it, so this branch runs only when a real
            // activity id is given.
            if(activityId > 0) {
                Activity activity = ActivityUtil.selectActivity(activityId);
                resource = new FormResource(uriInfo, request, activity, func);
            } else {
                // Binder path: documentId 0 means no document was specified.
                Binder binder = BinderUtil.selectBinder(binder_id);
                resource = new FormResource(uriInfo, request, binder, documentId, func);
            }
            auditBean.setResult(AuditBean.OperationResult.OK);
            return resource;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetFormResource");
            auditBean.setTarget(binder_id);

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * Locator for one item definition on a binder's form. It reuses FormResource to load the form,
     * then picks the item by id.
     */
    @Path("{binder}/form/items/{item}")
    public ItemResource getItemDefinition(
            @Context HttpServletRequest req, @Context HttpServletResponse res,
            @PathParam("binder") String binderId, @PathParam("item") String itemId) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        try {
            Binder binder = BinderUtil.selectBinder(binderId);
            // Builds a throwaway FormResource with document 0 and no func, and calls its getForm
            // directly to get the Form bean.
            Form form = new FormResource(uriInfo, request, binder, 0, null).getForm(req, res);
            // A missing form or item becomes a 404 RestErrorException. The catch below sends it
            // like any other lookup error.
            if (form == null) throw new RestErrorException(404, "form in binder " + binderId + " not found.");
            Item item = form.getItem(itemId);
            if (item == null) throw new RestErrorException(404, "item " + itemId + " in binder " + binderId + " not found.");
            auditBean.setResult(AuditBean.OperationResult.OK);
            return new ItemResource(uriInfo, request, item);
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetItemDefinition");
            // Item-level operations record the binder as the objective and the item as the target.
            // Binder-level operations put the binder in target.
            auditBean.setObjective(binderId);
            auditBean.setTarget(itemId);

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * Returns the views defined on a binder. The audit records each view id as a target.
     */
    @GET
    @Path("{binder}/views")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public List<View> getViews(
        @Context HttpServletRequest req, @Context HttpServletResponse res,
        @PathParam("binder") String binder_id) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        // Initialized empty so the audit loop in finally works when the binder or view lookup
        // throws.
        List<View> views = new ArrayList<>();

        try {
            Binder binder = BinderUtil.selectBinder(binder_id);
            views = ViewUtil.selectViews(binder);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return views;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetViews");
            auditBean.setObjective(binder_id);
            
            List<String> idList = new ArrayList<String>();
            for (View v : views) {
                idList.add(v.getId());
            }
            auditBean.setTargets(idList.toArray(new String[] {}));

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * Locator for one view of a binder. The binder is resolved first because ViewResource needs
     * the Binder object, not just its id.
     */
    @Path("{binder}/views/{view}")
    public ViewResource getView(
            @Context HttpServletRequest req, @Context HttpServletResponse res,
            @PathParam("binder") String binder_id,
            @PathParam("view") String view_id) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        try {
            Binder binder = BinderUtil.selectBinder(binder_id);
            ViewResource resource = new ViewResource(uriInfo, request, binder, view_id);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return resource;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetViewResource");
            auditBean.setObjective(binder_id);
            auditBean.setTarget(view_id);
            // The view id is written both as target and as the bean's separate view field, the
            // same field the document listings set.
            auditBean.setView(view_id);

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * Lists documents of a view as JSON. Four paging styles are accepted, in a fixed order of
     * precedence: page/per, then pageNumber/pageSize, then offset/limit, then a default first
     * page.
     */
    @GET
    @Path("{binder}/views/{view}/documents")
    @Produces(MediaType.APPLICATION_JSON)
    public Documents getDocuments(
            @Context HttpServletRequest req, @Context HttpServletResponse res,
            @Context UriInfo uiInfo,
            @PathParam("binder") String binder_id,
            @PathParam("view") String view_id,
            @QueryParam("pageNumber") int pageNumber,
            @QueryParam("pageSize") int pageSize,
            @QueryParam("offset") int offset,
            @QueryParam("limit") int limit,
            @QueryParam("page") int page,
            @QueryParam("per") int per) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        // Starts as an empty Documents so the audit loop in finally has a list to iterate after a
        // failure.
        Documents documents = new Documents(0, new ArrayList<Document>());

        try {
            Binder binder = BinderUtil.selectBinder(binder_id);
            View view = ViewUtil.selectView(binder, view_id);
            // The underlying table view supplies the default page size and is passed to
            // selectDocuments alongside the REST view.
            TableViewImpl _view = DocumentUtil.getAdapteeView(view, binder);

            // Absent int query parameters arrive as 0. The raw map is needed to tell "not sent"
            // apart from an explicit 0.
            MultivaluedMap<String, String> params = uiInfo.getQueryParameters();
            // page/per wins when either is present and positive. A request with only per=50 gets
            // page 1, and a request with only page=3 gets the view's page size.
            if((params.containsKey("page") && page > 0) || 
               (params.containsKey("per") && per > 0)) {
                // Raises page 0 to 1 so the offset computed below is never negative.
                page = Math.max(page, 1);
                if(per <= 0) {
                    per = _view.getPageSize();
                }
                
                // Converts the 1-based page to an offset. For example page=3, per=20 gives offset
                // (3-1)*20=40 and limit 20.
                documents = DocumentUtil.selectDocuments(uiInfo, binder, view, _view, (page - 1) * per, per);
            } else if((params.containsKey("pageNumber") && pageNumber > 0) || 
                      (params.containsKey("pageSize") && pageSize > 0)) {
                      // Same conversion for the pageNumber/pageSize pair. For example pageNumber=2
                      // with no pageSize uses the view's page size, such as 25, giving offset 25.
                      pageNumber = Math.max(pageNumber, 1);
                if(pageSize <= 0) {
                    pageSize = _view.getPageSize();
                }
                
                documents = DocumentUtil.selectDocuments(uiInfo, binder, view, _view, (pageNumber - 1) * pageSize, pageSize);
            } else if(params.containsKey("offset") && offset >= 0) {
                // Offset mode applies when offset is sent and not negative. A negative offset
                // falls through to the default first page.
                offset = Math.max(offset, 0);
                // A limit of 0 or less, including an absent limit, is passed as null rather than
                // as a number.
                Integer _limit = null;
                if (limit > 0) {
                    _limit = limit;
                }

                documents = DocumentUtil.selectDocuments(uiInfo, binder, view, _view, offset, _limit);
            } else {
                // With no usable paging parameter, the first page is returned at the view's page
                // size, unless a non-positive per was sent.
                page = Math.max(page, 1);
                if(per <= 0) {
                    per = _view.getPageSize();
                }
                
                documents = DocumentUtil.selectDocuments(uiInfo, binder, view, _view, (page - 1) * per, per);
            }
            auditBean.setResult(AuditBean.OperationResult.OK);
            return documents;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setView(view_id);
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetDocuments");
            auditBean.setObjective(binder_id);

            List<String> idList = new ArrayList<>();
            // Records each returned document id. After a failure the initial empty list gives no
            // targets.
            for(Document d : documents.getDocuments()) {
                idList.add(d.getId());
            }
            auditBean.setTargets(idList.toArray(new String[] {}));

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * POST variant of the document listing that adds a multi-condition search read from the
     * request body. Paging precedence and arithmetic match getDocuments, and each selectDocuments
     * call also receives the parsed condition.
     */
    @POST
    @Path("{binder}/views/{view}/isForcedAuthCheck/{isForcedAuthCheck}/documents/withMultiSearchCondition")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Documents getDocumentsPost(
            @Context HttpServletRequest req, @Context HttpServletResponse res,
            @Context UriInfo uiInfo,
            @PathParam("binder") String binder_id,
            @PathParam("view") String view_id,
            @QueryParam("pageNumber") int pageNumber,
            @QueryParam("pageSize") int pageSize,
            @QueryParam("offset") int offset,
            @QueryParam("limit") int limit,
            @QueryParam("page") int page,
            @QueryParam("per") int per) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        Documents documents = new Documents(0, new ArrayList<Document>());
        // Read before the try block, so the form parameters are taken from RestParamContext even
        // when the binder lookup later fails.
        MultivaluedMap<String, String> formParams = RestParamContext.getParamMultiMap();

        try {
            Binder binder = BinderUtil.selectBinder(binder_id);
            View view = ViewUtil.selectView(binder, view_id);
            JSONObject multiCondition = null;
            // The multiCondition form value is parsed only when non-empty. Otherwise null is
            // passed, and the lookup runs with no extra condition.
            if(StringUtils.isNotEmpty(formParams.getFirst("multiCondition"))){
                multiCondition = new JSONObject(formParams.getFirst("multiCondition"));
            }
            // Resolved after the condition is parsed, so a bad binder or view id fails before any
            // paging is computed.
            TableViewImpl _view = DocumentUtil.getAdapteeView(view, binder);

            MultivaluedMap<String, String> params = uiInfo.getQueryParameters();
            // page/per takes precedence here too. For example page=2, per=10 becomes offset 10,
            // limit 10.
            if((params.containsKey("page") && page > 0) || 
               (params.containsKey("per") && per > 0)) {
                page = Math.max(page, 1);
                if(per <= 0) {
                    per = _view.getPageSize();
                }
                
                // Same offset arithmetic as getDocuments, with the parsed condition as the last
                // argument.
                documents = DocumentUtil.selectDocuments(uiInfo, binder, view, _view, (page - 1) * per, per, multiCondition);
            } else if((params.containsKey("pageNumber") && pageNumber > 0) || 
                      (params.containsKey("pageSize") && pageSize > 0)) {
                      pageNumber = Math.max(pageNumber, 1);
                if(pageSize <= 0) {
                    pageSize = _view.getPageSize();
                }
                
                documents = DocumentUtil.selectDocuments(uiInfo, binder, view, _view, (pageNumber - 1) * pageSize, pageSize, multiCondition);
            } else if(params.containsKey("offset") && offset >= 0) {
                offset = Math.max(offset, 0);
                Integer _limit = null;
                if (limit > 0) {
                    _limit = limit;
                }

                // Offset mode also forwards the condition. A non-positive limit is still sent as
                // null.
                documents = DocumentUtil.selectDocuments(uiInfo, binder, view, _view, offset, _limit, multiCondition);
            } else {
                page = Math.max(page, 1);
                if(per <= 0) {
                    per = _view.getPageSize();
                }
                
                // Default branch: the first page at the view's page size, filtered by the
                // condition.
                documents = DocumentUtil.selectDocuments(uiInfo, binder, view, _view, (page - 1) * per, per, multiCondition);
            }
            auditBean.setResult(AuditBean.OperationResult.OK);
            return documents;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setView(view_id);
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetDocuments");
            auditBean.setObjective(binder_id);

            List<String> idList = new ArrayList<>();
            for(Document d : documents.getDocuments()) {
                idList.add(d.getId());
            }
            auditBean.setTargets(idList.toArray(new String[] {}));

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * Locator for one document reached through a view. Binder and view are resolved first, and
     * DocumentResource loads the document itself from document_id.
     */
    @Path("{binder}/views/{view}/documents/{document}")
    public DocumentResource getDocument(
        @Context HttpServletRequest req, @Context HttpServletResponse res,
        @PathParam("binder") String binder_id,
        @PathParam("view") String view_id,
        @PathParam("document") String document_id) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        try {
            Binder binder = BinderUtil.selectBinder(binder_id);
            View view = ViewUtil.selectView(binder, view_id);
            // The view passed here decides the context DocumentResource uses for the document.
            DocumentResource resource = new DocumentResource(uriInfo, request, binder, view, document_id);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return resource;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetDocumentResource");
            auditBean.setObjective(binder_id);
            auditBean.setTarget(document_id);

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * Builds a PDF resource for one page of a view's documents. Only page/per paging is supported,
     * with the same defaults as the listing endpoints.
     */
    public PDFDocumentsResource getDocumentsPDF(
        @Context HttpServletRequest req, @Context HttpServletResponse res,
        @Context UriInfo uiInfo,
        @PathParam("binder") String binder_id,
        @PathParam("view") String view_id,
        @QueryParam("page") int page,
        @QueryParam("per") int per) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        try {
            Binder binder = BinderUtil.selectBinder(binder_id);
            View view = ViewUtil.selectView(binder, view_id);
            TableViewImpl _view = DocumentUtil.getAdapteeView(view, binder);

            // page below 1 becomes 1. A non-positive per uses the view's page size. For example
            // page=0, per=0 with a view page size of 30 gives offset 0 and limit 30.
            page = Math.max(page, 1);
            if(per <= 0) {
                per = _view.getPageSize();
            }

            // Only the document list of this page is passed on. The total count in Documents is
            // not used here.
            Documents documents = DocumentUtil.selectDocuments(uiInfo, binder, view, _view, (page - 1) * per, per);

            HibikiApplication app = Application.getHibikiApplication();
            // The application's data directory is passed to the PDF resource as its working
            // directory.
            File dir = new File(app.getDataDirectory());
            
            PDFDocumentsResource resource = new PDFDocumentsResource(uriInfo, request, binder, view, documents.getDocuments(), dir);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return resource;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetPdfDocumentResource");
            auditBean.setTarget(binder_id);
            auditBean.setView(view_id);

            AuditUtil.logWithoutReq(auditBean);
        }
    }
    
    /**
     * Builds a PDF resource for one document. Binder, view and document are looked up in that
     * order because each lookup needs the previous object.
     */
    public PDFDocumentResource getDocumentPDF(
        @Context HttpServletRequest req, @Context HttpServletResponse res,
        @PathParam("binder") String binder_id,
        @PathParam("view") String view_id,
        @PathParam("document") String document_id) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        try {
            Binder binder = BinderUtil.selectBinder(binder_id);
            View view = ViewUtil.selectView(binder, view_id);
            // A missing or unreadable document is expected to raise RestErrorException here,
            // before the PDF resource is created.
            Document document = DocumentUtil.selectDocument(binder, view, document_id);

            HibikiApplication app = Application.getHibikiApplication();
            File dir = new File(app.getDataDirectory());

            PDFDocumentResource resource = new PDFDocumentResource(uriInfo, request, binder, view, document, dir);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return resource;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetPdfDocumentResource");
            auditBean.setTarget(document_id);

            AuditUtil.logWithoutReq(auditBean);
        }
    }
    
    /**
     * Creates a document through a view from the request's form parameters and returns the stored
     * Document as JSON.
     */
    @POST
    @Path("{binder}/views/{view}/documents")
    @Produces(MediaType.APPLICATION_JSON)
    public Document postDocument(
        @Context HttpServletRequest req, @Context HttpServletResponse res,
        @PathParam("binder") String binder_id,
        @PathParam("view") String view_id) throws Exception {
        
        // The form parameters come from RestParamContext, so the body is read through that
        // context, not through a method parameter.
        MultivaluedMap<String, String> formParams = RestParamContext.getParamMultiMap();
        AuditBean auditBean = new AuditBean();

        try {
            Binder binder = BinderUtil.selectBinder(binder_id);
            View view = ViewUtil.selectView(binder, view_id);
            // The view is passed so the insert is made in that view's context. The binder-only
            // POST below passes null instead.
            Document doc = DocumentUtil.insertDocument(binder, view, formParams);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return doc;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
         } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiPostDocument");
            auditBean.setTarget(binder_id);
            auditBean.setView(view_id);

            AuditUtil.logWithoutReq(auditBean);
        }
    }
    
    /**
     * Locator for one item value of a document. Binder, view and document are resolved here, and
     * ItemResource receives the loaded objects together with the raw item id.
     */
    @Path("{binder}/views/{view}/documents/{document}/items/{item}")
    public ItemResource getItem(
        @Context HttpServletRequest req, @Context HttpServletResponse res,
        @PathParam("binder") String binder_id,
        @PathParam("view") String view_id,
        @PathParam("document") String document_id,
        @PathParam("item") String item_id) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        try {
            Binder binder = BinderUtil.selectBinder(binder_id);
            View view = ViewUtil.selectView(binder, view_id);
            Document document = DocumentUtil.selectDocument(binder, view, document_id);

            ItemResource resource = new ItemResource(uriInfo, request, binder, view, document, item_id);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return resource;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetItemResource");
            auditBean.setTarget(item_id);

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * Lists a document's comments. The document is loaded first so CommentUtil works on a resolved
     * Document, not an id.
     */
    @GET
    @Path("{binder}/views/{view}/documents/{document}/comments")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public List<Comment> getComments(
        @Context HttpServletRequest req, @Context HttpServletResponse res,
        @PathParam("binder") String binder_id,
        @PathParam("view") String view_id,
        @PathParam("document") String document_id) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        List<Comment> comments = new ArrayList<>();

        try {
            Binder binder = BinderUtil.selectBinder(binder_id);
            View view = ViewUtil.selectView(binder, view_id);
            // The document lookup also validates the binder/view/document combination before any
            // comment is read.
            Document document = DocumentUtil.selectDocument(binder, view, document_id);
            comments = CommentUtil.selectComments(binder, document);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return comments;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetComments");
            // Comments are audited under a combined "binder/document" objective, such as "12/345",
            // with each comment id as a target.
            auditBean.setObjective(binder_id + "/" + document_id);

            List<String> idList = new ArrayList<String>();
            for (Comment c : comments) {
                idList.add(c.getId());
            }
            auditBean.setTargets(idList.toArray(new String[] {}));

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * Locator for a single comment. comment_id is a long path parameter, so a non-numeric segment
     * does not reach this method.
     */
    @Path("{binder}/views/{view}/documents/{document}/comments/{comment}")
    public CommentResource getComment(
        @Context HttpServletRequest req, @Context HttpServletResponse res,
        @PathParam("binder") String binder_id,
        @PathParam("view") String view_id,
        @PathParam("document") String document_id,
        @PathParam("comment") long comment_id) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        try {
            Binder binder = BinderUtil.selectBinder(binder_id);
            View view = ViewUtil.selectView(binder, view_id);
            Document document = DocumentUtil.selectDocument(binder, view, document_id);
            // Comments of a deleted document are refused with 404 before CommentResource is
            // created.
            if (document._getAPIDocument().isDeleted()) throw new RestErrorException(404, "Document is deleted.");

            CommentResource resource = new CommentResource(uriInfo, request, binder, view, document, comment_id);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return resource;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetCommentResource");
            auditBean.setObjective(binder_id + "/" + document_id);
            auditBean.setTarget(String.valueOf(comment_id));

            AuditUtil.logWithoutReq(auditBean);
        }
    }
    
    /**
     * Adds a comment to a document from form parameters and returns the stored comment.
     */
    @POST
    @Path("{binder}/views/{view}/documents/{document}/comments")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Comment getCommentsPost(
        @Context HttpServletRequest req, @Context HttpServletResponse res,
        @PathParam("binder") String binder_id,
        @PathParam("view") String view_id,
        @PathParam("document") String document_id) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        // The literal string "null" is the audit target when the insert never returns a comment.
        String commentId = "null";

        try {
            MultivaluedMap<String, String> formParams = RestParamContext.getParamMultiMap();
            Binder binder = BinderUtil.selectBinder(binder_id);
            View view = ViewUtil.selectView(binder, view_id);
            Document document = DocumentUtil.selectDocument(binder, view, document_id);
            // A deleted document accepts no new comments. This check runs before insertComment.
            if (document._getAPIDocument().isDeleted()) throw new RestErrorException(404, "Document is deleted.");

            // commentId is set only after the insert succeeds, so a failed insert keeps the "null"
            // target.
            Comment comment = CommentUtil.insertComment(binder, document, formParams);
            auditBean.setResult(AuditBean.OperationResult.OK);
            commentId = comment.getId();
            return comment;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiPostComment");
            auditBean.setObjective(binder_id + "/" + document_id);
            auditBean.setTarget(commentId);

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * Lists attachments for the document path. The list comes from AttachUtil.selectAttaches()
     * with no arguments, and the path ids appear only in the audit record.
     */
    @GET
    @Path("{binder}/views/{view}/documents/{document}/attaches")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public List<Attach> getAttaches(
        @Context HttpServletRequest req, @Context HttpServletResponse res,
        @PathParam("binder") String binder_id,
        @PathParam("view") String view_id,
        @PathParam("document") String document_id) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        List<Attach> attaches = new ArrayList<>();

        try {
            // AttachUtil receives no binder or document arguments here, so whatever attachments it
            // selects come from its own context.
            attaches = AttachUtil.selectAttaches();
            auditBean.setResult(AuditBean.OperationResult.OK);
            return attaches;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetAttaches");
            auditBean.setObjective(binder_id + "/" + document_id);

            List<String> idList = new ArrayList<String>();
            for (Attach a : attaches) {
                // Each target reads as "id(name)", for example "88(report.xlsx)".
                idList.add(a.getId() + "(" + a.getName() + ")");
            }
            auditBean.setTargets(idList.toArray(new String[] {}));

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * Locator for one attachment. AttachResource is built from the attachment id alone. Binder,
     * view and document ids are used only for the audit.
     */
    @Path("{binder}/views/{view}/documents/{document}/attaches/{attach}")
    public AttachResource getAttach(
        @Context HttpServletRequest req, @Context HttpServletResponse res,
        @PathParam("binder") String binder_id,
        @PathParam("view") String view_id,
        @PathParam("document") String document_id,
        @PathParam("attach") String attach_id) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        try {
            AttachResource resource = new AttachResource(uriInfo, request, attach_id);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return resource;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetAttachResource");
            auditBean.setObjective(binder_id + "/" + document_id);
            // The attachment is looked up again in finally only to get its name. An unknown id
            // leaves the name empty, so the target reads like "88()".
            String name = "";
            if (AttachUtil.selectAttach(attach_id) != null){
                name = AttachUtil.selectAttach(attach_id).getName();
            }
            auditBean.setTarget(attach_id + "(" + name + ")");

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * Accepts a multipart upload and returns whatever AttachUtil.fileUpload produces. binder_id
     * and document_id are read only for the audit objective.
     */
    @POST
    @Path("{binder}/views/{view}/documents/{document}/attaches")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Object fileUpload(
        @Context HttpServletRequest req, @Context HttpServletResponse res,
        MultiPart multiPart,
        @PathParam("binder") String binder_id,
        @PathParam("document") String document_id) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        try {
            // The whole multipart body is handed over unchanged. Parsing and storing the parts
            // happen inside AttachUtil.
            Object o = AttachUtil.fileUpload(multiPart);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return o;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiPostFileUpload");
            auditBean.setObjective(binder_id + "/" + document_id);

            // Records the file name of each uploaded part. Parts without a Content-Disposition or
            // with an empty file name, such as plain form fields, are skipped.
            List<String> nameList = new ArrayList<String>();
            for (BodyPart bodyPart : multiPart.getBodyParts()) {
                ContentDisposition cd = bodyPart.getContentDisposition();
                if (cd != null && !StringUtils.isEmpty(cd.getFileName())) {
                    nameList.add(cd.getFileName());
                }
            }
            auditBean.setTargets(nameList.toArray(new String[] {}));

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * Locator for a document addressed by binder and document id, without a view. A positive
     * activity id takes precedence and the document comes from that activity. The binder and
     * document path values then only feed the audit.
     */
    @Path("{binder}/documents/{document}")
    public DocumentResource getDocument(
            @Context HttpServletRequest req, @Context HttpServletResponse res,
            @PathParam("binder") String binder_id,
            @PathParam("document") String document_id,
            @QueryParam("activity") int activityId,
            @QueryParam("needTransaction") boolean needTransactionId,
            @QueryParam("func") String func) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        try{
            DocumentResource resource;
            // activity is 0 when absent from the query, so only an explicit positive id switches
            // to activity mode.
            if(activityId > 0) {
                Activity activity = ActivityUtil.selectActivity(activityId);
                // An activity not tied to both a binder and a document cannot give a document, so
                // it is rejected with 404.
                if(activity.getBinderId() == null || activity.getDocumentId() == null) throw new RestErrorException(404, "There is no Document with this activity " + activity.getId());
                resource = new DocumentResource(uriInfo, request, activity, needTransactionId, func);
            } else {            
                Binder binder = BinderUtil.selectBinder(binder_id);
                // needTransaction defaults to false when the query omits it.
                resource = new DocumentResource(uriInfo, request, binder, document_id, needTransactionId);
            }
            auditBean.setResult(AuditBean.OperationResult.OK);
            return resource;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetDocumentResource");
            auditBean.setObjective(binder_id);
            auditBean.setTarget(document_id);

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * Creates a document in a binder with no view context and returns the stored document.
     */
    @POST
    @Path("{binder}/documents")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Document postDocument(
        @Context HttpServletRequest req, @Context HttpServletResponse res,
        @PathParam("binder") String binder_id) throws Exception {

        AuditBean auditBean = new AuditBean();
        // Stays as the string "null" in the audit unless insertDocument returns a document.
        String docId = "null";
        MultivaluedMap<String, String> formParams = RestParamContext.getParamMultiMap();
        try {
            Binder binder = BinderUtil.selectBinder(binder_id);
            // Passing null as the view makes the insert run without a view, unlike the view-scoped
            // POST above.
            Document doc = DocumentUtil.insertDocument(binder, null, formParams);
            auditBean.setResult(AuditBean.OperationResult.OK);
            docId = doc.getId();
            return doc;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiPostDocument");
            auditBean.setObjective(binder_id);
            auditBean.setTarget(docId);

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * Attachment listing for the view-less document path. It behaves like the view-based
     * getAttaches and again calls AttachUtil.selectAttaches() with no arguments.
     */
    @GET
    @Path("{binder}/documents/{document}/attaches")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public List<Attach> getAttaches(
        @Context HttpServletRequest req, @Context HttpServletResponse res,        
        @PathParam("binder") String binder_id,
        @PathParam("document") String document_id) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        List<Attach> attaches = new ArrayList<>();

        try {
            attaches = AttachUtil.selectAttaches();
            auditBean.setResult(AuditBean.OperationResult.OK);
            return attaches;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setObjective(document_id);
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetAttaches");
            auditBean.setObjective(binder_id + "/ " + document_id);

            List<String> idList = new ArrayList<String>();
            for (Attach a : attaches) {
                idList.add(a.getId() + "(" + a.getName() + ")");
            }
            auditBean.setTargets(idList.toArray(new String[] {}));

            AuditUtil.logWithoutReq(auditBean);
        }
    }
    
    /**
     * Upload for the view-less document path. It matches fileUpload except for parameter order and
     * the objective text.
     */
    @POST
    @Path("{binder}/documents/{document}/attaches")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Object fileUpload2(
        @Context HttpServletRequest req, @Context HttpServletResponse res,
        @PathParam("binder") String binder_id,
        @PathParam("document") String document_id,
        MultiPart multiPart) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        try {
            Object o = AttachUtil.fileUpload(multiPart);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return o;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiPostFileUpload");
            auditBean.setObjective(binder_id + "/ " + document_id);

            List<String> nameList = new ArrayList<String>();
            for (BodyPart bodyPart : multiPart.getBodyParts()) {
                ContentDisposition cd = bodyPart.getContentDisposition();
                if (cd != null && !StringUtils.isEmpty(cd.getFileName())) {
                    nameList.add(cd.getFileName());
                }
            }
            auditBean.setTargets(nameList.toArray(new String[] {}));

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    private QRCodeResource getQRCode(int size) {
        String path = uriInfo.getAbsolutePath().toString();
        String text = path.substring(0, path.length() - "/qrcode".length());
        return new QRCodeResource(uriInfo, request, text, size);
    }
    
    /**
     * QR code for the binder's document collection URL. size arrives as 0 when omitted. These QR
     * locators write no audit record.
     */
    @Path("{binder}/documents/qrcode")
    public QRCodeResource getQRCode(
        @Context HttpServletRequest req, @Context HttpServletResponse res,
        @PathParam("binder") String binder_id,
        @QueryParam("size") int size) throws Exception {

        try {
            return getQRCode(size);
        } catch (RestErrorException e) {
            RestSessionFilter.sendError(e, req, res);
            return null;
        }
    }

    /**
     * QR code for one document's URL. The ids are not read here because the URL is rebuilt from
     * uriInfo.
     */
    @Path("{binder}/documents/{document}/qrcode")
    public QRCodeResource getQRCode(
        @Context HttpServletRequest req, @Context HttpServletResponse res,
        @PathParam("binder") String binder_id,
        @PathParam("document") String document_id,
        @QueryParam("size") int size) throws Exception{

        try {
            return getQRCode(size);
        } catch (RestErrorException e) {
            RestSessionFilter.sendError(e, req, res);
            return null;
        }
    }

    /**
     * Returns a paged summary of read counts for one document, grouped by the requested group ids.
     * It is refused with 403 when the binder's read settings do not show reader information to the
     * caller.
     */
    @GET
    @Path("{binder}/documents/{document}/readCount")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public DocumentReadCountSummary getDocumentReadCount(
            @Context HttpServletRequest req, @Context HttpServletResponse res,
            @PathParam("binder") String binder_id,
            @PathParam("document") String document_id,
            @QueryParam("group") String group,
            @QueryParam("pageNumber") int page,
            @QueryParam("pageSize") int per,
            @QueryParam("sort") String sort) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        try {
            Binder binder = BinderUtil.selectBinder(binder_id);
            // Guards the case where selectBinder returns null instead of throwing.
            if (binder == null) {
                throw new RestErrorException(404, "Not found binder id " + binder_id);
            }
            
            // No view is given, so the document is looked up directly within the binder.
            Document document = DocumentUtil.selectDocument(binder, null, document_id);
            if (document == null) {
                throw new RestErrorException(404, "Not found document id " + document_id);
            }
            
            // Reaches the server-side binder behind the API wrapper, because the read-tracking
            // settings are stored on its cabinet.
            ServerAPIBinder apiBinder = (ServerAPIBinder)binder._getAPIBinder();
            jp.co.fenritia.insuite.brd.binder.Binder _binder = apiBinder.getAdaptee();
            DocumentReadDefinition readDefns = DocumentReadUtils.getReadDefns(_binder.getSmartCabinet());
            // The check is made per account, so the same binder may allow one caller and refuse
            // another.
            if(!readDefns.isReaderInfoShow(_binder, SessionValidator.getAccount(req))) {
                throw new RestErrorException(403, "The document reader count is disabled. binderId:" + binder.getId());
            }
            
            // With no group parameter, the default group id on the line below is used.
            if (group == null) {
                group = "2000000";
            }
            
            // group is a comma list. Non-digit entries are ignored, so "10,abc,20" becomes [10,
            // 20], and "abc" leaves the list empty and falls back to the default below.
            String[] sIds = group.split(",");
            List<Integer> ids = new ArrayList<Integer>();
            for (String s: sIds) {
                if(StringUtils.isNumeric(s)){
                    ids.add(Integer.valueOf(s));
                }
            }
            
            if(ids.size() == 0) {
                ids.add(2000000);   // 全体グループのグループID
            }
            
            // pageNumber is at least 1. A non-positive pageSize takes the system default setting,
            // which is 20 when that setting is absent.
            page = Math.max(page, 1);
            per = Math.max(per, 0);
            if(per == 0) {
                per = Application.getHibikiApplication().getSystemDefault().defaultInt("hibiki.brd.document-reading.info.page-size", 20);
            }
           
            String sortKey = "group";
            int order = 0;
            // sort has the form "key:direction". Only the direction is read here: "asc" in any
            // case gives 1, any other text after the colon gives -1, and no colon leaves 0. For
            // example "group:DESC" gives -1.
            if(sort != null){
                String[] sortStr = sort.split(":");
                if(sortStr.length > 1) {
                    order = sortStr[1].toLowerCase().equals("asc") ? 1 : -1;
                }
            }
            
            // The summary is requested with the literal sort key "group" and the order parsed
            // above.
            DocumentReadCountSummary result = DocumentReadInfoUtil.getDocumentReadCountSummary(binder, document.getIdLong(), ids, page, per, "group", order);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return result;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetDocumentReadCount");
            auditBean.setObjective(binder_id);
            auditBean.setTarget(document_id);

            AuditUtil.logWithoutReq(auditBean);
        }
    }
    
    /**
     * Returns the paged list of readers of one document within the requested groups. Lookup,
     * permission check and group/page parsing match getDocumentReadCount.
     */
    @GET
    @Path("{binder}/documents/{document}/read")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public DocumentReadInfo getDocumentReaderInfo(
            @Context HttpServletRequest req, @Context HttpServletResponse res,
            @PathParam("binder") String binder_id,
            @PathParam("document") String document_id,
            @QueryParam("group") String group,
            @QueryParam("pageNumber") int page,
            @QueryParam("pageSize") int per,
            @QueryParam("sort") String sort) throws Exception { // pageNumber : 取得するページ番号, pageSize : 1ページ分の件数
        
        AuditBean auditBean = new AuditBean();
        try {
            Binder binder = BinderUtil.selectBinder(binder_id);
            if (binder == null) {
                throw new RestErrorException(404, "Not found binder id " + binder_id);
            }
            
            Document document = DocumentUtil.selectDocument(binder, null, document_id);
            if (document == null) {
                throw new RestErrorException(404, "Not found document id " + document_id);
            }
            
            ServerAPIBinder apiBinder = (ServerAPIBinder)binder._getAPIBinder();
            jp.co.fenritia.insuite.brd.binder.Binder _binder = apiBinder.getAdaptee();
            DocumentReadDefinition readDefns = DocumentReadUtils.getReadDefns(_binder.getSmartCabinet());
            if(!readDefns.isReaderInfoShow(_binder, SessionValidator.getAccount(req))) {
                throw new RestErrorException(403, "The document reader count is disabled. binderId:" + binder.getId());
            }
            
            if (group == null) {
                group = "2000000";
            }
            
            String[] sIds = group.split(",");
            List<Integer> ids = new ArrayList<Integer>();
            for (String s: sIds) {
                if(StringUtils.isNumeric(s)){
                    ids.add(Integer.valueOf(s));
                }
            }
            
            if(ids.size() == 0) {
                ids.add(2000000);   // 全体グループのグループID
            }
            
            page = Math.max(page, 1);
            per = Math.max(per, 0);
            if(per == 0) {
                per = Application.getHibikiApplication().getSystemDefault().defaultInt("hibiki.brd.document-reading.info.page-size", 20);
            }
           
            // sort may also pick the key. "readtime:asc" sorts by read time ascending, "readtime"
            // alone keeps order 0, and any other key stays on the default.
            String sortKey = "user"; // デフォルトは 回覧者順
            int order = 0;
            if(sort != null){
                String[] sortStr = sort.split(":");
                // Only the exact key "readtime", compared case-insensitively, switches the sort
                // key.
                if(sortStr[0].toLowerCase().equals("readtime")) {
                    sortKey = "readtime";
                }
                if(sortStr.length > 1) {
                    order = sortStr[1].toLowerCase().equals("asc") ? 1 : -1;
                }
            }
            
            // The "read" argument asks for accounts that have read the document, the counterpart
            // of the unread endpoint below.
            DocumentReadInfo result = DocumentReadInfoUtil.getDocumentReaderInfo(binder, document.getIdLong(), ids, "read", page, per, sortKey, order);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return result;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
            
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetDocumentRead");
            auditBean.setObjective(binder_id);
            auditBean.setTarget(document_id);

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * Returns the read/unread status of several documents for one account. The account defaults to
     * the caller, and reading another account's status needs reader-info permission on the binder.
     */
    @GET
    @Path("/{binder}/documents/readStatus")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public DocumentsReadStatus getDocumentsReadStatus(
            @Context HttpServletRequest req, @Context HttpServletResponse res,
            @PathParam("binder") String binder_id,
            @QueryParam("documents") String documents,
            @QueryParam("account") String account) throws Exception {


        AuditBean auditBean = new AuditBean();
        try {
            Binder binder = BinderUtil.selectBinder(binder_id);
            if (binder == null) {
                throw new RestErrorException(404, "Not found binder id " + binder_id);
            }
            
            // A numeric account query value replaces the caller's id. A non-numeric value is
            // ignored and the caller's own status is returned.
            int accountId = SessionValidator.getAccount(req).getId();
            if(account != null && StringUtils.isNumeric(account)){
                accountId = Integer.valueOf(account);
            }            
            
            // documents is a comma list of record ids. Non-digit entries are dropped, so "5,x,7"
            // gives [5, 7], and a duplicate such as "5,5" is kept twice.
            List<Long> recordIds = new ArrayList<Long>();
            if(documents != null) {
                String[] ids = documents.split(",");
                if(ids != null){
                    for(String id: ids) {
                        if(StringUtils.isNumeric(id)){
                            recordIds.add(Long.valueOf(id));
                        }
                    }
                }
            }
            
            // With no usable id the request is rejected with 404 before any read-setting lookup.
            if(recordIds.size() == 0){
                throw new RestErrorException(404, "need record id " );
            }
            
            ServerAPIBinder apiBinder = (ServerAPIBinder)binder._getAPIBinder();
            jp.co.fenritia.insuite.brd.binder.Binder _binder = apiBinder.getAdaptee();
            DocumentReadDefinition readDefns = DocumentReadUtils.getReadDefns(_binder.getSmartCabinet());
            // Here read tracking must simply be enabled. The per-account reader-info check below
            // applies only when another account is asked for.
            if(!readDefns.isEnable()) {
                throw new RestErrorException(403, "The document reader count is disabled. binderId:" + binder.getId());
            }
            // A caller asking about their own account passes without the reader-info permission.
            if (accountId != SessionValidator.getAccount(req).getId() && !readDefns.isReaderInfoShow(_binder, SessionValidator.getAccount(req))) {
                throw new RestErrorException(403, "The read status of another account can not be shown. account:" + accountId);
            }
            
            SmartdbAPI api = APIUtil.getAPI();
            DocumentManager manager = api.getDocumentManager();
            // One call fetches the status of all requested records, keyed by record id.
            Map<Long, String> mapStatus = manager.getReadStatus(binder.getIdLong(), recordIds, accountId);
            
            List<DocumentReadStatus> docStatus = new ArrayList<DocumentReadStatus>();
            // Ids missing from the returned map are left out, so the result can hold fewer entries
            // than requested. The count passed below is the number kept, not the number asked for.
            for(long rId: recordIds) {
                String status = mapStatus.get(rId);
                if(status != null) {
                    DocumentReadStatus s = new DocumentReadStatus(rId, status);
                    docStatus.add(s);
                }
            }
            
            DocumentsReadStatus docsReadStatus = new DocumentsReadStatus(docStatus.size(), docStatus);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return docsReadStatus;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
            
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiModifyDocumentsReadStatus");
            auditBean.setObjective(binder_id);

            AuditUtil.logWithoutReq(auditBean);
        }
        
    }

    /**
     * Sets one document's read status to "read" or "unread" for an account, taken from the form
     * parameters. Only a system administrator may change another account's status.
     */
    @POST
    @Path("{binder}/documents/{document}/readStatus")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public DocumentReadStatus postDocReadStatus(
            @Context HttpServletRequest req, @Context HttpServletResponse res,
            @PathParam("binder") String binder_id,
            @PathParam("document") String document_id) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        MultivaluedMap<String, String> formParams = RestParamContext.getParamMultiMap();
        try {
            // Only the first "account" value is used. A missing or non-numeric value leaves the
            // caller's own id.
            String accountIdStr = ((formParams.get("account") == null) ? null : formParams.get("account").get(0));
            int accountId = SessionValidator.getAccount(req).getId();
            if(accountIdStr != null && StringUtils.isNumeric(accountIdStr)) {
                accountId = Integer.valueOf(accountIdStr);
            }
            // The permission check runs before the binder and document are loaded, so a forbidden
            // request fails with 403 even for ids that do not exist.
            if (accountId != SessionValidator.getAccount(req).getId() && !BRD.getSystemAdministrators().isAdministrator(SessionValidator.getAccount(req))) {
                throw new RestErrorException(403, "The read status of another account can not be changed. account:" + accountId);
            }
            
            String status = ((formParams.get("status") == null) ? null : formParams.get("status").get(0));
            // status is case-insensitive but must be exactly read or unread. Anything else, or a
            // missing value, is rejected with a 404 RestErrorException.
            if(status == null || !(status.toLowerCase().equals("read") || status.toLowerCase().equals("unread")) ) {
                throw new RestErrorException(404, "invalid status! status:" + status);
            }

            // true marks the document read, false marks it unread.
            boolean bStatus = status.toLowerCase().equals("read");
                            
            Binder binder = BinderUtil.selectBinder(binder_id);
            if (binder == null) {
                throw new RestErrorException(404, "Not found binder id " + binder_id);
            }
            
            Document document = DocumentUtil.selectDocument(binder, null, document_id);
            if (document == null) {
                throw new RestErrorException(404, "Not found document id " + document_id);
            }
            
            ServerAPIBinder apiBinder = (ServerAPIBinder)binder._getAPIBinder();
            jp.co.fenritia.insuite.brd.binder.Binder _binder = apiBinder.getAdaptee();
            DocumentReadDefinition readDefns = DocumentReadUtils.getReadDefns(_binder.getSmartCabinet());
            // Changing status also requires read tracking to be enabled on the binder's cabinet.
            if(!readDefns.isEnable()) {
                throw new RestErrorException(403, "The document reader count is disabled. binderId:" + binder.getId());
            }
            
            DocumentReadInfoUtil.setReadStatus(binder.getIdLong(), document.getIdLong(), accountId, bStatus);
            // The response echoes the status in lower case, so "READ" comes back as "read".
            DocumentReadStatus docReadStatus = new DocumentReadStatus(document.getIdLong(), status.toLowerCase());
            auditBean.setResult(AuditBean.OperationResult.OK);
            return docReadStatus;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
            
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiModifyDocumentReadStatus");
            auditBean.setObjective(binder_id);
            auditBean.setTarget(document_id);

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * Returns the paged list of group members who have not read the document. Checks and parsing
     * match the reader endpoint, except that the sort key cannot be changed.
     */
    @GET
    @Path("{binder}/documents/{document}/unread")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public DocumentReadInfo getDocumentUnreaderInfo(
            @Context HttpServletRequest req, @Context HttpServletResponse res,
            @PathParam("binder") String binder_id,
            @PathParam("document") String document_id,
            @QueryParam("group") String group,
            @QueryParam("pageNumber") int page,
            @QueryParam("pageSize") int per,
            @QueryParam("sort") String sort) throws Exception { // pageNumber : 取得するページ番号, pageSize : 1ページ分の件数

        
        AuditBean auditBean = new AuditBean();
        try {
            Binder binder = BinderUtil.selectBinder(binder_id);
            if (binder == null) {
                throw new RestErrorException(404, "Not found binder id " + binder_id);
            }
            
            Document document = DocumentUtil.selectDocument(binder, null, document_id);
            if (document == null) {
                throw new RestErrorException(404, "Not found document id " + document_id);
            }
            
            ServerAPIBinder apiBinder = (ServerAPIBinder)binder._getAPIBinder();
            jp.co.fenritia.insuite.brd.binder.Binder _binder = apiBinder.getAdaptee();
            DocumentReadDefinition readDefns = DocumentReadUtils.getReadDefns(_binder.getSmartCabinet());
            if(!readDefns.isReaderInfoShow(_binder, SessionValidator.getAccount(req))) {
                throw new RestErrorException(403, "The document reader count is disabled. binderId:" + binder.getId());
            }
            
            if (group == null) {
                group = "2000000";
            }
            
            String[] sIds = group.split(",");
            List<Integer> ids = new ArrayList<Integer>();
            for (String s: sIds) {
                if(StringUtils.isNumeric(s)){
                    ids.add(Integer.valueOf(s));
                }
            }
            
            if(ids.size() == 0) {
                ids.add(2000000);   // 全体グループのグループID
            }
            
            page = Math.max(page, 1);
            per = Math.max(per, 0);
            if(per == 0) {
                per = Application.getHibikiApplication().getSystemDefault().defaultInt("hibiki.brd.document-reading.info.page-size", 20);
            }
           
            // Only the order part of sort is read below. The key passed to the lookup is the
            // literal "user".
            String sortKey = "user"; // デフォルトは 回覧者順
            int order = 0;
            if(sort != null){
                String[] sortStr = sort.split(":");
                if(sortStr.length > 1) {
                    order = sortStr[1].toLowerCase().equals("asc") ? 1 : -1;
                }
            }
            
            // The "unread" argument asks for accounts that have not read the document.
            DocumentReadInfo result = DocumentReadInfoUtil.getDocumentReaderInfo(binder, document.getIdLong(), ids, "unread", page, per, "user", order);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return result;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
            
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetDocumentRead");
            auditBean.setObjective(binder_id);
            auditBean.setTarget(document_id);

            AuditUtil.logWithoutReq(auditBean);
        }
    }

    /**
     * Locator that returns a DocumentResource in "format" mode for the binder. The resource it
     * builds is not tied to a document id.
     */
    @Path("{binder}/format")
    public DocumentResource formatItemValues(
            @Context HttpServletRequest req, @Context HttpServletResponse res,
            @PathParam("binder") String binder_id) throws Exception {
        
        AuditBean auditBean = new AuditBean();
        try{
            Binder binder = BinderUtil.selectBinder(binder_id);
            DocumentResource resource = new DocumentResource(uriInfo, request, binder, "format");
            auditBean.setResult(AuditBean.OperationResult.OK);
            return resource;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetBinderResource");
            auditBean.setTarget(binder_id);

            AuditUtil.logWithoutReq(auditBean);
        }
    }
    
    /**
     * Counts distinct values for the listed items across the view's documents. items is a comma
     * list such as "status, owner".
     */
    @GET
    @Path("/{binder}/views/{view}/documents/itemValues")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public List<ItemValueCount> getItemValues(
            @Context HttpServletRequest req, @Context HttpServletResponse res,
            @Context UriInfo uiInfo,
            @PathParam("binder") String binderId,
            @PathParam("view") String viewId,
            @QueryParam("items") String items) throws Exception {


        AuditBean auditBean = new AuditBean();
        try {
            Binder binder = BinderUtil.selectBinder(binderId);
            if (binder == null) {
                throw new RestErrorException(404, "Not found binder id " + binderId);
            }
            // The result is marked OK before the view and count lookups. A RestErrorException from
            // them reaches the catch, which overwrites it with NG.
            auditBean.setResult(AuditBean.OperationResult.OK);
            
            View view = ViewUtil.selectView(binder, viewId);
            // Entries are trimmed and blanks dropped, so " a, ,b " gives [a, b]. A missing items
            // parameter becomes "" and gives no item ids.
            Iterable<String> itemIds = Splitter.on(',')
                    .trimResults()
                    .omitEmptyStrings()
                    .split(StringUtils.defaultString(items));
            
            // The injected uriInfo field is passed here rather than the uiInfo parameter.
            List<ItemValueCount> result = DocumentUtil.selectItemValueCount(binder, view, itemIds, uriInfo);
            return result;
        } catch (RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetItemValues");
            auditBean.setObjective(binderId);

            AuditUtil.logWithoutReq(auditBean);
        }
    }
}
