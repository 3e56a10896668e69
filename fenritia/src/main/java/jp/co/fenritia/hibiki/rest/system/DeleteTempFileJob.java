/*
 * Scheduled Quartz job that deletes files older than one day from the per-session temporary areas
 * under the REST session base directory. execute computes a single cutoff timestamp for each run.
 * It passes that cutoff, with each immediate subdirectory of
 * RestSessionFilter.sessionBaseDirectory, to deleteAllOldFiles, so every directory is judged
 * against the same moment.
 */
package jp.co.fenritia.hibiki.rest.system;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartzジョブ
 * 一時ファイルを削除する
 *
 */
public class DeleteTempFileJob implements Job {

    private static Log log = LogFactory.getLog(DeleteTempFileJob.class);

    public void execute(JobExecutionContext context) throws JobExecutionException {
        log.info("RESTful delete temp file job is called.");
        String sessionBaseDirectory = RestSessionFilter.sessionBaseDirectory;
        File dir = new File(sessionBaseDirectory);
        Date now = new Date();
        //一日以上の対象ファイルを削除
        long pass24h =  now.getTime() - (60 * 60 * 24 * 1000);
        if (dir.exists() && dir.isDirectory()) {
            // Only directories are kept here; plain files sitting directly in the base directory
            // are never examined.
            File[] midDirs = dir.listFiles(new FileFilter(){
                @Override
                public boolean accept(File f) {
                    return f.isDirectory();
                }
            });
            for (File midDir : midDirs) {
                deleteAllOldFiles(midDir, pass24h);
            }
        }
    }

    private void deleteAllOldFiles(File midDir, long pass24h) {
        //.../tmp/rest/..というパス配下のファイルを対象とする
        File tmpDir = new File(midDir, "/tmp/rest");
        if (tmpDir.exists() && tmpDir.isDirectory()) {
            @SuppressWarnings("unchecked")
            Iterator<File> tmpFiles = FileUtils.iterateFiles(tmpDir, FileFilterUtils.trueFileFilter(), null);
            while (tmpFiles.hasNext()) {
                File f = tmpFiles.next();
                if (f != null && f.isFile() && f.canWrite()) {
                    // With the cutoff at now minus 86,400,000 ms, a file last modified 25 hours
                    // ago is deleted, while one modified 23 hours ago survives until a later run.
                    if(f.lastModified() < pass24h) {
                        f.delete();
                        log.trace("delete file " + f.getAbsolutePath() + " successfully.");
                    }
                }
            }
        }
    }

}
