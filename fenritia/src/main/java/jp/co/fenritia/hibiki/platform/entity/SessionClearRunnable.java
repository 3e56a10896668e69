/*
 * Wraps a Runnable so it runs only after the session values held in thread locals on the executing
 * thread are cleared, so the task does not see values left on that thread by earlier work. When
 * trace logging is on, wrap logs the calling stack frame, and run logs the request account before
 * and after clearing.
 */
package jp.co.fenritia.hibiki.platform.entity;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * セッションクリア実行用Runnable
 *
 */

public class SessionClearRunnable implements Runnable{
    
    /** ロガー */
    private static Log log = LogFactory.getLog(SessionClearRunnable.class);
    
    /** 実行対象のRunnable */
    private final Runnable r;
    
    /** 
     * wrap格納メソッド
     * 
     * @param r runable
     * 
     * @return 生成されたRunnable
     */
    public static SessionClearRunnable wrap(Runnable r) {
        if( log.isTraceEnabled() ){
            try{
                StackTraceElement[] stes = Thread.currentThread().getStackTrace();
                if( stes != null && stes.length > 2 ){
                    // Index 2 skips the frames of getStackTrace and wrap to name the caller of
                    // wrap; any failure here is ignored because it affects only logging.
                    log.trace(String.format("Begin to clear session. (%s)",stes[2]));
                }
            }catch(Exception e){ 
            /* ignore this exception logging if stack trace might be wrong */ }
        }

        return new SessionClearRunnable(r);
    }
    
    /**
     * コンストラクタ。
     * 
     * @param r runable
     */
    private SessionClearRunnable(Runnable r) {
        this.r = r;
    }
    
    /** {@inheritDoc} */
    public void run(){
            /** クリア前のRequestAccountを取得しておく */
            Account acct1 = SessionValidator.getRequestAccount();
            
            /** セッション情報クリア */
            SessionValidator.clearThreadLocalValues();
            
            /** クリア後のRequestAccountを取得する */
            Account acct2 = SessionValidator.getRequestAccount();
            
            // Both accounts are fetched on every run even when trace logging is off; only this log
            // call depends on the level.
            log.trace(String.format("Session is cleared. Before clear: reqAccount=%s, after clear: reqAccount=%s", acct1, acct2));
            /** 処理を実行 */
            r.run();
    }
}
