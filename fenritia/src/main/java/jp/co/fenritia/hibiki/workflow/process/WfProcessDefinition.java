/*
 * Maps one row of TBL_WF_DEF_PRC to a Hibernate entity for a workflow process definition: its
 * process number and revision, revision and open status, titles, audit fields, open and close
 * dates, and the ids of the activity, arrow, process-variable and account sets tied to it. The id
 * comes from a shared sequence table, and an optimistic-lock counter guards concurrent updates.
 * Equality and hashing rest on the id alone. getTableDefinition describes a matching table, with
 * wider boolean columns under H2, and main uses it to create the table before saving and querying
 * through a Hibernate session.
 */
package jp.co.fenritia.hibiki.workflow.process;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Version;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.util.WfAccountUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Type;
import org.hibernate.criterion.Restrictions;

/**
 * Class which contains information about processes.
 */
@Entity
@Table(name=WfProcessDefinition.ENTITY_TABLENAME)
public class WfProcessDefinition implements Serializable
{
  /** Entity name of WfProcessDefinition. */
  public static final String ENTITY_TABLENAME = "TBL_WF_DEF_PRC";
  /** Sequence name of the process number. */
  public static final String SEQ_PROCESS_NO = "wf_process_no";
  public static final Long ENTITY_SET_IS_DIRTY = -1L;

  /**
   * The id is drawn from the TBL_WF_SEQUENCE row whose SEQ_NAME equals ENTITY_TABLENAME, advancing
   * CUR_NUM by one per insert because allocationSize is 1; it stays null until the entity is first
   * saved and is never rewritten afterwards.
   */
  @Id
  @TableGenerator(
      name = "WfProcessDefinition_id",
      pkColumnValue = ENTITY_TABLENAME,
      table = "TBL_WF_SEQUENCE",
      pkColumnName = "SEQ_NAME",
      valueColumnName = "CUR_NUM",
      allocationSize = 1)
    @GeneratedValue(
      strategy = GenerationType.TABLE,
      generator = "WfProcessDefinition_id")
    @Column(name = "DEF_PRC_ID", updatable = false)
  private Long id = null;

  /**
   * Not updatable, so the number must be set before the first save; a later setNumber changes the
   * object but not the stored row.
   */
  @Basic
  @Column(name = "PRC_NO", updatable = false)
  private int number = 0;

  /**
   * Also fixed at insert time; setRevision is package-private, so only code in this package can
   * choose the revision.
   */
  @Basic
  @Column(name = "PRC_REV", updatable = false)
  private int revision = 0;

  /**
   * Stored as the constant's name, so renaming a RevisionStatus constant leaves existing rows
   * unreadable; the longest name, DELETED, fits the VARCHAR2(10) column built below. New objects
   * start as DRAFT.
   */
  @Enumerated(javax.persistence.EnumType.STRING)
  @Column(name = "PRC_REV_STATUS")
  private RevisionStatus revisionStatus = RevisionStatus.DRAFT;

  /**
   * Stored by name like revisionStatus; OPENED and CLOSED fit the VARCHAR2(8) column, and new
   * objects start CLOSED.
   */
  @Enumerated(javax.persistence.EnumType.STRING)
  @Column(name = "PRC_OPEN_STATUS")
  private OpenStatus openStatus = OpenStatus.CLOSED;

  /**
   * The true_false type writes the flag as a single T or F character, which is why the column is
   * CHAR(1) in getTableDefinition; both isSendMessage and the deprecated isSendMail read this one
   * field.
   */
  @Basic
  @Column(name = "PRC_SEND_MAIL")
  @Type(type = "true_false")
  private boolean sendMail = false;

  @Basic
  @Column(name = "PRC_TITLE")
  private String title = null;

  @Basic
  @Column(name = "PRC_PHONETIC_TITLE")
  private String phoneticTitle = null;

  @Basic
  @Column(name = "PRC_MEMO")
  private String memo = null;

  /**
   * Holds the int that getRegMidAccount passes to WfAccountUtil.getAccountInstance; updMid is
   * resolved the same way.
   */
  @Basic
  @Column(name = "REG_MID")
  private int regMid = 0;

  /**
   * Like the id, the registration date is written only on insert and is ignored by later updates.
   */
  @Basic
  @Column(name = "REG_DATE", updatable = false)
  private String regDate = null;

  @Basic
  @Column(name = "UPD_MID")
  private int updMid = 0;

