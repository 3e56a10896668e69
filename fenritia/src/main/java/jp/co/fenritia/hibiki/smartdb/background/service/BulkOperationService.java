/*
 * Serves bulk-operation background jobs. init reads the on/off switch and, when it is on, loads
 * each configured value into a static field, then registers this job type's lock timeout and popup
 * flag in the maps held by JobService. The static getters return these fields, so they show the
 * field defaults until init has run. Each instance method opens its own database session, calls
 * the shared DAO and closes the session in finally. delete also removes the job's working
 * directory before deleting the record.
 */
package jp.co.fenritia.hibiki.smartdb.background.service;

import java.io.File;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.background.JobCriteria;
import jp.co.fenritia.hibiki.smartdb.background.JobManager;
import jp.co.fenritia.hibiki.smartdb.background.bean.BulkDetailBean;
import jp.co.fenritia.hibiki.smartdb.background.bean.BulkOperationBean;
import jp.co.fenritia.hibiki.smartdb.background.dao.BulkOperationDAO;
import jp.co.fenritia.hibiki.smartdb.helper.BackgroundJobOnOffSetting;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 一括操作サービス
 */
public class BulkOperationService extends JobService {

    /**
     * Every instance method passes this DAO the session it opened itself, and closes that session
     * through safe_close; init does not use this field and initializes a separate DAO instance
     * instead.
     */
    private final BulkOperationDAO bulkOperationDAO = new BulkOperationDAO();

    // フィールド
    /**
     * ロックを解除し、リトライ回数を初期化するドキュメント処理数のデフォルト値
     */
    public static final int UPD_LCOK_AFTER_PROCESS_DOC_NUM_DEFAULT = 10;

    /**
     * 一括操作のファイルを保存するディレクトリ
     */
    public static final String OPERATION_DIRECTORY = JobManager.BASE_DIRECTORY + "/bulkoperation/";

    /**
     * 一部の更新の失敗時バッチを終了するかの設定。
     */
    public static final boolean ABORT_JOB_IF_ERROR = true;

    /**
     * ロックを解除し、リトライ回数を初期化するドキュメント処理数
     */
    private static int updLockAfterProccessDocNum = UPD_LCOK_AFTER_PROCESS_DOC_NUM_DEFAULT;

    /**
     * 一部の更新の失敗時、バッチを終了するかの設定
     */
    private static boolean isAbortOnError = ABORT_JOB_IF_ERROR;

    /**
     * 更新完了状態を通知するかの設定
     */
    private static boolean isSendMail = false;

    /**
     * 更新完了状態をIntranetブラウザ上で通知するかの設定
     */
    private static boolean isPopup = true;

    /**
     * 終了したタスクの保持日数
     */
    private static int finishedJobKeepDays = 30;

    /**
     * ジョブがアクセス不能な場合のタイムアウトです。
     */
    private static int lockTimeout = 3 * 60;

    /**
     * ロガー
     */
    private static final Log log = LogFactory.getLog(BulkOperationService.class);

