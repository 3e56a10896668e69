/*
 * Lists the execution history of one started process. list checks that the user may view the
 * instance, then falls back to the execution date when the requested sort key is not one of three
 * allowed columns. It loads history rows from the manager, appends principal-change records, and
 * sorts the merged list again in memory when any were appended. The list, any aborted activity and
 * the display tools go on the request for the "list" forward. The three private getters read sort
 * values from either kind of entry: a PrincipalChangeDiffInfo, or an Object[] holding an activity
 * definition, an executing row and a started activity.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.insuite.history.AccountHistoryTool;
import jp.co.fenritia.hibiki.smartdb.lookfeel.WorkflowDisplayTool;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalChangeDiffInfo;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.util.SearchCondition;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class HistoryListAction extends HibikiDispatchAction {
    //排序对象。
    private static List<String> sortKeys = new ArrayList<String>();
    static{
        sortKeys.add("tbl_wf_def_actv.actv_title");
        sortKeys.add("tbl_wf_iexec.iexec_exec_date");
        sortKeys.add("tbl_wf_iexec.iexec_executor");
    }


    public String defaultFunctionName() {
        return "list";
    }


    public ActionForward list(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        HistoryListForm _form = (HistoryListForm) form;
        WfStartedProcessManager iman = new WfStartedProcessManager();
        Account user = SessionValidator.getAccount(request);
        Session session = SessionValidator.verifySession(request);

        // A user without view rights gets an ActionErrorException before any history is read.
        WfStartedProcess process = ProcessUtil.getStartedProcessInfo(_form.getIprcId());
        if (!ProcessAuthorityManager.canViewInstance(process, SessionValidator.getAccount(request)))
            throw new ActionErrorException("process.error.instance.accessDenied.view", "Wf");


        //排序键无效时按执行日期排序。
        String sortKey = _form.getSort().getKey();
        if((sortKey == null || !sortKeys.contains(sortKey))){
            // Order 1 goes with the date key. The comparator keeps natural order for 1 and
            // reverses it for any other value.
            _form.setSort("tbl_wf_iexec.iexec_exec_date", 1);
        }

        SearchCondition cond = new SearchCondition();
        cond.putValue("iprcId", String.valueOf(_form.getIprcId()));
        // The sort bean is passed to historyList. Entries appended next go to the end regardless
        // of it, so the merged list is sorted again only when any were appended.
        List result = iman.historyList(user, cond, _form.getSort());

        Collection<PrincipalChangeDiffInfo> diffList = ProcessTool.getPrincipalChangeDiff(process).values();
        result.addAll(diffList);

        // Copied into a List<Object> so the untyped comparator can sort the mix of Object[] rows
        // and change records.
        List<Object> result2 = Lists.newArrayList(result);
        //存在负责人变更记录时，再次进行排序处理。
        if(!diffList.isEmpty()){
            final SortBean sortBean = _form.getSort();
            Collections.sort(result2, new Comparator<Object>(){
                @Override
                public int compare(Object o1, Object o2) {
                    Comparable obj1 = null;
                    Comparable obj2 = null;
                    // Dates and titles are compared with their own compareTo. Any key other than
                    // the date and executor columns falls to the title branch.
                    if("tbl_wf_iexec.iexec_exec_date".equals(sortBean.getKey())){
                        obj1 = getExecDate(o1);
                        obj2 = getExecDate(o2);
                    }else if("tbl_wf_iexec.iexec_executor".equals(sortBean.getKey())){
                        // CompareToBuilder puts a null executor before a non-null one and
                        // otherwise uses the Accounts' own ordering.
                        return new CompareToBuilder().append(getExecutor(o1), getExecutor(o2)).toComparison() * (sortBean.getOrder() == 1 ? 1 : -1);
                    }else{
                        obj1 = getTitle(o1);
                        obj2 = getTitle(o2);
                    }
                    // Example: with d1 earlier than d2, order 1 returns a negative value so d1
                    // comes first; any other order flips the sign so d2 comes first.
                    return obj1.compareTo(obj2) * (sortBean.getOrder() == 1 ? 1 : -1);
                }
            });
        }

        // The aborted activity and a freshly loaded process are set only when the process has an
        // aborted activity.
        WfStartedActivity abortedActivity = ProcessUtil.getAbortedActivity(_form.getIprcId());
        if(abortedActivity != null){
            request.setAttribute("abortedActivity", abortedActivity);
            request.setAttribute("process", ProcessUtil.getStartedProcessInfo(_form.getIprcId()));
        }

        request.setAttribute("displayTool", new WorkflowDisplayTool());
        request.setAttribute("historyList", result2);
        request.setAttribute("processTool", new ProcessTool(session));
        request.setAttribute("historyTool", new AccountHistoryTool(session));
        return mapping.findForward("list");
    }


    /**
     * A change record has a Date of its own. A history row keeps its date as a string in element
     * 1, which DateUtil parses.
     */
    private Date getExecDate(Object obj){
        if(obj instanceof PrincipalChangeDiffInfo){
            return ((PrincipalChangeDiffInfo)obj).getDate();
        }

        WfStartedExecutingRow execRow = (WfStartedExecutingRow)((Object[])obj)[1];
        return DateUtil.parseDateString (execRow.getExecDate());
    }

    /**
     * A change record yields the account that made the change, and a history row yields its
     * executor.
     */
    private Account getExecutor(Object obj){
        if(obj instanceof PrincipalChangeDiffInfo){
            return ((PrincipalChangeDiffInfo)obj).getChanger();
        }

        WfStartedExecutingRow execRow = (WfStartedExecutingRow)((Object[])obj)[1];
        return execRow.getExecutor();
    }

    private String getTitle(Object obj){
        if(obj instanceof PrincipalChangeDiffInfo){
            // The title is the localized changePrincipal message text followed by the activity
            // title.
            return new HibikiMessageTool ().get("process.instance.changePrincipal", "Wf")+((PrincipalChangeDiffInfo)obj).getActivityTitle();
        }

        WfActivityDefinition actvDef = (WfActivityDefinition)((Object[])obj)[0];
        WfStartedExecutingRow execRow = (WfStartedExecutingRow)((Object[])obj)[1];
        WfStartedActivity iactv = (WfStartedActivity)((Object[])obj)[2];
        // The activity type builds the title from the started activity and the executing row.
        return actvDef.getIndividualActivity().getTitle(iactv, execRow);
    }
}
