/*
 * Persists one running or ended process in TBL_WF_IPRC, linked to its process definition, with its
 * status stored by enum name and its start and end dates as text. The comment, the date limit and
 * the priority are not columns but entries of the properties map, keyed by name and saved or
 * deleted with the process through the Hibernate cascade. Getters for these read the map and give
 * null or NORMAL when an entry is absent; setters create an entry through getOrCreateProperty or
 * remove it. The make methods set the final status and the end date together.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import jp.co.fenritia.hibiki.api.workflow.ProcessPriority;
import jp.co.fenritia.hibiki.soap.workflow.ProcessStatus;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.util.WfAccountUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.hibernate.annotations.Cascade;

/**
 * A started process (process instance). The comment, the date limit and a priority other than
 * NORMAL are kept as properties (TBL_WF_IPRC_PROPERTY) named comment, dateLimit (yyyy-MM-dd) and
 * priority.
 */
@Entity
@Table(name = WfStartedProcess.ENTITY_TABLENAME)
public class WfStartedProcess implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String ENTITY_TABLENAME = "TBL_WF_IPRC";

	/**
	 * These names are stored in the property rows, so renaming one leaves existing rows unread.
	 */
	private static final String PROP_COMMENT = "comment";
	private static final String PROP_DATE_LIMIT = "dateLimit";
	private static final String PROP_PRIORITY = "priority";

	/**
	 * Stored by name in IPRC_STATUS.
	 */
	public enum StartedProcessStatus {

		/** 実行中 */
		WORKING,

		/** 完了 */
		FINISHED,

		/** 中止 */
		ABORTED,

		/** エラー */
		BROKEN;

		/**
		 * 同名の SOAP API 用 ProcessStatus に変換する。
		 */
		public ProcessStatus getProcessStatus() {
			// Needs a ProcessStatus constant of each same name; a missing one makes valueOf throw
			// IllegalArgumentException.
			return ProcessStatus.valueOf(name());
		}
	}

	/**
	 * Ids come from the TBL_WF_IPRC row of TBL_WF_SEQUENCE, one value per insert since
	 * allocationSize is 1.
	 */
	@Id
	@TableGenerator(name = "WfStartedProcess_id", pkColumnValue = ENTITY_TABLENAME, table = "TBL_WF_SEQUENCE", pkColumnName = "SEQ_NAME", valueColumnName = "CUR_NUM", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "WfStartedProcess_id")
	@Column(name = "IPRC_ID", updatable = false)
	private Long id = null;

	/** プロセス定義 */
	@ManyToOne
	@JoinColumn(name = "DEF_PRC_ID", updatable = false)
	private WfProcessDefinition processDefinition = null;

	/** タイトル */
	@Basic
	@Column(name = "IPRC_TITLE")
	private String title = null;

	/** ステータス */
	@Enumerated(EnumType.STRING)
	@Column(name = "IPRC_STATUS")
	private StartedProcessStatus status = StartedProcessStatus.WORKING;

	/** 申請者のアカウントID */
	@Basic
	@Column(name = "IPRC_STARTER")
	private int starter = -1;

	/**
	 * Dates are kept as text; the columns hold at most 19 characters, and END_DATE stays null
	 * while the process runs.
	 */
	@Basic
	@Column(name = "START_DATE")
	private String startDate = null;

	@Basic
	@Column(name = "END_DATE")
	private String endDate = null;

	/** プロパティ（名前がキー） */
	@OneToMany(mappedBy = "startedProcess", fetch = FetchType.EAGER)
	// read by a second select: joined into a query of activities, each property would repeat every activity
	@org.hibernate.annotations.Fetch(org.hibernate.annotations.FetchMode.SELECT)
	@Cascade({ org.hibernate.annotations.CascadeType.SAVE_UPDATE, org.hibernate.annotations.CascadeType.DELETE_ORPHAN })
	@MapKey(name = "name")
	private Map<String, WfStartedProcessProperty> properties = new HashMap<String, WfStartedProcessProperty>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public WfProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(WfProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public StartedProcessStatus getStatus() {
		return status;
	}

	public void setStatus(StartedProcessStatus status) {
		this.status = status;
	}

	/**
	 * Holds -1 until a starter is set, and the account is looked up again on each call.
	 */
	public Account getStarter() {
		return WfAccountUtil.getAccountInstance(starter);
	}

	public void setStarter(Account starter) {
		// The starter must not be null, since its id is read at once.
		this.starter = starter.getId();
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getComment() {
		WfStartedProcessProperty p = properties.get(PROP_COMMENT);
		// The comment uses the long value of its property, while the date limit and priority use
		// the short value.
		return (p != null) ? p.getLongValue() : null;
	}

	public void setComment(String comment) {
		getOrCreateProperty(PROP_COMMENT).setLongValue(comment);
	}

	/** 期限（無ければ null） */
	public LocalDate getDateLimit() {
		WfStartedProcessProperty p = properties.get(PROP_DATE_LIMIT);
		// The property text is parsed back with the same DateUtil that writes it in setDateLimit.
		return (p != null) ? DateUtil.parseLocalDate(p.getValue()) : null;
	}

	public void setDateLimit(LocalDate dateLimit) {
		if (dateLimit == null) {
			// Removing the entry lets the DELETE_ORPHAN cascade delete its row on flush, so no
			// empty date is kept.
			properties.remove(PROP_DATE_LIMIT);
		} else {
			getOrCreateProperty(PROP_DATE_LIMIT).setValue(DateUtil.serializeLocalDate(dateLimit));
		}
	}

	/** 優先度（プロパティが無ければ NORMAL） */
	public ProcessPriority getPriority() {
		WfStartedProcessProperty p = properties.get(PROP_PRIORITY);
		// The priority is stored as its integer as text, for example "2", and read back through
		// valueOf(2); with no entry the process counts as NORMAL.
		return (p != null) ? ProcessPriority.valueOf(Integer.parseInt(p.getValue())) : ProcessPriority.NORMAL;
	}

	public void setPriority(ProcessPriority priority) {
		// NORMAL is never stored: null or NORMAL removes the entry, and getPriority reads the
		// missing entry as NORMAL.
		if (priority == null || priority.isNormal()) {
			properties.remove(PROP_PRIORITY);
		} else {
			getOrCreateProperty(PROP_PRIORITY).setValue(String.valueOf(priority.getValue()));
		}
	}

	/**
	 * Attaches a property read apart from this process.
	 */
	public void addProperty(WfStartedProcessProperty property) {
		// The back reference is set before the put because the mapping is mappedBy startedProcess,
		// so the property side holds the link; a property of the same name replaces the earlier
		// entry.
		property.setStartedProcess(this);
		properties.put(property.getName(), property);
	}

	private WfStartedProcessProperty getOrCreateProperty(String name) {
		WfStartedProcessProperty p = properties.get(name);
		if (p == null) {
			// A new property is linked to this process at once and is saved with it through the
			// SAVE_UPDATE cascade.
			p = new WfStartedProcessProperty(this);
			p.setName(name);
			properties.put(name, p);
		}
		return p;
	}

	/**
	 * Status and end date change together, so an ended process always has its end date;
	 * makeAborted and makeBroken follow the same rule.
	 */
	public void makeFinished(String endDate) {
		this.status = StartedProcessStatus.FINISHED;
		this.endDate = endDate;
	}

	public void makeAborted(String endDate) {
		this.status = StartedProcessStatus.ABORTED;
		this.endDate = endDate;
	}

	public void makeBroken(String endDate) {
		this.status = StartedProcessStatus.BROKEN;
		this.endDate = endDate;
	}

	/**
	 * Must match the annotated columns above; only TITLE and END_DATE may be null.
	 */
	public static TableDefinition getTableDefinition() {
		TableDefinition tbl = new TableDefinition(ENTITY_TABLENAME);
		tbl.addColumn("IPRC_ID", "NUMBER(20)", false);
		tbl.setPrimaryKey("IPRC_ID");
		tbl.addColumn("DEF_PRC_ID", "NUMBER(20)", false);
		tbl.addColumn("IPRC_TITLE", "VARCHAR2(255)", true);
		// Holds the enum name; the longest, FINISHED, uses 8 of the 10 characters.
		tbl.addColumn("IPRC_STATUS", "VARCHAR2(10)", false);
		tbl.addColumn("IPRC_STARTER", "NUMBER(10)", false);
		tbl.addColumn("START_DATE", "VARCHAR2(19)", false);
		tbl.addColumn("END_DATE", "VARCHAR2(19)", true);
		// The indexes support lookups by status, by starter and status, and by process definition.
		tbl.addIndex(new String[] { "IPRC_STATUS", "IPRC_ID" }, "IDX_WF_IPRC_1");
		tbl.addIndex(new String[] { "IPRC_STARTER", "IPRC_STATUS" }, "IDX_WF_IPRC_2");
		tbl.addIndex(new String[] { "DEF_PRC_ID" }, "IDX_WF_IPRC_3");
		return tbl;
	}
}
