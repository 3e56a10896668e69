/*
 * Bulk-loads rows of values into the form items of one SmartCabinet. beginLoad, or beginLoadTest
 * for a dry run, builds per-column DAOs and callbacks through initializeLoad. loadRecord is then
 * called once per row: it writes each column and every counter item through those callbacks. flush
 * executes the batched statements and inserts document list cache rows for records imported since
 * the last cache update, and commit or rollback ends the work before close. When a parent
 * DatabaseSession is supplied, its connection is reused, commit is refused and close leaves that
 * session open.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import java.io.Flushable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCache;
import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCacheDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.CounterItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The loader loads data for one or more SmartCabinet documents in a
 * transaction and it should be closed by calling
 * {@link #close close} when it is not expected to be used any more. 
 */
public class SmartCabinetLoader implements BulkLoader, Flushable
{
  private static Log log = LogFactory.getLog(SmartCabinetLoader.class);
  
  public SmartCabinetLoader (SmartCabinet cabinet)
  {
    target = cabinet;
  }  
  
  public SmartCabinetLoader (SmartCabinet cabinet, DatabaseSession conn) {
    this(cabinet);
    // Keeping the caller's session makes commit throw and close skip closing it.
    parentTransaction = conn;
  }
  
  protected void initializeLoad (Account updateAccount, int itemIds[], 
                                 AbstractFormItemDataDAO.InternalBulkLoaderCallbacks basicCallbacks)
                                   throws Exception
  {
    // Callbacks left over from an earlier load are rolled back first, because the callbacks array
    // is replaced below.
    rollback();
    initializeLoadWithoutRollBack(updateAccount, itemIds, basicCallbacks, true);
  }
  
