/*
 * Reads and writes rows of TBL_WF_DEF_PRC_PICKUP, which link an account and a pickup type to a
 * process number, and lists an account's picked-up process definitions in a chosen order. Every
 * method works through a QueryRunner supplied by the caller, and the class holds no state except
 * the shared logger. The existence check, insert and delete ignore negative process numbers, and
 * they log SQL errors without throwing them. The two list queries log SQL errors and rethrow them.
 * Both list queries fix the pickup type at 0.
 */
package jp.co.fenritia.hibiki.workflow.process.dao;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TwoScalars;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * お気に入りプロセスのDAO<br>
 */
public class FavoriteProcessDAO {

    /**
     * ログクラス
     */
    public static Log log = LogFactory.getLog(FavoriteProcessDAO.class);

    /**
     * TBL_WF_DEF_PRC_PICKUPテーブル定義を取得する。
     * 
     * @return TBL_WF_DEF_PRC_PICKUPテーブル定義
     */
    public static TableDefinition getFavoriteProcessTable() {
        // Only builds the schema description; nothing here creates the table. With the primary key
        // (PICKUP_TYPE, ACCOUNT_ID, DEF_PRC_NO), an account can hold each process at most once per
        // pickup type.
        TableDefinition def = new TableDefinition("TBL_WF_DEF_PRC_PICKUP");

        def.addColumn("DEF_PRC_NO", "NUMBER(10)", false);
        def.addColumn("PICKUP_TYPE", "NUMBER(2)", false);
        def.addColumn("ACCOUNT_ID", "NUMBER(10)", false);
        def.addColumn("SORT", "NUMBER(5)", true);
        def.addCommonColumns();
        def.setPrimaryKey(new String[] {"PICKUP_TYPE", "ACCOUNT_ID", "DEF_PRC_NO"});

        return def;
    }

    /**
     * データベースからお気に入りが存在するかを検索する<br>
     * 
     * @return お気に入りが存在する場合true
     */
    public boolean isExists(QueryRunner q, int type, int accountId, int processNumber) {
        // A negative number is answered with false at once, without touching the database.
        if (processNumber < 0) {
            return false;
        }

        // select favorite record from favorite table.
        String sql = "SELECT DEF_PRC_NO FROM TBL_WF_DEF_PRC_PICKUP "
                + "WHERE PICKUP_TYPE = ? AND DEF_PRC_NO = ? AND ACCOUNT_ID = ? ";

        List<Object> binds = new ArrayList<Object>();
        binds.add(type);
        binds.add(processNumber);
        binds.add(accountId);

        // Stays null if the query throws, and a null result is read as false below.
        Integer n = null;

        try {
            // Binds follow the placeholder order (type, process number, account id), not the
            // method's parameter order. The selected column is DEF_PRC_NO itself.
            n = q.query(sql, ImprovedScalarHandler.integerHandler, binds.toArray());
        }
        catch (SQLException e) {
            log.error("Failed to query favorite process from favorite table!");
        }

        if (n == null) {
            return false;
        }

        return n > 0;
    }

    /**
     * お気に入りのデータベースへの保存
     * 
     * @param q
     *            QueryRunner
     * @param type
     *            お気に入り分類
     * @param accountId
     *            アカウントID
     * @param processNumber
     *            プロセス番号
     */
    public void insert(QueryRunner q, int type, int accountId, int processNumber) {

        // Same negative-number guard as isExists, so nothing is written.
        if (processNumber < 0) {
            return;
        }

        // insert favorite record.
        String sql = "INSERT INTO TBL_WF_DEF_PRC_PICKUP "
                + "(PICKUP_TYPE, DEF_PRC_NO, ACCOUNT_ID, SORT, "
                + "UPD_ACCOUNT, UPD_DATE, REG_ACCOUNT, REG_DATE, DEL_FLAG ) "
                + "VALUES (?,?,?,?,?,?,?,?,?)";

        // One timestamp string fills both UPD_DATE and REG_DATE, so a new row has identical
        // register and update times.
        String updateDate = DateUtil.serializeDate(new Date());

        try {
            // SORT and DEL_FLAG start at 0, and the account is recorded as both registrant and
            // updater. A second insert for the same type, account and process violates the primary
            // key, and that SQLException is only logged, so the caller sees no error.
            q.update(sql, new Object[] {
                    type, // PICKUP_TYPE
                    processNumber, // DEF_PRC_NO
                    accountId, // ACCOUNT_ID
                    0, // SORT
                    accountId, // UPD_ACCOUNT
                    updateDate, // UPD_DATE
                    accountId, // REG_ACCOUNT
                    updateDate, // REG_DATE
                    0 // DEL_FLAG
            });
        }
        catch (SQLException e) {
            log.error("Failed to save favorite process record!");
        }
    }

