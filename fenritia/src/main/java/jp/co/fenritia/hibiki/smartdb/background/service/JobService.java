/*
 * Base class for the job-type services. It keeps static maps from job-type code to lock timeout
 * and to the popup-on-completion flag; subclasses fill them in init through the protected setters,
 * and any instance reads them through getters that fall back to 180 and true. Because these maps
 * and the polling interval are static, every instance sees the same values. It also provides a
 * recursive file and directory deletion that the subclass delete methods use, and passes job
 * lookups straight to a shared DAO.
 */
package jp.co.fenritia.hibiki.smartdb.background.service;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.background.dao.JobDAO;
import jp.co.fenritia.hibiki.smartdb.background.jobnotification.JobNotificationResult;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 雑多なサービス処理
 */
public class JobService {
    /**
     * ロガー
     */
    private final Log log = LogFactory.getLog(JobService.class);

    /**
     * ジョブデータベースアクセスオブジェクト.
     */
    private static JobDAO dao = new JobDAO();

    /**
     * クライアントが非同期のジョブ一覧を確認する時間間隔
     */
    private static int clientJobCheckInterval = 60;

    /**
     * ジョブタイプと、ロックタイムアウトの対応関係のマップです。
     */
    private static Map<Integer, Integer> lockTimeoutMap = new HashMap<Integer, Integer>();

    /**
     * ジョブタイプと、タスクが完了した時のPopup通知の有無の対応関係のマップです。
     */
    private static Map<Integer, Boolean> isPopupNotificationMap = new HashMap<Integer, Boolean>();


    /**
     * バッチ初期化.
     *
     * @return 常にtrue
     * @throws Exception 例外
     */
    public boolean init() throws Exception {
        try {
            // システム共通設定を取得
            Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();
            // Zero or less falls back to 60; a failed read keeps the current value and is only
            // logged.
            clientJobCheckInterval = systemDefault.getInt("hibiki.brd.background.clientJobCheckInterval", 60);
            if (clientJobCheckInterval <= 0) {
                clientJobCheckInterval = 60;
            }
        } catch (Exception e) {
            log.warn("Error occured while getting the jobNotification.timeInterval setting.", e);
        }

        // DAOの初期化
        new JobDAO().init();
        // Returns true whether or not the setting was read.
        return true;
    }


    /**
     * クライアントが非同期のジョブ一覧を確認する時間間隔
     * @return 時間間隔
     */
    public static int getClientJobCheckInterval() {
        return clientJobCheckInterval;
    }

    /**
     * ファイルまたはディレクトリを削除する
     *
     * @param dirOrFile ファイルまたはディレクトリ
     * @return 削除に成功した場合、trueを返します
     */
    protected boolean deleteFile(File dirOrFile) {
        if (dirOrFile.isDirectory()) {
            // list() returns null when the directory cannot be read; that case is treated as
            // empty, and the delete below is still attempted.
            String[] children = dirOrFile.list();
            if ((children != null) && (children.length > 0)) {
                for (String child : children) {
                    // Depth first: children are deleted before their parent, and the first failure
                    // returns false at once, leaving later siblings and the parent in place. E.g.
                    // with children a and b, if a fails then b is not tried.
                    boolean success = deleteFile(new File(dirOrFile, child));
                    if (!success) {
                        return false;
                    }
                }
            }
        }

        // The directory is now empty so delete it
        if (dirOrFile.exists()) {
            // Also reached directly for a plain file, which skips the loop above.
            return dirOrFile.delete();
        }
        // 存在しない場合は削除済みとして扱う
        return true;
    }

    /**
     * ジョブの最大更新時間を取得する
     *
     * @param accountId アカウントID
     * @return ジョブの最大更新時間
     */
    public JobNotificationResult getLastUpdatedDate(int accountId) {
        return dao.getLastUpdatedDate(accountId);
    }

    /**
     * 指定したジョブに紐づくバインダを取得する
     *
     * @param jobId ジョブID
     * @param account アカウント
     * @return バインダ
     */
    public Binder loadBinder(long jobId, Account account) {
        return dao.loadBinder(jobId, account);
    }

    /**
     * ロックタイムアウトを設定します。
     * @param jobType ジョブタイプ
     * @param timeOut ロックタイムアウト
     */
    protected void setLockTimeOut(int jobType, int timeOut) {
        lockTimeoutMap.put(jobType, timeOut);
    }

    /**
     * ジョブタイプと対応するロックタイムアウトを取得します。
     * @param jobType ジョブタイプ
     * @return ロックタイムアウト（未設定の場合は180）
     */
    public int getLockTimeout(int jobType) {
        // lockTimeoutMap is filled only through setLockTimeOut, which the subclasses call in init
        // after a successful read.
        Integer timeOut = lockTimeoutMap.get(jobType);
        return timeOut == null ? 3 * 60 : timeOut;
    }

    /**
     * ジョブタイプと、タスクが完了した時のPopup通知の有無を設定します。
     * @param jobType ジョブタイプ
     * @param isPopup Popup通知の有無
     */
    protected void setIsPopupNotification(int jobType, boolean isPopup) {
        isPopupNotificationMap.put(jobType, isPopup);
    }

    /**
     * ジョブタイプと、タスクが完了した時のPopup通知の有無を取得します。
     * @param jobType ジョブタイプ
     * @return Popup通知の有無（未設定の場合はtrue）
     */
    public boolean isPopupNotification(int jobType) {
        Boolean isPopup = isPopupNotificationMap.get(jobType);
        // The fallback of true matches the subclasses' own default popup setting.
        return isPopup == null ? true : isPopup;
    }
}
