/*
 * Static database helpers for the nightly binder statistics run. clearStatsData removes today's
 * stacked storage, uploaded-file and cloud usage rows and rolls up cabinet view statistics.
 * gatherBinderAccessStatistics tallies create, update and delete logs for one binder's database
 * over a period and stores its record count under today. The job calls the binder lookup first,
 * then the clear, then the gather once per binder.
 */
package jp.co.fenritia.hibiki.smartdb.stats;

import java.sql.SQLException;
import java.util.List;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.BinderFinderCriteriaImpl;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.UsageStatisticsDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.QueryRunner;

/**
 * バインダーのログ集計をする DAO クラス
 */
public final class BinderStatsDAO {

    /**
     * All members are static, so the class is never instantiated.
     */
    private BinderStatsDAO() {
    }

    /**
     * 使用量情報&バインダーアクセス統計のクリア
     * 再集計をするので元のデータを削除する。
     */
    public static void clearStatsData() {
        // スタックされた使用量情報を削除
        UsageStatisticsDAO.singleton.clearAllDatabaseUsageInfo(DateUtil.getTodayInteger(), 
                SmartDatabaseImpl.USAGE_STATS_TYPE_STORAGE_SIZE, 
                SmartDatabaseImpl.USAGE_STATS_TYPE_UPLOADEDFILE_SIZE,
                SmartDatabaseImpl.USAGE_STATS_TYPE_CLOUD_SIZE);
        // バインダーアクセス統計をロールアップ
        UsageStatisticsDAO.singleton.rollupCabinetViewStats();
    }

    /**
     * Searches through the shared binder DAO for binders with type 1 and a delete flag of 0. A
     * database error reaches the caller as SQLException.
     */
    public static List<Binder> getBindersForStats() throws SQLException{
        BinderFinderCriteriaImpl criteria =new BinderFinderCriteriaImpl();
        criteria.addType(1);
        criteria.setDelFlag(0);
        BinderDAO binderDao = BRD.getBinderDAO();
        return binderDao.findObjectList(criteria);
    }

    /**
     * from and to must be non-null, because toString is called on them. Their strings go through
     * DateUtil's start and end normalizers, and both the raw and the normalized forms go to each
     * log tally.
     */
    public static void gatherBinderAccessStatistics(Binder target,Integer from, Integer to, Integer today) throws BinderException, SQLException {

        QueryRunner q = new DatabaseSessionQueryRunner();


        // 集計期間
        String[] normalizedFromTo = new String[] {
                            DateUtil.normalizeStartDateString(from.toString()),
                            DateUtil.normalizeEndDateString(to.toString())};
        // The cast throws ClassCastException if the binder's cabinet database is another
        // implementation.
        SmartDatabaseImpl db =  (SmartDatabaseImpl)target.getSmartCabinet().getDatabase();

        // 該当バインダーに対する作成・更新・削除Log の集計
        UsageStatisticsDAO.singleton.getCabinetStats_Create(q, normalizedFromTo, db, from,to);
        UsageStatisticsDAO.singleton.getCabinetStats_Update(q, normalizedFromTo, db, from,to);
        UsageStatisticsDAO.singleton.getCabinetStats_Delete(q, normalizedFromTo, db, from,to);
        // The current record count is boxed as a Long and stored under the given today key with
        // the record-count usage type.
        UsageStatisticsDAO.singleton.clearAndUpdateUsageInfo(db.getId_(),today, SmartDatabaseImpl.USAGE_STATS_TYPE_NUMBER_OF_RECORDS,new Long(db.getNumberOfRecords(false)));
    }
}
