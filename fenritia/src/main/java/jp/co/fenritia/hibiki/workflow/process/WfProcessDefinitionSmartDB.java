/*
 * Persists the link between a workflow process definition and a BRD binder, and shares its primary
 * key with the owning WfProcessDefinition through a foreign-key generator on def. The DATA column
 * holds a string that getIndividualSmartDB wraps once in a cached WfIndividualSmartDB. Edits made
 * through that wrapper reach the column only when prepareToHibernate copies its string back before
 * saving. validate checks the binder, its cabinet form, the target process variable and the title
 * item; it records errors on Validator properties or throws ActionErrorException. Static helpers
 * load a binder by id and filter its form's outer items into candidate lists for the title,
 * comment, date-limit and priority settings.
 */
package jp.co.fenritia.hibiki.workflow.process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.smartdb.Validations;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.LongTextItem;
import jp.co.fenritia.insuite.smartcab.impl.RadioItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectItem;
import jp.co.fenritia.insuite.smartcab.impl.TextItem;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * 処理定義のうち、プロセス定義と文書（バインダ）を対応づける部分を担うクラス。
 */
@Entity
@Table(name = WfProcessDefinitionSmartDB.ENTITY_TABLENAME)
public class WfProcessDefinitionSmartDB implements Serializable {
  private static final long serialVersionUID = 8259558446870448022L;
  private static final Log log = LogFactory.getLog(WfProcessDefinitionSmartDB.class);
  public static final String ENTITY_TABLENAME = "TBL_WF_DEF_PRC_SMARTDB";

  /**
   * The foreign generator copies the id of def on insert, so def must be set before this entity is
   * saved.
   */
  @Id
  @GeneratedValue(generator = "myForeignGenerator")
  @GenericGenerator(name = "myForeignGenerator", strategy = "foreign", parameters = @Parameter(name = "property", value = "def"))
  @Column(name = "DEF_PRC_ID")
  private Long id = null;

  /**
   * このプロセス定義が対応するバインダIDを指定します。
   */
  @Column(name = "BINDER_ID", updatable = true)
  private Long binderId = null;

  /**
   * データベースに保存する文字列
   * WfIndividualSmartDBをエンコードして格納する。
   */
  @Basic(fetch = FetchType.LAZY)
  @Column(name = "DATA")
  private String dataString = null;

  /**
   * Joined on the shared primary key; insertable and updatable are false, so DEF_PRC_ID is written
   * only through id.
   */
  @OneToOne(fetch = FetchType.LAZY)
  @PrimaryKeyJoinColumn
  @JoinColumn(name = "DEF_PRC_ID", insertable = false, updatable = false)
  private WfProcessDefinition def;

  /**
   * dataからフェッチできた場合のキャッシュ
   */
  @Transient
  private WfIndividualSmartDB individualSmartDB = null;

  /**
   * @return def
   */
  public WfProcessDefinition getDef() {
    return def;
  }

  /**
   * @param def セットする def
   */
  public void setDef(WfProcessDefinition def) {
    this.def = def;
  }

  /**
   * @return the id
   */
  public Long getId() {
    return id;
  }

  /**
   * @param id the id to set
   */
  public void setId(Long id) {
    this.id = id;
  }

  /**
   * Return the binderId of the BRD Binder corresponding to this process definition.
   * 
   * @return the binderId
   */
  public Long getBinderId() {
    return binderId;
  }

  /**
   * Set the id of an existing BRD Binder which corresponds to this process definition.
   * 
   * @param binderId the binderId to set
   */
  public void setBinderId(Long binderId) {
    this.binderId = binderId;
  }

  /**
   * Only a positive id counts: null, 0 and -1 all give false, while 5 gives true.
   */
  public boolean usesStartBinder() {
    return binderId != null && binderId > 0;
  }

  /**
   * @return dataString
   */
  String getDataString() {
    // Returns the raw column value, which can lag behind edits made on the cached wrapper until
    // prepareToHibernate runs.
    return dataString;
  }

  /**
   * @see jp.co.fenritia.insuite.system.rdb.Entity#getTableDefinition()
   * @return Table Definition
   */
  public static TableDefinition getTableDefinition() {
    // BINDER_ID and DATA are nullable; only the key column is declared NOT NULL.
    TableDefinition tbl = new TableDefinition(ENTITY_TABLENAME);

    // ID Column
    tbl.addColumn("DEF_PRC_ID", "NUMBER(19)", false);
    tbl.setPrimaryKey("DEF_PRC_ID");

    tbl.addColumn("BINDER_ID", "NUMBER(18)", true);

    // Data Column
    tbl.addColumn("DATA", "CLOB", true);

    return tbl;
  }

