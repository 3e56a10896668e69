/*
 * Records that a workflow row's executor asked another account for a comment, as one row of
 * TBL_WF_WORKLIST_COMMENTERS, and converts that record to and from a string-valued map through
 * XMLEncodable. A row is keyed by activity id, row number and commenter account id, and carries
 * the asking executor, a WAITING or FINISHED status and the question text. Accounts can be passed
 * in, or are looked up from their ids when asked for. getWaitingCommenter reads the waiting rows
 * of the requesting account for a list of activities, while the SQL constants and the table
 * definition share one table name so statements and schema refer to the same columns.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.util.XMLEncodable;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * コメントクラス
 */
public class AskedForCommenter implements XMLEncodable {
    private static final long serialVersionUID = 2864531247807650579L;
    private static final Log log = LogFactory.getLog(AskedForCommenter.class);

    /**
     * The delete statement and getWaitingCommenter embed WAITING as a literal in their SQL, so
     * changing this value changes which rows they match.
     */
    public static String COMMENT_STATUS_WAITING = "WAITING";
    public static String COMMENT_STATUS_FINISHED = "FINISHED";

    private long activityId = 0; // プロセス処理のID
    private int rowNumber = 0; // 行番号
    private int executorId = 0; //元のExecutor
    /**
     * executor and commenter hold Accounts only when set or passed in; otherwise the getters
     * resolve them from executorId and commenterId.
     */
    private Account executor = null;
    private int commenterId = 0; // コメンターのID
    private Account commenter = null;
    /**
     * A new instance starts as WAITING, and rows built by getWaitingCommenter keep this default
     * because COMMENT_STATUS is never read there.
     */
    private String commentStatus = COMMENT_STATUS_WAITING;  // コメントステータス
    private String askedForMessage = "";                //回答求めるのコメント


    /**
     * コメントするテーブル名
     */
    public static final String COMMENT_NOTIFICATION_TABLENAME = "TBL_WF_WORKLIST_COMMENTERS";

    /**
     * コメンターを登録sqlステートメント
     */
    public static final String SQL_INSERT
    = "insert into " + COMMENT_NOTIFICATION_TABLENAME +" values (?,?,?,?,?,?)";

    /**
     * コメンターを削除　sqlステートメント
     */
    public static final String SQL_DELETE_WAITING
    = "delete from " + COMMENT_NOTIFICATION_TABLENAME
    + " where iactv_id = ? and COMMENT_STATUS='" + COMMENT_STATUS_WAITING + "'";

    /**
     * The insert statement binds six values with no column list, so callers must bind them in the
     * table's column order, listed here as IACTV_ID, EXECUTOR_MID, EXEC_ROWNUM, COMMENTER_MID,
     * COMMENT_STATUS, ASKED_MESSAGE.
     */
    public static TableDefinition getWorklistCommentNotificationTable() {

        TableDefinition t = new TableDefinition(COMMENT_NOTIFICATION_TABLENAME);
        t.addColumn("IACTV_ID", "NUMBER(20)", false);
        t.addColumn("EXECUTOR_MID", "NUMBER(10)", false);
        t.addColumn("EXEC_ROWNUM", "NUMBER(20)", false);
        t.addColumn("COMMENTER_MID", "NUMBER(10)", false);
        t.addColumn("COMMENT_STATUS", "VARCHAR2(10)", false);
        t.addColumn("ASKED_MESSAGE", "VARCHAR2(400)", true);

        // The composite key allows one row per commenter per processing row of an activity, so the
        // same triple cannot be inserted twice; SQL_DELETE_WAITING clears all WAITING rows of an
        // activity at once and leaves FINISHED ones.
        t.setPrimaryKey(new String[] { "IACTV_ID", "EXEC_ROWNUM", "COMMENTER_MID" });
        t.addIndex( "IACTV_ID", "IDX_WF_WLIST_COMS_IACTV");
        t.addIndex( new String[] { "COMMENTER_MID", "EXEC_ROWNUM", "IACTV_ID" }, "IDX_WF_WLIST_COMS_COM");
        t.addIndex( new String[] { "COMMENTER_MID", "COMMENT_STATUS", "IACTV_ID" }, "IDX_WF_WLIST_COMS_COM1");
        t.addIndex( new String[] { "IACTV_ID", "EXEC_ROWNUM", "COMMENTER_MID", "COMMENT_STATUS" }, "IDX_WF_WLIST_COMS_COM2");

        return t;
    }

