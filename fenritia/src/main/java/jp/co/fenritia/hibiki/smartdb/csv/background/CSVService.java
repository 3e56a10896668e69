/*
 * Accepts CSV export requests for background processing and limits how many can run at once. The
 * single instance holds a semaphore sized from a system setting. insert takes a permit without
 * waiting and builds a CSVBackgroundForm from the request. It then serializes the form to a file
 * named actionForm in a new job directory, checks the account's rights, and hands a CSVExportBean,
 * the record ids or finder, and the semaphore to CSVExportDAO.insert. Each failure path releases
 * the permit, while after a successful return the permit is still taken.
 */
package jp.co.fenritia.hibiki.smartdb.csv.background;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.smartdb.background.JobManager;
import jp.co.fenritia.hibiki.smartdb.background.bean.CSVExportBean;
import jp.co.fenritia.hibiki.smartdb.background.dao.CSVExportDAO;
import jp.co.fenritia.hibiki.smartdb.background.service.CSVExportService;
import jp.co.fenritia.hibiki.smartdb.background.util.Blowfish;
import jp.co.fenritia.hibiki.smartdb.csv.CSVForm;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryFinder;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.hibiki.smartdb.lookfeel.ViewDisplayTool;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CSVService {

	private static final String CONCURRENT_EXPORT_NUM = "hibiki.brd.background.csvExport.concurrentExportNum";
	private static final Log log = LogFactory.getLog(CSVService.class);
	private static final int MAX_CONCURRENT = 5;
	private final Semaphore semaphore;

    /**
     * Created at class initialization, so the concurrency setting is read only once.
     */
    private static final CSVService singleton = new CSVService();

    public static CSVService getInstance() {
    	return singleton;
    }

    private CSVService() {
        int maxConcurrent ;
        try {
            // Any exception while reading the setting falls back to 5 permits; a configured 0
            // makes every insert fail with the too-many-exports error.
            maxConcurrent =  Application.getHibikiApplication().getSystemDefault().getInt(CONCURRENT_EXPORT_NUM, MAX_CONCURRENT);
        } catch (Exception e) {
            log.info("Invalid setting on " + CONCURRENT_EXPORT_NUM + ", use default(MAX_CONCURRENT=5)");
            maxConcurrent = MAX_CONCURRENT;
        }
        semaphore = new Semaphore(maxConcurrent);
    }

	/**
	 * The shorter overloads pass null for the finder, the record ids or both.
	 */
	public void insert(CSVForm actionForm, Account account, HttpServletRequest request, Binder binder) throws Exception {
		insert(actionForm, account, request, null, null, binder);
	}

	public void insert(CSVForm actionForm, Account account, HttpServletRequest request, DocumentQueryFinder finder, Binder binder) throws Exception {
		insert(actionForm, account, request, finder, null, binder);
	}

    public void insert(CSVForm actionForm, Account account, HttpServletRequest request, List<Long> exportRecordIds, Binder binder) throws Exception {
        insert(actionForm, account, request, null, exportRecordIds, binder);
    }

    public void insert(CSVForm actionForm, Account account, HttpServletRequest request, DocumentQueryFinder finder, List<Long> exportRecordIds, Binder binder) throws Exception {

        // tryAcquire never blocks: with 5 permits, a sixth request arriving while five are held
        // fails at once.
        if (!semaphore.tryAcquire()) {
            throw new ActionErrorException("CSVAction.error.tooManyConcurrentExport", "BRD_CSV");
        }
        log.trace("acquire semaphore on CSVExport successful.");

        AuditBean auditBean = new AuditBean();

        // The sequence value becomes both the job id and the job directory name; if it cannot be
        // obtained, the permit is returned before rethrowing.
        long operationId = 0;
        try {
            operationId = Application.getHibikiApplication()
                .getNextSequentialNumber("BACKGROUND_JOB_ID");
        } catch (SQLException e) {
            semaphore.release();
            log.error("Fail to get sequentail number. Abort bulk edit operation.", e);
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            throw e;
        }

        CSVExportDAO dao = new CSVExportDAO();
        CSVBackgroundForm form;
        try {
        // The password is encrypted before the form is written to disk, and CSVExportExecutor
        // decrypts it with the same key.
        Blowfish blowfish = new Blowfish("BLOWFISH_KEY_PLACEHOLDER");

        form = new CSVBackgroundForm(actionForm);
        form.setTypes(request.getParameter("selectedTypes"));
        form.setBlockIds(request.getParameter("selectedBlocks"));
        form.setPassword(blowfish.encrypt(actionForm.getPassword()));
        // Always false here, so the executor never takes its multi-file zip branch for forms built
        // by this method.
        form.setZip(false);

        form.setTitle(request.getParameter("title"));
        form.setDescription(request.getParameter("description"));

        CSVExportService cesLocal = new CSVExportService();
        // Replaces the form's default of 1000 documents per partition with the CSVExportService
        // value.
        form.setPartitionDocNum(cesLocal.getPartitionDocNum());
        } catch (Exception e) {
            semaphore.release();
            throw e;
        }

        // For operation 123 the form goes to CSV_DIRECTORY + "123/actionForm", and the bean
        // records that path.
        String outputFileDirectory = CSVExportService.CSV_DIRECTORY + operationId + "/";
        String outputFile = outputFileDirectory  + "actionForm";
        ObjectOutput out = null;
        try {
            File directory = new File(outputFileDirectory);
            directory.mkdirs();

            out = new ObjectOutputStream(new FileOutputStream(outputFile));
            out.writeObject(form);

            CSVExportBean bean = new CSVExportBean();
            bean.setJobId(operationId);
            bean.setBinderId(form.getBinderId());
            bean.setViewId(form.getViewId());
            bean.setAccountId(account.getId());
            bean.setOperationFilePath(outputFile);
            bean.setTitle(form.getTitle());
            bean.setDescription(form.getDescription());
            bean.setAppKey(CSVExportService.CSVType.CSV_EXPORT.intValue());
            bean.setInitTime(new Date());
            bean.setStatus(JobManager.OperationStatus.PRE_PREPARING.intValue());

            // Rights are checked only when no explicit record ids were given. The account needs
            // bulk operation rights or a view whose CSV button shows, and must be able to see
            // documents at all.
            if (exportRecordIds == null) {
                BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
                if (!(bac.isBulkOperationEnabled() || isCSVExportEnableFromDocumentList(binder, request)) || !bac.canHaveVisibleDocuments()) {
                    throw new ActionErrorException("Error.message.accessDenied", "BRD");
                }
            }

            // The semaphore goes along with the job, so the permit taken above is not released
            // here on success.
            dao.insert(bean, binder, finder, exportRecordIds, account, semaphore);

            auditBean.setResult(AuditBean.OperationResult.OK);
        } catch (Exception e) {
            // On any failure the permit is returned, and the partly written actionForm file is
            // closed and deleted; the job directory itself is left in place.
            semaphore.release();
            log.error("Error occured.", e);

            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                log.error("error occurred while close ObjectOutputStream.", ex);
            }
            File file = new File(outputFile);
            if(file.exists()) {
                file.delete();
            }
            auditBean.setResult(AuditBean.OperationResult.NG);
            auditBean.setException(e);
            throw e;
        } finally {
            try {
              if (out != null) {
            	  out.close();
              }
            } catch (IOException ex) {
                log.error("error occurred while close ObjectOutputStream.", ex);
            }
        }
    }

    /**
     * Decides from the request's viewId parameter whether that view shows the CSV export button. A
     * missing or non-digit value such as "abc" or "-1" gives false, while "12" loads view 12. A
     * missing cabinet or view raises an ActionErrorException instead of returning false.
     */
    public boolean isCSVExportEnableFromDocumentList(Binder binder, HttpServletRequest request) throws Exception {
        boolean isCSVExportEnable = false;
        // get target view id
        String sViewId = request.getParameter("viewId");
        int viewId = 0;
        if (StringUtils.isNotEmpty(sViewId) && StringUtils.isNumeric(sViewId)) {
            viewId = Integer.parseInt(sViewId);
        }

        if (viewId > 0) {
            SmartCabinet cabinet = binder.getSmartCabinet();
            if (cabinet == null) {
                throw new ActionErrorException("Document.message.noCabinetnoBinder", "BRD");
            }

            TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
            TableViewImpl view = (TableViewImpl) tvf.load(cabinet, viewId);
            if (view == null) {
                throw new ActionErrorException("smartcab.item.DocLink.error.noView", "BRD");
            }
            ViewDisplayTool vdt = new ViewDisplayTool(binder, view);
            return vdt.isDisplayCSVExportButton();
        }
        return isCSVExportEnable;
    }
}
