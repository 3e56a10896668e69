/*
 * Runs one CSV export job on its own thread. It marks the job in the database, reads a serialized
 * ActionForm from the job's operation file, and, when the app key equals the bulk-edit type,
 * passes that form, the job and its lock to each registered CSVExportExecutorExtensionPoints
 * instance. It then records COMPLETED or FAILURE with an error message, stamps the end time,
 * writes the job back, notifies the queue and, if enabled, mails the job's owner. When the work
 * ends, it returns the JobWatcher's semaphore permit and unlocks the per-job lock. When the
 * application container is gone, the write-back, mail, permit return and unlock are all skipped.
 */
package jp.co.fenritia.hibiki.smartdb.background.worker;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.background.JobManager;
import jp.co.fenritia.hibiki.smartdb.background.bean.CSVExportBean;
import jp.co.fenritia.hibiki.smartdb.background.bean.CSVFileBean;
import jp.co.fenritia.hibiki.smartdb.background.bean.JobBean;
import jp.co.fenritia.hibiki.smartdb.background.dao.CSVExportDAO;
import jp.co.fenritia.hibiki.smartdb.background.extension.CSVExportExecutorExtensionPoints;
import jp.co.fenritia.hibiki.smartdb.background.service.BulkOperationService;
import jp.co.fenritia.hibiki.smartdb.background.service.CSVExportService;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.impl.tview.TableViewImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.mail.Mail;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;

/**
 * Worker handling the CSV Export Job.
 *
 */
public class CSVExportWorker extends JobWorker {

    /**
     * Cast from the JobBean given to the constructor, so a bean of another type fails at
     * construction with ClassCastException.
     */
    private final CSVExportBean jobBean;// job info

    /**
     * Watcher whose semaphore permit this job occupies; the permit goes back through
     * increaseIdleThread when the job ends.
     */
    private final JobWatcher jobWatcher;// job watcher

    /**
     * Per-job lock handed in by the creator (JobWatcher.selectJob passes one it already holds via
     * tryLock); this worker releases it at the end of run.
     */
    private final ReadWriteLock lock;// job lock

    /**
     * Persists job state, loads the binder for the mail and lists the CSV files the job produced.
     */
    private final CSVExportDAO csvExportDAO = new CSVExportDAO();

    /** Last output mail template name, job success */
    private static final String NOTIFICATION_SUCCESS_MAIL_TEMPLATE
            = "CSVExportSuccessNotice";
    /** Last output mail template name, job failure */
    private static final String NOTIFICATION_FAILURE_MAIL_TEMPLATE
            = "CSVExportFailureNotice";

    /** Parameter key, begin time. */
    private static final String PRM_KEY_BEGIN_TIME = "beginTime";
    /** Parameter key, end time. */
    private static final String PRM_KEY_END_TIME = "endTime";
    /** Parameter key, job register time. */
    private static final String PRM_KEY_INIT_TIME = "initTime";
    /** Parameter key, account name. */
    private static final String PRM_KEY_ACCOUNT_NAME = "account";
    /** Parameter key, binder. */
    private static final String PRM_KEY_BINDER = "binder";
    /** Parameter key, view. */
    private static final String PRM_KEY_VIEW = "view";
    /** Parameter key, job. */
    private static final String PRM_KEY_JOB = "job";
    /** Parameter key, job status. */
    private static final String PRM_KEY_STATUS = "status";
    /** Parameter key, app name. */
    private static final String PRM_KEY_APP_NAME = "appName";
    /** Parameter key, job management url. */
    private static final String PRM_KEY_URL = "url";
    /** Parameter key, error message. */
    private static final String PRM_KEY_ERROR = "errorMsg";
    /** Parameter key, download file. */
    private static final String PRM_KEY_FILES = "files";

    private static final Log log
            = LogFactory.getLog(BulkOperationWorker.class);

    /**
     * Constructor.
     * @param jobBean job
     * @param jobWather job watcher
     * @param lock job lock
     */
    public CSVExportWorker(JobBean jobBean, JobWatcher jobWather, ReadWriteLock lock) {
        super();
        // The watcher has already set RUNNING, host name, execute count and, on a first run, the
        // begin time on this bean; the update at the start of run stores them.
        this.jobBean = (CSVExportBean) jobBean;
        jobWatcher = jobWather;
        this.lock = lock;
    }

