/*
 * Serves CSV-export background jobs and, through CSVExportServiceExtension, gives callers the
 * partition size and a way to record finished records. init reads the on/off switch and, when it
 * is on, loads the configured values into static fields. It replaces any zero or negative number
 * with its default and registers this job type's lock timeout and popup flag with JobService.
 * Static getters expose these fields, which keep their defaults until init runs. Other methods
 * each open a session, call the static shared DAO and close the session in finally; delete removes
 * the job's directory before the record.
 */
package jp.co.fenritia.hibiki.smartdb.background.service;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.background.JobCriteria;
import jp.co.fenritia.hibiki.smartdb.background.JobManager;
import jp.co.fenritia.hibiki.smartdb.background.bean.CSVExportBean;
import jp.co.fenritia.hibiki.smartdb.background.bean.CSVFileBean;
import jp.co.fenritia.hibiki.smartdb.background.dao.CSVExportDAO;
import jp.co.fenritia.hibiki.smartdb.helper.BackgroundJobOnOffSetting;
import jp.co.fenritia.insuite.brd.binder.CSVExportServiceExtension;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CSVエクスポートのサービス
 */
public class CSVExportService extends JobService implements CSVExportServiceExtension {
    // フィールド

    /**
     * ロックを解除し、リトライ回数を初期化するドキュメント処理数のデフォルト値
     */
    public static final int UPD_LCOK_AFTER_PROCESS_DOC_NUM_DEFAULT = 100;

    /**
     * 分割ファイル毎のレコード数
     */
    public static final int FRAMENT_RECORD_NUM = 100;

    /**
     * 分割エクスポートのドキュメント数
     */
    public static final int PARTITION_DOC_NUM_DEFAULT = 100;

    /**
     * エクスポートされたCSVファイルを保存するディレクトリ
     */
    public static final String CSV_DIRECTORY = JobManager.BASE_DIRECTORY + "/csv/";

    /**
     * ロックを解除し、リトライ回数を初期化するドキュメント処理数
     */
    private static int updLockAfterProccessDocNum = UPD_LCOK_AFTER_PROCESS_DOC_NUM_DEFAULT;

    /**
     * ジョブがアクセス不能な場合のタイムアウトです。
     */
    private static int lockTimeout = 3 * 60;

    /**
     * 分割エクスポートのドキュメント数
     */
    private static int partitionDocNum = PARTITION_DOC_NUM_DEFAULT;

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
     * ロガー
     */
    private static final Log log = LogFactory.getLog(CSVExportService.class);

    /** アクションフォーム名 */
    public static final String ACTION_FROM_FILE_NAME = "actionForm";

    /** データベースアクセスオブジェクト. */
    public static final CSVExportDAO dao = new CSVExportDAO();

    /**
     * 暗号化のキー
     */
    public static final String SECRET_KEY = "<SECRET_KEY>";

