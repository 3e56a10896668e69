/*
 * A Quartz job that clears past CSV-export data in two steps under a lock file in the CSV
 * directory. First the queued job records are deleted in a single DAO call on a database session.
 * Then, only if that call succeeded, the exported files of jobs flagged as history are deleted one
 * by one through CSVExportService. A failed first step cancels the file step, and failed file
 * deletions are collected and logged by ID. The finally block removes the lock file.
 */
package jp.co.fenritia.hibiki.smartdb.background.quartz;

import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.background.dao.DeletePastJobDao;
import jp.co.fenritia.hibiki.smartdb.background.service.CSVExportService;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DeletePastCSVExportJobData implements Job {
	Log log = LogFactory.getLog(DeletePastCSVExportJobData.class);
	DeletePastJobDao dao = new DeletePastJobDao();

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		log.info("DeletePastCSVExportJobData job is called.");
		// 排他用ロックファイルの作成
        File lockFile = FileUtil.getSafeFile(CSVExportService.CSV_DIRECTORY + File.separator
                + DeletePastCSVExportJobData.class.getSimpleName() + ".lock");
        // Any existing lock file makes this run return before touching the directory or the
        // database.
        if (lockFile.exists()) {
            log.info(lockFile.getAbsolutePath() + " is exist. Previous execute is not finish yet, do nothing.");
            return;
        }

        try {
        	File dir = new File(CSVExportService.CSV_DIRECTORY);
        	if(!dir.exists()){
        		// Only the final directory level is created, so that touch can create the lock
        		// file inside it.
        		dir.mkdir();
        	}
            FileUtils.touch(lockFile);

            /* 1.CSVエクスポートのジョブデータを削除する */
            log.info("start delete past csv export job data.");
            boolean queueJobDataDeleteSuccess = deleteCsvJobData();
            /* 2.CSVエクスポートの履歴ファイルを削除する */
            if(queueJobDataDeleteSuccess){
            	log.info("start delete exported csv files.");
            	List<Long> errorJobIds = null;
            	errorJobIds = deleteExportedCSVFiles();
                // Example: failed IDs 3 and 7 give the log text "job_id:3,7".
                if(errorJobIds.size() > 0){
                    String errorJobIdStr = Joiner.on(",").join(errorJobIds);
                    log.error("Delete exported csv files has failed with job_id:"+errorJobIdStr);
                }
                log.info("finished delete exported csv files.");
            }
            else {
                log.error("Delete csv export past queue data is not successful, delete exported csv files was canceled.");
            }
            log.info("finished delete past csv export job data.");
        } catch (IOException e) {
            log.error("Failed to create lock file.", e);
        } finally {
            // 自前ロック解除
            if (lockFile.exists()) {
            	// Runs after success or an IOException, so the next run is not skipped because of
            	// this run's lock.
            	lockFile.delete();
            }
        }
	}

	/**
	 * Opens a session from the application and closes it in finally, which also covers the early
	 * return. A null or empty ID list counts as success, so the file step still runs.
	 */
	private boolean deleteCsvJobData(){
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try{
			List<Long> jobIds = dao.getCSVExportPastJobDataJobIDs(); // 削除対象ジョブIDs
			if(CollectionUtils.isEmpty(jobIds)){
				return true;
			}
			return dao.deleteCsvJobData(db,jobIds);
		}finally{
			dao.safe_close(db);
		}
	}

	/**
	 * The IDs come from a separate DAO query for past jobs with the history flag, not from the
	 * list used in the record delete. Each delete is tried independently, and the IDs that fail
	 * are returned.
	 */
	private List<Long> deleteExportedCSVFiles(){
		List<Long> jobIds = dao.getCSVExportPastJobDataWithHistoryFlagJobIDs(); // 削除対象ジョブIDs
		CSVExportService service = new CSVExportService();
		List<Long> errorJobIds = new ArrayList<Long>();
		for(Long id : jobIds){
			try{
				service.delete(id);
			}catch(Exception e){
				errorJobIds.add(id);
				log.error("Failed to auto delete exported csv files, job_id:"+id,e);
			}
		}
		return errorJobIds;
	}
}
