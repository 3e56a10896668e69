/*
 * A Quartz job that deletes past bulk-operation job data. It keeps runs from overlapping with a
 * lock file in the operation directory. If the file exists, the run returns at once. Otherwise the
 * file is created, each past job ID that the DAO lists is deleted through BulkOperationService,
 * and the file is removed in the finally block. IDs that fail are collected and logged together
 * instead of stopping the run.
 */
package jp.co.fenritia.hibiki.smartdb.background.quartz;

import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.background.dao.DeletePastJobDao;
import jp.co.fenritia.hibiki.smartdb.background.service.BulkOperationService;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DeletePastBulkJobData implements Job {
    private final Log log = LogFactory.getLog(DeletePastBulkJobData.class);
    private final DeletePastJobDao dao = new DeletePastJobDao();

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        // 排他用ロックファイルの作成
        File lockFile = FileUtil
                .getSafeFile(BulkOperationService.OPERATION_DIRECTORY + File.separator
                        + DeletePastBulkJobData.class.getSimpleName() + ".lock");
        // Whether the lock file exists is the only check made, so a file of any age makes this run
        // return without deleting anything.
        if (lockFile.exists()) {
            log.info(lockFile.getAbsolutePath() + " is exist. Previous execute is not finish yet, do nothing.");
            return;
        }

        try {
        	File dir = new File(BulkOperationService.OPERATION_DIRECTORY);
        	// Creates the operation directory when it is absent, so touch can place the lock file
        	// in it. mkdir creates only the final level.
        	if(!dir.exists()){
        		dir.mkdir();
        	}

            FileUtils.touch(lockFile);

            log.info("DeletePastBulkJobData job is called.");

            /* 1.一括処理のジョブデータを削除する */
            List<Long> errorJobIds = null;
            log.info("start delete past bulk operation job data.");
            errorJobIds = deleteBulkJobData();
            // Example: if the deletes of IDs 5, 8 and 12 throw, the error line ends with
            // "jobIds:5,8,12.". An empty list logs nothing here.
            if(errorJobIds.size() > 0){
                String errorJobIdStr = Joiner.on(",").join(errorJobIds);
                log.error("Delete past bulk operation job data has failed with jobIds:"+errorJobIdStr+".");
            }
            log.info("finished delete past bulk operation job data.");

        } catch (IOException e) {
            // Only an IOException, which comes from touch, is caught here. The finally block still
            // runs after it.
            log.error("Failed to create lock file.", e);

        } finally {
            // 自前ロック解除
            if (lockFile.exists()) {
                // Runs after success and after the IOException, so the next scheduled run does not
                // see a leftover lock from this one.
                lockFile.delete();
            }
        }
    }

    /**
     * Deletes each ID on its own. A failure records the ID and the loop continues, so the returned
     * list is empty when every delete succeeds.
     */
    private List<Long> deleteBulkJobData() {
        List<Long> jobIds = dao.getBulkOperationPastJobDataJobIDs(); // 削除対象ジョブIDs
        BulkOperationService service = new BulkOperationService();
        List<Long> errorJobIds = new ArrayList<Long>();
        for (Long id : jobIds) {
            try {
                service.delete(id);
            } catch (Exception e) {
                errorJobIds.add(id);
                log.error("Delete past bulk operation job data has failed, job_id: " + id, e);
            }
        }
        return errorJobIds;
    }
}
