/*
 * Lets a system administrator view and save the accounts that hold the job-schedule admin role,
 * together with the flag that allows binder administrators to create schedules. A GET loads both
 * from JobSchedulePermission. A POST takes the edited account list from the session and the flag
 * from the request, and saves both only when the action parameter is "commit". Every call stores
 * the resulting list in both the request and the session under one key, which is how the next POST
 * finds it.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.struts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.admin.JobSchedulePermission;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.settings.SettingPanelsContainer;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class JobScheduleAdministratorAction extends _BRDDispatchAction {

    /**
     * Used both as a request attribute name for the view and as the session key that carries the
     * edited list between requests.
     */
    private static final String JOB_SCHEDULE_ACCOUNT_SELECTOR_ADMINISTRATORS = "jobScheduleAdministrators";

    public ActionForward editAdmin(ActionMapping mapping, ActionForm _actionForm,
                                   HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionMessages messages = new ActionMessages();
        Account account = SessionValidator.getRequestAccount();
        Session session = SessionValidator.getRequestSession();

        // Only system administrators pass; the job-schedule admin role alone is not enough here.
        if (!account.isSystemAdministrator()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }

        SettingPanelsContainer.setToRequest(request);

        AccountList jobScheduleAdministrators = null;
        // Any method other than GET or POST loads nothing, so the list stays null and the flag
        // attribute is never set.
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            jobScheduleAdministrators = JobSchedulePermission.getAdminRoleAccounts();
            request.setAttribute("allowBinderAdminsToCreateSchedule",
                                 JobSchedulePermission.isAllowBinderAdminsToCreateSchedule());
        } else if ("POST".equalsIgnoreCase(request.getMethod())) {
            String action = request.getParameter("action");
            jobScheduleAdministrators = (AccountList) session.getAttribute(JOB_SCHEDULE_ACCOUNT_SELECTOR_ADMINISTRATORS);
            // A list missing from the session stays null and is passed as null to the save call on
            // commit.
            if (jobScheduleAdministrators != null) {
                jobScheduleAdministrators.setSorted(false);
                AccountList.sort(jobScheduleAdministrators, true);
            }
            // A missing checkbox parameter parses to false, so committing without it saves the
            // flag as off.
            boolean allowCreateSchedule = Boolean.parseBoolean(request.getParameter("allowBinderAdminsToCreateSchedule"));
            request.setAttribute("allowBinderAdminsToCreateSchedule", allowCreateSchedule);

            // Any other action value redisplays the posted list and flag without saving them and
            // without a receipt message.
            if ("commit".equalsIgnoreCase(action)) {
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "editAdmin_jobSchedule", "BRD");
                JobSchedulePermission.saveAdminRoleAccounts(jobScheduleAdministrators, account);
                JobSchedulePermission.saveAllowBinderAdminsToCreateSchedule(allowCreateSchedule, account);
                messages.add("receipt", new HibikiActionMessage("ScheduledJob.schedule.editAdmin.receipt", "ScheduledJob"));
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
            }
        }

        // Purging happens after any save, so invalid accounts are dropped from what is displayed
        // and stored in the session, but not from the list just saved.
        if (CAB.getInstance().getShowInvalidAccount().equals("none") && jobScheduleAdministrators != null) {
            jobScheduleAdministrators.purgeInvalidAccountStrict();
        }

        request.setAttribute(JOB_SCHEDULE_ACCOUNT_SELECTOR_ADMINISTRATORS, jobScheduleAdministrators);
        session.setAttribute(JOB_SCHEDULE_ACCOUNT_SELECTOR_ADMINISTRATORS, jobScheduleAdministrators);
        this.saveMessages(request, messages);

        return mapping.findForward("editAdmin");
    }

}
