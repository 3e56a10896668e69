/*
 * Runs a keyword search over the sub-form full-text index and turns each hit into a main-database
 * record that lists the sub-form items where the keyword matched. searchLuceneIndex builds a
 * filter that narrows hits by main and sub database ids, both in the index query and again on each
 * returned document, and yields each hit's id string. find splits those ids into six numbers and
 * drops hits whose main record, main item, sub record or sub item the account may not see. It
 * groups the rest by main database and record. Each group is a DataRecordWithItemsFoundInSubForm
 * whose record data is loaded later by fleshOut.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.AcrossBinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.AcrossBinderFullTextFinder;
import jp.co.fenritia.insuite.brd.binder.impl.AcrossBinderFullTextFinderExtension;
import jp.co.fenritia.insuite.brd.binder.impl.ParentPath;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.AbstractFilter;
import jp.co.fenritia.insuite.common.search.ContentMapException;
import jp.co.fenritia.insuite.common.search.ContentMapResultDocument;
import jp.co.fenritia.insuite.common.search.ContentMapResultDocumentSupport;
import jp.co.fenritia.insuite.common.search.IndexWatcher;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.FullHier;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;

public class SubFormAcrossBinderFullTextFinder implements AcrossBinderFullTextFinderExtension {

  private static final Log log = LogFactory.getLog(SubFormAcrossBinderFullTextFinder.class);

  /**
   * Joins the index filter with the content-map result callback, so one anonymous class serves
   * both result paths used by searchLuceneIndex.
   */
  static abstract class SubFormFilter extends AbstractFilter implements
      ContentMapResultDocumentSupport<String> {
  }

  /**
   * Either id collection may be null, meaning no restriction on that field; a ContentMapException
   * is logged and yields an empty set rather than propagating.
   */
  static Collection<String> searchLuceneIndex(String keyword, boolean usingAND,
      final Collection<Long> mainDbId, final Collection<Long> subDbId) {
    AbstractFilter filter = new SubFormFilter() {

      @Override
      protected Prohibit[] getProhibits() {
        return null;
      }

      @Override
      protected Require[] getRequires() {
        Object[] requires = new Require[0];
        // A single id becomes an exact-match requirement; larger sets are handled by getWhereIns
        // instead.
        if (mainDbId != null && mainDbId.size() == 1) {
          requires = ArrayUtils.add(requires,
              new Require("main_db_id", mainDbId.iterator().next().toString()));
        }
        if (subDbId != null && subDbId.size() == 1) {
          requires = ArrayUtils
              .add(requires, new Require("sub_db_id", subDbId.iterator().next().toString()));
        }
        return (Require[]) requires;
      }

      @Override
      protected WhereIn[] getWhereIns() {
        Object[] whereIns = new WhereIn[0];
        // Sets of 2 to 19 ids become an IN clause; with 20 or more ids no clause is added here, so
        // the id check in processInto alone narrows those hits.
        if (mainDbId != null && mainDbId.size() > 1 && mainDbId.size() < 20) {
          whereIns = ArrayUtils.add(whereIns, new WhereIn("main_db_id", mainDbId));
        }
        if (subDbId != null && subDbId.size() > 1 && subDbId.size() < 20) {
          whereIns = ArrayUtils.add(whereIns, new WhereIn("sub_db_id", subDbId));
        }
        return (WhereIn[]) whereIns;
      }

      @SuppressWarnings("unchecked")
      @Override
      public boolean processInto(@SuppressWarnings("rawtypes") Collection results, Document doc) {
        // Ids are checked again on each document because getRequires and getWhereIns do not cover
        // every set size; a document is skipped when its id is missing from a non-null collection.
        if (mainDbId != null && !mainDbId.contains(Long.valueOf(doc.get("main_db_id")))) {
          return false;
        }
        if (subDbId != null && !subDbId.contains(Long.valueOf(doc.get("sub_db_id")))) {
          return false;
        }
        results.add(doc.get("id"));
        return true;
      }

      @Override
      public String[] getRequiredCustomFields() {
        // These index fields must be loaded so the content-map processInto can read the ids it
        // checks and returns.
        return new String[] { "id", "main_db_id", "sub_db_id" };
      }

      @Override
      public boolean processInto(Collection<String> results, ContentMapResultDocument doc) {
        // Same rule as the Lucene processInto, reading the fields named by
        // getRequiredCustomFields.
        if (mainDbId != null
            && !mainDbId.contains(Long.valueOf(doc.getCustomField("main_db_id")))) {
          return false;
        }
        if (subDbId != null
            && !subDbId.contains(Long.valueOf(doc.getCustomField("sub_db_id")))) {
          return false;
        }
        results.add(doc.getCustomField("id"));
        return true;
      }
    };
    try {
      return SubformDataRecordIndexWorker.openIndex().get(keyword, filter, usingAND);
    } catch (ContentMapException e) {
      log.info("ContentMapException: failed to add extra search results for search " + keyword);
      return Collections.emptySet();
    }
  }

  @Override
  public Collection<AcrossBinderFullTextFinder.DataRecordWithItemsFound> find(Account account,
      String keyword, boolean usingAND, AcrossBinderAuthorityChecker authorityChecker)
      throws Exception {
    // Keyed by "mainDbId,mainRecordId" so several sub-form hits in one main record merge into one
    // entry; for example keys 5,10,3,7,20,2 and 5,10,3,7,21,4 both map to 5,10 and give one entry
    // holding sub items 2 and 4.
    Map<String, AcrossBinderFullTextFinder.DataRecordWithItemsFound> result = new HashMap<String, AcrossBinderFullTextFinder.DataRecordWithItemsFound>(
        500);
    // Created lazily on the first hit that passes the main checks, then reused for every later sub
    // database check.
    AcrossBinderAuthorityChecker subChecker = null;
    // Null ids mean the index search is not narrowed by database.
    for (String key : searchLuceneIndex(keyword, usingAND, null, null)) {
      /*
       * mainDbId, mainRecordId, mainItemId, subDbId, subRecordId, subItemId
       */
      String x[] = StringUtils.split(key, ',');
      long mainDbId = Long.parseLong(x[0]);
      long mainRecordId = Long.parseLong(x[1]);
      // Record visibility is checked before item visibility, and main checks before sub checks, so
      // each later check runs only for hits that passed the earlier ones.
      if (!authorityChecker.isVisibleForDbId(mainDbId, mainRecordId)) {
        continue;
      }
      if (!authorityChecker.isVisibleItemForDbId(mainDbId, Integer.parseInt(x[2]))) {
        continue;
      }
      if (subChecker == null) {
        subChecker = new AcrossBinderAuthorityChecker(account, 0L, null);
      }
      long subDbId = Long.parseLong(x[3]);
      long subRecordId = Long.parseLong(x[4]);
      if (!subChecker.isVisibleForDbId(subDbId, subRecordId)) {
        continue;
      }
      int subItemId = Integer.parseInt(x[5]);
      if (!subChecker.isVisibleItemForDbId(subDbId, subItemId)) {
        continue;
      }
      String hk = mainDbId + "," + mainRecordId;
      AcrossBinderFullTextFinder.DataRecordWithItemsFound found = result.get(hk);
      // Only the first hit for a main record creates the entry; later hits add to its item set.
      if (found == null) {
        found = new DataRecordWithItemsFoundInSubForm(authorityChecker.getBinderForDbId(mainDbId),
            mainRecordId, authorityChecker, account);
      }

      // The item is looked up in the sub database's form by the sub item id, so the entry collects
      // sub-form items, not main-form items.
      found.getItemsFound().add(
          subChecker.getBinderForDbId(subDbId).getSmartCabinet().getForm().findItem(subItemId));
      // Stores a new entry on its first hit; putting back an existing one changes nothing.
      result.put(hk, found);
    }
    return result.values();
  }

  /**
   * Result entry for one main record, exposing its binder, record id, parent path, found items and
   * audit fields; the remaining record operations throw UnsupportedOperationException.
   */
  static class DataRecordWithItemsFoundInSubForm implements
      AcrossBinderFullTextFinder.DataRecordWithItemsFound {

    final Binder mainBinder;

    final long recordId;

    /**
     * Sub-form items matched in this record, kept in FormItem order; items that compare equal are
     * stored once.
     */
    final Set<FormItem> formItems = new TreeSet<FormItem>();

    final AcrossBinderAuthorityChecker checker;

    final Account viewer;
    ParentPath parentPath;

    /**
     * Null until fleshOut loads it, so the audit and deletion getters may be used only after
     * fleshOut has returned true.
     */
    DataRecord data;

    public DataRecordWithItemsFoundInSubForm(Binder mainBinder, long recordId,
        AcrossBinderAuthorityChecker checker, Account viewer) {
      this.mainBinder = mainBinder;
      this.recordId = recordId;
      this.checker = checker;
      this.viewer = viewer;
    }

    /**
     * Builds the parent path and loads the record for the viewer; when no record comes back, it
     * queues a DeletedDataRecord entry keyed "dbId,recordId" with the current time on the index
     * watcher and returns false.
     */
    @Override
    public boolean fleshOut() throws Exception {
      parentPath = new CachedParentPath(mainBinder, viewer);
      data = mainBinder.getSmartCabinet().getDatabase().get(recordId, viewer, null);
      if (data == null) {
        IndexWatcher.addToQueue(new DatabaseSessionQueryRunner(), "DeletedDataRecord", getDbId()
            + "," + getRecordId(), Long.valueOf(System.currentTimeMillis()));
        return false;
      }
      return true;
    }

    @Override
    public Binder getBinder() throws Exception {
      return this.mainBinder;
    }

    @Override
    public Set<FormItem> getItemsFound() throws Exception {
      return this.formItems;
    }

    @Override
    public ParentPath getParentPath() throws Exception {
      return this.parentPath;
    }

    @Override
    public FormItemData getData(int itemId) {
      throw new UnsupportedOperationException();
    }

    @Override
    public FormItemData getData(Integer itemId) {
      throw new UnsupportedOperationException();
    }

    @Override
    public FormItemData getData(FormItem item) {
      throw new UnsupportedOperationException();
    }

    @Override
    public long getDbId() {
      // A BinderException yields 0 rather than propagating.
      try {
        return this.mainBinder.getSmartCabinet().getId();
      } catch (BinderException e) {
        return 0L;
      }
    }

    @Override
    public Set<Integer> getItemIdList() {
      throw new UnsupportedOperationException();
    }

    @Override
    public Account getLastUpdAccount() {
      return this.data.getLastUpdAccount();
    }

    @Override
    public int getLastUpdAccountId() {
      return this.data.getLastUpdAccountId();
    }

    @Override
    public Date getLastUpdDate() {
      return this.data.getLastUpdDate();
    }

    @Override
    public long getRecordId() {
      return this.recordId;
    }

    @Override
    public Account getRegAccount() {
      return this.data.getRegAccount();
    }

    @Override
    public int getRegAccountId() {
      return this.data.getRegAccountId();
    }

    @Override
    public Date getRegDate() {
      return this.data.getRegDate();
    }

    @Override
    public Exception getValidationException() {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean isDeleted() {
      return this.data.isDeleted();
    }

    @Override
    public boolean isValid() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setDbId(long id) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setRecordId(long recordId) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int compareTo(Object o) {
      throw new UnsupportedOperationException();
    }

    /**
     * Parent lookup first uses the binder tree held by the search's checker and falls back to the
     * inherited lookup when that tree has no node or bean for the parent id.
     */
    class CachedParentPath extends ParentPath {

      CachedParentPath(Binder binder, Account viewer) throws BinderException {
        super(binder, viewer);
      }

      @Override
      protected Binder getParent(Binder p) {
        FullHier.IdNode node = checker.getTreeFrom(p.getParentId());
        Binder parent = node == null ? null : (Binder) node.bean();
        return parent == null ? super.getParent(p) : parent;
      }
    }

    @Override
    public boolean canShowBasicInfo() {
      // Basic-info visibility is asked of the main binder's own checker for this viewer, not of
      // the search's checker.
      return mainBinder.getAuthorityChecker(viewer).isVisibleBasic();
    }

    @Override
    public int getDelAccountId() {
      return this.data.getDelAccountId();
    }

    @Override
    public Account getDelAccount() {
      return this.data.getDelAccount();
    }

    @Override
    public Date getDelDate() {
      return this.data.getDelDate();
    }

  }

}
