/*
 * Manages a binder's scheduled-job definitions as a Struts dispatch action: listing, choosing a
 * type, creating, editing, copying, saving and deleting jobs, plus two JSON endpoints that report
 * run status and queue an immediate run. checkAuthority gates access: the session account must be
 * able to edit the binder's settings form, and the binder definition lock is checked. Handlers
 * that take a job id pass the loaded job through checkJobOwner, so an id from the request is
 * accepted only if that job belongs to the binder named in the form. Most handlers record the
 * operation, the objective (binder id) and the target (job id) as audit values before working, and
 * the result afterwards. The copy flow keeps its state in JobDefinitionForm: reuse sets
 * copyFromJobId and edited, and a successful save clears them.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.struts;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.AbstractJob;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobFactory;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobUtil;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.admin.JobSchedulePermission;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobExecuteRecordDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobScheduleDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.job.SingleBinderJob;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class JobDefinitionAction extends _BRDDispatchAction {

  /**
   * Used both as the prefix of every message key below and as the second argument to each
   * HibikiActionMessage.
   */
  private static final String ScheduledJob = "ScheduledJob";

  /**
   * The session is verified before the account is looked up, so the later lookups always run
   * against a valid session. An account without settings-form edit rights gets accessDenied before
   * the definition lock is checked. The only outcome other than an exception is a null return.
   */
  @Override
  protected ActionForward checkAuthority(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response, String method) throws Exception {
    SessionValidator.verifySession(request);

    JobDefinitionForm jobForm = (JobDefinitionForm) form;
    Binder binder = ServerService.getBinder(jobForm.getBinderId());
    Account account = SessionValidator.getAccount(request);
    BinderAuthorityChecker bac = binder.getAuthorityChecker(account);

    // 設定画面へのアクセス権が無ければエラー
    if (!bac.isSettingFormEditable()) {
      throw new ActionErrorException("Error.message.accessDenied", "BRD");
    }

    BinderService.singleton.checkBinderDefLock(request, binder,
        SessionValidator.getRequestAccount());

    return null;
  }

  /**
   * A null job passes without error. Otherwise the method scans the binder's BINDER-category jobs
   * linearly and accepts only an exact id match. For example, if binder 5 owns jobs 10 and 11, a
   * request for job 12 under binder 5 throws accessDenied, even if job 12 exists under another
   * binder.
   */
  private void checkJobOwner(long binderId, AbstractJob job) throws Exception {
    if (job == null) {
      return;
    }
    long jobId = job.getId();
    for (AbstractJob binderJob : JobDAO.loadJobs(AbstractJob.Category.BINDER, binderId)) {
      if (binderJob.getId() == jobId) {
        return;
      }
    }
    throw new ActionErrorException("Error.message.accessDenied", "BRD");
  }

  /**
   * Renders the job list for the form's binder. noForm is true when the binder's cabinet has no
   * form. isAdmin uses the same indirect admin-list membership test that enqueue enforces.
   */
  public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    Account account = SessionValidator.getAccount(request);

    JobDefinitionForm jobForm = (JobDefinitionForm) form;
    Binder binder = ServerService.getBinder(jobForm.getBinderId());

    // 監査
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "listJobs",
        "BRD");
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
        String.valueOf(jobForm.getBinderId()), "BRD");

    List<AbstractJob> jobs = JobDAO.loadJobs(AbstractJob.Category.BINDER, binder.getId());

    // Every id is followed by a comma, so jobs 10 and 11 give "10,11,". getJobStatus later skips
    // the empty piece after the last comma.
    StringBuffer jobIdsStr = new StringBuffer();
    for (AbstractJob job : jobs) {
      jobIdsStr.append(job.getId()).append(",");
    }

    request.setAttribute("jobs", jobs);
    request.setAttribute("jobIdsStr", jobIdsStr.toString());
    request.setAttribute("jobUtil", new JobUtil());
    request.setAttribute("noForm", binder.getSmartCabinet().getForm() == null);
    request.setAttribute("isAdmin", binder.getAdminList().indirectlyContainsAccount(account));

    // 監査
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
        AuditBean.OperationResult.OK, "BRD");

    return mapping.findForward("list");
  }

  /**
   * Offers only the registered job types that are SingleBinderJob implementations. No audit values
   * are set here.
   */
  public ActionForward selectType(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    request.setAttribute("jobs", JobFactory.getRegistedJobInstances(SingleBinderJob.class));

    return mapping.findForward("selectType");
  }

  /**
   * Builds a new, unsaved job of the requested type and binds it to the form's binder. No
   * ownership check is needed because nothing is loaded by id.
   */
  public ActionForward insert(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    JobDefinitionForm jobForm = (JobDefinitionForm) form;

    AbstractJob job = JobFactory.newJob(jobForm.getJobType());
    job.setOwnerObjectId(jobForm.getBinderId());

    // 監査
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "insertJob",
        "BRD");
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
        String.valueOf(jobForm.getBinderId()), "BRD");

    // prepareEdit runs before the job is put on the request, here and in every handler that
    // forwards to an editing page.
    job.prepareEdit();
    request.setAttribute("job", job);
    request.setAttribute("jobUtil", new JobUtil());

    // 監査
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
        AuditBean.OperationResult.OK, "BRD");

    return mapping.findForward("insert");
  }

  public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    JobDefinitionForm jobForm = (JobDefinitionForm) form;

    // 監査
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "editJob",
        "BRD");
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
        String.valueOf(jobForm.getBinderId()), "BRD");
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target,
        String.valueOf(jobForm.getJobId()), "BRD");

    // The ownership check must come before prepareEdit and rendering, so another binder's job is
    // never shown.
    AbstractJob job = JobDAO.loadJob(jobForm.getJobId());
    checkJobOwner(jobForm.getBinderId(), job);
    job.prepareEdit();
    request.setAttribute("job", job);
    request.setAttribute("jobUtil", new JobUtil());

    // 監査
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
        AuditBean.OperationResult.OK, "BRD");

    return mapping.findForward("edit");
  }

  /**
   * Produces an unsaved copy of an owned job and opens it in the edit page. Nothing is persisted
   * until save is called.
   */
  public ActionForward reuse(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    JobDefinitionForm jobForm = (JobDefinitionForm) form;

    // 監査
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "reuseJob",
        "BRD");
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
        String.valueOf(jobForm.getBinderId()), "BRD");
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target,
        String.valueOf(jobForm.getJobId()), "BRD");

    AbstractJob job = JobDAO.loadJob(jobForm.getJobId());
    checkJobOwner(jobForm.getBinderId(), job);

    // Id 0 makes save treat the copy as a new job: save skips the ownership check and, while the
    // id stays 0, forwards to insert.
    job.setId(0L);
    // The localized "prefix.copy" message is prepended to the original name.
    job.setName(new HibikiMessageTool().get("prefix.copy", "HBK") + job.getName());

    // キーも再採番
    if (!StringUtils.isEmpty(job.getKey())) {
      job.setKey(JobUtil.copyKey(job.getKey()));
    }

    job.prepareEdit();
    request.setAttribute("job", job);
    request.setAttribute("jobUtil", new JobUtil());

    // 保存は実行しないので、コピー元の情報をフォームに保持するだけ
    jobForm.setCopyFromJobId(jobForm.getJobId());
    jobForm.setEdited(true);

    // 監査
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
        AuditBean.OperationResult.OK, "BRD");

    return mapping.findForward("edit");
  }

  /**
   * The job is rebuilt from request parameters rather than loaded, so the job type in the form
   * decides which subclass parses them.
   */
  public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    Account account = SessionValidator.getAccount(request);
    JobDefinitionForm jobForm = (JobDefinitionForm) form;

    // 監査
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "saveJob",
        "BRD");
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
        String.valueOf(jobForm.getBinderId()), "BRD");
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target,
        String.valueOf(jobForm.getJobId()), "BRD");

    AbstractJob job = JobFactory.newJob(jobForm.getJobType());
    job.parseHttpParameters(request);
    // A parsed id of 0 means a new job, which has no owner to check yet. Any other id must belong
    // to the form's binder.
    if (job.getId() != 0L) {
      checkJobOwner(jobForm.getBinderId(), job);
    }

    // An empty result from validate is the only path that reaches JobDAO.saveJob. Any validation
    // message sends the request to the failure branch with nothing saved.
    ActionMessages messages = job.validate();
    if (messages.isEmpty()) {
      JobDAO.saveJob(job, account);

      messages.add("receipt", new HibikiActionMessage(ScheduledJob + ".job.message.save.success",
          ScheduledJob));

      messages.add("helpMsg1", new HibikiActionMessage(
          ScheduledJob + ".job.message.save.success.helpMsg.1", ScheduledJob));

      // The second help message depends on the global setting that lets binder admins create
      // schedules: helpMsg.2 is used when it is allowed, helpMsg.3 when it is not.
      if (JobSchedulePermission.isAllowBinderAdminsToCreateSchedule()) {
        messages.add("helpMsg2", new HibikiActionMessage(
            ScheduledJob + ".job.message.save.success.helpMsg.2", ScheduledJob));
      } else {
        messages.add("helpMsg2", new HibikiActionMessage(
            ScheduledJob + ".job.message.save.success.helpMsg.3", ScheduledJob));
      }
      // A successful save ends the copy flow, so the form no longer points at the source job.
      jobForm.setEdited(false);
      jobForm.setCopyFromJobId(0L);

      // 監査
      AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
          AuditBean.OperationResult.OK, "BRD");
    } else {
      messages.add("receipt",
          new HibikiActionMessage(ScheduledJob + ".job.message.save.failed", ScheduledJob));
      // edited stays true after a failure, so the page still shows the entered values as unsaved.
      jobForm.setEdited(true);

      // 監査
      AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
          AuditBean.OperationResult.NG, "BRD");
    }
    saveMessages(request, messages);

    job.prepareEdit();
    request.setAttribute("job", job);
    request.setAttribute("jobUtil", new JobUtil());

    // The same job object is re-rendered whether or not it was saved. A job whose id is still 0,
    // such as a new job that failed validation, returns to insert; any other returns to edit.
    return mapping.findForward(job.getId() == 0L ? "insert" : "edit");
  }

  /**
   * Shows only a delete confirmation; nothing is removed here. The message warns when any schedule
   * still uses the job, but it does not block the later doDelete.
   */
  public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    JobDefinitionForm jobForm = (JobDefinitionForm) form;

    // 監査
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "deleteJob",
        "BRD");
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
        String.valueOf(jobForm.getBinderId()), "BRD");
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target,
        String.valueOf(jobForm.getJobId()), "BRD");

    checkJobOwner(jobForm.getBinderId(), JobDAO.loadJob(jobForm.getJobId()));

    ActionMessages messages = new ActionMessages();
    if (JobScheduleDAO.isJobUsedBySchedule(jobForm.getJobId())) {
      messages.add("confirm", new HibikiActionMessage(
          ScheduledJob + ".job.message.delete.failed.usedBySchedule", ScheduledJob));
    } else {
      messages.add("confirm",
          new HibikiActionMessage(ScheduledJob + ".job.message.delete", ScheduledJob));
    }
    saveMessages(request, messages);

    // The job is loaded a second time for display, after the ownership check has already loaded it
    // once.
    AbstractJob job = JobDAO.loadJob(jobForm.getJobId());
    request.setAttribute("job", job);
    request.setAttribute("jobUtil", new JobUtil());

    // 監査
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
        AuditBean.OperationResult.OK, "BRD");

    return mapping.findForward("delete");
  }

  /**
   * Performs the deletion after an ownership check, then calls list directly so the response is
   * the refreshed job list.
   */
  public ActionForward doDelete(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    JobDefinitionForm jobForm = (JobDefinitionForm) form;

    // 監査
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "doDeleteJob",
        "BRD");
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
        String.valueOf(jobForm.getBinderId()), "BRD");
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target,
        String.valueOf(jobForm.getJobId()), "BRD");

    Account account = SessionValidator.getAccount(request);

    checkJobOwner(jobForm.getBinderId(), JobDAO.loadJob(jobForm.getJobId()));
    JobDAO.deleteJob(jobForm.getJobId(), account);
    // 監査
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
        AuditBean.OperationResult.OK, "BRD");

    return list(mapping, form, request, response);
  }

  /**
   * Reports which of the given jobs are waiting or executing. The response is JSON with one key
   * per status string from the DAO, each mapped to an array of ids, plus a constant "checkStatus"
   * entry. For example, job 10 waiting gives {"<status>":[10],"checkStatus":"checkStatus"}.
   */
  public ActionForward getJobStatus(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    List<Long> jobIds = Lists.newArrayList();
    String jobIdsStr = request.getParameter("jobIdsStr");
    // Empty pieces, such as the one after the trailing comma in list's id string, are skipped. A
    // non-numeric piece makes Long.parseLong throw NumberFormatException.
    for (String jobId : jobIdsStr.split(",")) {
      if (!StringUtils.isEmpty(jobId)) {
        jobIds.add(Long.parseLong(jobId));
      }
    }

    Multimap<String, Long> waitingAndExecutingJobs =
        JobExecuteRecordDAO.getWaitingAndExecutingJobs(jobIds);
    JSONObject json = new JSONObject();
    for (String status : waitingAndExecutingJobs.keySet()) {
      Collection<Long> ids = waitingAndExecutingJobs.get(status);
      json.put(status, JSONArray.fromCollection(ids));
    }
    json.put("checkStatus", "checkStatus");
    response.setContentType("application/json");
    PrintWriter out = response.getWriter();
    out.write(json.toString());
    out.flush();

    // The body has already been written to the response, so no forward is returned.
    return null;
  }

  /**
   * Queues an immediate run of one job. It requires binder admin membership, which is stricter
   * than the settings-form right checked in checkAuthority.
   */
  public ActionForward enqueue(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    Account account = SessionValidator.getAccount(request);
    JobDefinitionForm jobForm = (JobDefinitionForm) form;
    Binder binder = ServerService.getBinder(jobForm.getBinderId());

    if (!binder.getAdminList().indirectlyContainsAccount(account)) {
      throw new ActionErrorException("Error.message.accessDenied", "BRD");
    }

    // 監査
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "enqueueJob",
        "BRD");
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
        String.valueOf(jobForm.getBinderId()), "BRD");
    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target,
        String.valueOf(jobForm.getJobId()), "BRD");

    JSONObject json = new JSONObject();

    // The job is taken from the raw "jobId" parameter, and that job is the one the ownership check
    // and the queueing use. The audit target above still comes from the form's jobId.
    long jobId = Long.parseLong(request.getParameter("jobId"));
    AbstractJob job = JobDAO.loadJob(jobId);
    checkJobOwner(jobForm.getBinderId(), job);
    String action = null;


    boolean enqueued = false;
    if (job != null) {
      // The client is told to refresh whenever the job exists, even if nothing was queued because
      // of the lock or an existing run.
      action = "refresh";

      // The lock name is per job, for example "job.10.enqueue", so requests for different jobs
      // never contend with each other.
      ReadWriteLock lock =
          Application.getHibikiApplication().getLockManager().getLock("job." + jobId + ".enqueue");
      // tryLock does not wait. While another request holds this job's lock, this request falls
      // through with enqueued still false and the audit result is NG.
      boolean isLocked = lock.tryLock();
      try {
        if (isLocked) {
          Multimap<String, Long> waitingAndExecutingJobs =
              JobExecuteRecordDAO.getWaitingAndExecutingJobs(Lists.newArrayList(jobId));
          // A job already waiting or executing is not queued again. The status check and the
          // enqueue happen under the same lock, so two concurrent requests cannot both pass the
          // check.
          if (waitingAndExecutingJobs.isEmpty()) {
            JobExecuteRecordDAO.enqueue(0L, jobId, new Date(), account);
            enqueued = true;
          }
        }
      } finally {
        // unlock is called only when tryLock succeeded, so a request that never acquired the lock
        // does not release another request's lock.
        if (isLocked) {
          lock.unlock();
        }
      }
    } else {
      // A job id that loads nothing yields "alertDisabled" and an NG audit result.
      action = "alertDisabled";
    }

    // 監査
    if (enqueued) {
      AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
          AuditBean.OperationResult.OK, "BRD");
    } else {
      AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
          AuditBean.OperationResult.NG, "BRD");
    }

    json.put("action", action);
    response.setContentType("application/json");
    PrintWriter out = response.getWriter();
    out.write(json.toString());
    out.flush();

    return null;
  }

}