    /**
     * バッチ初期化.
     *
     * @return バックグラウンドが有効の場合、true
     * @throws Exception 例外
     */
    @Override
    public boolean init() throws Exception {
        log.info("BulkOperationService initializing start.");
        // 一括操作バックグランドフラグを取得
        boolean isBackground = BackgroundJobOnOffSetting.isBulkOperationBackgroundEnabled();
        // When the switch is off, no setting below is read and nothing is registered with
        // JobService, so getLockTimeout and isPopupNotification fall back to 180 and true for this
        // job type.
        if (!isBackground) {
            // 一括操作バックグラウンドは無効の場合、初期化処理を終了
            log.info("The BulkOperation background function is disabled.");
            log.info("BulkOperationService initializing end.");
            return isBackground;
        }

        // システム共通設定を取得
        Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();

        // 以下はバックグラウンドは有効の場合のみ処理
        // ロックを解除し、リトライ回数を初期化設定を取得
        try {
            // Each setting is read in its own try block, so a failed read only logs a warning and
            // keeps the field's previous value, while the remaining settings still load.
            updLockAfterProccessDocNum =
                    systemDefault.getInt("hibiki.brd.background.bulkOperation.updateLockAfterProccessDocNum", UPD_LCOK_AFTER_PROCESS_DOC_NUM_DEFAULT);
        } catch (Exception e) {
            log.warn("Error occured while getting the updateLockAfterProccessDocNum.", e);
        }
        // 一部の更新の失敗時、バッチを終了するかの設定を取得
        try {
            // The field's current value, true unless changed earlier, is passed as the fallback
            // argument.
            isAbortOnError = systemDefault.getBoolean("hibiki.brd.background.bulkOperation.abortOnError", isAbortOnError);
        } catch (Exception e) {
            log.warn("Error occured while getting the abortOnError.", e);
        }
        // 更新完了状態を通知するかの設定を取得
        try {
            isSendMail = systemDefault.getBoolean("hibiki.brd.background.bulkOperation.notification.mail", false);
        } catch (Exception e) {
            log.warn("Error occured while getting the notification.mail.", e);
        }
        // 更新完了状態をIntranetブラウザ上で通知するかの設定を取得
        try {
            // Registration with JobService happens only after a successful read; if getBoolean
            // throws, the map is left as it was for BULK_OPERATION.
            isPopup = systemDefault.getBoolean("hibiki.brd.background.bulkOperation.notification.popup", true);
            setIsPopupNotification(JobManager.JobType.BULK_OPERATION.intValue(), isPopup);
        } catch (Exception e) {
            log.warn("Error occured while getting the notification.popup.", e);
        }
        // 終了したタスクの保持日数を取得
        try {
            finishedJobKeepDays = systemDefault.getInt("hibiki.brd.background.bulkOperation.finishedJobKeepDays", 30);
            // Zero or negative values fall back to 30; e.g. a configured -1 is stored as 30.
            if (finishedJobKeepDays <= 0) {
                finishedJobKeepDays = 30;
            }
        } catch (Exception e) {
            log.warn("Error occured while getting the finishedJobKeepDays", e);
        }
        // ロックタイムアウトを取得
        try {
            lockTimeout = systemDefault.getInt("hibiki.brd.background.bulkOperation.lockTimeout", 3 * 60);
            // A value of zero or less becomes 3 * 60 = 180 before it is registered, so
            // getLockTimeout(BULK_OPERATION) returns the clamped value.
            if (lockTimeout <= 0) {
                lockTimeout = 3 * 60;
            }
            setLockTimeOut(JobManager.JobType.BULK_OPERATION.intValue(), lockTimeout);
        } catch (Exception e) {
            log.warn("Error occured while getting the lockTimeout", e);
        }
        // DAOの初期化
        new BulkOperationDAO().init();
        log.info("BulkOperationService initialized");
        // Always true here, because the disabled case has already returned.
        return isBackground;
    }

