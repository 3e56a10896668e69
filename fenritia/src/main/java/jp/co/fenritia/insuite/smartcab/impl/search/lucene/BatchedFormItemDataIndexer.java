/*
 * Turns queued "FormItemData" keys into Indexable objects in batches. getIndexables parses each
 * "dbId,recordId,itemId" key, then loads the cabinet, record and form item through the cabinet
 * factory, and returns the item's data when it is Indexable. Values that are not indexable become
 * empty placeholders carrying the key. Container values are flattened into their parts, and keys
 * that fail are logged and removed from the caller's list. The remaining methods fix the batch
 * size, index type and index directory for this work.
 */
package jp.co.fenritia.insuite.smartcab.impl.search.lucene;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.common.search.Indexer;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetFactory;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.ContainerData;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * indexer of FormItemData
 */
public class BatchedFormItemDataIndexer implements Indexer.BatchedIndexWorker {
	private static final Log log = LogFactory.getLog(BatchedFormItemDataIndexer.class);

	public BatchedFormItemDataIndexer() {
	}

	/**
	 * construct indexable
	 * @param key "dbId,recordId,itemId" key of indexable
	 */
	 private Indexable getFormItemDataIndexable(DatabaseSession session, SmartCabinetFactory cabFac, String key) throws Exception {
		// StringUtils.split drops empty tokens, so a key with fewer than three ids fails on the
		// array access below. The exception reaches getIndexables, which logs the key and drops
		// it.
		String[] ids = StringUtils.split(key, ',');
		long dbId = new Long(ids[0]);
		long recordId = new Long(ids[1]);
		int itemId = new Integer(ids[2]);
		FormItemData data = loadFormItemData(session, cabFac, dbId, recordId, itemId);
		// A null result also fails the instanceof test, so a missing cabinet, form, record or item
		// yields an EmptyIndexable with this key and the "FormItemData" type rather than null.
		if(!(data instanceof Indexable)) {
			// skipping data
			if(log.isTraceEnabled()) {
				String cl = data == null ? "null" : data.getClass().getName();
				log.trace("skipping form item data (not indexable) " + cl + " dbId:" + dbId + " recordId:" + recordId + " itemId: " + itemId);
			}
			return new Indexer.EmptyIndexable(key, this.getIndexType());
		}
		else {
			if(log.isTraceEnabled()) {
				log.trace("loaded form item data for dbId:" + dbId + " recordId:" + recordId + " itemId: " + itemId);
			}
		}
		return (Indexable)data;
	 }

	/**
	 * load form item data
	 * @param cabinetId db id
	 * @param recordId record id
	 * @param itemId item id
	 * @return form item data
	 * @throws Exception exception
	 */
	private FormItemData loadFormItemData(DatabaseSession db, SmartCabinetFactory cabFac, long cabinetId, long recordId, int itemId) throws Exception {
		// Each lookup stops at the first missing part and returns null. For SmartDatabaseImpl the
		// record is first loaded lazily, only to confirm that it still exists; other database
		// types skip that check.
		SmartCabinet smartCabinet = cabFac.loadCabinet(cabinetId);
		if(smartCabinet == null) return null;
		SmartForm form = smartCabinet.getForm();
		if(form == null) return null;
		SmartDatabase database = smartCabinet.getDatabase();
		if(database == null) return null;
		if(database instanceof SmartDatabaseImpl) {
			DataRecord data = ((SmartDatabaseImpl)database).getLazyLoadingRecord(recordId, null, false);
			if(data == null) return null;
		}
		if(form != null) {
			FormItem formItem = form.findItem(itemId);
			if(formItem != null){
				// The value is returned only when it is Indexable, so the caller's instanceof test
				// fails for anything else.
				FormItemData f = database.getItemData(db, recordId, formItem, 0);
				if(f instanceof Indexable)
					return f;
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Indexable> getIndexables(DatabaseSession session, List<String> keys) throws Exception {
		SmartCabinetFactory cabFac = CAB.getInstance().getSmartCabinetManager().getCabinetFactory();
		// An empty key list returns the shared immutable empty list. Otherwise a fresh list is
		// built, which may hold more entries than there are keys because container data is
		// expanded.
		if(keys.isEmpty())
			return Collections.emptyList();
		List<Indexable> indexables = new ArrayList<Indexable>();
		Iterator<String> iter = keys.iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			try {
				Indexable d = getFormItemDataIndexable(session, cabFac, key);
				if(d != null) {
					if(d instanceof ContainerData) {
						List<Indexable> _ds = ((ContainerData)d).getIndexableList();
						if(_ds != null && _ds.size() > 0) {
							indexables.addAll(_ds);
						}
					}
					else
						indexables.add(d);
				}
			} catch(Exception e) {
				log.error("failed to index FormItemData "+key, e);
				// Removing the key from the caller's list leaves only keys that became indexables
				// or placeholders, so the list passed in must be modifiable. Processing continues
				// with the next key.
				iter.remove();
			}
		}
		return indexables;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getIndexType() {
		return "FormItemData";
	}

	/**
	 * {@inheritDoc}
	 */
	public int getBatchSize() {
		return 100;
	}

	/**
	 * {@inheritDoc}
	 */
	public File getIndexDir() {
		// The index lives in an "index/normal_index" folder beneath the cabinet full-text
		// directory name, and the lock file name reuses that same directory name.
		return FileUtil.getSafeFile(new File(new File(SmartDatabaseImpl.FULL_TEXT_INDEX_DIR_NAME, "index"), "normal_index"));
	}

	/**
	 * {@inheritDoc}
	 */
	public String getIndexLockFileName() {
		return SmartDatabaseImpl.FULL_TEXT_INDEX_DIR_NAME;
	}
}