  protected void initializeLoadWithoutRollBack (Account updateAccount, int itemIds[], 
                                                AbstractFormItemDataDAO.InternalBulkLoaderCallbacks basicCallbacks, 
                                                boolean permissionCheck)
                                                  throws Exception
  {
    this.updateAccount = updateAccount;
    if (itemIds.length == 0) {
      throw new ActionErrorException ("BulkLoadError.noItemsSpecified", "CAB")
        .setAsCauseFor (new IllegalArgumentException("need to specify at least one itemId to load data"));
    }
    
    SmartForm form = target.getForm();
    
    // Maps item id to FormItem for the form's outer items; it is used both for the membership
    // check of each column and for naming missing must-input items.
    formItems = CABHelper.getOuterItemMap(form);
    
    // collect all counter items of the form
    ArrayList<FormItem> counters = new ArrayList<FormItem>();
    // collect the must-input fields
    Set<Integer> notNulls = new HashSet<Integer>();
    // Counter items are gathered so that every record gets a generated value. Must-input items,
    // other than SubForm and ListType, go into notNulls, and each column that supplies one removes
    // it again, so whatever remains is a required item with no column.
    for (Integer element : formItems.keySet()) {
      int i = element.intValue();
      FormItem f = form.findItem(i);
      if (f instanceof CounterItem) {
        counters.add(f);
      } else {      
        // subform と List は除く
        if (f.getMustInputFlag() != 1 ||
            StringUtils.equals(f.getTypeDescriptor(), "SubForm") ||
            StringUtils.equals(f.getTypeDescriptor(), "ListType")) {
          continue;
        }
        notNulls.add(element);
      }
    }
    // Only CounterItem instances were added to counters, so storing them into a CounterItem array
    // succeeds.
    sequenceNumbers = counters.toArray(new CounterItem[0]);

    Set<Integer> seen = new HashSet<Integer>();
    // These arrays run parallel to itemIds and are indexed by column position; a skipped column
    // keeps null, 0 or false in every one of them.
    importSchema = new FormItemDataDAO[itemIds.length];
    importItemIds = new int[itemIds.length];
    notNull = new boolean[itemIds.length];
    importFormItems = new FormItem[itemIds.length];
    callbacks = new AbstractFormItemDataDAO.InternalBulkLoaderCallbacks[itemIds.length];
    
    for (int i=0; i<itemIds.length; i++) {
      // && binds tighter than ||, so ids 0 and ids below 10000 are skipped except 9002: 500 is
      // skipped, while 9002 and 10001 are loaded. A skipped column keeps importItemIds[i] == 0,
      // which loadRecord uses to ignore that column in the data.
      if (itemIds[i] == 0 || itemIds[i] < 10000 && itemIds[i] != 9002) {
        continue;                   // system items are not supported
      }
      Integer itemIdValue = new Integer(itemIds[i]);
      FormItem f = importFormItems[i] = form.findItem(itemIds[i]);
      if (seen.contains(itemIdValue)) {
        throw new ActionErrorException ("BulkLoadError.duplicateItem", "CAB", "["+f.getId()+"] "+f.getLocalizedTitle())
          .setAsCauseFor (new IllegalArgumentException("form item id "+itemIdValue+" has been specified more than once"));
      } 
      seen.add(itemIdValue);
      if (!formItems.containsKey(itemIdValue)) {
        throw new ActionErrorException ("BulkLoadError.noSuchItem", "CAB", itemIdValue)
          .setAsCauseFor (new IllegalArgumentException("no form item with id "+itemIdValue+" in this SmartForm"));
      }
      if (permissionCheck && !f.canCreateIt(updateAccount, target)) {
        throw new ActionErrorException ("BulkLoadError.formItemUpdatePermissionDenied", "CAB")
          .setAsCauseFor (new IllegalArgumentException("cannot load data for form item "+itemIdValue));
      }
      // The column's DAO is taken from a new data object of the item's type, created for the
      // cabinet's database.
      importSchema[i] = ((AbstractFormItemData) f.createNewDataObject(target.getDatabase())).getDAO();
      // Counter items are rejected as columns because their values are generated for each record.
      if (importSchema[i] == null || f instanceof CounterItem) {
        throw new ActionErrorException ("BulkLoadError.unsupportedItemType", f.getTypeDescriptor())
          .setAsCauseFor (new IllegalArgumentException("bulk loading is not supported for "+f.getTypeDescriptor()));
      }
      importItemIds[i] = itemIds[i];
      // The assignment records the per-column flag; a must-input item that has a column is no
      // longer reported as missing.
      if (notNull[i] = f.getMustInputFlag() == 1) {
        notNulls.remove(itemIdValue);
      }
      // Each loaded column gets its own wrapper around the shared basic callbacks.
      callbacks[i] = basicCallbacks.
        createWrapperForExtendedBulkLoaderCallbacks(importSchema[i]);
    }
    // Only the first leftover item in HashSet iteration order is reported. The second message is
    // used when formItems has no entry for that id.
    if (notNulls.size() > 0 && validations) {
      int emptyFiled = notNulls.iterator().next();
      if (formItems.get(emptyFiled) != null) {
        throw new ActionErrorException ("BulkLoadError.mustInputFieldMissing", "CAB",
                                        formItems.get(emptyFiled).getPrettyHandle())
          .setAsCauseFor (new IllegalArgumentException("form item " +
                                                       formItems.get(emptyFiled).getPrettyHandle() + 
                                                       " is a must input field and must be present in the import data"));
      }

      throw new ActionErrorException ("BulkLoadError.mustInputFieldMissing2", "CAB")
        .setAsCauseFor (new IllegalArgumentException("form item " + emptyFiled +
                                                     " is a must input field and must be present in the import data"));
    }
    // seen is still empty when every column was a skipped system item.
    if (seen.size() == 0) {
      throw new ActionErrorException ("BulkLoadError.noItemsSpecified", "CAB")
        .setAsCauseFor (new IllegalArgumentException("need to specify at least one itemId to load data"));
    }
    // loadRecord uses callbacks[0] to start and finish records and to write counters, so a skipped
    // first column borrows the first non-null callback: for ids {0, 10005}, callbacks[0] becomes
    // callbacks[1].
    if (callbacks[0] == null) {
      for (int i=1; i<callbacks.length; i++) {
        if (callbacks[i] != null) {
          callbacks[0] = callbacks[i];
          break;
        }
      }
    }    
    // Errors, imported ids, the cache position and the row counter restart with each load.
    errors = new ArrayList<BulkLoadError>();
    importedRecords = new ArrayList<Long>();
    cachedRecords = 0;
    recordNo = 0;
  }
  
