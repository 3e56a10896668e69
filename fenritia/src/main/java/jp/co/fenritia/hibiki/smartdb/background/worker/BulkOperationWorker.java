/*
 * Runs one queued bulk operation on a worker thread. It records the confirm time, deserializes the
 * saved ActionForm from the job's operation file, and for bulk-edit jobs passes the form, job and
 * lock to each BulkEditExecutorExtension from the extension points. Unless the application service
 * was terminated, it then stamps the end time, reads OK and NG detail counts, writes the job back
 * to the queue and may mail the requesting account. The shared jobBean carries status and counts
 * between these steps. In every case run finishes by returning an idle thread to the JobWatcher
 * and unlocking the lock.
 */
package jp.co.fenritia.hibiki.smartdb.background.worker;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.background.JobManager;
import jp.co.fenritia.hibiki.smartdb.background.JobManager.OperationStatus;
import jp.co.fenritia.hibiki.smartdb.background.bean.BulkOperationBean;
import jp.co.fenritia.hibiki.smartdb.background.bean.JobBean;
import jp.co.fenritia.hibiki.smartdb.background.dao.BulkOperationDAO;
import jp.co.fenritia.hibiki.smartdb.background.extension.BulkEditExecutorExtension;
import jp.co.fenritia.hibiki.smartdb.background.service.BulkOperationService;
import jp.co.fenritia.hibiki.smartdb.background.service.BulkOperationService.BulkDetailStatus;
import jp.co.fenritia.hibiki.smartdb.background.service.BulkOperationService.BulkOperationType;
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
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;

public class BulkOperationWorker extends JobWorker {
    /**
     * The constructor casts the given JobBean to BulkOperationBean, so any other JobBean type
     * fails with ClassCastException at construction.
     */
    private final BulkOperationBean jobBean;
    private final JobWatcher jobWatcher;
    /**
     * May be null; run unlocks it only when it is non-null and does so in its final block whatever
     * the outcome.
     */
    private final ReadWriteLock lock;
    private final BulkOperationDAO bulkOperationDAO = new BulkOperationDAO();

    private static final String NOTIFICATION_SUCCESS_MAIL_TEMPLATE = "BulkOperationSuccessNotice";
    private static final String NOTIFICATION_FAILURE_MAIL_TEMPLATE = "BulkOperationFailureNotice";

    private static final Log log = LogFactory.getLog(BulkOperationWorker.class);


    public BulkOperationWorker(JobBean jobBean, JobWatcher jobWather,
            ReadWriteLock lock) {
        this.jobBean = (BulkOperationBean)jobBean;
        this.jobWatcher = jobWather;
        this.lock = lock;
    }

