/*
 * Runs one background CSV export job. It resolves the job's account, binder, optional table view
 * and stored record ids. When the only type is "all", getBlockInfo first fills the CSVExportInfo
 * attributes that CSVExporter.csvDumpAll reads, and everything goes into one password-protected
 * archive. Otherwise each type/block pair becomes its own CSV file, optionally packed into one
 * archive on a single-thread executor. The result is recorded with CSVExportDAO.saveFiles. A
 * finally block closes the archive stream and removes fragment files whether or not the export
 * succeeded.
 */
package jp.co.fenritia.hibiki.smartdb.csv.background;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.background.bean.CSVExportBean;
import jp.co.fenritia.hibiki.smartdb.background.bean.CSVFileBean;
import jp.co.fenritia.hibiki.smartdb.background.dao.CSVExportDAO;
import jp.co.fenritia.hibiki.smartdb.background.extension.CSVExportExecutorExtensionPoints;
import jp.co.fenritia.hibiki.smartdb.background.service.CSVExportService;
import jp.co.fenritia.hibiki.smartdb.background.util.Blowfish;
import jp.co.fenritia.hibiki.smartdb.csv.CSVExporter;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfo;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfoBlockFactory;
import jp.co.fenritia.hibiki.smartdb.lookfeel.MetaBlockUtil;
import jp.co.fenritia.hibiki.smartdb.subform.SubFormGenLinkDAO;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.form.CSVExportInfo;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.utils.ZipCreator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;

public class CSVExportExecutor extends CSVExportExecutorExtensionPoints {

    /**
     * Shared by every call to execute; it loads the binder, reads the job's record ids and saves
     * the produced file entries.
     */
    private static CSVExportDAO dao = new CSVExportDAO();
    private static Log log = LogFactory.getLog(CSVExportExecutor.class);

