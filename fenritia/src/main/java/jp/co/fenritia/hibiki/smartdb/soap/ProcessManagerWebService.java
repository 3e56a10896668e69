/*
 * Exposes workflow worklists over SOAP through two operations that differ only in the meOwner
 * search condition: true for getWorklist and false for getProxyWorklist. Both look up the account
 * by mid and delegate to one private query, which pages the rows, converts each into an
 * ActivityInstanceTransport and closes its Hibernate session. Any exception is logged and returned
 * as a WorkflowAPIFault carrying the exception text.
 */
package jp.co.fenritia.hibiki.smartdb.soap;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import jp.co.fenritia.hibiki.soap.workflow.ActivityInstanceTransport;
import jp.co.fenritia.hibiki.soap.workflow.ProcessManager;
import jp.co.fenritia.hibiki.soap.workflow.WorkflowAPIFault;
import jp.co.fenritia.hibiki.soap.workflow.WorkflowAPIFault_Exception;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.struts.PageBean;
import jp.co.fenritia.hibiki.workflow.util.SearchCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.system.Application;

import org.hibernate.Session;

@WebService(serviceName="ProcessManagerService",
    portName="ProcessManagerPort",
    endpointInterface = "jp.co.fenritia.hibiki.soap.workflow.ProcessManager",
    targetNamespace = "http://soap.hibiki.fenritia.co.jp/workflow/")
public class ProcessManagerWebService implements ProcessManager {

    /**
     * Rows are sorted on the activity start date column. Each row is an Object[] of process,
     * process definition, activity and activity definition, cast in that order.
     */
    @SuppressWarnings("unchecked")
    private List<ActivityInstanceTransport> getWorklist(Account account, boolean meOwner, int offset, Integer limit)  {
        Session session = Workflow.getSession();

        try {
            var iprocMan = new WfStartedProcessManager();
            
            var sort = new SortBean("tbl_wf_iactv.iactv_start_date", 0);
            var cond = new SearchCondition();
            cond.putValue("meOwner",  meOwner);
            var page = new PageBean();
            var skip = 0;
            // A limit below 1 returns an empty list. When offset is a multiple of limit, the page
            // is requested directly: offset 20 and limit 10 give page 3 of 10 rows. Otherwise the
            // page size becomes limit + offset and the first offset rows are trimmed later, so
            // offset 5 and limit 10 request 15 rows and keep those after the first 5.
            if (limit != null) {
                if (limit < 1) {
                    return new ArrayList<ActivityInstanceTransport>();
                }
                if (offset % limit == 0) {
                    page.setNumberPerPage(limit);
                    page.setNumber(1 + offset / limit);
                } else {
                    skip = offset;
                    page.setNumberPerPage(limit + offset);
                }
            } else {
                // With no limit the page size is Integer.MAX_VALUE and only the offset is trimmed.
                skip = offset;
                page.setNumberPerPage(Integer.MAX_VALUE);
            }
    
            List<Object[]> worklist = iprocMan.getWorkList(session, account, cond, sort, page);
            if (skip > 0) {
                // Clamping the start to the list size makes an offset past the end give an empty
                // list instead of an exception.
                worklist = worklist.subList(Math.min(skip, worklist.size()), worklist.size());
            }

            List<ActivityInstanceTransport> result = new ArrayList<ActivityInstanceTransport>(worklist.size());
            for (Object[] w : worklist) {
                var t = ActivityInstanceTransportTranslator.translate(
                        (WfStartedProcess) w[0], 
                        (WfProcessDefinition) w[1], 
                        (WfStartedActivity) w[2],
                        (WfActivityDefinition) w[3]);
                result.add(t);
            }
            return result;
        } finally {
            // The session is closed on every path, including the early empty return.
            session.close();
        }
    }

    /**
     * Passes meOwner false to the shared query.
     */
    @Override
    public List<ActivityInstanceTransport> getProxyWorklist(int userMid, int offset, Integer limit) 
            throws WorkflowAPIFault_Exception {
        try {
            var user = Application.getHibikiApplication().getAccountManager().getAccountInstance(userMid);
            return getWorklist(user, false, offset, limit);
        } catch (Exception e) {
            GetAPI.log.warn("failed to get proxy worklist for " + userMid, e);
            var fault = new WorkflowAPIFault();
            fault.setMessage(e.toString());
            throw new WorkflowAPIFault_Exception("failed to get proxy worklist for " + userMid, fault, e);
        }
    }

    /**
     * Passes meOwner true to the shared query.
     */
    @Override
    public List<ActivityInstanceTransport> getWorklist(int userMid, int offset, Integer limit) 
            throws WorkflowAPIFault_Exception {
        try {
            var user = Application.getHibikiApplication().getAccountManager().getAccountInstance(userMid);
            return getWorklist(user, true, offset, limit);
        } catch (Exception e) {
            GetAPI.log.warn("failed to get worklist for " + userMid, e);
            var fault = new WorkflowAPIFault();
            fault.setMessage(e.toString());
            throw new WorkflowAPIFault_Exception("failed to get worklist for " + userMid, fault, e);
        }
    }
}