    @Override
    public void run() {
        try {
            if (log.isInfoEnabled()) {
                log.info("Job-" + jobBean.getJobId() + " starts.");
            }
            // This call runs before the inner try, so a SQLException here skips status, counts,
            // queue update and mail and only reaches the outer catch.
            setJobConfirmTime(jobBean);
            try {
                File operationFile = new File(jobBean.getOperationFilePath());
                if (operationFile.exists()) {
                    FileInputStream fileIn = new FileInputStream(operationFile);
                    ActionForm actionForm;
                    try {
                        ObjectInputStream in = new ObjectInputStream(fileIn);
                        actionForm = (ActionForm)in.readObject();
                    } finally {
                        // Only the FileInputStream is closed, and doing so in finally also covers
                        // a failure inside readObject.
                        fileIn.close();
                    }
                    ExtensionPointTool tool = new ExtensionPointTool();
                    tool.init(ExtensionPoints.getExtensionPoints());
                    // Only bulk-edit jobs run extensions; any other app key does no work and is
                    // still marked COMPLETED below.
                    if (jobBean.getAppKey() == BulkOperationType.BULK_EDIT.intValue()) {
                        List<BulkEditExecutorExtension> extensionPoints = tool.getInstances(
                                BulkEditExecutorExtension.class);
                        if (extensionPoints != null) {
                            for (BulkEditExecutorExtension point : extensionPoints) {
                                // Extensions run in list order on the same form, bean and lock; an
                                // exception from one skips the rest and goes to the catch below.
                                point.execute(actionForm, jobBean, lock);
                            }
                        }
                    }
                    // A FAILURE status set on the shared bean by an extension is kept; any other
                    // status becomes COMPLETED.
                    if (jobBean.getStatus() != OperationStatus.FAILURE.intValue()) {
                        jobBean.setStatus(OperationStatus.COMPLETED.intValue());
                    }
                } else {
                    log.warn("The operation file does not exist."
                            + jobBean.getOperationFilePath());
                    jobBean.setStatus(OperationStatus.FAILURE.intValue());
                    // set i18n error message.
                    setErrorMsg(jobBean);
                }
            } catch (Exception e) {
                // During shutdown the exception is dropped with no status change or log, because
                // the finally block then returns without persisting.
                if (!isAppServiceTerminated()) {
                    jobBean.setStatus(OperationStatus.FAILURE.intValue());

                    // ActionErrorException messages are stored as they are; other exceptions get
                    // the generic localized message and are logged with their stack trace.
                    if (e instanceof ActionErrorException) {
                        jobBean.setErrorMsg(e.getMessage());
                    } else {
                        // set i18n error message.
                        setErrorMsg(jobBean);
                        log.error("Error occured while processing the bulk operation: " + jobBean.getJobId(), e);
                    }
                }
            } finally {
                if (isAppServiceTerminated()) {
                    if (log.isInfoEnabled()) {
                        log.info("The service is terminated while running Job-" + jobBean.getJobId());
                    }
                    // Returning skips end time, counts, queue update and mail; the outer finally
                    // still frees the thread and unlocks.
                    return;
                } else {
                    jobBean.setEndTime(new Date());

                    try {
                        // set detail(s) count
                        Map<Integer, Long> countMap = bulkOperationDAO.getDetailCount(jobBean.getJobId());
                        // A status missing from the count map leaves the bean's current OK or NG
                        // value as it was.
                        Long okCount = countMap.get(BulkDetailStatus.OK.intValue());
                        if (okCount != null) {
                            jobBean.setOkCount(okCount);
                        }
                        Long ngCount = countMap.get(BulkDetailStatus.NG.intValue());
                        if (ngCount != null) {
                            jobBean.setNgCount(ngCount);
                        }
                        // except skip record
                        jobBean.setNotUpdatedCount(jobBean.getTotalCount()
                                - jobBean.getOkCount() - jobBean.getNgCount());
                    } catch (Exception e) {
                        // A count failure is only logged, so the queue update and mail still go
                        // ahead.
                        log.error(e.getMessage(), e);
                    }

                    try {
                        // Mail is attempted only after the queue update returns; if the update
                        // throws, no mail is sent.
                        bulkOperationDAO.updateQueueAndNotify(jobBean);
                        if (BulkOperationService.isSendMail()) {
                            sendNoticeMail();
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error occured while processing the bulk operation.", e);
        } finally {
            // increase idle thread count
            jobWatcher.increaseIdleThread();
            if (log.isInfoEnabled()) {
                log.info("Job-" + jobBean.getJobId() + " ends.");
            }

            try {
                if (lock != null) {
                    lock.unlock();
                }
            } catch (InterruptedException e) {
                log.warn("Fail to unlock.", e);
            }
        }
    }

    /**
     * Builds template parameters for the job's owner and sends one notice mail; any Exception is
     * logged as a warning and swallowed, so mail problems do not change the job result.
     */
    private void sendNoticeMail() {
        try {
            // Subject
            jobBean.setTitle(StringEscapeUtils.unescapeHtml(jobBean.getTitle()));
            // Message
            jobBean.setDescription(StringEscapeUtils.unescapeHtml(jobBean.getDescription()));
            // Get resource
            HibikiMessageTool tool = new HibikiMessageTool();
            String bundle = "BRD_Background";

            // Create mail params
            AccountManager accountMgr = Application.getHibikiApplication().getAccountManager();
            // The job's owner is both the only recipient and the account passed as sender
            // argument, and its time zone and locale shape the parameters.
            Account account = accountMgr.getAccountInstance(jobBean.getAccountId());
            Mail mail = Application.getHibikiApplication().getMailManager();
            Binder binder = null;
            TableViewImpl view = null;

            try {
                binder = bulkOperationDAO.loadBinder(
                        jobBean.getBinderId(), account);
            } catch (ActionErrorException e) {
                // When loading fails, a new binder object is passed to the template instead; for
                // the two recognized error keys its name is set to the localized error text, and
                // other keys leave it unnamed.
                binder = BRD.getBinderFactory().createNewBinder(account);
                if (StringUtils.equals("Document.message.noBinder", e.getKey())) {
                    log.warn(e.getMessage() + " binder id:" + jobBean.getBinderId());
                    binder.setName(tool.get("Document.message.noBinder", "BRD"));
                } else if (StringUtils.equals("Error.message.accessDenied", e.getKey())) {
                    log.warn(e.getMessage() + " binder id:" + jobBean.getBinderId()
                            + ", account:" + account);
                    binder.setName(tool.get("Error.message.accessDenied", "BRD"));
                }
            }

            // The view is loaded only for a binder with a positive id; otherwise view stays null
            // in the parameters.
            if (binder != null && binder.getId() > 0) {
                // Get SmartCabinet and TableView
                SmartCabinet cabinet = binder.getSmartCabinet();
                TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
                view = (TableViewImpl)tvf.load(cabinet, jobBean.getViewId());
            }

            Map<String, Object> parameter = new HashMap<String, Object>();
            // All three times are serialized in the owner's time zone.
            parameter.put("beginTime", DateUtil.serializeDate(jobBean.getBeginTime(), account.getTimeZone()));
            parameter.put("endTime", DateUtil.serializeDate(jobBean.getEndTime(), account.getTimeZone()));
            parameter.put("initTime", DateUtil.serializeDate(jobBean.getInitTime(), account.getTimeZone()));

            parameter.put("account", account.getName(account.getLocale()));
            parameter.put("binder", binder);
            parameter.put("view", view);
            parameter.put("job", jobBean);
            // Labels are read from message keys built from the numeric values; for example, status
            // 3 reads background.job.status.3 from the BRD_Background bundle.
            parameter.put("status",
                    tool.get("background.job.status."
                            + jobBean.getStatus(),
                            bundle));
            // operation name
            parameter.put("appName",
                    tool.get("bulkOperation.name.label."
                            + jobBean.getAppKey(),
                            bundle));

            // url
            StringBuilder url = new StringBuilder(JobManager.CONTEXT_URL);
            // The link opens the bulk-edit result popup for this binder, view and job, with the
            // total count as recordSize.
            url.append("BRDBulkEdit.do");
            url.append("?func=bulkBackgroundResult");
            url.append("&popup=true");
            url.append("&binderId=" + jobBean.getBinderId());
            url.append("&viewId=" + jobBean.getViewId());
            url.append("&operationId" + "=" + jobBean.getJobId());
            url.append("&recordSize" + "=" + jobBean.getTotalCount());
            parameter.put("url", url.toString());

            // Create mail recipients
            AccountList recipients = new AccountList();
            recipients.add(account);

            // Send notification mail
            String template = BulkOperationWorker.NOTIFICATION_SUCCESS_MAIL_TEMPLATE;
            // The failure template is used when the job failed or when any detail record came out
            // NG, even if the job itself completed.
            if (jobBean.getStatus() == OperationStatus.FAILURE.intValue()
                    || jobBean.getNgCount() > 0) {
                template = BulkOperationWorker.NOTIFICATION_FAILURE_MAIL_TEMPLATE;
            }

            mail.sendMessage(template, parameter, recipients, account, true);
        } catch (Exception e) {
            log.warn("Error occured while sending the notice mail.", e);
        }
    }

    /**
     * Update confirm time.
     *
     * @param jobBean BulkOperationBean
     * @throws SQLException
     */
    private void setJobConfirmTime(BulkOperationBean jobBean)
    throws SQLException {

        // The session is closed in finally, so it is released even when reading or writing the
        // confirm time fails; the exception still propagates to run.
        DatabaseSession db = Application.getHibikiApplication().
            getDatabaseSession();
        try {
            // The confirm time is read from the DAO and written back in the same session before
            // the operation file is processed.
            jobBean.setConfirmTime(bulkOperationDAO.getBulkJobConfirmTime(db, jobBean));
            bulkOperationDAO.update(db, jobBean);

        } finally {
            db.close();
        }
    }

}
