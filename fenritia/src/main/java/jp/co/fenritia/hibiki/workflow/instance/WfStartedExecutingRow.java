/*
 * Persists one execution record of a started activity in TBL_WF_IEXEC through JPA annotations, and
 * getTableDefinition describes the same columns for building the schema. Accounts are kept as
 * integer ids and turned into Account objects through WfAccountUtil on every read. A list query
 * may leave the comment unloaded, in which case getComment fetches it once by id with a database
 * session it opens and closes itself. getExecutingStandpointTextHistory combines the row number,
 * the type code and either the executor or the proxy source into the standpoint text for the
 * execution date.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import jp.co.fenritia.hibiki.workflow.util.WfAccountUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;

/**
 * One executed row (担当行) of a started activity: who executed it, when, how (the executing type
 * code, e.g. TURNDOWN, REGAIN, SKIP) and, for a proxy, for which principal.
 */
@Entity
@Table(name = WfStartedExecutingRow.ENTITY_TABLENAME)
public class WfStartedExecutingRow implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String ENTITY_TABLENAME = "TBL_WF_IEXEC";

	/**
	 * Ids come from the TBL_WF_IEXEC row of TBL_WF_SEQUENCE, one value per insert since
	 * allocationSize is 1, and stay fixed after insert.
	 */
	@Id
	@TableGenerator(name = "WfStartedExecutingRow_id", pkColumnValue = ENTITY_TABLENAME, table = "TBL_WF_SEQUENCE", pkColumnName = "SEQ_NAME", valueColumnName = "CUR_NUM", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "WfStartedExecutingRow_id")
	@Column(name = "IEXEC_ID", updatable = false)
	private Long id = null;

	/**
	 * Not updatable, so after insert a row cannot be moved to another activity.
	 */
	@ManyToOne
	@JoinColumn(name = "IACTV_ID", updatable = false)
	private WfStartedActivity startedActivity = null;

	/** 担当行の番号 */
	@Basic
	@Column(name = "IEXEC_ROWNUM")
	private Integer rowNumber = 0;

	/** 実行種別のコード */
	@Basic
	@Column(name = "IEXEC_TYPE")
	private String executingTypeCode = null;

	/** 実行者のアカウントID */
	@Basic
	@Column(name = "IEXEC_EXECUTOR")
	private int executor = -1;

	/**
	 * Kept as text rather than a date type; the column holds at most 19 characters.
	 */
	@Basic
	@Column(name = "IEXEC_EXEC_DATE")
	private String execDate = null;

	@Basic
	@Column(name = "IEXEC_COMMENT")
	private String comment = null;

	/** 実行時の付加情報（選んだボタンなど） */
	@Basic
	@Column(name = "IEXEC_DATA")
	private String data = null;

	/** 代理実行のときの代理元のアカウントID */
	@Basic
	@Column(name = "IEXEC_SRC_ACCOUNT")
	private Integer sourceAccount = null;

	public WfStartedExecutingRow() {
	}

	/**
	 * A null executor is stored as -1 and a null source principal as null, which isProxy reads as
	 * not a proxy.
	 */
	public WfStartedExecutingRow(int rowNumber, WfStartedActivity startedActivity, Account executor, String comment,
			String execDate, Account sourcePrincipal, String optionalString, String executingTypeCode) {
		this.rowNumber = rowNumber;
		this.startedActivity = startedActivity;
		this.executor = (executor != null) ? executor.getId() : -1;
		this.comment = comment;
		this.execDate = execDate;
		this.sourceAccount = (sourcePrincipal != null) ? sourcePrincipal.getId() : null;
		this.data = optionalString;
		this.executingTypeCode = executingTypeCode;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public WfStartedActivity getStartedActivity() {
		return startedActivity;
	}

	public void setStartedActivity(WfStartedActivity startedActivity) {
		this.startedActivity = startedActivity;
	}

	public Integer getRowNumber() {
		return rowNumber;
	}

	public void setRowNumber(Integer rowNumber) {
		this.rowNumber = rowNumber;
	}

	public String getExecutingTypeCode() {
		return executingTypeCode;
	}

	public void setExecutingTypeCode(String executingTypeCode) {
		this.executingTypeCode = executingTypeCode;
	}

	/**
	 * Looks the account up again on each call; only the id is held.
	 */
	public Account getExecutor() {
		return WfAccountUtil.getAccountInstance(executor);
	}

	public void setExecutor(int executor) {
		this.executor = executor;
	}

	public String getExecDate() {
		return execDate;
	}

	public void setExecDate(String execDate) {
		this.execDate = execDate;
	}

	/** コメントを読んだかどうか（実行済み一覧の検索はコメントを読まない） */
	private transient boolean commentRead = false;

	/**
	 * The comment; a row that the done list's search built without it reads it from its table
	 * row (tbl_wf_icomment for the COMMENT rows, tbl_wf_iexec for the others).
	 */
	public String getComment() {
		// Loads only when the comment is still null, the row is saved (has an id) and no load was
		// tried; the flag is set before the query, so a null result or a failure is not retried on
		// the next call.
		if (comment == null && id != null && !commentRead) {
			commentRead = true;
			// COMMENT rows read their text from tbl_wf_icomment, matching comment_id against this
			// row's id.
			String sql = "COMMENT".equals(executingTypeCode)
					? "select icomment from tbl_wf_icomment where comment_id = ?"
					: "select iexec_comment from tbl_wf_iexec where iexec_id = ?";
			DatabaseSession db = null;
			try {
				db = Application.getHibikiApplication().getDatabaseSession();
				comment = new DatabaseSessionQueryRunner(db).query(sql, ImprovedScalarHandler.stringHandler, id);
			} catch (Exception e) {
				// Wrapped unchecked so that this getter needs no throws clause.
				throw new RuntimeException(e);
			} finally {
				// The session is opened in this method, so it is closed here whether or not the
				// query succeeded.
				if (db != null) {
					db.close();
				}
			}
		}
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getOptionalString() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/** 代理元（代理実行でなければ null） */
	public Account getSourcePrincipal() {
		// Returns null unless isProxy holds, so a stored source id of 0 or below yields no
		// principal.
		return isProxy() ? WfAccountUtil.getAccountInstance(sourceAccount) : null;
	}

	/**
	 * An id of 0 or below makes the row count as not a proxy.
	 */
	public void setSourceAccount(int sourceAccount) {
		this.sourceAccount = sourceAccount;
	}

	public boolean isProxy() {
		// Only a positive source id counts, so both null and the default of a missing account read
		// as no proxy.
		return sourceAccount != null && sourceAccount > 0;
	}

	/**
	 * The executing standpoint as shown at the execution date, with the names of that date.
	 */
	public String getExecutingStandpointTextHistory() throws Exception {
		ExecutingStandpoint standpoint;
		// COMMENT rows use the comment form with their executor; other rows use the row form and,
		// for a proxy row, show the principal it acted for instead of the executor.
		if ("COMMENT".equals(executingTypeCode)) {
			standpoint = new ExecutingStandpoint(true, getExecutor(), rowNumber);
		} else {
			standpoint = new ExecutingStandpoint(rowNumber, isProxy() ? getSourcePrincipal() : getExecutor(), isProxy());
		}
		return standpoint.getText(execDate);
	}

	/**
	 * Same as {@link #getExecutingStandpointTextHistory()}; the names are looked up through the
	 * request's account history, whatever the caller's database session.
	 */
	public String getExecutingStandpointTextHistory(DatabaseSession dbSession) throws Exception {
		return getExecutingStandpointTextHistory();
	}

	/**
	 * Must match the annotated columns above; IEXEC_COMMENT is a CLOB so long comments fit, and
	 * the two indexes support lookups by activity and row number and by executor and activity.
	 */
	public static TableDefinition getTableDefinition() {
		TableDefinition tbl = new TableDefinition(ENTITY_TABLENAME);
		tbl.addColumn("IEXEC_ID", "NUMBER(20)", false);
		tbl.setPrimaryKey("IEXEC_ID");
		tbl.addColumn("IACTV_ID", "NUMBER(20)", false);
		tbl.addColumn("IEXEC_ROWNUM", "NUMBER(10)", false);
		tbl.addColumn("IEXEC_TYPE", "VARCHAR2(32)", true);
		tbl.addColumn("IEXEC_EXECUTOR", "NUMBER(10)", true);
		tbl.addColumn("IEXEC_EXEC_DATE", "VARCHAR2(19)", true);
		tbl.addColumn("IEXEC_COMMENT", "CLOB", true);
		tbl.addColumn("IEXEC_DATA", "VARCHAR2(2000)", true);
		tbl.addColumn("IEXEC_SRC_ACCOUNT", "NUMBER(10)", true);
		tbl.addIndex(new String[] { "IACTV_ID", "IEXEC_ROWNUM" }, "IDX_WF_IEXEC_1");
		tbl.addIndex(new String[] { "IEXEC_EXECUTOR", "IACTV_ID" }, "IDX_WF_IEXEC_2");
		return tbl;
	}
}