    /**
     * アカウントの一括操作のリストを取得する.
     *
     * @param criteria クライテリア
     * @return 一括操作のリスト（エラーの場合、nullになることがあります）
     * @throws Exception 例外
     */
    public List<BulkOperationBean> getOperationList(JobCriteria criteria) throws Exception {
        // Stays null when any exception occurs, because the catch below rolls back without
        // rethrowing; callers must handle a null list.
        List<BulkOperationBean> list = null;
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            // The read runs inside an explicit transaction that is committed on success.
            db.beginTransaction();
            list = bulkOperationDAO.getOperationList(db, criteria);
            db.commit();
        } catch (Exception e) {
            if (db != null) {
                db.rollback();
            }
        } finally {
            bulkOperationDAO.safe_close(db);
        }
        return list;
    }

    /**
     * 一括編集バックグランドの利用可否設定
     *
     * @return 利用可否
     */
    public static boolean isBackground() {
        // Calls the setting helper on every call instead of returning the result init saw.
        return BackgroundJobOnOffSetting.isBulkOperationBackgroundEnabled();
    }

    /**
     * ロックを解除し、リトライ回数を初期化するドキュメント処理数を返す
     *
     * @return ロックを解除し、リトライ回数を初期化するドキュメント処理数
     */
    public static int getUpdLockAfterProccessDocNum() {
        // Holds the default of 10 until init reads the configuration.
        return updLockAfterProccessDocNum;
    }

    /**
     * 一部更新失敗時、バッチを終了するかの設定
     *
     * @return 一部更新失敗時、バッチを終了するかの設定
     */
    public static boolean isAbortOnError() {
        return isAbortOnError;
    }

    /**
     * 一括操作終了時、ユーザにメールを送信するか
     *
     * @return 一括操作終了時、ユーザにメールを送信するか
     */
    public static boolean isSendMail() {
        return isSendMail;
    }

    /**
     * 一括操作終了時、ユーザにポップアップメッセージで通知するか
     *
     * @return 一括操作終了時、ユーザにポップアップメッセージで通知するか
     */
    public static boolean isPopup() {
        return isPopup;
    }

    /**
     * 処理完了されたタスク情報を保持する日数
     *
     * @return 処理完了されたタスク情報を保持する日数
     */
    public static int getFinishedJobKeepDays() {
        // Configured values of zero or less never reach here, because init replaces them with 30.
        return finishedJobKeepDays;
    }

    /**
     * 一括操作の詳細一覧を取得する.
     *
     * @param operationId     一括操作ID
     * @return Map<ステータス, 一括操作詳細一覧>
     * @throws Exception 例外
     */
    public Map<Integer, List<BulkDetailBean>> getDetail(long operationId) throws Exception {
        Map<Integer, List<BulkDetailBean>> result = null;
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            // No transaction is begun here; any exception propagates to the caller after the
            // session is closed.
            result = bulkOperationDAO.getDetail(db, operationId);
        } finally {
            bulkOperationDAO.safe_close(db);
        }
        return result;
    }

    /**
     * 一括操作ビーンを読み込む.
     * @param operationId 一括操作ID
     * @return 一括操作ビーン
     * @throws Exception 例外
     */
    public BulkOperationBean loadBulkOperationBean(long operationId) throws Exception {
        // This placeholder is never returned: either the DAO result replaces it, or an exception
        // propagates.
        BulkOperationBean operation = new BulkOperationBean();
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            operation = bulkOperationDAO.loadBulkOperationBean(db, operationId);
        } finally {
            bulkOperationDAO.safe_close(db);
        }
        return operation;
    }

    /**
     * 一括操作を削除する.
     *
     * @param operationId     一括操作ID
     * @throws Exception 例外
     */
    public void delete(long operationId) throws Exception {
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            // ファイルを削除
            BulkOperationBean bean = new BulkOperationBean();
            // The bean is built only to derive the job's working directory from its ID.
            bean.setJobId(operationId);
            String filePath = bean.getDirectory();
            File file = new File(filePath);
            // Stays false when the directory does not exist, so the warning below is logged in
            // that case too.
            boolean isFileDeleteSucceed = false;
            if (file.exists()) {
                isFileDeleteSucceed = super.deleteFile(file);
            }
            // A failed file deletion only logs a warning; the database record is still deleted
            // below.
            if (!isFileDeleteSucceed) {
                log.warn("Fail to delete files for Job-" + operationId);
            }

            // 削除
            db.beginTransaction();
            bulkOperationDAO.delete(db, operationId);
            db.commit();
        } catch (Exception e) {
            // db is null when getting the session itself failed; after any rollback the exception
            // is rethrown so the caller sees the failure.
            if (db != null) {
                db.rollback();
            }
            throw e;
        } finally {
            bulkOperationDAO.safe_close(db);
        }
    }

    /**
     * 指定したアカウントの一括操作の実行数を取得する.
     *
     * @param accountId アカウントID
     * @return 一括操作の実行数
     */
    public int getOperationCount(int accountId) {
        // No transaction is begun; an unchecked exception from the DAO propagates after the
        // session is closed.
        int count = 0;
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            count = bulkOperationDAO.getOperationCount(db, accountId);
        } finally {
            bulkOperationDAO.safe_close(db);
        }
        return count;
    }

    /**
     * 一括操作の最大リトライ数をシステム共通設定より取得
     *
     * @return 一括操作の最大リトライ数
     */
    public int getMaxRetry() {
        // Delegates entirely to the DAO; no session is opened here.
        return bulkOperationDAO.getMaxRetry();
    }

    /**
     * 一括操作タイプ
     *
     */
    public enum BulkOperationType {
        /**
         * The only operation type, with code 1.
         */
        BULK_EDIT(1); // 一括編集
        private final Integer value;

        private BulkOperationType(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }
    }

    /**
     * 一括操作詳細情報のステータス
     *
     */
    public enum BulkDetailStatus {
        /**
         * intValue returns codes 0 to 3; e.g. NG.intValue() gives 2.
         */
        PREPARING(0), // 登録中
        OK(1), // 成功
        NG(2), // 失敗
        NOT_UPDATED(3), // 更新無し
        ;
        private final Integer value;

        private BulkDetailStatus(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }
    }
}
