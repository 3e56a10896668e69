/*
 * Supports importing sub-form links by resolving block keys to sub-form blocks, item ids and
 * allowed sub binders, and caching each result in maps keyed by the binder id and block key.
 * Linking is delegated to SubFormGenLinkDAO after the item id is resolved. addToFullTextIndexQueue
 * then queues newly imported sub documents for full-text indexing.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.doclink.LinkDocument;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.SqlUtil;

import org.apache.commons.logging.LogFactory;

public class SubFormImportTool {
	
	private final SubFormGenLinkDAO dao = new SubFormGenLinkDAO();
	/**
	 * All three caches use the key binderId + " " + blockKey, for example "15 items", and have no
	 * eviction.
	 */
	private final Map<String, Integer> subFormBlockKeys = new HashMap<String, Integer>();
	private final Map<String, SubFormBlock> subFormBlocks =  new HashMap<String, SubFormBlock>();
	private final Map<String, Set<Long>> allowedSubFormBinders = new HashMap<String, Set<Long>>();
	
	/**
	 * Throws IllegalArgumentException when the binder has no form, the block is missing, or the
	 * block is not a sub-form block; failures are not cached, so later calls repeat the lookup.
	 */
	public int getSubFormItemId(long binderId, String subFormBlockKey) throws BinderException {
		Integer cached = subFormBlockKeys.get(binderId + " " + subFormBlockKey);
		if (cached != null) {
			return cached;
		}

		SmartForm form = ServerService.getForm(binderId);
		if (form == null) throw new IllegalArgumentException("no form found for binderId " + binderId);
		
		FormBlock block = form.findBlock(subFormBlockKey);
		if (block == null) throw new IllegalArgumentException("no block " +
				subFormBlockKey + " in the form of binder " + binderId);
		
		if (!(block instanceof SubFormBlock)) {
			throw new IllegalArgumentException("block " + subFormBlockKey
					+ " is not a subform in binder " + binderId);
		}
		
		SubFormBlock b = (SubFormBlock) block;
		subFormBlocks.put(binderId + " " + subFormBlockKey, b);
		
		cached = b.getSubFormItemId();
		subFormBlockKeys.put(binderId + " " + subFormBlockKey, cached);
		return cached;
	}
	
	public SubFormBlock getSubFormBlock(long binderId, String subFormBlockKey) throws BinderException {
		// On a cache hit the block was already stored by the first lookup, so the map read below
		// finds it.
		getSubFormItemId(binderId, subFormBlockKey); // fills the block cache
		return subFormBlocks.get(binderId + " " + subFormBlockKey);
	}
	
	/**
	 * Sentinel cached in place of a null result, meaning any sub binder is allowed; it is
	 * recognised by identity.
	 */
	private static final Set<Long> ALL_ALLOWED = Collections.emptySet();
	/**
	 * Returns null when any sub binder is allowed, otherwise the set of allowed sub binder ids.
	 */
	public Set<Long> getAllowableSubFormBinders(long binderId, String subFormBlockKey) throws BinderException {
		Set<Long> l = allowedSubFormBinders.get(binderId + " " + subFormBlockKey);
		if (l!=null) {
			if (l==ALL_ALLOWED) return null;
			return l;
		}
		
		SubFormBlock b = getSubFormBlock(binderId, subFormBlockKey);
		// The empty result means no selection is allowed, and it is not cached.
		if (b == null) return Collections.emptySet(); // no selections allowed
		
		l = SubFormCSVImport.getAllowableSubFormBinders(b);
		if (l==null) {
			allowedSubFormBinders.put(binderId + " " + subFormBlockKey, ALL_ALLOWED);
			return null;
		}

		allowedSubFormBinders.put(binderId + " " + subFormBlockKey, l);
		return l;
	}

	public void linkMainToSub(DatabaseSession db,
			String subFormBlockKey, long mainBinderId, long mainRecordId, long subBinderId, long subRecordId) throws Exception {
		// The item id comes from the main binder's form, then the DAO replaces any existing link
		// for that item.
		int subFormItemId = getSubFormItemId(mainBinderId, subFormBlockKey);
		dao.linkMainToSub(db, new LinkDocument(mainBinderId, mainRecordId), new LinkDocument(subBinderId, subRecordId), subFormItemId);
	}
	
	/**
	 * Skipped for the Luxor search service; errors are logged and not thrown, so an import
	 * continues when queueing fails.
	 */
	public void addToFullTextIndexQueue(DatabaseSession db, Binder subFormBinder, long minRecordId) {
		if (FullTextSearchExecutor.getInstance().isLuxorService()) return;
		
		try {
			// Inline view that derives cabinet ids for both binders and builds an index key of
			// main db id, main record id, item id, sub db id and sub record id, matching
			// getSubFormIndexableKey.
			final String v_hbk_indexer_queue_subform = "select \n"
					+ "    'SubformDataRecord' index_type,\n"
					+ SqlUtil.concat(",","main_db_id","main_record_id","subform_itemid","sub_db_id","sub_record_id")
					+ " index_key, \n"
					+ "   main_binder_id, main_db_id, main_record_id, subform_itemid, sub_binder_id, sub_db_id, sub_record_id\n"
					+ "from\n( select tbl_brd_subform_att.* ,\n"
					+ "    (select cabinet_id from tbl_brd_binder where binder_id = main_binder_id) main_db_id,\n"
					+ "    (select cabinet_id from tbl_brd_binder where binder_id = sub_binder_id) sub_db_id\n"
					+ "     from tbl_brd_subform_att\n" + ") att";
			// Queues rows for the sub binder's records with ids at or above minRecordId, binding
			// the current time in milliseconds as the third column.
			new DatabaseSessionQueryRunner(db).update(
					"insert into tbl_hbk_indexer_queue select index_key, index_type, ? from ("
							+ v_hbk_indexer_queue_subform
							+ ") where sub_binder_id = ? and sub_record_id >= ?",
							System.currentTimeMillis(), subFormBinder.getId(), minRecordId);
		}
		catch (Exception e) {
			LogFactory.getLog(getClass()).warn("failed to queue new subform documents in binder "
					+ subFormBinder + " for full text indexing", e);
		}
	}
}