    /**
     * バッチ初期化.
     *
     * @return バックグラウンドが有効の場合、true
     * @throws Exception 例外
     */
    @Override
    public boolean init() throws Exception {
        log.info("CSVExportService initializing start.");
        // CSVバックグランドフラグを取得
        boolean isBackground = BackgroundJobOnOffSetting.isCsvBackgroundEnabled();
        // When the switch is off, no setting is read and nothing is registered with JobService, so
        // getLockTimeout and isPopupNotification for CSV_EXPORT fall back to 180 and true.
        if (!isBackground) {
            // CSVバックグラウンドは無効の場合、初期化処理を終了
            log.info("The CSVExport background function is disabled.");
            log.info("CSVExportService initializing end.");
            return isBackground;
        }

        // システム共通設定を取得
        Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();

        // 以下はバックグラウンドは有効の場合のみ処理
        // ロックを解除し、リトライ回数を初期化設定を取得
        try {
            // Each setting sits in its own try block: a failed read logs a warning, keeps the
            // field's previous value and lets the remaining settings load.
            updLockAfterProccessDocNum = systemDefault.getInt("hibiki.brd.background.csvExport.updateLockAfterProccessDocNum", UPD_LCOK_AFTER_PROCESS_DOC_NUM_DEFAULT);
            // Zero or less falls back to the default of 100; e.g. a configured 0 yields 100.
            if (updLockAfterProccessDocNum <= 0) {
                updLockAfterProccessDocNum = UPD_LCOK_AFTER_PROCESS_DOC_NUM_DEFAULT;
            }
        } catch (Exception e) {
            log.warn("Error occured while getting the updateLockAfterProccessDocNum.", e);
        }
        // 更新完了状態を通知するかの設定を取得
        try {
            isSendMail = systemDefault.getBoolean("hibiki.brd.background.csvExport.notification.mail", false);
        } catch (Exception e) {
            log.warn("Error occured while getting the notification.mail.", e);
        }
        // 更新完了状態をIntranetブラウザ上で通知するかの設定を取得
        try {
            // Registration in JobService comes after the read, so if getBoolean throws, the map is
            // left as it was for this job type.
            isPopup = systemDefault.getBoolean("hibiki.brd.background.csvExport.notification.popup", true);
            setIsPopupNotification(JobManager.JobType.CSV_EXPORT.intValue(), isPopup);
        } catch (Exception e) {
            log.warn("Error occured while getting the notification.popup.", e);
        }
        // 終了したタスクの保持日数を取得
        try {
            // Retention falls back to 30 days for any value of zero or less.
            finishedJobKeepDays = systemDefault.getInt("hibiki.brd.background.csvExport.finishedJobKeepDays", 30);
            if (finishedJobKeepDays <= 0) {
                finishedJobKeepDays = 30;
            }
        } catch (Exception e) {
            log.warn("Error occured while getting the expire days", e);
        }
        // ロックタイムアウトを取得
        try {
            // A value of zero or less becomes 3 * 60 = 180 before registration, so this call never
            // registers a non-positive timeout for CSV_EXPORT.
            lockTimeout = systemDefault.getInt("hibiki.brd.background.csvExport.lockTimeout", 3 * 60);
            if (lockTimeout <= 0) {
                lockTimeout = 3 * 60;
            }
            setLockTimeOut(JobManager.JobType.CSV_EXPORT.intValue(), lockTimeout);
        } catch (Exception e) {
            log.warn("Error occured while getting the lockTimeOut", e);
        }
        // 分割エクスポート毎のドキュメント数を取得
        try {
            // The literal 100 equals PARTITION_DOC_NUM_DEFAULT; e.g. a configured -3 is stored as
            // 100 and returned by getPartitionDocNum.
            partitionDocNum = systemDefault.getInt("hibiki.brd.background.csvExport.partitionDocNum", 100);
            if (partitionDocNum <= 0) {
                partitionDocNum = 100;
            }
        } catch (Exception e) {
            log.warn("Error occured while getting the lockTimeOut", e);
        }
        // DAOの初期化
        new CSVExportDAO().init();
        log.info("CSVExportService initialized");
        // True at this point, because the disabled case has already returned.
        return isBackground;
    }

