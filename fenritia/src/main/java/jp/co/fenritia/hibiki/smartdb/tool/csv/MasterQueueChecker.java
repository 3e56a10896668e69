/*
 * Reads rows of the master CSV queue table and prints them to the console: one queue by id, a
 * newest-first page that can be filtered by status, or a count for each status. Each row is mapped
 * onto a MasterImportConfig, and its expandOptions is called before the file list is read. Each
 * file name is reduced to a master key by dropping its directory and extension and cutting at the
 * first hyphen. Every query runs through a new DatabaseSessionQueryRunner, and SQL errors
 * propagate to the caller.
 */
package jp.co.fenritia.hibiki.smartdb.tool.csv;

import com.google.common.io.Files;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.master.sync.MasterImportConfig;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedBeanHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedBeanListHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TwoScalars;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * マスタ登録に設置されたキューのステータスをチェックするためのコマンドです。
 */
public class MasterQueueChecker {
    private static Log log = LogFactory.getLog(MasterQueueChecker.class);

    /**
     * コンソールにキューのステータスを表示する。
     * 表示内容にはQDateを含む。
     * 
     * @param id
     * @param console
     * @throws SQLException
     */
    public void showQueueStatus(String id, Console console) throws SQLException {
        // IDに対して定義されたキューのステータスを取得する。
        String statusGetSQL = "SELECT MASTER_QUEUE_ID, QDATE, STATUS, OPTIONS FROM TBL_BRD_MASTER_CSV_QUEUE WHERE MASTER_QUEUE_ID = ?";
        QueryRunner q = new DatabaseSessionQueryRunner();
        // The id is bound as the string the caller passed. When no row matches, the result is null
        // and only a message is shown.
        MasterImportConfig status = q.query(statusGetSQL,
                new ImprovedBeanHandler<MasterImportConfig>(MasterImportConfig.class), id);
        if (status == null) {
            console.message("tool.message.command.no.id");
            return;
        }
        status.expandOptions();
        long qdate = status.getQdate();
        long queueId = status.getMasterQueueId();
        List<String> fileNames = status.getFiles();
        String targetIdStatus = status.getStatus();

        ArrayList<String> masterKeyList = new ArrayList<String>();

        // ファイル名はマスタキー[-任意の文字列].拡張子で表現と想定
        for (String fileName : fileNames) {
            // Master keys come from the file name: 'TEST-diff.csv' becomes 'TEST-diff' and then
            // 'TEST', while 'TEST.csv', which has no hyphen, stays 'TEST'.
            String filePath = Files.getNameWithoutExtension(fileName);
            String masterKey = StringUtils.substringBefore(filePath, "-");

            // マスタキーのリスト化
            masterKeyList.add(masterKey);
        }

        // All keys of the queue are joined into one line, for example '(TEST, ORDER)'.
        String masterKeyListSeparatedComma = StringUtils.join(masterKeyList, ", ");

        // ステータスの表示
        console.println(String.format(
                "QDATE = %d, MASTER_QUEUE_ID = %d, Master Key = (%s), Status = %s", qdate,
                queueId, masterKeyListSeparatedComma, targetIdStatus));

    }

    /**
     * 指定したステータスのキューを最新からlimit件表示する。
     * 
     * @param status
     * @param limit
     *            取得件数
     * @param console
     * @throws SQLException
     */
    public void showQueueStatus(String status, String limit, Console console) throws SQLException {

        // SQL構築
        String statusGetSQL = "SELECT MASTER_QUEUE_ID, QDATE, STATUS, OPTIONS FROM (SELECT MASTER_QUEUE_ID, QDATE, STATUS, OPTIONS FROM TBL_BRD_MASTER_CSV_QUEUE WHERE STATUS = ? ORDER BY MASTER_QUEUE_ID DESC) WHERE ROWNUM <= ?";
        // The inner query orders by MASTER_QUEUE_ID descending before the outer ROWNUM filter
        // applies, so the limit keeps the highest ids.
        QueryRunner q = new DatabaseSessionQueryRunner();
        List<MasterImportConfig> importConfigs = q.query(statusGetSQL,
                new ImprovedBeanListHandler<MasterImportConfig>(MasterImportConfig.class), status,
                limit);

        log.debug(String.format("Get status SQL = %s", statusGetSQL));

        for (MasterImportConfig config : importConfigs) {
            config.expandOptions();
            List<String> files = config.getFiles();
            long qdate = config.getQdate();
            String configStatus = config.getStatus();
            long id = config.getMasterQueueId();

            // Unlike the other listings, this one prints one line per file. A queue holding
            // TEST.csv and ORDER-x.csv therefore appears twice, once with each key.
            for (String file : files) {
                String filePath = Files.getNameWithoutExtension(file);
                String masterKey = StringUtils.substringBefore(filePath, "-");

                console.println(String.format(
                        "QDATE = %d, MASTER_QUEUE_ID = %d, Master Key = %s, Status = %s", qdate,
                        id, masterKey, configStatus));
            }
        }
    }

