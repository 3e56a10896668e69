/*
 * Quartz job that rebuilds binder usage statistics in one pass. It loads the binders, clears the
 * old statistics, then times a storage-size step and an access-statistics step for each binder.
 * Finally it writes a completion timestamp file. A failure on one binder is logged, and the loop
 * goes on to the next.
 */
package jp.co.fenritia.hibiki.smartdb.stats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * BinderStatsJob : バインダーのログ集計するJob
 */
public class BinderStatsJob implements Job {
    final protected static Log log = LogFactory.getLog(BinderStatsJob.class);
    /**
     * Fixed bounds passed as the period for every binder, so each run covers the same range rather
     * than a window ending today.
     */
    private final Integer from = 20000000;
    private final Integer to = 50000000;
    public void execute(JobExecutionContext context) throws JobExecutionException {

        // Read once, so every binder's record count is stored under the same day even if the run
        // crosses midnight.
        Integer today = DateUtil.getTodayInteger();

        log.info("Binders Statistics START");

        List<Binder> allBinders = null;
        // A SQLException is logged and ends the job before any statistics are cleared.
        try{
            allBinders = BinderStatsDAO.getBindersForStats();
        }catch(SQLException e){
            log.error("Failed to get required binders for statistics." , e);
            throw new JobExecutionException(e);
        }

        // Clearing happens after a successful binder lookup, so it takes effect even when no
        // binders are found.
        BinderStatsDAO.clearStatsData();

        // Returning here also skips the timestamp file, so it is rewritten only when there were
        // binders to process.
        if(null==allBinders || allBinders.isEmpty()){
            log.info("No Binders found for Statistics.");
            log.info("Binders Statistics END");
            return;
        }

        int size = allBinders.size();
        log.info(String.format("Total Number Of Binders : %d",size));

        for(int i = 0; i < size; i++){
            Binder element = allBinders.get(i);
            log.info(String.format("\t [%d/%d] - %s Statistics START."  , i+1 , size , element));
            long start = System.currentTimeMillis();
            try {
                // ストレージ容量
                SmartDatabaseImpl db =  (SmartDatabaseImpl)element.getSmartCabinet().getDatabase();
                // The first timing covers only this storage size call.
                db.getStorageSize();
                long end = System.currentTimeMillis();
                log.info(String.format("\t Data Statistics - time consumed: %.2f secs" , (double)(end-start)/1000.0));

                // start is reset so the second timing covers only the access statistics.
                start = System.currentTimeMillis();
                BinderStatsDAO.gatherBinderAccessStatistics(element, this.from , this.to , today);
                end = System.currentTimeMillis();
                log.info(String.format("\t Doc(CURD) Statistics - time consumed: %.2f secs" , (double)(end-start)/1000.0));
            } catch (Exception e) {
                log.error(String.format("\tFailed to gather binder usage stats for binder %s" , element) ,  e );
            }
            log.info(String.format("\t [%d/%d] - %s Statistics END."  , i+1 , size , element));
        }
        log.info("Binders Statistics END");

        //集計が終わったら処理完了時刻をスタンプする。
        File tsFile = new File(Application.getHibikiApplication().getDataDirectory() + "/tmp/brd_binder_stats.timestamp");
        try(ObjectOutputStream o = new  ObjectOutputStream(new FileOutputStream(tsFile))){
            o.writeObject(new Date());
        }catch(IOException e){
            // A write failure is only logged, and the job still ends normally.
            log.error("failed to create timestamp after gathering binder usage stats", e);
        }
    }
}