    /**
     * お気に入りのデータベースからの削除
     * 
     * @param q
     *            QueryRunner
     * @param type
     *            お気に入り分類
     * @param accountId
     *            アカウントID
     * @param processNumber
     *            プロセス番号
     */
    public void delete(QueryRunner q, int type, int accountId, int processNumber) {

        // Same negative-number guard, so nothing is deleted.
        if (processNumber < 0) {
            return;
        }

        // delete favorite record.
        String sql = "DELETE FROM TBL_WF_DEF_PRC_PICKUP "
                + "WHERE PICKUP_TYPE = ? AND DEF_PRC_NO = ? AND ACCOUNT_ID = ? ";

        try {
            // The three bound values make up the whole primary key, so at most one row is removed.
            // Deleting a favorite that does not exist updates zero rows and raises no error.
            q.update(sql, new Object[] {
                    type,// PICKUP_TYPE
                    processNumber,// DEF_PRC_NO
                    accountId // ACCOUNT_ID
            });
        }
        catch (SQLException e) {
            log.error("Failed to delete favorite process record!");
        }
    }

    /**
     * お気に入りプロセス番号をリストで取得
     * 
     * @param q
     *            QueryRunner
     * @param processNumberSet
     *            対象のプロセス番号
     * @param accountId
     *            アカウントID
     * @return お気に入りプロセス番号のリスト
     * @throws SQLException
     */
    public List<Integer> findFavoriteNumberList(QueryRunner q, Set<Integer> processNumberSet, int accountId) throws SQLException {
        // create sql script
        String sql = String.format(
                "SELECT DEF_PRC_NO FROM TBL_WF_DEF_PRC_PICKUP WHERE PICKUP_TYPE = ? AND ACCOUNT_ID = ? AND DEF_PRC_NO IN (%s)",
                Joiner.on(',').join(processNumberSet));

        // set params
        List<Object> binds = Lists.newArrayList();
        // Pickup type is fixed at 0 here, whereas isExists, insert and delete take it as an
        // argument. The process numbers are not bound: the set is joined with commas into the SQL
        // text, so {3, 7} becomes IN (3,7).
        binds.add(0);
        binds.add(accountId);

        // execute query
        try {
            // Returns the DEF_PRC_NO values found, so numbers in the set that are not favorites
            // are simply absent from the list.
            return q.query(sql, ImprovedScalarListHandler.integerListHandler, binds.toArray());
        }
        catch (SQLException e) {
            log.error("Failed to find favorite process id!");
            throw e;
        }
    }

