/*
 * Runs a full-text keyword search limited to one binder's database and to the form items the
 * searching account may see in list search. The constructor fixes the database id and the allowed
 * item ids. getWorker hands out a FormItemFinderCondition whose find calls findAllResults. That
 * method either delegates to the external full-text search service, or uses the inherited Lucene
 * find with InBinderFilter and then merges results from registered InBinderFullTextFinderExtension
 * instances. Result limits for the Lucene path are read from the system configuration each time a
 * filter is created.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.search.AbstractFilter;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.search.lucene.FormItemDataTextFinder;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * InSuiteBRD用にカスタマイズされた全文検索用クラスです。
 */
public class InBinderFullTextFinder extends FormItemDataTextFinder<DataRecord> {

  private static Log log = LogFactory.getLog(InBinderFullTextFinder.class);
  private final Binder target;
  private final SmartForm smartForm;
  /**
   * Item ids stored as strings for the ItemId restriction; filled once in the constructor and read
   * by every filter.
   */
  private final HashSet<String> allowedItemIds = new HashSet<String>();
  private final long target_dbId;

  /**
   * Creates a new instance of this class
   * @param target binder to search in
   * @param account account to operate search
   * @throws Exception on error during operation to binder, SmartDatabase , SmartForm
   */
  public InBinderFullTextFinder(Binder target, Account account)
      throws Exception {
    this.target = target;
    SmartCabinet smartCabinet = this.target.getSmartCabinet();

    target_dbId = smartCabinet.getDatabase().getId();

    smartForm = smartCabinet.getForm();
    // A cabinet without a form yields an empty map, so allowedItemIds stays empty.
    Map<Integer, FormItem> items =
        (smartForm != null ? smartForm.getItemMap() : new HashMap<Integer, FormItem>());

    // check displayability
    for (FormItem formItem : items.values()) {
      boolean displayable = true;
      // Items that are not AbstractFormItem count as displayable in list search and are only
      // checked against the account.
      if (formItem instanceof AbstractFormItem) {
        displayable = ((AbstractFormItem) formItem).isDisplayableFor(FormBlock.DisplayView.LIST_SEARCH);
      }

      if (displayable && formItem.canDisplayIt(account, smartCabinet)) {
        // Ids are stored as text, so item 12 becomes "12".
        this.allowedItemIds.add("" + formItem.getId());
      }
    }
  }

  /**
   * 全文検索フィルタ
   */
  private class InBinderFilter extends FormItemDataTextFinder<DataRecord>.FormItemFilter<DataRecord> {

    /**
     * Hibiki3のMAXの設定キー
     * Luceneの最大件数
     */
    private static final String CONF_LUCENE_LIMIT = "brd.documentlist.lucene.limit-results";
    /**
     * Hibiki3のMAXの設定キー
     * Luceneの寄与度
     */
    private static final String CONF_LUCENE_MAX = "brd.documentlist.lucene.max-results";

    /**
     * Null until the constructor resolves them; afterwards both always hold a value, because the
     * inherited fallbacks return int.
     */
    private Integer luceneLimit;
    private Integer luceneMax;

    private InBinderFilter() {
      Configuration config = Application.getHibikiApplication().getSystemDefault();
      // 件数取得
      try {
        // A missing or unreadable key is only logged and leaves the field null, which then falls
        // through to the inherited value below.
        luceneLimit = config.getInteger(CONF_LUCENE_LIMIT);
      } catch (Exception e) {
        log.warn("failed to get " + CONF_LUCENE_LIMIT + " value");
      }
      // 寄与度バー表示件数取得
      try {
        luceneMax = config.getInteger(CONF_LUCENE_MAX);
      } catch (Exception e) {
        log.warn("failed to get " + CONF_LUCENE_MAX + " value");
      }
      // 値が設定されていない場合は、上位の値を設定
      if (this.luceneLimit == null) {
        this.luceneLimit = super.luceneLimit();
        // 誤って0以下が設定されている場合には最大値を設定
      } else if (this.luceneLimit <= 0) {
        this.luceneLimit = Integer.MAX_VALUE;
      }
      // 値が設定されていない場合は、上位の値を設定
      if (this.luceneMax == null) {
        this.luceneMax = super.luceneMax();
        // 0以下が設定されている場合には検索結果最大件数を設定する
      } else if (this.luceneMax <= 0) {
        this.luceneMax = this.luceneLimit;
      }
    }

    /**
     * Every hit must belong to the target binder's database id.
     */
    protected Require[] getRequires() {
      return new Require[] {
          new Require("dbId", "" + target_dbId)
      };
    }

    /**
     * Hits are restricted to the item ids computed in the constructor for this account.
     */
    protected WhereIn[] getWhereIns() {
      return new WhereIn[] {
          new WhereIn(this, "ItemId", allowedItemIds)
      };
    }

    protected Prohibit[] getProhibits() {
      return null;
    }

    /**
     * Accepts every hit; filtering here rests only on the database id requirement and the item id
     * whitelist.
     */
    @Override
    protected boolean permissionsOK(Long dbId, Long recordId, Integer itemId) {
      return true;
    }