    public int getExecutorId() {
        return executorId;
    }

    public void setExecutorId(int executorId) {
        this.executorId = executorId;
    }

    public void setExecutor(Account executor) {
        this.executor = executor;
    }

    /**
     * デフォルトコンストラクタ
     */
    public AskedForCommenter() {}


    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    /**
     * コンストラクタ。
     * @param activityId I実行番号
     * @param executorId 元のExecutorのID
     * @param rowNumber 行番号
     * @param commenterId コメンタのID
     * @param commentStatus コメントステータス
     * @param askedForMessage 質問内容
     */
    public AskedForCommenter(long activityId, int executorId, int rowNumber,
            int commenterId, String commentStatus, String askedForMessage) {
        this.activityId = activityId;
        this.executorId = executorId;
        this.rowNumber = rowNumber;
        this.commenterId = commenterId;
        this.commentStatus = commentStatus;
        this.askedForMessage = askedForMessage;
    }

    /**
     * コンストラクタ。
     * @param activityId I実行番号
     * @param executor 元のExecutor
     * @param rowNumber 行番号
     * @param commenter コメンタ
     * @param commentStatus コメントステータス
     * @param askedForMessage 質問内容
     */
    public AskedForCommenter(long activityId, Account executor, int rowNumber,
            Account commenter, String commentStatus, String askedForMessage) {
        this.activityId = activityId;
        this.rowNumber = rowNumber;
        this.executor = executor;
        this.commenter = commenter;
        // Both accounts must be non-null here, since their ids are read at once to fill executorId
        // and commenterId.
        this.executorId = executor.getId();
        this.commenterId = commenter.getId();
        this.commentStatus = commentStatus;
        this.askedForMessage = askedForMessage;
    }

    /**
     * コメンターを取得する
     * @return 取得した
     */
    public int getCommenterId() {
        return commenterId;
    }

    /**
     * コメンターを設定する
     * @param commenterId 設定したいコメンター
     */
    public void setCommenterId(int commenterId) {
        this.commenterId = commenterId;
    }

    /**
     * コメントステータスを取得する
     * @return 取得成功した
     */
    public String getCommentStatus() {
        return commentStatus;
    }

    /**
     * コメントステータスを設定する
     * @param commentStatus 設定したいコメントステータス
     */
    public void setCommentStatus(String commentStatus) {
        this.commentStatus = commentStatus;
    }

    /**
     * コメント内容 取得する
     * @return 取得成功した
     */
    public String getAskedForMessage() {
        return askedForMessage;
    }

    /**
     * コメント内容 を設定する
     * @param askedForMessage 設定したいコメント内容
     */
    public void setAskedForMessage(String askedForMessage) {
        this.askedForMessage = askedForMessage;
    }

