/*
 * Stores one directed connection from a source activity to a destination, named by key and
 * optionally labelled. Ids come from the TBL_WF_SEQUENCE row named after the entity table and are
 * allocated one at a time. A transient dirty flag is set by the package constructor and by each
 * setter except setId. Together with the endpoints' own dirty state, it tells callers the arrow
 * needs saving. Equality and hashing use source and key, ordering uses key alone, and static
 * methods describe the arrow table and the link table that groups arrows into sets.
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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;

import jp.co.fenritia.insuite.system.rdb.TableDefinition;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.annotations.Immutable;

/**
 * アクティビティ間の接続関係を定義。
 */
@Entity
@Immutable
@Table(name = WfTransitionArrow.ENTITY_TABLENAME)
public class WfTransitionArrow implements Serializable, Comparable<WfTransitionArrow> {

  private static final long serialVersionUID = 3254249119227663994L;
  /** エンティティの名前。 */
  static final String ENTITY_TABLENAME = "TBL_WF_DEF_ARW";

  /** リンクテーブルの名前。 */
  static final String LINK_TABLENAME = "TBL_WF_DEF_PRC_TO_ARW";

  /** id */
  @Id
  @TableGenerator(
      name = "WfTransitionArrow_id",
      pkColumnValue = WfTransitionArrow.ENTITY_TABLENAME,
      table = "TBL_WF_SEQUENCE",
      pkColumnName = "SEQ_NAME",
      valueColumnName = "CUR_NUM",
      allocationSize = 1
      )
  @GeneratedValue(strategy = GenerationType.TABLE, generator = "WfTransitionArrow_id")
  @Column(name = "DEF_ARW_ID")
  private Long id = null;

  /** 始端 */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "DEF_ACTV_ID_SRC")
  private WfActivityDefinition source = null;

  /** 終端 */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "DEF_ACTV_ID_DST")
  private WfActivityDefinition destination = null;

  /** アクティビティ接続の名前 */
  @Basic
  @Column(name = "TRANSITION_KEY")
  private String key = null;

  /**
   * Unlike key, the label takes no part in equality, hashing or ordering.
   */
  @Basic
  @Column(name = "TRANSITION_LABEL")
  private String label = null;

  /**
   * Not persisted: a freshly loaded instance starts clean, and any change through a setter marks
   * it dirty again.
   */
  @Transient
  private boolean dirty = false;

  /**
   * Used when an instance is loaded from the database; a loaded row matches the stored state, so
   * dirty stays false.
   */
  public WfTransitionArrow() {
    super();
    dirty = false;
  }

  /**
   * 
   * @param source アクティビティ接続の始端
   * @param destination アクティビティ接続の終端
   * @param key アクティビティ接続の名前
   */
  WfTransitionArrow(final WfActivityDefinition source, final String key, final WfActivityDefinition destination) {
    // Source is required because equals and hashCode dereference it; destination and key may be
    // null. A new arrow starts dirty because it has not been saved yet.
    super();
    if (source == null) {
      throw new IllegalArgumentException("The source for WfTransitionArrow cannot be null");
    }
    this.source = source;
    this.key = key;
    this.destination = destination;
    dirty = true;
  }

  /**
   * 
   * @return id
   */
  public Long getId() {
    return id;
  }

  /**
   * 
   * @param id
   */
  void setId(Long id) {
    // Unlike the other setters, this leaves dirty unchanged.
    this.id = id;
  }

  /**
   * 
   * @return source
   */
  public WfActivityDefinition getSource() {
    return source;
  }

  /**
   * 
   * @param source
   */
  void setSource(final WfActivityDefinition source) {
    this.source = source;
    makeDirty();
  }

  /**
   * 
   * @return destination
   */
  public WfActivityDefinition getDestination() {
    return destination;
  }

  /**
   * 
   * @param destination
   */
  void setDestination(final WfActivityDefinition destination) {
    this.destination = destination;
    makeDirty();
  }

  /**
   * @return key
   */
  public String getKey() {
    return key;
  }

  /**
   * @param key
   */
  public void setKey(String key) {
    this.key = key;
    makeDirty();
  }

  /**
   * @return label
   */
  public String getLabel() {
    return label;
  }

  /**
   * @param label
   */
  public void setLabel(String label) {
    this.label = label;
    makeDirty();
  }

  /**
   * このインスタンスが更新された（再保存の必要がある）状態にする。
   */
  void makeDirty() {
    dirty = true;
  }

  /**
   * このインスタンスが変更されている(DBに保存済みの情報と異なる)場合、trueを返す
   * 
   * @return このインスタンスが変更されている場合、true
   */
  @Transient
  boolean isDirty() {
    // Because && binds tighter than ||, this is true when the arrow's own flag is set or when
    // either non-null endpoint reports itself dirty. A change to an activity therefore also marks
    // its arrows for saving.
    return dirty || source != null && source.isDirty() || destination != null && destination.isDirty();
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null) {
      return false;
    }
    if (other instanceof WfTransitionArrow) {
      WfTransitionArrow arrow = (WfTransitionArrow)other;
      // Destination and label are ignored: two arrows from the same activity with key "ok" are
      // equal even when they point to different activities. Keys are compared null-safely.
      return source.equals(arrow.source) && ObjectUtils.equals(key, arrow.key);
    }
    else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Matches equals: the sum of the source and key hashes, or the source hash alone when key is
    // null, so equal arrows hash alike.
    return (key != null) ? source.hashCode() + key.hashCode() : source.hashCode();
  }

  public static TableDefinition getTableDefinition() {
    TableDefinition tbl = new TableDefinition(ENTITY_TABLENAME);

    /* ID Column */
    tbl.addColumn("DEF_ARW_ID", "NUMBER(20)", false);
    tbl.setPrimaryKey("DEF_ARW_ID");

    /* Source Activity Definition Id */
    tbl.addColumn("DEF_ACTV_ID_SRC", "NUMBER(20)", false);

    /* Destination Activity Definition Id */
    tbl.addColumn("DEF_ACTV_ID_DST", "NUMBER(20)", false);

    /* ARW Key */
    tbl.addColumn("TRANSITION_KEY", "VARCHAR2(255)", true);

    /* ARW Label */
    tbl.addColumn("TRANSITION_LABEL", "VARCHAR2(255)", true);

    return tbl;
  }

  public static TableDefinition getLinkTableDefinition() {
    TableDefinition tbl = new TableDefinition(LINK_TABLENAME);
    tbl.addColumn("ARW_SET_ID", "NUMBER(20)", false);
    tbl.addColumn("DEF_ARW_ID", "NUMBER(20)", false);
    // The composite key lets an arrow id appear at most once in each arrow set.
    tbl.setPrimaryKey(new String[] { "ARW_SET_ID", "DEF_ARW_ID" });
    tbl.setOrganizationIndex(true);
    return tbl;
  }

  @Override
  public int compareTo(WfTransitionArrow o) {
    // Null keys sort as the empty string, so null and "" tie, and both come before "a".
    String myKey = this.key;
    String aKey = o.key;
    if (myKey == null) {
      myKey = "";
    }
    if (aKey == null) {
      aKey = "";
    }
    // Source is ignored, so arrows that equals treats as different can still compare as 0 when
    // their keys match.
    return myKey.compareTo(aKey);
  }

}