    /**
     * The bean carries only the database and record ids, not the matched item.
     */
    @Override
    protected DataRecord createBean(Long dbId, Long recordId, Integer itemId) {
      // Summary情報は保持しないDataRecordImplを返す
      return new DataRecordImpl(dbId.longValue(), recordId.longValue());
    }

    /**
     * Lucene検索結果の最大保持数を返します.
     * 設定値がない場合は上位の値を使用します.
     * @return 保持する全文検索結果の容量
     */
    @Override
    protected int luceneMax() {
      return this.luceneMax;
    }

    /**
     * 全文検索時の表示最大件数を返します.
     * 設定値がない場合は上位の値を使用します.
     * @return 取得する全文検索結果の件数
     */
    @Override
    protected int luceneLimit() {
      return this.luceneLimit;
    }
  }

  @Override
  protected AbstractFilter<DataRecord> filter() {
    // A new filter is built per call, so configuration changes take effect on the next search.
    return new InBinderFilter();
  }

  /**
   * Returns a new FormItemFinderCondition worker
   * @param keyword Search keyword
   * @param usingAND If AND operator is used(true) or OR operator is used(false)
   * @return a new instance of FormItemFinderCondition
   */
  public FormItemFinderCondition getWorker(String keyword, boolean usingAND) {
    return new InBinderFullTextWorker(keyword, usingAND);
  }

  /**
   * InBinderFullTextFinderにおける対応するWorker
   */
  public class InBinderFullTextWorker implements FormItemFinderCondition {

    private final String keyword;
    private final boolean usingAND;

    InBinderFullTextWorker(String keyword, boolean usingAND) {
      this.keyword = keyword;
      this.usingAND = usingAND;
    }

    public String getKeyword() {
      return this.keyword;
    }

    public boolean isUsingAND() {
      return this.usingAND;
    }

    @Override
    public DataRecordSetImpl find(Account account, DatabaseSession db)
        throws SmartCabinetException {
      return find(account, db, null, null, null);
    }

    @Override
    public DataRecordSetImpl find(Account account, DatabaseSession db,
        Long fromId, Long toId, DelFlag delFlag)
        throws SmartCabinetException {
      DataRecordSetImpl results = new DataRecordSetImpl();

      // Asking for deleted records returns an empty set without searching at all.
      if (delFlag == DelFlag.DELETED) {
        return results;
      }

      // fromId and toId reach only the extensions; neither main search path receives them.
      Set<DataRecord> s = findAllResults(keyword, account, db, usingAND, fromId, toId);
      results.addAll(s);
      return results;
    }

    @Override
    public boolean matches(DatabaseSession db, DataRecord record, Account account)
        throws SmartCabinetException {
      // Tests one record by searching with its id as both bounds and checking membership; a
      // deleted record always fails because find returns an empty set for DELETED.
      return find(account, db, record.getRecordId(),
          record.getRecordId(), record.isDeleted() ? DelFlag.DELETED : DelFlag.ACTIVE)
          .contains(record);
    }
  }

  private Set<DataRecord> findAllResults(String keyword, Account account, DatabaseSession db,
      boolean usingAND,
      Long fromId, Long toId) {
    // When the external service is in use, the Lucene path and the extensions are both bypassed.
    if (FullTextSearchExecutor.getInstance().isLuxorService()) {
      return _findByFullTextSearchService(keyword, usingAND, account);
    }

    // LuceneSearchIndexer search
    Set<DataRecord> result = this.find(keyword, usingAND);

    // Extras
    List<InBinderFullTextFinderExtension> exts =
        ExtensionPoints.getExtensionPoints().getInstances(InBinderFullTextFinderExtension.class, null);
    // A failing extension is logged, without its exception, and skipped, so results from the other
    // extensions are still merged.
    for (InBinderFullTextFinderExtension ext : exts) {
      try {
        result.addAll(ext.find(target, account, db, keyword, usingAND, fromId, toId));
      } catch (Exception e) {
        log.warn("failed to add extra search results for search " + keyword + " in binder "
            + target + " using " + ext);
      }
    }
    return result;
  }

  private Set<DataRecord> _findByFullTextSearchService(String keyword, boolean usingAND, Account account) {
    Set<DataRecord> results = null;
    FullTextSearchExecutor.SearchParameter param =
        new FullTextSearchExecutor.SearchParameter("InBinder", account);
    // The target database id is passed to the service under the extension parameter "dbId".
    param.getExtParam().put("dbId", target_dbId);
    param.setKeyword(keyword);
    param.setUsingAND(usingAND);
    try {
      @SuppressWarnings("unchecked")
      Set<DataRecord> results2 = (Set<DataRecord>)
          FullTextSearchExecutor.getInstance().search(param);
      results = results2;
    } catch (Exception e) {
      log.error("failed to search " + keyword + " in binder " + target
          + " from the luxor server ", e);
      results = new HashSet<DataRecord>();
    }
    return results;
  }
}
