/*
 * Serves the document API on the server side: it loads, creates, copies, saves, deletes, purges
 * and recovers binder documents, wraps their DataRecords in ServerAPIDocument, and handles locks,
 * searches, read tracking and bulk moves between binders. Most entry points resolve a binder from
 * an id or key, get the session user's account through the shared api field, and delegate to
 * SmartdbUtil, SmartDatabaseImpl, DocumentService or the read DAOs. Most key-based overloads
 * resolve the key to an id and call the id-based variant. Purge, recover and move each run their
 * statements in one DatabaseSession transaction that is committed or rolled back and then closed.
 * A move runs doMoveCheck first, then takes a lock per origin binder, then doMove stages an id
 * mapping in a temporary table and copies and deletes rows with set-based SQL.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import com.google.common.base.Function;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import jp.co.fenritia.hibiki.api.smartdb.SmartLock;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.APIDocumentReadRecord;
import jp.co.fenritia.hibiki.smartdb.api.APIDocumentReadStats;
import jp.co.fenritia.hibiki.smartdb.api.APIItemDefn;
import jp.co.fenritia.hibiki.smartdb.api.BinderManager;
import jp.co.fenritia.hibiki.smartdb.api.ChangeDocumentOptions;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.DocumentAuthority;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.DocumentSearchCondition;
import jp.co.fenritia.hibiki.smartdb.api.LoadDocumentOptions;
import jp.co.fenritia.hibiki.smartdb.api.SearchExtraInfo;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.SortDocumentsBy;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.AuthorityException;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.LockException;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException;
import jp.co.fenritia.hibiki.smartdb.api.items.FileAttachment;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.api.service.DocumentSearch;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.api.service.items.FileAttachmentImpl;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadDAO;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadUtils;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReaderCount;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReaderInfo;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfo;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfoBlockFactory;
import jp.co.fenritia.hibiki.soap.smartdb.DocumentSearchConditionTransport;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderEventNotify;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.brd.binder.impl.BinderImpl;
import jp.co.fenritia.insuite.brd.service.BinderNotifyService;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.DocumentService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.search.Indexer;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.RawDataRecord;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.RawDataRecordDAO;
import jp.co.fenritia.insuite.smartcab.impl.search.lucene.FormItemDataLuceneIndexer;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no state besides the api handle, so every call reads the session user anew. Documents it
 * creates keep a reference back to this manager, except those from the private loadDocuments,
 * which are attached to api.getDocumentManager().
 */
public class ServerDocumentManager implements DocumentManager {

	private static final Log log = LogFactory.getLog(ServerDocumentManager.class);

	/**
	 * Source of the session user, the binder manager and document loading; it is consulted on each
	 * call and never cached in a field here.
	 */
	private final SmartdbAPI api;

	public ServerDocumentManager(SmartdbAPI api) {
		this.api = api;
	}

	/**
	 * Throws NotFoundException for an unknown binder but returns null when the binder exists and
	 * SmartdbUtil yields no record, so callers must handle both outcomes. The load runs as the
	 * session user's account.
	 */
	@Override
	public APIDocument loadDocument(long binderId, long recordId) throws Exception {

		Binder binder = ServerService.getBinder(binderId);
		if (binder == null) {
			throw new NotFoundException("binder[" + binderId + "] not found");
		}

		SmartdbUtil util = new SmartdbUtil(ServerService.getInsuiteAccount(api.getSessionUser()));

		SmartdbUtil.ExtDocument xdoc = util.loadDocument(binder, recordId);

		return xdoc.getRecord() != null ? new ServerAPIDocument(this, binderId, xdoc.getRecord()) : null;
	}

	/**
	 * Resolves the key to a Binder only to take its id, then loads by id, so the binder is looked
	 * up twice.
	 */
	@Override
	public APIDocument loadDocument(String binderKey, long recordId) throws Exception {
		Binder binder = ServerService.getBinder(binderKey);
		if (binder == null) {
			throw new NotFoundException("binder[" + binderKey + "] not found");
		}

		return loadDocument(binder.getId(), recordId);
	}

	/**
	 * Returns null instead of throwing when the binder id has no database. The record comes from
	 * getLazyLoadingRecord rather than the SmartdbUtil load that loadDocument uses; copyDocument
	 * relies on this to get a record for an existing id.
	 */
	@Override
	public APIDocument loadEmptyDocument(long binderId, long recordId) throws Exception {

		SmartDatabaseImpl db = ServerService.getDatabase(binderId);
		if (db == null) {
			return null;
		}

		DataRecord record = db.getLazyLoadingRecord(recordId, ServerService.getInsuiteAccount(api.getSessionUser()), false);
		return record != null ? new ServerAPIDocument(this, binderId, record) : null;
	}