    /**
     * ステータスごとのキュー件数を表示する。
     * 
     * @param console
     * @throws SQLException
     */
    public void showQueueStatusSummay(Console console) throws SQLException {
        // SQL構築
        String summayGetSQL = "SELECT STATUS, COUNT(*) FROM TBL_BRD_MASTER_CSV_QUEUE GROUP BY STATUS";
        QueryRunner q = new DatabaseSessionQueryRunner();
        // Each result row is read as a status string and an integer count.
        List<TwoScalars<String, Integer>> queryResultList = q.query(summayGetSQL,
                new ImprovedScalarListHandler.ImprovedTwoScalarsListHandler<String, Integer>(
                        String.class, Integer.class));

        log.debug(String.format("Get summay SQL = %s", summayGetSQL));

        // Statuses with no rows do not appear, and an empty table prints nothing.
        for (TwoScalars<String, Integer> result : queryResultList) {
            console.println(String.format("%s = %s", result.getScalar1(), result.getScalar2()));
        }
    }

    /**
     * 最新からlimit件のキューを取得する。
     * 
     * @param console
     * @param limit
     *            取得件数
     * @throws SQLException
     */
    public void showQueueStatusLatest(Console console, Integer limit) throws SQLException {
        // SQL構築
        String latestStatusSQL = "SELECT MASTER_QUEUE_ID, QDATE, STATUS, OPTIONS FROM (SELECT MASTER_QUEUE_ID, QDATE, STATUS, OPTIONS FROM TBL_BRD_MASTER_CSV_QUEUE ORDER BY MASTER_QUEUE_ID DESC) WHERE ROWNUM <= ?";
        // Uses the same newest-first ordering as the status listing but without a status filter;
        // the limit is bound as an Integer.
        QueryRunner q = new DatabaseSessionQueryRunner();
        List<MasterImportConfig> latestQueue = q.query(latestStatusSQL,
                new ImprovedBeanListHandler<MasterImportConfig>(MasterImportConfig.class), limit);
        for (MasterImportConfig mic : latestQueue) {
            mic.expandOptions();
            List<String> fileNames = mic.getFiles();
            List<String> masterKeyList = new ArrayList<String>();
            for (String name : fileNames) {
                String filePath = Files.getNameWithoutExtension(name);
                String masterKey = StringUtils.substringBefore(filePath, "-");
                masterKeyList.add(masterKey);
            }
            String masterKeyListSeparatedComma = StringUtils.join(masterKeyList, ", ");
            // The line has the same layout as showQueueStatus by id, except that the status label
            // is written as STATUS.
            String contents = String.format(
                    "QDATE = %d, MASTER_QUEUE_ID = %d, Master Key = (%s), STATUS = %s",
                    mic.getQdate(), mic.getMasterQueueId(), masterKeyListSeparatedComma,
                    mic.getStatus());
            console.println(contents);
        }
    }

    /**
     * 最新から10件のキューステータスを取得する。
     * 
     * @param console
     * @throws SQLException
     */
    public void showQueueStatusLatest(Console console) throws SQLException {
        // Uses a default page size of ten; 'check queue latest' reaches this overload when no max
        // clause is given.
        showQueueStatusLatest(console, 10);
    }
}