    /**
     * The form must be a CSVBackgroundForm or the cast fails. All access checks during export use
     * the account looked up from the job's account id.
     */
    @Override
    public void execute(ActionForm form, CSVExportBean job, ReadWriteLock lock) throws Exception {
        CSVBackgroundForm actionForm = (CSVBackgroundForm)form;

        AccountManager accountMgr = Application.getHibikiApplication().getAccountManager();
        Account account = accountMgr.getAccountInstance(job.getAccountId());

        Binder binder = dao.loadBinder(job.getBinderId(), account);
        // Checked before the try block, so a missing binder throws without opening files or
        // running the cleanup in finally.
        if (binder == null) {
            throw new ActionErrorException("CSV.dataExport.binder.check.notFound", "BRD_CSV");
        }

        // These are declared outside the try so the finally block can close the archive stream and
        // pass the latest export info to deleteAllFragmentFiles.
        List<Long> exportRecordIds = null;

        CSVExportInfo csvExportInfo = null;

        FileOutputStream outputStream = null;
        try{

            TableViewImpl view = null;
            // A view id of zero or less means no view: view stays null and setIsView records
            // false.
            if (actionForm.getViewId() > 0) {
                SmartCabinet cabinet = binder.getSmartCabinet();
                TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
                view = (TableViewImpl) tvf.load(cabinet, actionForm.getViewId());
                if (view == null) {
                    throw new ActionErrorException("CSV.dataExport.view.check.notFound", "BRD_CSV");
                }
            }

            // On the "all" path these ids are also stored as an attribute, and a non-null value
            // makes getBlockInfo apply the extra-files check.
            exportRecordIds = dao.getRecordIdList(job.getJobId());

            String[] types = actionForm.getTypes();
            String[] blockIds = actionForm.getBlockIds();

            // With no types nothing is written or saved, though the finally block still runs its
            // cleanup.
            if (types == null) {
                return;
            }

            List<CSVFileBean> fileBeanList = new ArrayList<CSVFileBean>();

            if (types.length == 1 && "all".equals(types[0])) { //using password to all blocks

                // Names are appended directly to the job directory, so getDirectory must end with
                // a separator; binder id 42 gives <dir>42_allfile.zip.
                String simpleFileName = binder.getId() + "_allfile.zip";
                String filePath = job.getDirectory() + simpleFileName;
                // The form holds the password encrypted; it is decrypted here with the same key
                // CSVService encrypted it with.
                String password = new Blowfish("BLOWFISH_KEY_PLACEHOLDER")
                        .decrypt(actionForm.getPassword());
                outputStream = new FileOutputStream(filePath);

                csvExportInfo = new CSVExportInfo(lock, job.getJobId(),filePath,CSVExportService.getUpdLockAfterProccessDocNum(),actionForm.getCharset());
                csvExportInfo.setFileDirectory(job.getDirectory());
                csvExportInfo.setAccountId(job.getAccountId());
                csvExportInfo.setPartitionDocNum(actionForm.getPartitionDocNum());
                csvExportInfo.setIsView(actionForm.getViewId()>0);
                csvExportInfo.setAttribute("exportRecordIds", exportRecordIds);

                // This must run before csvDumpAll, which reads the listTypeList, subFormBinders
                // and hinfo attributes that this call sets.
                getBlockInfo(csvExportInfo, binder, view, account, actionForm.getFrom());

                CSVExporter.csvDumpAll(outputStream, password, binder, view, exportRecordIds, csvExportInfo,
                              (List<FormBlock>)csvExportInfo.getAttribute("listTypeList"), (Map<Long, Binder>)csvExportInfo.getAttribute("subFormBinders"),
                              (HierarchyInfo)csvExportInfo.getAttribute("hinfo"), account, actionForm.getCharset(), actionForm.isIncludeFileAttachment());

                CSVFileBean bean = new CSVFileBean(job.getJobId(), filePath,
                                                   simpleFileName);
                fileBeanList.add(bean);
            } else {
                // types and blockIds are read at the same index, so blockIds needs at least as
                // many entries as types.
                boolean isZip = actionForm.isZip();
                for (int i = 0; i < types.length; i++) {
                    String type = types[i];
                    String blockId = blockIds[i];
                    String simpleFileName = CSVExporter.genCsvFileName(type, blockId, binder);
                    String filePath = job.getDirectory() + simpleFileName;
                    // A fresh export info is built for each file; after the loop csvExportInfo
                    // refers to the last one, and that is what the finally cleanup receives.
                    csvExportInfo = new CSVExportInfo(lock, job.getJobId(),filePath,CSVExportService.getUpdLockAfterProccessDocNum(),actionForm.getCharset());
                    csvExportInfo.setFileDirectory(job.getDirectory());
                    csvExportInfo.setAccountId(job.getAccountId());
                    csvExportInfo.setPartitionDocNum(actionForm.getPartitionDocNum());
                    csvExportInfo.setIsView(actionForm.getViewId()>0);

                    // try-with-resources closes the writer and its file stream before the file is
                    // zipped or recorded. A failure is logged with the path and rethrown, so the
                    // remaining pairs are skipped and nothing is saved.
                    try(Writer writer = new OutputStreamWriter(new FileOutputStream(filePath), actionForm.getCharset())){
                      CSVExporter.csvDump(type, blockId, binder, account, writer, exportRecordIds, view, csvExportInfo, null);
                    } catch (Exception e) {
                        log.warn("unexpected error while writing CSV file " + filePath, e);
                        throw e;
                    }
                    CSVFileBean bean = new CSVFileBean(job.getJobId(), filePath,
                                                       simpleFileName);
                    fileBeanList.add(bean);
                }
                // CSVService always sets this flag to false, so forms built there keep the
                // separate CSV files.
                if (isZip) {
                    String password = new Blowfish("BLOWFISH_KEY_PLACEHOLDER")
                    .decrypt(actionForm.getPassword());
                    String simpleFileName = binder.getId() + "_multifile.zip";
                    String filePath = job.getDirectory() + simpleFileName;
                    outputStream = new FileOutputStream(filePath);
                    ZipCreator zip = new ZipCreator(outputStream, actionForm.getCharset(), password);
                    // A single-thread executor runs tasks one at a time in submission order.
                    // Entries are therefore added in fileBeanList order, and the closing task
                    // submitted last runs only after every add.
                    ExecutorService zipper = Executors.newSingleThreadExecutor();
                    List<Future<?>> zipTasks = new ArrayList<Future<?>>();
                    for (final CSVFileBean bean : fileBeanList) {
                        zipTasks.add(zipper.submit(zip.addFileRunnable(new File(bean.getPath()))));
                    }
                    // Closing the ZipCreator finishes the archive; an IOException is wrapped so
                    // that Future.get below rethrows it.
                    zipTasks.add(zipper.submit(new Runnable() {
                    	@Override
                    	public void run(){
                            try (ZipCreator autoClose=zip) {
                            } catch (IOException e) {
                                throw new RuntimeException("failed to finish zip file", e);
                            }
                    	}
                    }));
                    // shutdown accepts no further tasks; the loop waits in one-minute slices until
                    // every task has finished.
                    zipper.shutdown();
                    while (!zipper.isTerminated()) {
                        zipper.awaitTermination(1, TimeUnit.MINUTES);
                    }
                    // get rethrows any task failure wrapped in ExecutionException, which aborts
                    // the job before the archive is recorded.
                    for (Future<?> zipTask : zipTasks) {
                        zipTask.get();
                    }
                    // The separate CSV entries are replaced by a single archive entry, so only the
                    // zip is saved; the CSV files themselves are not deleted here.
                    fileBeanList.clear();
                    CSVFileBean bean = new CSVFileBean();
                    bean.setFileName(simpleFileName);
                    bean.setPath(filePath);
                    bean.setOperationId(job.getJobId());
                    fileBeanList.add(bean);
                }
            }

            dao.saveFiles(fileBeanList);
        }finally{

            if(outputStream != null){
                outputStream.close();
            }
            // This runs after success and failure alike.
            deleteAllFragmentFiles(job.getDirectory(), csvExportInfo);
        }

    }