  @Transient
  public WfIndividualSmartDB getIndividualSmartDB() {
    // Built on first call from the current dataString; later calls to setDataString do not rebuild
    // an existing cache.
    if (individualSmartDB == null) {
      WfIndividualSmartDB instance = new WfIndividualSmartDB();
      String xml = getDataString();
      instance.setDataString(xml);
      // The back-reference lets the wrapper reach this entity.
      instance.setDefSmartDB(this);
      individualSmartDB = instance;
    }
    return individualSmartDB;
  }

  /**
   * データベースに登録する前に呼ばれる
   */
  void prepareToHibernate() {
    // If the wrapper was never requested, dataString is kept as loaded or as last set.
    if (individualSmartDB != null) {
      dataString = individualSmartDB.getDataString();
    }
  }

  /**
   * The binder branch runs first and sets binderError, which the title-item check at the end
   * reads; a missing or mistyped process variable throws and ends validation before that check.
   */
  public void validate(WorkflowDefinitionContext context, Validator validator) throws ActionErrorException {
    Validator.BasicProperty<Long> propertyBinderId = validator.createBasicProperty("targetBinder",
        binderId);
    Binder binder = binderId == null ? null : getBinder();

    SmartCabinet cab = null;
    boolean binderError = false;

    WfIndividualSmartDB indv = getIndividualSmartDB();
    // A binderId of 0 marks the binder unusable without recording a message. A null id gives a
    // null binder, so the next branch records noBinder.
    if (binderId != null && binderId == 0) {
      binderError = true;
    }
    else if (binder == null) {
      propertyBinderId.putError("Document.message.noBinder", "BRD");
      binderError = true;
    }
    else {
      // A BinderException leaves cab null, which is then reported as noBinder like a missing
      // cabinet.
      try {
        cab = binder.getSmartCabinet();
      } catch (BinderException e) {
      }
      if (cab == null || indv == null) {
        propertyBinderId.putError("Document.message.noBinder", "BRD");
        binderError = true;
      }
      else {
        SmartForm form = cab.getForm();
        if (form == null) {
          propertyBinderId.putError("Document.message.noForm", "BRD");
          binderError = true;
        }
        else {
          getAnyProcessDefinitionWithSameBinder();
        }
      }
    }

    // PVarName
    Validator.StringProperty propertyPvar = validator.createStringProperty("targetPVarName",
        indv.getTargetPVarName());
    // An empty variable name is recorded as an error; a named variable must exist in the context
    // with type brd_doc or validation throws.
    if (StringUtils.isEmpty(indv.getTargetPVarName())) {
      propertyPvar.putError("process.validate.message.noTargetPVarname", "Wf");
    }
    else {
      String pVarName = propertyPvar.getNormarizedValue();
      WfPVarDefinition def = context.getPVarDefinition(pVarName);
      if (def == null) {
        throw new ActionErrorException("error.noPVar", "Wf", pVarName);
      }
      if (def.getType().equals("brd_doc") == false) {
        throw new ActionErrorException("error.pVarTypeMismatch", "Wf", pVarName, "brd_doc", def
            .getType());
      }
      WfProcessDefinitionFacade facade = context.getProcessDefinitionFacade();
      // Any non-start activity that already uses the same process variable adds one
      // AlreadyUsedPVar error, with the activity's type label and its XML-escaped title; start
      // activities are skipped.
      for (Validations.PVarAndDocumentInfo info : Validations.getPVarAndDocumentInfoList(facade)) {
        if (info.activityDef.isStartActivity() == false) {
          if (info.pVarName.equals(pVarName)) {
            String key = "process.validate.message.AlreadyUsedPVar";
            String actTitle = StringFormatter.escapeXml(info.activityTitle);
            String actType = "";
            WfIndividualActivity activityInd = info.activityDef.getIndividualActivity();
            if (activityInd != null) {
              // The type label is looked up in the Wf message resources, keyed by the
              // implementation class name.
              actType = new HibikiMessageTool().get(activityInd.getClass().getName(), "Wf");
            }
            propertyPvar.putError(key, "Wf", pVarName, actType, actTitle);
          }
        }
      }
    }

    // タイトル項目ID
    Integer titleItemId = indv.getTitleItemId();
    Validator.BasicProperty<Integer> propertyBinderTitle = validator.createBasicProperty(
            "binderTitle", titleItemId);
    
    // Null or 0 is rejected even when the binder is fine.
    if (titleItemId == null || titleItemId == 0) {
      propertyBinderTitle.putError("process.validate.message.noTitleItem", "Wf");
    }
    // バインダーが無い場合、バインダー用のエラーメッセージを追加しているので、ここでは処理をパスする。
    else if (!binderError) {
      // 設定されているバインダーからフォームのタイトルとなりうるテキスト項目のリストを取得
      List<FormItem> itemList;
      try {
        // binderId is non-null here, because a null id always sets binderError above.
        itemList = getItemForProcessTitle(binderId);
        boolean containItem = false;
        if (itemList != null) {
          for (FormItem item : itemList) {
            if (item.getId() == titleItemId) {
              containItem = true;
              break;
            }
          }
        }
        // ここからきたとしても、上記のロジックがタイトルとなる項目でなければ、アウトです。
        if (!containItem) {
          propertyBinderTitle.putError("process.validate.message.noTitleItem", "Wf");
        }
      } catch (Exception e) {
        // Any failure while listing items is only logged, and no title error is recorded for it.
        log.error("error occured when check the titleItemid", e);
      }
    }
  }

