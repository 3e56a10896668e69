/*
 * Maps one ask or answer comment on a workflow activity row to a row of TBL_WF_ICOMMENT through
 * JPA, and also describes that same table for creation through getWorklistCommentInfoTable. Each
 * entry ties the activity id, the processing row number and the commenter's account id to the
 * comment text, a type that the constants give as ASK or ANSWER, and a date held as a string. The
 * class is marked Hibernate @Immutable, so setter changes on a loaded instance are not written
 * back; new comments come in through the public constructor. The commenter's Account is not held
 * but looked up on demand from its id.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;

import org.hibernate.annotations.Immutable;

/**
 * コメントを管理するテーブル
 */
@Entity
@Immutable
@Table(name = "TBL_WF_ICOMMENT")
public class AskedForCommentInfo {

    /**
     * コメント質問
     */
    public static final String COMMENT_TYPE_ASK = "ASK";

    /**
     * コメント回答
     */
    public static final String COMMENT_TYPE_ANSWER = "ANSWER";


    /**
     * コメントID
     */
    @Id
    @TableGenerator(name = "WfStartedExecutingRow_id", pkColumnValue = "TBL_WF_IEXEC", table = "TBL_WF_SEQUENCE",
            pkColumnName = "SEQ_NAME", valueColumnName = "CUR_NUM", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "WfStartedExecutingRow_id")
    @Column(name = "COMMENT_ID", updatable = false)
    private Long id = 0L;

    /**
     * The id starts at 0 and is replaced on persist by the table generator, which reads and
     * advances CUR_NUM in the TBL_WF_SEQUENCE row whose SEQ_NAME is TBL_WF_IEXEC, taking one value
     * per insert since allocationSize is 1.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * プロセス処理Id
     */
    @Basic
    @Column(name = "IACTV_ID")
    private long activityId = 0;

    /**
     * 処理中の行番号
     */
    @Basic
    @Column(name = "IEXEC_ROWNUM")
    private int rowNumber = 0;

    /**
     * コメンタ
     */
    @Basic
    @Column(name = "ICOMMENTER")
    private int commenterId = 0;

    /**
     * コメント
     */
    @Basic
    @Column(name = "ICOMMENT")
    private String comment = "";

    /**
     * コメンタイプ
     */
    @Basic
    @Column(name = "ICOMMENT_TYPE")
    private String commentType = "";

    /**
     * コメントする時間
     */
    @Basic
    @Column(name = "ICOMMENT_DATE")
    private String commentDate = "";


    /**
     * コメントテーブル名
     */
    public static final String COMMENT_INFO_TABLENAME = "TBL_WF_ICOMMENT";

    /**
     * デフォルトコンストラクタ
     */
    protected AskedForCommentInfo() { }

    /**
     * コンストラクタ
     *
     * @param activityId
     * @param rowNumber
     * @param commenterId
     * @param comment
     * @param commentType
     * @param commentDate
     */
    public AskedForCommentInfo(long activityId, int rowNumber, int commenterId,
            String comment, String commentType, String commentDate) {
        // The id is not set here; the generator assigns it when the entity is persisted.
        this.activityId = activityId;
        this.rowNumber = rowNumber;
        this.commenterId = commenterId;
        this.comment = comment;
        this.commentType = commentType;
        this.commentDate = commentDate;
    }


    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    public String getCommentType() {
        return commentType;
    }

    public void setCommentType(String commentType) {
        this.commentType = commentType;
    }

    /**
     * I実行番号を取得する
     * @return
     */
    public long getActivityId() {
        return activityId;
    }

    /**
     * I実行番号を設定する
     * @param activityId
     */
    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }


    /**
     * コメンタIDを取得する
     * @return
     */
    public int getCommenterId() {
        return commenterId;
    }
    /**
     * コメンタIDを設定する
     * @param commenterId
     */
    public void setCommenterId(int commenterId) {
        this.commenterId = commenterId;
    }

    /**
     * コメントを取得する
     * @return
     */
    public String getComment() {
        // ICOMMENT is the only nullable column in the table definition below, so a null is handed
        // to callers as an empty string.
        return comment == null ? "" : comment;
    }

    /**
     * コメントを設定する
     * @param comment
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * コメントを投稿する時間を取得する
     * @return
     */
    public String getCommentDate() {
        return commentDate;
    }

    /**
     * コメントを投稿する時間を設定する
     * @param commentDate
     */
    public void setCommentDate(String commentDate) {
        this.commentDate = commentDate;
    }

    /**
     * コメンタのAccountオブジェクトを取得する
     * @return
     * @throws Exception
     */
    public Account getCommenter() throws Exception {
        // The account is looked up by commenterId on every call with no caching, and any exception
        // from the account manager reaches the caller.
        return Application.getHibikiApplication().getAccountManager().
            getAccountInstance(commenterId);
    }


    public static TableDefinition getWorklistCommentInfoTable() {
        TableDefinition tbl = new TableDefinition(COMMENT_INFO_TABLENAME);
        tbl.addColumn("COMMENT_ID", "NUMBER(20)", false);
        tbl.setPrimaryKey("COMMENT_ID");
        tbl.addColumn("IACTV_ID", "NUMBER(20)", false);
        tbl.addColumn("IEXEC_ROWNUM", "NUMBER(20)", false);
        tbl.addColumn("ICOMMENTER", "NUMBER(10)", false);
        tbl.addColumn("ICOMMENT", "CLOB", true);
        tbl.addColumn("ICOMMENT_TYPE", "VARCHAR2(10)", false);
        tbl.addColumn("ICOMMENT_DATE", "VARCHAR2(19)", false);
        // The first index serves lookups by activity, the second by type and commenter, and the
        // third covers every column except ICOMMENT.
        tbl.addIndex("IACTV_ID", "ICOMMENT_IACTVID");
        tbl.addIndex(new String[] { "ICOMMENT_TYPE", "ICOMMENTER" },
                "IDX_WF_ICOMMENT_1");
        tbl.addIndex(new String[] { "ICOMMENT_TYPE", "IACTV_ID", "IEXEC_ROWNUM", "ICOMMENTER",
                "COMMENT_ID", "ICOMMENT_DATE" }, "IDX_WF_ICOMMENT_2");

        return tbl;
    }
}