    /**
     * Stores in info the flags and block lists that csvDumpAll needs. enableIndividualDownload,
     * enableZipPassword, listTypeList and subFormList are always set. Depending on the branch
     * taken, isEnableCSVExtraFiles, subFormCounts, subFormBinders, hinfo and hblock are set as
     * well.
     */
    private void getBlockInfo(CSVExportInfo info, Binder binder, TableView tableView, Account account, String from) throws Exception {
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm smartForm = cabinet != null ? cabinet.getForm() : null;

        boolean enableIndividualDownload = MetaBlockUtil.isEnableIndividualDownload(smartForm.findMetaBlock());
        info.setAttribute("enableIndividualDownload", enableIndividualDownload);

        info.setAttribute("enableZipPassword", MetaBlockUtil.isEnableZipPassword(smartForm.findMetaBlock()));

        List<FormBlock> blockList = smartForm.getBlockList().getList();
        List<FormBlock> subFormList = new ArrayList<FormBlock>();
        List<FormBlock> listTypeList = new ArrayList<FormBlock>();

        // Only blocks shown in the CSV view and exportable by this account count. List-type layout
        // blocks and subform blocks are collected separately, and every other block type is
        // ignored.
        for (FormBlock block : blockList) {
            if (block.isDisplayableFor(FormBlock.DisplayView.CSV) && block.canCsvExportIt(account, cabinet)) {
                if ("ListTypeLayoutBlock".equals(block.getTypeDescriptor())) {
                    listTypeList.add(block);
                } else if ("SubForm".equals(block.getTypeDescriptor())) {
                    subFormList.add(block);
                }
            }
        }
        info.setAttribute("listTypeList", listTypeList);
        info.setAttribute("subFormList", subFormList);
        boolean isBackgroundFromDocumentList = CSVExportService.isBackground() && ("documentList").equals(from);
        //If from Tableview batch Or from DocumentList batch export
        if((null != info && info.getIsView()) || (null != info && info.getAttribute("exportRecordIds") != null) || isBackgroundFromDocumentList){
            // Extra files need the meta block switch and a view that is not a deleted group; with
            // no view, only the switch counts. For example, a view export with the switch off
            // clears both lists, stores an empty HierarchyInfo and returns before any subform
            // lookup.
            boolean enableCSVExtraFiles = MetaBlockUtil.isEnableCSVExtraFiles(smartForm.findMetaBlock())&& (tableView == null || !tableView.isDeletedGroup());
            // This flag is recorded only for background runs.
            if(CSVExportService.isBackground()){
                info.setAttribute("isEnableCSVExtraFiles", enableCSVExtraFiles);
            }
            if (!enableCSVExtraFiles) {
                listTypeList.clear();
                subFormList.clear();
                info.setAttribute("hinfo", new HierarchyInfo());
                return;
            }
        }
        if (!subFormList.isEmpty()) {
            Map<Long, Integer> subFormCounts ;
            // Counts cover the whole main binder when no record ids were stored, and only those
            // main records otherwise.
            if (info.getAttribute("exportRecordIds") == null)
                subFormCounts = SubFormGenLinkDAO.getSubFormCountsForMainBinder(binder);
            else{
                 List<Long> mainRecordIds = (List<Long>)info.getAttribute("exportRecordIds");
                 subFormCounts = SubFormGenLinkDAO.getSubFormCountsForMainBinder(binder, mainRecordIds);
            }
            // No counts means no subforms to export; subFormCounts and subFormBinders are then
            // left unset.
            if (subFormCounts.isEmpty()) {
                subFormList.clear();
            } else {
                Map<Long, Binder> subFormBinders = new HashMap<Long, Binder>();
                // Removing through the key-set iterator drops ids whose binder cannot be loaded,
                // so subFormCounts and subFormBinders end up with the same keys.
                for (Iterator<Long> binderIt = subFormCounts.keySet().iterator(); binderIt.hasNext();) {
                    Long binderId = binderIt.next();
                    Binder subBinder = ServerService.getBinder(binderId.longValue());
                    if (subBinder != null) {
                        subFormBinders.put(binderId, subBinder);
                    } else {
                        binderIt.remove();
                    }
                }
                info.setAttribute("subFormCounts", subFormCounts);
                info.setAttribute("subFormBinders", subFormBinders);
            }
        }
        // With the hierarchy feature on, hinfo comes from that form block when it exists and is
        // otherwise an empty HierarchyInfo, in which case hblock is null. With the feature off,
        // hinfo stays unset on this path.
        if (BinderService.singleton.isHierarchyFeatureOn()) {
            HierarchyInfoBlockFactory.HierarchyInfoBlock block =  (HierarchyInfoBlockFactory.HierarchyInfoBlock)smartForm.findBlock(String.valueOf(8000));
            HierarchyInfo hInfo = block != null ? block.getHierarchyInfo() : new HierarchyInfo();
            info.setAttribute("hinfo", hInfo);
            info.setAttribute("hblock", block);
        }
    }