  /**
   * プロセスタイトルとして、現状の仕様上 <br>
   * 個別タイトルとなるテキスト項目と、個別項目だがタイトルとしては無視される動的変更項目が候補になるので、 そう言う項目を取得してくるメソッド。
   * 
   * @param binderId バインダのID
   * @return 候補となる項目のリスト
   * @throws Exception
   */
  public static List<FormItem> getItemForProcessTitle(long binderId) throws Exception {
    // Returns an empty list when the binder or its form is missing. A BinderException is logged
    // and yields the list built so far rather than propagating.
    Binder binder = BRD.getBinderFactory().loadBinder(binderId);
    List<FormItem> itemList = new ArrayList<FormItem>();
    if (binder == null) {
      return itemList;
    }

    SmartForm form;
    try {
      form = binder.getSmartCabinet().getForm();
      if (form == null) {
        return itemList;
      }

      // フォームからFormItemのリストを取得
      List<FormItem> list = CABHelper.getOuterItemList(form);

      // フォームのタイトルとなりうるテキスト項目のリストを定義
      for (FormItem item : list) {
        // 動的タイトルのアイテム
        if (item.getId() == 9002) {
          // The item with id 9002 is cast to DynaChangeableLabelItem and kept only when its
          // expression is non-empty and not "[0]".
          String exp = ((DynaChangeableLabelItem) item).getExpression();
          if (!StringUtils.isEmpty(exp) && !exp.equals("[0]")) {
            itemList.add(item);
          }
        }
        // 動的変更項目で、フィールドタイプが文字であるもの。
        else if (item instanceof DynaChangeableLabelItem
            && ((DynaChangeableLabelItem) item).getDataType() == 2) {
          // Changeable items whose data type is 2 qualify; the 9002 check comes first, so that
          // item never reaches this test.
          itemList.add(item);
        }
        // テキスト型のアイテム
        else if (item instanceof TextItem) {
          itemList.add(item);
        }
      }

    } catch (BinderException e) {
      log.warn("failed to get Item For Process Title", e);
    }

    return itemList;
  }

  /**
   * Uses the same rules as getItemForProcessTitle and also accepts LongTextItem, so multi-line
   * text fields become comment candidates too.
   */
  public static List<FormItem> getItemForProcessComment(long binderId) throws Exception {
    Binder binder = BRD.getBinderFactory().loadBinder(binderId);
    List<FormItem> itemList = new ArrayList<FormItem>();
    if (binder == null) {
      return itemList;
    }

    SmartForm form;
    try {
      form = binder.getSmartCabinet().getForm();
      if (form == null) {
        return itemList;
      }

      // フォームからFormItemのリストを取得
      List<FormItem> list = CABHelper.getOuterItemList(form);

      // フォームのコメントとなりうるテキスト項目のリストを定義
      for (FormItem item : list) {
        // 動的タイトルのアイテム
        if (item.getId() == 9002) {
          String exp = ((DynaChangeableLabelItem) item).getExpression();
          if (!StringUtils.isEmpty(exp) && !exp.equals("[0]")) {
            itemList.add(item);
          }
        }
        // 動的変更項目で、フィールドタイプが文字であるもの。
        else if (item instanceof DynaChangeableLabelItem
            && ((DynaChangeableLabelItem) item).getDataType() == 2) {
          itemList.add(item);
        }
        // テキスト型のアイテム
        else if (item instanceof TextItem) {
          itemList.add(item);
        }
        else if (item instanceof LongTextItem) {
          // LongTextItem is tested last, only for items that matched none of the earlier checks.
          itemList.add(item);
        }
      }

    } catch (BinderException e) {
      log.warn("failed to get Item For Process Comment", e);
    }

    return itemList;
  }