  @Override
  public void beginLoad (Account updateAccount, int itemIds[], int expectedRows)
    throws Exception
  {
    Connection parentConnection = parentTransaction != null ?
      parentTransaction.getConnection() : 
      null;
      
    // This happens only when the cabinet has a document list cache table for sync. Any session
    // this loader opened earlier is rolled back and closed; then either the parent session is
    // reused, or a new session is opened with a transaction whose connection is handed to the
    // callbacks, so record data and cache rows go through one connection.
    if (DocumentListCache.existDocTableForSync(target)) {
      if (updateDLC != null && parentTransaction == null) {
        rollback();
        updateDLC.close();
      }
      updateDLC = parentTransaction;
      if (updateDLC == null) {
        updateDLC = Application.getHibikiApplication().getDatabaseSession();
        updateDLC.beginTransaction();
        parentConnection = updateDLC.getConnection();
      }
    }
      
    initializeLoad(updateAccount, itemIds, new AbstractFormItemDataDAO.
                   BasicBulkLoaderCallbacks(
                     (SmartDatabaseImpl)target.getDatabase(),
                     updateAccount, expectedRows, parentConnection));
  }
  
  @Override
  public void beginLoadTest (Account updateAccount, int[] itemIds)
    throws Exception
  {
    // NullBulkLoaderCallbacks marks a dry run: loadRecord detects it and builds no DataRecordImpl,
    // using counter preview strings instead of real counter values.
    initializeLoad (updateAccount, itemIds, new AbstractFormItemDataDAO.
                    NullBulkLoaderCallbacks ((SmartDatabaseImpl)target.getDatabase(), updateAccount));
  }
  