    /**
     * Cleans up in two passes: first each temp file listed in the export info, then every
     * directory entry whose name contains _part_. Exceptions are logged per file, so the loop goes
     * on.
     */
    private static void deleteAllFragmentFiles(String directory, CSVExportInfo csvExportInfo) {
        //delete all tempFiles.
        if (csvExportInfo != null
                && CollectionUtils.isNotEmpty(csvExportInfo.getTempFiles())) {
                String tempFile;
                for (Iterator<String> itr = csvExportInfo.getTempFiles().iterator(); itr.hasNext();) {
                    tempFile = itr.next();
                    try {
                        File file = new File(tempFile);
                        if(file.exists()){
                            file.delete();
                        }
                    } catch (Exception e) {
                        log.warn(e.getMessage(), e);
                    }

                }
        }

        // A null directory skips only the second pass.
        if (directory == null) {
            return;
        }

        // delete all left over part files
        File dir = new File(directory);
        if (!dir.exists()) {
            return;
        }
        String[] children = dir.list();
        for (String child : children) {
            // The match is a substring anywhere in the name, so x_part_1.csv is removed, while the
            // archive names built in execute do not contain it and are kept.
            if (child.contains("_part_")) {
                try {
                    File file = new File(dir, child);
                    file.delete();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }
}
