/*
 * Holds the value of a subform form item: a link from a main record to one record in another
 * binder's database, together with that binder. _load resolves the link, or for a past data
 * version rebuilds the sub record version through SubFormVersionHistory. _save inserts or updates
 * the sub record, rewrites the main-to-sub link via SubFormGenLinkDAO and queues new records for
 * full-text indexing. delete checks locks and permissions on the sub record before removing the
 * item and, when the block cascades, the linked sub documents. When the stored link cannot be
 * loaded, invalidGenLink keeps it, saves are refused and the getters return placeholders.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.binder.impl.BinderImpl;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CacheableFormItemData;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordVersion;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

public class SubFormData extends AbstractFormItemData implements
		CacheableFormItemData, Callable<DataRecord> {
	/**
	 * Copied from the block on each load; when true, delete also removes the sub documents found
	 * in this main record's link history.
	 */
	private boolean cascadeDeletes = false;
	/**
	 * Set only when the linked sub document could not be loaded; while non-null, _save throws, the
	 * getters return placeholders, and delete skips lock checks and cascading.
	 */
	APIDocument invalidGenLink = null;

	@Override
	protected void _load(DatabaseSession db,
			SmartDatabaseImpl database, FormItem formItem, Account loadAccount)
			throws Exception {
		SubFormItem subItem = (SubFormItem) formItem;
		SubFormBlock block = (SubFormBlock) subItem.getBlock();
		// Read before the record-id check, so a main record that is not yet stored still knows its
		// cascade setting.
		cascadeDeletes = block.isCascadeDeleteDocument();
		
		// A main record without a positive id has no stored link to look up.
		if(getRecordId() <= 0){
			return;
		}

		final Binder mainBinder = getMainBinder(SessionValidator.getRequestContext());
		// Version 0 means the current data, taken from the live link table keyed by item id; any
		// other version is rebuilt from history, which writes its result back into this object.
		if (getDataVersion() == 0) {
			Map<Integer, APIDocument> subDocs = new SubFormGenLinkDAO()
					.getSubFormDocs(db, mainBinder, new DataRecordImpl(
							getDatabaseId(), getRecordId()));
			APIDocument subDoc = subDocs.get(subItem.getId());
			if (subDoc != null) {
				try {
					SmartdbUtil su = new SmartdbUtil(null);
					Binder b = su.getBinder(subDoc.getBinderId());
					SmartCabinet cab = b.getSmartCabinet();
					SmartDatabase sdb = cab.getDatabase();
					DataRecord r = sdb.get(subDoc.getRecordId(), loadAccount,
							null,null, true);
					
					// Only a found record is attached; a null result leaves the field empty
					// without marking the link as broken.
					if (r != null) {
						setSubFormDataRecord(r);
						setSubFormBinder(b);
					}
				} catch (Exception e) {
					// Any failure resolving the binder, cabinet or record marks the link as broken
					// instead of failing the whole load.
					invalidGenLink = subDoc;
				}
			}
		} else {
			SubFormVersionHistory.getSubFormRecordVersion(db, mainBinder,
					new DataRecordImpl(getDatabaseId(), getRecordId()),
					subItem, getDataVersion(), this);
		}
	}
	
	/**
	 * Filled only by version-history loads; the request-aware record setter clears it.
	 */
	private DataRecordVersion subFormRecordVersion;
	DataRecordVersion getSubFormRecordVersion(){
		return subFormRecordVersion;
	}
	
	/**
	 * Prefers the binder stored on the request when its cabinet id matches this item's database
	 * id; a missing request, a mismatch or any error reading the attribute falls back to resolving
	 * the binder from the database id.
	 */
	private Binder getMainBinder(HttpServletRequest request){
		if(request!=null){
			try {
				Binder b = (Binder)request.getAttribute("binder");
				if(b!=null && b.getSmartCabinet().getId()==getDatabaseId()){
					return b;
				}
			} catch (Exception e) {}
		}
		BinderDAO binderDAO = new BinderDAO();
		return binderDAO.findById(binderDAO.getBinderIdFromDbId(getDatabaseId()));
	}
	
	@Override
	protected boolean _save(DatabaseSession db,
			SmartDatabaseImpl database, FormItem formItem, Account updAccount,
			Date updDate) throws Exception {
		// A broken link cannot be saved over; the user gets a record-deleted error instead.
		if(invalidGenLink!=null){
			throw new ActionErrorException("error.recordDeleted","BRD_SubForm");
		}
		
		DataRecord mainRecord = new DataRecordImpl(getDatabaseId(),getRecordId());
		// With no sub record, the link row is still written with a null binder and record, which
		// marks the item as empty.
		if(subFormRecord == null){
			new SubFormGenLinkDAO().linkMainToSub(db, getMainBinder(SessionValidator.getRequestContext()), mainRecord, null, null, formItem.getId());	
			return true;
		}
		
		SubFormItem subItem = (SubFormItem) formItem;
		SubFormBlock block = (SubFormBlock) subItem.getBlock();
		Binder subBinder = block.getSubFormBinder(this);
		
		boolean addToQueue = false;
		// Record id 0 marks a new sub record, which is inserted and queued for indexing; a deleted
		// record is neither inserted nor updated, but its link is still written.
		if (subFormRecord.getRecordId() == 0) {
			subBinder.getSmartCabinet().getDatabase().insert(db, subFormRecord,
					updAccount);
			addToQueue = true;
		} else if (!subFormRecord.isDeleted()) {
			subBinder.getSmartCabinet().getDatabase().update(db, subFormRecord,
					updAccount);
		}

		// Runs after the insert, so the link points to the newly assigned record id.
		new SubFormGenLinkDAO().linkMainToSub(db, getMainBinder(SessionValidator.getRequestContext()), 
				mainRecord,subBinder,subFormRecord,subItem.getId());
		
		if (addToQueue) {
			// With the Luxor service the new sub record is indexed directly; otherwise a queue
			// entry ties the main database, record and item to the sub cabinet and record.
			if (FullTextSearchExecutor.getInstance().isLuxorService()) {
				String indexType = DataRecord.class.getSimpleName();
				FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(
						indexType,
						FullTextSearchExecutor.Option.INSERT,
						subFormRecord.getDbId(),
						subFormRecord.getRecordId());
				FullTextSearchExecutor.getInstance().index(db, param);
				
			} else {
				SubformDataRecordIndexWorker.addToIndexQueue(db,
						getDatabaseId(), getRecordId(), getItemId(),
						subBinder.getSmartCabinet().getId(), subFormRecord.getRecordId());
			}
		}
		
		return true;
	}

	@Override
	public void clear() {
		subFormRecord = null;
		subFormBinder = null;
	}

	/**
	 * Besides setting the record, stores it on the request under a key built from the class and
	 * the subform item id, so later calls with that request can recover it, and drops any version
	 * loaded earlier.
	 */
	void setSubFormDataRecord(HttpServletRequest request, SubFormBlock block,
			DataRecord record) {
		this.subFormRecord = record;
		subFormRecordVersion = null;
		if (request != null) {
			request.setAttribute(SubFormData.class + "/"
					+ block.getSubFormItemId(), record);
		}
	}
	
	void setSubFormDataRecordVersion(DataRecordVersion version) {
		this.subFormRecordVersion = version;
	}

	private DataRecord subFormRecord;

	/**
	 * For a broken link, returns a deleted placeholder with database id 0 and the stale record id;
	 * otherwise, when no record is held, reads the request attribute and keeps what it finds.
	 */
	public DataRecord getSubFormDataRecord(HttpServletRequest request,
			SubFormBlock block) {
		if(invalidGenLink!=null){
			DataRecordImpl r = new DataRecordImpl(0, invalidGenLink.getRecordId());
			r.setDeleted(true);
			return r;
		}
		
		if (subFormRecord == null && request != null) {
			subFormRecord = (DataRecord) request.getAttribute(SubFormData.class
					+ "/" + block.getSubFormItemId());
		}

		return subFormRecord;
	}

	private Binder subFormBinder;

	/**
	 * Rejects a binder whose cabinet is this item's own database, so a main record cannot be its
	 * own subform; null is accepted and clears the binder.
	 */
	void setSubFormBinder(Binder binder) throws BinderException {
		if (binder != null
				&& binder.getSmartCabinet().getId() == getDatabaseId()) {
			throw new IllegalArgumentException(
					"cannot set subform binder to be the same as the main binder "
							+ binder);
		}
		subFormBinder = binder;
	}

	/**
	 * Resolves the binder from the sub record's database id on first use and caches it; for a
	 * broken link, returns an uncached bare binder that carries only the stored binder id.
	 */
	public Binder getSubFormBinder(HttpServletRequest request,
			SubFormBlock block) {
		if (subFormBinder == null) {
			if(invalidGenLink!=null){
				BinderImpl b = new BinderImpl();
				b.setId(invalidGenLink.getBinderId());
				return b;
			}

			DataRecord r = getSubFormDataRecord(request, block);
			if (r != null) {
				long binderId = new BinderDAO().getBinderIdFromDbId(r
						.getDbId());
				SmartdbUtil u = new SmartdbUtil(null);
				subFormBinder = u.getBinder(binderId);
			}
		}
		return subFormBinder;
	}

	@Override
	public void delete(DatabaseSession db, String tableName, Account delAccount)
			throws Exception {
		// Lock and permission checks run only for an intact link that has a sub record; a broken
		// link goes straight to deleting the item.
		if (invalidGenLink == null) {
			DataRecord r = getSubFormDataRecord(null, null);
			if (r != null) {
				// 削除申請しようとしている文書とともにsubformがすでにロックされているかをチェック
				Binder b = getSubFormBinder(null, null);
				
				// A lock on the sub binder held by any other account blocks the delete; locks held
				// by the deleting account itself are allowed.
				List<PickupBinder> p = BinderService.singleton.getBinderLock(b.getId());
				for(PickupBinder l : p){
					if(l.getAccountId() != delAccount.getId()){
						throw new ActionErrorException(
								"error.subFormBinder.lock.locked",
								"BRD_SubForm", 
								l.getAccount().getName(),
								l.getDate());
					}
				}
				// sub formがロックされていない場合は、文書のロックチェック
				DocumentAuthorityChecker dac = b.getAuthorityChecker(delAccount).getDocumentAuthorityChecker(r); 
				// A document that cannot be deleted reports its lock holder when it is locked,
				// otherwise a plain access-denied error.
				if(!dac.isDeletable()){
					if(dac.isLocked()){
						throw new ActionErrorException(
								"error.Document.lock.locked.delete", "BRD_SubForm",
								r.getRecordId(),dac.getLockAccount().getName());
					}
					else {
						throw new ActionErrorException("error.message.accessDenied","BRD_SubForm");
					}
				}
			}
		}

		super.delete(db, tableName, delAccount);
		
		// Cascading walks the whole link history, so sub documents linked earlier are deleted too;
		// the binder-and-record key makes sure each is deleted only once even when several history
		// entries point to it.
		if(cascadeDeletes && invalidGenLink==null){
			Set<String> uniqueCheck = new HashSet<String>();
			SmartdbUtil u = new SmartdbUtil(delAccount);
			for(Map<Integer,APIDocument> m : new SubFormGenLinkDAO().getSubFormHistory(db, getMainBinder(SessionValidator.getRequestContext()), 
					new DataRecordImpl(getDatabaseId(),getRecordId())).values()){
				
				APIDocument mine = m.get(getItemId());
				if(mine!=null){
					String check = mine.getBinderId()+"_"+mine.getRecordId();
					if(uniqueCheck.contains(check)){
						continue;
					}
					Binder b = u.getBinder(mine.getBinderId());
					b.getSmartCabinet().getDatabase().delete(db, mine.getRecordId(), delAccount);
					uniqueCheck.add(check);
				}
			}
		}
	}

	/**
	 * Shared serializer for this item type: only the string conversions do work, the bulk and type
	 * methods throw, and load does nothing because values are loaded per record in _load.
	 */
	private static final FormItemDataDAO dao = new FormItemDataDAO() {

		@Override
		public void bulkInsert(AbstractFormItemDataDAO.BulkLoaderCallbacks loader, FormItem formItem,
				Object serializedForm) throws Exception {
			throw new UnsupportedOperationException();
		}

		@Override
		public void fromString(FormItem formItem, FormItemData itemData,
				Account account, String value) throws Exception {
			SubFormData data = (SubFormData) itemData;
			SubFormItem item = (SubFormItem) formItem;

			if (StringUtils.isBlank(value)) {
				data.clear();
				return;
			}

			// The format is binderId-recordId, e.g. "12-34" gives binder 12 and record 34; binder
			// 0 clears the value, and record 0 creates a new unsaved document in that binder.
			String[] br = StringUtils.split(value, '-');
			long binderId = Long.parseLong(br[0]);
			long recordId = Long.parseLong(br[1]);
			if (binderId == 0) {
				data.clear();
				return;
			}

			Binder subBinder = ServerService.getBinder(binderId);
			SmartdbUtil u = new SmartdbUtil(account);

			DataRecord subRecord;
			if (recordId != 0) {
				subRecord = u.loadDocument(subBinder, recordId).getRecord();
				if (subRecord == null) {
					throw new IllegalArgumentException("the subform " + value
							+ " does not exist");
				}
				// An existing sub record that is already linked to a main document cannot be
				// attached a second time.
				APIDocument mainDoc = getMainDocument(subBinder, subRecord);
				if (mainDoc != null) {
					throw new IllegalArgumentException("the subform " + value
							+ " is already attached to "
							+ mainDoc.getBinderId() + "-"
							+ mainDoc.getRecordId());
				}
			} else {
				subRecord = u.newDocument(subBinder, false).getRecord();
			}

			// The binder is set first, so its same-database check throws before any record is
			// attached.
			data.setSubFormBinder(subBinder);
			data.setSubFormDataRecord(subRecord);
		}

		@Override
		public AbstractFormItemDataDAO.ExtendedBulkLoaderCallbacks getExtendedBulkLoaderCallbacks() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Collection<Long> getNotNullRecordIds(QueryRunner q,
				SmartDatabaseImpl db, Integer itemId) throws SQLException {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getType() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void load(Collection<? extends DataRecord> records,
				QueryRunner q, FormItem formItem, Account loadAccount) {
		}

		@Override
		public String toString(FormItem formItem, FormItemData itemData,
				Account account) {
			SubFormData data = (SubFormData) itemData;
			DataRecord d = data.getSubFormDataRecord(null, null);
			if (d == null) {
				return "";
			}
			// Produces the same binderId-recordId form that fromString reads, mapping the record's
			// database id back to its binder id.
			return new BinderDAO().getBinderIdFromDbId(d.getDbId()) + "-"
					+ d.getRecordId();
		}

		private APIDocument getMainDocument(Binder subBinder,
				DataRecord subRecord) throws Exception {
			// Opens its own session, closed by try-with-resources, because fromString is not given
			// one.
			try (DatabaseSession db = Application.getHibikiApplication()
					.getDatabaseSession()) {
				return new SubFormGenLinkDAO().getMainDocument(db, subBinder,
						subRecord);
			}
		}

	};

	@Override
	public FormItemDataDAO getDAO() {
		return dao;
	}

	@Override
	public void set(DatabaseSession db, SmartDatabaseImpl database,
			FormItem formItem, List<AbstractFormItemDataDAO.FormItemTableRowWithIndex> list)
			throws Exception {
		// DataRecordがセーブ時にセットされるので何もしなくてよい
	}

	/**
	 * Returns only the held field and does not consult the request attribute.
	 */
	@Override
	public DataRecord call() throws Exception {
		return subFormRecord;
	}

	public void setSubFormDataRecord(DataRecord record) {
		subFormRecord = record;
	}

	/**
	 * Deep-copies the sub record and the version, while the clone shares the binder and the
	 * broken-link document.
	 */
	@Override
	public SubFormData cloneData() {
		SubFormData obj = new SubFormData();
		super.copy(obj);
		obj.cascadeDeletes = cascadeDeletes;
		obj.invalidGenLink = invalidGenLink;
		obj.subFormBinder = subFormBinder;
		if (subFormRecord != null) {
			obj.subFormRecord = ((DataRecordImpl) subFormRecord)
					.cloneCacheableFormItemData();
		}
		if (subFormRecordVersion != null) {
			obj.subFormRecordVersion = subFormRecordVersion
					.cloneDataRecordVersion();
		}
		return obj;
	}

	@Override
	public void setGenericValue(Object value) {
		if (value == null) {
			this.clear();
		} else if (value instanceof APIDocument) {
			APIDocument subDoc = (APIDocument) value;
			// A positive record id goes through fromString, so the existence and already-attached
			// checks apply; its IllegalArgumentException passes through unchanged and other
			// failures are wrapped.
			if (subDoc.getRecordId() > 0) {
				try {
					dao.fromString(null, this,
							SessionValidator.getRequestAccount(),
							subDoc.getBinderId() + "-" + subDoc.getRecordId());
				} catch (Exception e) {
					if (e instanceof IllegalArgumentException)
						throw (IllegalArgumentException) e;
					throw new RuntimeException(e);
				}
			} else {
				// For an unsaved document, the binder is looked up only when none is held or its
				// id differs; the record itself comes from the ServerAPIDocument.
				if (subFormBinder == null
						|| subFormBinder.getId() != subDoc.getBinderId()) {
					try {
						setSubFormBinder(BRD.getBinderDAO().findById(
								subDoc.getBinderId()));
					} catch (BinderException e) {
						throw new RuntimeException(
								"Integrete problem on binder: "
										+ subDoc.getBinderId(), e);
					}
				}
				setSubFormDataRecord(((ServerAPIDocument) subDoc)
						.getDataRecord());
			}
		} else {
			throw new NotImplementedException(
					"SubFormData doesn't support setGenericValue(value), value="
							+ value);
		}
	}
}