  /**
   * All date fields here are plain text; the columns are VARCHAR2(19), sized for timestamps
   * written like the ones main sets.
   */
  @Basic
  @Column(name = "UPD_DATE")
  private String updDate = null;

  @Basic
  @Column(name = "PRC_OPEN_DATE")
  private String openDate = null;

  @Basic
  @Column(name = "PRC_CLOSE_DATE")
  private String closeDate = null;

  @Basic
  @Column(name = "PRC_USED")
  private boolean used = false;

  /**
   * These four set ids are nullable and their getters are package-private, so only classes in this
   * package read them.
   */
  @Basic
  @Column(name = "ACTV_SET_ID")
  private Long activitySetId = null;

  @Basic
  @Column(name = "ARW_SET_ID")
  private Long arrowSetId = null;

  @Basic
  @Column(name = "PVAR_SET_ID")
  private Long pVarSetId = null;

  @Basic
  @Column(name = "ACCOUNT_SET_ID")
  private Long accountSetId = null;

  /**
   * Optimistic Lock Version number.
   * Hibernate increments the value when it updates the record.
   */
  @Version
  @Column(name = "OPT_LOCK")
  int optimisticLock;

  /** This value contains SMD information. */
  @OneToOne(cascade=CascadeType.ALL, fetch=FetchType.LAZY)
  @PrimaryKeyJoinColumn
  @JoinColumn(name = "DEF_PRC_ID", insertable=false, updatable=false)
  private WfProcessDefinitionSmartDB binderInfo;

  /**
   * Revision state of a process definition.
   */
  public enum RevisionStatus { OLD, LATEST, DRAFT, DELETED }

  /**
   * Whether the process definition is open or closed; stored by constant name.
   */
  public enum OpenStatus { OPENED, CLOSED }