    /**
     * コメンター を取得する
     * @return 取得した
     */
    public Account getCommenter() {
        // Returns the stored Account if one was given; otherwise it looks up commenterId on each
        // call without storing the result, and on failure prints the trace and returns null, so
        // callers must handle null.
        if(commenter != null) {
            return commenter;
        }
        try {
            return Application.getHibikiApplication().getAccountManager().
                getAccountInstance(commenterId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 元のExecutorを取得する
     * @return 取得した
     */
    public Account getExecutor() {
        // Same lookup as getCommenter, but by executorId.
        if(executor != null) {
            return executor;
        }
        try {
            return Application.getHibikiApplication().getAccountManager().
                getAccountInstance(executorId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * コメンター を設定する
     * @param commenter 設定したいコメンター
     */
    public void setCommenter(Account commenter) {
        this.commenter = commenter;
    }


    /**
     * 構造体に変換する
     * @return 実行者の構造体表記
     */
    @Override
    public Map<String, Object> toBean() {
        // Numbers are stored as decimal strings, e.g. activityId 1005 becomes "1005", because
        // fromBean casts each value to String before parsing; Account objects are left out and are
        // looked up from the ids after decoding.
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("activityId", String.valueOf(activityId));
        m.put("executorId", String.valueOf(executorId));
        m.put("rowNumber",  String.valueOf(rowNumber));
        m.put("commenterId", String.valueOf(commenterId));
        m.put("commentStatus",  commentStatus);
        m.put("askedForMessage",  askedForMessage);
        return m;
    }

    /**
     * 構造体から実行者を初期化する。
     * @param bean 構造体表記の実行者
     */
    @Override
    public void fromBean(Map<String, Object> bean) {
        // Keys that are absent or mapped to null keep the current field values; present values
        // must be Strings or the cast throws ClassCastException, and numeric ones must parse or
        // NumberFormatException is thrown partway, with earlier fields already changed.
        if (bean.get("activityId") != null) {
            this.activityId = Long.parseLong((String) bean.get("activityId"));
        }
        if (bean.get("rowNumber") != null) {
            this.rowNumber = Integer.parseInt((String) bean.get("rowNumber"));
        }
        if (bean.get("executorId") != null) {
            this.executorId = Integer.parseInt((String) bean.get("executorId"));
        }
        if (bean.get("commenterId") != null) {
            this.commenterId = Integer.parseInt((String) bean.get("commenterId"));
        }
        if (bean.get("commentStatus") != null) {
            this.commentStatus = (String) bean.get("commentStatus");
        }
        if (bean.get("askedForMessage") != null) {
            this.askedForMessage = (String) bean.get("askedForMessage");
        }
    }

    /**
     * I実行情報IDを取得する
     * @return I実行情報ID
     */
    public long getActivityId() {
        return activityId;
    }

    /**
     * I実行情報IDを設定する
     * @param activityId I実行情報ID
     */
    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }

    /**
     * 回答待機状態のコメンターを取得する
     * @param iactvList I実行IDリスト
     * @return コメンターリスト
     */
    public static List<AskedForCommenter> getWaitingCommenter(List<Long> iactvList) {
        // Stays empty and is returned as such when the query fails with SQLException, which is
        // only logged.
        List<AskedForCommenter> commenters = new ArrayList<>();
        // The commenter filter always uses the account of the current request, not a parameter.
        Account account = SessionValidator.getRequestAccount();

        //WHERE
        StringBuilder builder = new StringBuilder();
        List<Object> binds = new ArrayList<>();
        // The text ends with AND, so makeSQL must append the IACTV_ID condition over iactvList and
        // add its values to binds after the account id, keeping bind order in line with
        // placeholder order.
        builder.append("SELECT * FROM TBL_WF_WORKLIST_COMMENTERS ")
               .append("WHERE  COMMENT_STATUS='").append(COMMENT_STATUS_WAITING).append("' ")
               .append("AND COMMENTER_MID=? ")
               .append(" AND");
        binds.add(account.getId());

        //IN句を設定する
        WhereinClipper.singleton.makeSQL(iactvList, "IACTV_ID", builder, binds);

        // The session is closed in finally whether the query succeeds or fails.
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            commenters =  q.query(builder.toString(), new ResultSetHandler<List<AskedForCommenter>>() {
                @Override
                public List<AskedForCommenter> handle(ResultSet rs) throws SQLException {
                    List<AskedForCommenter> lst = new ArrayList<>();
                    while (rs.next()) {
                        // Only the key and account columns are read; commentStatus keeps its
                        // WAITING default, matching the filter, and askedForMessage stays empty.
                        AskedForCommenter commenter = new AskedForCommenter();

                        commenter.setActivityId(rs.getLong("IACTV_ID"));
                        commenter.setExecutorId(rs.getInt("EXECUTOR_MID"));
                        commenter.setRowNumber(rs.getInt("EXEC_ROWNUM"));
                        commenter.setCommenterId(rs.getInt("COMMENTER_MID"));
                        lst.add(commenter);
                    }
                    return lst;
                }
            }, binds.toArray());
        } catch (SQLException e) {
            log.error("failed to get waiting commenters for activity: " + iactvList.toString(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return commenters;
    }
}