    /**
     * アカウントのCSVエクスポートのリストを取得する.
     *
     * @param criteria クライテリア
     * @return CSVエクスポートのリスト
     * @throws Exception 例外
     */
    public List<CSVExportBean> getOperationList(JobCriteria criteria) throws Exception {
        // The read runs without an explicit transaction; exceptions propagate to the caller after
        // the session is closed.
        List<CSVExportBean> list = null;
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            list = dao.getOperationList(db, criteria);
        } finally {
            dao.safe_close(db);
        }
        return list;
    }

    /**
     * CSVエクスポートを読み込む.
     * @param operationId CSVエクスポートID
     * @return CSVエクスポート
     * @throws Exception 例外
     */
    public CSVExportBean loadOperationBean(long operationId) throws Exception {
        // The placeholder is overwritten by the DAO result, or abandoned when an exception
        // propagates, so it is never returned.
        CSVExportBean csvExport = new CSVExportBean();
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            csvExport = dao.loadOperationBean(db, operationId);
        } finally {
            dao.safe_close(db);
        }
        return csvExport;
    }


    /**
     * 分割したすべてのCSVファイルを取得する.
     *
     * @param operationIdList CSVエクスポートID一覧
     * @return 分割したすべてのCSVファイル
     */
    public Map<Long, List<CSVFileBean>> getCSVFiles(List<Long> operationIdList) {
        // The whole ID list goes to the DAO in one call on a single session, and the result is
        // keyed by operation ID.
        Map<Long, List<CSVFileBean>> map = null;
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            map = dao.getCSVFiles(db, operationIdList);
        } finally {
            dao.safe_close(db);
        }
        return map;
    }

    /**
     * CSVエクスポートを削除する.
     *
     * @param operationId 該当ジョブのID
     * @throws Exception 例外
     */
    public void delete(long operationId) throws Exception {
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            // ファイルを削除
            CSVExportBean bean = new CSVExportBean();
            bean.setJobId(operationId);
            String filePath = bean.getDirectory();
            File file = new File(filePath);
            // Remains false when the directory is absent, so that case also logs the warning
            // below.
            boolean isFileDeleteSucceed = false;
            if (file.exists()) {
                isFileDeleteSucceed = super.deleteFile(file);
            }
            // A failed file deletion is only logged; the database record is still removed.
            if (!isFileDeleteSucceed) {
                log.warn("Fail to delete files for Job-" + operationId);
            }

            // 削除
            db.beginTransaction();
            dao.delete(db, operationId);
            db.commit();
        } catch (Exception e) {
            // db is null if obtaining the session failed; otherwise the transaction is rolled
            // back, and in both cases the original exception is rethrown.
            if (db != null) {
                db.rollback();
            }
            throw e;
        } finally {
            dao.safe_close(db);
        }
    }

    /**
     * 指定したアカウントのエクスポートの実行数を取得する.
     *
     * @param accountId アカウントID
     * @return エクスポートの実行数
     */
    public int getOperationCount(int accountId) {
        // Opens a session without a transaction; unchecked exceptions from the DAO propagate after
        // the session is closed.
        int count = 0;
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            count = dao.getOperationCount(db, accountId);
        } finally {
            dao.safe_close(db);
        }
        return count;
    }

    /**
     * CSVエクスポートの最大リトライ数をシステム共通設定より取得
     *
     * @return CSVエクスポートの最大リトライ数
     */
    public int getMaxRetry() {
        // Passed straight to the DAO; no session is opened here.
        return dao.getMaxRetry();
    }

    /**
     * CSVエクスポートバックグランドの利用可否設定
     *
     * @return CSVエクスポートバックグランドの利用可否
     */
    public static boolean isBackground() {
        // Calls the setting helper on every call instead of returning the result init saw.
        return BackgroundJobOnOffSetting.isCsvBackgroundEnabled();
    }

    /**
     * CSVエクスポート終了時、ユーザにメールを送信するか
     *
     * @return CSVエクスポート終了時、ユーザにメールを送信するか
     */
    public static boolean isSendMail() {
        return isSendMail;
    }

    /**
     * ロックを解除し、リトライ回数を初期化するドキュメント処理数を返す
     *
     * @return ロックを解除し、リトライ回数を初期化するドキュメント処理数
     */
    public static int getUpdLockAfterProccessDocNum() {
        // Returns 100 until init runs, and is never zero or less afterwards, because init clamps
        // the value or keeps the previous one.
        return updLockAfterProccessDocNum;
    }

    /**
     * CSVエクスポート終了時、ユーザにポップアップメッセージで通知するか
     *
     * @return CSVエクスポート終了時、ユーザにポップアップメッセージで通知するか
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
        return finishedJobKeepDays;
    }

    /**
     * ジョブがアクセス不能な場合のタイムアウト
     *
     * @return ジョブがアクセス不能な場合のタイムアウト
     */
    public static int getLockTimeOut() {
        // Returns 180 before init, otherwise the same clamped value that init registered in
        // JobService for CSV_EXPORT.
        return lockTimeout;
    }

    /**
     * 分割ファイルごとのドキュメント数を返す
     *
     * @return 分割ファイルごとのドキュメント数
     */
    @Override
    public int getPartitionDocNum() {
        // Fulfils the extension contract; returns 100 until init loads the configured value.
        return partitionDocNum;
    }

    /**
     * エクスポートタイプ
     *
     */
    public enum CSVType {
        /**
         * The only export type, with code 1.
         */
        CSV_EXPORT(1); // CSVエクスポート
        private final Integer value;

        private CSVType(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }
    }

    /**
     * エクスポート状態
     *
     */
    public enum CSVDetailStatus {
        /**
         * COMPLETED's code 1 is the value that updateCompletedDetails writes through the DAO.
         */
        PREPARING(0), // 登録中
        COMPLETED(1), // 完了
        ;
        private final Integer value;

        private CSVDetailStatus(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }
    }


    /**
     * 完了したレコードの詳細情報のステータスを更新
     *
     * @param operationId    CSVエクスポートID
     * @param recordIdList レコードIDリスト
     * @throws SQLException SQL例外
     */
    @Override
    public void updateCompletedDetails(long operationId, List<Long> recordIdList) throws SQLException {
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            db.beginTransaction();
            // Every listed record of the operation is set to code 1 in a single transaction, which
            // is committed after the DAO call.
            dao.updateDetails(db, operationId, recordIdList, CSVDetailStatus.COMPLETED.intValue());
            db.commit();// コミット
        } catch (SQLException e) {
            if (db != null) {
                db.rollback();// ロールバック
            }
            throw e;
        } finally {
            dao.safe_close(db);
        }
    }

    /**
     * 完了済みのCSVエクスポート詳細情報の最大順番を取得する
     *
     * @param operationId    CSVエクスポートID
     * @return 最大順番
     * @throws SQLException SQL例外
     */
    @Override
    public long getMaxCompletedDetailOrdering(long operationId) throws SQLException {
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            // No transaction is begun; the finally block still runs after this return, so the
            // session is closed before the value reaches the caller.
            return dao.getMaxCompletedDetailOrdering(db, operationId);
        } catch (SQLException e) {
            throw e;
        } finally {
            dao.safe_close(db);
        }
    }
}
