/*
 * Exposes the /accounts REST endpoints: a paged list filtered by parent, keyword, type and status,
 * and a name search with optional visibility filtering. Two locators hand one account id to
 * AccountResource, or to a WebResource for its photo. The list endpoints and the photo locator
 * share one audit pattern: the result is marked OK or NG, and a RestErrorException becomes an
 * error response through RestSessionFilter with null returned. A finally block fills in time,
 * remote address, session account, module, operation and target before logging, and for the list
 * endpoints the targets are the ids of the returned accounts.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import com.google.common.collect.Lists;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.Account;
import jp.co.fenritia.hibiki.rest.v1.util.AccountUtil;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.utils.InvisibleAccountFilterUtil;
import jp.co.fenritia.insuite.common.action.InvisibleAccountFilter;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;

import org.apache.commons.lang.StringUtils;

@Path("/accounts")
public class AccountsResource {

    /**
     * Injected by JAX-RS and passed on to the subresources the locators create.
     */
    @Context
    UriInfo uriInfo;

    @Context
    Request request;

    @GET
    @Produces({"application/xml", "application/json"})
    public List<Account> getAccounts(
            @Context HttpServletRequest req, @Context HttpServletResponse res,
            @QueryParam("keyword") String keyword,
            @QueryParam("parent") int parent,
            @QueryParam("offset") int offset,
            @QueryParam("limit") int limit,
            @QueryParam("matchMode") String matchMode) throws Exception {
        // Missing parent, offset or limit parameters arrive as 0, the default for primitive query
        // parameters.
        AuditBean auditBean = new AuditBean();
        // Starts as an empty list so the audit loop in finally has something to walk when the
        // lookup throws.
        List<Account> accounts = new ArrayList<Account>();
        try {
            // type and status are read as raw repeated parameters, so several values can be given,
            // and are converted by getIntegerList.
            String[] sTypes = req.getParameterValues("type");
            String[] sStatus = req.getParameterValues("status");
           
            accounts =
                AccountUtil
                    .selectAccounts(parent, keyword, matchMode, getIntegerList(sStatus), getIntegerList(sTypes), offset,
                        limit);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return accounts;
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
            auditBean.setOperation("restApiGetAccounts");
            List<String> userIds = new ArrayList<String>();
            for(Account account: accounts) {
                userIds.add(account.getId());
            } 
            auditBean.setTargets(userIds.toArray(new String[]{}));
            AuditUtil.logWithoutReq(auditBean); 
        }
    }

    /**
     * Turns parameter values into integers, returning an empty list for null input and skipping
     * values that are not all digits; for example 1, x, -2 and 3 give [1, 3], as the minus sign
     * fails StringUtils.isNumeric.
     */
    private List<Integer> getIntegerList(String[] strings) {
        List<Integer> integers = Lists.newArrayList();
        if (strings == null) {
            return integers;
        }
        for (String s : strings) {
            if (StringUtils.isNumeric(s)) {
                integers.add(Integer.parseInt(s));
            }
        }
        return integers;
    }

    @GET
    @Path("searchByKey")
    @Produces({"application/xml", "application/json"})
    public List<Account> getAccountsBySearchName(@Context HttpServletRequest req,
            @Context HttpServletResponse res,@QueryParam("name") String name) throws Exception {
        AuditBean auditBean = new AuditBean();
        List<Account> accounts = new ArrayList<Account>();
        try {
            String[] sTypes = req.getParameterValues("type");
            String matchMode = req.getParameter("matchMode");
            String accountFilter = req.getParameter("accountFilter");
            String[] status = req.getParameterValues("status");
            
            accounts = AccountUtil.searchAccountsByName(name, sTypes, matchMode, status);
            
            // Visibility filtering runs only when accountFilter is exactly true and the search
            // found something. The ids go into an AccountList, and the filter drops accounts
            // hidden from the requesting account in the account selector result pane. The list is
            // then rebuilt from the accounts that remain.
            if(accounts.size()>0 && accountFilter!=null && accountFilter.equals("true")){
            	List<Integer> idList = new ArrayList<Integer>();
            	for(Account a:accounts){
            		idList.add(a.getIdInteger());
            	}
            	AccountList al = new AccountList(idList);
                InvisibleAccountFilterUtil.filterAccounts(al, InvisibleAccountFilter.AccountPane.ACCOUNT_SELECTOR_RESULT,SessionValidator.getRequestAccount());
                // The list is cleared and refilled in place, so it must be modifiable, and the
                // audit targets logged in finally are the filtered accounts.
                accounts.clear();
                for (int i = 0; i < al.size(); i++) {
                	accounts.add(new Account(al.getAccount(i)));
                }                
            }
            auditBean.setResult(AuditBean.OperationResult.OK);
            return accounts;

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
            auditBean.setOperation("restApiSearchAccounts");
            List<String> userIds = new ArrayList<String>();
            for(Account account: accounts) {
                userIds.add(account.getId());
            } 
            auditBean.setTargets(userIds.toArray(new String[]{}));
            AuditUtil.logWithoutReq(auditBean); 
        }
    }


    /**
     * A subresource locator with no HTTP method: the path segment becomes the Integer id and
     * AccountResource handles the request.
     */
    @Path("{account}")
    public AccountResource getAccount(@PathParam("account") Integer mid){
        return new AccountResource(uriInfo, request, mid);
    }

    /**
     * Also a locator, so its audit record is logged as OK once the WebResource is built, before
     * the returned resource handles the request.
     */
    @Path("{account}/photo")
    @Produces({"application/xml", "application/json"})
    public WebResource getPhoto(@Context HttpServletRequest req, @Context HttpServletResponse res,
            @PathParam("account") Integer mid) throws Exception {
        AuditBean auditBean = new AuditBean();
        try {
            HibikiApplication app = Application.getHibikiApplication();

            String base = app.getConfigurations().getItsukushimaConfig().getBaseUrl();
            // The image URL is the configured base URL plus the info card CGI path, with the
            // account id as the mid query parameter.
            URI uri = new URI(base + "/cgi-bin/custom/info_card_image.cgi?mid=" + mid);

            // The application's data directory is handed to the WebResource together with the URL.
            File dir = new File(app.getDataDirectory());

            WebResource resource = new WebResource(uriInfo, request, uri, dir);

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
            auditBean.setOperation("restApiGetPhoto");
            auditBean.setTarget(mid.toString());
            AuditUtil.logWithoutReq(auditBean);
        }
    }


}
