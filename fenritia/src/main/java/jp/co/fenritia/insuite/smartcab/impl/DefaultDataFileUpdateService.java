/*
 * Replaces a data file's contents with a new file while holding a write lock keyed by the file's
 * relative path, optionally copying the old file to a .bak sibling first. Instance methods resolve
 * the relative path under the data directory given to the constructor, and the public static form
 * takes the absolute file directly. Every path ends in the private static updateDataFile, which
 * locks, backs up, copies and unlocks in that order.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.io.File;
import java.io.IOException;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataFileUpdateService;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultDataFileUpdateService implements DataFileUpdateService {
    
    private static final Log log = LogFactory.getLog(DefaultDataFileUpdateService.class);
    
    private File dataDir;
    
    /**
     * The directory must already exist; otherwise construction fails with
     * IllegalArgumentException.
     */
    public DefaultDataFileUpdateService(File dataDirectory){
        this.dataDir = dataDirectory;
        if(! this.dataDir.isDirectory()){
            throw new IllegalArgumentException(dataDir.getAbsolutePath() + " is not a directory");
        }
    }

    @Override
    public void updateDataFile(String dataFilePath, Account updAccount, String comment, File newData) throws IOException {

        // Resolves the relative path under dataDir and always backs up, through the static
        // three-argument form.
        this.updateDataFile(dataFilePath, new File(dataDir, dataFilePath), newData);
        
    }
    
    /**
     * データファイルを更新する。
     * <p>更新前に既存のデータファイルをバックアップする。
     */
    public static void updateDataFile(String relFilePath, File absFilePath, File newData) throws IOException {
        updateDataFile(relFilePath, absFilePath, newData, true);
    }
    
    public void updateDataFile(String relFilePath, File newData, boolean backup) throws IOException{
        updateDataFile( 
            relFilePath,
            new File(dataDir, relFilePath),
            newData,
            backup
        );
    }
    
    /**
     * データファイルを更新する。
     */
    private static void updateDataFile(String relFilePath, File absFilePath, File newData, boolean backup) throws IOException{

        if (log.isTraceEnabled()) {
            log.trace("starting update for '" + relFilePath + "'");
        }

        // The lock comes from the application's lock manager keyed by the relative path, so two
        // calls with the same relPath serialize even if their absolute files differ.
        ReadWriteLock _lock = Application.getHibikiApplication().getLockManager().getLock(relFilePath);
        try{
            // writeLock is called before lock; an interruption while locking becomes an
            // IOException and nothing is copied.
            _lock.writeLock();
            _lock.lock();
        }catch(InterruptedException e){
            throw new IOException("failed to obtain file lock for " + relFilePath + ": " + e);
        }
        try{
            if (log.isTraceEnabled()) {
                log.trace("locked file: " + relFilePath);
            }

            // The backup is the current file's path with .bak appended.
            if(backup){
                // backup old data file if exists
                FileUtil.copyFileIfExists(
                    absFilePath.getAbsolutePath(),
                    absFilePath.getAbsolutePath() + ".bak"
                );
            }

            // copy from new data file
            FileUtil.copyFile(
                newData.getAbsolutePath(),
                absFilePath.getAbsolutePath()
            );

        }catch(IOException e){
            // IOExceptions pass through unchanged; any other exception becomes an IOException
            // carrying only its text.
            throw e;
        }catch(Exception ex){
            throw new IOException("failed to update data file: " + ex);
        }finally{
            // Unlocking in finally releases the lock after failures too; an interrupted unlock is
            // only logged, so the copy's own exception, if any, still propagates.
            try{
                _lock.unlock();
                if (log.isTraceEnabled()) {
                    log.trace("unlocked file: " + relFilePath);
                }
            }catch(InterruptedException e){
                log.error("failed to unlock file " + relFilePath + ": " + e);
            }
        }

    }

}