  /**
   * Only DateItem fields shown in MODE_YMD qualify, so date items in other display modes are left
   * out.
   */
  public static List<FormItem> getItemForProcessDateLimit(long binderId) throws Exception {
    Binder binder = BRD.getBinderFactory().loadBinder(binderId);
    List<FormItem> itemList = new ArrayList<FormItem>();
    if (binder == null) {
      return itemList;
    }
    SmartForm form;
    try {
      form = binder.getSmartCabinet().getForm();
      if (form == null) {
        return itemList;
      }
      // フォームからFormItemのリストを取得
      List<FormItem> list = CABHelper.getOuterItemList(form);
      // 日付のフィールドのリストを定義ね。
      for (FormItem item : list) {
        if (item instanceof DateItem) {
          DateItem dateItem = (DateItem) item;
          if (dateItem.getDisplayMode() == DateItem.MODE_YMD) {
            itemList.add(item);
          }
        }
      }
    } catch (BinderException e) {
      log.warn("failed to get Item For Process Title", e);
    }
    return itemList;
  }

  /**
   * 処理優先度の設定をするときの候補を得るためのリストです。 <br>
   * ここで実装しているロジックは <li/>SelectItem <li/>RadioItem <li/> のフィールドを取得しています。
   * 
   * @param binderId バインダのIDです。
   * @return フォームのうち、上記のオブジェクトのリスト。 該当するものが無ければ空のList<FormItem>が返ります。
   * @throws Exception
   */
  public static List<FormItem> getItemForProcessPriority(long binderId) throws Exception {
    // Only radio and select fields qualify, in form order; the same missing-binder and
    // missing-form cases return an empty list.
    Binder binder = BRD.getBinderFactory().loadBinder(binderId);
    List<FormItem> itemList = new ArrayList<FormItem>();
    if (binder == null) {
      return itemList;
    }

    SmartForm form;
    try {
      form = binder.getSmartCabinet().getForm();
      if (form == null) {
        return itemList;
      }
      // フォームからFormItemのリストを取得
      List<FormItem> list = CABHelper.getOuterItemList(form);
      // ルールに沿ったフォームのアイテムリストを作成。
      for (FormItem item : list) {
        if (item instanceof RadioItem || item instanceof SelectItem) {
          itemList.add(item);
        }
      }
    } catch (BinderException e) {
      log.warn("failed to get Item For Process Priority", e);
    }
    return itemList;

  }

  /**
   * @return Binder
   */
  public Binder getBinder() {
    // Unboxes binderId, so callers must make sure it is non-null; validate calls it only in that
    // case.
    return new BinderDAO().findById(binderId.longValue());
  }

  /**
   * IdとBinderIdで参照されたバインダが、すでに別のプロセス定義 pに対応づいている場合、pを返す。
   * 
   * @return 別のプロセス定義。無ければnull
   */
  public WfProcessDefinitionSmartDB getAnyProcessDefinitionWithSameBinder() {
    // Lists every entry for this binderId and returns the first whose def number differs from this
    // entry's, skipping this entry itself and null entries. Requires non-null binderId and def.
    WfProcessDefinitionManager man = new WfProcessDefinitionManager();
    List<WfProcessDefinitionSmartDB> others = man.findProcessDefinitionSmartDBList(binderId.longValue(), null);
    for (WfProcessDefinitionSmartDB other : others) {
      if (other != null) {
        if (other.getDef().getNumber() != getDef().getNumber()) {
          return other;
        }
      }
    }

    return null;
  }

  /**
   * @param dataString the dataString to set
   */
  public void setDataString(String dataString) {
    // Does not reset the cached wrapper; if one exists, prepareToHibernate overwrites this value
    // with the wrapper's string.
    this.dataString = dataString;
  }

}