    /**
     * Start to run CSV Export job.
     */
    @Override
    public void run() {

        // The outer try exists so that failures outside the export itself, such as the initial
        // update, still reach the outer finally that returns the permit and the lock.
        try {
            if (log.isInfoEnabled()) {
                log.info("Job-" + jobBean.getJobId() + " starts.");
            }
            // If this update throws, the job's status is not changed and nothing is written back,
            // but the permit and lock are still released.
            csvExportDAO.update(jobBean);
            try {
                String fileName = jobBean.getOperationFilePath();
                File operationFile = new File(fileName);
                // The operation file holds the serialized request form; if it is missing, the job
                // fails with the generic message instead of running.
                if (operationFile.exists()) {
                    FileInputStream fileIn = new FileInputStream(operationFile);
                    ActionForm actionForm;
                    try {
                        ObjectInputStream in = new ObjectInputStream(fileIn);

                        // Exactly one object is read; a non-ActionForm object throws
                        // ClassCastException, which the catch below turns into a generic failure.
                        actionForm = (ActionForm) in.readObject();
                        in.close();
                    } finally {
                        // The input stream is closed in finally so the file handle is released
                        // even when readObject throws.
                        fileIn.close();
                    }
                    ExtensionPointTool tool = new ExtensionPointTool();
                    // The tool must be initialised with the registered extension points before
                    // getInstances can find implementations.
                    tool.init(ExtensionPoints.getExtensionPoints());
                    // Extension points run only for the bulk-edit app key; any other key does no
                    // export work here yet still ends as COMPLETED.
                    if (jobBean.getAppKey() == BulkOperationService.BulkOperationType.BULK_EDIT
                            .intValue()) {
                        List<CSVExportExecutorExtensionPoints> extensionPoints
                                = tool
                                .getInstances(CSVExportExecutorExtensionPoints.class);
                        if (extensionPoints != null) {
                            // Every point gets the same form, job and lock, in list order; an
                            // exception from one skips the rest and fails the job.
                            for (CSVExportExecutorExtensionPoints point : extensionPoints) {
                                point.execute(actionForm, jobBean, lock);
                            }
                        }
                    }

                    // Reached only when every extension point returned normally.
                    jobBean.setStatus(JobManager.OperationStatus.COMPLETED.intValue());
                } else {
                    log.warn("The operation file does not exist."
                            + jobBean.getOperationFilePath());
                    jobBean.setStatus(JobManager.OperationStatus.FAILURE.intValue());
                    // setErrorMsg stores the localized generic error followed by the job id in
                    // parentheses, e.g. job 42 gives "...(42)".
                    setErrorMsg(jobBean);
                }
            } catch (Exception e) {
                // If the container is gone, the exception is treated as a shutdown effect: the
                // status stays RUNNING and nothing is recorded.
                if (!isAppServiceTerminated()) {
                    jobBean.setStatus(JobManager.OperationStatus.FAILURE.intValue());
                    // An ActionErrorException already carries a message meant for the user, so it
                    // is stored as is and not logged; other exceptions get the generic message
                    // plus a logged stack trace.
                    if (e instanceof ActionErrorException) {
                        jobBean.setErrorMsg(e.getMessage());
                    } else {
                        setErrorMsg(jobBean);
                        log.error(
                                "Error occured while processing the csv download operation: "
                                        + jobBean.getJobId(), e);
                    }
                }
            } finally {
                // skip when the application is terminated
                if (!isAppServiceTerminated()) {
                    // job is no longer running
                    if (jobBean.getStatus() != JobManager.OperationStatus.RUNNING
                            .intValue()) {
                        // set end time
                        jobBean.setEndTime(new Date());
                    }
                    // A failing write-back is only logged, so the mail and the release of the
                    // permit and lock still happen.
                    try {
                        // update job
                        csvExportDAO.updateQueueAndNotify(jobBean);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                    // sendNoticeMail catches its own exceptions, so a mail failure cannot disturb
                    // the release steps that follow.
                    if (CSVExportService.isSendMail()) {
                        // send mail
                        sendNoticeMail(jobBean);
                    }
                }
            }

        } catch (Exception e) {
            // Catches anything escaping the inner block, most often a failure of the initial
            // update.
            log.error("Error occured while processing the bulk operation.", e);
        } finally {
            // On termination the method returns here without returning the permit or unlocking.
            if (isAppServiceTerminated()) {
                // app terminated
                if (log.isInfoEnabled()) {
                    log.info("Hibiki Application is terminated while running Job-"
                            + jobBean.getJobId());
                }
                return;
            }else {
                // up idle thread number
                jobWatcher.increaseIdleThread();
                if (log.isInfoEnabled()) {
                    log.info("Job-" + jobBean.getJobId() + " ends.");
                }
                try {
                    // A null lock is tolerated, and then only the permit is returned.
                    if (lock != null) {
                        lock.unlock();
                    }
                } catch (InterruptedException e) {
                    log.warn("Fail to unlock.", e);
                } catch (Exception e) {
                    if (log.isTraceEnabled()) {
                        log.trace(
                                "unlock for BACKGROUND_JOB_"
                                        + jobBean.getJobId()
                                        + " failed on terminating background thread CSVEport-JOB-"
                                        + jobBean.getJobId(),
                                e);
                    }
                }
            }
        }
    }

    /**
     * Send CSV export result mail to user.
     */
    private void sendNoticeMail(CSVExportBean job) {

        try {
            // Title and description are HTML-unescaped on the bean after it has been written back,
            // so only the mail sees the plain text.
            jobBean.setTitle(StringEscapeUtils.unescapeHtml(jobBean.getTitle()));
            jobBean.setDescription(StringEscapeUtils.unescapeHtml(jobBean
                    .getDescription()));
            HibikiMessageTool tool = new HibikiMessageTool();
            // Resource bundle for the background-job labels used below.
            String bundle = "BRD_Background";
            AccountManager accountMgr = Application.getHibikiApplication()
                    .getAccountManager();

            // create notice mail parameter
            Account account = accountMgr.getAccountInstance(jobBean
                    .getAccountId());
            Mail mail = Application.getHibikiApplication().getMailManager();

            Binder binder = null;
            TableViewImpl view = null;
            try {
                // loadBinder reports a missing binder or denied access as ActionErrorException; a
                // new binder is then created so the template still has a binder whose name is the
                // localized reason.
                binder = csvExportDAO.loadBinder(jobBean.getBinderId(), account);
            } catch (ActionErrorException e) {
                binder = BRD.getBinderFactory().createNewBinder(account);
                // For any other error key the new binder keeps whatever name it was created with.
                if (StringUtils.equals("Document.message.noBinder", e.getKey())) {
                    log.warn(e.getMessage() + " binder id:"
                            + jobBean.getBinderId());
                    binder.setName(tool.get("Document.message.noBinder",
                            "BRD"));
                } else if (StringUtils.equals("Error.message.accessDenied",
                        e.getKey())) {
                    log.warn(e.getMessage() + " binder id:"
                            + jobBean.getBinderId() + ", account:" + account);
                    binder.setName(tool.get("Error.message.accessDenied",
                            "BRD"));
                }
            }
            // The view is looked up only for a binder with a positive id; otherwise the view
            // parameter is null.
            if (binder != null && binder.getId() > 0) {
                // load view
                SmartCabinet cabinet = binder.getSmartCabinet();
                TableViewFactory tvf = cabinet.getManager()
                        .getTableViewFactory();
                // A view id of 0 means all records: a fresh TableViewImpl on the cabinet, named
                // with the localized "all" label.
                if (jobBean.getViewId() != 0) {
                    view = (TableViewImpl) tvf.load(cabinet,
                            jobBean.getViewId());
                } else {
                    // all view
                    view = new TableViewImpl(cabinet);
                    view.setName(tool.get(account.getLocale(),
                            "background.option.view.all", bundle));
                }
            }
            Map<String, Object> parameter = new HashMap<String, Object>();
            // All three times are formatted in the recipient's time zone; the end time was set in
            // run once the status left RUNNING.
            parameter.put(PRM_KEY_BEGIN_TIME, DateUtil.serializeDate(
                    jobBean.getBeginTime(), account.getTimeZone()));
            parameter.put(PRM_KEY_END_TIME, DateUtil.serializeDate(
                    jobBean.getEndTime(), account.getTimeZone()));
            parameter.put(PRM_KEY_INIT_TIME, DateUtil.serializeDate(
                    jobBean.getInitTime(), account.getTimeZone()));
            parameter.put(PRM_KEY_ACCOUNT_NAME,
                    account.getName(account.getLocale()));
            parameter.put(PRM_KEY_BINDER, binder);
            parameter.put(PRM_KEY_VIEW, view);
            parameter.put(PRM_KEY_JOB, jobBean);
            // The label key is built from the numeric status, e.g. status 3 looks up
            // "background.job.status.3".
            parameter.put(PRM_KEY_STATUS, tool.get("background.job.status."
                    + jobBean.getStatus(), bundle));
            // Same pattern for the app key, e.g. app key 1 gives "csvExport.name.label.1".
            parameter.put(PRM_KEY_APP_NAME, tool.get(
                    "csvExport.name.label."
                            + jobBean.getAppKey(), bundle));
            // Link to the job management popup for this job type, e.g. job type 2 ends with
            // "&jobType=2".
            StringBuilder url = new StringBuilder(JobManager.CONTEXT_URL);
            url.append("BRDBackgroundManage.do?func=manage&popup=true&jobType=");
            url.append(jobBean.getJobType());
            parameter.put(PRM_KEY_URL, url.toString());

            // create notice mail recipient
            AccountList recipients = new AccountList();
            // The job's owner is the only recipient and is also passed as the sender account.
            recipients.add(account);

            // The success template is used for every status other than FAILURE.
            String template = NOTIFICATION_SUCCESS_MAIL_TEMPLATE;
            if (jobBean.getStatus() == JobManager.OperationStatus.FAILURE.intValue()) {
                template = NOTIFICATION_FAILURE_MAIL_TEMPLATE;
                parameter.put(PRM_KEY_ERROR, jobBean.getErrorMsg());
            } else {
                // File names are joined with commas, e.g. a.csv and b.csv give "a.csv,b.csv"; a
                // null list leaves the files key unset.
                List<CSVFileBean> files = csvExportDAO.getCSVFiles(jobBean
                        .getJobId());
                if (files != null) {
                    String[] fNames = new String[files.size()];
                    for (int i = 0; i < files.size(); i++) {
                        fNames[i] = files.get(i).getFileName();
                    }
                    parameter.put(PRM_KEY_FILES, StringUtils.join(fNames, ","));
                }
            }
            // only send mail to job operation user
            mail.sendMessage(template, parameter, recipients, account, true);
        } catch (Exception e) {
            // Any mail failure is only logged, so it never changes the job's stored result.
            log.warn("Error occured while sending the notice mail.", e);
        }
    }
}
