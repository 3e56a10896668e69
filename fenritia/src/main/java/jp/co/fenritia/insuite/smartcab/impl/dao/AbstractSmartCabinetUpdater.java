/*
 * Updates existing SmartCabinet records in bulk from CSV rows, either as a preview whose changes
 * are rolled back or for real. beginLoadTest maps each column to a form item and builds one DAO
 * and one callback per column. It rejects unknown, repeated, counter and non-editable items.
 * beginLoad runs the same setup and then sets forReal. loadRecords reads the CSV in batches:
 * subclasses collect rows through csvInfoAdd, preload the affected records into oldData in
 * csvBatchLoadRecords, and return each row's record from getOldDataRecord. loadRecord applies the
 * changed columns and fills empty counters. commit then commits or rolls back depending on
 * forReal.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.csv.CSVReader;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.CounterData;
import jp.co.fenritia.insuite.smartcab.impl.CounterItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordFinderImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.RichTextData;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractSmartCabinetUpdater implements BulkLoader {
	protected final SmartCabinet target;
	/**
	 * A new empty list is made by each beginLoadTest, so hasErrors, getErrors and loadRecords need
	 * that call to have run first.
	 */
	protected List<BulkLoadError> errors;

	/**
	 * Maps record id to the record preloaded for the current batch. It is cleared at the start of
	 * bulkLoadRecords and again after each batch.
	 */
	protected final Map<Long, DataRecord> oldData = Maps.newHashMap();
	/**
	 * Ids of changed records in load order. Preview runs add to it too, and getLastImportedRecord
	 * returns the last entry.
	 */
	private final List<Long> updatedRecords = Lists.newArrayList();

	/**
	 * Copy of the caller's column map. An id of 0 or -1 marks a column to skip.
	 */
	protected int[] updateItemIds;
	/**
	 * One DAO per column, left null for skipped columns; loadRecord uses that null to skip the
	 * column.
	 */
	private FormItemDataDAO dao[];
	protected Account updateAccount;

	protected AbstractFormItem[] formItems;
	/**
	 * Counter items from the form's outer item map. loadRecord fills them on records whose counter
	 * is still empty.
	 */
	private CounterItem[] sequenceNumbers;

	/**
	 * Items whose data is preloaded for each record: the mapped columns plus any binder authority
	 * items not already mapped.
	 */
	protected final List<AbstractFormItem> targetUpdateFormItems = new ArrayList<AbstractFormItem>();
	/**
	 * targetUpdateFormItemsに対応する項目ID
	 */
	protected final List<Integer> targetUpdateFormItemIds = new ArrayList<Integer>();

	/**
	 * Parallel to originalLines, one entry per buffered row. A null entry marks a row that failed
	 * csvInfoAdd and is reported as an error line.
	 */
	private final List<String[]> csvData = Lists.newArrayList();
	private final List<String> originalLines = Lists.newArrayList();

	protected DatabaseSession db;

	protected final SmartDatabaseImpl database;

	/**
	 * False after beginLoadTest and true after beginLoad. It decides whether records are saved,
	 * whether counters take real or preview numbers, and whether commit commits or rolls back.
	 */
	private boolean forReal;

	private DataRecordPermissionChecker permissionCheckerForDataRecords;
	private FormItemPermissionChecker formItemPermissionChecker;

	protected final static Log log = LogFactory.getLog(AbstractSmartCabinetUpdater.class);

	/**
	 * Counts rows that led to no change; it is reset to 0 in beginLoadTest.
	 */
	private int identicalRecordsCount;

	/**
	 * One callback per column; slot 0 is also used for counter writes in loadRecord.
	 */
	private AbstractFormItemDataDAO.InternalBulkLoaderCallbacks[] callbacks;

	/**
	 * When null, beginLoadTest opens and begins its own session instead.
	 */
	private final DatabaseSession parentTransaction;

	private static final String batchSizeConfigKey = "hibiki.smartcab.csv.update.batch-size";

	/**
	 * Returning false rejects the row with a recordUpdatePermissionDenied error.
	 */
	public static interface DataRecordPermissionChecker {
		boolean apply(Account loadAccount, DataRecord dataRecord);
	}

	/**
	 * It returns nothing, so it can stop a load only by throwing.
	 */
	public static interface FormItemPermissionChecker {
		void apply(Account loadAccount, int[] formItemIds);
	}

	/**
	 * The cast requires the cabinet's database to be a SmartDatabaseImpl; any other type throws
	 * ClassCastException here.
	 */
	public AbstractSmartCabinetUpdater(SmartCabinet cab, DatabaseSession parentTransaction) {
		target = cab;
		database = (SmartDatabaseImpl) target.getDatabase();
		this.parentTransaction = parentTransaction;
	}

	/**
	 * The checker runs here and again inside beginLoadTest. forReal is set after that call because
	 * beginLoadTest resets it to false.
	 */
	@Override
	public void beginLoad(Account loadAccount, int[] columnToItemIdMap, int expectedNumberOfRows)
			throws Exception {
		if (formItemPermissionChecker != null)
			formItemPermissionChecker.apply(loadAccount, columnToItemIdMap);

		// 検証
		beginLoadTest(loadAccount, columnToItemIdMap);
		forReal = true;
	}

	@Override
	public void beginLoadTest(Account loadAccount, int[] columnToItemIdMap)
			throws Exception {
		beginLoadTest(loadAccount, columnToItemIdMap, true);
	}

	protected void beginLoadTest(Account loadAccount, int[] columnToItemIdMap,
			boolean enableUserAuth)
			throws Exception {
		if (formItemPermissionChecker != null) {
			formItemPermissionChecker.apply(loadAccount, columnToItemIdMap);
		}

		// NullBulkLoaderCallback を使用する
		AbstractFormItemDataDAO.InternalBulkLoaderCallbacks basicCallbacks =
			new AbstractFormItemDataDAO.NullBulkLoaderCallbacks(database, loadAccount);

		// プレビューの場合は独自のDatabaseSessionを使用、
		// 本取り込みの場合はimportActionから渡されたTransactionを利用する。
		if (parentTransaction == null) {
			db = Application.getHibikiApplication().getDatabaseSession();
			// A session opened here belongs to this updater and is closed by commit or rollback.
			db.beginTransaction();
		} else {
			db = parentTransaction;
		}

		errors = new ArrayList<BulkLoadError>();
		identicalRecordsCount = 0;

		SmartForm f = target.getForm();
		updateItemIds = new int[columnToItemIdMap.length];
		// The caller's array is copied, so changing it later does not affect this load.
		System.arraycopy(columnToItemIdMap, 0, updateItemIds, 0, columnToItemIdMap.length);

		dao = new FormItemDataDAO[updateItemIds.length];
		formItems = new AbstractFormItem[updateItemIds.length];
		Set<Integer> seen = new HashSet<Integer>();
		callbacks = new AbstractFormItemDataDAO.InternalBulkLoaderCallbacks[columnToItemIdMap.length];
		for (int i = 0; i < updateItemIds.length; i++) {
			// Skipped columns keep null in formItems, dao and callbacks.
			if (updateItemIds[i] == 0 || updateItemIds[i] == -1) continue;
			int l = updateItemIds[i];
			formItems[i] = (AbstractFormItem) f.findItem(updateItemIds[i]);
			if (formItems[i] == null) {
				throw new ActionErrorException("BulkLoadError.noSuchItem", "CAB", l)
						.setAsCauseFor(new IllegalArgumentException(
								"no form item with id " + l + " in this SmartForm"));
			}
			// refuse to import data for multi-column formitems.
			if (seen.contains(l)) {
				throw new ActionErrorException("BulkLoadError.duplicateItem", "CAB", "[" + formItems[i].getId() + "] " + formItems[i].getLocalizedTitle())
					.setAsCauseFor(new IllegalArgumentException(
								"form item id " + l + " has been specified more than once"));
			}
			// With map [5, 0, 5] the third column hits the seen check and throws duplicateItem.
			seen.add(l);
			// Counter values are assigned automatically later in loadRecord, so a column may not
			// target one.
			if (formItems[i] instanceof CounterItem) // counter item value will be set automatically
				throw new ActionErrorException("BulkLoadError.unsupportedItemType", "CAB", formItems[i].getTypeDescriptor()).setAsCauseFor(
						new IllegalArgumentException(
								"cannot load data for form item " + i));
			targetUpdateFormItems.add(formItems[i]);
			targetUpdateFormItemIds.add(l);
			dao[i] = formItems[i].createNewDataObject(database, loadAccount).getDAO();
			// attempt to load data for formitem even if user can't edit it?
			if (enableUserAuth && !isSelectableItem(loadAccount, formItems[i]))
				throw new ActionErrorException("BulkLoadError.formItemUpdatePermissionDenied", "CAB").setAsCauseFor(new IllegalArgumentException(
							"cannot load data for form item " + i));
			callbacks[i] = basicCallbacks.createWrapperForExtendedBulkLoaderCallbacks(dao[i]);
		}
		verifyDocKey();
		updateAccount = loadAccount;

		forReal = false;

		// Counter writes go through callbacks[0]. If the first column is skipped, that slot
		// borrows the first non-null callback; for map [0, 7, 9] it takes callbacks[1].
		if (callbacks[0] == null) {
			for (int i = 1; i < callbacks.length; i++)
				if (callbacks[i] != null) {
					callbacks[0] = callbacks[i];
					break;
				}
		}

		//BRDの権限チェック項目をターゲットのフォーム項目に含める
		long binderId = BRD.getBinderDAO().getBinderIdFromDbId(target.getId());
		Binder binder = BRD.getBinderFactory().loadBinder(binderId);
		Collection<Integer> permitCheckItemIds = BinderService.singleton.getBinderAuthorityItemIds(binder);
		// Ids missing from the form are ignored, and ids already mapped are not added twice.
		for(Integer id : permitCheckItemIds){
			if(!targetUpdateFormItemIds.contains(id)){
				AbstractFormItem item = (AbstractFormItem)f.findItem(id);
				if(item != null){
					targetUpdateFormItems.add(item);
					targetUpdateFormItemIds.add(id);
				}
			}
		}

		SmartForm form = target.getForm();
		ArrayList<CounterItem> counterItems = Lists.newArrayList();
		for (FormItem item : CABHelper.getOuterItemMap(form).values()) {
			if (item instanceof CounterItem) counterItems.add((CounterItem) item);
		}
		sequenceNumbers = counterItems.toArray(new CounterItem[counterItems.size()]);
	}

	protected boolean isSelectableItem(Account account, AbstractFormItem item) {
		return item.canEditIt(account, target);
	}

	/**
	 * Fetches all given ids in one query and preloads data only for targetUpdateFormItemIds. A
	 * failure is logged rather than thrown, so oldData may stay empty or partly filled.
	 */
	protected void bulkLoadRecords(Set<Long> targetRecordIds) {
		oldData.clear();
		if (targetRecordIds.isEmpty()) return;

		DataRecordFinderImpl finder = new DataRecordFinderImpl();
		DataRecordFinderCriteria criteria = database.newCriteria();
		criteria.setSortField(10);
		criteria.setSortOrder(false);
		criteria.setRecordIds(targetRecordIds);
		try {
			DataRecordSetImpl old = (DataRecordSetImpl) finder.find(db, criteria, updateAccount, database);
			old.preloadData(old.getCollection(), database, targetUpdateFormItemIds, targetUpdateFormItems, true, updateAccount, db, DelFlag.ACTIVE);
			for (DataRecord element : old) {
				oldData.put(element.getRecordId(), element);
			}
		} catch (Exception e) {
			log.error("bulk load records has error.", e);
		}
	}

	@Override
	public boolean loadRecord(Object[] data) {
		return loadRecord(data, true, null);
	}

	protected boolean loadRecord(Object[] data, boolean enableUserAuth) {
		return loadRecord(data, enableUserAuth, null);
	}

	protected boolean loadRecord(Object[] data, int rowNumber) {
		return loadRecord(data, true, rowNumber);
	}

	/**
	 * Returns true only when the row changed its record; in a real run the record must also save.
	 * Errors are keyed by rowNumber when given, otherwise by record id.
	 */
	private boolean loadRecord(Object[] data, boolean enableUserAuth, Integer rowNumber) {
		DataRecord old = getOldDataRecord(data, rowNumber);
		if(old==null){
			return false;
		}

		long recordId = old.getRecordId();
		// A row whose length differs from the column map is rejected before any column is touched.
		if (updateItemIds.length != data.length) {
			log.info("failed to bulk-update record " + recordId);
			log.info("expected " + updateItemIds.length + " columns, " +
					"but got " + data.length);
			errors.add(new BulkLoadError("BulkLoadError.columnCount",
					(rowNumber != null ? rowNumber.intValue() : recordId),
					-1, data));
			return false;
		}
		boolean changed = false;

		if(enableUserAuth){
			if (permissionCheckerForDataRecords != null && !permissionCheckerForDataRecords.apply(updateAccount, old)) {
				errors.add(new BulkLoadError("BulkLoadError.recordUpdatePermissionDenied", rowNumber != null ? rowNumber.intValue() : recordId,	-1, null));
					return false;
			}
		}

		for (int i = 0; i < updateItemIds.length; i++) {
			if (dao[i] == null) continue;
			AbstractFormItemData itemData = (AbstractFormItemData) old.getData(updateItemIds[i]);
			// A null cell becomes an empty string, so it compares equal to an empty stored value.
			String d = ObjectUtils.toString(data[i]);
			String o = dao[i].toString(formItems[i], itemData, updateAccount);
			// new value of field is identical to its existing value?
			if(!d.equals(o)) {
				// blank input is treated as no value
				if(StringUtils.isBlank(d)){
					// A whitespace-only cell such as "  " clears the field.
					d = null;
				}

				try {
					FormItem item = formItems[i];
					if (item instanceof AbstractFormItem) {
						ActionErrorException error = null;
						try {
							error = ((AbstractFormItem) item).validateForBulkLoad(d);
						} catch (Exception e) {
							log.info("error validating import data " + d, e);
							throw new ActionErrorException("BulkLoadError.exception", "CAB").setAsCauseFor(e);
						}

						if (error != null) {
							throw error.setAsCauseFor(new IllegalArgumentException(
									"the value " + d + " is not a valid data."));
						}
					}

					// The value goes to bulkInsert first and then to fromString on the in-memory
					// data. Rereading it with toString shows whether the stored text really
					// changed.
					dao[i].bulkInsert(callbacks[i], formItems[i], d);
					dao[i].fromString(formItems[i], itemData,
							updateAccount, d);

					String s = dao[i].toString(formItems[i], itemData, updateAccount);
					// The reference check lets two nulls count as unchanged without calling
					// equals.
					if (s != o && (s == null || !s.equals(o))) {
						changed = true;
						if (itemData instanceof RichTextData) {
							itemData.setDirtyFlag(true);
						}
					}
				} catch (Exception e) {
					// Any failure abandons the whole row. The database update below is not reached
					// for it, and later columns are not processed.
					ActionErrorException ae = ActionErrorException.extractActionErrorException(e);
					if (ae != null)
						log.info("failed to bulk-update record " + recordId, log.isTraceEnabled() ? e : null);
					else {
						if (i > -1)
							try {
								log.info("error in record " + e + ", column " + i + ": '" + data[i] + "'");
							} catch (Exception e2) { }
						log.info("failed to bulk-load record " + recordId, e);
					}
					errors.add(new BulkLoadError(null, e, (rowNumber != null ? rowNumber.intValue() : recordId), i, data));
					return false;
				}
			}
		}

		Session session = SessionValidator.getRequestSession();
		for (CounterItem counterItem : sequenceNumbers) {
			try {
				CounterData counterData = (CounterData)old.getData(counterItem);
				// Only empty counters are filled. When auto-calculation has filter expressions, a
				// null expression means this record is left out.
				if(counterData == null || counterData.isEmpty()) {
					if (counterItem.isUseAutoCalculate() && CollectionUtils.isNotEmpty(counterItem.getAvailableSortedFilterExpressionMapList())) {
						String expression = counterItem.getFilterExpression(target, old, session, db, updateAccount);
						if (expression == null) {
							// the record doesn't pass this counter item's filter expression
							continue;
						}
					}
					String serialNumber;
					if (forReal)
						serialNumber = counterItem.getNextCounterString(target, old, session, db, updateAccount);
					else
						serialNumber = counterItem.getPreviewLeadingString(target.getForm());
					String currentValue = counterData == null ? null : counterData.getValue();
					if(!StringUtils.equals(currentValue, serialNumber)){
						// Slot 0 is pointed at the counter's id with the text type before the
						// write, whatever column it normally serves.
						callbacks[0].setItemIdAndType(counterItem.getId(), TextDataDAO.singletonText.getType());
						TextDataDAO.singletonText.bulkInsert(callbacks[0], counterItem, serialNumber);
						changed = true;
					}
				}
			} catch (Exception e) {
				// A counter failure is only logged; the row still goes on to be saved.
				log.error("Failed to evaluate CounterItem: " + counterItem, e);
				continue;
			}
		}

		if (changed) {
			if (forReal) {
				try {
					// Only real runs save; a preview still counts the record as changed.
					database.update(db, old, updateAccount);
				} catch (Exception e) {
					errors.add(new BulkLoadError(null, e, (rowNumber != null ? rowNumber.intValue() : recordId), -1, data));
					return false;
				}
			}
			updatedRecords.add(Long.valueOf(recordId));
		} else {
			// Counts rows where no column and no counter differed from stored values.
			identicalRecordsCount++;
		}
		return changed;
	}

	/**
	 * After a preview everything is rolled back. The session is closed in both cases, including a
	 * parent transaction, and db is set to null so later calls do nothing.
	 */
	@Override
	public void commit() throws Exception {
		if (db != null) {
			if (forReal)
				db.commit();
			else
				db.rollback(); // because this is a preliminary test
			db.close();
			db = null;
		}
	}

	@Override
	public void rollback() {
		if (db != null) {
			try {
				db.rollback();
			} catch (Exception e) {
				log.error("failed to rollback database connection", e);
			}
			// The close still runs when the rollback fails.
			db.close();
			db = null;
		}
	}

	@Override
	public void close() {
		rollback();
	}

	@Override
	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	@Override
	public List<BulkLoadError> getErrors() {
		return errors;
	}

	@Override
	public List<Long> getImportedRecords() {
		return updatedRecords;
	}

	public int getIdenticalRecordsCount() {
		return identicalRecordsCount;
	}

	@Override
	public long getLastImportedRecord() {
		// Returns 0 when no record changed.
		return updatedRecords.isEmpty() ? 0 : updatedRecords.get(updatedRecords.size() - 1).longValue();
	}

	@Override
	public void enableFormItemValidation(boolean on) {
		// noop: FormItem validation is not used in SmartCabinetUpdater.
	}

	protected Connection junit_getInternalConnection() {
		return null;
	}

	public void setPermissionCheckerForDataRecords(DataRecordPermissionChecker permissionChecker) {
		permissionCheckerForDataRecords = permissionChecker;
	}

	public void setFormItemPermissionChecker(FormItemPermissionChecker checker) {
		formItemPermissionChecker = checker;
	}

	/**
	 * Rows are buffered and run every batchSize rows, then once for the rest. With a batch size of
	 * 100 and 250 rows, batches start at rows 1, 101 and 201, since rowNumber - csvData.size() + 1
	 * gives 100 - 100 + 1 and 250 - 50 + 1. No rows means no batch.
	 */
	public boolean loadRecords(CSVReader reader, Integer padToColumns, Integer trimToColumns,
			PrintWriter okayOut, PrintWriter errorOut) throws Exception {
		boolean okay = true;
		int batchSize = getUpdateBatchSize();

		csvInfoClear();
		int rowNumber = 0;
		while (true) {
			String[] line = reader.readLine();
			if (line == null)
				break;
			rowNumber++;
			try {
				csvInfoAdd(formatLine(padToColumns, trimToColumns, line), rowNumber, reader.getOriginalLine());
			} catch (BulkLoadError e) {
				// A null placeholder keeps buffer positions in step with row numbers, so batch
				// numbering stays correct.
				csvInfoAdd(null, reader.getOriginalLine());
				errors.add(e);
				okay = false;
				if ((rowNumber % batchSize) == 0) {
					okay &= csvInfoBatchLoadRecords((rowNumber - csvData.size() + 1), okayOut, errorOut);
					csvInfoClear();
				}
				continue;
			}
			if ((rowNumber % batchSize) == 0) {
				okay &= csvInfoBatchLoadRecords((rowNumber - csvData.size() + 1), okayOut, errorOut);
				csvInfoClear();
			}
		}
		if ((rowNumber % batchSize) != 0) {
			okay &= csvInfoBatchLoadRecords((rowNumber - csvData.size() + 1), okayOut, errorOut);
		}

		return okay;
	}

	/**
	 * Pads with nulls or cuts to the given width; with padToColumns 4, ["a","b"] becomes
	 * ["a","b",null,null].
	 */
	protected String[] formatLine(Integer padToColumns, Integer trimToColumns, String[] line) {
		if (padToColumns != null && line.length < padToColumns.intValue()) {
			String[] l = new String[padToColumns.intValue()];
			System.arraycopy(line, 0, l, 0, line.length);
			line = l;
		}
		if (trimToColumns != null && line.length > trimToColumns.intValue()) {
			String[] l = new String[trimToColumns.intValue()];
			System.arraycopy(line, 0, l, 0, l.length);
			line = l;
		}
		return line;
	}

	/**
	 * Reads the configured size, default 100. A value of 0 or below falls back to 100, and a value
	 * above 1000 is cut to 1000.
	 */
	public int getUpdateBatchSize() {
		int batchSize = 100;

		try {
			batchSize = Application.getHibikiApplication().getSystemDefault().getInt(batchSizeConfigKey, batchSize);
		} catch (Exception e) {
			log.error("has error when get default value for " + batchSizeConfigKey, e);
		}
		//最小値対応
		if (batchSize <= 0) {
			log.warn("invalid value setting for " + batchSizeConfigKey + " , use default value 100");
			batchSize = 100;
		}
		//最大値対応
		if (batchSize > 1000) {
			batchSize = 1000;
		}

		return batchSize;
	}

	protected void csvInfoClear() {
		csvData.clear();
		originalLines.clear();
	}

	protected void csvInfoAdd(String[] line, String originalLine) {
		csvData.add(line);
		originalLines.add(originalLine);
	}

	/**
	 * Preloads the batch's records, then loads each row with rowNumber counting up from the
	 * batch's first row. Rows with null data or a failed load are copied to errorOut, the others
	 * to okayOut.
	 */
	private boolean csvInfoBatchLoadRecords(int rowNumber, PrintWriter okayOut, PrintWriter errorOut) {
		csvBatchLoadRecords();

		boolean okay = true;
		for (int i = 0; i < csvData.size(); i++, rowNumber++) {
			String[] data = csvData.get(i);
			if (data != null && loadRecord(data, rowNumber)) {
				if (okayOut != null) {
					okayOut.println(originalLines.get(i));
				}
			} else {
				okay = false;
				if (errorOut != null) {
					errorOut.println(originalLines.get(i));
				}
			}
		}
		oldData.clear();

		return okay;
	}

	/**
	 * Called at the end of the column checks in beginLoadTest.
	 */
	protected abstract void verifyDocKey();

	/**
	 * May return null, in which case loadRecord skips the row without adding an error itself.
	 */
	protected abstract DataRecord getOldDataRecord(Object[] data, Integer rowNumber);

	/**
	 * Runs before the rows of each batch are loaded; bulkLoadRecords can fill oldData here.
	 */
	protected abstract void csvBatchLoadRecords();

	/**
	 * Throwing BulkLoadError makes loadRecords record the error and buffer a null row.
	 */
	protected abstract void csvInfoAdd(String[] line, int rowNumber, String originalLine) throws BulkLoadError;
}
