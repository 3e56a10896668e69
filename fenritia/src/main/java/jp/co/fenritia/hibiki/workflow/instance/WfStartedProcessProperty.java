/*
 * Maps a single name/value property of a started process to a row of TBL_WF_IPRC_PROPERTY through
 * JPA. Each row points to its owning WfStartedProcess through IPRC_ID. A short value goes in VALUE
 * and a long one in the CLOB column LONG_VALUE. IDs are drawn one at a time from the shared
 * TBL_WF_SEQUENCE table. getTableDefinition builds a hand-written description of the same table,
 * and it has to be kept in step with the annotations.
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

import jp.co.fenritia.insuite.system.rdb.TableDefinition;

/**
 * 開始プロセスプロパティ
 */
@Entity
@Table(name = WfStartedProcessProperty.ENTITY_TABLENAME)
public class WfStartedProcessProperty implements Serializable {
	/** serialVersionUID */
	private static final long serialVersionUID = 1L;
	public static final String ENTITY_TABLENAME = "TBL_WF_IPRC_PROPERTY";

	/** ID */
	@Id
	@TableGenerator(name = "WfStartedProcessProperty_id", pkColumnValue = ENTITY_TABLENAME, table = "TBL_WF_SEQUENCE", pkColumnName = "SEQ_NAME", valueColumnName = "CUR_NUM", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "WfStartedProcessProperty_id")
	@Column(name = "ID", updatable = false)
	private Long id = null;

	/** 開始プロセス */
	@ManyToOne
	@JoinColumn(name = "IPRC_ID")
	private WfStartedProcess startedProcess = null;

	/** name */
	@Basic
	@Column(name = "NAME")
	private String name;

	/** value */
	@Basic
	@Column(name = "VALUE")
	private String value;

	/** longValue */
	@Basic
	@Column(name = "LONG_VALUE")
	private String longValue;

	/** constructor: empty */
	public WfStartedProcessProperty() {
	}

	/** constructor */
	public WfStartedProcessProperty(WfStartedProcess startedProcess) {
		// Sets only the owning process; name, value, longValue and id stay null until they are set
		// or the ID generator assigns one on persist.
		this.startedProcess = startedProcess;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLongValue() {
		return this.longValue;
	}

	public void setLongValue(String longValue) {
		this.longValue = longValue;
	}

	/* (非 Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Leaves out id and the owning process, so the text is the same before and after the
		// entity is persisted.
		return String.format("name:%s, value:%s, longValue:%s", name, value, longValue);
	}

	/**
	 * @return startedProcess
	 */
	public WfStartedProcess getStartedProcess() {
		return startedProcess;
	}

	/**
	 * @param startedProcess セットする startedProcess
	 */
	public void setStartedProcess(WfStartedProcess startedProcess) {
		this.startedProcess = startedProcess;
	}

	/**
	 * @return id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id セットする id
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * テーブル定義を取得する
	 *
	 * @return テーブル定義
	 */
	public static TableDefinition getTableDefinition() {
		// Must match the JPA mapping above by hand: the same table name, and one column for each
		// mapped field (ID, IPRC_ID, NAME, VALUE, LONG_VALUE).
		final TableDefinition tbl = new TableDefinition(ENTITY_TABLENAME);

		// The third argument is false for ID, IPRC_ID and NAME and true for VALUE and LONG_VALUE.
		tbl.addColumn("ID", "NUMBER(18)", false);
		tbl.addColumn("IPRC_ID", "NUMBER(18)", false);
		tbl.addColumn("NAME", "VARCHAR2(480)", false);
		tbl.addColumn("VALUE", "VARCHAR2(480)", true);
		// Only VALUE (VARCHAR2(480)) is indexed below; LONG_VALUE is a CLOB and is not part of any
		// index.
		tbl.addColumn("LONG_VALUE", "CLOB", true);
		tbl.setPrimaryKey("ID");
		// The first index starts with IPRC_ID, for looking up a process's properties by name and
		// value. The second index covers name and value searches across all processes.
		tbl.addIndex(new String[] { "IPRC_ID", "NAME", "VALUE" }, "IDX_TBL_WF_IPRC_PROPERTY_1");
		tbl.addIndex(new String[] { "NAME", "VALUE" }, "IDX_TBL_WF_IPRC_PROPERTY_2");

		return tbl;
	}

}