  /** Serializer version. */
  private static final long serialVersionUID = -5887607320312523026L;

//-------------------------------------------------------------------------------------
// method for Property below.
//-------------------------------------------------------------------------------------
public Long getId() { return this.id; }
public void setId(Long id) { this.id = id; }

public WfProcessDefinitionSmartDB getBinderInfo() { return this.binderInfo; }
public void setBinderInfo(WfProcessDefinitionSmartDB binderInfo) { this.binderInfo = binderInfo; }

public int getNumber() { return this.number; }
public void setNumber(int number) { this.number = number; }

public int getRevision() { return this.revision; }
void setRevision(int revision) { this.revision = revision; }

public RevisionStatus getRevisionStatus() { return this.revisionStatus; }
public void setRevisionStatus(RevisionStatus revisionStatus) { this.revisionStatus = revisionStatus; }

public OpenStatus getOpenStatus() { return this.openStatus; }
public void setOpenStatus(OpenStatus openStatus) { this.openStatus = openStatus; }

/**
 * Same field as the deprecated isSendMail/setSendMail pair, so both pairs always agree.
 */
public boolean isSendMessage() { return this.sendMail; }
public void setSendMessage(boolean sendMessage) { this.sendMail = sendMessage; }

/**
 * メールを送るかどうかのフラグ。
 * @return 通知メールを送るならtrue。
 */
@Deprecated
public boolean isSendMail() { return this.sendMail; }

/**
 * 通知メールを送るかどうかのフラグを設定する。
 * @param sendMail 通知メールを送るならtrueを設定。
 */
@Deprecated
public void setSendMail(boolean sendMail) { this.sendMail = sendMail; }

public String getTitle() { return this.title; }
public void setTitle(String title) { this.title = title; }

public String getPhoneticTitle() { return phoneticTitle; }
public void setPhoneticTitle(String phoneticTitle) { this.phoneticTitle = phoneticTitle; }

public String getMemo() { return this.memo; }
public void setMemo(String memo) { this.memo = memo; }

public int getRegMid() { return this.regMid; }
/**
 * Resolves the account on every call; nothing is cached on the entity.
 */
public Account getRegMidAccount() {
  return WfAccountUtil.getAccountInstance(regMid);
}
public void setRegMid(int regMid) { this.regMid = regMid; }

public String getRegDate() { return this.regDate; }
public void setRegDate(String regDate) { this.regDate = regDate; }

public int getUpdMid() { return this.updMid; }
public Account getUpdMidAccount() {
  return WfAccountUtil.getAccountInstance(updMid);
}
public void setUpdMid(int updMid) { this.updMid = updMid; }

public String getUpdDate() { return this.updDate; }
public void setUpdDate(String updDate) { this.updDate = updDate; }

public String getOpenDate() { return this.openDate; }
public void setOpenDate(String openDate) { this.openDate = openDate; }

public String getCloseDate() { return this.closeDate; }
public void setCloseDate(String closeDate) { this.closeDate = closeDate; }

public boolean isUsed() { return this.used; }
void setUsed(boolean used) { this.used = used; }

Long getActivitySetId() { return this.activitySetId; }
public void setActivitySetId(Long activitySetId) { this.activitySetId = activitySetId; }

Long getArrowSetId() { return this.arrowSetId; }
void setArrowSetId(Long arrowSetId) { this.arrowSetId = arrowSetId; }

Long getPVarSetId() { return this.pVarSetId; }
public void setPVarSetId(Long varSetId) { this.pVarSetId = varSetId; }

Long getAccountSetId() { return this.accountSetId; }
public void setAccountSetId(Long varSetId) { this.accountSetId = varSetId; }

//-------------------------------------------------------------------------------------
// public method
//-------------------------------------------------------------------------------------
/** {@inheritDoc} */
public boolean equals(Object other) {
  if (this == other)
    return true;
  if (other == null)
    return false;
  // The instanceof test also accepts subclasses, and getId() is used instead of the field so that
  // an object Hibernate hands back as a proxy still reports its id.
  if (other instanceof WfProcessDefinition) {
    WfProcessDefinition process = (WfProcessDefinition) other;
    // An entity with a null id, as before its first save, is equal only to itself.
    return this.getId() != null && this.getId().equals(process.getId());
  }
  return false;
}

/** {@inheritDoc} */
public int hashCode() {
  // Uses the same id as equals, so entities that compare equal hash alike; with a null id the
  // identity hash is used.
  return this.getId() != null ? this.getId().hashCode() : System.identityHashCode(this);
}

/** {@inheritDoc} */
@Override
public WfProcessDefinition clone() {
  // cloning is not supported; always returns null.
  return null;
}

/** {@inheritDoc} */
public String toString() {
  // Prints only id and title, so logging an entity does not load the lazy binderInfo association.
  return "WfProcessDefinition{id:\"" + id +
          "\", title:\"" + title + "\"}";
}

//-------------------------------------------------------------------------------------
// for test
//-------------------------------------------------------------------------------------
/**
 * @return db table definition.
 */
public static TableDefinition getTableDefinition() {
  // Lists the columns of the mapping above, plus the index, as a TableDefinition that main passes
  // to TableUtils.requireTable.
  TableDefinition tbl = new TableDefinition(ENTITY_TABLENAME);
  tbl.addColumn("DEF_PRC_ID", "NUMBER(19)", false);
  tbl.setPrimaryKey("DEF_PRC_ID");
  tbl.addColumn("PRC_NO", "NUMBER(10)", false);
  tbl.addColumn("PRC_REV", "NUMBER(10)", false);
  tbl.addColumn("PRC_REV_STATUS", "VARCHAR2(10)", false);
  tbl.addColumn("PRC_OPEN_STATUS", "VARCHAR2(8)", false);
  try {
    // The T/F flag takes CHAR(5) under H2 and CHAR(1) on other databases; if the H2 check itself
    // throws SQLException, the catch falls back to CHAR(1).
    if (DatabaseSessionJDBC.isH2()) {
      tbl.addColumn("PRC_SEND_MAIL", "CHAR(5)", false);
    } else {
      tbl.addColumn("PRC_SEND_MAIL", "CHAR(1)", false);
    }
  } catch (SQLException e) {
    tbl.addColumn("PRC_SEND_MAIL", "CHAR(1)", false);
  }
  tbl.addColumn("PRC_TITLE", "VARCHAR2(255)", false);
  tbl.addColumn("PRC_PHONETIC_TITLE", "VARCHAR2(255)", true);
  tbl.addColumn("PRC_MEMO", "VARCHAR2(4000)", true);
  tbl.addColumn("PRC_OPEN_DATE", "VARCHAR2(19)", true);
  tbl.addColumn("PRC_CLOSE_DATE", "VARCHAR2(19)", true);
  // Same H2 rule and fallback as PRC_SEND_MAIL, applied to the nullable PRC_USED column.
  try {
    if (DatabaseSessionJDBC.isH2()) {
      tbl.addColumn("PRC_USED", "CHAR(5)", true);
    } else {
      tbl.addColumn("PRC_USED", "CHAR(1)", true);
    }
  } catch (SQLException e) {
    tbl.addColumn("PRC_USED", "CHAR(1)", true);
  }
  tbl.addColumn("REG_MID", "NUMBER(10)", false);
  tbl.addColumn("REG_DATE", "VARCHAR2(19)", false);
  tbl.addColumn("UPD_MID", "NUMBER(10)", false);
  tbl.addColumn("UPD_DATE", "VARCHAR2(19)", false);
  tbl.addColumn("OPT_LOCK", "NUMBER(10)", true);
  tbl.addColumn("ACTV_SET_ID", "NUMBER(20)", true);
  tbl.addColumn("ARW_SET_ID", "NUMBER(20)", true);
  tbl.addColumn("PVAR_SET_ID", "NUMBER(20)", true);
  tbl.addColumn("ACCOUNT_SET_ID", "NUMBER(20)", true);
  // The index leads with PRC_NO, then DEF_PRC_ID, so it serves lookups by process number.
  tbl.addIndex(new String[] { "PRC_NO", "DEF_PRC_ID" }, "IDX_WF_DEF_PRC_1");
  return tbl;
}

/**
 * entry for test.
 * @param args parameter 1.
 * @throws Exception If some errors occur.
 */
public static void main(String[] args) throws Exception
{
  // The application is initialised and the table created if absent before any session is opened;
  // the outer finally still terminates the application if getSession fails.
  Application.init(null);
  TableUtils.requireTable(WfProcessDefinition.getTableDefinition());
  try {
    Session session = Workflow.getSession();
    Transaction tx = null;
    try {

    // test of persistence.
    tx = session.beginTransaction();

    // Only the fields the table requires are filled; id and optimisticLock are left to Hibernate,
    // which assigns the id from the sequence row during save.
    WfProcessDefinition pd = new WfProcessDefinition();
    pd.setNumber(15);
    pd.setRevision(1);
    pd.setRevisionStatus(WfProcessDefinition.RevisionStatus.DRAFT);
    pd.setOpenStatus(WfProcessDefinition.OpenStatus.OPENED);
    pd.setSendMessage(false);
    pd.setTitle("テスト" + new Date());
    pd.setMemo(null);
    pd.setRegMid(0);
    pd.setRegDate("2007-06-14 18:24:00");
    pd.setUpdMid(0);
    pd.setUpdDate("2007-06-14 18:24:00");
    pd.setOpenDate("2007-06-14 18:24:00");
    pd.setCloseDate("2007-06-14 18:24:00");
    session.save(pd);
    tx.commit();

    // test of getting (HQL).
    WfProcessDefinition pd2 = (WfProcessDefinition)
      session.createQuery("from WfProcessDefinition pd where pd.id = :pd_id ")
             .setLong("pd_id", 5)
             .uniqueResult();
    System.out.println("[HQL] " + pd2 + "\n");

    // test of getting (Criteria query).
    WfProcessDefinition pd3 = (WfProcessDefinition)session.createCriteria(WfProcessDefinition.class)
                                                          .add(Restrictions.eq("id", new Long(5)))
                                                          .uniqueResult();
    System.out.println("[Criteria] " + pd3 + "\n");

    // test of getting (HQL: projection).
    Object[] data1 = (Object[])session.createQuery("select pd.id, pd.title from WfProcessDefinition pd where pd.id=7")
                                      .uniqueResult();
    System.out.println("[HQL] id:" + data1[0] + ", title:" + data1[1] + "\n");

    // test of getting (HQL: list).
    List list1 = session.createQuery("from WfProcessDefinition pd where pd.id < 20 ").list();
    // Prints every definition whose id is below 20, in the order the query returns them.
    for (Object object : list1) {
      System.out.println("[HQL] " + object);
    }

    } catch (RuntimeException e) {
      // After the commit above the transaction is no longer active, so a rollback happens only
      // when the failure came before or during the commit; the exception is then rethrown
      // unchanged.
      if (tx != null && tx.isActive()) {
        tx.rollback();
      }
      throw e;
    } finally {
      // The session is closed whether the block finished normally or threw.
      session.close();
    }
  } finally {
    Application.terminate();
  }
}

}
