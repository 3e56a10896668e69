/*
 * Serves a GET for one account, whose id comes from the locator that created this resource. It
 * loads the account through AccountUtil, returns it as XML or JSON and writes an audit record for
 * every call.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.Account;
import jp.co.fenritia.hibiki.rest.v1.util.AccountUtil;
import jp.co.fenritia.insuite.common.session.SessionValidator;

public class AccountResource extends _Resource {

    Integer id;

    public AccountResource(UriInfo uriInfo, Request request, Integer id) {
        super(uriInfo, request);
        this.id = id;
    }

    @GET
    @Produces({"application/xml", "application/json"})
    public Account getAccount(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
        AuditBean auditBean = new AuditBean();
        // A RestErrorException becomes an error response and the method returns null; other
        // exceptions propagate with the result left unset, but the finally block still logs the
        // audit record.
        try {
            Account account = AccountUtil.selectAccount(id);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return account;

        } catch(RestErrorException e) {
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetAccount");
            // A null id is logged as the text null.
            auditBean.setTarget(String.valueOf(id));
            AuditUtil.logWithoutReq(auditBean);
        }
    }
}
