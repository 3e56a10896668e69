/*
 * Implements the console purge command. execute matches the argument words against fixed patterns,
 * validates the binder id and any date range, and stores the chosen mode in strFlag: "a" removes a
 * binder already flagged deleted, "b" purges deleted documents, "c" purges old attached files and
 * "d" only counts deleted documents. After Tool.initSmartDB succeeds, one DatabaseSession is
 * opened, handed to binderDelete, docDelete or docCount, and closed in a finally block. The
 * deleting modes print a prompt and continue only on yes, y, Yes or Y read through Tool.readLine.
 * Purges that remove rows delete files first, under the data directory or through FileDAO, because
 * paths and ids come from those rows.
 */
package jp.co.fenritia.hibiki.smartdb.tool.purge;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jline.Completor;
import jline.SimpleCompletor;

import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadDAO;
import jp.co.fenritia.hibiki.smartdb.tool.Command;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.hibiki.smartdb.tool.Tool;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.DocumentService;
import jp.co.fenritia.insuite.smartcab.impl.dao.DataRecordDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * ToolバイナリからのPurge処理
 */
public class PurgeCommand implements Command {
    /**
     * Parses the arguments through a chain of pattern checks guarded by bFlag, which stays true
     * until one pattern matches, so the first match wins and later blocks are skipped.
     * strBinderId, fromDate and toDate stay null unless the matched pattern sets them, and strFlag
     * selects the action once the database session is open.
     */
    @Override
    public void execute(Console console, String[] args) {
        String strBinderId = null;
        String fromDate = null;
        String toDate = null;
        boolean bFlag = true;
        String strFlag = "";

        // With no arguments the usage text is shown before any database work.
        if (args.length == 0) {
            console.error("tool.message.command.error");
            usage(console);
            return;
        }

        // purge binder <id> must be exactly two words and selects mode a, which removes the whole
        // binder.
        if (bFlag && args.length == 2 && "binder".equals(args[0])) {
            strBinderId = args[1];
            strFlag = "a";
            bFlag = false;
        }

        // The five-word form has no dates, so mode b ends in findDocs with no WHERE clause and
        // selects every record in the binder's _DEL table.
        if (bFlag && args.length == 5 && "deleted".equals(args[0]) && "documents".equals(args[1]) && "in".equals(args[2]) && "binder".equals(args[3])) {
            strBinderId = args[4];
            strFlag = "b";
            bFlag = false;
        }

        // This six-word form must start with old, so it cannot collide with the six-word
        // -countOnly form below, which starts with deleted.
        if (bFlag && args.length == 6 && "old".equals(args[0]) && "attached".equals(args[1]) && "files".equals(args[2]) && "in".equals(args[3]) && "binder".equals(args[4])) {
            strBinderId = args[5];
            strFlag = "c";
            bFlag = false;
        }

        // Count-only form without dates, so mode d counts every record in the _DEL table.
        if (bFlag && args.length == 6 && "deleted".equals(args[0]) && "documents".equals(args[1]) && "in".equals(args[2]) && "binder".equals(args[3]) && "-countOnly".equals(args[5])) {
            strBinderId = args[4];
            strFlag = "d";
            bFlag = false;
        }

        // Twelve words, e.g. deleted documents in binder 12 delete date from 2018-01-01 to
        // 2018-01-31 -countOnly, put the id at index 4, the from date at 8 and the to date at 10.
        // Both dates are converted first, but a T or + mismatch between the raw inputs is reported
        // before an unparsable from or to date, and both before a reversed range.
        if (bFlag && args.length == 12 && "deleted".equals(args[0]) && "documents".equals(args[1]) && "in".equals(args[2]) && "binder".equals(args[3]) && "delete".equals(args[5]) && "date".equals(args[6]) && "from".equals(args[7]) && "to".equals(args[9])
            && "-countOnly".equals(args[11])) {
            strBinderId = args[4];

            fromDate = formatFromDate(args[8]);
            toDate = formatToDate(args[10]);
            if (!compareDateFormat(args[8], args[10])) {
                console.message("purge.message.error.format");
                return;
            }
            if (fromDate == null) {
                console.message("purge.message.illegalFromDate");
                return;
            }
            if (toDate == null) {
                console.message("purge.message.illegalToDate");
                return;
            }
            // Compares the serialized values, not the raw arguments; a from date after the to date
            // stops the command, while equal dates are accepted.
            if (compareDateString(fromDate, toDate) > 0) {
                console.message("purge.message.fromDateGreaterThanToDate");
                return;
            }
            strFlag = "d";
            bFlag = false;
        }

        // Count-only form with only an upper bound; fromDate stays null, so findDocs adds only the
        // DEL_DATE<=? condition.
        if (bFlag && args.length == 10 && "deleted".equals(args[0]) && "documents".equals(args[1]) && "in".equals(args[2]) && "binder".equals(args[3]) && "delete".equals(args[5]) && "date".equals(args[6]) && "to".equals(args[7]) && "-countOnly".equals(args[9])) {
            strBinderId = args[4];
            toDate = formatToDate(args[8]);
            if (toDate == null) {
                console.message("purge.message.illegalToDate");
                return;
            }
            strFlag = "d";
            bFlag = false;
        }

        // Same dated form as the count-only one, but eleven words long and ending at the to date,
        // so it selects the deleting mode b.
        if (bFlag && args.length == 11 && "deleted".equals(args[0]) && "documents".equals(args[1]) && "in".equals(args[2]) && "binder".equals(args[3]) && "delete".equals(args[5]) && "date".equals(args[6]) && "from".equals(args[7]) && "to".equals(args[9])) {
            strBinderId = args[4];

            fromDate = formatFromDate(args[8]);
            toDate = formatToDate(args[10]);
            if (!compareDateFormat(args[8], args[10])) {
                console.message("purge.message.error.format");
                return;
            }
            if (fromDate == null) {
                console.message("purge.message.illegalFromDate");
                return;
            }
            if (toDate == null) {
                console.message("purge.message.illegalToDate");
                return;
            }
            if (compareDateString(fromDate, toDate) > 0) {
                console.message("purge.message.fromDateGreaterThanToDate");
                return;
            }
            strFlag = "b";
            bFlag = false;
        }

        // Nine-word deleting form with only a to date; a bare date such as 2018-01-31 becomes
        // 2018-01-31T23:59:59, so the whole day is included.
        if (bFlag && args.length == 9 && "deleted".equals(args[0]) && "documents".equals(args[1]) && "in".equals(args[2]) && "binder".equals(args[3]) && "delete".equals(args[5]) && "date".equals(args[6]) && "to".equals(args[7])) {
            strBinderId = args[4];
            toDate = formatToDate(args[8]);
            if (toDate == null) {
                console.message("purge.message.illegalToDate");
                return;
            }
            strFlag = "b";
            bFlag = false;
        }

        // Reached only after a pattern matched. The id later goes through Long.valueOf and is
        // concatenated into table names and SQL text, so anything other than ASCII digits is
        // refused here; date errors above are reported before this check.
        if (!bFlag && !isNumeric(strBinderId)) {
            console.message("purge.message.isnotnumeric");
            return;
        }

        // No pattern matched, so a parameter error and the usage text are shown.
        if (bFlag) {
            console.error("purge.message.error.param");
            usage(console);
            return;
        }

        // Database work needs Tool.initSmartDB to succeed; otherwise the command just ends here.
        if (!Tool.initSmartDB(console)) {
            return;
        }

        // The session obtained here is shared by every helper call below and closed in the finally
        // block, also when a helper throws DAOException or RuntimeException.
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            // Each branch clears strFlag after running, so at most one action is taken even though
            // the checks are separate if statements.
            if ("a".equals(strFlag)) {
                binderDelete(console, db, strBinderId);
                strFlag = "";
            }

            // Modes b and c share docDelete, which tells them apart by strFlag.
            if ("b".equals(strFlag) || "c".equals(strFlag)) {
                docDelete(console, db, strBinderId, strFlag, fromDate, toDate);
                strFlag = "";
            }

            // Mode d only reports a count; nothing is deleted.
            if ("d".equals(strFlag)) {
                docCount(console, db, strBinderId, fromDate, toDate);
                strFlag = "";
            }

        } finally {
            db.close();
        }
    }

    /**
     * 日付文字列をシリアライズ日付形式に変更する。
     * 
     * @param input 2018-01-01T12:00:00+0900
     * @return シリアライズされた日付、パースできない場合はnull
     */
    private String formatDate(String input) {
        String date = null;
        // The T separator becomes a space so one pattern covers both forms, e.g.
        // 2018-01-01T12:00:00+0900 becomes 2018-01-01 12:00:00+0900.
        date = input.replaceFirst("T", " ");

        String pattern = null;
        // The X letter parses an ISO 8601 offset such as +0900 or +09:00; without a zone the time
        // is read in the JVM default time zone.
        if (containsTimeZone(input)) {
            pattern = "yyyy-MM-dd HH:mm:ssX";
        } else {
            pattern = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll
        // over instead of failing; only text that cannot be parsed yields null.
        try {
            return DateUtil.serializeDate(format.parse(date));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 日時の文字列にタイムゾーンが含まれるか判断する。
     * 
     * @param dateString
     * @return タイムゾーンが含まれる場合はtrue
     */
    private boolean containsTimeZone(String dateString) {
        // '+'が含まれているか、インデックス8以降に'-'が含まれているか(正確にタイムゾーン直前の'-'かの判断はパースエラーを期待する)
        return dateString.contains("+") || dateString.lastIndexOf("-") > 7;
    }

    /**
     * 開始日付と終了日付を比較する
     * 
     * @param input1 2018-01-01T12:00:00+0900
     * @param input2 2018-01-01T12:00:00+0900
     * @return 同じ日時の場合は0
     */
    private int compareDateString(String input1, String input2) {
        String pattern = null;
        // Receives the strings produced by formatFromDate and formatToDate, picks the zone-aware
        // pattern if either looks zoned, and parses both with it.
        if (containsTimeZone(input1) || containsTimeZone(input2)) {
            pattern = "yyyy-MM-dd HH:mm:ssX";
        } else {
            pattern = "yyyy-MM-dd HH:mm:ss";
        }
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern);
        try {
            Date date1 = format.parse(input1);
            Date date2 = format.parse(input2);
            return date1.compareTo(date2);
        } catch (ParseException e) {
            // A string that does not fit the chosen pattern ends execute with an unchecked
            // exception instead of a console message.
            throw new RuntimeException(e);
        }
    }

    /**
     * A bare date of exactly 10 characters, e.g. 2018-01-01, is widened to the start of the day,
     * 2018-01-01T00:00:00. containsTimeZone then sees no zone, because the last '-' sits at index
     * 7, which is not greater than 7. Longer input is passed on unchanged.
     */
    private String formatFromDate(String input) {
        if (input.length() == 10) {
            input = input + "T00:00:00";
        }
        return formatDate(input);
    }

    /**
     * A bare 10-character date becomes the last second of that day, e.g. 2018-01-31 becomes
     * 2018-01-31T23:59:59, so the inclusive DEL_DATE<=? bound covers the whole day.
     */
    private String formatToDate(String input) {
        if (input.length() == 10) {
            input = input + "T23:59:59";
        }
        return formatDate(input);
    }

    /**
     * 2つの日付文字列の形式（'T'と'+'の有無）が一致するか判断する。
     * 
     * @param input1 比較する日付文字列
     * @param input2 比較する日付文字列
     * @return 形式が違う場合はfalse
     */
    public static boolean compareDateFormat(String input1, String input2) {
        // Only the presence of T and + is compared, not the full syntax: 2018-01-01 against
        // 2018-01-31T10:00:00 fails, as does +0900 against -0500, because only one of them has a
        // +.
        return input1.contains("T") == input2.contains("T") && input1.contains("+") == input2.contains("+");
    }

    @Override
    public String getDescription() {
        // The description comes from MessageTool under the same purge.message.del key that usage
        // prints first, with the BRD_Tool argument.
        return new MessageTool().get("purge.message.del", "BRD_Tool");
    }

    @Override
    public String getName() {
        return "purge";
    }

    @Override
    public void usage(Console console) {

        MessageTool mt = new MessageTool();

        console.message("purge.message.del");
        console.message("purge.message.usage");

        // The option phrases are padded with spaces so the localized descriptions line up in one
        // column; brackets mark the optional from bound and -countOnly.
        console.println("binder                                                                                                       " + mt.get("purge.message.option.binder", "BRD_Tool"));
        console.println("deleted documents in binder                                                                                  " + mt.get("purge.message.option.document", "BRD_Tool"));
        console.println("old attached files in binder                                                                                 " + mt.get("purge.message.option.history", "BRD_Tool"));
        console.println("deleted documents in binder [delete date [from yyyy-MM-ddThh:mm:ssZ] to yyyy-MM-ddThh:mm:ssZ] [-countOnly]   " + mt.get("purge.message.option.document.date", "BRD_Tool"));
        console.println();
    }

    public boolean isNumeric(String str) {
        // Null is rejected before the loop reads the length.
        if (str == null) {
            return false;
        }

        // Scans from the last character down and accepts only code points 48 to 57, the ASCII
        // digits 0 to 9, so signs, spaces and full-width digits fail. An empty string passes,
        // since the loop never runs.
        for (int i = str.length(); --i >= 0;) {
            int chr = str.charAt(i);
            if (chr < 48 || chr > 57) {
                return false;
            }
        }

        return true;
    }

    /**
     * Removes a binder already marked DEL_FLAG=1 together with its folder, its file-service files,
     * its rich text and job rows, its backup and data tables, and its binder records. File ids are
     * collected before binderDBTableDel drops the data tables they are read from. A binder row
     * that is missing or not flagged as deleted is reported as not existing.
     */
    public void binderDelete(Console console, DatabaseSession db, String strBinderId) {
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        String sql = "SELECT BASE_DIR, NAME, TABLE_NAME, CABINET_ID FROM TBL_BRD_BINDER WHERE BINDER_ID=? AND DEL_FLAG=1";
        Map<String, Object> map = null;
        try {
            map = q.query(sql, new MapHandler(), new Object[] {strBinderId});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        if (map != null && !map.isEmpty()) {
            String strBasedir = (String) map.get("BASE_DIR");
            String strName = (String) map.get("NAME");
            String strTableName = (String) map.get("TABLE_NAME");
            Number cabinetId = (Number) map.get("CABINET_ID");

            // All four columns are required: the folder path, the table to count and drop, and the
            // cabinet id used when deleting records.
            if (strBasedir == null || strName == null || strTableName == null || cabinetId == null) {
                console.message("purge.message.cannotdel", strBinderId);
            } else if ("__NULL".equals(strTableName)) {
                console.message("purge.message.canot.data", strBinderId);
            } else {
                String s = null;
                try {
                    // Master table names from the binder DAO are joined with commas into the
                    // prompt when there are any.
                    List<String> masters = BRD.getBinderDAO().getMasterTableNames(Long.valueOf(strBinderId), q);
                    if (masters.isEmpty()) {
                        console.message("purge.message.confirmbinder", strBinderId, strName);
                    } else {
                        console.message("purge.message.confirmbinderWithMaster", strBinderId, strName, Joiner.on(", ").join(masters));
                    }
                    // If reading the line fails, s stays null and the check below treats that as a
                    // refusal, so nothing is deleted.
                    s = Tool.readLine();
                } catch (IOException e1) {
                    e1.printStackTrace(System.err);
                }
                // Only these four exact answers proceed; any other reply, YES included, ends the
                // method without a message.
                if ("yes".equals(s) || "y".equals(s) || "Yes".equals(s) || "Y".equals(s)) {
                    // deleteFiles stops at the first entry it cannot remove, so commons-io
                    // FileUtils.deleteDirectory retries the same path. Only if that throws does
                    // the purge stop, before any database change.
                    if (!binderFolderDel(strBasedir)) {
                        String absoluteFilename = Application.getHibikiApplication().getDataDirectory() + "/" + strBasedir;
                        try {
                            FileUtils.deleteDirectory(new File(absoluteFilename));
                        } catch (IOException e) {
                            console.message("purge.message.cannotdel.folder", strBinderId, strName);
                            return;
                        }
                    }
                    try {
                        // The ids are gathered while the data tables still exist. A SQLException
                        // here stops before jobs, tables and records are touched, although the
                        // folder is already gone by then.
                        List<String> fileIdList = getFileServiceFileIds(strBinderId);
                        FileDAO.getInstance().deleteSmartDBLocalFile(fileIdList.toArray(new String[fileIdList.size()]));
                        deleteRichTextItemRecord(q, strBinderId);
                    } catch (SQLException e) {
                        console.error(e, "purge.message.error.binderdel", strBinderId, strName);
                        return;
                    }
                    try {
                        // A failure while deleting job rows is only printed, and the purge carries
                        // on.
                        deleteJobRecord(q, strBinderId);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    int icount = 0;
                    try {
                        // The count is taken before binderDBTableDel so the message reports the
                        // records the binder held. A missing table counts as 0. A SQLException
                        // here skips the remaining table and record deletion and stops the
                        // purge with an error.
                        icount = getCountOfDoc(strTableName, q);
                        binderDBTableDel(strTableName, strBinderId);
                        // Binder records are removed after the tables, using the cabinet id read
                        // at the start.
                        binderDBDataDel(strBinderId, q, cabinetId);
                    } catch (SQLException e) {
                        console.error(e, "purge.message.error.binderdel", strBinderId, strName);
                        return;
                    }
                    // icount is the record count taken before the drop, not a count of deleted
                    // files.
                    console.message("purge.message.deleted", strBinderId, strName, icount);
                }
            }
        } else {
            console.message("purge.message.isnotexist", strBinderId);
        }
    }

    /**
     * The existence check looks at the base table name, while the count reads the same name with
     * the _r suffix.
     */
    private int getCountOfDoc(String strTableName, QueryRunner q) throws SQLException {
        if (!TableUtils.tableExists(strTableName)) {
            return 0;
        }
        Integer n = q.query("select count(record_id) cnt from " + strTableName + "_r", ImprovedScalarHandler.integerHandler);
        // A null scalar result is reported as 0.
        return n != null ? n.intValue() : 0;
    }

    /**
     * Resolves BASE_DIR against the application data directory and reports whether deleteFiles
     * removed it completely; a folder that does not exist counts as removed.
     */
    private boolean binderFolderDel(String strBasedir) {
        String absoluteFilename = Application.getHibikiApplication().getDataDirectory() + "/" + strBasedir;
        if (deleteFiles(absoluteFilename)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Collects file ids from the binder's main data table, the rich text file table and the _M
     * table, in that order. For each source the new ids are first removed from the list and then
     * appended, so each id appears once: [a, b] merged with [b, c] gives [a, b, c].
     */
    private List<String> getFileServiceFileIds(String strBinderId) throws SQLException {
        List<String> fileIds = Lists.newArrayList();
        // binder's itemのfileを取得する。
        String dataTableName = "TBL_BRD_DATA_" + strBinderId;
        if (TableUtils.tableExists(dataTableName)) {
            List<String> fromDataTableIds = getFileIdsFromTable(dataTableName);
            fileIds.removeAll(fromDataTableIds);
            fileIds.addAll(fromDataTableIds);
        }
        // richText項目のfileを取得する。
        String richTextSql = "SELECT DISTINCT FILE_ID FROM TBL_BRD_RICHTEXT_FILE WHERE BINDER_ID = " + strBinderId;
        // This query, like getFileIdsFromTable, runs on a new DatabaseSessionQueryRunner built
        // without the session that binderDelete received.
        List<String> fromRichTextTableIds = new DatabaseSessionQueryRunner().query(richTextSql, ImprovedScalarListHandler.stringListHandler);
        fileIds.removeAll(fromRichTextTableIds);
        fileIds.addAll(fromRichTextTableIds);
        // マスターテーブル（テーブル名はメインテーブル名＋"_M"）の添付ファイルを取得する
        String memberTableName = "TBL_BRD_DATA_" + strBinderId + "_M";
        if (TableUtils.tableExists(memberTableName)) {
            List<String> fromMemeberTableIds = getFileIdsFromTable(memberTableName);
            fileIds.removeAll(fromMemeberTableIds);
            fileIds.addAll(fromMemeberTableIds);
        }
        return fileIds;
    }

    /**
     * Picks the id column by DATA_TYPE: 18 takes PARAM1 as one id, 16 splits PARAM1 on commas, and
     * 2 or 3 take PARAM2. The literal string NULL is skipped, and duplicates within this table are
     * dropped.
     */
    private List<String> getFileIdsFromTable(String tableName) throws SQLException {
        List<String> fileIds = Lists.newArrayList();
        String sql = "SELECT DATA_TYPE,PARAM1,PARAM2 FROM " + tableName + " WHERE (DATA_TYPE=16 OR DATA_TYPE=18) OR ((DATA_TYPE = 2 OR DATA_TYPE = 3) AND PARAM2<>'NULL')";
        List<Object[]> filedList = new DatabaseSessionQueryRunner().query(sql, new ArrayListHandler());

        for (Object[] obj : filedList) {
            Object dataType = obj[0];
            String param1 = (String) obj[1];
            String param2 = (String) obj[2];

            // BigDecimal.equals also compares scale, so these branches match only when the driver
            // returns DATA_TYPE as a BigDecimal of scale 0; a row that matches no branch adds
            // nothing.
            if (dataType.equals(new BigDecimal(18))) {
                if (!"NULL".equals(param1) && !fileIds.contains(param1)) {
                    fileIds.add(param1);
                }
            } else if (dataType.equals(new BigDecimal(16))) {
                if (!"NULL".equals(param1)) {
                    // For example, a PARAM1 of f1,f2 adds f1 and f2 separately unless they are
                    // already present.
                    String[] ids = param1.split(",");
                    for (String id : ids) {
                        if (!fileIds.contains(id)) {
                            fileIds.add(id);
                        }
                    }
                }
            } else if (dataType.equals(new BigDecimal(2)) || dataType.equals(new BigDecimal(3))) {
                if (!"NULL".equals(param2) && !fileIds.contains(param2)) {
                    fileIds.add(param2);
                }
            }
        }
        return fileIds;
    }

    /**
     * Removes every rich text file row of the binder; binderDelete calls it only after
     * getFileServiceFileIds has read these rows.
     */
    private void deleteRichTextItemRecord(QueryRunner q, String strBinderId) throws SQLException {
        String sql = "DELETE FROM TBL_BRD_RICHTEXT_FILE WHERE BINDER_ID = " + strBinderId;
        q.update(sql);
    }

    private void deleteJobRecord(QueryRunner q, String strBinderId) throws SQLException {
        // バインダーに紐づくジョブを削除する。
        String sql = "DELETE FROM tbl_brd_job WHERE owner_object_id = " + strBinderId;
        q.update(sql);
    }

    private void deleteRichTextItemRecord(QueryRunner q, String strBinderId, long recordId) throws SQLException {
        String sql = "DELETE FROM TBL_BRD_RICHTEXT_FILE WHERE BINDER_ID = " + strBinderId + " AND RECORD_ID = " + recordId;
        q.update(sql);
    }

    /**
     * Drops each TMP_BRD_BACKUP table that exists for this binder, then lets the binder DAO drop
     * the binder's own tables. If the main table is missing, nothing at all is dropped, the backup
     * tables included.
     */
    private void binderDBTableDel(String strTableName, String binderId) throws SQLException {
        String sqlbackup = "DROP TABLE TMP_BRD_BACKUP_" + binderId;
        String sqlbackupr = "DROP TABLE TMP_BRD_BACKUP_R_" + binderId;
        String sqlbackupc = "DROP TABLE TMP_BRD_BACKUP_C_" + binderId;
        String sqlbackupm = "DROP TABLE TMP_BRD_BACKUP_M_" + binderId;
        String sqlbackupread = "DROP TABLE TMP_BRD_BACKUP_READ_" + binderId;
        String sqlbackupdel = "DROP TABLE TMP_BRD_BACKUP_DEL_" + binderId;
        String sqlbackupcounter = "DROP TABLE TMP_BRD_BACKUP_COUNTER_" + binderId;

        if (!TableUtils.tableExists(strTableName)) {
            return;
        }
        try {
            // Each DROP runs only after a tableExists check, so absent backup tables are skipped
            // rather than causing an error.
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
            if (TableUtils.tableExists("TMP_BRD_BACKUP_" + binderId)) {
                q.update(sqlbackup);
            }
            if (TableUtils.tableExists("TMP_BRD_BACKUP_R_" + binderId)) {
                q.update(sqlbackupr);
            }
            if (TableUtils.tableExists("TMP_BRD_BACKUP_C_" + binderId)) {
                q.update(sqlbackupc);
            }
            if (TableUtils.tableExists("TMP_BRD_BACKUP_M_" + binderId)) {
                q.update(sqlbackupm);
            }
            if (TableUtils.tableExists("TMP_BRD_BACKUP_READ_" + binderId)) {
                q.update(sqlbackupread);
            }
            if (TableUtils.tableExists("TMP_BRD_BACKUP_DEL_" + binderId)) {
                q.update(sqlbackupdel);
            }
            if (TableUtils.tableExists("TMP_BRD_BACKUP_COUNTER_" + binderId)) {
                q.update(sqlbackupcounter);
            }
            BRD.getBinderDAO().dropBinderTables(q, strTableName, Long.valueOf(binderId));
        } catch (Exception e) {
            // Any exception, checked or not, is rethrown as a SQLException that carries only its
            // text, so binderDelete reports it as a binder deletion error.
            throw new SQLException("unexpected runtime exception during transaction: " + e);
        }
    }

    /**
     * Delegates record removal to the binder DAO, with the id parsed as a long and the cabinet id
     * read from TBL_BRD_BINDER.
     */
    private void binderDBDataDel(String binderId, DatabaseSessionQueryRunner q, Number cabinetId) throws SQLException {
        BRD.getBinderDAO().deleteBinderRecords(q, Long.valueOf(binderId), cabinetId.longValue());
    }

    /**
     * Deletes a file or a directory tree depth-first and returns true when the path is gone. A
     * missing path counts as success. An unreadable directory listing or any failed delete returns
     * false at once and leaves the remaining entries in place. The method is synchronized on this
     * command instance.
     */
    public synchronized boolean deleteFiles(String dir_path) {
        File file = new File(dir_path);
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] fe = file.listFiles();
            if (fe == null) {
                return false;
            }
            for (int i = 0; i < fe.length; i++) {
                // Children go first because File.delete cannot remove a directory that still has
                // entries.
                if (!deleteFiles(fe[i].toString())) {
                    return false;
                }
            }
        }
        if (!file.delete()) {
            return false;
        }
        return true;
    }

    /**
     * Runs mode b or c for one binder after a confirmation. Unlike binderDelete, the lookup has no
     * DEL_FLAG condition, so it works on binders still in use. Mode c purges old attached files,
     * while mode b takes record ids from the _DEL table and deletes their files, cache rows, read
     * info and data rows.
     */
    public void docDelete(Console console, DatabaseSession db, String strBinderId, String strFlag, String startDate, String endDate) {
        QueryRunner q = new DatabaseSessionQueryRunner(db);
        String sql = "SELECT BASE_DIR, NAME, TABLE_NAME FROM TBL_BRD_BINDER WHERE BINDER_ID=?";
        Map<String, Object> map = null;
        try {
            map = q.query(sql, new MapHandler(), new Object[] {strBinderId});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        if (map != null && !map.isEmpty()) {
            String strBasedir = (String) map.get("BASE_DIR");
            String strName = (String) map.get("NAME");
            String strTableName = (String) map.get("TABLE_NAME");

            if (strBasedir == null || strName == null || strTableName == null) {
                console.message("purge.message.cannotdel", strBinderId, strName);
            } else {
                String s = null;
                if ("c".equals(strFlag)) {
                    try {
                        console.message("purge.message.confirmfiles.history", strBinderId, strName);
                        s = Tool.readLine();
                    } catch (IOException e1) {
                        e1.printStackTrace(System.err);
                    }
                    if ("yes".equals(s) || "y".equals(s) || "Yes".equals(s) || "Y".equals(s)) {
                        // A DAOException from the version queries is not caught here; it leaves
                        // execute after the session is closed.
                        int i = docHistoryFileDel(console, q, strTableName);
                        console.message("purge.message.deleted.hisfiles", strBinderId, strName, i);
                    }
                } else {
                    try {
                        console.message("purge.message.confirmfiles", strBinderId, strName);
                        s = Tool.readLine();
                    } catch (IOException e1) {
                        e1.printStackTrace(System.err);
                    }
                    if ("yes".equals(s) || "y".equals(s) || "Yes".equals(s) || "Y".equals(s)) {
                        List<Long> idList = null;
                        try {
                            // A failed lookup, e.g. when the _DEL table is missing, ends the
                            // method with a list error before anything is deleted.
                            idList = findDocs(console, q, strBinderId, startDate, endDate);
                        } catch (Exception e) {
                            console.error(e, "purge.message.error.getlist", strBinderId, strName);
                            return;
                        }
                        // An empty selection, e.g. a date range with no deletions, is reported as
                        // nothing to delete.
                        if (idList.size() == 0) {
                            console.message("purge.message.cannotdel.document", strBinderId, strName);
                        } else {
                            try {
                                // Files are removed before docDBDataDel because their paths and
                                // ids are read from the rows it deletes. Any exception in this
                                // sequence is reported as a document deletion error after the
                                // earlier steps have already run.
                                docFileDel(console, q, idList, strTableName, strBasedir, strBinderId);
                                docDBCacheDel(console, q, idList, strBinderId);
                                Binder binder = BRD.getBinderDAO().findById(Long.valueOf(strBinderId));
                                // Read info is purged only when the binder has a smart cabinet
                                // with a database.
                                if (binder.getSmartCabinet() != null && binder.getSmartCabinet().getDatabase() != null) {
                                    DocumentReadDAO.purgeDocumentReadInfo(q, binder.getSmartCabinet().getDatabase(), idList);
                                }
                                // The count shown is the number of record ids docDBDataDel
                                // processed.
                                int iCount = docDBDataDel(console, q, idList, strTableName);
                                console.message("purge.message.deleted.documents", strBinderId, strName, iCount);
                            } catch (Exception e) {
                                console.error(e, "purge.message.error.docdel", strBinderId, strName);
                            }
                        }
                    }
                }
            }
        } else {
            console.message("purge.message.isnotexist", strBinderId);
        }
    }

    /**
     * Reports how many records findDocs selects for the binder and range, without deleting
     * anything; a binder id with no name row is reported as not existing.
     */
    public void docCount(Console console, DatabaseSession db, String strBinderId, String startDate, String endDate) {
        QueryRunner q = new DatabaseSessionQueryRunner(db);
        String strName = null;
        try {
            strName = q.query("SELECT NAME FROM TBL_BRD_BINDER WHERE BINDER_ID=?", ImprovedScalarHandler.stringHandler, new Object[] {strBinderId});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        if (strName == null) {
            console.message("purge.message.isnotexist", strBinderId);
            return;
        }
        try {
            List<Long> idList = findDocs(console, q, strBinderId, startDate, endDate);
            console.message("purge.message.deleted.documents.count", strBinderId, strName, idList.size());
        } catch (Exception e) {
            console.error(e, "purge.message.error.getlist", strBinderId, strName);
        }

    }

    /**
     * Queries the binder's _DEL table. With no end date there is no WHERE clause and every record
     * is returned, and a start date is applied only together with an end date. Parameters follow
     * placeholder order: from 2018-01-01 to 2018-01-31 gives DEL_DATE<=? AND DEL_DATE>=? with the
     * serialized end date first and the start date second.
     */
    private List<Long> findDocs(Console console, QueryRunner q, String strBinderId, String startDate, String endDate) throws SQLException {
        List<String> params = new ArrayList<String>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT RECORD_ID FROM ");
        sql.append("TBL_BRD_DATA_" + strBinderId + "_DEL ");
        if (StringUtils.isNotEmpty(endDate)) {
            params.add(endDate);
            sql.append("WHERE ");
            sql.append("DEL_DATE<=? ");
            if (StringUtils.isNotEmpty(startDate)) {
                params.add(startDate);
                sql.append("AND DEL_DATE>=? ");
            }
        }
        return q.query(sql.toString(), ImprovedScalarListHandler.longListHandler, params.toArray());
    }

    /**
     * Sums the deletions reported by the PARAM1, PARAM2 and PARAM3 passes and by the rich text
     * image removal; version and cache-trigger files are deleted for every id but not counted.
     */
    private int docFileDel(Console console, QueryRunner q, List<Long> idList, String strTableName, String strBasedir, String binderId) throws SQLException {
        int count = 0;
        count += docFileDelParam1(console, q, idList, strTableName);
        count += docFileDelParam2(console, q, idList, strTableName, strBasedir);
        count += docFileDelParam3(console, q, idList, strTableName);
        Binder binder = BRD.getBinderDAO().findById(Long.valueOf(binderId));
        // Rich text images are removed only when the binder can be found.
        if (binder != null) {
            count += DocumentService.singleton.deleteRichTextImageFile(q, idList, binder);
        }
        docFileDelVersion(console, q, idList, strTableName, strBasedir);
        docFileDelCacheTrigger(console, q, idList, strTableName, strBasedir);
        return count;
    }

    /**
     * Builds each record's version path from getRecordDirectory, e.g. id 123456 under BASE_DIR
     * docs gives <data>/docs/34/56/.version-123456, and removes it with deleteFiles without
     * checking the result.
     */
    private void docFileDelVersion(Console console, QueryRunner q, List<Long> idList, String strTableName, String strBasedir) throws SQLException {
        String strDataDirectory = Application.getHibikiApplication().getDataDirectory();
        for (Long id : idList) {
            String filename = String.format("%s/%s/%s.version-%d", strDataDirectory, strBasedir, getRecordDirectory(id.longValue()), id);
            deleteFiles(filename);
        }
    }

    /**
     * DB_ID is read once from the binder table as a single scalar and reused in every path, e.g.
     * <data>/<BASE_DIR>/34/56/.cache-trigger/<DB_ID>-123456 for record 123456.
     */
    private void docFileDelCacheTrigger(Console console, QueryRunner q, List<Long> idList, String strTableName, String strBasedir) throws SQLException {
        String strDataDirectory = Application.getHibikiApplication().getDataDirectory();

        String sqlDbid = "SELECT DISTINCT DB_ID FROM " + strTableName;
        Long dbid = q.query(sqlDbid, ImprovedScalarHandler.longHandler);

        for (Long id : idList) {
            String filename = String.format("%s/%s/%s.cache-trigger/%d-%d", strDataDirectory, strBasedir, getRecordDirectory(id.longValue()), dbid, id);
            deleteFiles(filename);
        }
    }

    /**
     * Splits the last four digits of the id into two directory levels. For 123456, low is 56 and
     * high is 3456/100 = 34, giving 34/56/. For 7, low is 7 and high is 0, each passed to
     * StringFormatter.zeroPadding with width 2. The trailing slash is part of the result.
     */
    public String getRecordDirectory(long recordId) {
        long low = (recordId % 100);
        long high = (recordId % 10000) / 100;
        return StringFormatter.zeroPadding(high, 2) + "/" + StringFormatter.zeroPadding(low, 2) + "/";
    }

    /**
     * 削除の補助メソッド
     * 
     * @param console
     * @param partialFilenameList
     * @param purgeFileSource
     * @return 削除数件数
     */
    private int docFileDelPartialFileameList(Console console, List<String> partialFilenameList, String purgeFileSource) {
        int count = 0;
        // ファイルの物理的な保存場所（保存先フォルダ）を取得
        String strDataDirectory = Application.getHibikiApplication().getDataDirectory();

        // Each entry counts at most once. A value containing a slash is a path below the data
        // directory and is counted after deleteFiles whether or not it existed; for a path ending
        // in .img, the .thumbnail file beside it is removed too.
        for (String partialFilename : partialFilenameList) {
            if ("NULL".equals(partialFilename)) {
                continue;
            }
            if (StringUtil.isContainSlash(partialFilename)) {
                // BRDに埋め込み画像フォルダーからの削除処理
                if (partialFilename.endsWith(".img")) {
                    // ファイル名 + ".thumbnail"のファイルを削除する。
                    String absoluteFilename = strDataDirectory + "/" + partialFilename + ".thumbnail";
                    deleteFiles(absoluteFilename);
                }
                String absoluteFilename = strDataDirectory + "/" + partialFilename;
                deleteFiles(absoluteFilename);
                count++;
            } else {
                // file service内ファイルを削除する。
                // ただしファイルアップロード項目のファイルは処理しません。
                if (!StringUtils.equalsIgnoreCase("FileUpload", purgeFileSource)) {
                    // A value without a slash is a comma-separated list of file-service ids. It
                    // counts once if at least one id existed and was deleted, and it is skipped
                    // entirely when the source is FileUpload in any letter case.
                    boolean isDeleteSuccess = false;
                    String[] fileIds = partialFilename.split(",");
                    for (String id : fileIds) {
                        if (FileDAO.getInstance().existsSmartDBLocalFile(id)) {
                            FileDAO.getInstance().deleteSmartDBLocalFile(new String[] {id});
                            isDeleteSuccess = true;
                        }
                    }
                    if (isDeleteSuccess) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * 添付ファイル削除のメインメソッド(PARAM1)
     * 
     * @param console
     * @param q
     * @param idList
     * @param strTableName
     * @return 削除数件数
     * @throws SQLException
     */
    private int docFileDelParam1(Console console, QueryRunner q, List<Long> idList, String strTableName) throws SQLException {
        // Gathers PARAM1 values of types 16 and 18 for each record from the main table and, when
        // present, its _M table. They are deleted under the ImageAndFileFolder source, so
        // file-service ids are removed too.
        String sqlParam1 = "SELECT PARAM1 FROM " + strTableName + " WHERE RECORD_ID = ? AND (DATA_TYPE = 16 OR DATA_TYPE = 18)";
        List<String> partialFilenameList = new ArrayList<String>();
        for (Long id : idList) {
            List<String> list = q.query(sqlParam1, ImprovedScalarListHandler.stringListHandler, id);
            partialFilenameList.addAll(list);
        }
        if (TableUtils.tableExists(strTableName + "_M")) {
            String sqlm = "SELECT PARAM1 FROM " + strTableName + "_M WHERE RECORD_ID = ? AND (DATA_TYPE = 16 OR DATA_TYPE = 18)";
            for (Long id : idList) {
                List<String> list = q.query(sqlm, ImprovedScalarListHandler.stringListHandler, id);
                partialFilenameList.addAll(list);
            }
        }
        return docFileDelPartialFileameList(console, partialFilenameList, "ImageAndFileFolder");
    }

    /**
     * 添付ファイル削除のメインメソッド(PARAM2)
     * 
     * @param console
     * @param q
     * @param idList
     * @param strTableName
     * @param strBasedir
     * @return 削除数件数
     * @throws SQLException
     */
    private int docFileDelParam2(Console console, QueryRunner q, List<Long> idList, String strTableName, String strBasedir) throws SQLException {
        int count = 0;

        List<String> partialFilenameList = new ArrayList<String>();
        // ファイルの物理的な保存場所（保存先フォルダ）を取得
        String strDataDirectory = Application.getHibikiApplication().getDataDirectory();

        // Gathers PARAM2 values of types 2 and 3 from the main and _M tables. Unlike the shared
        // helper, slash paths are appended to BASE_DIR with no separator inserted, and other
        // values are treated as one file-service id without splitting on commas.
        String sql = "SELECT PARAM2 FROM " + strTableName + " WHERE RECORD_ID=? AND (DATA_TYPE=2 or DATA_TYPE=3) ";
        for (Long id : idList) {
            List<String> list = q.query(sql, ImprovedScalarListHandler.stringListHandler, id);
            partialFilenameList.addAll(list);
        }
        if (TableUtils.tableExists(strTableName + "_M")) {
            String sqlm = "SELECT PARAM2 FROM " + strTableName + "_M WHERE RECORD_ID=? AND (DATA_TYPE=2 or DATA_TYPE=3) ";
            for (Long id : idList) {
                List<String> list = q.query(sqlm, ImprovedScalarListHandler.stringListHandler, id);
                partialFilenameList.addAll(list);
            }
        }

        for (String partialFilename : partialFilenameList) {
            if ("NULL".equals(partialFilename)) {
                continue;
            }
            if (StringUtil.isContainSlash(partialFilename)) {
                // バインダーの保存先フォルダ内のファイルを削除する。
                String absoluteFilename = strDataDirectory + "/" + strBasedir + partialFilename;

                // The entry is counted whatever deleteFiles returns.
                deleteFiles(absoluteFilename);

                count++;
            } else {
                // file service内ファイルを削除する。
                if (FileDAO.getInstance().existsSmartDBLocalFile(partialFilename)) {
                    FileDAO.getInstance().deleteSmartDBLocalFile(new String[] {partialFilename});
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 添付ファイル削除のメインメソッド(PARAM3)
     * 
     * @param console
     * @param q
     * @param idList
     * @param strTableName
     * @return 削除数件数
     * @throws SQLException
     */
    private int docFileDelParam3(Console console, QueryRunner q, List<Long> idList, String strTableName) throws SQLException {
        // For type 6, PARAM3 is read as one integer per record and used as FILE_ID to look up file
        // names in TBL_ERM_DATA_FILE. Under the FileUpload source only names containing a slash
        // are deleted, and the rest stay in place.
        String sqlParam3 = "SELECT PARAM3 FROM " + strTableName + " WHERE RECORD_ID = ? AND DATA_TYPE = 6";
        String sqlDataFile = "SELECT FILENAME FROM TBL_ERM_DATA_FILE WHERE FILE_ID=?";
        List<String> partialFilenameList = new ArrayList<String>();
        for (Long id : idList) {
            Integer n = q.query(sqlParam3, ImprovedScalarHandler.integerHandler, id);
            // A record without a type 6 value adds no file names.
            if (n != null) {
                List<String> list = q.query(sqlDataFile, ImprovedScalarListHandler.stringListHandler, n);
                partialFilenameList.addAll(list);
            }
        }
        if (TableUtils.tableExists(strTableName + "_M")) {
            String sqlm = "SELECT PARAM3 FROM " + strTableName + "_M WHERE RECORD_ID = ? AND DATA_TYPE = 6";
            String sqlmd = "SELECT FILENAME FROM TBL_ERM_DATA_FILE WHERE FILE_ID=?";
            for (Long id : idList) {
                Integer n = q.query(sqlm, ImprovedScalarHandler.integerHandler, id);
                if (n != null) {
                    List<String> list = q.query(sqlmd, ImprovedScalarListHandler.stringListHandler, n);
                    partialFilenameList.addAll(list);
                }
            }
        }
        return docFileDelPartialFileameList(console, partialFilenameList, "FileUpload");
    }

    /**
     * Deletes each record from the main and _R tables only where DEL_FLAG = 1, and from _M without
     * that condition, printing each id. The ids are then removed from the _DEL table through
     * DataRecordDAO. The count is the number of ids, not of rows affected.
     */
    private int docDBDataDel(Console console, QueryRunner q, List<Long> idList, String strTableName) throws SQLException {
        String sql = "DELETE FROM " + strTableName + " WHERE RECORD_ID = ? AND DEL_FLAG = 1";
        String sqlR = "DELETE FROM " + strTableName + "_R WHERE RECORD_ID = ? AND DEL_FLAG = 1";

        int count = 0;
        for (Long id : idList) {
            q.update(sql, id);
            q.update(sqlR, id);
            if (TableUtils.tableExists(strTableName + "_M")) {
                String sqlM = "DELETE FROM " + strTableName + "_M WHERE RECORD_ID = ?";
                q.update(sqlM, id);
            }
            console.message("purge.message.deleted.documents.idlist", id);
            count++;
        }

        // The cast holds because docDelete builds q as a DatabaseSessionQueryRunner.
        DataRecordDAO.singleton.deleteFromDelTable((DatabaseSessionQueryRunner) q, strTableName + "_DEL", idList);
        return count;
    }

    /**
     * Current values are the PARAM1 rows with VER = 0 and older ones those with VER != 0;
     * purgeHistoryFile deletes only the older values that no current row still uses.
     */
    private int docHistoryFileDel(Console console, QueryRunner q, String strTableName) {
        List<String> strList = getVerZeroList(q, strTableName);
        List<String> strListOLD = getVerNotZeroList(q, strTableName);
        return purgeHistoryFile(console, strList, strListOLD);
    }

    /**
     * The TBL_BRD_DOC cache table is optional. When it exists, each id's flagged row is deleted,
     * and the count is the number of ids tried, not of rows removed.
     */
    private int docDBCacheDel(Console console, QueryRunner q, List<Long> idList, String strBinderId) throws SQLException {
        int count = 0;
        String cacheTableName = "TBL_BRD_DOC_" + strBinderId;
        if (TableUtils.tableExists(cacheTableName)) {
            for (Long id : idList) {
                String sql = "DELETE FROM " + cacheTableName + " WHERE RECORD_ID = ? AND DEL_FLAG = 1";
                q.update(sql, id);
                count++;
            }
        }
        return count;
    }

    /**
     * Covers the whole table, not one record: every PARAM1 of types 16 or 18 at version 0. SQL
     * errors become DAOException.
     */
    private List<String> getVerZeroList(QueryRunner q, String strTableName) {
        String sql = "SELECT PARAM1 FROM " + strTableName + " WHERE VER = 0 AND (DATA_TYPE = 16 OR DATA_TYPE = 18)";
        try {
            return q.query(sql, ImprovedScalarListHandler.stringListHandler);
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    private List<String> getVerNotZeroList(QueryRunner q, String strTableName) {
        String sqlOLD = "SELECT PARAM1 FROM " + strTableName + " WHERE VER != 0 AND (DATA_TYPE = 16 OR DATA_TYPE = 18)";
        try {
            return q.query(sqlOLD, ImprovedScalarListHandler.stringListHandler);
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    /**
     * An older value equal to a current one as a whole string is kept. With current [p/a.img] and
     * older [p/a.img, p/b.img], only p/b.img and p/b.img.thumbnail are deleted, returning 2 if
     * both existed. Paths count per file found, thumbnails included, while an id list counts once
     * if any id was deleted.
     */
    private int purgeHistoryFile(Console console, List<String> strList, List<String> strListOLD) {
        int iNumber = 0;
        for (int y = 0; y < strListOLD.size(); y++) {
            boolean bFlag = true;
            for (int i = 0; i < strList.size(); i++) {
                // The current list is scanned once for each older value, so the cost grows with
                // the product of the two list sizes.
                if (strListOLD.get(y).equals(strList.get(i))) {
                    bFlag = false;
                    break;
                }
            }
            if (bFlag) {
                if (StringUtil.isContainSlash(strListOLD.get(y))) {
                    // BRDに埋め込み画像フォルダーからの削除処理
                    String absoluteFilename = Application.getHibikiApplication().getDataDirectory() + "/" + strListOLD.get(y);
                    File file = new File(absoluteFilename);
                    if (file.exists()) {
                        // The count goes up whenever the file existed, whatever File.delete
                        // returns.
                        file.delete();
                        iNumber++;
                    }
                    if (absoluteFilename.endsWith(".img")) {
                        File file1 = new File(absoluteFilename + ".thumbnail");
                        if (file1.exists()) {
                            file1.delete();
                            iNumber++;
                        }
                    }
                } else {
                    // file service内ファイルを削除する。
                    boolean isDeleteSuccess = false;
                    String[] fileIds = strListOLD.get(y).split(",");
                    for (String id : fileIds) {
                        if (FileDAO.getInstance().existsSmartDBLocalFile(id)) {
                            FileDAO.getInstance().deleteSmartDBLocalFile(new String[] {id});
                            isDeleteSuccess = true;
                        }
                    }
                    if (isDeleteSuccess) {
                        iNumber++;
                    }
                }
            }
        }
        return iNumber;
    }

    @Override
    public Completor getCompletions() {
        // Completion offers only the three base phrases; the binder id, date ranges and -countOnly
        // are typed by hand.
        return new SimpleCompletor(new String[] {"purge binder", "purge deleted documents in binder", "purge old attached files in binder"});
    }
}
