/*
 * Serves the execution history of scheduled jobs, both as a paged list for the "history" view and
 * as a downloadable log text. checkAuthority decides access, and history builds the list. Both
 * pick their target from the form with the same precedence: a positive record id, then job id,
 * then schedule id, then a non-empty job type. history puts the list, a result template name and
 * display flags into request attributes. downloadLog writes one record's stored log straight to
 * the response. Each request method records audit values (operation, result and sometimes
 * objective) in the request through AuditUtil.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.struts;

import com.google.common.collect.Lists;

import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.AbstractJob;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobExecuteRecord;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobFactory;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobSchedule;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.admin.JobSchedulePermission;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobExecuteRecordDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobExecuteRecordSearchCondition;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobScheduleDAO;
import jp.co.fenritia.hibiki.workflow.process.ProcessStatisticsPermission;
import jp.co.fenritia.hibiki.workflow.struts.PageBean;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.filters.ApiAccessFilter;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class JobExecuteHistoryAction extends _BRDDispatchAction {

    /**
     * Returns null when the caller may proceed and throws ActionErrorException otherwise. Accounts
     * with the job-schedule admin role skip every check below. For other accounts the owning job
     * is resolved from the form and access is decided by that job's category.
     */
    @Override
    protected ActionForward checkAuthority(final ActionMapping mapping, final ActionForm form,
                                           final HttpServletRequest request, final HttpServletResponse response,
                                           final String methodName) throws Exception {
        SessionValidator.verifySession(request);
        Account account = SessionValidator.getAccount(request);

        JobExecuteHistoryForm _from = (JobExecuteHistoryForm) form;
        if (!JobSchedulePermission.hasAdminRole(account)) {
            AbstractJob job = null;
            // A record id takes priority even when a job id or schedule id is also set, in the
            // same order as history uses. A record id with no stored record leaves job null and
            // ends in the not-found error.
            if (_from.getRecordId() > 0L) {
                JobExecuteRecord record = JobExecuteRecordDAO.loadById(_from.getRecordId());
                if (record != null) {
                    // The record and schedule lookups resolve the job with loadJobWithDeleted,
                    // while a job id given directly goes through loadJob.
                    job = JobDAO.loadJobWithDeleted(record.getJobId());
                }
            } else if (_from.getJobId() > 0L) {
                job = JobDAO.loadJob(_from.getJobId());
            } else if (_from.getScheduleId() > 0L) {
                JobSchedule schedule = JobScheduleDAO.loadSchedule(_from.getScheduleId());
                if (schedule != null) {
                    job = JobDAO.loadJobWithDeleted(schedule.getJobId());
                }
            } else if (StringUtils.isNotEmpty(_from.getJobType())) {
                // A job-type listing has no single job to check. It passes on process-statistics
                // permission or on API/system-admin page access, and returns before the category
                // switch.
                if (ProcessStatisticsPermission.check(account) ||
                    ApiAccessFilter.canAccessAPIorSystemAdminPage(request)) {
                    return null;
                } else {
                    throw new ActionErrorException("Error.message.accessDenied", "BRD");
                }
            }
            // Also reached when every id is zero or negative and the job type is empty, so such a
            // form is reported as not found, not as access denied.
            if (job == null) {
                throw new ActionErrorException("ScheduledJob.job.history.notFound", "ScheduledJob");
            }
            // Binder jobs need the owning binder to exist and its setting form to be editable by
            // this account. Process jobs need process-statistics permission. Every other category
            // needs API/system-admin page access.
            switch (job.getCategory()) {
            case BINDER:
                Binder binder = BRD.getBinderDAO().findById(job.getOwnerObjectId());
                if (binder == null || !binder.getAuthorityChecker(account).isSettingFormEditable()) {
                    throw new ActionErrorException("Error.message.accessDenied", "BRD");
                }
                break;
            case PROCESS:
                if (!ProcessStatisticsPermission.check(account)) {
                    throw new ActionErrorException("Error.message.accessDenied", "BRD");
                }
                break;
            default:
                if (!ApiAccessFilter.canAccessAPIorSystemAdminPage(request)) {
                    throw new ActionErrorException("Error.message.accessDenied", "BRD");
                }
                break;
            }
        }
        return null;
    }

    /**
     * With a record id, the list holds at most that one record. Otherwise a search condition is
     * built from the first given of job id, schedule id or job type, and searchObjects fetches the
     * page described by pageBean.
     */
    public ActionForward history(final ActionMapping mapping,
                                 final ActionForm form,
                                 final HttpServletRequest request,
                                 final HttpServletResponse response) throws Exception {
        Account account = SessionValidator.getRequestAccount();

        JobExecuteHistoryForm _from = (JobExecuteHistoryForm) form;
        PageBean pageBean = _from.getPage();
        // The page size is fixed at 10 on the form's own PageBean before the search reads it.
        pageBean.setNumberPerPage(10);
        // The operation is recorded first, so a failing request still carries the operation name
        // next to its NG result.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "historyJobSchedule", "BRD");
        List<JobExecuteRecord> historyList = null;
        if (_from.getRecordId() > 0) {
            historyList = Lists.newArrayList();
            JobExecuteRecord record = JobExecuteRecordDAO.loadById(_from.getRecordId());
            if (record != null) {
                historyList.add(record);
            }
            // The count is set by hand because no search runs on this path: a missing record gives
            // an empty list and a count of 0, and an existing one gives 1.
            pageBean.setRecordCount(historyList.size());
        } else {
            JobExecuteRecordSearchCondition cond = JobExecuteRecordSearchCondition.newInstance();
            if (_from.getJobId() > 0) {
                cond.withJobId(_from.getJobId());
            } else if (_from.getScheduleId() > 0) {
                cond.withScheduleId(_from.getScheduleId());
            } else if (StringUtils.isNotEmpty(_from.getJobType())) {
                cond.withJobTypeDescriptor(_from.getJobType());
                // showMy only narrows job-type listings, to records registered by the current
                // account. For job or schedule ids it affects only the view flag set below.
                boolean showMy = Boolean.parseBoolean(request.getParameter("showMy"));
                if (showMy) {
                    cond.withRegAccountId(account.getId());
                }
            } else {
                // With no id and no job type, the NG result is recorded before throwing, because
                // the OK result at the end is never reached.
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.NG, "BRD");
                throw new ActionErrorException("ScheduledJob.job.history.notFound", "ScheduledJob");
            }
            historyList = JobExecuteRecordDAO.searchObjects(cond, pageBean);
        }
        request.setAttribute("historyList", historyList);

        // The result template comes from the first record's job type only. A job instance is
        // created through JobFactory just to read its result template name, so a page mixing job
        // types is rendered with one template.
        if (! historyList.isEmpty()) {
            String jobType = historyList.get(0).getJobType();
            AbstractJob job = JobFactory.newJob(jobType);
            String jobResultVm = job.getResultVm();
            request.setAttribute("jobResultVm", jobResultVm);
        }
        // The first record without an end date turns on autoRefresh, and the loop stops there.
        // With none, the attribute stays unset.
        for (JobExecuteRecord rec : historyList) {
            if (rec.getEndDate() == null) {
                request.setAttribute("autoRefresh", true);
                break;
            }
        }

        request.setAttribute("historyList", historyList);
        // Display flags come straight from request parameters. Boolean.parseBoolean gives false
        // for a missing parameter and for any value other than "true", ignoring case.
        request.setAttribute("showJobName", Boolean.parseBoolean(request.getParameter("showJobName")));
        request.setAttribute("showExecutor", Boolean.parseBoolean(request.getParameter("showExecutor")));
        request.setAttribute("showMy", Boolean.parseBoolean(request.getParameter("showMy")));
        request.setAttribute("hideScheduledFireDate", Boolean.parseBoolean(request.getParameter("hideScheduledFireDate")));
        request.setAttribute("hideTitle", Boolean.parseBoolean(request.getParameter("hideTitle")));
        request.setAttribute("hideCloseButton", Boolean.parseBoolean(request.getParameter("hideCloseButton")));
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
        return mapping.findForward("history");
    }

    /**
     * Sends the stored log of the record as a UTF-8 plain-text attachment named log_<id>.log, for
     * example log_42.log. It returns null so that Struts forwards nowhere after the body is
     * written.
     */
    public ActionForward downloadLog(final ActionMapping mapping, final ActionForm form,
                                     final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        JobExecuteHistoryForm _form = (JobExecuteHistoryForm) form;
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "downloadLogJobSchedule", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(_form.getRecordId()), "BRD");
        String logStr = JobExecuteRecordDAO.loadLog(_form.getRecordId());
        // A missing log is sent as an empty file with a length of 0 rather than as an error.
        if (logStr == null) {
            logStr = "";
        }
        byte[] bytes = logStr.getBytes("UTF-8");
        String logName = "log_" + _form.getRecordId() + ".log";
        response.setContentType("text/plain");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + logName + "\"");
        // The length is the UTF-8 byte count, not the character count, so a character that encodes
        // to three bytes adds 3.
        response.setContentLength(bytes.length);
        ServletOutputStream out = response.getOutputStream();
        out.write(bytes);
        out.flush();
        out.close();
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
        return null;
    }

}
