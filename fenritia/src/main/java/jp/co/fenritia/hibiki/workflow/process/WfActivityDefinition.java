/*
 * Maps one activity-definition row in TBL_WF_DEF_ACTV. Its type-specific settings are kept as text
 * in ACTV_DATA, turned into an INDIVIDUAL object on first access through
 * WfIndividualActivityUtil.create, and written back into the text by prepareToHibernate before
 * saving. A transient dirty flag records changes made through the constructor, the setters and
 * clone. Static helpers describe the table and the link table that arranges activities into
 * ordered sets.
 */
package jp.co.fenritia.hibiki.workflow.process;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;

import jp.co.fenritia.hibiki.workflow.instance.WfActivity_End;
import jp.co.fenritia.hibiki.workflow.instance.WfActivity_Start;
import jp.co.fenritia.hibiki.workflow.util.IdLinkListDAO;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.utils.SqlUtil;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.annotations.Immutable;

/**
 * 活動定義。
 */
@Entity
@Immutable
@Table(name = "TBL_WF_DEF_ACTV")
public class WfActivityDefinition<INDIVIDUAL extends WfIndividualActivity> implements Serializable {
    private static final long serialVersionUID = 8259558446870448022L;

    public static final String ENTITY_TABLENAME = "TBL_WF_DEF_ACTV";

    static final String LINK_TABLENAME = "TBL_WF_DEF_PRC_TO_ACTV";

    /**
     * Ids come from the TBL_WF_SEQUENCE row named after this table; an allocationSize of 1 means
     * every insert reserves exactly one number.
     */
    @Id
    @TableGenerator(name = "WfActivityDefinition_id", pkColumnValue = ENTITY_TABLENAME, table = "TBL_WF_SEQUENCE", pkColumnName = "SEQ_NAME", valueColumnName = "CUR_NUM", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "WfActivityDefinition_id")
    @Column(name = "DEF_ACTV_ID")
    private Long id = null;

    @Basic
    @Column(name = "ACTV_TITLE")
    private String title = null;

    @Basic
    @Column(name = "ACTV_MEMO")
    private String memo = null;

    @Basic
    @Column(name = "ACTV_TYPE")
    private String typeCode = null;

    /**
     * Not persisted; built from dataString on first call to getIndividualActivity.
     */
    @Transient
    private INDIVIDUAL individualActivity = null;

    @Basic(fetch = FetchType.LAZY)
    @Column(name = "ACTV_DATA")
    private String dataString = null;

    /**
     * Not persisted, so an instance loaded by Hibernate through the no-argument constructor starts
     * clean.
     */
    @Transient
    private boolean dirty = false;

    public WfActivityDefinition() {
        dirty = false;
    }

    /**
     * A newly created definition stores the class name of its type as typeCode and starts dirty.
     */
    public WfActivityDefinition(Long id, Class<INDIVIDUAL> type) {
        this.id = id;
        this.typeCode = type.getName();
        dirty = true;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Only setTitle skips an unchanged value; setMemo and setTypeCode mark the definition
        // dirty on every call, and setDataString never does.
        if (ObjectUtils.equals(this.title, title)) {
            return;
        }
        this.title = title;
        makeDirty();
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
        makeDirty();
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
        makeDirty();
    }

    String getDataString() {
        return dataString;
    }

    public void setDataString(String dataString) {
        // An individualActivity that already exists is not rebuilt, and prepareToHibernate later
        // overwrites this value from it.
        this.dataString = dataString;
    }

    void prepareToHibernate() {
        // If the individual object was never created, dataString keeps the text as loaded; on
        // MySQL the text first passes through SqlUtil.replaceSupplementary.
        if (individualActivity != null) {
            if (SqlUtil.isMySQL()) {
                dataString = SqlUtil.replaceSupplementary(individualActivity.getDataString());
            } else {
                dataString = individualActivity.getDataString();
            }
        }
    }

    /**
     * サブクラス別のデータ。
     *
     * @return サブクラス別のデータ
     */
    @Transient
    public INDIVIDUAL getIndividualActivity() {
        // Built only once; checked failures are wrapped with the type code in the message, while
        // unchecked ones propagate unchanged.
        if (individualActivity == null) {
            try {
                individualActivity = (INDIVIDUAL)WfIndividualActivityUtil.create(this);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException("failed to create individual activity instance for " + getTypeCode(), e);
            }
        }
        return individualActivity;
    }

    @Transient
    public boolean isStartActivity() {
        // The start and end tests compare typeCode with the class names of WfActivity_Start and
        // WfActivity_End.
        return WfActivity_Start.class.getName().equals(typeCode);
    }

    @Transient
    public boolean isEndActivity() {
        return WfActivity_End.class.getName().equals(typeCode);
    }

    void makeDirty() {
        dirty = true;
    }

    @Transient
    boolean isDirty() {
        return dirty;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null) {
            return false;
        }

        if (other instanceof WfActivityDefinition) {
            WfActivityDefinition<?> activity = (WfActivityDefinition<?>)other;
            // Equality and hashCode depend only on the id, so both require an assigned, non-null
            // id.
            return getId().equals(activity.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        String str = "WfActivityDefinition{id=" + id + ",typeCode=" + typeCode + ",individual=" + individualActivity
                + ",dataString=" + dataString + "}";
        return str;
    }

    public String toShortString() {
        String str = "WfActivityDefinition{id=" + id + ",typeCode=" + typeCode + "}";
        return str;
    }

    /**
     * テーブル定義
     *
     * @return テーブル定義
     */
    public static TableDefinition getTableDefinition() {
        // Title and type are required columns; memo and the CLOB data may be null.
        TableDefinition tbl = new TableDefinition(ENTITY_TABLENAME);
        tbl.addColumn("DEF_ACTV_ID", "NUMBER(20)", false);
        tbl.setPrimaryKey("DEF_ACTV_ID");
        tbl.addColumn("ACTV_TYPE", "VARCHAR2(255)", false);
        tbl.addColumn("ACTV_TITLE", "VARCHAR2(255)", false);
        tbl.addColumn("ACTV_MEMO", "VARCHAR2(4000)", true);
        tbl.addColumn("ACTV_DATA", "CLOB", true);
        return tbl;
    }

    public static TableDefinition getLinkTableDefinition() {
        return getLinkSetDAO().getTableDefinition();
    }

    public static IdLinkListDAO<Long> getLinkSetDAO() {
        // Each link row places DEF_ACTV_ID at position ACTV_POS within set ACTV_SET_ID, giving an
        // ordered list of activities per set.
        return new IdLinkListDAO<Long>(LINK_TABLENAME, "ACTV_SET_ID", "ACTV_POS", "DEF_ACTV_ID", "wf_process_no");
    }

    @Override
    public WfActivityDefinition<? extends WfIndividualActivity> clone() {
        // The copy has no id and takes its data from this definition's current individual object,
        // so unsaved edits are carried over; calling getIndividualActivity here can also create
        // that object on the source.
        WfActivityDefinition<? extends WfIndividualActivity> activity = new WfActivityDefinition<WfIndividualActivity>();
        activity.setTitle(title);
        activity.setMemo(memo);
        activity.setTypeCode(typeCode);
        INDIVIDUAL individual = getIndividualActivity();
        activity.setDataString(individual.getDataString());
        activity.getIndividualActivity(); // individualActivity をここで生成しておく
        // Set explicitly so that the copy counts as new regardless of what the setters did.
        activity.dirty = true;
        return activity;
    }
}