    /**
     * お気に入りプロセスのIDリストを取得
     * 
     * 指定されたソートキーと順序で並べ替え済みのリストを返す。
     * 
     * @param q
     *            QueryRunner
     * @param user
     *            アカウント
     * @param sort
     *            定義プロセスのソート処理のbean
     * @return お気に入りプロセスIDのリスト
     * @throws SQLException
     */
    public List<TwoScalars<Long, String>> findFavoriteProcessBySortKey(
            QueryRunner q, Account user, SortBean sort) throws SQLException {

        // create sql script
        StringBuilder sql = new StringBuilder();

        List<Object> binds = Lists.newArrayList();

        // An order of 1 means ascending, and any other value, 0 included, sorts descending.
        String order = (sort.getOrder() == 1) ? " ASC " : " DESC ";
        // An SQL fragment from WfStartedProcessManager, appended verbatim after "account.MID in"
        // in both query shapes to limit rows to role '1' account sets that match the user.
        String listString = WfStartedProcessManager.makeUserListSQL(user);

        // SQLで必要なフィールド(SQLのsortkeyとunique keyのdef_prc_id)と分類
        if (StringUtils.equals(sort.getKey(), "tbl_wf_def_prc_pickup.upd_date")) {

            // Sorting by the favorite's own update time needs the pickup row's UPD_DATE, so this
            // branch joins the pickup table instead of using a subquery.
            sql.append("select DEF_PRC_ID, p.UPD_DATE ");
            sql.append(" from TBL_WF_DEF_PRC_PICKUP p join TBL_WF_DEF_PRC w on p.DEF_PRC_NO = w.PRC_NO ");
            sql.append(" where PICKUP_TYPE = 0 and ACCOUNT_ID = ? and PRC_REV_STATUS = ? and PRC_OPEN_STATUS = ? ");
            sql.append(" and exists (")
                    .append("  select * from TBL_WF_DEF_PRC_TO_ACCOUNTS account")
                    .append("  where w.ACCOUNT_SET_ID = account.ACCOUNT_SET_ID and account.ROLE_TYPE = '1'");
            sql.append("  and account.MID in ").append(listString);
            sql.append("  )");
            sql.append(String.format(" order by p.UPD_DATE %s ", order));

            // Account id comes first here because its placeholder precedes the two status
            // placeholders. The other branch binds in a different order.
            binds.add(user.getId());
            binds.add("LATEST");
            binds.add("OPENED");

        }
        else {

            // DEF_PRC_ID is always the first column, and each sort column is aliased sort_field so
            // that one ORDER BY form serves every key.
            List<String> selectFlds = Lists.newArrayList();
            selectFlds.add("DEF_PRC_ID");

            if (StringUtils.equals(sort.getKey(), "tbl_wf_def_prc.upd_date")) {
                selectFlds.add("w.UPD_DATE sort_field");

            }
            else if (StringUtils.equals(sort.getKey(), "tbl_wf_def_prc.prc_phonetic_title")) {
                selectFlds.add("PRC_PHONETIC_TITLE sort_field");

            }
            else if (StringUtils.equals(sort.getKey(), "tbl_wf_def_prc.prc_memo")) {
                // null_sort_val is 0 for a null or empty memo and 1 for any other memo.
                selectFlds.add("PRC_MEMO sort_field, case when prc_memo is null then 0 when prc_memo = '' then 0 else 1 end as null_sort_val");
            }

            sql.append(String.format("select %s from TBL_WF_DEF_PRC w", Joiner.on(',').join(selectFlds)));

            sql.append(" where PRC_REV_STATUS = ? and PRC_OPEN_STATUS = ? and PRC_NO in ");
            sql.append("(select DEF_PRC_NO from TBL_WF_DEF_PRC_PICKUP where PICKUP_TYPE = 0 and ACCOUNT_ID = ? )");
            sql.append(" and exists (")
                    .append("  select * from TBL_WF_DEF_PRC_TO_ACCOUNTS account")
                    .append("  where w.ACCOUNT_SET_ID = account.ACCOUNT_SET_ID and account.ROLE_TYPE = '1'");
            sql.append("  and account.MID in ").append(listString);
            sql.append("  )");
            if (StringUtils.equals(sort.getKey(), "tbl_wf_def_prc.prc_memo")) {
                // メモが空のものを末尾に並べるための処理
                sql.append(String.format(" order by null_sort_val desc, sort_field %s, def_prc_id desc ", order));
            }
            else {
                // def_prc_id desc breaks ties. For example, two definitions with the same title
                // and ids 12 and 15 list 15 first in either direction.
                sql.append(String.format(" order by sort_field %s, def_prc_id desc ", order));
            }

            // Revision status, then open status, then account id, matching where the placeholders
            // appear in this query.
            binds.add("LATEST");
            binds.add("OPENED");
            binds.add(user.getId());
        }

        // execute query
        try {
            // Each row becomes a pair: DEF_PRC_ID as a Long and the second selected column as a
            // String. A date key therefore yields the date value, and the title key yields the
            // phonetic title.
            return q.query(
                    sql.toString(),
                    new ImprovedScalarListHandler.ImprovedTwoScalarsListHandler<Long, String>(Long.class, String.class),
                    binds.toArray());

        }
        catch (SQLException e) {
            log.info("Failed to get sored favorite process list!");
            throw e;
        }

    }

}