	/**
	 * Writes doc through SmartdbUtil.updateRecord and, when the options ask for it, sends binder
	 * event notifications. doc must be a ServerAPIDocument because it is cast to reach its
	 * DataRecord. A null options object is replaced by the defaults from newChangeDocumentOptions.
	 */
	public void saveDocument(APIDocument doc, ChangeDocumentOptions options) throws Exception {
		if (options == null) {
			options = newChangeDocumentOptions();
		}

		Binder binder = ServerService.getBinder(doc.getBinderId());
		SmartdbUtil util = new SmartdbUtil(ServerService.getInsuiteAccount(api.getSessionUser()));
		SmartdbUtil.ExtDocument xdoc = util.loadDocument(binder, ((ServerAPIDocument) doc).getDataRecord());
		DataRecord beforeRecord = null;

		// The stored version is read before the update so it can be passed to the notifier
		// alongside the new record. A record id of 0 or less means the document has never been
		// saved, so nothing is read and the operation later counts as an insert.
		if (options.isSendNotify() && doc.getRecordId() > 0) {
			beforeRecord = ((ServerAPIDocument) api.loadDocument(doc.getBinderId(), doc.getRecordId())).getDataRecord();
		}

		// Runs before updateRecord so whatever updateDynaItems changes in doc is part of the
		// write.
		if (options.isUpdateDynaItems()) {
			doc.updateDynaItems();
		}

		// getItemIds turns options.getItemKeys() into item ids; with no keys it yields null, which
		// is passed to updateRecord as is.
		util.updateRecord(binder, xdoc, options.isUpdateFullTextSearchIndex(), options.isUpdateHistory(), getItemIds((DataRecordImpl) xdoc.getRecord(), options.getItemKeys()));

		// Failures inside the notification block are logged and swallowed, so the completed save
		// is not reported as failed because of them; the database session opened for the lookup is
		// closed in every case.
		if (options.isSendNotify()) {
			BinderNotifyService notifyService = BinderNotifyService.getInstance();
			DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
			Account account = SessionValidator.getRequestAccount();
			Session session = SessionValidator.getRequestSession();

			// Only an unsaved document (record id 0 or less) has no beforeRecord and is reported
			// as "insert"; every other notified save is an "update".
			String type = beforeRecord == null ? "insert" : "update";
			DataRecord dataRecord = ((ServerAPIDocument) doc).getDataRecord();

			try {
				//ハイビキのイベント通知を取得
				List<BinderNotify> autoNotifyList = notifyService.getAllAvailableNotify(db
						, binder, account, session, type, true, beforeRecord, dataRecord);

				//通知
				for (BinderNotify notify : autoNotifyList) {
					// Notifications are sent one by one; an exception from one send jumps to the
					// catch and skips the rest of the list.
					BinderEventNotify.sendEvent(notify.getId(), binder, dataRecord, account, false);
				}
			} catch (Exception e) {
				log.error(String.format("Error occurs when sending notification : binder=%s, recordId=%d, operation=%s, account=%s"
						, binder, doc.getRecordId(), type, account), e);
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Maps item keys to the ids of items present in record, accepting either an item's handle or
	 * its id as a decimal string. For example keys "title" and "12" select the item with handle
	 * title and the item with id 12; a key matching nothing is skipped and duplicates collapse in
	 * the set. Returns null when record or itemKeys is null, which differs from the empty set
	 * returned when keys are given but none match.
	 */
	@Nullable
	private Set<Integer> getItemIds(DataRecordImpl record, String ...itemKeys) throws Exception {
		if (record == null || itemKeys == null) {
			return null;
		}
		Set<Integer> existingItemIds = record.getItemIdList();
		Set<Integer> itemIds = new HashSet<>();
		for (String itemKey : itemKeys) {
			// Every key is tested against every item, so the work grows with keys times items; ids
			// whose FormItem lookup gives null are skipped.
			for (int itemId : existingItemIds) {
				FormItem item = record.getFormItem(itemId);
				if (item != null &&
						(StringUtils.equals(item.getHandle(), itemKey) || StringUtils.equals(String.valueOf(item.getId()), itemKey))) {
					itemIds.add(item.getId());
				}
			}
		}
		return itemIds;
	}

	/**
	 * Saves with default ChangeDocumentOptions, so no notifications are sent.
	 */
	public void saveDocument(APIDocument doc) throws Exception {

		saveDocument(doc, newChangeDocumentOptions());
	}

	@Override
	public void saveDocumentWithNotify(APIDocument doc) throws Exception {
		// Same as the default save except that notification sending is switched on.
		saveDocument(doc, newChangeDocumentOptions().setSendNotify(true));
	}

	/**
	 * Builds an unsaved duplicate of doc in the same binder: a record for doc's id is loaded, its
	 * record id is reset to 0 (the id newDocument also starts from), and every item doc lists is
	 * copied by type. The copy is returned only; the caller must save it to store it.
	 */
	public APIDocument copyDocument(APIDocument doc) throws Exception {

		APIDocument newDoc = loadEmptyDocument(doc.getBinderId(), doc.getRecordId());
		DataRecord newRecord = ((ServerAPIDocument) newDoc).getDataRecord();
		String dataDirectory = Application.getHibikiApplication().getDataDirectory();

		//レコードIDを0に
		newRecord.setRecordId(0);

		// Item types arrive as strings and are converted with ItemTypes.valueOf, so a type name
		// with no matching constant throws IllegalArgumentException and stops the copy.
		for (Integer itemId : doc.getItemIdList()) {
			String type = doc.getItemType(itemId);
			copyItemData(doc, newDoc, dataDirectory, itemId, itemId, ItemTypes.valueOf(type));
		}

		return newDoc;
	}

	/**
	 * Copies one item's value from doc to newDoc, reading itemId and writing newItemId, so the
	 * same routine serves copies within a binder (equal ids) and across binders (ids matched by
	 * key). Each type uses its own getter and setter pair; afterwards the target item's data is
	 * flagged dirty.
	 */
	private void copyItemData(APIDocument doc, APIDocument newDoc, String dataDirectory, Integer itemId,
			Integer newItemId, ItemTypes type) throws Exception {

		//※識別子のアイテムは入れない

		switch (type) {

		case FileFolder:
			List<FileAttachment> orgFiles = doc.getFileList(itemId);
			// The list doc returned is sorted in place by FileAttachmentImpl index, so newDoc
			// receives the files in ascending index order; every element must be a
			// FileAttachmentImpl or the cast fails.
			Collections.sort(orgFiles, new Comparator<FileAttachment>() {
				@Override
				public int compare(FileAttachment o1, FileAttachment o2) {
					// Compares by subtraction: indexes 2 and 5 give -3, so the file with index 2
					// comes first.
					return ((FileAttachmentImpl) o1).getIndex() - ((FileAttachmentImpl) o2).getIndex();
					}
				});
			newDoc.setFileList(newItemId, orgFiles);
			break;
		case Link:
			newDoc.setLinkList(newItemId, doc.getLinkList(itemId));
			break;
		// LongText, RichText, SelectInput and Text all carry their value as text and share the
		// getText and setText pair.
		case LongText:
			newDoc.setText(newItemId, doc.getText(itemId));
			break;
		case RichText:
			newDoc.setText(newItemId, doc.getText(itemId));
			break;
		case SelectInput:
			newDoc.setText(newItemId, doc.getText(itemId));
			break;
		case Text:
			newDoc.setText(newItemId, doc.getText(itemId));
			break;
		case AccountChoice:
			newDoc.setAccount(newItemId, doc.getAccount(itemId));
			break;
		case AccountList:
			newDoc.setAccountList(newItemId, doc.getAccountList(itemId));
			break;
		case Category:
			newDoc.setCategory(newItemId, doc.getCategory(itemId));
			break;
		case Date:
			newDoc.setDate(newItemId, doc.getDate(itemId));
			break;
		case DataRecordSelector:
			newDoc.setLinkedDocument(newItemId, doc.getLinkedDocument(itemId));
			break;
		case Image:
			newDoc.setImage(newItemId, doc.getImage(itemId));
			break;
		case BinderLink:
			newDoc.setLinkedBinder(newItemId, doc.getLinkedBinder(itemId));
			break;
		case DocLink:
			newDoc.setLinkedDocumentList(newItemId, doc.getLinkedDocumentList(itemId));
			break;
		case Number:
			newDoc.setNumber(newItemId, doc.getNumber(itemId));
			break;

		// CheckBox copies a multi-choice value, while Radio and Select below copy a single choice.
		case CheckBox:
			newDoc.setMultiChoice(newItemId, doc.getMultiChoice(itemId));
			break;
		case Radio:
			newDoc.setChoice(newItemId, doc.getChoice(itemId));
			break;
		case Select:
			newDoc.setChoice(newItemId, doc.getChoice(itemId));
			break;
		// Types without a case leave newDoc unchanged for this item but still reach the dirty-flag
		// step below.
		default:
			break;
		}

		//項目データをDirtyにする
		FormItemData data = ((ServerAPIDocument) newDoc).getDataRecord().getData(newItemId);
		// Only AbstractFormItemData carries the dirty flag; other FormItemData types, or null when
		// the record has no data for newItemId, are left untouched.
		if (data instanceof AbstractFormItemData) {
			((AbstractFormItemData) data).setDirtyFlag(true);
		}
	}

	/**
	 * Creates an unsaved document backed by a fresh DataRecordImpl with record id 0; unlike
	 * newDefaultDocument, no default values are filled in.
	 */
	@Override
	public APIDocument newDocument(long binderId) throws Exception {

		DataRecord record = new DataRecordImpl(ServerService.getDatabase(binderId), 0);
		return new ServerAPIDocument(this, binderId, record);
	}

	/**
	 * Same empty record as newDocument, then setDefaultData fills it for the session user before
	 * it is returned.
	 */
	@Override
	public APIDocument newDefaultDocument(long binderId) throws Exception {

		SmartDatabaseImpl db = ServerService.getDatabase(binderId);
		DataRecord record = new DataRecordImpl(db, 0);
		ServerAPIDocument doc = new ServerAPIDocument(this, binderId, record);
		doc.setDefaultData(api.getSessionUser());
		return doc;
	}

	/**
	 * Deletes one record by wrapping its id in a one-element list for SmartDatabaseImpl.delete,
	 * acting as the session user; no transaction is opened here, unlike purgeDocument.
	 */
	public void deleteDocument(long binderId, long recordId) throws Exception {

		ArrayList<Long> recordIds = new ArrayList<Long>(1);
		recordIds.add(recordId);

		SmartDatabaseImpl db = ServerService.getDatabase(binderId);
		Account account = ServerService.getInsuiteAccount(api.getSessionUser());
		db.delete(recordIds, account);
	}

	public void deleteDocument(String binderKey, long recordId) throws Exception {
		// Resolves the key with ServerService.findBinderIdByKey; the key-based overloads below
		// that take no options follow the same pattern.
		deleteDocument(ServerService.findBinderIdByKey(binderKey), recordId);
	}

	/**
	 * Returns the condition type that orCondition later casts to DocumentSearchConditionTransport,
	 * so conditions combined there should come from this factory.
	 */
	@Override
	public DocumentSearchCondition createDocumentSearchCondition()
			throws Exception {
		return new TransportableDocumentSearchCondition();
	}

	/**
	 * Runs the search through DocumentSearch as the session user's account, paging with offset and
	 * limit.
	 */
	@Override
	public List<APIDocument> getSearchResult(
			DocumentSearchCondition searchCondition, SortDocumentsBy sortOrder,
			int offset, Integer limit) throws Exception {

		return DocumentSearch.getSearchResult(
				this,
				Application.getHibikiApplication().getAccountManager()
						.getAccountInstance(api.getSessionUser().getId()),
				searchCondition, sortOrder, offset, limit);
	}

	/**
	 * Counts all matches for the condition without paging; the extraInfo variant of
	 * getSearchResult falls back to it when a page may hide further matches.
	 */
	public int getSearchResultCount(DocumentSearchCondition searchCondition)
			throws Exception {
		return DocumentSearch.getSearchResultCount(
				this,
				Application.getHibikiApplication().getAccountManager()
						.getAccountInstance(api.getSessionUser().getId()),
				searchCondition);
	}

	/**
	 * Combines the alternatives as nested conditions of a new condition. The binder id is lifted
	 * to the result only when every alternative names the same binder: ids 5 and 5 give 5, while 5
	 * and 7, or 5 and an alternative with no binder, leave it unset. With no alternatives the loop
	 * never runs and setBinderId receives null.
	 */
	@Override
	public DocumentSearchCondition orCondition(
			DocumentSearchCondition... alternatives) throws Exception {

		TransportableDocumentSearchCondition s = new TransportableDocumentSearchCondition();

		// if all search conditions are on the single binder, set the binder id
		Long binderId = null;
		boolean differentBinders = false;

		for (DocumentSearchCondition alternative : alternatives) {
			// Every alternative must be a DocumentSearchConditionTransport, or the cast throws
			// ClassCastException.
			DocumentSearchConditionTransport t = (DocumentSearchConditionTransport) alternative;
			Long b = t.getBinderId();
			if (b != null) {
				if (binderId == null) {
					binderId = b;
				} else if (binderId.longValue() != b.longValue()) {
					differentBinders = true;
				}
			} else {
				// A missing binder id counts as a difference, so the combined condition is not
				// pinned to any binder.
				differentBinders = true;
			}

			s.getNestedConditions().add(t);
		}

		if (!differentBinders) {
			s.setBinderId(binderId);
		}

		return s;
	}

	/**
	 * Removes one record through DocumentService.purgeDocument inside its own transaction: commit
	 * on success, rollback and rethrow on any exception, close in every case. The binder is
	 * checked through BinderService, and an account lookup failure is logged and converted to
	 * NotFoundException before any session is opened.
	 */
	public void purgeDocument(long binderId, long recordId) throws Exception {

		ArrayList<Long> recordIds = new ArrayList<Long>(1);
		recordIds.add(recordId);

		Binder binder = BinderService.singleton.findById(binderId);
		if (binder == null) {
			throw new Exception("binder[" + binderId + "] not available, purge document[" + recordId + "] abort.");
		}

		Account account;
		try {
			account = ServerService.getInsuiteAccount(api.getSessionUser());
		} catch (Exception e) {
			log.error("account[" + api.getSessionUser() + "] not found", e);
			throw new NotFoundException("account[" + api.getSessionUser() + "] not found");
		}
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			db.beginTransaction();

			// The binder must be a BinderImpl because DocumentService takes that type.
			DocumentService.singleton.purgeDocument(db, (BinderImpl) binder, recordIds, account);

			db.commit();

		} catch (Exception e) {
			db.rollback();
			throw e;
		} finally {
			db.close();
		}
	}

	/**
	 * Builds an unsaved document in binderId2 holding doc1's values for items that have a
	 * same-keyed, same-typed item in the target binder. Example: if both binders define key amount
	 * as Number, the value moves from doc1's amount id to the target's amount id; if the target's
	 * amount is Text, it is skipped.
	 */
	public APIDocument copyDocumentToBinder(APIDocument doc1,
			long binderId2)
			throws Exception {
		BinderManager bman = api.getBinderManager();

		Map<String, APIItemDefn> m1 = bman.loadKeyItemMap(doc1.getBinderId());
		Map<String, APIItemDefn> m2 = bman.loadKeyItemMap(binderId2);

		APIDocument doc2 = newDocument(binderId2);

		String dataDirectory = Application.getHibikiApplication()
				.getDataDirectory();

		Map<APIItemDefn, APIItemDefn> copyMap = Maps.newHashMap();

		for (Map.Entry<String, APIItemDefn> ent : m1.entrySet()) {
			String key = ent.getKey();
			APIItemDefn item1 = ent.getValue();
			APIItemDefn item2 = m2.get(key);
			// Keys missing from the target, or present with another type, stay out of copyMap and
			// are not copied.
			if (item2 != null && item2.getType() == item1.getType()) {
				copyMap.put(item1, item2);
			}
		}

		if (!copyMap.isEmpty()) {
			Set<Integer> unloadedItems = Sets.newHashSet();
			for (APIItemDefn item : copyMap.keySet()) {
				// Only ServerAPIDocument can report unloaded items; other document types are not
				// checked and are copied from whatever they hold.
				if (doc1 instanceof ServerAPIDocument &&
						!((ServerAPIDocument) doc1).isDataLoaded(item.getId())) {
					unloadedItems.add(item.getId());
				}
			}
			if (!unloadedItems.isEmpty()) {
				ImmutableList<APIDocument> docs = ImmutableList.of(doc1);
				// One batched call loads every missing item of doc1 before any value is copied, so
				// the copies read stored data.
				loadDocumentsItemsData(docs, unloadedItems);
			}
		}

		for (Map.Entry<APIItemDefn, APIItemDefn> entry : copyMap.entrySet()) {
			APIItemDefn item1 = entry.getKey();
			APIItemDefn item2 = entry.getValue();
			copyItemData(doc1, doc2, dataDirectory, item1.getId(), item2.getId(), item1.getType());
		}

		return doc2;
	}

	public APIDocument loadEmptyDocument(String binderKey, long recordId)
			throws Exception {
		return loadEmptyDocument(ServerService.findBinderIdByKey(binderKey), recordId);
	}

	public APIDocument newDefaultDocument(String binderKey) throws Exception {
		return newDefaultDocument(ServerService.findBinderIdByKey(binderKey));
	}

	public APIDocument newDocument(String binderKey) throws Exception {
		return newDocument(ServerService.findBinderIdByKey(binderKey));
	}

	/**
	 * Resolves the key the same way as the other key-based overloads and purges by id.
	 */
	public void purgeDocument(String binderKey, long recordId) throws Exception {
		purgeDocument(ServerService.findBinderIdByKey(binderKey), recordId);
	}

	public APIDocument copyDocumentToBinder(APIDocument doc,
			String binderKey) throws Exception {
		return copyDocumentToBinder(doc, ServerService.findBinderIdByKey(binderKey));
	}

	/**
	 * Returns a new authority checker for the session user on every call, bound to this manager
	 * and the api's binder manager.
	 */
	@Override
	public DocumentAuthority getDocumentAuthority() {
		return new ServerDocumentAuthority(api.getBinderManager(), this, api.getSessionUser());
	}

	/**
	 * Locks a record for the session user after confirming that the binder and the document can be
	 * loaded. Every lookup failure, thrown or null, becomes NotFoundException without the original
	 * cause attached; only DocumentService.lockDocument can raise AuthorityException or
	 * LockException.
	 */
	public SmartLock lockDocument(long binderId, long recordId)
			throws NotFoundException, AuthorityException, LockException {

		ServerAPIBinder binder;
		try {
			binder = (ServerAPIBinder) api.getBinderManager().loadBinder(binderId);
		} catch (Exception e) {
			throw new NotFoundException("binder[" + binderId + "] not found");
		}
		if (binder == null) {
			throw new NotFoundException("binder[" + binderId + "] not found");
		}

		ServerAPIDocument doc;
		try {
			// The document is loaded in full to confirm it exists and to hand its DataRecord to
			// the lock service.
			doc = (ServerAPIDocument) loadDocument(binderId, recordId);
		} catch (Exception e) {
			throw new NotFoundException("document not found in binder[" + binderId + "], record[" + recordId + "]");
		}
		if (doc == null) {
			throw new NotFoundException("document not found in binder[" + binderId + "], record[" + recordId + "]");
		}


		Account account;
		try {
			account = ServerService.getInsuiteAccount(api.getSessionUser());
		} catch (Exception e) {
			log.error("account[" + api.getSessionUser() + "] not found", e);
			throw new NotFoundException("account[" + api.getSessionUser() + "] not found");
		}
		return DocumentService.lockDocument(binder.getAdaptee(), doc.getDataRecord(), account);
	}

	/**
	 * Keys are resolved through the api binder manager rather than ServerService, and any failure
	 * there becomes NotFoundException.
	 */
	public SmartLock lockDocument(String binderKey, long recordId)
			throws NotFoundException, AuthorityException, LockException {
		long binderId;
		try {
			binderId = api.getBinderManager().findBinderIdByKey(binderKey);
		} catch (Exception e) {
			throw new NotFoundException("binder[" + binderKey + "] not found");
		}

		return lockDocument(binderId, recordId);
	}

	/**
	 * Performs the same binder, document and account checks as lockDocument and returns whatever
	 * DocumentService.unlockDocument reports.
	 */
	public boolean unlockDocument(long binderId, long recordId)
			throws NotFoundException, AuthorityException {

		ServerAPIBinder binder;
		try {
			binder = (ServerAPIBinder) api.getBinderManager().loadBinder(binderId);
		} catch (Exception e) {
			throw new NotFoundException("binder[" + binderId + "] not found");
		}
		if (binder == null) {
			throw new NotFoundException("binder[" + binderId + "] not found");
		}

		ServerAPIDocument doc;
		try {
			doc = (ServerAPIDocument) loadDocument(binderId, recordId);
		} catch (Exception e) {
			throw new NotFoundException("document not found in binder[" + binderId + "], record[" + recordId + "]");
		}
		if (doc == null) {
			throw new NotFoundException("document not found in binder[" + binderId + "], record[" + recordId + "]");
		}

		Account account;
		try {
			account = ServerService.getInsuiteAccount(api.getSessionUser());
		} catch (Exception e) {
			log.error("account[" + api.getSessionUser() + "] not found", e);
			throw new NotFoundException("account[" + api.getSessionUser() + "] not found");
		}
		return DocumentService.unlockDocument(binder.getAdaptee(), doc.getDataRecord(), account);
	}

	public boolean unlockDocument(String binderKey, long recordId)
			throws NotFoundException, AuthorityException {
		long binderId;
		try {
			binderId = api.getBinderManager().findBinderIdByKey(binderKey);
		} catch (Exception e) {
			throw new NotFoundException("binder[" + binderKey + "] not found");
		}
		return unlockDocument(binderId, recordId);
	}

	/**
	 * Only the binder is checked; the record id goes to DocumentService without loading the
	 * document, so an unknown record is left to that service.
	 */
	@Override
	public SmartLock getDocumentLock(long binderId, long recordId)
			throws NotFoundException {

		ServerAPIBinder binder;
		try {
			binder = (ServerAPIBinder) api.getBinderManager().loadBinder(binderId);
		} catch (Exception e) {
			throw new NotFoundException("binder[" + binderId + "] not found");
		}
		if (binder == null) {
			throw new NotFoundException("binder[" + binderId + "] not found");
		}

		return DocumentService.getDocumentLock(binder.getAdaptee(), recordId);
	}

	public SmartLock getDocumentLock(String binderKey, long recordId)
			throws NotFoundException {

		long binderId;
		try {
			binderId = api.getBinderManager().findBinderIdByKey(binderKey);
		} catch (Exception e) {
			throw new NotFoundException("binder[" + binderKey + "] not found");
		}

		return getDocumentLock(binderId, recordId);
	}

	/**
	 * Same binder check as getDocumentLock; the record id is likewise passed on without loading
	 * the document.
	 */
	public boolean isDocumentLocked(long binderId, long recordId)
			throws NotFoundException {

		ServerAPIBinder binder;
		try {
			binder = (ServerAPIBinder) api.getBinderManager().loadBinder(binderId);
		} catch (Exception e) {
			throw new NotFoundException("binder[" + binderId + "] not found");
		}
		if (binder == null) {
			throw new NotFoundException("binder[" + binderId + "] not found");
		}

		return DocumentService.isDocumentLocked(binder.getAdaptee(), recordId);
	}

	public boolean isDocumentLocked(String binderKey, long recordId)
			throws NotFoundException {

		long binderId;
		try {
			binderId = api.getBinderManager().findBinderIdByKey(binderKey);
		} catch (Exception e) {
			throw new NotFoundException("binder[" + binderKey + "] not found");
		}

		return isDocumentLocked(binderId, recordId);
	}

	/**
	 * Fills the given items' data into existing documents in batches, one bulkLoadItemData call
	 * per batch on a single database session. The batch size comes from the system default
	 * hibiki.api.batch-size and stays 100 if reading it fails. With 250 documents and size 100,
	 * the calls carry 100, 100 and finally 50 records. Every element of docs must be a
	 * ServerAPIDocument.
	 */
	@Override
	public void loadDocumentsItemsData(List<APIDocument> docs, Set<Integer> itemIds) throws Exception {
		int batchSize = 100;
		try {
			batchSize = Application.getHibikiApplication().getSystemDefault().getInt("hibiki.api.batch-size", batchSize);
		} catch (Exception ex) {
			log.warn("Failed to load system default value for hibiki.api.batch-size.", ex);
		}

		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			DataRecordSetImpl recordSet = new DataRecordSetImpl();
			int count = 0;
			for (APIDocument apidocument : docs) {
				ServerAPIDocument doc = (ServerAPIDocument) apidocument;
				recordSet.add(doc.getDataRecord());
				// A full batch is loaded, then the counter and record set restart for the next
				// one.
				if (++count == batchSize) {
					recordSet.bulkLoadItemData(recordSet, itemIds, ServerService.getInsuiteAccount(api.getSessionUser()), db);
					count = 0;
					recordSet.clear();
				}
			}
			// Loads the remainder smaller than a full batch; nothing runs when docs is empty or
			// divides evenly.
			if (CollectionUtils.isNotEmpty(recordSet.getCollection())) {
				recordSet.bulkLoadItemData(recordSet, itemIds, ServerService.getInsuiteAccount(api.getSessionUser()), db);
			}
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Runs the search with paging from extraInfo and, when a total count is wanted but the search
	 * did not supply one, works it out. Offset plus result size is exact when there is no limit or
	 * when a non-empty page came back short: offset 20, limit 10 and 7 results give 27. A full
	 * page, or an empty page under a limit, may hide further matches, so a count query runs
	 * instead. extraInfo must be a SearchExtraInfoImpl for the total to be stored.
	 */
	public List<APIDocument> getSearchResult(DocumentSearchCondition searchCondition, SortDocumentsBy sortOrder, SearchExtraInfo extraInfo) throws Exception {
		List<APIDocument> result = DocumentSearch.getSearchResult(this,
				Application.getHibikiApplication().getAccountManager().getAccountInstance(api.getSessionUser().getId()),
				searchCondition,
				sortOrder,
				extraInfo);

		if (extraInfo.isWantTotalCount() && extraInfo.getTotalCount() == null) {
			// Try to make the 'totalCount' from 'offset' and 'result.size()'.

			int expectedTotalCount = extraInfo.getOffset() + result.size();

			if (extraInfo.getLimit() == null || extraInfo.getLimit() == 0) {
				// Unlimited; it means the result includes all matched
				// documents.
				((SearchExtraInfoImpl) extraInfo).setTotalCount(expectedTotalCount);
			} else if (extraInfo.getLimit() != null && extraInfo.getLimit() > 0
					&& result.size() > 0 && result.size() < extraInfo.getLimit()) {
				// Fewer results than 'limit'; they are taken as all
				// matched documents.
				((SearchExtraInfoImpl) extraInfo).setTotalCount(expectedTotalCount);
			} else {
				// The number of the result is equal to 'limit',
				// the document count may exceed 'limit' actually.
				((SearchExtraInfoImpl) extraInfo).setTotalCount(getSearchResultCount(searchCondition));
			}
		}

		return result;
	}

	/**
	 * Loads only active documents with the given item keys; this form resolves the binder by key
	 * itself instead of going through an id.
	 */
	public List<APIDocument> loadDocuments(String binderKey, List<Long> recordIds, Collection<String> itemKeys, boolean withBasicInfo) throws Exception {
		Binder binder = ServerService.getBinder(binderKey);
		if (binder == null) {
			throw new NotFoundException("binder[" + binderKey + "] not found");
		}
		LoadDocumentOptions options = newLoadDocumentOptions()
				.setDelFlag(DelFlag.ACTIVE)
				.setItemKeys(itemKeys)
				.setWithBasicInfo(withBasicInfo);
		return loadDocuments(binder, recordIds, options);
	}

	/**
	 * Same as the key-based form but resolves the binder by id.
	 */
	public List<APIDocument> loadDocuments(long binderId, List<Long> recordIds, Collection<String> itemKeys, boolean withBasicInfo) throws Exception {

		Binder binder = ServerService.getBinder(binderId);
		if (binder == null) {
			throw new NotFoundException("binder[" + binderId + "] not found");
		}
		LoadDocumentOptions options = newLoadDocumentOptions()
				.setDelFlag(DelFlag.ACTIVE)
				.setItemKeys(itemKeys)
				.setWithBasicInfo(withBasicInfo);
		return loadDocuments(binder, recordIds, options);
	}

	/**
	 * Passes the caller's options through unchanged, including the deletion flag.
	 */
	@Override
	public List<APIDocument> loadDocuments(long binderId, List<Long> recordIds, LoadDocumentOptions options) throws Exception {

		Binder binder = ServerService.getBinder(binderId);
		if (binder == null) {
			throw new NotFoundException("binder[" + binderId + "] not found");
		}
		return loadDocuments(binder, recordIds, options);
	}

	public List<APIDocument> loadDocuments(String binderKey, List<Long> recordIds, LoadDocumentOptions options) throws Exception {

		return loadDocuments(ServerService.findBinderIdByKey(binderKey), recordIds, options);
	}

	/**
	 * Loads many records of one binder with one loadExistingDataRecords call and wraps each in a
	 * ServerAPIDocument. recordIds null returns null and an empty list returns an empty list
	 * before any lookup. Null item keys mean every form item; keys that do not resolve, or whose
	 * lookup throws, are skipped with a warning. Records whose conversion fails are dropped, so
	 * the result can be shorter than recordIds.
	 */
	private List<APIDocument> loadDocuments(Binder binder, List<Long> recordIds, LoadDocumentOptions options) throws Exception {

		if (recordIds == null) {
			return null;
		}
		if (recordIds.isEmpty()) {
			return Lists.newArrayList();
		}

		SmartCabinet cabinet = binder.getSmartCabinet();
		if (cabinet == null) {
			throw new NotFoundException("cabinet of binder[" + binder + "] not found");
		}

		final SmartForm form = cabinet.getForm();
		if (form == null) {
			throw new NotFoundException("form of binder[" + binder + "] not found");
		}

		final SmartDatabaseImpl database = (SmartDatabaseImpl) cabinet.getDatabase();
		if (database == null) {
			throw new NotFoundException("database of binder[" + binder + "] not found");
		}

		final List<FormItem> items;
		if (options.getItemKeys() == null) {
			// ALL
			items = form.getItemList();

		} else {
			items = Lists.newArrayList();
			for (String itemKey : options.getItemKeys()) {
				try {
					FormItem item = form.findItem(itemKey);
					if (item != null) {
						items.add(item);
					}
				} catch (Exception e) {
					log.warn(String.format("loadDocuments(...), failed to find item[%s] data, ignored.", itemKey), e);
				}
			}
		}

		RawDataRecordDAO dao = new RawDataRecordDAO(database);
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			final List<RawDataRecord> rawDataRecords = dao.loadExistingDataRecords(db, recordIds, items, options.isWithBasicInfo(), options.getDelFlag());
			// Lists.transform returns a lazy view, so each raw record is converted only when the
			// loop below reads it; that loop must finish before the finally closes db, which the
			// conversion also uses.
			List<DataRecord> dataRecords = Lists.transform(rawDataRecords, new Function<RawDataRecord, DataRecord>() {
				@Override
				public DataRecord apply(RawDataRecord raw) {
					DataRecordImpl record = new DataRecordImpl(database, raw.getId());
					try {
						database.setRawDataRecordToDataRecord(db, record, raw, items, options.isWithBasicInfo(), null);
					} catch (Exception e) {
						log.warn("Failed to setRawDataRecordToDataRecord(), ignored.", e);
						// Null marks a failed conversion; the loop below skips it.
						record = null;
					}

					return record;
				}
			});
			List<APIDocument> docs = Lists.newArrayList();
			for (DataRecord record : dataRecords) {
				if (record != null) {
					// Documents built here carry the Binder object and api.getDocumentManager()
					// rather than this instance and a binder id.
					docs.add(new ServerAPIDocument(api.getDocumentManager(), binder, record));
				}
			}

			return docs;

		} finally {
			db.close();
		}
	}

	/**
	 * 既読情報を取得し、結果を返します。
	 *
	 * @param binderId ドキュメントのバインダーId
	 * @param recordId ドキュメントのレコードId
	 * @param groupIds アカウントグループIDのリスト
	 * @param sortKey ソートのキー
	 * @param order 降順or昇順
	 * @param extraInfo 結果に付加する情報
	 * @return 既読件数の配列を返します。
	 * @throws Exception 既読取得中にエラーを起こした場合、この例外を発生させます。
	 */
	public List<APIDocumentReadStats> getReadCounts(long binderId,
			long recordId,
			List<Integer> groupIds,
			String sortKey,
			int order,
			SearchExtraInfo extraInfo)

			throws Exception {

		// groupIds is wrapped in an AccountList and passed as the group filter for the counts.
		List<APIDocumentReadStats> result = new ArrayList<>();
		AccountList group = new AccountList();
		group.setIdList(groupIds);

		List<DocumentReaderCount> countInfo = DocumentReadUtils.getDocumentReaderCount(binderId, recordId, group, null, sortKey, order);
		// The page runs from firstIdx up to cnt, exclusive. A negative offset starts at 0; a
		// missing or non-positive limit, or one reaching past the end, stops at the list size.
		// Example: 12 entries, offset 5 and limit 10 give indexes 5 to 11, while offset 20 gives
		// an empty page because the loop never starts.
		int firstIdx = extraInfo.getOffset() < 0 ? 0 : extraInfo.getOffset() ;
		int cnt = 0;
		if (extraInfo.getLimit() == null || extraInfo.getLimit() < 1) {
			cnt = countInfo.size();
		} else if (extraInfo.getLimit() + firstIdx > countInfo.size()) {
			cnt = countInfo.size();
		} else {
			cnt = extraInfo.getLimit() + firstIdx;
		}
		// Entries outside the page are not returned but still count in the total set on extraInfo
		// after the loop, whether or not wantTotalCount is set.
		if (countInfo != null) {
			for (int i = firstIdx; i < cnt; i++) {
				DocumentReaderCount c = countInfo.get(i);
				//ServerAPIDocumentReadCountを返す
				result.add(new ServerAPIDocumentReadCount(c));
			}
		}
		((SearchExtraInfoImpl)extraInfo).setTotalCount(countInfo.size());

		return result;

	}

	/**
	 * 既読情報を取得し、結果を返します。
	 *
	 * @param binderId ドキュメントのバインダーId
	 * @param recordId ドキュメントのレコードId
	 * @param groupIds アカウントグループIDのリスト
	 * @param type 既読か未読か「read」or「unread」
	 * @param sortKey ソートのキー
	 * @param order 降順or昇順
	 * @param extraInfo 結果に付加する情報
	 * @return 既読件数の配列を返します。
	 * @throws Exception 既読取得中にエラーを起こした場合、この例外を発生させます。
	 */
	public List<APIDocumentReadRecord> getReadInfo(long binderId,
			long recordId,
			List<Integer> groupIds,
			String type,
			String sortKey,
			int order,
			SearchExtraInfo extraInfo)

			throws Exception {

		List<APIDocumentReadRecord> result = new ArrayList<>();
		AccountList group = new AccountList();
		group.setIdList(groupIds);

		List<DocumentReaderInfo> infoList = null;
		// Any type other than exactly "read" selects the unread list.
		if (type.equals("read")) {
			infoList = DocumentReadUtils.getDocumentReaderInfo(binderId, recordId, group, null, sortKey, order);
		} else {
			infoList = DocumentReadUtils.getDocumentUnreaderInfo(binderId, recordId, group, null, sortKey, order);
		}
		// Uses the same paging window as getReadCounts.
		int firstIdx = extraInfo.getOffset() < 0 ? 0 : extraInfo.getOffset();
		int cnt = 0;
		if (extraInfo.getLimit() == null || extraInfo.getLimit() < 1) {
			cnt = infoList.size();
		} else if (extraInfo.getLimit() + firstIdx > infoList.size()) {
			cnt = infoList.size();
		} else {
			cnt = extraInfo.getLimit() + firstIdx;
		}
		// As in getReadCounts, the total set after the loop is the full list size, independent of
		// the page.
		if (infoList != null) {
			for (int i = firstIdx; i < cnt; i++) {
				DocumentReaderInfo info = infoList.get(i);
				result.add(new ServerAPIDocumentReaderInfo(info));
			}
		}
		((SearchExtraInfoImpl) extraInfo).setTotalCount(infoList.size());

		return result;
	}

	/**
	 * 既読状態を変更します。
	 *
	 * @param binderId ドキュメントのバインダーId
	 * @param recordId ドキュメントのレコードId
	 * @param accountId 既読状態を変更するアカウントのId
	 * @param read 既読にする場合true、未読にする場合false
	 * @throws Exception 既読未読更新中のエラー
	 */
	@Override
	public void setReadStatus(long binderId, long recordId, int accountId, boolean read) throws Exception
	{
		// Marking read stores the current server time as the account's read date through an
		// upsert; marking unread deletes the read date.
		Date now = new Date();

		// The account is resolved by id and its own id is used for the DAO calls.
		Account account = Application.getHibikiApplication().getAccountManager().getAccountInstance(accountId);

		if (read) {

			DocumentReadDAO.upsertReadDate(account.getId(), binderId, recordId, now);

		} else {
			DocumentReadDAO.deleteReadDate(account.getId(), binderId, recordId);
		}
	}

	/**
	 * 既読状態を取得します。
	 *
	 * @param binderId ドキュメントのバインダーId
	 * @param recordIds ドキュメントのレコードID
	 * @param accountId 既読状態を取得するアカウントのID
	 * @return 既読状態の文字列を返します。
	 * @throws Exception ハイビキDBからのデータ取得時のエラー
	 */
	@Override
	public Map<Long, String> getReadStatus(long binderId, List<Long> recordIds, int accountId) throws Exception {

		// The binder comes from the BRD binder factory rather than ServerService; the DAO returns
		// one status string per record id.
		Binder binder = BRD.getBinderFactory().loadBinder(binderId);

		Account account = Application.getHibikiApplication().getAccountManager().getAccountInstance(accountId);


		Map<Long, String> result = DocumentReadDAO.getReadingStatus(binder, recordIds, account);

		return result;
	}

	public List<APIDocumentReadStats> getReadStats(long binderId,
			long recordId,
			List<Integer> groupIds,
			int order)

			throws Exception {

		// Asks for one unpaged list of counts for every group: offset 0, no limit, sorted by the
		// "group" key in the given order.
		SearchExtraInfo extraInfo = new SearchExtraInfoImpl();

		extraInfo.setOffset(0);
		extraInfo.setLimit(null);


		return getReadCounts(binderId, recordId, groupIds, "group", order, extraInfo);

	}

	public List<APIDocumentReadRecord> getReadRecords(long binderId,
			long recordId,
			List<Integer> groupIds,
			String type,
			String sortKey,
			int order,
			int offset,
			Integer limit)

			throws Exception {

		// Packs offset and limit into a SearchExtraInfoImpl for getReadInfo; the total count
		// stored there is not returned to the caller.
		SearchExtraInfo extraInfo = new SearchExtraInfoImpl();
		extraInfo.setOffset(offset);
		extraInfo.setLimit(limit);
		return getReadInfo(binderId, recordId, groupIds, type, sortKey, order, extraInfo);

	}

	/**
	 * 既読情報を取得し、数値のみを返します。
	 *
	 * @param binderId ドキュメントのバインダーId
	 * @param recordId ドキュメントのレコードId
	 * @param groupIds アカウントグループIDのリスト
	 * @param type 既読か未読か「read」or「unread」
	 * @return 既読件数を返します。
	 * @throws Exception 既読取得中にエラーを起こした場合、この例外を発生させます。
	 */
	public int getReadCount(long binderId,
			long recordId,
			List<Integer> groupIds,
			String type)

			throws Exception {

		// Requests a single-entry page only to obtain the total getReadInfo records, which is the
		// full size of the read or unread list.
		SearchExtraInfo extraInfo = new SearchExtraInfoImpl();

		extraInfo.setOffset(0);
		extraInfo.setLimit(1);
		extraInfo.setWantTotalCount(true);
		// The "user" sort key and order 1 are fixed; they do not change the count.
		getReadInfo(binderId, recordId, groupIds, type, "user", 1, extraInfo);

		return extraInfo.getTotalCount();
	}

	public Map<Long, Long> moveDocuments(long originBinderId,
			long targetBinderId,
			List<Long> recordIds,
			boolean createIndex) throws Exception {
		// Moves with index deletion on the origin switched on.
		return moveDocuments(originBinderId, targetBinderId, recordIds, createIndex, true);
	}

	public Map<Long, Long> moveDocuments(long originBinderId,
			long targetBinderId,
			List<Long> recordIds,
			boolean createIndex,
			boolean deleteIndex) throws Exception {
		// Checks preconditions, then moves under a non-blocking lock named after the origin
		// binder, so two moves from the same binder cannot overlap and a second attempt fails at
		// once with a RuntimeException. The copy and delete statements run in one transaction on
		// db: any exception is logged, rolled back and rethrown, the lock is released only if
		// acquired, and db is always closed. Returns origin record id to new record id; requested
		// ids that were absent or deleted are left out.
		try {
			doMoveCheck(originBinderId, targetBinderId, recordIds);
		} catch (Exception e) {
			// 制約エラー時はログ出力する
			log.error(e.getMessage(), e);
			// Precondition failures are logged and rethrown before any lock or session is taken.
			throw e;
		}

		// lockを取得
		ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock("moveDocuments-" + originBinderId, false, 1800);

		// DBセッションを取得
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();

		Map<Long, Long> mapResult = null;
		boolean locked = false;
		long t1, t2;

		try {

			// try-lock
			locked = lock.tryLock();
			if (!locked) {
				throw new RuntimeException("failed to get lock.");
			}

			log.info(String.format("document move start.from binder %d to binder %d.docment count: %d"
							, originBinderId
							, targetBinderId
							, recordIds.size()));
			t1 = System.currentTimeMillis();

			db.beginTransaction();

			// ドキュメント移動
			mapResult = doMove(db, originBinderId, targetBinderId, Lists.newArrayList(recordIds), createIndex, deleteIndex);

			db.commit();

			t2 = System.currentTimeMillis();
			log.info("document move completed." + costTime(t1, t2));

		} catch (Exception e) {
			log.error("exception occured, rollback.", e);
			// rollback
			db.rollback();
			throw e;

		} finally {
			// Unlock errors are ignored so they cannot hide the original exception or skip
			// db.close().
			try {
				// unlock
				if (locked) {
					lock.unlock();
				}
			} catch (Exception e) {
			}
			// close database session
			db.close();
		}

		return mapResult;
	}

	/**
	 * 事前check処理。 実施中移動不可の場合はjava例外をあげる
	 */
	private void doMoveCheck(long originBinderId,
			long targetBinderId,
			List<Long> recordIds) throws BinderException, NotFoundException, SQLException {

		// Rejects, in order: the same origin and target, an empty id list, a missing binder on
		// either side, binders not using the SmartDB local file store, a missing form, an origin
		// form with a subform block, an origin form with hierarchy enabled, and an origin M-table
		// without a target M-table. Missing binders raise NotFoundException; the other cases raise
		// RuntimeException.
		if (originBinderId == targetBinderId) {
			throw new RuntimeException("origin binder and target binder is same binder.");
		}

		if (recordIds.size() == 0) {
			throw new RuntimeException("recordIds is empty.");
		}

		Binder originBinder = ServerService.getBinder(originBinderId);
		if (originBinder == null) {
			throw new NotFoundException("binder[" + originBinderId + "] not found");
		}

		Binder targetBinder = ServerService.getBinder(targetBinderId);
		if (targetBinder == null) {
			throw new NotFoundException("binder[" + targetBinderId + "] not found");
		}

		// バインダーの型によるチェック
		if (!SmartdbUtil.isUseSmartDBLocalFileStore(originBinder)) {
			throw new RuntimeException("binder[" + originBinderId + "] is old binder, not supports moveDocuments api.");
		}
		if (!SmartdbUtil.isUseSmartDBLocalFileStore(targetBinder)) {
			throw new RuntimeException("binder[" + targetBinderId + "] is old binder, not supports moveDocuments api.");
		}

		SmartForm originForm = originBinder.getSmartCabinet().getForm();
		if (originForm == null) {
			throw new RuntimeException("binder[" + originBinderId + "] has no form.");
		}
		SmartForm targetForm = targetBinder.getSmartCabinet().getForm();
		if (targetForm == null) {
			throw new RuntimeException("binder[" + targetBinderId + "] has no form.");
		}

		// 子フォーム不可
		for (FormBlock block : originForm.getBlockList().getList()) {
			if (SmartdbUtil.isSubFormBlock(block)) {
				throw new RuntimeException("binder[" + originBinderId + "] contains subform.");
			}
		}

		// 親子不可
		HierarchyInfoBlockFactory.HierarchyInfoBlock hiBlock = (HierarchyInfoBlockFactory.HierarchyInfoBlock) originForm.findBlock(
				String.valueOf(8000));
		// Hierarchy is looked up as a block with a fixed id; a form without that block, or whose
		// hierarchy info is null or disabled, passes.
		if (hiBlock != null) {
			HierarchyInfo hiInfo = hiBlock.getHierarchyInfo();
			if (hiInfo != null && hiInfo.isEnable()) {
				throw new RuntimeException("binder[" + originBinderId + "] parent-child function is enabled.");
			}
		}

		// 移動元にmテーブルがあれば移動先にも必要
		if (TableUtils.tableExists(String.format("TBL_BRD_DATA_%d_M", originBinderId))
				&& !TableUtils.tableExists(String.format("TBL_BRD_DATA_%d_M", targetBinderId))) {
			throw new RuntimeException("binder[" + originBinderId + "] contains M-table, but binder[" + targetBinderId + "] does not.");
		}
	}

	/**
	 * ドキュメント移動本体
	 */
	private Map<Long, Long> doMove(DatabaseSession db,
			long originBinderId,
			long targetBinderId,
			List<Long> recordIds,
			boolean createIndex,
			boolean deleteIndex) throws Exception {


		// 移動元バインダー
		Binder originBinder = ServerService.getBinder(originBinderId);
		SmartCabinet originCabinet = originBinder.getSmartCabinet();

		// 移動先バインダー
		Binder targetBinder = ServerService.getBinder(targetBinderId);
		SmartCabinet targetCabinet = targetBinder.getSmartCabinet();

		long t0_1, t0_2;
		t0_1 = System.currentTimeMillis();

		// 移動可のレコードIDを移動元R-tableを確認して取得(存在し且つdel_flag=0である、という条件)
		StringBuilder filterSql = new StringBuilder();
		// WhereinClipper builds the record_id condition for the requested ids and fills binds with
		// their values.
		List<Object> binds = new ArrayList<Object>();
		filterSql.append("select record_id from ").append(String.format("tbl_brd_data_%d_r", originBinderId));
		filterSql.append(" where ").append(WhereinClipper.singleton.makeSQL(recordIds, "record_id", binds));
		filterSql.append(" and del_flag=0 order by record_id ");
		// originRecordIds holds only ids present in the origin R-table with del_flag 0, in
		// ascending order; requested ids that are missing or deleted drop out here and never reach
		// the result map.
		List<Long> originRecordIds = new DatabaseSessionQueryRunner().query(filterSql.toString(), ImprovedScalarListHandler.longListHandler, binds.toArray());

		t0_2 = System.currentTimeMillis();
		log.info(String.format("movable records retrieval completed.count:%d.%s"
						, originRecordIds.size()
						, costTime(t0_1, t0_2)));

		// With nothing movable, no medium table is created and an empty map is returned.
		if (originRecordIds.size() == 0) {
			// 対象なし
			return Maps.newHashMap();
		}

		String mediumTable = createMediumTable();
		log.info("medium table created: " + mediumTable);
		// Everything after the medium table exists runs inside this try, so a failure rolls back
		// and drops the table.
		try {

		long t1_1, t1_2;
		t1_1 = System.currentTimeMillis();

		// 移動先TARGET_DB_IDを指定して、移動fromto情報を登録
		SmartDatabaseImpl targetDatabase = (SmartDatabaseImpl) targetCabinet.getDatabase();
		// The return value is taken as the last id of a block of count new ids, and the target ids
		// are the range above end minus count up to end. Example: 3 records with end 102 give (99,
		// 102], that is 100, 101 and 102.
		long endRecordId = targetDatabase.getNextRecordIdBatch(originRecordIds.size());
		List<Long> targetRecordIds = ContiguousSet.create(
				Range.openClosed(endRecordId - originRecordIds.size(), endRecordId),
				DiscreteDomain.longs())
				.asList();
		// Each medium-table row pairs the target cabinet id, the same for every row, with the
		// origin id and target id at the same position, written in batches of 1000. Since both
		// lists ascend, the new ids keep the origin order.
		new DatabaseSessionQueryRunner().smallBatchesAtomically(1000,
				String.format("INSERT INTO %s VALUES (?,?,?)", mediumTable),
				new Object[]{targetCabinet.getId()},
				new Object[]{originRecordIds, targetRecordIds});

		t1_2 = System.currentTimeMillis();
		log.info("medium data insert completed." + costTime(t1_1, t1_2));

		// 一時テーブル利用で移動元取得結果をリストでSQLに直引き
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

		String moveSqlTmpl;
		String selectCols;

		long t2_1, t2_2, t2_3, t2_4, t2_5;
		t2_1 = System.currentTimeMillis();

		// R-tableコピー
		moveSqlTmpl = "insert into TBL_BRD_DATA_" + targetBinderId + "%s (%s) select %s from " + mediumTable + " join TBL_BRD_DATA_" + originBinderId + "%s on RECORD_ID=ORIGIN_RECORD_ID";
		selectCols = "TARGET_DB_ID,TARGET_RECORD_ID,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG";
		// Removing TARGET_ from the select list gives the insert list, so TARGET_DB_ID and
		// TARGET_RECORD_ID from the medium table fill DB_ID and RECORD_ID while the remaining
		// columns keep their origin values. For the R-table this yields insert into
		// TBL_BRD_DATA_<target>_R (DB_ID,RECORD_ID,UPD_ACCOUNT,...) select
		// TARGET_DB_ID,TARGET_RECORD_ID,UPD_ACCOUNT,... joined on the origin R-table.
		String moveRecordSql = String.format(moveSqlTmpl, "_R", selectCols.replace("TARGET_", ""), selectCols, "_R");
		q.update(moveRecordSql);

		t2_2 = System.currentTimeMillis();
		log.info("r-table copy completed." + costTime(t2_1, t2_2));

		// data-tableコピー
		selectCols = "TARGET_DB_ID,TARGET_RECORD_ID,ITEM_ID,DATA_TYPE,INDX,VER,PARAM1,PARAM2,PARAM3,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG";
		// Data rows keep ITEM_ID, DATA_TYPE, INDX, VER and the PARAM columns, so only their owning
		// database and record change.
		String moveDataSql = String.format(moveSqlTmpl, "", selectCols.replace("TARGET_", ""), selectCols, "");
		q.update(moveDataSql);

		t2_3 = System.currentTimeMillis();
		log.info("data-table copy completed." + costTime(t2_2, t2_3));

		// m-tableコピー(ない場合もある)
		boolean hasM = TableUtils.tableExists("TBL_BRD_DATA_" + originBinderId + "_M");
		// doMoveCheck has ensured the target M-table exists whenever the origin one does, so the
		// copy below has a destination.
		if (hasM) {
			// M-table rows carry no DB_ID: only TARGET_RECORD_ID is renamed to RECORD_ID, and
			// MEMBER_ID is copied as it is.
			selectCols = "MEMBER_ID,TARGET_RECORD_ID,ITEM_ID,DATA_TYPE,INDX,PARAM1,PARAM2,PARAM3";
			String moveListSql = String.format(moveSqlTmpl, "_M", selectCols.replace("TARGET_", ""), selectCols, "_M");
			q.update(moveListSql);

			t2_4 = System.currentTimeMillis();
			log.info("m-table copy completed." + costTime(t2_3, t2_4));
		}

		// リッチテキストファイルテーブル更新
		t2_4 = System.currentTimeMillis();
		// Rich text file rows are repointed rather than copied: DB_ID and BINDER_ID are set to the
		// target, and RECORD_ID is swapped for its target id through the medium table. The origin
		// binder id in the where clause keeps rows of other binders with the same record ids
		// untouched.
		String richtextUpdateSql = "update TBL_BRD_RICHTEXT_FILE set DB_ID=?, BINDER_ID=?,  RECORD_ID=(select TARGET_RECORD_ID from %s where ORIGIN_RECORD_ID=RECORD_ID) where BINDER_ID=? and RECORD_ID in (select ORIGIN_RECORD_ID from %s)";
		richtextUpdateSql = String.format(richtextUpdateSql, mediumTable, mediumTable);
		q.update(richtextUpdateSql, new Object[]{targetCabinet.getId(), targetBinderId, originBinderId});

		t2_5 = System.currentTimeMillis();
		log.info("richtext file table update completed." + costTime(t2_4, t2_5));

		long t3_1, t3_2, t3_3, t3_4;
		t3_1 = System.currentTimeMillis();

		// 移動元データ削除
		String deleteSqlTmpl = "DELETE FROM TBL_BRD_DATA_" + originBinderId + "%s WHERE RECORD_ID IN (SELECT ORIGIN_RECORD_ID FROM " + mediumTable + ")";
		// Origin rows are deleted only after all copies, in R, data, then M order, and only for
		// ids listed in the medium table.
		q.update(String.format(deleteSqlTmpl, "_R"));

		t3_2 = System.currentTimeMillis();
		log.info("r-table delete completed." + costTime(t3_1, t3_2));

		q.update(String.format(deleteSqlTmpl, ""));

		t3_3 = System.currentTimeMillis();
		log.info("data-table delete completed." + costTime(t3_2, t3_3));

		if (hasM) {
			q.update(String.format(deleteSqlTmpl, "_M"));

			t3_4 = System.currentTimeMillis();
			log.info("m-table delete completed." + costTime(t3_3, t3_4));
		}

		long t4_1, t4_2, t4_3;
		t4_1 = System.currentTimeMillis();

		// Index work comes after the data changes and its failures are only logged, so a move
		// still commits when index deletion or creation fails.
		if (deleteIndex) {
			try {
				// When isLuxorService reports true, the origin indexes are removed in one call;
				// otherwise one Lucene deletion runs per origin record.
				if (FullTextSearchExecutor.getInstance().isLuxorService()) {
					FullTextSearchExecutor.getInstance().deleteDocumentIndexes(db, originBinder, originRecordIds);
				} else {
					for (long recordId : originRecordIds) {
						FormItemDataLuceneIndexer.singleton.deleteDataRecord(q, originCabinet.getId(), recordId);
					}
				}
			} catch (Exception e) {
				log.error("failed to delete index", e);
			}

			t4_2 = System.currentTimeMillis();
			log.info("origin index delete enqueue completed." + costTime(t4_1, t4_2));
		}

		if (createIndex) {
			t4_2 = System.currentTimeMillis();
			try {
				if (FullTextSearchExecutor.getInstance().isLuxorService()) {
					// This path indexes all target record ids in one call; the other path below
					// decides per item which data to index.
					FullTextSearchExecutor.getInstance().insertDocumentIndexes(db, targetBinder, targetRecordIds);

				} else {
					// インデックス生成対象のアイテム情報はsmartdbのところと同じにする
					List<FormItem> originItems = originCabinet.getForm().getItemListWithContainerItem();
					SmartForm targetForm = targetCabinet.getForm();
					Set<Integer> indexableItems = Sets.newHashSet();

					// Only items with the same id and type descriptor in both forms, and whose
					// type is in the listed set, are indexed on the Lucene path.
					for (FormItem originItem : originItems) {
						FormItem targetItem = targetForm.findItem(originItem.getId());
						if (targetItem != null && Objects.equals(originItem.getTypeDescriptor(), targetItem.getTypeDescriptor())) {
							String itemType = targetItem.getTypeDescriptor();
							// String.matches tests the whole descriptor, so only exact names from
							// the list qualify: Text does, TextArea does not.
							if (itemType.matches("^Text|LongText|RichText|Number|AccountChoice|AccountList|Radio|CheckBox|Select|SelectInput|Date|FileFolder|Category|Link|DocLink|BinderLink|Counter|DynaChangeableLabel|ListType|CommentArea$")) {
								indexableItems.add(targetItem.getId());
							}
						}
					}

					long dbId = targetCabinet.getId();
					// Each target record gets one empty index entry per indexable item, keyed by
					// target database id, record id and item id; 50 records and 4 items give 200
					// entries.
					for (long recordId : targetRecordIds) {
						for (int itemId : indexableItems) {
							FormItemDataLuceneIndexer.singleton.indexFormItemData(q, new Indexer.EmptyIndexable(
									AbstractFormItemDataDAO.getFullTextIndexKey(dbId, recordId, itemId), "FormItemData"));
						}
					}
				}
			} catch (Exception e) {
				log.error("failed to create index.", e);
			}

			t4_3 = System.currentTimeMillis();
			log.info("target index create enqueue completed." + costTime(t4_2, t4_3));
		}

		// Drop errors are swallowed, so a leftover table does not fail a completed move. If an
		// earlier step throws, the table is dropped in the catch below, after the rollback that
		// releases the move's hold on it.
		dropMediumTable(mediumTable);
		log.info("medium table droped.");

		// result
		Map<Long, Long> mapResult = Maps.newHashMap();
		// originRecordIds and targetRecordIds have equal length and are paired by position to form
		// the returned origin-to-target map.
		for (int i = 0; i < originRecordIds.size(); i++) {
			mapResult.put(originRecordIds.get(i), targetRecordIds.get(i));
		}

		return mapResult;
		} catch (Exception e) {
			db.rollback();
			dropMediumTable(mediumTable);
			throw e;
		}
	}

	/**
	 * Reports whole seconds, truncated: 1999 ms gives "cost time: 1s" and anything under a second
	 * gives "0s".
	 */
	private String costTime(long t1, long t2) {
		return "cost time: " + ((t2 - t1) / 1000) + "s";
	}

	/**
	 * 中間テーブル作成
	 */
	private String createMediumTable() throws Exception {
		// Each call takes a new number from the DOC_MOVE_TABLE_ID sequence for the table name; a
		// leftover table with that name is dropped before the new one is defined.
		long nextTableId = Application.getHibikiApplication().getNextSequentialNumber("DOC_MOVE_TABLE_ID");
		String mediumTable = String.format("TMP_DOC_MOVE_%d", nextTableId);

		if (TableUtils.tableExists(mediumTable)) {
			new DatabaseSessionQueryRunner().update("drop table " + mediumTable);
		}

		TableDefinition tbl = new TableDefinition(mediumTable);
		tbl.addColumn("TARGET_DB_ID", "NUMBER(18)", false, 0);
		tbl.addColumn("ORIGIN_RECORD_ID", "NUMBER(18)", false, 0);
		tbl.addColumn("TARGET_RECORD_ID", "NUMBER(18)", false, 0);
		// ORIGIN_RECORD_ID is the primary key, so each origin record can map to only one target
		// id.
		tbl.setPrimaryKey("ORIGIN_RECORD_ID");

		TableUtils.requireTable(tbl);

		return mediumTable;
	}

	/**
	 * Any error, including a table that does not exist, is swallowed so the caller's flow
	 * continues.
	 */
	private void dropMediumTable(String mediumTable) throws Exception {
		try {
			new DatabaseSessionQueryRunner().update("drop table " + mediumTable);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Restores one record through SmartDatabaseImpl.recover in its own transaction, acting as the
	 * session user. A missing database, or a BinderException from the lookup, becomes
	 * NotFoundException. try-with-resources closes the session, and commit runs only if recover
	 * returns normally.
	 */
	public void recoverDocument(long binderId, long recordId) throws NotFoundException, SQLException {
		ArrayList<Long> recordIds = new ArrayList<Long>(1);
		recordIds.add(recordId);

		SmartDatabaseImpl database = null;

		try {
			database = ServerService.getDatabase(binderId);
			if (database == null) {
				// Thrown only to reach the catch below, which turns it into NotFoundException.
				throw new BinderException();
			}
		} catch (BinderException e) {
			throw new NotFoundException(String.format("binder[%d] not found", binderId));
		}

		try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
			db.beginTransaction();
			database.recover(db, recordIds, ServerService.getInsuiteAccount(api.getSessionUser()));
			db.commit();
		}
	}

	public void recoverDocument(String binderKey, long recordId) throws NotFoundException, SQLException {
		// The initial 0 is never used: a successful lookup replaces it, and a failed one throws
		// before recoverDocument is called.
		long binderId = 0;
		try {
			binderId = ServerService.findBinderIdByKey(binderKey);
		} catch (BinderException e) {
			throw new NotFoundException(String.format("binder[%s] not found", binderKey));

		}
		recoverDocument(binderId, recordId);
	}

	/**
	 * Like loadDocument(binderId, recordId) but with a deletion flag, a basic-info switch and an
	 * item restriction. Only DelFlag.DELETED sets the deleted flag; any other value, including
	 * null, passes false. Item keys become ids through the binder's form, and null keys or a
	 * binder without cabinet pass null.
	 */
	@Override
	public APIDocument loadDocument(long binderId, long recordId, LoadDocumentOptions loadDocumentOptions)
			throws Exception {

		Binder binder = ServerService.getBinder(binderId);
		if (binder == null) {
			throw new NotFoundException("binder[" + binderId + "] not found");
		}

		SmartdbUtil util = new SmartdbUtil(ServerService.getInsuiteAccount(api.getSessionUser()));

		SmartdbUtil.ExtDocument xdoc = util.loadDocument(binder, recordId
				, DelFlag.DELETED.equals(loadDocumentOptions.getDelFlag())
				, loadDocumentOptions.isWithBasicInfo()
				, getItemIds(binder, loadDocumentOptions.getItemKeys()));

		return xdoc.getRecord() != null ? new ServerAPIDocument(this, binderId, xdoc.getRecord()) : null;
	}

	/**
	 * Unlike the record-based overload, keys are resolved with form.findItem and unknown keys are
	 * skipped. Returns null for null keys or a missing cabinet, and an empty set when no key
	 * resolves.
	 */
	@Nullable
	private Set<Integer> getItemIds(Binder binder, Collection<String> itemKeys) throws BinderException {
		if (itemKeys == null) {
			return null;
		}

		SmartCabinet cabinet = binder.getSmartCabinet();
		if (cabinet == null) {
			return null;
		}

		SmartForm form = cabinet.getForm();
		Set<Integer> itemIds = new HashSet<>();
		for (String itemKey : itemKeys) {
			FormItem item = form.findItem(itemKey);
			if (item != null) {
				itemIds.add(item.getId());
			}
		}
		return itemIds;
	}

	public APIDocument loadDocument(String binderKey, long recordId,
			LoadDocumentOptions loadDocumentOptions) throws Exception {

		return loadDocument(ServerService.findBinderIdByKey(binderKey), recordId, loadDocumentOptions);
	}

	/**
	 * Each call returns a fresh options object the caller can change freely.
	 */
	@Override
	public LoadDocumentOptions newLoadDocumentOptions() {

		return new LoadDocumentOptionsImpl();
	}

	/**
	 * Returns fresh defaults; saveDocument also uses this when it receives null options.
	 */
	public ChangeDocumentOptions newChangeDocumentOptions() {

		return new ChangeDocumentOptions();
	}

}