  @Override
  public boolean loadRecord (Object[] data)
  {
    // The counter advances for rejected rows too, so it is the 1-based position of the row in the
    // input.
    recordNo++;
    int i = -1;
    try {
      // data needs one entry per itemIds entry, including skipped system columns.
      if (importItemIds.length != data.length) {
        if (log.isInfoEnabled()) {
          log.info ("failed to bulk-load record "+recordNo);
          log.info ("expected "+importItemIds.length+" columns, but got "+data.length);
        }
        errors.add(new BulkLoadError("BulkLoadError.columnCount", recordNo, -1, data));
        return false;
      }

      // The record id is taken once per row, before any column is written.
      long recId = callbacks[0].startNewRecord();
      SmartDatabase database = target.getDatabase();
      boolean isTest = callbacks[0] instanceof
        AbstractFormItemDataDAO.NullBulkLoaderCallbacks;
      DataRecordImpl record = isTest ? null :
        new DataRecordImpl ((SmartDatabaseImpl)database, recId);
      
      for (i = 0; i < importItemIds.length; i++) {
        if (importItemIds[i] == 0) {
          continue;
        }
        Object d = data[i];
        // Blank strings count as null, so the must-input check and the item validators treat them
        // as missing.
        if (d instanceof String && StringUtils.isBlank((String)d)) {
          d = null;
        }
        // Exceptions thrown inside this loop reach the outer catch, which records them with the
        // current column index i.
        if (notNull[i] && d == null && validations) {
          throw new ActionErrorException ("BulkLoadError.mustInputFieldColumn", "CAB", (Integer)i)
            .setAsCauseFor (new IllegalArgumentException("column "+i+" must not be null"));
        }        
        FormItemDataDAO dao = importSchema[i];
        callbacks[i].setItemIdAndType(importItemIds[i], dao.getType());
        FormItem item = importFormItems[i];
        // Item validation still runs when validations is false; validateForBulkLoad returns an
        // error rather than throwing one, and any exception it does throw is wrapped as
        // BulkLoadError.exception.
        if (item instanceof AbstractFormItem) {
          ActionErrorException error;
          try {
            error = ((AbstractFormItem)item).validateForBulkLoad(d);
          } catch (Exception e) {
            log.info ("error validating import data " + d, e);
            throw new ActionErrorException ("BulkLoadError.exception", "CAB")
              .setAsCauseFor (e);
          }
          
          if (error != null) {
            throw error.setAsCauseFor (
              new IllegalArgumentException ("the value " + d.toString() + " is not a valid data."));
          }
        } // item instanceof AbstractFormItem
        dao.bulkInsert (callbacks[i], item, d);
        // Outside a dry run, an in-memory DataRecordImpl mirrors the inserted values so that
        // counter filter expressions and counter strings can read the row. Date items convert the
        // input through createDateDataFromInput.
        if (!isTest) {
          AbstractFormItemData itemData = null;
          if (item instanceof DateItem) {
            itemData = ((DateItem)item).createDateDataFromInput(d);
          } else {
            itemData = (AbstractFormItemData)
              item.createNewDataObject(database);
            itemData.setGenericValue(d);
          }
          itemData.setSignature(database.getId(), record.getRecordId(), item.getId(), 0);
          record.putData(itemData);
        }
      }
      
      // A separate session is used for counter evaluation and is closed by try-with-resources once
      // all counters are written.
      try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
        Session session = SessionValidator.getRequestSession();
        Iterator<CounterItem> iter = Arrays.asList(sequenceNumbers).iterator();
        while (iter.hasNext()) {
          CounterItem counterItem = (CounterItem) iter.next();
          callbacks[0].setItemIdAndType(counterItem.getId(), TextDataDAO.singletonText.getType());
          String expression = null;
          // For an auto-calculated counter with filter expressions, a null expression skips that
          // counter, and no value is written for it in this record.
          if (counterItem.isUseAutoCalculate() 
              && CollectionUtils.isNotEmpty(counterItem.getAvailableSortedFilterExpressionMapList())) {
              expression = counterItem.getFilterExpression(target, record, session, db, updateAccount);
              if (expression == null) {
                continue;
              }
          }
          String serialNumber;
          // A dry run takes the preview leading string rather than the next counter string.
          if (isTest) {
            serialNumber = counterItem.getPreviewLeadingString(target.getForm());
          } else {
            serialNumber = counterItem.getNextCounterString(target, record, session, db, updateAccount);
          }
          // Counter values are written as text through callbacks[0].
          TextDataDAO.singletonText.bulkInsert (callbacks[0], counterItem, serialNumber);
        }
      }
      callbacks[0].finishRecord();
      // The id is kept for the document list cache update and for getLastImportedRecord.
      importedRecords.add (new Long(recId));
      
      return true;
    } catch (Exception e) {
      ActionErrorException ae = ActionErrorException.
        extractActionErrorException(e);
      if (ae != null) {
        log.info ("failed to bulk-load record " + recordNo,
                  log.isTraceEnabled() ? e : null);
      } else {
        if (data != null && i > -1 && i < data.length &&
            log.isInfoEnabled()) 
        {
          log.info ("error in record "+e+", column "+i+": '"+data[i]+"'");
        }
        log.info ("failed to bulk-load record "+recordNo, e);
      }
      errors.add (new BulkLoadError (null, e, recordNo, i, data));
      return false;
    }
  }
  
  private DatabaseSession updateDLC;
  private Account updateAccount;
  private int cachedRecords;
  
  private void updateDLC() throws SQLException {
    if (updateDLC != null) {
      // Cache rows are inserted for every record imported since the last cache update, using the
      // session opened in beginLoad or the parent transaction.
      try {
        // cachedRecords counts the imported ids that already have cache rows: with 10 imported and
        // cachedRecords at 4, entries 4 to 9 are inserted and cachedRecords becomes 10.
        int size = importedRecords.size();
        DocumentListCacheDAO.insertDocumentListCache(updateDLC, target,
                                                     new ArrayList<Long>(importedRecords.subList(cachedRecords, size)),
                                                     updateAccount);
        cachedRecords = size;
      } catch (Exception e) {
        // Any failure becomes an SQLException that carries only the text of the original
        // exception.
        throw new SQLException ("failed to insert into DocumentListCache: "+e);
      }
    }
  }
  
  /**
   * Each column's pending batch is executed before the cache rows are inserted.
   */
  public void _flush() throws SQLException {
    if (callbacks != null) {
      for (AbstractFormItemDataDAO.InternalBulkLoaderCallbacks callback : callbacks) {
        if (callback != null) {
          callback.executeBatch();
        }
      }
    }
    updateDLC();
  }
  
  @Override
  /**
   * Executes any cached batch update statements and updates the document list cache
   * for the imported records.
   */
  public void flush() throws IOException {
    try {
      _flush();
    } catch (SQLException e) {
      // Flushable.flush may throw only IOException, so the SQLException is wrapped.
      throw new IOException(e.toString());
    }
  }

  @Override
  public void commit() throws SQLException {
    if (parentTransaction != null) {
      throw new UnsupportedOperationException ("do not call commit when a parentTransaction is in use. Call flush and commit the transaction instead");
    }
    // With the loader's own cache session, the data went through that session's connection, so it
    // is flushed and committed there; otherwise each column callback commits on its own.
    if (updateDLC != null) {
      _flush();
      updateDLC.commit();
    } else {
      if (callbacks != null) {
        for (AbstractFormItemDataDAO.InternalBulkLoaderCallbacks callback : callbacks) {
          if (callback != null) {
            callback.commit();
          }
        }
      }
      // Clearing callbacks makes a later rollback or close leave the committed work alone.
      callbacks = null;
    }
  }

  @Override
  public void rollback() {
    if (callbacks != null) {
      for (AbstractFormItemDataDAO.InternalBulkLoaderCallbacks callback : callbacks) {
        if (callback != null) {
          callback.rollback();
        }
      }
    }
    // With callbacks null, calling rollback or close again does nothing more to the callbacks.
    callbacks = null;
  }

  @Override
  public void close() {
    // Uncommitted work is rolled back; a session opened by this loader is closed, while a parent
    // session is left open.
    rollback();
    if (updateDLC != null && parentTransaction == null) {
      updateDLC.close();
    }
  }

  @Override
  public boolean hasErrors() {
    // errors is created in initializeLoad, so this needs beginLoad or beginLoadTest to have been
    // called first.
    return !errors.isEmpty();
  }
  
  @Override
  public List<BulkLoadError> getErrors() {
    return errors;
  }

  @Override
  public List<Long> getImportedRecords() {
    return importedRecords;
  } 
  
  @Override
  public long getLastImportedRecord() {
    // 0 is returned when no record has been imported yet.
    int idx = importedRecords.size()-1;
    if (idx < 0) {
      return 0;
    } else {
      return importedRecords.get(idx);
    }
  }

  /* 
   * for use only in JUnit tests
   */
  protected Connection junit_getInternalConnection() {
    return callbacks[0].junit_getInternalConnection();
  }

  private final SmartCabinet target;
  private Map<Integer, FormItem> formItems;
  private FormItemDataDAO importSchema[];
  private AbstractFormItemDataDAO.InternalBulkLoaderCallbacks callbacks[];
  private FormItem importFormItems[];
  private boolean notNull[];
  private int[] importItemIds;
  private CounterItem[] sequenceNumbers;
  private List<BulkLoadError> errors;
  private List<Long> importedRecords;
  private int recordNo;
  /**
   * Validation is on by default. When it is off, the missing must-input check in initializeLoad
   * and the null check for each row are skipped, but item validators still run.
   */
  private boolean validations = true;
  /**
   * If this connection is set and the {@link #beginLoad beginLoad} is called, this connection
   * will be reused. Otherwise, the connection will be fetched from the pool as usual.<p>
   * When close is called, this connection is not closed.
   */
  private DatabaseSession parentTransaction;

  /**
   * @param arg Set <b>true</b> to enable form item validation, <b>false</b> to disable it.
   */
  @Override
  public void enableFormItemValidation (boolean arg) {
    // The flag is read both in initializeLoad and in loadRecord, so it must be set before
    // beginLoad to affect the column checks.
    this.validations = arg;
  }
}
