/*
 * Handles the request-for-comment (追记) screen of one started workflow activity. edit fills the
 * form with the row's current commenters and forwards a POST request to the Velocity template.
 * save reads the form and request parameters and passes them to doAskComment, which removes
 * commenters, adds the ones not already waiting, stores the comment and publishes an event. save
 * then either forwards to "next" or redirects to a view chosen by the task type. Every step works
 * on the one row named by rowNumber.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.event.WorkflowEventPublisher;
import jp.co.fenritia.hibiki.workflow.instance.AskedForComment;
import jp.co.fenritia.hibiki.workflow.instance.AskedForCommenter;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;
import jp.co.fenritia.insuite.system.utils.SqlUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.axis.utils.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 处理追记（注解）请求的Struts的Action类。
 */
public class AskedForCommentAction extends HibikiDispatchAction {

    /**
     * Default function name given to the dispatch base class; here it names the form display
     * method edit.
     */
    public String defaultFunctionName() {
        return "edit";
    }

    public ActionForward save(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        AskedForCommentForm actionForm = (AskedForCommentForm) form;
        Account user = SessionValidator.getAccount(request);
        long activityId = actionForm.getActivityId();
        WfStartedProcessManager manager = new WfStartedProcessManager();
        WfStartedActivity activityIns = ProcessUtil.getStartedActivity(activityId);
        // The context joins the thread-local Hibernate session with the loaded activity, and every
        // manager call in doAskComment gets this same context.
        WorkflowContext context = new WorkflowContext(Workflow.getThreadLocalHibernateSession(), activityIns);
        // The request parameter overrides the form's row only when it is an integer string. For
        // example "3" gives 3, while "abc" or a missing parameter keeps the form's value, which
        // defaults to 0.
        if(StringUtil.isIntegerString(request.getParameter("rowNumber"))){
            actionForm.setRowNumber(Integer.parseInt( request.getParameter("rowNumber")));
        }
        int rowNumber = actionForm.getRowNumber();


        // Both lists are comma-separated commenter ids such as "12,15" and are parsed in
        // doAskComment. A null or empty list skips that step.
        String removeList = request.getParameter("removeList");
        String addList = request.getParameter("addList");

        //MySQL时替换四字节字符。
        if (SqlUtil.isMySQL()) {
            // This must run before the values are copied into locals below; otherwise the
            // unreplaced text would reach doAskComment.
            actionForm.setComment(SqlUtil.replaceSupplementary(actionForm.getComment()));
            actionForm.setMessage(SqlUtil.replaceSupplementary(actionForm.getMessage()));
        }

        String message = actionForm.getMessage();
        String comment = actionForm.getComment();
        boolean sendMail = actionForm.isSendMail();
        int sendMailType =actionForm.getSendMailType();
        doAskComment(user, manager, activityIns, context, removeList,
                addList, rowNumber, message, comment, sendMail, sendMailType);

        // parseBoolean gives true only for "true" in any case, so a null or other value falls
        // through to the redirect.
        if(Boolean.parseBoolean(request.getParameter("autoShowNext"))) {
                return mapping.findForward("next");
        }

        //查看，依赖于任务类型进行重定向。
        String url = "";
        // Stays false unless the task is a document task with a non-empty target process variable
        // name.
        boolean includeDoc = false;
        WfIndividualActivity ind = activityIns.getActivityDefinition().getIndividualActivity();
        if(ind instanceof WfActivity_DocumentTask){
            WfActivity_DocumentTask task = (WfActivity_DocumentTask)ind;
            if(!StringUtils.isEmpty(task.getTargetPVarName())){
                includeDoc = true;
            }
        }
        // Example: for process 10 and activity 42 without a document the URL is
        // "WfStartedActivity.do?func=view&closeRefresh=true&vmode=popup&processId=10&range=one&activityId=42&clickedHandleButtonType=askedForComment".
        if(includeDoc){
            url = "WfDocument.do?func=receipt&closeRefresh=true&processId=" + activityIns.getStartedProcess().getId()
              +"&activityId=" + activityIns.getId() + "&popup=true&showListButton=true&fromDetail=false";
            url +="&clickedHandleButtonType=askedForComment";
        }else{
            url =  "WfStartedActivity.do?func=view&closeRefresh=true&vmode=popup&processId=" + activityIns.getStartedProcess().getId()
            + "&range=one&activityId=" +  activityIns.getId();
            url +="&clickedHandleButtonType=askedForComment";
        }
        // Once the redirect is sent, returning null tells Struts the response is complete. A
        // failed redirect is rethrown unchecked.
        try {
            ResponseWrapper.sendAbsoluteRedirect(response, url);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * 删除/追加追记人，保存追记内容并发布追记事件。
     * @throws Exception
     */
    public static void doAskComment(Account user, WfStartedProcessManager manager, WfStartedActivity activityIns,
            WorkflowContext context, String removeList, String addList, int rowNumber, String message, String comment,
            boolean sendMail, int sendMailType)throws Exception{
        // A null or empty message falls back to the comment, so both the add step and the event
        // get that text as the message.
        if (StringUtils.isEmpty(message)) message = comment;
        List<Integer> removeCommenters = new ArrayList<Integer>();
        if (!StringUtils.isEmpty(removeList)) {
            // Integer.valueOf throws NumberFormatException on any non-numeric entry, including
            // padded ones such as " 2" in "1, 2".
            String[] arrayList = removeList.split(",");
            for (String element : arrayList) {
                removeCommenters.add(Integer.valueOf(element));
            }
            // Removal runs before adding, so an id removed and re-added in one request is checked
            // against the state after removal.
            manager.removeAskedForCommenter(context, activityIns.getId(), rowNumber, removeCommenters, user);
        }
        List<Integer> addCommenters = new ArrayList<Integer>();
        if (!StringUtils.isEmpty(addList)){
            //删除之后重新取得活动实例，再判断追记人是否已在等待中。
            activityIns = ProcessUtil.getStartedActivity(activityIns.getId());
            String[] arrayList = addList.split(",");
            for (int i = 0; i < arrayList.length; i++) {
                // Ids already waiting on this row are dropped. Each id is checked only against the
                // reloaded instance, not against earlier entries of the same list.
                if (!activityIns.includesInWaitingAskedForComment(rowNumber, Integer.parseInt(arrayList[i]))){
                    addCommenters.add(Integer.valueOf(arrayList[i]));
                }
            }
            // The add call runs only if at least one new id is left after filtering.
            if(addCommenters.size() > 0){
                manager.addAskedForCommenter(context, activityIns.getId(), rowNumber, addCommenters, user, message);
            }
        }

        // The comment is saved even when both lists are empty.
        manager.saveAskedForComment(context, rowNumber, comment);
        // The event gets only the filtered added ids, which is an empty list when none were added,
        // and the request account instead of the user argument.
        WorkflowEventPublisher.publishAskedForCommentEvent(activityIns.getStartedProcess(), activityIns, SessionValidator.getRequestAccount(), rowNumber, comment, sendMail, sendMailType, message, addCommenters);

    }

    /**
     * 表示追记表单。
     */
    public ActionForward edit(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        AskedForCommentForm actionForm = (AskedForCommentForm) form;
        long activityId = actionForm.getActivityId();
        WfStartedActivity activityIns = ProcessUtil.getStartedActivity(activityId);
        // Only POST fills the form and forwards. Any other method returns null without writing a
        // response.
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            // 只有SimpleTask使用其追记邮件设置。
            if (activityIns.getActivityDefinition().getIndividualActivity() instanceof WfActivity_SimpleTask) {
                // Only a simple task supplies its own mail setting. Every other task type starts
                // with sendMail false.
                actionForm.setSendMail(((WfActivity_SimpleTask)activityIns.getActivityDefinition().getIndividualActivity()).isAskedForCommentMail());
            } else {
                actionForm.setSendMail(false);
            }
            // Scans all comment entries for commenters on the form's row. Each match goes into the
            // selected list, and a match with finished status also goes into the finished list.
            List<AskedForComment> comLst = activityIns.getAskedForComment();
            for (AskedForComment obj : comLst) {
                for (AskedForCommenter commenter : obj.getCommenters()) {
                    if (commenter.getRowNumber() == actionForm.getRowNumber()){
                        actionForm.getHaveSelectedCommenter().add(commenter.getCommenterId());
                        if (AskedForCommenter.COMMENT_STATUS_FINISHED.equals(commenter.getCommentStatus())){
                            actionForm.getHaveCommentUsers().add(Integer.valueOf(commenter.getCommenterId()));
                        }
                    }
                }
            }
            request.setAttribute("processTool", new ProcessTool());
            request.getRequestDispatcher("/template/workflow/task/simple/askedForCommentBody.vm").forward(request, response);
        }
        return null;
    }

    /**
     * Holds only an account id and looks the account up again on each getter call. Id 0 stands for
     * a null account or one without a name.
     */
    private static class AccountBean implements Serializable{
        private static final long serialVersionUID = 2L;
        private int id;

        private AccountBean(Account account){
            if(account != null && account.getName() != null){
                id = account.getId();
            }else{
                id = 0;
            }
        }

        /**
         * Returns "" for id 0. If the lookup throws, it returns the id in brackets, so id 7 gives
         * "[7]". getName follows the same rules.
         */
        public String getEmail(){
            if(id == 0){
                return "";
            }

            try{
                return Application.getHibikiApplication().getAccountManager().getAccountInstance(id).getEmail();
            }catch(Exception e){
                return "[" + id + "]";
            }
        }

        public int getId(){
            return id;
        }

        public String getName(){
            if(id == 0){
                return "";
            }

            try{
                return Application.getHibikiApplication().getAccountManager().getAccountInstance(id).getName();
            }catch(Exception e){
                return "[" + id + "]";
            }
        }

        @Override
        public String toString(){
            // String rendering shows the looked-up name or the same fallback text.
            return getName();
        }
    }
}
